/*
 * Base for servlets that serve GET and POST alike: doPost hands over to doGet, which stores the
 * request and response in the shared fields and then calls the subclass's doGetPost. Because doGet
 * is synchronized, those fields hold a single request for the whole of doGetPost.
 */
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** MACコントローラ servlet の基底クラス
 * GET と POST を doGetPost() にまとめます。
 * request と response はこのservletのフィールドなので、一度に一つずつ処理します。
 * */

public abstract class SvltBase 
extends HttpServlet {

	protected HttpServletRequest request;
	protected HttpServletResponse response;

	/** サービスメソッド : 各servletが実装します。 */
	public abstract void doGetPost()
	throws ServletException, IOException;

	public synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException{
		this.request = request;
		this.response = response;
		doGetPost();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException{
		doGet(request, response);
	}

	/** servlet名（相対パス）へリダイレクトします。 */
	protected void redirect(String url)
	throws IOException{
		// Uses the response that doGet stored, so it only works when called from within doGetPost.
		response.sendRedirect(url);
	}

}
