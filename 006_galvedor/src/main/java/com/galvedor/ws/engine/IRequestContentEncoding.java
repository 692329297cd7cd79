package com.galvedor.ws.engine;

/**
 * Factory of request content instances.
 */
public interface IRequestContentEncoding
{
   /**
    * Creates an instance that implements the IRequestContent interface.
    * @return a new instance that implements the IRequestContent interface
    */
   public IRequestContent createRequestContent();
}
