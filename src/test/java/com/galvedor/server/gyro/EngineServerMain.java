package com.galvedor.server.gyro;

import com.galvedor.server.user.UserSessions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;

/**
 * {@link EngineServer} in a JVM of its own for the clients of other tests: prints "PORT n", for each line of its input
 * "SESSIONS" and the IDs of the app sessions that the server counts, and stops when its input closes.
 */
public final class EngineServerMain {
    public static void main(String[] args) throws Throwable {
        EngineServer server = EngineServer.start(Paths.get(args[0]));
        // The client reads the server's port from this line.
        System.out.println("PORT " + server.port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Each line of input gets one SESSIONS line, and the loop ends only when the input closes.
        while (in.readLine() != null) {
            StringBuilder line = new StringBuilder("SESSIONS");
            for (UserSessions sessions : server.getActiveUserSessions().getUserSessions())
                line.append(' ').append(String.join(" ", sessions.getSessionIDs()));
            System.out.println(line);
        }
        // halt ends the JVM at once, without shutdown hooks or waiting for other threads, so the
        // server is never stopped here.
        Runtime.getRuntime().halt(0);
    }
}
