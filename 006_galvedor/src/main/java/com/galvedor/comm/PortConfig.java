/*
 * Holds one listening port's settings in final fields together with the controller that runs it.
 * restartConnector delegates to that controller, while isSamePortConfig compares settings only.
 */
package com.galvedor.comm;

import java.util.Objects;

/**
 * Holds Configuration and controller of ports
 *
 */
public class PortConfig {
    public final int port;
    public final boolean isHTTPS;
    public final boolean isFrontEndSecured;
    public final String bind;
    public final IPortController controller; // the underlying implementation

    public PortConfig(final int port, final boolean isHTTPS, final boolean isFrontEndSecured, final String bind,
        final IPortController controller) {

        this.port = port;
        this.isHTTPS = isHTTPS;
        this.isFrontEndSecured = isFrontEndSecured;
        this.bind = bind;
        this.controller = controller;
    }/*- PortConfig --*/

    public void restartConnector() {
        controller.restart();
    }/*-- restartConnector --*/

    /**
     * The controller is ignored, so two configurations with equal bind address (null-safe), port
     * and both flags match even with different controllers.
     */
    public boolean isSamePortConfig(final PortConfig trgPort) {
        return Objects.equals(bind, trgPort.bind) && (this.port == trgPort.port)
            && (this.isHTTPS == trgPort.isHTTPS) && (this.isFrontEndSecured == trgPort.isFrontEndSecured);
    }/*-- isSamePortConfig --*/

}
