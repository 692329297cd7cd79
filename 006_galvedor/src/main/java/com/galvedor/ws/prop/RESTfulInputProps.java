/*
 * Holds the settings of a RESTful web service input and runs the call: URI, HTTP method, override
 * method, encoding, and a content-encoding child stored under the TYPE atom. Execution asks that
 * child for the request content and picks reply parsers from the formats the web service's output
 * settings accept. It then builds the request and, when a reply is wanted, parses it and passes
 * the reply to the output's optional processor. The class-reference instance serves as input
 * provider only when it implements the request processor interface.
 */
package com.galvedor.ws.prop;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.ws.api.IRESTfulReplyProcessor;
import com.galvedor.ws.api.IRESTfulRequestProcessor;
import com.galvedor.ws.engine.IReplyContent;
import com.galvedor.ws.engine.IRequestContent;
import com.galvedor.ws.engine.IRequestContentEncoding;
import com.galvedor.ws.engine.RESTfulReply;
import com.galvedor.ws.engine.RESTfulRequest;
import com.galvedor.ws.engine.TextReply;
import com.galvedor.ws.engine.json.JSONReply;
import com.galvedor.ws.engine.xml.XMLReply;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class RESTfulInputProps extends AbstractInputProps
{
	public static final String PN_URI_PATH_PARAMS="uriPathParams";
	
	public RESTfulInputProps()
	{
		// empty
	}
	
	public RESTfulInputProps(Atom atom)
	{
		super(atom);
	}
	
	@Override
	public RESTfulInputProps clone()
	{
		return (RESTfulInputProps)super.clone();
	}
	
	public String getURI()
	{
		return getString(Atom.URI);
	}
	
	public boolean isURIPathParameterized()
	{
		return getBool(PN_URI_PATH_PARAMS);
	}
	
	public Method getMethod()
	{
		// The method is stored as an index into Method's constants; a missing value reads as 0,
		// and any index outside 0 to 2 falls back to GET.
		int idx=getInt(Atom.METHOD,0);
		if (idx<0 || idx>2)
			return Method.GET;
		return Method.values()[idx];
	}
	
	public Method getOverrideMethod()
	{
		// Unlike getMethod, a missing or out-of-range index means no override and yields null.
		int idx=getInt(Atom.OVERRIDE_METHOD,-1);
		if (idx<0 || idx>2)
			return null;
		return Method.values()[idx];
	}
	
	public String getEncoding()
	{
		return getString(Atom.ENCODING,"UTF-8");
	}

	@Override
	public String getParticipantType()
	{
		return "Web Service RESTful input";
	}
	
	public IRequestContentEncoding getRequestEncoding()
	{
		// Only a TYPE child that implements IRequestContentEncoding is returned; any other child
		// there yields null.
		GProp prop=getProp(Atom.TYPE);
		return (prop instanceof IRequestContentEncoding)?(IRequestContentEncoding)prop:null;
	}
	
	@SuppressWarnings("unchecked")
	public IRESTfulRequestProcessor getInputProvider()
	{
		ClassReference ref=getClassReference();
		if (ref!=null)
		{
			Object o=ref.getRuntimeInstance();
			if (o instanceof IRESTfulRequestProcessor)
				return (IRESTfulRequestProcessor)o;
		}
		return null;
	}

	@Override
	public IReplyContent doExecute(IAppSessionGyro gyro, boolean replyExpected) throws PropException,IOException,UnsupportedEncodingException,URISyntaxException
	{
		// Both checks are needed: the first rejects a missing TYPE child, the second one that
		// exists but cannot create request content.
		PropCnr prop=getProp(Atom.TYPE,PropCnr.class);
		if (prop==null)
			throw new PropException(this,"Missing Content Encoding Input property");
		if (!(prop instanceof IRequestContentEncoding))
			throw new PropException(prop,"Content Encoding Input property is not implementing IRequestContentEncoding");

		IRequestContent requestContent=((IRequestContentEncoding)prop).createRequestContent();
		OutputProps outProps=getWebServiceProp().getOutput();		
		ArrayList processors=new ArrayList();
		// Processors are added in a fixed order, XML, JSON, HTML, then plain text; the two
		// TextReply entries differ only by their flag, false for HTML and true for plain text.
		if (outProps.isXMLAccepted())
			processors.add(new XMLReply());
		if (outProps.isJSONAccepted())
			processors.add(new JSONReply());
		if (outProps.isHTMLAccepted())
			processors.add(new TextReply(false));
		if (outProps.isPlainTextAccepted())
			processors.add(new TextReply(true));
		RESTfulRequest request=new RESTfulRequest(gyro,getWebServiceProp(),requestContent,processors,replyExpected);
		// When no reply is expected the method returns before the empty-processors check, so such
		// a call works even with no accepted format.
		if (!replyExpected)
			return null;
		
		if (processors.isEmpty())
			throw new PropException(this,"No accepted formats are specified: please specify at least one of XML, JSON, HTML or Plain Text");
		
		RESTfulReply reply=request.createReply();
		IReplyContent replyContent=reply.processReply(processors);

		// the reply is read: call the event of the output processor
		IRESTfulReplyProcessor outputProcessor=outProps.getOutputProcessor();
		// The processor only sees the reply after processReply has run; its IO and property
		// failures are wrapped under one message and anything else thrown, errors included, under
		// another, both tied to the output's class reference.
		if (outputProcessor!=null)
		{
			try
			{
				outputProcessor.onWebServiceRequest(reply);
			}
			catch (IOException|PropException ex)
			{
				throw new PropException(outProps.getClassReference(),"Exception in Web Service output processor",ex);
			}
			catch (Throwable th)
			{
				throw new PropException(outProps.getClassReference(),"Web Service output processor failure",th);
			}
		}
		return replyContent;
	}

	@Override
	public void onVirtualSpaceVirtualized(IAppSessionGyro gyro, VirtualSpace virtualSpace)
	{
		// empty
	}
}
