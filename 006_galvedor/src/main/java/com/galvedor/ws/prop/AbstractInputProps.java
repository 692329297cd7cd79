/*
 * Base for the input settings of a web service property: it reads its description, read timeout,
 * encoding container and class reference from its own props. It acts as a virtual space
 * participant through a child stored under Atom.VIRTUALSPACE. Subclasses supply the participant
 * type and perform the call itself through doExecute. Its parent is expected to be a
 * WebServiceProp.
 */
package com.galvedor.ws.prop;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.IClassInstantiationAtResolve;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.ws.engine.IExecuteWebService;
import com.galvedor.ws.engine.IReplyContent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

/**
 * Common abstract class for web service input properties
 */
public abstract class AbstractInputProps extends PropCnr implements IClassInstantiationAtResolve, IVSParticipant, IExecuteWebService {

	public static final int DEFAULT_READ_TIMEOUT = 20000; // 20 seconds is the default read timeout

	public AbstractInputProps() { }

	public AbstractInputProps(Atom propName) {
		super(propName);
		}

	@Override
	public AbstractInputProps clone() {
		try {
			// The checked exception is turned into an InternalError so callers of clone need not
			// handle it.
			return (AbstractInputProps) super.clone();
			}
		catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
			}
		}

	public WebServiceProp getWebServiceProp() {
		return (WebServiceProp) getParent();
		}

	public String getDescription() {
		return getString(Atom.DESCR);
		}

	public int getReadTimeout() {
		// Falls back to DEFAULT_READ_TIMEOUT when no timeout is set.
		return getInt(Atom.READ_TIMEOUT, DEFAULT_READ_TIMEOUT);
		}

	public PropCnr getInputEncodingProp() {
		return getProp(Atom.TYPE, PropCnr.class);
		}

	@Override
	public String getParticipantDescription() {
		return getDescription();
		}

	@Override
	public abstract String getParticipantType();

	@Override
	public VSParticipant getVSReference(Atom refPropName) {
		// The reference name is ignored; every reference resolves to the same participant.
		return getInputVirtualSpaceParticipant();
		}

	@Override
	public VSParticipant createVSReference(Atom refPropName, PropCnr[] newOwner) {
		// Reports this object as the owner through the one-element array. The participant is named
		// Atom.VIRTUALSPACE, the same key getInputVirtualSpaceParticipant reads.
		newOwner[0] = this;
		return new VSParticipant(Atom.VIRTUALSPACE);
		}

	@Override
	public VirtualSpace getVirtualSpace() {
		VSParticipant participant = getInputVirtualSpaceParticipant();
		// Yields null when there is no participant.
		return participant != null ? participant.getVirtualSpace() : null;
		}

	public VSParticipant getInputVirtualSpaceParticipant() {
		return getProp(Atom.VIRTUALSPACE, VSParticipant.class);
		}

	public ClassReference getClassReference() {
		return getProp(Atom.CLASS, ClassReference.class);
		}

	@Override
	public abstract IReplyContent doExecute(IAppSessionGyro appSessionGyro, boolean submitCall) throws PropException, IOException, UnsupportedEncodingException, URISyntaxException;

}
