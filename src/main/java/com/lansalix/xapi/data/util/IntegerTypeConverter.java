package com.lansalix.xapi.data.util;

/**
 * Converts an int (boxed to Integer) to the other column types.
 */
class IntegerTypeConverter extends NumberTypeConverter {
}
