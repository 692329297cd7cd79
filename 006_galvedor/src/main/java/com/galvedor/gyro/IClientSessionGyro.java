package com.galvedor.gyro;

import com.galvedor.LocaleInfo;
import com.galvedor.NotFoundException;
import com.galvedor.SessionInfo;
import com.galvedor.Size;
import com.galvedor.Worker;
import com.galvedor.api.IPrivateStorage;
import com.galvedor.device.DeviceParameter;
import com.galvedor.device.flash.IFlashlight;
import com.galvedor.device.settings.IOpenNativeSettings;
import com.galvedor.geo.ILocationService;
import com.galvedor.gyro.history.IAppHistoryEntry;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropTypeException;
import com.galvedor.prop.ui.IUIFocusComp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.ILocaleString;
import com.galvedor.text.KString;
import com.galvedor.text.util.PrettyLocaledTexts;
import com.galvedor.timeout.ITimerEngine;

/**
 * Interface to the client web session information, control and maintenance.
 * 
 */
public interface IClientSessionGyro extends IPrivateStorage, IMessageBox, IRuntimeImageCache, IToaster, ILocaleString {

    /**
     * Key for the per-client instance in SessionInfo private data. The "Ciz-" prefix differs from
     * the app key, so both instances can sit in one SessionInfo.
     */
    public static final String STORAGE_NAME = "Ciz-" + IClientSessionGyro.class.getCanonicalName();

    public static IClientSessionGyro getSessionInstance() {
        return getSessionInstance(null);
    }

    @SuppressWarnings("unchecked")
    public static IClientSessionGyro getSessionInstance(final SessionInfo sessionInfo) {
        // Null means the SessionInfo of the current context. If none is available, the result is
        // null rather than an exception.
        final SessionInfo session = sessionInfo == null ? SessionInfo.getSessionInfo() : sessionInfo;
        return session != null ? (IClientSessionGyro) session.getPrivateData(STORAGE_NAME, IClientSessionGyro.class) : null;
    }

    public boolean addDisposeListener(IClientSessionDisposeListener listener);

    public boolean removeDisposeListener(IClientSessionDisposeListener listener);

    public boolean dispose();

    public boolean isDisposed();

    /**
     * The owning app session. Lock queries on this interface are answered by it.
     */
    public IAppSessionGyro getAppSessionGyro();

    public SessionInfo getClientSessionInfo();

    public IFocusEngine getUIFocusEngine();

    public ITimerEngine getClientTimerEngine();

    public boolean synchronizeCurrentFocusWithVS();

    public void setPseudoActionFocusToVS(IUIFocusComp tpFocus, IGProp<?> vsProp);

    public Worker getClientWorker();

    @Override
    public IKStringInfoProvider getKStringInfoProvider();

    public EnvProps getEnvironment();

    /**
     * The default never throws and returns the shared DEFAULT_IMPL. The throws clause is there for
     * overrides.
     */
    public default IOpenNativeSettings getOpenNativeSettings() throws NotFoundException {
        return IOpenNativeSettings.DEFAULT_IMPL;
    }

    public IFlashlight getFlashlight() throws NotFoundException;

    public IClientUploadAPI getFileUploadAPI();

    public ILocationService getLocationService();

    public PrettyLocaledTexts getPrettyLocaledTexts();

    public LocaleInfo setLocale(LocaleInfo localeInfo) throws PropTypeException;

    public String getLanguageCode();

    public UIPanelBase getTopmostPanel();

    public UIPanelBase[] getVirtualizedPanels();

    public UIPanelBase[] getMatchingPanels(final VirtualSpace vs);

    public GProp<?> getVirtualizedPropFromReference(String vsReference);

    public String getClientContextMenuReference(UIContextMenu clientContextMenu, boolean appUnique);

    /*
     * LOCK RELATED METHODS
     */
    public ILockState requestUILock();

    public default boolean isUILocked() {
        // A disposed client session fails fast here, even though the lock state itself lives on
        // the app session.
        if( isDisposed() ) {
            throw new IllegalStateException("Client session is disposed of");
        }
        // Lock state is app-wide: all client sessions of the same app session get the same answer.
        return getAppSessionGyro().isUILocked();
    }

    public void setBusy(KString busyMessage, int initialDelay, int progress);

    public void setReady();

    public boolean setReady(Runnable behaviour);

    public UIComp getCurrentFocus();

    /**
     * get value of next panel animation
     */
    public int getNextPanelAnimation();

    /**
     * set next panel animation
     */
    public int setNextPanelAnimation(int newAnimation);

    /**
     * Packs the three enum choices into one int through IUIPanelAnimation.getAnimationValue, then
     * stores that value like the int overload.
     */
    public default int setNextPanelAnimation( IUIPanelAnimation.Type type, IUIPanelAnimation.Direction direction, IUIPanelAnimation.Speed speed ) {
        return setNextPanelAnimation( IUIPanelAnimation.getAnimationValue(type, direction, speed) );
    }
    
    public void enterClientLock(final boolean userSelected);

    public void exitClientLock();

    public HistoryRequest getHistoryRequest();

    public IAppHistoryEntry addHistoryEntry();

    public int getScreenWidth();

    public int getScreenHeight();

    public Size getScreenSize();

    public boolean addScreenSizeListener(IScreenSizeListener screenSizeListener);

    public boolean removeScreenSizeListener(IScreenSizeListener screenSizeListener);

    public boolean isScreenOrientationLockSupported();

    public boolean addScreenOrientationListener(IScreenOrientationListener screenOrientationListener);

    public boolean removeScreenOrientationListener(IScreenOrientationListener screenOrientationListener);

    public ScreenOrientation getScreenOrientation();

    public boolean setScreenOrientation(ScreenOrientation orientation);

    public boolean unlockScreenOrientation();

    public void sendStat( String name, DeviceParameter... withRequestedParameters );
    public boolean saveDeviceParameters(DeviceParameter... params);
    public boolean getDeviceParameters(DeviceParameter... params);

    /**
     * Triggers opening of a window or tab for given URL on the client device.
     * 
     * @param windowName - window name parameter of window. The name of the new window.
     * @param url - url parameter of window.open function.
     * @return true, if operation was triggered successfully and false otherwise.
     */
    public default boolean triggerRemoteOpenWindow(String windowName, String url) {
        // Opens the window with no feature options and no close listener.
        return triggerRemoteOpenWindow(windowName, url, null, null);
    }

    /**
     * Triggers opening of a window or tab for given URL on the client device.
     * 
     * @param windowName - window name parameter of window. The name of the new window.
     * @param url - url parameter of window.open function.
     * @param onWindowClose - behavior on window closure; may be null
     * @return true, if operation was triggered successfully and false otherwise.
     */
    @Deprecated // use triggerRemoteOpenWindow(String, String, WindowOptions, IWindowCloseListener) instead
    public default boolean triggerRemoteOpenWindow(String windowName, String url, final Runnable onWindowClose) {
        // A null Runnable is passed on as null, not wrapped in a listener that would throw on
        // close. The listener's closed argument is ignored and the Runnable is simply run.
        return onWindowClose == null ? triggerRemoteOpenWindow(windowName, url, null, null)
                                   : triggerRemoteOpenWindow(windowName, url, null, closed -> onWindowClose.run());
    }

    /**
     * Triggers opening of a window or tab for given URL on the client device.
     * 
     * @param windowName - window name parameter of window. The name of the new window.
     * @param url - URL parameter of window.open function.
     * @param options - object holding custom window features or code indicating to spawn a blank window instead of opening window targeted with
     *        by "windowName"; may be null
     * @param onWindowClose - behavior on window closure; may be null
     * @return true, if operation was triggered successfully and false otherwise.
     */
    public boolean triggerRemoteOpenWindow(String windowName, String url, WindowOptions options, final IWindowCloseListener onWindowClose);

    /**
     * Triggers closing of a window or tab opened via
     * {@link #triggerRemoteOpenWindow(String, String, Runnable) IClientSessionGyro.triggerRemoteOpenWindow(...)} on client device.
     * 
     * @return true, if operation was triggered successfully and false otherwise.
     * 
     * @see #triggerRemoteCloseWindow(boolean)
     */
    public default boolean triggerRemoteCloseWindow() {
        // The no-argument form always passes false for uncheckedOnFocused.
        return triggerRemoteCloseWindow(false);
    }

    /**
     * Triggers closing of a window or tab opened via
     * {@link #triggerRemoteOpenWindow(String, String, Runnable) IClientSessionGyro.triggerRemoteOpenWindow(...)} on client device.
     * 
     * @return true, if operation was triggered successfully and false otherwise.
     */
    public boolean triggerRemoteCloseWindow(boolean uncheckedOnFocused);

    public void restartRemoteClient();
}
