/*
 * Holds the headers and body set by callers and writes them out as From, the recipient header,
 * Subject, Date, MIME-Version and the multipart Content-Type, followed by the body. Date is fixed
 * at construction, and the other values change only through the setters. Repeated writeTo calls
 * therefore give the same bytes, as Transport's two passes need. setBody must be called before
 * writeTo.
 */
package com.vallenor.picflick.mail.internet;

import com.vallenor.picflick.mail.Address;
import com.vallenor.picflick.mail.Message;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A mail with a multipart body.
 */
public class MimeMessage extends Message {
    private Address from;
    private RecipientType recipientType = RecipientType.TO;
    /**
     * Empty by default, which gives an empty recipient header and no RCPT commands.
     */
    private Address[] recipients = new Address[0];
    private String subject = "";
    private MimeMultipart body;
    /**
     * Formatted once with US English names, so both writes of the message carry the same date
     * text.
     */
    private final String date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date());

    public void setFrom(Address from) {
        this.from = from;
    }

    public void setRecipients(RecipientType type, Address[] recipients) {
        this.recipientType = type;
        this.recipients = recipients;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(MimeMultipart body) {
        this.body = body;
    }

    public void addAttachmentsToMessage(MimeMultipart mp, String filePath) {
        // The path doubles as the name, so the attachment is named after the file's base name.
        addAttachmentsToMessage(mp, filePath, filePath);
    }

    /**
     * Attaches the file under the base name of attachmentName, whose extension gives its type.
     */
    public void addAttachmentsToMessage(MimeMultipart mp, String filePath, String attachmentName) {
        // Only the base name is kept; for example, 'photos/lake.jpg' becomes 'lake.jpg', and its
        // extension picks the type.
        String name = new File(attachmentName).getName();
        String type = URLConnection.guessContentTypeFromName(name);
        // An extension the platform does not recognise falls back to application/octet-stream. The
        // part goes into mp, which is this message's body only if the caller passed that body.
        mp.addBodyPart(new MimeBodyPart(new File(filePath), name, type != null ? type : "application/octet-stream"));
    }

    @Override
    public Address getFrom() {
        return from;
    }

    @Override
    public Address[] getRecipients() {
        return recipients;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        StringBuilder to = new StringBuilder();
        for (Address recipient : recipients) {
            // Recipients are joined with ', ' into one header value; no recipients gives an empty
            // value.
            to.append(to.length() > 0 ? ", " : "").append(recipient);
        }
        out.write(("From: " + from + "\r\n" + recipientType + ": " + to + "\r\nSubject: " + subject
                + "\r\nDate: " + date + "\r\nMIME-Version: 1.0\r\nContent-Type: " + body.getContentType()
                + "\r\n\r\n").getBytes("UTF-8"));
        body.writeTo(out);
    }
}
