/*
 * Collects URL-encoded input variables for a RESTful web service input and turns them into request
 * parameters. It finds its owning RESTfulInputProps through getParent and reaches the web service
 * and virtual space through that parent. Both come back null when no such parent exists.
 * getParameters walks the child props, keeps only URLInputParameter entries, and adds one
 * WSParameter for each named parameter whose value or null replacement is not null.
 */
package com.galvedor.ws.prop.url;

import com.galvedor.Value;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.VSVariables;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.ws.engine.IRequestContentEncoding;
import com.galvedor.ws.engine.WSParameter;
import com.galvedor.ws.engine.url.URLEncodedContent;
import com.galvedor.ws.prop.RESTfulInputProps;
import com.galvedor.ws.prop.WebServiceProp;

import java.util.List;

public class URLEncodedInput extends VSVariables implements IRequestContentEncoding
{
    public URLEncodedInput()
    {}

    public URLEncodedInput(Atom atom)
    {
        super(atom);
    }

    @Override
    public URLEncodedInput clone()
    {
        return (URLEncodedInput)super.clone();
    }

    public RESTfulInputProps getInput()
    {
        return getParent(RESTfulInputProps.class);
    }

    public WebServiceProp getWebServiceProp()
    {
        RESTfulInputProps input = getParent(RESTfulInputProps.class);
        return input == null ? null : input.getWebServiceProp();
    }

    public VirtualSpace getVirtualSpace()
    {
        RESTfulInputProps input = getInput();
        return input == null ? null : input.getVirtualSpace();
    }

    @Override
    public URLEncodedContent createRequestContent()
    {
        return new URLEncodedContent(this);
    }

    public URLInputParameter[] getInputParameters()
    {
        return getProps(URLInputParameter.class);
    }

    /**
     * Appends to the caller's list rather than replacing it, in child order, so params must not be
     * null.
     */
    public void getParameters(IAppSessionGyro appGyro, List<WSParameter> params)
    {
        for (GProp prop : getProps())
        {
            if (prop instanceof URLInputParameter parameter)
            {
                String name = parameter.getVariableName();
                // Parameters whose variable name is null or empty are skipped.
                if (name != null && !name.isEmpty())
                {
                    Value value = parameter.getValue(appGyro);
                    // A missing Value, or one whose inner value is null, falls back to the null
                    // replacement; for example, an unset field with a replacement of "0" is sent
                    // as "0".
                    String val = value == null || value.value == null ? parameter.getNullReplacement() : value.toString();
                    // When both the value and the replacement are null, the parameter is left out
                    // entirely instead of being sent empty.
                    if (val != null)
                    {
                        params.add(new WSParameter(name, val, parameter.isURIPathParameter()));
                    }
                }
            }
        }
    }
}
