package com.galvedor.term;

import com.galvedor.ILog;
import com.galvedor.Position;
import com.galvedor.SessionInfo;
import com.galvedor.Size;
import com.galvedor.SystemConfig;
import com.galvedor.Worker;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.term.ee.HostSessionEE;
import com.galvedor.term.prop.TerminalProps;
import com.galvedor.term.remote.RemoteHostSessionListener;
import com.galvedor.term.remote.ScreenCompression;
import com.galvedor.term.tn3270e.HostSession3270;
import com.galvedor.term.tn5250e.HostSession5250;
import com.galvedor.virtual.VirtualThreads;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class HostSession
{
  private final String id;
  private final TerminalProps properties;
  private final TerminalProps.Type type;
  private final HostScreen screen;
  private final HostSessionPeer peer;
  /**
   * Built on first use by getScreenCompression and then reused to pack every change sent to remote
   * listeners.
   */
  private ScreenCompression screenCompression;

  /**
   * Receives print requests, data-stream notifications, worker lookups and final reconnect
   * failures; replaceOwner changes only this reference.
   */
  private HostSessionOwner owner;
  
  /**
   * Set only by onConnectChange, from what the peer reports.
   */
  private boolean connected;
  /**
   * True from connect until the peer reports a connection result through onConnectChange, or until
   * peer.connect refuses to start.
   */
  private boolean connecting;
  /**
   * Holds queued text as String and queued keys as Integer ids, in arrival order. Null while
   * type-ahead is off, and also until clearTypeAhead first creates the list, so nothing is queued
   * before that.
   */
  private ArrayList<Object> typeAheadQueue;
  /**
   * Three ranges: 0 means no reconnect is wanted, -1 means a connection was made and a later
   * failure may start a reconnect, and a positive value is the time the current reconnect attempt
   * began. isReconnecting tests for a positive value.
   */
  private long reconnectStart;
  private boolean suspended;
  /**
   * Insertion order decides notification order, and the set drops duplicate registrations; it is
   * also the lock guarding listenerCache.
   */
  private final LinkedHashSet<HostSessionListener> listeners = new LinkedHashSet<HostSessionListener>(2);
  private KeyboardRemapper keyboardRemapper;
  private Throwable lastException;
  /**
   * Snapshot array of the listeners; set to null by every add or remove and rebuilt on the next
   * getListeners call.
   */
  private HostSessionListener[] listenerCache;
  /**
   * Guards the queue replay in onStateChange against re-entry, because sending a queued item can
   * make the peer call onStateChange again before the outer call returns.
   */
  private boolean stateChanging;

  /**
   * Registers the owner as a listener before creating the peer, so the owner is always first in
   * notification order. An unknown terminal type fails the constructor with an IOException.
   */
  public HostSession(String id, TerminalProps properties, HostSessionOwner owner) throws IOException
  {
    this.id = id;
    this.properties = properties;
    this.owner = owner;

    addListener(owner);

    type = properties.getTerminalType();
    screen = new HostScreen();
    keyboardRemapper = properties.getKeyboardRemapper();

    switch (type)
    {
      case T3270:
        peer = new HostSession3270(this, properties);
        ILog.INFO(HostSession.class, "3270 host session created");
        break;
      case T5250:
        peer = new HostSession5250(this, properties);
        ILog.INFO(HostSession.class, "5250 host session created");
        break;
      case EE:
        // A recording session with neither a recording file nor a capture file gets an
        // EmptyHostSession, which canConnect always refuses and getInfo reports as a capture with
        // no file.
        if (properties.getEEMFileName() == null && properties.getCaptureFileName() == null)
        {
          peer = new EmptyHostSession(this);
          break;
        }
        peer = new HostSessionEE(this, properties);
        break;
      default:
        throw new IOException("Unknown host type: " + type);
    }
  }

  public void addListener(HostSessionListener listener)
  {
    synchronized (listeners)
    {
      listenerCache = null;
      listeners.add(listener);
    }
  }

  public void removeListener(HostSessionListener listener)
  {
    synchronized (listeners)
    {
      listenerCache = null;
      listeners.remove(listener);
    }
  }

  /**
   * Lazily copies the set into an array so that dispatch loops iterate a fixed snapshot; a
   * listener that adds or removes listeners during a callback affects only later snapshots. The
   * returned array is shared between callers.
   */
  public HostSessionListener[] getListeners()
  {
    HostSessionListener[] result = listenerCache;

    if (result == null)
    {
      synchronized (listeners)
      {
        listenerCache = result = listeners.toArray(new HostSessionListener[listeners.size()]);
      }
    }

    return result;
  }

  public TerminalProps getProperties()
  {
    return properties;
  }

  public KeyboardRemapper getKeyboardRemapper()
  {
    return keyboardRemapper;
  }

  public TerminalProps.Type getType()
  {
    return type;
  }

  /**
   * Recording sessions report plain "EE" until connected, and after that add the protocol that the
   * peer is replaying.
   */
  public String getStringType()
  {
    if (type == TerminalProps.Type.T3270) return "3270";
    if (type == TerminalProps.Type.T5250) return "5250";

    if (!isConnected()) return "EE";

    return is3270() ? "EE-3270" : "EE-5250";
  }

  public String getID()
  {
    return id;
  }

  public boolean is3270()
  {
    // Without a peer the session is treated as 3270.
    if (peer != null)
    {
      return peer.is3270();
    }

    return true;
  }

  public boolean isConnected()
  {
    return connected;
  }

  public boolean isDisconnected()
  {
    // A session waiting for a reconnect attempt counts as neither connected nor disconnected.
    return !connected && !connecting && !isReconnecting();
  }

  public boolean isConnecting()
  {
    return connecting;
  }

  public boolean isReconnecting()
  {
    return reconnectStart > 0;
  }

  /**
   * Printer peers never report a reconnect, whatever the session state.
   */
  public boolean isReconnecting(HostSessionPeer peer)
  {
    if (peer.isPrinter())
    {
      return false;
    }
    
    return isReconnecting();
  }

  public Throwable getLastException()
  {
    return lastException;
  }

  /**
   * Always clears suspension, even when already connected. A true result means the peer started
   * connecting; the outcome arrives later through onConnectChange. The connecting flag is set and
   * announced before peer.connect so listeners see the connecting state first. If the peer refuses
   * to start, the flag is reset and announced again.
   */
  public boolean connect()
  {
    suspended = false;
    
    if (connected || connecting)
    {
      return true;
    }

    // A new attempt forgets the failure recorded by onSessionFailure.
    lastException = null;
    connecting = true;

    if (type != TerminalProps.Type.EE)
    {
      ILog.INFO(HostSession.class, "Host session " + getStringType() + " connecting to " + properties.getHost());
    }
    else if (peer instanceof HostSessionEE)
    {
      if (((HostSessionEE) peer).hasScreenCaptures())
      {
        ILog.FINE(HostSession.class, "Recording session connecting");
      }
    }
    else
    {
      ILog.INFO(HostSession.class, "Host session " + getStringType() + " connecting");
    }

    onStateChange(peer);

    boolean started = peer.connect();

    if (!started)
    {
      connecting = false;
      onStateChange(peer);
    }

    return started;
  }

  /**
   * When nothing is connected or connecting, this only cancels a pending reconnect: setting
   * reconnectStart to 0 makes the reconnect thread stop at its next check. Otherwise queued
   * type-ahead is dropped and the peer is disconnected.
   */
  public boolean disconnect()
  {
    suspended = false;

    if (connected || connecting)
    {
      if (type != TerminalProps.Type.EE)
      {
        ILog.INFO(HostSession.class, "Host session " + getStringType() + " disconnected from " + properties.getHost());
      }
      else
      {
        ILog.FINE(HostSession.class, "Recording session disconnected");
      }
    }
    else
    {
      if (reconnectStart > 0)
      {
        reconnectStart = 0;
        onStateChange(peer);
      }

      return true;
    }

    clearTypeAhead();

    return peer.disconnect();
  }

  /**
   * Used by onSessionFailure instead of disconnect, so that suspension and the reconnect timestamp
   * it has just set are left alone and nothing is logged.
   */
  private boolean disconnectQuietly()
  {
    if (connected || connecting)
    {
      clearTypeAhead();
      return peer.disconnect();
    }

    return true;
  }

  public boolean sendString(String s)
  {
    return sendString(s, false);
  }

  /**
   * Splits the text into runs of plain characters and key mnemonics. "@@" sends a literal '@' and
   * "@ " sends a space; otherwise, if HostSendKeys recognises a mnemonic at the current position,
   * the pending characters are sent first so order is kept, then the key. For example, "AB", then
   * a mnemonic, then "C" becomes sendCharacterString("AB"), sendKey(index) and
   * sendCharacterString("C"). Sending stops at the first failure and returns false.
   */
  public boolean sendString(String s, boolean queueIfBusy)
  {
    if (!connected)
    {
      return false;
    }

    boolean sent = true;
    int length = s.length();
    StringBuilder pendingChars = new StringBuilder(length);

    for (int j = 0; j < length;)
    {
      // A '@' in the last position cannot start an escape and falls through to the mnemonic
      // lookup.
      if (j < length - 1 && s.charAt(j) == '@' && (s.charAt(j + 1) == '@' || s.charAt(j + 1) == ' '))
      {
        pendingChars.append(s.charAt(j + 1));
        j += 2;
      }
      else
      {
        String keyMnemonic = HostSendKeys.getSendKey(s.substring(j));

        if (keyMnemonic == null)
        {
          pendingChars.append(s.charAt(j));
          j++;
        }
        else
        {
          if (pendingChars.length() > 0)
          {
            sent = sendCharacterString(pendingChars.toString(), queueIfBusy);
            pendingChars.setLength(0);
            if (!sent)
            {
              break;
            }
          }

          sent = sendKey(HostSendKeys.getSendKeyIndex(keyMnemonic), queueIfBusy);
          if (!sent)
          {
            break;
          }

          j += keyMnemonic.length();
        }
      }
    }

    if (sent && pendingChars.length() > 0)
    {
      sent = sendCharacterString(pendingChars.toString(), queueIfBusy);
    }

    return sent;
  }

  public boolean sendCharacterString(String s)
  {
    return sendCharacterString(s, false);
  }

  /**
   * With queueIfBusy false, a busy session refuses the text instead of queuing it. A non-empty
   * queue forces queuing even when the keyboard is free, so new text never overtakes older queued
   * input. With type-ahead off the queue is null, and text goes straight to the peer.
   */
  public boolean sendCharacterString(String s, boolean queueIfBusy)
  {
    if (!connected)
    {
      return false;
    }

    ArrayList<Object> queue;

    // On an error state the queue is discarded and the text is still passed to the peer, which
    // decides what to do with it.
    if (hasError())
    {
      clearTypeAhead();
    }
    else if ((queue = typeAheadQueue) != null && (!queue.isEmpty() || !isKeyboardInputAllowed()))
    {
      if (!queueIfBusy)
      {
        return false;
      }

      queue.add(s);
      return true;
    }

    return peer.sendCharacterString(s);
  }

  public boolean isTypeAheadEnabled()
  {
    return properties.isTypeAheadEnabled();
  }

  public boolean sendKey(int itemId)
  {
    return sendKey(itemId, false);
  }

  /**
   * Follows the same queuing rules as sendCharacterString, and then maps some keys. The print keys
   * go to the owner, not the host. The field plus and field minus keys become plain '+' and '-'
   * characters on 3270 and real keys on 5250. The plus and minus sign keys are always sent as
   * characters.
   */
  public boolean sendKey(int itemId, boolean queueIfBusy)
  {
    if (!connected)
    {
      return false;
    }

    boolean bypassQueue = false;

    // Reset, system request and attention must reach the host even while it is locked, so with
    // type-ahead on they discard the queue and skip it.
    if (isTypeAheadEnabled() && (itemId == TerminalKeys.KEY_Reset || itemId == TerminalKeys.KEY_SystemRequest || itemId == TerminalKeys.KEY_Attention))
    {
      bypassQueue = true;
      clearTypeAhead();
    }

    if (hasError())
    {
      clearTypeAhead();
    }

    ArrayList<Object> queue = typeAheadQueue;

    if (!bypassQueue && queue != null && (!queue.isEmpty() || !isKeyboardInputAllowed()))
    {
      if (!queueIfBusy)
      {
        return false;
      }

      queue.add(Integer.valueOf(itemId));
      return true;
    }

    switch (itemId)
    {
      case TerminalKeys.KEY_Print:
      case TerminalKeys.KEY_PrintPC:
        return printSession(peer);

      case TerminalKeys.KEY_FieldMinus:
        return is3270() ? peer.sendCharacterString("-") : peer.sendKey(itemId);

      case TerminalKeys.KEY_FieldPlus:
        return is3270() ? peer.sendCharacterString("+") : peer.sendKey(itemId);

      case TerminalKeys.KEY_MinusSign:
        return peer.sendCharacterString("-");

      case TerminalKeys.KEY_PlusSign:
        return peer.sendCharacterString("+");

      default:
        return peer.sendKey(itemId);
    }
  }

  public boolean printSession(HostSessionPeer source)
  {
    return owner.printSession(source);
  }

  public boolean doesHostNeedFieldExit(int x, int y, int dx, int dy, String s)
  {
    return peer.doesHostNeedFieldExit(x, y, dy, dx, s);
  }

  /**
   * Writes only the span from the first to the last character that differs from the current hidden
   * screen text, equal characters in between included. For example, current "ABCDE" and new
   * "ABXDY" at offset 0 with sx 5 give firstDiff 2 and diffLength 3, so "XDY" is written two
   * columns later. If the text is unchanged, the peer is not called and the result is true.
   */
  public boolean setHostString(int x, int y, int offset, int sx, String s)
  {
    try
    {
      String currentText = screen.getHiddenStringAbsolute(x, y, sx);
      int firstDiff = -1;
      int diffLength = 0;

      for (int j = 0; j < sx; j++)
      {
        if (currentText.charAt(j) != s.charAt(offset + j))
        {
          if (firstDiff < 0)
          {
            firstDiff = j;
          }

          diffLength = 1 + (j - firstDiff);
        }
      }

      if (diffLength == 0) // no more work, strings are the same
      {
        return true;
      }

      if (firstDiff != 0)
      {
        offset += firstDiff;

        int screenWidth = screen.getWidth();
        // Converts the shifted start into a linear position and wraps at the end of the screen.
        // For example, with width 80, x 78, y 0 and firstDiff 3, pos is 81, which gives x 1 and y
        // 1.
        int pos = (x + (firstDiff + y * screenWidth)) % (screenWidth * screen.getHeight());

        x = pos % screenWidth;
        y = pos / screenWidth;
      }

      sx = diffLength;
    }
    catch (Throwable ignored)
    {
    }

    // If reading or comparing the screen text throws, no argument has been changed yet, and the
    // full requested span is written.
    return peer.setHostString(x, y, offset, sx, s);
  }

  public boolean setHostStringAsKeys(int x, int y, int offset, int sx, String s)
  {
    return peer.setHostStringAsKeys(x, y, offset, sx, s);
  }

  public boolean setCursor(int x, int y)
  {
    return peer.setCursor(x, y);
  }

  public Position getCursor()
  {
    return peer.getCursor();
  }

  public void getCharactersAndAttributes(char characters[], int attributes[], int x, int len)
  {
    peer.getCharactersAndAttributes(characters, attributes, x, len);
  }

  public void getCharactersAndAttributes(char characters[], int attributes[], int x, int len, char swapChar)
  {
    peer.getCharactersAndAttributes(characters, attributes, x, len, swapChar);
  }

  /**
   * Printer output never touches the screen mirror. When the end is before the start, the change
   * wraps past the last screen position, and the mirror is updated in two pieces: start to the end
   * of the buffer, then 0 to end. The mirror is updated before listeners are called so they read
   * the new content. Local listeners get the raw range; if any remote listener exists, one packed
   * copy is built and sent to all of them.
   */
  public void onScreenChange(HostSessionPeer source, int dataStartX, int dataEndX)
  {
    if (source.isPrinter())
    {
      return;
    }

    int screenLen = screen.getCharacters().length;

    if (dataEndX >= dataStartX)
    {
      screen.onHostScreenChange(this, dataStartX, dataEndX);
    }
    else
    {
      screen.onHostScreenChange(this, dataStartX, screenLen - 1);
      screen.onHostScreenChange(this, 0, dataEndX);
    }

    boolean remote = false;

    for (HostSessionListener hostSessionListener : getListeners())
    {
      if (hostSessionListener instanceof RemoteHostSessionListener)
      {
        remote = true;
      }
      else
      {
        hostSessionListener.onScreenChange(source, dataStartX, dataEndX);
      }
    }

    if (remote)
    {
      onScreenChange(null, source, dataStartX, dataEndX);
    }
  }

  /**
   * Packs the changed characters and attributes for remote listeners: every listener of that kind
   * when remoteListener is null, else only the one given.
   */
  public void onScreenChange(RemoteHostSessionListener remoteListener, HostSessionPeer source, int dataStartX, int dataEndX)
  {
    char screenchars[] = screen.getCharacters();
    int screenlen = screenchars.length;
    int screenattrs[] = screen.getAttributes();
    // Counts positions including both ends, wrapping if needed. With a 1920-position screen, start
    // 10 and end 14 give 5; start 1900 and end 19 give 1 + 39 = 40, covering 1900 to 1919 and then
    // 0 to 19.
    int changed = 1 + (dataEndX + screenlen - dataStartX) % screenlen;
    char changedChars[] = new char[changed];
    byte changedLow[] = new byte[changed];
    byte changedHigh[] = new byte[changed];
    int i = dataStartX;

    for (int j = 0; j < changed; j++)
    {
      int k = i % screenlen;
      changedChars[j] = screenchars[k];
      int l = screenattrs[k];

      // Each attribute is split into its low and high bytes for separate packing; bits above the
      // lowest 16 are not sent.
      changedLow[j] = (byte) l;
      changedHigh[j] = (byte) (l >> 8);

      i++;
    }

    ScreenCompression compression = getScreenCompression();
    char packedChars[] = compression.packChars(changedChars, 0, changed);
    byte packedLow[] = compression.packBytes(changedLow, 0, changed);
    byte packedHigh[] = compression.packBytes(changedHigh, 0, changed);

    if (remoteListener != null)
    {
      remoteListener.onScreenChange(source, dataStartX, dataEndX, packedChars, packedLow, packedHigh);
    }
    else
    {
      for (HostSessionListener listener : getListeners())
      {
        if (listener instanceof RemoteHostSessionListener)
        {
          ((RemoteHostSessionListener) listener).onScreenChange(source, dataStartX, dataEndX, packedChars, packedLow, packedHigh);
        }
      }
    }
  }

  public ScreenCompression getScreenCompression()
  {
    ScreenCompression compression = screenCompression;

    if (compression == null)
    {
      screenCompression = compression = new ScreenCompression();
    }

    return compression;
  }

  public void onFieldChange(HostSessionPeer source)
  {
    if (source.isPrinter())
    {
      return;
    }

    for (HostSessionListener listener : getListeners())
    {
      listener.onFieldChange(source);
    }
  }

  /**
   * The mirror is resized before listeners hear of the change.
   */
  public void onScreenSizeChange(HostSessionPeer source, int screenWidth, int screenHeight)
  {
    if (source.isPrinter())
    {
      return;
    }

    screen.setSize(screenWidth, screenHeight);

    for (HostSessionListener listener : getListeners())
    {
      listener.onScreenSizeChange(source, screenWidth, screenHeight);
    }
  }

  public void onCursorPositionChange(HostSessionPeer source, int cursorX, int cursorY)
  {
    if (source.isPrinter())
    {
      return;
    }

    screen.setCursor(cursorX, cursorY);

    for (HostSessionListener listener : getListeners())
    {
      listener.onCursorPositionChange(source, cursorX, cursorY);
    }
  }

  /**
   * Acts when the connected state flips or when a pending connect finishes, so a failed connect
   * (connecting true, newConnected false) is still reported. Queued input from the old state is
   * always discarded.
   */
  public void onConnectChange(HostSessionPeer source, boolean newConnected)
  {
    if (source.isPrinter())
    {
      return;
    }

    if (connected != newConnected || connecting)
    {
      clearTypeAhead();
      connecting = false;
      connected = newConnected;

      onStateChange(source);

      if (newConnected)
      {
        // Set only after a successful connect. A positive value makes isReconnectFinished true,
        // and -1 lets a later failure start a new reconnect.
        reconnectStart = -1L;
      }

      for (HostSessionListener listener : getListeners())
      {
        listener.onConnectChange(source, newConnected);
      }
    }
  }

  /**
   * Listeners are told first, then the queue is replayed through the peer that raised the event.
   * Replay stops while the session is locked, and the next state change picks it up again. An
   * error, or an item the peer refuses, discards the rest of the queue. A nested call during
   * replay only notifies listeners.
   */
  public void onStateChange(HostSessionPeer source)
  {
    if (hasError())
    {
      clearTypeAhead();
    }

    if (!source.isPrinter())
    {
      for (HostSessionListener listener : getListeners())
      {
        listener.onStateChange(source);
      }
    }

    if (stateChanging)
    {
      return;
    }

    stateChanging = true;

    // Turning type-ahead off drops any queued input at the next state change.
    if (!isTypeAheadEnabled())
    {
      typeAheadQueue = null;
    }
    else
    {
      ArrayList<Object> queue = typeAheadQueue;
      if (queue != null)
      {
        while (!queue.isEmpty())
        {
          if (hasError())
          {
            clearTypeAhead();
            break;
          }

          if (isLocked())
          {
            break;
          }

          // Re-read each pass, because a send can trigger a nested onStateChange that replaces the
          // list through clearTypeAhead.
          queue = typeAheadQueue;
          if (queue == null || queue.isEmpty())
          {
            break;
          }

          Object queued = queue.remove(0);
          boolean sent;

          if (queued instanceof String)
          {
            sent = source.sendCharacterString((String) queued);
          }
          else
          {
            int key = ((Integer) queued).intValue();
            switch (key)
            {
              case TerminalKeys.KEY_Print:
              case TerminalKeys.KEY_PrintPC:
                sent = printSession(source);
                break;
              default:
                sent = source.sendKey(key);
            }
          }

          if (!sent)
          {
            clearTypeAhead();
            break;
          }
        }
      }
    }

    stateChanging = false;
  }

  public HostScreen getScreen()
  {
    return screen;
  }

  public Size getHostScreenSize()
  {
    return peer.getScreenSize();
  }

  public int getHostScreenLength()
  {
    return peer.getScreenLength();
  }

  /**
   * Adds local flags to the peer's state bits. Connected excludes the reconnecting and connecting
   * bits. Secure is set while the socket is negotiating security, or when it is secure and the
   * session is up or coming up. System available is set for an active or starting session, or
   * during proxy setup or securing. A peer without a socket gets neither of these two bits.
   */
  public int getSessionState()
  {
    int state = peer.getSessionState();

    if (connected)
    {
      state |= HostSessionPeer.STATE_Connected;
    }
    else
    {
      if (isReconnecting())
      {
        state |= HostSessionPeer.STATE_Reconnecting;
      }

      if (connecting)
      {
        state |= HostSessionPeer.STATE_Connecting;
      }
    }

    SocketCommNIO socketCommNIO = peer.getComm();
    if (socketCommNIO != null)
    {
      SocketCommNIO.State socketState = socketCommNIO.getState();
      if (socketState == SocketCommNIO.State.SECURING || ((connected || connecting) && socketCommNIO.isSecure()))
      {
        state |= HostSessionPeer.STATE_Secure;
      }

      if (connected || connecting
              || socketState == SocketCommNIO.State.PROXY_SETUP || socketState == SocketCommNIO.State.SECURING)
      {
        state |= HostSessionPeer.STATE_SystemAvailable;
      }
    }

    return state;
  }

  public boolean isLocked()
  {
    // A disconnected session always counts as locked.
    return !connected || (getSessionState() & HostSessionPeer.STATE_Lock) != 0;
  }

  public boolean isKeyboardInputAllowed()
  {
    if (!isLocked())
    {
      return true;
    }

    // Even when locked, input is accepted while the peer's display is in system request mode.
    return peer != null ? peer.isDisplayInSystemRequestMode() : false;
  }

  public boolean hasError()
  {
    // Checks the peer's own error bit, not the combined state; a disconnected session always
    // counts as in error.
    return !connected || (peer.getSessionState() & HostSessionPeer.STATE_Error) != 0;
  }

  public boolean inInsertMode()
  {
    return (getSessionState() & HostSessionPeer.STATE_InsertMode) != 0;
  }

  public final void refreshHostFields()
  {
    HostFields fields = screen.getFields();

    // The field list is emptied before the peer refills it, so no field from the previous screen
    // survives.
    fields.reset();
    peer.refreshHostFields(fields);
  }

  public SessionInfo getSessionInfo()
  {
    return owner.getSessionInfo();
  }

  public void soundAlarm(HostSessionPeer source)
  {
    for (HostSessionListener listener : getListeners())
    {
      listener.soundAlarm(source);
    }
  }

  /**
   * Stores the failure and notifies listeners. A reconnect starts only when auto reconnect is on
   * and reconnectStart is -1, that is after a successful connect with no reconnect already
   * running. Before the first connect the value is 0, so a failure then starts nothing and leaves
   * the state as it is.
   */
  public void onSessionFailure(final HostSessionPeer failedPeer, Throwable ex)
  {
    lastException = ex;

    for (HostSessionListener listener : getListeners())
    {
      listener.onSessionFailure(failedPeer, ex);
    }

    if (!failedPeer.isAutoReconnectSessionEnabled())
    {
      disconnect();
      return;
    }

    if (reconnectStart < 0)
    {
      reconnectStart = System.currentTimeMillis();
      disconnectQuietly();

      // An end-of-stream failure is treated as an ordinary host close and is not logged as a
      // warning.
      if (!(ex instanceof EOFException))
      {
        ILog.WARNING(getClass(), "Host communication failure: " + ex.getLocalizedMessage());
      }

      ILog.INFO(getClass(), "Auto reconnect of the session now starts");

      VirtualThreads.startThread(new Runnable()
      {

        // Ends the loop when disconnect has reset the timestamp to 0 or a reconnect has succeeded.
        private boolean isReconnectFinished()
        {
          return reconnectStart <= 0 || connected;
        }

        @Override
        public void run()
        {
          final long interval = properties.getAutoReconnectInterval();
          int autoReconnectAttempts = properties.getAutoReconnectAttempts();
          int originalAutoReconnectAttempts = autoReconnectAttempts;

          for (; !isReconnectFinished();)
          {
            // The count is checked before it is decremented. With 3 attempts allowed, three
            // connects are tried and the fourth check ends the loop; with 0 allowed, the session
            // is disconnected at once. In that case disconnect sees no connection, clears
            // reconnectStart and announces the state.
            if (autoReconnectAttempts-- <= 0)
            {
              disconnect();
              owner.onSessionFailure(failedPeer, new IOException("Amount of attempts ("
                      + originalAutoReconnectAttempts + ") for auto reconnect session reached"));
              return;
            }

            try
            {
              Thread.sleep(interval);
            }
            catch (Exception exception)
            {
            }

            if (isReconnectFinished())
            {
              return;
            }

            // Starts one attempt and then polls once a second until the peer reports a result.
            connect();

            while (isConnecting())
            {
              try
              {
                Thread.sleep(1000L);
              }
              catch (Exception exception)
              {
              }
            }

            if (connected)
            {
              break;
            }

            // The 30-second limit is measured from reconnectStart, which was set before the
            // interval sleep. An interval of 30 seconds or more therefore ends the reconnect after
            // the first failed attempt.
            if (System.currentTimeMillis() - reconnectStart > 30000L)
            {
              disconnect();
              owner.onSessionFailure(failedPeer, new IOException("Auto reconnect session time-out"));
              break;
            }

            // Restarts the clock so that each later attempt gets its own 30 seconds, again
            // counting the sleep.
            reconnectStart = System.currentTimeMillis();
          }
        }
      }, "Reconnect");
    }
  }

  public String getLastError(boolean clear)
  {
    return peer.getLastError(clear);
  }

  public void setLastError(String s)
  {
    peer.setLastError(s);
  }

  public String getDeviceName()
  {
    return peer.getDeviceName();
  }

  public void onHostPrintPage(HostSessionPeer source)
  {
    owner.onHostPrintPage(source);
  }

  public HostSessionPeer getPeer()
  {
    return peer;
  }

  public void clearTypeAhead()
  {
    // While type-ahead is enabled, this always leaves an empty list, never null; otherwise it
    // leaves null.
    typeAheadQueue = isTypeAheadEnabled() ? new ArrayList<Object>() : null;
  }

  public boolean setInsertMode(boolean insertMode)
  {
    return peer.setInsertMode(insertMode);
  }

  public void replaceOwner(HostSessionOwner hostSessionOwner)
  {
    this.owner = hostSessionOwner;
  }

  public boolean isProcessingDataStream()
  {
    return peer.isProcessingDataStream();
  }

  /**
   * When processing starts, listeners are told first and then the owner. When it ends, the owner
   * is asked first, and its returned retry value is passed on to the listeners. The owner hears
   * about printer peers as well; listeners do not.
   */
  public void onHostDataStreamProcessing(HostSessionPeer source, boolean processingDataStream)
  {
    if (processingDataStream)
    {
      if (!source.isPrinter())
      {
        for (HostSessionListener listener : getListeners())
        {
          listener.onHostDataStreamProcessing(source, true, 0);
        }
      }

      owner.onHostDataStreamProcessing(source, processingDataStream);
    }
    else
    {
      int retry = owner.onHostDataStreamProcessing(source, processingDataStream);

      if (!source.isPrinter())
      {
        for (HostSessionListener listener : getListeners())
        {
          listener.onHostDataStreamProcessing(source, false, retry);
        }
      }
    }
  }

  boolean fieldHasExtendedAttributes(HostField field)
  {
    return peer.doesFieldHaveExtendedAttributes(field);
  }

  int getNewCharAttribute(HostField field)
  {
    return peer.getNewCharAttribute(field);
  }

  int getClientFieldFlags(HostField hostField)
  {
    return peer.getClientHostFieldFlags(hostField);
  }

  int getHomeAddress()
  {
    return peer.getHomeAddress();
  }

  boolean setHostField(HostField hostField, String value, int fieldMapping[])
  {
    return peer.setHostField(hostField, value, fieldMapping);
  }

  public String getAllowedCharacters()
  {
    return peer.getAllowedCharacters();
  }

  public boolean isFieldFormatted()
  {
    return peer.isFieldFormatted();
  }

  public Worker getWorker() throws IOException
  {
    return owner.getWorker();
  }

  /**
   * Copy a region of the screen as text.
   *
   * @param copyFieldFilter One of the following:
   *            <ul>
   *            <li> 0: all positions, non-field positions as a space and a tab
   *            <li> 1: just the contents of fields, separated by tabs
   *            <li> any other value: all positions, non-field positions as a space
   *            </ul>
   * @param startX The starting X position for the copy.
   * @param startY The starting Y position for the copy.
   * @param widthX The width of the region to copy.
   * @param heightY The height of the region to copy.
   *
   * @return A string representing the screen region.
   */
  public String performCopy(int copyFieldFilter, int startX, int startY, int widthX, int heightY)
  {
    // If nothing to copy ...

    if (widthX == 0 || heightY == 0)
    {
      // An empty region copies as an empty string, whereas a region off the screen or a screen
      // without fields returns null.
      return "";
    }

    // Check region does not fall off edge of screen.

    int screenWidth = screen.getWidth();

    if (startX + widthX > screenWidth || startY + heightY > screen.getHeight())
    {
      return null;
    }

    // Locate fields.

    HostFields hostFields = screen.getFields();
    if (hostFields == null)
    {
      return null;
    }

    // Allocate a StringBuilder for the whole region then copy line by line.

    StringBuilder stringBuilder = new StringBuilder((widthX + 1) * heightY);

    for (int yLoop = heightY; yLoop > 0; yLoop--)
    {
      // Process one line then move to next.

      int processed = 0;
      // This is the shared builder, not a separate line buffer, so the tab trimming below works on
      // everything copied so far.
      StringBuilder currentLine = stringBuilder;
      // In field-only mode this marks a gap (a non-field position or a space) since the last
      // copied character. processed records whether the line has any character yet, so a gap at
      // the start of a line adds no tab. For example, field text "AB  CD" copies as "AB", a tab,
      // then "CD".
      boolean addedDashes = false;

      for (int screenPos = startY * screenWidth + startX, xLoop = widthX; --xLoop >= 0; screenPos++)
      {
        // For each position on the line, find any field.

        HostField field = hostFields.get(screenPos);
        if (field == null)
        {
          if (copyFieldFilter == 0)
          {
            // Non-field; copied as a space followed by a tab.

            currentLine.append(' ');
            currentLine.append('\t');
          }
          else if (copyFieldFilter == 1)
          {
            // We are copying only fields so ignore the non-field.

            addedDashes = true;
          }
          else
          {
            // Non-field; copied as a space.

            currentLine.append(' ');
          }

          continue;
        }

        // Copy actual character.
        // Hidden fields are copied as spaces.

        char c = field.isHidden ? ' ' : screen.getCharAbsolute(screenPos);

        // Box drawing characters are mapped for the text copy, and a zero character becomes a
        // space.
        c = screen.mapBoxChar(c, screenPos);
        if (c == 0)
        {
          c = ' ';
        }

        if (copyFieldFilter == 1)
        {
          if (c == ' ' && copyFieldFilter == 1)
          {
            // Spaces mark a gap between copied characters.

            addedDashes = true;
          }
          else
          {
            // If something was copied before and there was a gap
            // since then, separate them with a tab.

            if (processed != 0 && addedDashes)
            {
              currentLine.append('\t');
            }

            // Append the non-space character.

            processed = 1;
            addedDashes = false;
            currentLine.append(c);
          }
        }
        else
        {
          currentLine.append(c);
        }
      }

      // Only tabs are trimmed. In mode 0 a line ending in non-field positions keeps its last
      // space: "X", then two non-field positions, gives "X \t " and not "X \t \t". Trimming stops
      // at the previous line's separator.
      int length = currentLine.length();

      // Remove trailing tabs from the right hand side.

      while (length > 0 && currentLine.charAt(length - 1) == '\t')
      {
        currentLine.setLength(--length);
      }

      // Append a line separator to the end of the line.

      currentLine.append(SystemConfig.LINE_SEPARATOR);

      startY++;
    }

    // Return the collected text.

    return stringBuilder.toString();
  }

  /**
   * Returns true for an empty region, false if the region leaves the screen, the screen has no
   * fields or a write fails, and true once every row has been processed. Protected fields and
   * non-field positions are left as they are.
   */
  public boolean performClear(int startX, int startY, int widthX, int heightY)
  {
    // If nothing to be cleared ...

    if (widthX == 0 || heightY == 0)
    {
      return true;
    }

    // Check that region does not fall off edge of screen.

    int screenWidth = screen.getWidth();

    if (startX + widthX > screenWidth || startY + heightY > screen.getHeight())
    {
      return false;
    }

    // Get the host fields.

    HostFields hostFields = screen.getFields();

    if (hostFields == null)
    {
      return false;
    }

    // A string of spaces used to blank field contents.
    String blanks = "                                                                                                                                    ";

    // Clear each line in turn then move to the next higher line ...

    for (int y = startY; heightY > 0; heightY--, y++)
    {
      // Work out starting and ending offsets for this line.

      int startSpot = screenWidth * y + startX;
      int endSpot = screenWidth * y + startX + widthX - 1;

      // Locate the first field, if any, in the line.

      HostField field = null;

      // Finds the first field touching this row inside the region. That field may have started on
      // an earlier row; the max below clips it to the region.
      for (int screenPos = startSpot; screenPos <= endSpot; ++screenPos)
      {
        field = hostFields.get(screenPos);

        if (field != null)
        {
          break;
        }
      }

      // No field ? Not much to do then ...

      if (field == null)
      {
        continue;
      }

      // Process each field that overlaps the region on this line ...

      while (true)
      {
        // Work out field data starting and ending offsets.

        int startField = field.position;
        // Walks forward through the field chain and stops at the first field that starts past the
        // region on this row.
        int endField = startField + field.length - 1;

        // Stop once the field no longer overlaps the region.

        if (endField < startSpot || startField > endSpot)
        {
          break;
        }

        // Only unprotected fields are cleared.

        if (!field.isProtected)
        {
          // Work out the starting position in this row.
          int rowStartPosition = Math.max(startField, startSpot);

          // Work out the ending position in this row.
          int rowEndPosition = Math.min(endField, endSpot);

          // Only the part of the field that overlaps the region is blanked. The width written is
          // limited to the length of the blanks string.
          int len = rowEndPosition - rowStartPosition + 1;

          // Blank the part of the field inside the region.

          if (!setHostString(rowStartPosition - screenWidth * y, y, 0,
                  len, blanks))
          {
            return false;
          }
        } // Advance
        field = field.getNextField();

        if (field == null)
        {
          break;
        }
      }
    }

    return true;
  }

  /**
   * Paste text into fields starting at the cursor.
   *
   * @param teststring Text to paste.
   * @param breakAtTab True if tab characters are required to separate
   *               one field from the next.
   * @param useWordWarp True if fields should word wrap.
   *
   * @return The portion of text left over.
   */
  public String performPaste(String teststring, boolean breakAtTab, boolean useWordWarp)
  {
    // Strip all <CR> from the text.

    teststring = teststring.replace("\r", "");

    // If tab is not used then change <TAB> to <SPACE>.

    if (!breakAtTab)
    {
      teststring = teststring.replace('\t', ' ');
    }

    // Get screen information.

    int screenWidth = screen.getWidth();
    int screenHeight = screen.getHeight();

    HostFields hostFields = screen.getFields();
    if (hostFields == null)
    {
      return null;
    }
    // The paste starts at the cursor and must begin inside an unprotected field; otherwise nothing
    // is written and all the text is returned. startingX is the column that later rows return to.
    Position cursorPos = getCursor();
    int cursorX = cursorPos.x;
    int cursorY = cursorPos.y;

    int startingX = cursorX;

    // Find the field.
    HostField field = hostFields.get(cursorX, cursorY);

    if (field == null || field.isProtected)
    {
      return teststring;
    }

    while (cursorY < screenHeight)
    {
      // Try to write all the text.

      if (teststring.length() == 0 || field == null)
      {
        return teststring;
      }
      String test = teststring;
      // Characters that can be written from the cursor: the smaller of what is left of the field
      // and what is left of the row. Example: width 80, field at position 85 with length 20,
      // cursor at (10,1), which is position 90: min(105 - 90, 80 - 10) = 15.
      int maxChars = Math.min(field.position + field.length - (cursorX + cursorY * screenWidth), screenWidth - cursorX);

      // Tab-formatted text.

      if (breakAtTab)
      {
        // Locate the next tab or <LF>.

        String fieldText;
        String rest;

        int spacePos;
        int tabPos = teststring.indexOf('\t');
        int crPos = teststring.indexOf('\n');

        // If both were found use the earliest occurring one.

        boolean tabBeforeCR = false;

        // Splits at whichever comes first, a tab or a line feed; a tab wins when both are at the
        // same place.
        if (tabPos >= 0 && (crPos < 0 || crPos >= tabPos))
        {
          spacePos = tabPos;
          tabBeforeCR = true;
        }
        else
        {
          spacePos = crPos;
        }

        if (spacePos < 0)
        {
          fieldText = teststring;

          teststring = "";
          rest = "";
        }
        else // Extract text from start of input up to marker.
        {
          fieldText = teststring.substring(0, spacePos);

          // Until the write succeeds, the remaining text still starts with the marker; rest is the
          // text after it.
          teststring = teststring.substring(spacePos);
          rest = teststring.substring(1);
        }

        if (fieldText.length() > maxChars)
        {
          // No wordwrap, simply cut off the text.

          if (!useWordWarp)
          {
            fieldText = fieldText.substring(0, maxChars);
          }
          else
          {
            // Locate the word break for the text.

            int wrapPos = fieldText.lastIndexOf(' ', maxChars);
            // Word wrap breaks at the last space at or before maxChars and drops that space. If no
            // space fits, the text is cut hard at maxChars. The overflow goes back in front of the
            // remaining text.
            if (wrapPos > 0)
            {
              teststring = fieldText.substring(wrapPos + 1) + teststring;
              fieldText = fieldText.substring(0, wrapPos);
            }
            else
            {
              teststring = fieldText.substring(maxChars) + teststring;
              fieldText = fieldText.substring(0, maxChars);
            }
          }
        }
        else // The text fits in the field.
        {
          teststring = rest;
        }

        // Write to the screen.

        if (!setHostString(cursorX, cursorY, 0, fieldText.length(), fieldText))
        {
          // If the host refuses the write, the result is the text as it was before this step, so
          // the caller can see what was not pasted.
          return test;
        }

        // No word wrap; simply move to next field.

        if (!useWordWarp)
        {
          // Without word wrap, the overflow is dropped and the paste moves down, at the starting
          // column, to the next row that has an unprotected field there. At the bottom of the
          // screen the remaining text is returned.
          teststring = rest;

          do
          {
            cursorY++;
            if (cursorY >= screenHeight)
            {
              return teststring;
            }
            field = hostFields.get(startingX, cursorY);
          }
          while (field == null || field.isProtected);

          cursorX = startingX;

          continue;
        }

        if (tabBeforeCR)
        {
          // Continue on the next line if the field extends there,
          // else go to the next unprotected field.

          HostField nextField = ++cursorY >= screenHeight ? null : hostFields.get(0, cursorY);

          // A field object that also covers column 0 of the next row continues there, so writing
          // goes on in the same field.
          if (nextField == field)
          {
            field = nextField;
            cursorX = 0;
            continue;
          }

          do
          {
            field = field.getNextField();
            if (field == null)
            {
              return teststring;
            }
          }
          while (field.isProtected);

          cursorX = field.x;
          cursorY = field.y;
          continue;
        }

        // A <LF> ends the text: go to the first field on the next line.

        HostField startField = field;

        if (crPos < 0)
        {
          return "";
        }

        // The text after the line feed becomes the remainder, counted from the text as it was at
        // the start of this step.
        teststring = test.substring(crPos + 1);

        cursorY++;

        for (cursorX = 0; cursorX < screenWidth; cursorX++)
        {
          field = hostFields.get(cursorX, cursorY);
          if (field != null)
          {
            break;
          }
        }

        // If the next row starts inside the same field, the cursor stays at the column found.
        // Otherwise the paste moves to the next unprotected field in the chain and stops if there
        // is none.
        if (field != startField)
        {
          // Go to next unprotected field.

          while (true)
          {
            if (field == null)
            {
              return teststring;
            }

            if (!field.isProtected)
            {
              cursorX = field.x;
              cursorY = field.y;
              break;
            }

            field = field.getNextField();
          }
        }

        continue;
      }
      else // Non-tab formatted text.
      {
        // Without tab mode, each line up to a line feed is one unit. remainder keeps the line feed
        // and rest drops it.
        int spacePos = teststring.indexOf('\n');
        String outputText = teststring;
        String remainder;
        String rest;

        if (spacePos < 0)
        {
          remainder = "";
          rest = "";
        }
        else
        {
          outputText = outputText.substring(0, spacePos);

          remainder = teststring.substring(spacePos);
          rest = remainder.substring(1);
        }

        // Wordwrap and text too big for field.

        boolean useNext = false;

        if (outputText.length() > maxChars)
        {
          // No wordwrap, so just cut off the text.

          if (!useWordWarp)
          {
            outputText = outputText.substring(0, maxChars);
            teststring = rest;
          }
          else // Word wrap and text too big.
          {
            // Only wrapped overflow stays on the same row, in the next unprotected field there.
            // Text that fits, or is cut, moves down to the starting column of a later row.
            useNext = true;

            // Break the string at the last space that fits.

            int wrapPos = outputText.lastIndexOf(' ', maxChars);

            if (wrapPos > 0)
            {
              teststring = outputText.substring(wrapPos + 1) + remainder;
              outputText = outputText.substring(0, wrapPos);
            }
            else
            {
              teststring = outputText.substring(maxChars) + remainder;
              outputText = outputText.substring(0, maxChars);
            }
          }
        }
        else
        {
          // The text fits in the field.

          teststring = rest;
        }

        // Write out to the screen.

        if (!setHostString(cursorX, cursorY, 0, outputText.length(), outputText))
        {
          return test;
        }

        // Go to the next unprotected field on the same row when wrapping.

        if (useNext)
        {
          do
          {
            // Advance to next field on same row.

            field = field.getNextField();
            // The search for a next field stops at the end of the current row; if none is found,
            // the paste falls through to the row-by-row search.
            if (field == null || field.y != cursorY)
            {
              field = null;
              break;
            }

            // Skip protected fields.
            if (field.isProtected)
            {
              continue;
            }
            break;
          }
          while (true);
        }
        else
        {
          field = null;
        }
        if (field == null)
        {
          // If no field then find it on a new line.

          while (true)
          {
            // Try next line.

            cursorY++;

            if (cursorY >= screenHeight)
            {
              return teststring;
            }

            // Look for a non-protected field at the starting column
            // of this line.

            field = hostFields.get(startingX, cursorY);
            if (field == null || field.isProtected)
            {
              continue;
            }

            // Start at the starting column.

            cursorX = startingX;
            break;
          }
        }
        else
        {
          // Use the position we are after.

          cursorX = field.x;
          cursorY = field.y;
        }
      }
    }

    return teststring;
  }

  /**
   * Suspension is only a flag announced to listeners; the peer is not involved. connect and
   * disconnect both clear it.
   */
  public boolean performSuspend()
  {
    if (!connected || suspended)
    {
      return false;
    }

    suspended = true;
    onStateChange(peer);

    return true;
  }

  public boolean isSuspended()
  {
    return suspended;
  }

  public boolean performResume()
  {
    if (!connected || !suspended)
    {
      return false;
    }

    suspended = false;
    onStateChange(peer);

    return true;
  }

  public boolean canConnect()
  {
    // An EmptyHostSession can never connect.
    return !connected && !connecting && !(peer instanceof EmptyHostSession);
  }

  public boolean canSuspend()
  {
    return connected && !suspended;
  }

  public boolean canResume()
  {
    return suspended && connected;
  }

  public boolean canDisconnect()
  {
    return connected || connecting || isReconnecting();
  }

  public boolean isCaptured()
  {
    return peer instanceof HostSessionEE
            || peer instanceof EmptyHostSession;
  }

  /**
   * The result starts with a digit that tells what the session is: 0 for a live host (with the
   * device name when there is one), 1 for a capture, and 2 for a recording. After the digit comes
   * a label, a tab, and the details.
   */
  public String getInfo()
  {
    if (peer instanceof EmptyHostSession)
    {
      return "1Capture\t(none)";
    }

    if (peer instanceof HostSessionEE)
    {
      String emFileName = properties.getEEMFileName();
      String captureFileName = properties.getCaptureFileName();

      if (captureFileName == null)
      {
        if (emFileName != null)
        {
          return "2Recording\t" + emFileName;
        }

        return "1Capture\t(Unknown capture file)";
      }
      else if (emFileName == null)
      {
        return "1Capture\t" + captureFileName;
      }

      return "2Recording\tCapture " + captureFileName + " in recording " + emFileName;
    }

    String propName = properties.getPropName();
    String deviceName = getDeviceName();

    if (deviceName != null && !deviceName.isEmpty())
    {
      return "0" + deviceName + "\t" + getStringType() + " - " + propName;
    }

    return "0" + getStringType() + "\t" + propName;
  }
}
