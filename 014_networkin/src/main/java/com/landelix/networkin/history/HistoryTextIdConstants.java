/*
 * Fixed numeric ids from 101 to 107, one for each kind of history entry: welcome, sent or received
 * invitations in pending or confirmed state, and contact removals.
 */
package com.landelix.networkin.history;

/**
 * Constants used as HISTORY.TEXTID (Combined with corresponding menual translation).
 *
 */
public class HistoryTextIdConstants {
	public static final Integer WELCOME_MESSAGE = 101;
	public static final Integer SENT_PENDING_INVITATION = 102;
	public static final Integer RECEIVED_CONFIRMED_INVITATION = 103;
	public static final Integer RECEIVED_PENDING_INVITATION = 104;
	public static final Integer SENT_CONFIRMED_INVITATION = 105;
	public static final Integer SENT_REMOVE_CONTACT = 106;
	public static final Integer RECEIVED_REMOVE_CONTACT = 107;

}
