/*
 * Covers receiving, forwarding, listing, auto-reply, splitting and queueing for controllers built
 * from copies of the default configuration. Each test edits its own copy through controller and
 * then runs one pass or more against GreenMail. Results are read back as the joined subjects of a
 * mailbox. The receiver logs in as popman@localhost, and forwarded mail goes to the owner address
 * unless the test edits the destination.
 */
package jp.pelnerex.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** M1, M3-M9: controllers loaded from conf/, one pass each, against GreenMail. */
class MailJobsTest extends MailTestBase {
  /**
   * The address that forwarded and notified mail reaches with the default settings, as these
   * asserts show.
   */
  static final String OWNER = "owner@localhost";

  @Test
  void receivesOnlyNewMessagesAndKeepsTheUidlTableAcrossRestarts() throws Exception {
    MailAgentController mac = controller("m1", FORWARD_ONLY);
    deliver("alice@localhost", "first", "one");
    pass(mac);
    assertEquals("[first]", subjects(OWNER));
    // Reloading keeps the UIDL table, so the next pass skips the message already received and
    // forwards nothing again.
    assertTrue(mac.load());
    pass(mac);
    assertEquals("[first]", subjects(OWNER));
    deliver("alice@localhost", "second", "two");
    // A second controller on the same conf copies nothing over the existing files, so it reads the
    // same table and forwards only "second".
    pass(controller("m1", FORWARD_ONLY));
    assertEquals("[first][second]", subjects(OWNER));
    // Without deleteMsgFlg, both messages stay on the server.
    assertEquals(2, inbox("popman@localhost").size());
  }

  @Test
  void deleteMsgFlgEmptiesTheServerMailbox() throws Exception {
    MailAgentController mac = controller("m1d", forwardOnly("receiver/deleteMsgFlg=true"));
    deliver("alice@localhost", "a", "x");
    deliver("alice@localhost", "b", "x");
    pass(mac);
    assertEquals("[a][b]", subjects(OWNER));
    assertEquals(0, inbox("popman@localhost").size());
  }

  @Test
  void refusedLoginGivesNothingAndTheNextPassWorks() throws Exception {
    MailAgentController mac = controller("m1x", forwardOnly("receiver/pass=wrong"));
    deliver("alice@localhost", "hello", "x");
    pass(mac);
    assertEquals("", subjects(OWNER));
    // The password is corrected on the live receiver; the next pass then logs in and forwards the
    // message that was waiting.
    mac.mailReceiver.password = "popman";
    pass(mac);
    assertEquals("[hello]", subjects(OWNER));
  }

  @Test
  void forwardsByNeedRulesPerFieldAndNoForwardRulesWin() throws Exception {
    MailAgentController mac = controller("m3", forwardOnly("MA_forward/needForwardFrom.0=alice",
        "MA_forward/needForwardTo.0=team@", "MA_forward/needForwardCC.0=carol",
        "MA_forward/needForwardSubject.0=urgent", "MA_forward/needForwardBody.0=keyword",
        "MA_forward/noForwardSubject.0=spam"));
    deliver("alice@localhost", "from alice", "x");
    deliverRaw("From: bob@localhost\r\nTo: team@localhost\r\nSubject: to team\r\n\r\nx\r\n");
    deliver("bob@localhost", "cc carol", "x", "CC: carol@localhost\r\n");
    deliver("bob@localhost", "urgent call", "x");
    deliver("bob@localhost", "body word", "it has a keyword inside");
    deliver("bob@localhost", "nothing", "plain");
    deliver("alice@localhost", "spam from alice", "x");
    pass(mac);
    // Each need rule selects a message through its own field, "nothing" matches none of them, and
    // "spam from alice" matches a need rule but is blocked by noForwardSubject.
    assertEquals("[from alice][to team][cc carol][urgent call][body word]", subjects(OWNER));
  }

  @Test
  void withoutNeedRulesForwardsAllButNoForward() throws Exception {
    // With only a no-forward rule, every message is forwarded except those the rule matches.
    MailAgentController mac = controller("m3all", forwardOnly("MA_forward/noForwardFrom.0=bob@"));
    deliver("alice@localhost", "anything", "x");
    deliver("bob@localhost", "blocked", "x");
    pass(mac);
    assertEquals("[anything]", subjects(OWNER));
  }

  @Test
  void deleteAttachmentKeepsTheTextPartAndReplaceFromAddsTheSender() throws Exception {
    MailAgentController mac = controller("m4", forwardOnly("MA_forward/deleteAttachmentFlg=true",
        "MA_forward/replaceFromAddr=relay@localhost"));
    deliverRaw("From: alice@localhost\r\nTo: popman@localhost\r\nSubject: with file\r\nMIME-Version: 1.0\r\n"
        + "Content-Type: multipart/mixed; boundary=\"XYZ\"\r\n\r\n--XYZ\r\n"
        + "Content-Type: text/plain; charset=us-ascii\r\n\r\nthe text part\r\n--XYZ\r\n"
        + "Content-Type: application/octet-stream; name=a.bin\r\nContent-Transfer-Encoding: base64\r\n\r\n"
        + "QUJDRA==\r\n--XYZ--\r\n");
    pass(mac);
    String m = inbox(OWNER).get(0);
    assertTrue(m.contains("Content-Type: text/plain; charset=iso-2022-jp"), m);
    assertTrue(m.contains("the text part"));
    assertFalse(m.contains("QUJDRA==") || m.contains("multipart") || m.contains("--XYZ"));
    assertTrue(m.contains("From: relay@localhost"));
    // With replaceFromAddr, the original sender is kept as a line in the forwarded text.
    assertTrue(m.contains("差出人：alice@localhost"));
  }

  @Test
  void passwordSubjectStopsAndStartsForwarding() throws Exception {
    MailAgentController mac = controller("m5", FORWARD_ONLY);
    // A subject equal to the start/stop password toggles forwarding, and the sender is sent a
    // notice.
    deliver("alice@localhost", "forward-onoff", "");
    pass(mac);
    deliver("bob@localhost", "while off", "x");
    pass(mac);
    assertEquals("", subjects(OWNER));
    deliver("alice@localhost", "forward-onoff", "");
    pass(mac);
    deliver("bob@localhost", "while on", "x");
    pass(mac);
    assertEquals("[while on]", subjects(OWNER));
    // The subjects are as the agent writes them, spelling included; the first notice reports that
    // forwarding has stopped.
    assertEquals("[stoped forwarding][started forwarding]", subjects("alice@localhost"));
    assertTrue(inbox("alice@localhost").get(0).contains("転送を停止しました。"));
  }

  @Test
  void listerNotifiesAndAnswersCommandsFromAllowedAddressesOnly() throws Exception {
    // Empty values remove those agent keys, so the lister runs alone.
    MailAgentController mac = controller("m6", "mailAgent.MA_forward=", "mailAgent.MA_autoreply=",
        "MA_lister/cmdFromAddr.0=boss@localhost");
    String boss = "boss@localhost";
    deliver("alice@localhost", "a", "x");
    deliver("alice@localhost", "b", "x");
    deliver("alice@localhost", "c", "x");
    pass(mac);
    // The lister sends one notice per received message, numbered from 0.
    assertEquals("[msg 0][msg 1][msg 2]", subjects(OWNER));
    assertTrue(inbox(OWNER).get(2).contains("(2)題名：c　差出人：alice@localhost"));
    deliver(boss, "list", "");
    deliver(boss, "list new", "");
    deliver("stranger@localhost", "list", "");
    pass(mac);
    // Only the address listed in cmdFromAddr gets an answer; the stranger's command is ignored.
    assertEquals("[list(3)][new(3)]", subjects(boss));
    assertTrue(inbox(boss).get(0).contains("(1)b:alice@localhost"));
    assertEquals("", subjects("stranger@localhost"));
    deliver(boss, "list new", "");
    deliver(boss, "msg 1", "");
    deliver(boss, "msg 0*1", "");
    pass(mac);
    // A second "list new" finds nothing new, "msg 1" returns b, and "msg 0*1" returns a and then
    // b.
    assertEquals("[list(3)][new(3)][new(0)][b][a][b]", subjects(boss));
    assertTrue(inbox(boss).get(2).contains("新しいメッセージはありません"));
    deliver("alice@localhost", "d", "x");
    deliver(boss, "list reset", "");
    pass(mac);
    deliver(boss, "list new", "");
    pass(mac);
    assertEquals("[list(3)][new(3)][new(0)][b][a][b][new(0)]", subjects(boss));
  }

  @Test
  void autoReplyAnswersListedSendersOnly() throws Exception {
    // The forward and lister keys are removed, so only the auto-reply agent runs.
    MailAgentController mac = controller("m7", "mailAgent.MA_forward=", "mailAgent.MA_lister=",
        "MA_autoreply/needReplyAddr.0=friend@localhost");
    deliver("friend@localhost", "Hello", "x");
    deliver("alice@localhost", "Hello too", "x");
    pass(mac);
    List<String> replies = inbox("friend@localhost");
    assertEquals(1, replies.size());
    assertTrue(replies.get(0).contains("Subject: 自動応答＞Hello\r\n\r\nメールを受け取りました。"), replies.get(0));
    assertEquals(0, inbox("alice@localhost").size());
  }

  @Test
  void splitsMailForDocomoAndCustomFiltersWin() throws Exception {
    StringBuilder body = new StringBuilder();
    for (int i = 10; i < 40; i++) body.append("line ").append(i).append(" xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx\r\n");
    deliver("alice@localhost", "long", body.toString());
    String phone = "owner@docomo.ne.jp";
    pass(controller("m8", forwardOnly("MA_forward/destinationAddr=" + phone)));
    // The parts arrive last part first, so the subjects read 3/3, 2/3, 1/3.
    assertEquals("[3/3long][2/3long][1/3long]", subjects(phone));
    String all = "";
    for (String part : inbox(phone)) {
      String partBody = part.substring(part.indexOf("\r\n\r\n") + 4);
      assertTrue(partBody.length() <= 500, partBody);
      // Prepending each body rebuilds the text in its original order.
      all = partBody + all;
    }
    assertTrue(all.startsWith("line 10 ") && all.contains("line 39 "));
    // the first of twelve filters wins, though the last one also matches and comes first in hash order
    String[] filters = new String[13];
    filters[0] = "MA_forward/destinationAddr=" + phone;
    for (int i = 0; i < 12; i++) {
      filters[i + 1] = "sender/customFilter." + i + "="
          + (i == 0 ? "docomo.ne.jp,200,20" : i == 11 ? "ne.jp,500,10" : "x" + i + ".example,100,10");
    }
    // Filter 0's values give eight parts where the default rule gave three.
    pass(controller("m8c", forwardOnly(filters)));
    assertTrue(subjects(phone).endsWith("[2/8long][1/8long]"), subjects(phone));
  }

  @Test
  void splitsJapaneseByItsShiftJisBytes() throws Exception {
    String line = "あ".repeat(150) + "\r\n"; // 300 Shift_JIS bytes: two such lines exceed 500
    deliverRaw("From: alice@localhost\r\nTo: popman@localhost\r\nSubject: jp\r\n\r\n"
        + new String((line + line).getBytes("ISO-2022-JP"), "ISO-8859-1"));
    pass(controller("m8j", forwardOnly("MA_forward/destinationAddr=owner@docomo.ne.jp")));
    assertEquals("[2/2jp][1/2jp]", subjects("owner@docomo.ne.jp"));
  }

  @Test
  void keepsTheQueueWhenSendingFailsAndSendsItOnTheNextFlush() throws Exception {
    MailAgentController mac = controller("m8q", forwardOnly("sender/host=127.0.0.2"));
    deliver("alice@localhost", "queued", "x");
    pass(mac);
    assertEquals("", subjects(OWNER));
    // Pointing the live sender at localhost lets the next pass send the queued message.
    mac.mailSender.host = "localhost";
    pass(mac);
    assertEquals("[queued]", subjects(OWNER));
  }

  @Test
  void saveThenLoadKeepsReceiverSenderAndAgents() throws Exception {
    MailAgentController mac = controller("m9");
    mac.mailReceiver.user = "changed";
    mac.mailSender.host = "smtp.example";
    mac.setIntervalSec("7");
    assertTrue(mac.save());
    MailAgentController again = MailAgentController.getNewMAC("m9");
    assertTrue(again.load());
    assertEquals("changed", again.mailReceiver.user);
    assertEquals("smtp.example", again.mailSender.host);
    assertEquals("7", again.getIntervalSec());
    // The three agents come from the default configuration, and save then load must keep all of
    // them.
    assertEquals(3, again.mailAgents.size());
  }
}
