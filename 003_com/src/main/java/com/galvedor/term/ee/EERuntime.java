/*
 * Decides which screen to show after a key press and hands it to the session, either at once or
 * after the master's delay. In screen-capture mode PF7, PF8, PF19 and PF20 page through the
 * master's screen list; otherwise the master's logic steps name the next screen. The runtime
 * remembers the screen that was current before the last change, so a logic result starting with
 * '*' can return to it.
 */
package com.galvedor.term.ee;

import com.galvedor.virtual.VirtualThreads;

/**
 * EE runtime: holds master file, navigation state, and resolves key actions.
 */
public class EERuntime {

    private final EEMaster master;

    private EEScreen lastScreen;
    private EEScreen pendingScreen;

    public EERuntime(EEMaster master) {
        this.master = master;
    }

    public void onSendKeyPressed(EEScreen screen, char[] word, int key, HostSessionEE hses) {
        if (screen == null) {
            return;
        }

        EEScreen newScreen = null;
        // Bit 0 of flags marks a screen-capture master, as set by loadCapture.
        if ((master.flags & 0b1) != 0) {
            // Screen capture flag...
            switch (key) {
                case EEMaster.K_PF19:
                    // Return to first screen
                    newScreen = master.getFirstScreen();
                    break;
                case EEMaster.K_PF20:
                    // View last screen
                    newScreen = master.getLastScreen();
                    break;
                case EEMaster.K_PF7:
                    // Display prior screen
                    newScreen = master.getPreviousNextScreen(screen, -1);
                    break;
                case EEMaster.K_PF8:
                    // Display next screen
                    newScreen = master.getPreviousNextScreen(screen, 1);
                    break;
                default:
                    break;
            }
        }

        if (newScreen == null) {
            String newScreenName = null;

            EELogic[] logic = master.getLogic();
            if (logic != null) {
                String screenName = screen.getName();
                // Steps are tried in array order, and the first non-null name wins.
                for (EELogic step : logic) {
                    newScreenName = step.resolveNextScreen(key, screenName, word);
                    if (newScreenName != null) {
                        break;
                    }
                }
            }

            if (newScreenName != null) {
                // A name starting with '*' selects the remembered screen; if none is remembered
                // yet, the name itself is looked up.
                if (newScreenName.charAt(0) == '*') {
                    // Return to previous screen
                    newScreen = lastScreen;
                }

                if (newScreen == null) {
                    newScreen = master.getScreen(newScreenName);
                }
            }

        }

        if (newScreen != null) {
            // Only a successful change updates the remembered screen.
            lastScreen = screen;
        }

        if (master.delay == 0) {
            // With no delay the session is told at once, and gets null when no screen was found.
            hses.onScreenChange(newScreen);
        }
        else {
            this.pendingScreen = newScreen;
            hses.onScreenLock();
            // The thread sleeps delay tenths of a second (15 gives 1500 ms) and then delivers
            // pendingScreen as it reads it on waking, so a later call made before then changes
            // what it delivers.
            VirtualThreads.getVirtualThreads().startThread(() -> {
                try {
                    Thread.sleep(master.delay * 100);
                } catch (InterruptedException e) {
                    // Ignore
                }

                hses.onScreenChange(pendingScreen);
            }, "EE_Delay");
        }
    }

}
