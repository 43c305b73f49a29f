/*
 * Escapes and unescapes XML character references in strings, with no fields, so calls share no
 * state. encode(String) first asks needToEncode(String) whether any char needs escaping and
 * returns the input as is when none does; otherwise it rebuilds the string, swapping each char
 * that needToEncode(char) accepts for the entity from encode(char). decode(String) parses only
 * when needToDecode finds a known entity prefix, then streams through decode(Reader). That method
 * looks at most five chars past each '&' for a closing ';' and maps a fixed set of named entities
 * and one- or two-digit references back to chars, copying other text through.
 */
package com.lansalix.xapi.tx.impl;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class XmlCodec
{
    /** Creates a new instance of this class. */
    public XmlCodec()
    {
    }

    public String encode(String str)
    {
        // Null or empty input fails this check and is returned unchanged, so no buffer is built
        // for strings with nothing to escape.
        if( needToEncode(str) )
        {
        	int inc = 3;
            // The starting capacity is the input length plus 15 chars of headroom for entity
            // growth; StringBuffer grows past that on its own when more chars are escaped.
            StringBuffer strBuf = new StringBuffer(	(str.length() + inc * 5));
            
            int count = str.length();
            for (int i = 0; i < count; i++)
            {
                char ch = str.charAt(i);

                // This test and encode(char) must agree on the same char set; a char accepted here
                // but not matched by a case in encode(char) comes back as itself.
                if( needToEncode(ch) )
                {
                    strBuf.append(encode(ch));
                }
                else
                {
                    strBuf.append(ch);
                }
            }

            return strBuf.toString();
        }
        
        return str;
    }

    
    /**
     * Control chars become decimal references, e.g. '\n' gives "&#10;". Space is also encoded, as
     * "&#32;". Keep this in step with needToEncode(char), because encode(String) calls this only
     * for chars that method accepts.
     */
    public String encode(char ch)
    {
        if (ch < 0x20)
        {
            return "&#" + (int)ch + ";";
        }
        else if (ch == ' ')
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
        else
        {
            return String.valueOf(ch);
        }
    }
    
    public String decode(String str)
    {
        // Null, empty or entity-free strings are returned as they are, without opening a reader.
        if( needToDecode(str) )
        {
            Reader in = new StringReader(str);
            try {
                return decode(in);
            }
            catch( IOException e )
            {
                // IOException is not expected from a StringReader; if one occurs, the input is
                // returned undecoded, and input of 512 chars or more is logged without its text.
                Log log = LogFactory.getLog( XmlCodec.class );
                if (log.isErrorEnabled()) {
                    if (str.length() < 512) {
                        log.error("Could not decode: " + str, e);
                    } else {
                        log.error("Could not decode", e);
                    }
                }
                return str;
            }
            finally
            {
                // Close failures are ignored because the result has already been produced or the
                // input returned.
                try { in.close(); } catch( IOException ioe ) {}
            }
        }
        return str;
    }
    /**
     * Reads the stream char by char into a CharArrayWriter; plain chars are copied, and each '&'
     * starts a short lookahead that is either decoded, written back literally or pushed back for
     * rescanning.
     */
    public String decode(Reader in) throws IOException
    {
        CharArrayWriter out = new CharArrayWriter();
        
        try
        {
            // Five chars is enough for the longest body handled, "quot;" or "apos;", and the
            // PushbackReader is sized to match so every lookahead char can be unread.
            final int BUF_LEN = 5;
            char[]    buffer  = new char[BUF_LEN];
            PushbackReader pin = new PushbackReader(in, BUF_LEN);
            
            while(true)
            {
                int ch = pin.read();
                
                if( ch == -1 )
                {
                    break;
                }
                
                if( ch == '&' )
                {
                    int end = -1;
                    int len = 0;
                    // Stops at the first ';' or at end of stream; len counts the chars taken so
                    // they can be pushed back if no ';' turns up.
                    for( int i=0; i<BUF_LEN; i++ )
                    {
                        int c = pin.read();
                        if( c == -1 )
                        {
                            break;
                        }
                        buffer[i] = (char)c;
                        len++;
                        
                        if( buffer[i] == ';' )
                        {
                            end = i;
                            break;
                        }
                    }
                    
                    // With no ';' within five chars the '&' is literal: e.g. "a & b" reads " b",
                    // hits end of stream, writes '&' and unreads " b" so those chars are copied
                    // normally on the next passes.
                    if( end == -1 )
                    {
                        out.write('&');
                        pin.unread(buffer, 0, len);
                        continue;
                    }
                    
                    // "&;" has an empty body and is written back unchanged.
                    if( end == 0 )
                    {
                        out.write('&');
                        out.write(';');
                        continue;
                    }
                    
                    // Numeric references: the body starts with '#', and end gives its length, so
                    // "&#9;" has end 2 and "&#10;" has end 3.
                    if( buffer[0] == '#' )
                    {
                        // &#32; or &#10; or  ...
                        if( end == 3 )
                        {
                            // assume value is from 0 ~ 99
                            final int digit0 = buffer[2] - '0';
                            // Two digits only: "&#10;" puts '1','0' in buffer[1..2] with end 3, so
                            // 0 + 1*10 = 10 gives '\n'.
                            final int digit1 = (buffer[1] - '0')*10;
                            int digit = digit0 + digit1;
                            
                            // Tab, newline, carriage return and space are matched explicitly;
                            // these are the codes encode(char) produces for the common whitespace
                            // chars.
                            switch( digit )
                            {
                                case 9:
                                    out.write('\t');
                                    break;
                                case 10:
                                    out.write('\n');
                                    break;
                                
                                case 13:
                                    out.write('\r');
                                    break;
                                
                                case 32:
                                    out.write(' ');
                                    break;
                                    
                                default:
                                    // Other values below 32 are written as the char itself, e.g.
                                    // "&#27;" gives char 27.
                                    if( digit < 32 )
                                    {
                                        out.write(digit);
                                        break;
                                    }
                                    
                                    out.write(buffer, 0, end);
                                    break;
                            }
                        }
                        else if( end == 2 && buffer[1] >= '0' && buffer[1] <= '9' )
                        {
                            // A one-digit reference such as "&#9;" has '9' at buffer[1] and end 2,
                            // so it writes char 9, the tab.
                            out.write(buffer[1] - '0');
                        }
                        else
                        {
                            out.write(buffer, 0, end);
                        }
                    }
                    else if( end == 2 )
                    {
                        // Two-letter bodies can only be "lt" or "gt" among the named entities.
                        if( buffer[0] == 'l' && buffer[1] == 't' )
                        {
                            // &lt;
                            out.write('<');
                        }
                        else if( buffer[0] == 'g' && buffer[1] == 't' )
                        {
                            out.write('>');
                        }
                        else
                        {
                            out.write(buffer, 0, end);
                        }
                    }
                    else if( end == 3 )
                    {
                        // "amp" is the only three-letter named entity decoded; its '&' is written
                        // once and never rescanned, so "&amp;lt;" gives "&lt;", not "<".
                        if( buffer[0] == 'a' && buffer[1] == 'm' && buffer[2] == 'p' )
                        {
                            // &amp;
                            out.write('&');
                        }
                        else
                        {
                            out.write(buffer, 0, end);
                        }
                    }
                    else if( end == 4 )
                    {
                        // Four-letter bodies fill buffer[0..3] with ';' in the fifth slot, the
                        // last one the lookahead can reach.
                        if( buffer[0] == 'q' && buffer[1] == 'u' && buffer[2] == 'o' && buffer[3] == 't' )
                        {
                            // &quot;
                            out.write('\"');
                        }
                        else if( buffer[0] == 'a' && buffer[1] == 'p' && buffer[2] == 'o' && buffer[3] == 's' )
                        {
                            out.write('\'');
                        }
                        else
                        {
                            out.write(buffer, 0, end);
                        }
                    }
                }
                else
                {
                    // Any char other than '&' passes through unchanged, including ';' and '#'
                    // outside a reference.
                    out.write(ch);
                }
            }
            
            return out.toString();
        }
        finally
        {
            // Closing a CharArrayWriter has no effect on the string already taken from it.
            out.close();
        }
    }
    
    /**
     * Returns true at the first char that needs escaping, so encode(String) only pays for the full
     * rebuild when one exists.
     */
    public boolean needToEncode(String str)
    {
    	if ( str == null || "".equals(str) )
    		return false;
        final int length = str.length();
        
        final char[] chars = str.toCharArray();

        for (int i = 0; i < length; i++)
        {
            if ( needToEncode( chars[i] ) )
            {
                return true;
            }
        }

        return false;
    }

    public boolean needToDecode(String str)
    {
    	if ( str == null || "".equals(str) )
    		return false;

        // Any "&#" counts as a reason to decode, while named entities are matched only in full
        // with their ';'.
        return (    str.indexOf("&#")      != -1
                 || str.indexOf("&lt;")    != -1
                 || str.indexOf("&gt;")    != -1
                 || str.indexOf("&amp;")   != -1
                 || str.indexOf("&quot;")  != -1
                 || str.indexOf("&apos;")  != -1
               );
    }


    /**
     * True for chars below 0x20, space, and the five XML markup chars; encode(char) holds a
     * matching case for each.
     */
    public boolean needToEncode(char ch)
    {
        return (    (ch  < ' ' )
                 || (ch ==' ')    
                 || (ch == '<')
                 || (ch == '>')
                 || (ch == '&')
                 || (ch == '\"')
                 || (ch == '\'')
               );
    }
}
