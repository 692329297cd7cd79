/*
 * Two sessions of the carpooling sample project are driven, each in a child JVM that
 * SampleAppSession.run starts through this class's main with a temp directory and a step name.
 * main builds an English SampleAppSession on the project, runs home or ride, stops the session and
 * halts with 0 only if nothing threw. A failure's stack trace goes to stdout. home follows a link
 * to the Home VirtualSpace and checks the client events that three button actions produce. ride
 * types into text components and waits for the server-side fields and for the enabled state of the
 * VS actions.
 */
package com.galvedor.server.gyro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galvedor.Loggers;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CarPooling (jobs 55, 56): NonUIClient sessions of the module project 007_vs/project.
 */
class CarPoolingSessionTest {

    @Test
    void theHomeOpensTheStoreLinks(@TempDir Path dir) throws Exception {
        SampleAppSession.run(CarPoolingSessionTest.class, dir.toString(), "home");
    }

    @Test
    void aClientFindsAndOffersARide(@TempDir Path dir) throws Exception {
        SampleAppSession.run(CarPoolingSessionTest.class, dir.toString(), "ride");
    }

    public static void main(String[] args) {
        int exitCode = 1;
        try {
            Loggers.setRedirector(null);
            SampleAppSession session = new SampleAppSession(Paths.get(args[0]), "carpooling", "007_vs/project", "en");
            // Any step other than "home" runs ride.
            if (args[1].equals("home"))
                home(session);
            else
                ride(session);
            session.stop();
            exitCode = 0;
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        // Runtime.halt does not flush System.out, so the flush must come first or the last output
        // could be lost.
        System.out.flush();
        // halt ends the JVM at once, whatever server threads are still running, and skips shutdown
        // hooks.
        Runtime.getRuntime().halt(exitCode);
    }

    /** From the start panel (Find a ride) to the home: the store links open the store pages in a new window; the about button shows a message box. */
    private static void home(SampleAppSession session) throws Exception {
        session.link("homeLink", "CarPooling:/vs/Home");
        session.event(session.waitFor("playStoreLink"), UIComp.REMOTE_ACTION_EVENT, null);
        session.event(session.waitFor("appleStoreLink"), UIComp.REMOTE_ACTION_EVENT, null);
        session.event(session.waitFor("aboutButton"), UIComp.REMOTE_ACTION_EVENT, null);
        // The two store links must yield two events with id 6 (open window) and the about button
        // one with id 4 (message box). They are read in the order the actions were sent.
        SampleAppSession.waitFor(() -> session.clientEvents(4, 6).size() == 3, "the windows and the message box");
        List<RemoteEvent> events = session.clientEvents(4, 6);
        RemoteEvent play = events.get(0), apple = events.get(1), box = events.get(2);
        assertEquals(6, play.getLocalID(), "open window");
        assertEquals("https://play.google.com/store/search?q=example%20developer&c=apps", play.getParameters().getString("url"));
        assertEquals("", play.getParameters().getString("name"));
        assertEquals("https://itunes.apple.com/us/developer/example-developer/id0000000000?mt=8", apple.getParameters().getString("url"));
        assertEquals(4, box.getLocalID(), "message box");
        assertEquals("message", box.getParameters().getString("message"));
    }

    /**
     * Find a ride: swap is enabled once departure and arrival are set and exchanges them, next once the date is set
     * too; both are disabled again once the arrival is emptied. Offer a ride: next is enabled once departure and arrival are set.
     */
    private static void ride(SampleAppSession session) throws Exception {
        UIComp departure = session.waitFor("departureText"), arrival = session.waitFor("arrivalText");
        // The VS actions come from the application session, so isEnabled reports the server's
        // state, not the client's.
        AppSessionGyro app = session.appSession();
        VSAction swap = (VSAction)app.getRuntimePropFromReference("CarPooling:/vs/FindARide/FindARide/swap");
        VSAction next = (VSAction)app.getRuntimePropFromReference("CarPooling:/vs/FindARide/foundARide");
        departure.setText("Lyon");
        // Swap is clicked with only a departure set; the assertion below shows the departure still
        // holds "Lyon", so nothing was swapped.
        session.event(session.waitFor("swapButton"), UIComp.REMOTE_ACTION_EVENT, null);
        session.waitFor("dateText").setText("2026-12-24");
        // The departure and enabled-state checks only run once the date has reached the server
        // field.
        SampleAppSession.waitFor(() -> "2026-12-24".equals(field(app, "FindARide/FindARide/date")), "the date");
        assertEquals("Lyon", field(app, "FindARide/FindARide/departure"), "no swap without an arrival");
        assertFalse(swap.isEnabled() || next.isEnabled());

        arrival.setText("Paris");
        SampleAppSession.waitFor(() -> swap.isEnabled() && next.isEnabled(), "swap and next enabled");
        session.event(session.find("swapButton"), UIComp.REMOTE_ACTION_EVENT, null);
        // The swap is checked on the client's text components, so the exchanged values must have
        // travelled back to the client.
        SampleAppSession.waitFor(() -> "Lyon".equals(arrival.getText()) && "Paris".equals(departure.getText()), "the client shows the swap");
        arrival.setText("");
        SampleAppSession.waitFor(() -> !swap.isEnabled() && !next.isEnabled(), "swap and next disabled once the arrival is emptied");

        VSAction offer = (VSAction)app.getRuntimePropFromReference("CarPooling:/vs/OfferARide/offerARide2");
        session.link("offerLink", "CarPooling:/vs/OfferARide");
        // The arrival alone is typed and awaited first, so the check that follows sees offer
        // disabled with only one of the two fields set.
        session.waitFor("offerArrivalText").setText("Nice");
        SampleAppSession.waitFor(() -> "Nice".equals(field(app, "OfferARide/OfferARide/arrival")), "the arrival");
        assertFalse(offer.isEnabled());
        session.waitFor("offerDepartureText").setText("Lyon");
        SampleAppSession.waitFor(offer::isEnabled, "offer enabled");
    }

    private static String field(AppSessionGyro app, String path) {
        // The path is relative to "CarPooling:/vs/"; a reference to anything other than a VSField
        // fails on the cast.
        return ((VSField)app.getRuntimePropFromReference("CarPooling:/vs/" + path)).get_String();
    }
}
