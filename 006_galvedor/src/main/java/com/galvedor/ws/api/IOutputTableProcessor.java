package com.galvedor.ws.api;

/**
 * Optional interface for the processor class of output tables.
 */
public interface IOutputTableProcessor
{
}
