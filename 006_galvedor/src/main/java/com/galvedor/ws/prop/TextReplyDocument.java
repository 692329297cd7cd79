/*
 * Reply processor that accepts only text replies. getReplyMatch returns null for a match or a
 * reason for a mismatch. processReply writes the whole reply text into the VS field of each output
 * variable and, if any of them fails, throws a PropException with the configured failMsg or a
 * standard text.
 */
package com.galvedor.ws.prop;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.AbstractVSVariable;
import com.galvedor.server.ServerShell;
import com.galvedor.text.KString;
import com.galvedor.ws.api.IReplyProcessor;
import com.galvedor.ws.engine.IReplyContent;
import com.galvedor.ws.engine.TextReply;

/**
 * Processor of plain text and HTML replies: the VS field of each output variable
 * gets the text of the reply.
 */
public class TextReplyDocument extends PropCnr implements IReplyProcessor
{
	public TextReplyDocument()
	{
		// empty
	}

	public TextReplyDocument(Atom atom)
	{
		super(atom);
	}

	@Override
	public TextReplyDocument clone()
	{
		try
		{
			return (TextReplyDocument)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError("Shouldn't be",e);
		}
	}

	@Override
	public String getReplyMatch(IReplyContent replyContent)
	{
		// Null means the content matches; any text is the reason it does not.
		return (replyContent instanceof TextReply)?null:"Processor requires text reply contents";
	}

	@Override
	public void processReply(IAppSessionGyro gyro, OutputProps outputProps, IReplyContent replyContent) throws PropException
	{
		if (!(replyContent instanceof TextReply))
			throw new PropException(this,"Processor requires text reply contents");

		// Every variable is tried even after a failure, because &= always evaluates its right
		// side, so one bad field does not stop the others.
		boolean ok=true;
		for (AbstractVSVariable<?,?> var:outputProps.getOutputVariables().getVariables())
		{
			if (var instanceof OutputVariable)
				ok&=((OutputVariable)var).setVSFieldValue(gyro,((TextReply)replyContent).getReplyData(),outputProps.getWebServiceProp());
		}
		if (!ok)
		{
			String msg=getFailureMessage();
			throw new PropException(this,(msg!=null)?msg:"Failed processing text reply");
		}
	}

	@Override
	public String getFailureMessage()
	{
		// Null when no failMsg is set; otherwise the text is rendered in plain form through the
		// server's string info provider.
		KString ker=getPropValue("failMsg",KString.class);
		return (ker==null)?null:(ker.getPLAINString(ServerShell.getInstance().getKStringInfoProvider()));
	}
}
