/*
 * Reads and checks a two-byte signature from the wrapped stream during construction, then inflates
 * everything after it as zlib data through InflaterInputStream. Construction throws IOException
 * when the stream ends early or the signature differs from 0xFFAD.
 */
package com.lansalix.xapi.tx.impl;

import com.lansalix.xapi.tx.PlatformException;
import com.lansalix.xapi.tx.ProtocolDecoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Input stream that inflates zlib compressed data preceded by a two byte signature.
 */

public class PlatformZlibByteDecoder extends InflaterInputStream implements ProtocolDecoder {

	private Log log = LogFactory.getLog(PlatformZlibByteDecoder.class);
	
	private static final int ZLIB_SIGNATURE = 0xFFAD;

	private Inflater inflater;

	public PlatformZlibByteDecoder(InputStream in) throws IOException {
        this(in, createInflater());
    }
    
	/**
	 * The Inflater is kept because InflaterInputStream.close ends only an inflater it created
	 * itself, so end() must release this one.
	 */
	private PlatformZlibByteDecoder(InputStream in, Inflater inflater) throws IOException {
		super(in, inflater);
		this.inflater = inflater;
		readSignature();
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
		inflater.end();
	}

	private void readSignature() throws IOException {
		// Reads from the raw wrapped stream, so the signature bytes bypass the inflater.
		int signature = readShort(in);
		if (!isValidSignature(signature)) {
			String hex = "0x" + Integer.toHexString(signature);
			throw new IOException("Invalid ZLIB data format: signature=" + hex);
		}
	}

	private boolean isValidSignature(int signature) {
		return (signature == ZLIB_SIGNATURE);
	}

	private int readShort(InputStream in) throws IOException {
		int h = in.read();
		int l = in.read();
		// Either read returning -1 makes the OR negative; bytes 0xFF then 0xAD give (255 << 8) +
		// 173 = 0xFFAD.
		if ((h | l) < 0) {
            throw new EOFException("Reading short failed");
        }
		return ((h << 8) + (l << 0));
	}

	private static Inflater createInflater() {
		return new Inflater();
	}
}
