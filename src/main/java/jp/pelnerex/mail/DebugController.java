/*
 * Prints tagged console and error messages and keeps two bounded in-memory histories: log holds
 * dbgmsg lines, and scrnLog holds the lines shown by msg, infmsg and errmsg. The switches and both
 * histories are static, so every instance shares them whatever its clientName tag, and setDebugOn
 * on one instance affects all of them. errmsg writes to LoggingStream.err and then replays the
 * newest log entries, so earlier dbgmsg calls serve as context for the next error.
 */
package jp.pelnerex.mail;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * デバッグ用メッセージの表示制御を行うサポートクラス。
 * クライアント内部へのフックとして
 * debugOn, verboseOn の２つの変数を提供し、デバッ
 * グメッセージの出力制御を行う。
 *
 * addLog:     内部ログにメッセージを保存する
 * reportLog:  内部ログを指定されたオブジェクトに出力する。
 *             （エラー時などのレポートに使う）
 * 
 * 以下のメソッドを持つ
 *	
 *	msg( String ): 必ず出力。行頭に"[tag]"をつけて出す
 *    infmsg( String ):  verbose時のみ出力。書式は msg(String)と同じ
 *    errmsg( String, Exception ): エラーメッセージを表示し、例外があればスタックトレースを出力
 *	                              String は行頭に"ERROR: [tag]"をつけて出す
 *	  dbgmsg( String):   Debugがon時のみ出力．頭に日時＋"[tag]"をつける
 *	                     出力の有無にかかわらず内部ログに保存する
 *
 * 出力を制御する変数はクラス変数で、全インスタンスに共通。
 */

public class DebugController {

	protected static boolean debugOn = false;
	protected static boolean verboseOn = true;

	protected static Vector log = new Vector();
	/**
	 * log keeps at most 100 entries, of which reportLog prints the newest 10.
	 */
	protected static int maxLogSize = 100;
	protected static int reportLogSize = 10;

	protected static Vector scrnLog = new Vector();
	/**
	 * scrnLog keeps at most 1000 lines, and getScrnLog() with no argument returns the newest 100.
	 */
	protected static int maxScrnLogSize = 1000;
	protected static int reportScrnLogSize = 100;
	
	protected String clientName = "";
	
	public DebugController (String clientName) {
		this.clientName = clientName;
	}

	public void setDebugOn (boolean flg) {
		debugOn = flg;
	}

	public void setVerboseOn (boolean flg) {
		verboseOn = flg;
	}
	
	public void msg ( String message ) {
		String msg = "[" + clientName + "] " + message;
		System.out.println(msg);
		addScrnLog(msg);
	}

	public void infmsg ( String message ) {
		if ( verboseOn ) {
			String msg = "[" + clientName + "] " + message;
			System.out.println(msg);
			addScrnLog(msg);
		}
	}
	
	/**
	 * The timestamp goes after the message, and nothing is printed when verboseOn is false.
	 */
	public void infmsgWithTimestamp ( String message ) {
		infmsg(message + " " + getTimeStamp());
	}

	public void errmsg ( String message ) {
		errmsg(message, null);
	}
	
	/**
	 * Only the message line enters scrnLog; the timestamp, exception and stack trace go to
	 * LoggingStream.err alone.
	 */
	public void errmsg ( String message, Exception ex ) {
		PrintStream err = LoggingStream.err;
		String msgline = "ERROR: [" + clientName + "] " + message;
		err.println( msgline );
		addScrnLog(msgline);
		err.println("TIME: " + getTimeStamp());
		err.println("DESCRIPTION: ");
		if ( ex != null ) {
			err.println("Exception : " + ex.toString());
			err.print("Stack trace : ");
			ex.printStackTrace( err );
		}
		if ( log.size() > 0 ) {
			err.println("Recent Log :");
			reportLog(err);
		}
		err.println();
	}

	public void dbgmsg(String message) {
		String msgline = getTimeStamp() + " [" + clientName + "] " + message;
		if ( debugOn ) {
			System.err.println( "<DBG>" + msgline );
		}
		// The line is logged even when debugOn is false, so a later errmsg can still replay it.
		addLog(msgline);
	}
	
	public void addLog(String logmsg) {
		// At 100 entries the next add first evicts the oldest, shifting every remaining element
		// down.
		if ( log.size() >= maxLogSize ) log.removeElementAt(0);
		log.addElement(logmsg);
	}
	
	public void reportLog(PrintStream err) {
		int startIdx;
		if ( log.size() <= reportLogSize ) {
			startIdx = 0;
		} else {
			// Example: 25 entries and reportLogSize 10 give startIdx 15, printing entries 15
			// through 24.
			startIdx = log.size() - reportLogSize;
		}
		for ( int i = startIdx; i < log.size(); i++ ) {
			err.println( (String)log.elementAt(i) );	
		}
	}

	public void addScrnLog(String msg) {
		if ( scrnLog.size() >= maxScrnLogSize ) scrnLog.removeElementAt(0);
		scrnLog.addElement(msg);
	}

	/**
	 * Returns a new Vector holding the newest getSize lines; a getSize of zero or less yields an
	 * empty Vector.
	 */
	public Vector getScrnLog(int getSize) {
		Vector ret = new Vector();
		int startIdx;
		if ( scrnLog.size() <= getSize ) {
			startIdx = 0;
		} else {
			startIdx = scrnLog.size() - getSize;
		}
		for ( int i = startIdx; i < scrnLog.size(); i++ ) {
			ret.addElement(scrnLog.elementAt(i));	
		}
		return ret;
	}

	public Vector getScrnLog() {
		return getScrnLog(reportScrnLogSize);
	}
	
	/**
	 * The stamp puts the time with milliseconds before the date.
	 */
	private static SimpleDateFormat formatter
		= new SimpleDateFormat ("HH:mm:ss.SSS yyyy/MM/dd");
	private static String getTimeStamp() {
		return formatter.format(new Date());
	}

	public static void main(String[] arg) {
		DebugController dbg = new DebugController("DCTEST");
		dbg.dbgmsg("Debug msg 1");
		dbg.dbgmsg("Debug msg 2");
		dbg.dbgmsg("Debug msg 3");
		dbg.dbgmsg("デバッグ msg 1");
		dbg.dbgmsg("Debug メッセージ 2");
		dbg.dbgmsg("Debug msg ３");
		dbg.msg("Plain msg");
		dbg.infmsg("Info msg");
		dbg.setDebugOn(true);
		dbg.setVerboseOn(false);
		// Verbose output is off at this point, so this message is neither printed nor added to
		// scrnLog.
		dbg.infmsg("Info msg vervose");
		dbg.dbgmsg("Debug msg 10");
		dbg.dbgmsg("Debug msg 20");
		dbg.dbgmsg("Debug msg 30");
		dbg.errmsg("Error msg with no exception");
		dbg.errmsg("Error msg with exception", new MailException("Test exp"));

		Vector v = dbg.getScrnLog();
		for ( int i = 0; i < v.size(); i++ ) {
			System.out.println("" + i + " : " + v.elementAt(i));
		}

	}

}
