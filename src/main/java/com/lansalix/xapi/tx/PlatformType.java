/*
 * Groups string constants for platform content-type names, one compressed protocol name, HTTP MIME
 * types and the defaults. As interface fields they are implicitly public, static and final
 * compile-time constants, so code using them inlines the values and must be recompiled after any
 * change.
 */
package com.lansalix.xapi.tx;

/**
 * Platform types and charsets.
 */

public interface PlatformType
{
	// =================================================================================================================
	// CONTENT TYPE
	// -----------------------------------------------------------------------------------------------------------------
	public static final String CONTENT_TYPE_XML = "PlatformXml";

	public static final String CONTENT_TYPE_BINARY = "PlatformBinary";
	
	public static final String CONTENT_TYPE_HTML = "PlatformHtml";
	
	public static final String CONTENT_TYPE_SSV = "PlatformSsv";
	
	public static final String CONTENT_TYPE_SSV_EXT = "PlatformSsvExt";
	
	public static final String CONTENT_TYPE_MI_XML = "MiXml";
	
	public static final String CONTENT_TYPE_MI_BINARY = "MiBinary";

	// =================================================================================================================
	// PROTOCOL TYPE
	// -----------------------------------------------------------------------------------------------------------------
	public static final String PROTOCOL_TYPE_ZLIB = "PlatformZlib";

	// =================================================================================================================
	// HTTP
	// -----------------------------------------------------------------------------------------------------------------
	public static final String HTTP_CONTENT_TYPE_XML = "text/xml"; 
	
	/**
	 * MIME type for binary bodies; only XML, binary and HTML get HTTP types here, while the seven
	 * content names have none paired in code.
	 */
	public static final String HTTP_CONTENT_TYPE_BINARY = "application/octet-stream";

	public static final String HTTP_CONTENT_TYPE_HTML = "text/html";

	/**
	 * Aliases the XML content name, so changing CONTENT_TYPE_XML also moves this default.
	 */
	public static final String DEFAULT_CONTENT_TYPE = PlatformType.CONTENT_TYPE_XML;

	public static final String DEFAULT_HTTP_CONTENT_TYPE = HTTP_CONTENT_TYPE_XML;

	/**
	 * Charset given by its standard Java name rather than a Charset object.
	 */
	public static final String DEFAULT_CHAR_SET = "UTF-8";

}
