/*
 * Holds per-connection session state: remote address details, a lazily created UUID, a private
 * storage map, per-area trace flags and the attached worker. The running thread's session is
 * looked up first in a static thread-to-session map. assignThread and unassignThread fill and
 * empty that map, and after dispose a background sweep clears it; threads with no entry fall back
 * to the session in their virtual thread data. A connection ID of -1 marks the system session,
 * which formats as a fixed "<system>" label instead of a zero-padded number.
 */
package com.galvedor;

import com.galvedor.api.IPrivateStorage;
import com.galvedor.comm.session.SessionID;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.virtual.ThreadData;
import com.galvedor.virtual.VirtualThreadGroup;
import com.galvedor.virtual.VirtualThreads;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SessionInfo implements IPrivateStorage,Cloneable
{
   /**
    * incrementAndGet makes the first ID 1 and keeps IDs unique across threads.
    */
   private static final AtomicLong idSequence = new AtomicLong();

   public final static int COMMUNICATION_TRACE_INDEX = 0;
   public final static int CONNECTOR_TRACE_INDEX = 1;
   public final static int ENDPOINT_TRACE_INDEX = 2;
   public final static int API_TRACE_INDEX = 3;

   /**
    * Bit masks tested against one trace level byte; a level of 3 enables both binary and verbose
    * tracing.
    */
   public final static int TRACE_BIT_BINARY = 0x00000001;
   public final static int TRACE_BIT_VERBOSE = 0x00000002;

   /**
    * Must be declared before fallbackSession, because static initializers run in source order and
    * the constructor rejects a null trace array; every constructor without a trace argument stores
    * this same array instance.
    */
   private static byte[] defaultTrace = {0,0,0,0};

   /**
    * Has connection ID -1 and no address, and is the only session in this class given a reference
    * lookup container.
    */
   private static final SessionInfo fallbackSession = new SessionInfo( null );
   static
   {
      fallbackSession.referenceLookup = new PropCnr( Atom.SYSTEM );
   }

   public static long getNextID()
   {
      return idSequence.incrementAndGet();
   }

   /**
    * An explicit thread assignment takes precedence over the session in virtual thread data; null
    * when neither exists.
    */
   public static SessionInfo getSessionInfo()
   {
      SessionInfo info1 = threadSessions.get( Thread.currentThread() );
      if ( info1 != null ) return info1;

      ThreadData vt = VirtualThreadGroup.getCurrentThreadData();
      return vt != null ? vt.getSessionInfo() : null;
   }

   public static SessionInfo getSessionInfoFBTS()
   {
      SessionInfo rc = getSessionInfo();
      return rc != null ? rc : fallbackSession;
   }

   public final long creationTime = System.currentTimeMillis();

   /**
    * Keyed by the Thread object, so an entry outlives its thread until unassignThread or a cleanup
    * pass removes it.
    */
   private static final Map<Thread,SessionInfo> threadSessions = new ConcurrentHashMap<>();

   // Starts a thread that drops the entries of this session and of terminated threads.
   private void startCleanupThread()
   {
      VirtualThreads.startThread( () -> cleanupTerminatedSessions(), "cleanupTerminatedSessions", 3 );
   }

   /**
    * Removes every entry mapped to this session, whichever thread holds it, plus entries of any
    * session whose thread has terminated; entries of other sessions on live threads stay. Either
    * caught exception ends the pass without rethrowing.
    */
   private void cleanupTerminatedSessions()
   {
      try
      {
         for ( Iterator<Map.Entry<Thread,SessionInfo>> iter = threadSessions.entrySet().iterator(); iter.hasNext(); )
         {
            Map.Entry<Thread,SessionInfo> entry = iter.next();
            if ( entry.getValue() != this && entry.getKey().isAlive() ) continue;
            iter.remove();
         }
      }
      catch ( ConcurrentModificationException | NoSuchElementException ignore )
      {
         // ignore
      }
   }

   public static void unassignThread()
   {
      threadSessions.remove( Thread.currentThread() );
   }

   /**
    * Left-pads the decimal ID with zeros to 16 characters: 42 becomes "0000000000000042"; a string
    * already 16 or more characters long is returned unchanged.
    */
   private static String formatConnectionID( long id )
   {
      String sid = Long.toString( id );
      int fill_count = 16 - sid.length();
      if ( fill_count > 0 ) sid = "0000000000000000".substring( 0, fill_count ) + sid;
      return sid;
   }

   public SessionInfo( SocketAddress remoteAddress )
   {
      this( -1L, defaultTrace, remoteAddress, null );
   }

   public SessionInfo( long connectionID, SocketAddress remoteAddress, String hostName )
   {
      this( connectionID, defaultTrace, remoteAddress, hostName );
   }

   /**
    * The trace array must hold exactly four bytes, one per trace index, and is stored by
    * reference, not copied. All four per-session levels start at -1 so every trace check falls
    * through to the defaults.
    */
   public SessionInfo( long connectionID, byte[] defaultTrace, SocketAddress remoteAddress, String hostName )
   {
      if ( defaultTrace == null ) throw new NullPointerException( "defaultTrace = null" );
      if ( defaultTrace.length != 4 ) throw new NullPointerException( "defaultTrace.length != 4" );
      if ( hostName == null && remoteAddress instanceof InetSocketAddress )
         hostName = ((InetSocketAddress) remoteAddress).getHostString();
      this.connectionID = connectionID;
      this.defaultTraceLevels = defaultTrace;
      this.remoteAddress = remoteAddress;
      this.hostName = hostName;
      traceLevels[0] = -1;
      traceLevels[1] = -1;
      traceLevels[2] = -1;
      traceLevels[3] = -1;
   }

   private final Map<String, Object> privateStorage = new ConcurrentHashMap<>();

   @Override
   public Map<String, Object> getPrivateStorageMap()
   {
      return privateStorage;
   }

   private UUID     uuid;
   private String   uuidString;

   /**
    * The synchronized re-check makes two threads racing here receive the same value.
    */
   public UUID getUUID()
   {
      UUID l_uuid = uuid;
      if ( l_uuid == null )
      {
         synchronized ( this )
         {
            if ( uuid == null ) uuid = UUID.randomUUID();
            l_uuid = uuid;
         }
      }
      return l_uuid;
   }

   public String getUUIDString()
   {
      String ustr = uuidString;
      if ( ustr == null ) uuidString = ustr = getUUID().toString();
      return ustr;
   }

   /**
    * A domain already set cannot be changed to a different non-null one, but passing null clears
    * it; the host name is derived from an InetSocketAddress when null, as in the constructor.
    */
   public void assignRemoteAddress( SocketAddress remoteAddress, String hostName, String domain, int port, boolean secure )
   {
      if ( domain != null && this.domain != null && !this.domain.equals( domain ) ) throw new IllegalStateException( "Cannot update the domain" );

      if ( hostName == null && remoteAddress instanceof InetSocketAddress )
         hostName = ((InetSocketAddress) remoteAddress).getHostString();

      this.remoteAddress = remoteAddress;
      this.hostName = hostName;
      this.domain = domain;
      this.port = port;
      this.secure = secure;
   }

   public void assignServerSessionID( long connectionID )
   {
      this.connectionID = connectionID;
   }

   private SocketAddress remoteAddress;
   private String hostName;
   private String domain;
   private int port;
   private boolean secure;
   public SessionUserIdentifier user;

   /**
    * Returns the remote address to our client.
    */
   public SocketAddress getRemoteAddress()
   {
      return remoteAddress;
   }

   /**
    * Returns the host name of our client.
    */
   public String getHostName()
   {
      return hostName;
   }

   /**
    * Returns the domain of this session socket, if available.
    */
   public String getDomain()
   {
      return domain;
   }

   /**
    * Returns the port to our server.
    */
   public int getPort()
   {
      return port;
   }

   /**
    * Returns true if socket is using a secure connection.
    */
   public boolean isSecure()
   {
      return secure;
   }

   /**
    * Returns false and keeps the existing binding when the thread is already mapped, even to this
    * same session.
    */
   public boolean assignThread()
   {
      return threadSessions.putIfAbsent( Thread.currentThread(), this ) == null;
   }

   /**
    * Object.clone copies shallowly, so the clone shares the private storage map, trace arrays and
    * user with this session and keeps its UUID and connection ID; only worker and session ID are
    * cleared.
    */
   public SessionInfo createClone()
   {
      try
      {
         SessionInfo clone = (SessionInfo) clone();
         clone.worker = null;
         clone.sessionID = null;
         return clone;
      }
      catch ( CloneNotSupportedException e )
      {
      }
      return null;
   }

   // connection id -1 = no connection (system)

   private long connectionID;
   private byte[] defaultTraceLevels;
   public final byte[] traceLevels = new byte[4];

   public long getConnectionID()
   {
      return connectionID;
   }

   private static String getSystemConnectionIDString()
   {
      // Padded to 16 characters, the width of formatConnectionID output, so system and numbered
      // IDs line up.
      return "<system>        ";
   }

   public static String getConnectionIDString( SessionInfo sessionInfo )
   {
      return sessionInfo != null && sessionInfo.connectionID != -1L ? formatConnectionID( sessionInfo.connectionID ) : getSystemConnectionIDString();
   }

   public static String getConnectionIDString( SessionInfo sessionInfo, String compiledName, String pid )
   {
      return sessionInfo != null && sessionInfo.connectionID != -1L ? formatConnectionID( sessionInfo.connectionID ) + "  " + compiledName + "  " + pid : getSystemConnectionIDString() + "  " + compiledName + "  " + pid;
   }

   /**
    * Uses the unpadded label, since tab separation needs no fixed width.
    */
   public static String getTabDelimitedConnectionIDString( SessionInfo sessionInfo, String compiledName, String pid )
   {
      String sn = sessionInfo != null && sessionInfo.connectionID != -1L ? formatConnectionID( sessionInfo.connectionID ) : "<system>";
      return sn + "\t" + compiledName + "\t" + pid;
   }

   public String getConnectionIDString()
   {
      return connectionID == -1L ? getSystemConnectionIDString() : formatConnectionID( connectionID );
   }

   public static String getIDString( long id )
   {
      return formatConnectionID( id );
   }

   /**
    * A negative per-session level defers to the default array: with traceLevels[0] = -1 and a
    * default of 2, binary is off and verbose on; setting traceLevels[0] to 1 reverses that.
    */
   public boolean doCommunicationBinaryTrace()
   {
      return traceLevels[COMMUNICATION_TRACE_INDEX] < 0 ? (defaultTraceLevels[COMMUNICATION_TRACE_INDEX] & TRACE_BIT_BINARY) != 0 : (traceLevels[COMMUNICATION_TRACE_INDEX] & TRACE_BIT_BINARY) != 0;
   }

   public boolean doCommunicationVerboseTrace()
   {
      return traceLevels[COMMUNICATION_TRACE_INDEX] < 0 ? (defaultTraceLevels[COMMUNICATION_TRACE_INDEX] & TRACE_BIT_VERBOSE) != 0 : (traceLevels[COMMUNICATION_TRACE_INDEX] & TRACE_BIT_VERBOSE) != 0;
   }

   public boolean doConnectorBinaryTrace()
   {
      return traceLevels[CONNECTOR_TRACE_INDEX] < 0 ? (defaultTraceLevels[CONNECTOR_TRACE_INDEX] & TRACE_BIT_BINARY) != 0 : (traceLevels[CONNECTOR_TRACE_INDEX] & TRACE_BIT_BINARY) != 0;
   }

   public boolean doConnectorVerboseTrace()
   {
      return traceLevels[CONNECTOR_TRACE_INDEX] < 0 ? (defaultTraceLevels[CONNECTOR_TRACE_INDEX] & TRACE_BIT_VERBOSE) != 0 : (traceLevels[CONNECTOR_TRACE_INDEX] & TRACE_BIT_VERBOSE) != 0;
   }

   public boolean doEndPointBinaryTrace()
   {
      return traceLevels[ENDPOINT_TRACE_INDEX] < 0 ? (defaultTraceLevels[ENDPOINT_TRACE_INDEX] & TRACE_BIT_BINARY) != 0 : (traceLevels[ENDPOINT_TRACE_INDEX] & TRACE_BIT_BINARY) != 0;
   }

   public boolean doEndPointVerboseTrace()
   {
      return traceLevels[ENDPOINT_TRACE_INDEX] < 0 ? (defaultTraceLevels[ENDPOINT_TRACE_INDEX] & TRACE_BIT_VERBOSE) != 0 : (traceLevels[ENDPOINT_TRACE_INDEX] & TRACE_BIT_VERBOSE) != 0;
   }

   public boolean doAPIBinaryTrace()
   {
      return traceLevels[API_TRACE_INDEX] < 0 ? (defaultTraceLevels[API_TRACE_INDEX] & TRACE_BIT_BINARY) != 0 : (traceLevels[API_TRACE_INDEX] & TRACE_BIT_BINARY) != 0;
   }

   public boolean doAPIVerboseTrace()
   {
      return traceLevels[API_TRACE_INDEX] < 0 ? (defaultTraceLevels[API_TRACE_INDEX] & TRACE_BIT_VERBOSE) != 0 : (traceLevels[API_TRACE_INDEX] & TRACE_BIT_VERBOSE) != 0;
   }

   private Worker worker;

   /**
    * A worker can be replaced only after the current one reports itself disposed.
    */
   public void setWorker( Worker worker )
   {
      if ( worker == null ) throw new NullPointerException( "worker=null" );
      if ( this.worker != null && !this.worker.isDisposed() ) throw new IllegalStateException( "Worker is already set" );
      this.worker = worker;
   }

   public Worker getWorker()
   {
      return worker;
   }

   private SessionID sessionID;

   public SessionID getSessionID()
   {
      return sessionID;
   }

   @Override
   public String toString()
   {
      // Trimming drops the system label padding; the raw uuid field is printed, so a
      // never-requested UUID shows as null instead of being created.
      return "ID=" + getConnectionIDString().trim() + ", remoteAddress=" + remoteAddress + ", secure=" + secure + ", domain=" + domain + ", port=" + port + ", user=" + user + ", uuid=" + uuid + ", sessionID=" + sessionID;
   }

   private PropCnr referenceLookup;

   /**
    * Only schedules the sweep on another thread, so this session's thread entries disappear after
    * this returns, not before.
    */
   public void dispose()
   {
      startCleanupThread();
   }

   /**
    * Null for every session except the fallback session.
    */
   public IGProp<?> getReferenceLookupProperty()
   {
      return referenceLookup;
   }
}
