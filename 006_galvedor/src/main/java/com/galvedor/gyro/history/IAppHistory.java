package com.galvedor.gyro.history;

/**
 * The history of an application session, oldest entry first.
 */
public interface IAppHistory {
}
