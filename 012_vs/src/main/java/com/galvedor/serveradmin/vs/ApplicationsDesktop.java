/*
 * Backs the server admin applications screen, which lists the configured server applications and
 * lets the user add, edit, save and unload them. onAppsCreate binds the screen's widgets to the
 * fields below, fills the environment table and loads any configured application not yet running,
 * then fills the list through onRefreshApplications. The isAppAdded flag is shared state: onAddApp
 * sets it true, onEditApp sets it false, and validation and save branch on it. Save and delete
 * write their changes into the server settings, rebuild the list and set a boolean field on the
 * dashboard screen.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.prop.ServerAppConfig;
import com.galvedor.server.prop.ServerApplicationSetupException;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

@VS(ref = "ServerAdmin:/vs/applications")
public class ApplicationsDesktop
{
  /**
   * Holds four columns per row: id, description, environment name and joined group names. Edit and
   * delete read column 0 as the application id.
   */
  private VSTable applicationsTable;
  private VSField appName;
  private VSField appDescription;
  private VSField appFile;
  private VSField appHot;
  private VSField appEnvField;
  private VSTable appGroups;
  private VSTable appEnv;
  private VSAction appSave;
  private VSAction appDelete;
  private VSGroup applications;
  private VSGroup applicationDetails;
  /**
   * Set false on create and edit and true on add. In add mode a name that is already loaded is
   * rejected, and save loads the app and creates a new config.
   */
  private Boolean isAppAdded ;


  /**
   * Every other handler dereferences these fields, so this binding must run before they fire.
   */
  @OnVSCreate(name = "")
  public void onAppsCreate(VSCreateEvent aCreateEvent)
      throws NotFoundException, PropException, IOException, ServerApplicationSetupException
  {
    VirtualSpace nsMain = aCreateEvent.getVirtualSpace();
    this.applicationsTable = nsMain.getTable("applications/applications");
    this.appName = nsMain.getField("applicationDetails/name");
    this.appFile = nsMain.getField("applicationDetails/file");
    this.appHot = nsMain.getField("applicationDetails/env");
    this.appGroups = nsMain.getTable("applicationDetails/selectedGroups");
    this.applications = nsMain.getGroup("applications");
    this.applicationDetails = nsMain.getGroup("applicationDetails");
    this.appSave = nsMain.getAction("applicationDetails/save");
    this.appDelete = nsMain.getAction("applications/deleteApp");
    this.appDescription = nsMain.getField("applicationDetails/description");
    this.appEnvField = nsMain.getField("applicationDetails/env");
    this.appEnv = nsMain.getTable("applicationDetails/tableEnv");
    this.isAppAdded = false;
    this.appDelete.setEnabled(false);
    ServerSettings settings = ServerShell.getInstance().getServerSettings();
    // Fills tableEnv with one single-column row per environment, holding its atom name. The table
    // is cleared first so a second create does not duplicate rows.
    ServerConfigEnvProps[] env = settings.getAllProps(ServerConfigEnvProps.class);
    Value[] values = new Value[1];
    this.appEnv.clear();
    for (int i = 0; i < env.length; i++)
    {
      values[0] = new Value(env[i].getPropAtom().getAtomName());
      this.appEnv.addRow(values);
      System.out.println(values);
    }
    String id = "";
    for (ServerAppConfig app : ServerShell.getInstance().getServerSettings()
        .getAllProps(ServerAppConfig.class))
    {
      // An app of the configuration is loaded once, by the first session that finds it not loaded
      if ((!app.isDisposed()) && (app.getFileName() != null) && ServerShell.getInstance().getApplication(app.getPropAtom().getAtomName()) == null)
      {
        id = app.getPropAtom().getAtomName();
        System.out.println("ID ____ : " + id);
        AppDefinition appDef = new AppDefinition(id, null, new File(app.getFileName()), true);
        ServerShell sh = ServerShell.getInstance();
        appDef.loadApplication(sh);
      }

    }
    // Clearing the selection before the refresh means the refresh restores index -1, so no row is
    // selected and delete stays disabled.
    this.applicationsTable.setSelection(-1);
    onRefreshApplications(null);
  }


  @OnVSCreate(name = "applications/applications")
  public void onAppTableCreate(VSCreateEvent aCreateEvent)
  {
    ((VSTable) aCreateEvent.getSource()).addListener(aEvent -> {
      // Runs on each table event, and -1 means no row is selected.
      this.appDelete.setEnabled(this.applicationsTable.getSelectedIndex() != -1);
    });
  }


  @OnVSAction(name = "applications/refresh")
  public void onRefreshApplications(VSActionEvent aActionEvent) throws ValueConversionException, NotFoundException
  {
    // The index is kept and restored after the rebuild, so it may now point at a different
    // application if the list changed.
    int appInd = this.applicationsTable.getSelectedIndex();
    this.applicationsTable.clear();
    for (ServerAppConfig app : ServerShell.getInstance().getServerSettings()
        .getAllProps(ServerAppConfig.class))
    {
      // Disposed configs and configs without a file are left out, which is the same filter create
      // uses.
      if ((!app.isDisposed()) && (app.getFileName() != null))
      {
        String[] groupNames = app.getGroupNames();
        String groupStr = "";
        if (groupNames != null)
        {
          // For example, ["admin","ops"] gives "admin, ops, ", then the last two characters are
          // cut to give "admin, ops". With no groups it stays "".
          for (int g = 0; g < groupNames.length; g++)
            groupStr = groupStr + groupNames[g] + ", ";
        }
        if (!groupStr.equals("")) groupStr = groupStr.substring(0, groupStr.length() - 2);
        Value id = new Value(app.getPropAtom().getAtomName());
        Value description = new Value(app.getDescription());
        // The environment is the config's parent prop, which save sets through addProp or
        // moveProp.
        Value environment = new Value(app.getParent().getPropAtom().getAtomName());
        Value group = new Value(groupStr);
        Value[] values = new Value[] { id, description, environment, group };
        this.applicationsTable.addRow(values);
      }
    }
    this.applicationsTable.setSelection(appInd);
  }


  @OnVSAction(name = "applications/addApp")
  public void onAddApp(VSActionEvent aActionEvent) throws FocusException, NotFoundException, ValueConversionException, SQLException
  {
    // The error messages are preset so the blank fields show as invalid until
    // onApplicationValueChange runs. Save stays disabled until both the name and the file pass.
    this.appName.set_String("");
    this.appFile.set_String("");
    this.appEnv.setSelection(0);
    this.appDescription.set_String("");
    this.appName.setErrorMessage("Application name mut be filled");
    this.appFile.setErrorMessage("File does not exist.");
    this.appSave.setEnabled(false);
    this.isAppAdded = true;

    for (ServerConfigEnvProps env : ServerShell.getInstance().getServerSettings()
        .getAllProps(ServerConfigEnvProps.class))
    {
      env.getPropAtom().getAtomName();
    }


    // Lists every group with none selected, so a new application starts without groups.
    GroupInfo[] allGroups = GroupInfo.getAllGroups(true);
    this.appGroups.clear();
    for (GroupInfo group : allGroups)
    {
      Value[] values = { new Value(group.getName()), new Value(group.getDescription()) };
      this.appGroups.addRow(values);
    }
    this.appName.requestFocus();
  }


  @OnVSChanges(value = { @OnVSChange(name = "applicationDetails/name"),
          @OnVSChange(name = "applicationDetails/file") })
  public void onApplicationValueChange(VSChangeEvent aChangeEvent) throws ValueConversionException, NotFoundException
  {
    // The name is checked in order: empty, then already loaded (only in add mode, so an edited app
    // keeps its own name), then Atom.isValidName. Only the first failing message is shown.
    Boolean validN = false;
    Boolean validF = false;
    String id = this.appName.get_String();
    if ((id == null) || (id.length() == 0))
    {
      this.appName.setErrorMessage("Application name must be filled.");
    }
    else if ((ServerShell.getInstance().getApplication(id) != null) && (this.isAppAdded.booleanValue() == true))
    {
      this.appName.setErrorMessage("Application name already exists.");
    }
    else if (!Atom.isValidName(id))
    {
      this.appName.setErrorMessage("Application Name not available");
    }
    else
    {
      validN = true;
      this.appName.clearMessage();
    }

    String filePath = this.appFile.get_String();
    // The path must exist on disk when the check runs, and an empty path fails before any File is
    // made.
    if ((filePath == null) || (filePath.length() == 0) || (!new File(filePath).exists()))
    {
      this.appFile.setErrorMessage("File does not exist.");
    }
    else
    {
      validF = true;
      this.appFile.clearMessage();
    }
    // Save is enabled only when both checks passed in this call.
    this.appSave.setEnabled(validF && validN);
  }


  @OnVSAction(name = "applicationDetails/save")
  public void onSaveApplication(VSActionEvent aActionEvent)
  {
    try
    {
      // Proceeds in add mode or when a row is selected, and otherwise does nothing.
      if (this.isAppAdded == true || this.applicationsTable.getFirstSelectedRow() != null)
      {
        String id = this.appName.get_String();
        String filePath = this.appFile.get_String();
        String description = this.appDescription.get_String();
        VSRow[] rows = this.appGroups.getSelectedRows();
        Value[][] values = new Value[rows.length][2];
        GroupInfo[] group = new GroupInfo[rows.length];
        String[] nameTab = new String[rows.length];
        String name = "";
        // name gets each selected group with a ", " in front, so rows a and b give ", a, b", while
        // nameTab holds the bare names.
        for (int i = 0; i < rows.length; i++)
        {
          values[i][0] = rows[i].getValue(0);
          values[i][1] = rows[i].getValue(1);
          name = name + ", " + values[i][0].toString();
          nameTab[i] = values[i][0].toString();
          System.out.println(group[i]);
        }
        // The pooled connection is closed by try-with-resources once the lookup returns.
        try(Connection conn = DBUtilities.getPooledConnection();)
        {
           group = GroupInfo.getGroups(conn, nameTab);
        }
        System.out.println("Description : " + description);
        System.out.println("Group : " + group);
        System.out.println("Group Name : " + name);
        AppDefinition app = new AppDefinition(id, null, new File(filePath), true);
        ServerShell sh = ServerShell.getInstance();
        // Only a new application is loaded here, and an edited one keeps its running instance.
        if (this.isAppAdded == true) app.loadApplication(sh);
        ServerSettings settings = ServerShell.getInstance().getServerSettings();
        // Starts from a fresh config for the id. In edit mode it is replaced by the non-disposed
        // config with the same atom name if one exists.
        ServerAppConfig ac = new ServerAppConfig(Atom.get(id));
        for (ServerAppConfig config : settings.getAllProps(ServerAppConfig.class))
        {
          if (this.isAppAdded == false && !config.isDisposed() && config.getPropAtom().getAtomName().equals(id)) ac = config;
        }
        // The file, description and group string are written onto whichever config was chosen.
        ac.setString(Atom.get("fileName"), filePath);
        ac.setString(Atom.DESCR, description);
        ac.setString(Atom.get("groups"), name);
        // Looks up the environment by the text in the env field. A new config is added under it,
        // and an existing one is moved there, which is what the list's environment column reports.
        ServerConfigEnvProps env = settings
            .getProp(this.appEnvField.get_String(), ServerConfigEnvProps.class);
        if (this.isAppAdded == true) env.addProp(ac);
        else ac.moveProp(env);
        System.out.println("ENV : " + env);
        System.out.println("ENV Description : " + env.getDescription());
        System.out.println("ENV Name : " + env.getPropAtom().getAtomName());

        // Sets the restart boolean field of the dashboard screen through the session's runtime
        // reference.
        VSField restart = (VSField) aActionEvent.getAppSessionGyro()
            .getRuntimePropFromReference("ServerAdmin:/vs/dashboard/restart", true);
        restart.set_Boolean(true);
        this.applications.requestFocusEx();
        onRefreshApplications(null);
      }
    }
    catch (Throwable exc)
    {
      aActionEvent.getAppSessionGyro().messageBox(result -> {
        ILog.WARNING(getClass(), "Save application failed: " + exc.getMessage() + '.');
      }, 2, "Save application", "Save application failed: " + exc.getMessage() + '.', new String[] { "OK" });
    }
  }


  @OnVSAction(name = "applications/deleteApp")
  public void onDeleteApplication(VSActionEvent aActionEvent)
  {
    // The unload runs only in the callback, and answer 0 is the first button, "Yes".
    aActionEvent.getAppSessionGyro().messageBox(answer -> {
      if (answer == 0)
      {
        ServerShell sh = ServerShell.getInstance();
        ServerSettings settings = sh.getServerSettings();
        StringBuilder sb = new StringBuilder();
        System.out.println("SEL_ROW : " + this.applicationsTable.getSelectedIndex());
        String appId = "";
        // Each selected id with a loaded factory is disposed, removed from settings and
        // unregistered. Ids with no loaded app are gathered in sb for a single warning.
        for (VSRow vsRow : this.applicationsTable.getSelectedRows())
        {
          String id = vsRow.getValue(0).toString();
          System.out.println("SH Applications : " + sh.getApplications().toString());
          AppFactory factory ;
          if ((factory = sh.getApplication(id)) != null)
          {
            appId = id;
            AppDefinition app = factory.getAppDefinition();
            factory.dispose();
            app.dispose();
            settings.onApplicationUnload(factory);
            sh.unregisterApplication(app.id, app);
          }
          else
          {
            sb.append(id + ' ');
          }
        }
        // Disposes the configs whose prop name equals appId, which holds the last id that was
        // unloaded in the loop above.
        for (ServerAppConfig serverAppConf : settings.getAllProps(ServerAppConfig.class))
        {
          System.out.println("ServerAppConfig : " + serverAppConf.getPropName());
          System.out.println("APP ID : " + appId);
          if (serverAppConf.getPropName().equals(appId)) serverAppConf.dispose();
        }
        if (sb.length() > 0)
        {
          aActionEvent.getAppSessionGyro().messageBox(result -> {
            ILog.WARNING(getClass(), "Delete application failed: " + sb.toString() + '.');
          }, 2, "Delete application", "Delete application failed: " + sb.toString() + '.', new String[] { "OK" });
        }
        try
        {
          onRefreshApplications(null);
          // After the list is rebuilt, the dashboard's save boolean field is set.
          VSField manuelSave = (VSField) aActionEvent.getAppSessionGyro()
              .getRuntimePropFromReference("ServerAdmin:/vs/dashboard/save", true);
          manuelSave.set_Boolean(true);
        }
        catch (ValueConversionException | NotFoundException ex)
        {
          ILog.WARNING(getClass(), "Delete application failed: " + ex);
        }
      }
    }, 2, "Delete application", "Should selected applications be un-loaded?", new String[] { "Yes", "No" });
  }


  @OnVSAction(name = "serverAction")
  public void onServerAction(VSActionEvent aActionEvent)
  {
    // Forwards to the dashboard's saveSettings action, found through the session's runtime
    // reference.
    VSAction saveSettings = (VSAction) aActionEvent.getAppSessionGyro()
        .getRuntimePropFromReference("ServerAdmin:/vs/dashboard/saveSettings", true);
    saveSettings.invokeExecute();
  }


  @OnVSAction(name = "applications/editApp")
  public void onEditApp(VSActionEvent aActionEvent) throws ValueConversionException, SQLException
  {
    // Finds the non-disposed config whose atom name matches column 0 of the first selected row.
    // With no row or no match it returns and leaves the form unchanged.
    VSRow row = this.applicationsTable.getFirstSelectedRow();
    ServerAppConfig app = null;
    for (ServerAppConfig config : ServerShell.getInstance().getServerSettings()
        .getAllProps(ServerAppConfig.class))
    {
      if (row != null && !config.isDisposed() && config.getPropAtom().getAtomName().equals(row.getValue(0).toString())) app = config;
    }
    if (app == null) return;
    this.isAppAdded = false;
    this.appName.set_String(app.getPropAtom().getAtomName());
    this.appFile.set_String(app.getFileName());
    this.appDescription.set_String(app.getDescription());
    this.appEnvField.set_String(app.getParent().getPropAtom().getAtomName());
    String[] groupNames = app.getGroupNames();
    // A null group list is treated as empty, so no group row gets selected.
    List<String> groups = Arrays.asList(groupNames != null ? groupNames : new String[0]);
    this.appGroups.clear();
    for (GroupInfo group : GroupInfo.getAllGroups(true))
    {
      Value[] values = { new Value(group.getName()), new Value(group.getDescription()) };
      // Each group is appended at the end and preselected when the app's groups include its name.
      this.appGroups.insertRow(values, this.appGroups.getRowCount()).setSelected(groups.contains(group.getName()));
    }
    // Save stays disabled until a name or file change runs validation.
    this.appSave.setEnabled(false);
  }
}
