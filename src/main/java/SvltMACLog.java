/*
 * Log viewer page: after the session check it asks the shared WebIF4MAC for 200 recent entries and
 * writes them one per line, followed by the menu link HTML from getHgotoMenu.
 */
import java.io.IOException;

import javax.servlet.ServletException;

/** MACコントローラ ログ確認servlet
 * @see WebIF4MAC
 * */

public class SvltMACLog 
extends SvltBase {

	private WebIF4MAC webif;

	/** コンストラクタ : MACコントローラ ログ確認servletのオブジェクト生成メソッド
	 */
	public SvltMACLog()
	throws ClassNotFoundException{
		webif = 
			(WebIF4MAC)Singleton.getInstance(Class.forName("WebIF4MAC"));
	}
	
	/** サービスメソッド : 最近のログをクライアントへ掲示します。
	 * @exception ServletException 例外発生時にスローされます。
	 * @exception IOException 例外発生時にスローされます。
	 */
	public void doGetPost()
	throws ServletException, IOException{

		// SESSION ID をチェックします。
		if (!webif.chkSession(request)){
			// Without a valid session the redirect is issued and return skips all page output.
			redirect("SvltMACLogin");
			return;
		}

		// ログのみ出力します。

		String title = webif.getApName()+" Log Viewer";
		java.util.Vector log = webif.getRecentLog(200);
		response.setContentType("text/html; charset=ISO2022JP");
		java.io.PrintWriter out = response.getWriter();
		out.println("<html>");
		out.println("<head>");
		out.println("<title>"+title+"</title>");
		out.println("</head>");
		out.println("<body>");
		out.println("<h1>ログ確認</h1>");
		out.println("<h3>最近のログ</h3>");
		out.println("<blockquote>");
		if (log.size() == 0){
			out.println("なし");
		} else {
			for (int i=0;i<log.size();i++){
				// Each entry's toString is written followed by a line break.
				out.println(log.elementAt(i)+"<br>");
			}
		}
		out.println("</blockquote>");
		// Closing link back to the menu, as on the other pages.
		out.println(webif.getHgotoMenu());
		out.println("</body>");
		out.println("</html>");
	}

}
