/*
 * Backs up a POP mailbox and then empties it, driven by a small console loop. deleteAllMsgs
 * retrieves every message and converts it from JIS. It appends the lines to a backup file and
 * deletes the messages only if that backup succeeded, then prints a report of what was removed.
 * save and load keep the host, user and password in the configuration ConfManager ties to this
 * object, so the object must be registered first, as main does.
 */
package jp.pelnerex.mail;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

public class MailCleaner{

	//-----------------------------------------------
	//-データ---------------------------------------
	//-----------------------------------------------

	// 保存されるサーバーアドレス。
	public String host = "";

	//POPサーバに接続するためのユーザ名
	public String user = "";

	//POPサーバに接続するためのパスワード
	public String password = "";

	//-----------------------------------------------
	//-リソース-------------------------------------
	//-----------------------------------------------

	//debug出力
	protected DebugController dbg = new DebugController("Cleaner");


	//-----------------------------------------------

	public void deleteAllMsgs(){
		MailList ml = new MailList();
		int mlsize = 0;
		
		// uidl is used only for its length, the message count. Messages are then addressed by
		// number from 1 to that count, as POP numbers them.
		POPClient popc = new POPClient(host, user, password);

		try{
			dbg.infmsg("Connecting POP server");
			popc.connect();

			dbg.infmsg("get uidl list");
			mlsize = popc.uidl().length;

			for(int i = 1 ; i <= mlsize ; ++i){
				String msgnum = String.valueOf(i);
				dbg.infmsg("retrieving msg ".concat(msgnum));
				String[] body = popc.retr(msgnum);
				MailMsg msg = new MailMsg();
				msg.setJISFullBody(body);
				ml.addElement(msg);
			}

			// A failed backup throws before any DELE is sent, so no message is deleted without its
			// copy on disk.
			if(!backupMailList(ml))
				throw new MailException("Backup Error");

			for(int i = 1 ; i <= mlsize ; ++i){
				String msgnum = String.valueOf(i);
				dbg.infmsg("deleting msg ".concat(msgnum));
				popc.dele(msgnum);
			}

			dbg.infmsg("closing connetcion");
			popc.close();

		}
		catch(MailException mex){
			// Any failure closes the connection and skips the report, so the report is printed
			// only after a complete run.
			popc.close();
			dbg.errmsg("delete all msgs",mex);
			return;
		}

		reportMailList(ml);
	}


	//MailListの内容をファイルに追記する。
	//成功時はtrue、失敗時はfalse
	protected static String BACKUPFILE = "MailBackup.txt";
	public boolean backupMailList(MailList ml){
		String storeDir = ConfManager.getDirectory(this);
		if(storeDir == null) return false;

		// The file name is appended directly to the directory string returned by ConfManager.
		String backupfilename = storeDir.concat(BACKUPFILE);

		FileWriter backupfile;
		// The file is opened in append mode, so each run adds to earlier backups. Each message is
		// written one line per line, with no separator between messages.
		try{ backupfile = new FileWriter(backupfilename, true);}
		catch(IOException ioe){
			dbg.errmsg("open backupfile", ioe);
			return false;
		}

		// A write error still falls through to close the file, and the method then returns false.
		boolean written = true;
		try{
			for(int i = 0 ; i < ml.size() ; ++i){
				dbg.infmsg("backuping msg ".concat(String.valueOf(i+1)));
				MailMsg msg = (MailMsg)ml.elementAt(i);
				Vector body = msg.getFullBody();
				for(int j = 0 ; j < body.size() ; ++j){
					String l = (String)body.elementAt(j);
					backupfile.write(String.valueOf(l).concat("\n"));
				}
			}
		}
		catch(IOException ioe){
			dbg.errmsg("adding backupfile", ioe);
			written = false;
		}

		try{ backupfile.close(); }
		catch(IOException ioe){
			dbg.errmsg("close bakcupfile", ioe);
			return false;
		}

		return written;
	}

	//削除したメッセージをリスト表示
	public void reportMailList(MailList ml){
		System.out.println("＜＜削除レポート＞＞");
		if(ml.size() == 0){
			System.out.println("削除したメッセージはありません。");
		}
		else{
			System.out.println("以下のメッセージを削除しました。");

			for(int i = 0 ; i < ml.size() ; ++i){
				MailMsg msg = (MailMsg)ml.elementAt(i);

				String sbj = msg.getSubject();
				String fr = msg.getFrom();
				String line = "".concat("(").concat(String.valueOf(i)) 
								 .concat(")題名：") 
								 .concat(String.valueOf(sbj)) 
								 .concat("　差出人：") 
								 .concat(String.valueOf(fr));
				System.out.println(line);
			}
		}
	}


	//-----------------------------------------------
	//-会話管理-------------------------------------
	//-----------------------------------------------

	//----------------------------------------
	//保存
	//----------------------------------------
	public boolean save(){
		Properties prop = new Properties();
		prop.put("host", host);
		prop.put("user", user);
		prop.put("pass", password);
		if(!ConfManager.saveProperties(this, prop)) return false;
		return true;
	}

	//----------------------------------------
	//読み込み
	//----------------------------------------
	public boolean load(){
		Properties prop = ConfManager.loadProperties(this);
		if(prop == null) return false;
		// Missing keys load as empty strings rather than null; the password is kept under the key
		// "pass".
		host = prop.getProperty("host","");
		user = prop.getProperty("user","");
		password = prop.getProperty("pass","");
		return true;
	}


	//-----------------------------------------------
	// テスト用
	//-----------------------------------------------

	public static void main(String args[]){
		String confName;
		switch(args.length){

			case 0:
				confName = "default";
				break;

			case 1:
				confName = args[0];
				break;

			default:
				System.out.println("Usage: java <this class> [ <configuration name> ]");
				return;
		}
				

		//設定管理の仮設定
		Object root = new Object();
		// The placeholder root is registered first so the cleaner can be registered beneath it
		// under the chosen configuration name.
		ConfManager.regist(root, null, "MailCleaner");

		BufferedReader in;

		//標準入力を開く
		try{
			in = new BufferedReader(new InputStreamReader(System.in));
		}
		catch(Exception sqe){
			System.out.println(sqe.toString());
			return;
		}

		MailCleaner mailCleaner = new MailCleaner();
		ConfManager.regist(mailCleaner, root, confName);

		if(mailCleaner.load())
			System.out.println("Loaded : ".concat(confName));
		else
			System.out.println("Error Loading : ".concat(confName));

		//命令入力
		//受け付ける命令は q(終了) / s(保存) / l(読込) / d(全削除)
		String cmd;
		while(true){
			try{ cmd = in.readLine(); }
			catch(Exception sqe){
				System.out.println(sqe.toString());
				return;
			}

			// End of input counts as q. Any unknown command prints only a hint for d.
			if(cmd == null || cmd.equals("q")){
				break;
			}
			else if(cmd.equals("s")){
				mailCleaner.save();
			}
			else if(cmd.equals("l")){
				mailCleaner.load();
			}
			else if(cmd.equals("d")){
				mailCleaner.deleteAllMsgs();
			}
			else{
				System.out.println("d deleteAllMsg");
			}
		}
	}
}
