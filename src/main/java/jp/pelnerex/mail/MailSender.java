/*
 * Queues outgoing mail and hands the whole queue to an SMTP client when flushMsg is called,
 * keeping it for a retry if sending fails. sendMsg picks a route per destination: the first custom
 * filter whose address text occurs in the destination, else the built-in rules for two mobile
 * domains, else unchanged; filtered routes split the body into size-limited parts and number their
 * subjects "i/n". Settings and custom filters are saved and loaded through ConfManager, the
 * filters nested under the name "customFilter".
 */
package jp.pelnerex.mail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *   送信ユーティリティ
 *
 */
public class MailSender{

	public String host = "";
	public String userAddr = "";
	public boolean useiModeFilterFlg = true;
	public boolean usePDXFilterFlg = true;
	/**
	 * Holds FilterDef objects; their order matters because sendMsg uses the first match.
	 */
	public Vector customFilters = new Vector();

	/**
	 * Splitting rule: addr is matched as a substring of the destination, cutSize caps the body
	 * bytes of each part, and cutMax caps the number of parts.
	 */
	public class FilterDef{
		//divide filter definition for a destination
		public String addr;
		public int cutSize;
		public int cutMax;
	}

	/**
	 * Filled by sendRawMsg and emptied only by a successful flushMsg or by load().
	 */
	protected MailList unsentMsgs = new MailList();

	protected DebugController dbg = new DebugController("Sender");

	//送信メールは一旦貯められ、
	//flushMsgを呼ばれて" メールサーバにSMTP転送する "。
	//宛先によっては分割して貯める。
	//toAddr	受信者のアドレス
	//sendMsg	メール
	//
	public boolean sendMsg(String toAddr, MailMsg sendMsg){
		
		FilterDef hitFilterDef = null;
		for(Enumeration defs = customFilters.elements();defs.hasMoreElements();){
			FilterDef def = (FilterDef)defs.nextElement();
			if(toAddr.indexOf(def.addr) >= 0){
				hitFilterDef = def;
				break;
			}
		}
		// A custom filter takes precedence over the built-in domain rules, even when those rules
		// are switched off.
		if(hitFilterDef!=null){
			return divideAndSendMsg(toAddr, sendMsg, hitFilterDef.cutSize, hitFilterDef.cutMax);
		}else{
			if(useiModeFilterFlg
				&& toAddr.indexOf("docomo.ne.jp") >= 0){
				return sendImodeMsg(toAddr, sendMsg);
			}else if(usePDXFilterFlg
				&& toAddr.indexOf("pdx.ne.jp") >= 0){
				return sendPdxMsg(toAddr, sendMsg);
			}else{
				return sendRawMsg(toAddr, sendMsg);
			}
		}
	}

	//SMTP転送
	//保存されている送信メールを、送信する。
	//返り値はbooleanで、成功だったらtrue。
	//転送に成功したらそのメールは消去する。
	//
	public boolean flushMsg(){
		// Nothing queued: succeeds without connecting to the server.
		if(unsentMsgs.size() == 0){ return true; }

		SMTPClient smtpc = new SMTPClient(host, userAddr);

		boolean ret = smtpc.sendMailList(unsentMsgs);

		// All-or-nothing: on failure every queued message is kept and resent by the next flush.
		if(ret){
			//delete all msgs
			unsentMsgs.removeAllElements();
			dbg.infmsg("Send OK");
		}else{
			dbg.infmsg("Send NG. send next time");
		}

		return ret;
	}

//
//	diff-send proc
//
	protected boolean sendRawMsg(String toAddr, MailMsg sendMsg){
		// The caller's MailMsg object itself is queued after its envelope recipient is set; always
		// reports success.
		sendMsg.setEnvelopeTo(toAddr);
		unsentMsgs.addElement(sendMsg);
		return true;
	}
	protected boolean sendPdxMsg(String toAddr, MailMsg msg){
		return divideAndSendMsg(toAddr, msg, 2500, 10);
	}
	protected boolean sendImodeMsg(String toAddr, MailMsg msg){
		return divideAndSendMsg(toAddr, msg, 500, 10);
	}
		//
		//hendle divide-sending proc
		//
		protected boolean divideAndSendMsg(String toAddr, MailMsg msg, int maxBodySize, int maxDivMsgs){
			// Each part is a Vector of lines: a copy of the header followed by the body lines
			// assigned to it.
			Vector divMsgs = new Vector();
				//vector of Vector:divided msgs
			Vector header = msg.getHeader();
			Vector body = msg.getBody();
			Vector divMsg;
			String line;
			int bodySize = 0;
			int lineSize;
			int i;

			// Each part gets its own shallow copy so insertDivideIndex can change its Subject line
			// without touching other parts or the original header.
			divMsg = (Vector)header.clone();

			//split body
			for(i=0;i<body.size();i++){
				line = EasyConverter.uni2sjis((String)body.elementAt(i));
				// A line counts as its Shift_JIS bytes, one char each after uni2sjis, plus 2 for the
				// line ending.
				lineSize = line.length() + 2;
				// A single line that can never fit rejects the whole message; nothing is queued.
				if(lineSize > maxBodySize){
					dbg.errmsg("Line is too long. size=".concat(String.valueOf(lineSize)));
					return false;
				}

				bodySize += lineSize;
				// Example with a limit of 500 and lines counting 200 each: 200, 400, then 600
				// overflows, so the first part gets two lines and the third line starts the next
				// part at 200.
				if(bodySize > maxBodySize){
					divMsgs.addElement(divMsg);
					// Once cutMax parts are closed the loop stops and the remaining body lines are
					// dropped.
					if(divMsgs.size() >= maxDivMsgs){
						//too big message.
						break;
					}
					//reset divMsg
					divMsg = (Vector)header.clone();
					// The unconverted line is stored; the Shift_JIS form serves only for
					// measuring.
					divMsg.addElement(body.elementAt(i));
					bodySize = lineSize;
				}else{
					divMsg.addElement(body.elementAt(i));
				}
			}
			// The part still being filled is kept only while under the limit, so at most
			// maxDivMsgs parts are queued; an empty body gives one header-only part.
			if(divMsgs.size() < maxDivMsgs){
				divMsgs.addElement(divMsg);
			}

			//"1/n" subject
			insertDivideIndex(divMsgs);

			boolean ret = true;
			// Parts are queued last to first, so part n/n enters the queue before part 1/n.
			for(i = (divMsgs.size()-1);i>=0;i--){
				MailMsg m = new MailMsg();
				m.setFullBody((Vector)divMsgs.elementAt(i));
				ret = sendRawMsg(toAddr, m);
				if(!ret){
					break;
				}
			}
			if(!ret){
				return false;
			}
			return true;
		}
		//
		// insert patch-num
		//
		private void insertDivideIndex(Vector divMsgs){
			int divCount = divMsgs.size();

			// An unsplit message keeps its subject unchanged.
			if(divCount == 1){ return; }

			for(int i=0;i<divCount;i++){
				int divIndex = i + 1;
				String indexString = String.valueOf(divIndex).concat("/").concat(String.valueOf(divCount));

				Vector msgv = (Vector)divMsgs.elementAt(i);
				for(int j=0;j<msgv.size();j++){
					String l = (String)msgv.elementAt(j);
					// Scanning stops at the first empty line, so body text is never altered.
					if(l.length()==0){
						break;
					}
					// Case-insensitive prefix; e.g. part 2 of 3 turns "Subject: Hello" into
					// "Subject: 2/3Hello". Parts without a Subject line stay as they are.
					if(l.regionMatches(true,0,"Subject: ",0,"Subject: ".length())){
						StringBuffer buf = new StringBuffer(l);
						buf.insert("Subject: ".length(),indexString);
						msgv.setElementAt(buf.toString(),j);
						break;
					}
				}
			}
		}

//
//	iModeフィルタリング指定
//
	public boolean setUseiModeFilterFlg(String flg){
			 if(flg.equalsIgnoreCase("true")){ useiModeFilterFlg = true; return true;}
		else if(flg.equalsIgnoreCase("false")){ useiModeFilterFlg = false; return true;}
		else{
			// Unknown text leaves the filter enabled, the opposite default of the receiver flags,
			// and returns false.
			useiModeFilterFlg = true;
			dbg.infmsg("'useiModeFilterFlg' != ('true','false') ");
			return false;
		}
	}
	public String getUseiModeFilterFlg(){
		if(useiModeFilterFlg){
			return "true";
		}else{
			return "false";
		}
	}

//
//	PDXフィルタリング指定
//
	public boolean setUsePDXFilterFlg(String flg){
			 if(flg.equalsIgnoreCase("true")){ usePDXFilterFlg = true; return true;}
		else if(flg.equalsIgnoreCase("false")){ usePDXFilterFlg = false; return true;}
		else{
			// Same rule as the iMode flag: invalid text keeps PDX splitting on.
			usePDXFilterFlg = true;
			dbg.infmsg("'usePDXFilterFlg' != ('true','false') ");
			return false;
		}
	}
	public String getUsePDXFilterFlg(){
		if(usePDXFilterFlg){
			return "true";
		}else{
			return "false";
		}
	}

//
//	independant-filtering of destination
//
	public Properties getCustomFilterProp(){
		Properties prop = new Properties();
		for(int i=0;i<customFilters.size();i++){
			FilterDef def = (FilterDef)customFilters.elementAt(i);
			String key = String.valueOf(i);
			// One entry per filter keyed by its position, e.g. key "0" with value
			// "example.com,1000,5".
			String val = String.valueOf(def.addr).concat(",").concat(String.valueOf(def.cutSize)).concat(",").concat(String.valueOf(def.cutMax));
			prop.put(key,val);
		}

		return prop;
	}
	public boolean setCustomFilterProp(Properties prop){
		// The old list is replaced first, so a bad entry leaves only the filters parsed before it.
		customFilters = new Vector();
		if(prop == null){
			return true;
		}
		// The loaded order decides the winner in sendMsg, so the entries "0", "1", ... come first in
		// key order, as getCustomFilterProp saved them, and any other keys after them.
		Vector defv = new Vector();
		for(int i=0, n=prop.size();i<n;i++){
			// Removes the entries from the caller's Properties, which is why the later values()
			// call sees only keys outside "0".."n-1".
			Object d = prop.remove(String.valueOf(i));
			if(d != null){ defv.addElement(d); }
		}
		defv.addAll(prop.values());
		for(Enumeration defs = defv.elements();defs.hasMoreElements();){
			String def = (String)defs.nextElement();
			// Empty tokens are skipped and tokens after the third are ignored, so an address
			// cannot contain a comma.
			StringTokenizer st = new StringTokenizer(def,",");
			String a;
			int s, m;
			try{
				a = st.nextToken();
				s = Integer.parseInt(st.nextToken());
				m = Integer.parseInt(st.nextToken());
			}catch(NoSuchElementException e1){
				dbg.infmsg("'customFilter' invalid format '".concat(def).concat("'"));
				return false;
			}catch(NumberFormatException e2){
				dbg.infmsg("'customFilter' invalid number format '".concat(def).concat("'"));
				return false;
			}

			//check
			if(a.length()<=0){
				dbg.infmsg("'customFilter' addr isNull '".concat(def).concat("'"));
				return false;
			}
			// Zero or negative sizes and counts are rejected, as splitting could not progress with
			// them.
			if(s<=0){
				dbg.infmsg("'customFilter' invalid divide-size '".concat(def).concat("'"));
				return false;
			}
			if(m<=0){
				dbg.infmsg("'customFilter' invalid divide-max '".concat(def).concat("'"));
				return false;
			}

			//set
			FilterDef fd = new FilterDef();
			fd.addr = a;
			fd.cutSize = s;
			fd.cutMax = m;
			customFilters.addElement(fd);

			dbg.infmsg("custom filter [ addr=".concat(a).concat(" divide-size=").concat(String.valueOf(s)).concat(" divide-max=").concat(String.valueOf(m)).concat(" ]"));
		}

		return true;
	}

//
//	保存/読み込み
//
	public boolean save(){
		//flds->prop
		Properties prop = new Properties();
		PropertiesProperties pp = new PropertiesProperties(prop);
		prop.put("host", host);
		prop.put("userAddr", userAddr);
		prop.put("useiModeFilterFlg", getUseiModeFilterFlg());
		prop.put("usePDXFilterFlg", getUsePDXFilterFlg());
		// Filters are nested under "customFilter" and read back by load with takeOutProperties
		// under the same name.
		pp.putProperties("customFilter", getCustomFilterProp());

		//-> save to file
		if(!ConfManager.saveProperties(this, prop)){
			return false;
		}
		return true;
	}
	public boolean load(){
		//tmpvar clear
		unsentMsgs.removeAllElements();

		//load from file
		Properties prop = ConfManager.loadProperties(this);
		if(prop == null){
			return false;
		}
		//prop->flds
		host = prop.getProperty("host","");
		dbg.infmsg("SMTP server = ".concat(host));
		userAddr = prop.getProperty("userAddr","");
		dbg.infmsg("user addr = ".concat(userAddr));

		//filter flags
		String iflg = prop.getProperty("useiModeFilterFlg", "true");
		if(!setUseiModeFilterFlg(iflg)) return false;
		dbg.infmsg("use iMode-Filter flg = ".concat(iflg));
		String pflg = prop.getProperty("usePDXFilterFlg", "true");
		if(!setUsePDXFilterFlg(pflg)) return false;
		dbg.infmsg("use PDX-Filter flg = ".concat(pflg));

	  	PropertiesProperties pp = new PropertiesProperties(prop);
		// An invalid filter entry makes the whole load fail after the other settings were already
		// applied.
		if(!setCustomFilterProp(pp.takeOutProperties("customFilter"))) return false;

		return true;
	}

//
//	TEST TEST TEST
//
	public static void main(String[] args){
		String regname = "test_Sender"; 
		BufferedReader in;
		String br;
		
		try{
			in = new BufferedReader(new InputStreamReader(System.in));
		}catch(Exception e){
			System.out.println(e.toString());
			return;
		}
		
		MailSender mailSender = new MailSender();
		ConfManager.regist(mailSender, null, regname);
		mailSender.dbg.setDebugOn(true);

		String toaddr;
		String[] body;
		MailMsg msg;
		while(true){
			try{
				br = in.readLine();
			}catch(Exception e){
				System.out.println(e.toString());
				return;
			}

			if(br == null || br.equals("q")){
				return;
			}
			if(br.equals("s")){
				mailSender.save();
				continue;
			}
			if(br.equals("l")){
				mailSender.load();
				continue;
			}
			// Sends one test message to the configured user address and flushes it at once.
			if(br.equals("send")){
				toaddr = mailSender.userAddr;
				body = new String[3];
				body[0] = "Subject: MailSender test-mail";
				body[1] = "MailSender no test";
				body[2] = ".dayo.";
				msg = new MailMsg();
				msg.setJISFullBody(body);
				mailSender.sendMsg(toaddr, msg);
				mailSender.flushMsg();
				continue;
			}
			// Queues two messages and flushes them together in one SMTP batch.
			if(br.equals("send2")){
				toaddr = mailSender.userAddr;
				body = new String[2];
				body[0] = "Subject: MailSender test-mail 01";
				body[1] = "send 01";
				msg = new MailMsg();
				msg.setJISFullBody(body);
				mailSender.sendMsg(toaddr, msg);

				body = new String[2];
				body[0] = "Subject: MailSender test-mail 02";
				body[1] = "send 02";
				msg = new MailMsg();
				msg.setJISFullBody(body);
				mailSender.sendMsg(toaddr, msg);

				mailSender.flushMsg();
				continue;
			}
		}

	}

}
