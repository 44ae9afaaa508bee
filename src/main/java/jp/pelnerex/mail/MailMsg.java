/*
 * Holds one mail as an array of text lines, with the header ending at the first empty line. The
 * setters fill that array, either from a Vector or from JIS text converted line by line. Every
 * other method reads the array, so a setter must run first. Header lookups match a tag at line
 * start ignoring case, join continuation lines and decode MIME words, and the subject, sender,
 * recipient and CC helpers wrap them.
 */
package jp.pelnerex.mail;

import java.io.PrintStream;
import java.util.Vector;

public class MailMsg{
	//全文保管
	protected String [] fullBody;

	protected String envelopeTo;

	//全文情報セット
	public void setFullBody(Vector body){
		// The lines are copied into a new array, so later changes to the Vector do not reach the
		// message.
		fullBody = new String[body.size()];
		for(int i = 0 ; i < body.size() ; ++i){
			fullBody[i] = (String)body.elementAt(i);
		}
	}

	//全文取得
	public Vector getFullBody(){
		Vector ret = new Vector();

		for(int i = 0 ; i < fullBody.length ; ++i){
			ret.addElement(fullBody[i]);
		}

		return ret;
	}

	//ヘッダ部分を取得
	public Vector getHeader(){
		Vector ret = new Vector();

		for(int i = 0 ; i < fullBody.length ; ++i){
			ret.addElement(fullBody[i]);
			// The empty separator line is included in the header result.
			if(fullBody[i].equals("")) break;
		}

		return ret;
	}

	//本文取得
	public Vector getBody(){
		Vector ret = new Vector();

		int headEnd = 0;
		// With no empty line, headEnd stops at the array length and the body is empty.
		while(headEnd < fullBody.length){
			if(fullBody[headEnd].equals("")) break;
			++headEnd;
		}

		for(int j = headEnd + 1 ; j < fullBody.length ; ++j){
			ret.addElement(fullBody[j]);
		}

		return ret;
	}

	//全文情報をJISコードから変換してセット
	public void setJISFullBody(String [] fullBody){
		String [] uniBody = new String[fullBody.length];

		for(int i = 0 ; i < fullBody.length ; ++i){
			uniBody[i] = EasyConverter.jis2uni(fullBody[i]);
		}

		this.fullBody = uniBody;
	}

	//全文をJISコードに変換して返す
	public String[] getJISFullBody(){
		String [] jisBody = new String[fullBody.length];

		for(int i = 0 ; i < fullBody.length ; ++i){
			jisBody[i] = EasyConverter.uni2jis(fullBody[i]);
		}

		return jisBody;
	}

	//ヘッダ情報を取得
	//引数のヘッダタグから始まる本文中の文字列を返す。
	//無ければnullを返す。
	//タグはヘッダ内での大文字小文字は関係なく処理する。
	//ヘッダ自体は大文字小文字をそのままにしておく。
	public String getHeaderInfo(String headerTag){
		String ret = null;
		int headerTagLen = headerTag.length();

		for(int i = 0 ; i < fullBody.length ; ++i){
			String l = fullBody[i];

			if(l.length() == 0) break;

			// The tag includes its colon and space, for example "Subject: ". Only the first
			// matching header line is used.
			if(l.regionMatches(true, 0, headerTag, 0, headerTagLen)){
				if(l.length() == headerTagLen){
					ret = new String("");
				}
				else{
					ret = l.substring(headerTagLen);
				}

				//複数行に渡っている場合は連結する
				for(int j = i + 1 ; j < fullBody.length ; ++j){
					// A following line that starts with whitespace is a continuation and is joined
					// with its leading space kept. So "Subject: Hello" followed by " world" gives
					// "Hello world" before MIME decoding.
					l = fullBody[j];
					if(l.length() == 0){ break;}
					else if (!Character.isWhitespace(l.charAt(0))){ break;}
					else{ ret = ret.concat(l);}
				}

				//MIMEエンコードされていたら戻す
				ret = EasyConverter.mime2uni(ret);

				break;
			}
		}

		return ret;
	}

	//複数の同種ヘッダ情報を取得
	//同じヘッダTagの複数の内容をVectorで返す。
	public Vector getHeaderInfoMulti(String headerTag){
		Vector ret = new Vector();
		int headerTagLen = headerTag.length();

		for(int i = 0 ; i < fullBody.length ; ++i){
			String l = fullBody[i];

			if(l.length() == 0) break;

			if(l.regionMatches(true, 0, headerTag, 0, headerTagLen)){
				String info;

				if(l.length() == headerTagLen){
					info = new String("");
				}
				else{
					info = l.substring(headerTagLen);
				}

				//複数行に渡っている場合は連結する
				for(int j = i + 1 ; j < fullBody.length ; ++j){
					l = fullBody[j];
					if(l.length() == 0){ break;}
					else if (!Character.isWhitespace(l.charAt(0))){ break;}
					else{ info = info.concat(l);}
				}

				//MIMEエンコードされていたら戻す
				info = EasyConverter.mime2uni(info);

				ret.addElement(info);
			}
		}

		return ret;
	}

	///ヘッダ情報の取得要求をよりラッピングしたもの
	///題名を取得する
	public String getSubject(){
		return getHeaderInfo("Subject: ");
	}

	///ヘッダ情報の取得要求をよりラッピングしたもの
	///差出人を取得する
	public String getFrom(){
		return getHeaderInfo("From: ");
	}

	//Fromヘッダの情報のうち、アドレスの部分。
	//こいつを参照すべし。
	public String getFromAddr(){
		return EasyConverter.getAddr(getFrom());
	}

	///ヘッダ情報の取得要求をよりラッピングしたもの
	///TOを取得する
	public String getTo(){
		return getHeaderInfo("To: ");
	}

	//TOヘッダの情報のうち、アドレスの部分。
	//こいつを参照すべし。
	public String getToAddr(){
		return EasyConverter.getAddr(getTo());
	}

	///ヘッダ情報の取得要求をよりラッピングしたもの
	///CCを取得する
	public Vector getCC(){
		return getHeaderInfoMulti("CC: ");
	}

	//CCヘッダ情報のうち、アドレスの部分を取り出したもの
	public Vector getCCAddr(){
		Vector ret = new Vector();
		Vector infos = getCC();

		for(int i = 0 ; i < infos.size() ; ++i){
			String s = (String)infos.elementAt(i);
			s = EasyConverter.getAddr(s);
			if(s != null) ret.addElement(s);
		}

		return ret;
	}

	public void setEnvelopeTo(String to){
		envelopeTo = to;
	}

	public String getEnvelopeTo(){
		return envelopeTo;
	}


	//コピーして作ります(全文の配列は共有)
	public MailMsg copyMsg(){
		MailMsg ret = new MailMsg();

		// Only the line array is shared; envelopeTo is not carried over to the copy.
		ret.fullBody = this.fullBody;

		return ret;
	}

	///テスト用メソッド

	public void dump2stream(PrintStream out){
		out.println("<<<MSG START<<<");
		for(int i = 0 ; i < fullBody.length ; ++i){
			out.println(fullBody[i]);
		}
		out.println(">>>MSG END>>>");
	}

	/**
	 * Writes each byte of the platform-default encoding as a space and two lowercase hex digits.
	 * The padding branch makes a newline come out as " 0a".
	 */
	public String toDumpString(String str){
		String ret = "";
		byte[] b = str.getBytes();
		for(int i = 0 ; i < b.length ; ++i){
			int val = b[i] & 0xff;
			if(val <= 0x0f){
				ret = ret.concat(" 0").concat(Integer.toHexString(val));
			}
			else{
				ret = ret.concat(" ").concat(Integer.toHexString(val));
			}
		}
		return ret;
	}
}
