/*
 * Tracks the previous byte so it can insert the missing half of each line end. Both 'a\nb' and
 * 'a\rb' become 'a\r\nb', and CRLF passes through unchanged. flush completes a CR left at the end,
 * so the stream must be flushed to end on CRLF.
 */
package com.vallenor.picflick.mail.filter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Ends every line with CRLF: a bare LF gets its CR and a bare CR its LF.
 */
public class EOLConvertingOutputStream extends FilterOutputStream {
    /**
     * -1 means nothing has been written yet, so an LF as the first byte still gets its CR.
     */
    private int previous = -1;

    public EOLConvertingOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int oneByte) throws IOException {
        if (oneByte == '\n' && previous != '\r') {
            out.write('\r');
        } else if (previous == '\r' && oneByte != '\n') {
            out.write('\n');
        }
        out.write(oneByte);
        previous = oneByte;
    }

    @Override
    public void flush() throws IOException {
        if (previous == '\r') {
            write('\n');
        }
        out.flush();
    }
}
