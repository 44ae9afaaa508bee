/*
 * Speaks the client side of POP3 over a LineProtocolClient. The constructor splits host:port into
 * serverHost and serverPort, and connect logs in with USER/PASS or APOP. After that, uidl, retr
 * and dele each send one command and require a +OK reply, and uidl and retr also return the lines
 * read until a lone ".". All commands share the one lpc connection, so connect must come first and
 * close last.
 */
package jp.pelnerex.mail;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * POPClient
 */
public class POPClient {
  /**
   * Line-level connection shared by every command; it is created in the constructor but only
   * opened by connect.
   */
  protected LineProtocolClient lpc;

  /** POP server host */
  protected String serverHost = "";
  /** default is 110. don't change this */
  protected int serverPort = DEFAULT_PORT;
  /** POP user account */
  protected String popUser     = ""; 
  /** user account password */
  protected String popPassword = "";
  /** use APOP if true */
  protected boolean useAPOPFlg = false;

  /** default POP port */
  public static final int DEFAULT_PORT = 110; 

  /**
   * dbg
   */
  protected DebugController dbg;
 
  /**
   * constractor
   *     see also parseHost(String)
   * host  =>  host:110
   * host:<number>  =>  no change
   * @param host POP server host
   */
  public POPClient(String host, String popUser, String popPassword, boolean useAPOPFlg) {
    dbg = new DebugController("POPC");

    parseHost(host);
    this.popUser = popUser;
    this.popPassword = popPassword;
    this.useAPOPFlg = useAPOPFlg;
    lpc=new LineProtocolClient();
  }

  public POPClient (String host, String popUser, String popPassword) {
    this(host, popUser, popPassword, false);
  }

  /**
   * serverHost = xxx:yyy のものを
   * serverHost = xxx
   * serverPort = yyy
   * に変換する
   *
   * @param host
   */
  protected void parseHost(String host) {
    // Splits at the first colon: "pop.local:1110" gives host "pop.local" and port 1110, and a host
    // with no colon keeps port 110.
    int cidx = host.indexOf(':');
    if (cidx < 0) {
      serverHost = host;
      serverPort = DEFAULT_PORT;
    } else {
      try {
        String addr = host.substring(0,cidx);
        String port = host.substring(cidx+1);
        serverHost = addr;
        serverPort = Integer.parseInt(port);
      } catch (StringIndexOutOfBoundsException exp) {
        //前後に文字列がない
        serverHost = host;
        serverPort = DEFAULT_PORT;
      } catch (NumberFormatException exp) {
        //portが数字じゃない
        serverHost = host.substring(0,cidx);
        // Reached for "pop.local:" or "pop.local:abc", where the text after the colon is not a
        // number: the host part is kept and the port falls back to 110.
        serverPort = DEFAULT_PORT;
      }
    }
  }
  

  /**
   * connect to POP server
   */
  public void connect() throws MailException{
    //<- +OK POP3 server ready 
    //-> USER BT-USER
    //<- +OK
    //-> PASS BT-PASS
    //<- +OK
 if (useAPOPFlg) {
    connectByAPOP();
 } else {
    connectByUSER();
 }
  }
  protected void connectByUSER()  throws MailException{
    lpc.connect(serverHost, serverPort);
    lpc.waitFor("+OK");
    lpc.send("USER "+popUser);
    lpc.waitFor("+OK");
    lpc.send("PASS "+popPassword);
    lpc.waitFor("+OK");

  }

  protected void connectByAPOP()  throws MailException{
    String ts;
    lpc.connect(serverHost, serverPort);
    
    // The greeting returned here is the only source of the APOP timestamp, so it is kept instead
    // of discarded.
    ts = lpc.waitFor("+OK");
    ts=getAPOPtimestamp(ts);
    if (ts==null) {
      throw new MailException("POP-server send <NO> APOP timestamp");
    }
    
    MessageDigest md5;
    String digest;
    
    try {
      md5 = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException exp) {
      throw new MailException("MD5 not supported this environment",exp);
    }
    
    dbg.dbgmsg("APOP timestamp ="+ts+"=");
    // The digest input is the timestamp, angle brackets included, followed directly by the
    // password, and the MD5 result is sent as hex.
    ts=ts+popPassword;
    digest = EasyConverter.toHexString(md5.digest(ts.getBytes()));

    lpc.send("APOP "+popUser+" "+digest);
    lpc.waitFor("+OK");
  }
  
  /**
   * @return POP timestamp
   */
  protected String getAPOPtimestamp(String line) {
    String ret=null;
    // Uses the first '<' and the first '>' in the line: "+OK ready <12.34@host>" gives
    // "<12.34@host>", and it returns null when either is missing or '>' comes first.
    int indexOfOpenBracket  = line.indexOf('<');
    int indexOfCloseBracket = line.indexOf('>');
    if (indexOfOpenBracket>=0 && indexOfOpenBracket<indexOfCloseBracket) {
      try {
        ret = line.substring(indexOfOpenBracket,indexOfCloseBracket+1);
      } catch (StringIndexOutOfBoundsException exp) {
        // out of boundsの場合はnullが返る
      }
    }
    return ret;
  }
  

  public void close() {
    // QUIT failures are ignored so that the socket is still closed below even when the server is
    // gone.
    try {
      lpc.send("QUIT");
      lpc.waitFor("+OK");
    } catch (MailException da) {
      // closeじゃ気にしないでおく(_o_)
    }
    try {
      lpc.close();
    } catch (MailException da) {
      // closeじゃ気にしないでおく(_o_)
    }
  }
  
  /**
   * 対応するDELEはやってないんで、二重受信とかも注意する
   */
  public String[] uidl() throws MailException {
    lpc.send("UIDL");
    lpc.waitFor("+OK");
    // Returns the listing lines unchanged; UIDLtable.fromLines turns such lines into an
    // id-to-number table.
    return lpc.receiveUntil(".");
  }
  
  
  public String[] retr(String msgNumber) throws MailException {
    lpc.send("RETR "+msgNumber);
    lpc.waitFor("+OK");
    return lpc.receiveUntil(".");
  }
  
  public void dele(String msgNumber) throws MailException {
    lpc.send("DELE "+msgNumber);
    lpc.waitFor("+OK");
  }

 public static void main(String[] args) {
   String host     = "";
   String user     = "";
   String password = "";
 POPClient popc = new POPClient(host, user, password);
 try {
  popc.connect();
  popc.uidl();
  popc.retr("1");
  popc.close();
 } catch(MailException e) {
  // close is called on failure too so the connection is not left open; its own errors are
  // swallowed.
  popc.close();
  popc.dbg.errmsg("mail receive fault", e);
 }

 }
}
