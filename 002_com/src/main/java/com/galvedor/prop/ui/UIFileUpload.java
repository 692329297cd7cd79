/*
 * Lets a client upload files through a UI component. A remote request is decoded and checked
 * against the component's own limits and accepted types. Registered listeners and an optional
 * reflected OnUIUpload method may then deny it. If nothing denies it, the request is reserved with
 * the session's upload API. Reservation callbacks come back through an inner listener, which
 * forwards each one to the same listeners and method. The listener registry, the reservation
 * listener, the upload API and the set of open reservation IDs are created lazily, and they are
 * cleared both on clone and on dispose.
 */
package com.galvedor.prop.ui;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.Size;
import com.galvedor.api.ui.UIUploadEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IClientUploadAPI;
import com.galvedor.gyro.IFileUploadListener;
import com.galvedor.gyro.IUploadFile;
import com.galvedor.gyro.IUploadReservation;
import com.galvedor.gyro.IUploadedFile;
import com.galvedor.gyro.UploadFileRequest;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.LongProp;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PlainKStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.upload.UploadChannelProps;
import com.galvedor.prop.upload.UploadRequest;
import com.galvedor.text.KString;
import com.galvedor.text.PlainKString;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Most settings are stored as props only when they differ from their default. Setters remove the
 * prop to restore the default, so getters fall back to the default value.
 */
public class UIFileUpload
extends UIComp
implements IUIFocusComp
{
    /**
     * Local ID of the remote event that carries an upload request; onRemoteEvent hands every other
     * ID to the superclass.
     */
    public static final int REMOTE_REQUEST = 1;

    /**
     * Refusal reasons that checkRequest returns and that are passed to refuse. The reasons
     * "protocol", "disabled", "denied" and "error" are written inline elsewhere.
     */
    public static final String REASON_TOO_MANY = "tooManyFiles";
    public static final String REASON_TOO_LARGE = "tooLarge";
    public static final String REASON_TOTAL_TOO_LARGE = "totalTooLarge";
    public static final String REASON_TYPE = "typeNotPermitted";

    /**
     * Camera capture values; setCapture and verify accept only 0 to 2, and 0 is stored by removing
     * the prop.
     */
    public static final int CAPTURE_NONE = 0;
    public static final int CAPTURE_REAR = 1;
    public static final int CAPTURE_FRONT = 2;

    /**
     * Lowercase extensions with a leading dot, compared with normalized accept entries only in
     * hasMediaType, for the camera warning in verify.
     */
    private static final Set<String> MEDIA_EXTENSIONS = Set.of( ".jpg", ".jpeg", ".png", ".gif",
        ".webp", ".heic", ".heif", ".bmp", ".mp4", ".m4v", ".mov", ".webm", ".3gp" );

    /**
     * Created on the first addListener under double-checked locking; volatile so other threads see
     * the fully built registry.
     */
    private volatile GenericListener<IUIFileUploadListener> listeners;
    /**
     * Stays null unless onPrepare finds a $OnUIUpload prop; invokeOnUIUpload then has nothing to
     * run.
     */
    private Method onUIUploadMethod;
    /**
     * One instance serves every reservation of this component; it is created together with
     * reservationIds on the first request that passes validation.
     */
    private volatile ReservationListener reservationListener;
    /**
     * The API used by the latest reservation, kept so onPropDispose can detach the reservation
     * listener from it.
     */
    private volatile IClientUploadAPI fileUploadAPI;
    /**
     * IDs of reservations that were accepted and still open; onReservationClosed removes them, and
     * dispose drops the whole set.
     */
    private volatile Set<String> reservationIds;

    public UIFileUpload()
    {
        super();
    }

    public UIFileUpload( Atom atom )
    {
        super( atom );
    }

    public UIFileUpload( Atom atom, GProp<?>[] gProps )
    throws PropException
    {
        super( atom, gProps );
    }

    @Override
    public UIFileUpload clone()
    {
        // Runtime links are reset so the clone never shares listeners, reservations or the upload
        // API with the original.
        final UIFileUpload clone = (UIFileUpload)super.clone();
        clone.listeners = null;
        clone.reservationListener = null;
        clone.fileUploadAPI = null;
        clone.reservationIds = null;
        return clone;
    }

    @Override
    public final int getDeviceType()
    {
        return 0;
    }

    @Override
    protected void onPrepare( ClassReference referenceRoot, List<Throwable> errors )
    {
        super.onPrepare( referenceRoot, errors );

        // The method is resolved once with a single UIUploadEvent parameter; lookup problems go
        // into the errors list passed in.
        final MethodReference methodRef = getProp( "$OnUIUpload", MethodReference.class );
        if( methodRef != null )
            onUIUploadMethod = methodRef.lookupMethod( referenceRoot, errors, UIUploadEvent.class );
    }

    public Method getOnUIUploadMethod()
    {
        return onUIUploadMethod;
    }

    protected IClientUploadAPI getUploadAPI()
    {
        final IClientSessionGyro clientSessionGyro = getClientSessionGyro();
        return clientSessionGyro != null ? clientSessionGyro.getFileUploadAPI() : null;
    }

    protected UploadChannelProps getUploadChannel()
    {
        final IClientSessionGyro clientSessionGyro = getClientSessionGyro();
        // Null without a client session, in which case a decode failure cannot be answered.
        return clientSessionGyro != null ? UploadChannelProps.of( clientSessionGyro.getEnvironment() ) : null;
    }

    @Override
    public void onRemoteEvent( RemoteEvent event )
    {
        switch( event.getLocalID() )
        {
            case REMOTE_REQUEST:
                onRemoteUploadRequest( event.getParameters() );
                break;

            default:
                super.onRemoteEvent( event );
                break;
        }
    }

    /**
     * Steps run in a fixed order: decode, find the API, check it is enabled, apply the component's
     * limits, ask for a deny reason, then reserve. Each refusal returns early.
     */
    private void onRemoteUploadRequest( PropCnr parameters )
    {
        final UploadRequest request;
        try
        {
            request = UploadChannelProps.decodeRequest( parameters, this );
        }
        catch( final RuntimeException ex )
        {
            // A request that cannot be decoded is answered as "protocol", with the "seq" parameter
            // echoed back, or -1 when there are no parameters.
            ILog.WARNING( getClass(), "Upload request refused: " + ex.getMessage() );
            final UploadChannelProps channel = getUploadChannel();
            if( channel != null )
                channel.sendRefused( parameters != null ? parameters.getInt( "seq", -1 ) : -1, "protocol" );
            return;
        }

        final IClientUploadAPI upload = getUploadAPI();
        if( upload == null )
        {
            // With no API there is nothing to refuse through, so the client gets no answer.
            ILog.WARNING( getClass(), "Upload request ignored: the component has no client session with a file upload API" );
            return;
        }

        if( !upload.isEnabled() )
        {
            upload.refuse( request, "disabled" );
            return;
        }

        // The component's own limits run first, so listeners and the OnUIUpload method only see
        // requests within those limits.
        String reason = checkRequest( request );
        if( reason == null )
            reason = requestDenyReason( request );
        if( reason != null )
        {
            upload.refuse( request, reason );
            return;
        }

        // Double-checked locking. reservationIds is written before the volatile listener field, so
        // a thread that sees the listener also sees the set.
        ReservationListener listener = reservationListener;
        if( listener == null )
            synchronized( this )
            {
                listener = reservationListener;

                if( listener == null )
                {
                    reservationIds = ConcurrentHashMap.newKeySet();
                    listener = reservationListener = new ReservationListener();
                }
            }
        // Overwritten on each request, so dispose detaches from the most recent API only.
        fileUploadAPI = upload;

        final IUploadReservation reservation = upload.reserve( request, listener );
        final Set<String> ids = reservationIds;
        // Only reservations that are accepted and not already closed are tracked. After dispose
        // the set is null and nothing is added.
        if( ids != null && reservation.isAccepted() && !reservation.isClosed() )
            ids.add( reservation.getID() );
    }

    /**
     * Returns the first refusal reason, or null when the request fits. For example, with multiple
     * false and 2 files, or with maxFiles 3 and 4 files, the result is tooManyFiles.
     */
    private String checkRequest( UploadRequest request )
    {
        final List<UploadFileRequest> files = request.getFiles();
        final int count = files.size();
        final int maxFiles = getMaxFiles();
        // && binds tighter than ||, and a maxFiles of 0 means no count limit.
        if( count > 1 && !isMultiple() || maxFiles > 0 && count > maxFiles )
            return REASON_TOO_MANY;

        final String allowed = normalizeTypes( getAccept() );
        if( !allowed.equals( normalizeTypes( request.getTypes() ) ) )
        {
            ILog.WARNING( getClass(), "Upload request refused: its types are not the accepted types of the component" );
            return "protocol";
        }

        // A zero limit disables that check.
        final long maxFileSize = getMaxFileSize();
        final long maxTotalSize = getMaxTotalSize();
        long total = 0;
        for( final UploadFileRequest file : files )
        {
            // Files are checked in request order, and the first failing rule decides. A file that
            // is too large before a file of the wrong type yields tooLarge.
            if( maxFileSize > 0 && file.size > maxFileSize )
                return REASON_TOO_LARGE;

            // A negative total means the sum overflowed.
            total += file.size;
            // With maxTotalSize 100 and sizes 60 then 50, the total reaches 110 on the second file
            // and the result is totalTooLarge.
            if( total < 0 || maxTotalSize > 0 && total > maxTotalSize )
                return REASON_TOTAL_TOO_LARGE;

            // An empty accept list admits any name and type.
            if( !matchesAccept( allowed, file.name, file.type ) )
                return REASON_TYPE;
        }
        return null;
    }

    /**
     * Every listener is called even after one has denied the request, but only the first non-null
     * reason is kept. An empty reason becomes "denied" and a listener that throws counts as
     * "error".
     */
    private String requestDenyReason( UploadRequest request )
    {
        // A one-element array, because the lambda cannot assign a local variable.
        final String[] holder = new String[1];

        final GenericListener<IUIFileUploadListener> listeners = this.listeners;
        if( listeners != null )
            listeners.forEach( listener ->
            {
                String reason;
                try
                {
                    reason = listener.onUploadRequest( this, request );
                }
                catch( final Throwable ex )
                {
                    ILog.SEVERE( getClass(), "Failed executing file upload listener onUploadRequest",
                        "Request = " + request, ex );
                    reason = "error";
                }
                if( reason != null && holder[0] == null )
                    holder[0] = reason.isEmpty() ? "denied" : reason;
            } );

        final UIUploadEvent event = new UIUploadEvent( this, request );
        // The OnUIUpload method runs even when a listener already denied the request. If it fails,
        // the result is "error" only when no listener gave a reason.
        if( !invokeOnUIUpload( event ) && holder[0] == null )
            holder[0] = "error";

        // The event's own deny reason is consulted last, only when listeners and the method left
        // no reason.
        if( holder[0] == null )
            holder[0] = event.getDenyReason();
        return holder[0];
    }

    /**
     * Returns false only when invoking the method throws. A missing method, panel, class reference
     * or runtime instance counts as success.
     */
    private boolean invokeOnUIUpload( UIUploadEvent event )
    {
        final Method method = onUIUploadMethod;
        if( method == null )
            return true;

        final UIPanelBase panel = getUIPanel();
        final ClassReference classReference;
        final Object uiComp;
        if( panel != null && ( classReference = panel.getClassReference() ) != null
            && ( uiComp = classReference.getRuntimeInstance() ) != null )
            try
            {
                // The method runs on the runtime instance of the panel's class reference, not on
                // this component.
                method.invoke( uiComp, event );
                return true;
            }
            catch( final Throwable ex )
            {
                ILog.SEVERE( getClass(), "Failed executing component OnUIUpload method", "Event = " + event, ex );
                return false;
            }

        return true;
    }

    /**
     * Each listener is isolated by its own try/catch, so one failure does not stop the rest. The
     * OnUIUpload method then gets the same event, and its failure is logged while the result is
     * ignored.
     */
    private void notifyListeners( Consumer<IUIFileUploadListener> eventCaller, UIUploadEvent event )
    {
        final GenericListener<IUIFileUploadListener> listeners = this.listeners;
        if( listeners != null )
            listeners.forEach( listener ->
            {
                try
                {
                    eventCaller.accept( listener );
                }
                catch( final Throwable ex )
                {
                    ILog.SEVERE( getClass(), "Failed executing file upload listener", "Event = " + event, ex );
                }
            } );

        invokeOnUIUpload( event );
    }

    @Override
    protected void onPropDispose()
    {
        // A failure to detach is logged so the rest of the cleanup and the superclass dispose
        // still run.
        final ReservationListener listener = reservationListener;
        final IClientUploadAPI upload = fileUploadAPI;
        if( listener != null && upload != null )
            try
            {
                upload.removeListener( listener );
            }
            catch( final Throwable ex )
            {
                ILog.SEVERE( getClass(), "Failed removing the file upload link of the component", ex );
            }
        // With reservationIds null, getReservationIDs returns an empty list and later close
        // callbacks skip the removal.
        reservationListener = null;
        fileUploadAPI = null;
        reservationIds = null;
        super.onPropDispose();
    }

    @Override
    public boolean mustHaveWidth()
    {
        return true;
    }

    @Override
    public boolean mustHaveHeight()
    {
        return true;
    }

    @Override
    public boolean mustHaveExplicitWidth()
    {
        return true;
    }

    @Override
    public boolean mustHaveExplicitHeight()
    {
        return true;
    }

    @Override
    public boolean hasImplicitAlignFillX()
    {
        return true;
    }

    @Override
    public boolean hasImplicitAlignFillY()
    {
        return true;
    }

    @Override
    public boolean canAlignX()
    {
        return false;
    }

    @Override
    public boolean canAlignY()
    {
        return false;
    }

    @Override
    public Size getApproximateSize()
    {
        return new Size( 320, 220 );
    }

    /**
     * Uses the same double-checked locking as the reservation listener, and returns whatever the
     * registry's addListener reports.
     */
    public boolean addListener( IUIFileUploadListener listener )
    {
        GenericListener<IUIFileUploadListener> listeners = this.listeners;
        if( listeners == null )
            synchronized( this )
            {
                listeners = this.listeners;
                if( listeners == null )
                    listeners = this.listeners = new GenericListener<>( IUIFileUploadListener.class );
            }
        return listeners.addListener( listener );
    }

    public boolean removeListener( IUIFileUploadListener listener )
    {
        final GenericListener<IUIFileUploadListener> listeners = this.listeners;
        // Returns false when no listener was ever added.
        return listeners != null ? listeners.removeListener( listener ) : false;
    }

    public List<String> getReservationIDs()
    {
        final Set<String> ids = reservationIds;
        // Returns a new mutable snapshot, so callers can change it without touching the tracked
        // set.
        return ids != null ? new ArrayList<>( ids ) : new ArrayList<>();
    }

    public boolean isMultiple()
    {
        // Defaults to true; setMultiple(true) removes the prop instead of storing true.
        return getBool( "multiple", true );
    }

    public boolean setMultiple( boolean multiple )
    {
        return multiple ? removeProp2( "multiple" ) : setBool( "multiple", false );
    }

    public int getMaxFiles()
    {
        return getInt( "maxFiles", 0 );
    }

    public boolean setMaxFiles( int maxFiles )
    {
        // Accepts 0 to 10000, and 0, meaning no limit, is stored by removing the prop.
        if( maxFiles < 0 || maxFiles > 10000 )
            throw new IllegalArgumentException( "Maximum number of files range is 0 to 10000: " + maxFiles );
        return maxFiles != 0 ? setInt( "maxFiles", maxFiles ) : removeProp2( "maxFiles" );
    }

    public long getMaxFileSize()
    {
        return getLong( "maxFileSize", 0 );
    }

    public boolean setMaxFileSize( long maxFileSize )
    {
        // Zero means unlimited and is stored by removing the prop; negative sizes throw.
        if( maxFileSize < 0 )
            throw new IllegalArgumentException( "Maximum file size < 0: " + maxFileSize );
        return maxFileSize != 0 ? setLong( "maxFileSize", maxFileSize ) : removeProp2( "maxFileSize" );
    }

    public long getMaxTotalSize()
    {
        return getLong( "maxTotalSize", 0 );
    }

    public boolean setMaxTotalSize( long maxTotalSize )
    {
        if( maxTotalSize < 0 )
            throw new IllegalArgumentException( "Maximum total size < 0: " + maxTotalSize );
        return maxTotalSize != 0 ? setLong( "maxTotalSize", maxTotalSize ) : removeProp2( "maxTotalSize" );
    }

    public String getAccept()
    {
        final String accept = getString( "accept" );
        return accept != null ? accept : "";
    }

    public boolean setAccept( String accept )
    {
        // Null or blank clears the list. Otherwise checkAccept must pass, or its message becomes
        // the exception text.
        if( accept == null || accept.isBlank() )
            return removeProp2( "accept" );

        final String reason = checkAccept( accept );
        if( reason != null )
            throw new IllegalArgumentException( reason );
        return setString( "accept", accept );
    }

    public boolean isAutoStart()
    {
        return getBool( "autoStart", true );
    }

    public boolean setAutoStart( boolean autoStart )
    {
        return autoStart ? removeProp2( "autoStart" ) : setBool( "autoStart", false );
    }

    public int getCapture()
    {
        return getInt( "capture", CAPTURE_NONE );
    }

    public boolean setCapture( int capture )
    {
        // Only 0 to 2 are allowed, and CAPTURE_NONE is stored by removing the prop.
        if( capture < 0 || capture > CAPTURE_FRONT )
            throw new IllegalArgumentException( "Camera range is 0 to 2: " + capture );
        return capture != CAPTURE_NONE ? setInt( "capture", capture ) : removeProp2( "capture" );
    }

    public String getGroup()
    {
        final String group = getString( "group" );
        return group != null ? group : "";
    }

    public boolean setGroup( String group )
    {
        // Null and empty both clear the group, so getGroup returns "" in either case.
        return group == null || group.isEmpty() ? removeProp2( "group" ) : setString( "group", group );
    }

    public boolean isNotices()
    {
        return getBool( "notices", true );
    }

    public boolean setNotices( boolean notices )
    {
        return notices ? removeProp2( "notices" ) : setBool( "notices", false );
    }

    public PlainKString getHint()
    {
        return getPropValue( "hint", PlainKString.class );
    }

    public boolean setHint( String hint )
    {
        return setTextProp( "hint", hint );
    }

    public PlainKString getPickText()
    {
        return getPropValue( "pickText", PlainKString.class );
    }

    public boolean setPickText( String pickText )
    {
        return setTextProp( "pickText", pickText );
    }

    public PlainKString getUploadText()
    {
        return getPropValue( "uploadText", PlainKString.class );
    }

    public boolean setUploadText( String uploadText )
    {
        return setTextProp( "uploadText", uploadText );
    }

    private boolean setTextProp( String name, String text )
    {
        // Null removes the text, while an empty string is stored as an empty plain text.
        return text == null ? removeProp2( name ) : setPropValue( name, KString.newPlainKString( text ), PlainKStringProp.class );
    }

    public boolean isShowDrop()
    {
        return getBool( "showDrop", true );
    }

    public boolean setShowDrop( boolean showDrop )
    {
        return setFlagProp( "showDrop", showDrop );
    }

    public boolean isShowPicker()
    {
        return getBool( "showPicker", true );
    }

    public boolean setShowPicker( boolean showPicker )
    {
        return setFlagProp( "showPicker", showPicker );
    }

    public boolean isShowProgress()
    {
        return getBool( "showProgress", true );
    }

    public boolean setShowProgress( boolean showProgress )
    {
        return setFlagProp( "showProgress", showProgress );
    }

    public boolean isShowList()
    {
        return getBool( "showList", true );
    }

    public boolean setShowList( boolean showList )
    {
        return setFlagProp( "showList", showList );
    }

    public boolean isShowLog()
    {
        return getBool( "showLog", false );
    }

    public boolean setShowLog( boolean showLog )
    {
        // The reverse of setFlagProp: this flag defaults to false, so only true is stored.
        return showLog ? setBool( "showLog", true ) : removeProp2( "showLog" );
    }

    public boolean isAllowPause()
    {
        return getBool( "allowPause", true );
    }

    public boolean setAllowPause( boolean allowPause )
    {
        return setFlagProp( "allowPause", allowPause );
    }

    public boolean isAllowCancel()
    {
        return getBool( "allowCancel", true );
    }

    public boolean setAllowCancel( boolean allowCancel )
    {
        return setFlagProp( "allowCancel", allowCancel );
    }

    public boolean isAllowRetry()
    {
        return getBool( "allowRetry", true );
    }

    public boolean setAllowRetry( boolean allowRetry )
    {
        return setFlagProp( "allowRetry", allowRetry );
    }

    /**
     * Used for flags that default to true: true removes the prop, and false is stored explicitly.
     */
    private boolean setFlagProp( String name, boolean value )
    {
        return value ? removeProp2( name ) : setBool( name, false );
    }

    public static String checkAccept( String accept )
    {
        if( accept == null || accept.isBlank() )
            return null;

        for( final String str : accept.split( ",", -1 ) )
        {
            final String type = str.trim();
            if( type.isEmpty() )
                return "An accepted type is empty";

            if( type.charAt( 0 ) == '.' )
            {
                // A lone "." has no extension and is rejected.
                if( type.length() == 1 || !isValidToken( type.substring( 1 ) ) )
                    return "Accepted file name extension '" + type + "' is invalid";
            }
            else
            {
                final int slash = type.indexOf( '/' );
                final String subtype = slash > 0 ? type.substring( slash + 1 ) : "";
                if( slash <= 0 || !isValidToken( type.substring( 0, slash ) )
                    || !subtype.equals( "*" ) && !isValidToken( subtype ) )
                    return "Accepted type '" + type
                        + "' is neither a file name extension (.ext), a family (type/*) nor a media type (type/subtype)";
            }
        }
        return null;
    }

    /**
     * Accepts only ASCII letters, digits and "-", "+", ".", "_". An empty token is invalid.
     */
    private static boolean isValidToken( String token )
    {
        if( token.isEmpty() )
            return false;
        for( int i = 0, length = token.length(); i < length; i++ )
        {
            final char c = token.charAt( i );
            if( c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                || c == '-' || c == '+' || c == '.' || c == '_' )
                continue;
            return false;
        }
        return true;
    }

    /**
     * Trims and lowercases each entry with Locale.ROOT, drops empty entries and joins the rest
     * with commas. Order and duplicates are kept, which matters for the exact comparison in
     * checkRequest.
     */
    private static String normalizeTypes( String accept )
    {
        if( accept == null || accept.isBlank() )
            return "";

        final StringBuilder builder = new StringBuilder( accept.length() );
        for( final String str : accept.split( "," ) )
        {
            final String type = str.trim().toLowerCase( Locale.ROOT );
            if( !type.isEmpty() )
            {
                if( builder.length() > 0 )
                    builder.append( ',' );
                builder.append( type );
            }
        }
        return builder.toString();
    }

    private static boolean matchesAccept( String types, String fileName, String mime )
    {
        if( types.isEmpty() )
            return true;

        final String mimeType = mime == null ? "" : mime.toLowerCase( Locale.ROOT );
        final int slash = mimeType.indexOf( '/' );
        // A type with no slash, or a slash first, has no family, so only an exact match can
        // succeed.
        final String family = slash > 0 ? mimeType.substring( 0, slash ) + "/*" : null;
        final String name = fileName == null ? "" : fileName.toLowerCase( Locale.ROOT );

        // Entries come from normalizeTypes and are never empty, so charAt(0) cannot fail.
        for( final String type : types.split( "," ) )
            if( type.charAt( 0 ) == '.' )
            {
                if( name.endsWith( type ) )
                    return true;
            }
            else if( type.equals( mimeType ) || type.equals( family ) )
                return true;

        return false;
    }

    private static boolean hasMediaType( String types )
    {
        // An empty list admits every type, images and videos included.
        if( types.isEmpty() )
            return true;

        for( final String type : types.split( "," ) )
            if( type.startsWith( "image/" ) || type.startsWith( "video/" ) || MEDIA_EXTENSIONS.contains( type ) )
                return true;
        return false;
    }

    /**
     * Problems are recorded in the verification; once the superclass passes, the result is true
     * whatever was added.
     */
    @Override
    public boolean verify( PropVerification verification )
    {
        if( !super.verify( verification ) )
            return false;

        final IntProp maxFilesProp = getProp( "maxFiles", IntProp.class );
        final int maxFiles = maxFilesProp != null ? maxFilesProp.getInt( 0 ) : 0;
        // The setters already reject negative limits, so these checks catch values stored in props
        // by other means.
        if( maxFilesProp != null && maxFiles < 0 )
            verification.add( new PropVerificationError( "maxFiles", PropVerificationError.Severity.ERROR,
                "Maximum number of files", maxFilesProp,
                "Maximum number of files (" + maxFiles + ") cannot be negative",
                "DeleteProperty" ) );

        final LongProp maxFileSizeProp = getProp( "maxFileSize", LongProp.class );
        final long maxFileSize = maxFileSizeProp != null ? maxFileSizeProp.getLong( 0 ) : 0;
        if( maxFileSizeProp != null && maxFileSize < 0 )
            verification.add( new PropVerificationError( "maxFileSize", PropVerificationError.Severity.ERROR,
                "Maximum file size", maxFileSizeProp,
                "Maximum file size (" + maxFileSize + ") cannot be negative",
                "DeleteProperty" ) );

        final LongProp maxTotalSizeProp = getProp( "maxTotalSize", LongProp.class );
        final long maxTotalSize = maxTotalSizeProp != null ? maxTotalSizeProp.getLong( 0 ) : 0;
        if( maxTotalSizeProp != null && maxTotalSize < 0 )
            verification.add( new PropVerificationError( "maxTotalSize", PropVerificationError.Severity.ERROR,
                "Maximum total size", maxTotalSizeProp,
                "Maximum total size (" + maxTotalSize + ") cannot be negative",
                "DeleteProperty" ) );

        final BoolProp multipleProp = getProp( "multiple", BoolProp.class );
        // Warns only when both props are present: multiple stored as false and maxFiles above 1.
        if( multipleProp != null && !multipleProp.getBool( true ) && maxFilesProp != null && maxFiles > 1 )
            verification.add( new PropVerificationError( "multiple", PropVerificationError.Severity.WARNING,
                "Maximum number of files", maxFilesProp,
                "Maximum number of files (" + maxFiles + ") has no effect: the component takes one file",
                "DeleteProperty" ) );

        // With maxFileSize 500 and maxTotalSize 200, the total limit is the one that binds, which
        // earns a warning.
        if( maxTotalSizeProp != null && maxFileSizeProp != null && maxTotalSize > 0 && maxFileSize > 0
            && maxTotalSize < maxFileSize )
            verification.add( new PropVerificationError( "total", PropVerificationError.Severity.WARNING,
                "Maximum total size", maxTotalSizeProp,
                "Maximum total size (" + maxTotalSize + ") is smaller than the maximum file size (" + maxFileSize + ")",
                "DeleteProperty" ) );

        final StringProp acceptProp = getProp( "accept", StringProp.class );
        final String accept = acceptProp != null ? acceptProp.getString( "" ) : "";
        // An absent prop reads as "", which checkAccept accepts, so no error is added for it.
        final String acceptReason = checkAccept( accept );
        if( acceptProp != null && acceptReason != null )
            verification.add( new PropVerificationError( "accept", PropVerificationError.Severity.ERROR,
                "Accepted types", acceptProp, acceptReason, "DeleteProperty" ) );

        final IntProp captureProp = getProp( "capture", IntProp.class );
        if( captureProp != null )
        {
            final int capture = captureProp.getInt( 0 );
            if( capture < 0 || capture > CAPTURE_FRONT )
                verification.add( new PropVerificationError( "capture", PropVerificationError.Severity.ERROR,
                    "Camera", captureProp, "Camera (" + capture + ") value range is 0 to 2", "DeleteProperty" ) );
            else if( capture != CAPTURE_NONE && acceptReason == null
                && !hasMediaType( normalizeTypes( accept ) ) )
                verification.add( new PropVerificationError( "camera", PropVerificationError.Severity.WARNING,
                    "Camera", captureProp,
                    "Camera has no effect: the accepted types admit neither an image nor a video",
                    "DeleteProperty" ) );
        }

        return true;
    }

    /**
     * Turns each upload API callback into a call on every component listener plus a typed
     * UIUploadEvent for the OnUIUpload method, all through notifyListeners.
     */
    private final class ReservationListener
    implements IFileUploadListener
    {
        @Override
        public void onReserved( IUploadReservation reservation )
        {
            notifyListeners( listener -> listener.onReserved( UIFileUpload.this, reservation ),
                createEvent( UIUploadEvent.Type.RESERVED, reservation, null, null, 0, 0 ) );
        }

        @Override
        public void onFileStarted( IUploadReservation reservation, IUploadFile file )
        {
            notifyListeners( listener -> listener.onFileStarted( UIFileUpload.this, file ),
                createEvent( UIUploadEvent.Type.FILE_STARTED, reservation, file, null, 0, 0 ) );
        }

        @Override
        public void onFileProgress( IUploadReservation reservation, IUploadFile file, long uploadedSize, long totalSize )
        {
            // Only progress events carry sizes; the other events pass 0 for both.
            notifyListeners( listener -> listener.onFileProgress( UIFileUpload.this, file, uploadedSize, totalSize ),
                createEvent( UIUploadEvent.Type.FILE_PROGRESS, reservation, file, null, uploadedSize, totalSize ) );
        }

        @Override
        public void onFilePaused( IUploadReservation reservation, IUploadFile file, String text )
        {
            // The pause text, or for failure and cancellation the reason, goes into the event's
            // text.
            notifyListeners( listener -> listener.onFilePaused( UIFileUpload.this, file, text ),
                createEvent( UIUploadEvent.Type.FILE_PAUSED, reservation, file, text, 0, 0 ) );
        }

        @Override
        public void onFileResumed( IUploadReservation reservation, IUploadFile file )
        {
            notifyListeners( listener -> listener.onFileResumed( UIFileUpload.this, file ),
                createEvent( UIUploadEvent.Type.FILE_RESUMED, reservation, file, null, 0, 0 ) );
        }

        @Override
        public void onFileCompleted( IUploadReservation reservation, IUploadedFile file )
        {
            notifyListeners( listener -> listener.onFileCompleted( UIFileUpload.this, file ),
                createEvent( UIUploadEvent.Type.FILE_COMPLETED, reservation, file, null, 0, 0 ) );
        }

        @Override
        public void onFileFailed( IUploadReservation reservation, IUploadFile file, String reason )
        {
            notifyListeners( listener -> listener.onFileFailed( UIFileUpload.this, file, reason ),
                createEvent( UIUploadEvent.Type.FILE_FAILED, reservation, file, reason, 0, 0 ) );
        }

        @Override
        public void onFileCancelled( IUploadReservation reservation, IUploadFile file, String reason )
        {
            notifyListeners( listener -> listener.onFileCancelled( UIFileUpload.this, file, reason ),
                createEvent( UIUploadEvent.Type.FILE_CANCELLED, reservation, file, reason, 0, 0 ) );
        }

        @Override
        public void onReservationClosed( IUploadReservation reservation )
        {
            // The ID is removed before notifying, so a listener that calls getReservationIDs in
            // onUploadFinished no longer sees it.
            final Set<String> ids = reservationIds;
            if( ids != null )
                ids.remove( reservation.getID() );
            notifyListeners( listener -> listener.onUploadFinished( UIFileUpload.this, reservation ),
                createEvent( UIUploadEvent.Type.FINISHED, reservation, null, null, 0, 0 ) );
        }

        /**
         * Every event names the outer component as its source.
         */
        private UIUploadEvent createEvent( UIUploadEvent.Type type, IUploadReservation reservation,
            IUploadFile file, String text, long uploadedSize, long totalSize )
        {
            return new UIUploadEvent( UIFileUpload.this, type, reservation, file, text, uploadedSize, totalSize );
        }
    }
}
