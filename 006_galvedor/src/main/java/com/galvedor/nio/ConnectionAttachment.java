package com.galvedor.nio;

/**
 * An object a connection carries for its owner.
 */
public interface ConnectionAttachment
{
	/**
	 * The connection only holds the object; its type is up to the owner.
	 */
	Object getAttachment();

	void setAttachment(Object attachment);
}
