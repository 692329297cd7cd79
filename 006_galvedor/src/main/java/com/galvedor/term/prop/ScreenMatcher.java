/*
 * Picks the configured screen definition that matches what the terminal currently shows. The
 * constructor fills each screen's cached layout values and reads three switches from the model
 * settings. When the binary match method is on, prepareForServer sorts the screens into layout
 * groups, reorders the screenProps array to follow them, and builds a hash index keyed by group
 * number and identification text. getMatchingScreen then runs either a linear scan or a grouped
 * hash lookup. Either way it tries each pop-up window before the full screen, and it returns a
 * screen only when exactly one match was collected.
 */
package com.galvedor.term.prop;

import com.galvedor.Rect;
import com.galvedor.Utilities;
import com.galvedor.term.HostScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Screen Matching Facility
 */
public class ScreenMatcher
{
    /**
     * Screens to search. After createScreenGroups, the grouped screens come first in group order
     * and the screens left for linear search come last, so ScreenGroup offsets index this array
     * directly.
     */
    private final ScreenProp[] screenProps;
    private ScreenGroup[] screenGroups; // ranges of screenProps, null until the groups are created
    /**
     * These three switches are read once in the constructor, so later changes to the settings do
     * not reach an existing matcher.
     */
    private final boolean popupRecognition;
    private final boolean stopAtFirstMatch;
    private final boolean binaryMatch;
    /**
     * Each key is the group index, a tab, and then the screen's concatenated identification match
     * strings. The index is built only after groups exist, and getMatchingScreen uses the grouped
     * search only in that case.
     */
    private HashMap<String,ScreenProp> hashIndex;

    public ScreenMatcher( final ScreenProp[] screenProps,
                          final TerminalModelSettings modelSettings )
    {
        // The array is kept as passed in, and createScreenGroups later overwrites its order in
        // place.
        this.screenProps = screenProps;

        // fill the cached values of every screen once, before any matching takes place
        for( ScreenProp sp : screenProps )
            sp.updateCachedValues();
        this.popupRecognition = modelSettings.usePopupWindowRecognition();
        this.stopAtFirstMatch = modelSettings.doStopAtFirstMatch();
        this.binaryMatch = modelSettings.useBinaryMatchMethod();
    }

    public void prepareForServer()
    {
        // If there are no screens, createScreenGroups leaves screenGroups null, so this condition
        // holds on every call, nothing is built, and matching stays linear.
        if( binaryMatch && screenGroups == null )
        {
            createScreenGroups();
            if( screenGroups != null )
                buildHashIndex();
        }
    }

    /**
     * Indexes every screen of every group under its group-prefixed key. When two screens in one
     * group give the same key, put keeps the later one.
     */
    private void buildHashIndex()
    {
        final int length = screenProps.length;
        hashIndex = new HashMap<>( length );
        // One builder is shared by all keys; buildIdentificationKey clears it before appending.
        final StringBuilder sb = new StringBuilder();
        for( int g = 0 ; g < screenGroups.length ; g++ )
        {
            int c = 0;
            // This walks size entries starting at the group's start offset, which is valid only
            // after createScreenGroups has rebased the offsets onto the reordered array.
            for( int i = screenGroups[g].size, p = screenGroups[g].start ; c < i ; c++, p++ )
                hashIndex.put( Integer.toString(g) + "\t" + screenProps[p].buildIdentificationKey( sb ), screenProps[p] );
        }
    }

    /**
     * Find the screen properties that matches the screen state in the terminal model
     *
     * @param tm
     *            The terminal's current state model
     * @param screenMatches
     *            Optional list for receiving the matches. May be null if not needed.
     * @return <code>ScreenProp</code> if exactly one match is found,
     *         null in case no match has been found,
     *         null in case more than one match has been detected.
     */
    public ScreenProp getMatchingScreen( final HostScreen tm,
                                         ArrayList<ScreenProp> screenMatches )
    {
        final boolean adjust;
        // When the caller wants no list, finding a second match is enough to know the result will
        // be null. Setting adjust true lets the searches stop there instead of collecting every
        // match.
        if( adjust = screenMatches == null )
            screenMatches = new ArrayList<>(2);

        // The linear path covers binary match being off and also the case where no groups were
        // created, for example an empty screen list or prepareForServer not having been called.
        if( !binaryMatch || screenGroups == null )
            searchLinear( tm, screenMatches, adjust );
        else
            searchGrouped( tm, screenMatches, adjust );

        // Two or more matches give null, just like none; only the caller's list tells the two
        // cases apart.
        return screenMatches.size() == 1 ? screenMatches.get(0) : null;
    }

    /**
     * Search screen matches using linear search algorithm
     *
     * @param tm
     * @param screenMatches
     * @param stopAtSecondMatch
     */
    private void searchLinear( final HostScreen tm,
                               final ArrayList<ScreenProp> screenMatches,
                               final boolean stopAtSecondMatch )
    {
        // Holds k+1 for the window of the latest added match. The value 0 means that nothing
        // matched.
        int popupIndex = 0; // select first popup window or none
        int popupCount;
        // With recognition off, popupCount is 0, so the loop below runs once, for the full screen
        // only.
        if( !popupRecognition )
            popupCount = 0;
        else
        {
            if(0 == (popupCount = tm.getPopupWindowCount()))
                // same as not supporting popups
                popupCount = 0;
        }

        // Iterations 0 to popupCount-1 test the pop-up windows in order, and the final one tests
        // the full screen. For example, with two pop-ups, k=0 and k=1 are pop-ups and k=2 is the
        // main screen.
        for( int k = 0 ; k < (popupCount + 1) ; k++ )
        {
            final int startX, startY, tmWidth, tmHeight;
            final boolean lookingForPopup;
            if( k == popupCount )
            {
                // now is time to look for the main screen
                if( !screenMatches.isEmpty() )
                    // there is a popup window in display and we are not going to stack
                    // a main screen to it.
                    break;

                lookingForPopup = false;
                startX = 0;
                startY = 0;
                tmWidth = tm.getWidth();
                tmHeight = tm.getHeight();
            }
            else
            {
                final Rect rect = tm.getPopupWindow( k );
                lookingForPopup = true;
                startX = rect.x;
                startY = rect.y;
                tmWidth = rect.cx;
                tmHeight = rect.cy;
            }

            // Only screens with the same pop-up flag and exactly the window's size are compared by
            // content.
            for( final ScreenProp sp : this.screenProps )
            {
                if( sp.isPopup() == lookingForPopup
                    && sp.getWidth() == tmWidth
                    && sp.getHeight() == tmHeight )
                {
                    // matchesAt offsets every identification by the window's top-left corner.
                    if( !sp.matchesAt( tm, startX, startY ) )
                        continue;
                    popupIndex = k+1;
                    screenMatches.add( sp );
                    // The break ends only the scan of this window. Later pop-up windows are still
                    // searched, while the main screen is skipped because the list is no longer
                    // empty.
                    if( stopAtFirstMatch || stopAtSecondMatch && screenMatches.size() == 2 )
                        break;
                }
            }
        }

        // Example: popupCount 2 and a single match in window 1 give popupIndex 2, which decrements
        // to 1 and becomes the current window. A single main-screen match leaves popupIndex at
        // popupCount+1, which decrements to popupCount, so no window is selected.
        if( screenMatches.size() == 1 && popupIndex != 0 && --popupIndex < popupCount )
            tm.setCurrentPopupWindow( popupIndex );
    }

    /**
     * Search screen matches using grouped binary search algorithm
     *
     * @param tm
     * @param screenMatches
     * @param stopAtSecondMatch
     */
    private void searchGrouped( final HostScreen tm,
                                final ArrayList<ScreenProp> screenMatches,
                                final boolean stopAtSecondMatch )
    {
        // use hash search
        int popupIndex = 0; // select first popup window or none
        int popupCount;
        if( !popupRecognition )
            popupCount = 0;
        else
        {
            if( 0 == (popupCount = tm.getPopupWindowCount()) )
                // same as not supporting popups
                popupCount = 0;
        }

        for( int k = 0 ; k < (popupCount + 1) ; k++ )
        {
            final int startX, startY, tmWidth, tmHeight;
            final boolean lookingForPopup;
            if( k == popupCount )
            {
                // now is time to look for the main screen
                if( !screenMatches.isEmpty() )
                    // there is a popup window in display and we are not going to stack
                    // a main screen to it.
                    break;

                lookingForPopup = false;
                startX = 0;
                startY = 0;
                tmWidth = tm.getWidth();
                tmHeight = tm.getHeight();
            }
            else
            {
                final Rect rect = tm.getPopupWindow( k );
                lookingForPopup = true;
                startX = rect.x;
                startY = rect.y;
                tmWidth = rect.cx;
                tmHeight = rect.cy;
            }

            // The last group holds the screens that need a content-by-content check, so the hashed
            // loop covers only indices 0 to last-1.
            final int last = this.screenGroups.length-1;
            // The labelled block lets a stop condition skip both the hashed and the linear phase
            // for this window, while the outer loop still moves on to the next window.
            groupSearch:
            {
                for( int i = 0 ; i < last ; i++ )
                {
                    // try to match all matching screen props by group
                    final ScreenGroup group = this.screenGroups[i];
                    // All screens of a group compare equal in layout, so the first one's pop-up
                    // flag, size and identification rectangles stand for the whole group.
                    final ScreenProp sp = this.screenProps[group.start];
                    if( sp.isPopup() == lookingForPopup
                        && sp.getWidth() == tmWidth
                        && sp.getHeight() == tmHeight )
                    {
                        // is a matching group
                        final ScreenIdentificationProp[] identifications = sp.getIdentifications().getIdentifications();
                        final StringBuilder sb = new StringBuilder(128);
                        // The group index and tab prefix mirror the keys from buildHashIndex, so a
                        // lookup can only hit a screen of this same group.
                        sb.append(i).append('\t');
                        for( ScreenIdentificationProp sip : identifications )
                        {
                            int posX = sip.getX();
                            int posY = sip.getY();
                            int countY = sip.getCY();
                            final int cx = sip.getCX();
                            // This reads the identification rectangle row by row, cy rows of cx
                            // characters each. Example: x=2, y=0, cx=5, cy=2 on a pop-up at (10,4)
                            // reads 5 characters at (12,4) and then at (12,5).
                            while( --countY >= 0 )
                            {
                                // height
                                final String tmPart = tm.getHiddenStringAbsolute( posX + startX,
                                                                                  posY + startY,
                                                                                  cx );
                                sb.append( tmPart );
                                posY++;
                            }
                        }
                        // A hit needs the concatenated screen text to equal a stored key exactly.
                        // A miss means no screen of this group matches.
                        final ScreenProp matchingScreenProp = this.hashIndex.get( sb.toString() );
                        if( matchingScreenProp != null )
                        {
                            popupIndex = k+1;
                            screenMatches.add( matchingScreenProp );
                            if( stopAtFirstMatch || stopAtSecondMatch && screenMatches.size() == 2 )
                                break groupSearch;
                        }
                    }
                }

                // This is reached with a non-empty list only when matches came from an earlier
                // window, since a hit in this window with stopAtFirstMatch already left the block.
                if( !screenMatches.isEmpty() && this.stopAtFirstMatch )
                    break groupSearch;

                // linear search over the screens of the last group
                final int max = this.screenGroups[this.screenGroups.length-1].size;
                // The counter i runs size times while s walks from the last group's start offset.
                for( int i = max, s = this.screenGroups[this.screenGroups.length-1].start ; --i >= 0 ; s++ )
                {
                    final ScreenProp sp = this.screenProps[s];
                    if( sp.isPopup() == lookingForPopup
                        && sp.getWidth() == tmWidth
                        && sp.getHeight() == tmHeight )
                    {
                        if( !sp.matchesAt( tm, startX, startY ) )
                            continue;
                        popupIndex = k+1;
                        screenMatches.add( sp );
                        if( stopAtFirstMatch || stopAtSecondMatch && screenMatches.size() == 2 )
                            break;
                    }
                }
            }
        }

        if( screenMatches.size() == 1 && popupIndex != 0 && --popupIndex < popupCount )
            tm.setCurrentPopupWindow( popupIndex );
    }

    /**
     * Builds screenGroups and reorders screenProps so that each hashed group is a contiguous range
     * and the final group holds every other screen.
     */
    public void createScreenGroups()
    {
        if( !binaryMatch )
            return;

        if( this.screenProps.length == 0 )
        {
            screenGroups = null;
            return;
        }

        final ArrayList<ScreenProp> unsortedProps = new ArrayList<>();
        final ArrayList<ScreenProp> toBeLinearSearch = new ArrayList<>();
        ArrayList<ScreenGroup> groupedList;

        // build intermediate sorted array
        Collections.addAll( unsortedProps, this.screenProps );
        // compareTo orders by layout and then by name, so screens with equal layouts form adjacent
        // runs.
        Collections.sort( unsortedProps );

        {
            groupedList = new ArrayList<>();
            ScreenGroup sg;
            int j, k;
            {
                sg = new ScreenGroup(0);
                {
                    ScreenProp sp1 = unsortedProps.get(0);
                    for( j = 1, k = this.screenProps.length ; j < k ; j++ )
                    {
                        final ScreenProp sp2 = unsortedProps.get(j);
                        // An equal layout extends the current run, and a different one closes it
                        // and starts a new run at j.
                        if( sp1.compareLayout( sp2 ) == 0 )
                            sg.size++;
                        else
                        {
                            // A run becomes a hashed group only if it has at least 16 screens and
                            // its first screen allows modification. For example, a run of 20 such
                            // screens is grouped, while a run of 15 goes to linear search.
                            if( sg.size < 16 || !unsortedProps.get(sg.start).isModificationAllowed() )
                            {
                                // forces linear search
                                int n = sg.size;
                                int p = sg.start;
                                while( --n >= 0 )
                                    toBeLinearSearch.add( unsortedProps.get(p++) );
                            }
                            else
                                groupedList.add( sg );
                            sg = new ScreenGroup(j);
                            sp1 = sp2;
                        }
                    }
                } // for

                // The final run never hits the else branch inside the loop, so it is classified
                // here by the same rule.
                if( sg.size < 16 || !unsortedProps.get(sg.start).isModificationAllowed() )
                {
                    // forces linear search
                    j = sg.size;
                    k = sg.start;
                    while( --j >= 0 )
                        toBeLinearSearch.add( unsortedProps.get(k++) );
                }
                else
                    groupedList.add( sg );
            }

        }

        // prune grouped list if needed and adjust the offsets for the array
        {
            // Sorts the groups largest first; the comparator subtracts sizes.
            Collections.sort( groupedList, ( g1,g2 ) -> g2.size - g1.size );
            int j;
            int k;
            // Only the 16 largest groups are kept. With 18 groups, for example, the two smallest
            // are removed and their screens added to the linear list.
            for( j = groupedList.size() ; j > 16 ; )
            {
                final ScreenGroup tmpSg;
                tmpSg = groupedList.remove( --j );
                k = tmpSg.start;
                for( j = tmpSg.size ; --j >= 0 ; )
                    toBeLinearSearch.add( unsortedProps.get(k++) );
                // The inner loop reused j as its counter, so j is reset to the remaining group
                // count before the bound is checked again.
                j = groupedList.size();
            }
        }

        // Copies each group's screens into sortedList in group order and rebases start onto that
        // position. set(p, null) marks each copied entry as taken.
        final ArrayList<ScreenProp> sortedList = new ArrayList<>();
        for( ScreenGroup tmpSg : groupedList )
        {
            final int i = tmpSg.start;
            tmpSg.start = sortedList.size();
            for( int j = tmpSg.size, p = i ; --j >= 0 ; p++ )
                sortedList.add( unsortedProps.set( p, null ) );
        }
        // Once the nulls are gone, unsortedProps holds exactly the screens that are in no hashed
        // group, still in sort order.
        unsortedProps.removeAll( Collections.singleton( null ) );

        // adds the array for linear search
        {
            final ScreenGroup sg;
            // The linear group always comes last in screenGroups and may have size 0, which the
            // info report shows as an empty screen group.
            sg = new ScreenGroup( unsortedProps.isEmpty() ? 0 : sortedList.size());
            sg.size = unsortedProps.size();
            groupedList.add( sg );

            this.screenGroups = groupedList.toArray( new ScreenGroup[groupedList.size()] );
        }

        {
            // Writes the grouped screens first and then the linear ones, matching the start
            // offsets just assigned.
            int i = 0;
            for( ScreenProp sp : sortedList )
                this.screenProps[i++] = sp;

            for( ScreenProp sp : unsortedProps )
                this.screenProps[i++] = sp;

            assert( i == this.screenProps.length ) : "Wrong length: index=" + i + ", should be " + this.screenProps.length;
        }
    }

    /**
     * Appends a readable report of the match settings, the groups and any duplicate
     * identifications to sb. It returns true only when duplicates were found.
     */
    public boolean getScreenIdentificationInfo( final StringBuilder sb )
    {
        sb.append( "Host screen data:\n" );
        sb.append( binaryMatch
                   ? " - Screen matching using:\n    + Binary Match Method"
                   : " - Screen matching using:\n    + Linear Search Method" );
        if( popupRecognition )
            sb.append( "\n    + Pop-up window recognition" );
        if( stopAtFirstMatch )
            sb.append( "\n    + Stop search at first matching screen" );
        if( binaryMatch && this.screenGroups != null )
        {
            sb.append( "\n - Screen group" ).append( this.screenGroups.length == 1 ? ":" : "s:" );
            for( ScreenGroup sg : this.screenGroups )
            {
                sb.append( "\n    + " );
                if( sg.size == 0 )
                    sb.append( "empty screen group" );
                else
                {
                    if( sg.size == 1 )
                        sb.append( "one screen, " );
                    else
                        sb.append( sg.size ).append( " screens, " );

                    // Only the last group is searched linearly, so it shows no hash layout.
                    if( sg == this.screenGroups[this.screenGroups.length-1] )
                        sb.append( "using linear search" );
                    else
                    {
                        sb.append( "hash: " );
                        // The first screen's layout describes the whole group, since all its
                        // members compare equal.
                        this.screenProps[sg.start].describeLayout( sb );
                    }
                }
            }
        }

        { // --- duplicate entries detection ------------------------------------------------
            final ArrayList<DuplicateScreenGroup> duplicateGroups = new ArrayList<>();
            // Compares every pair once. Each screen collects the later screens that have an equal
            // layout, so screens A, B and C that are all equal give the groups A:[B,C] and B:[C].
            for( int i = 0, l = this.screenProps.length ; i < l ; i++ )
            {
                final ScreenProp sp = this.screenProps[i];
                DuplicateScreenGroup duplicates = null;
                for( int j = i+1 ; j < l ; j++ )
                {
                    final ScreenProp omni = this.screenProps[j];
                    if( sp.equalsIdentification( omni ) )
                    {
                        if( duplicates == null )
                        {
                            duplicates = new DuplicateScreenGroup( sp );
                            duplicateGroups.add( duplicates );
                        }
                        duplicates.duplicates.add( omni );
                    }
                }
            }
            if( !duplicateGroups.isEmpty() )
            {
                // The report lists groups ordered by the reference name of their first screen.
                Collections.sort( duplicateGroups );
                sb.append( "\n\nWARNING -- DUPLICATE SCREEN IDENTIFICATIONS:" );
                for( DuplicateScreenGroup dsg : duplicateGroups )
                {
                    sb.append( "\n - " + dsg.screenProp.getReferencePropName() + " matches " );
                    String separator = "";
                    for( ScreenProp sp : dsg.duplicates )
                    {
                        sb.append( separator ).append( sp.getReferencePropName() );
                        separator = ", ";
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Marks a range of screenProps by start index and count. It starts at size 1 because a run
     * begins with one screen.
     */
    private static class ScreenGroup
    {
        private int size;
        private int start;

        private ScreenGroup( final int start )
        {
            this.start = start;
            this.size = 1;
        }
    }

    /**
     * Holds one screen and the later screens whose layout equals it. Groups are ordered by the
     * collator on the first screen's reference name, and compareTo casts its argument to this
     * type.
     */
    private static class DuplicateScreenGroup implements Comparable
    {
        private final ScreenProp screenProp;
        private final ArrayList<ScreenProp> duplicates = new ArrayList<>();

        private DuplicateScreenGroup( final ScreenProp screenProp )
        {
            this.screenProp = screenProp;
        }

        // --- OTHER METHODS ------------------------------------------------------

        public int compareByName( final DuplicateScreenGroup o )
        {
            return Utilities.COLLATOR.compare( this.screenProp.getReferencePropName(),
                                               o.screenProp.getReferencePropName() );
        }

        // --- Comparable -----------------------------------------

        @Override
        public int compareTo( final Object o)
        {
            return compareByName( (DuplicateScreenGroup)o );
        }
    }
}
