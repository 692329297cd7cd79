/*
 * Declares the per-application session object, which an implementation stores in SessionInfo
 * private data under STORAGE_NAME and which callers fetch through getSessionInstance. Besides the
 * storage, message box, image cache, toaster and locale-string roles it inherits, it hands out the
 * app worker, thread group, timer engine and transaction coordinator. It also counts UI locks,
 * maps virtual spaces and components to their virtualized forms, and links to its client sessions,
 * history, location service and authentication UI.
 */
package com.galvedor.gyro;

import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.api.IPrivateStorage;
import com.galvedor.geo.ILocationService;
import com.galvedor.gyro.history.IAppHistory;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.ILocaleString;
import com.galvedor.text.KString;
import com.galvedor.text.util.PrettyLocaledTexts;
import com.galvedor.timeout.ITimerEngine;
import com.galvedor.txp.ITXPCoordinator;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.virtual.VirtualThreadGroup;

/*
 * Session instance that has a scope of one application.
 */
public interface IAppSessionGyro extends IPrivateStorage, IMessageBox, IRuntimeImageCache, IToaster, ILocaleString {

    /**
     * Prefixed "Aiz-" while IClientSessionGyro uses "Ciz-", so the app and client instances get
     * distinct keys in the same SessionInfo private storage.
     */
    public static final String STORAGE_NAME = "Aiz-" + IAppSessionGyro.class.getCanonicalName();

    public static IAppSessionGyro getSessionInstance() {
        // Passing null makes the lookup fall back to SessionInfo.getSessionInfo().
        return getSessionInstance(null);
    }

    @SuppressWarnings("unchecked")
    public static IAppSessionGyro getSessionInstance(final SessionInfo sessionInfo) {
        // An explicitly given session wins; only a null argument consults
        // SessionInfo.getSessionInfo().
        final SessionInfo session = sessionInfo == null ? SessionInfo.getSessionInfo() : sessionInfo;
        // When no session is found, the private-data lookup is skipped and null is returned, so
        // callers must check for null.
        return session != null ? (IAppSessionGyro) session.getPrivateData(STORAGE_NAME, IAppSessionGyro.class) : null;
    }

    public boolean addDisposeListener(IAppSessionDisposeListener disposeListener);

    public boolean removeDisposeListener(IAppSessionDisposeListener disposeListener);

    public boolean addClientConnectionListener(IClientSessionConnectionListener clientConnectionListener);

    public boolean removeClientConnectionListener(IClientSessionConnectionListener clientConnectionListener);

    public boolean dispose();

    public boolean isDisposed();

    public ITXPCoordinator getTransactionCoordinator();

    public Worker getAppWorker();

    /**
     * Does not run the task itself; it forwards it to getAppWorker().post, so scheduling is
     * entirely up to the worker.
     */
    public default void post(final Runnable task) {
        getAppWorker().post(task);
    }

    public VirtualThreadGroup getAppThreadGroup();

    public ITimerEngine getApplicationTimerEngine();

    public String getAppID();

    public EnvProps getEnvironment();

    public SessionInfo getAppSessionInfo();

    public long getCreationTime();

    public SessionUserIdentifier getSessionUserIdentifier();

    public String getCustomAppValue(String key);

    public IKStringInfoProvider getAppKStringInfoProvider();

    /**
     * Re-declared from ILocaleString; getAppKStringInfoProvider above is a separate accessor with
     * the same return type.
     */
    @Override
    public IKStringInfoProvider getKStringInfoProvider();

    public String getLanguageCode();

    public PrettyLocaledTexts getPrettyLocaledTexts();

    public GProp<?> getRuntimePropFromReference(String reference);

    public GProp<?> getRuntimePropFromReference(String reference, boolean allowAtomic);

    public PropCnr getRootFromName(GProp<?> gprop, String name);

    public int getClientSessionsCount();

    public IClientSessionGyro[] getClientSessionGyros();

    /*
     * LOCK RELATED METHODS
     */
    public ILockState requestUILock();

    public boolean isUILocked();

    /**
     * Two lockUI overloads, each with a KString message: this one takes a ProgressIndicatorDelay,
     * the next an int progress value.
     */
    public boolean lockUI(KString message, ProgressIndicatorDelay delay);

    public boolean lockUI(KString message, int progress);

    public boolean unlockUI();

    public int getLockCount();

    public int incrementUILock();

    public int decrementUILock();

    /**
     * The setLockMessage overloads add an int delay and then an int progress, matching the three
     * ILockState.setMessage forms.
     */
    public boolean setLockMessage(KString message);

    public boolean setLockMessage(KString message, int delay);

    public boolean setLockMessage(KString message, int delay, int progress);

    public boolean setLockProgress(int progress);

    public IFocusEngine getFocusEngine(IFocusComp recipient);

    public boolean isVirtualized(VirtualSpace space);

    public IVSComponent getVirtualizedVSComponent(IVSComponent vsComponent);

    public VirtualSpace getVirtualizedVirtualSpace(VirtualSpace vs, boolean includeSubSpaces);

    /**
     * This generic overload returns the caller's concrete VSComponent subtype, so no cast is
     * needed, unlike the IVSComponent form above.
     */
    public <VSC extends VSComponent> VSC getVirtualizedVSComponent(VSC vsComponent);

    public IVSComponent getCurrentFocus();

    public String setVirtualizeSupportFocus(IVSComponent recipient);

    public String setVirtualizeSupportFocus(IVSComponent returnPath, IGProp<?> verifFlag);

    public IAppHistory getAppHistory();

    public ILocationService getLocationService();

    public String getAuthenticatedUserUUID();

    public IUserAuthenticationUI getUserAuthenticationUI();
}
