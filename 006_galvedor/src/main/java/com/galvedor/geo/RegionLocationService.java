/*
 * Resolves IP addresses to RegionLocation results through a subclass's blocking request method,
 * and keeps a static registry of services by name whose first registered entry becomes the
 * default. A lookup returns a HostNameRegionLocation at once. That location is filled from the
 * global or local cache, joined to an in-flight lookup for the same address, or given to a new
 * virtual thread that calls request. storeResult notifies every waiting location and then updates
 * the caches, evicting the oldest entries. shutdown, called from the server shell, disposes every
 * service, interrupts running requests, and makes later lookups return an error location.
 */
package com.galvedor.geo;

import com.galvedor.HostNameOrAddress;
import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.virtual.VirtualThreads;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class RegionLocationService {
    
    /**
     * Used both for the Accept-Charset header and for decoding response bodies in parse.
     */
    public static final Charset ENCODING = StandardCharsets.UTF_8;
    public static final String ENCODING_NAME = ENCODING.name();
    
    /**
     * Keyed by getName and guarded by its own monitor, which also guards defaultName. Insertion
     * order is the order getNames returns.
     */
    private final static LinkedHashMap<String, RegionLocationService> services = new LinkedHashMap();
    /**
     * Shared by all services, keyed by host address and guarded by its own monitor. Insertion
     * order is the age order used for eviction.
     */
    private final static LinkedHashMap<String, RegionLocation> globalCache = new LinkedHashMap();
    
    private static String defaultName;
    private static int globalCacheSize = 20000;
    
    /**
     * Shrinking trims the cache at once: with 150 entries and a size of 100, the 50 oldest keys
     * are removed. Sizes below 100 are rejected.
     */
    public static void setGlobalCacheSize(int size) {
        
        if (size < 100) {
            throw new IllegalArgumentException("size is smaller than 100");
        }
        
        synchronized (globalCache) {
            
            globalCacheSize = size;
            
            if (globalCache.size() > size) {
                
                for (Iterator iter = globalCache.keySet().iterator(); globalCache.size() > size && iter.hasNext(); ) {
                    
                    iter.next();
                    
                    iter.remove();
                }
            }
        }
    }
    
    /**
     * A service whose isAvailable is false is ignored silently. Registering a name twice throws,
     * and the first registered service becomes the default.
     */
    public static void initialize(RegionLocationService service) {
        
        service = Objects.requireNonNull(service);
        
        if (service.isAvailable()) {
            
            synchronized (services) {
                
                String name = service.getName();
                
                if (defaultName == null) {
                    defaultName = name;
                }
                
                if (services.containsKey(name)) {
                    throw new IllegalStateException("RegionLocationService " + name + " is already initialized");
                }
                
                services.put(name, service);
            }
        }
    }
        
    /**
     * Snapshots and clears the registry under the lock, then disposes each service outside it. A
     * failing dispose is logged, and the remaining services are still disposed.
     */
    public static void shutdown() {
        
        if (!RunMode.isAnyServerRunMode()) {
            throw new IllegalStateException("Not called from the server");
        }
        
        // Returns the class of the method that invoked shutdown, which must be the server shell.
        Class<?> cls = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        
        // Never proceeds unless called from the server shell
        
        if (!cls.getName().equals("com.galvedor.server.ServerShell")) {
            throw new IllegalStateException("Not called from the server shell");
        }
        
        RegionLocationService[] svcs;
        
        synchronized (services) {
            
            svcs = services.values().toArray(new RegionLocationService[services.size()]);
            
            services.clear();
            
            defaultName = null;
        }
        
        for (RegionLocationService service : svcs) {
            
            try {
                service.dispose();
            }
            
            catch (Throwable e) {
                ILog.SEVERE(service.getClass(), "Provider failed dispose", e);
            }
        }
    }
        
    /**
     * Returns a copy, so later registrations do not alter the array.
     */
    public static String[] getNames() {
        
        synchronized (services) {
            
            return services.keySet().toArray(new String[services.size()]);
        }
    }
    
    public static String getDefaultName() {
        
        synchronized (services) {
            return defaultName; 
        }
    }
    
    /**
     * A null name selects the default. With nothing registered this throws IllegalStateException,
     * and an unknown name throws IllegalArgumentException.
     */
    public static RegionLocationService getInstance(String name) {
        
        synchronized (services) {
            
            if (name == null) {
                name = defaultName;
            }
            
            if (name == null) {
                throw new IllegalStateException("Default service is not available");
            }
            
            RegionLocationService service = services.get(name);
            
            if (service == null) {
                throw new IllegalArgumentException("Service \"" + name + "\" is not found");
            }
            
            return service;
        }
    }

    /**
     * A request in progress for one host address, with the locations waiting for its result.
     */
    private final static class PendingLookup {
        
        final String hostAddress;
        
        private final ArrayList<HostNameRegionLocation> waiting = new ArrayList<>();
        
        private RegionLocation result;
        
        /**
         * The location that creates the lookup is its first waiter.
         */
        PendingLookup(String hostAddress, HostNameRegionLocation location) {
            
            this.hostAddress = hostAddress;
            
            waiting.add(location);
        }
        
        /**
         * Returns the result if already known, else registers the location to receive it later.
         */
        synchronized RegionLocation attach(HostNameRegionLocation location) {
            
            if (result == null) {
                waiting.add(location);
            }
            
            return result;
        }
        
        /**
         * Targets are copied under the lock and notified outside it. Once result is set, attach
         * stops queuing, so each waiter gets the result either from attach or from this snapshot.
         */
        void complete(RegionLocation location) {
            
            HostNameRegionLocation[] targets;
            
            synchronized (this) {
                
                result = location;
                
                targets = waiting.toArray(new HostNameRegionLocation[waiting.size()]);
                
                waiting.clear();
            }
            
            for (HostNameRegionLocation target : targets) {
                target.setRegionLocation(location);
            }
        }
    }
    
    private final String name;
    /**
     * Checked to be at least 5000. It is given to every HostNameRegionLocation and used as the
     * HTTP read timeout in parse.
     */
    private final long timeoutMillis;
    
    private int localCacheSize;
    private boolean readGlobalCache;
    private boolean writeGlobalCache;
    
    /**
     * Stays null unless configure is given a positive size, and a null cache is skipped in resolve
     * and storeResult.
     */
    private LinkedHashMap<String, RegionLocation> localCache;
    
    /**
     * Holds one lookup per host address. Its monitor also guards the disposed check in resolve and
     * the cache updates in storeResult.
     */
    private final LinkedHashMap<String, PendingLookup> pendingLookups = new LinkedHashMap();
    
    /**
     * Guarded by its own monitor. Each request thread removes itself when it finishes, and dispose
     * interrupts whatever is left.
     */
    private final ArrayList<Thread> requestThreads = new ArrayList();
    
    /**
     * Written only in dispose, which holds both the requestThreads and pendingLookups monitors.
     */
    private boolean disposed;
    
    protected RegionLocationService(String name, long timeoutMillis) {
        
        this.name = Objects.requireNonNull(name);
        
        if (timeoutMillis < 5000) {
            throw new IllegalArgumentException("Default timeout value is too low: minimum 5000ms");
        }
        
        this.timeoutMillis = timeoutMillis;
    }
    
    /**
     * A positive size installs a new, empty local cache. The flags decide whether resolve reads
     * the global cache and whether storeResult writes to it.
     */
    public final void configure(int localCacheSize, boolean readGlobalCache, boolean writeGlobalCache) {
        
        if (localCacheSize < 0) {
            throw new IllegalArgumentException("localCacheSize is negative: " + localCacheSize);
        }
        
        this.localCacheSize = localCacheSize;
        this.readGlobalCache = readGlobalCache;
        this.writeGlobalCache = writeGlobalCache;
        
        if (localCacheSize > 0) {
            localCache = new LinkedHashMap();
        }
    }
        
    /**
     * Subclasses return false so that initialize skips registering them.
     */
    protected boolean isAvailable() {
        return true; 
    }
    
    public final String getName() { 
        return name; 
    }
    
    public final HostNameRegionLocation createRegionLocation(InetAddress address) {
        return resolve(new HostNameRegionLocation(address, timeoutMillis));
    }
    
    public final HostNameRegionLocation createRegionLocation(String hostName) throws UnknownHostException {
        return resolve(new HostNameRegionLocation(hostName, timeoutMillis));
    }
    
    public final HostNameRegionLocation createRegionLocation(HostNameOrAddress address) {
        return resolve(new HostNameRegionLocation(address, timeoutMillis));
    }
    
    private HostNameRegionLocation resolve(HostNameRegionLocation location) {
        
        String hostAddress = location.getAddress().getHostAddress(); 
        
        PendingLookup pendingRequest;
        RegionLocation existing;
        
        synchronized (pendingLookups) {
            
            if (disposed) {
                
                location.setRegionLocation(new RegionLocation(hostAddress, name + " is disposed of"));
                
                return location;
            }
            
            existing = null;
            
            if (readGlobalCache) {
                
                synchronized (globalCache) {
                    existing = globalCache.get(hostAddress);
                }
            }
            
            if (existing == null && localCache != null) {
                
                synchronized (localCache) {
                    existing = localCache.get(hostAddress);
                }
            }
            
            if (existing != null) {
                
                location.setRegionLocation(existing);
                
                return location;
            }
            
            pendingRequest = pendingLookups.get(hostAddress);
            
            if (pendingRequest != null) {
                
                // attach returns a result when the lookup has completed but storeResult has not
                // yet removed it from the map.
                if ((existing = pendingRequest.attach(location)) != null) {
                    location.setRegionLocation(existing);
                }
                
                return location;
            }
            
            pendingRequest = new PendingLookup(hostAddress, location);
            
            pendingLookups.put(hostAddress, pendingRequest);
        }
        
        // Runs outside the pendingLookups lock, so starting the thread does not block other
        // lookups.
        startRequest(pendingRequest);
        
        return location;
    }
    
    /**
     * dispose sets the flag and snapshots the threads under this same lock. A request is therefore
     * either added before the snapshot and interrupted, or never started and completed with an
     * error.
     */
    private void startRequest(PendingLookup pendingRequest) {        
        
        synchronized (requestThreads) {
            
            if (disposed) {
                storeResult(pendingRequest, new RegionLocation(pendingRequest.hostAddress, name + " is disposed of"));
            }
            
            else {
                // The thread's own removal also needs this lock, so it cannot run before the add.
                requestThreads.add(VirtualThreads.startThread(() -> runRequest(pendingRequest), name + "-request"));
            }
        }
    }
    
    /**
     * The finally block always reaches storeResult, and a null result becomes a generic failure,
     * so no waiter is left without a location. I/O and JSON errors are logged as warnings and
     * anything else as severe.
     */
    private void runRequest(PendingLookup pendingRequest) {
        
        String address = pendingRequest.hostAddress;
        RegionLocation location = null; 
        
        try {
            location = request(address); 
        }
        
        catch (IOException | JSONException e) {
            ILog.WARNING(getClass(), "RegionLocationService " + name + " request failed for IP address " + address, e);
            location = new RegionLocation(address, name + " failed: " + e);
        }
         
        catch (Throwable e) {
            ILog.SEVERE(getClass(), "RegionLocationService " + name + " request failed for IP address " + address, e);
            location = new RegionLocation(address, name + " failed: " + e);
        }
        
        finally {
         
            storeResult(pendingRequest, location != null? location : new RegionLocation(address, name + " failed"));
            
            synchronized (requestThreads) {
                requestThreads.remove(Thread.currentThread());
            }
        }
    }
    
    /**
     * Runs on its own virtual thread for each address, may block, and is interrupted when the
     * service is disposed.
     */
    abstract protected RegionLocation request(String hostAddress) throws IOException, InterruptedIOException, InterruptedException;
    
    /**
     * The connection must be an HttpURLConnection, or the cast throws ClassCastException. A 200
     * response yields the parsed body, and every other outcome throws IOException.
     */
    protected final JSONObject parse(URLConnection connection) throws IOException {
        
        HttpURLConnection con = (HttpURLConnection)connection;
        
        con.setRequestProperty("Accept-Charset", ENCODING_NAME);
        con.setRequestProperty(name, defaultName);
        con.setReadTimeout((int)timeoutMillis);
        
        int code = con.getResponseCode();
        
        switch (code) {
            
            case 200 -> {
                
                String s = null;
                
                try (BufferedReader r = new BufferedReader(new InputStreamReader(con.getInputStream(), ENCODING))) {
                
                    CharBuffer buf = CharBuffer.allocate(4096);
                    StringBuilder tmp = new StringBuilder();
                    
                    // Each read fills the buffer, flip exposes what was read, toString copies it,
                    // and clear makes the buffer ready for the next read.
                    while (r.read(buf) >= 0) {
                        
                        buf.flip();
                        tmp.append(buf.toString());
                        buf.clear();
                    }
                    
                    // Removes every U+FEFF in the body, not only a leading one.
                    s = tmp.toString().replaceAll("\ufeff", ""); // strip any byte order mark
                    
                    return new JSONObject(new JSONTokener(s));
                }
                
                catch (JSONException e) {
                    
                    String msg = e.getMessage();
                    
                    // Logs the whole body for diagnosis before rethrowing the parse failure as
                    // IOException.
                    ILog.SEVERE(getClass(), "Failed parsing JSON: " + msg, "String =\n" + s); 
                    
                    throw new IOException("Failed parsing JSON: " + msg);
                }
            }
            
            case 305 -> throw new IOException("Request failed - USE PROXY: " + code + " " + con.getResponseMessage());
            
            // A redirect with a Location header names its target. Without that header it falls
            // through to the generic failure below.
            case 301, 302, 303, 307, 308 -> {
                
                String location = con.getHeaderField("location");
                
                if (location != null) {
                    throw new IOException("Request failed: " + code + " " + con.getResponseMessage() + " --> " + location);
                }
            }
        }
        
        throw new IOException("Request failed: " + code + " " + con.getResponseMessage());
    }
    
    /**
     * Waiters are completed first. The two-argument remove then drops the entry only if it is
     * still this lookup, and the caches are updated after that.
     */
    private void storeResult(PendingLookup pendingRequest, RegionLocation location) {
        
        pendingRequest.complete(location);
        
        String address = pendingRequest.hostAddress;
        
        synchronized (pendingLookups) {
            
            pendingLookups.remove(address, pendingRequest);
            
            if (writeGlobalCache) {
                
                synchronized (globalCache) {
                    
                    RegionLocation existing = globalCache.get(address);
                    
                    // A cached valid location is kept when the new result is an error. An entry
                    // that holds an error is replaced by any new result.
                    if (existing == null || location.isValid() || existing.hasError()) {    
                    
                        // Force reinsertion if an existing mapping has been stored
                        
                        globalCache.remove(address);
                        globalCache.put(address, location);
                        
                        if (globalCache.size() > globalCacheSize) {
                            
                            // Remove the oldest records
                            
                            for (Iterator iter = globalCache.keySet().iterator(); globalCache.size() > globalCacheSize && iter.hasNext(); ) {
                                
                                iter.next();
                                
                                iter.remove();
                            }
                        }
                    }
                }
            }
            
            // An existing entry is only replaced by a valid location or when it holds an error.
            
            if (localCache != null) {
                
                synchronized (localCache) {
                    
                    RegionLocation existing = localCache.get(address);
                    
                    if (existing == null || location.isValid() || existing.hasError()) { 
                        
                        // Force reinsertion if an existing mapping has been stored
                        
                        localCache.remove(address);
                        localCache.put(address, location);
                        
                        // With localCacheSize 3 and a fourth address stored, the oldest of the
                        // four entries is dropped.
                        if (localCache.size() > localCacheSize) {
                            
                            // Remove the oldest records
                            
                            for (Iterator iter = localCache.keySet().iterator(); localCache.size() > localCacheSize && iter.hasNext(); ) {
                                
                                iter.next();
                                
                                iter.remove();
                            }
                        }
                    }
                }
            }
        }
    }
    
    public boolean isDisposed() { 
        return disposed; 
    }
    
    /**
     * Called only from shutdown. The requestThreads-then-pendingLookups lock order is used only
     * here, and a second call returns early. Threads are interrupted outside the locks.
     */
    private void dispose() {
        
        Thread[] threads;
        
        synchronized (requestThreads) {
            
            synchronized (pendingLookups) {
                
                if (disposed) {
                    return;
                }
                
                disposed = true;
            }
            
            threads = requestThreads.toArray(new Thread[requestThreads.size()]);
        }
        
        for (Thread thread : threads) {
            thread.interrupt();
        }
        
        onDisposed();
    }
    
    /**
     * Runs once, after the interrupts have been sent, while request threads may still be finishing
     * and calling storeResult.
     */
    protected void onDisposed() {}
}
