package com.galvedor.ws.engine;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.PropException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

/**
 * Executes a Web Service call and returns its reply content.
 */
public interface IExecuteWebService
{
   /**
    * The blocking flag has the same meaning as in IRequestContent: true when the connection is to
    * be opened.
    */
   IReplyContent doExecute(IAppSessionGyro gyro, boolean blocking) throws
      PropException, IOException, UnsupportedEncodingException,
      URISyntaxException;
}
