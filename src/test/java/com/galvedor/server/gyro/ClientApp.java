package com.galvedor.server.gyro;

import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.prop.GProp;

import java.util.List;

/**
 * The classes of the module project in src/test/resources/client/Client, bound to its VirtualSpace and panels (its bin
 * directory gets their class files): they log the handler calls of the engine, in the log of {@link EngineApp}.
 */
public final class ClientApp {
    static final List<String> LOG = EngineApp.LOG;

    private ClientApp() {
    }

    static String name(GProp<?> prop) {
        return prop != null ? prop.getClass().getSimpleName() + ' ' + prop.getPropName() : "null";
    }

    @VS(ref = "Client:/vs/main")
    public static class MainVS {
        @OnVSAction(name = "greet")
        public void greet(VSActionEvent e) {
            LOG.add("OnVSAction greet trigger=" + name(e.getTrigger()) + " client=" + (e.getTriggerClientSessionGyro() != null));
        }

        @OnVSAction(name = "closed")
        public void closed(VSActionEvent e) {
            LOG.add("OnVSAction closed");
        }
    }
}
