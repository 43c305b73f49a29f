package com.lansalix.xapi.tx;

import com.lansalix.xapi.util.PlatformGlobals;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JavaTypePlatformResponse.
 * 
 */
public class JavaTypePlatformResponse extends PlatformTransaction {

	// Log for JavaTypePlatformResponse
	private Log log = LogFactory.getLog(JavaTypePlatformResponse.class);


	/**
	 * Property key that decides whether the output is closed when sending ends.
	 */
	private static final String IO_CLOSE_KEY = "platform.tx.PlatformResponse.ioclose";


	/**
	 * States of the sending sequence.
	 */
	private static final int INDEX_INIT = 0;
	/**
	 * The states must keep this ascending order, because the send methods test them with < and >
	 * as well as ==. For example, end() accepts any state from HEAD up to DATASET_ROW.
	 */
	private static final int INDEX_STARTED = 1;
	private static final int INDEX_HEAD = 2;
	private static final int INDEX_VARIABLE = 3;
	private static final int INDEX_DATASET = 4;
	private static final int INDEX_DATASET_HEADER = 5;
	private static final int INDEX_DATASET_ROW = 6;
	private static final int INDEX_TAIL = 7;
	private static final int INDEX_ENDED = 8;


	/**
	 * Names of the states, indexed by state.
	 */
	private static final String[] INDEX_NAMES = { "INIT", "STARTED", "HEAD", "VARIABLE", "DATASET", "DATASET_HEADER", "DATASET_ROW", "TAIL", "ENDED", "UNKNOWN" };


	/**
	 * The data converter set by the user.
	 */
	private JavaTypeDataConverter dataConverter;

	// The data converter used when none is set
	private JavaTypeDataConverter defaultDataConverter = new DefaultJavaTypeDataConverter();

	// Reusable row buffers for one to five values
	private Object[][] values = { { null }, { null, null }, { null, null, null }, { null, null, null, null }, { null,
		null, null, null, null }
	};

	// OutputStream
	private OutputStream out;

	// Writer
	private Writer writer;

	// The current state of the sending sequence
	private int index;

	// The time sending started
	private long startTime;

	// JavaTypeDataSerializer
	private JavaTypeDataSerializer serializer;

	// OutputStream
	private OutputStream[] streamEncoders;

	// OutputStream
	private OutputStream streamEncoder;

	// Writer
	private Writer[] writerEncoders;

	// Writer
	private Writer writerEncoder;


	/**
	 * Creates JavaTypePlatformResponse.
	 */
	public JavaTypePlatformResponse() {
	}


	/**
	 * Creates JavaTypePlatformResponse.
	 * 
	 * @param contentType the content type
	 */
	public JavaTypePlatformResponse(String contentType) {
		this(contentType, null);
	}


	/**
	 * Creates JavaTypePlatformResponse.
	 * 
	 * @param contentType the content type
	 * @param charset the character set
	 */
	public JavaTypePlatformResponse(String contentType, String charset) {
		super(contentType, charset);
	}


	/**
	 * Creates JavaTypePlatformResponse.
	 * 
	 * @param req the platform request
	 */
	public JavaTypePlatformResponse(PlatformRequest req) {
		// The request's content type, charset and license flag are copied. A null request fails
		// with a NullPointerException before anything else runs.
		this(req.getContentType(), req.getCharset());
		setCheckLicense(req.isCheckLicense());
	}


	/**
	 * Creates JavaTypePlatformResponse.
	 * 
	 * @param out the output stream
	 */
	public JavaTypePlatformResponse(OutputStream out) {
		this(out, (String) null);
	}


	/**
	 * Creates JavaTypePlatformResponse.
	 * 
	 * @param out the output stream
	 * @param contentType the content type
	 */
	public JavaTypePlatformResponse(OutputStream out, String contentType) {
		this(out, contentType, null);
	}


	/**
	 * Creates JavaTypePlatformResponse.
	 * 
	 * @param out the output stream
	 * @param contentType the content type
	 * @param charset the character set
	 */
	public JavaTypePlatformResponse(OutputStream out, String contentType, String charset) {
		super(contentType, charset);
		this.out = out;
	}


	/**
	 * Creates JavaTypePlatformResponse.
	 * 
	 * @param out the output stream
	 * @param req the platform request
	 */
	public JavaTypePlatformResponse(OutputStream out, PlatformRequest req) {
		this(out, req.getContentType(), req.getCharset());
		setCheckLicense(req.isCheckLicense());
	}


	/**
	 * Creates JavaTypePlatformResponse.
	 * 
	 * @param writer the writer
	 */
	public JavaTypePlatformResponse(Writer writer) {
		this(writer, (String) null);
	}


	/**
	 * Creates JavaTypePlatformResponse.
	 * 
	 * @param writer the writer
	 * @param contentType the content type
	 */
	public JavaTypePlatformResponse(Writer writer, String contentType) {
		this(writer, contentType, null);
	}


	/**
	 * Creates JavaTypePlatformResponse.
	 * 
	 * @param writer the writer
	 * @param contentType the content type
	 * @param charset the character set
	 */
	public JavaTypePlatformResponse(Writer writer, String contentType, String charset) {
		super(contentType, charset);
		this.writer = writer;
	}


	/**
	 * Creates JavaTypePlatformResponse.
	 * 
	 * @param writer the writer
	 * @param req the platform request
	 */
	public JavaTypePlatformResponse(Writer writer, PlatformRequest req) {
		this(writer, req.getContentType(), req.getCharset());
		setCheckLicense(req.isCheckLicense());
	}


	/**
	 * Returns the data converter.
	 * 
	 * @return the data converter
	 */
	public JavaTypeDataConverter getDataConverter() {
		return dataConverter;
	}


	/**
	 * Sets the data converter.
	 * 
	 * @param dataConverter the new data converter
	 */
	public void setDataConverter(JavaTypeDataConverter dataConverter) {
		this.dataConverter = dataConverter;
	}


	/**
	 * Starts sending and writes the head.
	 */
	public void start() throws PlatformException {
		if (getIndex() > INDEX_INIT) {
			throw new PlatformException("Sending data failed. command=start, index=" + getIndexName(getIndex()));
		}

		// The license is checked and the clock read before the stream check, so a missing sink
		// still fails after the license check has run.
		checkLicense();
		setStartTime(System.currentTimeMillis());

		// In verbose mode, start and end are logged at info level. Otherwise they are logged at
		// debug level, with the raw timestamps added.
		if (isCurrentVerbose()) {
			if (log.isInfoEnabled()) {
				log.info("Sending data: " + toSimpleString() + ", contentType=" + getContentType() + ", charset=" + getCharset());
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Sending data: " + toSimpleString() + ", contentType=" + getContentType() + ", charset=" + getCharset() + ", startTime=" + startTime);
			}
		}

		checkStream();

		init();
		// The state moves to STARTED before the head is written. If writeHead fails, start()
		// cannot be retried, since the state is no longer INIT. If init() fails, the state stays
		// INIT and a retry is possible.
		setIndex(INDEX_STARTED);
		serializer.writeHead();
		setIndex(INDEX_HEAD);
	}


	/**
	 * Writes the tail and ends sending.
	 */
	public void end() throws PlatformException {
		// Calling end() before anything was sent starts the response, so an empty response still
		// gets a head and a tail. Calling it a second time, or after a failed destroy, throws.
		if (getIndex() < INDEX_HEAD) {
			start();
		} else if (getIndex() > INDEX_DATASET_ROW) {
			throw new PlatformException("Sending data failed. command=end, index=" + getIndexName(getIndex()));
		}

		serializer.writeTail();
		// The state is set to TAIL before destroy(). If flushing or closing throws, the state
		// stays TAIL and a later end() is rejected.
		setIndex(INDEX_TAIL);
		destroy();
		setIndex(INDEX_ENDED);

		final long endTime = System.currentTimeMillis();
		// Elapsed time covers flushing and the optional close, because it is measured after
		// destroy().
		final long elapsedTime = endTime - getStartTime();
		if (isCurrentVerbose()) {
			if (log.isInfoEnabled()) {
				log.info("Sent data: " + toSimpleString() + ", elapsedTime=" + elapsedTime);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Sent data: " + toSimpleString() + ", elapsedTime=" + elapsedTime + ", endTime=" + endTime);
			}
		}
	}


	/**
	 * Sends a variable.
	 * 
	 * @param name the name
	 * @param dataType the data type
	 * @param value the value
	 */
	public void sendVariable(String name, int dataType, Object value) throws PlatformException {
		// Variables are accepted only directly after the head or after other variables. Once a
		// data set has been sent, no more variables may follow.
		if (getIndex() < INDEX_HEAD) {
			start();
		} else if (getIndex() > INDEX_VARIABLE) {
			throw new PlatformException("Sending data failed. command=variable, index=" + getIndexName(getIndex()));
		}

		checkVariable(name, dataType, value);
		serializer.writeVariable(name, dataType, value);
		setIndex(INDEX_VARIABLE);
	}


	/**
	 * Sends a data set.
	 * 
	 * @param name the name
	 */
	public void sendDataSet(String name) throws PlatformException {
		// A new data set may follow the head, the variables, or another data set at any stage,
		// including one with no header or rows.
		if (getIndex() < INDEX_HEAD) {
			start();
		} else if (getIndex() > INDEX_DATASET_ROW) {
			throw new PlatformException("Sending data failed. command=dataset, index=" + getIndexName(getIndex()));
		}

		checkDataSet(name);
		serializer.writeDataSet(name);
		setIndex(INDEX_DATASET);
	}


	/**
	 * Sends a data set header.
	 * 
	 * @param name the name
	 * @param dataType the data type
	 * @param dataSize the data size
	 */
	public void sendDataSetHeader(String name, int dataType, int dataSize) throws PlatformException {
		// Headers, both plain and constant, may be mixed in any order, but only before the first
		// row of the current data set.
		if (getIndex() != INDEX_DATASET && getIndex() != INDEX_DATASET_HEADER) {
			throw new PlatformException("Sending data failed. command=datasetheader, index=" + getIndexName(getIndex()));
		}

		checkDataSetHeader(name, dataType, dataSize);
		serializer.writeDataSetHeader(name, dataType, dataSize);
		setIndex(INDEX_DATASET_HEADER);
	}


	/**
	 * Sends a data set constant header.
	 * 
	 * @param name the name
	 * @param dataType the data type
	 * @param dataSize the data size
	 * @param value the value
	 */
	public void sendDataSetConstantHeader(String name, int dataType, int dataSize, Object value) throws PlatformException {
		if (getIndex() != INDEX_DATASET && getIndex() != INDEX_DATASET_HEADER) {
			throw new PlatformException("Sending data failed. command=datasetconstantheader, index=" + getIndexName(getIndex()));
		}

		checkDataSetHeader(name, dataType, dataSize);
		serializer.writeDataSetConstantHeader(name, dataType, dataSize, value);
		setIndex(INDEX_DATASET_HEADER);
	}


	/**
	 * Sends a data set row.
	 * 
	 * @param value the value
	 */
	public void sendDataSetRow(Object value) throws PlatformException {
		// The row buffers in values are reused on every call, so an array passed on to the
		// serializer is overwritten by the next row of the same width. The last row's values also
		// stay referenced here until they are overwritten.
		values[0][0] = value;
		sendDataSetRow(values[0]);
	}


	/**
	 * Sends a data set row.
	 * 
	 * @param value1 the value1
	 * @param value2 the value2
	 */
	public void sendDataSetRow(Object value1, Object value2) throws PlatformException {
		values[1][0] = value1;
		values[1][1] = value2;
		sendDataSetRow(values[1]);
	}


	/**
	 * Sends a data set row.
	 * 
	 * @param value1 the value1
	 * @param value2 the value2
	 * @param value3 the value3
	 */
	public void sendDataSetRow(Object value1, Object value2, Object value3) throws PlatformException {
		values[2][0] = value1;
		values[2][1] = value2;
		values[2][2] = value3;
		sendDataSetRow(values[2]);
	}


	/**
	 * Sends a data set row.
	 * 
	 * @param value1 the value1
	 * @param value2 the value2
	 * @param value3 the value3
	 * @param value4 the value4
	 */
	public void sendDataSetRow(Object value1, Object value2, Object value3, Object value4) throws PlatformException {
		values[3][0] = value1;
		values[3][1] = value2;
		values[3][2] = value3;
		values[3][3] = value4;
		sendDataSetRow(values[3]);
	}


	/**
	 * Sends a data set row.
	 * 
	 * @param value1 the value1
	 * @param value2 the value2
	 * @param value3 the value3
	 * @param value4 the value4
	 * @param value5 the value5
	 */
	public void sendDataSetRow(Object value1, Object value2, Object value3, Object value4, Object value5) throws PlatformException {
		values[4][0] = value1;
		values[4][1] = value2;
		values[4][2] = value3;
		values[4][3] = value4;
		values[4][4] = value5;
		sendDataSetRow(values[4]);
	}


	/**
	 * Sends a data set row.
	 * 
	 * @param values the values
	 */
	public void sendDataSetRow(Object[] values) throws PlatformException {
		// Rows require at least one header. The row width is not checked against the number of
		// headers.
		if (getIndex() != INDEX_DATASET_HEADER && getIndex() != INDEX_DATASET_ROW) {
			throw new PlatformException("Sending data failed. command=datasetrow, index=" + getIndexName(getIndex()));
		}

		checkDataSetRow(values);
		serializer.writeDataSetRow(values);
		setIndex(INDEX_DATASET_ROW);
	}


	/**
	 * Gets the output stream.
	 * 
	 * @return the output stream
	 */
	OutputStream getOutputStream() {
		return out;
	}


	/**
	 * Sets the output stream.
	 * 
	 * @param out the new output stream
	 */
	void setOutputStream(OutputStream out) {
		this.out = out;
	}


	/**
	 * Gets the writer.
	 * 
	 * @return the writer
	 */
	Writer getWriter() {
		return writer;
	}


	/**
	 * Sets the writer.
	 * 
	 * @param writer the new writer
	 */
	void setWriter(Writer writer) {
		this.writer = writer;
	}


	/**
	 * Use OutputStream.
	 * 
	 * @return true if no Writer is set and the OutputStream is used
	 */
	boolean useOutputStream() {
		return writer == null;
	}


	/**
	 * Inits the serializer and the encoders.
	 * 
	 * @throws PlatformException the platform exception
	 */
	private void init() throws PlatformException {
		initSerializer();
		// A non-null writer takes precedence. The output stream is used only when no writer is
		// set, even if both were given.
		if (useOutputStream()) {
			initStreamEncoders(getOutputStream());
		} else {
			initWriterEncoders(getWriter());
		}
	}


	/**
	 * Destroys the serializer and the encoders.
	 * 
	 * @throws PlatformException the platform exception
	 */
	private void destroy() throws PlatformException {
		destroySerializer();
		if (useOutputStream()) {
			destroyStreamEncoders();
		} else {
			destroyWriterEncoders();
		}
	}


	/**
	 * Inits the serializer.
	 * 
	 * @throws PlatformException the platform exception
	 */
	private void initSerializer() throws PlatformException {
		String contentType = getCurrentContentType();
		JavaTypeDataSerializer dataSerializer = JavaTypeDataSerializerFactory.getSerializer(contentType);
		// The factory yields null for a content type it has no serializer for.
		if (dataSerializer == null) {
			throw new PlatformException("Could not create JavaTypeDataSerializer: " + contentType);
		}
		serializer = dataSerializer;
	}


	/**
	 * Inits the stream encoders.
	 * 
	 * @param out the OutputStream
	 * @throws PlatformException the platform exception
	 */
	private void initStreamEncoders(OutputStream out) throws PlatformException {
		int protocolTypeCount = getProtocolTypeCount();
		OutputStream[] encoders = null;
		// With no protocol types, encoders stays null and the serializer writes straight to the
		// caller's stream.
		OutputStream encoder = out;
		if (protocolTypeCount > 0) {
			encoders = new OutputStream[protocolTypeCount];
			for (int i = 0; i < protocolTypeCount; i++) {
				String protocolType = getProtocolType(i);
				// Each encoder wraps the one built before it. With protocol types [A, B], the
				// chain is B(A(out)): encoders[0] sits next to the caller's stream, and the
				// serializer writes to the outermost one.
				encoder = ProtocolFilterFactory.getEncoder(protocolType, encoder);
				encoders[i] = encoder;
				// The encoder is stored before the null check, so on failure the local array holds
				// a null slot. It is never published, because the fields are assigned only after
				// the loop.
				if (encoder == null) {
					throw new PlatformException("Could not create ProtocolEncoder: " + protocolType);
				}
			}
		}
		streamEncoders = encoders;
		streamEncoder = encoder;

		serializer.setCharset(getCurrentCharset());
		// The converter and charset are read only here, at start. Calling setDataConverter after
		// sending has begun does not affect the serializer.
		serializer.setDataConverter(getCurrentDataConverter());
		serializer.setOutputStream(encoder);
	}


	/**
	 * Inits the writer encoders.
	 * 
	 * @param writer the Writer
	 * @throws PlatformException the platform exception
	 */
	private void initWriterEncoders(Writer writer) throws PlatformException {
		int protocolTypeCount = getProtocolTypeCount();
		Writer[] encoders = null;
		Writer encoder = writer;
		if (protocolTypeCount > 0) {
			encoders = new Writer[protocolTypeCount];
			for (int i = 0; i < protocolTypeCount; i++) {
				String protocolType = getProtocolType(i);
				encoder = ProtocolFilterFactory.getEncoder(protocolType, encoder);
				encoders[i] = encoder;
				if (encoder == null) {
					throw new PlatformException("Could not create ProtocolEncoder: " + protocolType);
				}
			}
		}
		writerEncoders = encoders;
		writerEncoder = encoder;

		serializer.setCharset(getCurrentCharset());
		serializer.setDataConverter(getCurrentDataConverter());
		serializer.setWriter(encoder);
	}


	/**
	 * Destroys the serializer.
	 * 
	 * @throws PlatformException the platform exception
	 */
	private void destroySerializer() throws PlatformException {
		// nothing
	}


	/**
	 * Destroys the stream encoders.
	 * 
	 * @throws PlatformException the platform exception
	 */
	private void destroyStreamEncoders() throws PlatformException {
		int protocolTypeCount = getProtocolTypeCount();
		OutputStream[] encoders = streamEncoders;
		OutputStream encoder = streamEncoder;
		try {
			// Flush the outermost encoder first so buffered bytes pass down the chain before any
			// encoder is ended.
			encoder.flush();
		} catch (IOException ex) {
			if (log.isErrorEnabled()) {
				log.error("Flushing OutputStream failed", ex);
			}
			throw new PlatformException("Flushing OutputStream failed", ex);
		}
		// Closing is off by default, which leaves the caller's stream open after sending. When the
		// property is true, closing the outermost encoder also closes whatever it wraps.
		if (PlatformGlobals.getBooleanProperty(IO_CLOSE_KEY, false)) {
			try {
				encoder.close();
			} catch (IOException ex) {
				if (log.isErrorEnabled()) {
					log.error("Closing OutputStream failed", ex);
				}
				throw new PlatformException("Closing OutputStream failed", ex);
			}
		}
		if (protocolTypeCount > 0) {
			// Encoders are ended from the innermost (index 0) outward. Each must be a
			// ProtocolEncoder, or the cast fails here, after the stream has already been flushed.
			for (int i = 0; i < protocolTypeCount; i++) {
				((ProtocolEncoder) encoders[i]).end();
				if (log.isDebugEnabled()) {
					log.debug("Ended ProtocolEncoder: encoders[" + i + "]=" + encoders[i]);
				}
			}
		}
	}


	/**
	 * Destroys the writer encoders.
	 * 
	 * @throws PlatformException the platform exception
	 */
	private void destroyWriterEncoders() throws PlatformException {
		int protocolTypeCount = getProtocolTypeCount();
		Writer[] encoders = writerEncoders;
		Writer encoder = writerEncoder;
		try {
			encoder.flush();
		} catch (IOException ex) {
			if (log.isErrorEnabled()) {
				log.error("Flushing Writer failed", ex);
			}
			throw new PlatformException("Flushing Writer failed", ex);
		}
		if (PlatformGlobals.getBooleanProperty(IO_CLOSE_KEY, false)) {
			try {
				encoder.close();
			} catch (IOException ex) {
				if (log.isErrorEnabled()) {
					log.error("Closing Writer failed", ex);
				}
				throw new PlatformException("Closing Writer failed", ex);
			}
		}
		if (protocolTypeCount > 0) {
			for (int i = 0; i < protocolTypeCount; i++) {
				((ProtocolEncoder) encoders[i]).end();
				if (log.isDebugEnabled()) {
					log.debug("Ended ProtocolEncoder: encoders[" + i + "]=" + encoders[i]);
				}
			}
		}
	}


	/**
	 * Returns the current state.
	 * 
	 * @return the index
	 */
	private int getIndex() {
		return index;
	}


	/**
	 * Sets the current state.
	 * 
	 * @param index the new index
	 */
	private void setIndex(int index) {
		this.index = index;
	}


	/**
	 * Gets the index name.
	 * 
	 * @param index the index
	 * @return the index name
	 */
	private String getIndexName(int index) {
		int len = INDEX_NAMES.length;
		if (index < 0 || index >= len) {
			return INDEX_NAMES[len - 1];
		}
		return INDEX_NAMES[index];
	}


	/**
	 * Returns the start time.
	 * 
	 * @return the start time
	 */
	private long getStartTime() {
		return startTime;
	}


	/**
	 * Sets the start time.
	 * 
	 * @param startTime the new start time
	 */
	private void setStartTime(long startTime) {
		this.startTime = startTime;
	}


	/**
	 * Checks stream.
	 * 
	 * @throws PlatformException the platform exception
	 */
	private void checkStream() throws PlatformException {
		// One of the two sinks is enough. Both may be null until start(), because setters can fill
		// them in.
		if (out == null && writer == null) {
			throw new PlatformException("OutputStream and Writer are null");
		}
	}


	/**
	 * Returns the data converter in use.
	 * 
	 * @return the current data converter
	 */
	private JavaTypeDataConverter getCurrentDataConverter() {
		// If the user sets no converter, the default created with this object is used.
		return (dataConverter == null) ? defaultDataConverter : dataConverter;
	}


	/**
	 * Checks a variable.
	 * 
	 * @param name the name
	 * @param dataType the data type
	 * @param value the value
	 * @throws PlatformException the platform exception
	 */
	private void checkVariable(String name, int dataType, Object value) throws PlatformException {
		// The value is not checked and may be null.
		checkName(name);
		checkDataType(dataType);
	}


	/**
	 * Checks a data set.
	 * 
	 * @param name the name
	 */
	private void checkDataSet(String name) {
		checkName(name);
	}


	/**
	 * Checks data set header.
	 * 
	 * @param name the name
	 * @param dataType the data type
	 * @param dataSize the data size
	 */
	private void checkDataSetHeader(String name, int dataType, int dataSize) {
		checkName(name);
		checkDataType(dataType);
		checkDataSize(dataSize);
	}


	/**
	 * Checks data set row.
	 * 
	 * @param values the values
	 */
	private void checkDataSetRow(Object[] values) {
		// Only a null array is rejected. Null elements are passed to the serializer as they are.
		if (values == null) {
			throw new IllegalArgumentException("Invalid values: " + values);
		}
	}


	/**
	 * Checks name.
	 * 
	 * @param name the name
	 */
	private void checkName(String name) {
		if (name == null || "".equals(name)) {
			throw new IllegalArgumentException("No name specified");
		} else if (name.charAt(0) == ' ' && "".equals(name.trim())) {
			throw new IllegalArgumentException("Invalid name: \"" + name + "\"");
		}
	}


	/**
	 * Checks data type.
	 * 
	 * @param dataType the data type
	 */
	private void checkDataType(int dataType) {
		// Only data types 2 through 12 inclusive are accepted.
		if (dataType < 2 || dataType > 12) {
			throw new IllegalArgumentException("Invalid data type: " + dataType);
		}
	}


	/**
	 * Checks data size.
	 * 
	 * @param dataSize the data size
	 */
	private void checkDataSize(int dataSize) {
		// A size of zero is allowed. Only negative sizes are rejected.
		if (dataSize < 0) {
			throw new IllegalArgumentException("Invalid data size: " + dataSize);
		}
	}

}
