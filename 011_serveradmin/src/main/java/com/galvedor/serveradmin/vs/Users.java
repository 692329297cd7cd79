/*
 * Backs a form for creating a user: it fills a table of available database groups, moves single
 * groups between that table and a selected-groups table, enables saving only while the entered
 * values pass a check, and on confirmation hashes the password and creates the user with the
 * chosen groups. The root create handler stores the virtual space that every other handler reads,
 * so the other handlers rely on it having run first.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSDestroy;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSDestroyEvent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.user.UserAuthentication;

import java.sql.SQLException;
import java.util.Locale;

@VS(ref = "ServerAdmin:/vs/users apps")
public class Users {
    /**
     * Set by onVSCreate; all fields, tables and actions of the form are looked up through it by
     * path.
     */
    private VirtualSpace nsUsers;

    @OnVSCreate(name = "")
    public void onVSCreate(VSCreateEvent event) throws SQLException {
        System.out.println("com.galvedor.serveradmin.vs.Users -> onCreate");
        nsUsers = event.getVirtualSpace();
        // The groups of the database that the new user can join
        VSTable groups = nsUsers.getTable("userDetails/groups");
        // Emptying the table first means a repeated create refills it instead of appending
        // duplicates; each row is name in column 0 and description in column 1, and column 0 is
        // what the save handler later reads as the group name.
        groups.clear();
        for (GroupInfo group : GroupInfo.getAllGroups(false)) {
            groups.addRow(new Value[] {new Value(group.getName()), new Value(group.getDescription())});
        }
    }

    @OnVSDestroy(name = "")
    public void onVSDestroy(VSDestroyEvent event) {
    }

    @OnVSCreate(name = "userDetails/groups")
    public void onAvailableGroupsCreate(VSCreateEvent event) {
        ((VSTable) event.getSource()).addListener((tableEvent) -> {
            // The selected index is negative when no row is selected, which disables addGroup.
            int index = tableEvent.getSelectedIndex();
            boolean on = index >= 0;
            nsUsers.getAction("userDetails/addGroup").setEnabled(on);
        });
    }

    @OnVSChanges({@OnVSChange(name = "userDetails/userName"), @OnVSChange(name = "userDetails/email"), @OnVSChange(name = "userDetails/password1"), @OnVSChange(name = "userDetails/password2"), @OnVSChange(name = "userDetails/active")})
    public void onUserValuesChanged(VSChangeEvent event) {
        String name = nsUsers.getField("userDetails/userName").get_String();
        String email = nsUsers.getField("userDetails/email").get_String();
        String password = nsUsers.getField("userDetails/password1").get_String();
        String password2 = nsUsers.getField("userDetails/password2").get_String();
        // The name, email and both passwords must be non-null, the two passwords equal and longer
        // than four characters; for example "abcd" leaves save disabled and "abcde" enables it,
        // while the active flag only triggers a re-check.
        nsUsers.getAction("userDetails/save").setEnabled(name != null && email != null && password != null && password.equals(password2) && password.length() > 4);
    }

    @OnVSAction(name = "userDetails/addGroup")
    public void onAddGroup(VSActionEvent event) {
        VSTable availableGroups = nsUsers.getTable("userDetails/groups");
        int[] selectedIndices = availableGroups.getSelectedIndicies();
        // Only a single selected row is moved; with none or several selected, both tables stay
        // unchanged.
        if (selectedIndices.length == 1) {
            VSTable selectedGroups = nsUsers.getTable("userDetails/selectedGroups");
            int selected = selectedIndices[0];
            // The row values are copied before removal, because removing first would make the same
            // index read the following row.
            selectedGroups.addRow(availableGroups.getRowValues(selected));
            availableGroups.removeRow(selected);
        }
    }

    @OnVSAction(name = "userDetails/deleteGroup")
    public void onDeleteGroup(VSActionEvent event) {
        VSTable selectedGroups = nsUsers.getTable("userDetails/selectedGroups");
        int[] selectedIndices = selectedGroups.getSelectedIndicies();
        if (selectedIndices.length == 1) {
            VSTable availableGroups = nsUsers.getTable("userDetails/groups");
            int selected = selectedIndices[0];
            // Mirrors onAddGroup so a removed group becomes available again.
            availableGroups.addRow(selectedGroups.getRowValues(selected));
            selectedGroups.removeRow(selected);
        }

    }

    @OnVSAction(name = "userDetails/save")
    public void onSaveUser(VSActionEvent event) throws SQLException, NotFoundException {
        // Nothing is stored until the user confirms; result 0 is the first button, "Yes", and the
        // field values are read at that moment.
        event.getAppSessionGyro().messageBox((result) -> {
            if (result == 0) {
                String userName = nsUsers.getField("userDetails/userName").get_String();
                String password = nsUsers.getField("userDetails/password1").get_String();
                // Only the hash is passed on to createNewUser, never the plain password.
                String hash = UserAuthentication.getInstance().createNewPasswordHash(userName, password);
                String email = nsUsers.getField("userDetails/email").get_String();
                // A null active value counts as disabled, not only an explicit false.
                boolean disabled = !Boolean.TRUE.equals(nsUsers.getField("userDetails/active").get_Boolean());
                // The group names are the column 0 cells of the selected-groups table, in table
                // order.
                VSField[] cells = nsUsers.getTable("userDetails/selectedGroups").getColumnHeader(0).getCells();
                String[] groups = new String[cells.length];

                for(int i = 0; i < groups.length; ++i) {
                    groups[i] = cells[i].get_String();
                }

                try {
                    // The new user's language is taken from the server's default locale.
                    BasicUserInfo.createNewUser(userName, hash, disabled, email, Locale.getDefault().getLanguage(), false, null, groups);
                    this.nsUsers.requestFocusEx();
                } catch (Exception ex) {
                    // On failure the error is logged and shown in a second message box with the
                    // exception text; the form is left as it is.
                    ILog.WARNING(this.getClass(), "Failed adding user.", ex);
                    event.getAppSessionGyro().messageBox((r) -> {
                    }, 2, "Save user", "Save user failed: " + ex.getMessage() + '.', new String[]{"OK"});
                }
            }

        }, 2, "Save user", "Should user be saved?", new String[]{"Yes", "No"});
    }
}
