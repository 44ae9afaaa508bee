/*
 * Replies automatically to mail from a configured list of addresses, sending the lines of a reply
 * file under a subject that prefixes the original one. The controller calls init() before load();
 * load() reads the reply file name and, only if that file loads, the address list from the same
 * properties, while save() writes both back. processMsg() does nothing until replyMsg holds the
 * file's lines, then matches the sender case-insensitively against needReplyAddrs and hands a
 * reply to the controller's mail sender. Its command hooks do nothing.
 */
package jp.pelnerex.mail;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

////////////////////////////////////////////////////////////////////////////////
// MailAgent ( 自動応答メール )
//		MailAgentController に登録され、MailAgentを継承する。
////////////////////////////////////////////////////////////////////////////////
public class MailAgent_AutoReply extends MailAgent {

  //////////////////////////////////////////////////////////////////////////////
  // データ
  //////////////////////////////////////////////////////////////////////////////
  // 自動応答メールを返すアドレス
  // これに無いアドレスからのメールには自動応答しない
  protected	Vector		needReplyAddrs;
  /**
   * Lines of the reply file, or null until a file has loaded; makeReplyMsg works on a clone so
   * these lines stay unchanged between replies.
   */
  protected	Vector		replyMsg;
  /**
   * Appended directly to this agent's ConfManager directory to form the file path.
   */
  protected	String		replyMsgFilename;
  
  protected static DebugController dbg = new DebugController( "MA_AutoReply" );
  //////////////////////////////////////////////////////////////////////////////
  public void init( MailAgentController mac ) {
    // A null replyMsg turns replies off until load() succeeds.
    super.init( mac );
    needReplyAddrs = new Vector();
    replyMsg = null;
    replyMsgFilename = null;
  }
  //////////////////////////////////////////////////////////////////////////////
  public boolean isCmdMsg( String[] cmdLine ) {
    //  noop
    return( false );
  }
  //////////////////////////////////////////////////////////////////////////////
  public void	processMsg( MailMsg msg ) {
    // 応答メールが準備されていなければ意味が無い
    if( replyMsg == null ) {
      return;
    }
    // 送信元が必要な時だけ処理
    String fromAddr = getReportAddr( msg );
    // getReportAddr decides which address is checked, and a null from it means no reply.
    if( fromAddr == null ) {
      return;
    }
    // 送信元が自動応答対象か？
    String replyAddr = null;
    for( int i = 0; i < needReplyAddrs.size(); i++ ) {
      if( fromAddr.equalsIgnoreCase(
            (String)needReplyAddrs.elementAt( i ) ) ) {
        replyAddr = fromAddr;
        break;
      }
    }
    if( replyAddr == null ) {
      return;
    }
    // 返信メールを作って送信
    MailMsg rm = makeReplyMsg( msg );
    controller.mailSender.sendMsg( replyAddr, rm );
  }
  //////////////////////////////////////////////////////////////////////////////
  public void	processCmd( String[] cmdLine, MailMsg cmdMsg ) {
    // noop
  }

  //////////////////////////////////////////////////////////////////////////////
  // 返信メール作成
  //////////////////////////////////////////////////////////////////////////////
  protected MailMsg makeReplyMsg( MailMsg receivedMsg ) {
    // Subject 作成
    String s;
    s = receivedMsg.getSubject();
    // A null subject becomes empty, so the reply subject is then just the prefix.
    if( s == null ) { s = ""; }
    String sbj = "Subject: 自動応答＞" + s;
    
    // Body 作成＆Subjectヘッダの追加
    Vector body = (Vector)replyMsg.clone();
    // The Subject line goes at index 0 of the copy, so the body passed to setFullBody starts with
    // that header followed by the file's lines.
    body.insertElementAt( sbj, 0 );

    // メールメッセージの作成
    MailMsg replyMsg = new MailMsg();

    // This replyMsg is a new local MailMsg that hides the field of the same name; the field keeps
    // the file lines.
    replyMsg.setFullBody( body );

    return( replyMsg );
  }

  //////////////////////////////////////////////////////////////////////////////
  // 応答メッセージファイルの読み込みを行う
  //////////////////////////////////////////////////////////////////////////////
  protected boolean loadReplyMsgFile() {
    // ファイルのパスを取得
    String dir = ConfManager.getDirectory( this );
    // Without a directory the file is not read and replyMsg keeps its previous value.
    if( dir == null )
      return( false );

    // ファイルを読み込み
    // The directory and file name are joined with no separator added.
    String fullfn = dir + replyMsgFilename;
    try( BufferedReader br = new BufferedReader(
        new FileReader( fullfn ) ) ) {
      // replyMsg is replaced before reading, so an error part-way leaves it with the lines read so
      // far while the method returns false.
      replyMsg = new Vector();
      String l;
      while( ( l = br.readLine() ) != null ) {
        replyMsg.addElement( l );
        dbg.infmsg( " RM:" + l );
      }
      br.close();
      return( true );
    } catch( Exception e ) {
      dbg.errmsg( "reply message file loading", e );
      return( false );
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // 自動応答アドレス読み取り補助関数
  //////////////////////////////////////////////////////////////////////////////
  protected Properties getNeedReplyAddrProp() {
    Properties	prop = new Properties();
    for( int i = 0; i < needReplyAddrs.size(); i++ ) {
      // Keys are list positions as strings, e.g. "0" and "1" for two addresses; only the values
      // are used when read back.
      String key = String.valueOf( i );
      String val = (String)needReplyAddrs.elementAt( i );
      prop.put( key, val );
    }
    return( prop );
  }
  // 自動応答アドレス設定補助関数
  //////////////////////////////////////////////////////////////////////////////
  protected void setNeedReplyAddrProp( Properties prop ) {
    // Values are taken in Properties enumeration order, so the saved order is not kept; a null
    // table leaves an empty list.
    needReplyAddrs = new Vector();
    if( prop == null ) {
      return;
    }
    Enumeration addrs = prop.elements();
    while( addrs.hasMoreElements() ) {
      String addr = (String)addrs.nextElement();
      needReplyAddrs.addElement( addr );
      dbg.infmsg( "need reply addr = " + addr );
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // 設定ファイル保存
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////
  // replyMsgFileName
  // needReplyAddrProp
  //////////////////////////////////////////////////////////////////////////
  public boolean save() {
    Properties	prop = new Properties();
    // pp is built over prop, and the address table is put through it before prop is saved.
    PropertiesProperties pp = new PropertiesProperties( prop );

    // 応答メッセージファイル
    if( replyMsgFilename != null ) {
      // Without a file name the key is left out, and a later load() of this agent then fails.
      prop.put( "replyMsgFilename", replyMsgFilename );
    }

    // 自動応答アドレス
    pp.putProperties( "needReplyAddr", getNeedReplyAddrProp() );

    // ファイルへ保存
    if( !ConfManager.saveProperties( this, prop ) )
      return( false );
    return( true );
  }
  //////////////////////////////////////////////////////////////////////////////
  // 設定ファイル読み込み
  //////////////////////////////////////////////////////////////////////////////
  public boolean load() {
    Properties	prop = ConfManager.loadProperties( this );
    if( prop == null )
      return( false );

    // 応答メッセージファイル
    replyMsgFilename = prop.getProperty( "replyMsgFilename" );
    // A missing file name also clears replyMsg, turning replies off.
    if( replyMsgFilename == null ) {
      dbg.errmsg( "replyMsgFilename not found" );
      replyMsg = null;
      return( false );
    }
    dbg.infmsg( "reply message Filename = " + replyMsgFilename );
    // If the reply file fails to load, the address list is not read and keeps its earlier
    // contents.
    if( loadReplyMsgFile() ) {
      dbg.infmsg( "reply message File loaded" );

      // 自動応答アドレス
      PropertiesProperties pp = new PropertiesProperties( prop );
      setNeedReplyAddrProp( pp.takeOutProperties( "needReplyAddr" ) );
      
      return( true );
    }
    return( false );
  }

}
