package com.galvedor.server.api;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Single-method contract, so a lambda or method reference can serve as the printer.
 */
@FunctionalInterface
public interface IWebServerRequestPrinter
{
   /***
    * @param req HTTP servlet request
    * @param resp HTTP servlet response
    */
   public void print(PrintWriter out, String contentType, String cacheControl,
         HttpServletRequest req, HttpServletResponse resp) throws IOException;
}
