package com.lansalix.xapi.data.util;

/**
 * Converts a long (boxed to Long) to the other column types.
 */
class LongTypeConverter extends NumberTypeConverter {
}
