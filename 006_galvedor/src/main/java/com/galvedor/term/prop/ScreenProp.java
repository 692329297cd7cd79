/*
 * Describes one host screen definition: a pop-up flag, a width, a height, and sub-containers for
 * identifications, fields and actions. The flag and the size are cached in fields by
 * updateCachedValues, which every getter calls first, and a clear-cache event invalidates and
 * refills that cache. Matching checks the size and then lets the identifications compare content
 * at the origin or at a pop-up rectangle's corner. compareLayout and buildIdentificationKey give
 * ScreenMatcher the ordering and the text keys it uses for grouping and hashing.
 */
package com.galvedor.term.prop;

import com.galvedor.Rect;
import com.galvedor.Utilities;
import com.galvedor.event.GEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.term.HostScreen;

public class ScreenProp extends PropCnr implements IVSParticipant, Comparable<ScreenProp>
{
    public final static ScreenProp[] EMPTY_ARRAY = {};

    /**
     * False until the first updateCachedValues call and again after a clear-cache event. While it
     * is false, popup, width and height do not reflect the properties.
     */
    private boolean cacheValid;
    private boolean popup;
    private int width;
    private int height;

    /**
     * These may be null, since updateCachedValues checks each one before use.
     */
    protected ScreenIdentificationsProp identifications;
    protected ScreenFieldsProp fields;
    protected ScreenActionsProp actions;

    // ------------- CONSTRUCTOR(S) ---------------------------------------------------------------------------------

    public ScreenProp()
    {}

    public ScreenProp( final Atom name )
    {
        super( name );
    }

    // =========================== Prop Infrastructure =========================
    @Override
    protected void addPredefinedProps() throws PropException
    {
        super.addPredefinedProps();
        addPredefinedPropsImpl();
    }

    protected void addPredefinedPropsImpl() throws PropException
    {
        // -- Add optionals if needed
        this.identifications = maybeAddProp( new ScreenIdentificationsProp( Atom.IDS ) );
        this.fields = maybeAddProp( new ScreenFieldsProp( Atom.FIELDS ) );
        this.actions = maybeAddProp( new ScreenActionsProp( Atom.ACTIONS ) );
    }

    @Override
    protected void getPredefinedProps()
    {
        super.getPredefinedProps();

        // -- Retrieve optionals
        this.identifications = getProp( Atom.IDS, ScreenIdentificationsProp.class );
        this.fields = getProp( Atom.FIELDS, ScreenFieldsProp.class );
        this.actions = getProp( Atom.ACTIONS, ScreenActionsProp.class );
    }

    // ----- GENERAL METHODS ---------------------------------------------------------------------------------------------------

    /**
     * Retrieve the screen name (pretty much the corresponding file name without the extension)
     */
    public String getScreenName()
    {
        final PropCnr parent = getParent();
        // Under a FileURIPropCnr parent the parent's name is used; otherwise the screen's own prop
        // name is.
        return parent instanceof FileURIPropCnr ? parent.getPropName() : getPropName();
    }

    // ----- VIRTUAL SPACE INTERFACE METHODS ---------------------------------------------------------------------------------------------------

    public boolean hasVirtualSpaceConnection()
    {
        return getVSParticipant() != null;
    }

    @Override
    public VSParticipant getVSReference( final Atom vsName )
    {
        return getVSParticipant();
    }

    @Override
    public VSParticipant createVSReference( final Atom vsName, final PropCnr[] vsProps )
    {
        // vsProps acts as an output array, and element 0 receives this screen, so the caller must
        // pass at least one slot.
        vsProps[0] = this;
        return new VSParticipant(Atom.VIRTUALSPACE);
    }

    public VSParticipant getVSParticipant()
    {
        return (VSParticipant)getProp( Atom.VIRTUALSPACE );
    }

    @Override
    public VirtualSpace getVirtualSpace()
    {
        final VSParticipant vsp = getVSParticipant();
        return vsp != null ? vsp.getVirtualSpace() : null;
    }

    @Override
    public String getParticipantDescription()
    {
        return getString( Atom.DESCR, "n/a" );
    }

    @Override
    public String getParticipantType()
    {
        return "Screen";
    }

    @Override
    public boolean isPrimaryParticipant()
    {
        // Screens count as primary unless PRIMARY is set otherwise.
        return getBool( Atom.PRIMARY, true );
    }

    // ----- GENERAL METHODS ---------------------------------------------------------------------------------------------------

    public String getDescription()
    {
        return getString( Atom.DESCR );
    }

    @Override
    public PropCnr getPropBaseReference()
    {
        // The fields container serves as the base reference, and it is fetched through the caching
        // getter.
        return getFields();
    }

    // ----- PROPERTY GETTERS ---------------------------------------------------------------------------------------------------

    public ScreenIdentificationsProp getIdentifications()
    {
        updateCachedValues();
        return this.identifications;
    }

    public ScreenFieldsProp getFields()
    {
        updateCachedValues();
        return this.fields;
    }

    public ScreenActionsProp getActions()
    {
        updateCachedValues();
        return this.actions;
    }

    // ----- EVENT METHODS ----------------------------------------------------------------------------------------------------

    @Override
    public void onEventSelf( final GEvent ev )
    {
        super.onEventSelf( ev );

        if( ev.isClearCacheEvent() )
        {
            // Clearing the flag first stops updateCachedValues from returning early, so the values
            // are read again.
            this.cacheValid = false;
            updateCachedValues();
        }
    }

    // ----- CACHE VALUES METHODS ---------------------------------------------------------------------------------------------------

    /**
     * This methods must be called right after any modification in order to update the cached values.
     */
    protected void updateCachedValues()
    {
        if( this.cacheValid ) return;

        this.popup = getBool( Atom.POPUP );
        this.width = getInt( Atom.WIDTH );
        this.height = getInt( Atom.HEIGHT );

        // The flag is set before the getters below, which call this method themselves, so those
        // nested calls return at once instead of recursing.
        this.cacheValid = true;

        final ScreenIdentificationsProp id = getIdentifications();
        if( id != null ) id.updateCachedValues();
        final ScreenFieldsProp fd = getFields();
        if( fd != null ) fd.updateCachedValues();
        final ScreenActionsProp ac = getActions();
        if( ac != null ) ac.updateCachedValues();
    }

    // ----- UTILITY METHODS --------------------------------------------------------------------------------------------

    public ScreenFieldProp getField( final String name )
    {
        return getFields().getField( name );
    }

    // ----- IMPLEMENTATION -----------------------------------------------------------------------------------------------

    public boolean isPopup()
    {
        updateCachedValues();
        return this.popup;
    }

    public int getWidth()
    {
        updateCachedValues();
        return this.width;
    }

    public int getHeight()
    {
        updateCachedValues();
        return this.height;
    }

    /**
     * A pop-up screen tests each pop-up window in turn and is true for the first one whose size
     * and identifications match. A full screen compares the terminal size and then the
     * identifications at 0,0.
     */
    public boolean isMatching( final HostScreen tm )
    {
        updateCachedValues();
        if( this.popup )
        {
            for( Rect rect : tm.getPopupWindows() )
            {
                if( rect.cx == this.width && rect.cy == this.height && getIdentifications().areMatching( tm, rect.x, rect.y ) )
                    return true;
            }
        }
        else
        {
            if( this.width == tm.getWidth() && this.height == tm.getHeight() )
                return getIdentifications().areMatching( tm, 0, 0 );
        }
        return false;
    }

    /**
     * Like isMatching( tm ) but return the matching popup
     */
    public int getMatchingPopup( final HostScreen tm )
    {
        // Returns the index in getPopupWindows order of the first matching window. It returns -1
        // for a full screen or when no window matches.
        updateCachedValues();
        if( this.popup )
        {
            int i = 0;
            for( Rect rect : tm.getPopupWindows() )
            {
                if( rect.cx == this.width && rect.cy == this.height && getIdentifications().areMatching( tm, rect.x, rect.y ) )
                    return i;
                i++;
            }
        }
        return -1;
    }

    public boolean isMatching( final HostScreen tm, final Rect popupWin )
    {
        updateCachedValues();
        // A null popupWin means the full screen is tested, which only a non-pop-up definition can
        // match.
        if( popupWin != null )
            return this.popup && popupWin.cx == this.width && popupWin.cy == this.height && getIdentifications().areMatching( tm, popupWin.x, popupWin.y );

        return !this.popup && this.width == tm.getWidth() && this.height == tm.getHeight() && getIdentifications().areMatching( tm, 0, 0 );
    }

    /**
     * This checks content only; callers must filter on the pop-up flag and size first, as the
     * ScreenMatcher searches do.
     */
    boolean matchesAt( final HostScreen tm,
                       final int posX,
                       final int posY )
    {
        updateCachedValues();
        return getIdentifications().areMatching( tm, posX, posY );
    }

    // --- Comparable<ScreenProp> ---------------------------------------

    @Override
    public int compareTo( final ScreenProp o )
    {
        // compare the layout first, then the names
        int result;
        // Equal layouts fall back to collator order on the reference name, which gives
        // equal-layout screens a fixed order within their run.
        if( 0 == (result = compareLayout( o )) )
            result = Utilities.COLLATOR.compare( getReferencePropName(), o.getReferencePropName() );
        return result;
    }

    /**
     * Compare layout to another screen prop
     * @param o
     * @return 0 in case of equality, a negative integer or positive integer
     * if less or greater than the other screen prop
     */
    int compareLayout( final ScreenProp o )
    {
        updateCachedValues();
        // Both caches are refreshed because the fields of o are read directly below.
        o.updateCachedValues();

        int result;

        // compare popups to non popups
        if( this.popup != o.popup )
            return this.popup ? 1 : -1;

        // Width and height differences are returned as is. For example, width 80 against 132 gives
        // -52, so the 80-column screen sorts first.
        if( 0 != (result = this.width - o.width) )
            return result;

        // compare size
        if( 0 != (result = this.height - o.height) )
            return result;

        {
            // compare identifications
            final ScreenIdentificationProp[] sip1 = getIdentifications().getIdentifications();
            final ScreenIdentificationProp[] sip2 = o.getIdentifications().getIdentifications();
            int i, j;
            // result starts as the difference in identification counts, and element comparison
            // runs only when the counts are equal, stopping at the first nonzero result. For
            // example, 2 against 3 identifications gives -1 without entering the loop.
            for( i = 0, j = sip1.length, result = j - sip2.length; i < j && 0 == result; i++ )
                result = sip1[i].compareTo( sip2[i] );
        }

        return result;
    }

    public boolean equalsIdentification( final ScreenProp omni )
    {
        return compareLayout( omni ) == 0;
    }

    boolean isModificationAllowed()
    {
        return getIdentifications().isModificationAllowed();
    }

    void describeLayout( final StringBuilder sb )
    {
        if( this.popup )
            sb.append( "popup " );
        // X and Y are printed one-based. For example, x=0, y=4, cx=10, cy=1 appends "
        // [001,05-010,01]".
        sb.append( "size " ).append( this.width ).append( ',' ).append( this.height ).append( " X,Y-width,height" );
        for( ScreenIdentificationProp sip : getIdentifications().getIdentifications() )
            sb.append( String.format( " [%03d,%02d-%03d,%02d]", sip.getX() + 1, sip.getY() + 1, sip.getCX(), sip.getCY() ) );
    }

    String buildIdentificationKey( final StringBuilder sb )
    {
        // The builder is cleared so a caller can reuse it. The key is the match strings
        // concatenated in identification order, with no separator.
        sb.setLength( 0 );
        final ScreenIdentificationProp[] sip = getIdentifications().getIdentifications();
        for( ScreenIdentificationProp sip1 : sip )
            sb.append( sip1.getMatchString() );
        return sb.toString();
    }

    // ------------------ Virtual Space POPULATING SUPPORT -------------

    /**
     * Populates the virtual space from the screen fields
     *
     * @return the number of variables affected
     */
    public int populateVirtualSpace( final HostScreen screen, final boolean hidden )
    {
        int affected = 0;
        final ScreenFieldProp[] fields = getFields().getFields();
        // The result is the sum of the counts returned by each field's syncToVirtualSpace.
        for( ScreenFieldProp sfp : fields )
            affected += sfp.syncToVirtualSpace( screen, hidden );

        return affected;
    }

    // -------- IVSParticipant ------------------------------------

    /**
     * Nothing to do for a screen when its virtual space has been virtualized.
     *
     * @param appSessionGyro The app session gyroscope that drives this call
     * @param virtualSpace The virtual space that was just virtualized
     */
    @Override
    public void onVirtualSpaceVirtualized( final IAppSessionGyro appSessionGyro,
                                           final VirtualSpace virtualSpace )
    {}
}
