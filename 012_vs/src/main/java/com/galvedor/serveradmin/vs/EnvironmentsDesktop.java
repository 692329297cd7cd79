/*
 * Manages the server's environment settings through a bound VS view: a table lists every
 * environment prop, a detail group edits one, and actions add, edit, save or delete entries in the
 * server settings. The create handler caches the view's fields, tables and actions in instance
 * fields, and every other handler reads those fields, so they stay null until it has run. The add
 * and edit actions record the mode in isEnvAdded and the original name in editName. The save
 * handler uses both to choose between creating a new prop and updating the one found under the
 * remembered name. After each change the table is rebuilt from settings and a dashboard flag is
 * raised.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.StringMapProp;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.server.ServerShell;
import com.galvedor.server.acme.LetsEncryptDomain;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Binds this class to the view reference, so the annotated handlers below receive that view's
 * create, change and action events by element path.
 */
@VS(ref="ServerAdmin:/vs/environments")
public class EnvironmentsDesktop {

	/**
	 * Table of environments whose eight columns are filled by refreshEnvTable and read back by
	 * position in onEditEnvironment.
	 */
	private VSTable envTable = null;
	/**
	 * Table of LetsEncrypt domains whose row selection marks the domains an environment allows;
	 * column 0 holds the domain name used for matching.
	 */
	VSTable domainTable = null;

	VSField envDetailName = null;
	VSField envDetailDescription = null;
	VSField envDetailMaxClientSessions = null;
	VSField envDetailCustomAppSettings = null;
	VSField envDetailparallelSessions = null;
	VSField envDetailrequireTLS = null;

	/**
	 * Checkbox that, when set, disables the five timeout part fields and makes save store a
	 * timeout of 0.
	 */
	VSField envDetailTimeoutInfinite = null;

	/**
	 * The five timeout part fields hold one duration split into days, hours, minutes, seconds and
	 * milliseconds; save adds them back together.
	 */
	VSField envDetailTimeoutDays = null;
	VSField envDetailTimeoutHours = null;
	VSField envDetailTimeoutMinutes = null;
	VSField envDetailTimeoutSeconds = null;
	VSField envDetailTimeoutMillis = null;

	VSAction envDetailSave = null;
	VSGroup envDetails = null;
	
	VSAction envAdd = null;
	VSAction envEdit = null;
	VSAction envDelete = null;
	
	
	private LetsEncryptDomain[] domains;
	private LetsEncryptDomain editedDomain;
	/**
	 * True after the add action and false after the edit action; save and the name check branch on
	 * it.
	 */
	private Boolean isEnvAdded = false;
	/**
	 * Name of the environment when editing began, so save can find it again even if the name field
	 * was changed for a rename.
	 */
	private String editName;
	
	
	/**
	 * Clears all timeout parts to null; save reads a null part as 0.
	 */
	public void initTimeout() throws ValueConversionException {
		
		envDetailTimeoutDays.set_Long(null);
 		envDetailTimeoutHours.set_Long(null);
 		envDetailTimeoutMinutes.set_Long(null);
 		envDetailTimeoutSeconds.set_Long(null);
 		envDetailTimeoutMillis.set_Long(null);
	}
	
	/**
	 * Enables the timeout parts only while the infinite checkbox is unchecked, so the fields agree
	 * with how save will treat them.
	 */
	private void updateTimeoutState() throws ValueConversionException {
		
		envDetailTimeoutDays.setEnabled(!envDetailTimeoutInfinite.get_Boolean());
		envDetailTimeoutHours.setEnabled(!envDetailTimeoutInfinite.get_Boolean());
		envDetailTimeoutMinutes.setEnabled(!envDetailTimeoutInfinite.get_Boolean());
		envDetailTimeoutSeconds.setEnabled(!envDetailTimeoutInfinite.get_Boolean());
		envDetailTimeoutMillis.setEnabled(!envDetailTimeoutInfinite.get_Boolean());
	}
	
	/**
	 * Rebuilds the environment table from the current settings, one row per environment prop that
	 * has not been disposed.
	 */
	public void refreshEnvTable() {		
		
		ServerShell sh = ServerShell.getInstance();
		com.galvedor.server.prop.ServerSettings settings = sh.getServerSettings();
		
		com.galvedor.server.prop.ServerConfigEnvProps[] env = settings.getAllProps(com.galvedor.server.prop.ServerConfigEnvProps.class);		
		// Column order: 0 name, 1 description, 2 allowed domains, 3 TLS required, 4 custom app
		// map, 5 parallel sessions, 6 max clients, 7 timeout text; the same array is refilled for
		// each row.
		Value[] values = new Value[8];				
		envTable.clear();
		
		for (int i = 0; i < env.length; i++) {
			// Delete disposes props instead of removing them, so getAllProps can still return them
			// and they must be filtered out here.
			if(!env[i].isDisposed()) {
			StringMapProp mapProp = env[i].getProp("customApp", StringMapProp.class);
			String map = "";
			if(mapProp != null) {
				// Joins the map entries with ", ", so entries "a:1" and "b:2" become "a:1, b:2",
				// which is the format save later splits on commas and colons.
				String[] mapStr = mapProp.getStringMapAsStringArray(":");				
				for (String mapEntry : mapStr) {
					if(map.equals("")) {
						map+=mapEntry;
					} else {
					map += ", "+mapEntry;
					}
				} if(map.equals(":")) map="-";
			}			
			// A missing map shows "-", and a lone ":" entry (empty key and value) is also turned
			// into "-" above; save turns "-" back into an empty string.
			values[4]= mapProp == null ? new Value(("-")) : new Value(map);			
			values[0] = new Value(env[i].getPropAtom().getAtomName());
			values[1] = new Value(env[i].getDescription());
			values[2] = new Value(env[i].getAllowedDomains());
			values[3] = new Value(env[i].isTLSRequired());
			values[5] = new Value(env[i].isUserParallelSessionsAllowed());
			// A limit of 0 is shown as "No Limit", which onEditEnvironment maps back to 0.
			values[6] = new Value( env[i].getMaxClientsPerAppSession() == 0  ? "No Limit" : env[i].getMaxClientsPerAppSession());
			
			long milli = env[i].getAppTimeout();					
			System.out.println("Timeout Milli " + env[i].getPropAtom().getAtomName() + " : " + milli);
			// Splits the timeout into whole units, e.g. 90061000 ms becomes 1 day, 1 hour, 1
			// minute and 1 second and is shown as "1d 1h 1min 1s ". Leftover milliseconds are
			// dropped from the text.
			Duration time = Duration.ofMillis(milli);
			long days = time.toDays();
			long hours = time.minusDays(days).toHours();
			long minutes = time.minusDays(days).minusHours(hours).toMinutes();
			long seconds = time.minusDays(days).minusHours(hours).minusMinutes(minutes).getSeconds();

			String duration = "";
			if (days != 0) duration += ""+days + "d ";
			if (hours != 0) duration += ""+hours + "h ";
			if (minutes != 0) duration += ""+minutes + "min ";
			if (seconds != 0) duration += ""+seconds + "s ";
			// Only a stored 0 is shown as "No", and that text is what the edit action uses to
			// detect an infinite timeout; a value of 500 ms would show as an empty string instead.
			if (milli == 0) duration = "No";
			
			values[7] = new Value(duration);
			envTable.addRow(values);	
			System.out.println(values);
			}
		}		
	}

	@OnVSCreate(name="")
	public void onEnvCreate(VSCreateEvent event) {
		
		// Table && Buttons
		envTable = event.getTable("environments/environments");
		domainTable = event.getTable("environmentDetails/selectedDomains");	
		envDetailName = event.getField("environmentDetails/environmentName");
		envDetailDescription = event.getField("environmentDetails/description");
		envDetailMaxClientSessions = event.getField("environmentDetails/maxClientSession");
		envDetailCustomAppSettings = event.getField("environmentDetails/customAppSettings");
		envDetailparallelSessions = event.getField("environmentDetails/allowParallelSessions");
		envDetailrequireTLS = event.getField("environmentDetails/requireTLS");

		envDetailTimeoutInfinite = event.getField("environmentDetails/appSessionTimeout/infiniteDuration");
		
		envDetailTimeoutDays = event.getField("environmentDetails/appSessionTimeout/sessionDays");
		envDetailTimeoutHours = event.getField("environmentDetails/appSessionTimeout/sessionHours");
		envDetailTimeoutMinutes = event.getField("environmentDetails/appSessionTimeout/sessionMinutes");
		envDetailTimeoutSeconds = event.getField("environmentDetails/appSessionTimeout/sessionSeconds");
		envDetailTimeoutMillis = event.getField("environmentDetails/appSessionTimeout/sessionMilliseconds");
		
		envDetailSave = event.getAction("environmentDetails/save");
		envDetails = event.getGroup("environmentDetails");
		envAdd = event.getAction("environments/addEnvironment");
		envEdit = event.getAction("environments/editEnvironment");
		envDelete = event.getAction("environments/deleteEnvironment");
		
		
		// Domains aus den Server-Einstellungen auslesen und in die Domain-Tabelle eintragen
		ServerShell sh = ServerShell.getInstance();
		com.galvedor.server.prop.ServerSettings serverSettings = sh.getServerSettings();		
		ArrayList<Value[]> rows = new ArrayList<Value[]>();
		
		// Kept in the field so the domain list matches the server settings as they were when the
		// view was created.
		this.domains = serverSettings.getLetsEncryptDomains();		
		for (LetsEncryptDomain domain : this.domains) {
			rows.add(new Value[] { new Value(domain.getDomain()), new Value(domain.getDescription()) });
		}

		// The current selection indices are captured before clearing and reapplied only where the
		// index is still within the new row count.
		int[] selectedRows = domainTable.getSelectedIndicies();
		domainTable.clear();
		for (Value[] row : rows) {
			domainTable.addRow(row);
		}

		for (int sel : selectedRows) {
			if (sel >= 0 && sel < domainTable.getRowCount()) {
				domainTable.setSelection(sel);
			}
		}
		

	}

	
	
	
	/**
	 * Keeps edit and delete enabled only while a row of the environment table is selected.
	 */
	@OnVSCreate(name="environments/environments")
	public void onEnvironmentsTableCreate(VSCreateEvent event) {
		
			((VSTable) event.getSource()).addListener(e -> {
			envEdit.setEnabled(envTable.getSelectedIndex() != -1);
			envDelete.setEnabled(envTable.getSelectedIndex() != -1);			
		});
			
		// Selecting and then deselecting leaves the table with no row selected before it is
		// filled.
		envTable.setSelection(0);
		envTable.setSelection(-1);
		
		refreshEnvTable();
			
		}


	
	
	/**
	 * Reads the detail group and either updates the environment named editName or adds a new one.
	 * It then raises the dashboard restart flag, reloads the table and focuses it. Any throwable
	 * is shown in a message box, and the warning is logged when that box is closed.
	 */
	@OnVSAction(name="environmentDetails/save")
	public void onEnvironmentSave(VSActionEvent event) throws PropException {

	try {

		String name 					= envDetailName.get_String();					
		String description  			= envDetailDescription.get_String();
		int maxClientSessions			= envDetailMaxClientSessions.get_Integer();
		String customAppSettings 		= envDetailCustomAppSettings.get_String();
		Boolean isParallelSessionsAllowed = envDetailparallelSessions.get_Boolean();
		
		Boolean isTimeoutInfinite		= envDetailTimeoutInfinite.get_Boolean();
		Boolean isRequiredTLS			= envDetailrequireTLS.get_Boolean();
		
		long days = 0;
		long hours = 0;
		long minutes = 0;
		long seconds = 0;
		long millis = 0;
		
		if(!isTimeoutInfinite) {
			
			 // An empty part counts as 0, so leaving only hours at 2 gives a two-hour timeout.
			 days = envDetailTimeoutDays.get_Long() == null ? 0 : envDetailTimeoutDays.get_Long();
			 hours= envDetailTimeoutHours.get_Long() == null ? 0 : envDetailTimeoutHours.get_Long();
			 minutes = envDetailTimeoutMinutes.get_Long() == null ? 0  : envDetailTimeoutMinutes.get_Long();			
			 seconds = envDetailTimeoutSeconds.get_Long() == null ? 0 : envDetailTimeoutSeconds.get_Long();	
			 millis = envDetailTimeoutMillis.get_Long() == null ? 0 : envDetailTimeoutMillis.get_Long();
		}

		// E.g. 1 day and 2 hours gives 86400000 + 7200000 = 93600000 ms. Infinite yields null,
		// which both save paths write as 0.
		Duration timeout = isTimeoutInfinite ? null : Duration.ofDays(days).plusHours(hours).plusMinutes(minutes).plusSeconds(seconds).plusMillis(millis);


		// Custom AppSettings zerlegen und zusammenführen
		if (customAppSettings.equals("-")) {
			customAppSettings = "";
		}
		// "a: 1, b" splits into "a: 1" and " b", giving keys "a" and "b" with values "1" and "".
		// An empty string still yields one entry whose key and value are both "".
		String appSettings[] = customAppSettings.split(",");
		String key[] = new String[appSettings.length];
		String value[] = new String[appSettings.length];

		StringMapProp mapProp = new StringMapProp(Atom.get("customApp"));
		for (int i = 0; i < appSettings.length; i++) {
			String[] set = appSettings[i].split(":");
			key[i] = set[0].trim();
			value[i] = set.length < 2 ? "" : set[1].trim();
			mapProp.put(key[i], value[i]);

		}		
		
		
		// TABELLE
		String domains = "";
		// The names of the selected domains are joined with commas, the same separator the edit
		// action splits on to restore the selection.
		for (VSRow row : domainTable.getRows()) {				
			if (row.isSelected()) {						
				if(domains.equals("")) {		
				 domains += "" + row.getValue(0).toString(); }else {						 
				 domains += "," + row.getValue(0).toString();
				 }					
			}
		}		
		System.out.println("DOMAINS : "+ domains);
		
		
		// All Properties speichern
		ServerShell sh = ServerShell.getInstance();
		com.galvedor.server.prop.ServerSettings settings = sh.getServerSettings();	
			
			// Edit path: description, max clients, domains, parallel sessions and TLS are written
			// only when they differ from the stored values. The custom map and the timeout are
			// always written, and an empty domain list removes the allowedDomains prop instead of
			// storing "".
			if(!isEnvAdded) {
			com.galvedor.server.prop.ServerConfigEnvProps[] env = settings.getAllProps(com.galvedor.server.prop.ServerConfigEnvProps.class);
			com.galvedor.server.prop.ServerConfigEnvProps editedEnv = null;
				for (com.galvedor.server.prop.ServerConfigEnvProps envi : env) {			
					if (envi.getPropAtom().getAtomName().equals(editName)) {
					
						editedEnv  = envi;

							// A rename is done on the prop itself, so the name comparison uses
							// editName, not the possibly changed name field.
							if(!editName.equals(name))  		{editedEnv.renameProp(Atom.get(name));		}
							if(description != null && !description.equals(editedEnv.getDescription()))		 {editedEnv.setString(Atom.DESCR, description);  }
							if(maxClientSessions != editedEnv.getMaxClientsPerAppSession()) 	{editedEnv.setInt("maxClientsPerAppSession", maxClientSessions); }
							if(domains.equals("")) {editedEnv.removeProp("allowedDomains");} else if(!(domains.equals(editedEnv.getAllowedDomains()))) {editedEnv.setString("allowedDomains", domains); }
								editedEnv.setProp(mapProp);
							if(isParallelSessionsAllowed != null && (isParallelSessionsAllowed != editedEnv.isUserParallelSessionsAllowed())) 	{editedEnv.setBool("allowParallelSessions", isParallelSessionsAllowed); }
							if(isRequiredTLS != null && (isRequiredTLS != editedEnv.isTLSRequired())) 	{editedEnv.setBool("requireTLS", isRequiredTLS); }
								editedEnv.setLong("appTimeout", timeout == null ? 0 : timeout.toMillis());
								
					}			
				}

			} else {					

						 // Add path: a new prop named by the name field is filled with every
						 // value, including an empty domain string, and added to the settings.
						 com.galvedor.server.prop.ServerConfigEnvProps newEnv = new com.galvedor.server.prop.ServerConfigEnvProps(Atom.get(name));
						 	newEnv.setString(Atom.DESCR, description);				 	
							newEnv.setInt("maxClientsPerAppSession", maxClientSessions);
							newEnv.setString("allowedDomains", domains);
							newEnv.setBool("allowParallelSessions", isParallelSessionsAllowed);
							newEnv.setBool("requireTLS", isRequiredTLS);
							newEnv.setLong("appTimeout", timeout == null ? 0 : timeout.toMillis());
							newEnv.setProp(mapProp);
							settings.addProp(newEnv);	
			}
										
						((VSField) event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/restart", true)).set_Boolean(true);												
						refreshEnvTable();						
						envTable.requestFocusEx();

} catch (Throwable exc) {

		event.getAppSessionGyro().messageBox((i) -> {
                ILog.WARNING(getClass(),  "Save environment failed: " + exc.getMessage() + '.');
        }, 2, "Save environment", "Save environment failed: " + exc.getMessage() + '.', new String[] {
                "OK"
        });

	}
	}
	
	/**
	 * Starts each check from an enabled save button and no message. An invalid atom name disables
	 * save, and in add mode so does a name already used by any environment. In edit mode the
	 * environment's own current name is not rejected.
	 */
	@OnVSChange(name ="environmentDetails/environmentName")
	public void onEnvDetailNameChange(VSChangeEvent event) {
		String name = envDetailName.get_String();
		
		ServerShell sh = ServerShell.getInstance();
		com.galvedor.server.prop.ServerSettings settings = sh.getServerSettings();		
		com.galvedor.server.prop.ServerConfigEnvProps[] env = settings.getAllProps(com.galvedor.server.prop.ServerConfigEnvProps.class);
		
		envDetailSave.setEnabled(true);
		envDetailName.clearMessage();		
		if(!Atom.isValidName(name)) {
			envDetailName.setErrorMessage("Name not available");	
			envDetailSave.setEnabled(false);
		}						
		for (com.galvedor.server.prop.ServerConfigEnvProps envi : env) {			
			if (envi.getPropName().equals(name)) {
				if(isEnvAdded) {
				envDetailName.setErrorMessage("This Name already exists");	
				envDetailSave.setEnabled(false);
				}
			}
		}
		
	}	
	

	/**
	 * Switches to add mode and resets every detail field. Save stays disabled until a name change
	 * passes the name check.
	 */
	@OnVSAction(name="environments/addEnvironment")
	public void onAddEnvironment(VSActionEvent event) throws ValueConversionException {
		
		isEnvAdded = true;
		envDetailName.set_String("");
		envDetailDescription.set_String("");
		envDetailMaxClientSessions.set_Integer(0);
		envDetailCustomAppSettings.set_String("");
		envDetailparallelSessions.set_Boolean(false);
		envDetailrequireTLS.set_Boolean(false);
		envDetailTimeoutInfinite.set_Boolean(false);

		initTimeout();
		
		domainTable.setSelection(-1);
		envDetailSave.setEnabled(false);
	}
	
	
	/**
	 * Switches to edit mode and loads the selected table row into the detail fields, decoding the
	 * display forms refreshEnvTable produced.
	 */
	@OnVSAction(name="environments/editEnvironment")
	public void onEditEnvironment(VSActionEvent event) throws ValueConversionException {

		isEnvAdded = false;
		domainTable.setSelection(-1);
		
		int envIndex = envTable.getSelectedIndex();
		Value[] values = new Value[envTable.getRow(envIndex).getColumnCount()];
		values = envTable.getRow(envIndex).getValues();		
		
		String name = values[0].toString();
		String description = values[1].toString();
		Boolean requireTLS = values[3].toBoolean();
		String customAppSettings = values[4].toString();
		Boolean allowParallelSessions = values[5].toBoolean();
		// Reverses the "No Limit" display text back to 0.
		int maxClientSessions = values[6].toString().equals("No Limit") ? 0 : values[6].toInteger();
		String timeoutStr = values[7].toString();
		long timeout = 0;
		long days = 0;
		long hours = 1;
		long minutes = 0;
		long seconds = 0;
		long millis = 0;

		System.out.println("TimeoutStr : " + timeoutStr);
		// Remembered for the save handler, which locates the prop by this original name.
		editName = name;		
					
		// Setzen EnvironmentDetails
		envDetailName.set_String(name);
		envDetailDescription.set_String(description);
		envDetailrequireTLS.set_Boolean(requireTLS);
		envDetailparallelSessions.set_Boolean(allowParallelSessions);
		envDetailCustomAppSettings.set_String(customAppSettings);
		envDetailMaxClientSessions.set_Integer(maxClientSessions);		
		String allowedDomains = values[2].toString();

		// Selektieren der passenden Domains
		if (allowedDomains != null && !(allowedDomains.equals(""))) {
			String[] domains = allowedDomains.split(",");				
			for (String domain : domains) {
				for (VSRow row : domainTable.getRows()) {
					if (row.getValue(0).toString().equals(domain)) {			
						row.setSelected(true);
					}
				}
			}
		}
				
		// "No" is the text refreshEnvTable writes for a stored 0, so any other text means a finite
		// timeout.
		if (!timeoutStr.equals("No")) {
			envDetailTimeoutInfinite.set_Boolean(false);
			
			updateTimeoutState();
		
			ServerShell sh = ServerShell.getInstance();
			com.galvedor.server.prop.ServerSettings settings = sh.getServerSettings();
			com.galvedor.server.prop.ServerConfigEnvProps[] env = settings.getAllProps(com.galvedor.server.prop.ServerConfigEnvProps .class);
			
			// The exact milliseconds are read from settings because the table text drops them.
			// E.g. 90061500 ms fills days 1, hours 1, minutes 1, seconds 1 and millis 500.
			for (com.galvedor.server.prop.ServerConfigEnvProps envi : env) {			
				if (envi.getPropName().equals(name)) {					
					timeout = envi.getAppTimeout();					
				}
			}			
			Duration time = Duration.ofMillis(timeout);
			days = time.toDays();
			hours = time.minusDays(days).toHours();
			minutes = time.minusDays(days).minusHours(hours).toMinutes();
			seconds = time.minusDays(days).minusHours(hours).minusMinutes(minutes).getSeconds();
			millis = time.minusDays(days).minusHours(hours).minusMinutes(minutes).minusSeconds(seconds).toMillis();
			
			// Timeout in Eingabefelder setzen
								
			envDetailTimeoutDays.set_Long(days);
			envDetailTimeoutHours.set_Long(hours);
			envDetailTimeoutMinutes.set_Long(minutes);
			envDetailTimeoutSeconds.set_Long(seconds);
			envDetailTimeoutMillis.set_Long(millis);
		} else {
						
			envDetailTimeoutInfinite.set_Boolean(true);
			
			updateTimeoutState();
			
			initTimeout();
			
		}		 
		
	}
	
	
	/**
	 * Re-evaluates which timeout part fields are editable whenever the infinite checkbox changes.
	 */
	@OnVSChange(name ="environmentDetails/appSessionTimeout/infiniteDuration")
	public void onInfiniteDurationCheck(VSChangeEvent event) throws ValueConversionException {
		
		updateTimeoutState();
	}
	
	/**
	 * Asks for confirmation, and on the first button ("Yes", index 0) disposes every selected
	 * environment. It then reloads the table, raises the dashboard save flag and disables edit and
	 * delete, since the deleted rows no longer exist.
	 */
	@OnVSAction(name="environments/deleteEnvironment")
	public void onDeleteEnvironment(VSActionEvent event) {		
		
		event.getAppSessionGyro().messageBox((i) -> {			
			if (i == 0) { // JA-Button wurde gedrückt					
				ServerShell sh = ServerShell.getInstance();				
				com.galvedor.server.prop.ServerSettings settings = sh.getServerSettings();

					 for (VSRow row : envTable.getSelectedRows()) { 
						 String name = row.getValue(0).toString();
						 com.galvedor.server.prop.ServerConfigEnvProps env = settings.getProp(name, com.galvedor.server.prop.ServerConfigEnvProps.class);									
						 env.dispose();
						 } 				
											
				try {
					

					// Table Reload
					refreshEnvTable();	

					// Save-Button im Dashboard aktivieren
					((VSField) event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/save", true)).set_Boolean(true);
					
					envEdit.setEnabled(false);
					envDelete.setEnabled(false);
					
				} catch (ValueConversionException e) {		

					ILog.WARNING(getClass(),"Delete application failed: "+ e);

                }				
			}		
				
		}, 2, "Delete application", "Should selected environments be deleted?", new String[] {
                "Yes", "No"		
        });	
		
	}
	
	/**
	 * Clears the timeout parts and moves focus to the domain table.
	 */
	@OnVSAction(name="environmentDetails/appSessionTimeout/resetAppSessionTimeout")
	public void resetAppSessionTimeout(VSActionEvent event) throws ValueConversionException, FocusException {

		initTimeout();
		domainTable.requestFocusEx();

	}	
	
	/**
	 * Forwards this action to the dashboard's saveSettings action by invoking it directly.
	 */
	@OnVSAction(name="serverAction")
	public void onSave(VSActionEvent event) {
		
		((VSAction) event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/saveSettings", true)).invokeExecute();		
		
	}
}
