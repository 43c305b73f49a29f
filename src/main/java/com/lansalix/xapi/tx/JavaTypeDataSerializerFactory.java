/*
 * Keeps a static registry of serializers, keyed by type plus ".serializer" and preloaded with
 * classes for PlatformXml and PlatformBinary. An entry is either a shared instance or a class.
 * getSerializer returns an instance entry itself, a new object per call for a class entry, and
 * null for an unknown type or a failed instantiation. Registering a class instantiates it once to
 * check its type, then stores the class itself.
 */
package com.lansalix.xapi.tx;

import com.lansalix.xapi.tx.impl.PlatformBinaryJavaTypeDataSerializer;
import com.lansalix.xapi.tx.impl.PlatformXmlJavaTypeDataSerializer;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JavaTypeDataSerializerFactory {

	private static final String SUFFIX_SERIALIZER = ".serializer";

	// key: type + ".serializer"
	// value: JavaTypeDataSerializer | Class<JavaTypeDataSerializer>
	private static Map filters = new HashMap();

	static {
		initSerializers(filters);
	}

	/**
	 * The type is not trimmed here, while registerSerializer trims it, so " PlatformXml" finds
	 * nothing.
	 */
	public static JavaTypeDataSerializer getSerializer(String type) {
		Object serializer = filters.get(type + SUFFIX_SERIALIZER);
		if (serializer instanceof JavaTypeDataSerializer) {
			return (JavaTypeDataSerializer) serializer;
		} else if (serializer instanceof Class) {
			try {
				return (JavaTypeDataSerializer) ((Class) serializer)
						.newInstance();
			} catch (Throwable ex) {
				Log log = LogFactory.getLog(JavaTypeDataSerializerFactory.class);
				if (log.isErrorEnabled())
					log.error("Could not create JavaTypeDataSerializer: type=" + type,
							ex);
				return null;
			}
		} else {
			return null;
		}
	}

	public static void registerSerializer(String type, Object serializer) {
		checkType(type);

		Log log = LogFactory.getLog(JavaTypeDataSerializerFactory.class);

		// Trimmed, so " PlatformXml " registers under "PlatformXml" and replaces any earlier
		// entry.
		String contentType = type.trim();
		if (serializer instanceof JavaTypeDataSerializer) {
			filters.put(contentType + SUFFIX_SERIALIZER, serializer);
			if (log.isDebugEnabled())
				log.debug("Register JavaTypeDataSerializer: type=" + type
						+ ", serializer=" + serializer);
		} else if (serializer instanceof Class) {
			try {
				Object obj = ((Class) serializer).newInstance();
				if (obj instanceof JavaTypeDataSerializer) {
					// The class is stored rather than the test instance, so every lookup builds a
					// fresh serializer.
					filters.put(contentType + SUFFIX_SERIALIZER, serializer);
					if (log.isDebugEnabled())
						log.debug("Register JavaTypeDataSerializer: type=" + type
								+ ", serializer=" + serializer);
				} else {
					if (log.isWarnEnabled())
						log.warn("Could not register JavaTypeDataSerializer: type="
								+ type + ", serializer=" + serializer);
				}
			} catch (Throwable ex) {
				if (log.isErrorEnabled())
					log.error(
							"Could not register JavaTypeDataSerializer: type=" + type
									+ ", serializer=" + serializer, ex);
			}
		} else {
			if (log.isWarnEnabled())
				log.warn("Could not register JavaTypeDataSerializer: type=" + type
						+ ", serializer=" + serializer);
		}
	}

	private static void initSerializers(Map filters) {
		filters.put("PlatformXml" + SUFFIX_SERIALIZER, PlatformXmlJavaTypeDataSerializer.class);
		filters.put("PlatformBinary" + SUFFIX_SERIALIZER, PlatformBinaryJavaTypeDataSerializer.class);
	}

	private static void checkType(String type) {
		// type validation
		if (type == null || "".equals(type))
			throw new IllegalArgumentException("No type specified");
		// An all-whitespace type is rejected only when it starts with a space. "\t", for example,
		// passes and trims to an empty type registered under ".serializer".
		if (type.charAt(0) == ' ' && "".equals(type.trim()))
			throw new IllegalArgumentException("Invalid type: \"" + type + "\"");
	}

	/**
	 * Private constructor: the class exposes only static methods.
	 */
	private JavaTypeDataSerializerFactory() {
	}
}
