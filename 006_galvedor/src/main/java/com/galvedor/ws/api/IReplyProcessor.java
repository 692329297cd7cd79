package com.galvedor.ws.api;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.PropException;
import com.galvedor.ws.engine.IReplyContent;
import com.galvedor.ws.prop.OutputProps;

/**
 * Interface that must be implemented by classes that process Web Service
 * replies.
 *
 */
public interface IReplyProcessor
{
   /**
    * Returns the match string for the specified reply content.
    * @param content the reply content
    * @return the match string
    */
   public String getReplyMatch(IReplyContent content);
   
   /**
    * @return the exception message to be thrown with the cause if processing
    * the reply fails.
    */
   public String getFailureMessage();

   /**
    * Processes the reply of a completed Web Service call.
    * 
    * @param appSessionGyro the instance of the interface that controls the application session
    * @param output the output properties
    * @param content web service reply content
    * @throws PropException if any {@link PropException} occurs while processing reply
    */
   public void processReply(IAppSessionGyro appSessionGyro, OutputProps output, IReplyContent content) throws PropException;
}
