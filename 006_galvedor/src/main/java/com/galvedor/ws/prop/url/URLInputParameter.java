/*
 * Describes one URL request parameter that takes its value from a virtual space field, or from its
 * own stored VALUE property when no field is targeted. getValue first resolves the target through
 * getVSField. When an app session is given, getVSField swaps the field for that session's
 * virtualized copy. Other properties supply the null replacement, a description and whether the
 * parameter belongs in the URI path.
 */
package com.galvedor.ws.prop.url;

import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.AbstractVSVariable;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSFieldReference;

public class URLInputParameter extends AbstractVSVariable<VSField, VSFieldReference>
{
    public static final String PN_URI_PATH = "uriPath";

    public URLInputParameter()
    {}

    public URLInputParameter(Atom atom)
    {
        super(atom);
    }

    @Override
    public URLInputParameter clone()
    {
        return (URLInputParameter)super.clone();
    }

    @Override
    public Class<VSField> getVSPropertyClass()
    {
        return VSField.class;
    }

    @Override
    public Class<VSFieldReference> getVSReferenceClass()
    {
        return VSFieldReference.class;
    }

    public VSField getVSField(IAppSessionGyro appGyro)
    {
        VSField vsField = getVSTarget();
        // Without a session, the target field is returned as it is.
        if (vsField != null && appGyro != null)
        {
            VSField clone = appGyro.getVirtualizedVSComponent(vsField);
            if (clone == null)
            {
                // A missing virtualized copy is logged as severe but is not treated as an error
                // for the caller.
                ILog.SEVERE(getClass(), "Failed loading the virtualized field", vsField);
            }
            // Assigned even when null, so a failed lookup yields null and getValue then reads the
            // stored VALUE property.
            vsField = clone;
        }
        return vsField;
    }

    public String getDescription()
    {
        return getString(Atom.DESCR);
    }

    public Value getValue(IAppSessionGyro appGyro)
    {
        VSField vsField = getVSField(appGyro);
        if (vsField != null)
        {
            return vsField.getRawValue();
        }
        return getPropValue(Atom.VALUE, Value.class);
    }

    public String getNullReplacement()
    {
        return getString(Atom.NULL);
    }

    public boolean isURIPathParameter()
    {
        // Read under the "uriPath" key; getParameters passes it into each WSParameter.
        return getBool(PN_URI_PATH);
    }
}
