/*
 * Turns an incoming servlet request into platform data. When built from an HttpServletRequest,
 * receiveData first settles the content type and charset from the request headers. A form-encoded
 * POST has its parameters turned into datasets. Any other request hands the servlet input stream
 * to the superclass parser, then adds query parameters as datasets or as variables when two
 * properties ask for it. The stream and reader constructors skip all HTTP handling and leave
 * reading to the superclass. A content type or charset passed to a constructor always takes
 * precedence over what the headers say.
 */
package com.lansalix.xapi.tx;

import com.lansalix.xapi.data.DataSet;
import com.lansalix.xapi.data.PlatformData;
import com.lansalix.xapi.data.VariableList;
import com.lansalix.xapi.util.StringUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpPlatformRequest extends PlatformRequest {

	private Log log = LogFactory.getLog(HttpPlatformRequest.class);

	private static final String REGISTER_GET_PARAMETER = "http.getparameter.register";

	private static final String GET_PARAMETER_AS_VARIABLE = "http.getparameter.asvariable";

	private HttpServletRequest httpReq;

	public HttpPlatformRequest(InputStream in) {
		super(in);
	}

	public HttpPlatformRequest(InputStream in, String contentType) {
		super(in, contentType);
	}

	public HttpPlatformRequest(InputStream in, String contentType,
			String charset) {
		super(in, contentType, charset);
	}

	public HttpPlatformRequest(Reader reader) {
		super(reader);
	}

	public HttpPlatformRequest(Reader reader, String contentType) {
		super(reader, contentType);
	}

	public HttpPlatformRequest(Reader reader, String contentType,
			String charset) {
		super(reader, contentType, charset);
	}

	public HttpPlatformRequest(HttpServletRequest httpReq) {
		this(httpReq, null, null);
	}

	public HttpPlatformRequest(HttpServletRequest httpReq, String contentType) {
		this(httpReq, contentType, null);
	}

	public HttpPlatformRequest(HttpServletRequest httpReq, String contentType,
			String charset) {
		super(contentType, charset);
		this.httpReq = httpReq;

		setCheckLicense(!isLocalRequest(httpReq));
	}

	public Object getProperty(String key) {
		return super.getProperty(key);
	}

	public void setProperty(String key, Object value) {
		super.setProperty(key, value);
	}

	public void receiveData() throws PlatformException {

		if (isCurrentVerbose()) {
			if (log.isInfoEnabled())
				log.info("Receiving data from HTTP: " + toSimpleString());
		} else {
			if (log.isDebugEnabled())
				log.debug("Receiving data from HTTP: " + toSimpleString());
		}

		// Instances built from a stream or reader have no servlet request, so the superclass reads
		// from its own source.
		if (httpReq == null) {
			super.receiveData();
			return;
		}

		int contentLength = httpReq.getContentLength();
		if (log.isDebugEnabled())
			log.debug("Receiving data: contentLength=" + contentLength);

		try {
			// Must run before any reading, so that the parser sees the final content type and
			// charset.
			findContentTypeAndCharset(httpReq);
			getCurrentCharset();

			boolean isHttpPost = isHttpPost(httpReq);
			if (log.isDebugEnabled())
				log.debug("Checking HTTP POST: isHttpPost=" + isHttpPost);

			// In a form POST the body is the parameter string, so the body is consumed as
			// parameters and never passed to the parser.
			if (isHttpPost) {
				// Case: application/x-www-form-urlencoded PostData
				setData(createEmptyData());
				parseHttpParametersToDataSet(httpReq);
			} else {
				// getContentLength returns -1 when the length is unknown, so such a body is
				// treated like an empty one and is not read.
				if (contentLength > 0) {
					// Case: request body present
					readFrom(httpReq);

				} else {
					// Case contentLength == 0
					setData(createEmptyData());
				}

				// Query parameters are added only when property "http.getparameter.register"
				// equals the string "true". "http.getparameter.asvariable" then chooses variables
				// over datasets.
				if (isRegisterGetParameter()) {
					if (isRegisterGetParameterAsVariable()) {
						// Case: GetParameter as variables
						parseHttpParametersToVariables(httpReq);
					} else {
						// Case: GetParameter as datasets
						parseHttpParametersToDataSet(httpReq);
					}
				}
			}
		} catch (PlatformException ex) {
			// A PlatformException passes through unchanged; any other Throwable, Errors included,
			// is logged and wrapped.
			throw ex;
		} catch (Throwable th) {
			if (log.isErrorEnabled())
				log.error("Receiving data failed", th);
			throw new PlatformException("Receiving data failed", th);
		}
	}

	void readFrom(HttpServletRequest httpReq) throws PlatformException {
		InputStream httpMultipartInputStream = null;
		try {
			httpMultipartInputStream = httpReq.getInputStream();
			// The servlet stream becomes the superclass input before super.receiveData parses it.
			setInputStream(httpMultipartInputStream);
		} catch (IOException ex) {
			if (log.isErrorEnabled())
				log.error("Could not get HTTP InputStream", ex);
			throw new PlatformException("Could not get HTTP InputStream", ex);
		}

		super.receiveData();
	}

	/**
	 * Builds two datasets. "httpData" has one column per parameter and one row per value index;
	 * "httpDataCount" has a single row holding each parameter's number of values. Example:
	 * a=1&a=2&b=3 gives httpData rows [a=1, b=3] and [a=2, b unset], and counts a=2, b=1. Nothing
	 * is added when there are no parameters.
	 */
	void parseHttpParametersToDataSet(HttpServletRequest httpReq) {
		if (log.isDebugEnabled())
			log.debug("Parsing HTTP Parameters: " + this);

		if (getData() == null)
			setData(createEmptyData());

		Enumeration names = httpReq.getParameterNames();
		if (names.hasMoreElements()) {

			DataSet httpData = new DataSet("httpData");
			DataSet httpDataCount = new DataSet("httpDataCount");
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				httpData.addColumn(name, 2, 256);
				httpDataCount.addColumn(name, 3, 4);
			}
			httpDataCount.newRow();

			int columnCount = httpData.getColumnCount();
			for (int i = 0; i < columnCount; i++) {
				String name = httpData.getColumn(i).getName();
				String[] values = httpReq.getParameterValues(name);
				if (values == null || values.length == 0) {
					// Parameter has no value
					httpDataCount.set(0, name, 0);
				} else {
					int count = values.length;
					httpDataCount.set(0, name, count);

					// Rows grow to the largest value count seen so far, so parameters with fewer
					// values leave their later cells unset.
					int n = count - httpData.getRowCount();
					if (n > 0) {
						for (int j = 0; j < n; j++) {
							httpData.newRow();
						}
					}

					for (int j = 0; j < count; j++) {
						httpData.set(j, name, values[j]);
					}
				}
			}

			getData().addDataSet(httpData);
			getData().addDataSet(httpDataCount);
		}
	}

	/**
	 * Each parameter becomes one variable in the current data's variable list holding only its
	 * first value, because getParameter returns the first of several values.
	 */
	void parseHttpParametersToVariables(HttpServletRequest httpReq) {
		if (log.isDebugEnabled())
			log.debug("Parsing HTTP Parameters: " + this);

		if (getData() == null)
			setData(createEmptyData());

		VariableList vl = getData().getVariableList();

		Enumeration names = httpReq.getParameterNames();
		if (names.hasMoreElements()) {
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				String value = httpReq.getParameter(name);
				vl.add(name, value);
			}
		}
	}

	private void findContentTypeAndCharset(HttpServletRequest httpReq) {
		String httpContentType = httpReq.getContentType();
		String httpContentEncoding = httpReq.getHeader("Content-Encoding");
		String userAgent = httpReq.getHeader("User-Agent");

		if (log.isDebugEnabled()) {
			try {
				log.debug("Reading data: httpContentType="
						+ (httpContentType != null ? URLEncoder.encode(
								httpContentType, "UTF-8") : null)
						+ ", httpContentEncoding="
						+ (httpContentEncoding != null ? URLEncoder.encode(
								httpContentEncoding, "UTF-8") : null)
						+ ", userAgent="
						+ (userAgent != null ? URLEncoder.encode(userAgent,
								"UTF-8") : null));
			} catch (UnsupportedEncodingException e) {
				log.debug("UnsupportedEncodingException");
			}
		}

		// Header-derived values only fill in a content type or charset that is still null.
		String contentType = getContentType();
		if (contentType == null)
			contentType = findContentType(httpContentType, userAgent);

		String charset = getCharset();
		if (charset == null)
			charset = findCharset(httpContentType);

		setContentType(contentType);
		setCharset(charset);
	}

	/**
	 * Maps the media type before any ';' to a protocol name. Example: "text/xml; charset=UTF-8"
	 * gives "text/xml", then "PlatformXml", or "MiXml" when the User-Agent starts with
	 * "MiPlatform". Matching is exact, so any other type or spelling yields null.
	 */
	String findContentType(String httpContentType, String userAgent) {
		String contentType;

		if (StringUtils.isEmpty(httpContentType))
			return null;

		int index = httpContentType.indexOf(';');
		if (index == -1)
			contentType = httpContentType;
		else
			contentType = httpContentType.substring(0, index);

		if ("text/xml".equals(contentType)) {
			if (isMiPlatform(userAgent))
				return "MiXml";
			else
				return "PlatformXml";
		} else if ("application/octet-stream".equals(contentType)) {
			if (isMiPlatform(userAgent))
				return "MiBinary";
			else
				return "PlatformBinary";
		} else if ("text/html".equals(contentType)) {
			return "PlatformHtml";
		}

		return null;
	}

	/**
	 * Splits the header at ';', then the second part at '='. The value is returned only when the
	 * key is exactly "charset" and the value is non-empty; a null from either split gives null.
	 */
	String findCharset(String httpContentType) {
		String[] types = PlatformUtils.splitKeyAndValue(httpContentType, ';');
		if (types == null)
			return null;

		String[] charset = PlatformUtils.splitKeyAndValue(types[1], '=');
		if (charset == null)
			return null;

		if ("charset".equals(charset[0])
				&& !StringUtils.isEmpty(charset[1]))
			return charset[1];

		return null;
	}

	private boolean isMiPlatform(String userAgent) {
		if (userAgent == null)
			return false;

		return userAgent.startsWith("MiPlatform");
	}

	/**
	 * Exact equality means a header like "application/x-www-form-urlencoded; charset=UTF-8" does
	 * not count as a form POST and takes the body path.
	 */
	private boolean isHttpPost(HttpServletRequest httpReq) {
		return "application/x-www-form-urlencoded"
				.equals(httpReq.getContentType());
	}

	private boolean isLocalRequest(HttpServletRequest httpReq) {
		String serverName = httpReq.getServerName();
		return "localhost".equals(serverName) || "127.0.0.1".equals(serverName);
	}

	private boolean isRegisterGetParameter() {
		return "true".equals(getProperty(REGISTER_GET_PARAMETER));
	}

	private boolean isRegisterGetParameterAsVariable() {
		return "true".equals(getProperty(GET_PARAMETER_AS_VARIABLE));
	}

	private PlatformData createEmptyData() {
		return new PlatformData();
	}
}
