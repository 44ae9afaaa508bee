/*
 * Runs a mail-processing loop in which each pass fetches a MailList from the receiver, sorts every
 * message into command or non-command lists by asking each registered MailAgent, hands both lists
 * to every agent, and then flushes the sender. Settings are a Properties set saved and loaded
 * through ConfManager, holding the receiver and sender names, the interval and the agent list,
 * while each sub-object keeps its own settings. startProc() and stopProc() share the myThread
 * field with run(), whose loop ends once that field is null, and load() is refused while it is
 * set. main() builds a controller with getNewMAC(), loads it, starts the thread and then reads
 * single-letter commands from standard input.
 */
package jp.pelnerex.mail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

////////////////////////////////////////////////////////////////////////////////
// メールエージェント コントローラ
////////////////////////////////////////////////////////////////////////////////
public class MailAgentController implements Runnable {

// サブオブジェクト
  public MailReceiver	mailReceiver = new MailReceiver();
  public MailSender	mailSender = new MailSender();
  /**
   * Holds only MailAgent instances, cast back on every read; loadMailAgents rebuilds it and
   * processMailList walks it in its stored order.
   */
  public Vector		mailAgents = new Vector();

// デバッグ
  static DebugController dbg = new DebugController( "MAController" );

  //////////////////////////////////////////////////////////////////////////////
  // 受信間隔(sec)
  //////////////////////////////////////////////////////////////////////////////
  // intervalSec == 0 の時 run() は一回受信した時点で終了する
  //////////////////////////////////////////////////////////////////////////////
  protected	int     intervalSec;
  /**
   * Used by load() when the properties have no intervalSec key, which means one pass every 300
   * seconds.
   */
  protected static final String DEFINTERVALSEC = "300";
  //////////////////////////////////////////////////////////////////////////////
  public boolean setIntervalSec( String intsec ) {
    // Invalid input still changes the field: a non-number such as "abc" or a negative such as "-5"
    // stores 0 and returns false, so intervalSec then means single-pass mode even though the
    // caller sees an error.
    boolean ret = true;
    int i;
    try {
      i = Integer.parseInt( intsec );
    } catch ( NumberFormatException e ) {
      ret = false;
      i = 0;
    }
    if ( i < 0 ) {
      ret = false;
      i = 0;
    }
    intervalSec = i;
    return ret;
  }
  //////////////////////////////////////////////////////////////////////////////
  public String getIntervalSec() {
    return String.valueOf( intervalSec );
  }

  //////////////////////////////////////////////////////////////////////////////
  // 設定ファイル保存
  //////////////////////////////////////////////////////////////////////////////
  public synchronized boolean save() {
    // サブオブジェクトを保存
    if( !mailReceiver.save() )
      return( false );
    // Sub-objects save first and any failure returns false at once, so this controller's own
    // properties are written only after the receiver, the sender and every agent have saved.
    if( !mailSender.save() )
      return( false );
    // サブクラスのObject名を取得
    String	mailReceiverName = ConfManager.getName( mailReceiver );
    String	mailSenderName = ConfManager.getName( mailSender );
    // A null name from either lookup aborts the save before anything is put into this controller's
    // properties.
    if( ( mailReceiverName == null )
    ||  ( mailSenderName == null ) )
      return( false );
    Properties	prop = new Properties();
    // サブクラスのObject名を格納
    prop.put( "mailReceiver", mailReceiverName );
    prop.put( "mailSender", mailSenderName );
    // 受信間隔(sec)
    prop.put( "intervalSec", getIntervalSec() );
    // メールエージェントのリストを保存
    if( !saveMailAgents( prop ) )
      return( false );
    // ファイルへProperties保存
    if( !ConfManager.saveProperties( this, prop ) )
      return( false );
    return( true );
  }

  //////////////////////////////////////////////////////////////////////////////
  // 設定ファイル読み込み
  //////////////////////////////////////////////////////////////////////////////
  public synchronized boolean load() {
    // 動作中
    if( getIsRunning() ) {
      // Refusing while running keeps run() from working on a receiver, sender or agent list that
      // the steps below replace.
      dbg.errmsg( "can't load, now running!" );
      return( false );
    }
    dbg.infmsg( "start loading ...\n" );

    // ファイルからProperties読み込み
    Properties	prop = ConfManager.loadProperties( this );
    if( prop == null ) {
      dbg.errmsg( "load .properties file" );
      return( false );
    }

    // 受信間隔
    if( !setIntervalSec( prop.getProperty("intervalSec", DEFINTERVALSEC) ) ) {
      // An intervalSec that is not a non-negative integer fails the whole load, though
      // setIntervalSec has already set the field to 0 by then.
      dbg.errmsg( "'intervalSec' is invalid!" );
      return( false );
    }
    dbg.infmsg( "receive interval(sec) = " + getIntervalSec() + "\n" );

    // サブクラスのObject名を取得
    // 無ければ""取得
    String	mailReceiverName = prop.getProperty("mailReceiver", "");
    // Missing names fall back to the empty string, which is passed to ConfManager.regist as the
    // name.
    String	mailSenderName = prop.getProperty("mailSender", "");

    // メイン後始末
    ConfManager.remove( mailReceiver );
    // The old receiver and sender are removed from ConfManager and fresh instances registered
    // under this controller, so every load starts from new objects that read their own settings.
    ConfManager.remove( mailSender );
    // メイン初期化
    mailReceiver = new MailReceiver();
    mailSender = new MailSender();

    // メール受信オブジェクト 初期化
    ConfManager.regist( mailReceiver, this, mailReceiverName );
    // メール送信オブジェクト 初期化
    ConfManager.regist( mailSender, this, mailSenderName );
    // If the receiver or sender fails to load, false is returned with the new objects already in
    // place and the agent list from before still present.
    if( !mailReceiver.load() )
      return( false );
    dbg.infmsg( "loaded Receiver:" + mailReceiverName + "\n" );
    if( !mailSender.load() )
      return( false );
    dbg.infmsg( "loaded Sender:" + mailSenderName + "\n" );
    // メールエージェントのリストを読み込み
    if( !loadMailAgents( prop ) ) {
      return( false );
    }

    dbg.infmsg( "loading COMPLETE !\n" );
    return( true );
  }

  //////////////////////////////////////////////////////////////////////////////
  // メールエージェントのリスト保存用キー
  //////////////////////////////////////////////////////////////////////////////
  protected static final String	MAKEY = "mailAgent";

  //////////////////////////////////////////////////////////////////////////////
  // メールエージェントのリストを保存
  //////////////////////////////////////////////////////////////////////////////
  protected boolean saveMailAgents( Properties prop ) {
    // Builds a nested table mapping each agent's registered name to its class name, e.g. an agent
    // registered as "reply1" of class MailAgent_AutoReply gives
    // reply1=jp.pelnerex.mail.MailAgent_AutoReply, which loadMailAgents uses to recreate it by
    // reflection.
    Properties  maProp = new Properties();
    for( int i = 0; i < mailAgents.size(); i++ ) {
      MailAgent ma = (MailAgent)mailAgents.elementAt( i );
      if( !ma.save() )
        return( false );
      String maName = ConfManager.getName( ma );
      if( maName == null )
        return( false );
      String maClassName = ma.getClass().getName();
      maProp.put( maName, maClassName );
    }
    // serialize保存
    PropertiesProperties  pp = new PropertiesProperties( prop );
    // The nested table goes into prop under MAKEY through the PropertiesProperties wrapper, and
    // loadMailAgents reads it back with takeOutProperties under the same key.
    pp.putProperties( MAKEY, maProp );
    return( true );
  }

  //////////////////////////////////////////////////////////////////////////////
  // メールエージェントのリストを読み込み
  //////////////////////////////////////////////////////////////////////////////
  protected boolean loadMailAgents( Properties prop ) {
    // Current agents are unregistered and the list cleared first, so a reload keeps no agent from
    // the previous configuration.
    for( int i = 0; i < mailAgents.size(); i++ ) {
      MailAgent ma = (MailAgent)mailAgents.elementAt( i );
      ConfManager.remove( ma );
    }
    mailAgents.removeAllElements();
    // serialize読み込み
    PropertiesProperties  pp = new PropertiesProperties( prop );
    Properties maProp = pp.takeOutProperties( MAKEY );
    // Names come in Properties enumeration order, so the agent order after a load need not match
    // the order before the save.
    Enumeration maNames = maProp.keys();
    while( maNames.hasMoreElements() ) {
      String maName = (String)maNames.nextElement();
      String maClassName = maProp.getProperty( maName );
      MailAgent ma;
      try {
        // Each class must be a MailAgent with a public no-argument constructor; a failure here
        // stops at this name and returns false, keeping only the agents already added.
        ma = (MailAgent)Class.forName( maClassName ).newInstance();
      } catch ( Exception e ) {
        dbg.errmsg( "create MailAgent:" + maName, e );
        return( false );
      }
      // init(this) comes before regist and load, so the agent has its controller before it reads
      // its settings.
      ma.init( this );
      ConfManager.regist( ma, this, maName );
      // An agent whose load fails stays registered with ConfManager but is left out of mailAgents,
      // and loading goes on with the next name.
      if( !ma.load() ) {
        dbg.errmsg( "load MailAgent:" + maName + " !! SKIP THIS MA !!" );
        continue;
      }
      mailAgents.addElement( ma );
      dbg.infmsg( "loaded MailAgent:" + maName + "\n" );
    }
    return( true );
  }

  //////////////////////////////////////////////////////////////////////////////
  // メイン処理
  //////////////////////////////////////////////////////////////////////////////
  public void run() {
    while( true ) {
      // The whole pass holds the controller's lock, so save(), load(), startProc() and stopProc()
      // wait until it ends; only the sleep runs without the lock.
      synchronized( this ) {
        // stopProc() sets myThread to null, so a stop takes effect at this check at the start of
        // the next pass.
        if( myThread == null ) {
          break;
        }
        // プリント
        dbg.infmsgWithTimestamp("Process START");
        // メールリスト受信＆処理
        MailList  ml = mailReceiver.getMsgs();
        if( ml != null ) {
          processMailList( ml );
        }
        // 送信バッファフラッシュ
        mailSender.flushMsg();
        // A single pass (intervalSec 0) leaves the controller stopped, so it can load and start again.
        if( intervalSec == 0 ) {
          myThread = null;
        }
      }

      if( intervalSec == 0 ) {
        break;
      }
      try {
        // Example: intervalSec 300 sleeps 300000 ms; stopProc() interrupts the thread, the
        // exception is swallowed, and the loop then finds myThread null and stops.
        Thread.sleep( intervalSec * 1000 );
      } catch ( InterruptedException e ) {
      }
    }
    // プリント
    dbg.infmsgWithTimestamp("Process STOP");
  }

  //////////////////////////////////////////////////////////////////////////////
  // メールリスト処理
  //////////////////////////////////////////////////////////////////////////////
  // いずれかのエージェントが指令と判定したメールは指令メールリストへ、
  // それ以外は非指令メールリストへ分類し、全エージェントに渡す
  //////////////////////////////////////////////////////////////////////////////
  public void processMailList( MailList ml ) {
    // 指令メールリスト
    MailList cmdml = new MailList();
    // 非指令メールリスト
    MailList notcmdml = new MailList();
    // 指令か否か分類
    Enumeration msgs = ml.elements();
    // A message counts as a command as soon as any agent's isCmdMsg accepts it, and later agents
    // are not asked about it.
    while( msgs.hasMoreElements() ) {
      MailMsg msg = (MailMsg)msgs.nextElement();
      boolean isCmd = false;
      Enumeration mas = mailAgents.elements();
      while( mas.hasMoreElements() ) {
        MailAgent ma = (MailAgent)mas.nextElement();
        if( ma.isCmdMsg( msg ) ) {
          isCmd = true;
          break;
        }
      }
      if( isCmd ) {
        cmdml.addElement( msg );
      } else {
        notcmdml.addElement( msg );
      }
    }
    // 各エージェントの処理
    Enumeration mas = mailAgents.elements();
    // Every agent gets the same two lists; with no agents, every message falls into notcmdml and
    // nothing handles it.
    while( mas.hasMoreElements() ) {
      MailAgent ma = (MailAgent)mas.nextElement();
      // まず非指令メールのブロードキャスト
      ma.processNotCmdMailList( notcmdml );
      // 最後に指令メールの処理
      ma.processCmdMailList( cmdml );
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  protected Thread	myThread = null;

  //////////////////////////////////////////////////////////////////////////////
  // スレッド
  //////////////////////////////////////////////////////////////////////////////
  public synchronized boolean startProc() {
    // A call while a thread exists reports success without starting another thread.
    if( myThread != null ) {
      dbg.infmsg( "startProc() : Thread is running!" );
      return( true );
    }
    dbg.infmsgWithTimestamp("*** Thread STARTING ***");
    // myThread is set before start(), and run() cannot check it until this synchronized method
    // returns.
    myThread = new Thread( this );
    try {
      myThread.start();
    } catch ( IllegalThreadStateException e ) {
      dbg.errmsg( "Start Failed", e );
      return( false );
    }
    return( true );
  }
  //////////////////////////////////////////////////////////////////////////////
  public synchronized boolean stopProc() {
    if( myThread == null ) {
      dbg.infmsg( "stopProc() : Thread is not running!" );
      return( true );
    }
    // Because this method and each pass of run() share the controller's lock, a stop waits for a
    // pass in progress to end; clearing myThread is what ends the loop, and interrupt() only wakes
    // the thread from its sleep.
    Thread running = myThread;
    myThread = null;
    // プリント
    dbg.infmsgWithTimestamp("*** Thread STOPPING ***");
    // ストップの準備
    running.interrupt();
    return( true );
  }
  //////////////////////////////////////////////////////////////////////////////
  public boolean getIsRunning() {
    // True from startProc() until stopProc(), or until the single pass ends when intervalSec is 0.
    if( myThread != null ) {
      return( true );
    }
    return( false );
  }

  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  // config manager object
  private static Object confRootObj = null;
  //////////////////////////////////////////////////////////////////////////////
  synchronized public static MailAgentController getNewMAC( String confName ) {
    // rootの初期化
    if( confRootObj == null ) {
      // The shared root is created and registered once, under the name MAController with a null
      // parent, and each controller made here is registered beneath it under confName.
      confRootObj = new Object();
      ConfManager.regist( confRootObj, null, "MAController" );
    }
    // 始めの環境を取得初期化
    MailAgentController con = new MailAgentController();
    ConfManager.regist( con, confRootObj, confName );
    return( con );
  }
  //////////////////////////////////////////////////////////////////////////////
  public static void main( String args[] ) {
    // アプリ起動
    System.out.println( AppInfo.getInfo() + "\n" );

    // 事前チェック
    if( !EasyConverter.encodingSupportCheck() ) {
      System.out.println( "Don't work on this version of Java !" );
      System.out.println( "(UnsupportedEncodingException)" );
      return;
    }

    // 引数チェック
    String confName;
    // No argument selects the configuration named "default", one argument names it, and more print
    // the usage and exit.
    switch( args.length ) {
      case 0:
        confName = "default";
        break;
      case 1:
        confName = args[0];
        break;
      default:
        System.out.println( "Usage: java <this class> [ <configuration name> ]" );
        return;
    }
    dbg.infmsg( "Configuration Name : " + confName + "\n" );

    MailAgentController con = MailAgentController.getNewMAC( confName );

    // コンフィグロード
    if( !con.load() ) {
      dbg.errmsg( "Configuration Failed" );
      return;
    }

    // スレッド準備
    if( !con.startProc() ) {
      // A failed start ends main without entering the menu.
      return;
    }
    // 後はメニューに任せる
    con.menu();
  }

  //////////////////////////////////////////////////////////////////////////////
  // メニューらしき何か
  //////////////////////////////////////////////////////////////////////////////
  public void menu() {
    BufferedReader	in = null;
    try {
      in = new BufferedReader(
            new InputStreamReader( System.in ) );
    } catch( Exception e ) {
      System.out.println( e.toString() );
      return;
    }
    // Menu Loop
    while( true ) {
      String	cmd = null;
      try {
        cmd = in.readLine();
      } catch( Exception e ) {
        System.out.println( e.toString() );
        return;
      }
      // End of input returns without calling stopProc(), so a started thread keeps running; only
      // "x" stops it before leaving.
      if( cmd == null ) {
        return;
      } else
      if( cmd.equals( "l" ) ) {
        // load() refuses while the thread runs, so "e" must come before "l" for a reload to
        // happen.
        load();
        continue;
      } else
      if( cmd.equals( "r" ) ) {
        System.out.println( "run..." );
        startProc();
        continue;
      } else
      if( cmd.equals( "e" ) ) {
        System.out.println( "end..." );
        stopProc();
        continue;
      } else
      if( cmd.equals( "x" ) ) {
        break;
      } else{
        // Any other input, including an empty line, prints this help and the current state.
        System.out.println( AppInfo.NAME + " <command line menu>" );
        System.out.println( "l: load" );
        System.out.println( "r: run" );
        System.out.println( "e: end" );
        System.out.println( "x: end & exit" );
        if( getIsRunning() ) {
          System.out.println( "-- NOW running --" );
        } else {
          System.out.println( "-- NOW stopped --" );
        }
      }
    }
    System.out.println( "end..." );
    stopProc();
    System.out.println( "exit" );
  }

}
