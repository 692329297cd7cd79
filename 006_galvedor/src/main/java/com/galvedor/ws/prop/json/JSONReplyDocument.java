/*
 * Reply processor that tests and applies a JSON reply against the output variables of its
 * enclosing output settings. Each named variable's path is looked up in the reply; in match mode
 * the lookups alone decide whether the reply fits. In execute mode the found values are then
 * written into VS fields or, for table variables, into table rows. A sample JSON document is kept
 * as a string under the DOC atom and parsed lazily, and its XML element only creates props in
 * designer run mode.
 */
package com.galvedor.ws.prop.json;

import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.AbstractVSVariable;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.text.KString;
import com.galvedor.ws.api.IReplyProcessor;
import com.galvedor.ws.engine.IReplyContent;
import com.galvedor.ws.engine.json.JSONReply;
import com.galvedor.ws.prop.OutputProps;
import com.galvedor.ws.prop.OutputTable;
import com.galvedor.ws.prop.OutputVariable;
import com.galvedor.ws.prop.WebServiceProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Element;

public class JSONReplyDocument extends PropCnr implements IReplyProcessor
{
	/**
	 * Parsed form of the DOC string, filled by the first successful getDocument call or by
	 * setDocument.
	 */
	private JSONObject	document;

	public JSONReplyDocument()
	{
		// empty
	}

	public JSONReplyDocument(Atom atom)
	{
		super(atom);
	}

	@Override
	public JSONReplyDocument clone()
	{
		try
		{
			return (JSONReplyDocument)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError("Shouldn't be",e);
		}
	}

	public String getDescription()
	{
		String s=getString(Atom.DESCR);
		if (s==null || s.isEmpty())
			s="JSON reply processor";
		return s;
	}

	@Override
	protected boolean shouldCreateProps(Element elem)
	{
		if (elem.getNodeName().equals(Atom.DOC.getAtomName()))
			return RunMode.isDesignerRunMode();
		else
			return super.shouldCreateProps(elem);
	}

	protected String getDocumentString()
	{
		return getString(Atom.DOC);
	}

	protected JSONObject getDocument()
	{
		// A parse failure is logged and leaves the field null, so the next call parses again.
		if (document==null)
		{
			String docStr=getDocumentString();
			if (docStr!=null)
			{
				try
				{
					document=new JSONObject(new JSONTokener(docStr));
				}
				catch (JSONException x)
				{
					ILog.SEVERE(getClass(),"Failed loading JSON document","Document = "+docStr,x);
				}
			}
		}
		return document;
	}

	protected boolean setDocument(JSONObject obj)
	{
		// Both the cached object and the stored string are updated so they stay in step.
		document=obj;
		return setString(Atom.DOC,document.toString());
	}

	public WebServiceProp getWebServiceProp()
	{
		OutputProps out=getParent(OutputProps.class);
		return (out!=null)?out.getWebServiceProp():null;
	}

	public OutputProps getOutput()
	{
		return getParent(OutputProps.class);
	}

	public VirtualSpace getVirtualSpace()
	{
		OutputProps output=getParent(OutputProps.class);
		return (output!=null)?output.getVirtualSpace():null;
	}

	@Override
	public String getReplyMatch(IReplyContent replyContent)
	{
		if (!(replyContent instanceof JSONReply))
			return "Processor requires JSON reply contents";

		try
		{
			// Match mode: null means the reply fits, otherwise the text gives the reason.
			return (processReply(null,getOutput(),(JSONReply)replyContent,false,null,null,null))?null:"Not matching required variables";
		}
		catch (PropException x)
		{
			return "Failed testing: "+x.getMessage();
		}
	}

	@Override
	public void processReply(IAppSessionGyro gyro, OutputProps outputProps, IReplyContent replyContent) throws PropException
	{
		if (!(replyContent instanceof JSONReply))
			throw new PropException(this,"Processor requires JSON reply contents");

		if (!processReply(gyro,outputProps,(JSONReply)replyContent,true,null,null,null))
		{
			String msg=getFailureMessage();
			throw new PropException(this,(msg!=null)?msg:"Failed processing JSON reply");
		}
	}

	@Override
	public String getFailureMessage()
	{
		// Null when no failMsg is set; otherwise rendered as plain text with the server's KString
		// provider.
		KString ker=getPropValue("failMsg",KString.class);
		return (ker==null)?null:(ker.getPLAINString(ServerShell.getInstance().getKStringInfoProvider()));
	}

	//-------------------------------------------------------------------------------------------------------------

	protected boolean processReply(IAppSessionGyro gyro,OutputProps outputProps,JSONReply jsonReply,boolean execute,IComplexOperation cxop,List<VSComponent> methodCaller,Map<VSComponent,Throwable> exceptions) throws PropException
	{
		// In match mode ok starts false and becomes true only once a named variable is found or
		// tolerated, so a reply checked against no named variables does not match; in execute mode
		// it starts true and only write failures clear it.
		boolean ok=execute;
		// LinkedHashMap keeps the variables' order for the writes; a second variable with the same
		// target replaces the first one's value but keeps its position.
		LinkedHashMap<VSComponent,Object> map=(execute)?new LinkedHashMap<VSComponent,Object>():null;
		HashMap<VSComponent,OutputTable> tables=new HashMap<VSComponent,OutputTable>();

		for (AbstractVSVariable<?,?> var:outputProps.getOutputVariables().getVariables())
		{
			String path=var.getVariableName();
			if (path==null)
			{
				// An unnamed variable is skipped unless it is an identification variable, which
				// makes the whole reply fail.
				if (var instanceof OutputVariable && ((OutputVariable)var).isIdentification())
				{
					return false; // no variable name but required identification
				}
			}
			else
			{
				VSComponent comp=var.getVSTarget();
				Object obj=jsonReply.getElementFromPath(path);
				if (obj==null)
				{
					// A missing element rejects the reply for variables that are not
					// OutputVariables and for identification variables; the rest are skipped or,
					// with the null flag set, queued with null so their field is set to null.
					if (!(var instanceof OutputVariable))
					{
						return false;
					}
					else
					{
						OutputVariable ovar=(OutputVariable)var;
						if (ovar.isIdentification())
							return false;// failed match
						else
						if (comp!=null && map!=null && ovar.isNullOmit())
							map.put(comp,obj);
					}
				}
				else
				if (comp!=null)
				{
					if (map!=null)
						map.put(comp,obj);
					if (var instanceof OutputTable)
						tables.put(comp,(OutputTable)var);
				}
				ok=true;
			}
		}
		
		// now execute, if needed
		if (map!=null)
		{
			WebServiceProp wsp=getWebServiceProp();
			for (Map.Entry<VSComponent,Object> entry:map.entrySet())
			{
				VSComponent comp=entry.getKey();
				if (tables.containsKey(comp))
				{
					Object obj=entry.getValue();
					ArrayList<Object> rows=new ArrayList<Object>();
					// An array gives one row per item, any other found value one row, and null or
					// JSON null no rows; for example [{"id":1},{"id":2}] yields two rows, each
					// cell read through getCellValue.
					if (obj instanceof JSONArray)
					{
						for (int ii=0,len=((JSONArray)obj).length();ii<len;ii++)
							rows.add(((JSONArray)obj).get(ii));
					}
					else
					if (obj!=null && obj!=JSONObject.NULL)
						rows.add(obj);
					if (!tables.get(comp).setRows(gyro,rows,JSONReplyDocument::getCellValue,wsp))
						ok=false;
				}
				else
				if (!(comp instanceof VSField))
				{
					ILog.SEVERE(getClass(),"Unknown variable class",comp);
					ok=false;
				}
				else
				{
					VSField field=(VSField)comp;
					// With a session the value goes to that session's virtualized copy of the
					// field; without one, to the field itself.
					if (gyro!=null)
					{
						field=gyro.getVirtualizedVSComponent(field);
						if (field==null)
						{
							ILog.SEVERE(getClass(),"Failed locating virtualized VSField in VirtualSpace","Non-virtualized VSField = "+comp);
							ok=false;
							continue;
						}
					}
					Object value=entry.getValue();
					if (value==JSONObject.NULL)
						value=null;
					try
					{
						field.setValue(value,true,wsp);
						// methodCaller collects each field set successfully and exceptions each
						// failed field with its error; both public entry points pass null for
						// them.
						if (methodCaller!=null)
							methodCaller.add(field);
					}
					catch (ValueConversionException x)
					{
						ILog.SEVERE(getClass(),"Failed settings VS Field value: "+x.getMessage(),
									"VS Field: "+field.getReferencePropName()+": "+field,
									"Value: ["+((value!=null)?value.getClass().getName():"null-Class")+"] = "+comp);
						ok=false;
						if (exceptions!=null)
							exceptions.put(field,x);
					}
				}
			}
		}
		
		return ok;
	}

	/**
	 * @return the value of a row element of a table at a path relative to it, or null
	 */
	private static Object getCellValue(Object element,String path)
	{
		// An empty path returns the row itself; otherwise only a JSONObject row is searched, under
		// json:/ plus the path, so {"id":5} with path id yields 5 while a non-object row yields
		// null.
		Object value=(path.isEmpty())?element:(element instanceof JSONObject)?new JSONReply((JSONObject)element).getElementFromPath("json:/"+path):null;
		return (value==JSONObject.NULL)?null:value;
	}
}
