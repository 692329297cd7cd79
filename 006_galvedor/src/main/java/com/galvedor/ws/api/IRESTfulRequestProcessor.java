package com.galvedor.ws.api;

import com.galvedor.prop.PropException;
import com.galvedor.ws.engine.RESTfulRequest;

import java.io.IOException;

/**
 * Interface that must be implemented by classes that process Web Service
 * input. 
 *
 */
public interface IRESTfulRequestProcessor
{
   /**
    * Handles event, before the request body (i.e. input) is processed,
    * for the specified Web Service input.
    * @param request the request before it is converted into a Reply
    * @throws java.io.IOException if any {@link IOException} occurs while processing request
    * @throws PropException if any {@link com.galvedor.prop.PropException} occurs while processing request
    */
   public void onWebServiceRequest(RESTfulRequest request) throws IOException, PropException;

   /**
    * Handles event, after the request body (i.e. input) is processed,
    * for the specified Web Service input.
    * @param request the request before it is converted into a Reply
    * @throws java.io.IOException if any {@link IOException} occurs while processing request
    * @throws PropException if any {@link com.galvedor.prop.PropException} occurs while processing request
    */
   default public void onPostWebServiceRequest(RESTfulRequest request) throws IOException, PropException
   {
   }
}
