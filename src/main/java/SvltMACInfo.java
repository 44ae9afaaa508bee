/*
 * Shows the shared WebIF4MAC info message, with a fixed notice when it is null, followed by the 20
 * newest log entries; SvltMACPFUpdate redirects here after a successful update. Requests without a
 * valid session are sent to SvltMACLogin.
 */
import java.io.IOException;

import javax.servlet.ServletException;

/** MACコントローラ パラメータ更新情報掲示servlet
 * @see WebIF4MAC
 * */

public class SvltMACInfo 
extends SvltBase {

	private WebIF4MAC webif;

	/** コンストラクタ : MACコントローラ パラメータ更新情報掲示servletのオブジェクト生成メソッド
	 */
	public SvltMACInfo()
	throws ClassNotFoundException{
		webif = 
			(WebIF4MAC)Singleton.getInstance(Class.forName("WebIF4MAC"));
	}

	/** サービスメソッド : MACコントローラ パラメータ更新情報をクライアントへ掲示します。
	 * @exception ServletException 例外発生時にスローされます。
	 * @exception IOException 例外発生時にスローされます。
	 */
	public void doGetPost()
	throws ServletException, IOException{

		// SESSION ID をチェックします。
		if (!webif.chkSession(request)){
			redirect("SvltMACLogin");
			return;
		}

		String title = webif.getApName()+" infomation";
		String msg = webif.getInfoMsg();
		if (msg==null) msg = "情報はありません。";
		// This is the same call as on the error page, with 20 entries here against 200 on the log
		// viewer.
		java.util.Vector log = webif.getRecentLog(20);
		response.setContentType("text/html; charset=ISO2022JP");
		java.io.PrintWriter out = response.getWriter();
		out.println("<html>");
		out.println("<head>");
		out.println("<title>"+title+"</title>");
		out.println("</head>");
		out.println("<body>");
		out.println("<h3>情報</h3>");
		out.println("<blockquote>"+msg+"</blockquote><p>");
		out.println("<h3>最近のログ</h3>");
		out.println("<blockquote>");
		// An empty list prints a single placeholder instead of an empty block.
		if (log.size() == 0){
			out.println("なし");
		} else {
			for (int i=0;i<log.size();i++){
				out.println(log.elementAt(i)+"<br>");
			}
		}
		out.println("</blockquote>");
		out.println(webif.getHgotoMenu());
		out.println("</body>");
		out.println("</html>");
	}

}
