/*
 * Property that serves as a two-way message queue for a host session rather than holding a data
 * value. Transactions read by initializeValue queue in pendingReads, and get takes them one at a
 * time. Payloads given to add queue in pendingWrites, and appendPropValue writes them out after
 * the pre-send listeners run. Both queues are guarded by this object's monitor, and each add marks
 * the property changed and fires a value event. The constants name message type and mode codes.
 */
package com.galvedor.term.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.PropValueEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PropTypeException;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostSessionProps extends GProp<Object> {

	/**
	 * Several pairs share one value, so they can't be told apart by value alone: T_SIZE and T_CHAR
	 * are both 1, and T_CLIPBOARD and T_SCREEN are both 4.
	 */
	public static final int T_VK = 0;
	public static final int T_CHAR = 1;
	public static final int T_SIZE = T_CHAR;
	public static final int T_CURSOR = 2;
	public static final int T_RESET = T_CURSOR;
	public static final int T_CURSOR2 = 3;
	public static final int T_SCREEN = 4;
	public static final int T_CLIPBOARD = T_SCREEN;
	public static final int T_MARK = 5;
	public static final int T_KEY = T_MARK;
	public static final int T_FONTS = 6;
	public static final int T_CLIENTINPUT = T_FONTS;
	public static final int T_LFE_CHAR = 7;
	public static final int T_PRTWIN = 9;
	public static final int T_CLIENTSCREEN = 11;
	public static final int T_FLUSH = 12;
	public static final int T_ACCEPT = 13;
	public static final int T_ALLOWEDCHARS = 14;
	public static final int T_ERRORSTATE = 15;
	public static final int T_CLEARTYPEAH_NOEDIT = 16;
	public static final int T_CLEARTYPEAH = 17;

	public static final int T_STATE = 99;
	public static final int T_ALARM = 97;
	public static final int T_FIELDS_POPUPS = 96;
	public static final int T_CLEAR = 95;

	public static final int M_REMOVE = 0;
	public static final int M_SELALL = 1;
	public static final int M_GET = 2;

	/**
	 * Transactions received but not yet taken by get, oldest first.
	 */
	private ArrayList<ReadTransaction> pendingReads;
	/**
	 * Raw payloads of added messages, waiting for the next appendPropValue.
	 */
	private ArrayList<byte[]> pendingWrites;
	/**
	 * A copy-on-write list lets appendPropValue iterate the listeners while others add or remove
	 * them, without locking.
	 */
	private CopyOnWriteArrayList<IPreSendHostSessionProps> preSendListeners; 
	
	public HostSessionProps() {
		super();
		this.pendingReads = new ArrayList<ReadTransaction>();
		this.pendingWrites = new ArrayList<byte[]>();
		this.preSendListeners = new CopyOnWriteArrayList<IPreSendHostSessionProps>();
		setPropValueIncognito(new Object());
	}

	public HostSessionProps(Atom attribute) {
		super(attribute);
		this.pendingReads = new ArrayList<ReadTransaction>();
		this.pendingWrites = new ArrayList<byte[]>();
		this.preSendListeners = new CopyOnWriteArrayList<IPreSendHostSessionProps>();
		setPropValueIncognito(new Object());
	}
	
	@Override
	public HostSessionProps clone() throws CloneNotSupportedException {
		// The clone gets empty queues and no listeners, so it never shares pending messages or
		// listener registrations with the original.
		HostSessionProps prop = (HostSessionProps) super.clone();
		prop.pendingReads = new ArrayList<ReadTransaction>();
		prop.pendingWrites =  new ArrayList<byte[]>();
		prop.preSendListeners = new CopyOnWriteArrayList<IPreSendHostSessionProps>();
		return prop;
	}
	
	@Override
	public Class<?>[] getValueClasses() {
		// Any object type is accepted, matching validatePropType, which rejects nothing.
		return new Class[] { Object.class };
	}

	@Override
	public void validatePropType(Object newValue) throws PropTypeException {}

	@Override
	protected Object getPropValue0(Object pvNative, int idx) throws Exception {
		return pvNative;
	}

	@Override
	protected Object toNativeValue0(Object oNative, int idx) throws Exception {
		return oNative;
	}

	public void addPreSendListener(IPreSendHostSessionProps l) {
		// addIfAbsent keeps a listener from being registered twice, so it runs once per send.
		this.preSendListeners.addIfAbsent(l);
	}
	
	public void removePreSendListener(IPreSendHostSessionProps l) {
		this.preSendListeners.remove(l);
	}

	/**
	 * A null sender makes the event count as a local change.
	 */
	public void flagEvent() {
		fireValueEvent(null);
	}

	/**
	 * With a null sender, the property is marked changed and the event carries no sender. With a
	 * sender, as for incoming data, setChanged is skipped and the sender is recorded in the event.
	 */
	private void fireValueEvent(PropMgr mgrSender) {
		if (mgrSender == null) {
			setChanged();
		}
		PropValueEvent e = (mgrSender != null ?
			new PropValueEvent(this, this, this, mgrSender) :
			new PropValueEvent(this, this, this));
		onEvent(e);
	}

	@Override
	protected void appendPropValue(PropMgr mgrReceiver, SendTransaction msg, Object oNative) {
		// Listeners run before the lock is taken, so they can call add to queue more writes, which
		// this same send then includes.
		for (IPreSendHostSessionProps l : this.preSendListeners) {
			l.onPreSend(this);
		}
		synchronized (this) {
			// Wire format is an unsigned count followed by each payload in insertion order; two
			// queued payloads write 2 and then both arrays. Clearing under the same lock means a
			// payload added concurrently lands either in this message or in the next one, never in
			// both and never in neither.
			msg.appendUnsigned(pendingWrites.size());
			for (byte[] bytes : pendingWrites) {
				msg.append(bytes);
			}
			pendingWrites.clear();
		}
	}

	@Override
	public boolean initializeValue(PropMgr mgrSender, ReadTransaction msg) throws PropException {
		// Reads the format appendPropValue writes: a count, then that many transactions. A count
		// of zero queues nothing, fires no event and returns false.
		int numEvents = msg.readUnsigned();
		boolean changed = (numEvents > 0);
		if (changed) {
			synchronized (this) {
				while (numEvents-- > 0) {
					this.pendingReads.add(msg.readTransaction());
				}
			}
			// Fired after the lock is released and with the sender set, so setChanged is not
			// called for incoming data.
			fireValueEvent(mgrSender);
		}
		return changed;
	}

	/**
	 * Removes and returns the oldest pending transaction, or null when none are queued; each
	 * transaction is handed out once.
	 */
	public ReadTransaction get() {
		ReadTransaction event = null;
		synchronized(this) {
			event = (this.pendingReads.isEmpty() ? null : this.pendingReads.remove(0));
		}
		return event;
	}

	/**
	 * Only the message's data bytes are queued. The event is fired after the lock is released.
	 */
	public void add(SendTransaction msg) {
		synchronized(this) {
			this.pendingWrites.add(msg.getData());
		}
		flagEvent();
	}
}
