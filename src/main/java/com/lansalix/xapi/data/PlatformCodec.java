/*
 * Replaces NUL characters in strings with a configured character; the constructor reads both
 * platform settings once, and encode applies them only when conversion is enabled.
 */
package com.lansalix.xapi.data;

import com.lansalix.xapi.util.PlatformGlobals;

class PlatformCodec
{
  private static final String CONVERSION_NULL_CHAR_KEY = "platform.tx.DataSerializer.conversion.nullchar";
  private static final String CONVERSION_NULL_CHAR_REPLACE_CHAR_KEY = "platform.tx.DataSerializer.conversion.nullchar.replacechar";
  private static final char NULL_CHAR = '\000';
  private char nullCharReplaceChar;
  private boolean isConversionNullChar;

  public PlatformCodec()
  {
    init();
  }

  public String encode(String text)
  {
    // Off unless the property is true; when on, a null text throws, since replace is called on it.
    if (this.isConversionNullChar) {
      text = text.replace('\000', this.nullCharReplaceChar);
    }
    return text;
  }

  private void init()
  {
    this.isConversionNullChar = PlatformGlobals.getBooleanProperty("platform.tx.DataSerializer.conversion.nullchar", false);

    // Falls back to '.', so with conversion on "a\0b" encodes as "a.b".
    this.nullCharReplaceChar = PlatformGlobals.getCharProperty("platform.tx.DataSerializer.conversion.nullchar.replacechar", '.');
  }
}
