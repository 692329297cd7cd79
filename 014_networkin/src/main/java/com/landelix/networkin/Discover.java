/*
 * Fills and shows another user's business card, and runs the nearby-user search. The card fill
 * reads the user's latest location time and profile details, then looks the user up among the
 * session's contacts through Helper. It writes the card's VS fields, shows phone and email only
 * for confirmed contacts, and picks the action button from the contact state. The neighbor search
 * fills a table whose rows, when selected, feed back into the same card fill. All state is shared
 * through Model.
 */
package com.landelix.networkin;

import com.landelix.networkin.user.Contact;
import com.landelix.networkin.user.UserDetailsHelper;
import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.mlist.MLItemProp;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.server.geo.Nearby;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.util.List;

public class Discover {

    private final Model model;
    private final Helper helper;

    public Discover(Model model, Helper helper) {
        this.model = model;
        this.helper = helper;
    }

    /**
     * Unlike the plain fill, this also records the card's subject in model.businessCardUser and
     * moves focus to the card. Events uses the plain fill when it invites without showing the
     * card.
     */
    public void fillBusinessCardVsFieldsAndFocus(AuthenticatedUser user) {
        model.businessCardUser = user;
        fillBusinessCardVsFields(user);
        model.businesscard.group.requestFocus();
    }

    void fillBusinessCardVsFields(AuthenticatedUser user) {
        DeviceLocation location = null;
        // A failed location lookup only leaves the discovered-since text empty; the rest of the
        // card is still filled.
        try {
            location = user.getLocationHistory().getLatestLocation();
        } catch (Exception ex) {
            ILog.WARNING(getClass(), "Failed getting user ID " + model.uid + " latest location", ex);
        }

        long now = System.currentTimeMillis();
        long timestamp = location != null ? location.getLocation().timestamp : 0L;
        long distanceInSeconds = 0L;
        String cheerleaderDiscoveredSince = "";
        // A timestamp of 0 means no known location, so no duration text is built.
        if (timestamp != 0) {
            // Integer division truncates. A location 90,500 ms old gives 90 seconds.
            distanceInSeconds = (now - timestamp) / 1000;
            cheerleaderDiscoveredSince = model.appSessionGyro.getPrettyLocaledTexts().decorateDuration(distanceInSeconds, 10L, 1, 3);
        }

        long uid = user.getBasicUserInfo().id;
        String email = user.getBasicUserInfo().email;
        String formattedname = UserDetailsHelper.getUserDetail(user, UserDetailsHelper.FORMATTED_NAME);
        String headline = UserDetailsHelper.getUserDetail(user, UserDetailsHelper.HEADLINE);
        String summary = UserDetailsHelper.getUserDetail(user, UserDetailsHelper.SUMMARY);
        String phone = UserDetailsHelper.getUserDetail(user, UserDetailsHelper.PHONE);
        String profileUrl = UserDetailsHelper.getUserDetail(user, UserDetailsHelper.LINKEDIN_PROFILE_URL);

        // Only show invite/accept btn if not in already in Contacts.
        Contact contact = helper.findContactInVS(uid);

        try {
            model.businesscard.invitedUid.set_Long(uid);
            VSField phoneField = model.businesscard.phone;
            VSField emailField = model.businesscard.email;
            VSField urlField = model.businesscard.linkedinurl;
             // Show contact details only if in connected state already.
            if (contact != null && contact.isConfirmed() && phone != null && !phone.isEmpty()) {
                String safePhone = HTMLUtilities.escapeTagValueString(phone);
                KString phoneKstr = new KString(KString.Type.HTML, "<A style=\"color:#007EFF;display:block;padding-top:5px;padding-bottom:5px;\" type=\"external\" href=\"tel:" + safePhone + "\">" + safePhone + "</A>", true);
                phoneField.set_KString(phoneKstr);
            } else {
                // The card fields are reused across users, so clearing here stops a previous
                // card's phone from showing.
                phoneField.set_String("");
            }
            // Visibility follows confirmation alone. A confirmed contact without a phone shows an
            // empty phone field.
            if (contact != null && contact.isConfirmed()) {
                KString kstr = new KString(KString.Type.HTML, "<A style=\"color:#007EFF;display:block;padding-top:10px;padding-bottom:10px;\" type=\"external\" href=\"mailto:" + email + "\">" + email + "</A>", true);
                emailField.set_KString(kstr);
                phoneField.setVisible(true);
                emailField.setVisible(true);
            } else {
                phoneField.setVisible(false);
                emailField.setVisible(false);
            }
            urlField.set_String(profileUrl);
            model.businesscard.formattedname.set_String(formattedname);
            model.businesscard.headline.set_String(headline);
            model.businesscard.invitedTimestamp.set_String(cheerleaderDiscoveredSince);
            model.businesscard.summary.set_String(summary);

            // Pending is checked before confirmed, so PENDING wins if both hold. A contact that is
            // neither gets LATER.
            if (contact == null) {
                helper.showBusinessCardButton(BusinessCardButton.INVITE);
            } else if (contact.isPending()) {
                helper.showBusinessCardButton(BusinessCardButton.PENDING);
            } else if (contact.isConfirmed()) {
                helper.showBusinessCardButton(BusinessCardButton.REMOVE);
            } else {
                helper.showBusinessCardButton(BusinessCardButton.LATER);
            }

        } catch (ValueConversionException x) {
            ILog.SEVERE(getClass(), "Cannot convert values in VS");
        } catch (KStringException ke) {
            ILog.SEVERE(getClass(), "Cannot create KString");
        }
    }

    /**
     * The radius and timeout are read from the session settings on each search, so changes apply
     * to the next search.
     */
    void searchNeighborsAroundYou(VSActionEvent event) throws InterruptedException, ValueConversionException {
        event.getSource().setSelected(true);
        long distanceInMeters = model.settings.searchradius.get_Long();
        long searchTimeoutInMillis = model.settings.searchtimeout.get_Long();
        List<Nearby> neighbors = model.authenticatedUser.getLocationHistory().findNearbyUsers(distanceInMeters, searchTimeoutInMillis);
        VSTable neighborsTable = model.discover.neighbors;
        // The table is cleared before the result check, so an empty or null result leaves no stale
        // rows.
        neighborsTable.clear();
        if (neighbors != null && !neighbors.isEmpty()) {
            for (Nearby n : neighbors) {
                Value uid = new Value(n.getUserLocationHistory().user.getBasicUserInfo().id);
                Value distance = new Value(n.getDistance());
                Value timestamp = new Value(n.getUserLocationHistory().location.getLocation().timestamp);
                Value lastname = new Value("");
                // The uid must stay in column 0, because onSelectNearbyUser reads it back from
                // there. The fourth column is always an empty string.
                Value[] row = new Value[]{uid, distance, timestamp, lastname};
                neighborsTable.addRow(row);
            }
        }
        // Focus moves to the discover group even when no neighbors were found.
        model.discover.group.requestFocus();
    }

    void onSelectNearbyUser(VSActionEvent event) {
        MLItemProp trigger = (MLItemProp) event.getTrigger();
        // The trigger is cast to MLItemProp, so this handler expects a list item as its trigger.
        long uid = trigger.getContentItem().getVSRow().getValue(0).toLong();
        UserAuthentication ua = UserAuthentication.getInstance();
        AuthenticatedUser authUser = ua.getUser(uid);
        // An unknown uid is ignored silently and the card is not shown.
        if (authUser != null) {
            fillBusinessCardVsFieldsAndFocus(authUser);
        }
    }

    void meetNowAction(VSActionEvent event) {
        model.appSessionGyro.messageBox(index -> {
        }, 1, "Not implemented yet", "Not implemented yet");
    }
}
