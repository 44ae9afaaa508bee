/*
 * Renders the settings page for mail receiving, sending, forwarding and remote mailbox options. It
 * checks the session, loads the settings through WebIF4MAC, reads each setting as a String or a
 * Vector of Strings, and writes an HTML form that posts to SvltMACPFUpdate. The fieldOut overloads
 * turn values into text inputs, and radioOut turns them into yes/no radio pairs. While the process
 * reports it is running, the same form is shown without a submit button, so the page is view only.
 */
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;

/**
 * 起動中にはViewだけで何もできない。
 * 止めてから変更してくれ！
 */
public class SvltMACPFView extends SvltBase {
    // singleton
    private WebIF4MAC webif = null;
    /**
     * singleton
     */
    public SvltMACPFView() throws ClassNotFoundException {
        super();
        // Class.forName throws ClassNotFoundException if WebIF4MAC cannot be found, and the
        // constructor passes it on. The object from Singleton.getInstance is kept in the field for
        // every request this servlet object handles.
        webif = (WebIF4MAC)Singleton.getInstance(Class.forName("WebIF4MAC"));
        return;
    }
    /**
     * The steps run in order: session check, load, value reads, then output. Each failure
     * redirects and returns before anything is written, so a partial page is never sent.
     */
    public void doGetPost() throws ServletException, IOException {
	// セッションチェック
        if (!webif.chkSession(request)) {
            redirect("SvltMACLogin");
            return;
        }
	// 設定のロード
	if (!webif.load()) {
            redirect("SvltMACError");
            return;
	}
	// お化粧
        String title = webif.getApName() + " Conf View";
	// The running state is read once, so the warning at the top and the missing submit button at
	// the bottom always agree within one page.
	boolean isrunning = webif.getIsRunning();
        String svltpfupdate = "SvltMACPFUpdate";
        // Clearing the message first means the check below reacts only to messages set during
        // these reads, not to one left from an earlier call.
        webif.setErrorMsg(null);
        String intervalsec = webif.getValue("intervalsec");		// 数字
        String pophost = webif.getValue("pophost");			// 文字
        String popuser = webif.getValue("popuser");			// 文字
        String poppass = webif.getValue("poppass");			// 文字
        String deletemsgflg = webif.getValue("deletemsgflg");		// はい：いいえ
        String useapop = webif.getValue("useapop");			// はい：いいえ
        String smtphost = webif.getValue("smtphost");			// 文字
        String smtpuser = webif.getValue("smtpuser");			// 文字
        String useimodefilter = webif.getValue("useimodefilter");	// はい：いいえ
        String usepdxfilter = webif.getValue("usepdxfilter");		// はい：いいえ
        // Multi-valued settings come back as Vectors whose elements are rendered one input each by
        // the Vector overload of fieldOut.
        java.util.Vector customfilter = webif.getValueV("customfilter");// 文字・文字・文字
        String destinationaddr = webif.getValue("destinationaddr");	// 文字
        String replacefromaddr = webif.getValue("replacefromaddr");	// 文字
        String deleteattachmentflg = webif.getValue("deleteattachmentflg");// はい：いいえ
        String startstoppassword = webif.getValue("startstoppassword");	// 文字
        java.util.Vector needforwardfrom = webif.getValueV("needforwardfrom");	// 文字；３っこ
        java.util.Vector needforwardto = webif.getValueV("needforwardto");	// "
        java.util.Vector needforwardcc = webif.getValueV("needforwardcc");	// "
        java.util.Vector needforwardsubject = webif.getValueV("needforwardsubject");	// "
        java.util.Vector needforwardbody = webif.getValueV("needforwardbody");	// "
        java.util.Vector noforwardfrom = webif.getValueV("noforwardfrom");	// 文字；３っこ
        java.util.Vector noforwardto = webif.getValueV("noforwardto");		// "
        java.util.Vector noforwardcc = webif.getValueV("noforwardcc");		// "
        java.util.Vector noforwardsubject = webif.getValueV("noforwardsubject");	// "
        java.util.Vector noforwardbody = webif.getValueV("noforwardbody");	// "
        String notifyaddr = webif.getValue("notifyaddr");			// 文字
        java.util.Vector cmdfromaddr = webif.getValueV("cmdfromaddr");		// 文字；３

        // An error recorded during any of the reads above sends the user to the error page before
        // the response is started.
        if ((webif.getErrorMsg()) != null) {
            redirect("SvltMACError");
            return;
        }

        // The content type is set before getWriter, so the writer encodes with this declared
        // charset.
        response.setContentType("text/html; charset=ISO2022JP");
        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println("<head>");
        out.println("<title>" + title + "</title>");
        out.println("</head>");
        out.println("<body>");
	if (isrunning) {
		out.println("<h1>設定確認</h1>");
		out.println("<blockquote>");
		out.println("<font color=\"#FF0000\">");
		out.println("起動中なので、確認のみ行えます。<br>");
		out.println("変更するときは、一旦、停止させて下さい。");
		out.println("</font>");
		out.println("</blockquote><p>");
	} else {
		out.println("<h1>設定確認・変更</h1><p>");
	}
        out.println("<br>");
        // Each input name below is the same key passed to getValue or getValueV above.
        out.print("<form action=\"" + svltpfupdate + "\" method=POST enctype=\"ISO2022JP\">");
        out.println("<h3>メール受信の設定</h3>");
        out.println("<blockquote>");
	out.println("何秒ごとにメールを受信する？<br>");
        fieldOut(out, "intervalsec", intervalsec);
        out.println("<br>");
	out.println("POPサーバ名<br>");
        fieldOut(out, "pophost", pophost);
        out.println("<br>");
	out.println("POPユーザID<br>");
        fieldOut(out, "popuser", popuser);
        out.println("<br>");
	out.println("POPパスワード<br>");
        fieldOut(out, "poppass", poppass);
        out.println("<br>");
	out.println("サーバからメールを削除する？<br>");
        radioOut(out, "deletemsgflg", deletemsgflg);
        out.println("<br>");
	out.println("APOPを使用する？<br>");
        radioOut(out, "useapop", useapop);
        out.println("<br>");
        out.println("</blockquote>");
        out.println("<h3>メール送信の設定</h3>");
        out.println("<blockquote>");
	out.println("SMTPサーバ名<br>");
        fieldOut(out, "smtphost", smtphost);
        out.println("<br>");
	out.println("SMTPのユーザアドレス<br>");
        fieldOut(out, "smtpuser", smtpuser);
        out.println("<br>");
	out.println("iモードフィルターを使う？<br>");
        radioOut(out, "useimodefilter", useimodefilter);
        out.println("<br>");
	out.println("PDXフィルターを使う？<br>");
        radioOut(out, "usepdxfilter", usepdxfilter);
        out.println("<br>");
	out.println("カスタムフィルターの設定<br>");
	out.println("<blockquote>");
	out.println("指定したアドレスへのメールを指定した文字数で分割します<br>");
	out.println("コンマで区切って、「アドレス,分割文字数,最大分割数」と入力してください<br>");
	out.println("分割文字数は半角での文字数です<br>");
	out.println("</blockquote>");
        // Custom filter entries are typed as address, split length and maximum parts separated by
        // commas; this page writes each stored entry back as given and does not parse it.
        fieldOut(out, "customfilter", customfilter);
        out.println("<br>");
        out.println("</blockquote>");
        out.println("<h3>メール転送の設定</h3>");
        out.println("<blockquote>");
	out.println("転送先アドレス<br>");
        fieldOut(out, "destinationaddr", destinationaddr);
        out.println("<br>");
	out.println("Fromを置き換えるなら、そのアドレス<br>");
        fieldOut(out, "replacefromaddr", replacefromaddr);
        out.println("<br>");
	out.println("添付ファイルを削除する？<br>");
        radioOut(out, "deleteattachmentflg", deleteattachmentflg);
        out.println("<br>");
        out.println("この題名のメールが来たら、転送を停止／再開<br>");
        out.println("（半角英数で。パスワードみたいなものだから、秘密にね。）<br>");
        fieldOut(out, "startstoppassword", startstoppassword);
        out.println("<br>");
        out.println("</blockquote>");
        out.println("<h3>転送条件の設定</h3>");
        out.println("<blockquote>");
        out.println("From<br>");
        fieldOut(out, "needforwardfrom", needforwardfrom);
        out.println("<br>");
        out.println("To<br>");
        fieldOut(out, "needforwardto", needforwardto);
        out.println("<br>");
        out.println("CC<br>");
        fieldOut(out, "needforwardcc", needforwardcc);
        out.println("<br>");
        out.println("Subject<br>");
        fieldOut(out, "needforwardsubject", needforwardsubject);
        out.println("<br>");
        out.println("本文<br>");
        fieldOut(out, "needforwardbody", needforwardbody);
        out.println("<br>");
        out.println("</blockquote>");
        out.println("<h3>転送除外条件の設定</h3>");
        out.println("<blockquote>");
        out.println("From<br>");
        fieldOut(out, "noforwardfrom", noforwardfrom);
        out.println("<br>");
        out.println("To<br>");
        fieldOut(out, "noforwardto", noforwardto);
        out.println("<br>");
        out.println("CC<br>");
        fieldOut(out, "noforwardcc", noforwardcc);
        out.println("<br>");
        out.println("Subject<br>");
        fieldOut(out, "noforwardsubject", noforwardsubject);
        out.println("<br>");
        out.println("本文<br>");
        fieldOut(out, "noforwardbody", noforwardbody);
        out.println("<br>");
        out.println("</blockquote>");
        out.println("<h3>リモートメールボックスの設定</h3>");
        out.println("<blockquote>");
	out.println("到着通知するときは、その送信先アドレス<br>");
        fieldOut(out, "notifyaddr", notifyaddr);
        out.println("<br>");
	out.println("コマンドメールを許可するアドレス<br>");
        fieldOut(out, "cmdfromaddr", cmdfromaddr);
        out.println("<br>");
        out.println("</blockquote>");
        // Without this button the form cannot be submitted by clicking, which keeps a running
        // configuration unchanged from this page.
        if (!isrunning) {
                out.println("<input type=submit value=\"更新\">");
        }
        out.println("</form>");
        out.println(webif.getHgotoMenu());
        out.println("</body>");
        out.println("</html>");
        return;
    }

    /**
     * 入力フォーム
     */
    protected void fieldOut(PrintWriter out, String name, String val) throws IOException {
        out.println("<input type=text size=50 name=" + name + " value=\"" + val + "\">");
        out.println("<br>");
        return;
    }

    /**
     * Writes one text input per element, all with the same name, then three blank ones for new
     * entries. For example, two stored addresses give five inputs, and an empty Vector gives
     * three. A non-String element fails the cast with ClassCastException.
     */
    protected void fieldOut(PrintWriter out, String name, java.util.Vector valV) throws IOException {
        for (int i = 0;i < valV.size();i++) {
            String val = (String)valV.elementAt(i);
            out.println("<input type=text size=50 name=" + name + " value=\"" + val + "\">");
            out.println("<br>");
        }
	// 余って居る空きスペース
	int max = 3;
        for (int i = 0;i < max;i++) {
            out.println("<input type=text size=50 name=" + name + ">");
            out.println("<br>");
        }
        return;
    }

    /**
     * ラジオボタン
     */
    protected void radioOut(PrintWriter out, String name, String val) throws IOException {
        // Only the text true, in any letter case, preselects はい; any other value, such as false or
        // an empty string, preselects いいえ, so exactly one button is checked.
        if (val.equalsIgnoreCase("true")) {
                out.println("<input type=radio name=" + name + " value=\"true\" checked>はい");
                out.println("<input type=radio name=" + name + " value=\"false\">いいえ");
        }else{
                out.println("<input type=radio name=" + name + " value=\"true\">はい");
                out.println("<input type=radio name=" + name + " value=\"false\" checked>いいえ");
        }
        out.println("<br>");
        return;
    }
}
