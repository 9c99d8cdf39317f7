package com.vallenor.picflick.mail.filter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Thie stream wraps long lines of text so that they don't exceed a certain length. It does this
 * in a smart way by wrapping them on the space character.
 */
public class LineWrapOutputStream extends FilterOutputStream {
    private byte[] buffer;

    /** The start position within the buffer (inclusive) */
    private int bufferStart = 0;
    /**
     * The current size of the buffer, and IMPORTANTLY the position within the buffer to write the
     *  next character that will come in. DO NOT make it point at the last character, make it point
     *  past the end.
     */
    private int lineLength = 0;
    private int endOfLastWord = 0;

    private static final byte[] CRLF = { '\r', '\n' };

    public LineWrapOutputStream(OutputStream outputStream, int bufferLength) {
        super(outputStream);
        // Two bytes are held back for CRLF, so a wrapped line plus its break fits bufferLength;
        // for example, 76 gives a 74-byte buffer.
        buffer = new byte[bufferLength - 2];
    }

    @Override
    public void write(int oneByte) throws IOException {
        // A full buffer is emptied before the new byte is stored, breaking at the last space if
        // one was seen.
        if (lineLength == buffer.length) { 
            if (endOfLastWord > 0) {
                out.write(buffer, bufferStart, endOfLastWord - bufferStart);
                out.write(CRLF);

                bufferStart = 0;
                //safe to allow this to go past the end by one
                endOfLastWord++;
                // The space itself is dropped; with a 10-byte buffer and a space at 6, bytes 7..9
                // move to the front and lineLength becomes 3.
                lineLength = buffer.length - endOfLastWord;
                if (lineLength > 0) {
                    System.arraycopy(buffer, endOfLastWord + bufferStart, buffer, 0, lineLength);
                }
                endOfLastWord = 0;
            } else { //no words found, just split it a character the fastest way possible.
                // No space on the line, so it is broken at exactly buffer.length bytes.
                out.write(buffer, bufferStart, buffer.length - bufferStart);
                out.write(CRLF);
                lineLength = bufferStart = 0;
            }
        } //else intentionally left blank.
 
        // CR or LF ends the line early: pending bytes go out, then the break byte as given, and
        // wrapping restarts.
        if (oneByte == '\n' || oneByte == '\r') {
            if (lineLength - bufferStart > 0) {
                out.write(buffer, bufferStart, lineLength - bufferStart);
            }
            out.write(oneByte);

            bufferStart = lineLength = endOfLastWord = 0;
        } else {
            if (oneByte == ' ') {
                endOfLastWord = lineLength;
            }

            //add the byte to the buffer
            buffer[lineLength++] = (byte) oneByte;
        }
    }

    @Override
    public void flush() throws IOException {
        // Pending bytes are written but kept in the buffer; moving bufferStart past them stops
        // them being sent again, a full line's too.
        if (lineLength > bufferStart) {
            out.write(buffer, bufferStart, lineLength - bufferStart);
            bufferStart = lineLength;
            endOfLastWord = 0;
        }
        out.flush();
    }
}
