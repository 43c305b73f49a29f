package com.lansalix.xapi.tx.impl;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;

/**
 * BufferedReader that splits its input on a caller-given single-char separator or a multi-char
 * separator instead of line terminators.
 */
class SeperatorReader extends BufferedReader
{
	private CharArrayWriter buffer;
	private char seperator;
	private StringBuffer bufseperator;

	public SeperatorReader(Reader in, char seperator)
	{
		super(in);

		this.seperator = seperator;
	}

	public SeperatorReader(Reader in, StringBuffer sSeperator)
	{
		super(in);

		this.bufseperator = sSeperator;
	}

	public SeperatorReader(Reader in, int size, char seperator)
	{
		super(in, size);

		this.seperator = seperator;
	}
	
	/**
	 * Returns the text before the next separator char, which is consumed and not returned. Two
	 * adjacent separators give "" rather than null; null is returned only at end of stream with
	 * nothing buffered.
	 */
	@Override
	public String readLine() throws IOException
	{
		if (buffer == null)
		{
			buffer = new CharArrayWriter();
		}
		else
		{
			buffer.reset();
		}

		int ch;
		boolean isEnd = false;
		while (true)
		{
			ch = read();
			if (ch == -1) // end of stream
			{
				isEnd = true;
				break;
			}
			if (ch == seperator)
			{
				isEnd = false;
				break;
			}
			buffer.write(ch);
		}

		String text = buffer.toString();
		if (text.length() == 0)
			return (isEnd ? null : text);
		return text;
	}

	/**
	 * Multi-char variant; needs the StringBuffer constructor, since bufseperator is read here.
	 * Same null and "" rules as readLine().
	 */
	public String readLine2() throws IOException
	{
		if (buffer == null)
		{
			buffer = new CharArrayWriter();
		}
		else
		{
			buffer.reset();
		}

		int ch;
		boolean isEnd = false;
		
		CharArrayWriter tmpbuf = new CharArrayWriter();
		int slength = bufseperator.length();
		while (true)
		{
			ch = read();

			if (ch == -1) { // end of stream				
				isEnd = true;
				break;
			}

			if( (char)ch == bufseperator.charAt(0) ){

				tmpbuf.reset();
				
				// Chars read while matching are kept, so a partial match up to the end of stream can
				// be put back into the text; on a mismatch, reading goes back to the char after the
				// first, which may itself start the separator.
				tmpbuf.write(ch);
				mark(slength);
				int i = 1;
				for(; i<slength; i++){
					ch = read();
					if (ch == -1) {
						isEnd = true;
						break;
					}
					tmpbuf.write(ch);
					if( (char)ch != bufseperator.charAt(i) ){						
						reset();
						tmpbuf.reset();
						tmpbuf.write(bufseperator.charAt(0));
						break;
					}
				}

				// Reached with i == slength only when every separator char matched. When slength
				// is 1 the loop does not run and one char is a full match.
				if(i==slength){
					isEnd = false;
					break;
				}else {
					buffer.write(tmpbuf.toCharArray());
				}
			
			} else {
				buffer.write(ch);
			}
			
			if(isEnd)
				break;
		}
		
		tmpbuf.close();
		String text = buffer.toString();
		if (text.length() == 0)
			return (isEnd ? null : text);
		return text;
	}
}
