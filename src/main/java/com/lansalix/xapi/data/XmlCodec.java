/*
 * Turns XML special characters and control characters into entity references and turns those
 * references back into characters. encode scans with needToEncode first and copies into a buffer
 * only when something must change. decode(String) first tests needToDecode, then streams the text
 * through decode(Reader), which uses a PushbackReader to look at most five characters past each
 * '&'. If decoding fails, the error is logged and the input is returned unchanged.
 */
package com.lansalix.xapi.data;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class XmlCodec
{
	public XmlCodec()
	{
		super();
	}
	
	/**
	 * A result with no special characters returns the same String instance. The buffer leaves room
	 * for about three 5-character entities, such as "&amp;" and "&lt;", beyond the input length.
	 */
	public String encode(String str)
	{
		// For null, empty or plain input the same instance is returned without a buffer.
		if (needToEncode(str))
		{
			int count = str.length();
			int maybeEncodingCount = 3;
			StringBuffer buf = new StringBuffer(count + maybeEncodingCount * 5);
			
			char ch;
			for (int i = 0; i < count; i++)
			{
				ch = str.charAt(i);
				if (needToEncode(ch))
				{
					// Each selected character expands to its entity. Example: "a<b" becomes
					// "a&lt;b".
					buf.append(encode(ch));	
				}
				else
				{
					buf.append(ch);
				}
			}
			return buf.toString();			
		}
		return str;
	}
	
	/**
	 * Control characters become decimal references. Example: a tab (9) becomes "&#9;". A space is
	 * encoded here, but needToEncode(char) never selects it, so encode(String) leaves spaces as
	 * they are.
	 */
	public String encode(char ch)
	{
		if (ch < 0x20)
		{
			return "&#" + (int)ch + ";";
		}
		else if (ch == 0x20)
		{
			return "&#32;";
		}
		else if (ch == '<')
		{
			return "&lt;";
		}
		else if (ch == '>')
		{
			return "&gt;";
		}
		else if (ch == '&')
		{
			return "&amp;";
		}
		else if (ch == '"')
		{
			return "&quot;";
		}
		else if (ch == '\'')
		{
			return "&apos;";
		}		
		return String.valueOf(ch);
	}
	
	public String decode(String str)
	{
		// Only strings that contain "&#" or one of the five named entities are read through
		// decode(Reader). Others, including null, come back unchanged.
		if (needToDecode(str))
		{
			Reader in = new StringReader(str);
			try
			{
				return decode(in);
			}
			catch (IOException ex)
			{
				Log log = LogFactory.getLog(XmlCodec.class);
				if (log.isErrorEnabled())
				{
					// Inputs of 512 characters or more are logged without their text.
					if (str.length() < 512)
					{
						log.error("Could not decode: " + str, ex);
					}
					else
					{
						log.error("Could not decode", ex);						
					}
				}
				return str;
			}
			finally
			{
				try
				{
					in.close();
				}
				catch (IOException ignored) { }
			}
		}
		return str;
	}
	
	public String decode(Reader in)
		throws IOException
	{
		CharArrayWriter out = new CharArrayWriter();
		// Five characters cover the longest names handled, "quot;" and "apos;", including the ';'.
		// The pushback buffer is the same size, so every character read after '&' can be unread.
		int bufferLen = 5;
		char[] buffer = new char[bufferLen];
		PushbackReader pin = new PushbackReader(in, bufferLen);
		try
		{
			int ch;
			while ((ch = pin.read()) != -1)
			{
				if (ch == '&')
				{
					// n is the position of ';' among the characters read after '&'
					int n = -1;
					int len = 0;
					for (int i = 0; i < bufferLen; i++)
					{
						// Reads at most five characters after '&', stopping at ';' or at end of
						// input; len counts how many were taken.
						int c = pin.read();
						if (c == -1)
						{
							break;
						}
						buffer[i] = (char)c;
						len = i + 1;
						if (buffer[i] == ';')
						{
							n = i;
							break;
						}
					}
					if (n == -1) //no ';'
					{
						// Without ';' the '&' is written as is and the characters read after it
						// are pushed back so they are processed again.
						out.write('&');
						pin.unread(buffer, 0, len);
						continue;
					}
					else if (n == 0) //'&;'
					{
						out.write('&');
						out.write(';');
						continue;
					}
					if (buffer[0] == '#') //numeric
					{
						// Example: "&#7;" gives n=2 and writes char 7. A two-digit reference like
						// "&#10;" gives n=3.
						if (n == 2 && buffer[1] >= '0' && buffer[1] <= '9')
						{
							out.write(buffer[1] - '0');
							continue;
						}
						if (n == 3)
						{
							int num = (buffer[1] - '0') * 10 + (buffer[2] - '0');
							if (num == 9)
							{
								out.write(9);
								continue;
							}
							else if (num == 10)
							{
								out.write(10);
								continue;
							}
							else if (num == 13)
							{
								out.write(13);
								continue;
							}
							else if (num == 32)
							{
								out.write(32);
								continue;
							}
							else if (num < 32)
							{
								// Any other value below 32 is written as that control character,
								// so "&#27;" writes 27. From 33 up, as in "&#65;", the characters
								// "#65" are written.
								out.write(num);
								continue;
							}
							else
							{
								out.write(buffer,0,n);
								continue;
							}
						}
						else
						{
							// References with three or more digits are written without '&' and
							// ';'. Example: "&#123;" gives n=4 and writes "#123".
							out.write(buffer,0,n);
							continue;							
						}
					}
					else
					{
						if (n == 2)
						{
							if (buffer[0] == 'l' && buffer[1] == 't')
							{
								out.write('<');
								continue;
							}
							else if (buffer[0] == 'g' && buffer[1] == 't')
							{
								out.write('>');
								continue;
							}
							else
							{
								// An unknown name is written without its '&' and ';'. Example:
								// "&xy;" gives "xy".
								out.write(buffer,0,n);
								continue;
							}
						}
						else if (n == 3)
						{
							if (buffer[0] == 'a' && buffer[1] == 'm' && buffer[2] == 'p')
							{
								out.write('&');
								continue;
							}
							else
							{
								out.write(buffer,0,n);
								continue;
							}
						}
						else if (n == 4)
						{
							if (buffer[0] == 'q' && buffer[1] == 'u' && buffer[2] == 'o' && buffer[3] == 't')
							{
								out.write('"');
								continue;
							}
							else if (buffer[0] == 'a' && buffer[1] == 'p' && buffer[2] == 'o' && buffer[3] == 's')
							{
								out.write('\'');
								continue;
							}
							else
							{
								out.write(buffer,0,n);
							}
						}
					}
				}
				else
				{
					out.write(ch);
				}
			}
		}
		finally
		{
			out.close();
		}
		return out.toString();
	}
	
	public boolean needToEncode(String str)
	{
		if (str == null || "".equals(str))
		{
			return false;
		}
		else
		{
			int count = str.length();
			char ch;
			for (int i = 0; i < count; i++)
			{
				ch = str.charAt(i);
				if (needToEncode(ch))
				{
					return true;	
				}
			}
			return false;			
		}
	}
	
	public boolean needToDecode(String str)
	{
		if (str == null || "".equals(str))
		{
			return false;
		}
		else
		{
			// Any "&#" starts decoding, even when no valid number follows. Text with '&' but none
			// of these sequences is left as it is.
			return str.indexOf("&#") != -1 ||
				str.indexOf("&lt;") != -1 ||
				str.indexOf("&gt;") != -1 ||
				str.indexOf("&amp;") != -1 ||
				str.indexOf("&quot;") != -1 ||
				str.indexOf("&apos;") != -1;			
		}
	}
	
	public boolean needToEncode(char ch)
	{
		// Every character chosen here comes back from decode: control characters as one- or
		// two-digit references, the rest as the five named entities.
		return ch < 0x20 ||
			ch == '<' ||
			ch == '>' ||
			ch == '&' ||
			ch == '\"' ||
			ch == '\'';		
	}	
}
