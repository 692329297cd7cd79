package com.galvedor.ws.prop.xml;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.AbstractVSVariable;
import com.galvedor.server.ServerShell;
import com.galvedor.text.KString;
import com.galvedor.ws.api.IReplyProcessor;
import com.galvedor.ws.engine.IReplyContent;
import com.galvedor.ws.engine.xml.XMLReply;
import com.galvedor.ws.prop.OutputProps;
import com.galvedor.ws.prop.OutputTable;
import com.galvedor.ws.prop.OutputVariable;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Processor of XML replies. The output variables and tables name elements of the
 * reply by their paths ("xml:/root/element/...", see {@link XMLReply#getElementFromPath}).
 * The VS field of a variable gets the text of its element. A table gets a row for
 * its element and for each following sibling of the same name; a column gets the
 * text of the element at its path below the row.
 */
public class XMLReplyDocument extends PropCnr implements IReplyProcessor
{
	public XMLReplyDocument()
	{
		// empty
	}

	public XMLReplyDocument(Atom atom)
	{
		super(atom);
	}

	@Override
	public XMLReplyDocument clone()
	{
		try
		{
			return (XMLReplyDocument)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError("Shouldn't be",e);
		}
	}

	public OutputProps getOutput()
	{
		return getParent(OutputProps.class);
	}

	@Override
	public String getReplyMatch(IReplyContent replyContent)
	{
		if (!(replyContent instanceof XMLReply))
			return "Processor requires XML reply contents";

		for (AbstractVSVariable<?,?> var:getOutput().getOutputVariables().getVariables())
		{
			String path=var.getVariableName();
			// Identification variables, and every entry that is not an OutputVariable (tables
			// included), must be found. A missing plain output variable does not reject the reply.
			boolean required=!(var instanceof OutputVariable) || ((OutputVariable)var).isIdentification();
			// A required variable without a path name never matches.
			if (required && (path==null || ((XMLReply)replyContent).getElementFromPath(path)==null))
				return "Not matching required variables";
		}
		return null;
	}

	@Override
	public void processReply(IAppSessionGyro gyro, OutputProps outputProps, IReplyContent replyContent) throws PropException
	{
		if (!(replyContent instanceof XMLReply))
			throw new PropException(this,"Processor requires XML reply contents");

		boolean ok=true;
		for (AbstractVSVariable<?,?> var:outputProps.getOutputVariables().getVariables())
		{
			String path=var.getVariableName();
			Element element=(path!=null)?((XMLReply)replyContent).getElementFromPath(path):null;
			if (var instanceof OutputTable)
			{
				ArrayList<Element> rows=new ArrayList<Element>();
				// Rows start at the matched element and take each later sibling of the same name.
				// Text nodes and other elements in between are skipped without ending the scan.
				// With no matched element the loop never runs and the table gets an empty row
				// list.
				for (Node node=element;node!=null;node=node.getNextSibling())
				{
					if (node instanceof Element && node.getNodeName().equals(element.getNodeName()))
						rows.add((Element)node);
				}
				// &= keeps processing the remaining variables after a failure.
				ok&=((OutputTable)var).setRows(gyro,rows,XMLReplyDocument::getCellValue,outputProps.getWebServiceProp());
			}
			else
			if (var instanceof OutputVariable && (element!=null || ((OutputVariable)var).isNullOmit()))
				ok&=((OutputVariable)var).setVSFieldValue(gyro,(element!=null)?element.getTextContent():null,outputProps.getWebServiceProp());
		}
		if (!ok)
		{
			String msg=getFailureMessage();
			throw new PropException(this,(msg!=null)?msg:"Failed processing XML reply");
		}
	}

	@Override
	public String getFailureMessage()
	{
		KString ker=getPropValue("failMsg",KString.class);
		return (ker==null)?null:(ker.getPLAINString(ServerShell.getInstance().getKStringInfoProvider()));
	}

	/**
	 * @return the text of the element at a path relative to a row element, or null
	 */
	private static Object getCellValue(Object row,String path)
	{
		Node node=(Node)row;
		// Empty segments from leading, trailing or doubled slashes are skipped, so "/a//b/" walks
		// to a, then b. Each step takes the first child element with that name. A path of "" or
		// "/" yields the row's own text.
		for (String name:path.split("/"))
		{
			if (name.isEmpty())
				continue;
			node=node.getFirstChild();
			while (node!=null && !(node instanceof Element && node.getNodeName().equals(name)))
				node=node.getNextSibling();
			if (node==null)
				return null;
		}
		// getTextContent joins the text of all descendants, not only direct text children.
		return node.getTextContent();
	}
}
