/*
 * Delivers MailMsg objects over SMTP through a LineProtocolClient, one connection per list. The
 * exchange is the greeting, HELO with the local host name, then MAIL FROM, RCPT TO, DATA, the body
 * lines and a lone "." for each message, and finally QUIT. Every reply is checked by waitForCode,
 * and any failure closes the connection and returns false.
 */
package jp.pelnerex.mail;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * SMTPClient
 */
public class SMTPClient {
  protected LineProtocolClient lpc;

  /** SMTP server host */
  protected String serverHost = "";
  /** default is 25. don't change this */
  protected int serverPort = 25;  // default
  /** SMTP originator account include @hostname */
  protected String clientUser = "TestUser"; 
  /** SMTP client hostname */
  protected String clientHost = "";

  /**
   * dbg
   */
  protected DebugController dbg;
 
  /**
   * constractor
   * @param host SMTP server host
   */
  public SMTPClient(String host) {
    dbg = new DebugController("SMTPC");
    serverHost = host;

    try {
      // If the local name cannot be found or is empty, HELO uses "localhost".
      clientHost =
        (InetAddress.getLocalHost()).getHostName();
    } catch (UnknownHostException due) {
      // any action do nothing!
    }
    if (clientHost == null || clientHost.length() == 0) {
      clientHost = "localhost";
    }
    lpc=new LineProtocolClient();
  }
 
  public SMTPClient(String host, String userAddr) {
    this(host);
    clientUser = userAddr;
  }

  /**
   * 指定CODEで始まるのを待つ（複数行対応ライン単位）
   * "250-xxx" : 継続行なので次行へ
   * "250 xxx" : 最終行なのでcodeと比較
   */
  protected void waitForCode(String code) throws MailException {
    String line;
    while (true) {  // 終わるまで
      line = lpc.receiveLine();
      // 後ろがあるか
      try {
        // For multi-line replies, "250-SIZE" is skipped and "250 OK" is compared; a line under
        // four characters, such as "250", is treated as final.
        if (line.charAt(3)=='-') {
          continue;
        }
      } catch (StringIndexOutOfBoundsException exp) {
        // 4文字未満の行は最終行とみなす
      }
      if (line.startsWith(code)) {
        break;
      }
      // Any final line with a different code, for example "550 ..." while waiting for "250",
      // aborts the whole exchange.
      throw new MailException("waitForCode BAD CODE received");
    }
  }
  
  /**
   * @return 送信に成功したらtrue
   */
  public boolean sendMailMsg(MailMsg msg) {
    MailList ml = new MailList();
    ml.addElement(msg);
    return sendMailList(ml);
  }

  public boolean sendMailList(MailList ml) {
    try {
      lpc.connect(serverHost, serverPort);
      waitForCode("220");

      lpc.send("HELO "+clientHost);
      waitForCode("250");
      
      for (int i=0; i<ml.size(); i++) {
        MailMsg msg = (MailMsg)ml.elementAt(i);
        String  to = msg.getEnvelopeTo();
        String[] body = msg.getJISFullBody();

        // A message without an envelope recipient is skipped, but the session goes on with the
        // rest of the list.
        if (to==null) {
          dbg.errmsg("envelopeTo = null , skip msg");
          continue;
        }
        dbg.infmsg("Sending to "+to);
                
        lpc.send("MAIL FROM:<"+clientUser+">");
        waitForCode("250");

        lpc.send("RCPT TO:<"+to+">");
        waitForCode("250");

        lpc.send("DATA");
        waitForCode("354");

        lpc.send(body);
        lpc.send(".");
        waitForCode("250");
      }

      lpc.send("QUIT");
      waitForCode("221");
      lpc.close();
      return true;
    } catch (MailException e) {
      try {
        lpc.close();
      } catch (Exception ee) {
      }
      dbg.errmsg("send mail fault",e);
      return false;
    }
  }
 
 
 public static void main(String[] args) {

  String mailServer = ""; //SMTP server;
  String to = "";

  String body[]= {"Subject: java SMTPClient test",
                  "test msg",
                  "from SMTPClient",
                  "dot test...",
                  ".dot 1",
                  "..dot 2",
                  ".",
                  "^ dot only",
                  };

  MailMsg msg = new MailMsg();
  msg.setJISFullBody(body);
  msg.setEnvelopeTo(to);

  SMTPClient smtp = new SMTPClient(mailServer);
  // Debug output is turned on so that the exchange can be followed.
  smtp.dbg.setDebugOn(true);
  smtp.sendMailMsg(msg);
 }
}
