/*
 * Runs each console program's main with scripted standard input through Work.console and checks
 * the printed output and the files and mail that result. The controller test gives its input in
 * two stages. A lazy stream holds back the later menu commands until GreenMail has counted enough
 * incoming mail, so those commands arrive only after one pass has been made. The other tests feed
 * fixed command lines to the cleaner, the sender, the receiver and several self-check programs,
 * whose mains write to GreenMail, conf/ or the working folder.
 */
package jp.pelnerex.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.SequenceInputStream;

import org.junit.jupiter.api.Test;

/** C1-C4: the console programs run through their main with a given standard input. */
class ConsolesTest extends MailTestBase {

  @Test
  void consoleControllerLoadsDefaultRunsAndFollowsTheMenu() throws Exception {
    deliver("alice@localhost", "to the console", "x");
    // The first read blocks until GreenMail has counted three incoming messages, waiting at most
    // 20 seconds, and only then supplies the remaining menu commands.
    InputStream afterOnePass = new InputStream() {
      InputStream rest;
      public int read() throws java.io.IOException {
        if (rest == null) {
          greenMail.waitForIncomingEmail(20000, 3);
          rest = Work.input("e\nl\nr\nx\n");
        }
        return rest.read();
      }
    };
    // The "?" line is read first; the rest of the input comes only after the pass described above.
    String out = Work.console(new SequenceInputStream(Work.input("?\n"), afterOnePass),
        () -> MailAgentController.main(new String[0]));
    assertTrue(out.contains("Configuration Name : default"), out);
    assertTrue(out.contains("loaded MailAgent:MA_autoreply") && out.contains("loaded MailAgent:MA_lister"));
    assertTrue(out.contains("x: end & exit\n-- NOW running --"));
    // Requires the output in this order: an end, then loading, running, another end, and finally
    // exit.
    assertTrue(out.matches("(?s).*end\\.\\.\\..*loading COMPLETE.*run\\.\\.\\..*end\\.\\.\\..*exit\n.*"), out);
    assertEquals("[to the console][msg 0]", subjects("owner@localhost"));
  }

  @Test
  void mailCleanerBacksUpDeletesAndReports() throws Exception {
    deliver("alice@localhost", "old one", "keep me");
    // The "d" command deletes the server messages after backing them up; "q" quits.
    String out = Work.console(Work.input("d\nq\n"), () -> MailCleaner.main(new String[0]));
    assertTrue(out.contains("Loaded : default"), out);
    assertTrue(out.contains("以下のメッセージを削除しました。\n(0)題名：old one　差出人：alice@localhost"));
    // The deleted message must be gone from the POP mailbox, while its body survives in the backup
    // file.
    assertEquals(0, inbox("popman@localhost").size());
    assertTrue(Work.read("conf/MailCleaner/default/MailBackup.txt").contains("keep me"));
  }

  @Test
  void developerConsolesAndSelfChecksComputeTheirResults() throws Exception {
    // Gives the sender's test configuration an SMTP host and a sender address before its main
    // runs.
    Work.set("conf/test_Sender/jp.pelnerex.mail.MailSender.properties", "host=localhost", "userAddr=dev@localhost");
    Work.console(Work.input("l\nsend\nq\n"), () -> MailSender.main(new String[0]));
    assertEquals("[MailSender test-mail]", subjects("dev@localhost"));

    Work.set("conf/test_Receiver/jp.pelnerex.mail.MailReceiver.properties", "host=localhost:" + POP, "user=popman",
        "pass=popman");
    deliver("alice@localhost", "for the receiver", "x");
    // The receiver's "r" command must report the one message delivered just before it.
    assertTrue(Work.console(Work.input("l\nr\nq\n"), () -> MailReceiver.main(new String[0])).contains("Mail Received 1"));

    String out = Work.console(Work.input("s\nl\nq\n"), () -> ConfManager.main(new String[0]));
    assertTrue(out.contains("c2 directory = conf/debugCM/c2/") && out.contains("prop3 = {}"), out);
    out = Work.console(Work.input(""), () -> EasyConverter.main(new String[0]));
    assertTrue(out.contains("s2:ABC:XYZ aabbcc 01-29") && out.contains("MIME s1: Re: こんにちは 123"), out);
    assertTrue(Work.console(Work.input(""), () -> Base64Decoder.main(new String[0])).contains("text: こんにちは"));
    assertTrue(Work.console(Work.input(""), () -> PropertiesProperties.main(new String[0])).contains("SUBKEY.sub200=val200"));
    String forward = "conf/MAController/webif/MA_forward/jp.pelnerex.mail.MailAgent_Forward.properties";
    Work.set(forward, "needForwardFrom.0=alice@localhost");
    Work.console(Work.input(""), () -> PropertiesFile.main(new String[0]));
    // Running PropertiesFile's main must append a second needForwardFrom entry after the one
    // written here.
    assertTrue(Work.read(forward).contains("needForwardFrom.1=addedy by PropertiesFile"));
    out = Work.console(Work.input(""), () -> DebugController.main(new String[0]));
    DebugController flags = new DebugController("test"); // main changed the static flags: back to their defaults
    flags.setVerboseOn(true);
    flags.setDebugOn(false);
    assertTrue(out.contains(": ERROR: [DCTEST] Error msg with exception"), out);
    Work.console(Work.input(""), () -> LoggingStream.main(new String[0]));
    assertTrue(Work.read("errlog.txt").contains("ぽよぽよ\n123desu."));
    // Singleton is in the unnamed package, which cannot be imported from a named package, so its
    // main is found and invoked by reflection.
    out = Work.console(Work.input(""), () -> Class.forName("Singleton").getMethod("main", String[].class)
        .invoke(null, (Object) new String[0]));
    assertTrue(out.contains("s1=test dayo"), out);
  }
}
