package com.galvedor.test.client;

import com.galvedor.prop.PropFactory;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds what the {@link NonUIClient} sessions of a test run share: the property factory, the requested application,
 * language and user, the write cache parameters, the verbose setting and the device parameters (the clients of a
 * manager run on one device). It keeps the clients added to it until they are disposed of, and disposes of them all
 * when it is disposed of.
 */
public class ClientManager {

    /** Write cache parameters of new clients: minimum and maximum cached string length, number of cached strings */
    public int cacheMinLength = 8;
    public int cacheMaxLength = 100;
    public int cacheCount = 700;

    public final String appId;
    public final String language;
    public final String userId;
    public final String password;

    /** The storage of the device: the device parameters that the server saved on the clients, given to their next sessions */
    public final Map<String, String> deviceParameters = new ConcurrentHashMap<>();

    private final PropFactory propFactory;
    private final boolean verbose;
    private final LinkedHashSet<NonUIClient> clients = new LinkedHashSet<>();
    private boolean disposed;

    /**
     * @param propFactory the factory of the client property classes (program type 0), its definitions loaded
     * @param language the language tag, null for the server's choice
     */
    public ClientManager(PropFactory propFactory, String appId, String language, String userId, String password, boolean verbose) {
        this.propFactory = Objects.requireNonNull(propFactory);
        this.appId = Objects.requireNonNull(appId);
        this.language = language;
        this.userId = Objects.requireNonNull(userId);
        this.password = Objects.requireNonNull(password);
        this.verbose = verbose;
    }

    public final PropFactory getPropFactory() {
        return propFactory;
    }

    public final boolean isVerbose() {
        return verbose;
    }

    public final boolean isDisposed() {
        // Read under the same lock as addClient and dispose, so no client is added after dispose
        // has taken its list.
        synchronized (clients) {
            return disposed;
        }
    }

    public final void addClient(NonUIClient client) {
        synchronized (clients) {
            if (disposed) {
                throw new IllegalStateException("ClientManager is disposed of");
            }
            // The set keeps the order of addition, which dispose follows, and a client added twice
            // is kept once.
            clients.add(client);
        }
    }

    /**
     * Called by a client once it is disposed of.
     */
    final void removeClient(NonUIClient client) {
        synchronized (clients) {
            clients.remove(client);
        }
    }

    /**
     * Disposes of the clients (their connections are closed) and refuses new ones.
     */
    public final void dispose() {
        NonUIClient[] list;
        synchronized (clients) {
            if (disposed) {
                return;
            }
            disposed = true;
            // The copy is taken under the lock and the clients are disposed of outside it. Each
            // client calls removeClient, which changes the set.
            list = clients.toArray(new NonUIClient[clients.size()]);
        }
        for (NonUIClient client : list) {
            client.dispose();
        }
    }
}
