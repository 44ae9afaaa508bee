/*
 * Keeps each incoming message in an in-memory inbox and answers one-line commands from a
 * configured set of sender addresses. processMsg appends a message and, when a notify address is
 * set, mails a one-line summary numbered by the message's inbox index; list reports and the msg
 * command use that same index. isCmdMsg checks only the command's syntax, while processCmd first
 * checks the sender and then hands off to doListCmd or doMsgCmd. The read position nextReadIdx is
 * shared by list new and list reset. save and load persist the notify address and the allowed
 * senders.
 */
package jp.pelnerex.mail;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/*
 * 受けとったメッセージを管理するMailAgent(の一例)
 *
 * 受けとったメッセージのリストを保持し、
 * "list"コマンドで指定された人にリストを返す。
 *
 * また、新しいメッセージを受けとった時、必要ならば操作者に通知する。
 */
public class MailAgent_Lister extends MailAgent{

	//受け取ったメールを保持する。
	protected MailList inBox = new MailList();

	//list new で表示されたメールの最後。次の list new にはこの後から送られる。
	protected int nextReadIdx = 0;

	//listメールを発行できるメールアドレス
	protected Vector cmdFromAddrs;

	//新しいメールが来た場合通知を行う。その送り先
	// nullの場合お知らせしない。
	protected String notifyAddr;

	protected static DebugController dbg = new DebugController("MA_Lister");



	//-----------------------------------------------
	//-初期化-----------------------------------------
	//-----------------------------------------------

	public void init(MailAgentController mac){
		super.init(mac);
		// cmdFromAddrs is created only here or in setCmdFromAddrsProp, so one of them must run
		// before a command is checked. A fresh empty list lets no sender issue commands until load
		// fills it.
		cmdFromAddrs = new Vector();
		notifyAddr = null;
	}


	//-----------------------------------------------
	//-コマンドメッセージ--------------------------
	//-----------------------------------------------



	public boolean isCmdMsg(String[] cmdLine){
		// 一行コマンド
		//  list [new | reset]
		//   メッセージの簡単なリストを送る。
		//   new：前回の list new 以降のものだけ
		//   reset：既読位置を末尾に移すだけ

		if(cmdLine.length >= 1 
		   && cmdLine[0].equalsIgnoreCase("list")){
			// A bare "list" is valid. "list" with any other second word or more words falls
			// through to return false, because the msg branch below is an else.
			if(cmdLine.length == 1) return true;

			if(cmdLine.length == 2 
				&& (cmdLine[1].equalsIgnoreCase("new")
					|| cmdLine[1].equalsIgnoreCase("reset")
				)) return true;
		}

		// 
		//  msg <n> | <n>*<m> ...
		//   指定された範囲の内容を個別のメールにする。

		else if(cmdLine.length >= 2 
				&& cmdLine[0].equalsIgnoreCase("msg")){
			// Every argument after "msg" must parse as a number or a range, so one bad argument
			// rejects the whole line.
			boolean valid = true;
			for(int i = 1 ; i < cmdLine.length ; ++i){
				String arg = cmdLine[i];
				if(parseMsgCmdArg(arg) != null) continue;
				else{
					valid = false;
					break;
				}
			}
			return valid;
		}

		return false;
	}

	//------------------------------------------


	//inboxにつめる。
	// notify addr があれば、notifyする。
	public void processMsg(MailMsg msg){
		// The message is stored before the notice is built, so msgNum below is the index it now
		// holds. For example, it is 4 when the inbox held four messages.
		inBox.addElement(msg);
		if(notifyAddr != null){
			int msgNum = inBox.size() - 1;

			Vector report = new Vector(10,10);
			report.addElement("Subject: msg ".concat(String.valueOf(msgNum)));
			report.addElement("");

			String sbj = msg.getSubject();
			String fr = msg.getFrom();
			String line = "(".concat(String.valueOf(msgNum)) 
							 .concat(")題名：") 
							 .concat(String.valueOf(sbj)) 
							 .concat("　差出人：") 
							 .concat(String.valueOf(fr));
			report.addElement(line);
			MailMsg reportMsg = new MailMsg();
			reportMsg.setFullBody(report);
			controller.mailSender.sendMsg(notifyAddr, reportMsg);
		}
	}


	//------------------------------------------
	public void processCmd(String[] cmdLine, MailMsg cmdMsg){
		// A command from a sender outside cmdFromAddrs (compared ignoring case) gets no reply and
		// is only logged.
		if(!checkCmdFromAddr(cmdMsg)){
			dbg.dbgmsg("command Subject : ".concat(String.valueOf(cmdMsg.getSubject())));
			dbg.errmsg("Invalid Command-msg From-addr");
			return;
		}

		if(cmdLine[0].equalsIgnoreCase("list")){
			doListCmd(cmdLine, cmdMsg);
		}
		else if(cmdLine[0].equalsIgnoreCase("msg")){
			doMsgCmd(cmdLine, cmdMsg);
		}
	}

	protected boolean checkCmdFromAddr(MailMsg msg){
		String fromAddr = getReportAddr(msg);
		if(fromAddr == null){
			dbg.dbgmsg("command FromAddr: Not Available");
			return false;
		}

		for(int i = 0 ; i < cmdFromAddrs.size() ; ++i){
			if(fromAddr.equalsIgnoreCase((String)cmdFromAddrs.elementAt(i))) return true;
		}
		dbg.dbgmsg("command FromAddr: ".concat(fromAddr));
		return false;
	}
	

	//------------------------------------------
	protected void doListCmd(String[] cmdLine, MailMsg cmdMsg){
		String reportAddr = getReportAddr(cmdMsg);
		// Without a reply address the command does nothing at all, not even a reset.
		if(reportAddr == null) return;

		boolean isNewCmd = false;
		if(cmdLine.length == 2 ){
			if(cmdLine[1].equalsIgnoreCase("new")){
				isNewCmd = true;
			}
			else if(cmdLine[1].equalsIgnoreCase("reset")){
				nextReadIdx = inBox.size();
				return;
			}
		}

		int reportStartIdx, reportSize;
		String reportSubject;

		if(isNewCmd){
			reportStartIdx = nextReadIdx;
			// Example: with seven messages and nextReadIdx 5, the report covers indexes 5 and 6
			// and is titled new(2).
			reportSize = inBox.size() - nextReadIdx;
			reportSubject = "new(".concat(String.valueOf(reportSize)).concat(")");
		}
		else{
			reportStartIdx = 0;
			reportSize = inBox.size();
			reportSubject = "list(".concat(String.valueOf(reportSize)).concat(")");
		}

		Vector report = new Vector(10,10);
		report.addElement("Subject: ".concat(reportSubject));
		report.addElement("");
		if(reportSize > 0){
			report.addElement("(No)題名:差出人");
			for(int i = reportStartIdx ; i < inBox.size() ; ++i){
				MailMsg msg = (MailMsg)inBox.elementAt(i);
				String sbj = msg.getSubject();
				String fr = msg.getFrom();
				String line = "(".concat(String.valueOf(i)).concat(")") 
								.concat(String.valueOf(sbj)) 
								.concat(":") 
								.concat(String.valueOf(fr));
				report.addElement(line);
			}
		}
		else{
			if(isNewCmd) 
				report.addElement("新しいメッセージはありません");
			else
				report.addElement("メッセージはありません");
		}

		MailMsg reportMsg = new MailMsg();
		reportMsg.setFullBody(report);
		controller.mailSender.sendMsg(reportAddr, reportMsg);

		// The read position advances only for list new, after the report has been handed to the
		// sender. A plain list leaves it alone.
		if(isNewCmd) nextReadIdx = inBox.size();
	}

	//------------------------------------------
	protected void doMsgCmd(String[] cmdLine, MailMsg cmdMsg){
		String reportAddr = getReportAddr(cmdMsg);
		if(reportAddr == null) return;

		for(int i = 1 ; i < cmdLine.length ; ++i){
			String arg = cmdLine[i];
			int [] nm = parseMsgCmdArg(arg);
			if(nm == null) continue;
			int n = nm[0];
			int m = nm[1];
			// Both ends must be real inbox indexes, and an invalid argument is logged and skipped
			// while the other arguments still send. When n is greater than m, as in "5*2", the
			// loop below sends nothing.
			if(!(0 <= n && n < inBox.size())){
				dbg.infmsg("msg-command arg invalid arg=".concat(arg));
				continue;
			}
			if(!(0 <= m && m < inBox.size())){
				dbg.infmsg("msg-command arg invalid arg=".concat(arg));
				continue;
			}
			for(int j = n ; j  <= m ; ++j){
				MailMsg reportMsg = (MailMsg)inBox.elementAt(j);
				// Each message is sent as a copy that shares its line array, so the inbox entry
				// itself is not handed to the sender.
				reportMsg = reportMsg.copyMsg();
				controller.mailSender.sendMsg(reportAddr, reportMsg);
			}
		}
	}

	//------------------------------------------
	///msgコマンドの引数を解釈する
	protected int[] parseMsgCmdArg(String arg){
		int [] ret = null;

		if(arg.indexOf('*') < 0){
			try{
				int n = Integer.parseInt(arg);
				ret = new int[2];
				ret[0] = n;
				ret[1] = n;
			}
			catch(NumberFormatException nfe){
				return ret;
			}
		}
		else{
			// The text is split at the first '*' only. So "1*2*3" leaves "2*3" as the upper part,
			// which fails to parse and makes the result null.
			int sidx = arg.indexOf('*');
			String nstr = null;
			String mstr = null;
			if(sidx > 0){
				try{nstr = arg.substring(0,sidx);}
				catch(StringIndexOutOfBoundsException sioobe){}
			}
			if(sidx < (arg.length() - 1)){
				try{mstr = arg.substring(sidx+1);}
				catch(StringIndexOutOfBoundsException sioobe){}
			}

			int n, m;
			// A missing lower bound means 0 and a missing upper bound means the last inbox index.
			// So "*" alone covers the whole inbox, and "3*" with ten messages gives {3, 9}. With
			// an empty inbox the upper default is -1, which doMsgCmd rejects.
			if(nstr == null) n = 0;

			else try{n = Integer.parseInt(nstr);}
				 catch(NumberFormatException nfe){return ret;}

			if(mstr == null) m = inBox.size() - 1;

			else try{m = Integer.parseInt(mstr);}
				 catch(NumberFormatException nfe){return ret;}

			ret = new int[2];
			ret[0] = n;
			ret[1] = m;
		}

		return ret;

	}

	//-----------------------------------------------
	//-会話管理(get/set)----------------------------
	//-----------------------------------------------

	//convenient functions for Vector::cmdFromAddrs
	protected Properties getCmdFromAddrsProp(){
		Properties prop = new Properties();
		for(int i = 0 ; i < cmdFromAddrs.size() ; ++i){
			String key = String.valueOf(i);
			String val = (String)cmdFromAddrs.elementAt(i);
			prop.put(key, val);
		}
		return prop;
	}
	protected void setCmdFromAddrsProp(Properties prop){
		cmdFromAddrs = new Vector();
		if(prop == null) return;
		// Only the values are read, in Hashtable order rather than key order. Order does not
		// matter, because checkCmdFromAddr only tests membership, and a null set leaves the list
		// empty.
		Enumeration addrs = prop.elements();
		while(addrs.hasMoreElements()){
			String addr = (String)addrs.nextElement();
			cmdFromAddrs.addElement(addr);
			dbg.infmsg("cmd from-addr = ".concat(addr));
		}
	}


	//-----------------------------------------------
	//-会話管理-------------------------------------
	//-----------------------------------------------

	public boolean save(){
		Properties prop = new Properties();
		PropertiesProperties pp = new PropertiesProperties(prop);

		// Properties cannot hold null values, so the key is left out when notification is off.
		// load then reads null and keeps notification off.
		if(notifyAddr != null){
			prop.put("notifyAddr", notifyAddr);
		}

		pp.putProperties("cmdFromAddr", getCmdFromAddrsProp());

		if(!ConfManager.saveProperties(this, prop)) return false;

		return true;
	}

	public boolean load(){
		Properties prop = ConfManager.loadProperties(this);
		if(prop == null) return false;

		notifyAddr = prop.getProperty("notifyAddr");

		if(notifyAddr != null){
			dbg.infmsg("notify addr = ".concat(notifyAddr));
		}

		PropertiesProperties pp = new PropertiesProperties(prop);
		setCmdFromAddrsProp(pp.takeOutProperties("cmdFromAddr"));
	
		return true;
	}
}
