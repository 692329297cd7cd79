package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropNameEvent;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Creates the implementations of the Extends Framework.
 */
final class PropExtenderFactory {

	private PropExtenderFactory() {
	}

	/**
	 * Creates an extender.
	 * @return the extender, or null if the Extends Framework is not supported
	 */
	static IPropExtender createPropExtender() {
		return new Extender();
	}

	/**
	 * Copies the child properties of the extended container (source) into the extending container (target), marked as
	 * extended, and keeps them in step with the source. Properties of the source that are extends-private are not copied,
	 * nor those the target has of its own or lists as overridden. A target has one active extender at a time.
	 */
	private static final class Extender implements IPropExtender, EventListener {
		/**
		 * Keyed by container identity, not equals. The synchronized wrapper makes each single put
		 * or remove atomic.
		 */
		private static final Map<PropCnr, Extender> ACTIVE = Collections.synchronizedMap(new IdentityHashMap<PropCnr, Extender>());

		private PropCnr source;
		private PropCnr target;

		@Override
		public boolean initialize(String extendsName, PropCnr extendsContainer, PropCnr target) throws PropException {
			if (extendsContainer == null || target == null || extendsContainer == target) return false;
			// Registering first detaches any other extender of the same target before copying, so
			// each target has at most one.
			Extender previous = ACTIVE.put(target, this);
			if (previous != null && previous != this) previous.detach();
			// Drops this extender's own earlier source when it is initialized again.
			detach();
			synchronized (this) {
				this.source = extendsContainer;
				this.target = target;
			}
			for (GProp<?> p: extendsContainer.getProps()) {
				extend(p);
			}
			// Extended copies whose source child no longer exists are removed only after the
			// current children have been copied.
			for (GProp<?> p: target.getProps()) {
				if (p.isPropExtended() && extendsContainer.getProp(p.getPropAtom()) == null) target.removeProp(p);
			}
			// Listening starts only after the initial copy is complete.
			extendsContainer.addPropListener(this);
			return true;
		}

		private void extend(GProp<?> p) throws PropException {
			final PropCnr target = this.target;
			if (target == null || p.isPropExtendsPrivate()) return;
			final Atom atom = p.getPropAtom();
			if (target.isExtendsOverriden(atom)) return;
			GProp<?> own = target.getProp(atom);
			if (own != null) {
				// A property the target owns wins; only an extended copy is replaced.
				if (!own.isPropExtended()) return;
				target.removeProp(own);
			}
			GProp<?> copy;
			try {
				if (p instanceof PropCnr) {
					// A container is cloned whole and marked as extended. Other properties use
					// extendsClone.
					copy = p.clone();
					copy.setPropExtended(true);
				} else {
					copy = p.extendsClone();
				}
			} catch (CloneNotSupportedException ex) {
				throw new PropException(target, "Cannot extend property " + p.getPropName(), ex);
			}
			target.addProp(copy);
		}

		private void removeExtended(Atom atom) throws PropException {
			final PropCnr target = this.target;
			GProp<?> p = target != null ? target.getProp(atom) : null;
			if (p != null && p.isPropExtended()) target.removeProp(p);
		}

		@Override
		public void onEvent(GEvent event) {
			final PropCnr source = this.source;
			// After detach the source is null, so late events are ignored.
			if (source == null) return;
			final GProp<?> eventSource = event.getSource();
			try {
				switch (event.getEventID()) {
				case 2: // added
					if (eventSource == source) {
						extend(((PropCnrEvent)event).getProperty());
					} else {
						// A change deeper in the source tree recopies the source's direct child
						// that holds it.
						refresh(source, eventSource);
					}
					break;
				case 3: // removed
					if (eventSource == source) {
						removeExtended(((PropCnrEvent)event).getProperty().getPropAtom());
					} else {
						refresh(source, eventSource);
					}
					break;
				case 4: // renamed
					// For a rename, the event source is the renamed child: its copy under the old
					// name is removed, then it is copied under the new name.
					if (eventSource.getParent() == source) {
						removeExtended(((PropNameEvent)event).getOldAtom());
						extend(eventSource);
					} else {
						refresh(source, eventSource);
					}
					break;
				case 5: // disposed
					if (eventSource == source) dispose();
					break;
				case 0: // attribute changed
				case 1: // value changed
					refresh(source, eventSource);
					break;
				default:
					break;
				}
			} catch (PropException ex) {
				// Logged rather than rethrown, so one failed change does not break the listener.
				ILog.SEVERE(PropExtenderFactory.class, "Failed extending property change", event, ex);
			}
		}

		/**
		 * Copies again the child of the source that contains the changed property.
		 */
		private void refresh(PropCnr source, GProp<?> changed) throws PropException {
			GProp<?> child = changed;
			// Climbs to the direct child of the source. The result is null if the changed property
			// is not under the source.
			while (child != null && child.getParent() != source) {
				child = child.getParent();
			}
			if (child != null) extend(child);
		}

		private void detach() {
			PropCnr s;
			// The source is cleared under the lock; the listener is removed outside it.
			synchronized (this) {
				s = this.source;
				this.source = null;
			}
			if (s != null) s.removePropListener(this);
		}

		@Override
		public void dispose() {
			final PropCnr t = this.target;
			detach();
			if (t == null) return;
			// Two-argument remove only removes the entry while it still maps to this extender, so
			// a newer extender's entry survives.
			ACTIVE.remove(t, this);
			// A disposed target keeps its properties; none are removed.
			if (t.isDisposed()) return;
			for (GProp<?> p: t.getProps()) {
				if (p.isPropExtended()) {
					try {
						t.removeProp(p);
					} catch (PropException ex) {
						ILog.SEVERE(PropExtenderFactory.class, "Failed removing extended property", p, ex);
					}
				}
			}
		}
	}
}
