/*
 * Serves the password form without any session check, since the other pages redirect
 * unauthenticated users here. The form posts the field passwd to SvltMACLoginDo, which sends the
 * browser back here when login fails.
 */
import java.io.IOException;

import javax.servlet.ServletException;

/** MACコントローラ ログイン画面提供servlet
 * @see WebIF4MAC
 * */

public class SvltMACLogin 
extends SvltBase {

	private WebIF4MAC webif;

	/** コンストラクタ : MACコントローラ ログイン画面提供servletのオブジェクト生成メソッド
	 */
	public SvltMACLogin()
	throws ClassNotFoundException{
		webif = 
			(WebIF4MAC)Singleton.getInstance(Class.forName("WebIF4MAC"));
	}

	/** サービスメソッド : ログイン画面提供を行います。
	 * @exception ServletException 例外発生時にスローされます。
	 * @exception IOException 例外発生時にスローされます。
	 */
	public void doGetPost()
	throws ServletException, IOException{
		String title = webif.getApName()+" Login";
		String macName = webif.getMACName();
		// The shared error message, if set, is shown in red above the form; the same message also
		// feeds the error page.
		String msg = webif.getErrorMsg();
		String svltlogindo = "SvltMACLoginDo";
		response.setContentType("text/html; charset=ISO2022JP");
		java.io.PrintWriter out = response.getWriter();
		out.println("<html>");
		out.println("<head>");
		out.println("<title>"+title+"</title>");
		out.println("</head>");
		out.println("<body>");
		out.println("<h1>"+macName+"　コントローラ　ログイン</h1><p>");
		if (msg != null){
			out.println("<font color=\"#FF0000\">");
			out.println(msg);
			out.println("</font>");
		}
		out.println("<p>");
		out.println("<br>");
		// Posting sends the password in the request body rather than the URL query string.
		out.print("<form action=\"" +svltlogindo+"\" method=POST"+
		" enctype=\"ISO2022JP\">");
		out.println("<blockquote>");
		out.println("パスワード：");
		// The value starts empty each time the page is drawn.
		out.println("<input type=password size=10 name=passwd value=\"\">");
		out.println("<input type=submit value=\"ログイン\">");
		out.println("</blockquote>");
		out.println("</form>");
		out.println("</body>");
		out.println("</html>");
	}

}
