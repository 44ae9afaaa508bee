/*
 * Builds the control menu for a logged-in user: the controller name, whether it is running, links
 * to the view, start, stop, log and password-change servlets, and a small info line. All values
 * come from the shared WebIF4MAC, and a failed session check redirects to SvltMACLogin first.
 */
import java.io.IOException;

import javax.servlet.ServletException;

/** MACコントローラ メニュー提供servlet
 * @see WebIF4MAC
 * */

public class SvltMACMenu 
extends SvltBase {

	private WebIF4MAC webif;

	/** コンストラクタ : MACコントローラ メニュー提供servletのオブジェクト生成メソッド
	 */
	public SvltMACMenu()
	throws ClassNotFoundException{
		webif = 
			(WebIF4MAC)Singleton.getInstance(Class.forName("WebIF4MAC"));
	}

	/** サービスメソッド : コントロールメニューを提供します。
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

		// CLIENT へＨＴＭＬ情報を出力します。
		String title = webif.getApName()+" Menu";
		String macName = webif.getMACName();
		String macInfo = webif.getMACInfo();
		// The running state is read once, so the page shows a snapshot taken at request time.
		boolean isRunning = webif.getIsRunning();
		// Link targets are relative servlet names, resolved against this page's URL.
		String svltView = "SvltMACPFView";
		String svltStart = "SvltMACStart";
		String svltStop = "SvltMACStop";
		String svltLog = "SvltMACLog";
		String svltPasswdChg = "SvltMACPasswdChg";
		response.setContentType("text/html; charset=ISO2022JP");
		java.io.PrintWriter out = response.getWriter();
		out.println("<html>");
		out.println("<head>");
		out.println("<title>"+title+"</title>");
		out.println("</head>");
		out.println("<body>");
		out.println("<h1>"+macName+" コントロールメニュー</h1>");
		out.print("現在：");
		if (isRunning){
			out.println("起動中");
		} else {
			out.println("停止中");
		}
		out.println("<blockquote>");
		out.println("<a href=\""+svltView+"\">設定確認・変更</a><br>");
		// Both the start and stop links are always shown; only the status line reflects the
		// current state.
		out.println("<a href=\""+svltStart+"\">起動</a><br>");
		out.println("<a href=\""+svltStop+"\">停止</a><br>");
		out.println("<a href=\""+svltLog+"\">ログ確認</a><br>");
		out.println("<br>");
		out.println("<a href=\""+svltPasswdChg+"\">パスワード設定・変更</a><br>");
		out.println("</blockquote>");
		out.println("<font size=-1>" +macInfo+ "</font>");
		out.println("</body>");
		out.println("</html>");
	}

}
