package com.galvedor.term.prop;

import com.galvedor.Rect;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.term.HostField;
import com.galvedor.term.HostScreen;

/**
 * One identification rule: a rectangle at (x, y) of cx by cy cells on the host screen, plus a test
 * type. Its sort order comes from compareTo.
 */
public class ScreenIdentificationProp extends PropCnr implements Comparable<ScreenIdentificationProp>
{
    public static final String NAME_TYPE = "type";
    /**
     * The string to match, only when using {@link #ID_EXACT} or {@link #ID_NOTEXACT}.
     */
    public static final String NAME_MATCH = "match";
    /**
     * The data from the screen must be identical to the data of this entry.
     */
    public static final int ID_EXACT            = 0;
    /**
     * The data from the screen must be containing alphanumerical characters 
     * (a-z, A-Z, 0-9, '_', ' ' and \0) to be matching.
     */
    public static final int ID_ALPHA            = 1;
    /**
     * The data from the screen must be containing alphanumerical characters 
     * (a-z, A-Z and 0-9) to be matching.
     */
    public static final int ID_ALPHANOSPACE     = 2;
    /**
     * The data from the screen must be only numeric characters (0-9, space and \0)
     * to be matching.
     */
    public static final int ID_NUM              = 3;
    /**
     * The data from the screen must be only numeric characters (0-9, space and \0)
     * to be matching or can have +-.,: characters.
     */
    public static final int ID_VALUE            = 4;
    /**
     * The data from the screen may not contain space character or \0.
     */
    public static final int ID_NOSPACE          = 5;
    /**
     * The data from the screen must be completely filled with space or \0.
     */
    public static final int ID_SPACE            = 6;
    /**
     * The field must be at this position and of same length
     */
    public static final int ID_FIELDLEN         = 7;
    /**
     * The contents of the rectangle must not match the ID_EXACT type.
     */
    public static final int ID_NOTEXACT         = 8;
    /**
     * The screen must not have a pop-up window during the match process.
     */
    public static final int ID_NOTPOPUPWIN      = 9;

    /**
     * Indexed by the ID_ constants, so the entries must stay in the same order, from ID_EXACT (0)
     * to ID_NOTPOPUPWIN (9).
     */
    public static final String TYPES[] =
    {
        "Exact Rectangle", "Alphanumeric", "Alphanumeric Without Space",
        "Numeric (0-9 and Space)", "Numeric (0-9, Space and +-,.:)",
        "No Space",
        "Only Space", "Field: Same Position and Length",
        "Not Rectangle Contents",
        "Not Pop-up Window",
    };

    public static String getTypeDescription(int type)
    {
        // Bounds the array index. Any type outside 0 to 9 yields "Unknown type n" instead of
        // throwing.
        return type >= 0 && type <= ID_NOTPOPUPWIN
                ? TYPES[type]
                : ("Unknown type " + type);
    }

    private int column;
    private int row;
    private int width;
    private int height;
    private int type;
    private String matchString;

    public ScreenIdentificationProp()
    {
        super();
    }

    public ScreenIdentificationProp(Atom atom)
    {
        super(atom);
    }

    public boolean usesPropIndex()
    {
        return true;
    }

    /**
     * isMatching and compareTo use only these cached copies, so they stay stale until this runs
     * again after a property change.
     */
    protected void updateCachedValues()
    {
        matchString = getString(NAME_MATCH);
        type = getInt(NAME_TYPE);
        column = getInt("x");
        row = getInt("y");
        width = getInt("cx");
        // A field-length rule always covers one row, whatever cy holds.
        height = type != ID_FIELDLEN ? getInt("cy") : 1;
    }

    public int getX()
    {
        return column;
    }

    public int getY()
    {
        return row;
    }

    public int getCX()
    {
        return width;
    }

    public int getCY()
    {
        return height;
    }

    public int getType()
    {
        return type;
    }

    public String getMatchString()
    {
        // Reads the live property, whereas matching uses the copy cached by updateCachedValues.
        return getString(NAME_MATCH);
    }

    /**
     * Set the match string, if needed for the exact match string.
     */
    public void setMatchString(String matchString)
    {
        setString(NAME_MATCH, matchString);
    }

    /**
     * Only the exact identification types can be modified.
     */
    boolean isModificationAllowed()
    {
        return type == ID_EXACT;
    }

    /**
     * Check for matching rectangle in this screen, using type of identification.
     */
    public boolean isMatching(HostScreen screen, final int xOffset, final int yOffset)
    {
        // Fails if any popup window not anchored at (xOffset, yOffset) has exactly this width and
        // height. With a 40 by 10 rule and offset (5, 3), a 40 by 10 window at (20, 8) fails the
        // rule, while one at (5, 3) is ignored.
        if (type == ID_NOTPOPUPWIN)
        {
            for (Rect rect : screen.getPopupWindows())
            {
                if ((rect.x != xOffset || rect.y != yOffset) && rect.cx == width && rect.cy == height)
                    return false;
            }
            return true;
        }
        return isMatchingLax(type, matchString, column, row, width, height, screen, xOffset, yOffset);
    }

    /**
     * Check for matching rectangle in this screen, using type of identification.
     * @param type The type to match
     * @param matchString The contents to match, for some matching types 
     * @param column The column where the rectangle starts
     * @param row The row where the rectangle starts
     * @param width The width of the rectangle
     * @param height The height of the rectangle
     * @param screen The source screen
     * @param xOffset An x-offset to screen rectangle. Mainly for popup window matches.
     * @param yOffset An y-offset to screen rectangle. Mainly for popup window matches.
     */
    public static boolean isMatchingLax(int type, String matchString,
            final int column, final int row, final int width, final int height,
            HostScreen screen, final int xOffset, final int yOffset)
    {
        // Characters are stored row by row, so cell (x, y) sits at y * screen width + x. With
        // width 80, row 2, column 10 and no offset, the start index is 170. The rectangle plus
        // offsets must lie inside the screen, or the array read throws.
        final char[] data = screen.getCharacters();
        final int sw = screen.getWidth();
        int index = (row + yOffset) * sw + column + xOffset;
        switch(type)
        {
            case ID_EXACT:
                // The match string holds the rectangle row after row with no separators, so a 3 by
                // 2 rectangle needs 6 characters. A null or differently sized string never
                // matches. NUL cells compare as spaces.
                if (matchString != null && matchString.length() == width * height)
                {
                    int yi, xi, si;
                    char ch;
                    for (yi = 0, si = 0; yi < height; yi++)
                    {
                        for (xi = 0; xi < width; xi++)
                        {
                            ch = data[index + xi];
                            if (ch == 0)
                                ch = ' ';
                            if (ch != matchString.charAt(si++))
                                return false;
                        }
                        index += sw;
                    }
                }
                else
                {
                    return false;
                }
                break;
            case ID_ALPHA:
            {
                char ch;
                for (int yi = 0; yi < height; yi++)
                {
                    for (int xi = 0; xi < width; xi++)
                    {
                        ch = data[index + xi];
                        // Only ASCII letters and digits count, together with space, NUL and
                        // underscore.
                        if (!(   (ch >= 'A' && ch <= 'Z')
                              || (ch >= 'a' && ch <= 'z')
                              || (ch >= '0' && ch <= '9')
                              || (ch == ' ')
                              || (ch == '\0')
                              || (ch == '_')
                              ))
                        {
                            return false;
                        }
                    }
                    index += sw;
                }
                break;
            }
            case ID_ALPHANOSPACE:
            {
                for (int y = 0; y < height; y++)
                {
                    for (int x = 0; x < width; x++)
                    {
                        char ch = data[index + x];
                        // Unlike ID_ALPHA, a single space, NUL or underscore fails the rule.
                        if (!(   (ch >= 'A' && ch <= 'Z')
                              || (ch >= 'a' && ch <= 'z')
                              || (ch >= '0' && ch <= '9')
                              ))
                            return false;
                    }
                    index += sw;
                }
                break;
            }
            case ID_NUM:
            {
                char ch;
                for (int y = 0; y < height; y++)
                {
                    for (int x = 0; x < width; x++)
                    {
                        ch = data[index + x];
                        if (!(   (ch >= '0' && ch <= '9')
                              || (ch == 0)
                              || (ch == ' ')
                              ))
                            return false;
                    }
                    index += sw;
                }
                break;
            }
            case ID_VALUE:
            {
                char ch;
                for (int y = 0; y < height; y++)
                {
                    for (int x = 0; x < width; x++)
                    {
                        ch = data[index + x];
                        if (!(   (ch >= '0' && ch <= '9')
                              || (ch == 0)
                              || (ch == ' ')
                              || (ch == '+')
                              || (ch == '-')
                              || (ch == ':')
                              || (ch == ',')
                              || (ch == '.')
                              ))
                            return false;
                    }
                    index += sw;
                }
                break;
            }
            case ID_NOSPACE:
            {
                char ch;
                for (int y = 0; y < height; y++)
                {
                    for (int x = 0; x < width; x++)
                    {
                        ch = data[index + x];
                        if (ch == 0 || ch == ' ')
                            return false;
                    }
                    index += sw;
                }
                break;
            }
            case ID_SPACE:
            {
                char ch;
                for (int y = 0; y < height; y++)
                {
                    for (int x = 0; x < width; x++)
                    {
                        ch = data[index + x];
                        if (ch != 0 && ch != ' ')
                            return false;
                    }
                    index += sw;
                }
                break;
            }
            case ID_FIELDLEN:
            {
                // Looks only at the field found at the offset position. It must start exactly
                // there and be width characters long; height plays no part.
                HostField scrField = screen.getFieldAbsolute(column + xOffset, row + yOffset);
                if (   scrField == null
                    || scrField.x != column + xOffset || scrField.y != row + yOffset
                    || scrField.length != width)
                    return false;
                break;
            }
            case ID_NOTEXACT:
            {
                // Inverse of ID_EXACT: true at the first differing cell, and false when every cell
                // is equal. A null or wrongly sized match string also gives false, so it never
                // passes.
                if (matchString != null && matchString.length() == width * height)
                {
                    int yi, xi, si;
                    char ch;
                    for (yi = 0, si = 0; yi < height; yi++)
                    {
                        for (xi = 0; xi < width; xi++)
                        {
                            ch = data[index + xi];
                            if (ch == 0)
                                ch = ' ';
                            if (ch != matchString.charAt(si++))
                                return true;
                        }
                        index += sw;
                    }
                    return false;
                }
                else
                {
                    return false;
                }
            }
            // Popup windows are checked in isMatching, so through this static call the rule always
            // passes.
            case ID_NOTPOPUPWIN:
                return true;
            default:
                // Unknown types never match.
                return false;
        }
        return true;
    }

    public int compareTo(ScreenIdentificationProp anotherSI)
    {
        // Orders by type, then column, row, width and height. The match string is compared only
        // for the two exact types, and only when both strings are set. Otherwise rules equal in
        // all other values compare as 0.
        int result = type - anotherSI.type;
        if (result == 0)
        {
            result = column - anotherSI.column;
            if (result == 0)
            {
                result = row - anotherSI.row;
                if (result == 0)
                {
                    result = width - anotherSI.width;
                    if (result == 0)
                    {
                        result = height - anotherSI.height;
                        if (result == 0 && (type == ID_EXACT || type == ID_NOTEXACT) && matchString != null && anotherSI.matchString != null)
                            result = matchString.compareTo(anotherSI.matchString);
                    }
                }
            }
        }
        return result;
    }
}
