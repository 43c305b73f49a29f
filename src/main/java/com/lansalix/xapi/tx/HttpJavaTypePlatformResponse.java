package com.lansalix.xapi.tx;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.JspWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class HttpJavaTypePlatformResponse.
 */
public class HttpJavaTypePlatformResponse extends JavaTypePlatformResponse {
    
    /** The log. */
    private Log log = LogFactory.getLog(HttpJavaTypePlatformResponse.class);
    
    /** The http res. */
    private HttpServletResponse httpRes;

    /**
     * Creates a new HttpJavaTypePlatformResponse object.
     *
     * @param res the res
     */
    public HttpJavaTypePlatformResponse(HttpServletResponse res) {
        this(res, (String) null);
    }

    /**
     * Creates a new HttpJavaTypePlatformResponse object.
     *
     * @param res the res
     * @param contentType the content type
     */
    public HttpJavaTypePlatformResponse(HttpServletResponse res,
            String contentType) {
        this(res, contentType, null);
    }

    /**
     * Creates a new HttpJavaTypePlatformResponse object.
     *
     * @param res the res
     * @param contentType the content type
     * @param charset the charset
     */
    public HttpJavaTypePlatformResponse(HttpServletResponse res,
            String contentType, String charset) {
        super(contentType, charset);

        this.httpRes = res;
    }

    /**
     * Creates a new HttpJavaTypePlatformResponse object.
     *
     * @param res the res
     * @param req the req
     */
    public HttpJavaTypePlatformResponse(HttpServletResponse res,
            HttpServletRequest req) {
        this(res);
        // License checking is turned off only when the request is local by both server name and
        // client address.
        setCheckLicense(!isLocalRequest(req));
    }

    /**
     * Creates a new HttpJavaTypePlatformResponse object.
     *
     * @param res the res
     * @param req the req
     */
    public HttpJavaTypePlatformResponse(HttpServletResponse res,
            PlatformRequest req) {
        // Takes content type and charset settings from the request rather than from arguments.
        super(req);
        this.httpRes = res;
    }

    /**
     * Creates a new HttpJavaTypePlatformResponse object.
     *
     * @param res the res
     * @param out the out
     */
    public HttpJavaTypePlatformResponse(HttpServletResponse res, Writer out) {
        this(res, out, (String) null);
    }

    /**
     * Creates a new HttpJavaTypePlatformResponse object.
     *
     * @param res the res
     * @param out the out
     * @param contentType the content type
     */
    public HttpJavaTypePlatformResponse(HttpServletResponse res, Writer out,
            String contentType) {
        this(res, out, contentType, null);
    }

    /**
     * Creates a new HttpJavaTypePlatformResponse object.
     *
     * @param res the res
     * @param out the out
     * @param contentType the content type
     * @param charset the charset
     */
    public HttpJavaTypePlatformResponse(HttpServletResponse res, Writer out,
            String contentType, String charset) {
        super(out, contentType, charset);
        this.httpRes = res;
    }

    /**
     * Creates a new HttpJavaTypePlatformResponse object.
     *
     * @param res the res
     * @param out the out
     * @param req the req
     */
    public HttpJavaTypePlatformResponse(HttpServletResponse res, Writer out,
            HttpServletRequest req) {
        this(res, out);
        setCheckLicense(!isLocalRequest(req));
    }

    /**
     * Creates a new HttpJavaTypePlatformResponse object.
     *
     * @param res the res
     * @param out the out
     * @param req the req
     */
    public HttpJavaTypePlatformResponse(HttpServletResponse res, Writer out,
            PlatformRequest req) {
        super(out, req);
        this.httpRes = res;
    }

    /**
     * Chooses the HTTP stream only when none was supplied, clears a JSP buffer, then hands off to
     * the base start.
     */
    public void start() throws PlatformException {
        // Verbose responses log at info level, others only at debug.
        if (isCurrentVerbose()) {
            if (log.isInfoEnabled()) {
                log.info("Sending data to HTTP: " + toSimpleString());
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Sending data to HTTP: " + toSimpleString());
            }
        }

        String httpContentType = getHttpContentType();
        String charset = getCurrentCharset();
        
        if (log.isDebugEnabled()) {
            log.debug("Sending data: httpContentType=" + httpContentType +
                    ", charset=" + charset);
        }
        
        // Sets the content type of the response
        this.httpRes.setContentType(httpContentType);

        // A Writer or stream passed to a constructor is kept; only without one is the servlet
        // response asked for it.
        if (getOutputStream() == null && getWriter() == null) {
            // A servlet response gives either a Writer or an OutputStream, never both, so the
            // choice depends on whether output is text.
            if (isCharStream()) {
                try {
                    Writer writer = this.httpRes.getWriter();
                    setWriter(writer);
                } catch (IOException ex) {
                    if (log.isErrorEnabled()) {
                        log.error("Could not get HTTP Writer", ex);
                    }

                    throw new PlatformException("Could not get HTTP Writer", ex);
                }
            } else {
                try {
                    OutputStream out = this.httpRes.getOutputStream();
                    setOutputStream(out);
                } catch (IOException ex) {
                    if (log.isErrorEnabled()) {
                        log.error("Could not get HTTP OutputStream", ex);
                    }

                    throw new PlatformException(
                        "Could not get HTTP OutputStream", ex);
                }
            }
        }
    	
        // Output already buffered in a JSP page would otherwise come before the serialized data
        // and corrupt it.
        if (!useOutputStream() && getWriter() instanceof JspWriter) {
            try {
                ((JspWriter) getWriter()).clearBuffer();
            } catch (IOException ex) {
                if (log.isErrorEnabled()) {
                    log.error("Could not clear JSP Buffer", ex);
                }
            
                throw new PlatformException("Could not clear JSP Buffer", ex);
            }
        }
         

        super.start();
    }

    /**
     * Gets the http content type.
     *
     * @return the http content type
     */
    String getHttpContentType() {
        String contentType = getCurrentContentType();
        String charset = getCurrentCharset();
        
        // Combines the current content type and charset into the HTTP Content-Type value.
        return PlatformUtils.getHttpContentType(contentType, charset);
    }

    /**
     * Checks if is local request.
     *
     * @param req the req
     * @return true, if is local request
     */
    private boolean isLocalRequest(HttpServletRequest req) {
        String serverName = req.getServerName();
        // Both conditions must hold: the Host name used by the client is local and the remote
        // address is loopback.
        return ("localhost".equals(serverName) || "127.0.0.1".equals(serverName))
                && isLoopbackAddress(req.getRemoteAddr());
    }

    /**
     * Checks if the given address is a loopback address.
     *
     * @param addr the address
     * @return true, if is loopback address
     */
    private static boolean isLoopbackAddress(String addr) {
        // Null or empty addresses count as non-local, so license checking stays on.
        if (addr == null || "".equals(addr)) {
            return false;
        }
        try {
            // A literal IP is parsed without DNS; a host name could trigger a lookup, and an
            // unresolvable one counts as non-local.
            return InetAddress.getByName(addr).isLoopbackAddress();
        } catch (UnknownHostException ex) {
            return false;
        }
    }

    /**
     * Checks if is char stream.
     *
     * @return true, if is char stream
     */
    private boolean isCharStream() {
        // Any protocol type forces the binary stream even for XML content types.
        if (getProtocolTypeCount() == 0) {
            String contentType = getCurrentContentType();
            // Only these three types are written as characters; PlatformSsv, PlatformBinary and
            // others use the byte stream.
            return "PlatformXml".equals(contentType) ||
            	"MiXml".equals(contentType)||
            	"PlatformHtml".equals(contentType) ;
        }
        return false;
    }
}
