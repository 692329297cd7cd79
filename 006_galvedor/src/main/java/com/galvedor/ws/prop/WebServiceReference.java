/*
 * Reference property whose target must be a web service property: it reports the web services
 * transaction reference type and treats only WebServiceProp instances as valid targets.
 */
package com.galvedor.ws.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.FixedVirtualizedAbstractReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;

public class WebServiceReference extends FixedVirtualizedAbstractReference<WebServiceProp>
{
	public WebServiceReference()
	{
		// empty
	}
	
	public WebServiceReference(Atom atom)
	{
		super(atom);
	}
	
	public WebServiceReference(Atom atom,String reference)
	{
		super(atom,reference);
	}

	@Override
	public IPropReference.IRefType getReferenceType()
	{
		return IPropReference.RefType.WebServicesTransaction;
	}

	@Override
	public Class<WebServiceProp> getPropertyClass()
	{
		return WebServiceProp.class;
	}

	/**
	 * Subclasses of WebServiceProp pass this check as well.
	 */
	@Override
	public boolean isReferenceValid(GProp<?> prop)
	{
		return prop instanceof WebServiceProp;
	}
}
