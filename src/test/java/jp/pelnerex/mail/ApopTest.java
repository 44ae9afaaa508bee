/*
 * Checks receiving by APOP against a Dovecot child process that allows the APOP mechanism alone.
 * startDovecot builds a private folder that holds the user file, a maildir with one message and a
 * config that listens on a free port. It then starts Dovecot in the foreground and waits until the
 * port accepts connections. Each test builds a forward-only controller that points at that port,
 * and stopDovecot ends the process and deletes the folder.
 */
package jp.pelnerex.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** M2: APOP against Debian's Dovecot, a child process that offers APOP alone (USER/PASS refused). */
class ApopTest extends MailTestBase {
  static Process dovecot;
  /**
   * Chosen once, while the class initialises, so that the config file and the controllers use the
   * same port.
   */
  static int port = freePort();
  /** Outside the checkout, so that Dovecot's own users reach it wherever the checkout lies. */
  static Path dir;

  @BeforeAll
  static void startDovecot() throws Exception {
    dir = Files.createTempDirectory("popman-dovecot");
    // The folder is made readable and searchable by all, so Dovecot's unprivileged processes can
    // reach the files in it.
    Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
    for (String d : new String[] {"run", "state", "mail/new", "mail/cur", "mail/tmp"}) {
      Files.createDirectories(dir.resolve(d));
    }
    Files.writeString(dir.resolve("passwd"), "apopuser:{PLAIN}apoppass\n");
    Files.writeString(dir.resolve("mail/new/1.eml"), "From: alice@localhost\r\nSubject: by apop\r\n\r\nx\r\n");
    Files.writeString(dir.resolve("dovecot.conf"), String.join("\n",
        "protocols = pop3", "listen = 127.0.0.1", "base_dir = " + dir.resolve("run"),
        "state_dir = " + dir.resolve("state"), "log_path = " + dir.resolve("dovecot.log"),
        "instance_name = popman-test", "ssl = no", "disable_plaintext_auth = no", "auth_mechanisms = apop",
        "auth_failure_delay = 0", "login_trusted_networks = 127.0.0.1/32", "mail_location = maildir:" + dir.resolve("mail"),
        "passdb {", "  driver = passwd-file", "  args = " + dir.resolve("passwd"), "}",
        "userdb {", "  driver = static", "  args = uid=nobody gid=nogroup home=" + dir, "}",
        "service pop3-login {", "  inet_listener pop3 {", "    port = " + port, "  }", "}", ""));
    // The mail folder must belong to nobody:nogroup, the user and group that the static userdb
    // gives the mailbox owner; the chown must exit with 0.
    assertEquals(0, new ProcessBuilder("chown", "-R", "nobody:nogroup", dir.resolve("mail").toString())
        .inheritIO().start().waitFor());
    // The -F option keeps Dovecot in the foreground as this child process, so destroy in
    // stopDovecot ends it.
    dovecot = new ProcessBuilder("dovecot", "-F", "-c", dir.resolve("dovecot.conf").toString()).inheritIO().start();
    // Tries to connect up to 201 times, 100 ms apart, for about 20 seconds; the last failure is
    // rethrown.
    for (int i = 0; ; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        break;
      } catch (Exception e) {
        if (i == 200) throw e;
        Thread.sleep(100);
      }
    }
  }

  @AfterAll
  static void stopDovecot() throws Exception {
    dovecot.destroy();
    dovecot.waitFor();
    Work.delete(dir);
  }

  static MailAgentController apop(String conf, String pass) throws Exception {
    return controller(conf, forwardOnly("receiver/useAPOPFlg=true", "receiver/host=127.0.0.1:" + port,
        "receiver/user=apopuser", "receiver/pass=" + pass));
  }

  @Test
  void receivesByApop() throws Exception {
    pass(apop("m2", "apoppass"));
    assertEquals("[by apop]", subjects("owner@localhost"));
  }

  @Test
  void wrongApopPasswordIsRefused() throws Exception {
    // A refused login leaves the receiver without a message list, so getMsgs returns null.
    assertNull(apop("m2x", "wrong").mailReceiver.getMsgs());
  }
}
