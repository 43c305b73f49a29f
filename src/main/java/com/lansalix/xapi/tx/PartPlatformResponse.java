package com.lansalix.xapi.tx;

import com.lansalix.xapi.data.DataSet;
import com.lansalix.xapi.data.Variable;
import com.lansalix.xapi.util.PlatformGlobals;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 데이터를 여러 부분으로 나누어 순서대로 전송하기 위한 응답 클래스로,
 * {@link com.lansalix.xapi.tx.PlatformTransaction PlatformTransaction}을 확장한 것입니다.
 * <p>
 * 
 * 사용 방법은 {@link com.lansalix.xapi.tx.PlatformResponse PlatformResponse}와 거의
 * 유사하나, 다른 점은 사용 순서 입니다. 중간 결과를 전송하는 경우 사용합니다.
 * 아래 메소드를 순서대로 사용합니다.
 *  <code>start</code>, <code>sendVariable</code>, <code>sendDataSet</code>, <code>end</code>
 * <p>
 *
 * @see com.lansalix.xapi.tx.PlatformResponse
 * @see com.lansalix.xapi.tx.PlatformRequest
 *
 */
public class PartPlatformResponse extends PlatformTransaction {

    private Log log = LogFactory.getLog(PartPlatformResponse.class);

    private static final String IO_CLOSE_KEY = "platform.tx.PlatformResponse.ioclose";

    private static final String AUTO_DATA_CLEAR_KEY =
        "platform.tx.PartPlatformResponse.autodataclear";
    /**
     * The state values are ordered, and every guard compares them with < and >, so a new state
     * must go in at the right numeric position and not be appended at the end.
     */
    private static final int INDEX_INIT = 0; // start()를 호출하지 않은 상태
    private static final int INDEX_STARTED = 1; // start()를 호출한 상태
    private static final int INDEX_HEAD = 2; // 헤드 생성한 상태
    private static final int INDEX_VARIABLE = 3; // 하나 이상의 Variable을 전송한 상태
    private static final int INDEX_DATASET = 4; // 하나 이상의 DataSet을 전송한 상태
    private static final int INDEX_TAIL = 5; // 테일 생성한 상태
    private static final int INDEX_ENDED = 6; // end()를 호출한 상태
    /**
     * Each name is looked up by its state value, so this order must match the INDEX_ constants
     * from 0 to 6.
     */
    private static final String[] INDEX_NAMES = {"INIT", "STARTED", "HEAD", "VARIABLE", "DATASET", "TAIL", "ENDED", "UNKNOWN"};

    private OutputStream out;
    private Writer writer;
    /**
     * The global property is read once, when the instance is created, and defaults to true. Later
     * changes to the property do not affect existing responses; use setAutoDataClear for that.
     */
    private boolean autoDataClear =
        PlatformGlobals.getBooleanProperty(AUTO_DATA_CLEAR_KEY, true);
    private int index;
    private long startTime;

    private PartDataSerializer serializer;
    /**
     * These fields hold the encoder chain built by init for output streams. The array is null when
     * no protocol types are set, and streamEncoder is then the raw stream.
     */
    private OutputStream[] streamEncoders;
    private OutputStream streamEncoder; // last filter stream
    /**
     * These fields hold the writer chain, with the same shape as the stream fields.
     */
    private Writer[] writerEncoders;
    private Writer writerEncoder; // last filter writer

    /**
     * 기본 생성자.
     * outputStream 혹은 writer 속성에 대한 값을 설정할 수 없으므로
     * 별도로 값을 설정한 후 사용한다.
     * <p>
     * 
     * setOutputStream() 메소드를 이용하여 outputStream 속성의 값만 할당하거나,
     * setWriter() 메소드를 이용하여 writer 속성의 값만 할당할 수 있다.
     * <p>
     * 
     */
    public PartPlatformResponse() {
    }

    /**
     * contentType 속성 값만 설정하는 생성자.
     * outputStream 혹은 writer 속성에 대한 값을 설정할 수 없으므로
     * 별도로 값을 설정한 후 사용해야 한다.
     * <p>
     *  
     * @param contentType contentType 속성을 설정하는 데 사용할 문자열. 
     * Variable과 DataSet의 저장 형식으로 지정한다.
     * 
     */
    public PartPlatformResponse(String contentType) {
        // A null charset is passed on to PlatformTransaction, which decides the charset in effect
        // through getCurrentCharset.
        this(contentType, null);
    }

    /**
     * contentType, charset 속성 값을 설정하는 생성자.
     * outputStream 혹은 writer 속성에 대한 값을 설정할 수 없으므로
     * 별도로 값을 설정한 후 사용한다.
     * <p>
     *  
     * @param contentType contentType 속성을 설정하는 데 사용할 문자열. 
     * Variable과 DataSet의 저장 형식으로 지정한다.
     * @param charset charset 속성을 설정하는 데 사용할 문자열.
     * 
     */
    public PartPlatformResponse(String contentType, String charset) {
        super(contentType, charset);
    }

    /**
     * PlatformRequest 인스턴스의 속성을 참조하여 contentType, charset 속성 값을 설정하는 생성자. 
     * outputStream 혹은 writer 속성에 대한 값을 설정할 수 없으므로, 별도로 값을 설정한 후 사용한다.
     * <p>
     *  
     * @param req PlatformRequest 인스턴스.
     * 
     */
    public PartPlatformResponse(PlatformRequest req) {
        // The content type and charset are copied from the request once, here. Later changes to
        // the request are not seen.
        this(req.getContentType(), req.getCharset());
        // License checking follows the request setting, and checkLicense in start reads it.
        setCheckLicense(req.isCheckLicense());
    }

    /**
     * outputStream 속성 값을 설정하는 생성자.
     * contentType, charset 속성에 대한 값을 설정할 수 없으므로
     * 별도로 값을 설정한 후 사용한다.
     * <p>
     * 
     * @param out outputStream 속성을 설정하는 데 사용할 출력스트림.
     * 
     */
    public PartPlatformResponse(OutputStream out) {
        // The cast to String picks the OutputStream overload and avoids an ambiguous null.
        this(out, (String) null);
    }

    /**
     * outputStream, contentType 속성 값을 설정하는 생성자.
     * charset 속성에 대한 값을 설정할 수 없으며, 별도로 값을 설정한 후 사용해야 한다.
     * <p>
     * 
     * @param out outputStream 속성을 설정하는 데 사용할 출력스트림.
     * @param contentType contentType 속성을 설정하는 데 사용할 문자열.
     * 
     */
    public PartPlatformResponse(OutputStream out, String contentType) {
        this(out, contentType, null);
    }

    /**
     * outputStream, contentType, charset 속성 값을 설정하는 생성자.
     * <p>
     *  
     * @param out outputStream 속성을 설정하는 데 사용할 출력스트림.
     * @param contentType contentType 속성을 설정하는 데 사용할 문자열.
     * @param charset charset 속성을 설정하는 데 사용할 문자열.
     * 
     */
    public PartPlatformResponse(OutputStream out, String contentType,
            String charset) {
        super(contentType, charset);
        this.out = out;
    }

    /**
     * outputStream 및 PlatformRequest 인스턴스의 contentType, charset 속성 값을 설정하는 생성자.
     * <p>
     *  
     * @param out outputStream 속성을 설정하는 데 사용할 출력스트림.
     * @param req PlatformRequest 인스턴스.
     * 
     */
    public PartPlatformResponse(OutputStream out, PlatformRequest req) {
        this(out, req.getContentType(), req.getCharset());
        setCheckLicense(req.isCheckLicense());
    }

    /**
     * writer 속성 값을 설정하는 생성자.
     * contentType, charset 속성에 대한 값을 설정할 수 없으므로
     * 별도로 값을 설정한 후 사용한다.
     * <p>
     * 
     * @param writer writer 속성을 설정하는 데 사용할 writer.
     * 
     */
    public PartPlatformResponse(Writer writer) {
        // The cast to String picks the Writer overload and avoids an ambiguous null.
        this(writer, (String) null);
    }

    /**
     * writer, contentType 속성 값을 설정하는 생성자.
     * charset 속성에 대한 값을 설정할 수 없으며, 별도로 값을 설정한 후 사용해야 한다.
     * <p>
     * 
     * @param writer writer 속성을 설정하는 데 사용할 writer.
     * @param contentType contentType 속성을 설정하는 데 사용할 문자열.
     * 
     */
    public PartPlatformResponse(Writer writer, String contentType) {
        this(writer, contentType, null);
    }

    /**
     * writer, contentType, charset 속성 값을 설정하는 생성자.
     * <p>
     *  
     * @param writer writer 속성을 설정하는 데 사용할 writer.
     * @param contentType contentType 속성을 설정하는 데 사용할 문자열.
     * @param charset charset 속성을 설정하는 데 사용할 문자열.
     * 
     */
    public PartPlatformResponse(Writer writer, String contentType,
            String charset) {
        super(contentType, charset);
        this.writer = writer;
    }

    /**
     * writer 및 PlatformRequest 인스턴스의 contentType, charset 속성 값을 설정하는 생성자.
     * <p>
     *  
     * @param writer writer 속성을 설정하는 데 사용할 writer.
     * @param req PlatformRequest 인스턴스.
     * 
     */
    public PartPlatformResponse(Writer writer, PlatformRequest req) {
        this(writer, req.getContentType(), req.getCharset());
        setCheckLicense(req.isCheckLicense());
    }

    /**
     * sendDataSet 메소드를 사용하여 DataSet 객체를 보낸 후
     * clearData 메소드가 실행되는지의 여부를 확인하기 위한 목적으로 사용.
     * <p>
     *  
     * @return DataSet 객체를 보낸 후 clearData 메소드가 실행되는지의 여부
     * 
     * @see #setAutoDataClear(boolean)
     *
     */
    public boolean isAutoDataClear() {
        return this.autoDataClear;
    }

    /**
     * sendDataSet 메소드를 사용하여 DataSet 객체를 보낸 후
     * clearData 메소드가 실행되도록 하려면 true 값을, clearData 메소드가 실행되지 않도록
     * 하려면 false 값을 매개변수 값으로 지정한다.
     * <p>
     *  
     * @param autoDataClear DataSet 객체를 보낸 후 clearData 메소드가 실행되는지의 여부.
     * 
     *
     * @see #isAutoDataClear()
     *
     */
    public void setAutoDataClear(boolean autoDataClear) {
        this.autoDataClear = autoDataClear;
    }

    /**
     * 데이터 전송을 시작할 때 사용한다.
     * <code>end</code> 메소드를 실행하기 전에 <code>sendVariable</code>,
     * <code>sendDataSet</code> 메소드를 사용하여 순서대로 데이터를 보낸다.<br/>
     * 만약, <code>sendVariable</code> 또는 <code>sendDataSet</code>
     * 메소드를 사용하기 전에 <code>start</code> 메소드를 실행하지 않았다면
     * <code>sendVariable</code> 또는 <code>sendDataSet</code> 메소드를
     * 사용하여 최초로 데이터를 보낼 때 자동으로 실행된다. 
     * <p>
     * 
     * 아래와 같이 <code>start()</code>, <code>sendVariable()</code>,
     * <code>sendDataSet()</code>과 <code>end()</code> 메소드를 사용하여
     * 데이터를 전송한다. 
     * <pre>
     * ByteArrayOutputStream out = new ByteArrayOutputStream();
     * 
     * PartPlatformResponse res = new PartPlatformResponse(out);
     * res.setCharset("UTF-8");
     * 
     * res.start();
     * res.sendVariable(var);
     * res.sendDataSet(ds);
     * res.end();
     * </pre>
     * <p>
     *
     * @see #sendVariable(Variable)
     * @see #sendDataSet(DataSet)
     * @see #end()
     *
     */
    public void start() throws PlatformException {        
        // start is accepted only in the INIT state. A second call, or a call after end, throws, so
        // one instance gives exactly one head and one tail.
        if (this.getIndex() > INDEX_INIT) {
            throw new PlatformException("Sending data failed. command="
                    + "start" + ", index=" + getIndexName(this.getIndex()));
        }

        // The license is checked before anything is logged or written, so a failed check leaves
        // the output untouched.
        this.checkLicense();
        // The start time is kept so end can report the elapsed time.
        this.setStartTime(System.currentTimeMillis());

        // Verbose transactions log at info level. Otherwise the same message, plus the start time,
        // goes to debug.
        if (this.isCurrentVerbose()) // FINE
        {
            if (log.isInfoEnabled()) {
                log.info("Sending data"
                        + ": " + toSimpleString()
                        + ", contentType=" + getContentType()
                        + ", charset=" + getCharset()
                        );
            }
        }
        else // FINEST
        {
            if (log.isDebugEnabled()) {
                log.debug("Sending data"
                        + ": " + toSimpleString()
                        + ", contentType=" + getContentType()
                        + ", charset=" + getCharset()
                        + ", startTime=" + this.startTime
                        );
            }
        }
        
        // The destination is checked before init, so no serializer or encoder chain is built when
        // there is nothing to write to.
        this.checkStream(); // checks OutputStream or Writer
        
        // init creates the serializer, so it must run before writeHead. Calling serializer methods
        // earlier would hit a null serializer.
        this.init();
        // STARTED is set before the head is written. If writeHead throws, the state stays STARTED,
        // and a later start throws while a send call does not start again.
        this.setIndex(INDEX_STARTED);

        serializer.writeHead();
        // The HEAD state opens sendVariable and sendDataSet without another start.
        this.setIndex(INDEX_HEAD);
    }

    /**
     * 데이터 전송을 종료할 때 사용한다. 주로 데이터 전송의 끝을 표현하기
     * 위해 사용되므로, <code>end</code> 메소드를 실행하지 않으면 데이터 전송이 끝나지 않는다.<br/>
     * 만약, <code>end</code> 메소드를 실행하기 전에 <code>start</code> 메소드를
     * 실행하지 않았다면 자동으로 <code>start</code> 메소드가 실행된다. 
     * <p>
     *
     * @see #sendVariable(Variable)
     * @see #sendDataSet(DataSet)
     * @see #start()
     *
     */
    public void end() throws PlatformException {
        // end from INIT or STARTED runs start first, so a response with no parts still gets a head
        // and a tail. From TAIL or ENDED it throws.
        if (this.getIndex() < INDEX_HEAD) {
            this.start();
        } else if (this.getIndex() > INDEX_DATASET) {
            throw new PlatformException("Sending data failed. command="
                    + "end" + ", index=" + getIndexName(this.getIndex()));
        }

        // The tail is written before destroy, because destroy flushes and may close the chain. A
        // tail written afterwards would stay buffered or fail.
        serializer.writeTail();
        this.setIndex(INDEX_TAIL);

        // The serializer is destroyed, then the chain is flushed, optionally closed, and each
        // encoder is ended.
        this.destroy();
        this.setIndex(INDEX_ENDED);
        
        long endTime = System.currentTimeMillis();
        // For example, a start time of 1000 and an end time of 1250 give an elapsed time of 250
        // ms.
        long elapsedTime = endTime - this.getStartTime();

        if (this.isCurrentVerbose()) // FINE
        {
            if (log.isInfoEnabled()) {
                log.info("Sent data"
                        + ": " + this.toSimpleString()
                        + ", elapsedTime=" + elapsedTime
                        );
            }
        }
        else // FINEST
        {
            if (log.isDebugEnabled()) {
                log.debug("Sent data"
                        + ": " + this.toSimpleString()
                        + ", elapsedTime=" + elapsedTime
                        + ", endTime=" + endTime
                        );
            }
        }
        
    }

    /**
     * {@link com.lansalix.xapi.data.Variable Variable}을 전송한다.
     * DataSet을 전송한 후에는 Variable을 전송할 수 없다.
     * <p>
     * 
     * @param var 전송할 {@link com.lansalix.xapi.data.Variable Variable} 인스턴스.
     *
     * @see com.lansalix.xapi.data.Variable
     *
     */
    public void sendVariable(Variable var) throws PlatformException {
        // Variables are accepted only in HEAD or VARIABLE. Once a DataSet has been sent, a
        // Variable throws, so all Variables come before any DataSet.
        if (this.getIndex() < INDEX_HEAD) {
            this.start();
        } else if (this.getIndex() > INDEX_VARIABLE) {
            throw new PlatformException("Sending data failed. command="
                    + "variable" + ", index=" + getIndexName(this.getIndex()));
        }

        // This null check runs after the automatic start. A null first argument has therefore
        // already caused the head to be written.
        if (var == null) {
            throw new PlatformException("Variable is null"); 
        }

        // The state moves to VARIABLE only after a successful write. If the write fails, the
        // earlier state is kept.
        serializer.writeVariable(var);
        this.setIndex(INDEX_VARIABLE);
    }

    /**
     * {@link com.lansalix.xapi.data.DataSet DataSet}을 전송한다.
     * autoDataClear 속성이 true이면 전송 후 DataSet의 데이터를 삭제한다.
     * <p>
     * 
     * @param ds 전송할 {@link com.lansalix.xapi.data.DataSet DataSet} 인스턴스.
     *
     * @see com.lansalix.xapi.data.DataSet
     * @see #setAutoDataClear(boolean)
     *
     */
    public void sendDataSet(DataSet ds) throws PlatformException {
        // DataSets are accepted in HEAD, VARIABLE or DATASET, so any number may follow the
        // Variables.
        if (this.getIndex() < INDEX_HEAD) {
            this.start();
        } else if (this.getIndex() > INDEX_DATASET) {
            throw new PlatformException("Sending data failed. command="
                    + "dataset" + ", index=" + getIndexName(this.getIndex()));
        }

        if (ds == null) {
            throw new PlatformException("DataSet is null"); 
        }

        // The DataSet is serialized before it is cleared, so its rows are written first. The
        // caller's DataSet is emptied afterwards if autoDataClear is set.
        serializer.writeDataSet(ds);
        
        if (this.isAutoDataClear()) {
            // This clears the caller's own object. To send the same DataSet again, turn
            // autoDataClear off.
            ds.clearData();
        }
        
        this.setIndex(INDEX_DATASET);
    }

	////////////////////////////////////////////////////
	// Internals
	////////////////////////////////////////////////////

    OutputStream getOutputStream()
    {
        return out;
    }

    void setOutputStream(OutputStream out)
    {
        this.out = out;
    }

    Writer getWriter()
    {
        return writer;
    }

    void setWriter(Writer writer)
    {
        this.writer = writer;
    }

    boolean useOutputStream()
    {
        // The writer takes precedence. When both a stream and a writer are set, the stream is
        // ignored.
        return (writer == null);
    }

    private void init() throws PlatformException
    {
        // The serializer must exist before the encoders are built, because the init methods set
        // its charset, type changer and output.
        this.initSerializer();

        if (useOutputStream()) {
            this.initStreamEncoders(getOutputStream());
        } else {
            this.initWriterEncoders(getWriter());
        }
    }

    private void destroy() throws PlatformException
    {
        this.destroySerializer();

        if (useOutputStream()) {
            this.destroyStreamEncoders();
        } else {
            this.destroyWriterEncoders();
        }
    }

    private void initSerializer() throws PlatformException
    {
        // getCurrentContentType, from PlatformTransaction, gives the type in effect, and that type
        // selects the part serializer.
        String contentType = getCurrentContentType();

        PartDataSerializer dataSerializer =
                DataSerializerFactory.getPartSerializer(contentType);

        // An unknown content type fails here, before the head is written.
        if (dataSerializer == null) {
            throw new PlatformException(
                "Could not create PartDataSerializer: " + contentType);
        }

        this.serializer = dataSerializer;
    }

    /**
     * 프로토콜 타입마다 인코더를 차례로 감싸고, 마지막 인코더를 직렬화기의 출력으로 설정한다.
     */
    private void initStreamEncoders(OutputStream out)
        throws PlatformException
    {
        // Each protocol type wraps the previous encoder, so the last one is outermost. For types A
        // then B, the serializer writes to B(A(out)).
        int protocolTypeCount = this.getProtocolTypeCount();
        OutputStream[] encoders = null;
        // With zero protocol types, the serializer writes straight to the caller's stream and
        // encoders stays null.
        OutputStream encoder = out;

        if (protocolTypeCount > 0) {
            encoders = new OutputStream[protocolTypeCount];

            for (int i = 0; i < protocolTypeCount; i++) {
                String protocolType = this.getProtocolType(i);
                encoder =
                    ProtocolFilterFactory.getEncoder(protocolType, encoder);
                // The element is stored before the null check. A failure on type i leaves earlier
                // elements in the local array only, because the fields are not yet assigned.
                encoders[i] = encoder;

                if (encoder == null) {
                    throw new PlatformException(
                        "Could not create ProtocolEncoder: "
                            + protocolType);
                }
            }
        }

        this.streamEncoders = encoders;
        // The outermost encoder is kept because destroy flushes and closes through it.
        this.streamEncoder = encoder;

        // The charset and type changer are set before the output, and all three are set before
        // writeHead uses them.
        serializer.setCharset(this.getCurrentCharset());
        serializer.setDataTypeChanger(this.getDataTypeChanger());
        serializer.setOutputStream(encoder);
    }

    /**
     * 프로토콜 타입마다 인코더를 차례로 감싸고, 마지막 인코더를 직렬화기의 출력으로 설정한다.
     */
    private void initWriterEncoders(Writer writer)
        throws PlatformException
    {
        // Each protocol type wraps the previous writer, so for types A then B the serializer
        // writes to B(A(writer)).
        int protocolTypeCount = this.getProtocolTypeCount();
        Writer[] encoders = null;
        Writer encoder = writer;

        if (protocolTypeCount > 0) {
            encoders = new Writer[protocolTypeCount];

            for (int i = 0; i < protocolTypeCount; i++) {
                String protocolType = this.getProtocolType(i);
                encoder =
                    ProtocolFilterFactory.getEncoder(protocolType, encoder);
                encoders[i] = encoder;

                if (encoder == null) {
                    throw new PlatformException(
                        "Could not create ProtocolEncoder: "
                            + protocolType);
                }
            }
        }

        this.writerEncoders = encoders;
        this.writerEncoder = encoder;

        serializer.setCharset(this.getCurrentCharset());
        serializer.setDataTypeChanger(this.getDataTypeChanger());
        serializer.setWriter(encoder);
    }

    private void destroySerializer() throws PlatformException
    {
        // nothing
    }

    private void destroyStreamEncoders() throws PlatformException
    {
        int protocolTypeCount = this.getProtocolTypeCount();
        OutputStream[] encoders = this.streamEncoders;
        OutputStream encoder = this.streamEncoder;

        // Flush
        try {
            // Flushing the outermost encoder pushes buffered bytes down the whole chain to the
            // caller's stream.
            encoder.flush();
        } catch (IOException ex) {
            if (log.isErrorEnabled()) {
                log.error("Flushing OutputStream failed", ex);
            }

            throw new PlatformException("Flushing OutputStream failed", ex);
        }

        // Close
        if (PlatformGlobals.getBooleanProperty(IO_CLOSE_KEY, false)) {
            try {
                // When the property is set, closing the outermost encoder closes the wrapped
                // stream as well.
                encoder.close();
            } catch (IOException ex) {
                if (log.isErrorEnabled()) {
                    log.error("Closing OutputStream failed", ex);
                }

                throw new PlatformException("Closing OutputStream failed", ex);
            }
        }

        // End
        if (protocolTypeCount > 0) {
            // Encoders are ended from innermost to outermost. Each element must be a
            // ProtocolEncoder or the cast throws.
            for (int i = 0; i < protocolTypeCount; i++) {
                ((ProtocolEncoder)encoders[i]).end();

                if (log.isDebugEnabled()) {
                    log.debug("Ended ProtocolEncoder"
                                + ": encoders[" + i + "]=" + encoders[i]);
                }
            }
        }
    }

    private void destroyWriterEncoders() throws PlatformException
    {
        int protocolTypeCount = this.getProtocolTypeCount();
        Writer[] encoders = this.writerEncoders;
        Writer encoder = this.writerEncoder;

        // Flush
        try {
            // Flushing the outermost writer pushes buffered characters down the chain to the
            // caller's writer.
            encoder.flush();
        } catch (IOException ex) {
            if (log.isErrorEnabled()) {
                log.error("Flushing Writer failed", ex);
            }

            throw new PlatformException("Flushing Writer failed", ex);
        }

        // Close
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

        // End
        if (protocolTypeCount > 0) {
            // Writer encoders are ended in the same order as stream encoders, from innermost to
            // outermost.
            for (int i = 0; i < protocolTypeCount; i++) {
                ((ProtocolEncoder)encoders[i]).end();

                if (log.isDebugEnabled()) {
                    log.debug("Ended ProtocolEncoder"
                                + ": encoders[" + i + "]=" + encoders[i]);
                }
            }
        }
    }

    private int getIndex()
    {
        return this.index;
    }

    private void setIndex(int index)
    {
        this.index = index;
    }

    private String getIndexName(int index)
    {
        int len = INDEX_NAMES.length;

        if (index >= 0 && index < len) {
            return INDEX_NAMES[index];
        }

        return INDEX_NAMES[len - 1];
    }

    private long getStartTime()
    {
        return this.startTime;
    }
    
    private void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }
    
    /**
     * One destination is enough. useOutputStream decides which one is used.
     */
    private void checkStream() throws PlatformException
    {
        if (this.out == null && this.writer == null) {
            throw new PlatformException("OutputStream and Writer are null"); 
        }
    }

}
