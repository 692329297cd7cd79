package com.galvedor.server.prop;

import com.galvedor.prop.PropCnr;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;

import java.util.List;

/**
 * Setup of a plug-in for the applications of a server configuration environment ({@link ServerConfigEnvProps}), e.g. the
 * database connection profiles or the terminal sessions. It is told when the applications of its environment are loaded and
 * unloaded and when their sessions start and stop.
 */
public interface IServerApplicationSetup {

    /**
     * @return The ID of the plug-in that the setup is for.
     */
    String getID ();

    String getDescription ();

    /**
     * @return The property containers of the setup in the given owner.
     */
    List<IServerApplicationSetupPropCnr> getSetupPropertyContainers (PropCnr owner);

    /**
     * @return The default name of the setup in the given owner.
     */
    String getDefaultName (PropCnr owner);

    /**
     * May throw ServerApplicationSetupException when the setup cannot handle the loaded
     * application.
     */
    void onApplicationLoad (AppFactory appFactory) throws ServerApplicationSetupException;

    void onApplicationUnload (AppFactory appFactory);

    void onApplicationSessionStarted (AppSessionGyro appSession);

    void onApplicationSessionStopped (AppSessionGyro appSession);

    /**
     * Called for an end point of an application session.
     */
    void onAppSessionEndPoint (EndPointPropCnr endPoint, AppSessionGyro appSession);

}
