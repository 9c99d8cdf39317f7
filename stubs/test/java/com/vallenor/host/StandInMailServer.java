package com.vallenor.host;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Stand-in for the sender's mail server: SubEthaSMTP on 127.0.0.1, taking AUTH for one account
 * and offering STARTTLS with the certificate in stand-in/mail.p12. It keeps each mail it receives.
 */
public class StandInMailServer {
  /** A mail as received: its envelope and its text. */
  public static class Mail {
    public final String from;
    public final String to;
    public final byte[] data;

    Mail(String from, String to, byte[] data) {
      this.from = from;
      this.to = to;
      this.data = data;
    }
  }

  public final List<Mail> received = new CopyOnWriteArrayList<Mail>();
  private final SMTPServer server;

  public StandInMailServer(final String account, final String password) throws Exception {
    server = SMTPServer.port(0).bindAddress(InetAddress.getByName("127.0.0.1"))
        .authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((user, secret, context) -> {
          if (!user.equals(account) || !secret.equals(password)) {
            throw new LoginFailedException();
          }
        })).requireAuth().showAuthCapabilitiesBeforeSTARTTLS(true).enableTLS().startTlsSocketFactory(context())
        .simpleMessageListener(new SimpleMessageListener() {
          @Override
          public boolean accept(String from, String to) {
            return true;
          }

          @Override
          public void deliver(String from, String to, InputStream data) throws java.io.IOException {
            ByteArrayOutputStream mail = new ByteArrayOutputStream();
            data.transferTo(mail);
            received.add(new Mail(from, to, mail.toByteArray()));
          }
        }).build();
  }

  /** Starts the server and returns its port. */
  public int start() {
    server.start();
    return server.getPortAllocated();
  }

  public void stop() {
    server.stop();
  }

  /** TLS that holds the stand-in's key and trusts its certificate, for the server and the phone. */
  public static SSLContext context() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = StandInMailServer.class.getResourceAsStream("/stand-in/mail.p12")) {
      keys.load(in, "stand-in".toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, "stand-in".toCharArray());
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagers.init(keys);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    return context;
  }
}
