package com.vallenor.picflick.mail.internet;

import android.util.Base64;
import android.util.Base64OutputStream;

import com.vallenor.picflick.mail.filter.LineWrapOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One part of a multipart body: a text, or a file attached in base64.
 */
public class MimeBodyPart {
    private final String mimeType;
    private TextBody text;
    private File file;
    private String fileName;

    public MimeBodyPart(TextBody body, String mimeType) {
        this.text = body;
        this.mimeType = mimeType;
    }

    MimeBodyPart(File file, String fileName, String mimeType) {
        this.file = file;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    void writeTo(OutputStream out) throws IOException {
        if (file == null) {
            out.write(("Content-Type: " + mimeType + "; charset=utf-8\r\n"
                    + "Content-Transfer-Encoding: 8bit\r\n\r\n").getBytes("UTF-8"));
            text.writeTo(out);
            return;
        }
        out.write(("Content-Type: " + mimeType + "; name=\"" + fileName + "\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n"
                + "Content-Disposition: attachment; filename=\"" + fileName + "\"\r\n\r\n").getBytes("UTF-8"));
        // Lines of 74 characters and CRLF. The file is read again on every write.
        LineWrapOutputStream lines = new LineWrapOutputStream(new NotClosing(out), 76);
        OutputStream base64 = new Base64OutputStream(lines, Base64.NO_WRAP);
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                base64.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        base64.close();
    }

    /** Keeps the mail's stream open when the base64 stream is closed. */
    private static class NotClosing extends java.io.FilterOutputStream {
        NotClosing(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            flush();
        }
    }
}
