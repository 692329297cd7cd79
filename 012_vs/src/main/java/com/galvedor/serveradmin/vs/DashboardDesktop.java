/*
 * Drives the server-admin dashboard virtual space. On creation it looks up every display field and
 * action by path, then fills them from server uptime, global transaction statistics, session
 * counts measured against warning and maximum limits, and OS, JVM, memory and CPU figures.
 * refreshDashboard is the one method that writes those values, and the create, refresh,
 * limit-change and garbage-collection handlers call it. A second concern tracks pending
 * configuration changes: the save and restart flags and the saveCount counter show or hide a save
 * action on ten panels, and onSaveSettings asks for confirmation before running the settings
 * panel's save action and writing the server config. Every handler reads fields bound in onCreate,
 * so onCreate must run first.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSRef;
import com.galvedor.comm.statistics.SessionConnectionStatistics;
import com.galvedor.gyro.FocusException;
import com.galvedor.os.OSSystemInfo;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.ActiveUserSessions;

@VS( ref = "ServerAdmin:/vs/dashboard" )
public class DashboardDesktop
{
   private static final String NONE	  = "";
   /**
    * Text shown in saveMessage for a pending change; onRestartStateChange replaces the message
    * only while it is empty or equals SAVE.
    */
   private static final String SAVE		  = "Save";
   private static final String RESTART	  = "Restart";

	/**
	 * Turns true the first time OSSystemInfo.getDetails returns non-null and is never set back to
	 * false here, so the history action and the refresh after garbage collection stay enabled even
	 * if later detail calls return null.
	 */
	private boolean hasOSInfo;
	private VSField current;
	private VSField start;
	private VSField elapsed;
	private VSField rcvTotal;
	private VSField rcvPerMinute;
	private VSField rcvAvgSize;
	private VSField rcvTotalSize;
	private VSField u_rcvTotalSize;
	private VSField sentTotal;
	private VSField sentPerMinute;
	private VSField sentAvgSize;
	private VSField sentTotalSize;
	private VSField u_sentTotalSize;
	private VSField appPeak;
	private VSField appCurr;
	private VSField appWarn;
	private VSField appMax;
	private VSField appProgress;
	private VSField userPeak;
	private VSField userCurr;
	private VSField userWarn;
	private VSField userMax;
	private VSField userProgress;
	private VSField totalPeak;
	private VSField totalCurr;
	private VSField totalWarn;
	private VSField totalMax;
	private VSField totalProgress;
	private VSField osName;
	private VSField osVersion;
	private VSField osArchitecture;
	private VSField availableProcessors;
	private VSField systemLoadAverage;
	private VSField totalJVMMemorySize;
	private VSField freeJVMMemorySize;
	private VSField progressJVM;
	private VSField u_totalJVMMemorySize;
	private VSField u_freeJVMMemorySize;
	private VSField totalPhysicalMemorySize;
	private VSField freePhysicalMemorySize;
	private VSField committedVirtualMemorySize;
	private VSField progressPhysical;
	private VSField u_totalPhysicalMemorySize;
	private VSField u_freePhysicalMemorySize;
	private VSField u_committedVirtualMemorySize;
	private VSField totalSwapSpaceSize;
	private VSField freeSwapSpaceSize;
	private VSField progressSwap;
	private VSField u_totalSwapSpaceSize;
	private VSField u_freeSwapSpaceSize;
	private VSField systemCPULoad;
	private VSField processCPULoad;
	private VSField processCPUTime;
	private VSAction refresh;
	private VSAction history;
	/** Warning and maximum counts of the app sessions, users and all sessions. */
	private final int[] warnCounts = { 800, 800, 800 };
	/**
	 * Index 0 is app sessions, 1 is users and 2 is all sessions, in the same order as the counts
	 * array in onChangeMaximumWarningCounts. The maximum is the divisor for each progress
	 * percentage, and validation keeps it at 1 or more.
	 */
	private final int[] maxCounts = { 1000, 1000, 1000 };
	
	/**
	 * saveCount counts updateSave notifications since the last resetSave; each change to it fires
	 * onSaveCountChange, which shows or hides the save actions.
	 */
	VSField saveCount;
	VSField saveMessage;
	VSField save;
	VSField restart;
	VSField settingsValid;
	VSAction saveSettings;

	/**
	 * Binds all fields before refreshDashboard, because refreshDashboard writes through them.
	 * setSaveButton takes its app session from saveMessage, so it can only run once saveMessage is
	 * bound.
	 */
	@OnVSCreate( name = "" )
	public void onCreate( VSCreateEvent event ) throws ValueConversionException, NotFoundException
	{
		VirtualSpace nsMain = event.getVirtualSpace();

		current = nsMain.getField( "dashboard/time/current" );
		start = nsMain.getField( "dashboard/time/start" );
		elapsed = nsMain.getField( "dashboard/time/elapsed" );

		rcvTotal = nsMain.getField( "dashboard/trans/rcvTotal" );
		rcvPerMinute = nsMain.getField( "dashboard/trans/rcvPerMinute" );
		rcvAvgSize = nsMain.getField( "dashboard/trans/rcvAvgSize" );
		rcvTotalSize = nsMain.getField( "dashboard/trans/rcvTotalSize" );
		u_rcvTotalSize = nsMain.getField( "dashboard/trans/u_rcvTotalSize" );
		sentTotal = nsMain.getField( "dashboard/trans/sentTotal" );
		sentPerMinute = nsMain.getField( "dashboard/trans/sentPerMinute" );
		sentAvgSize = nsMain.getField( "dashboard/trans/sentAvgSize" );
		sentTotalSize = nsMain.getField( "dashboard/trans/sentTotalSize" );
		u_sentTotalSize = nsMain.getField( "dashboard/trans/u_sentTotalSize" );

		appPeak = nsMain.getField( "dashboard/sess/appPeak" );
		appCurr = nsMain.getField( "dashboard/sess/appCurr" );
		appWarn = nsMain.getField( "dashboard/sess/appWarn" );
		appMax = nsMain.getField( "dashboard/sess/appMax" );
		appProgress = nsMain.getField( "dashboard/sess/appProgress" );
		userPeak = nsMain.getField( "dashboard/sess/userPeak" );
		userCurr = nsMain.getField( "dashboard/sess/userCurr" );
		userWarn = nsMain.getField( "dashboard/sess/userWarn" );
		userMax = nsMain.getField( "dashboard/sess/userMax" );
		userProgress = nsMain.getField( "dashboard/sess/userProgress" );
		totalPeak = nsMain.getField( "dashboard/sess/totalPeak" );
		totalCurr = nsMain.getField( "dashboard/sess/totalCurr" );
		totalWarn = nsMain.getField( "dashboard/sess/totalWarn" );
		totalMax = nsMain.getField( "dashboard/sess/totalMax" );
		totalProgress = nsMain.getField( "dashboard/sess/totalProgress" );

		osName = nsMain.getField( "dashboard/os/osName" );
		osVersion = nsMain.getField( "dashboard/os/osVersion" );
		osArchitecture = nsMain.getField( "dashboard/os/osArchitecture" );
		availableProcessors = nsMain.getField( "dashboard/os/availableProcessors" );
		systemLoadAverage = nsMain.getField( "dashboard/os/systemLoadAverage" );
		totalJVMMemorySize = nsMain.getField( "dashboard/os/totalJVMMemorySize" );
		freeJVMMemorySize = nsMain.getField( "dashboard/os/freeJVMMemorySize" );
		progressJVM = nsMain.getField( "dashboard/os/progressJVM" );
		u_totalJVMMemorySize = nsMain.getField( "dashboard/os/u_totalJVMMemorySize" );
		u_freeJVMMemorySize = nsMain.getField( "dashboard/os/u_freeJVMMemorySize" );
		totalPhysicalMemorySize = nsMain.getField( "dashboard/os/totalPhysicalMemorySize" );
		freePhysicalMemorySize = nsMain.getField( "dashboard/os/freePhysicalMemorySize" );
		committedVirtualMemorySize = nsMain.getField( "dashboard/os/committedVirtualMemorySize" );
		progressPhysical = nsMain.getField( "dashboard/os/progressPhysical" );
		u_totalPhysicalMemorySize = nsMain.getField( "dashboard/os/u_totalPhysicalMemorySize" );
		u_freePhysicalMemorySize = nsMain.getField( "dashboard/os/u_freePhysicalMemorySize" );
		u_committedVirtualMemorySize = nsMain.getField( "dashboard/os/u_committedVirtualMemorySize" );
		totalSwapSpaceSize = nsMain.getField( "dashboard/os/totalSwapSpaceSize" );
		freeSwapSpaceSize = nsMain.getField( "dashboard/os/freeSwapSpaceSize" );
		progressSwap = nsMain.getField( "dashboard/os/progressSwap" );
		u_totalSwapSpaceSize = nsMain.getField( "dashboard/os/u_totalSwapSpaceSize" );
		u_freeSwapSpaceSize = nsMain.getField( "dashboard/os/u_freeSwapSpaceSize" );
		systemCPULoad = nsMain.getField( "dashboard/os/systemCPULoad" );
		processCPULoad = nsMain.getField( "dashboard/os/processCPULoad" );
		processCPUTime = nsMain.getField( "dashboard/os/processCPUTime" );

		@VSRef
		String r = "dashboard/os/refresh";
		refresh = nsMain.getAction( "dashboard/os/refresh" );
		history = nsMain.getAction( "dashboard/os/history" );
		
		// These paths have no dashboard/ prefix, so they are looked up at the top of this virtual
		// space rather than under the dashboard group.
		saveCount = nsMain.getField( "saveCount" );
	    saveMessage   = nsMain.getField( "saveMessage" );
	    saveSettings = nsMain.getAction( "saveSettings" );
	    save = nsMain.getField( "save" );
	    restart = nsMain.getField( "restart" );
	    
	    // Use the settings panel's save action instead of the local one
	    {
	    	com.galvedor.server.gyro.AppSessionGyro appSession = (com.galvedor.server.gyro.AppSessionGyro) event.getAppSessionGyro();
			GProp<?> gp = appSession.getRuntimePropFromReference("ServerAdmin:/vs/settings/settings/saveSettings", true);
	    	IVSComponent ic = (IVSComponent) gp;
	    	// A component fetched by reference may not be virtualized. In that case the session's
	    	// virtualized counterpart is swapped in before the cast, so later setEnabled calls act
	    	// on that instance.
	    	if (!ic.isPropVirtualized()) ic = appSession.getVirtualizedVSComponent(ic);
	    	saveSettings = (VSAction) ic;
	    	settingsValid = (VSField) appSession.getRuntimePropFromReference("ServerAdmin:/vs/main2/updateSave", true);
	    }
		
	    // Fills the display first, then clears both pending flags and the message and hides the
	    // save action on every panel. A new dashboard therefore starts with no pending change.
	    refreshDashboard();
		save.set_Boolean(false);
		restart.set_Boolean(false);
		saveMessage.set_String("");
		setSaveButton(false);
	}
	
	
	/**
	 * Reads live server state on each call and overwrites every bound display field. It caches
	 * nothing except hasOSInfo. The refresh and history actions are enabled here according to
	 * which OS data was available.
	 */
	private void refreshDashboard() throws ValueConversionException, NotFoundException
	{
		ServerShell server = ServerShell.getInstance();
		long startTime = server.getStartTime();
		long elapsedTime;
		{
			long now = System.currentTimeMillis();
			elapsedTime = now - startTime;
			current.set_Long(now);
			start.set_Long(startTime);
			elapsed.set_Long(elapsedTime);
		}

		// Whole minutes, truncated: 150000 ms of uptime gives 2. During the first minute this is
		// 0, and the per-minute rates below then show the raw count instead of dividing by zero.
		long minutes = elapsedTime / 60000L;

		SessionConnectionStatistics.Global stats = SessionConnectionStatistics.getGlobalInstance();
		long count = stats.getTransactionsReceived();
		long size = stats.getBytesReceived();
		rcvTotal.set_Long(count);
		// Worked example: 300 transactions over 2 minutes gives 150.0 per minute.
		rcvPerMinute.set_Double(minutes <= 0 ? count : (double) count / (double) minutes);
		// Integer division truncates: 5003 bytes over 4 transactions gives 1250. With no
		// transactions, the total size is shown as the average.
		rcvAvgSize.set_Long(count <= 0 ? size : size / count);
		rcvTotalSize.set_Long(size);
		u_rcvTotalSize.set_String(Utilities.getEnglishSize(size));
		count = stats.getTransactionsSent();
		size = stats.getBytesSent();
		sentTotal.set_Long(count);
		sentPerMinute.set_Double(minutes <= 0 ? count : (double) count / (double) minutes);
		sentAvgSize.set_Long(count <= 0 ? size : size / count);
		sentTotalSize.set_Long(size);
		u_sentTotalSize.set_String(Utilities.getEnglishSize(size));

		ActiveUserSessions sessions = server.getActiveUserSessions();
		int peak;
		int curr;
		// The warning count is only displayed. The progress value uses the maximum alone.
		int warn = warnCounts[0];
		int max = maxCounts[0];
		double prog;

		peak = sessions.getPeakAppSessionCount();
		curr = sessions.getCurrentAppSessionCount();
		// Percentage of the maximum, capped at 100. With a maximum of 1000, 850 sessions give 85.0
		// and 1200 sessions give 100.0.
		prog = Math.min(100D * curr / max, 100D);
		appPeak.set_Integer(peak);
		appCurr.set_Integer(curr);
		appWarn.set_Integer(warn);
		appMax.set_Integer(max);
		appProgress.set_Double(prog);

		warn = warnCounts[1];
		max = maxCounts[1];
		peak = sessions.getPeakUserCount();
		curr = sessions.getCurrentUserCount();
		prog = Math.min(100D * curr / max, 100D);
		userPeak.set_Integer(peak);
		userCurr.set_Integer(curr);
		userWarn.set_Integer(warn);
		userMax.set_Integer(max);
		userProgress.set_Double(prog);

		warn = warnCounts[2];
		max = maxCounts[2];
		peak = sessions.getPeakSessionCount();
		curr = sessions.getCurrentSessionCount();
		prog = Math.min(100D * curr / max, 100D);
		totalPeak.set_Integer(peak);
		totalCurr.set_Integer(curr);
		totalWarn.set_Integer(warn);
		totalMax.set_Integer(max);
		totalProgress.set_Double(prog);

		// Stays false when basic OS info is unavailable. The refresh action is then disabled and
		// every OS field keeps its previous value.
		boolean refreshOK = false;
		OSSystemInfo.Basic basic = OSSystemInfo.getBasic();
		if (basic != null)
		{
			refreshOK = true;
			osName.set_String(basic.osName);
			osVersion.set_String(basic.osVersion);
			osArchitecture.set_String(basic.osArchitecture);
			availableProcessors.set_Integer(OSSystemInfo.getAvailableProcessors());
			// The load value is scaled by 100 and clamped to the range 0 to 100. A value of 0.37
			// shows as 37.0, 1.8 shows as 100.0, and a negative value shows as 0.
			systemLoadAverage.set_Double(Math.min(Math.max(0D, 100D * OSSystemInfo.getSystemLoadAverage()), 100D));
			OSSystemInfo.Details details = OSSystemInfo.getDetails();
			if (details != null)
			{
				hasOSInfo = true;
				long total;
				long free;
				{
					total = details.totalJVMMemorySize;
					free = details.freeJVMMemorySize;
					// Used share is (total - free) / total. A total of 8 GB with 2 GB free gives
					// 75.0.
					prog = Math.min(100D * (total - free) / total, 100D);
					totalJVMMemorySize.set_Long(total);
					freeJVMMemorySize.set_Long(free);
					progressJVM.set_Double(prog);
					u_totalJVMMemorySize.set_String(Utilities.getEnglishSize(total));
					u_freeJVMMemorySize.set_String(Utilities.getEnglishSize(free));
				}
				{
					total = details.totalPhysicalMemorySize;
					free = details.freePhysicalMemorySize;
					prog = Math.min(100D * (total - free) / total, 100D);
					totalPhysicalMemorySize.set_Long(total);
					freePhysicalMemorySize.set_Long(free);
					committedVirtualMemorySize.set_Long(details.committedVirtualMemorySize);
					progressPhysical.set_Double(prog);
					u_totalPhysicalMemorySize.set_String(Utilities.getEnglishSize(total));
					u_freePhysicalMemorySize.set_String(Utilities.getEnglishSize(free));
					u_committedVirtualMemorySize.set_String(Utilities.getEnglishSize(details.committedVirtualMemorySize));
				}
				{
					total = details.totalSwapSpaceSize;
					free = details.freeSwapSpaceSize;
					// A total swap size of 0 or less yields 0 rather than a division by that
					// total.
					prog = total <= 0 ? 0D : Math.min(100D * (total - free) / total, 100D);
					totalSwapSpaceSize.set_Long(total);
					freeSwapSpaceSize.set_Long(free);
					progressSwap.set_Double(prog);
					u_totalSwapSpaceSize.set_String(Utilities.getEnglishSize(total));
					u_freeSwapSpaceSize.set_String(Utilities.getEnglishSize(free));
				}
				// The load fractions are turned into percentages and capped at 100 from above
				// only.
				systemCPULoad.set_Double(Math.min(details.systemCPULoad * 100D, 100D));
				processCPULoad.set_Double(Math.min(details.processCPULoad * 100D, 100D));
				processCPUTime.set_Long(details.processCPUTime);
			}
		}
		refresh.setEnabled(refreshOK);
		// The refresh action follows the current call's result, while the history action follows
		// whether details have ever been seen.
		history.setEnabled(hasOSInfo);
	}

	/**
	 * Validates all three warning and maximum pairs before changing anything, and commits the new
	 * limits only when every pair passes. A warning of 900 with a maximum of 800 is rejected. A
	 * warning of 0 is accepted, but a maximum of 0 is not. After a commit, the refresh recomputes
	 * the progress values against the new maximums.
	 */
	@OnVSAction( name = "dashboard/sess/change" )
	public void onChangeMaximumWarningCounts( VSActionEvent event ) throws ValueConversionException, NotFoundException
	{
		System.out.println( "com.galvedor.serveradmin.Main -> onChangeMaximumWarningCounts" );
		// The counts as entered, applied when all are valid
		VSField[][] counts = { { appWarn, appMax }, { userWarn, userMax }, { totalWarn, totalMax } };
		boolean valid = true;
		for (VSField[] count : counts)
		{
			Integer warn = count[0].get_Integer();
			Integer max = count[1].get_Integer();
			String msg = warn == null || max == null || warn < 0 || max < 1 ? "Counts must be filled, the maximum at least 1"
					: warn > max ? "The warning count must not exceed the maximum" : null;
			// Both fields of a pair get the same message. A null message clears an error left by
			// an earlier attempt.
			count[0].setErrorMessage(msg);
			count[1].setErrorMessage(msg);
			// The loop does not stop at the first failure, so every invalid pair gets its own
			// message.
			valid &= msg == null;
		}
		if (!valid) return;
		for (int i = 0; i < counts.length; i++)
		{
			// The values cannot be null here, because the loop above returned before reaching this
			// point if any of them was null.
			warnCounts[i] = counts[i][0].get_Integer();
			maxCounts[i] = counts[i][1].get_Integer();
		}
		refreshDashboard();
	}

	@OnVSAction( name = "dashboard/os/refresh" )
	public void onRefreshOSInfo( VSActionEvent event ) throws ValueConversionException, NotFoundException
	{
		refreshDashboard();
	}

	/**
	 * Focus moves to the history virtual space that sits beside the history action. A
	 * FocusException from requestFocusEx passes to the caller.
	 */
	@OnVSAction( name = "dashboard/os/history" )
	public void onShowOSHistory( VSActionEvent event ) throws FocusException
	{
		// The panel OS-History shows the VirtualSpace "history" of the dashboard
		history.getVirtualSpace().getProp( "history", VirtualSpace.class ).requestFocusEx();
	}

	@OnVSAction( name = "dashboard/os/compact" )
	public void onPerformGarbageCollection( VSActionEvent event ) throws ValueConversionException, NotFoundException
	{
		System.out.println( "com.galvedor.serveradmin.Main -> onPerformGarbageCollection" );
		// The refresh runs only when detailed OS info has been seen, since the memory figures are
		// what a collection changes.
		Utilities.fullGC();
		if (hasOSInfo) refreshDashboard();
	}
	
	/**
	 * Goes ahead only when a save or a restart is pending. Otherwise it returns without showing a
	 * prompt.
	 */
	@OnVSAction( name = "saveSettings" )
	public void onSaveSettings(VSActionEvent event) throws ValueConversionException
	{
		// If reading either flag throws, the empty catch lets execution continue to the
		// confirmation prompt.
		try 
		{
			if (restart.get_Boolean() || save.get_Boolean()) {}
			else return;
		}
		catch (Exception ex) {}
		// The callback gets the index of the chosen button, so 0 is "Yes". The steps run in order:
		// the settings panel's save action, then the server config write, then clearing the
		// message and the save flag.
		event.getAppSessionGyro().messageBox(answer ->
		{
			if (answer == 0) 
			{
				try
				{
		    		saveSettings.invokeExecute();
	            	ServerShell.getInstance().saveServerConfig();
	            	saveMessage.set_String("");
	            	save.set_Boolean(false);
	            	System.out.println( "Modif save !!!!");
	            	// A second prompt opens only when a restart is also pending. The restart flag
	            	// keeps its value until that prompt's "Yes" branch clears it.
	            	if (restart.get_Boolean())
	            	{
	            		event.getAppSessionGyro().messageBox(restartAnswer ->
	            		{
		            		if (restartAnswer == 0)
		            		{
		            			try
		            			{
					            	System.out.println( "Server restart !!!!");
					            	restart.set_Boolean(false);
					            	saveMessage.set_String("");
		            			}
		            			catch (Exception ex)
		            			{
		            				ILog.SEVERE(this.getClass(), "Cannot restart the server: " +
		            						ServerShell.getInstance().getServerConfigFile().getAbsolutePath(),
		            						Integer.valueOf(restartAnswer));
		            			}
		            		} 
		            	},
			      			2,	       
			      			"Restart Server",
			      			"For the modifications to be available a restart of the server is needed, do you want to proceed?",
			      			new String[] { "Yes", "No" });  
		            	// The message is set to Restart once the restart prompt has been
		            	// requested. The "Yes" branch of that prompt clears the message and the
		            	// restart flag again.
		            	saveMessage.set_String(RESTART);
	            	}
	            	
				}
				catch (Exception ex)
				{
					// Any exception in the steps above is logged with the config file's path.
					// Steps that had not yet run leave their flags and message as they were, so a
					// failed write keeps the change pending.
					ILog.SEVERE(this.getClass(), "Cannot save server configuration: " +
							ServerShell.getInstance().getServerConfigFile().getAbsolutePath(), ex);
				}
			}
		},
			2,	       
			"Save configuration",
			"Save server configuration?",
			new String[] { "Yes", "No" });
	}
	
	/**
	 * With reset, the count goes back to 0 and the settings save action is disabled. Otherwise the
	 * count goes up by one (2 becomes 3) and the action is enabled. The new count is returned.
	 */
	private int updateSaveButton(boolean reset) throws PropException
	{
		int newCount = (reset) ? 0 : saveCount.get_Integer() + 1;
		saveCount.set_Integer(newCount);
		saveSettings.setEnabled(!reset);
		return (newCount);
	}
	
	@OnVSAction( name = "updateSave" )
	public void onUpdateSave(VSActionEvent event) throws PropException
	{
		updateSaveButton(false);
	}
	
	@OnVSAction( name = "resetSave" )
	public void onResetSave(VSActionEvent event) throws PropException
	{
		updateSaveButton(true);
	}
	
	// Shows or hides the save action referenced by the given panel path
	private void setSaveState(String reference, boolean on, com.galvedor.server.gyro.AppSessionGyro appSession)
	{
		GProp<?> gp = appSession.getRuntimePropFromReference(reference, true);
		IVSComponent ic = (IVSComponent) gp;
		// Uses the same virtualized lookup as onCreate, so the visibility change acts on that
		// instance of the panel's action.
		if (!ic.isPropVirtualized()) ic = appSession.getVirtualizedVSComponent(ic);
		((VSAction) ic).setVisible(on);
	}
	
	@OnVSChange( name = "saveCount" )
	public void onSaveCountChange(VSChangeEvent event) throws ValueConversionException
	{
		// A count above 0 means unsaved edits exist. The same ten references as in setSaveButton
		// are switched, but through the event's app session.
		boolean on = saveCount.get_Integer() > 0;
		com.galvedor.server.gyro.AppSessionGyro appSession = (com.galvedor.server.gyro.AppSessionGyro) event.getAppSessionGyro();
		setSaveState("ServerAdmin:/vs/log/serverAction", on, appSession);
		setSaveState("ServerAdmin:/vs/applications/serverAction", on, appSession);
		setSaveState("ServerAdmin:/vs/sessions/serverAction", on, appSession);
		setSaveState("ServerAdmin:/vs/users/serverAction", on, appSession);
		setSaveState("ServerAdmin:/vs/groups/serverAction", on, appSession);
		setSaveState("ServerAdmin:/vs/ports/serverAction", on, appSession);
		setSaveState("ServerAdmin:/vs/domains/serverAction", on, appSession);
		setSaveState("ServerAdmin:/vs/settings/serverAction", on, appSession);
		
		
		setSaveState("ServerAdmin:/vs/dashboard/saveSettings", on, appSession);
		setSaveState("ServerAdmin:/vs/environments/serverAction", on, appSession);	
	}

	
	/**
	 * Takes the app session from saveMessage, so it can run without an event. It shows or hides
	 * the save action on the same ten panels that onSaveCountChange switches.
	 */
	public void setSaveButton(boolean on) throws ValueConversionException
	{
		com.galvedor.server.gyro.AppSessionGyro appSession = (com.galvedor.server.gyro.AppSessionGyro) saveMessage.getAppSessionGyro();
		setSaveState("ServerAdmin:/vs/log/serverAction", on, appSession);
		setSaveState("ServerAdmin:/vs/applications/serverAction", on, appSession);
		setSaveState("ServerAdmin:/vs/sessions/serverAction", on, appSession);
		setSaveState("ServerAdmin:/vs/users/serverAction", on, appSession);
		setSaveState("ServerAdmin:/vs/groups/serverAction", on, appSession);
		setSaveState("ServerAdmin:/vs/ports/serverAction", on, appSession);
		setSaveState("ServerAdmin:/vs/domains/serverAction", on, appSession);
		setSaveState("ServerAdmin:/vs/settings/serverAction", on, appSession);
		
		setSaveState("ServerAdmin:/vs/dashboard/saveSettings", on, appSession);
		setSaveState("ServerAdmin:/vs/environments/serverAction", on, appSession);
	}

	@OnVSChange( name = "save" )
	public void onSaveStateChange(VSChangeEvent event) throws ValueConversionException
	{
		if (((VSField) event.getSource()).get_Boolean())
		{
			// Writes Save only into an empty message, so a Restart message already shown is kept.
			if (saveMessage.get_String().isEmpty()) saveMessage.set_String(SAVE);
			setSaveButton(true);
		}
		else
		{
			// A cleared save flag hides the action on every panel, even when a restart flag is
			// still set.
			setSaveButton(false);
		}
	}
	
	@OnVSChange( name = "restart" )
	public void onRestartStateChange(VSChangeEvent event) throws ValueConversionException
	{
		// The message becomes Restart only when the flag turns on and the message is empty or
		// Save. Any other case hides the save action, including a restart flag set again while the
		// message already reads Restart.
		if ((saveMessage.get_String().isEmpty() || saveMessage.get_String().equals(SAVE)) &&
			((VSField) event.getSource()).get_Boolean())
		{
			System.out.println( "INSIDE_Restart_!!!!!");
			saveMessage.set_String(RESTART);
			setSaveButton(true);
			System.out.println( "TEST!!!!");
		}
		else
		{
			setSaveButton(false);
		}
	}

	@OnVSAction( name = "showMenu" )
	public void showMenu(VSActionEvent event) {}
}
