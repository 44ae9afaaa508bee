/*
 * Downloads from a POP3 server only the messages whose UIDL is absent from a table remembered from
 * the previous run, and keeps that table as a serialized file in the directory ConfManager gives
 * for this object. getMsgs first makes sure the table is in memory (reading the file once), then
 * lists UIDLs, retrieves the unseen messages, optionally deletes everything listed, and finally
 * replaces and rewrites the table. Connection settings and flags come from ConfManager properties
 * through load(), which also drops the in-memory table so the next getMsgs re-reads it.
 */
package jp.pelnerex.mail;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 *   受信ユーティリティ
 *
 */
public class MailReceiver{

	public String host = "";
	public String user = "";
	public String password = "";

	/**
	 * When true, getMsgs deletes every message the server listed, not only the newly retrieved
	 * ones.
	 */
	public boolean deleteMsgFlg = false;
	/**
	 * Passed unchanged to the POPClient constructor on each getMsgs call.
	 */
	public boolean useAPOPFlg = false;

	/**
	 * Null means "not read yet"; loadOldUIDLtable fills it on demand and load() resets it to null.
	 */
	protected UIDLtable oldUIDLtable = null;

	protected DebugController dbg = new DebugController("Receiver");


		//each UIDL line is "msg-number UIDL"
	protected String[] dripUIDLs(String[] lines) throws MailException{
		// Keeps the server's listing order, so new messages are retrieved in that order; an empty
		// listing gives an empty array.
		String[] uidls = new String[lines.length];
		for (int lcnt = 0; lcnt < lines.length; lcnt++) {
			//get idx and uidl
			StringTokenizer st = new StringTokenizer(lines[lcnt]);

			// Each line must hold exactly two whitespace-separated tokens, e.g. "3 abc123" yields
			// "abc123"; any other shape aborts the whole receive.
			if (st.countTokens() != 2) {
				throw new MailException("UIDL lines invalid");
			}

			st.nextToken();
			String msgUIDL = st.nextToken();

			uidls[lcnt] = msgUIDL;
		}

		return uidls;
	}

	/*
	 *  受信
	 *    1. 前回のUIDLlistをもっていなかったら、ファイルから読み込む。
	 *    2. サーバからUIDLリストを得る
	 *    3. 未読みのメールを受信する。
	 *    4. 削除フラグが立っていればメールを削除し、UIDLlistをクリアする。
	 */
	public MailList getMsgs(){

		MailList ml = new MailList();
		UIDLtable newUIDLtable = new UIDLtable();
		String[] uidlLines, newUIDLlist;
		String uidl;
		String resultStr = "";

		//load local stored UIDL-list
		if(!loadOldUIDLtable()){
			// Without a usable table every server message would look new, so receiving is refused
			// instead.
			return null;
		}

		//POP client
		POPClient popc = new POPClient(host, user, password, useAPOPFlg);

		try {
			dbg.infmsg("Receiving msg for " + user);
			//POP3 connect
			popc.connect();

			//get UIDLtable from server
			uidlLines = popc.uidl();
			newUIDLlist = dripUIDLs(uidlLines);
			
			//fill newUIDLtable (uidl => number)
			newUIDLtable.fromLines(uidlLines);

			// Counted before any deletion clears the table, so the log shows what the server held.
			int svrMsgCnt = newUIDLtable.size();

			//get new mail
			for(int i=0;i<newUIDLlist.length;i++){
				uidl = newUIDLlist[i];
				// UIDLs seen in the previous successful run are skipped, so a message is
				// downloaded once while it stays on the server.
				if(oldUIDLtable.containsKey(uidl)){
					//old msg.
					continue;
				}
				//new Msg
				String msgnum = (String)newUIDLtable.get(uidl);
				MailMsg msg = new MailMsg();
				msg.setJISFullBody(popc.retr(msgnum));
				ml.addElement(msg);
			}

			//delete processed messages
			if(deleteMsgFlg){
				// Deletes by message number, which must happen in the same session as the UIDL
				// listing.
				for(Enumeration mns=newUIDLtable.elements();mns.hasMoreElements();){
					String mn = (String)mns.nextElement();
					popc.dele(mn);
				}
				// Messages were just deleted, so the stored table is emptied; otherwise it would
				// keep UIDLs no longer on the server.
				newUIDLtable.clear();
			}

			//POP3 close
			popc.close();

			resultStr = "Received:".concat(String.valueOf(ml.size()));
			resultStr = resultStr.concat("  (server:").concat(String.valueOf(svrMsgCnt));
			if(deleteMsgFlg){
				// Reports the whole server count as deleted, since every listed message was
				// deleted above.
				resultStr = resultStr.concat(" deleted:").concat(String.valueOf(svrMsgCnt)).concat(")");
			}else{
				resultStr = resultStr.concat(" deleted:0)");
			}
			dbg.infmsg(resultStr);

		}catch(MailException e){
			// On any failure the previous table stays in place, so the next call retrieves the
			// same new messages again, and the messages collected so far are discarded.
			popc.close();
			dbg.errmsg("getMsg", e);
			return null;
		}

		//replace from "oldUIDLtable" to "newUIDLtable"
		oldUIDLtable = newUIDLtable;
		// A failed save only logs; the received messages are still returned, but the next run may
		// fetch them again.
		if(!saveOldUIDLtable()){
			dbg.infmsg("CONTINUE processing received messages !!!");
		}

		return ml;
	}

//
//	受信メール削除フラグ
//
	public boolean setDeleteMsgFlg(String flg){
			 // Case-insensitive "true" or "false"; any other text turns deletion off and returns
			 // false, and a null argument throws NullPointerException.
			 if(flg.equalsIgnoreCase("true")){ deleteMsgFlg = true; return true;}
		else if(flg.equalsIgnoreCase("false")){ deleteMsgFlg = false; return true;}
		else{
			deleteMsgFlg = false;
			dbg.infmsg("'deleteMsgFlg' != ('true','false') ");
			return false;
		}
	}
	public String getDeleteMsgFlg(){
		if(deleteMsgFlg) return "true";
		else return "false";
	}

	public boolean setUseAPOPFlg(String flg){
			 // Same parsing rules as setDeleteMsgFlg: unknown text disables APOP and returns
			 // false.
			 if(flg.equalsIgnoreCase("true")){ useAPOPFlg = true; return true;}
		else if(flg.equalsIgnoreCase("false")){ useAPOPFlg = false; return true;}
		else{
			useAPOPFlg = false;
			dbg.infmsg("'useAPOPFlg' != ('true','false') ");
			return false;
		}
	}
	public String getUseAPOPFlg(){
		if(useAPOPFlg) return "true";
		else return "false";
	}

//
//	保存/読み込み
//
	protected static String UIDLFILE = "UIDLtable.ser";

	/**
	 * A table that was never loaded has nothing to persist, so success is reported without
	 * writing.
	 */
	protected boolean saveOldUIDLtable(){
		if(oldUIDLtable == null) return true;	//no-need save

		//get save folder name
		String storeDir = ConfManager.getDirectory(this);
		if(storeDir == null) return false;

		//save UIDL-table
		String uidlfilename = storeDir.concat(UIDLFILE);
		try( FileOutputStream fos = new FileOutputStream(uidlfilename) ){
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(oldUIDLtable);
			oos.close();
		}catch(Exception e){
			dbg.errmsg("save old UIDL-table", e);
			return false;
		}

		dbg.dbgmsg("saved oldUIDLtable");
		return true;
	}

	protected boolean loadOldUIDLtable(){
		// Already in memory, so the file is read only once per load() cycle.
		if(oldUIDLtable != null) return true;

		//get load folder name
		String storeDir = ConfManager.getDirectory(this);
		if(storeDir == null) return false;

		//load UIDL-table
		String uidlfilename = storeDir.concat(UIDLFILE);
		try{
			FileInputStream ufis;
			try{
				ufis = new FileInputStream(uidlfilename);
			}catch(FileNotFoundException fe){
				// A missing file is not an error: the empty table below makes every server message
				// count as new.
				ufis = null;
			}
			if(ufis != null){
				//file exists
				try{
					ObjectInputStream ois = new ObjectInputStream(ufis);
					oldUIDLtable = (UIDLtable)ois.readObject();
					ois.close();
				}finally{
					ufis.close();
				}
			}else{
				//file not exists.
				oldUIDLtable = new UIDLtable();
				// set clear table
				// --> get all messages on the server
			}
		}catch(Exception e){
			// Unreadable or incompatible file content makes getMsgs refuse to receive.
			dbg.errmsg("load old UIDL-table", e);
			return false;
		}

		dbg.dbgmsg("loaded oldUIDLtable");
		return true;
	}

	public boolean save(){
		//flds->prop
		Properties prop = new Properties();
		prop.put("host", host);
		prop.put("user", user);
		// Stored under the key "pass", which load reads back.
		prop.put("pass", password);
		prop.put("deleteMsgFlg", getDeleteMsgFlg());
		prop.put("useAPOPFlg", getUseAPOPFlg());
		//-> save to file
		if(!ConfManager.saveProperties(this, prop)){
			return false;
		}
		return true;
	}
	public boolean load(){
		//load from file
		Properties prop = ConfManager.loadProperties(this);
		if(prop == null){
			return false;
		}
		//prop->flds
		host = prop.getProperty("host","");
		dbg.infmsg("POP server = ".concat(host));
		user = prop.getProperty("user","");
		dbg.infmsg("POP user = ".concat(user));
		password = prop.getProperty("pass","");

		//deleteMsgFlg
		String flg = prop.getProperty("deleteMsgFlg", "false");
		// An invalid flag ends the load here, leaving host, user and password already replaced.
		if(!setDeleteMsgFlg(flg)) return false;
		dbg.infmsg("delete msg flg = ".concat(flg));

		//useAPOPFlg
		String aflg = prop.getProperty("useAPOPFlg", "false");
		if(!setUseAPOPFlg(aflg)) return false;
		dbg.infmsg("use APOP flg = ".concat(aflg));

		//dataClear
		oldUIDLtable = null;
		return true;
	}

//
//	TEST TEST TEST
//
	public static void main(String[] args){
		String regname = "test_Receiver"; 
		BufferedReader in;
		String br;
		
		try{
			in = new BufferedReader(new InputStreamReader(System.in));
		}catch(Exception e){
			System.out.println(e.toString());
			return;
		}
		
		MailReceiver mailReceiver = new MailReceiver();
		// Registers the object with ConfManager before any save, load or receive uses it.
		ConfManager.regist(mailReceiver, null, regname);
		mailReceiver.dbg.setDebugOn(true);

		MailList ml;

		// Console commands: "s" saves, "l" loads, "r" receives, and "q" or end of input quits;
		// other input is ignored.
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
				if(!mailReceiver.save()){
					mailReceiver.dbg.errmsg("save failed!");
				}
				continue;
			}
			if(br.equals("l")){
				if(!mailReceiver.load()){
					mailReceiver.dbg.errmsg("load failed!");
				}
				continue;
			}
			if(br.equals("r")){
				ml = mailReceiver.getMsgs();
				if(ml != null){
					System.out.println("Mail Received ".concat(String.valueOf(ml.size())));
				}
				continue;
			}

		}
	}

}
