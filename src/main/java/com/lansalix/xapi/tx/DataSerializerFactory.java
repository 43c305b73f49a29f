/*
 * Keeps one static map from keys of the form type plus a kind suffix to either a ready instance or
 * a Class, covering serializers, part serializers and deserializers. The static block fills the
 * built-in entries, and the register methods validate a type and add or replace entries at run
 * time. Each getter looks up its key. It returns a stored instance as-is, or builds a new object
 * from a stored Class on every call. It returns null when nothing usable is found, so callers must
 * check for null.
 */
package com.lansalix.xapi.tx;

import com.lansalix.xapi.tx.impl.MiBinaryDataDeserializer;
import com.lansalix.xapi.tx.impl.MiBinaryDataSerializer;
import com.lansalix.xapi.tx.impl.MiXmlDataDeserializer;
import com.lansalix.xapi.tx.impl.MiXmlDataSerializer;
import com.lansalix.xapi.tx.impl.PlatformBinaryDataDeserializer;
import com.lansalix.xapi.tx.impl.PlatformBinaryDataSerializer;
import com.lansalix.xapi.tx.impl.PlatformBinaryPartDataSerializer;
import com.lansalix.xapi.tx.impl.PlatformHtmlDataSerializer;
import com.lansalix.xapi.tx.impl.PlatformSsvDataDeserializer;
import com.lansalix.xapi.tx.impl.PlatformSsvDataSerializer;
import com.lansalix.xapi.tx.impl.PlatformSsvExtDataSerializer;
import com.lansalix.xapi.tx.impl.PlatformSsvPartDataSerializer;
import com.lansalix.xapi.tx.impl.PlatformXmlDataDeserializer;
import com.lansalix.xapi.tx.impl.PlatformXmlDataSerializer;
import com.lansalix.xapi.tx.impl.PlatformXmlPartDataSerializer;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class DataSerializerFactory.
 */
public class DataSerializerFactory {
    
    /** The Constant SUFFIX_PART_SERIALIZER. */
    private static final String SUFFIX_PART_SERIALIZER = ".partserializer";

    /** The Constant SUFFIX_DESERIALIZER. */
    private static final String SUFFIX_DESERIALIZER = ".deserializer";

    /** The Constant SUFFIX_SERIALIZER. */
    private static final String SUFFIX_SERIALIZER = ".serializer";

    /** The filters. */
    private static Map filters;
    static {
        // All three kinds share this one map, and the suffix keeps their keys apart. For example,
        // "PlatformXml.serializer" and "PlatformXml.deserializer" are separate entries.
        filters = new HashMap();
        // These defaults are loaded once, when the class is first used; a later register call with
        // the same trimmed type and kind replaces a default entry.
        initSerializers(filters);
        initPartSerializers(filters);
        initDeserializers(filters);
    }

    /**
     * Creates a new DataSerializerFactory object.
     */
    private DataSerializerFactory() {
    }

    /**
     * Gets the serializer.
     *
     * @param type the type
     * @return the serializer
     */
    public static DataSerializer getSerializer(String type) {
        // The key is built from the type as given, without trimming, while the register methods
        // store trimmed keys. A null type becomes the key "null.serializer", which checkType never
        // lets anyone register, so the call returns null.
        Object serializer = filters.get(type + SUFFIX_SERIALIZER);
        
        // A stored instance is shared. Every caller gets the same object, which among the defaults
        // is only the PlatformHtml serializer.
        if (serializer instanceof DataSerializer) {
            return (DataSerializer) serializer;
        } else if (serializer instanceof Class) {
            try {
                // A stored Class yields a fresh object per call through its no-argument
                // constructor.
                return (DataSerializer) ((Class) serializer).newInstance();
            } catch (Throwable ex) {
                Log log = LogFactory.getLog(DataSerializerFactory.class);
                if (log.isErrorEnabled()) {
                    log.error("Could not create DataSerializer: type=" + type,
                            ex);
                }
                return null;
            }
        } else {
            // Reached for unknown types, such as "MiXml" before anything is registered under
            // another name, and for values that are neither an instance nor a Class.
            return null;
        }
    }

    /**
     * Gets the part serializer.
     *
     * @param type the type
     * @return the part serializer
     */
    public static PartDataSerializer getPartSerializer(String type) {
        // Follows the same instance-or-Class rule as getSerializer, using the part suffix. Every
        // default entry here is a Class, so each call creates a new object.
        Object serializer = filters.get(type + SUFFIX_PART_SERIALIZER);
        if (serializer instanceof PartDataSerializer) {
            return (PartDataSerializer) serializer;
        } else if (serializer instanceof Class) {
            try {
                return (PartDataSerializer) ((Class) serializer).newInstance();
            } catch (Throwable ex) {
                // Any construction or cast failure is logged here and reported to the caller only
                // as null.
                Log log = LogFactory.getLog(DataSerializerFactory.class);
                if (log.isErrorEnabled()) {
                    log.error(
                            "Could not create PartDataSerializer: type=" + type,
                            ex);
                }
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Gets the deserializer.
     *
     * @param type the type
     * @return the deserializer
     */
    public static DataDeserializer getDeserializer(String type) {
        // Deserializer defaults are all Class entries, so every successful default lookup returns
        // a new object.
        Object deserializer = filters.get(type + SUFFIX_DESERIALIZER);
        
        if (deserializer instanceof DataDeserializer) {
            return (DataDeserializer) deserializer;
        } else if (deserializer instanceof Class) {
            try {
                return (DataDeserializer) ((Class) deserializer).newInstance();
            } catch (Throwable ex) {
                Log log = LogFactory.getLog(DataSerializerFactory.class);
                if (log.isErrorEnabled()) {
                    log.error("Could not create DataDeserializer: type=" + type,
                            ex);
                }
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Register serializer.
     *
     * @param type the type
     * @param serializer the serializer
     */
    public static void registerSerializer(String type, Object serializer) {
        // Validation runs first, so the trim below never sees null. An IllegalArgumentException
        // from it reaches the caller, unlike the other failures here, which are only logged.
        checkType(type);
        Log log = LogFactory.getLog(DataSerializerFactory.class);
        // The key uses the trimmed type, so "  MiXml " is stored as "MiXml.serializer", while the
        // log messages show the type untrimmed.
        String contentType = type.trim();

        // An instance is stored as-is and handed to every later getSerializer call for this type.
        if (serializer instanceof DataSerializer) {
            filters.put(contentType + SUFFIX_SERIALIZER, serializer);
            if (log.isDebugEnabled()) {
                log.debug("Register DataSerializer: type=" + type +
                        ", serializer=" + serializer);
            }
        } else if (serializer instanceof Class) {
            try {
                // This trial object is built only to check its type and is then dropped. The Class
                // itself is stored, so lookups keep creating fresh objects, and the constructor
                // runs one extra time at registration.
                Object obj = ((Class) serializer).newInstance();
                if (obj instanceof DataSerializer) {
                    filters.put(contentType + SUFFIX_SERIALIZER, serializer);
                    if (log.isDebugEnabled()) {
                        log.debug("Register DataSerializer: type=" + type +
                                ", serializer=" + serializer);
                    }
                } else {
                    // A class whose objects are not DataSerializer is not stored, and any existing
                    // entry for this type is left unchanged.
                    if (log.isWarnEnabled()) {
                        log.warn("Could not register DataSerializer: type=" +
                                type + ", serializer=" + serializer);
                    }
                }
            } catch (Throwable ex) {
                // A constructor failure, such as a missing no-argument constructor or an abstract
                // class, leaves the map unchanged and is not rethrown.
                if (log.isErrorEnabled()) {
                    log.error("Could not register DataSerializer: type=" + type +
                            ", serializer=" + serializer, ex);
                }
            }
        } else {
            // A null value or any other object lands here and is only warned about.
            if (log.isWarnEnabled()) {
                log.warn("Could not register DataSerializer: type=" + type +
                        ", serializer=" + serializer);
            }
        }
    }

    /**
     * Register part serializer.
     *
     * @param type the type
     * @param serializer the serializer
     */
    public static void registerPartSerializer(String type, Object serializer) {
        // Same steps as registerSerializer, checked against PartDataSerializer and stored under
        // the part suffix.
        checkType(type);

        Log log = LogFactory.getLog(DataSerializerFactory.class);
        String contentType = type.trim();

        if (serializer instanceof PartDataSerializer) {
            filters.put(contentType + SUFFIX_PART_SERIALIZER, serializer);
            if (log.isDebugEnabled()) {
                log.debug("Register PartDataSerializer: type=" + type +
                        ", serializer=" + serializer);
            }
        } else if (serializer instanceof Class) {
            try {
                // Built only to check the type; the Class is what gets stored.
                Object obj = ((Class) serializer).newInstance();
                if (obj instanceof PartDataSerializer) {
                    filters.put(contentType + SUFFIX_PART_SERIALIZER, serializer);
                    if (log.isDebugEnabled()) {
                        log.debug("Register PartDataSerializer: type=" + type +
                                ", serializer=" + serializer);
                    }
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn("Could not register PartDataSerializer: type=" +
                                type + ", serializer=" + serializer);
                    }
                }
            } catch (Throwable ex) {
                if (log.isErrorEnabled()) {
                    log.error("Could not register PartDataSerializer: type=" +
                            type + ", serializer=" + serializer, ex);
                }
            }
        } else {
            if (log.isWarnEnabled()) {
                log.warn("Could not register PartDataSerializer: type=" + type +
                        ", serializer=" + serializer);
            }
        }
    }

    /**
     * Register deserializer.
     *
     * @param type the type
     * @param deserializer the deserializer
     */
    public static void registerDeserializer(String type, Object deserializer) {
        // Same steps as registerSerializer, checked against DataDeserializer and stored under the
        // deserializer suffix.
        checkType(type);

        Log log = LogFactory.getLog(DataSerializerFactory.class);
        String contentType = type.trim();

        if (deserializer instanceof DataDeserializer) {
            filters.put(contentType + SUFFIX_DESERIALIZER, deserializer);
            if (log.isDebugEnabled()) {
                log.debug("Register DataDeserializer: type=" + type +
                        ", deserializer=" + deserializer);
            }
        } else if (deserializer instanceof Class) {
            try {
                // Built only to check the type; the Class is what gets stored.
                Object obj = ((Class) deserializer).newInstance();
                if (obj instanceof DataDeserializer) {
                    filters.put(contentType + SUFFIX_DESERIALIZER, deserializer);
                    if (log.isDebugEnabled()) {
                        log.debug("Register DataDeserializer: type=" + type +
                                ", deserializer=" + deserializer);
                    }
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn("Could not register DataDeserializer: type=" +
                                type + ", deserializer=" + deserializer);
                    }
                }
            } catch (Throwable ex) {
                if (log.isErrorEnabled()) {
                    log.error("Could not register DataDeserializer: type=" +
                            type + ", deserializer=" + deserializer, ex);
                }
            }
        } else {
            if (log.isWarnEnabled()) {
                log.warn("Could not register DataDeserializer: type=" + type +
                        ", deserializer=" + deserializer);
            }
        }
    }

    /**
     * Inits the serializers.
     *
     * @param filters the filters
     */
    private static void initSerializers(Map filters) {
        // Default serializers are stored as classes, so each lookup creates a new object.
        filters.put("PlatformXml" + SUFFIX_SERIALIZER,
                PlatformXmlDataSerializer.class);
        filters.put("PlatformBinary" + SUFFIX_SERIALIZER,
                PlatformBinaryDataSerializer.class);
        filters.put("PlatformSsv" + SUFFIX_SERIALIZER,
                PlatformSsvDataSerializer.class);
        filters.put("MiXml" + SUFFIX_SERIALIZER,
                MiXmlDataSerializer.class);
        filters.put("MiBinary" + SUFFIX_SERIALIZER,
                MiBinaryDataSerializer.class);
        // This is the only default stored as a ready instance, so getSerializer("PlatformHtml")
        // returns the same object every time.
        filters.put("PlatformHtml" + SUFFIX_SERIALIZER,
                new PlatformHtmlDataSerializer());
        // PlatformSsvExt has only a serializer entry here, so getDeserializer and
        // getPartSerializer for it return null unless something is registered.
        filters.put("PlatformSsvExt" + SUFFIX_SERIALIZER,
        		PlatformSsvExtDataSerializer.class);
    }

    /**
     * Inits the part serializers.
     *
     * @param filters the filters
     */
    private static void initPartSerializers(Map filters) {
        // Part serializers exist only for PlatformXml, PlatformBinary and PlatformSsv;
        // getPartSerializer("MiXml") returns null by default.
        filters.put("PlatformXml" +
                SUFFIX_PART_SERIALIZER, PlatformXmlPartDataSerializer.class);
        filters.put("PlatformBinary" +
                SUFFIX_PART_SERIALIZER,
                PlatformBinaryPartDataSerializer.class);
        filters.put("PlatformSsv" +
                SUFFIX_PART_SERIALIZER, PlatformSsvPartDataSerializer.class);
    }

    /**
     * Inits the deserializers.
     *
     * @param filters the filters
     */
    private static void initDeserializers(Map filters) {
        // Five deserializers are registered, and PlatformHtml and PlatformSsvExt have none.
        filters.put("PlatformXml" + SUFFIX_DESERIALIZER,
                PlatformXmlDataDeserializer.class);
        filters.put("PlatformBinary" + SUFFIX_DESERIALIZER,
                PlatformBinaryDataDeserializer.class);
        filters.put("PlatformSsv" + SUFFIX_DESERIALIZER,
                PlatformSsvDataDeserializer.class);
        filters.put("MiXml" + SUFFIX_DESERIALIZER,
                MiXmlDataDeserializer.class);
        filters.put("MiBinary" + SUFFIX_DESERIALIZER,
                MiBinaryDataDeserializer.class);
    }

    /**
     * Check type.
     *
     * @param type the type
     */
    private static void checkType(String type) {
        // validate the parameter
        if (type == null || "".equals(type)) {
            // A null or empty type is refused before any map key is built.
            throw new IllegalArgumentException("No type specified");
        } else if (type.charAt(0) == ' ' && "".equals(type.trim())) {
            // A type that starts with a space and trims to nothing is rejected. For example, "   "
            // throws here, while " MiXml" passes and is later stored as "MiXml".
            throw new IllegalArgumentException("Invalid type: \"" + type + "\"");
        }
    }
}
