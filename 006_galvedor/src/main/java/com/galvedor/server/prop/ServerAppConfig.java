package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * An application of a server configuration environment: its name is the application ID; it holds the application file, a
 * description and the comma separated names of the user groups of the application.
 */
public class ServerAppConfig extends PropCnr {

    /**
     * Property keys inside this container; the description uses the shared Atom.DESCR key.
     */
    private static final String FILE_NAME = "fileName", GROUPS = "groups";

    public ServerAppConfig () {
        super();
    }

    public ServerAppConfig (Atom name) {
        super(name);
    }

    @Override
    public ServerAppConfig clone () {
        try {
            return (ServerAppConfig)super.clone();
        }
        catch (CloneNotSupportedException e) {
            // Reached only if the base class stopped supporting clone; an error keeps the override
            // free of checked exceptions.
            throw new InternalError("Shouldn't be", e);
        }
    }

    public String getFileName () {
        return getString(FILE_NAME);
    }

    public String getDescription () {
        return getString(Atom.DESCR);
    }

    /**
     * @return The names of the user groups, or null if none is set.
     */
    public String[] getGroupNames () {
        String groups = getString(GROUPS);
        if (groups == null) {
            return null;
        }
        ArrayList<String> names = new ArrayList<>();
        // Names are trimmed and blank entries dropped, e.g. " a, ,b," gives ["a", "b"]; a value of
        // only commas gives an empty array, not null.
        StringTokenizer st = new StringTokenizer(groups, ",");
        while (st.hasMoreTokens()) {
            String name = st.nextToken().trim();
            if (! name.isEmpty()) {
                names.add(name);
            }
        }
        return names.toArray(new String[names.size()]);
    }

}
