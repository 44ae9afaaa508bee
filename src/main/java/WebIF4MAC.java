/*
 * Serves a servlet front end that edits a mail agent controller's configuration files, starts and
 * stops the controller, and can require a password. init registers five properties files and the
 * form fields mapped into them. The inherited update4request then writes a submitted form into
 * those files and saves them, and the controller rereads them. Setting changes and start are
 * refused while the controller runs. Every outcome is reported through the inherited error and
 * info messages.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import jp.pelnerex.mail.AppInfo;
import jp.pelnerex.mail.DebugController;
import jp.pelnerex.mail.MailAgentController;
import jp.pelnerex.mail.PropertiesFile;

public class WebIF4MAC extends WebIF4PF {

	static DebugController dbg=new DebugController("WebIF4MAC");

//=================================================================================================
	protected MailAgentController mac;
	protected PropertiesFile webifpf;
//-------------------------------------------------------------------------------------------------
	protected void init(){
		// Runs from the superclass constructor, before this class's field initializers. So mac and
		// webifpf must keep no initializers, or they would overwrite what is set here, and this
		// method must not use sessions, which is created only afterwards.
		String topDir="conf/MAController/webif/";
		PropertiesFile macpf  =addPropFile(topDir+           "jp.pelnerex.mail.MailAgentController.properties");
		PropertiesFile poppf  =addPropFile(topDir+  "receiver/jp.pelnerex.mail.MailReceiver.properties");
		PropertiesFile smtppf =addPropFile(topDir+    "sender/jp.pelnerex.mail.MailSender.properties");
		PropertiesFile fwpf   =addPropFile(topDir+"MA_forward/jp.pelnerex.mail.MailAgent_Forward.properties");
		PropertiesFile listpf =addPropFile(topDir+"MA_lister/jp.pelnerex.mail.MailAgent_Lister.properties");
		addParaInfo ("intervalsec",				macpf,  "intervalSec");

		addParaInfo ("pophost",					poppf,  "host");
		addParaInfo ("popuser",					poppf,  "user");
		addParaInfo ("poppass",					poppf,  "pass");
		addParaInfo ("deletemsgflg",			poppf,  "deleteMsgFlg");
		addParaInfo ("useapop",					poppf,  "useAPOPFlg");

		addParaInfo ("smtphost",				smtppf, "host");
		addParaInfo ("smtpuser",				smtppf, "userAddr");
		addParaInfo ("useimodefilter",			smtppf, "useiModeFilterFlg");
		addParaInfo ("usepdxfilter",			smtppf, "usePDXFilterFlg");
		addParaInfoV ("customfilter",			smtppf, "customFilter");

		addParaInfo ("destinationaddr",			fwpf,   "destinationAddr");
		addParaInfo ("replacefromaddr",			fwpf,   "replaceFromAddr");
		addParaInfo ("deleteattachmentflg",		fwpf,   "deleteAttachmentFlg");
		addParaInfo ("startstoppassword",		fwpf,   "startStopPassword");
		addParaInfoV ("needforwardfrom",		fwpf,   "needForwardFrom");
		addParaInfoV ("needforwardto",			fwpf,   "needForwardTo");
		addParaInfoV ("needforwardcc",			fwpf,   "needForwardCC");
		addParaInfoV ("needforwardsubject",		fwpf,   "needForwardSubject");
		addParaInfoV ("needforwardbody",		fwpf,   "needForwardBody");
		addParaInfoV ("noforwardfrom",			fwpf,   "noForwardFrom");
		addParaInfoV ("noforwardto",			fwpf,   "noForwardTo");
		addParaInfoV ("noforwardcc",			fwpf,   "noForwardCC");
		addParaInfoV ("noforwardsubject",		fwpf,   "noForwardSubject");
		addParaInfoV ("noforwardbody",			fwpf,   "noForwardBody");

		addParaInfo ("notifyaddr",				listpf,   "notifyAddr");
		addParaInfoV ("cmdfromaddr",			listpf,   "cmdFromAddr");

		// The controller is created once here; update4request and startProc both call its load to
		// pick up the files written through the form.
		mac=MailAgentController.getNewMAC("webif");
		webifpf=new PropertiesFile("conf/webif.properties");
		webifpf.loadFile();
	}
	/**
	 * The running check comes first so nothing is written to disk while the agent runs; then the
	 * superclass saves the form, and then the controller rereads the saved files. A false at any
	 * step leaves that step's error message.
	 */
	public synchronized boolean update4request(HttpServletRequest request){
		if(getIsRunning()){
			setErrorMsg("現在、起動中です。設定変更は行えません。");
			return false;
		}
		boolean b=super.update4request(request);
		if(!b){return false;}
		if(!mac.load()){
			setErrorMsg("パラメータの設定に失敗しました。");
			return false;
		}
		setInfoMsg("設定変更は正常に終了しました。");
		return true;
	}

//=================================================================================================
	protected static String apName=AppInfo.NAME+" Controller";
	/**
	 * These strings are read from AppInfo once, when the class loads, and are shared by every
	 * instance.
	 */
	public String getApName(){return apName;}
	protected static String macName=AppInfo.NAME;
	public String getMACName(){return macName;}
	protected static String macInfo=AppInfo.getInfo();
	public String getMACInfo(){return macInfo;}
//---------------------------------------------------------------------------------------
//---------------------------------------------------------------------------------------
	public boolean getIsRunning(){return mac.getIsRunning();}
	public synchronized boolean startProc(){
		if(getIsRunning()){
			setErrorMsg("すでに起動しています。");
			return false;
		}
		// Settings are reread on every start, so edits saved while stopped take effect at the next
		// start.
		if(!mac.load()){
			setErrorMsg("設定ファイルの読み込みに失敗しました。");
			return false;
		}
		if(!mac.startProc()){
			setErrorMsg("起動に失敗しました。");
			return false;
		}
		setInfoMsg("起動に成功しました。");
		return true;
	}
	public synchronized boolean stopProc(){
		if(!getIsRunning()){
			setErrorMsg("すでに停止しています。");
			return false;
		}
		if(!mac.stopProc()){
			setErrorMsg("停止に失敗しました。");
			return false;
		}
		setInfoMsg("停止に成功しました。");
		return true;
	}
	/**
	 * The log comes from the static dbg object, so every instance returns the same entries.
	 */
	public Vector getRecentLog(int getsize){return dbg.getScrnLog(getsize);}
	//---------------------
	public String getHgotoMenu(){return "<a href=\"SvltMACMenu\">Menuへ戻る</a>";}
//=================================================================================================
	protected Hashtable sessions=new Hashtable();
	/**
	 * Login state is the set of session ids in sessions, each stored as both key and value. A
	 * session counts as logged in once login or chgPasswd has stored its id, and this class never
	 * removes ids. Clearing the error message on failure lets the caller show the login page
	 * without an old error.
	 */
	public boolean chkSession(HttpServletRequest request){
		// no password configured means no login is required
		if(webifpf.getProperty("passwd","").length()==0){return true;}
		String sid=request.getSession().getId();
		if(sessions.get(sid)==null){
			setErrorMsg(null);
			return false;
		}
		return true;
	}
	public boolean login(HttpServletRequest request){
		String sid=request.getSession().getId();
		String[] pws=request.getParameterValues("passwd");
		if(pws==null||pws.length!=1){
			setErrorMsg("内部エラー：Formが異常です");
			return false;
		}
		// Only the input is trimmed before comparing, so an input of " abc " matches a stored abc.
		// With no password stored, an empty input matches and logs in.
		String pw=pws[0].trim();
		String mypw=webifpf.getProperty("passwd","");
		if(!mypw.equals(pw)){
			setErrorMsg("パスワードが違います　もう一度入力してください");
			return false;
		}
		sessions.put(sid,sid);
		return true;
	}
	/**
	 * Needs exactly one value in each of the three fields, the current password matching the
	 * stored one, and both new entries equal after trimming. An empty new password is saved as is,
	 * which makes chkSession admit every request.
	 */
	public synchronized boolean chgPasswd(HttpServletRequest request){
		String[] oldpws=request.getParameterValues("oldpasswd");
		String[] newpw1s=request.getParameterValues("newpasswd1");
		String[] newpw2s=request.getParameterValues("newpasswd2");
		if( oldpws==null||oldpws.length!=1||
			newpw1s==null||newpw1s.length!=1||
			newpw2s==null||newpw2s.length!=1){
			setErrorMsg("内部エラー：Formが異常です");
			return false;
		}
		String oldpw=oldpws[0].trim();
		String newpw1=newpw1s[0].trim();
		String newpw2=newpw2s[0].trim();
		String mypw=webifpf.getProperty("passwd","");
		if(!mypw.equals(oldpw)){
			setErrorMsg("現在のパスワードが違います");
			return false;
		}
		if(!newpw1.equals(newpw2)){
			setErrorMsg("２つの新しいパスワードが、違っています");
			return false;
		}
		webifpf.put("passwd",newpw1);
		if(!webifpf.saveFile()){
			setErrorMsg("パスワードのセーブに失敗しました。");
			return false;
		}
		// the session that set the password stays logged in, to see the result on SvltMACInfo
		sessions.put(request.getSession().getId(),request.getSession().getId());
		setInfoMsg("パスワードの変更に成功しました。");
		return true;
	}
}
