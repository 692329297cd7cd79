package com.galvedor.web;

import com.galvedor.comm.PortConfig;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * 
 * All custom servlet
 * implementations must implement this interface. A new servlet is passed the
 * new HTTP request and response objects to handle.
 * 
 *
 */
public interface ICommonServletInterface {
	
	/**
	 * Handles the HTTP request instance.
	 * @param req request instance
	 * @param resp response instance to return
	 * @return true to indicate the request was processed, false to indicate that the caller
	 * should handle it, typically because this implementation could not handle it.
	 * @throws ServletException
	 * @throws IOException
	 */
	public boolean handle(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

	/**
	 * Handles the HTTP request for the target URI received on the port configuration cfg.
	 */
	public default boolean handle(String target, PortConfig cfg, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The default ignores target and cfg. Override this method when the port configuration or
		// target URI matters.
		return handle(req, resp);
	}
}
