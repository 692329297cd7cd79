/*
 * Mirrors a parsed JSON value as a tree of properties so its members can be navigated and
 * addressed by path strings. wrap stores the value and, for objects and arrays, recursively builds
 * one child wrapper per member or item; strings, numbers, booleans and JSON null end the
 * recursion. Reference strings are built by asking each parent wrapper for its own reference and
 * are cached per mode. The tree is not written to XML, and only a root can be cloned.
 */
package com.galvedor.ws.prop.json;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.ws.prop.OutputProps;
import com.galvedor.ws.prop.WebServiceProp;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONElementWrapper extends PropCnr
{
	private String			name;
	/**
	 * -1 means the element is not an array item.
	 */
	private int				index=-1;
	private Object			jsonElement;
	/**
	 * Cached results of getWrappedReference for the plain and the indexed form.
	 */
	private String			reference,indexedReference;

	public JSONElementWrapper()
	{
		// empty
	}
	
	public JSONElementWrapper(Atom atom)
	{
		super(atom);
	}
	
	@Override
	public boolean usesPropIndex()
	{
		return true;
	}
	
	@Override
	protected boolean shouldSerializeToXML(int flags)
	{
		return false;
	}
	
	protected JSONElementWrapper createJSONElementWrapper(Atom atom)
	{
		return new JSONElementWrapper(atom);
	}
	
	@Override
	public JSONElementWrapper clone()
		throws CloneNotSupportedException
	{
		if (!isDocumentElement())
			throw new CloneNotSupportedException("Only JSON Document Element can be cloned");
		
		// The copy is rebuilt by reparsing this root's JSON text, so it shares no JSON objects
		// with it; a root that is not a JSONObject or was never wrapped ends in
		// CloneNotSupportedException with the cause attached.
		JSONElementWrapper copy=createJSONElementWrapper(getPropAtom());
		try
		{
			copy.wrap(null,-1,new JSONObject(jsonElement.toString()));
		}
		catch (JSONException|PropException|NullPointerException x)
		{
			CloneNotSupportedException cnse=new CloneNotSupportedException("Failed JSONElementWrapper clone when wrapping elements");
			cnse.initCause(x);
			throw cnse;
		}
		return copy;
	}
	
	public OutputProps getOutputProps()
	{
		PropCnr parent=getParent();
		// The search stops at the enclosing WebServiceProp or prop file, so an OutputProps above
		// that point is never returned.
		while (parent!=null && !(parent instanceof WebServiceProp || parent.isPropFile()))
		{
			if (parent instanceof OutputProps)
				return (OutputProps)parent;
			else
				parent=parent.getParent();
		}
		return null;
	}
	
	public void wrap(String name,int index,Object object) throws PropException,JSONException
	{
		if (object==null)
			throw new NullPointerException("object == null");

		jsonElement=object;
		this.index=index;
		this.name=name;
		
		if (object instanceof String || object instanceof Number || object instanceof Boolean || object==JSONObject.NULL)
		{
			// do nothing
		}
		else
		if (object instanceof JSONObject)
		{
			// Object members get atoms 1, 2, 3 in the order the keys iterator yields them, keep
			// their key as name and have no index.
			int id=0;
			JSONObject jsonObject=(JSONObject)object;
			Iterator<String> keys=jsonObject.keys();
			while (keys.hasNext())
			{
				String key=keys.next();
				JSONElementWrapper child=createJSONElementWrapper(Atom.get(Integer.toString(++id)));
				child.wrap(key,-1,jsonObject.get(key));
				addProp2(child);
			}
		}
		else
		if (object instanceof JSONArray)
		{
			JSONArray jsonArray=(JSONArray)object;
			for (int ii=0,len=jsonArray.length();ii<len;ii++)
			{
				// Array items get atoms 0, 1, 2, take the array's own name and record their
				// position as index.
				JSONElementWrapper child=createJSONElementWrapper(Atom.get(Integer.toString(ii)));
				child.wrap(name,ii,jsonArray.get(ii));
				addProp2(child);
			}
		}
		else
			throw new JSONException("Illegal/unknown Object class = "+object.getClass().getName());
	}
	
	protected boolean isDocumentElement()
	{
		return name==null;
	}
	
	public String getWrappedReference(boolean indexed)
	{
		// The unnamed root always maps to json:/.
		if (name==null)
			return "json:/";
		
		String ret;
		if (indexed)
		{
			if (indexedReference!=null)
				return indexedReference;
		}
		else
		{
			if (reference!=null)
				return reference;
		}
		
		JSONElementWrapper jew=getParent(JSONElementWrapper.class);
		if (jew==null)
		{
			ILog.SEVERE(getClass(),"Invalid wrapped JSON element structure",this,"Parent = "+getParent());
			return "?:/";
		}
		
		// Example: for {"a":{"b":1}} the wrapper of b gets json:/ from the root, json:/a from a,
		// then json:/a/b; in indexed mode an element with an index has :index appended.
		ret=jew.getWrappedReference(indexed);
		
		if (ret.charAt(ret.length()-1)!='/')
			ret=ret+'/';

		ret=ret+name;
		
		if (indexed)
		{
			if (index>=0)
				ret=ret+':'+index;
			indexedReference=ret;
		}
		else
			reference=ret;
		
		return ret;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public Object getJSONElement()
	{
		return jsonElement;
	}
}
