package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.comm.ITransactionCreator;
import com.galvedor.event.GEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.ui.DOMElement;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a property tree in step with its copy at the remote side. The manager writes and reads
 * the properties of the tree (see {@link GProp}) and numbers the property classes and atoms that
 * it sends: the first time, a class or an atom is sent as 0 followed by its name, and then by its
 * number (1, 2...), in the order of sending. The remote side keeps the same numbering when reading.
 * <p>
 * Transactions, after their code byte:
 * <ul>
 * <li>0, manager data: a flag byte, 1 = binary frames may be compressed.</li>
 * <li>3, update: 1 followed by a whole new root container, or 0 followed by the value of the
 * root container ({@link PropCnr}'s changes); then the remote events as in 6.</li>
 * <li>6, remote events: their count, then for each the path of atoms from the root (a count and
 * the atoms), the event identifier, and 1 followed by the parameter container or 0.</li>
 * </ul>
 * Changes and events applied from the remote side are queued ({@link #queueEvent(GEvent)}) and
 * fired once the whole transaction has been read.
 */
public class PropMgr {
	private final PropFactory factory;
	private final int programType;
	// Local class name to the name sent, and received name to local class name
	private final HashMap<String, String> sendNames = new HashMap<>();
	private final HashMap<String, String> receiveNames = new HashMap<>();

	/**
	 * A class gets the number sentTypes.size() + 1 when it is first sent, so numbers start at 1
	 * and 0 stays free to mean "name follows". Entries are never removed, so a number keeps its
	 * class for the life of the manager.
	 */
	private final HashMap<Class<?>, Integer> sentTypes = new HashMap<>();
	/**
	 * Received class number n is at index n - 1. The reader must add classes in the same order the
	 * writer numbered them, or every later number points at the wrong class.
	 */
	private final ArrayList<Class<? extends GProp<?>>> receivedTypes = new ArrayList<>();
	private final HashMap<Atom, Integer> sentAtoms = new HashMap<>();
	private final ArrayList<Atom> receivedAtoms = new ArrayList<>();

	private final ArrayList<GEvent> localEvents = new ArrayList<>();
	private final ArrayList<RemoteEvent> remoteEvents = new ArrayList<>();
	/**
	 * Depth of nested transaction reads. Events induced by the remote side wait in localEvents
	 * until it drops back to 0.
	 */
	private int processing;

	private IPropMgrInfoProvider provider;
	private IPropMgrOwner owner;
	private PropCnr root;
	private boolean binaryFrameCompression;

	/**
	 * @param factory the factory of the property classes
	 * @param programType 1 for a server, other values for a client
	 * @param classNameMap for a server the name sent for a class name, for a client the class name of a received name;
	 *            names not in the map are taken from the factory's definitions or are class names
	 */
	PropMgr(PropFactory factory, int programType, Map<String, String> classNameMap) {
		this.factory = factory;
		this.programType = programType;
		if (classNameMap != null) {
			for (Map.Entry<String, String> entry : classNameMap.entrySet()) {
				// The map has the opposite direction on the two sides, so key and value swap roles
				// for a client.
				String className = programType == 1 ? entry.getKey() : entry.getValue();
				String remoteName = programType == 1 ? entry.getValue() : entry.getKey();
				// If the map sends one class under several names, the first entry wins.
				this.sendNames.putIfAbsent(className, remoteName);
				// A name sent for several classes is read as the class that the factory defines for it
				if (!this.receiveNames.containsKey(remoteName) || factory.getElementName(className).equals(remoteName))
					this.receiveNames.put(remoteName, className);
			}
		}
	}

	/**
	 * @return true for the client side, whose properties are created by the server unless created by the client
	 */
	public boolean isClient() {
		return this.programType != 1;
	}

	public IPropMgrInfoProvider getProvider() {
		return this.provider;
	}

	public void setProvider(IPropMgrInfoProvider provider) {
		this.provider = provider;
	}

	public void setOwner(IPropMgrOwner owner) {
		this.owner = owner;
	}

	/**
	 * Sets the root container whose changes {@link #getSendTransaction(ITransactionCreator)} sends and whose properties the
	 * remote events are read for; the server side sets it, the client side gets it from the first update.
	 */
	public synchronized void setRoot(PropCnr root) {
		this.root = root;
	}

	/**
	 * @return true if the remote side has allowed compressed binary frames
	 */
	public boolean useWebSocketBinaryFrameCompression() {
		return this.binaryFrameCompression;
	}

	//
	//-- Classes and atoms
	//

	/**
	 * Writes the class of a property.
	 * @return true if the value of the property is to be written after its atom and flags
	 */
	synchronized boolean appendPropType(SendTransaction t, GProp<?> prop) {
		Class<?> propClass = prop.getClass();
		Integer id = this.sentTypes.get(propClass);
		if (id != null) {
			t.appendUnsigned(id);
		} else {
			// The number is taken before the name is written. The reader gives it the same number
			// in readPropType, as long as both sides see the classes in the same order.
			this.sentTypes.put(propClass, this.sentTypes.size() + 1);
			t.appendUnsigned(0);
			String name = this.sendNames.get(propClass.getName());
			t.appendString(name != null ? name : this.factory.getElementName(propClass.getName()));
		}
		// The reader skips the value of a property flagged as undefined (null), except for a DOM element
		return prop instanceof DOMElement || prop.getPropValue() != null;
	}

	private synchronized Class<? extends GProp<?>> readPropType(ReadTransaction t) throws ClassNotFoundException {
		int id = t.readUnsigned();
		if (id != 0) {
			// A number above the received count means the two sides' numbering no longer matches.
			if (id > this.receivedTypes.size())
				throw new IllegalStateException("Unknown property class number " + id);
			return this.receivedTypes.get(id - 1);
		}
		String name = t.readString();
		String className = this.receiveNames.get(name);
		// The class is only added to receivedTypes after the factory returns it.
		Class<? extends GProp<?>> propClass = this.factory.getPropClass(className != null ? className : name);
		this.receivedTypes.add(propClass);
		return propClass;
	}

	public void appendAtom(SendTransaction t, Atom atom) {
		writeAtom(t, atom);
	}

	public synchronized void writeAtom(SendTransaction t, Atom atom) {
		Integer id = this.sentAtoms.get(atom);
		if (id != null) {
			t.appendUnsigned(id);
		} else {
			// Same numbering as for classes: the first atom is 1, and 0 means the name follows.
			this.sentAtoms.put(atom, this.sentAtoms.size() + 1);
			t.appendUnsigned(0);
			t.appendString(atom.getAtomName());
		}
	}

	public synchronized Atom readAtom(ReadTransaction t) {
		int id = t.readUnsigned();
		if (id != 0) {
			if (id > this.receivedAtoms.size())
				throw new IllegalStateException("Unknown atom number " + id);
			return this.receivedAtoms.get(id - 1);
		}
		Atom atom = Atom.get(t.readString());
		this.receivedAtoms.add(atom);
		return atom;
	}

	/**
	 * Reads a property written by {@link GProp}: its class, atom, flags and value.
	 */
	public GProp<?> readProp(ReadTransaction t) throws ClassNotFoundException, InstantiationException, IllegalAccessException, PropException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		return GProp.readProp(this, t, readPropType(t));
	}

	//
	//-- Events
	//

	/**
	 * Queues an event. An event induced by the remote side is fired once the transaction being read is done (at once if none
	 * is); a remote event raised here is kept for the remote side and the owner is told.
	 */
	public void queueEvent(GEvent event) {
		// A remote event raised here is not fired locally. It waits in remoteEvents until
		// getSendTransaction takes it.
		if (event instanceof RemoteEvent && !event.isRemoteInduced()) {
			IPropMgrOwner o;
			synchronized (this) {
				this.remoteEvents.add((RemoteEvent)event);
				o = this.owner;
			}
			// The owner is called outside the lock, so its code never runs while holding this
			// manager's monitor.
			if (o != null)
				o.onRemoteEventQueued();
			return;
		}
		synchronized (this) {
			// While a transaction is being read, firing waits until it has been read completely.
			// Handlers then see the whole transaction applied, not part of it.
			if (this.processing > 0) {
				this.localEvents.add(event);
				return;
			}
		}
		fire(event);
	}

	private static void fire(GEvent event) {
		try {
			event.getSource().onEvent(event);
		} catch (Throwable e) {
			ILog.SEVERE(PropMgr.class, "Failed firing " + event, e);
		}
	}

	private void beginProcessing() {
		synchronized (this) {
			this.processing++;
		}
	}

	private void endProcessing() {
		GEvent[] events;
		synchronized (this) {
			// Only the outermost end fires events; inner ends keep the queue.
			if (--this.processing > 0)
				return;
			// The queue is copied and cleared under the lock and fired outside it. An event that a
			// handler queues here fires at once, because processing is already 0.
			events = this.localEvents.toArray(new GEvent[this.localEvents.size()]);
			this.localEvents.clear();
		}
		for (GEvent event : events)
			fire(event);
	}

	//
	//-- Transactions
	//

	/**
	 * Creates the manager data transaction (code 0), read by {@link #readPropMgrData(ReadTransaction)}.
	 * @param creator the connection that creates the transaction
	 * @param binaryFrameCompression true to allow the remote side to compress its binary frames
	 * @return the transaction, or null if the connection creates none (closed)
	 */
	public SendTransaction getPropMgrDataTransaction(ITransactionCreator creator, boolean binaryFrameCompression) {
		SendTransaction t = creator.createTransaction();
		if (t != null) {
			t.appendByte(0);
			t.appendByte(binaryFrameCompression ? 1 : 0);
		}
		return t;
	}

	/**
	 * Reads the manager data (transaction code 0).
	 */
	public void readPropMgrData(ReadTransaction t) {
		int flags = t.readByte();
		// Only bit 0 is read; other bits are ignored.
		this.binaryFrameCompression = (flags & 1) != 0;
	}

	/**
	 * Reads an update (transaction code 3) of the root container.
	 * @param rootProp the root container, or null for the one this manager holds
	 */
	public void processUpdateTrans(PropCnr rootProp, ReadTransaction t) {
		beginProcessing();
		try {
			PropCnr r;
			synchronized (this) {
				// The given root becomes the manager's root only if none is set yet.
				if (rootProp != null && this.root == null)
					this.root = rootProp;
				r = rootProp != null ? rootProp : this.root;
			}
			// 1 means a whole new root follows. The old root is replaced and disposed, unless it
			// is the caller's own rootProp.
			if (t.readByte() == 1) {
				GProp<?> prop = readProp(t);
				if (!(prop instanceof PropCnr))
					throw new PropException(prop, "Root property is not a container");
				r = (PropCnr)prop;
				r.enablePropCommunication(true);
				PropCnr old;
				synchronized (this) {
					old = this.root;
					this.root = r;
				}
				if (old != null && old != rootProp)
					old.dispose();
			} else {
				if (r == null)
					throw new IllegalStateException("No root property to update");
				// 0 means the value is applied to the existing root.
				r.clearCreateRequired();
				r.initializeValue(this, t);
			}
			// Events are read after the root. Their paths then resolve against the updated tree,
			// and atom numbers are met in the order the writer assigned them.
			readRemoteEvents(r, t);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Failed reading update transaction", e);
		} finally {
			// In finally, so the events queued before a failure still fire.
			endProcessing();
		}
	}

	/**
	 * Reads remote events (transaction code 6) for the properties of the root container.
	 */
	public void processRemoveEvent(ReadTransaction t) {
		beginProcessing();
		try {
			PropCnr r;
			synchronized (this) {
				r = this.root;
			}
			if (r == null)
				throw new IllegalStateException("No root property for remote events");
			readRemoteEvents(r, t);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Failed reading remote events", e);
		} finally {
			endProcessing();
		}
	}

	private void readRemoteEvents(PropCnr r, ReadTransaction t) throws ClassNotFoundException, InstantiationException, IllegalAccessException,
			PropException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		int n = t.readUnsigned();
		while (n-- > 0) {
			// A path of length 0 stands for the root itself.
			Atom[] path = new Atom[t.readUnsigned()];
			for (int i = 0; i < path.length; i++)
				path[i] = readAtom(t);
			int localID = t.readUnsigned();
			PropCnr parameters = null;
			if (t.readByte() != 0) {
				GProp<?> prop = readProp(t);
				if (!(prop instanceof PropCnr))
					throw new PropException(prop, "Remote event parameters are not a container");
				parameters = (PropCnr)prop;
			}
			// The parameters have already been read, so skipping an event whose target is missing
			// still leaves the stream positioned at the next event.
			GProp<?> target = path.length == 0 ? r : r.getProp(path);
			if (target == null) {
				ILog.WARNING(PropMgr.class, "Remote event " + localID + " for a property not found (removed?)", Arrays.toString(path));
				continue;
			}
			queueEvent(new RemoteEvent(target, localID, parameters, this));
		}
	}

	/**
	 * Creates the transaction with the changes of the root container and the queued remote events.
	 * @param comm the connection that creates the transaction
	 * @return the transaction, or null if there is nothing to send
	 */
	public SendTransaction getSendTransaction(ITransactionCreator comm) {
		PropCnr r;
		RemoteEvent[] queued;
		synchronized (this) {
			r = this.root;
			// Snapshot and clear under the lock. Events queued after this go with the next
			// transaction.
			queued = this.remoteEvents.toArray(new RemoteEvent[this.remoteEvents.size()]);
			this.remoteEvents.clear();
		}
		boolean update = r != null && !r.isDisposed() && r.hasSendData();
		ArrayList<RemoteEvent> events = new ArrayList<>();
		ArrayList<Atom[]> paths = new ArrayList<>();
		for (RemoteEvent event : queued) {
			// Events whose source is not under the root, or that arrive when there is no root, are
			// dropped and not kept for later.
			Atom[] path = r != null ? event.getSource().getAtomPath(r) : null;
			if (path == null) {
				ILog.WARNING(PropMgr.class, "Remote event for a property outside of the root property dropped", event);
				continue;
			}
			events.add(event);
			paths.add(path);
		}
		if (!update && events.isEmpty())
			return null;
		SendTransaction t = comm.createTransaction();
		if (t == null) {
			// Not connected: the events go with the next transaction
			synchronized (this) {
				// The events are put back at the front so they keep their order ahead of events
				// queued in the meantime. Dropped events are not put back.
				this.remoteEvents.addAll(0, events);
			}
			return null;
		}
		if (update) {
			t.appendByte(3);
			// 0: value of the existing root follows, not a whole new one.
			t.appendByte(0);
			// under the tree lock: a structural change (e.g. a property removed) that a handler's thread makes between the
			// two would lose its changed flags, and stay unsent
			synchronized (r.getTreeLock()) {
				r.writeValue(this, t);
				r.resetChangedFlags();
			}
		} else {
			t.appendByte(6);
		}
		// The count is written even when it is 0, because the reader of code 3 always reads the
		// events.
		t.appendUnsigned(events.size());
		for (int i = 0; i < events.size(); i++) {
			RemoteEvent event = events.get(i);
			Atom[] path = paths.get(i);
			t.appendUnsigned(path.length);
			// Atoms are numbered here after the root value, in the same order readRemoteEvents
			// reads them.
			for (Atom atom : path)
				writeAtom(t, atom);
			t.appendUnsigned(event.getLocalID());
			PropCnr parameters = event.getParameters();
			if (parameters != null) {
				t.appendByte(1);
				parameters.writeTo(this, t);
			} else {
				t.appendByte(0);
			}
		}
		return t;
	}
}
