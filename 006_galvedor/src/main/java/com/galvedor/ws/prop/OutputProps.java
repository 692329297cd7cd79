/*
 * Holds the output settings of a web service: reply encoding, accepted content types, an optional
 * reply processor class and its own virtual space participant. A nested OutputVariables child
 * under Atom.OUTPUT is tracked in a field that addPredefinedProps creates and getPredefinedProps
 * re-reads. Child props that implement IReplyProcessor are matched against a reply content, and a
 * null result from getReplyMatch counts as a match.
 */
package com.galvedor.ws.prop;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IClassInstantiationAtResolve;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.ws.api.IRESTfulReplyProcessor;
import com.galvedor.ws.api.IReplyProcessor;
import com.galvedor.ws.engine.IReplyContent;

import java.util.ArrayList;
import java.util.List;

public class OutputProps extends PropCnr implements IClassInstantiationAtResolve, IVSParticipant {

	/**
	 * Points at the OUTPUT child; it stays null until one of the predefined-props hooks has run.
	 */
	private OutputVariables outputVariables;

	public OutputProps() { }

	public OutputProps(Atom propName) {
		super(propName);
		}
	
	/**
	 * Subclasses may override this to supply their own OutputVariables for addPredefinedProps.
	 */
	protected OutputVariables createOutputVariables() {
		return new OutputVariables(Atom.OUTPUT);
		}

	public OutputVariables getOutputVariables() {
		return outputVariables;
		}
	
	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		outputVariables = maybeAddProp(createOutputVariables());
		}
	
	@Override
	protected void getPredefinedProps() {
		super.getPredefinedProps();
		outputVariables = getProp(Atom.OUTPUT, OutputVariables.class);
		}
	
	@Override
	public OutputProps clone() {
		try {
			return (OutputProps) super.clone();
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

	public String getEncoding() {
		// Falls back to UTF-8 when no encoding is set.
		return getString(Atom.ENCODING, "UTF-8");
		}

	public boolean areUnicodeZeroWidthCharsIgnored() {
		// Ignoring zero-width characters is on unless it is turned off.
		return getBool(Atom.IGNORE, true);
		}

	public boolean isPlainTextAccepted() {
		// The accept flags are keyed by plain strings rather than atoms.
		return getBool("acceptPlain");
		}

	public boolean isHTMLAccepted() {
		return getBool("acceptHTML");
		}

	public boolean isXMLAccepted() {
		return getBool("acceptXML");
		}

	public boolean isJSONAccepted() {
		return getBool("acceptJSON");
		}

	@Override
	public String getParticipantDescription() {
		return getDescription();
		}

	@Override
	public String getParticipantType() {
		return "Web Service output";
		}

	@Override
	public VSParticipant getVSReference(Atom refPropName) {
		// The reference name is ignored; every reference resolves to the same participant.
		return getTargetVirtualSpaceParticipant();
		}
	
	@Override
	public VSParticipant createVSReference(Atom refPropName, PropCnr[] newOwner) {
		// Reports this object as the owner through the one-element array. The new participant is
		// named Atom.VIRTUALSPACE, the same key getTargetVirtualSpaceParticipant reads.
		newOwner[0] = this;
		return new VSParticipant(Atom.VIRTUALSPACE);
		}

	@Override
	public VirtualSpace getVirtualSpace() {
		VSParticipant participant = getTargetVirtualSpaceParticipant();
		return participant != null ? participant.getVirtualSpace() : null;
		}

	public VSParticipant getTargetVirtualSpaceParticipant() {
		return getProp(Atom.VIRTUALSPACE, VSParticipant.class);
		}

	@Override
	public void onVirtualSpaceVirtualized(IAppSessionGyro appSessionGyro, VirtualSpace vs) {
		// Nothing to do here...
		}

	public ClassReference getClassReference() {
		return getProp(Atom.CLASS, ClassReference.class);
		}

	public IRESTfulReplyProcessor getOutputProcessor() {
		ClassReference ref = getClassReference();
		// Null when no class is configured or when its instance is not an IRESTfulReplyProcessor.
		Object processor = ref != null ? ref.getRuntimeInstance() : null;
		return processor instanceof IRESTfulReplyProcessor ? (IRESTfulReplyProcessor) processor : null;
		}
	
	public IReplyProcessor getMatchingProcessor(IReplyContent replyContent) {
		// Returns the first child processor, in child order, whose getReplyMatch is null. Any
		// non-null result counts as a mismatch, and null is returned when none matches.
		for (GProp prop: getProps()) {
			if (prop instanceof IReplyProcessor) {
				IReplyProcessor replyProcessor = (IReplyProcessor) prop;
				if (replyProcessor.getReplyMatch(replyContent) == null) {
					return replyProcessor;
					}
				}
			}
		return null;
		}
	
	public List<IReplyProcessor> getMatchingProcessors(IReplyContent replyContent) {
		// Uses the same test as getMatchingProcessor but collects every match in child order; the
		// list is empty rather than null when none matches.
		ArrayList<IReplyProcessor> replyProcessors = new ArrayList<>();
		for (GProp prop: getProps()) {
			if (prop instanceof IReplyProcessor) {
				IReplyProcessor replyProcessor = (IReplyProcessor) prop; 
				if (replyProcessor.getReplyMatch(replyContent) == null) {
					replyProcessors.add(replyProcessor);
					}
				}
			}
		return replyProcessors;
		}

}
