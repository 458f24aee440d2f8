package com.zenvobex.game;

import java.io.File;
import java.net.ServerSocket;

/** Runs stubs/RoomServer.java, the stand-in for the game's server, on a free local port. */
final class StandIn {
    static Process proc;
    static String url;

    static void start() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        proc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/RoomServer.java", String.valueOf(port))
                .directory(new File(System.getProperty("user.dir")))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        url = "http://127.0.0.1:" + port;
        // Compiling the source file takes a second or two; wait until /health answers.
        if (!new Api(url, "test").warm(30000, null).ok()) throw new IllegalStateException("no stand-in");
    }

    static void stop() throws Exception {
        proc.destroy();
        proc.waitFor();
    }
}
