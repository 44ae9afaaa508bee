package jp.pelnerex.mail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** GreenMail with SMTP on 127.0.0.1:25 and POP3 on a free port, and controllers loaded from conf/. */
abstract class MailTestBase {
  /**
   * Fixed once per JVM, so the GreenMail setup and every conf edit use the same port.
   */
  static final int POP = freePort();

  @RegisterExtension
  static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup[] {
      new ServerSetup(25, "127.0.0.1", "smtp"), new ServerSetup(POP, "127.0.0.1", "pop3")})
      .withConfiguration(GreenMailConfiguration.aConfig().withUser("popman@localhost", "popman", "popman"));

  static int freePort() {
    // The socket closes before the port is returned, so the port is free but can still be taken by
    // another process before GreenMail binds it.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @BeforeEach
  void freshConf() throws Exception {
    Work.freshConf();
    // Points the MailCleaner's POP host and the receivers of both the default and the webif
    // controllers at GreenMail's POP port.
    Work.set("conf/MailCleaner/default/jp.pelnerex.mail.MailCleaner.properties", "host=localhost:" + POP);
    for (String c : new String[] {"default", "webif"}) {
      Work.set("conf/MAController/" + c + "/receiver/jp.pelnerex.mail.MailReceiver.properties", "host=localhost:" + POP);
    }
  }

  /**
   * Maps each config part folder to the class that names its properties file; the empty key stands
   * for the controller itself.
   */
  static final Map<String, String> CLASS = Map.of("", "MailAgentController", "receiver", "MailReceiver",
      "sender", "MailSender", "MA_forward", "MailAgent_Forward", "MA_lister", "MailAgent_Lister",
      "MA_autoreply", "MailAgent_AutoReply");

  static String file(String conf, String part) {
    // For example, file("m1", "receiver") gives
    // conf/MAController/m1/receiver/jp.pelnerex.mail.MailReceiver.properties, and file("m1", "")
    // gives conf/MAController/m1/jp.pelnerex.mail.MailAgentController.properties.
    return "conf/MAController/" + conf + "/" + (part.isEmpty() ? "" : part + "/") + "jp.pelnerex.mail."
        + CLASS.get(part) + ".properties";
  }

  /** Edits that leave the forward agent alone in a controller. */
  static final String[] FORWARD_ONLY = {"mailAgent.MA_lister=", "mailAgent.MA_autoreply="};

  static String[] forwardOnly(String... edits) {
    String[] all = new String[FORWARD_ONLY.length + edits.length];
    System.arraycopy(FORWARD_ONLY, 0, all, 0, FORWARD_ONLY.length);
    System.arraycopy(edits, 0, all, FORWARD_ONLY.length, edits.length);
    return all;
  }

  /**
   * A controller named conf, from a copy of the shipped "default" one with intervalSec=0 and the
   * given edits "part/key=value" (part: receiver, sender, MA_forward, ...; none for the controller).
   */
  static MailAgentController controller(String conf, String... edits) throws Exception {
    // Work.copy leaves existing files alone, so calling again with the same name keeps the earlier
    // edits and the UIDL table.
    Work.copy(Paths.get("conf/MAController/default"), Paths.get("conf/MAController/" + conf));
    // With an interval of 0, the controller thread stops after one pass, which pass relies on.
    Work.set(file(conf, ""), "intervalSec=0");
    for (String e : edits) {
      int slash = e.indexOf('/');
      int eq = e.indexOf('=');
      // A slash counts as a part prefix only when it comes before the '='; "mailAgent.MA_lister="
      // goes to the controller's own file, and a slash inside a value is ignored.
      boolean part = slash >= 0 && slash < eq;
      Work.set(file(conf, part ? e.substring(0, slash) : ""), part ? e.substring(slash + 1) : e);
    }
    MailAgentController mac = MailAgentController.getNewMAC(conf);
    assertTrue(mac.load());
    return mac;
  }

  /** One pass of the controller thread: receive, hand to the agents, send; intervalSec=0 then stops it. */
  static void pass(MailAgentController mac) throws Exception {
    // startProc must report success, or the assertion fails at once.
    assertTrue(mac.startProc());
    // Polls every 50 ms, up to 1200 times, which is about a minute.
    for (int i = 0; i < 1200 && mac.getIsRunning(); i++) Thread.sleep(50);
    assertFalse(mac.getIsRunning(), "still running after its single pass");
  }

  static void deliver(String from, String subject, String body, String... headers) throws Exception {
    deliverRaw("From: " + from + "\r\nTo: popman@localhost\r\n" + String.join("", headers)
        + "Subject: " + subject + "\r\n\r\n" + body + "\r\n");
  }

  static void deliverRaw(String raw) throws Exception {
    greenMail.getUserManager().getUserByEmail("popman@localhost").deliver(GreenMailUtil.newMimeMessage(raw));
  }

  /** Whole messages in the inbox of the address, ISO-2022-JP decoded. */
  static List<String> inbox(String email) throws Exception {
    List<String> ret = new ArrayList<>();
    GreenMailUser user = greenMail.getUserManager().getUserByEmail(email);
    // An address GreenMail has never seen has no user, and gives an empty list.
    if (user == null) return ret;
    for (StoredMessage m : greenMail.getManagers().getImapHostManager().getInbox(user).getMessages()) {
      // Turns the message text back into its bytes with ISO-8859-1, so the ISO-2022-JP text inside
      // can be decoded properly.
      byte[] raw = GreenMailUtil.getWholeMessage(m.getMimeMessage()).getBytes(StandardCharsets.ISO_8859_1);
      ret.add(new String(raw, "ISO-2022-JP"));
    }
    return ret;
  }

  static String subjects(String email) throws Exception {
    StringBuilder s = new StringBuilder();
    for (String m : inbox(email)) {
      // Every line starting with "Subject: " counts, including such lines in the body;
      // substring(9) removes that prefix.
      for (String l : m.split("\r?\n")) {
        if (l.startsWith("Subject: ")) s.append('[').append(l.substring(9)).append(']');
      }
    }
    return s.toString();
  }
}
