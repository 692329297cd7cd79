/*
 * Backs a session administration view: it lists every active application session of the server in
 * a table, keeps the stop and details actions enabled only while a row is selected, shows details
 * of the selected session, and disconnects selected sessions after confirmation. The root create
 * handler caches the table, actions and detail fields that the other handlers use, so it must run
 * first. Rows carry the session UUID in column 0, and details, stop and refresh find the live
 * session or the earlier selection by matching that UUID. The list is reloaded on the refresh
 * action, on focus and after stopping, and a server action is forwarded to the dashboard's
 * save-settings action.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSFocus;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSFocusEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.UserSessions;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;

@VS(ref = "ServerAdmin:/vs/sessions")
public class SessionsDesktop {
    /**
     * Each row holds UUID, user ID, session ID, application ID and creation time, in that order.
     */
    private VSTable sessions;
    private VSAction stopSessions;
    private VSAction detailsSessions;
    private VSField userId, userName, deviceId, application, properties;

    @OnVSCreate(name = "")
    public void onSessionsCreate(VSCreateEvent event) throws ValueConversionException, NotFoundException {
        VirtualSpace nsApplication = event.getVirtualSpace();
        sessions = nsApplication.getTable("sessions/sessions");
        stopSessions = nsApplication.getAction("sessions/stop");
        detailsSessions = nsApplication.getAction("sessions/details");
        userId = nsApplication.getField("sessionDetails/userId");
        userName = nsApplication.getField("sessionDetails/userName");
        deviceId = nsApplication.getField("sessionDetails/deviceId");
        application = nsApplication.getField("sessionDetails/application");
        properties = nsApplication.getField("sessionDetails/properties");

        // Clearing the selection first makes the refresh find no selected row, so sessionInd stays
        // -1 and stop and details start disabled.
        sessions.setSelection(-1); // Nothing selected at beginning
        onRefreshSessions(null); // Refresh
        boolean selected = sessions.getSelectedIndex() != -1;
        stopSessions.setEnabled(selected);
        detailsSessions.setEnabled(selected);
    }

    @OnVSCreate(name = "sessions/sessions")
    public void onSessionsTableCreate(VSCreateEvent event) {
        ((VSTable) event.getSource()).addListener((tableEvent) -> {
            // Re-evaluated on every table event, the same rule as at creation.
            boolean selected = sessions.getSelectedIndex() != -1;
            stopSessions.setEnabled(selected);
            detailsSessions.setEnabled(selected);
        });
    }

    @OnVSAction(name = "sessions/search")
    public void onSearchSessions(VSActionEvent event) throws ValueConversionException, NotFoundException {

    }

    @OnVSAction(name = "sessions/refresh")
    public void onRefreshSessions(VSActionEvent event) throws ValueConversionException, NotFoundException {
        // A snapshot of the live sessions; sessions opened later appear only on the next refresh.
        UserSessions[] userSessionsList = ServerShell.getInstance().getActiveUserSessions().getUserSessions();
        VSRow selectedRow = sessions.getFirstSelectedRow();
        // The selected UUID is kept before clear() so the same session can be reselected
        // afterwards.
        String selectedId = selectedRow != null ? selectedRow.getValue(0).toString() : null;
        int sessionInd = -1;
        int rowInd = 0;

        sessions.clear();

        for (UserSessions userSession : userSessionsList) {
            Value app = new Value(userSession.getAppID());
            // One user value is shared by all sessions of this UserSessions entry.
            Value user = new Value(userSession.getUserIdentifier().getUserID());

            for (String sessionId : userSession.getSessionIDs()) {
                AppSessionGyro appSession = userSession.getAppSessionGyro(sessionId);

                long creationMillis = appSession.getAppSessionInfo().creationTime;
                // Epoch milliseconds become a local date-time in the server's default zone.
                Value creationTime = new Value(LocalDateTime.ofInstant(Instant.ofEpochMilli(creationMillis), ZoneId.systemDefault()));
                Value sessionNumber = new Value(sessionId);
                Value uuid = new Value(appSession.getAppSessionInfo().getUUIDString());
                // Column 3 shows each app session's own application ID.
                app = new Value(appSession.getAppID());

                Value[] values = {uuid, user, sessionNumber, app, creationTime};
                // rowInd counts rows across all users, so it equals the table index; for example
                // if the selected session is the third row added, sessionInd becomes 2, and if it
                // has gone it stays -1 and the selection is cleared.
                if (appSession.getAppSessionInfo().getUUIDString().equals(selectedId))
                    sessionInd = rowInd;
                sessions.addRow(values);
                rowInd++;
            }
        }

        sessions.setSelection(sessionInd); // retain the selection
    }

    @OnVSAction(name = "sessions/details")
    public void onSessionDetails(VSActionEvent event) throws ValueConversionException, NotFoundException {
        // With no selected row, every detail field below is set to null.
        VSRow vsr = sessions.getFirstSelectedRow();

        String uid = null, name = null;

        String sessDevice = null;
        String sessSoftware = null;

        StringBuilder sb = new StringBuilder();
        if (vsr != null) {
            String id = vsr.getValue(0).toString();

            for (UserSessions userSession : ServerShell.getInstance().getActiveUserSessions().getUserSessions()) {
                for (AppSessionGyro asg : userSession.getAllAppSessionGyros()) {
                    // The session is found by UUID across all users; one that closed after the
                    // last refresh leaves the fields null.
                    if (id.equals(asg.getAppSessionInfo().getUUIDString())) {
                        uid = vsr.getValue(1).toString();
                        name = vsr.getValue(1).toString();

                        // List the non-empty client environment properties
                        Map<String, String> map = (Map<String, String>) asg.getEnvironment().getClientEnv().getPropValue();
                        String value;
                        for (String key : map.keySet()) {
                            value = map.get(key);
                            if (value == null || value.isEmpty())
                                continue;
                            sb.append(key).append(":").append(value).append("\n");
                        }
                    }
                }
            }
        }

        userId.set_String(uid);
        userName.set_String(name);

        deviceId.set_String(sessDevice);
        application.set_String(sessSoftware);

        userId.set_String(uid);
        // An empty builder gives null rather than an empty string.
        properties.set_String(sb.length() > 0 ? sb.toString() : null);
    }


    @OnVSAction(name = "sessions/stop")
    public void onAppSessionStop(VSActionEvent event) throws ValueConversionException, NotFoundException {
        // Result 0 is the "Yes" button; nothing is disposed before it.
        event.getAppSessionGyro().messageBox((result) -> {
            if (result == 0) {
                // Every selected row is handled, each matched to a live session by its UUID.
                for (VSRow vsRow : sessions.getSelectedRows()) {
                    String id = vsRow.getValue(0).toString();
                    for (UserSessions userSession : ServerShell.getInstance().getActiveUserSessions().getUserSessions()) {
                        for (String sid : userSession.getSessionIDs()) {
                            AppSessionGyro asg = userSession.getAppSessionGyro(sid);

                            if (id.equals(asg.getAppSessionInfo().getUUIDString())) {
                                // Disconnecting the own session needs a separate confirmation
                                if (asg.equals(event.getAppSessionGyro())) {
                                    event.getAppSessionGyro().messageBox((action) -> {
                                        if (action == 0 && !asg.isDisposed())
                                            asg.dispose();
                                    }, 3, "WARNING : Current Session Disconnection !",
                                            "Are you sure you want to disconnect the current session, this will kill the session that you are using ?",
                                            new String[]{"Yes", "No"});
                                } else if (!asg.isDisposed())
                                    asg.dispose();
                                // Ends the scan of this user's sessions after the match; other
                                // users are still scanned.
                                break;
                            }
                        }
                    }
                }
                try {
                    // Reloads the table after the disposals; a failure is only logged, since the
                    // callback cannot throw these checked exceptions.
                    onRefreshSessions(null);
                } catch (ValueConversionException | NotFoundException ex) {
                    ILog.WARNING("Could not update sessions: " + ex.getMessage());
                }

            }
        }, 2, "Disconnect session", "Are you sure you want to disconnect the selected session?",
                new String[]{"Yes", "No"});
    }

    /**
     * Looks up the dashboard's saveSettings action by reference and runs it.
     */
    @OnVSAction(name = "serverAction")
    public void onSave(VSActionEvent event) {
        ((VSAction) (Object) event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/saveSettings", true)).invokeExecute();
    }

    @OnVSFocus(name = "sessions")
    public void onSessionsFocus(VSFocusEvent event) {
        // Focusing the view reloads the list; errors are logged instead of propagated.
        try {
            onRefreshSessions(null);
        } catch (ValueConversionException | NotFoundException ex) {
            ILog.WARNING("Could not update sessions: " + ex.getMessage());
        }
    }
}
