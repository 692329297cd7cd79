/*
 * Lists the HTTP methods a request may use, each with a display label.
 */
package com.galvedor.ws.prop;

public enum Method {

	GET("Get"),
	POST("Post"),
	PUT("Put"),
	;
	
	public final String description;

	private Method(String description) {
		this.description = description;
		}

}
