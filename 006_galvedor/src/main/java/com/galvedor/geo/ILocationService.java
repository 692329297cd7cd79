package com.galvedor.geo;

import com.galvedor.gyro.IClientSessionGyro;

import java.util.function.BiConsumer;

/**
 * The geolocation of the client devices of a session.
 */
public interface ILocationService {

    /**
     * Requests the current location of the devices; the receiver is told each answer.
     */
    public void requestLocation(BiConsumer<IClientSessionGyro, DeviceLocation> receiver);

    /**
     * Adds a listener told the locations the devices send while background location runs.
     */
    public boolean addLocationChangeListener(BiConsumer<IClientSessionGyro, DeviceLocation> listener);

    public void configureBackgroundLocation(BackgroundLocationConfiguration configuration);

    /**
     * Starts the locations reported to listeners added with addLocationChangeListener.
     */
    public void startBackgroundLocation();

    /**
     * Stops those reports; the listeners stay added.
     */
    public void stopBackgroundLocation();
}
