import java.io.IOException;

import javax.servlet.ServletException;

/** MACコントローラ パラメータ更新処理servlet
 * @see WebIF4MAC
 * */

public class SvltMACPFUpdate 
extends SvltBase {

	private WebIF4MAC webif;

	/** コンストラクタ : MACコントローラ パラメータ更新処理servletのオブジェクト生成メソッド
	 */
	public SvltMACPFUpdate()
	throws ClassNotFoundException{
		webif = 
			(WebIF4MAC)Singleton.getInstance(Class.forName("WebIF4MAC"));
	}

	/** サービスメソッド : パラメータ更新処理を行います。
	 * @exception ServletException 例外発生時にスローされます。
	 * @exception IOException 例外発生時にスローされます。
	 */
	public void doGetPost()
	throws ServletException, IOException{

		// SESSION ID チェック
		if (!webif.chkSession(request)){
			redirect("SvltMACLogin");
			return;
		}

		if (webif.update4request(request)){
			// 正常時は、SvltMACInfo にリダイレクト
			redirect("SvltMACInfo");
		} else {
			// エラー時は、SvltMACError にリダイレクト
			redirect("SvltMACError");
		}
	}

}
