/*
 * Supports a NetworkIn session by working on the shared Model that every method reads and writes.
 * It looks up contacts in the pending, postponed and confirmed tables, and adds rows to those
 * tables. It stores invitations and history events by filling parameter fields on the model and
 * then running a database action. It switches the business card buttons and runs actions in other
 * live sessions, which are matched by uid. It also starts reporting the user's location. For
 * another session, the code finds that session's NetworkInApp, reads its uid, then posts the
 * action to that session's worker.
 */
package com.landelix.networkin;

import com.landelix.networkin.user.Contact;
import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.geo.BackgroundLocationConfiguration;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.geo.ILocationService;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IToaster;
import com.galvedor.prop.GeoLocation;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.geo.LocationsManager;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserSessions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Helper {

	/**
	 * Shared state: the connection tables, the database and history parameters, the settings and
	 * the current session all live here.
	 */
	private final Model model;

	public Helper(Model model) {
		this.model =model;
	}


	/**
	 * True when the raw devmode value in signin converts to true.
	 */
	boolean isDev()  {
		return model.signin.devmode.getRawValue().toBoolean();
	}
	
	/**
	 * Searches pending, then postponed, then confirmed, and stops at the first row whose column 0
	 * equals contactUid. Column 1 set to true gives RECEIVED, otherwise SENT. The Contact keeps
	 * the table and row index it came from, so a uid found in pending is never reported as
	 * confirmed. A null contactUid never matches, so the result is null.
	 */
	Contact findContactInVS(final Long contactUid) {
		Contact result=null;
		
		VSTable pendingTable=model.connections.pending;
		for (VSRow row : pendingTable.getRows()) {
			Long uid=row.getValue(0).toLong();
			if (uid.equals(contactUid)) {
				result=new Contact (pendingTable,
									row.getRowIndex(),
									Contact.Type.PENDING,
									row.getValue(1).toBoolean() ? Contact.Direction.RECEIVED : Contact.Direction.SENT);

				break;
			}
		}

		// Only searched when pending had no match.
		if (result==null) {
			VSTable postponedTable=model.connections.postponed;
			for (VSRow row : postponedTable.getRows()) {
				Long uid=row.getValue(0).toLong();
				if (uid.equals(contactUid)) {
					result=new Contact(postponedTable,
									   row.getRowIndex(),
									   Contact.Type.POSTPONED,
									   row.getValue(1).toBoolean() ? Contact.Direction.RECEIVED : Contact.Direction.SENT);
					break;
				}
			}
		}
		
		if (result==null) {
			final VSTable confirmedTable=model.connections.confirmed;
			for (VSRow row : confirmedTable.getRows()) {
				Long uid = row.getValue(0).toLong();
				if (uid.equals(contactUid)) {
					result=new Contact(confirmedTable,
									   row.getRowIndex(),
									   Contact.Type.CONFIRMED,
									   row.getValue(1).toBoolean() ? Contact.Direction.RECEIVED : Contact.Direction.SENT);
					break;
				}
			}
		}
		// Null when no table holds the uid.
		return result;
	}
	
	
	/**
	 * Same row layout as findContactInVS, but only the confirmed table is searched.
	 */
	public Contact findContactInConfirmedTable(final Long contactUid) {
		Contact result=null;

		final VSTable confirmedTable=model.connections.confirmed;
		for (VSRow row : confirmedTable.getRows()) {
			Long uid = row.getValue(0).toLong();
			if (uid.equals(contactUid)) {
				result=new Contact(confirmedTable,
								   row.getRowIndex(),
								   Contact.Type.CONFIRMED,
								   row.getValue(1).toBoolean() ? Contact.Direction.RECEIVED : Contact.Direction.SENT);
				break;
			}
		}
		
		return result;
	}

	
	/**
	 * Null when there is no business card user or when loading fails; a failure is logged as a
	 * warning and not rethrown.
	 */
	public IImageTarget getBusinessCardProfileImage() {
		IImageTarget imageTarget =null;
		final AuthenticatedUser businessCardUser=model.businessCardUser;
		if (businessCardUser!=null) {
			try {
				imageTarget=businessCardUser.getProfileImage(200, 200, 100, true);
			} catch (IOException e) {
				ILog.WARNING(getClass(), "Failed to get business card image for user "+businessCardUser.userName, e);
			}
		}
		return imageTarget;
	}


	public IImageTarget getProfileImage() {
		IImageTarget imageTarget=null;
		final AuthenticatedUser authenticatedUser=model.authenticatedUser;
		if (authenticatedUser!=null) {
			try {
				imageTarget=authenticatedUser.getProfileImage(200, 200, 100, true);
			} catch (IOException e) {
				ILog.WARNING(getClass(), "Failed to get large profile image for user "+authenticatedUser.userName, e);
			}
		}
		return imageTarget;
	}

	

	/**
	 * The uids and the current time are set on the shared database fields before the insert action
	 * runs. A conversion failure goes to the caller before the action is invoked.
	 */
	void insertPendingInvitationInDatabase(Long invitingUid, Long invitedUid) throws ValueConversionException {
		model.database.requestingUid.set_Long(invitingUid);
		model.database.requestedUid.set_Long(invitedUid);
		long created=System.currentTimeMillis();
		model.database.timestamp.set_Long(created);
		model.database.actionDbInsertPending.invokeExecute();
	}

	
	/**
	 * If a set fails, the exception skips the invoke, so no confirmed row is written and only a
	 * log entry remains.
	 */
	void insertConfirmedInvitationInDatabase(Long invitingUid, Long invitedUid) {
		try {
			model.database.requestingUid.set_Long(invitingUid);
			model.database.requestedUid.set_Long(invitedUid);
			long created=System.currentTimeMillis();
			model.database.timestamp.set_Long(created);
			
			model.database.actionDbInsertConfirmed.invokeExecute();
		} catch (ValueConversionException e) {
			ILog.SEVERE(getClass(), "Unable to set value in VS");
		}
	}


	/**
	 * The remove action runs even when setting the uids failed, so it then uses whatever values
	 * the fields already held.
	 */
	void removeInvitationInDatabase(final Long requestingUid, final Long removedUid) {
		try {
			model.database.requestingUid.set_Long(requestingUid);
			model.database.requestedUid.set_Long(removedUid);
		} catch (ValueConversionException e) {
			ILog.SEVERE(getClass(), "Unable to set value in VS");
		}
		
		model.database.actionDbRemove.invokeExecute();
	}

	
	/**
	 * As with removal, the insert runs even if a field could not be set.
	 */
	void insertHistoryEventInDatabase(Long uid, Long contactUid, Integer eventTextId) {
		try {
			model.history.uid.set_Long(uid);
			model.history.contactUid.set_Long(contactUid);
			model.history.textId.set_Integer(eventTextId);
			model.history.created.set_Long(System.currentTimeMillis());
		} catch (ValueConversionException e) {
			ILog.SEVERE(getClass(), "Error while setting history contact uid in the vs", e);
		}
		
		model.history.insert.invokeExecute();
	}

	
	/**
	 * Row layout is contactUid, text id, creation time, then an empty string.
	 */
	void insertHistoryEventInVS(Long uid, Long contactUid, Integer eventTextId) {
		VSTable historyTable=model.history.history;
		Value[] historyRow= {
			new Value(contactUid),
			new Value(eventTextId),
			new Value(System.currentTimeMillis()),
			new Value("")
		};
		// Inserting at index 0 keeps the newest event first.
		historyTable.insertRow(historyRow, 0);
	}

	
	/**
	 * Column order (uid, received flag, empty string) matches what findContactInVS reads back from
	 * columns 0 and 1.
	 */
	void insertPendingContactInVS(Long requestedUid, boolean isReceived) {
		VSTable pendingTable=model.connections.pending;
		Value[] row= {
			new Value(requestedUid),
			new Value(isReceived),
			new Value("")
		};
		pendingTable.addRow(row);

	}
	void insertConfirmedContactInVS(Long requestedUid, boolean isReceived) {
		final VSTable confirmedTable=model.connections.confirmed;
		Value[] values= new Value[] {
			new Value(requestedUid),
			new Value(isReceived),
			new Value("")
		};
		confirmedTable.addRow(values);
	}


	void insertPostponedContactInVS(Long requestedUid, boolean isReceived) {
		final VSTable postponedTable=model.connections.postponed;
		Value[] values= new Value[] {
			new Value(requestedUid),
			new Value(isReceived),
			new Value("")
		};
		postponedTable.addRow(values);
	}


	/**
	 * At most one of the four business card actions ends up visible. For example, LATER shows only
	 * actionPostpone and hides the other three.
	 */
	void showBusinessCardButton(BusinessCardButton buttonToDisplay) {
		boolean showInvite=false;
		boolean showPending=false;
		boolean showRemove=false;
		boolean showLater=false;

		switch(buttonToDisplay) {
		case INVITE:
			showInvite=true;
			break;
		case PENDING:
			showPending=true;
			break;
		case REMOVE:
			showRemove=true;
			break;
		case LATER:
			showLater=true;
			break;
		// Any other constant hides all four actions.
		default:
			break;
		}
		
		model.businesscard.actionInvite.setVisible(showInvite);
		model.businesscard.actionPending.setVisible(showPending);
		model.businesscard.actionRemove.setVisible(showRemove);
		model.businesscard.actionPostpone.setVisible(showLater);
	}




	/**
	 * Scans every active session of every user and keeps those whose NetworkInApp uid equals
	 * uidToFind.
	 */
	List<IAppSessionGyro> listAllUserSessions(Long uidToFind) {
		List<IAppSessionGyro> resultList=null;
		
		UserSessions[] allUserSessions = ServerShell.getInstance().getActiveUserSessions().getUserSessions();
		for (UserSessions userSessions:allUserSessions) {
			for (AppSessionGyro sessionToInspect:userSessions.getAllAppSessionGyros()) {
				Long uid=requestUidFromAppSessionGyro(sessionToInspect);
				if (uid.equals(uidToFind)) {
					if (resultList==null) {
						resultList=new ArrayList<>();
					}
					resultList.add(sessionToInspect);
				}
			}
		}
		// Null, not an empty list, when no session matches.
		return resultList;
	}
	
	
	/**
	 * The action runs later on the other session's own app worker, not on the calling thread. It
	 * gets that session's NetworkInApp, or null if the lookup finds none.
	 */
	void executeActionOnSession(final IAppSessionGyro otherSessionGyro, final IRemoteSessionAction action) {
		otherSessionGyro.getAppWorker().post(()->{
			NetworkInApp otherNetworkInApp=getClassInstanceFromSession(otherSessionGyro, NetworkInApp.class);
			try {
				action.execute(otherNetworkInApp);
			} catch (ValueConversionException e) {
				ILog.SEVERE(getClass(), "Failed executeActionOnSession value conversion", e);
			}
		});
	}


	/**
	 * Any session whose uid matches is targeted, and that can include the calling session.
	 */
	void executeActionOnAllUserSessions(Long uidToFind, IRemoteSessionAction action) {
		UserSessions[] allUserSessions = ServerShell.getInstance().getActiveUserSessions().getUserSessions();
		for (UserSessions userSessions: allUserSessions) {
			for (AppSessionGyro otherSessionGyro:userSessions.getAllAppSessionGyros()) {
				Long uid=requestUidFromAppSessionGyro(otherSessionGyro);
				if (uid.equals(uidToFind)) {
					executeActionOnSession(otherSessionGyro, action);
				}
			}
		}
	}


	/**
	 * Reaches the current user's other open sessions, so their state can follow a change made
	 * here.
	 */
	void executeActionOnOtherSessionsOfCurrentUser(IRemoteSessionAction action) {
		UserSessions[] allUserSessions = ServerShell.getInstance().getActiveUserSessions().getUserSessions();
		for (UserSessions userSessions: allUserSessions) {
			for (AppSessionGyro otherSessionGyro:userSessions.getAllAppSessionGyros()) {
				// Reference comparison leaves out the calling session itself.
				if (otherSessionGyro!=model.appSessionGyro) {
					Long uid=requestUidFromAppSessionGyro(otherSessionGyro);
					if (uid.equals(model.uid)) {
						executeActionOnSession(otherSessionGyro, action);
					}
				}
			}
		}
	}


	/**
	 * Sessions without a NetworkInApp yield 0.
	 */
	long requestUidFromAppSessionGyro(final IAppSessionGyro appSessionGyro) {
		/* Get the NetworkInApp instance in the other session */
		NetworkInApp networkInAppDestInstance=getClassInstanceFromSession(appSessionGyro, NetworkInApp.class);
		/* A session of another app has no NetworkInApp instance and no NetworkIn user */
		long uidCandidate=networkInAppDestInstance!=null ? networkInAppDestInstance.model.uid : 0;
		return uidCandidate;
	}


	/* Looks up the runtime instance of the requested class in the other session's virtualized space */
	<T> T getClassInstanceFromSession(final IAppSessionGyro appSessionGyro, Class<T> classRequested) {
		T instance=null;
		// The other session is asked for its virtualized counterpart of this model's
		// non-virtualized space. Null means that session has none.
		VirtualSpace nonVirtualizedSrcSpace=model.virtualSpace.getNonVirtualized();
		VirtualSpace virtualizedDestSpace=appSessionGyro.getVirtualizedVirtualSpace(nonVirtualizedSrcSpace, false);
		if (virtualizedDestSpace!=null) {
			instance=virtualizedDestSpace.getRuntimeClassInstance(classRequested);
		}
		return instance;
	}


	/**
	 * Registers one location for the authenticated user under the device name "fake". The two base
	 * coordinates are each shifted by a random amount in [0, 0.01), so repeated calls give
	 * slightly different points.
	 */
	void startFakeGeolocationService() {
		GeoLocation location= new GeoLocation(
				true,
				0,
				"", 
				new Date().getTime(), 
				43.7325006 + Math.random()*0.01,
				7.4056937 + Math.random()*0.01,
		 		0.0,
		 		0.0,
		 		0.0,
		 		0.0,
		 		0.0
		);
		DeviceLocation deviceLocation = new DeviceLocation("fake",location);
		LocationsManager.getInstance().addLocation(model.authenticatedUser, deviceLocation);
	}


	/**
	 * Requests one location first, and only configures and starts background tracking once a
	 * location is available.
	 */
	void startGeolocationService() {
		/* Start geolocation service */
		final ILocationService locationService = model.appSessionGyro.getLocationService();

		long intervalFromVs=model.settings.interval.getRawValue().toLong();
		boolean backgroundplugin=model.settings.backgroundplugin.getRawValue().toBoolean();

		// Values outside 30000..600000 fall back to 60000. For example, 10000 becomes 60000, while
		// 45000 is kept.
		if(intervalFromVs <30000 || intervalFromVs>600000){
			intervalFromVs=60000l;
		}
		final long interval=intervalFromVs;

		locationService.requestLocation((clientGyro, location) -> {
			// The callback can arrive after sign-out; in that case nothing is recorded.
			if (model.authenticatedUser == null) {
				return; // signed out
			}
			if (location.getLocation().isAvailable) {
				LocationsManager.getInstance().addLocation(model.authenticatedUser, location);

				// The checked interval and the backgroundplugin setting are passed to the
				// background configuration.
				BackgroundLocationConfiguration configuration = new BackgroundLocationConfiguration(10, 5, 5, interval, true, false);
				configuration.setBackgroundMode(backgroundplugin);
				locationService.configureBackgroundLocation(configuration);
				// Each later change is printed and, while still signed in, recorded under the
				// authenticated user.
				locationService.addLocationChangeListener((gyro,loc) -> {
					System.out.println(model.username + " " + loc);
					if (model.authenticatedUser != null)
						LocationsManager.getInstance().addLocation(model.authenticatedUser, loc);
				});
                // Stopping before starting restarts background tracking after the new
                // configuration and listener are in place.
                locationService.stopBackgroundLocation();
                locationService.startBackgroundLocation();
			} else {
				// With no location available, background tracking is never started and the user
				// only sees an error toast.
				model.appSessionGyro.toast(
						"Geolocation is not available on this device",
						IToaster.Position.TOP_CENTER,
						IToaster.Direction.DOWN,
						IToaster.Type.ERROR);
			}
		});
	}

}
