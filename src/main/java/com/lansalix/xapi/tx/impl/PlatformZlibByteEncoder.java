/*
 * Writes a two-byte signature straight to the target stream during construction, then compresses
 * everything written afterwards as zlib data with a Deflater set to BEST_SPEED. end() completes
 * the compressed output before releasing the Deflater.
 */
package com.lansalix.xapi.tx.impl;

import com.lansalix.xapi.tx.PlatformException;
import com.lansalix.xapi.tx.ProtocolEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Output stream that writes a two byte signature followed by zlib compressed data.
 */

public class PlatformZlibByteEncoder extends DeflaterOutputStream implements ProtocolEncoder {

	private Log log = LogFactory.getLog(PlatformZlibByteEncoder.class);
	
	private static final int ZLIB_SIGNATURE = 0xFFAD;

	private Deflater deflater;

	public PlatformZlibByteEncoder(OutputStream out) throws IOException {
        this(out, createDeflater());
    }
	
	/**
	 * The Deflater is kept because DeflaterOutputStream.close ends only a deflater it created
	 * itself, so end() must release this one.
	 */
	private PlatformZlibByteEncoder(OutputStream out, Deflater deflater) throws IOException {
		super(out, deflater);
		this.deflater = deflater;
		// Written to the raw stream before any compressed bytes, so it precedes the zlib data.
		writeSignature(out);
	}

	@Override
	public void close() throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Closing: " + this);
		}
		super.close();
	}

	@Override
	public void end() throws PlatformException {
		if (log.isDebugEnabled()) {
			log.debug("Ending: " + this);
		}
		try {
			// Writes the remaining compressed data before the deflater is released below.
			finish();
		} catch (IOException ex) {
			if (log.isErrorEnabled()) {
				log.error("Finishing PlatformZlibByteEncoder failed", ex);
			}
			throw new PlatformException("Finishing PlatformZlibByteEncoder failed", ex);
		}
		deflater.end();
	}

	private void writeSignature(OutputStream out) throws IOException {
		writeShort(out, ZLIB_SIGNATURE);
	}

	private void writeShort(OutputStream out, int value) throws IOException {
		// High byte first: 0xFFAD is written as 0xFF then 0xAD.
		out.write(0xff & (value >>> 8));
		out.write(0xff & (value >>> 0));
	}
	
	private static Deflater createDeflater() {
	    return new Deflater(Deflater.BEST_SPEED);
	}
}
