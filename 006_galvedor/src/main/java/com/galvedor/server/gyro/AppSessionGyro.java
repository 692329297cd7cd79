package com.galvedor.server.gyro;

import com.galvedor.ILog;
import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.geo.ILocationService;
import com.galvedor.gyro.IAppSessionDisposeListener;
import com.galvedor.gyro.IAppSessionFocusProvider;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionConnectionListener;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.gyro.IFocusEngineProvider;
import com.galvedor.gyro.IFocusVetoListener;
import com.galvedor.gyro.ILockState;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.gyro.ProgressIndicatorDelay;
import com.galvedor.gyro.history.IAppHistory;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.IRuntimeReferenceLookup;
import com.galvedor.server.app.IVirtualizedReferenceLookup;
import com.galvedor.server.app.VirtualizedItem;
import com.galvedor.server.app.VirtualsContainer;
import com.galvedor.server.app.prop.AppPropCnr;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.user.ActiveUserSessions;
import com.galvedor.server.user.UserAuthenticationInfo;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;
import com.galvedor.text.util.PrettyLocaledTexts;
import com.galvedor.timeout.ITimeoutTask;
import com.galvedor.timeout.ITimerEngine;
import com.galvedor.timeout.engine.TimerEngine;
import com.galvedor.txp.ITXPCoordinator;
import com.galvedor.txp.impl.TXPCoordinatorImpl;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;

/**
 * The server side of an application session: it owns the copies of the VirtualSpaces of the application's module
 * projects made for the session, the instances of the application classes bound to them (<code>@VS(ref=...)</code>),
 * the VirtualSpace focus and the client sessions ({@link ClientSessionGyro}) connected to it.
 * <p>
 * The work of the session runs on its {@link Worker}, processed by a thread of the session's thread group. When
 * started, the session registers with the server's active user sessions and creates its VirtualSpaces, then calls the
 * <code>@OnVSCreate</code> handlers; changes of fields and tables, actions, states and focus moves call the other
 * handlers. Disposing of the session calls the <code>@OnVSDestroy</code> handlers and ends its client sessions.
 */
public class AppSessionGyro implements IAppSessionGyro, IRuntimeReferenceLookup, IVirtualizedReferenceLookup, IFocusEngineProvider {

    /** Most entries kept in the focus history. */
    private static final int MAX_HISTORY = 200;

    private final ServerShell server;
    private final AppFactory appFactory;
    private final SessionInfo sessionInfo;
    private final EnvProps environment;
    private final UserAuthenticationInfo authentication;
    private final SessionUserIdentifier userIdentifier;
    private final long creationTime = System.currentTimeMillis();
    private final Map<String, Object> privateStorage = new ConcurrentHashMap<>();
    private final VirtualThreadGroup threadGroup;
    private final Worker worker;
    private final ITimerEngine timerEngine;
    private final VirtualsContainer<VirtualSpace> virtualSpaces;
    private final AppHistory history = new AppHistory(MAX_HISTORY);
    private final VSFocusEngine focusEngine = new VSFocusEngine();
    private final CopyOnWriteArrayList<VSHandlers> vsHandlers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ClientSessionGyro> clientSessions = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IAppSessionDisposeListener> disposeListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IClientSessionConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by the monitor of this session through getSVGID.
     */
    private final HashMap<String, Integer> svgIDs = new HashMap<>();
    private final IKStringInfoProvider kStringInfoProvider = new IKStringInfoProvider() {
        @Override
        public boolean shouldResolve() {
            return true;
        }

        @Override
        public GProp<?> getResolveReferenceProperty() {
            return appFactory.getAppRoot();
        }

        @Override
        public String getTargetLanguageCode() {
            return getLanguageCode();
        }
    };

    private final CompletableFuture<Void> virtualSpacesCreated = new CompletableFuture<>();
    private ITXPCoordinator txpCoordinator;
    private PrettyLocaledTexts prettyLocaledTexts;
    private volatile IVSComponent currentFocus;
    /**
     * Volatile because dispose compares it from other threads.
     */
    private volatile Thread workerThread;
    /** The application time-out of the session, or null. */
    private volatile ITimeoutTask appTimeout;
    /**
     * started, txpCoordinator and the lock fields are guarded by the monitor of this session.
     */
    private boolean started;
    private volatile boolean disposed;

    private int lockCount;
    private KString lockMessage;
    private int lockDelay = ProgressIndicatorDelay.NORMAL.delay;
    private int lockProgress = -1;

    /**
     * Returns the application session of the current thread.
     *
     * @return the session, or <code>null</code> if the thread runs for no application session
     */
    public static AppSessionGyro getSessionInstance() {
        SessionInfo session = SessionInfo.getSessionInfo();
        return session != null ? session.getPrivateData(STORAGE_NAME, AppSessionGyro.class) : null;
    }

    /**
     * Creates an application session; {@link #start()} starts it.
     *
     * @param server the server, or <code>null</code> when the session runs without one (its application is then told
     *            of the start and stop, and the session uses a transaction coordinator of its own)
     * @param appFactory the application
     * @param sessionInfo the session information of the application session: its threads run with it
     * @param environment the environment of the session (client language, device pixel ratio...)
     * @param authentication the sign-in of the user of the session, or <code>null</code> if none
     */
    public AppSessionGyro(ServerShell server, AppFactory appFactory, SessionInfo sessionInfo, EnvProps environment, UserAuthenticationInfo authentication) {
        this.server = server;
        this.appFactory = appFactory;
        this.sessionInfo = sessionInfo;
        this.environment = environment;
        this.authentication = authentication;
        if (authentication != null && authentication.user != null)
            this.userIdentifier = new SessionUserIdentifier(authentication.user.getUserName());
        else
            this.userIdentifier = sessionInfo.user != null ? sessionInfo.user : new SessionUserIdentifier(null);

        // Stored first so that getSessionInstance finds this session from the threads of the
        // session info.
        sessionInfo.setPrivateData(STORAGE_NAME, this);
        this.threadGroup = new VirtualThreadGroup(ThreadGroupType.SERVER_SESSION, "App-" + appFactory.getAppID() + '-' + sessionInfo.getConnectionIDString().trim(),
                sessionInfo, appFactory.getCommonClassLoader());
        this.worker = new Worker(sessionInfo);
        // A worker the session info already has is kept.
        if (sessionInfo.getWorker() == null)
            sessionInfo.setWorker(worker);
        // Time-outs without their own executor run on the worker, in order with the rest of the
        // session's work.
        this.timerEngine = (timeout, executor, listener) -> TimerEngine.getSystemInstance().registerTimeout(timeout, executor != null ? executor : worker::post, listener);
        AppPropCnr appRoot = appFactory.getAppRoot();
        this.virtualSpaces = new VirtualsContainer<>("vs", Atom.get("vs"), VirtualSpace.class, appRoot.getPropRootPropMgr(), this, this, true);
    }

    /**
     * Starts the session: registers it with the server's active user sessions, starts its worker thread and, on the
     * worker, creates the VirtualSpaces of the session and calls their <code>@OnVSCreate</code> handlers.
     */
    public void start() {
        // The flag is set under the lock, so neither a second start nor a start racing dispose can
        // proceed.
        synchronized (this) {
            if (started || disposed)
                throw new IllegalStateException("Application session is " + (disposed ? "disposed" : "already started"));
            started = true;
        }
        if (server != null) {
            server.onApplicationSessionStarted(this);
            ActiveUserSessions activeUserSessions = server.getActiveUserSessions();
            if (activeUserSessions != null)
                activeUserSessions.add(this, authentication);
        } else
            appFactory.onApplicationSessionStarted(this);

        workerThread = threadGroup.startThread(worker::process, "AppWorker-" + appFactory.getAppID());
        // The VirtualSpaces are created later on the worker, so start returns before they exist.
        // afterVirtualSpacesCreated waits for them.
        worker.post(this::createVirtualSpaces);

        // The session ends at the application time-out of its server configuration environment
        ServerConfigEnvProps environmentProps = server != null ? appFactory.getServerConfigEnvProps() : null;
        // Only with a server, and a value of 0 or less means no time-out. Reaching the time-out
        // disposes of the session.
        if (environmentProps != null && environmentProps.getAppTimeout() > 0)
            appTimeout = timerEngine.registerTimeout(environmentProps.getAppTimeout(), null, this::dispose);
    }

    /**
     * Creates a virtualized copy of a VirtualSpace or panel of the module projects for a session.
     */
    @SuppressWarnings("unchecked")
    static <PROPCNR extends PropCnr> PROPCNR virtualize(PROPCNR original, IAppSessionGyro appGyro, IClientSessionGyro clientGyro) throws PropException {
        try {
            if (original instanceof VirtualSpace)
                return (PROPCNR)((VirtualSpace)original).virtualize(appGyro, clientGyro, null);
            return (PROPCNR)((UIPanelBase)original).virtualize(appGyro, clientGyro, null);
        } catch (CloneNotSupportedException e) {
            throw new PropException(original, "Failed virtualizing " + original.getReferencePropName(), e);
        }
    }

    /**
     * @return <code>true</code> if the property has no ancestor of the class
     */
    static boolean isOutermost(GProp<?> prop, Class<?> clazz) {
        // Starts at the parent, so the prop itself never counts.
        for (PropCnr parent = prop.getParent(); parent != null; parent = parent.getParent())
            if (clazz.isInstance(parent))
                return false;
        return true;
    }

    /**
     * Runs an action once the VirtualSpaces of the session have been created (at once if they have).
     */
    void afterVirtualSpacesCreated(Runnable action) {
        // If the VirtualSpaces are already created, the action runs at once on the calling thread.
        // Otherwise it runs on the worker when it completes the future.
        virtualSpacesCreated.thenRun(action);
    }

    private void createVirtualSpaces() {
        try {
            createVirtualSpaces0();
        } finally {
            virtualSpacesCreated.complete(null);
        }
    }

    private void createVirtualSpaces0() {
        ArrayList<VirtualSpace> created = new ArrayList<>();
        for (ModuleProjectPropCnr project : appFactory.getModuleProjects()) {
            for (VirtualSpace original : project.getAllProps(VirtualSpace.class)) {
                // Nested VirtualSpaces are skipped here because they are copied inside their outer
                // copy.
                if (!isOutermost(original, VirtualSpace.class) || !virtualSpaces.matchesType(original.getReferencePropName()))
                    continue;
                try {
                    VirtualSpace copy = virtualize(original, this, null);
                    virtualSpaces.addVirtualInstance(this, null, copy, copy, original);
                    created.add(copy);
                } catch (PropException | RuntimeException e) {
                    ILog.SEVERE(getClass(), "Failed creating VirtualSpace " + original.getReferencePropName() + " for the application session", e);
                }
            }
        }

        AppClasses classes = AppClasses.get(appFactory);
        ArrayList<VSHandlers> bound = new ArrayList<>();
        for (VirtualSpace copy : created) {
            ArrayList<VirtualSpace> spaces = new ArrayList<>();
            spaces.add(copy);
            // Nested spaces of a copy get handlers of their own, found by their original.
            spaces.addAll(List.of(copy.getAllProps(VirtualSpace.class)));
            for (VirtualSpace space : spaces) {
                List<AppClasses.HandlerClass> handlerClasses = classes.getClasses(space.getNonVirtualized());
                if (!handlerClasses.isEmpty())
                    bound.add(new VSHandlers(this, space, handlerClasses));
            }
        }
        // All handlers are registered before any create handler runs, so a focus move made in a
        // create handler reaches the focus handlers of every space.
        vsHandlers.addAll(bound);
        for (VSHandlers handlers : bound)
            handlers.fireCreate();
    }

    /*
     * Client sessions
     */

    void addClientSession(ClientSessionGyro clientSession) {
        clientSessions.addIfAbsent(clientSession);
        // A failing listener is logged and does not keep the others from being told.
        for (IClientSessionConnectionListener listener : connectionListeners)
            try {
                listener.onConnectionChanged(clientSession, true);
            } catch (Throwable t) {
                ILog.SEVERE(getClass(), "Client session connection listener failed", listener, t);
            }
    }

    void removeClientSession(ClientSessionGyro clientSession) {
        // Only a client session that was actually present notifies the listeners.
        if (!clientSessions.remove(clientSession))
            return;
        for (IClientSessionConnectionListener listener : connectionListeners)
            try {
                listener.onConnectionChanged(clientSession, false);
            } catch (Throwable t) {
                ILog.SEVERE(getClass(), "Client session connection listener failed", listener, t);
            }
    }

    /**
     * @return the client session of the current thread if it belongs to this session, else the newest client session,
     *         or <code>null</code> if there is none
     */
    private ClientSessionGyro getCurrentClientSession() {
        ClientSessionGyro current = ClientSessionGyro.getSessionInstance();
        if (current != null && current.getAppSessionGyro() == this)
            return current;
        ClientSessionGyro newest = null;
        // The list keeps insertion order, so the last element is the newest session.
        for (ClientSessionGyro clientSession : clientSessions)
            newest = clientSession;
        return newest;
    }

    @Override
    public int getClientSessionsCount() {
        return clientSessions.size();
    }

    @Override
    public ClientSessionGyro[] getClientSessionGyros() {
        return clientSessions.toArray(new ClientSessionGyro[0]);
    }

    /*
     * Listeners and disposal
     */

    @Override
    public boolean addDisposeListener(IAppSessionDisposeListener disposeListener) {
        return disposeListeners.addIfAbsent(disposeListener);
    }

    @Override
    public boolean removeDisposeListener(IAppSessionDisposeListener disposeListener) {
        return disposeListeners.remove(disposeListener);
    }

    @Override
    public boolean addClientConnectionListener(IClientSessionConnectionListener clientConnectionListener) {
        return connectionListeners.addIfAbsent(clientConnectionListener);
    }

    @Override
    public boolean removeClientConnectionListener(IClientSessionConnectionListener clientConnectionListener) {
        return connectionListeners.remove(clientConnectionListener);
    }

    /**
     * Disposes of the session: its client sessions are disposed of, and once they are torn down, on the worker the
     * <code>@OnVSDestroy</code> handlers and the dispose listeners are called, the VirtualSpaces disposed of and the
     * session removed from the active user sessions.
     */
    @Override
    public boolean dispose() {
        boolean wasStarted;
        // disposed is set once, under the lock. Later calls return false.
        synchronized (this) {
            if (disposed)
                return false;
            disposed = true;
            wasStarted = started;
        }
        ArrayList<CompletableFuture<Void>> clientsEnded = new ArrayList<>();
        // Client sessions are disposed of first. Their ended futures complete when they are torn
        // down.
        for (ClientSessionGyro clientSession : clientSessions) {
            clientSession.dispose();
            clientsEnded.add(clientSession.ended);
        }
        // the VirtualSpaces stay while the @OnUIDestroy handlers of the client sessions run
        CompletableFuture<Void> ended = CompletableFuture.allOf(clientsEnded.toArray(new CompletableFuture<?>[0]));
        // A session that was never started has no worker thread, so teardown runs here.
        if (!wasStarted)
            teardown(false);
        else if (Thread.currentThread() == workerThread && ended.isDone())
            teardown(true);
        else
            ended.thenRun(() -> worker.post(() -> teardown(true)));
        return true;
    }

    private void teardown(boolean wasStarted) {
        // Cancelled so that the timer no longer fires dispose for this session.
        if (appTimeout != null)
            appTimeout.cancelTimeout();
        try {
            for (VSHandlers handlers : vsHandlers)
                handlers.fireDestroy();
            for (IAppSessionDisposeListener listener : disposeListeners)
                try {
                    listener.onDispose(this);
                } catch (Throwable t) {
                    ILog.SEVERE(getClass(), "Application session dispose listener failed", listener, t);
                }
            vsHandlers.clear();
            virtualSpaces.dispose();
        } finally {
            // Deregistration and the disposal of the session info and worker run even if a handler
            // or the VirtualSpace disposal throws.
            if (wasStarted) {
                if (server != null) {
                    ActiveUserSessions activeUserSessions = server.getActiveUserSessions();
                    if (activeUserSessions != null)
                        activeUserSessions.remove(this);
                    server.onApplicationSessionStopped(this);
                } else
                    appFactory.onApplicationSessionStopped(this);
            }
            sessionInfo.setPrivateData(STORAGE_NAME, null);
            sessionInfo.dispose();
            // Last, because teardown itself may be running on this worker.
            worker.dispose();
        }
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    /*
     * Session information
     */

    public AppFactory getAppFactory() {
        return appFactory;
    }

    @Override
    public Map<String, Object> getPrivateStorageMap() {
        return privateStorage;
    }

    @Override
    public ITXPCoordinator getTransactionCoordinator() {
        // With a server, the server's coordinator is used. Without one, the session creates its
        // own on first use.
        if (server != null)
            return server.getTXPCoordinator();
        synchronized (this) {
            if (txpCoordinator == null)
                txpCoordinator = new TXPCoordinatorImpl();
            return txpCoordinator;
        }
    }

    @Override
    public Worker getAppWorker() {
        return worker;
    }

    @Override
    public VirtualThreadGroup getAppThreadGroup() {
        return threadGroup;
    }

    @Override
    public ITimerEngine getApplicationTimerEngine() {
        return timerEngine;
    }

    @Override
    public String getAppID() {
        return appFactory.getAppID();
    }

    @Override
    public EnvProps getEnvironment() {
        return environment;
    }

    @Override
    public SessionInfo getAppSessionInfo() {
        return sessionInfo;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public SessionUserIdentifier getSessionUserIdentifier() {
        return userIdentifier;
    }

    @Override
    public String getCustomAppValue(String key) {
        Map<String, String> map = appFactory.getCustomAppMap();
        return map != null ? map.get(key) : null;
    }

    @Override
    public IKStringInfoProvider getAppKStringInfoProvider() {
        return appFactory;
    }

    @Override
    public IKStringInfoProvider getKStringInfoProvider() {
        return kStringInfoProvider;
    }

    @Override
    public String getLanguageCode() {
        return environment.getLanguageCode();
    }

    @Override
    public synchronized PrettyLocaledTexts getPrettyLocaledTexts() {
        if (prettyLocaledTexts == null)
            prettyLocaledTexts = new PrettyLocaledTexts(environment.getLocale().getLocale());
        return prettyLocaledTexts;
    }

    /**
     * The UUID of the signed-in user of the session, the same for all its sessions.
     *
     * @return the UUID, or <code>null</code> if no user is signed in
     */
    @Override
    public String getAuthenticatedUserUUID() {
        if (authentication == null || authentication.user == null)
            return null;
        // A name-based (MD5, version 3) UUID of the UTF-8 user name, so the same user always gets
        // the same UUID.
        return UUID.nameUUIDFromBytes(authentication.user.getUserName().getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    public IUserAuthenticationUI getUserAuthenticationUI() {
        return appFactory.getUserAuthenticationUI();
    }

    @Override
    public IAppHistory getAppHistory() {
        return history;
    }

    @Override
    public ILocationService getLocationService() {
        ClientSessionGyro clientSession = getCurrentClientSession();
        return clientSession != null ? clientSession.getLocationService() : null;
    }

    /*
     * References and virtualized properties
     */

    @Override
    public GProp<?> getVirtualizedPropFromReference(String reference) {
        return virtualSpaces.getVirtualizedPropFromReference(reference);
    }

    @Override
    public GProp<?> getRuntimePropFromReference(String reference) {
        return getRuntimePropFromReference(reference, false);
    }

    /**
     * Returns the property of a reference as the session sees it: the copy of the session for a property of a
     * VirtualSpace, or of the panels of the current client session.
     *
     * @param allowAtomic if a reference to a VirtualSpace or panel that is not found in the session is looked up in
     *            the module projects
     */
    @Override
    public GProp<?> getRuntimePropFromReference(String reference, boolean allowAtomic) {
        // Looked up in the session's VirtualSpaces first, then in the panels of the current client
        // session, then in the module projects.
        GProp<?> prop = getVirtualizedPropFromReference(reference);
        boolean virtualizedReference = virtualSpaces.matchesType(reference);
        if (prop == null) {
            ClientSessionGyro clientSession = getCurrentClientSession();
            if (clientSession != null) {
                prop = clientSession.getVirtualizedPropFromReference(reference);
                virtualizedReference |= clientSession.isVirtualizedReference(reference);
            }
        }
        // A reference of a virtualized type that is not found gives null unless allowAtomic is
        // set, so no original is returned in place of a missing copy.
        if (prop != null || (virtualizedReference && !allowAtomic))
            return prop;
        AppPropCnr appRoot = appFactory.getAppRoot();
        return appRoot.getModulePropFromReference(appRoot, reference);
    }

    /**
     * @return <code>true</code> if the reference is one of a VirtualSpace
     */
    boolean isVirtualizedReference(String reference) {
        return virtualSpaces.matchesType(reference);
    }

    @Override
    public PropCnr getRootFromName(GProp<?> gprop, String name) {
        return appFactory.getModuleProject(name);
    }

    @Override
    public boolean isVirtualized(VirtualSpace space) {
        // A copy counts only if it belongs to this session's container.
        if (space.isPropVirtualized())
            return virtualSpaces.getVirtualContainerFromProp(space) != null;
        return getVirtualizedVirtualSpace(space, true) != null;
    }

    @Override
    public IVSComponent getVirtualizedVSComponent(IVSComponent vsComponent) {
        if (vsComponent == null)
            return null;
        if (vsComponent.isPropVirtualized())
            return vsComponent;
        GProp<?> prop = getVirtualizedPropFromReference(vsComponent.getReferencePropName());
        return prop instanceof IVSComponent ? (IVSComponent)prop : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <VSC extends VSComponent> VSC getVirtualizedVSComponent(VSC vsComponent) {
        IVSComponent result = getVirtualizedVSComponent((IVSComponent)vsComponent);
        // Gives null when the copy is not of the same class as the component given.
        return vsComponent.getClass().isInstance(result) ? (VSC)result : null;
    }

    /**
     * Returns the copy of the session of a VirtualSpace.
     *
     * @param includeSubSpaces if a VirtualSpace inside another one is looked up in the copy of the outer one; if not,
     *            only VirtualSpaces that are copied on their own are found
     */
    @Override
    public VirtualSpace getVirtualizedVirtualSpace(VirtualSpace vs, boolean includeSubSpaces) {
        if (vs == null)
            return null;
        if (vs.isPropVirtualized())
            return vs;
        // Matched by identity with the original.
        for (VirtualizedItem<VirtualSpace> item : virtualSpaces.getVirtualizedItems())
            if (item.originalProperty == vs)
                return item.virtualizedProperty;
        if (!includeSubSpaces)
            return null;
        GProp<?> prop = getVirtualizedPropFromReference(vs.getReferencePropName());
        return prop instanceof VirtualSpace ? (VirtualSpace)prop : null;
    }

    /*
     * Focus
     */

    @Override
    public IFocusEngine getFocusEngine(IFocusComp recipient) {
        return focusEngine;
    }

    @Override
    public IVSComponent getCurrentFocus() {
        return currentFocus;
    }

    @Override
    public String setVirtualizeSupportFocus(IVSComponent recipient) {
        return setVirtualizeSupportFocus(recipient, null);
    }

    /**
     * Moves the focus to the copy of the session of a component.
     *
     * @param returnPath the component, virtualized or not
     * @param verifFlag the property on behalf of which the focus moves, or <code>null</code>
     * @return <code>null</code> if the focus moved, else the reason why not
     */
    @Override
    public String setVirtualizeSupportFocus(IVSComponent returnPath, IGProp<?> verifFlag) {
        IVSComponent target = getVirtualizedVSComponent(returnPath);
        if (target == null)
            return "Component " + (returnPath != null ? returnPath.getReferencePropName() : null) + " is not virtualized in the application session";
        return focusEngine.requestFocus(target, verifFlag, false, null);
    }

    /**
     * The VirtualSpace focus of the session: a move calls the <code>@OnVSFocus</code> handlers of the components that
     * get the focus inside them, adds an entry to the history and shows the matching panel on the client sessions. A UI
     * component on whose behalf the focus moves (e.g. a clicked image or link) is the UI focus of its client session.
     */
    private final class VSFocusEngine extends FocusEngine {
        @Override
        public String requestFocus(IFocusComp component, IGProp<?> focusOnBehalfProp, boolean force, IFocusVetoListener vetoListener) {
            if (!(component instanceof IVSComponent))
                return "Component " + component + " is not a VirtualSpace component";
            IVSComponent target = getVirtualizedVSComponent((IVSComponent)component);
            if (target == null)
                return "Component " + ((IVSComponent)component).getReferencePropName() + " is not virtualized in the application session";
            // A disposed session refuses every move.
            if (disposed)
                return "Application session is disposed";
            // force skips only the disabled check.
            if (!force && target instanceof VSComponent && !((VSComponent)target).isEnabled())
                return "Component " + target.getReferencePropName() + " is disabled";
            IVSComponent previous = currentFocus;
            // Moving to the current focus calls no veto, no handlers and adds no history entry.
            if (previous == target)
                return null;
            if (vetoListener != null) {
                String veto = vetoListener.vetoFocus(previous, target);
                if (veto != null)
                    return veto;
            }
            // The UI focus is taken on every client session before the VirtualSpace focus changes.
            if (focusOnBehalfProp instanceof UIComp)
                for (ClientSessionGyro clientSession : clientSessions)
                    clientSession.takeUIFocus((UIComp)focusOnBehalfProp);
            // The order is focus, then history, then handlers, then clients, so the handlers
            // already see the new current focus.
            currentFocus = target;
            history.add(target);
            for (VSHandlers handlers : vsHandlers)
                handlers.fireFocus(target, previous);
            for (ClientSessionGyro clientSession : clientSessions)
                clientSession.synchronizeCurrentFocusWithVS();
            return null;
        }

        @Override
        public IFocusComp getCurrentFocus() {
            return currentFocus;
        }
    }

    /*
     * UI lock: shown on the client sessions as their busy state
     */

    @Override
    public ILockState requestUILock() {
        return new UILock(this, null);
    }

    @Override
    public synchronized boolean isUILocked() {
        return lockCount > 0;
    }

    @Override
    public boolean lockUI(KString message, ProgressIndicatorDelay delay) {
        // A null delay uses NORMAL.
        return lock(message, delay != null ? delay.delay : ProgressIndicatorDelay.NORMAL.delay, -1);
    }

    @Override
    public boolean lockUI(KString message, int progress) {
        return lock(message, ProgressIndicatorDelay.NORMAL.delay, progress);
    }

    private boolean lock(KString message, int delay, int progress) {
        synchronized (this) {
            if (disposed)
                return false;
            // Every lock raises the count. The latest message, delay and progress replace the
            // earlier ones.
            lockCount++;
            lockMessage = message;
            lockDelay = delay;
            lockProgress = progress;
        }
        // Shown outside the lock, so the client session calls never run while this session's
        // monitor is held.
        showLockState();
        return true;
    }

    @Override
    public boolean unlockUI() {
        // false when the UI was not locked.
        return decrementUILock() >= 0;
    }

    @Override
    public synchronized int getLockCount() {
        return lockCount;
    }

    @Override
    public int incrementUILock() {
        int count;
        synchronized (this) {
            count = ++lockCount;
        }
        // Only the first lock shows the state, and the message, delay and progress are left as
        // they are.
        if (count == 1)
            showLockState();
        return count;
    }

    /**
     * @return the new lock count, -1 if the UI was not locked
     */
    @Override
    public int decrementUILock() {
        int count;
        synchronized (this) {
            if (lockCount == 0)
                return -1;
            count = --lockCount;
            // Reset at zero so that a later incrementUILock shows the defaults.
            if (count == 0) {
                lockMessage = null;
                lockDelay = ProgressIndicatorDelay.NORMAL.delay;
                lockProgress = -1;
            }
        }
        if (count == 0)
            showLockState();
        return count;
    }

    @Override
    public boolean setLockMessage(KString message) {
        return setLockState(message, lockDelay, lockProgress);
    }

    @Override
    public boolean setLockMessage(KString message, int delay) {
        return setLockState(message, delay, lockProgress);
    }

    @Override
    public boolean setLockMessage(KString message, int delay, int progress) {
        return setLockState(message, delay, progress);
    }

    @Override
    public boolean setLockProgress(int progress) {
        return setLockState(lockMessage, lockDelay, progress);
    }

    private boolean setLockState(KString message, int delay, int progress) {
        synchronized (this) {
            // Only a locked UI can have its state changed. Otherwise false is returned.
            if (lockCount == 0)
                return false;
            lockMessage = message;
            lockDelay = delay;
            lockProgress = progress;
        }
        showLockState();
        return true;
    }

    private void showLockState() {
        for (ClientSessionGyro clientSession : clientSessions)
            clientSession.showLockState();
    }

    /**
     * Shows the lock state of the session on a client session.
     *
     * @return <code>true</code> if the session is locked
     */
    boolean showLockState(ClientSessionGyro clientSession) {
        KString message;
        int delay, progress;
        // Copied under the lock, then shown without holding it.
        synchronized (this) {
            if (lockCount == 0)
                return false;
            message = lockMessage;
            delay = lockDelay;
            progress = lockProgress;
        }
        clientSession.setBusy(message, delay, progress);
        return true;
    }

    /*
     * Client side services, given to the client sessions
     */

    @Override
    public void messageBox(IntConsumer onClose, int type, String title, String message, String[] buttons) {
        ClientSessionGyro clientSession = getCurrentClientSession();
        if (clientSession != null) {
            clientSession.messageBox(onClose, type, title, message, buttons);
            return;
        }
        ILog.WARNING(getClass(), "Message box not shown, the application session has no client session", title, message);
        // onClose is still called, with -1, so the caller is not left waiting.
        if (onClose != null)
            onClose.accept(-1);
    }

    @Override
    public void toast(String message, Position position, Direction direction, Type type) {
        for (ClientSessionGyro clientSession : clientSessions)
            clientSession.toast(message, position, direction, type);
    }

    /**
     * Caches an SVG image on all client sessions.
     *
     * @return the identifier of the image in the session
     */
    @Override
    public int cacheSVG(String reference) {
        int id = getSVGID(reference);
        for (ClientSessionGyro clientSession : clientSessions)
            clientSession.cacheSVG(reference);
        return id;
    }

    /**
     * @return the identifier of an SVG image reference in the session, given when first asked for
     */
    synchronized int getSVGID(String reference) {
        Integer id = svgIDs.get(reference);
        if (id == null)
            svgIDs.put(reference, id = svgIDs.size() + 1);
        return id;
    }

    /*
     * Bound classes
     */

    /**
     * @return the component that the start focus provider of the application gives a new client session, or
     *         <code>null</code> if it gives none or the application has none
     */
    IVSComponent getInitialVSFocus(ClientSessionGyro clientSession) {
        // A new provider instance is created on each call.
        IAppSessionFocusProvider provider = AppClasses.get(appFactory).newFocusProvider();
        if (provider == null)
            return null;
        try {
            return provider.getInitialVSFocus(this, clientSession);
        } catch (Throwable t) {
            ILog.SEVERE(getClass(), "Start focus provider " + provider.getClass().getName() + " failed", t);
            return null;
        }
    }

    /**
     * @return the start focus of a client session when the application gives none: its first VirtualSpace, or
     *         <code>null</code> if it has none
     */
    IVSComponent getDefaultVSFocus() {
        VirtualizedItem<VirtualSpace>[] items = virtualSpaces.getVirtualizedItems();
        // The first VirtualSpace in the container's order.
        return items.length > 0 ? items[0].virtualizedProperty : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[appID=" + getAppID() + ",user=" + userIdentifier + ",session=" + sessionInfo.getConnectionIDString().trim()
                + (disposed ? ",disposed" : "") + ']';
    }
}
