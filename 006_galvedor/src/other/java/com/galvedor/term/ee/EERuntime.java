package com.galvedor.term.ee;

import com.galvedor.virtual.VirtualThreads;

/**
 * Chooses the screen that follows a send key and applies it either at once or after the master's
 * delay.
 */
public class EERuntime {
	
	private final EEMaster master;
	private EEScreen currentScreen;
	private EEScreen delayedScreen;
	
	public EERuntime(EEMaster master) {
		this.master = master;
	}

	/**
	 * Determine the next screen to show based on the EEMaster settings and switch to it.
	 * 
	 * @param current the current screen
	 * @param keys the input keys
	 * @param type the key code
	 * @param sessionEE the session receiving the screen change
	 */
	public void onSendKeyPressed(EEScreen current, char[] keys, int type, HostSessionEE sessionEE) {
		if (current == null) return;
		EEScreen nextScreen = null;
		// When bit 0 of the master flags is set, these key codes step to the previous, next, first
		// or last screen.
		if ((master.flags & 1) != 0) {
			switch (type) {
			case 282:
				nextScreen = master.getPreviousNextScreen(current, -1);
				break;
			case 283:
				nextScreen = master.getPreviousNextScreen(current, 1);
				break;
			case 294:
				nextScreen = master.getFirstScreen();
				break;
			case 295:
				nextScreen = master.getLastScreen();
				break;
			}
		}
		if (nextScreen == null) {
			// try to use logicals to get the next screen
			String nextLabel = null;
			EELogic[] logic = master.getLogic();
			if (logic != null) {
				String screen = current.getName();
				for (EELogic l: logic) {
					nextLabel = l.getNextScreenName(type, screen, keys);
					if (nextLabel != null) break;
				}
			}
			if (nextLabel != null) {
				// A label starting with '*' returns to currentScreen, the screen left at the last
				// successful switch, not the current one. If that is still null, the label is
				// looked up by name.
				if (nextLabel.charAt(0) == '*') nextScreen = currentScreen;
				if (nextScreen == null) nextScreen = master.getScreen(nextLabel);
			}
		}
		// The screen being left is recorded only when a target was found.
		if (nextScreen != null) currentScreen = current;
		if (master.delay == 0) {
			sessionEE.onScreenChange(nextScreen);
		} else {
			// The thread reads this field when it wakes, so a later call made before then changes
			// which screen an earlier pending thread shows.
			delayedScreen = nextScreen;
			sessionEE.onScreenLock();
			VirtualThreads.startThread(() -> {
				try {
					// delay counts tenths of a second: 5 gives 500 ms. An interrupt only cuts the
					// wait short.
					Thread.sleep(master.delay * 100);
				} catch (InterruptedException ex) {
					// Continue
				}
				sessionEE.onScreenChange(delayedScreen);
			}, "EE_Delay");
		}
	}

}
