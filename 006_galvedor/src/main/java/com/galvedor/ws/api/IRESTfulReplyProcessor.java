package com.galvedor.ws.api;

import com.galvedor.prop.PropException;
import com.galvedor.ws.engine.RESTfulReply;

import java.io.IOException;

/**
 * Interface that must be implemented by classes that process Web Service
 * replies.
 */
public interface IRESTfulReplyProcessor
{
   /**
    * Handles a Web Service request processing event for the specified
    * reply.
    * @param reply the reply
    * @throws IOException if any {@link IOException} occurs while processing request
    * @throws PropException if any {@link com.galvedor.prop.PropException} occurs while processing request
    */
   public void onWebServiceRequest(RESTfulReply reply) throws IOException, PropException;
}
