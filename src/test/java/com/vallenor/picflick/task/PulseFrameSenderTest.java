/*
 * Mails photos through the sender of EKPulseFrameTask to a local mail server, then checks both the
 * mail received and the order of task events. Each test first calls serve, which starts the server
 * and points the picflick.smtp system properties at it, then send, which builds a KodakPulseFrame
 * for the sender's account and runs the task's sender. The observer appends begin, finished,
 * failed and cancelled events to one list, which the tests compare whole. stop clears the
 * properties and puts back the default SSL context.
 */
package com.vallenor.picflick.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallenor.host.StandInMailServer;
import com.vallenor.picflick.device.KodakPulseFrame;
import com.vallenor.picflick.provider.PicFlick;

import jakarta.mail.BodyPart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PulseFrameSenderTest {
  private final List<String> events = new CopyOnWriteArrayList<String>();
  private StandInMailServer server;
  private SSLContext phoneTrust;

  private final TaskObserver observer = new TaskObserver() {
    public void onTaskFailed(long taskId, int err) {
      events.add("failed " + err);
    }

    public void onTaskBegin(long taskId) {
      events.add("begin");
    }

    public void onTaskFinished(long taskId) {
      events.add("finished");
    }

    public void onTaskProgress(long taskId, long progress) {
    }

    public void onTaskCancelled(long taskId) {
      events.add("cancelled");
    }

    public void onTaskNeedWait(long taskId) {
    }
  };

  private void serve(String account) throws Exception {
    server = new StandInMailServer(account, "secret");
    // send reaches this server only through these properties, so serve must come first; start
    // gives the port the server listens on.
    System.setProperty("picflick.smtp.host", "127.0.0.1");
    System.setProperty("picflick.smtp.port", String.valueOf(server.start()));
  }

  @After
  public void stop() throws Exception {
    server.stop();
    System.clearProperty("picflick.smtp.host");
    System.clearProperty("picflick.smtp.port");
    // Only a test that replaced the default SSL context saved it, so the others leave it as it is.
    if (phoneTrust != null) {
      SSLContext.setDefault(phoneTrust);
    }
  }

  /** Mails the photo to the Pulse frame "kitchen" from the sender, as a queued task does. */
  private void send(String sender, String password, String original, String edited) {
    KodakPulseFrame frame = new KodakPulseFrame();
    frame.uuid = "kitchen";
    frame.setDeviceAccount("kitchen" + PicFlick.Pulse.POSTFIX);
    frame.setUsername(sender);
    frame.setPassword(password);
    EKPulseFrameTask task = new EKPulseFrameTask(observer);
    task.originalFileURI = original;
    task.editedFileURI = edited;
    // run is called on this thread, so every event is recorded by the time send returns.
    task.prepareTaskSender(frame).run();
  }

  private static BodyPart attachment(StandInMailServer.Mail mail) throws Exception {
    MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mail.data));
    MimeMultipart parts = (MimeMultipart) message.getContent();
    // The mail must be a multipart whose first part is an empty text and whose second part carries
    // the image.
    assertEquals("", parts.getBodyPart(0).getContent());
    return parts.getBodyPart(1);
  }

  @Test
  public void aGmailSenderMailsTheImageOverStartTls() throws Exception {
    // The gmail sender goes over STARTTLS, so the default SSL context is swapped for one that
    // trusts the local server, and the old one is kept for stop.
    phoneTrust = SSLContext.getDefault();
    SSLContext.setDefault(StandInMailServer.context());
    serve("me@gmail.com");
    send("me@gmail.com", "secret", "photos/Trip/beach.jpg", null);

    assertEquals(List.of("begin", "finished"), events);
    StandInMailServer.Mail mail = server.received.get(0);
    assertEquals("me@gmail.com", mail.from);
    assertEquals("kitchen@frame.example", mail.to);
    BodyPart image = attachment(mail);
    assertEquals("beach.jpg", image.getFileName());
    assertTrue(image.getContentType().startsWith("image/jpeg"));
    assertArrayEquals(Files.readAllBytes(new File("photos/Trip/beach.jpg").toPath()),
        image.getInputStream().readAllBytes());
  }

  @Test
  public void anEditedImageGoesAsAJpegOfItsName() throws Exception {
    serve("me@163.com");
    // createTempFile puts random digits between prefix and suffix, giving a name such as
    // -1_5123.pf, so the attachment is expected as -1_5123.pf.jpg.
    File edited = File.createTempFile("-1_5", ".pf");
    Files.copy(new File("photos/Trip/lake.jpg").toPath(), edited.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    send("me@163.com", "secret", null, edited.getPath());

    assertEquals(List.of("begin", "finished"), events);
    BodyPart image = attachment(server.received.get(0));
    assertEquals(edited.getName() + ".jpg", image.getFileName());
    // The bytes must match the copied JPEG exactly, so the edited file is mailed unchanged.
    assertArrayEquals(Files.readAllBytes(new File("photos/Trip/lake.jpg").toPath()), image.getInputStream().readAllBytes());
  }

  @Test
  public void aRefusedLoginOrAMissingFileFailsTheTask() throws Exception {
    serve("me@163.com");
    // The wrong password fails only at the login, after begin, while the missing file fails before
    // begin, so the two sends record a single begin in all.
    send("me@163.com", "wrong", "photos/Trip/beach.jpg", null);
    send("me@163.com", "secret", "photos/Trip/none.jpg", null);

    assertEquals(List.of("begin", "failed " + EKTaskBase.TASK_CODE_SEND_EMAIL_ERR,
        "failed " + EKTaskBase.TASK_CODE_FILE_NOT_EXIST), events);
    // Neither attempt leaves a mail at the server.
    assertEquals(0, server.received.size());
  }
}
