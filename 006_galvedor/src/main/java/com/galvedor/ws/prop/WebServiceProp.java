/*
 * Top-level web service property that owns an input child, looked up under the INPUT atom, and an
 * output child kept in a field. Execution is handed entirely to the input child.
 */
package com.galvedor.ws.prop;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.ws.engine.IExecuteWebService;
import com.galvedor.ws.engine.IReplyContent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

public class WebServiceProp extends PropCnr implements IExecuteWebService
{
	/**
	 * Set when predefined props are added, through createOutput, or when they are read back from
	 * the OUTPUT child; null on a new instance before either has run.
	 */
	private OutputProps output;

	public WebServiceProp()
	{
		// empty
	}
	
	public WebServiceProp(Atom atom)
	{
		super(atom);
	}

	@Override
	protected void addPredefinedProps() throws PropException
	{
		super.addPredefinedProps();
		
		output=maybeAddProp(createOutput());
	}
	
	@Override
	protected void getPredefinedProps()
	{
		super.getPredefinedProps();
		
		output=getProp(Atom.OUTPUT,OutputProps.class);
	}
	
	@Override
	public WebServiceProp clone()
	{
		try
		{
			return (WebServiceProp)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError("Shouldnt' be",e);
		}
	}
	
	public AbstractInputProps getInput()
	{
		// A missing input is raised as an internal error instead of being returned as null.
		AbstractInputProps input=getProp(Atom.INPUT,AbstractInputProps.class);
		if (input==null)
			throw new InternalError("Input properties not found");
		return input;
	}
	
	/**
	 * Subclasses can override this to supply a specialized OutputProps; it should keep the OUTPUT
	 * atom, since getPredefinedProps looks the output up under that atom.
	 */
	protected OutputProps createOutput()
	{
		return new OutputProps(Atom.OUTPUT);
	}
	
	public OutputProps getOutput()
	{
		return output;
	}
	
	@Override
	public IReplyContent doExecute(IAppSessionGyro gyro, boolean replyExpected) throws PropException,IOException,UnsupportedEncodingException,URISyntaxException
	{
		AbstractInputProps input=getInput();
		if (input==null)
			throw new PropException(this,"Missing Web Service Input Type");
		
		return input.doExecute(gyro,replyExpected);
	}
}
