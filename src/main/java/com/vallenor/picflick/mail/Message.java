/*
 * Transport takes the SMTP envelope from getFrom and getRecipients. It calls writeTo twice, first
 * to count the bytes for progress and then to send them.
 */
package com.vallenor.picflick.mail;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A mail as Transport sends it: its sender, its recipients and its text.
 */
public abstract class Message {
    public static class RecipientType {
        public static final RecipientType TO = new RecipientType("To");

        private final String header;

        /**
         * The constructor is private, so TO is the only type; its text is the header name written
         * before the recipient list.
         */
        private RecipientType(String header) {
            this.header = header;
        }

        @Override
        public String toString() {
            return header;
        }
    }

    public abstract Address getFrom();

    public abstract Address[] getRecipients();

    /**
     * Writes the headers and the body. It can be called again and writes the same bytes.
     */
    public abstract void writeTo(OutputStream out) throws IOException;
}
