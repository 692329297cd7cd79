/*
 * Represents a folder, identified by a URI, inside the property container tree. Its settings prop
 * supplies a description, a selector and a themes mask. Selection and the themes mask both combine
 * this folder's settings with those of its ancestor containers by recursing through getParent().
 * Tree comparison and hashing key on the URI.
 */
package com.galvedor.prop;

import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.ThemesProp;

import java.net.URI;
import java.util.Objects;

public class FolderURIPropCnr extends PropCnr implements ISelectorExpression {

    public static final String FILE_NAME = ".iiziFolder";

    private URI uri;

    public FolderURIPropCnr() {}

    public FolderURIPropCnr(Atom atom, URI u) {
        super(atom);
        uri = u;
    }

    public URI getURI() {
        return uri;
    }

    @Override
    public FolderURIPropCnr clone() throws CloneNotSupportedException {
        return (FolderURIPropCnr)super.clone();
    }

    @Override
    public boolean isPropFolder() {
        return true;
    }

    @Override
    public boolean isPropFile() {
        return false;
    }

    public FolderSettingsProp getSettings() {
        return getProp(Atom.SETTINGS, FolderSettingsProp.class);
    }

    public String getDescription() {
        FolderSettingsProp p = getSettings();
        return p != null ? p.getDescription() : null;
    }

    /**
     * True only if this folder's settings selector, when settings exist, accepts envProps and the
     * parent, when it is an ISelectorExpression, is selected too, so the check climbs the parent
     * chain.
     */
    @Override
    public boolean isSelected(EnvProps envProps) {
        FolderSettingsProp p = getSettings();
        if (p != null) {
            if(   !p.isSelected(envProps)
                ) {
                return false;
            }
        }
        PropCnr pc = getParent();
        return    !(pc instanceof ISelectorExpression)
               || ((ISelectorExpression)pc).isSelected(envProps)
                                              ;
    }

    public boolean hasSelector() {
        FolderSettingsProp p = getSettings();
        return    p != null
               && p.hasSelector()
               ;
    }

    /**
     * Without a THEMES prop the inherited mask passes through unchanged; otherwise it is
     * intersected with the inherited one, and the result is handed up to the parent folder as its
     * inherited mask.
     */
    public GThemes getThemesMask(GThemes inheritedThemes) {
        GThemes mask = null;

        FolderSettingsProp p = getSettings();
        if (p != null) {
            ThemesProp tp = p.getProp(Atom.THEMES, ThemesProp.class);
            if (tp != null) {
                mask = tp.getPropValue();
            }
        }
        if (mask == null) {
            mask = inheritedThemes;
        } else {
            mask = mask.computeIntersection(inheritedThemes);
        }
        // Stops climbing once the mask is a null mask and returns it as is.
        if (mask != null && mask.isNullMask()) {
            return mask;
        }
        final PropCnr pc = getParent();
        // A parent that is not a FolderURIPropCnr ends the recursion with the mask built so far.
        return pc instanceof FolderURIPropCnr ? ((FolderURIPropCnr)pc).getThemesMask(mask) : mask;
    }

    @Override
    protected final Object equalsTree(PropCnr pc, int mode) {

        return super.equalsTree(pc,mode);
    }

    /**
     * Returns pc, meaning the trees differ, unless pc is a FolderURIPropCnr with an equal URI
     * (both null counts as equal); only then are the props compared by the superclass.
     */
    @Override
    protected Object equalsTree(PropCnr pc, Class<? extends IGProp<?>> ignorePropTypes, int mode) {
        return    pc instanceof FolderURIPropCnr
               && Objects.equals(uri,((FolderURIPropCnr)pc).uri)
               ? super.equalsTree(pc,ignorePropTypes,mode)
               : pc
               ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri);
    }

    @Override
    protected String paramString(boolean full) {
        return super.paramString(full) + ",URI=" + getURI() + ",hasSelector=" + hasSelector() + ",description=" + getDescription();
    }

}
