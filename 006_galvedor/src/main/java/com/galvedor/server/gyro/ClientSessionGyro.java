package com.galvedor.server.gyro;

import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.NotFoundException;
import com.galvedor.SessionInfo;
import com.galvedor.Size;
import com.galvedor.Worker;
import com.galvedor.device.DeviceParameter;
import com.galvedor.device.flash.IFlashlight;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.geo.BackgroundLocationConfiguration;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.geo.ILocationService;
import com.galvedor.gyro.HistoryRequest;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionDisposeListener;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IClientUploadAPI;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.gyro.IFocusEngineProvider;
import com.galvedor.gyro.IFocusVetoListener;
import com.galvedor.gyro.ILockState;
import com.galvedor.gyro.IScreenOrientationListener;
import com.galvedor.gyro.IScreenSizeListener;
import com.galvedor.gyro.IWindowCloseListener;
import com.galvedor.gyro.ProgressIndicatorDelay;
import com.galvedor.gyro.ScreenOrientation;
import com.galvedor.gyro.WindowOptions;
import com.galvedor.gyro.history.IAppHistoryEntry;
import com.galvedor.jetty.IWSUploaderAcceptor;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GeoLocation;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PropTypeException;
import com.galvedor.prop.StringMapProp;
import com.galvedor.prop.font.FontFile;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.ui.IUIFocusComp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.DeviceProp;
import com.galvedor.prop.ui.device.GSimpleDevice;
import com.galvedor.prop.upload.UploadChannelProps;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSComponentReference;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.IRuntimeReferenceLookup;
import com.galvedor.server.app.IVirtualizedReferenceLookup;
import com.galvedor.server.app.VirtualizedItem;
import com.galvedor.server.app.VirtualsContainer;
import com.galvedor.server.app.prop.AppPropCnr;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.security.ServerSecurityManager;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;
import com.galvedor.text.util.PrettyLocaledTexts;
import com.galvedor.timeout.ITimerEngine;
import com.galvedor.timeout.engine.TimerEngine;
import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

/**
 * The server side of a client session (one connected client) of an application session: it owns the copies of the
 * panels of the application's module projects made for the client, the instances of the application classes bound
 * to them (<code>@UI(ref=...)</code>), the UI focus and the panel shown on top.
 * <p>
 * The state of the client is the container of its panels ({@link #getClientRoot()}), kept in step with the client by
 * the property manager of the session. What the client is asked to do (show a panel, a message box, a toast, its busy
 * state, open a window...) is sent as remote events of that container, and the client answers (a message box closed,
 * the screen resized, its location...) with remote events of it.
 * <p>
 * The work of the session runs on its {@link Worker}, processed by a thread of the session's thread group. When
 * started, once the VirtualSpaces of the application session exist, the focus moves to the start focus. A panel is
 * created when a focus first shows it (its <code>@OnUICreate</code> and <code>@OnUIConnect</code> handlers are
 * called then), and removed when another panel replaces it (<code>@OnUIDestroy</code>).
 */
public class ClientSessionGyro implements IClientSessionGyro, IRuntimeReferenceLookup, IVirtualizedReferenceLookup, IFocusEngineProvider {

    // Remote events sent to the client
    private static final int SHOW_PANEL = 1;
    private static final int BUSY = 2;
    private static final int READY = 3;
    private static final int MESSAGE_BOX = 4;
    private static final int TOAST = 5;
    private static final int OPEN_WINDOW = 6;
    private static final int CLOSE_WINDOW = 7;
    private static final int RESTART = 8;
    private static final int INSTALL_FONT = 9;
    private static final int CACHE_SVG = 10;
    private static final int SAVE_DEVICE_PARAMETERS = 11;
    private static final int STAT = 12;
    private static final int SCREEN_ORIENTATION = 13;
    private static final int LOCATION_REQUEST = 15;
    private static final int BACKGROUND_LOCATION = 16;

    // Remote events of the client
    private static final int MESSAGE_BOX_CLOSED = 101;
    private static final int WINDOW_CLOSED = 102;
    private static final int SCREEN_CHANGED = 103;
    private static final int LOCATION = 104;
    private static final int HISTORY = 105;

    // Client environment values
    private static final String SCREEN_WIDTH = "screenWidth";
    private static final String SCREEN_HEIGHT = "screenHeight";
    private static final String ORIENTATION = "orientation";
    private static final String ORIENTATION_LOCK = "orientationLock";
    private static final String HAS_FLASHLIGHT = "flashlight";
    private static final String DEVICE_PARAMETER_PREFIX = "dp.";

    private final AppSessionGyro appSession;
    private final SessionInfo sessionInfo;
    private final EnvProps environment;
    private final PropMgr propMgr;
    private final Map<String, Object> privateStorage = new ConcurrentHashMap<>();
    private final VirtualThreadGroup threadGroup;
    private final Worker worker;
    private final ITimerEngine timerEngine;
    private final VirtualsContainer<UIPanelBase> panels;
    private final UIFocusEngine focusEngine = new UIFocusEngine();
    private final ClientUploadAPI uploadAPI = new ClientUploadAPI(this);
    private final LocationService locationService = new LocationService();
    private final CopyOnWriteArrayList<UIHandlers> uiHandlers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IClientSessionDisposeListener> disposeListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IScreenSizeListener> screenSizeListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IScreenOrientationListener> screenOrientationListeners = new CopyOnWriteArrayList<>();
    /**
     * These maps and sets are guarded by their own monitors, not by the session's.
     */
    private final HashMap<Integer, IntConsumer> messageBoxes = new HashMap<>();
    private final HashMap<String, IWindowCloseListener> windowListeners = new HashMap<>();
    private final HashMap<String, String> deviceParameters = new HashMap<>();
    private final HashSet<String> installedFonts = new HashSet<>();
    private final HashSet<String> cachedSVGs = new HashSet<>();
    private final IKStringInfoProvider kStringInfoProvider = new IKStringInfoProvider() {
        @Override
        public boolean shouldResolve() {
            return true;
        }

        @Override
        public GProp<?> getResolveReferenceProperty() {
            return appSession.getAppFactory().getAppRoot();
        }

        @Override
        public String getTargetLanguageCode() {
            return getLanguageCode();
        }
    };

    /** Completed once the session is torn down: its @OnUIDestroy handlers have run */
    final CompletableFuture<Void> ended = new CompletableFuture<>();
    /**
     * Volatile so dispose, on any thread, can tell whether it runs on the worker.
     */
    private volatile Thread workerThread;
    private boolean started;
    private volatile boolean disposed;
    private final Object panelLock = new Object();
    private volatile UIPanelBase topmostPanel;
    /**
     * Counts panel changes; showPanelOf compares it to detect a panel shown during a creation.
     */
    private int panelsShown;
    private volatile UIComp currentFocus;
    private PrettyLocaledTexts prettyLocaledTexts;
    private int nextMessageBoxID;
    private int nextPanelAnimation;
    private volatile HistoryRequest historyRequest = HistoryRequest.NONE;
    private boolean busy;
    /**
     * The client lock fields are guarded by this session's monitor.
     */
    private int clientLockCount;
    private KString clientLockMessage;
    private int clientLockDelay = ProgressIndicatorDelay.NORMAL.delay;
    private int clientLockProgress = -1;
    private int screenWidth;
    private int screenHeight;
    private ScreenOrientation screenOrientation;

    /**
     * Returns the client session of the current thread.
     *
     * @return the session, or <code>null</code> if the thread runs for no client session
     */
    public static ClientSessionGyro getSessionInstance() {
        SessionInfo session = SessionInfo.getSessionInfo();
        return session != null ? session.getPrivateData(STORAGE_NAME, ClientSessionGyro.class) : null;
    }

    /**
     * Creates a client session of an application session; {@link #start()} starts it.
     *
     * @param appSession the application session
     * @param sessionInfo the session information of the client connection: the threads of the session run with it
     * @param environment the environment the client gave (language, screen, device pixel ratio, user agent...)
     * @param propMgr the property manager that keeps the client in step with {@link #getClientRoot()}, or
     *            <code>null</code> to use the one of the application
     */
    public ClientSessionGyro(AppSessionGyro appSession, SessionInfo sessionInfo, EnvProps environment, PropMgr propMgr) {
        this.appSession = appSession;
        this.sessionInfo = sessionInfo;
        this.environment = environment;
        AppFactory appFactory = appSession.getAppFactory();
        this.propMgr = propMgr != null ? propMgr : appFactory.getAppRoot().getPropRootPropMgr();

        // The private data lets getSessionInstance and the application session be found from any
        // thread that runs with this session information.
        sessionInfo.setPrivateData(STORAGE_NAME, this);
        sessionInfo.setPrivateData(IAppSessionGyro.STORAGE_NAME, appSession);
        this.threadGroup = new VirtualThreadGroup(ThreadGroupType.CLIENT_SESSION, "Client-" + appFactory.getAppID() + '-' + sessionInfo.getConnectionIDString().trim(),
                sessionInfo, appFactory.getCommonClassLoader());
        this.worker = new Worker(sessionInfo);
        // When the session information already has a worker, that worker keeps its place; this one
        // is still the one the session thread processes.
        if (sessionInfo.getWorker() == null)
            sessionInfo.setWorker(worker);
        // Timeouts registered without an executor fire on this session's worker.
        this.timerEngine = (timeout, executor, listener) -> TimerEngine.getSystemInstance().registerTimeout(timeout, executor != null ? executor : worker::post, listener);
        this.panels = new VirtualsContainer<>("panel", Atom.get("client"), UIPanelBase.class, this.propMgr, this, this, false);
        this.panels.getContainer().addPropListener(new EventListener() {
            @Override
            public void onEvent(GEvent event) {
                // Only events the client induced on the panel container are handled. Events queued
                // by send are not remote-induced, and events of nested properties have another
                // source.
                if (event instanceof RemoteEvent && event.isRemoteInduced() && event.getSource() == panels.getContainer())
                    onClientEvent((RemoteEvent)event);
            }
        });

        // The upload channel of the session, in its environment: the client gets both with its root
        UploadChannelProps uploadChannel = new UploadChannelProps(UploadChannelProps.ATOM);
        uploadChannel.setHandler(uploadAPI);
        try {
            environment.addProp(uploadChannel);
            panels.getContainer().addProp(environment);
        } catch (PropException e) {
            ILog.SEVERE(getClass(), "Failed adding the upload channel to the client environment", e);
        }

        Map<String, String> clientEnv = getClientEnvironment();
        // A missing or malformed size becomes 0, which getDeviceDistance treats as an unknown
        // screen.
        this.screenWidth = parseInt(clientEnv.get(SCREEN_WIDTH));
        this.screenHeight = parseInt(clientEnv.get(SCREEN_HEIGHT));
        this.screenOrientation = parseOrientation(clientEnv.get(ORIENTATION));
        for (Map.Entry<String, String> entry : clientEnv.entrySet())
            if (entry.getKey().startsWith(DEVICE_PARAMETER_PREFIX))
                deviceParameters.put(entry.getKey().substring(DEVICE_PARAMETER_PREFIX.length()), entry.getValue());
    }

    private Map<String, String> getClientEnvironment() {
        StringMapProp env = environment.getClientEnv();
        Map<String, String> map = env != null ? env.getPropValue() : null;
        return map != null ? map : Map.of();
    }

    private static int parseInt(String value) {
        try {
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static ScreenOrientation parseOrientation(String value) {
        if (value != null)
            for (ScreenOrientation orientation : ScreenOrientation.values())
                if (orientation.name().equalsIgnoreCase(value.trim().replace('-', '_')))
                    return orientation;
        return null;
    }

    /**
     * Starts the session: starts its worker thread and, once the VirtualSpaces of the application session exist, on
     * the worker, moves the focus to the start focus, which shows its panel.
     */
    public void start() {
        synchronized (this) {
            // A session starts once. A disposed one cannot start, because its teardown may already
            // have run.
            if (started || disposed)
                throw new IllegalStateException("Client session is " + (disposed ? "disposed" : "already started"));
            started = true;
        }
        workerThread = threadGroup.startThread(worker::process, "ClientWorker-" + appSession.getAppID());
        // The start runs on the worker only once the VirtualSpaces exist. The session may have
        // been disposed meanwhile, which startSession checks.
        appSession.afterVirtualSpacesCreated(() -> worker.post(this::startSession));
    }

    /**
     * @return the root of the state of the client: the container of its panels
     */
    public PropCnr getClientRoot() {
        return panels.getContainer();
    }

    /**
     * Joins the session to its application session and moves the focus to the start focus, which shows its panel.
     */
    private void startSession() {
        if (disposed)
            return;
        appSession.addClientSession(this);
        showLockState();
        IVSComponent initialFocus = appSession.getInitialVSFocus(this);
        if (initialFocus == null)
            initialFocus = appSession.getDefaultVSFocus();
        // The start focus is forced. When the application gives no focus, there is no request and
        // no warning, and the current focus of the application session is shown.
        String reason = initialFocus != null ? appSession.getFocusEngine(initialFocus).requestFocus(initialFocus, null, true, null) : null;
        if (reason != null)
            ILog.WARNING(getClass(), "Start focus " + initialFocus.getReferencePropName() + " not taken: " + reason);
        synchronizeCurrentFocusWithVS();
    }

    /**
     * Creates the copy of a panel of the module projects for this session, binds the application classes to it and
     * to the panels inside it, and calls their <code>@OnUICreate</code> and <code>@OnUIConnect</code> handlers.
     *
     * @return the copy, or <code>null</code> if it could not be created
     */
    private UIPanelBase createPanel(UIPanelBase original) {
        UIPanelBase copy;
        try {
            copy = AppSessionGyro.virtualize(original, appSession, this);
            panels.addVirtualInstance(appSession, this, null, copy, original);
        } catch (PropException | RuntimeException e) {
            ILog.SEVERE(getClass(), "Failed creating panel " + original.getReferencePropName() + " for the client session", e);
            return null;
        }
        AppFactory appFactory = appSession.getAppFactory();
        AppClasses classes = AppClasses.get(appFactory);
        ArrayList<UIPanelBase> all = new ArrayList<>();
        all.add(copy);
        all.addAll(List.of(copy.getAllProps(UIPanelBase.class)));
        ArrayList<UIHandlers> bound = new ArrayList<>();
        for (UIPanelBase panel : all) {
            // The outer copy uses the original it was made from. Inner panels find theirs in the
            // module projects by the reference the copy kept.
            GProp<?> panelOriginal = panel == copy ? original
                    : appFactory.getAppRoot().getModulePropFromReference(appFactory.getAppRoot(), panel.getReferencePropName());
            List<AppClasses.HandlerClass> handlerClasses = panelOriginal != null ? classes.getClasses(panelOriginal) : List.of();
            if (!handlerClasses.isEmpty())
                bound.add(new UIHandlers(panel, handlerClasses));
        }
        // The handlers are registered before any of them runs, so a panel removed or a session
        // disposed from inside a handler still gets its destroy calls. Every @OnUICreate of the
        // panel and its inner panels runs before any @OnUIConnect.
        uiHandlers.addAll(bound);
        for (UIHandlers handlers : bound)
            handlers.fireCreate();
        for (UIHandlers handlers : bound)
            handlers.fireConnect();
        return copy;
    }

    /**
     * Removes the copy of a panel: the <code>@OnUIDestroy</code> handlers of it and of the panels inside it are called,
     * and it is disposed of.
     */
    private void removePanel(UIPanelBase copy) {
        UIComp focus = currentFocus;
        // The UI focus must not point into a removed panel. When it does, it is cleared here, and
        // synchronizeCurrentFocusWithVS or the next focus request sets it again.
        if (focus != null && (focus == copy || focus.isPropChildOf(copy)))
            currentFocus = null;
        // The copy-on-write iterator works on a snapshot, so removing while iterating is allowed.
        // Each entry is removed before its handlers run, so a later teardown does not fire
        // @OnUIDestroy for it a second time.
        for (UIHandlers handlers : uiHandlers)
            if (handlers.isOf(copy)) {
                uiHandlers.remove(handlers);
                handlers.fireDestroy();
            }
        panels.getContainer().removeProp2(copy);
    }

    /**
     * @return the copy of a panel of the module projects in this session, or <code>null</code> if it has none
     */
    private UIPanelBase getPanelCopy(UIPanelBase original) {
        for (VirtualizedItem<UIPanelBase> item : panels.getVirtualizedItems())
            if (item.originalProperty == original)
                return item.virtualizedProperty;
        return null;
    }

    /*
     * Remote events
     */

    private void send(int id, PropCnr parameters) {
        // After dispose, events are dropped instead of queued.
        if (!disposed)
            propMgr.queueEvent(new RemoteEvent(panels.getContainer(), id, parameters));
    }

    private static PropCnr parameters() {
        return new PropCnr(Atom.EVENT);
    }

    private void onClientEvent(RemoteEvent event) {
        PropCnr parameters = event.getParameters();
        if (parameters == null)
            parameters = parameters();
        switch (event.getLocalID()) {
        case MESSAGE_BOX_CLOSED: {
            IntConsumer onClose;
            synchronized (messageBoxes) {
                // Ids start at 1, so a reply without an id (-1) matches nothing. A box opened
                // without a callback was never registered, so its close is ignored. Each id is
                // answered at most once.
                onClose = messageBoxes.remove(parameters.getInt("id", -1));
            }
            if (onClose != null)
                onClose.accept(parameters.getInt("index", -1));
            break;
        }
        case WINDOW_CLOSED: {
            IWindowCloseListener listener;
            synchronized (windowListeners) {
                // Listeners are keyed by window name, so a new window of the same name replaces
                // the listener. The client reports a missing name as "".
                listener = windowListeners.remove(parameters.getString("name", ""));
            }
            if (listener != null)
                listener.onWindowClose(parameters.getBool("closed", true));
            break;
        }
        case SCREEN_CHANGED:
            // A missing size keeps the current one. A missing or unknown orientation keeps the
            // current orientation.
            onScreenChanged(parameters.getInt(SCREEN_WIDTH, screenWidth), parameters.getInt(SCREEN_HEIGHT, screenHeight),
                    parseOrientation(parameters.getString(ORIENTATION, null)));
            break;
        case LOCATION:
            locationService.onLocation(parameters);
            break;
        case HISTORY:
            onHistory(parameters.getBool("back", true) ? HistoryRequest.BACK : HistoryRequest.FORWARD);
            break;
        default:
            ILog.WARNING(getClass(), "Unknown remote event of the client", event);
            break;
        }
    }

    private void onScreenChanged(int width, int height, ScreenOrientation orientation) {
        boolean sizeChanged, orientationChanged;
        synchronized (this) {
            // Changes are worked out under the lock, and listeners are called outside it, so a
            // listener may call back into the session.
            sizeChanged = width != screenWidth || height != screenHeight;
            orientationChanged = orientation != null && orientation != screenOrientation;
            screenWidth = width;
            screenHeight = height;
            if (orientation != null)
                screenOrientation = orientation;
        }
        if (sizeChanged)
            for (IScreenSizeListener listener : screenSizeListeners)
                listener.onScreenSizeChanged(this, new Size(width, height));
        if (orientationChanged)
            for (IScreenOrientationListener listener : screenOrientationListeners)
                listener.onScreenOrientationChanged(this, orientation);
        // The panel choice depends on screen size and orientation, so it is made again after
        // either changes.
        if (sizeChanged || orientationChanged)
            synchronizeCurrentFocusWithVS();
    }

    /**
     * Moves the VirtualSpace focus back or forward in the history, as the client asks.
     */
    private void onHistory(HistoryRequest request) {
        // Back moves the history by -1 and forward by +1. Nothing happens at either end, or when
        // the entry has no focus.
        IAppHistoryEntry entry = ((AppHistory)appSession.getAppHistory()).move(request == HistoryRequest.BACK ? -1 : 1);
        if (entry == null || entry.getFocus() == null)
            return;
        // While the request runs, getHistoryRequest tells focus handlers that it comes from
        // history. The finally block resets it even if the request throws.
        historyRequest = request;
        try {
            String reason = appSession.getFocusEngine(entry.getFocus()).requestFocus(entry.getFocus(), null, false, null);
            if (reason != null)
                ILog.WARNING(getClass(), "History " + request + " to " + entry.getFocus().getReferencePropName() + " failed: " + reason);
        } finally {
            historyRequest = HistoryRequest.NONE;
        }
    }

    /*
     * Listeners and disposal
     */

    @Override
    public boolean addDisposeListener(IClientSessionDisposeListener listener) {
        return disposeListeners.addIfAbsent(listener);
    }

    @Override
    public boolean removeDisposeListener(IClientSessionDisposeListener listener) {
        return disposeListeners.remove(listener);
    }

    /**
     * Disposes of the session: on the worker, the <code>@OnUIDestroy</code> handlers and the dispose listeners are
     * called, the panels disposed of and the session removed from its application session.
     */
    @Override
    public boolean dispose() {
        boolean wasStarted;
        // The flag is set under the same lock as start, so only the first call returns true, and a
        // session disposed first can no longer be started.
        synchronized (this) {
            if (disposed)
                return false;
            disposed = true;
            wasStarted = started;
        }
        // On the worker thread, or before start when no worker thread exists, the teardown runs at
        // once. From any other thread it is queued, so it runs in order with the session's other
        // work.
        if (wasStarted && Thread.currentThread() != workerThread)
            worker.post(this::teardown);
        else
            teardown();
        return true;
    }

    private void teardown() {
        // If a destroy handler throws, the rest of this block is skipped. The finally part still
        // removes the session, clears the private data, stops the worker and completes ended.
        try {
            for (UIHandlers handlers : uiHandlers)
                handlers.fireDestroy();
            for (IClientSessionDisposeListener listener : disposeListeners)
                try {
                    listener.onDispose(this);
                } catch (Throwable t) {
                    ILog.SEVERE(getClass(), "Client session dispose listener failed", listener, t);
                }
            uiHandlers.clear();
            uploadAPI.dispose();
            panels.dispose();
        } finally {
            appSession.removeClientSession(this);
            sessionInfo.setPrivateData(STORAGE_NAME, null);
            sessionInfo.setPrivateData(IAppSessionGyro.STORAGE_NAME, null);
            worker.dispose();
            ended.complete(null);
        }
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    /*
     * Session information
     */

    @Override
    public IAppSessionGyro getAppSessionGyro() {
        return appSession;
    }

    @Override
    public AppFactory getAppFactory() {
        return appSession.getAppFactory();
    }

    @Override
    public SessionInfo getClientSessionInfo() {
        return sessionInfo;
    }

    @Override
    public Map<String, Object> getPrivateStorageMap() {
        return privateStorage;
    }

    @Override
    public ITimerEngine getClientTimerEngine() {
        return timerEngine;
    }

    @Override
    public Worker getClientWorker() {
        return worker;
    }

    @Override
    public IKStringInfoProvider getKStringInfoProvider() {
        return kStringInfoProvider;
    }

    @Override
    public EnvProps getEnvironment() {
        return environment;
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
     * Sets the locale of the client (its language), in the client environment.
     *
     * @return the previous locale
     */
    @Override
    public LocaleInfo setLocale(LocaleInfo localeInfo) {
        LocaleInfo previous = environment.getLocale();
        StringMapProp clientEnv = environment.getClientEnv();
        try {
            // The language is changed through "lang" in the client environment. On failure the
            // previous locale is returned and nothing else changes.
            clientEnv.put("lang", localeInfo.getLocale().toLanguageTag());
        } catch (PropException e) {
            ILog.SEVERE(getClass(), "Failed setting the locale " + localeInfo, e);
            return previous;
        }
        synchronized (this) {
            // Cleared so the next getPrettyLocaledTexts builds the texts for the new locale.
            prettyLocaledTexts = null;
        }
        return previous;
    }

    @Override
    public IClientUploadAPI getFileUploadAPI() {
        return uploadAPI;
    }

    /**
     * @return the open upload reservation of the session that a post to the upload context is for, null if none
     */
    public IWSUploaderAcceptor getUploadAcceptor(HttpServletRequest req) {
        return uploadAPI.getUploadAcceptor(req);
    }

    @Override
    public ILocationService getLocationService() {
        return locationService;
    }

    /**
     * @throws NotFoundException if the client device has no flashlight
     */
    @Override
    public IFlashlight getFlashlight() throws NotFoundException {
        // A flashlight exists only when the client environment sets "flashlight" to "true".
        if (!"true".equals(getClientEnvironment().get(HAS_FLASHLIGHT)))
            throw new NotFoundException("The client device has no flashlight");
        return new IFlashlight() {
        };
    }

    /*
     * Panels and references
     */

    @Override
    public UIPanelBase getTopmostPanel() {
        return topmostPanel;
    }

    @Override
    public UIPanelBase[] getVirtualizedPanels() {
        VirtualizedItem<UIPanelBase>[] items = panels.getVirtualizedItems();
        UIPanelBase[] result = new UIPanelBase[items.length];
        for (int i = 0; i < items.length; i++)
            result[i] = items[i].virtualizedProperty;
        return result;
    }

    /**
     * @return the panels of the session bound to the VirtualSpace (or to its copy)
     */
    @Override
    public UIPanelBase[] getMatchingPanels(VirtualSpace vs) {
        ArrayList<UIPanelBase> result = new ArrayList<>();
        if (vs != null)
            for (UIPanelBase panel : getVirtualizedPanels()) {
                VirtualSpace panelVS = panel.getVirtualSpace();
                // Non-virtualized VirtualSpaces are compared, so a panel bound to a copy matches
                // its VirtualSpace.
                if (panelVS != null && panelVS.getNonVirtualized() == vs.getNonVirtualized())
                    result.add(panel);
            }
        return result.toArray(new UIPanelBase[result.size()]);
    }

    @Override
    public GProp<?> getVirtualizedPropFromReference(String vsReference) {
        return panels.getVirtualizedPropFromReference(vsReference);
    }

    /**
     * @return <code>true</code> if the reference is one of a panel
     */
    boolean isVirtualizedReference(String reference) {
        return panels.matchesType(reference);
    }

    @Override
    public GProp<?> getRuntimePropFromReference(String reference, boolean isDataObjectCheck) {
        GProp<?> prop = getVirtualizedPropFromReference(reference);
        if (prop == null)
            prop = appSession.getVirtualizedPropFromReference(reference);
        // If a reference of a virtualized type (a panel here, or a VirtualSpace of the application
        // session) has no copy, null is returned, unless a data object check asks for the module
        // original.
        if (prop != null || (!isDataObjectCheck && (panels.matchesType(reference) || appSession.isVirtualizedReference(reference))))
            return prop;
        AppPropCnr appRoot = appSession.getAppFactory().getAppRoot();
        return appRoot.getModulePropFromReference(appRoot, reference);
    }

    @Override
    public PropCnr getRootFromName(GProp<?> prop, String name) {
        return appSession.getRootFromName(prop, name);
    }

    /**
     * Returns the reference by which the client knows a context menu: the menu's reference, preceded by the application
     * ID when it must be unique among applications.
     */
    @Override
    public String getClientContextMenuReference(UIContextMenu clientContextMenu, boolean appUnique) {
        String reference = clientContextMenu.getReferencePropName();
        // For example, application "a" and menu reference "m/p" give "a/m/p".
        return appUnique ? appSession.getAppID() + '/' + reference : reference;
    }

    /*
     * Focus
     */

    @Override
    public IFocusEngine getFocusEngine(IFocusComp requestor) {
        // VirtualSpace components use the application session's engine; all others use the UI
        // focus engine of this session.
        return requestor instanceof IVSComponent ? appSession.getFocusEngine(requestor) : focusEngine;
    }

    @Override
    public IFocusEngine getUIFocusEngine() {
        return focusEngine;
    }

    @Override
    public UIComp getCurrentFocus() {
        return currentFocus;
    }

    /**
     * Shows the panel of the VirtualSpace focus of the application session (see {@link #choosePanel}), created if it
     * is not, and gives the UI focus to the component bound to the focused field.
     *
     * @return <code>true</code> if a panel matches the focus
     */
    @Override
    public boolean synchronizeCurrentFocusWithVS() {
        IVSComponent focus = appSession.getCurrentFocus();
        if (focus == null || disposed)
            return false;
        UIPanelBase original = choosePanel(focus);
        UIPanelBase panel = original != null ? showPanelOf(original) : null;
        if (panel == null)
            return false;
        UIComp focused = currentFocus;
        // A UI focus is kept if it is still inside the shown panel and bound to the focused field.
        // Otherwise the first focusable component bound to that field, in property order, takes
        // it. If none exists, the focus stays as it was, and the method still returns true.
        if (focused == null || !focused.isPropChildOf(panel) || focused.getVSField() != focus)
            for (UIComp comp : panel.getAllProps(UIComp.class))
                if (comp instanceof IUIFocusComp && comp.getVSField() == focus) {
                    currentFocus = comp;
                    break;
                }
        return true;
    }

    /**
     * Chooses the panel of the module projects that shows a focus, among those bound to the VirtualSpace of the
     * focus:
     * <ol>
     * <li>the component the panel shows (its <code>$focus</code>, a reference relative to its VirtualSpace; the
     * VirtualSpace when it has none) holds the focus, the innermost one wins;</li>
     * <li>the device it is made for (its <code>$device</code>) fits the client's screen best, see
     * {@link #getDeviceDistance};</li>
     * <li>the first one in file order.</li>
     * </ol>
     * When no panel of the VirtualSpace shows a component holding the focus, its first one is chosen.
     *
     * @return the panel, or <code>null</code> if none is bound to the VirtualSpace of the focus
     */
    private UIPanelBase choosePanel(IVSComponent focus) {
        List<UIPanelBase> originals = getModulePanels();
        String focusReference = focus.getReferencePropName();
        VirtualSpace vs = focus.getVirtualSpace();
        if (vs != null) {
            ArrayList<UIPanelBase> bound = new ArrayList<>();
            ArrayList<UIPanelBase> holding = new ArrayList<>();
            int innermost = -1;
            for (UIPanelBase original : originals) {
                VirtualSpace panelVS = original.getVirtualSpace();
                if (panelVS == null || panelVS.getNonVirtualized() != vs.getNonVirtualized())
                    continue;
                bound.add(original);
                VSComponentReference shownReference = original.getProp(Atom.FOCUS, VSComponentReference.class);
                VSComponent shownComponent = shownReference != null ? shownReference.getVSTarget() : null;
                // A panel with no $focus shows its VirtualSpace. One whose $focus does not resolve
                // shows nothing, and it is only a fallback through the bound list.
                String shown = shownReference == null ? panelVS.getReferencePropName() : shownComponent != null ? shownComponent.getReferencePropName() : null;
                // By precedence this reads: skip if nothing is shown, or the shown reference is
                // neither the focus nor a path prefix of it, or it is shorter than the best match
                // so far. The '/' keeps "vs/a" from matching a focus "vs/ab". For example, with
                // the focus "vs/a/b", a panel showing "vs/a" (length 4) beats one showing "vs"
                // (length 2).
                if (shown == null || !focusReference.equals(shown) && !focusReference.startsWith(shown + '/') || shown.length() < innermost)
                    continue;
                // Only a strictly longer match drops the earlier candidates; equal lengths are
                // kept together and left to chooseDevice. Since innermost starts at -1, the first
                // match always passes.
                if (shown.length() > innermost)
                    holding.clear();
                innermost = shown.length();
                holding.add(original);
            }
            if (holding.isEmpty())
                return bound.isEmpty() ? null : bound.get(0);
            return chooseDevice(holding);
        }
        return null;
    }

    /**
     * @return the first panel whose device fits the client's screen best
     */
    private UIPanelBase chooseDevice(List<UIPanelBase> candidates) {
        int width, height;
        boolean portrait;
        synchronized (this) {
            width = screenWidth;
            height = screenHeight;
            // Without a known orientation a square screen counts as landscape, because height must
            // be strictly greater.
            portrait = screenOrientation != null ? screenOrientation.name().startsWith("portrait") : height > width;
        }
        int maxWidth = 0, maxHeight = 0;
        for (UIPanelBase panel : candidates) {
            GSimpleDevice device = getDevice(panel);
            // The maxima count only non-browser devices of the screen's orientation or of none,
            // the same ones that score small distances below. When there are none, both stay 0,
            // and any known screen beats them.
            if (device != null && !device.isBrowser() && (device.isPortrait() == portrait || !device.isLandscape() && !device.isPortrait())) {
                maxWidth = Math.max(maxWidth, device.getWidth());
                maxHeight = Math.max(maxHeight, device.getHeight());
            }
        }
        UIPanelBase best = null;
        long bestDistance = Long.MAX_VALUE;
        for (UIPanelBase panel : candidates) {
            long distance = getDeviceDistance(getDevice(panel), width, height, portrait, maxWidth, maxHeight);
            // The strict comparison keeps the first candidate in file order on a tie.
            if (distance < bestDistance) {
                best = panel;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static GSimpleDevice getDevice(UIPanelBase panel) {
        DeviceProp device = panel.getProp(Atom.DEVICE, DeviceProp.class);
        return device != null ? device.getPropValue() : null;
    }

    /**
     * Tells how well a panel made for a device fits the client's screen, smaller is better. A panel made for no
     * device or for the browser fits a screen that is not known or larger than every device (in its orientation)
     * of the other panels; one made for a device fits a screen of its orientation by the difference of their sizes,
     * and a screen of the other orientation worst.
     *
     * @param maxWidth the width of the widest device of the panels in the screen's orientation
     * @param maxHeight the height of the highest of them
     */
    private static long getDeviceDistance(GSimpleDevice device, int width, int height, boolean portrait, int maxWidth, int maxHeight) {
        // Distances are kept in bands. A device panel in the screen's orientation (or with none)
        // scores the sum of its width and height differences, far below 2^40. A browser or
        // device-less panel scores 0 or 2^40. A device panel in the other orientation scores at
        // least 2^41, so it loses to either. For example, a 360x640 device on a 375x667 screen
        // scores 15 + 27 = 42.
        final long unfit = 1L << 40;
        if (device == null || device.isBrowser())
            return width <= 0 || height <= 0 || width > maxWidth && height > maxHeight ? 0 : unfit;
        long distance = Math.abs(device.getWidth() - width) + Math.abs(device.getHeight() - height);
        return device.isPortrait() == portrait || !device.isLandscape() && !device.isPortrait() ? distance : 2 * unfit + distance;
    }

    /**
     * @return the outermost panels of the module projects of the application, in file order
     */
    private List<UIPanelBase> getModulePanels() {
        ArrayList<UIPanelBase> result = new ArrayList<>();
        for (ModuleProjectPropCnr project : appSession.getAppFactory().getModuleProjects())
            for (UIPanelBase original : project.getAllProps(UIPanelBase.class))
                if (AppSessionGyro.isOutermost(original, UIPanelBase.class) && panels.matchesType(original.getReferencePropName()))
                    result.add(original);
        return result;
    }

    /**
     * Shows a panel of the module projects, created first if this session has no copy of it.
     *
     * @return the copy shown, or <code>null</code> if it could not be created or a handler of its creation showed
     *         another panel (it is removed then)
     */
    private UIPanelBase showPanelOf(UIPanelBase original) {
        synchronized (panelLock) {
            UIPanelBase copy = getPanelCopy(original);
            if (copy == null) {
                // The shown count is taken before the creation, so a panel shown by an @OnUICreate
                // or @OnUIConnect handler can be detected afterwards.
                int shown = panelsShown;
                copy = createPanel(original);
                if (copy == null)
                    return null;
                // A handler run by the creation showed some other panel, since the shown count
                // moved while this copy is not on top; the copy is removed and null tells the
                // caller the focus has been taken elsewhere.
                if (shown != panelsShown && topmostPanel != copy) {
                    removePanel(copy);
                    return null;
                }
            }
            showPanel(copy);
            return copy;
        }
    }

    /**
     * Shows a copy of a panel on the client; the panel it replaces is removed.
     */
    private void showPanel(UIPanelBase panel) {
        UIPanelBase previous;
        int animation;
        // The lock order is panelLock, then this. Code holding this must never wait for panelLock,
        // or it could deadlock with this method.
        synchronized (panelLock) {
            synchronized (this) {
                // Showing the panel already on top sends nothing and leaves the pending animation
                // for the next change.
                if (topmostPanel == panel)
                    return;
                previous = topmostPanel;
                topmostPanel = panel;
                panelsShown++;
                animation = nextPanelAnimation;
                // An animation set with setNextPanelAnimation applies to one panel change only.
                nextPanelAnimation = 0;
            }
            PropCnr parameters = parameters();
            parameters.setInt("cid", panel.getComponentID());
            parameters.setInt("animation", animation);
            send(SHOW_PANEL, parameters);
            // The old copy is removed only after SHOW_PANEL is queued, so the client is told about
            // the new panel before the old one leaves the container.
            if (previous != null)
                removePanel(previous);
        }
    }

    /**
     * Makes a component of a panel of this session the UI focus, as the VirtualSpace focus moves on its behalf.
     */
    void takeUIFocus(UIComp comp) {
        // Components outside this session's panel copies are ignored.
        if (panels.getVirtualContainerFromProp(comp) != null)
            currentFocus = comp;
    }

    /**
     * Gives the UI focus to a component while the VirtualSpace focus moves to a property on its behalf (e.g. the
     * action that the component triggers).
     */
    @Override
    public void setPseudoActionFocusToVS(IUIFocusComp tpFocus, IGProp<?> vsProp) {
        // The UI focus is taken even if the VirtualSpace request that follows is refused.
        if (tpFocus instanceof UIComp)
            currentFocus = (UIComp)tpFocus;
        if (vsProp instanceof IVSComponent) {
            String reason = appSession.getFocusEngine((IVSComponent)vsProp).requestFocus((IVSComponent)vsProp, tpFocus instanceof IGProp ? (IGProp<?>)tpFocus : null,
                    true, null);
            if (reason != null)
                ILog.FINE(getClass(), "Pseudo action focus to " + vsProp.getReferencePropName() + " not taken: " + reason);
        }
    }

    /**
     * The UI focus of the client session: a component of its panels; a component bound to a field moves the
     * VirtualSpace focus to the field, unless the focus moves on behalf of a property.
     */
    private final class UIFocusEngine extends FocusEngine {
        @Override
        public String requestFocus(IFocusComp component, IGProp<?> focusOnBehalfProp, boolean force, IFocusVetoListener vetoListener) {
            if (!(component instanceof UIComp))
                return "Component " + component + " is not a UI component";
            UIComp comp = (UIComp)component;
            // By precedence: reject a component outside every panel copy of this session, or one
            // neither virtualized nor inside a panel.
            if (panels.getVirtualContainerFromProp(comp) == null || !comp.isPropVirtualized() && comp.getUIPanel() == null)
                return "Component " + comp.getReferencePropName() + " is not in a panel of the client session";
            if (disposed)
                return "Client session is disposed";
            if (!force && !comp.isVisible())
                return "Component " + comp.getReferencePropName() + " is not visible";
            UIComp previous = currentFocus;
            // Focusing the focused component again succeeds without asking the veto listener or
            // showing its panel.
            if (previous == comp)
                return null;
            if (vetoListener != null) {
                String veto = vetoListener.vetoFocus(previous instanceof IFocusComp ? (IFocusComp)previous : null, component);
                if (veto != null)
                    return veto;
            }
            // The focus is set before showPanel, so the removal of the previous panel, which
            // clears only a focus inside it, keeps this one.
            currentFocus = comp;
            VirtualizedItem<UIPanelBase> item = panels.getVirtualContainerFromProp(comp);
            if (item != null)
                showPanel(item.virtualizedProperty);
            // A request made on behalf of a property leaves the VirtualSpace focus alone.
            // Otherwise the field's engine is asked, with this component as the on-behalf
            // property.
            if (focusOnBehalfProp == null && comp.getVSField() != null) {
                String reason = appSession.getFocusEngine(comp.getVSField()).requestFocus(comp.getVSField(), comp, force, null);
                if (reason != null)
                    ILog.FINE(getClass(), "VirtualSpace focus not moved with the UI focus: " + reason);
            }
            return null;
        }

        @Override
        public IFocusComp getCurrentFocus() {
            UIComp focus = currentFocus;
            return focus instanceof IFocusComp ? (IFocusComp)focus : null;
        }
    }

    @Override
    public synchronized int getNextPanelAnimation() {
        return nextPanelAnimation;
    }

    /**
     * @return the previous value
     */
    @Override
    public synchronized int setNextPanelAnimation(int newAnimation) {
        int previous = nextPanelAnimation;
        nextPanelAnimation = newAnimation;
        return previous;
    }

    @Override
    public HistoryRequest getHistoryRequest() {
        return historyRequest;
    }

    @Override
    public IAppHistoryEntry addHistoryEntry() {
        return ((AppHistory)appSession.getAppHistory()).add(appSession.getCurrentFocus());
    }

    /*
     * Busy state and locks
     */

    @Override
    public ILockState requestUILock() {
        return new UILock(appSession, this);
    }

    @Override
    public void setBusy(KString busyMessage, int initialDelay, int progress) {
        synchronized (this) {
            busy = true;
        }
        PropCnr parameters = parameters();
        parameters.setString("message", busyMessage != null ? busyMessage.getPLAINString(kStringInfoProvider) : "");
        parameters.setInt("delay", initialDelay);
        parameters.setInt("progress", progress);
        send(BUSY, parameters);
    }

    @Override
    public void setReady() {
        synchronized (this) {
            // READY is sent only after a BUSY, once.
            if (!busy)
                return;
            busy = false;
        }
        send(READY, null);
    }

    /**
     * Sets the client ready and then runs a behaviour on the worker of the session.
     *
     * @return <code>true</code> if the client was busy
     */
    @Override
    public boolean setReady(Runnable behaviour) {
        boolean wasBusy;
        synchronized (this) {
            wasBusy = busy;
        }
        setReady();
        // The behaviour is only queued, so it runs after the current work on the worker.
        if (behaviour != null)
            worker.post(behaviour);
        return wasBusy;
    }

    /**
     * Shows the lock state: the lock of the application session, else the lock of this client, else ready.
     */
    void showLockState() {
        // A lock of the application session takes precedence over this client's own lock.
        if (appSession.showLockState(this))
            return;
        KString message;
        int delay, progress;
        synchronized (this) {
            // -2 marks "no client lock", which means ready. It is distinct from progress -1, which
            // shows no progress.
            if (clientLockCount == 0) {
                message = null;
                delay = progress = -2;
            } else {
                message = clientLockMessage;
                delay = clientLockDelay;
                progress = clientLockProgress;
            }
        }
        if (delay == -2)
            setReady();
        else
            setBusy(message, delay, progress);
    }

    @Override
    public void enterClientLock(boolean userSelected) {
        synchronized (this) {
            // Locks nest. Only the first entry picks the delay (immediate when the user chose the
            // action) and updates the client.
            if (clientLockCount++ > 0)
                return;
            clientLockDelay = userSelected ? ProgressIndicatorDelay.IMMEDIATE.delay : ProgressIndicatorDelay.NORMAL.delay;
        }
        showLockState();
    }

    @Override
    public void exitClientLock() {
        synchronized (this) {
            // An exit without a lock is ignored. Only the last exit resets the message, delay and
            // progress to their defaults.
            if (clientLockCount == 0 || --clientLockCount > 0)
                return;
            clientLockMessage = null;
            clientLockDelay = ProgressIndicatorDelay.NORMAL.delay;
            clientLockProgress = -1;
        }
        showLockState();
    }

    /**
     * Sets the message of the lock of this client; a negative delay keeps the delay, a negative progress shows none.
     *
     * @return <code>false</code> if the client is not locked
     */
    boolean setClientLockState(KString message, int delay, int progress) {
        synchronized (this) {
            if (clientLockCount == 0)
                return false;
            clientLockMessage = message;
            // A negative delay keeps the current one; the progress is always replaced.
            if (delay >= 0)
                clientLockDelay = delay;
            clientLockProgress = progress;
        }
        showLockState();
        return true;
    }

    boolean setClientLockProgress(int progress) {
        synchronized (this) {
            if (clientLockCount == 0)
                return false;
            clientLockProgress = progress;
        }
        showLockState();
        return true;
    }

    /*
     * Client side services
     */

    /**
     * Shows a message box on the client; the button the user closes it with is given to <code>onClose</code>.
     */
    @Override
    public void messageBox(IntConsumer onClose, int type, String title, String message, String[] buttons) {
        int id;
        synchronized (messageBoxes) {
            // The id is taken under the map's lock, not the session's, and is sent even when no
            // callback waits for it.
            id = ++nextMessageBoxID;
            if (onClose != null)
                messageBoxes.put(id, onClose);
        }
        PropCnr parameters = parameters();
        parameters.setInt("id", id);
        parameters.setInt("type", type);
        parameters.setString("title", title != null ? title : "");
        parameters.setString("message", message != null ? message : "");
        int count = buttons != null ? buttons.length : 0;
        parameters.setInt("buttons", count);
        // Buttons are sent as a count plus numbered entries. Two buttons give "buttons"=2,
        // "button0" and "button1". The client replies with the index, or -1 when none is given.
        for (int i = 0; i < count; i++)
            parameters.setString("button" + i, buttons[i]);
        send(MESSAGE_BOX, parameters);
    }

    @Override
    public void toast(String message, Position position, Direction direction, Type type) {
        PropCnr parameters = parameters();
        parameters.setString("message", message != null ? message : "");
        parameters.setString("position", (position != null ? position : Position.BOTTOM_CENTER).position);
        parameters.setString("direction", (direction != null ? direction : Direction.UP).direction);
        parameters.setString("type", (type != null ? type : Type.MESSAGE).type);
        send(TOAST, parameters);
    }

    /**
     * Caches an SVG image on the client, once.
     *
     * @return the identifier of the image in the application session
     */
    @Override
    public int cacheSVG(String reference) {
        int id = appSession.getSVGID(reference);
        boolean first;
        synchronized (cachedSVGs) {
            // The id comes from the application session on every call, but each reference is sent
            // to this client only once.
            first = cachedSVGs.add(reference);
        }
        if (first) {
            PropCnr parameters = parameters();
            parameters.setString("ref", reference);
            parameters.setInt("id", id);
            send(CACHE_SVG, parameters);
        }
        return id;
    }

    /**
     * Installs the fonts of a family of the style modules on the client.
     *
     * @return <code>false</code> if the application has no font files for the family
     */
    public boolean installFont(String family) {
        synchronized (installedFonts) {
            // A family already installed counts as success without sending again.
            if (installedFonts.contains(family))
                return true;
        }
        List<FontFiles> fontFiles = appSession.getAppFactory().getFontFiles(family);
        return fontFiles != null && installFonts(fontFiles);
    }

    /**
     * Installs fonts on the client, each in the format that suits the client's browser.
     *
     * @return <code>false</code> if the session is disposed
     */
    public boolean installFonts(List<FontFiles> fontFilesList) {
        if (disposed)
            return false;
        for (FontFiles fontFiles : fontFilesList) {
            String family = fontFiles.getFontFamily();
            FontFile file = fontFiles.getFontFile(environment);
            PropCnr parameters = parameters();
            parameters.setString("family", family);
            parameters.setString("declaration", fontFiles.getFontFaceBaseDeclaration());
            // When no file suits the client's environment, the font face is still declared,
            // without a resource.
            if (file != null)
                parameters.setString("resource", file.getClientResourceString());
            send(INSTALL_FONT, parameters);
            synchronized (installedFonts) {
                installedFonts.add(family);
            }
        }
        return true;
    }

    @Override
    public boolean triggerRemoteOpenWindow(String windowName, String url, WindowOptions options, IWindowCloseListener onWindowClose) {
        if (disposed)
            return false;
        synchronized (windowListeners) {
            if (onWindowClose != null)
                windowListeners.put(windowName, onWindowClose);
            else
                windowListeners.remove(windowName);
        }
        PropCnr parameters = parameters();
        parameters.setString("name", windowName != null ? windowName : "");
        parameters.setString("url", url);
        if (options != null)
            parameters.setString("options", options.getOptions());
        send(OPEN_WINDOW, parameters);
        return true;
    }

    @Override
    public boolean triggerRemoteCloseWindow(boolean uncheckedOnFocused) {
        if (disposed)
            return false;
        PropCnr parameters = parameters();
        parameters.setBool("unchecked", uncheckedOnFocused);
        send(CLOSE_WINDOW, parameters);
        return true;
    }

    @Override
    public void restartRemoteClient() {
        send(RESTART, null);
    }

    /*
     * Screen
     */

    @Override
    public synchronized int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public synchronized int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public synchronized Size getScreenSize() {
        return new Size(screenWidth, screenHeight);
    }

    @Override
    public boolean addScreenSizeListener(IScreenSizeListener screenSizeListener) {
        return screenSizeListeners.addIfAbsent(screenSizeListener);
    }

    @Override
    public boolean removeScreenSizeListener(IScreenSizeListener screenSizeListener) {
        return screenSizeListeners.remove(screenSizeListener);
    }

    @Override
    public boolean isScreenOrientationLockSupported() {
        return "true".equals(getClientEnvironment().get(ORIENTATION_LOCK));
    }

    @Override
    public boolean addScreenOrientationListener(IScreenOrientationListener screenOrientationListener) {
        return screenOrientationListeners.addIfAbsent(screenOrientationListener);
    }

    @Override
    public boolean removeScreenOrientationListener(IScreenOrientationListener screenOrientationListener) {
        return screenOrientationListeners.remove(screenOrientationListener);
    }

    @Override
    public synchronized ScreenOrientation getScreenOrientation() {
        return screenOrientation;
    }

    /**
     * Locks the screen of the client in an orientation.
     *
     * @return <code>false</code> if the client cannot lock its orientation
     */
    @Override
    public boolean setScreenOrientation(ScreenOrientation orientation) {
        if (!isScreenOrientationLockSupported() || disposed)
            return false;
        PropCnr parameters = parameters();
        parameters.setString(ORIENTATION, orientation.name().replace('_', '-'));
        send(SCREEN_ORIENTATION, parameters);
        return true;
    }

    @Override
    public boolean unlockScreenOrientation() {
        if (!isScreenOrientationLockSupported() || disposed)
            return false;
        PropCnr parameters = parameters();
        // An empty orientation unlocks the screen.
        parameters.setString(ORIENTATION, "");
        send(SCREEN_ORIENTATION, parameters);
        return true;
    }

    /*
     * Device parameters: those the client stored are given in its environment ("dp." + name); the client keeps a
     * sensitive one encrypted by the server, which only the server reads
     */

    @Override
    public void sendStat(String name, DeviceParameter... withRequestedParameters) {
        PropCnr parameters = parameters();
        parameters.setString("name", name);
        int count = withRequestedParameters != null ? withRequestedParameters.length : 0;
        parameters.setInt("parameters", count);
        for (int i = 0; i < count; i++)
            parameters.setString("parameter" + i, withRequestedParameters[i].getName());
        send(STAT, parameters);
    }

    /**
     * Stores device parameters on the client.
     *
     * @return <code>false</code> if the session is disposed
     */
    @Override
    public boolean saveDeviceParameters(DeviceParameter... params) {
        if (disposed)
            return false;
        PropCnr parameters = parameters();
        parameters.setInt("parameters", params.length);
        for (int i = 0; i < params.length; i++) {
            DeviceParameter param = params[i];
            // A sensitive value is encrypted before it is stored here and sent. The local map thus
            // matches the "dp." entries the client reports, and reads decrypt it. A null value
            // deletes the parameter.
            String value = param.getValue() != null && param.isSensitive() ? ServerSecurityManager.encrypt(param.getValue()) : param.getValue();
            synchronized (deviceParameters) {
                if (value != null)
                    deviceParameters.put(param.getName(), value);
                else
                    deviceParameters.remove(param.getName());
            }
            parameters.setString("name" + i, param.getName());
            if (value != null)
                parameters.setString("value" + i, value);
            parameters.setBool("sensitive" + i, param.isSensitive());
            // The state becomes SUCCESS once the event is queued; the client does not confirm it.
            param.setState(DeviceParameter.State.SUCCESS);
        }
        send(SAVE_DEVICE_PARAMETERS, parameters);
        return true;
    }

    /**
     * Gets device parameters stored on the client: each gets its value and the state {@link DeviceParameter.State#SUCCESS},
     * or the state {@link DeviceParameter.State#NOT_FOUND} (also a sensitive one that the server did not encrypt).
     *
     * @return <code>true</code> if all were found
     */
    @Override
    public boolean getDeviceParameters(DeviceParameter... params) {
        boolean all = true;
        for (DeviceParameter param : params) {
            String value;
            synchronized (deviceParameters) {
                value = deviceParameters.get(param.getName());
            }
            if (value != null && param.isSensitive())
                value = ServerSecurityManager.decrypt(value);
            if (value != null)
                param.setValue(value, DeviceParameter.State.SUCCESS);
            else {
                // A disposed session reports UNAVAILABLE instead of NOT_FOUND.
                param.setState(disposed ? DeviceParameter.State.UNAVAILABLE : DeviceParameter.State.NOT_FOUND);
                all = false;
            }
        }
        return all;
    }

    /**
     * The location of the client device, asked for with remote events and reported by the client.
     */
    private final class LocationService implements ILocationService {
        private final CopyOnWriteArrayList<BiConsumer<IClientSessionGyro, DeviceLocation>> requests = new CopyOnWriteArrayList<>();
        private final CopyOnWriteArrayList<BiConsumer<IClientSessionGyro, DeviceLocation>> listeners = new CopyOnWriteArrayList<>();

        @Override
        public void requestLocation(BiConsumer<IClientSessionGyro, DeviceLocation> receiver) {
            requests.add(receiver);
            send(LOCATION_REQUEST, null);
        }

        @Override
        public boolean addLocationChangeListener(BiConsumer<IClientSessionGyro, DeviceLocation> listener) {
            return listeners.addIfAbsent(listener);
        }

        @Override
        public void configureBackgroundLocation(BackgroundLocationConfiguration configuration) {
            PropCnr parameters = parameters();
            parameters.setString("command", "configure");
            parameters.setInt("desiredAccuracy", configuration.desiredAccuracy);
            parameters.setInt("stationaryRadius", configuration.stationaryRadius);
            parameters.setInt("distanceFilter", configuration.distanceFilter);
            parameters.setLong("interval", configuration.interval);
            parameters.setBool("stopOnTerminate", configuration.stopOnTerminate);
            parameters.setBool("debug", configuration.debug);
            parameters.setBool("backgroundMode", configuration.isBackgroundMode());
            send(BACKGROUND_LOCATION, parameters);
        }

        @Override
        public void startBackgroundLocation() {
            PropCnr parameters = parameters();
            parameters.setString("command", "start");
            send(BACKGROUND_LOCATION, parameters);
        }

        @Override
        public void stopBackgroundLocation() {
            PropCnr parameters = parameters();
            parameters.setString("command", "stop");
            send(BACKGROUND_LOCATION, parameters);
        }

        /**
         * A location the client reported: given to the pending requests, then to the listeners.
         */
        void onLocation(PropCnr parameters) {
            GeoLocation location;
            // An unavailable location carries the client's error code and message, with NaN
            // coordinates and the server's time.
            if (parameters.getBool("available", true))
                location = new GeoLocation(parameters.getLong("timestamp", System.currentTimeMillis()), parameters.getNumber("latitude", 0),
                        parameters.getNumber("longitude", 0), parameters.getNumber("altitude", 0), parameters.getNumber("accuracy", 0),
                        parameters.getNumber("speed", 0));
            else
                location = new GeoLocation(false, parameters.getInt("errorCode", 0), parameters.getString("errorMessage", null), System.currentTimeMillis(),
                        Double.NaN, Double.NaN, Double.NaN, 0, Double.NaN, Double.NaN, Double.NaN);
            DeviceLocation deviceLocation = new DeviceLocation(sessionInfo.getUUIDString(), location);
            // Pending requests are taken as a snapshot and removed. Each is answered once, and a
            // request added by a callback waits for the next location.
            ArrayList<BiConsumer<IClientSessionGyro, DeviceLocation>> pending = new ArrayList<>(requests);
            requests.removeAll(pending);
            for (BiConsumer<IClientSessionGyro, DeviceLocation> receiver : pending)
                receiver.accept(ClientSessionGyro.this, deviceLocation);
            for (BiConsumer<IClientSessionGyro, DeviceLocation> listener : listeners)
                listener.accept(ClientSessionGyro.this, deviceLocation);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[appID=" + appSession.getAppID() + ",session=" + sessionInfo.getConnectionIDString().trim()
                + (disposed ? ",disposed" : "") + ']';
    }
}
