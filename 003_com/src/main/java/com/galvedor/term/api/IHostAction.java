package com.galvedor.term.api;

/**
 * Marker interface for classes that handle host actions.
 */
public interface IHostAction {
}
