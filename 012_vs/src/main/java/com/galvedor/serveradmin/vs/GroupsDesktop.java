/*
 * Backs the server-admin groups screen: a table listing every group and a details form for adding
 * or editing one. Creation binds the fields and actions, then fills the table. Selecting rows
 * turns edit and delete on or off. Add and edit both go through loadGroup, which sets editedGroup;
 * that field decides whether validation and saving treat the form as a new group or as a change.
 * Field changes re-validate and enable save. A save, a confirmed delete and the refresh action
 * each rebuild the table from the database.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSFocus;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSFocusEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.GroupInfo;

import java.sql.Connection;
import java.sql.SQLException;

@VS(ref = "ServerAdmin:/vs/groups")
public class GroupsDesktop {
	/**
	 * Enabled only while at least one table row is selected; the listener set up in onGroupsCreate
	 * keeps this in step.
	 */
	private VSAction editGroupAction = null,
			deleteGroupAction = null;

	private VSTable groupTable = null;
	VirtualSpace nsMain;
	/**
	 * Group loaded into the details form; null means the form describes a new group. Set by
	 * loadGroup and onGroupDetailsFocus, and read by validation and save.
	 */
	private GroupInfo editedGroup = null;
	private VSAction groupSaveAction = null;

	/**
	 * Bound once in onGroupsCreate; later handlers assume onGroupsCreate has already run.
	 */
	private VSField groupNameField = null, groupDescriptionField = null,
			groupActiveField = null, groupApplicationField = null;

	@OnVSCreate(name = "")
	public void onGroupsCreate(VSCreateEvent evt)
			throws ValueConversionException, NotFoundException, SQLException {
		this.nsMain = evt.getVirtualSpace();
		this.groupTable = this.nsMain.getTable("groups/groups");
		this.editGroupAction = this.nsMain.getAction("groups/editGroup");
		this.deleteGroupAction = this.nsMain.getAction("groups/deleteGroup");

		this.groupNameField = this.nsMain.getField("groupDetails/groupName");
		this.groupDescriptionField = this.nsMain
				.getField("groupDetails/description");
		this.groupActiveField = this.nsMain.getField("groupDetails/active");
		this.groupApplicationField = this.nsMain
				.getField("groupDetails/applications");

		this.groupSaveAction = this.nsMain.getAction("groupDetails/save");

		/* Default: 	First UNSELECTED
		 * 				This ensures that edit/delete can only be on a 'real' 
		 * 				selected row. */
		this.editGroupAction.setEnabled(false);
		this.deleteGroupAction.setEnabled(false);

		// Any selection change re-derives both button states from the number of selected rows, so
		// a multi-row selection also enables them.
		this.groupTable.addListener(te -> {
			boolean on = this.groupTable.getSelectedIndicies().length != 0;
			this.editGroupAction.setEnabled(on);
			this.deleteGroupAction.setEnabled(on);
		});

		// Fills the table on creation. This comes last because the refresh reads groupTable.
		this.onRefreshGroups(null);

	}

	/**
	 * Runs after each edit of any of the four detail fields and recomputes only the save button's
	 * state and the field error messages; nothing is written here.
	 */
	@OnVSChanges({ @OnVSChange(name = "groupDetails/active"),
			@OnVSChange(name = "groupDetails/applications"),
			@OnVSChange(name = "groupDetails/groupName"),
			@OnVSChange(name = "groupDetails/description") })
	public void onGroupValuesChange(VSChangeEvent cp) throws SQLException,
			ValueConversionException, NotFoundException, FocusException {

		// Old messages are cleared first so that only the current problems stay visible.
		this.groupNameField.clearMessage();
		this.groupDescriptionField.clearMessage();
		String name = this.groupNameField.get_String();
		
		String description = this.groupDescriptionField.get_String();
		Boolean active = this.groupActiveField.get_Boolean();
		Boolean application = this.groupApplicationField.get_Boolean();
		
		if (this.editedGroup == null) { // adding
			boolean valid = name != null && description != null;
			int lenN = name != null ? name.length() : 0;
			int lenD = description != null ? description.length() : 0;

			boolean validN = lenN > 2 && lenN < 81; // 3..80 inclusive
			boolean validD = lenD > 0 && lenD < 161; // 1..160 inclusive

			if (!validN)
				this.groupNameField.setErrorMessage("Must be filled 3-80 characters");
			if (!validD)
				this.groupDescriptionField
						.setErrorMessage("Must be filled 1-160 characters");

			// The database lookup runs only for names of valid length, so short or empty names
			// cause no query.
			if (validN) {
				validN = GroupInfo.getGroup(name, false) == null;
				if (!validN) {
					this.groupNameField.setErrorMessage("Name not available");
				}
			}

			valid = validD && validN;

			this.groupSaveAction.setEnabled(valid);

		} else {
			// The stored flag is disabled, while the form shows active, so it is inverted for
			// comparison.
			String oldName = this.editedGroup.getName();
			String oldDescription = this.editedGroup.getDescription(); 
			Boolean oldActive = !this.editedGroup.isDisabled(); 
			Boolean oldApplication = this.editedGroup.areAllAppsAllowed();

			int lenN = name != null ? name.length() : 0,
					lenD = description != null ? description.length() : 0;

			boolean validN = lenN > 2 && lenN < 81; // 3..80 inclusive
			boolean validD = lenD > 0 && lenD < 161; // 1..160 inclusive

			if (!validN)
				this.groupNameField.setErrorMessage("Must be filled 3-80 characters");
			if (!validD)
				this.groupDescriptionField
						.setErrorMessage("Must be filled 1-160 characters");

			if (validN) {
				// With an unchanged name this lookup finds the group itself, so validN is false;
				// the condition below keeps "Name not available" off the field in that case.
				validN = GroupInfo.getGroup(name, false) == null;
				if (!validN && !oldName.equals(name)) { // Name exists already
														// and is not this
														// group's own name.
					this.groupNameField.setErrorMessage("Name not available");
				}
			}

			// Renamed: the new name must be free and the description valid. Same name: save is
			// useful only if the description changed, e.g. "x" to "y" gives true.
			boolean valid = !oldName.equals(name) ? 
					validN && validD : validD && !oldDescription.equals(description);
			boolean flagsChanged = !oldApplication.equals(application) || 
					!oldActive.equals(active);
					
			// Flag-only edits also count. Example: keep the name "Admins", keep the description,
			// toggle active; valid is false, but flagsChanged is true, validD is true and the
			// length of "Admins" is 6, so save is enabled.
			this.groupSaveAction.setEnabled(valid
					|| (flagsChanged && validD && (oldName.equals(name)
							? (lenN > 2 && lenN < 81) : validN)));

		}
	}

	/**
	 * Adds or updates depending on editedGroup. Any exception is caught and only logged as a
	 * warning, so the table is not refreshed after a failure.
	 */
	@OnVSAction(name = "groupDetails/save")
	public void onSaveGroup(VSActionEvent action) {
		try {

			String groupName = this.groupNameField.get_String();
			String description = this.groupDescriptionField.get_String();
			boolean active = this.groupActiveField.get_Boolean();
			boolean allApps = this.groupApplicationField.get_Boolean();

			// Should we add or change?
			if (this.editedGroup == null) {
				// Add
				try (Connection conn = DBUtilities.getPooledConnection()) {

					// The form shows "active" but storage takes a disabled flag, hence !active;
					// the same inversion is used in the change branch.
					GroupInfo.createGroup(conn, groupName, description, !active,
							allApps);

				}
			} else {
				// Change
				this.editedGroup.setInformation(groupName, description, !active,
						allApps);
			}

			this.onRefreshGroups(null);

		} catch (Exception x) {
			ILog.WARNING(getClass(), "Failed adding/changing group.");
		}

	}

	/**
	 * When the details form gains focus, the name field may hold an existing group's name. In that
	 * case the form switches to that group. The name field is left as typed, the other fields are
	 * reloaded, and save is disabled until the next change.
	 */
	@OnVSFocus(name = "groupDetails")
	public void onGroupDetailsFocus(VSFocusEvent g)
			throws SQLException, ValueConversionException {
		System.out.println("onGroupDetailsFocus!!!: ");
		String name = this.groupNameField.get_String();
		System.out.println("    onGroupDetailsFocus!!!: "+this.groupNameField.get_String());
		// A name that no group has yet keeps the group being edited, if any
		GroupInfo found = name == null ? null : GroupInfo.getGroup(name, true);
		if (found != null)
			this.editedGroup = found;
		// When no group is being edited, the defaults match loadGroup(null): empty description,
		// active, all apps allowed.
		boolean isNew = this.editedGroup == null;
		this.groupDescriptionField.set_String((!isNew ? this.editedGroup
				.getDescription() : null));
		this.groupActiveField.set_Boolean(!isNew ? !this.editedGroup
				.isDisabled() : true);
		this.groupApplicationField
				.set_Boolean(!isNew ? this.editedGroup.areAllAppsAllowed()
						: true);

		this.groupSaveAction.setEnabled(false);
		
	}
	
	/**
	 * Puts the form into add mode (null) or edit mode for the named group. Defaults for a new
	 * group are active and all applications allowed. Save starts disabled and is enabled only by
	 * onGroupValuesChange.
	 */
	public void loadGroup(String name) throws  SQLException, NotFoundException, ValueConversionException {
		boolean isNew = name == null;
		this.editedGroup = isNew ? null : GroupInfo.getGroup(name, true);
		this.nsMain.getField("groupDetails/groupName").set_String(name);
		this.nsMain.getField("groupDetails/description").set_String((!isNew ? this.editedGroup.getDescription() : null));
		this.nsMain.getField("groupDetails/active").set_Boolean(!isNew ? !this.editedGroup.isDisabled() : true);
		this.nsMain.getField("groupDetails/applications").set_Boolean(!isNew ? this.editedGroup.areAllAppsAllowed() : true);
		this.nsMain.getAction("groupDetails/save").setEnabled(false);
	} 

	@OnVSAction(name = "groups/addGroup")
	public void onAddGroup(VSActionEvent action) throws ValueConversionException, SQLException, NotFoundException, FocusException {
		this.loadGroup(null);
	}

	@OnVSAction(name = "groups/editGroup")
	public void onEditGroup(VSActionEvent action)
			throws ValueConversionException, SQLException, NotFoundException, FocusException {

		VSRow vsr = this.groupTable.getFirstSelectedRow();
		if (vsr == null)
			return;

		// Column 0 holds the group name, as written by onRefreshGroups.
		this.loadGroup(vsr.getValue(0).toString());
	}

	@OnVSAction(name = "groups/deleteGroup")
	public void onDeleteGroup(VSActionEvent action) {
		
		VSRow vsr = this.groupTable.getFirstSelectedRow();
		String groupName = "";
		if (vsr == null)
			return;
		groupName = vsr.getValue(0).toString();

		// The comparison ignores case, so "default" is also protected.
		if (groupName.equalsIgnoreCase("Default")) {
			action.getAppSessionGyro().messageBox(
					null,
					4,
					"Deletion Impossible",
					"Default group cannot be deleted");
			return;

		}

		// The deletion runs inside the dialog callback, only after the user answers; res is the
		// index of the pressed button in the array passed below.
		action.getAppSessionGyro().messageBox(
				(res) -> {

					// Button 0 is "Yes"
					if (res == 0) {
						// Delete group

						try (Connection conn = DBUtilities
								.getPooledConnection()) {

							String name = vsr.getValue(0).toString();

							GroupInfo gi = GroupInfo.getGroup(
									name, false);

							gi.deleteGroup(conn);
							
							// The delete is committed explicitly on this pooled connection before
							// the table is rebuilt.
							conn.commit();

							this.onRefreshGroups(null);

						} catch (ValueConversionException
								| NotFoundException
								| SQLException x) {
							ILog.WARNING(getClass(),
									"Failed delete group.");

							action.getAppSessionGyro()
									.messageBox(
											null,
											4,
											"Deletion Failed",
											"The group has not been deleted");
						}
					}
				},
				2,
				"Delete group",
				("Should group " + groupName + " be "
						+ "deleted?"),
				new String[] { "Yes", "No" });

	}

	/**
	 * Rebuilds the table from all groups and tries to keep the previous selection position. Each
	 * row holds name, description, disabled and all-apps, in that order.
	 */
	@OnVSAction(name = "groups/refresh")
	public void onRefreshGroups(VSActionEvent action)
			throws ValueConversionException, NotFoundException, SQLException {
		int index = this.groupTable.getSelectedIndex();

		this.groupTable.clear();

		for (GroupInfo group : GroupInfo.getAllGroups(true)) {
			{
				Value name = new Value(group.getName());
				Value desc = new Value(group.getDescription());
				Value disabled = new Value(group.isDisabled());
				Value allApps = new Value(group.areAllAppsAllowed());
				Value[] values = { name, desc, disabled, allApps };
				this.groupTable.addRow(values);
			}
		}
		// If rows were removed and the old index is now past the end, the last row is selected
		// instead; e.g. index 5 with 4 rows selects index 3.
		if (index < this.groupTable.getRowCount())
			this.groupTable.setSelection(index);
		else
			this.groupTable.setSelection(this.groupTable.getRowCount() - 1);

	}

	@OnVSFocus(name = "groups")
	public void onGroupFocus(VSFocusEvent g)
			throws ValueConversionException, NotFoundException, SQLException {

	}

	/**
	 * Forwards the shared serverAction to the dashboard's saveSettings action, found by its
	 * reference.
	 */
	@OnVSAction(name = ("serverAction"))
	public void onSave(VSActionEvent action) {

		VSAction save = (VSAction) action.getAppSessionGyro()
				.getRuntimePropFromReference(
						"ServerAdmin:/vs/dashboard/saveSettings",
						true);
		save.invokeExecute();
	}
}
