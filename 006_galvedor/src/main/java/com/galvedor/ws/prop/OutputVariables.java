/*
 * Groups the output variables of an output settings container and finds one of them by name
 * through a linear scan of its child props.
 */
package com.galvedor.ws.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.VSVariables;

public class OutputVariables extends VSVariables
{
	public OutputVariables()
	{
		// empty
	}
	
	public OutputVariables(Atom atom)
	{
		super(atom);
	}
	
	@Override
	public OutputVariables clone()
	{
		return (OutputVariables)super.clone();
	}
	
	public OutputProps getOutputProps()
	{
		return getParent(OutputProps.class);
	}
	
	/**
	 * Returns the first child whose variable name equals name, or null; children that are not
	 * output variables are skipped, and name must not be null since equals is called on it.
	 */
	public OutputVariable getVariable(String name)
	{
		GProp[] props=getProps();
		for (GProp prop:props)
		{
			if ((prop instanceof OutputVariable) && name.equals(((OutputVariable)prop).getVariableName()))
				return (OutputVariable)prop;
		}
		return null;
	}
}
