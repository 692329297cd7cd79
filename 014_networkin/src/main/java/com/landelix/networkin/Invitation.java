/*
 * Runs the invitation lifecycle between two users: sending an invitation, accepting or postponing
 * it, clearing a postponed one, and removing a confirmed connection. Each user action first
 * updates the acting session's contact list (the VS) and business card button. When called as the
 * master session, it then replays itself with isMasterSession false on the user's other sessions,
 * writes database rows and history, and calls a matching remote method on the other user's
 * sessions. Contact states (pending, sent, confirmed, postponed) are checked before most changes,
 * and unexpected states are logged instead of acted on.
 */
package com.landelix.networkin;

import com.landelix.networkin.history.HistoryTextIdConstants;
import com.landelix.networkin.user.Contact;
import com.landelix.networkin.user.UserDetailsHelper;
import com.galvedor.ILog;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IToaster;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;

import java.util.List;
import java.util.Map;

public class Invitation
{
	/**
	 * Does the VS lookups and inserts and the database writes, and runs lambdas against other
	 * sessions' app instances. Those lambdas reach another session's Invitation through its
	 * invitation field, which is how private methods here are called across sessions.
	 */
	private final Helper helper;
	/**
	 * Per-session state: the logged-in uid, the business card currently shown (invitedUid),
	 * profile, settings, and appSessionGyro for dialogs and toasts.
	 */
	private final Model model;
	
	public Invitation(Model model, Helper helper)
	{
		this.model = model;
		this.helper = helper;
	}
	
	/**
	 * Invites the user whose business card is shown, acting as the master session of the inviting
	 * user.
	 */
	void inviteContactVsAction(VSActionEvent event) throws ValueConversionException 
	{
		Long invitedUid = model.businesscard.invitedUid.get_Long();
		String invitedFormattedName = model.businesscard.formattedname.get_String();
		inviteContactAction(true, invitedUid, invitedFormattedName);
	}
	
	/**
	 * Returns true with no UI when the invited user is not yet a contact and is not the inviting
	 * user. Otherwise it shows one message box and returns false. If both conditions hold, the
	 * self-invitation title and message win because that block runs second.
	 */
	private boolean inviteContactActionValidation(long invitingUid, long invitedUid,
			String invitedFormattedName) 
	{
		boolean isValid = true;
		Contact invitedContactInInvitingVS = helper.findContactInVS(invitedUid);
		boolean isAlreadyInVs = (invitedContactInInvitingVS != null);
		boolean isSameUser = (invitingUid == invitedUid);
		if(isAlreadyInVs || isSameUser)
		{
			isValid = false;
			String title = null;
			String message = null;
			if(isAlreadyInVs)
			{
				title = "Contact invited";
				// Confirmed and postponed contacts are also logged at SEVERE. A pending contact
				// only informs the user, and isSent picks between the "already sent" and "already
				// pending from" wording.
				if (invitedContactInInvitingVS.isConfirmed())
				{
					message = "Your are already connected to "
									+ invitedFormattedName;
					ILog.SEVERE(getClass(), "INVITE - Invited user is already confirmed in the VS of the inviting user",
							invitingUid, invitedUid);				
				} 
				else if (invitedContactInInvitingVS.isPending())
				{
					if (invitedContactInInvitingVS.isSent())
					{
						message = "An invitation has already been sent to "
										+ invitedFormattedName;	
					} 
					else 
					{
						message = "An invitation is already pending from "
										+ invitedFormattedName + ".";	
					}
				} 
				else if (invitedContactInInvitingVS.isPostponed())
				{
					message = "Please try later.";
					ILog.SEVERE(getClass(), "INVITE - Invited user is already postponed in the VS of the inviting user",
							invitingUid, invitedUid);				
				}
			}
			if(isSameUser)
			{
				title = "Uh oh";
				message = "You can't invite yourself!";
				ILog.SEVERE(getClass(), "INVITE - Cannot invite himself: "+ model.username,
						invitingUid, invitedUid);				
			}						
			// One button and a null callback: the box only informs and triggers nothing.
			model.appSessionGyro.messageBox(null, 1, title, message);
		}
		return isValid;
	}		
	
	
	/**
	 * Runs in every session of the inviting user, and validation runs in each of them. Only the
	 * call with isMasterSession true mirrors to the other sessions, writes the database, and
	 * reaches the invited user. The mirrored calls pass false, so they stop after the VS and UI
	 * update and do not recurse.
	 */
	private void inviteContactAction(boolean isMasterSession, long invitedUid,
			String invitedFormattedName) throws ValueConversionException 
	{
		long invitingUid = model.uid;

		// Inviting user
		boolean isInvitationValid = inviteContactActionValidation(invitingUid, invitedUid, invitedFormattedName);
		if (isInvitationValid)
		{
			// The inviting side passes false here and the invited side passes true in
			// inviteContactRemoteAction. Keep the two flags consistent with the isSent checks
			// elsewhere.
			helper.insertPendingContactInVS(invitedUid, false);
			helper.insertHistoryEventInVS(invitingUid, invitedUid, HistoryTextIdConstants.SENT_PENDING_INVITATION);
			
			// Invited user
			String invitingFormattedName = model.profile.formattedname.get_String();
			// The button changes only if this session is still showing the invited user's card.
			// Another session may be showing a different card.
			long businessCardUid = model.businesscard.invitedUid.getRawValue().toLong();
			if(businessCardUid == invitedUid)
				helper.showBusinessCardButton(BusinessCardButton.PENDING);
			model.appSessionGyro.messageBox(null, 1, "Invitation sent!",
					"You have sent an invitation to " + invitedFormattedName + ".");
			
			if(isMasterSession)
			{
				helper.executeActionOnOtherSessionsOfCurrentUser(
					userOtherNetworkInAppInstance ->
						userOtherNetworkInAppInstance.invitation.inviteContactAction(
								false, invitedUid, invitedFormattedName));
					
				// Invitation from inviting user
				helper.insertPendingInvitationInDatabase(invitingUid, invitedUid);
				helper.insertHistoryEventInDatabase(invitingUid,
						invitedUid, HistoryTextIdConstants.SENT_PENDING_INVITATION);
				
				// Invitation to invited user
				helper.insertHistoryEventInDatabase(invitedUid,
						invitingUid, HistoryTextIdConstants.RECEIVED_PENDING_INVITATION);
				// Every open session of the invited user gets the remote action. Only the first
				// session in the list gets isFirstSession true, and it becomes isMasterSession
				// there. For sessions A, B and C, A does the auto-accept database work and B and C
				// only update locally.
				List<IAppSessionGyro> iAppSessionGyroList =	
							helper.listAllUserSessions(invitedUid);
				// A null list means the invited user has no session and takes the offline branch.
				// An empty list takes neither branch.
				if(iAppSessionGyroList != null)
				{
					for(IAppSessionGyro otherAppSessionGyro : iAppSessionGyroList)
					{
						boolean isFirstSession = otherAppSessionGyro == iAppSessionGyroList.get(0);
						helper.executeActionOnSession(otherAppSessionGyro,
								(invitedNetworkInAppInstance) ->
									invitedNetworkInAppInstance.invitation.inviteContactRemoteAction(
											invitingUid, invitedUid, invitingFormattedName, isFirstSession));
					}
				}
				else	// Invited user has no session: apply the stored response option
				{
					// Offline path: the invited user's stored details decide the outcome. "0"
					// mirrors the responseoption 0 auto-accept check in inviteContactRemoteAction.
					// Any other value leaves the invitation pending in the database only.
					AuthenticatedUser invitedAuthenticatedUser = 
							UserAuthentication.getInstance().getUser(invitedUid);
					Map<String, String> details =
							invitedAuthenticatedUser.getBasicUserInfo().getDetails();
					String invitationResponseOption = details.get(UserDetailsHelper.INVITATION_RESPONSE_OPTION);
					if("0".equals(invitationResponseOption))
					{
						// Writes the same confirmed invitation and history rows that
						// confirmInvitationAction writes when the invited user accepts online.
						helper.insertConfirmedInvitationInDatabase(invitingUid, invitedUid);
						helper.insertHistoryEventInDatabase(invitedUid, 
							invitingUid, HistoryTextIdConstants.SENT_CONFIRMED_INVITATION);
						helper.insertHistoryEventInDatabase(invitingUid, 
								invitedUid, HistoryTextIdConstants.RECEIVED_CONFIRMED_INVITATION);
						// Name and response text are joined with no separator. For example, "Ann
						// Lee" and " accepted your invitation." give "Ann Lee accepted your
						// invitation."
						StringBuilder confirmationMessage = new StringBuilder();
						confirmationMessage.append(details.get(UserDetailsHelper.FORMATTED_NAME));
						confirmationMessage.append(details.get(UserDetailsHelper.INVITATION_RESPONSE_TEXT));
						// Every session of the inviting user, including this one, moves the
						// contact from pending to confirmed through backConfirmationAction.
						helper.executeActionOnAllUserSessions(invitingUid,
								invitingNetworkInAppInstance ->
								invitingNetworkInAppInstance.invitation.backConfirmationAction(
									invitingUid, invitedUid, confirmationMessage.toString()));
					}
				}
			}
		}
	}
	
	/**
	 * Runs in each session of the invited user. Adds the inviting user as a pending contact when
	 * absent. A postponed entry is replaced, so a re-invitation after "Not now" goes through. An
	 * existing pending or confirmed entry is only logged.
	 */
	private void inviteContactRemoteAction(long invitingUid,
			long invitedUid, String invitingFormattedName, boolean isMasterSession) throws ValueConversionException
	{
		Contact invitingContactInInvitedVS = helper.findContactInVS(invitingUid);
		if(invitingContactInInvitedVS == null 
				|| invitingContactInInvitedVS.isPostponed())
		{
			// Inside this block the contact is either absent or postponed. The postponed entry is
			// removed first so the new pending entry replaces it.
			if(invitingContactInInvitedVS != null && invitingContactInInvitedVS.isPostponed())
				invitingContactInInvitedVS.remove();				
				
			helper.insertPendingContactInVS(invitingUid, true);
			// Show history event in UI
			helper.insertHistoryEventInVS(invitedUid, invitingUid, HistoryTextIdConstants.RECEIVED_PENDING_INVITATION);

				long businessCardUid = model.businesscard.invitedUid.get_Long();
				if(businessCardUid == invitingUid)
					helper.showBusinessCardButton(BusinessCardButton.PENDING);
				// Show pending invitation or auto-accept
				boolean isAutomaticInviteMode =
						model.settings.responseoption.get_Integer().intValue() == 0;						
				// In auto-accept mode isMasterSession passes through, so only the first session
				// does the database work and notifies the inviting user. The other sessions just
				// confirm locally.
				if (isAutomaticInviteMode)
				{
					confirmInvitationAction(invitingUid, isMasterSession);
					model.appSessionGyro.toast(
							"Accepted " + invitingFormattedName,
							IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN,
							IToaster.Type.MESSAGE);
				} 
				else
				{
					// Button 0 is "Accept" and any other value postpones. Both pass true, because
					// the session where the user answers then propagates the choice to the user's
					// other sessions.
					model.appSessionGyro.messageBox(
						(button) -> {
							if(button == 0)
								confirmInvitationAction(invitingUid, true);
							else
								postponeInvitationAction(invitingUid, true);
						}, 2,
						"You have been invited",
						"You have received an invitation from "
							+ invitingFormattedName + ".",
						new String[] { "Accept", "Not now" });
				}
		}
		else
		{
			if(invitingContactInInvitedVS.isPending())
			{
				ILog.SEVERE(getClass(), "INVITE - Inviting user is already pending in the VS of the invited user.",
						invitingUid, invitedUid);
			}
			else if(invitingContactInInvitedVS.isConfirmed())
			{	
				ILog.SEVERE(getClass(), "INVITE - Inviting user is already confirmed in the VS of the invited user.",
						invitingUid, invitedUid);
			}
		}
	}
	
	/**
	 * Proceeds only for a pending contact; a missing, confirmed or postponed one is logged and
	 * ignored. The pending entry is removed and replaced by a confirmed one, and the card button
	 * becomes REMOVE. The master then mirrors to the user's other sessions, records the
	 * confirmation for both users, and notifies all of the inviting user's sessions.
	 */
	void confirmInvitationAction(Long invitingUid, boolean isMasterSession)
	{
		long invitedUid = model.uid;
		Contact invitingContactInInvitedVS = helper.findContactInVS(invitingUid);
		if(invitingContactInInvitedVS == null)
		{
			ILog.SEVERE(getClass(), "INVITE - Inviting user is NOT in the VS of the invited user.",
					invitingUid, invitedUid);
			return;
		}
		else if(invitingContactInInvitedVS.isConfirmed())
		{
			ILog.SEVERE(getClass(), "INVITE - Inviting user is already confirmed in the VS of the invited user.",
					invitingUid, invitedUid);
			return;
		}						
		else if(invitingContactInInvitedVS.isPostponed())
		{
			ILog.SEVERE(getClass(), "INVITE - Inviting user is already postponed in the VS of the invited user.",
					invitingUid, invitedUid);
			return;
		}
		else
		{						
			// The pending entry is replaced with a new confirmed entry, not updated in place.
			invitingContactInInvitedVS.remove();
			helper.insertHistoryEventInVS(invitedUid, invitingUid, HistoryTextIdConstants.SENT_CONFIRMED_INVITATION);
			helper.insertConfirmedContactInVS(invitingUid, true);
			long invitedBusinessCardUid = model.businesscard.invitedUid.getRawValue().toLong();
			if(invitedBusinessCardUid == invitingUid)
				helper.showBusinessCardButton(BusinessCardButton.REMOVE);				
			if(isMasterSession)
			{
				helper.executeActionOnOtherSessionsOfCurrentUser(
					userOtherNetworkInAppInstance ->
						userOtherNetworkInAppInstance.invitation.confirmInvitationAction(
								invitingUid, false));

				// Invited user
				helper.insertConfirmedInvitationInDatabase(invitingUid, invitedUid);
				helper.insertHistoryEventInDatabase(invitedUid, 
							invitingUid, HistoryTextIdConstants.SENT_CONFIRMED_INVITATION);
				
				// Inviting user
				helper.insertHistoryEventInDatabase(invitingUid, 
							invitedUid, HistoryTextIdConstants.RECEIVED_CONFIRMED_INVITATION);
				// Same name-plus-response-text message as the offline path, but taken from this
				// session's profile and settings.
				StringBuilder confirmationMessage = new StringBuilder();
				confirmationMessage.append(model.profile.formattedname.get_String());
				confirmationMessage.append(model.settings.responsetext.getRawValue().toString());
				helper.executeActionOnAllUserSessions(invitingUid,
						invitingNetworkInAppInstance -> invitingNetworkInAppInstance.invitation.backConfirmationAction(
								invitingUid, invitedUid, confirmationMessage.toString()));
			}
		}								
	}
	
	/**
	 * Runs in each session of the inviting user. Moves the invited contact from pending to
	 * confirmed and shows the confirmation text. An already confirmed contact is logged only as
	 * WARNING, because with several sessions the contact may already have been confirmed.
	 */
	private void backConfirmationAction(long invitingUid, long invitedUid,
			String confirmationMessage) throws ValueConversionException
	{
		Contact invitedContactInInvitingVS = helper.findContactInVS(invitedUid);
		if(invitedContactInInvitingVS == null)
		{
			ILog.SEVERE(getClass(), "INVITE - Invited user is NOT in the VS of the inviting user.",
					invitingUid, invitedUid);
		}
		else if(invitedContactInInvitingVS.isConfirmed())
		{
			ILog.WARNING(getClass(), "INVITE - Invited user is already confirmed in the VS of the inviting user. This is probably a multi-session use case.", 
					invitingUid, invitedUid);
		}
		else if(invitedContactInInvitingVS.isPostponed())
		{
			ILog.SEVERE(getClass(), "INVITE - Invited user is postponed in the VS of the inviting user.",
					invitingUid, invitedUid);
		}
		else
		{
			invitedContactInInvitingVS.remove();
			helper.insertHistoryEventInVS(invitingUid, invitedUid, HistoryTextIdConstants.RECEIVED_CONFIRMED_INVITATION);
			// The inviting side passes false and the invited side passes true, matching the flags
			// used for the pending entries.
			helper.insertConfirmedContactInVS(invitedUid, false);
			long invitingBusinessCardUid = model.businesscard.invitedUid.get_Long();
			if(invitingBusinessCardUid == invitedUid)
				helper.showBusinessCardButton(BusinessCardButton.REMOVE);
			model.appSessionGyro.messageBox(null, 1, "Invitation confirmed", confirmationMessage);
		}
	}
	
	/**
	 * Handles the card's action for a contact that is neither pending nor confirmed, as the master
	 * session.
	 */
	void postponeContactVsAction(VSActionEvent event)
	{
		Long postponedUid = model.businesscard.invitedUid.getRawValue().toLong();
		handlePostponedContactAction(true, postponedUid);
	}
	
	/**
	 * Only a contact past the null, pending and confirmed checks continues. If isSent, the master
	 * asks first. On "Yes" it clears the entry locally, deletes the database invitation, and
	 * replays this method with false on the user's other sessions, which clear it without asking.
	 * Without isSent, only a "try again" message appears.
	 */
	private void handlePostponedContactAction(boolean isMasterSession, long postponedUid)
	{
		long invitingUid = model.uid;
		Contact invitedContactInInvitingVS = helper.findContactInVS(postponedUid);
		if(invitedContactInInvitingVS == null)
		{
			ILog.SEVERE(getClass(), "INVITE - Invited user is NOT in the VS of the inviting user.",
					invitingUid, postponedUid);
			return;
		}
		else if(invitedContactInInvitingVS.isPending())
		{
			ILog.SEVERE(getClass(), "INVITE - Invited user is already pending in the VS of the inviting user.",
					invitingUid, postponedUid);
			return;
		}
		else if(invitedContactInInvitingVS.isConfirmed())
		{
			ILog.SEVERE(getClass(), "INVITE - Inviting user is already confirmed in the VS of the invited user.",
					invitingUid, postponedUid);
			return;
		}
		else
		{
			if(invitedContactInInvitingVS.isSent())
			{
				if(isMasterSession)
				{
					model.appSessionGyro.messageBox(
						(button) -> {
							if(button == 0)
							{
								// Clearing the entry sets the card back to INVITE, from which a
								// new invitation can be started.
								removePostponedContactAction(
										invitedContactInInvitingVS, postponedUid);
								helper.removeInvitationInDatabase(invitingUid, postponedUid);
								helper.executeActionOnOtherSessionsOfCurrentUser(
									userOtherNetworkInAppInstance ->
										userOtherNetworkInAppInstance.invitation.handlePostponedContactAction(
												false, postponedUid));
							}
						}, 2,
						"Question",
						"Do you want to send an invitation?",
						new String[] { "Yes", "No" });
				}
				else
				{
					removePostponedContactAction(
							invitedContactInInvitingVS, postponedUid);					
				}				
			}
			else
			{
				model.appSessionGyro.messageBox(null, 1, "Sorry",
					"Please try again another time.");
			}
		}
	}
	
	
	/**
	 * Performs no state checks; callers must have checked the contact first.
	 */
	private void removePostponedContactAction(Contact invitedContactInInvitingVS,
			long postponedUid) 
	{
		invitedContactInInvitingVS.remove();
		long invitingBusinessCardUid = model.businesscard.invitedUid.getRawValue().toLong();
		if(invitingBusinessCardUid == postponedUid)
			helper.showBusinessCardButton(BusinessCardButton.INVITE);
	}
	
	/**
	 * The invited user's "Not now". A pending contact becomes postponed (flag false on this side)
	 * and the card shows LATER. The master mirrors the change and tells every session of the
	 * inviting user. This method itself writes nothing to the database.
	 */
	private void postponeInvitationAction(Long invitingUid, boolean isMasterSession)
	{
		long invitedUid = model.uid;
		Contact invitingContactInInvitedVS = helper.findContactInVS(invitingUid);
		if(invitingContactInInvitedVS == null)
		{
			ILog.SEVERE(getClass(), "INVITE - Inviting user is NOT in the VS of the invited user.",
					invitingUid, invitedUid);
			return;
		}
		else if(invitingContactInInvitedVS.isConfirmed())
		{
			ILog.SEVERE(getClass(), "INVITE - Inviting user is already confirmed in the VS of the invited user.",
					invitingUid, invitedUid);
			return;
		}
		else if(invitingContactInInvitedVS.isPostponed())
		{
			ILog.SEVERE(getClass(), "INVITE - Inviting user is already postponed in the VS of the invited user.",
					invitingUid, invitedUid);
			return;
		}
		else
		{
			// Invited user
			invitingContactInInvitedVS.remove();
			helper.insertPostponedContactInVS(invitingUid, false);
			String invitedFormattedName = model.profile.formattedname.get_String();
			long invitedBusinessCardUid = model.businesscard.invitedUid.getRawValue().toLong();
			if(invitedBusinessCardUid == invitingUid)
				helper.showBusinessCardButton(BusinessCardButton.LATER);
			
			if(isMasterSession)
			{
				helper.executeActionOnOtherSessionsOfCurrentUser(
					userOtherNetworkInAppInstance ->
						userOtherNetworkInAppInstance.invitation.postponeInvitationAction(
								invitingUid, false));
				
				// Inviting user
				helper.executeActionOnAllUserSessions(invitingUid,
					invitingNetworkInAppInstance -> 
					invitingNetworkInAppInstance.invitation.postponeInvitationRemoteAction(
								invitingUid, invitedUid, invitedFormattedName));
			}
		}								
	}
	
	
	/**
	 * Runs in each session of the inviting user. Turns the pending contact into a postponed one
	 * (flag true on this side), shows LATER on a matching card, and reports the decline.
	 */
	private void postponeInvitationRemoteAction(long invitingUid, long invitedUid, 
			String invitedFormattedName)
	{
		Contact invitedContactInInvitingVS = helper.findContactInVS(invitedUid);
		if(invitedContactInInvitingVS == null)
		{
			ILog.SEVERE(getClass(), "INVITE - Invited user is NOT in the VS of the inviting user.",
					invitingUid, invitedUid);
		}
		else if(invitedContactInInvitingVS.isConfirmed())
		{
			ILog.SEVERE(getClass(), "INVITE - Invited user is already confirmed in the VS of the inviting user.",
					invitingUid, invitedUid);
		}
		else if(invitedContactInInvitingVS.isPostponed())
		{
			ILog.SEVERE(getClass(), "INVITE - Inviting user is already postponed in the VS of the invited user.",
					invitingUid, invitedUid);
		}
		else
		{
			invitedContactInInvitingVS.remove();
			helper.insertPostponedContactInVS(invitedUid, true);
			long invitingBusinessCardUid = model.businesscard.invitedUid.getRawValue().toLong();
			if(invitingBusinessCardUid == invitedUid)
				helper.showBusinessCardButton(BusinessCardButton.LATER);
			model.appSessionGyro.messageBox(null, 1, "Sorry",
					invitedFormattedName + " has declined your invitation.");
		}
	}

	
	/**
	 * The removed uid is read inside the callback, so it is the card shown when the user presses
	 * "Yes", not when the dialog opened.
	 */
	void removeContactVsAction(VSActionEvent event) throws ValueConversionException 
	{
		model.appSessionGyro.messageBox(
			(button) -> {
				if(button == 0)
				{
					Long removedUid = model.businesscard.invitedUid.getRawValue().toLong();
					removeContactAction(true, removedUid);
				}
			}, 2, "Question",
			"Are you sure you want to remove the contact?", new String[] { "Yes", "No" });
	}

	/**
	 * Proceeds only for a confirmed contact; missing, pending or postponed ones are logged and
	 * ignored. The master deletes the database invitation, writes history for both users, mirrors
	 * to its own sessions, and runs the remote removal on the removed user's sessions.
	 */
	private void removeContactAction(boolean isMasterSession, Long removedUid)
	{
		long removingUid = model.uid;						
		Contact removedContactInRemovingVS = helper.findContactInVS(removedUid);
		if(removedContactInRemovingVS == null)
		{
			ILog.SEVERE(getClass(), "INVITE - Attempting to remove a confirmed invitation that is not in VS.",
					removingUid, removedUid);
			return;
		}
		else if(removedContactInRemovingVS.isPending())
		{
			ILog.SEVERE(getClass(), "INVITE - Attempting to remove a confirmed invitation that is pending.",
					removingUid, removedUid);
			return;
		}
		else if(removedContactInRemovingVS.isPostponed())
		{
			ILog.SEVERE(getClass(), "INVITE - Attempting to remove a postponed invitation that is pending.",
					removingUid, removedUid);
			return;
		}
		else
		{
			// Removing user
			removedContactInRemovingVS.remove();
			helper.insertHistoryEventInVS(removingUid, removedUid, HistoryTextIdConstants.SENT_REMOVE_CONTACT);
			long removingBusinessCardUid = model.businesscard.invitedUid.getRawValue().toLong();
			if(removingBusinessCardUid == removedUid)
				helper.showBusinessCardButton(BusinessCardButton.INVITE);
			if(isMasterSession)
			{
				// Removing user
				helper.removeInvitationInDatabase(removingUid, removedUid);
				helper.insertHistoryEventInDatabase(removingUid, removedUid, HistoryTextIdConstants.SENT_REMOVE_CONTACT);
				
				// Removed user
				helper.insertHistoryEventInDatabase(removedUid, removingUid, HistoryTextIdConstants.RECEIVED_REMOVE_CONTACT);
				helper.executeActionOnOtherSessionsOfCurrentUser(
					userOtherNetworkInAppInstance ->
						userOtherNetworkInAppInstance.invitation.removeContactAction(
								false, removedUid));
				
				helper.executeActionOnAllUserSessions(removedUid, 
					removedNetworkInAppInstance ->
						removedNetworkInAppInstance.invitation.removeContactRemoteAction(
								removingUid, removedUid));
			}
			// This box is outside the master check, so each mirrored session also shows it.
			model.appSessionGyro.messageBox(null, 1, "Connection removed",
					"The connection has been removed.");
		}
	}

	/**
	 * Runs in each session of the removed user and applies the same three state checks. A
	 * confirmed entry is removed, history is added, and a matching card reverts to INVITE. No
	 * message is shown to the removed user.
	 */
	private void removeContactRemoteAction(long removingUid, long removedUid) 
	{
		Contact removingContactInRemovedVS = helper.findContactInVS(removingUid);
		if (removingContactInRemovedVS == null)
		{
			ILog.SEVERE("INVITE - Attempted to remove a confirmed invitation that is not in VS.",
					removedUid, removingUid);
			return;
		} 
		else if (removingContactInRemovedVS.isPending())
		{
			ILog.SEVERE("INVITE - Attempted to remove a confirmed invitation that is pending.",
					removedUid, removingUid);
			return;
		} 
		else if (removingContactInRemovedVS.isPostponed())
		{
			ILog.SEVERE("INVITE - Attempted to remove a postponed invitation that is pending.",
					removedUid, removingUid);
			return;
		} 
		else
		{
			// Removed user
			removingContactInRemovedVS.remove();
			helper.insertHistoryEventInVS(removedUid, removingUid, HistoryTextIdConstants.RECEIVED_REMOVE_CONTACT);
			long removedBusinessCardUid = model.businesscard.invitedUid.getRawValue().toLong();
			if(removedBusinessCardUid == removingUid)
				helper.showBusinessCardButton(BusinessCardButton.INVITE);
		}
	}
}
