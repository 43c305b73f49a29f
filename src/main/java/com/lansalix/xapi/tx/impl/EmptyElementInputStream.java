package com.lansalix.xapi.tx.impl;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 빈 태그에 속성값을 지정하기 위한 InputStream.
 */
class EmptyElementInputStream extends FilterInputStream {

    /** logger. */
    private Log log = LogFactory.getLog(EmptyElementInputStream.class);

    /** 빈 태그에 삽입될 접미부 문자열. */
    private static final byte[] EMPTY_SUFFIX = " empty=\"true\"/>".getBytes();

    /** 빔 태그가 변환된 데이터를 담을 버퍼. */
    private byte[] buffer;

    /** 버퍼 데이터의 현재 위치. */
    private int pos;

    /**
     * 생성자.
     * 
     * @param in InputStream
     */
    public EmptyElementInputStream(InputStream in) {
        super(in);
    }

    /**
     * 지원하지 않는 연산. 항상 IOException을 던진다.
     *
     * @exception IOException 항상
     */
    @Override
    public int read() throws IOException {
        // Callers must use the array forms of read; a single-byte read is not supported.
        throw new IOException("Unsupported operation");
    }

    /**
     * 입력 스트림으로부터 바이트들을 해당 버퍼로 읽어들인다.
     * 
     * @param b 데이터가 저장될 버퍼
     * @return 버퍼에 읽은 바이트의 수
     * @throws IOException 읽기 I/O 에러가 발생하면
     */
    @Override
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * 입력 스트림으로부터 바이트들을 해당 버퍼로 읽어들인다.
     * 
     * @param b 데이터가 저장될 버퍼
     * @param off 주어진 버퍼 내에서의 오프셋
     * @param len 입력 스트림에서 읽어들일 길이
     * @return 버퍼에 읽은 바이트의 수
     * @throws IOException 읽기 I/O 에러가 발생하면
     */
    @Override
    public int read(byte b[], int off, int len) throws IOException {
        // Bytes already held in the buffer must be handed out before anything new is read from the
        // source, or the output order would break.
        if (buffer != null && buffer.length - pos > 0) {
            return readFromBuffer(b, off, len);
        } else {
            return readFromSource(b, off, len);
        }
    }

    /**
     * 버퍼로부터 바이트들을 해당 버퍼로 읽어들인다.
     * 
     * @param b 데이터가 저장될 버퍼
     * @param off 주어진 버퍼 내에서의 오프셋
     * @param len 버퍼에서 읽어들일 길이
     * @return 버퍼에 읽은 바이트의 수
     * @throws IOException 읽기 I/O 에러가 발생하면
     */
    private int readFromBuffer(byte b[], int off, int len) throws IOException {
        // Copies at most what remains in the buffer, so a short return is normal while it drains.
        int readn = buffer.length - pos;
        if (readn < len) {
            len = readn;
        }
        System.arraycopy(buffer, pos, b, off, len);
        pos += len;
        return len;
    }

    /**
     * 입력 스트림으로부터 바이트들을 해당 버퍼로 읽어들인다.
     * 
     * @param b 데이터가 저장될 버퍼
     * @param off 주어진 버퍼 내에서의 오프셋
     * @param len 입력 스트림에서 읽어들일 길이
     * @return 버퍼에 읽은 바이트의 수
     * @throws IOException 읽기 I/O 에러가 발생하면
     */
    private int readFromSource(byte b[], int off, int len) throws IOException {
        int readn = super.read(b, off, len);

        // A return of -1 (end of stream) or 0 passes straight through, and nothing is buffered.
        if (readn <= 0) {
            return readn;
        }

        int p = indexOfEmptyElement(b, off, readn);

        if (p == -1) { // 빈 태그가 없는 경우.
            // A chunk ending in '/' may be an empty tag whose '>' has not been read yet, so one
            // more byte is taken to decide.
            if (b[off + readn - 1] == '/') {
                // super.read() reads straight from the wrapped stream; this class's own read()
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
                        // The extra byte was not "/>", so it is kept and returned on the next
                        // call.
                        buffer = new byte[] {(byte) c};
                        pos = 0;
                    }
                }
            }
            return readn;
        }

        if (p == off) {
            initBuffer(b, off, readn, p);
            System.arraycopy(buffer, 0, b, off, readn);
            pos = readn;
            return readn;
        } else {
            initBuffer(b, off, readn, p);
            // Only the bytes before the first "/>" are returned now; the suffix and the rest wait
            // in the buffer.
            return p - off;
        }
    }

    /**
     * 소스 스트림을 읽어들여 빈태그를 변환하고 버퍼의 내용을 새롭게 변환한다.
     * 
     * @param b 버퍼
     * @param off 오프셋
     * @param readn 버퍼 내의 데이터 길이
     * @param p 빈태그 위치
     * @throws IOException 입력/출력 에러가 발생하면
     */
    private void initBuffer(byte[] b, int off, int readn, int p) throws IOException {
        // Each "/>" found in the chunk becomes the suffix. For example, "<a/>" becomes "<a
        // empty=\"true\"/>".
        byte[] s = EMPTY_SUFFIX;
        int len = off + readn;
        int tagstart = p;
        // The capacity is only a starting size, with room for four suffixes; the stream grows if
        // more are needed.
        int bufsize = len - p + s.length * 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream(bufsize);
        // The tag at the first position is replaced first, so the suffix comes before any later
        // data.
        out.write(s);
        while (true) {
            // Skips the two bytes of the "/>" just replaced.
            p += 2;
            readn = len - p;
            if (readn == 0) {
                break;
            } else {
                p = indexOfEmptyElement(b, p, readn);
                if (p != -1) {
                    out.write(b, tagstart + 2, p - (tagstart + 2));
                    out.write(s);
                    tagstart = p;
                } else {
                    // As in readFromSource, a trailing '/' needs one more byte to tell whether it
                    // starts an empty tag.
                    if (b[tagstart + 2 + readn - 1] == '/') {
                        int c = super.read();
                        if (c == -1) {
                            out.write(b, tagstart + 2, readn);
                        } else if (c == '>') {
                            out.write(b, tagstart + 2, readn - 1);
                            out.write(s);
                        } else {
                            out.write(b, tagstart + 2, readn);
                            out.write(c);
                        }
                    } else {
                        out.write(b, tagstart + 2, readn);
                    }
                    break;
                }

            }
        }
        out.close();
        buffer = out.toByteArray();
        pos = 0;
    }

    /**
     * "/>" 문자열을 검색하여 검색되면 그 위치를 리턴한다.
     * 
     * @param buf 버퍼
     * @param offset 버퍼 내의 오프셋
     * @param length 버퍼의 길이
     * @return "/>" 문자열의 위치. 찾지 못하는 경우는 -1
     */
    private int indexOfEmptyElement(byte[] buf, int offset, int length) {
        int maxPos = offset + length - 1;

        // Stops one byte early so that i + 1 stays inside the given range.
        for (int i = offset; i < maxPos; i++) {
            if (buf[i] == '/' && buf[i + 1] == '>') {
                return i;
            }
        }
        return -1;
    }

}
