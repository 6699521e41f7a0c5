package org.braledex.openicf.common.protobuf;

/**
 * Utility to get the message version
 */
public class MessageVersion
{
	/**
	 * Compile-time constant: other classes inline it, so changing it requires recompiling them.
	 */
	public static final String MESSAGE_VERSION = "1.0";

	/**
	 * Private, so only this class can create instances.
	 */
	private MessageVersion() {}

	public String getMessageVersion() { return MESSAGE_VERSION; } 
}
