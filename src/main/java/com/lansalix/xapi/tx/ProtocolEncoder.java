/*
 * Declares an encoder contract whose single end step may throw PlatformException.
 */
package com.lansalix.xapi.tx;

/**
 * Protocol encoder.
 */

public interface ProtocolEncoder
{
	
	public void end() throws PlatformException;

}
