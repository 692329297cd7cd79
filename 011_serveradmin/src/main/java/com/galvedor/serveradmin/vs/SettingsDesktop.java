/*
 * Backs the server-admin settings form. It copies the server's ServerSettings into the form's
 * fields, checks the user's edits, writes them back on save, and offers per-field reset actions
 * and a database connection test. onSettingsCreate binds every field by its path, links three
 * dashboard props, registers this class as row-selection listener on two tables, and then fills
 * the form through refreshSettings. Edits reach onSettingsChange or onRowSelection. These recheck
 * the form, set settingsValid and, outside a refresh, flag a restart and enable saving.
 * onSettingsSave maps each field back to a settings key, removes the key when the field is empty,
 * and then runs the dashboard's reset-save action.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.jdbc.DerbyImpl;
import com.galvedor.jdbc.IDBConnectionPool;
import com.galvedor.jdbc.JDBCHelper;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.UISpinner;
import com.galvedor.prop.vs.IVSFieldListener;
import com.galvedor.prop.vs.IVSTableRowSelectionListener;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableRowSelection;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.time.Duration;

/**
 * The fields below are set in onSettingsCreate and read by every other callback, so no change,
 * selection or action handler may run before it.
 */
@VS(ref = "ServerAdmin:/vs/settings")
public class SettingsDesktop implements IVSTableRowSelectionListener {
   private VirtualSpace nsSettings;

   /**
    * The settings object is fetched again from this singleton on each refresh and save, so the
    * form always reads and writes the server's live settings.
    */
   private final ServerShell server = ServerShell.getInstance();

   private VSField settingsDescription;
   private VSField settingsEnvironment;
   /**
    * Used by onSettingsSave as the environment name when no row of envTable is selected.
    */
   private String defaultEnvironment;

   private VSField settingsAutoCreate;
   private VSField settingsDBDirectory;
   private VSField settingsHostName;
   private VSField settingsHostPort;
   private VSField settingsAutoStart;

   private VSField settingsExternalServer;
   private VSField settingsRootDirectory;
   private VSField settingsDirectoryListing;
   private VSField settingsGZip;

   private VSField settingsRealm;
   private VSField settingsRealmFile;
   private VSField settingsBasicAuth;
   
   private VSField settingsLoggingFile;
   private VSField settingsMaxLog;
   /**
    * The row index of this table is the stored log level minus one; refresh and save both apply
    * that offset.
    */
   private VSTable settingsLogLevelTable;
   private VSField settingsLogConsole;
   private VSField settingsHistorySize;
   
   private VSField settingsAllowUpload;
   private VSField settingsMaxFileSize;
   private VSField settingsUploadDirectory;
   
   private VSField settingsMaxKeyAge;
   
   /**
    * A one-column table of configuration environment names; the selected row's name is saved as
    * $defaultConfigEnv.
    */
   private VSTable envTable;

   /**
    * The client idle timeout is edited as separate parts that are summed into one millisecond
    * value under $idleTimeout; an empty part counts as zero.
    */
   private VSField settingsClientDays;
   private VSField settingsClientHours;
   private VSField settingsClientMin;
   private VSField settingsClientSec;
   private VSField settingsClientMillis;
   
   /**
    * The dormant timeout has the same part-wise split as the idle timeout, without a day part, and
    * is stored as milliseconds under $dormantTimeout.
    */
   private VSField settingsDormantHours;
   private VSField settingsDormantMin;
   private VSField settingsDormantSec;
   private VSField settingsDormantMillis;

   /**
    * The heartbeat interval starts at minutes and is stored as milliseconds under
    * $heartBeatInterval.
    */
   private VSField settingsHBMin;
   private VSField settingsHBSec;
   private VSField settingsHBMillis;
   
   private VSField settingsMinTrans;
   private VSField settingsMaxTrans;
   
   private VSField settingsTransCount;
   
   private VSField settingsMaxHistorySize;

   /**
    * Holds the result of the last pass of onSettingsChange: true only if every check passed.
    */
   private VSField settingsValid;

   /**
    * Dashboard actions resolved in onSettingsCreate: the reset action runs after each save, and
    * the update action runs on each user change.
    */
   private VSAction resetSaveButton;
   private VSAction updateSaveButton;
   /**
    * A dashboard flag that onUserChange sets to true; refreshes and saves never clear it here.
    */
   private VSField restart;
   /** True while the form is filled from the server settings: no change of the user then. */
   private boolean refreshing;
   
   /**
    * Enabled by onSettingsChange only while a host name is filled in; stateConnection keeps the
    * text of the last test.
    */
   private VSAction testConnection;
   private VSField stateConnection;
    
   /**
    * The flag is cleared in finally, so an exception during the refill cannot leave later user
    * edits ignored by onUserChange.
    */
   private void refreshSettings() throws PropException, KStringException {
      refreshing = true;
      try {
         refreshSettings0();
      } finally {
         refreshing = false;
      }
   }

   private void refreshSettings0() throws PropException, KStringException {
      System.out.println("--refreshSettings");
      
      ServerSettings serverSettings = server.getServerProperties().getServerSettings();
      // One table row is added per ServerConfigEnvProps, in array order, and the row whose name
      // equals the default name is selected.
      ServerConfigEnvProps[] env = serverSettings.getAllProps(ServerConfigEnvProps.class);
      String defaultEnvName = serverSettings.getDefaultServerConfigurationEnvironmentName();

      // Stays 0 when no environment name matches the default name, so the first row is selected
      // then.
      int defaultIndex = 0;
      
      Value values[] = new Value[1];
      // Cleared first so that a repeated refresh does not append a second copy of every
      // environment row.
      envTable.clear();
      for (int index=0; index<env.length; index++) {
         String envName = env[index].getPropAtom().getAtomName();

         if (envName.equals(defaultEnvName)) {
            defaultIndex = index;
         }

         values[0] = new Value(envName);
         envTable.addRow(values);
      }
      envTable.setSelection(defaultIndex);
      
      settingsDescription.set_String(serverSettings.getDescription());

      // A missing key shows as true for auto-create, auto-start and log-to-console. The other
      // booleans use the single-argument getBool.
      settingsAutoCreate.set_Boolean(serverSettings.getBool("$dbAutoCreate", true));
      settingsDBDirectory.set_String(serverSettings.getString("$dbDirectory"));
      settingsHostName.set_String(serverSettings.getString("$dbHost"));
      IntProp tmpInt;
      // For integer props a missing key gives null, which leaves the field empty instead of
      // showing 0.
      settingsHostPort.set_Integer((tmpInt = serverSettings.getProp("$dbPort", IntProp.class)) != null ? tmpInt.getInt() : null);
      settingsAutoStart.set_Boolean(serverSettings.getBool("$dbAutoStart", true));

      settingsLoggingFile.set_String(serverSettings.getString("$logFileName"));
      settingsMaxLog.set_Integer((tmpInt = serverSettings.getProp("$maxLogFileSize", IntProp.class)) != null ? tmpInt.getInt() : null);
      // The stored level is 1-based and rows are 0-based, so level 3 selects row 2; a missing
      // level gives -1, which selects no row.
      settingsLogLevelTable.setSelection((tmpInt = serverSettings.getProp("$logLevel", IntProp.class)) != null ? tmpInt.getInt()-1 : -1);
      settingsLogConsole.set_Boolean(serverSettings.getBool("$logToConsole", true));
      settingsHistorySize.set_Integer((tmpInt = serverSettings.getProp("$logHistorySize", IntProp.class)) != null ? tmpInt.getInt() : null);

      settingsAllowUpload.set_Boolean(serverSettings.getBool("$upload.allow"));
      settingsMaxFileSize.set_Integer((tmpInt = serverSettings.getProp("$upload.maxSize", IntProp.class)) != null ? tmpInt.getInt() : null);
      settingsUploadDirectory.set_String(serverSettings.getString("$upload.dir"));

      settingsMaxKeyAge.set_Integer((tmpInt = serverSettings.getProp("$maxServerKeyAge", IntProp.class)) != null ? tmpInt.getInt() : null);
      
      settingsExternalServer.set_String(serverSettings.getString("$extServerURL"));
      settingsRootDirectory.set_String(serverSettings.getString("$fileProviderRoot"));
      settingsDirectoryListing.set_Boolean(serverSettings.getBool("$dirList"));
      settingsGZip.set_Boolean(serverSettings.getBool("$gzip"));

      settingsRealm.set_String(serverSettings.getString("$realm"));
      settingsRealmFile.set_String(serverSettings.getString("$realmProperties"));
      settingsBasicAuth.set_Boolean(serverSettings.getBool("$auth.basic"));

      long overflow;
      // The total is split from the largest unit down. Each part is subtracted before the next one
      // is taken, so every field sees only the remainder. Example: 93,784,005 ms gives 1 day, 2
      // hours, 3 minutes, 4 seconds and 5 ms.
      Duration duration = Duration.ofMillis(serverSettings.getLong("$idleTimeout"));
      if (duration != Duration.ZERO) {
         // A part equal to zero is shown as an empty field, not as 0.
         settingsClientDays.set_Integer((overflow = duration.toDays())>0 ? (int)overflow : null);
         duration = duration.minusDays(overflow);
         settingsClientHours.set_Integer((overflow = duration.toHours())>0 ? (int)overflow : null);
         duration = duration.minusHours(overflow);
         settingsClientMin.set_Integer((overflow = duration.toMinutes())>0 ? (int)overflow : null);
         duration = duration.minusMinutes(overflow);
         settingsClientSec.set_Integer((overflow = duration.getSeconds())>0 ? (int)overflow : null);
         duration = duration.minusSeconds(overflow);
         settingsClientMillis.set_Integer((overflow = duration.toMillis())>0 ? (int)overflow : null);
      }else{
         settingsClientDays.set_Integer(null);
         settingsClientHours.set_Integer(null);
         settingsClientMin.set_Integer(null);
         settingsClientSec.set_Integer(null);
         settingsClientMillis.set_Integer(null);
      }

      // With no day part the hours keep the whole day count, so 30 hours is shown as 30 in the
      // hours field.
      duration = Duration.ofMillis(serverSettings.getLong("$dormantTimeout"));
      if (duration != Duration.ZERO) {
         settingsDormantHours.set_Integer((overflow = duration.toHours())>0 ? (int)overflow : null);
         duration = duration.minusHours(overflow);
         settingsDormantMin.set_Integer((overflow = duration.toMinutes())>0 ? (int)overflow : null);
         duration = duration.minusMinutes(overflow);
         settingsDormantSec.set_Integer((overflow = duration.getSeconds())>0 ? (int)overflow : null);
         duration = duration.minusSeconds(overflow);
         settingsDormantMillis.set_Integer((overflow = duration.toMillis())>0 ? (int)overflow : null);
      }else{
         settingsDormantHours.set_Integer(null);
         settingsDormantMin.set_Integer(null);
         settingsDormantSec.set_Integer(null);
         settingsDormantMillis.set_Integer(null);
      }

      // Example: 90,500 ms is shown as 1 minute, 30 seconds and 500 ms.
      duration = Duration.ofMillis(serverSettings.getLong("$heartBeatInterval"));
      if (duration != Duration.ZERO) {
         settingsHBMin.set_Integer((overflow = duration.toMinutes())>0 ? (int)overflow : null);
         duration = duration.minusMinutes(overflow);
         settingsHBSec.set_Integer((overflow = duration.getSeconds())>0 ? (int)overflow : null);
         duration = duration.minusSeconds(overflow);
         settingsHBMillis.set_Integer((overflow = duration.toMillis())>0 ? (int)overflow : null);
      }else{
         settingsHBMin.set_Integer(null);
         settingsHBSec.set_Integer(null);
         settingsHBMillis.set_Integer(null);
      }

      settingsMinTrans.set_Integer((tmpInt = serverSettings.getProp("$cache.minLength", IntProp.class)) != null ? tmpInt.getInt() : null);
      settingsMaxTrans.set_Integer((tmpInt = serverSettings.getProp("$cache.maxLength", IntProp.class)) != null ? tmpInt.getInt() : null);

      settingsTransCount.set_Integer((tmpInt = serverSettings.getProp("$cache.count", IntProp.class)) != null ? tmpInt.getInt() : null);
      
      settingsMaxHistorySize.set_Integer((tmpInt = serverSettings.getProp("$maxLocationHistory", IntProp.class)) != null ? tmpInt.getInt() : null);
      // Passing a null event checks the loaded values and sets the enabled states without counting
      // the refresh as a user change.
      onSettingsChange(null);
   }
   
   @OnVSCreate(name="settings")
   public void onSettingsCreate(VSCreateEvent event) throws PropException, KStringException {
      nsSettings = event.getVirtualSpace();

      // These paths must match the form's definition. The same strings, including the spelling of
      // "minLenght" and "maxLenght", appear in the annotation of onSettingsChange, so both places
      // must change together.
      settingsDescription = nsSettings.getField("settings/general/description");
      settingsEnvironment = nsSettings.getField("settings/general/defaultEnvironment");
      envTable = nsSettings.getTable("settings/general/environments");

      settingsAutoCreate = nsSettings.getField("settings/database/autoCreateTable");
      settingsDBDirectory = nsSettings.getField("settings/database/databaseDirectory");
      settingsHostName = nsSettings.getField("settings/database/hostname");
      settingsHostPort = nsSettings.getField("settings/database/portNumber");
      settingsAutoStart = nsSettings.getField("settings/database/autoStartServer");

      settingsExternalServer = nsSettings.getField("settings/webServer/externalServerURL");
      settingsRootDirectory = nsSettings.getField("settings/webServer/rootDirectory");
      settingsDirectoryListing = nsSettings.getField("settings/webServer/directoryListing");
      settingsGZip = nsSettings.getField("settings/webServer/useGzip");

      settingsRealm = nsSettings.getField("settings/authentication/realm");
      settingsRealmFile = nsSettings.getField("settings/authentication/realmPropertiesFile");
      settingsBasicAuth = nsSettings.getField("settings/authentication/basic");
      
      settingsLoggingFile = nsSettings.getField("settings/logging/fileName");
      settingsMaxLog = nsSettings.getField("settings/logging/fileLogMaxSize");
      settingsLogLevelTable = nsSettings.getTable("settings/logging/logLevelTable");
      settingsLogConsole = nsSettings.getField("settings/logging/logToConsole");
      settingsHistorySize = nsSettings.getField("settings/logging/historySize");

      settingsAllowUpload = nsSettings.getField("settings/uploadFiles/allowUploadFiles");
      settingsMaxFileSize = nsSettings.getField("settings/uploadFiles/fileUploadMaxSize");
      settingsUploadDirectory = nsSettings.getField("settings/uploadFiles/stagingDirectory");

      settingsMaxKeyAge = nsSettings.getField("settings/security/maxServerKeyAge");

      settingsClientDays = nsSettings.getField("settings/clients/clientDay");
      settingsClientHours = nsSettings.getField("settings/clients/clientHour");
      settingsClientMin = nsSettings.getField("settings/clients/clientMin");
      settingsClientSec = nsSettings.getField("settings/clients/clientSec");
      settingsClientMillis = nsSettings.getField("settings/clients/clientMilli");

      settingsDormantHours = nsSettings.getField("settings/clients/dormantHour");
      settingsDormantMin = nsSettings.getField("settings/clients/dormantMin");
      settingsDormantSec = nsSettings.getField("settings/clients/dormantSec");
      settingsDormantMillis = nsSettings.getField("settings/clients/dormantMilli");

      settingsHBMin = nsSettings.getField("settings/clients/heartbeatMin");
      settingsHBSec = nsSettings.getField("settings/clients/heartbeatSec");
      settingsHBMillis = nsSettings.getField("settings/clients/heartbeatMilli");
      
      settingsMinTrans = nsSettings.getField("settings/transaction/minLenght");
      settingsMaxTrans = nsSettings.getField("settings/transaction/maxLenght");
      settingsTransCount = nsSettings.getField("settings/transaction/count");
      
      settingsMaxHistorySize = nsSettings.getField("settings/geolocation/maxHistorySize");
      
      settingsValid = nsSettings.getField("settings/settingsValid");

      testConnection = nsSettings.getAction("settings/database/testConnection");
      stateConnection = nsSettings.getField("settings/database/stateConnection");
      
      IAppSessionGyro asg = event.getAppSessionGyro();
      
      // These props belong to the dashboard space and are found through the session. The casts
      // require the referenced props to be a VSAction or a VSField.
      resetSaveButton = (VSAction)asg.getRuntimePropFromReference("ServerAdmin:/vs/dashboard/resetSave", true);
      updateSaveButton = (VSAction)asg.getRuntimePropFromReference("ServerAdmin:/vs/dashboard/updateSave", true);
      restart = (VSField)asg.getRuntimePropFromReference("ServerAdmin:/vs/dashboard/restart", true);

      // Both tables report to onRowSelection. Any selection fired while refreshSettings fills them
      // is ignored through the refreshing flag.
      settingsLogLevelTable.addListener(this);
      envTable.addListener(this);
      
      // Must come last, because the refill writes to every field bound above and then calls
      // onSettingsChange, which uses the dashboard props.
      refreshSettings();
   }
   
   @Override
   public void onRowSelection(VSTableRowSelection selection) {
      try {
         onUserChange();
      }
      catch (ValueConversionException e) {
         e.printStackTrace();
      }
   }

   /**
    * A setting changed by the user needs a restart, and the save of the form (disabled by the last save).
    */
   private void onUserChange() throws ValueConversionException {
      if (!refreshing) {
         restart.set_Boolean(true);
         updateSaveButton.invokeExecute();
      }
   }
   
   @OnVSAction(name="settings/saveSettings")
   public void onSettingsSave(VSActionEvent event) throws PropException {
      // Values are written straight into the live settings object. Fields are not rechecked here,
      // so the settingsValid state decides nothing in this method.
      ServerSettings serverSettings = server.getServerProperties().getServerSettings();
      
      String tmpStr;
      // Every field follows the same pattern: a value is set under its key, and an empty field
      // removes the key instead of storing a null.
      if ((tmpStr = settingsDescription.get_String()) != null) {
         serverSettings.setString(Atom.DESCR, tmpStr);
      } else {
         serverSettings.removeProp(Atom.DESCR);
      }
      
      VSRow vsr = envTable.getFirstSelectedRow();
      // Column 0 of the selected row holds the environment name that refreshSettings put there.
      serverSettings.setString("$defaultConfigEnv", vsr != null ? vsr.getValue(0).toString() : defaultEnvironment);
      
      Boolean tmpBool;
      if ((tmpBool = settingsAutoCreate.get_Boolean()) != null) {
         serverSettings.setBool("$dbAutoCreate", tmpBool);
      } else {
         serverSettings.removeProp("$dbAutoCreate");
      }
      if ((tmpStr = settingsDBDirectory.get_String()) != null) {
         serverSettings.setString("$dbDirectory", tmpStr);
      } else {
         serverSettings.removeProp("$dbDirectory");
      }
      if ((tmpStr = settingsHostName.get_String()) != null) {
         serverSettings.setString("$dbHost", tmpStr);
      } else {
         serverSettings.removeProp("$dbHost");
      }
      // Integer fields are checked with isNull before get_Integer is read, so an empty field never
      // reaches setInt.
      if (!settingsHostPort.isNull()) {
         serverSettings.setInt("$dbPort", settingsHostPort.get_Integer());
      } else {
         serverSettings.removeProp("$dbPort");
      }
      if ((tmpBool = settingsAutoStart.get_Boolean()) != null) {
         serverSettings.setBool("$dbAutoStart", tmpBool);
      } else {
         serverSettings.removeProp("$dbAutoStart");
      }

      if ((tmpStr = settingsLoggingFile.get_String()) != null) {
         serverSettings.setString("$logFileName", tmpStr);
      } else {
         serverSettings.removeProp("$logFileName");
      }
      if (!settingsMaxLog.isNull()) {
         serverSettings.setInt("$maxLogFileSize", settingsMaxLog.get_Integer());
      } else {
         serverSettings.removeProp("$maxLogFileSize");
      }
      Integer tmpInt;
      // The 0-based row becomes the 1-based level, so row 2 is stored as 3; -1, meaning no
      // selection, removes the key.
      if ((tmpInt = settingsLogLevelTable.getSelectedIndex()) > -1) {
         serverSettings.setInt("$logLevel", tmpInt + 1);
      } else {
         serverSettings.removeProp("$logLevel");
      }
      if ((tmpBool = settingsLogConsole.get_Boolean()) != null) {
         serverSettings.setBool("$logToConsole", tmpBool);
      } else {
         serverSettings.removeProp("$logToConsole");
      }
      if (!settingsHistorySize.isNull()) {
         serverSettings.setInt("$logHistorySize", settingsHistorySize.get_Integer());
      } else {
         serverSettings.removeProp("$logHistorySize");
      }

      if ((tmpBool = settingsAllowUpload.get_Boolean()) != null) {
         serverSettings.setBool("$upload.allow", tmpBool);
      } else {
         serverSettings.removeProp("$upload.allow");
      }
      if (!settingsMaxFileSize.isNull()) {
         serverSettings.setInt("$upload.maxSize", settingsMaxFileSize.get_Integer());
      } else {
         serverSettings.removeProp("$upload.maxSize");
      }
      if ((tmpStr = settingsUploadDirectory.get_String()) != null) {
         serverSettings.setString("$upload.dir", tmpStr);
      } else {
         serverSettings.removeProp("$upload.dir");
      }

      if (!settingsMaxKeyAge.isNull()) {
         serverSettings.setInt("$maxServerKeyAge", settingsMaxKeyAge.get_Integer());
      } else {
         serverSettings.removeProp("$maxServerKeyAge");
      }

      if ((tmpStr = settingsExternalServer.get_String()) != null) {
         serverSettings.setString("$extServerURL", tmpStr);
      } else {
         serverSettings.removeProp("$extServerURL");
      }
      if ((tmpStr = settingsRootDirectory.get_String()) != null) {
         serverSettings.setString("$fileProviderRoot", tmpStr);
      } else {
         serverSettings.removeProp("$fileProviderRoot");
      }
      if ((tmpBool = settingsDirectoryListing.get_Boolean()) != null) {
         serverSettings.setBool("$dirList", tmpBool);
      } else {
         serverSettings.removeProp("$dirList");
      }
      if ((tmpBool = settingsGZip.get_Boolean()) != null) {
         serverSettings.setBool("$gzip", tmpBool);
      } else {
         serverSettings.removeProp("$gzip");
      }

      if ((tmpStr = settingsRealm.get_String()) != null) {
         serverSettings.setString("$realm", tmpStr);
      } else {
         serverSettings.removeProp("$realm");
      }
      if ((tmpStr = settingsRealmFile.get_String()) != null) {
         serverSettings.setString("$realmProperties", tmpStr);
      } else {
         serverSettings.removeProp("$realmProperties");
      }
      if ((tmpBool = settingsBasicAuth.get_Boolean()) != null) {
         serverSettings.setBool("$auth.basic", tmpBool);
      } else {
         serverSettings.removeProp("$auth.basic");
      }
      
      Long time;
      // The parts are summed back to one duration. Example: 0 days, 1 hour and 30 minutes gives
      // 5,400,000 ms.
      Duration duration = Duration.ZERO;
      duration = duration.plusDays(settingsClientDays.isNull() ? 0 : settingsClientDays.get_Integer());
      duration = duration.plusHours(settingsClientHours.isNull() ? 0 : settingsClientHours.get_Integer());
      duration = duration.plusMinutes(settingsClientMin.isNull() ? 0 : settingsClientMin.get_Integer());
      duration = duration.plusSeconds(settingsClientSec.isNull() ? 0 : settingsClientSec.get_Integer());
      duration = duration.plusMillis(settingsClientMillis.isNull() ? 0 : settingsClientMillis.get_Integer());
      // A zero total removes the key. A later refresh then shows all parts empty, which is the
      // state this branch reads as "unset".
      if (!Duration.ZERO.equals(duration)) {
         serverSettings.setLong("$idleTimeout", (time = duration.toMillis()) > 0 ? (int)(long)time : null);
      }else{
         serverSettings.removeProp("$idleTimeout");
      }

      duration = Duration.ZERO;
      duration = duration.plusHours(settingsDormantHours.isNull() ? 0 : settingsDormantHours.get_Integer());
      duration = duration.plusMinutes(settingsDormantMin.isNull() ? 0 : settingsDormantMin.get_Integer());
      duration = duration.plusSeconds(settingsDormantSec.isNull() ? 0 : settingsDormantSec.get_Integer());
      duration = duration.plusMillis(settingsDormantMillis.isNull() ? 0 : settingsDormantMillis.get_Integer());
      if (!Duration.ZERO.equals(duration)) {
         serverSettings.setLong("$dormantTimeout", (time = duration.toMillis()) > 0 ? (int)(long)time : null);
      }else{
         serverSettings.removeProp("$dormantTimeout");
      }

      duration = Duration.ZERO;
      duration = duration.plusMinutes(settingsHBMin.isNull() ? 0 : settingsHBMin.get_Integer());
      duration = duration.plusSeconds(settingsHBSec.isNull() ? 0 : settingsHBSec.get_Integer());
      duration = duration.plusMillis(settingsHBMillis.isNull() ? 0 : settingsHBMillis.get_Integer());
      if (!Duration.ZERO.equals(duration)) {
         serverSettings.setLong("$heartBeatInterval", (time = duration.toMillis()) > 0 ? (int)(long)time : null);
      }else{
         serverSettings.removeProp("$heartBeatInterval");
      }

      if (!settingsMinTrans.isNull()) {
         serverSettings.setInt("$cache.minLength", settingsMinTrans.get_Integer());
      } else {
         serverSettings.removeProp("$cache.minLength");
      }
      if (!settingsMaxTrans.isNull()) {
         serverSettings.setInt("$cache.maxLength", settingsMaxTrans.get_Integer());
      } else {
         serverSettings.removeProp("$cache.maxLength");
      }
      if (!settingsTransCount.isNull()) {
         serverSettings.setInt("$cache.count", settingsTransCount.get_Integer());
      } else {
         serverSettings.removeProp("$cache.count");
      }

      if (!settingsMaxHistorySize.isNull()) {
         serverSettings.setInt("$maxLocationHistory", settingsMaxHistorySize.get_Integer());
      } else {
         serverSettings.removeProp("$maxLocationHistory");
      }
      
      // Runs only after every key has been written; an exception above skips it.
      resetSaveButton.invokeExecute();
   }
   
   @OnVSChanges({
      @OnVSChange(name = "settings/webServer/useGzip"),
      @OnVSChange(name = "settings/webServer/rootDirectory"),
      @OnVSChange(name = "settings/webServer/externalServerURL"),
      @OnVSChange(name = "settings/webServer/directoryListing"),
      @OnVSChange(name = "settings/uploadFiles/stagingDirectory"),
      @OnVSChange(name = "settings/uploadFiles/fileUploadMaxSize"),
      @OnVSChange(name = "settings/uploadFiles/allowUploadFiles"),
      @OnVSChange(name = "settings/transaction/minLenght"),
      @OnVSChange(name = "settings/transaction/maxLenght"),
      @OnVSChange(name = "settings/transaction/count"),
      @OnVSChange(name = "settings/security/maxServerKeyAge"),
      @OnVSChange(name = "settings/logging/logToConsole"),
      @OnVSChange(name = "settings/logging/historySize"),
      @OnVSChange(name = "settings/logging/fileName"),
      @OnVSChange(name = "settings/logging/fileLogMaxSize"),
      @OnVSChange(name = "settings/geolocation/maxHistorySize"),
      @OnVSChange(name = "settings/general/description"),
      @OnVSChange(name = "settings/database/portNumber"),
      @OnVSChange(name = "settings/database/hostname"),
      @OnVSChange(name = "settings/database/databaseDirectory"),
      @OnVSChange(name = "settings/database/autoStartServer"),
      @OnVSChange(name = "settings/database/autoCreateTable"),
      @OnVSChange(name = "settings/clients/clientDay"),
      @OnVSChange(name = "settings/clients/clientMilli"),
      @OnVSChange(name = "settings/clients/clientMin"),
      @OnVSChange(name = "settings/clients/clientSec"),
      @OnVSChange(name = "settings/clients/dormantHour"),
      @OnVSChange(name = "settings/clients/dormantMilli"),
      @OnVSChange(name = "settings/clients/dormantMin"),
      @OnVSChange(name = "settings/clients/dormantSec"),
      @OnVSChange(name = "settings/clients/heartbeatMilli"),
      @OnVSChange(name = "settings/clients/heartbeatMin"),
      @OnVSChange(name = "settings/clients/heartbeatSec"),
      @OnVSChange(name = "settings/clients/clientHour"),
      @OnVSChange(name = "settings/authentication/realmPropertiesFile"),
      @OnVSChange(name = "settings/authentication/realm"),
      @OnVSChange(name = "settings/authentication/basic")
   })
   public void onSettingsChange(VSChangeEvent event) throws PropException, KStringException {
      // Starts as true, and each failed check below sets it to false. The final value goes to
      // settingsValid.
      boolean valid = true;
      
      // An empty string counts the same as no directory.
      boolean dirEmpty = settingsDBDirectory.isNull() || settingsDBDirectory.get_String().isEmpty();
      String errorMsg = "Database directory should not be specified together with database settings. They are mutually exclusive.";

      Value raw;
      int port;
      // The raw value is tested first, so an empty port skips the range check and get_Integer is
      // only read when text is present.
      if (!(raw = settingsHostPort.getRawValue()).isNull() && !raw.toString().isEmpty()) {
         if ((port = settingsHostPort.get_Integer()) < 1 || port > 65534) {
            // When a database directory is also set, the port's error shows the mutual-exclusion
            // text instead of the range text.
            settingsHostPort.setErrorMessage(!dirEmpty ? errorMsg : "Erroneous port (1-65534)");
            valid = false;
         }else {
            settingsHostPort.setErrorMessage(null);
         }
      }else {
         settingsHostPort.setErrorMessage(null);
      }
      
      if (!dirEmpty) { 
         settingsHostName.setMessage(new KString(KString.Type.PLAIN, errorMsg).toPlainKString(), 1);
         settingsHostPort.setMessage(new KString(KString.Type.PLAIN, errorMsg).toPlainKString(), 1);
         valid = false;
      }else {
         settingsHostName.setErrorMessage(null);
         // The port error is cleared only if the earlier range check passed, so a range error set
         // above stays visible.
         if (valid) {
            settingsHostPort.setErrorMessage(null);
         }
      }
      
      KString messageKstr = new KString(KString.Type.PLAIN, errorMsg);
      // Setting the host disables the directory and shows the exclusion message on it. Setting the
      // directory disables both host and port, so only one of the two can be edited at a time.
      settingsDBDirectory.setMessage(!settingsHostName.isNull() && !settingsHostName.get_String().isEmpty() ? messageKstr.toPlainKString() : null, 1);
      settingsDBDirectory.setEnabled(settingsHostName.isNull() || settingsHostName.get_String().isEmpty());
      settingsHostName.setEnabled(settingsDBDirectory.isNull() || settingsDBDirectory.get_String().isEmpty());
      settingsHostPort.setEnabled(settingsDBDirectory.isNull() || settingsDBDirectory.get_String().isEmpty());
      
      int maxLogValue;
      // The maximum log size, when given, must lie within 0 to 1024.
      if (!(raw = settingsMaxLog.getRawValue()).isNull() && !raw.toString().isEmpty()) {
         if ((maxLogValue = settingsMaxLog.get_Integer()) < 0 || maxLogValue > 1024) {
            settingsMaxLog.setErrorMessage("Erroneous log size (0-1024) MB");
            valid = false;
         }else {
            settingsMaxLog.setErrorMessage(null);
         }
      }else {
         settingsMaxLog.setErrorMessage(null);
      }
      
      int historyValue;
      if (!(raw = settingsHistorySize.getRawValue()).isNull() && !raw.toString().isEmpty()) {
         // The history size, when given, must lie within 100 to 5000.
         if ((historyValue = settingsHistorySize.get_Integer()) < 100 || historyValue > 5000) {
            settingsHistorySize.setErrorMessage("Erroneous history size (100-5000)");
            valid = false;
         }else {
            settingsHistorySize.setErrorMessage(null);
         }
      }else {
         settingsHistorySize.setErrorMessage(null);
      }

      long millis;
      Duration duration = Duration.ZERO;
      // The idle timeout is summed as in onSettingsSave. A zero total (unset) is accepted;
      // otherwise it must lie within 120,000 and 172,800,000 ms. Example: 1 minute 30 seconds is
      // 90,000 ms, so all five part fields get the message.
      duration = duration.plusDays(settingsClientDays.isNull() ? 0 : settingsClientDays.get_Integer());
      duration = duration.plusHours(settingsClientHours.isNull() ? 0 : settingsClientHours.get_Integer());
      duration = duration.plusMinutes(settingsClientMin.isNull() ? 0 : settingsClientMin.get_Integer());
      duration = duration.plusSeconds(settingsClientSec.isNull() ? 0 : settingsClientSec.get_Integer());
      duration = duration.plusMillis(settingsClientMillis.isNull() ? 0 : settingsClientMillis.get_Integer());
      millis = duration.toMillis();
      boolean vld = Duration.ZERO.equals(duration) || (millis <= 172_800_000 && millis >= 120_000);
      String msg = "Client idle time should be set in range 2 minutes to 2 days";
      settingsClientDays.setErrorMessage(vld ? null : msg);
      settingsClientHours.setErrorMessage(vld ? null : msg);
      settingsClientMin.setErrorMessage(vld ? null : msg);
      settingsClientSec.setErrorMessage(vld ? null : msg);
      settingsClientMillis.setErrorMessage(vld ? null : msg);
      valid &= vld;
      
      duration = Duration.ZERO;
      // The dormant timeout is accepted at zero, or within 30,000 to 43,200,000 ms.
      duration = duration.plusHours(settingsDormantHours.isNull() ? 0 : settingsDormantHours.get_Integer());
      duration = duration.plusMinutes(settingsDormantMin.isNull() ? 0 : settingsDormantMin.get_Integer());
      duration = duration.plusSeconds(settingsDormantSec.isNull() ? 0 : settingsDormantSec.get_Integer());
      duration = duration.plusMillis(settingsDormantMillis.isNull() ? 0 : settingsDormantMillis.get_Integer());
      millis = duration.toMillis();
      vld = Duration.ZERO.equals(duration) || (millis <= 43_200_000 && millis >= 30_000);
      msg = "Client dormant time should be set in range 30 seconds to 12 hours";
      settingsDormantHours.setErrorMessage(vld ? null : msg);
      settingsDormantMin.setErrorMessage(vld ? null : msg);
      settingsDormantSec.setErrorMessage(vld ? null : msg);
      settingsDormantMillis.setErrorMessage(vld ? null : msg);
      valid &= vld;
      
      duration = Duration.ZERO;
      // The heartbeat is accepted at zero, or within 5,000 to 120,000 ms. Example: 2 minutes 1
      // second is 121,000 ms and is flagged on all three fields.
      duration = duration.plusMinutes(settingsHBMin.isNull() ? 0 : settingsHBMin.get_Integer());
      duration = duration.plusSeconds(settingsHBSec.isNull() ? 0 : settingsHBSec.get_Integer());
      duration = duration.plusMillis(settingsHBMillis.isNull() ? 0 : settingsHBMillis.get_Integer());
      millis = duration.toMillis();
      vld = Duration.ZERO.equals(duration) || (millis <= 120_000 && millis >= 5_000);
      msg = "Client heartbeat should be set in range 5 seconds to 2 minutes";
      settingsHBMin.setErrorMessage(vld ? null : msg);
      settingsHBSec.setErrorMessage(vld ? null : msg);
      settingsHBMillis.setErrorMessage(vld ? null : msg);
      valid &= vld;
      
      int fileSizeValue;
      if (!(raw = settingsMaxFileSize.getRawValue()).isNull() && !raw.toString().isEmpty()) {
         // The upload limit, when given, must lie within 1 to 1024.
         if ((fileSizeValue = settingsMaxFileSize.get_Integer()) < 1 || fileSizeValue > 1024) {
            settingsMaxFileSize.setErrorMessage("Erroneous log size (1-1024) MB");
            valid = false;
         }else {
            settingsMaxFileSize.setErrorMessage(null);
         }
      }else {
         settingsMaxFileSize.setErrorMessage(null);
      }
      
      int value;
      if (!(raw = settingsMaxKeyAge.getRawValue()).isNull() && !raw.toString().isEmpty()) {
         // The key age, when given, must lie within 7 to 365.
         if ((value = settingsMaxKeyAge.get_Integer()) < 7 || value > 365) {
            settingsMaxKeyAge.setErrorMessage("Erroneous value (7-365)");
            valid = false;
         }else {
            settingsMaxKeyAge.setErrorMessage(null);
         }
      }else {
         settingsMaxKeyAge.setErrorMessage(null);
      }

      int minTransValue;
      if (!(raw = settingsMinTrans.getRawValue()).isNull() && !raw.toString().isEmpty()) {
         // Both transaction lengths use the same bounds, 7 to 1024, and are checked separately
         // before they are compared.
         if ((minTransValue = settingsMinTrans.get_Integer()) < 7 || minTransValue > 1024) {
            settingsMinTrans.setErrorMessage("Erroneous size (7-1024)");
            valid = false;
         }else {
            settingsMinTrans.setErrorMessage(null);
         }
      }else {
         settingsMinTrans.setErrorMessage(null);
      }

      int maxTransValue;
      if (!(raw = settingsMaxTrans.getRawValue()).isNull() && !raw.toString().isEmpty()) {
         if ((maxTransValue = settingsMaxTrans.get_Integer()) < 7 || maxTransValue > 1024) {
            settingsMaxTrans.setErrorMessage("Erroneous size (7-1024)");
            valid = false;
         }else {
            settingsMaxTrans.setErrorMessage(null);
         }
      }else {
         settingsMaxTrans.setErrorMessage(null);
      }

      // Compare only when both the minimum and the maximum are given
      if (!(raw = settingsMaxTrans.getRawValue()).isNull() && !raw.toString().isEmpty() && !settingsMinTrans.isNull()) {
         // These messages overwrite the ones set by the range checks above. Example: minimum 500
         // and maximum 100 are each in range, yet both fields are flagged.
         if (settingsMinTrans.get_Integer() > settingsMaxTrans.get_Integer()) {
            settingsMaxTrans.setErrorMessage("Maximum size must be higher than minimun size");
            settingsMinTrans.setErrorMessage("Minimum size must be lower than maximum size");
            valid = false;
         }
      }
      
      int transCountValue;
      if (!(raw = settingsTransCount.getRawValue()).isNull() && !raw.toString().isEmpty()) {
         // The transaction count, when given, must lie within 200 to 2048.
         if ((transCountValue = settingsTransCount.get_Integer()) < 200 || transCountValue > 2048) {
            settingsTransCount.setErrorMessage("Erroneous count (200-2048)");
            valid = false;
         }else {
            settingsTransCount.setErrorMessage(null);
         }
      }else {
         settingsTransCount.setErrorMessage(null);
      }
      
      int maxHistoryValue;
      // The history size, when given, must lie within 10 to 10000.
      if (!settingsMaxHistorySize.isNull() && !(raw = settingsMaxHistorySize.getRawValue()).toString().isEmpty()) {
         if ((maxHistoryValue = settingsMaxHistorySize.get_Integer()) < 10 || maxHistoryValue > 10000) {
            settingsMaxHistorySize.setErrorMessage("Erroneous history size (10-10000)");
            valid = false;
         }else {
            settingsMaxHistorySize.setErrorMessage(null);
         }
      }else {
         settingsMaxHistorySize.setErrorMessage(null);
      }
      
      // Written on every pass, including the one made from refreshSettings.
      settingsValid.set_Boolean(valid);
      
      // Only a real change event counts as a user edit; the null event passed by refreshSettings
      // does not.
      if (event != null) {
         onUserChange();
      }
      
      // Re-evaluated after every change, so clearing the host name disables the test action.
      // testConnection therefore normally runs with a host present.
      testConnection.setEnabled(!settingsHostName.isNull() && !settingsHostName.get_String().equals(""));
   }
 
   /**
    * Empties each given field. For every UISpinner listening on a field, its TEXT property is
    * removed together with the value.
    */
   private void setNull(VSField ... fields) throws PropException {
      for (VSField field : fields) {
         field.set_Integer(null);
         for (IVSFieldListener listener : field.getFieldListeners()) {
            if (listener instanceof UISpinner) {
               ((UISpinner)listener).removeProp(Atom.TEXT);
            }
         }
      }
   }

   @OnVSAction(name = "settings/database/resetPort")
   public void resetPort(VSActionEvent event) throws PropException {
      // With the port emptied, testConnection falls back to the server's own port, and a save
      // removes $dbPort.
      setNull(settingsHostPort);
   }
   
   @OnVSAction(name = "settings/logging/resetLoggingMaxSize")
   public void resetLoggingMaxSize(VSActionEvent event) throws PropException {
      setNull(settingsMaxLog);
   }

   @OnVSAction(name = "settings/logging/resetHistoryLog")
   public void resetHistoryLog(VSActionEvent event) throws PropException {
      setNull(settingsHistorySize);
   }

   @OnVSAction(name = "settings/uploadFiles/resetMaxUpload")
   public void resetMaxUpload(VSActionEvent event) throws PropException {
      setNull(settingsMaxFileSize);
   }
   
   @OnVSAction(name = "settings/security/resetSecurity")
   public void resetSecurity(VSActionEvent event) throws PropException {
      setNull(settingsMaxKeyAge);
   }
   
   @OnVSAction(name = "settings/clients/resetIdleTimeout")
   public void resetIdleTimeout(VSActionEvent event) throws PropException {
      // Clearing all parts makes the total zero, which passes the check and removes $idleTimeout
      // on the next save.
      setNull(settingsClientDays, settingsClientHours, settingsClientMin, settingsClientSec, settingsClientMillis);
   }
   
   @OnVSAction(name = "settings/clients/resetDormantTimeout")
   public void resetDormantTimeout(VSActionEvent event) throws PropException {
      setNull(settingsDormantHours, settingsDormantMin, settingsDormantSec, settingsDormantMillis);
   }
   
   @OnVSAction(name = "settings/clients/resetHearthbeatInterval")
   public void resetHearthbeatInterval(VSActionEvent event) throws PropException {
      setNull(settingsHBMin, settingsHBSec, settingsHBMillis);
   }

   @OnVSAction(name = "settings/transaction/resetMinLen")
   public void resetMinLen(VSActionEvent event) throws PropException {
      setNull(settingsMinTrans);
   }

   @OnVSAction(name = "settings/transaction/resetMaxLen")
   public void resetMaxLen(VSActionEvent event) throws PropException {
      setNull(settingsMaxTrans);
   }
   
   @OnVSAction(name = "settings/transaction/resetCount")
   public void resetCount(VSActionEvent event) throws PropException {
      setNull(settingsTransCount);
   }
   
   @OnVSAction(name = "settings/geolocation/resetGeolocation")
   public void resetGeolocation(VSActionEvent event) throws PropException {
      setNull(settingsMaxHistorySize);
   }
   
   /**
    * Forwards to the dashboard's saveSettings action, so this action and the dashboard's save
    * button run the same path.
    */
   @OnVSAction(name = "serverAction")
   public void onSaveSettings(VSActionEvent event) {
      ((VSAction)event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/saveSettings", true)).invokeExecute();
   }
   
   @OnVSAction(name = "settings/database/testConnection")
   public void testConnection(VSActionEvent event) throws ValueConversionException, KStringException {
      // The database of the server on the form's host and port (else the server's), opened as the server opens it (user and database "iiziServer")
      String host = settingsHostName.get_String();
      // An empty port field uses the port that DBUtilities reports for the server.
      int port = settingsHostPort.isNull() ? DBUtilities.getServerPort() : settingsHostPort.get_Integer();
      String msg;
      int type;
      try {
         // A pool is built for this one test only and disposed in finally. The connection is
         // closed by try-with-resources before that, whether the metadata reads succeed or fail.
         IDBConnectionPool pool = JDBCHelper.from("Test connection", new DerbyImpl(JDBCHelper.initialize(null),
               new File(DBUtilities.DEFAULT_DATABASE_DIRECTORY), false, host, port, "iiziServer", false, "iiziServer", "iizi"));
         try (Connection conn = pool.getConnection()) {
            DatabaseMetaData meta = conn.getMetaData();
            // Example of the text: "Connected to" followed by the database product name and
            // version and then "on host:port".
            msg = "Connected to " + meta.getDatabaseProductName() + ' ' + meta.getDatabaseProductVersion() + " on " + host + ':' + port;
            type = 1;
         } finally {
            pool.dispose();
         }
      } catch (Exception e) {
         msg = "Connection to " + host + ':' + port + " failed: " + e.getMessage();
         type = 4;
      }
      // The same text is kept in the state field and shown in a message box, with a different box
      // type for success and failure.
      stateConnection.set_String(msg);
      event.getAppSessionGyro().messageBox(null, type, "Test Connection", msg);
   }
}
