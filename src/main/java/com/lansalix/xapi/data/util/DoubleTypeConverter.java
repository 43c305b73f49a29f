package com.lansalix.xapi.data.util;

/**
 * Converts a double (boxed to Double) to the other column types.
 */
class DoubleTypeConverter extends NumberTypeConverter {
}
