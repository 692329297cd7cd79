package com.galvedor.event;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.List;

/**
 * A property was moved out of a container (6, fired at the old container) or into its new
 * place (7, fired at the property). Handlers may add objects to {@link #getAttachments()},
 * which the "moved from" event passes on to the "moved to" event.
 */
public class PropMoveEvent extends GEvent {

    private final Atom oldAtom;
    private final PropCnr oldContainer;
    private final GProp<?>[] oldProps;
    /**
     * Created for each event. Handlers add through getAttachments, and the moved-to event receives
     * the list through addAttachments.
     */
    private final List<Object> attachments = new ArrayList<Object>();

    /**
     * @param eventID 6 for moved from, 7 for moved to
     * @param prop the moved property
     * @param oldAtom its name in the old container
     * @param oldContainer the old container
     * @param oldProps the properties of the old container before the move
     */
    public PropMoveEvent(int eventID, GProp<?> prop, Atom oldAtom, PropCnr oldContainer, GProp<?>[] oldProps) {
        super(prop, eventID, false);
        this.oldAtom = oldAtom;
        this.oldContainer = oldContainer;
        this.oldProps = oldProps;
    }

    public Atom getOldAtom() {
        return oldAtom;
    }

    public PropCnr getOldContainer() {
        return oldContainer;
    }

    /** The objects attached to this event by its handlers (modifiable). */
    public List<Object> getAttachments() {
        return attachments;
    }

    public void addAttachments(List<Object> objects) {
        // Appends, so attachments already on this event are kept and duplicates are not removed.
        attachments.addAll(objects);
    }

    @Override
    protected void appendDetails(StringBuilder sb) {
        sb.append(",oldName=").append(oldAtom);
        sb.append(",oldContainer=").append(oldContainer != null ? oldContainer.getPropName() : null);
        if (oldProps != null) {
            // Only the count is printed, e.g. oldSize=3 for an old container that held three
            // properties.
            sb.append(",oldSize=").append(oldProps.length);
        }
    }
}
