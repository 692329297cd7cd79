package com.galvedor.server;

/**
 * The user session counts stored with each entry of the server's system history.
 */
public final class UserInfoHistoryEntry {

	/**
	 * Both counts are final, so an entry never changes after it is stored in the history.
	 */
	public final int appSessionCount;

	public final int clientSessionCount;

	public UserInfoHistoryEntry(int appSessionCount, int clientSessionCount) {
		this.appSessionCount = appSessionCount;
		this.clientSessionCount = clientSessionCount;
	}

}
