/*
 * Base class for agents that a controller feeds with messages. A subclass supplies the command
 * test and the two handlers. The final methods build command tokens from a message subject and
 * dispatch each message to the matching handler. init stores the controller for subclass use.
 */
package jp.pelnerex.mail;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class MailAgent {
    protected MailAgentController controller;
    public void init(MailAgentController mac){
	controller = mac;
    }

    /**
     * コマンドメールであれば、 true を返す。
     * コマンドメールでなければ、false を返す。
     */
    public abstract boolean isCmdMsg(String[] cmdLine);

    /**
     * コマンド以外のメールを処理するメソッド。
     */
    public abstract void processMsg(MailMsg msg);

    /**
     * コマンドメールを処理するメソッド。
     */
    public abstract void processCmd(String[] cmdLine, MailMsg msg);

    /**
     * Agent プログラムを再起動してもデータが保持され続けるようにします。
     * 保持は、MailAgentクラス内で自由に方法を決めてもらいます。
     * 1. テキストファイルに toString() する方式
     * 2. DataOutputStreamで保存する方式
     * 3. ObjectOutputStream で保存する方式
     * 4. 1-3 において、何らかの暗号化を施すか、gzip 圧縮を施す。
     * 5. RMI等を使って、ソケット通信でサーバにデータを保存する方式
     */
    public boolean save(){
	// The defaults persist nothing and still report success.
	return true;
    }

    public boolean load(){
	return true;
    }

    /**
     * コマンド文字列を取り出して返す。
      @param msg MailMsg
     * @return cmdLine cmdLine[0] にコマンドを格納している。
     */
    protected static String[] getCmdLine(MailMsg msg){
	Vector cmdLineV;
	String sbj,sbjhan,s,n,ret[]=null;
	sbj = msg.getSubject();
	// Full-width letters, digits and spaces become half-width before splitting, so full-width
	// input tokenizes like ASCII.
	sbjhan = EasyConverter.zen2han(sbj);
	// A null subject gives a null result, which isCmdMsg(MailMsg) treats as not a command.
	if(sbjhan==null)return ret;
	cmdLineV = new Vector();
	StringTokenizer st = new StringTokenizer(sbjhan);
	while(st.hasMoreTokens()){
	    cmdLineV.addElement(st.nextToken());
	}
	if(cmdLineV.size() > 0){
	    s = (String)cmdLineV.elementAt(0);
	    // Only one reply prefix is removed. "Re: GET 1" drops the "Re:" token, giving {"GET","1"},
	    // and "Re:GET 1" trims its first token to the same result. "Re:Re:X" keeps "Re:X".
	    if(s.equalsIgnoreCase("Re:")
	       ||s.equalsIgnoreCase("Re>")){
		cmdLineV.removeElementAt(0);
	    }else if(s.regionMatches(true,0,"Re:",0,3)
		     ||s.regionMatches(true,0,"Re>",0,3)){
		n = s.substring(3);
		cmdLineV.setElementAt(n,0);
	    }
	}
	// An empty or all-blank subject gives a zero-length array, so subclass isCmdMsg must accept
	// empty input.
	ret = new String[cmdLineV.size()];
	for(int i=0;i<cmdLineV.size();i++){
	    ret[i] = (String)cmdLineV.elementAt(i);
	}
	return ret;
    }

    /**
     * メールメッセージから何を取り出して、返信メールのTOやCCに入れるか。
     * メーリングリストなどのルーティングメールであれば、
     * メーリングリストのアドレスを返すべきで、
     * コマンドメールであれば、sender の address を返すべきである。
     * ここでは sender の address を返す。
     */
    protected static String getReportAddr(MailMsg msg){
	return msg.getFromAddr();
    }

    /**
     * controller に login するアドレス群に対して、
     * メーリングリストやオートリプライ等コマンド以外の
     * メールが届いた時に呼ばれるメソッド。
     */
    public final void processNotCmdMailList(MailList ml){
	Enumeration msgs = ml.elements();
	while(msgs.hasMoreElements()){
	    MailMsg msg = (MailMsg)msgs.nextElement();
	    // Every message is passed to processMsg without a command check, so the caller must
	    // already have separated command mail from other mail.
	    processMsg(msg);
	}
    }

    public final void processCmdMailList(MailList ml){
	Enumeration msgs = ml.elements();
	while(msgs.hasMoreElements()){
	    MailMsg msg = (MailMsg)msgs.nextElement();
	    processCmd(msg);
	}
    }

    /**
     * 自動的に MailMsg --> cmdLine に変換してチェックする。
     */
    public final boolean isCmdMsg(MailMsg msg){
	String cmdLine[];
	cmdLine = getCmdLine(msg);
	if(cmdLine==null)return false;
	return isCmdMsg(cmdLine);
    }

    /**
     * 自動的に MailMsg --> cmdLine に変換して自動チェックする。
     */
    public final void processCmd(MailMsg msg) {
	String cmdLine[];
	cmdLine = getCmdLine(msg);
	// The command test is repeated here, so messages that are not commands are skipped silently
	// rather than reaching the handler.
	if(cmdLine!=null&&isCmdMsg(cmdLine))processCmd(cmdLine, msg);
    }
}
