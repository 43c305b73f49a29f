/*
 * Declares a decoder contract whose single end step may throw PlatformException.
 */
package com.lansalix.xapi.tx;

/**
 * Protocol decoder.
 */

public interface ProtocolDecoder
{

	public void end() throws PlatformException;

}
