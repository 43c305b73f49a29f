/*
 * Sends platform data back through a servlet response. sendData sets the HTTP Content-Type from
 * the current content type and charset. It then takes the servlet writer or output stream unless
 * one was already supplied, clears a JSP writer's buffered page output, and lets the superclass
 * serialize. Each instance allows one sendData call. Constructors that take a PlatformRequest pass
 * it to the superclass; those that take an HttpServletRequest turn license checking off for local
 * server names.
 */
package com.lansalix.xapi.tx;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.JspWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpPlatformResponse extends PlatformResponse {

	private Log log = LogFactory.getLog(HttpPlatformResponse.class);

	private HttpServletResponse httpRes;

	/**
	 * Set before any work is done, so even a failed first call blocks further sendData calls.
	 */
	private boolean isSent;

	public HttpPlatformResponse(HttpServletResponse httpRes) {
		this(httpRes, (String) null);
	}

	public HttpPlatformResponse(HttpServletResponse httpRes, String contentType) {
		this(httpRes, contentType, null);
	}

	public HttpPlatformResponse(HttpServletResponse httpRes, String contentType,
			String charset) {
		super(contentType, charset);
		this.httpRes = httpRes;
	}

	public HttpPlatformResponse(HttpServletResponse httpRes,
			HttpServletRequest httpReq) {
		this(httpRes);
		setCheckLicense(!isLocalRequest(httpReq));
	}

	public HttpPlatformResponse(HttpServletResponse httpRes, PlatformRequest req) {
		super(req);
		this.httpRes = httpRes;
	}

	public HttpPlatformResponse(HttpServletResponse httpRes, Writer out) {
		this(httpRes, out, (String) null);
	}

	public HttpPlatformResponse(HttpServletResponse httpRes, Writer out,
			String contentType) {
		this(httpRes, out, contentType, null);
	}

	public HttpPlatformResponse(HttpServletResponse httpRes, Writer out,
			String contentType, String charset) {
		super(out, contentType, charset);
		this.httpRes = httpRes;
	}

	public HttpPlatformResponse(HttpServletResponse httpRes, Writer out,
			HttpServletRequest httpReq) {
		this(httpRes, out);
		setCheckLicense(!isLocalRequest(httpReq));
	}

	public HttpPlatformResponse(HttpServletResponse httpRes, Writer out,
			PlatformRequest req) {
		super(out, req);
		this.httpRes = httpRes;
	}

	public void sendData() throws PlatformException {
		if (isSent)
			throw new PlatformException("sendData() has already been called");
		isSent = true;

		if (isCurrentVerbose()) {
			if (log.isInfoEnabled())
				log.info("Sending data to HTTP: " + toSimpleString());
		} else {
			if (log.isDebugEnabled())
				log.debug("Sending data to HTTP: " + toSimpleString());
		}

		String httpContentType = getHttpContentType();
		String charset = getCurrentCharset();
		if (log.isDebugEnabled()) {
			try {
				log.debug("Sending data: httpContentType="
						+ URLEncoder.encode(httpContentType, "UTF-8")
						+ ", charset="
						+ URLEncoder.encode(charset, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				log.debug("Sending data: UnsupportedEncodingException");
			}
		}

		// Set before getWriter because the servlet container only applies the charset to a writer
		// obtained after the content type is set.
		httpRes.setContentType(httpContentType);
		// A writer or stream supplied through a constructor is used as it is.
		if (getOutputStream() == null && getWriter() == null) {
			if (isCharStream()) {
				try {
					Writer writer = httpRes.getWriter();
					setWriter(writer);
				} catch (IOException ex) {
					if (log.isErrorEnabled())
						log.error("Could not get HTTP Writer", ex);

					throw new PlatformException("Could not get HTTP Writer", ex);
				}
			} else {
				try {
					OutputStream outputstream = httpRes.getOutputStream();
					setOutputStream(outputstream);
				} catch (IOException ex) {
					if (log.isErrorEnabled())
						log.error("Could not get HTTP OutputStream", ex);

					throw new PlatformException(
							"Could not get HTTP OutputStream", ex);
				}
			}
		}

		// Discards JSP output buffered so far, so only the serialized data reaches the client.
		if (!useOutputStream() && getWriter() instanceof JspWriter) {
			try {
				JspWriter jspWriter = (JspWriter) getWriter();
				jspWriter.clearBuffer();
			} catch (IOException ex) {
				if (log.isErrorEnabled())
					log.error("Could not clear JSP Buffer", ex);

				throw new PlatformException("Could not clear JSP Buffer", ex);
			}

		}

		super.sendData();
	}

	String getHttpContentType() {
		String contentType = getCurrentContentType();
		String charset = getCurrentCharset();
		return PlatformUtils.getHttpContentType(
				contentType, charset);
	}

	/**
	 * Accepts null; a null request counts as non-local, so license checking stays on.
	 */
	private boolean isLocalRequest(HttpServletRequest httpReq) {
		if (httpReq == null)
			return false;

		String serverName = httpReq.getServerName();
		return "localhost".equals(serverName) || "127.0.0.1".equals(serverName);
	}

	/**
	 * A character writer is chosen only when getProtocolTypeCount is 0 and the content type is
	 * PlatformXml, MiXml or PlatformHtml; every other case uses the byte stream.
	 */
	private boolean isCharStream() {
		if (getProtocolTypeCount() == 0) {
			String contentType = getCurrentContentType();

			return "PlatformXml".equals(contentType)
					|| "MiXml".equals(contentType)
					|| "PlatformHtml".equals(contentType);
		}

		return false;
	}
}
