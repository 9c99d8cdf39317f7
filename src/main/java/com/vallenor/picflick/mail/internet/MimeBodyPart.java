/*
 * Writes its own part headers and then the content, with no boundary; MimeMultipart adds the
 * boundaries around it. A text part is declared as UTF-8 and sent as 8bit. A file part is loaded
 * whole into memory and sent as base64, split into lines by LineWrapOutputStream.
 */
package com.vallenor.picflick.mail.internet;

import android.util.Base64;

import com.vallenor.picflick.mail.filter.LineWrapOutputStream;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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

    /**
     * Package-private: file parts are created through MimeMessage.addAttachmentsToMessage, which
     * supplies the name and the guessed type.
     */
    MimeBodyPart(File file, String fileName, String mimeType) {
        this.file = file;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    void writeTo(OutputStream out) throws IOException {
        // Only one of text and file is set, depending on the constructor used; a null file means a
        // text part.
        if (file == null) {
            out.write(("Content-Type: " + mimeType + "; charset=utf-8\r\n"
                    + "Content-Transfer-Encoding: 8bit\r\n\r\n").getBytes("UTF-8"));
            text.writeTo(out);
            return;
        }
        out.write(("Content-Type: " + mimeType + "; name=\"" + fileName + "\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n"
                + "Content-Disposition: attachment; filename=\"" + fileName + "\"\r\n\r\n").getBytes("UTF-8"));
        // The file is read again on every write, and sent in lines of 74 characters and CRLF.
        byte[] data = new byte[(int) file.length()];
        // readFully throws EOFException if the file is shorter than the length it had when the
        // array was sized.
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        LineWrapOutputStream lines = new LineWrapOutputStream(out, 76);
        // NO_WRAP produces one unbroken line, so the wrapper decides every line break.
        lines.write(Base64.encode(data, Base64.NO_WRAP));
        lines.flush();
    }
}
