package com.galvedor.ws.prop;

import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IClassInstantiationAtResolve;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.AbstractVSVariable;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.ws.api.IOutputVariableConverter;

/**
 * Output variable of a web service: binds a path in the reply to a VS field, with flags for how a
 * missing element is handled.
 */
public class OutputVariable extends AbstractVSVariable<VSField,VSFieldReference> implements IClassInstantiationAtResolve
{
	public OutputVariable()
	{
		// empty
	}
	
	public OutputVariable(Atom atom)
	{
		super(atom);
	}
	
	@Override
	public OutputVariable clone()
	{
		return (OutputVariable)super.clone();
	}
	
	public OutputVariables getOutputVariables()
	{
		return getParent(OutputVariables.class);
	}
	
	public OutputProps getOutputProps()
	{
		OutputVariables variables=getOutputVariables();
		// Null when the variable is not placed under an OutputVariables container.
		return (variables!=null)?variables.getOutputProps():null;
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

	public boolean setVSRelativeReference(String relativeReference)
	{
		return setProp2(new VSFieldReference(Atom.REFERENCE,relativeReference));
	}
	
	public VSField getVSField()
	{
		return getVSTarget();
	}

	/**
	 * Sets a value of a reply to the VS field of the variable in the session.
	 * @param gyro the application session, or null for the field itself
	 * @param value the value, converted to the type of the field
	 * @param cause the property that sets the value
	 * @return false if the field is not found or the value cannot be converted
	 */
	public boolean setVSFieldValue(IAppSessionGyro gyro,Object value,GProp<?> cause)
	{
		VSField field=getVSField();
		// With a session, the field is swapped for its virtualized copy in that session; the
		// lookup may yield null, which is reported below like a missing field.
		if (field!=null && gyro!=null)
			field=gyro.getVirtualizedVSComponent(field);
		if (field==null)
		{
			ILog.SEVERE(getClass(),"Failed locating the VSField of the output variable",this);
			return false;
		}
		try
		{
			field.setValue(value,true,cause);
			return true;
		}
		catch (ValueConversionException x)
		{
			ILog.SEVERE(getClass(),"Failed setting VS Field value: "+x.getMessage(),field,"Value = "+value);
			return false;
		}
	}

	public String getDescription()
	{
		// An explicit description wins; otherwise one is built, e.g. "Variable <unnamed>,
		// reference X" when no name is set.
		String s=getString(Atom.DESCR);
		if (s!=null && !s.isEmpty())
			return s;
		s=getVariableName();
		if (s==null || s.isEmpty())
			s="<unnamed>";
		
		return "Variable "+s+", reference "+getReferencePropName();
	}

	public boolean isNullOmit()
	{
		return getBool(Atom.NULL);
	}

	public Value getNullReplacement()
	{
		return getPropValue(Atom.VALUE,Value.class);
	}
	
	public boolean isIdentification()
	{
		// Defaults to true: unless switched off, a missing element makes the whole reply fail to
		// match.
		return getBool(Atom.ID,true);
	}
	
	public ClassReference getClassReference()
	{
		return getProp(Atom.CLASS,ClassReference.class);
	}
	
	@SuppressWarnings("unchecked")
	public IOutputVariableConverter getOutputVariableConverter()
	{
		ClassReference ref=getClassReference();
		// Null when no class is set or its runtime instance is not a converter.
		if (ref!=null)
		{
			Object o=ref.getRuntimeInstance();
			if (o instanceof IOutputVariableConverter)
				return (IOutputVariableConverter)o;
		}
		return null;
	}
}
