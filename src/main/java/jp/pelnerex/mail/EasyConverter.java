package jp.pelnerex.mail;

import java.io.UnsupportedEncodingException;

/**
 *  日本語電子メールの基本処理を行うユーティリティクラス。
文字コードの変換や MIME ヘッダの変換などを行なう。
 *  <br>
 *  <br>
<b>About Character Code</b>
    <ul>
 *<li>
 * unicode: Java の String 値の文字コード.
 *</li>
 *<li>
 * jis   : iso-2022-jp 文字コード.  メールの本文に使用.
 *</li>
 *<li>
sjis  : shift_jis 文字コード.  携帯メールの本文に使用.
 *<li>
 * mime  : MIME ヘッダ用文字コード.  iso-2022-jp を base64 エンコードしたもの。
 *</li>
    </ul>
 */
public class EasyConverter {

    /**
     * このJavaインテプリタが iso-2022-jp と
     * shift_jis の変換をサポートしているかどうかチェックします。
     *   @returns サポートしていれば true を、していなければ false.
     */
    public static boolean encodingSupportCheck(){
    	try{
    	    String src = "abc";
    	    // Only the charset names are being probed; "abc" is plain ASCII and encodes in both,
    	    // so only an unsupported name can make this fail.
    	    src.getBytes("ISO2022JP");
    	    src.getBytes("SJIS");
    	}catch(UnsupportedEncodingException e){
    	    return false;
    	}
    	return true;
    }

    /**
     * jis to unicode
     * @param str 入力のJIS.
     * @return 出力のunicode。変換に失敗した場合には null を返す。
     */
    public static String jis2uni(String str){
    	String ret = null;
    	try{
    	    // The input must carry one JIS byte per char, as uni2jis returns it; getBytes()
    	    // restores those bytes with the platform default charset before they are decoded as
    	    // ISO-2022-JP.
    	    ret = new String(str.getBytes(),"ISO2022JP");
    	}catch(UnsupportedEncodingException e){}
    	return ret;
    }

    /**
     * uni to jis encoder
     * @param str 入力のunicode.
     * @return 出力のJIS。変換に失敗した場合には null を返す。
     */
    public static String uni2jis(String str){
    	String ret = null;
    	try{
    	    // The result is not readable text: the ISO-2022-JP bytes are wrapped as chars with the
    	    // platform default charset, ready to be written out byte for byte.
    	    ret = new String(str.getBytes("ISO2022JP"));
    	}catch(UnsupportedEncodingException e){}
    	return ret;
    }

    /**
     * shift_jis to unicode
     * @param str 入力のshift_jis.
     * @return 出力のunicode。変換に失敗した場合には null を返す。
     */
    public static String sjis2uni(String str){
    	String ret = null;
    	try{
    	    ret = new String(str.getBytes("ISO-8859-1"),"SJIS");
    	}catch(UnsupportedEncodingException e){}
    	return ret;
    }

    /**
     * uni to sjis
     * @param str 入力のunicode.
     * @return 出力のsjis。変換に失敗した場合には null を返す。
     */
    public static String uni2sjis(String str){
    	String ret = null;
    	try{
    	    ret = new String(str.getBytes("SJIS"),"ISO-8859-1");
    	}catch(UnsupportedEncodingException e){}
    	return ret;
    }

    /**
     * mime to unicode decoder.  
MIMEメッセージのデコード方法に従って、
instr 内の mime-encoded words デコードする。
     * @param instr 入力のmime encodeされた文字列.
     * @return 出力のunicode。変換に失敗した場合には, 入力の文字コードをそのまま返す。
     */
    public static String mime2uni(String instr){
	// A null header stays null. Any other input returns either fully decoded text or the original
	// string.
	if (instr==null)return null;
	String outstr="";
	int instrp = 0;
	int openp, closep;
	int instrlen = instr.length();
	try{
	    while(instrp < instrlen){
		// Each pass copies the plain text before "=?", then decodes one encoded word and moves
		// past its "?=".
		openp = instr.indexOf("=?",instrp);
		if(openp < 0){
		    // エンコーディングワードがもう無いので、残りをそのまま転写して終了。
		    String tmpstr = instr.substring(instrp);
		    outstr += tmpstr;
		    break;
		}

		// instr中の 途中の、日本語でない文字列をoutstrに転写。
		if(instrp < openp){
		    String tmpstr = instr.substring(instrp,openp);
		    outstr += tmpstr;
		}

		// The search starts after "=?", so those two chars can never be taken as the closing "?=".
		closep = instr.indexOf("?=",openp+2);
		if(closep < 0)throw new Exception();

		// エンコーディングワード中の文字列をUnicode化。
		String tmpstr = instr.substring(openp+2,closep);
		// Only ISO-2022-JP with B (base64) encoding is accepted, in any letter case. The 14 is the
		// length of "ISO-2022-JP?B?". Any other charset or Q encoding returns the whole input
		// unchanged.
		if(tmpstr.regionMatches(true,0,"ISO-2022-JP?B?",0,14)==false)
		    throw new Exception();
		tmpstr = tmpstr.substring(14);

		byte b[];
		if((b = Base64Decoder.decode(tmpstr))==null)
		    throw new Exception();
		tmpstr = new String(b,"ISO2022JP");
		outstr += tmpstr;

		// In mimeTest's s2, "?====?" leaves "==" as plain text between the two decoded words.
		instrp = closep + 2;
	    }
	}catch(Exception e){
	    // A failure at any point discards the text decoded so far and returns the input as it was.
	    outstr = instr;
	}
	return outstr;
    }

    /**
     * unicode の文字列から, < > 内の文字列を抽出して返します。  
<以降は、>以前の文字を捨てます。
     */
    public static String stripBracket(String str){
	if(str==null)return null;

	int indexOfOpenBracket;
	int indexOfCloseBracket;
	String ret=str;

	indexOfOpenBracket  = str.indexOf('<');
	indexOfCloseBracket = str.indexOf('>');
	// Only the first '<' and first '>' count, and '<' must come before '>' with at least one char
	// between them. For example, "abc< 234 >kk" gives " 234 ", while "<>" or "a>b<" come back
	// unchanged.
	if(indexOfOpenBracket >= 0
	   &&indexOfCloseBracket >= 0 
	   &&(indexOfOpenBracket+1 < indexOfCloseBracket)){
	    try{
		ret = str.substring(indexOfOpenBracket+1,indexOfCloseBracket);
	    }catch( StringIndexOutOfBoundsException e ){}
	}
	return ret;
    }

    /**
     * unicode の文字列から、 < > 内の文字列を抽出して返します。
<以降は、>以前の文字を捨てます。
     * 結果が空白のみの場合は null を返します。
     */
    public static String getAddr(String addrField){
	String addr = EasyConverter.stripBracket(addrField);
	// "abc 234 < >" strips to " ", which is blank, so the result is null. A field with no brackets
	// is returned whole.
	if(addr != null && !addr.trim().equals(""))return addr;
	return null;
    }

    /**
     * unicode の文字列の全角英数字と全角スペースを,
半角に変換します。
     */
    public static String zen2han(String str){
	if(str==null)return null;
	
	char[] chars = str.toCharArray();
	for(int i=0;i<chars.length;i++){
	    char c = chars[i];
	    // The fullwidth digits and letters run in the same order as ASCII, so subtracting the
	    // range start maps each char directly. Other chars, such as fullwidth punctuation, pass
	    // through unchanged.
	    if('０'<=c&&c<='９'){
		c=(char)(c-'０'+'0');
	    }else if('Ａ'<=c&&c<='Ｚ'){
		c=(char)(c-'Ａ'+'A');
	    }else if('ａ'<=c&&c<='ｚ'){
		c=(char)(c-'ａ'+'a');
	    }else if(c=='　'){
		c=' ';
	    }
	    chars[i] = c;
	}
	return new String(chars);
    }

    /**
     * デバッグ用のメソッド。
byte[] 値を簡単に目視チェックするための方法として作成した。
hex 変換します。
     */
    public static String toHexString(byte[] bytes){
	if(bytes==null)return null;
	String ret = "";
	for(int i=0;i<bytes.length;i++){
	    byte x = bytes[i];
	    char c;

	    // The byte sign-extends on the shift, so the mask keeps only the high nibble. For example,
	    // (byte)0xA5 gives "a5": two lowercase hex digits per byte with no separator.
	    c = (char)((x>>4)&0x0f);
	    if(c>9)c=(char)(c-10+'a');
	    else   c=(char)(c+'0');
	    ret += c;

	    c = (char)(x&0x0f);
	    if(c>9)c=(char)(c-10+'a');
	    else   c=(char)(c+'0');
	    ret += c;
	}
	return ret;
    }

    /**
     * デバッグ用の util
byte[] 値を簡単に目視チェックするための方法として作成した。
hex 変換します。
     */
    public static String toHexString(String str){
	if(str==null)return null;
	// The bytes come from the platform default charset, so the output differs between platforms
	// for non-ASCII text.
	return toHexString(str.getBytes());
    }

    /**
     * 文字コードの変換ルーチンの動作チェックを行う。
     */
    public static void encodingTest(){
	String unistr,jisstr,sjisstr;
	String jisstruni,sjisstruni;

	unistr = "123１２３123";
	jisstr = EasyConverter.uni2jis(unistr);
	sjisstr = EasyConverter.uni2sjis(unistr);

	System.out.println("HEX uni  "+EasyConverter.toHexString(unistr));
	System.out.println("HEX jis  "+EasyConverter.toHexString(jisstr));
	System.out.println("HEX sjis "+EasyConverter.toHexString(sjisstr));
	jisstruni = EasyConverter.jis2uni(jisstr);
	sjisstruni = EasyConverter.sjis2uni(sjisstr);
	System.out.println("uni      "+unistr);
	System.out.println("jis2uni  "+jisstruni);
	System.out.println("sjis2uni "+sjisstruni);
	System.out.println("HEX jis2uni  "+EasyConverter.toHexString(jisstruni));
	System.out.println("HEX sjis2uni "+EasyConverter.toHexString(sjisstruni));
    }

    /**
     * MIME back to unicode の変換ルーチンの動作チェックを行う。
     */
    public static void mimeTest(){
	String s1,s2,s3;
	s1 = "Re: =?ISO-2022-JP?B?GyRCJDMkcyRLJEEkTxsoQg==?= 123";
	s2 = "=?iso-2022-jp?B?GyRCIzIjMiM1GyhC?====?iso-2022-jp?B?GyRCIzIjMiM1GyhC?=";
	s3 = "123おはようabc";
	System.out.println("MIME s1: "+s1);
	System.out.println("MIME s2: "+s2);
	System.out.println("MIME s3: "+s3);
	s1 = EasyConverter.mime2uni(s1);
	s2 = EasyConverter.mime2uni(s2);
	s3 = EasyConverter.mime2uni(s3);
	System.out.println("MIME s1: "+s1);
	System.out.println("MIME s2: "+s2);
	System.out.println("MIME s3: "+s3);
    }

    /** 
     * テスト用 main
     */
    public static void main(String[] args){
	String s1, s2, s3, s4, s5, s6, s7, s8, s9, s10;

	s1 = "ＡＢＣ:ＸＹＺ　ａaｂbｃc　０１-２９";
	s2 = EasyConverter.zen2han(s1);
	System.out.println("s1:"+s1);
	System.out.println("s2:"+s2);

	s3 = "abc< 234 >kk";
	s4 = EasyConverter.stripBracket(s3);
	System.out.println("s3:"+s3);
	System.out.println("s4:"+s4);

	s5 = "abc 234 kk";
	s6 = EasyConverter.stripBracket(s5);
	System.out.println("s5:"+s5);
	System.out.println("s6:"+s6);

	s7 = "abc< 234 >";
	s8 = EasyConverter.getAddr(s7);
	System.out.println("s7:"+s7);
	System.out.println("s8:"+s8);

	s9 = "abc 234 < >";
	s10 = EasyConverter.getAddr(s9);
	System.out.println("s9:"+s9);
	System.out.println("s10:"+s10);

	EasyConverter.encodingTest();
	EasyConverter.mimeTest();

	if(EasyConverter.encodingSupportCheck()){
	    System.out.println("encoding support OK\n");
	}else{
	    System.out.println("encoding support NG\n");
	}
    }
}
