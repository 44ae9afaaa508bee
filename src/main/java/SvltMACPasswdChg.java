/*
 * Writes the password change form for a logged-in session and redirects anyone without a valid
 * session to SvltMACLogin. The form posts oldpasswd, newpasswd1 and newpasswd2 to
 * SvltMACPasswdChgDo.
 */
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;

/**
 * 引数なし
 * パスワード変更
 */
public class SvltMACPasswdChg extends SvltBase {
    // singleton
    private WebIF4MAC webif = null;
    /**
     * singleton
     */
    public SvltMACPasswdChg() throws ClassNotFoundException {
        super();
        // This is the same WebIF4MAC lookup as the settings page; if the class cannot be found,
        // the constructor throws ClassNotFoundException.
        webif = (WebIF4MAC)Singleton.getInstance(Class.forName("WebIF4MAC"));
        return;
    }
    /**
     * 引数なし
     * パスワード変更：ログイン後
     */
    public void doGetPost() throws ServletException, IOException {
	// セッションチェック
        if (!webif.chkSession(request)) {
            redirect("SvltMACLogin");
            return;
        }
        String title = webif.getApName() + " PW Change";
        String svltpasswdchgdo = "SvltMACPasswdChgDo";
        // The charset is declared before getWriter, so the writer uses it.
        response.setContentType("text/html; charset=ISO2022JP");
        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println("<head>");
        out.println("<title>" + title + "</title>");
        out.println("</head>");
        out.println("<body>");
        out.println("<h1>パスワード設定・変更</h1><p>");
        out.println("<br>");
        out.print("<form action=\"" + svltpasswdchgdo + "\" method=POST enctype=\"ISO2022JP\">");
        out.println("<blockquote>");
        out.println("現在のパスワード：<br>");
        // All three fields start empty, and no stored value is written into the page.
        out.println("<input type=password size=10 name=oldpasswd value=\"\"> <br><br>");
        out.println("新しいパスワード：<br>");
        out.println("<input type=password size=10 name=newpasswd1 value=\"\"> <br><br>");
        out.println("新しいパスワード：<br>");
        // The repeated field exists for confirmation only; nothing on this page compares it with
        // newpasswd1.
        out.println("<input type=password size=10 name=newpasswd2 value=\"\"> <br>");
        out.println("（入力確認のため再入力して下さい）<br><br>");
        out.println("<input type=submit value=\"パスワード変更\"> <br>");
        out.println("※パスワードを空にすると、ログインチェックは行われません。");
        out.println("</blockquote>");
        out.println("</form>");
        out.println(webif.getHgotoMenu());
        out.println("</body>");
        out.println("</html>");
        return;
    }
}
