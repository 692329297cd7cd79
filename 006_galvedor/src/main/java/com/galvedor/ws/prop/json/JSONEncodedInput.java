/*
 * JSON request-content encoding that sits under a RESTful input and creates request content bound
 * to itself. Its child URLInputParameter props describe the parameters, and the web service and
 * virtual space are reached through the enclosing RESTful input.
 */
package com.galvedor.ws.prop.json;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.ws.engine.IRequestContent;
import com.galvedor.ws.engine.IRequestContentEncoding;
import com.galvedor.ws.engine.json.JSONEncodedContent;
import com.galvedor.ws.prop.RESTfulInputProps;
import com.galvedor.ws.prop.WebServiceProp;
import com.galvedor.ws.prop.url.URLInputParameter;

public class JSONEncodedInput extends PropCnr implements IRequestContentEncoding
{
	public JSONEncodedInput()
	{
		// empty
	}
	
	public JSONEncodedInput(Atom atom)
	{
		super(atom);
	}
	
	@Override
	public JSONEncodedInput clone()
	{
		try
		{
			return (JSONEncodedInput)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError("Shouldn't be",e);
		}
	}
	
	public RESTfulInputProps getInput()
	{
		return getParent(RESTfulInputProps.class);
	}
	
	public WebServiceProp getWebServiceProp()
	{
		RESTfulInputProps input=getParent(RESTfulInputProps.class);
		// Null when this prop is not placed under a RESTfulInputProps.
		return (input!=null)?input.getWebServiceProp():null;
	}
	
	public VirtualSpace getVirtualSpace()
	{
		RESTfulInputProps input=getInput();
		return (input!=null)?input.getVirtualSpace():null;
	}

	@Override
	public IRequestContent createRequestContent()
	{
		// A new content object is created on each call.
		return new JSONEncodedContent(this);
	}

	/**
	 * @return the input parameters: the members of the JSON object that is sent,
	 * and the URI path parameters
	 */
	public URLInputParameter[] getInputParameters()
	{
		return getProps(URLInputParameter.class);
	}
}
