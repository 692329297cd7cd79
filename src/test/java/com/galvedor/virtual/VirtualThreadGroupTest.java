package com.galvedor.virtual;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.galvedor.SessionInfo;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;

import org.junit.jupiter.api.Test;

/** The threads of a session's group, as the web server's request executor gets them from it. */
class VirtualThreadGroupTest {

    @Test
    void executorTasksRunWithTheGroupsSession() throws Exception {
        SessionInfo session = new SessionInfo(new InetSocketAddress("localhost", 80));
        VirtualThreadGroup group = new VirtualThreadGroup(ThreadGroupType.CLIENT_SESSION, "session", session);
        try (ExecutorService executor = group.newExecutorService()) {
            assertSame(session, executor.submit(() -> VirtualThreadGroup.getCurrentThreadData().getSessionInfo()).get());
        }
    }
}
