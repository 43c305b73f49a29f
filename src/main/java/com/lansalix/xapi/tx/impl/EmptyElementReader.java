package com.lansalix.xapi.tx.impl;

import java.io.CharArrayWriter;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 빈 태그에 속성값을 지정하기 위한 Reader.
 */
class EmptyElementReader extends FilterReader {

    /** logger. */
    private Log log = LogFactory.getLog(EmptyElementReader.class);

    /** 빈 태그에 삽입될 접미부 문자열. */
    private static final char[] EMPTY_SUFFIX = " empty=\"true\"/>".toCharArray();

    /** 빔 태그가 변환된 데이터를 담을 버퍼. */
    private char[] buffer;

    /** 버퍼 데이터의 현재 위치. */
    private int pos;

    /**
     * 생성자.
     *
     * @param in   Reader
     */
    public EmptyElementReader(Reader in) {
        super(in);
    }

    /**
     * 지원하지 않는 연산. 항상 IOException을 던진다.
     *
     * @exception IOException            항상
     */
    @Override
    public int read() throws IOException {
        // Callers must use the array form of read; a single-character read is not supported.
        throw new IOException("Unsupported operation");
    }

    /**
     * 입력 스트림으로부터 문자들을 해당 버퍼로 읽어들인다.
     *
     * @param cbuf           문자가 저장될 버퍼
     * @param off            주어진 버퍼 내에서의 오프셋
     * @param len            Reader에서 읽어들일 길이
     * @exception IOException            읽기 I/O 에러가 발생하면
     */
    @Override
    public int read(char cbuf[], int off, int len) throws IOException {
        // Characters already held in the buffer must be handed out before anything new is read
        // from the source, or the output order would break.
        if (buffer != null && buffer.length - pos > 0) {
            return readFromBuffer(cbuf, off, len);
        } else {
            return readFromSource(cbuf, off, len);
        }
    }

    /**
     * 버퍼로부터 문자들을 해당 버퍼로 읽어들인다.
     *
     * @param cbuf           문자가 저장될 버퍼
     * @param off            주어진 버퍼 내에서의 오프셋
     * @param len            Reader에서 읽어들일 길이
     * @exception IOException            읽기 I/O 에러가 발생하면
     */
    private int readFromBuffer(char cbuf[], int off, int len) throws IOException {
        int readn = buffer.length - pos;
        if (readn < len) {
            len = readn;
        }
        System.arraycopy(buffer, pos, cbuf, off, len);
        pos += len;
        return len;
    }

    /**
     * 입력 스트림으로부터 문자들을 해당 버퍼로 읽어들인다.
     *
     * @param cbuf           문자가 저장될 버퍼
     * @param off            주어진 버퍼 내에서의 오프셋
     * @param len            Reader에서 읽어들일 길이
     * @exception IOException            읽기 I/O 에러가 발생하면
     */
    private int readFromSource(char cbuf[], int off, int len) throws IOException {
        int readn = super.read(cbuf, off, len);

        // A return of -1 (end of stream) or 0 passes straight through, and nothing is buffered.
        if (readn <= 0) {
            return readn;
        }

        int p = indexOfEmptyElement(cbuf, off, readn);

        if (p == -1) { // 빈 태그가 없는 경우.
            // A chunk ending in '/' may be an empty tag whose '>' has not been read yet, so one
            // more character is taken to decide.
            if (cbuf[off + readn - 1] == '/') {
                // super.read() reads straight from the wrapped Reader; this class's own read()
                // always throws.
                int c = super.read();
                if (c != -1) {
                    if (c == '>') {
                        buffer = EMPTY_SUFFIX;
                        pos = 0;
                        // The trailing '/' is dropped because the buffered suffix supplies its own
                        // "/>".
                        readn--;
                    } else {
                        // The extra character was not "/>", so it is kept and returned on the next
                        // call.
                        buffer = new char[] {(char) c};
                        pos = 0;
                    }
                }
            }
            return readn;
        }

        if (p == 0) {
            initBuffer(cbuf, off, readn, p);
            System.arraycopy(buffer, 0, cbuf, off, readn);
            pos = readn;
            return readn;
        } else {
            initBuffer(cbuf, off, readn, p);
            // Only the characters before the first "/>" are returned now; the suffix and the rest
            // wait in the buffer.
            return p - off;
        }
    }

    /**
     * Reader 스트림을 읽어들여 빈태그를 변환하고 버퍼의 내용을 새롭게 변환한다.
     *
     * @param cbuf           문자가 저장될 버퍼
     * @param off            오프셋
     * @param readn          버퍼 내의 데이터 길이
     * @param p              빈태그 위치
     * @exception IOException            입력/출력 에러가 발생하면
     */
    private void initBuffer(char cbuf[], int off, int readn, int p) throws IOException {
        // Each "/>" found in the chunk becomes the suffix. For example, "<a/>" becomes "<a
        // empty=\"true\"/>".
        char[] s = EMPTY_SUFFIX;
        int len = off + readn;
        int tagstart = p;
        // The capacity is only a starting size, with room for four suffixes; the writer grows if
        // more are needed.
        int bufsize = len - p + s.length * 4;
        CharArrayWriter out = new CharArrayWriter(bufsize);
        out.write(s);
        while (true) {
            // Skips the two characters of the "/>" just replaced.
            p += 2;
            readn = len - p;
            if (readn == 0) {
                break;
            } else {
                p = indexOfEmptyElement(cbuf, p, readn);
                if (p != -1) {
                    out.write(cbuf, tagstart + 2, p - (tagstart + 2));
                    out.write(s);
                    tagstart = p;
                } else {
                    // A trailing '/' needs one more character to tell whether it starts an empty
                    // tag.
                    if (cbuf[tagstart + 2 + readn - 1] == '/') {
                        int c = super.read();
                        if (c == -1) {
                            out.write(cbuf, tagstart + 2, readn);
                        } else if (c == '>') {
                            out.write(cbuf, tagstart + 2, readn - 1);
                            out.write(s);
                        } else {
                            out.write(cbuf, tagstart + 2, readn);
                            out.write(c);
                        }
                    } else {
                        out.write(cbuf, tagstart + 2, readn);
                    }
                    break;
                }

            }
        }
        out.close();
        buffer = out.toCharArray();
        pos = 0;
    }

    /**
     * "/>" 문자열을 검색하여 검색되면 그 위치를 리턴한다.
     *
     * @param buf            버퍼
     * @param offset         버퍼 내의 오프셋
     * @param length         버퍼의 길이
     * @return               "/>" 문자열의 위치. 찾지 못하는 경우는 -1
     */
    private int indexOfEmptyElement(char[] buf, int offset, int length) {
        int maxPos = offset + length - 1;

        // Stops one character early so that i + 1 stays inside the given range.
        for (int i = offset; i < maxPos; i++) {
            if (buf[i] == '/' && buf[i + 1] == '>') {
                return i;
            }
        }
        return -1;
    }

}
