/*
 * Drives an admin screen listing the server's active user sessions. The whole-space create handler
 * binds the table, search field, actions and detail fields, then fills the table. Refresh, search
 * and focus all rebuild the rows from the server's current sessions, filtered by the search text,
 * and keep the previous selection by matching the session UUID in column 0. Details and stop find
 * the live session object again by that UUID. A table listener enables stop and details only while
 * a row is selected, and it reads the bound fields, so they must already be set when it fires.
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
import java.util.Set;

@VS(ref = "ServerAdmin:/vs/sessions")
public class SessionsDesktop {
    /**
     * Each row holds, in order, the session UUID, user ID, session identifier, application ID and
     * creation time, as built in onRefreshSessions.
     */
    private VSTable sessions;
    private VSField searchText;

    private VSAction stopSessions;
    private VSAction detailsSessions;

    /**
     * Detail fields that onSessionDetails fills from the first selected row.
     */
    private VSField userId;
    private VSField userName;
    private VSField deviceId;
    private VSField application;
    private VSField properties;


    /**
     * The empty name targets the whole virtual space. The fields are bound before the refresh
     * because the refresh reads searchText and sessions.
     */
    @OnVSCreate(name = "")
    public void onSessionsCreate(VSCreateEvent event) throws ValueConversionException, NotFoundException{
        VirtualSpace vs = event.getVirtualSpace();
        sessions  = vs.getTable("sessions/sessions");
        searchText = vs.getField("sessions/searchText");
        stopSessions = vs.getAction("sessions/stop");
        detailsSessions = vs.getAction("sessions/details");
        userId = vs.getField("sessionDetails/userId");
        userName = vs.getField("sessionDetails/userName");
        deviceId = vs.getField("sessionDetails/deviceId");
        application = vs.getField("sessionDetails/application");
        properties = vs.getField("sessionDetails/properties");

        // With the selection cleared, the refresh finds no selected row and leaves the selection
        // at -1, so both actions start disabled.
        sessions.setSelection(-1);
        onRefreshSessions(null);

        boolean selection = sessions.getSelectedIndex() != -1;
        stopSessions.setEnabled(selection);
        detailsSessions.setEnabled(selection);
    }

    @OnVSCreate(name = "sessions/sessions")
    public void onSessionsTableCreate(VSCreateEvent event) {
        VSTable table = (VSTable) event.getSource();
        // Runs on each selection change and keeps the two actions in step with whether any row is
        // selected.
        table.addListener(e -> {
            boolean selection = sessions.getSelectedIndex() != -1;
            stopSessions.setEnabled(selection);
            detailsSessions.setEnabled(selection);
        });
    }

    @OnVSAction(name = "sessions/search")
    public void onSearchSessions(VSActionEvent event) throws ValueConversionException, NotFoundException {
        onRefreshSessions(event);
    }

    @OnVSAction(name = "sessions/refresh")
    public void onRefreshSessions(VSActionEvent event) throws ValueConversionException, NotFoundException {

        // Takes one snapshot of the active sessions, so every row in this refresh comes from the
        // same array.
        final UserSessions[] userSessions = ServerShell.getInstance().getActiveUserSessions().getUserSessions();

        // Only the sessions whose user, application or identifier hold the search text
        String search = searchText.isNull() ? "" : searchText.get_String().trim().toLowerCase();
        // The selected UUID is read before clear() empties the table, so the same session can be
        // selected again afterwards.
        VSRow selectedRow = sessions.getFirstSelectedRow();
        String selectedId = selectedRow != null ? selectedRow.getValue(0).toString() : null;
        // Stays -1 when the previously selected session is gone or filtered out, which leaves no
        // row selected.
        int sessionInd = -1;
        int rowInd = 0;
        sessions.clear();
        for (UserSessions userSession : userSessions) {
            Value application = new Value(userSession.getAppID());
            Value uid = new Value(userSession.getUserIdentifier().getUserID());

            for (String sessionId : userSession.getSessionIDs()) {

                AppSessionGyro appSession = userSession.getAppSessionGyro(sessionId);

                long time = appSession.getAppSessionInfo().creationTime;
                // The creation time is in epoch milliseconds and is shown as a local date-time in
                // the server's default zone.
                Value creationTime = new Value(LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault()));

                Value identifier = new Value(sessionId);
                Value session = new Value(appSession.getAppSessionInfo().getUUIDString());
                application = new Value(appSession.getAppID());

                Value[] values = new Value[]{session, uid, identifier, application, creationTime};

                // The fields are joined with newlines, so a match cannot span two fields. An empty
                // search matches every row. For example, "adm" matches a user ID of "Admin".
                if ((uid.toString() + '\n' + application + '\n' + sessionId + '\n' + session).toLowerCase().contains(search)) {
                    // rowInd counts only the rows actually added, so it equals the new table index
                    // of the matching row.
                    if (appSession.getAppSessionInfo().getUUIDString().equals(selectedId))
                        sessionInd = rowInd;
                    sessions.addRow(values);
                    rowInd++;
                }
            }
        }
        sessions.setSelection(sessionInd);

    }

    @OnVSAction(name = "sessions/details")
    public void onSessionDetails(VSActionEvent event) throws ValueConversionException, NotFoundException {
        // Only the first selected row is shown, even when several are selected.
        VSRow selectedRow =sessions.getFirstSelectedRow();
        StringBuilder sb = new StringBuilder();


        String uid = null;
        String sessDevice = null;
        String sessSoftware = null;
        String name = null;


        if(selectedRow!=null){
            String id = selectedRow.getValue(0).toString();
            for (UserSessions userSessions : ServerShell.getInstance().getActiveUserSessions().getUserSessions()) {
                for (AppSessionGyro asg : userSessions.getAllAppSessionGyros()) {
                    // Rows are tied back to live sessions by the UUID string in column 0.
                    if(id.equals(asg.getAppSessionInfo().getUUIDString())) {
                        // Both uid and name are taken from column 1, the user ID column.
                        uid = selectedRow.getValue(1).toString();
                        name =selectedRow.getValue(1).toString();
                        sessDevice = asg.getEnvironment().getParsedUserAgent().device.family;
                        sessSoftware = asg.getAppID();
                        // Only entries with a non-empty value are added, one "key:value" line
                        // each.
                        Map<String, String> clientEnv = (Map<String, String>) asg.getEnvironment().getClientEnv().getPropValue();
                        Set<String> keys = clientEnv.keySet();
                        for (String key : keys) {
                            String value = clientEnv.get(key);
                            if (value != null && !value.isEmpty()) {
                                sb.append(key).append(":").append(value).append("\n");
                            }
                        }
                    }
                }
            }
        }

        // If there is no selection or no match, every detail field receives null.
        userId.set_String(uid);
        userName.set_String(name);
        deviceId.set_String(sessDevice);
        application.set_String(sessSoftware);

        userId.set_String(uid);
        // Null is passed instead of an empty string when there are no environment entries.
        properties.set_String(sb.length() > 0 ? sb.toString() : null);
    }

    @OnVSAction(name = "sessions/stop")
    public void onAppSessionStop(VSActionEvent event) throws ValueConversionException, NotFoundException {
        // Button 0 is "Yes", the first entry of the options array passed below.
        event.getAppSessionGyro().messageBox(button -> {
            if (button == 0) {
                for (VSRow vsRow : sessions.getSelectedRows()) {
                    String id = vsRow.getValue(0).toString();
                    for (UserSessions userSessions : ServerShell.getInstance().getActiveUserSessions().getUserSessions()) {

                        for (String sessionId : userSessions.getSessionIDs()) {

                            AppSessionGyro asg = userSessions.getAppSessionGyro(sessionId);

                            if (id.equals(asg.getAppSessionInfo().getUUIDString())) {

                                // Stopping the caller's own session needs a second confirmation
                                if(asg.equals(event.getAppSessionGyro())) {
                                    event.getAppSessionGyro().messageBox(e1->{
                                        if(e1==0){
                                            // The isDisposed check keeps an already stopped
                                            // session from being disposed a second time.
                                            if(!asg.isDisposed()){
                                                asg.dispose();
                                            }
                                        }
                                    },3,"WARNING : Current Session Disconnection !","Are you sure you want to disconnect the current session, this will kill the session that you are using ?",new String[]{"Yes", "No"});
                                }else {
                                    if (!asg.isDisposed()) {
                                        asg.dispose();
                                    }
                                }
                                break;
                            }

                        }
                    }
                }
                // The table is refreshed so the stopped sessions drop out. A failure is logged as
                // a warning and not passed on.
                try {
                    onRefreshSessions(null);
                } catch (ValueConversionException | NotFoundException ex) {
                    ILog.WARNING("Could not update sessions: " + ex.getMessage());
                }
            }
        }, 2, "Disconnect session", "Are you sure you want to disconnect the selected session?", new String[]{"Yes", "No"});
    }

    /**
     * Forwards to the dashboard's saveSettings action, found by reference. The cast requires that
     * reference to resolve to a VSAction.
     */
    @OnVSAction(name = "serverAction")
    public void onSave(VSActionEvent event)  {
        ((VSAction) event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/saveSettings", true)).invokeExecute();
    }

    /**
     * Each time this space gets focus, the list is rebuilt, and the selection is kept through the
     * UUID match in onRefreshSessions.
     */
    @OnVSFocus(name = "sessions")
    public void onSessionsFocus(VSFocusEvent event) {
        try {
            onRefreshSessions(null);
        } catch (ValueConversionException | NotFoundException e1) {
            ILog.WARNING("Could not update sessions: " + e1.getMessage());
        }

    }
}
