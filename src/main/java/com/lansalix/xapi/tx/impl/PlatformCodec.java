/*
 * Replaces NUL characters in strings with a substitute character when a global property turns this
 * on. Both settings are read once in the constructor, so an existing instance ignores later
 * property changes.
 */
package com.lansalix.xapi.tx.impl;

import com.lansalix.xapi.util.PlatformGlobals;

class PlatformCodec
{
	private static final String CONVERSION_NULL_CHAR_KEY = "platform.tx.DataSerializer.conversion.nullchar";

	private static final String CONVERSION_NULL_CHAR_REPLACE_CHAR_KEY = "platform.tx.DataSerializer.conversion.nullchar.replacechar";

	private static final char NULL_CHAR = '\0';

	private boolean isConversionNullChar;

	private char nullCharReplaceChar;

	public PlatformCodec()
	{
		init();
	}

	public String encode(String str)
	{
		if(isConversionNullChar)
			str = str.replace('\0', nullCharReplaceChar);

		return str;
	}

	private void init()
	{
		isConversionNullChar = PlatformGlobals.getBooleanProperty(CONVERSION_NULL_CHAR_KEY, false);
		nullCharReplaceChar = PlatformGlobals.getCharProperty(CONVERSION_NULL_CHAR_REPLACE_CHAR_KEY, '.');
	}
}
