/*
 * Writes each part after a '--boundary' line and follows it with a CRLF, then writes the closing
 * '--boundary--' line; with no parts only the closing line is written. The boundary comes from a
 * random UUID with its dashes removed and stays fixed per instance, so getContentType and every
 * writeTo agree.
 */
package com.vallenor.picflick.mail.internet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A multipart/mixed body: its parts between boundary lines.
 */
public class MimeMultipart {
    private final String boundary = "part_" + UUID.randomUUID().toString().replace("-", "");
    private final List<MimeBodyPart> parts = new ArrayList<MimeBodyPart>();

    public void addBodyPart(MimeBodyPart part) {
        parts.add(part);
    }

    String getContentType() {
        return "multipart/mixed; boundary=\"" + boundary + "\"";
    }

    void writeTo(OutputStream out) throws IOException {
        for (MimeBodyPart part : parts) {
            out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
            part.writeTo(out);
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
    }
}
