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

/**
 * Group properties linked to the HostSession.
 */
public class HostSessionProps extends GProp<Object>
{
    /**
     * Several codes share a value (T_CHAR and T_SIZE are both 1, T_CURSOR and T_RESET are both 2,
     * and so on), so a code cannot be told apart from its twin by value alone.
     */
    public static final int T_VK            = 0;
    public static final int T_CHAR          = 1;
    public static final int T_SIZE          = 1;
    public static final int T_CURSOR        = 2;
    public static final int T_RESET         = 2;
    public static final int T_CURSOR2       = 3;
    public static final int T_SCREEN        = 4;
    public static final int T_CLIPBOARD     = 4;
    public static final int T_MARK          = 5;
    public static final int T_KEY           = 5;
    public static final int T_FONTS         = 6;
    public static final int T_CLIENTINPUT   = 6;    // 0=no user input allowed, 1=user input is allowed
    public static final int T_LFE_CHAR      = 7;    // UTF-8 character used to determine that emulation is IBM-LFE
    public static final int T_PRTWIN        = 9;
    public static final int T_CLIENTSCREEN  = 11;   // ClientScreen XML representation
    public static final int T_FLUSH         = 12;   // Empty string, just does a flush on receiving host
    public static final int T_ACCEPT        = 13;   // Accept graphical changes
    public static final int T_ALLOWEDCHARS  = 14;   // Only generate allowed characters or raise error.
    public static final int T_ERRORSTATE    = 15;   // Force error state or not
    public static final int T_CLEARTYPEAH_NOEDIT = 16;  // Force cleartypeahead to empty an cancel edition
    public static final int T_CLEARTYPEAH        = 17;  // Force cleartypeahead to empty, but not cancel edition
    public static final int T_STATE = 99;
    public static final int T_ALARM = 97;   // Alarm sound
    public static final int T_FIELDS_POPUPS = 96;   // Fields and pop-ups changes
    public static final int T_CLEAR = 95;   // 0x5F: reinitialize emulator data

    public static final int M_REMOVE        = 0;
    public static final int M_SELALL        = 1;
    public static final int M_GET           = 2;

    private ArrayList<ReadTransaction> readQueue = new ArrayList<ReadTransaction>();
    private ArrayList<byte[]> pendingSends = new ArrayList<byte[]>();
    private ArrayList<IPreSendHostSessionProps> preSendListeners = new ArrayList<IPreSendHostSessionProps>();

    public HostSessionProps()
    {
        super();
        // The value is a bare Object. The data itself travels through readQueue and pendingSends,
        // not through the property value.
        setPropValueIncognito(new Object());
    }

    public HostSessionProps(Atom atom)
    {
        super(atom);
        setPropValueIncognito(new Object());
    }

    public HostSessionProps clone() throws CloneNotSupportedException
    {
        HostSessionProps result = (HostSessionProps)super.clone();
        // Each clone gets its own empty queues and listener list, so queued data and listeners are
        // never shared with the original.
        result.readQueue = new ArrayList<ReadTransaction>();
        result.pendingSends = new ArrayList<byte[]>();
        result.preSendListeners = new ArrayList<IPreSendHostSessionProps>();
        return result;
    }

    public void validatePropType(Object propValue) throws PropTypeException
    {
    }

    public Class<?>[] getValueClasses()
    {
        return new Class[] { Object.class };
    }

    /**
     * Returns corresponding property value from given native object.
     * @param nativeValue The native value
     * @param propMask The property mask (0=prop value).
     * @return Returns property value
     */
    protected Object getPropValue0(Object nativeValue, int propMask)
    {
        return nativeValue;
    }

    /**
     * Returns corresponding native object (Object or Object[]) from given property value.
     * @param propValue The property value
     * @param propMask The property mask (0=prop value).
     * @return Returns native value
     */
    protected Object toNativeValue0(Object propValue, int propMask)
    {
        return propValue;
    }

    public void addPreSendListener(IPreSendHostSessionProps listener)
    {
        // A listener is registered at most once, so it is notified once per send.
        if (!preSendListeners.contains(listener))
            preSendListeners.add(listener);
    }

    public void removePreSendListener(IPreSendHostSessionProps listener)
    {
        preSendListeners.remove(listener);
    }

    public void flagEvent()
    {
        fireValueEvent(null);
    }

    /**
     * Without a source manager the change is flagged locally with setChanged. With one, the
     * manager is carried in the event as its source.
     */
    private void fireValueEvent(PropMgr sourceMgr)
    {
        if (sourceMgr == null)
            setChanged();
        onEvent(sourceMgr != null
                ? new PropValueEvent(this, this, this, sourceMgr)
                : new PropValueEvent(this, this, this)
                );
    }

    protected void appendPropValue(PropMgr mgr, SendTransaction tx, Object nativeValue)
    {
        // Listeners run before the queue is drained, so data they queue with add() goes out in
        // this same send.
        for (IPreSendHostSessionProps l : preSendListeners)
            l.onPreSend(this);
        synchronized(this)
        {
            // Wire layout is an unsigned count followed by each block. For example, two queued
            // transactions give 2, block 1, block 2. Clearing under the same lock means nothing
            // added meanwhile is lost or sent twice.
            tx.appendUnsigned(pendingSends.size());
            for (byte[] data : pendingSends)
                tx.append(data);
            pendingSends.clear();
        }
    }

    /**
     * Reads the layout written by appendPropValue: a count, then that many nested transactions. A
     * count of 0 queues nothing, fires no event and returns false.
     */
    public boolean initializeValue(PropMgr mgr, ReadTransaction tx) throws PropException
    {
        int count = tx.readUnsigned();
        boolean anyTX = count > 0;
        if (anyTX)
        {
            synchronized(this)
            {
                while (count-- > 0)
                    readQueue.add(tx.readTransaction());
            }
            fireValueEvent(mgr);
        }
        return anyTX;
    }

    /**
     * Hands out received transactions oldest first, and null once the queue is empty.
     */
    public synchronized ReadTransaction get()
    {
        return readQueue.isEmpty() ? null : readQueue.remove(0);
    }

    public void add(SendTransaction tx)
    {
        synchronized(this)
        {
            pendingSends.add(tx.getData());
        }
        // The event is fired after the lock is released.
        flagEvent();
    }
}
