package com.galvedor.gyro;

/**
 * A component that can hold the focus of a focus engine.
 */
public interface IFocusComp {
}
