/*
 * Writes its string as raw UTF-8 bytes, with line endings exactly as the string holds them.
 */
package com.vallenor.picflick.mail.internet;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A body of plain text, written as UTF-8.
 */
public class TextBody {
    private final String text;

    public TextBody(String text) {
        this.text = text;
    }

    void writeTo(OutputStream out) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }
}
