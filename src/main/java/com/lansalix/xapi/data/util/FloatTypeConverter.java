package com.lansalix.xapi.data.util;

/**
 * Converts a float (boxed to Float) to the other column types.
 */
class FloatTypeConverter extends NumberTypeConverter {
}
