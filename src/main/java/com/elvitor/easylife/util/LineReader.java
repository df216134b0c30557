package com.elvitor.easylife.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * A buffered reader for line-based input.
 * A {@code LineReader} wraps an input stream and reads lines of text one at a time. A line
 * ends with an LF ('\n') or a CRLF sequence ("\r\n"); the terminator is removed.
 */
class LineReader implements Closeable {

    /**
     * Carriage Return
     */
    private static final byte CR = '\r';

    /**
     * Line Feeds
     */
    private static final byte LF = '\n';

    /**
     * Input stream
     */
    private final InputStream inputStream;
    /**
     * The character set
     */
    private final Charset charset;
    /**
     * Buffer used to read from source
     */
    private byte[] buffer;
    /**
     * Buffer position
     */
    private int pos;
    /**
     * Buffer end
     */
    private int end;

    /**
     * Constructs a new {@code LineReader} with the default capacity and the specified
     * encoding.
     *
     * @param in      the {@code InputStream} to read data from.
     * @param charset the charset used to decode data.
     * @throws NullPointerException If {@code in} or {@code charset} is {@code null}.
     * @throws IllegalArgumentException If the specified encoding is not supported.
     */
    public LineReader(InputStream in, Charset charset) {this(in, 8192, charset);}

    /**
     * Constructs a new {@code LineReader} with the specified capacity and the specified
     * encoding.
     *
     * @param in          the source {@code InputStream} to read from.
     * @param capacity    the capacity of the buffer.
     * @param charset     the charset used to decode data.
     * @throws NullPointerException If {@code in} or {@code charset} is {@code null}.
     * @throws IllegalArgumentException If {@code capacity} is negative
     *                                  or the specified encoding is not supported.
     */
    public LineReader(InputStream in, int capacity, Charset charset) {
        // A capacity of 0 passes this check, but read() then returns 0 bytes on every call and
        // readLine never terminates.
        if (in == null || charset == null) {
            throw new NullPointerException();
        }
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity <= 0");
        }
        // Only US-ASCII is accepted. Any other charset fails here, regardless of the
        // default constructor.
        if(!charset.equals(Charset.forName("US-ASCII"))) {
            throw new IllegalArgumentException("Unsupported encoding");
        }

        this.inputStream = in;
        this.charset = charset;
        this.buffer = new byte[capacity];
    }

    @Override
    public void close() throws IOException {
        // Locks on the stream, so close() and readLine() cannot interleave. After close, buffer is
        // null and readLine throws.
        synchronized (inputStream) {
            if (buffer != null) {
                buffer = null;
                inputStream.close();
            }
        }
    }

    /**
     * Reads the next line of text.
     * <p>Line terminators are removed from the text.
     *
     * @return the next line of text.
     * @throws EOFException if the end of the stream has been reached.
     * @throws IOException if an I/O error occurs or the LineReader is closed.
     */
    public String readLine() throws IOException {
        synchronized (inputStream) {
            if (buffer == null) {
                throw new IOException("LineReader is closed");
            }
            // An empty buffer is refilled. At end of stream this throws EOFException instead of
            // returning null.
            if (pos >= end) {
                fillBuffer();
            }
            // Search for line end within buffer
            for (int i = pos; i != end; ++i) {
                if (buffer[i] == LF) {
                    // A CR right before the LF is removed, but only if it lies inside the current
                    // line. For "ab\r\n", lineEnd points at the CR, giving "ab".
                    int lineEnd = (i != pos && buffer[i - 1] == CR) ? i - 1 : i;
                    String res = new String(buffer, pos, lineEnd - pos,charset.name());
                    pos = i + 1;
                    return res;
                }
            }

            // Line end not found, build a buffered stream to continue
            ByteArrayOutputStream out = new LineOutputStream(end - pos + /* rough estimate */80);
            while (true) {
                out.write(buffer, pos, end - pos);
                // Makes the next loop copy nothing if fillBuffer throws. An EOF in the middle of a
                // line discards the partial line.
                end = -1;
                fillBuffer();
                // Try again
                for (int i = pos; i != end; ++i) {
                    if (buffer[i] == LF) {
                        // When the LF is the first byte of a new fill, any CR was already written
                        // to out. toString() removes it.
                        if (i != pos) {
                            out.write(buffer, pos, i - pos);
                        }
                        pos = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }

    private void fillBuffer() throws IOException {
        int numBytes = inputStream.read(buffer, 0, buffer.length);
        if (numBytes == -1) {
            throw new EOFException();
        }
        pos = 0;
        end = numBytes;
    }
    /**
     * A ByteArrayOutputStream that has access to the internal buffer.
     */
    private class LineOutputStream extends ByteArrayOutputStream {
        LineOutputStream(int size) {
            super(size);
        }

        @Override
        public String toString() {
            int length = count;
            // Drops a CR that came just before the LF, even when the two were split across buffer
            // fills.
            if (length > 0 && buf[length - 1] == CR) {
                length--;
            }
            try {
                return new String(buf, 0, length, charset.name());
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
        }
    }
}
