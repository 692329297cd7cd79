/*
 * Root of a prop tree: it names itself with the empty string, never serializes to XML, and allows
 * tree changes only until disposed. It keeps two predefined children, an EnvProps under Atom.ENV
 * and a ServerSettings under Atom.SETTINGS, cached in fields that addPredefinedProps or
 * getPredefinedProps fill. loadServerSettings swaps the settings child for one read from a file.
 */
package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.StringMapProp;
import com.galvedor.server.ServerShell;

import java.io.File;
import java.io.IOException;

public class ServerProps extends PropCnr {

    protected EnvProps envProps;

    protected ServerSettings serverSettings;

    /**
     * Clears the changed-tree marks right after construction, so a new root starts with no pending
     * changes.
     */
    public static ServerProps createServerProps (PropMgr propMgr) {
        ServerProps serverProps = new ServerProps(Atom.SERVER, propMgr);
        serverProps.resetChangedTree();
        return serverProps;
    }

    /**
     * Leaves propMgr null, so getPropRootPropMgr returns null for roots built this way.
     */
    public ServerProps () {
        super();
        propMgr = null;
    }

    protected ServerProps (Atom name, PropMgr propMgr) {
        super(name);
        this.propMgr = propMgr;
    }

    @Override
    protected boolean shouldSerializeToXML (int mode) {
        return false;
    }

    @Override
    public String getRootName (GProp prop) {
        return "";
    }

    @Override
    public PropCnr getRootFromName (GProp prop, String rootName) {
        // Only "" resolves to this root, matching getRootName; null or any other name gives null.
        return (rootName != null && rootName.isEmpty())? this : null;
    }

    @Override
    public boolean isPropRoot () {
        return true;
    }

    @Override
    protected boolean isPropRootTreeModificationsAllowed () {
        return ! isDisposed();
    }

    @Override
    public boolean isPropReferenceTreeValid () {
        return ! isDisposed();
    }

    // this is final!
    private final PropMgr propMgr;

    @Override
    public PropMgr getPropRootPropMgr () {
        return propMgr;
    }

    /**
     * Hook for addPredefinedProps; a subclass can return a ServerSettings subtype here.
     */
    protected ServerSettings createServerSettings () {
        return new ServerSettings(Atom.SETTINGS);
    }

    @Override
    protected void addPredefinedProps () throws PropException {
        super.addPredefinedProps();
        envProps = maybeAddProp(new EnvProps(Atom.ENV));
        serverSettings = maybeAddProp(createServerSettings());
    }

    @Override
    protected void getPredefinedProps () {
        super.getPredefinedProps();
        // Rebinds the cached fields from children already present, looked up by name and type,
        // instead of creating new ones.
        envProps = getProp(Atom.ENV, EnvProps.class);
        serverSettings = getProp(Atom.SETTINGS, ServerSettings.class);
    }

    @Override
    public ServerProps clone () {
        try {
            return (ServerProps)super.clone();
        }
        catch (CloneNotSupportedException e) {
            // Wraps an exception not expected here as an InternalError, since callers of this
            // clone see no checked exception.
            throw new InternalError("Shouldn't be", e);
        }
    }

    @Override
    public EnvProps getEnvironment () {
        return envProps;
    }

    /**
     * Delegates to envProps, so it throws NullPointerException while that field is still null.
     */
    public StringMapProp getServerEnv () {
        return envProps.getServerEnv();
    }

    public StringMapProp getClientEnv () {
        return envProps.getClientEnv();
    }

    public ServerSettings getServerSettings () {
        return serverSettings;
    }

    public ServerSettings loadServerSettings (ServerShell serverShell, File file) throws IOException, PropException {
        // Anything the shell loads that is not a ServerSettings is rejected with the file's
        // absolute path in the message.
        GProp rawProp = serverShell.loadFile(file);
        if (! (rawProp instanceof ServerSettings)) {
            throw new PropException(this, "File '" + file.getAbsolutePath() + "' is not a Server Settings property file");
        }
        ServerSettings ss = (ServerSettings)rawProp;
        // Renames the loaded prop so it sits under Atom.SETTINGS whatever name it had in the file;
        // the old child is removed first so two children never share that name.
        ss.renameProp(Atom.SETTINGS);
        removeProp2(Atom.SETTINGS);
        addProp2(ss);
        // Updates the cache so getServerSettings returns the newly loaded settings.
        serverSettings = ss;
        return ss;
    }

}
