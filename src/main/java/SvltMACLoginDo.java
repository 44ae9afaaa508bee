import java.io.IOException;

import javax.servlet.ServletException;

/** MACコントローラ ログイン処理servlet
 * @see WebIF4MAC
 * */

public class SvltMACLoginDo 
extends SvltBase {

	private WebIF4MAC webif;

	/** コンストラクタ : MACコントローラ ログイン処理servletのオブジェクト生成メソッド
	 */
	public SvltMACLoginDo()
	throws ClassNotFoundException{
		webif = 
			(WebIF4MAC)Singleton.getInstance(Class.forName("WebIF4MAC"));
	}

	/** サービスメソッド : ログイン処理を行います。
	 * @exception ServletException 例外発生時にスローされます。
	 * @exception IOException 例外発生時にスローされます。
	 */
	public void doGetPost()
	throws ServletException, IOException{
		if (webif.login(request)){
			redirect("SvltMACMenu");
		} else {
			redirect("SvltMACLogin");
		}
	}

}
