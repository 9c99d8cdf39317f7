/*
 * Speaks the SMTP dialogue line by line over one socket and checks every reply code, throwing
 * IOException with the server's reply on any mismatch. The reader and writer belong to whichever
 * socket connect installed last, so after STARTTLS all traffic goes through the TLS socket. The
 * message is written twice: once into a counter to get its size, then through a buffer, the
 * progress filter and dot stuffing onto the socket. A lone dot then ends the data. close may run
 * on another thread to abort a send.
 */
package com.vallenor.picflick.mail;

import android.util.Base64;

import com.vallenor.picflick.mail.filter.CountingOutputStream;
import com.vallenor.picflick.mail.filter.ProgressOutputStream;
import com.vallenor.picflick.task.EKTaskBase;
import com.vallenor.picflick.task.TaskObserver;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Sends a mail over SMTP: EHLO, STARTTLS when the security is "smtp+tls+", AUTH with the account,
 * then the message, whose progress goes to the task's observer.
 */
public class Transport {
    public static final String SECURITY_TLS = "smtp+tls+";
    private static final int TIMEOUT = 30000;

    private final String security;
    private final String username;
    private final String password;
    private final String host;
    private final String port;
    private final TaskObserver observer;
    private final EKTaskBase task;
    /**
     * volatile, so close on another thread sees the socket that the sending thread installed.
     */
    private volatile Socket socket;
    private BufferedReader in;
    private OutputStream out;

    private Transport(String security, String username, String password, String host, String port,
            TaskObserver observer, EKTaskBase task) {
        this.security = security;
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
        this.observer = observer;
        this.task = task;
    }

    public static Transport getInstance(String security, String username, String password, String host,
            String port, TaskObserver observer, EKTaskBase task) {
        return new Transport(security, username, password, host, port, observer, task);
    }

    public void sendMessage(Message message) throws Exception {
        if (host == null || port == null) {
            // Fails before opening any connection when the account has no server.
            throw new IOException("No mail server for " + username);
        }
        // The port is parsed as a decimal number; a non-numeric value throws
        // NumberFormatException.
        connect(new Socket(host, Integer.parseInt(port)));
        // A null line makes command only read the server's greeting.
        command(null, 220);
        String features = command("EHLO localhost", 250);
        if (SECURITY_TLS.equals(security)) {
            command("STARTTLS", 220);
            // The TLS socket wraps the plain one on the same connection. autoClose true means
            // closing the TLS socket also closes the plain one.
            SSLSocket tls = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(socket, host,
                    socket.getPort(), true);
            tls.startHandshake();
            // The streams are replaced so that later commands go over the encrypted channel.
            connect(tls);
            // After STARTTLS the server forgets the earlier EHLO, so it is sent again. The new
            // feature list, which may only now offer AUTH, is the one used.
            features = command("EHLO localhost", 250);
        }
        // (?s) lets the pattern scan all reply lines, and PLAIN must be on the same line as AUTH
        // followed by a space or '='. For example, '250-AUTH LOGIN PLAIN' matches, while '250-AUTH
        // LOGIN' falls back to AUTH LOGIN.
        if (features.toUpperCase().matches("(?s).*AUTH[ =][^\\n]*PLAIN.*")) {
            // The PLAIN credential is an empty authorization id, then the username and the
            // password, each after a NUL byte, all base64-encoded as one token.
            command("AUTH PLAIN " + base64("\0" + username + "\0" + password), 235);
        } else {
            // LOGIN answers two 334 prompts, the first with the username and the second with the
            // password.
            command("AUTH LOGIN", 334);
            command(base64(username), 334);
            command(base64(password), 235);
        }
        command("MAIL FROM:<" + message.getFrom().getAddress() + ">", 250);
        // Each recipient must be accepted with 250; the first refusal aborts the whole send.
        for (Address recipient : message.getRecipients()) {
            command("RCPT TO:<" + recipient.getAddress() + ">", 250);
        }
        command("DATA", 354);
        // In the first pass the counter only tallies bytes, giving the total that progress is
        // measured against.
        CountingOutputStream counter = new CountingOutputStream();
        message.writeTo(counter);
        // Bytes pass through the buffer, then the progress filter, then dot stuffing, and onto the
        // socket stream.
        OutputStream data = new BufferedOutputStream(new ProgressOutputStream(new DotStuffing(out), counter.getCount(),
                observer, task, this));
        message.writeTo(data);
        // Flushing pushes the buffered tail onto the socket. Without it, the terminator written
        // directly to out could arrive ahead of the last data bytes.
        data.flush();
        // command appends CRLF, so this sends CRLF.CRLF, which ends the data; the leading CRLF
        // also ends a last line that lacks one.
        command("\r\n.", 250);
        command("QUIT", 221);
    }

    /** Drops the connection; a write in progress fails. */
    public void close() throws IOException {
        // Swapping to null first means a second call finds nothing to close.
        Socket s = socket;
        socket = null;
        if (s != null) {
            s.close();
        }
    }

    private void connect(Socket s) throws IOException {
        socket = s;
        // The timeout bounds each read, so a silent server fails the command after 30 seconds
        // instead of hanging.
        s.setSoTimeout(TIMEOUT);
        in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        out = s.getOutputStream();
    }

    /**
     * Sends the line, if any, and reads the reply, all its lines, which must have the expected code.
     */
    private String command(String line, int expected) throws IOException {
        if (line != null) {
            out.write((line + "\r\n").getBytes("UTF-8"));
            out.flush();
        }
        StringBuilder reply = new StringBuilder();
        String replyLine;
        // A line whose fourth character is '-' continues the reply, so the loop stops at the first
        // line without one. For example, '250-SIZE' followed by '250 OK' reads both lines and
        // checks the code on '250 OK'.
        do {
            replyLine = in.readLine();
            if (replyLine == null) {
                throw new IOException("Connection closed by " + host);
            }
            reply.append(replyLine).append('\n');
        } while (replyLine.length() > 3 && replyLine.charAt(3) == '-');
        // Only the leading digits of the last line are compared with the expected code.
        if (!replyLine.startsWith(String.valueOf(expected))) {
            throw new IOException("SMTP " + reply);
        }
        return reply.toString();
    }

    private static String base64(String text) throws IOException {
        // NO_WRAP keeps the encoding on one line, as a single command argument needs.
        return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
    }

    /** Doubles a dot that begins a line, so that it cannot end the data. */
    private static class DotStuffing extends FilterOutputStream {
        private boolean lineStart = true;

        DotStuffing(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int oneByte) throws IOException {
            // Only write(int) is overridden, and FilterOutputStream's array writes call it byte by
            // byte, so every byte passes here. lineStart begins true, so a dot as the very first
            // byte is doubled too. For example, '.a\n.b' goes out as '..a\n..b'.
            if (lineStart && oneByte == '.') {
                out.write('.');
            }
            out.write(oneByte);
            lineStart = oneByte == '\n';
        }
    }
}
