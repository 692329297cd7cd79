/*
 * Runs a command-line load generator that keeps a fluctuating number of simulated users connected
 * to one server application. main parses "-name value" pairs into the static settings and checks
 * them against each other. On any error it prints the usage text and exits with code 9. Otherwise
 * simulateUsers loops forever, drawing a new target user count from time to time and starting at
 * most one virtual-thread user per pass while fewer are active. Each simulateUser thread opens a
 * client session, pings at random intervals, disconnects and reconnects on a random schedule, and
 * leaves when its session time ends or users exceed the target; all threads share the atomic
 * counters and the volatile target.
 */
package com.galvedor.stress;

import com.galvedor.SystemConfig;
import com.galvedor.prop.PropFactory;
import com.galvedor.test.client.ClientManager;
import com.galvedor.test.client.DestinationServer;
import com.galvedor.test.client.NonUIClient;
import com.galvedor.test.client.SessionMode;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class Main {

    /**
     * Required settings: main reports an error when either of these is still null after parsing.
     */
    static URL serverUrl;
    static String appID;
    /**
     * Defaults match the usage text, and each can be overridden by the option of the same name
     * within the range its Option constant declares. The two intervals are in milliseconds, the
     * waits, connection and hold times in seconds, and the session times in minutes.
     */
    static int userCountMin = 100;
    static int userCountMax = 1000;
    static int userCountAverage = 700;
    static long newSessionInterval = 160;
    static long changeUserCountInterval = 789;
    static int userMinWait = 5;
    static int userMaxWait = 60;
    static int minConnectionTimeSeconds = 20;
    /**
     * A maximum of zero here, as for maxSessionTimeMinutes, switches the limit off rather than
     * meaning zero seconds.
     */
    static int maxConnectionTimeSeconds = 300;
    static int minSessionHoldSeconds = 0;
    static int maxSessionHoldSeconds = 60;
    static int minSessionTimeMinutes = 20;
    static int maxSessionTimeMinutes = 60;

    /**
     * Options come in pairs: a token starting with '-' or '/' followed by its value. Every problem
     * is added to one error text instead of stopping at the first, so a single run reports every
     * mistake.
     */
    public static void main(String[] args) {
        String error = "";
        // The index is advanced inside the body because an option consumes two tokens. A stray
        // token without a prefix consumes only itself, so the next token is tried as an option.
        for (int i = 0; i < args.length; ) {
            var option = args[i++];
            if (!option.startsWith("-") && !option.startsWith("/")) {
                error += "\n  * Unknown option \"" + option + "\"";
            } else {
                // A trailing option with no value ends parsing, since nothing is left to read.
                if (i >= args.length) {
                    error += "\n  * Option \"" + option + "\" has no value specified";
                    break;
                }
                String optionValue = args[i++];
                // The prefix character is dropped and the name is matched ignoring case, so
                // "/USERCOUNTMIN 50" sets userCountMin.
                var optionEnumeration = Option.fromName(option.substring(1));
                if (optionEnumeration != null) {
                    try {
                        // Each case calls the parser for its field's type; a later repeat of the
                        // same option overwrites the earlier value.
                        switch (optionEnumeration) {
                            case server:
                                serverUrl = optionEnumeration.parseUrl(optionValue);
                                break;
                            case appID:
                                appID = optionEnumeration.parseString(optionValue);
                                break;
                            case userCountMin:
                                userCountMin = optionEnumeration.parseIntInRange(optionValue);
                                break;
                            case userCountMax:
                                userCountMax = optionEnumeration.parseIntInRange(optionValue);
                                break;
                            case userCountAverage:
                                userCountAverage = optionEnumeration.parseIntInRange(optionValue);
                                break;
                            case newSessionInterval:
                                newSessionInterval = optionEnumeration.parseLongInRange(optionValue);
                                break;
                            case changeUserCountInterval:
                                changeUserCountInterval = optionEnumeration.parseLongInRange(optionValue);
                                break;
                            case userMinWait:
                                userMinWait = optionEnumeration.parseIntInRange(optionValue);
                                break;
                            case userMaxWait:
                                userMaxWait = optionEnumeration.parseIntInRange(optionValue);
                                break;
                            case minConnectionTimeSeconds:
                                minConnectionTimeSeconds = optionEnumeration.parseIntInRange(optionValue);
                                break;
                            case maxConnectionTimeSeconds:
                                maxConnectionTimeSeconds = optionEnumeration.parseIntInRange(optionValue);
                                break;
                            case minSessionHoldSeconds:
                                minSessionHoldSeconds = optionEnumeration.parseIntInRange(optionValue);
                                break;
                            case maxSessionHoldSeconds:
                                maxSessionHoldSeconds = optionEnumeration.parseIntInRange(optionValue);
                                break;
                            case minSessionTimeMinutes:
                                minSessionTimeMinutes = optionEnumeration.parseIntInRange(optionValue);
                                break;
                            case maxSessionTimeMinutes:
                                maxSessionTimeMinutes = optionEnumeration.parseIntInRange(optionValue);
                                break;
                        }
                    } catch (Exception x) {
                        // Catches number format errors, malformed URLs and the range errors from
                        // Option. For example, "-userCountMax 20000" gives "Value is too large (1
                        // to 10000)" followed by the quoted raw value.
                        error += "\n  * Option \"" + optionEnumeration + "\" error: " + x.getMessage() + ": \"" + optionValue + "\"";
                    }
                } else {
                    error += "\n  * Unknown option \"" + option + "\"";
                }
            }
        }

        // Cross-field checks run only after every option is read, so option order on the command
        // line does not matter, and defaults take part in the comparisons.
        if (serverUrl == null) {
            error += "\n  * Missing \"-server\" option";
        }

        if (appID == null) {
            error += "\n  * Missing \"-appID\" option";
        }

        if (userCountMin > userCountMax) {
            error += "\n  * Option \"-userCountMin\" is larger than \"-userCountMax\": min = " + userCountMin + ", max = " + userCountMax;
        }

        // Example: passing only "-userCountMax 500" leaves the default average of 700 outside
        // 100..500, so it is rejected.
        if (userCountAverage < userCountMin || userCountAverage > userCountMax) {
            error += "\n  * Option \"-userCountAverage\" must be between " + userCountMin + " and " + userCountMax + ": " + userCountAverage;
        }

        if (userMinWait > userMaxWait) {
            error += "\n  * Option \"-userMinWait\" is larger than \"-userMaxWait\": min = " + userMinWait + ", max = " + userMaxWait;
        }

        // A zero maximum disables disconnection, so the minimum is not compared against it.
        if (maxConnectionTimeSeconds != 0 && minConnectionTimeSeconds > maxConnectionTimeSeconds) {
            error += "\n  * Option \"-minConnectionTimeSeconds\" is larger than \"-maxConnectionTimeSeconds\": min = " + minConnectionTimeSeconds + ", max = " + maxConnectionTimeSeconds;
        }

        if (minSessionHoldSeconds > maxSessionHoldSeconds) {
            error += "\n  * Option \"-minSessionHoldSeconds\" is larger than \"-maxSessionHoldSeconds\": min = " + minSessionHoldSeconds + ", max = " + maxSessionHoldSeconds;
        }

        // Likewise a zero maximum session time means no end, so no min/max ordering is required.
        if (maxSessionTimeMinutes != 0 && minSessionTimeMinutes > maxSessionTimeMinutes) {
            error += "\n  * Option \"-minSessionTimeMinutes\" is larger than \"-maxSessionTimeMinutes\": min = " + minSessionTimeMinutes + ", max = " + maxSessionTimeMinutes;
        }

        // Exit code 9 covers both argument errors and a failure while simulating.
        if (!error.isEmpty()) {
            printUsage("\nERRORS:\n-------\n" + error + "\n\n");
            System.exit(9);
        }

        try {
            // simulateUsers loops without returning; only an exception or process termination ends
            // it.
            simulateUsers();
        } catch (Exception e) {
            System.err.println("Stress client failed: " + e);
            System.exit(9);
        }
    }

    /**
     * These are shared by the main loop and all user threads. activeUsers is raised by the main
     * loop before a user thread starts and lowered when that thread ends. The other three only
     * grow and feed the status line.
     */
    private static final AtomicInteger activeUsers = new AtomicInteger();
    private static final AtomicInteger openedSessions = new AtomicInteger();
    private static final AtomicInteger failedSessions = new AtomicInteger();
    private static final AtomicInteger pongs = new AtomicInteger();
    /**
     * Written only by the main loop and read by every user thread; volatile makes each thread see
     * the latest target.
     */
    private static volatile int targetUserCount;

    /**
     * Simulates the users until the process is stopped: a new user starts every "newSessionInterval" while there are fewer
     * than the target count, which changes every "changeUserCountInterval" between the minimum and maximum around the average.
     */
    private static void simulateUsers() throws Exception {
        // Only an "https" scheme, in any letter case, makes the connection secure; host and port
        // are taken from the URL.
        boolean secure = serverUrl.getProtocol().equalsIgnoreCase("https");
        DestinationServer destination = new DestinationServer(serverUrl.getHost(), serverUrl.getPort(), secure);
        // The prop definitions are loaded before the ClientManager is built from the factory, and
        // that one manager is shared by every simulated user.
        PropFactory propFactory = new PropFactory(0);
        propFactory.loadPropDefinitions();
        ClientManager manager = new ClientManager(propFactory, appID, null, "stress", "", false);
        Random random = new Random();
        // Until the first change interval has passed, the target is the minimum, so users first
        // ramp up to userCountMin.
        targetUserCount = userCountMin;
        System.out.println(buildBanner() + "\nServer " + destination + ", application \"" + appID + "\"");
        // Change times advance in fixed steps from this start time, so a late pass does not push
        // later changes back.
        long nextChange = System.currentTimeMillis() + changeUserCountInterval;
        for (int userNumber = 1; ; ) {
            // Sleeping first limits starts to one user per pass: with the default 160 ms, at most
            // 6.25 new users per second.
            Thread.sleep(newSessionInterval);
            if (System.currentTimeMillis() >= nextChange) {
                nextChange += changeUserCountInterval;
                // The spread is a quarter of the range, and at least 1. With defaults, (1000 -
                // 100) / 4 = 225, so a Gaussian draw of 1.5 gives 700 + 337.5. That rounds to 1038
                // and is clamped to 1000.
                int spread = Math.max(1, (userCountMax - userCountMin) / 4);
                targetUserCount = Math.clamp(Math.round(userCountAverage + random.nextGaussian() * spread), userCountMin, userCountMax);
                System.out.println("Users: target " + targetUserCount + ", active " + activeUsers + ", sessions opened " + openedSessions
                        + ", failed " + failedSessions + ", ping-pongs " + pongs);
            }
            // activeUsers is raised here, before the thread starts, so the next pass already
            // counts this user and does not start more than the target.
            if (activeUsers.get() < targetUserCount) {
                activeUsers.incrementAndGet();
                // The number is copied into a local because the lambda can only capture an
                // effectively final variable, and userNumber changes with each start.
                int user = userNumber++;
                // All users share one Random; the thread name matches the client name given to
                // this user.
                Thread.ofVirtual().name("User-" + user).start(() -> simulateUser(manager, destination, user, random));
            }
        }
    }

    /**
     * Returns a uniform value in min..max inclusive; for example, min 5 and max 60 draws 5 +
     * nextInt(56). When max is below min, the bound becomes 1 and min is returned.
     */
    private static int between(Random random, int min, int max) {
        return min + random.nextInt(Math.max(max, min) - min + 1);
    }

    /**
     * One user: a session of the session time, whose connection is closed after the connection time ("0" for none) and opened
     * again after the hold time. While connected the user acts (a ping to the server) after a wait between the minimum and
     * maximum. The user leaves early when there are more users than the target count.
     */
    private static void simulateUser(ClientManager manager, DestinationServer destination, int user, Random random) {
        // The session end is fixed at the start. A zero maximum means no end; otherwise it is a
        // whole number of minutes, e.g. a draw of 35 adds 2,100,000 ms.
        long end = maxSessionTimeMinutes == 0 ? Long.MAX_VALUE
                : System.currentTimeMillis() + 60_000L * between(random, minSessionTimeMinutes, maxSessionTimeMinutes);
        try {
            // A one-element array lets the anonymous client subclass set a flag that the enclosing
            // method reads afterwards.
            boolean[] opened = { false };
            NonUIClient client = new NonUIClient(manager, "User-" + user, destination) {
                @Override
                protected void onSessionModeChanged(SessionMode mode) {
                    // Only the first OPEN counts, so reconnects of the same user do not raise
                    // openedSessions.
                    if (mode == SessionMode.OPEN && !opened[0]) {
                        opened[0] = true;
                        openedSessions.incrementAndGet();
                    }
                }

                @Override
                protected void onPong(long serverTime, long duration) {
                    pongs.incrementAndGet();
                }
            };
            // The client is registered with the shared manager before it connects.
            manager.addClient(client);
            client.connect();
            // Each pass is one connection period: activity while connected, then either leaving,
            // or a disconnect, hold and reconnect.
            while (true) {
                // A drawn connection time of zero keeps the connection until the session end. Zero
                // comes from a zero maximum, or from a random zero when the minimum is zero.
                int connectionTime = maxConnectionTimeSeconds == 0 ? 0 : between(random, minConnectionTimeSeconds, maxConnectionTimeSeconds);
                // The connection never outlives the session: with 300 s of session left, a 500 s
                // draw ends at the session end.
                long connectionEnd = connectionTime == 0 ? end : Math.min(end, System.currentTimeMillis() + 1000L * connectionTime);
                // The loop also stops once active users exceed the target, so lowering the target
                // makes users leave at their next check. Several users can see the excess at once,
                // so the count may fall below the target; the main loop then refills it.
                while (!client.isDisposed() && System.currentTimeMillis() < connectionEnd && activeUsers.get() <= targetUserCount) {
                    // The wait is cut to the time left in the connection. Math.max keeps it
                    // non-negative, because Thread.sleep rejects negative values.
                    Thread.sleep(Math.max(0, Math.min(1000L * between(random, userMinWait, userMaxWait), connectionEnd - System.currentTimeMillis())));
                    // A ping is sent only while the session is open; a wake-up in any other mode
                    // does nothing.
                    if (client.getSessionMode() == SessionMode.OPEN)
                        client.requestPingPong();
                }
                // A session counts as refused if the client was disposed or never reached OPEN.
                boolean refused = client.isDisposed() || !opened[0];
                // Leaving disposes the client. Only refused sessions count as failed, not those
                // ending by time or by the target.
                if (refused || System.currentTimeMillis() >= end || activeUsers.get() > targetUserCount) {
                    client.dispose();
                    if (refused)
                        failedSessions.incrementAndGet();
                    break;
                }
                // Otherwise the same client is disconnected, held for a random number of seconds
                // (possibly zero), and reconnected.
                client.disconnect();
                Thread.sleep(1000L * between(random, minSessionHoldSeconds, maxSessionHoldSeconds));
                client.reconnect();
                // Polls every 10 ms until the client is in neither reconnecting mode, and only
                // then starts the next connection period.
                while (client.getSessionMode() == SessionMode.RECONNECTING || client.getSessionMode() == SessionMode.OPEN_RECONNECT)
                    Thread.sleep(10);
            }
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, counts the user as failed.
            failedSessions.incrementAndGet();
            System.err.println("User " + user + " failed: " + e);
        } finally {
            // Runs on every exit path, keeping activeUsers balanced with the increment made in
            // simulateUsers.
            activeUsers.decrementAndGet();
        }
    }

    private static String buildBanner() {
        var banner = new StringBuilder("\n").append("iizi Stress Client tool, Version ").append(SystemConfig.VERSION_BUILD).append('\n');
        // Underlines the title. count starts at the length minus one and is pre-decremented,
        // giving length minus two dashes: the title's length without its two newlines. For
        // example, "\nab\n" has length 4 and gets 2 dashes.
        for (int count = banner.length() - 1; --count > 0; ) {
            banner.append('-');
        }
        return
                banner.append("\n\n").append("(C) Copyright Example Company, 2023.\n").append("All rights reserved.").append('\n').toString();
    }

    /**
     * Writes the banner, the given error text and the option syntax to standard error.
     */
    private static void printUsage(String message) {
        System.err.println(buildBanner() + message + """

                SYNTAX:
                -------

                General:

                  -server                    server URL, e.g. "https://mt.example:443"
                  -appID                     application ID to use (quote the value if it contains spaces)

                User count:

                  -userCountMin              number of minimum initial users  (1 to 10_000, default 100)
                  -userCountMax              number of maximum users          (1 to 10_000, default 1000)
                  -userCountAverage          number of average users          (1 to 10_000, default 700)
                  -newSessionInterval        interval before starting a new session (20 to 10_000 ms, default 160 ms)
                  -changeUserCountInterval   interval before changing user count (100 to 60000 ms, default 789 ms)

                User activity:

                  -userMinWait               minimum time to wait to issue action (1 to 120, default 5 seconds)
                  -userMaxWait               maximum time to wait to issue action (10 to 300, default 60 seconds)

                Session duration:

                  -minConnectionTimeSeconds  minimum time before a session is disconnected to later be
                                             reconnected, zero for no disconnection (0 to 600 seconds
                                             or 10 minutes), default 20 seconds
                  -maxConnectionTimeSeconds  maximum time before a session is disconnected to later be
                                             reconnected, zero for no disconnection (0 to 600 seconds
                                             or 10 minutes), default is 300 seconds
                  -minSessionHoldSeconds     minimum hold time before reconnect (0 to 600 seconds or 10 minutes),
                                             default is zero for immediate reconnection
                  -maxSessionHoldSeconds     maximum hold time before reconnect (1 to 3600 seconds or 1 hour),
                                             default 60 seconds
                  -minSessionTimeMinutes     minimum duration of a session from start to finish (1 to 1440 minutes or 24 hours),
                                             default 20 minutes
                  -maxSessionTimeMinutes     maximum duration of a session from start to finish (1 to 1440 minutes or 24 hours),
                                             default 60 minutes or 1 hour, set to zero for no maximum
                """);
    }

    /**
     * Options are matched by constant name. Int options keep their range in minimum/maximum and
     * long options in minimumLong/maximumLong. server and appID have no range, and all four fields
     * stay zero for them.
     */
    private enum Option {
        server, appID, userCountMin(1, 10_000), userCountMax(1, 10_000), userCountAverage(1, 10_000),
        newSessionInterval(20L, 10_000L),        changeUserCountInterval(100L, 60_000L),
        userMinWait(1, 120),        userMaxWait(10, 300),
        minConnectionTimeSeconds(0, 600),   maxConnectionTimeSeconds(0, 600),
        minSessionHoldSeconds(0, 600),      maxSessionHoldSeconds(1, 3600),
        minSessionTimeMinutes(1, 24 * 60),  maxSessionTimeMinutes(0, 24 * 60);

        private long minimum;
        private long maximum;
        private long minimumLong;
        private long maximumLong;

        Option() { }

        /**
         * Chosen for int literal bounds; only parseIntInRange reads these two fields.
         */
        Option(int minimum, int maximum) {
            this.minimum = minimum;
            this.maximum = maximum;
        }

        /**
         * Chosen for long literal bounds, marked by the L suffix; only parseLongInRange reads
         * these two fields.
         */
        Option(long minimum, long maximum) {
            this.minimumLong = minimum;
            this.maximumLong = maximum;
        }

        /**
         * A value the URL constructor rejects throws MalformedURLException, which main turns into
         * an error line.
         */
        URL parseUrl(String value) throws MalformedURLException {
            return new URL(value);
        }

        String parseString(String value) {
            return value;
        }

        /**
         * Integer.parseInt throws NumberFormatException on non-numeric text. The range is
         * inclusive at both ends, and the ParseException offset is 0 because the whole value is at
         * fault.
         */
        int parseIntInRange(String value) throws ParseException {
            int result = Integer.parseInt(value);
            if (result < minimum) {
                throw new ParseException("Value is too small (" + minimum + " to " + maximum + ")", 0);
            }

            else if (result > maximum) {
                throw new ParseException("Value is too large (" + minimum + " to " + maximum + ")", 0);
            }

            return result;
        }

        /**
         * Same inclusive check over the long bounds; for example, newSessionInterval accepts 20
         * through 10000.
         */
        long parseLongInRange(String value) throws ParseException {
            long result = Long.parseLong(value);
            if (result < minimumLong) {
                throw new ParseException("Value is too small (" + minimumLong + " to " + maximumLong + ")", 0);
            }

            else if (result > maximumLong) {
                throw new ParseException("Value is too large (" + minimumLong + " to " + maximumLong + ")", 0);
            }

            return result;
        }

        /**
         * Linear, case-insensitive match against the constant names. Returns null when nothing
         * matches, which main reports as an unknown option.
         */
        static Option fromName(String name) {
            for (var o : values()) {
                if (o.name().equalsIgnoreCase(name)) {
                    return o;
                }
            }
            return null;
        }
    }
}
