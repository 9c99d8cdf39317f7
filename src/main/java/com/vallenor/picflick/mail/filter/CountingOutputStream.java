package com.vallenor.picflick.mail.filter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A simple OutputStream that does nothing but keep a count of the number of bytes written to it.
 */
public class CountingOutputStream extends OutputStream {

    /**
     * Grows with every write and is never reset.
     */
    private long mCount = 0;

    public long getCount() {
        return mCount;
    }

    @Override
    public void write(int oneByte) throws IOException {
        mCount++;
    }

    /**
     * Adds len without reading b, so offset is never used.
     */
    @Override
    public void write(byte[] b, int offset, int len) throws IOException {
        mCount += len;
    }

    @Override
    public void write(byte[] b) throws IOException {
        mCount += b.length;
    }

}
