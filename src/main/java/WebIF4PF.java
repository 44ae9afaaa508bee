/*
 * Binds form parameter names to keys in properties files so that a web form can show and edit
 * them. Files registered through addPropFile are loaded and saved as a group. Each registered name
 * records its file, its key and whether it holds one string or a list. update4request converts
 * each submitted value with web2uni, stores it in its file object and then saves every file.
 */
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import jp.pelnerex.mail.PropertiesFile;

public class WebIF4PF {

	/**
	 * The constructor calls the overridable init, so a subclass's init runs before that subclass's
	 * own field initializers.
	 */
	public WebIF4PF(){init();}

//==================================================================================================
	public static class ParameterInfo{
		/**
		 * isVector marks a name whose form field may repeat, stored and read as a Vector through
		 * putV and getPropertyV.
		 */
		public ParameterInfo(String name,PropertiesFile pf,String propName,boolean isVector){
			this.name=name;
			this.pf=pf;
			this.propName=propName;
			this.isVector=isVector;
		}
		public ParameterInfo(String name,PropertiesFile pf,String propName){
			this(name,pf,propName,false);
		}
		public String name;
		public PropertiesFile pf;
		public String propName;
		public boolean isVector;
	}
//=================================================================================================
	protected Vector propFiles=new Vector();
	protected PropertiesFile addPropFile(String filename){
		PropertiesFile pf=new PropertiesFile(filename);
		propFiles.addElement(pf);
		return pf;
	}
//--------------------
	protected Hashtable paraInfoMap=new Hashtable();
	protected void addParaInfo(String name,PropertiesFile pf,String propName){
		ParameterInfo pi=new ParameterInfo(name,pf,propName);
		paraInfoMap.put(name,pi);
	}
	protected void addParaInfoV(String name,PropertiesFile pf,String propName){
		ParameterInfo pi=new ParameterInfo(name,pf,propName,true);
		paraInfoMap.put(name,pi);
	}
//-------------------------------------------------------------------------------------------------
	public synchronized boolean load(){
		// Files are handled in registration order, and the loop stops at the first failure,
		// leaving the earlier files done and the later ones untouched.
		for(int i=0;i<propFiles.size();i++){
			PropertiesFile pf=(PropertiesFile)propFiles.elementAt(i);
			if(!pf.loadFile()){
				setErrorMsg("設定ファイルの読み込みに失敗しました。 filename="+pf.getFilename());
				return false;
			}
		}
		return true;
	}
	public synchronized boolean save(){
		for(int i=0;i<propFiles.size();i++){
			PropertiesFile pf=(PropertiesFile)propFiles.elementAt(i);
			if(!pf.saveFile()){
				setErrorMsg("設定ファイルのセーブに失敗しました。 filename="+pf.getFilename());
				return false;
			}
		}
		return true;
	}
	//---------------------
	public synchronized String getValue(String name){
		// An undefined or list-typed name gives "" with an error message. An unset key also gives
		// "" but leaves the error message unchanged.
		ParameterInfo pi=(ParameterInfo)paraInfoMap.get(name);
		if(pi==null){
			setErrorMsg("内部エラー：パラメータ定義がありません。 name="+name);
			return "";
		}
		if(pi.isVector){
			setErrorMsg("内部エラー：パラメータ定義はVector型です。 name="+name);
			return "";
		}
		String ret=pi.pf.getProperty(pi.propName);
		if(ret==null){return "";}
		return ret;
	}
	public synchronized Vector getValueV(String name){
		ParameterInfo pi=(ParameterInfo)paraInfoMap.get(name);
		if(pi==null){
			setErrorMsg("内部エラー：パラメータ定義がありません。 name="+name);
			return new Vector();
		}
		if(!pi.isVector){
			setErrorMsg("内部エラー：パラメータ定義がVector型ではありません。 name="+name);
			return new Vector();
		}
		Vector ret=pi.pf.getPropertyV(pi.propName);
		if(ret==null){return new Vector();}
		return ret;
	}
	//---------------------
	// re-decodes the platform bytes of a form value as ISO-2022-JP and trims it
	protected String web2uni(String s){
		// If the ISO2022JP charset is unavailable, the exception is ignored and the result stays
		// "", so the field is treated as blank.
		String ret="";
		try{
			ret=new String(s.getBytes(),"ISO2022JP");
		} catch(UnsupportedEncodingException e){}
		ret=ret.trim();
		return ret;
	}

	public synchronized boolean setWebValue(String name,final String[] values){
		if(values==null){
			setErrorMsg("内部エラー：FORMにパラメータがありません。 name="+name);
			return false;
		}
		ParameterInfo pi=(ParameterInfo)paraInfoMap.get(name);
		// A single value needs exactly one form entry. A value that is empty after conversion
		// removes the key instead of storing "".
		if(!pi.isVector){
			if(values.length!=1){
				setErrorMsg("内部エラー：FORMのパラメータが重複しています。 name="+name);
				return false;
			}
			String val=web2uni(values[0]);
			if(val.length()>0){
				pi.pf.put(pi.propName,val);
			}else{
				pi.pf.remove(pi.propName);
			}
		}else{
			// Blank entries are dropped, so inputs "a", " ", "b" store the list a, b, and
			// all-blank input stores an empty list.
			Vector vec=new Vector();
			for(int i=0;i<values.length;i++){
				String v=web2uni(values[i]);
				if(v.length()>0){vec.addElement(v);}
			}
			pi.pf.putV(pi.propName,vec);
		}
		return true;
	}
	public synchronized boolean update4request(HttpServletRequest request){
		// Hashtable key order is unspecified, so after a failure an arbitrary subset of values may
		// already be changed in memory. The files are saved only if every name succeeds.
		for(Enumeration names=paraInfoMap.keys();names.hasMoreElements();){
			String name=(String)names.nextElement();
			if(!setWebValue(name,request.getParameterValues(name))){
				return false;
			}
		}
		if(!save()){return false;}
		return true;
	}
//=================================================================================================
	protected String errorMsg;
	protected Exception errorException;
	public void setErrorMsg(String msg){setErrorMsg(msg,null);}
	public void setErrorMsg(String msg,Exception exp){
		errorMsg=msg;
		errorException=exp;
	}
	public String getErrorMsg(){return errorMsg;}
	public Exception getErrorException(){return errorException;}
	//---------------------
	protected String infoMsg;
	public void setInfoMsg(String msg){infoMsg=msg;}
	public String getInfoMsg(){return infoMsg;}
//-------------------------------------------------------------------------------------------------
	protected void init(){
		// Default mapping to two test files, used only when a subclass does not override init.
		PropertiesFile fpf=addPropFile("conf/webiftest/Forward.properties");
		PropertiesFile lpf=addPropFile("conf/webiftest/Lister.properties");
		addParaInfo ("destinationaddr",		fpf,		"destinationAddr");
		addParaInfoV ("needforwardfrom",	fpf,		"needForwardFrom");
		addParaInfo ("notifyaddr",			lpf,		"notifyAddr");
		addParaInfoV ("cmdfromaddr",		lpf,		"cmdFromAddr");
	}
}
