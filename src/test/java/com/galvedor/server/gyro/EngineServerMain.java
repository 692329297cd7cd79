package com.galvedor.server.gyro;

import java.nio.file.Paths;

/** {@link EngineServer} in a JVM of its own for the clients of other tests: prints "PORT n" and stops when its input closes. */
public final class EngineServerMain {
    public static void main(String[] args) throws Throwable {
        EngineServer server = EngineServer.start(Paths.get(args[0]));
        System.out.println("PORT " + server.port);
        System.in.read();
        Runtime.getRuntime().halt(0);
    }
}
