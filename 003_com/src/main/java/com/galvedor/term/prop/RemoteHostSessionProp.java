/*
 * Property holding one RemoteHostSession value that lives only in memory. Type checks accept only
 * that class. Transaction send and read, and string serialization, all throw InternalError.
 * Indexed sub-value access rejects every index.
 */
package com.galvedor.term.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PropTypeException;
import com.galvedor.term.remote.RemoteHostSession;

public class RemoteHostSessionProp extends GProp<RemoteHostSession> {

	private final static Class<?>[] VALUE_CLASSES = { RemoteHostSession.class };

	public RemoteHostSessionProp() {
		super();
	}
	
	public RemoteHostSessionProp(Atom attr) {
		super(attr);
	}

	/**
	 * The session is stored at once; a PropException from the setter surfaces as an InternalError.
	 */
	public RemoteHostSessionProp(Atom attr, RemoteHostSession rhs) {
		super(attr);
		setPropValue(rhs);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return VALUE_CLASSES;
	}
	
	/**
	 * Narrows the inherited setter to the session type and turns its checked PropException into an
	 * unchecked InternalError, so callers need no throws clause.
	 */
	public boolean setPropValue(RemoteHostSession newValue) {
		try {
			return super.setPropValue(newValue);
		} catch (PropException ex) {
			throw new InternalError(ex.getMessage(), ex);
		}
	}

	@Override
	public void validatePropType(Object newValue) throws PropTypeException {
		// A null value fails instanceof, so null is rejected as well.
		if (!(newValue instanceof RemoteHostSession))
			throw new PropTypeException(this, "newValue not RemoteHostSession");
	}
	
	public RemoteHostSession getRemoteHostSession() {
		return getPropValue();
	}
	
	@Override
	protected void appendPropValue(PropMgr mgrReceiver, SendTransaction msg, Object oNative) {
		throw new InternalError("No transaction support");
	}

	@Override
	public boolean initializeValue(PropMgr mgrSender, ReadTransaction msg) {
		throw new InternalError("No transaction support");
	}

	@Override
	public Object fromElementString(String s) {
		throw new InternalError("No serialize support");
	}

	@Override
	public String toElementString(Object o) {
		throw new InternalError("No serialize support");
	}
	
	/**
	 * No index is valid, since the session value has no indexed sub-values.
	 */
	@Override
	protected Object getPropValue0(Object pvNative, int idx) throws Exception {
		throw new IllegalArgumentException("invalid index: " + idx);
	}

	@Override
	protected Object toNativeValue0(Object oNative, int idx) throws Exception {
		throw new IllegalArgumentException("invalid index: " + idx);
	}

}
