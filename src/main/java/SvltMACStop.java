/*
 * After the session check, calls stopProc once and redirects to SvltMACInfo on true or to
 * SvltMACError on false. Without a valid session, it goes to SvltMACLogin and stopProc is never
 * called.
 */
import java.io.IOException;

import javax.servlet.ServletException;

/**
 * 引数なし
 * 停止
 */
public class SvltMACStop extends SvltBase {
    // singleton
    private WebIF4MAC webif = null;
    /**
     * singleton
     */
    public SvltMACStop() throws ClassNotFoundException {
        super();
        webif = (WebIF4MAC)Singleton.getInstance(Class.forName("WebIF4MAC"));
        return;
    }
    /**
     * 停止
     */
    public void doGetPost() throws ServletException, IOException {
	// セッションチェック
        if (!webif.chkSession(request)) {
            redirect("SvltMACLogin");
            return;
        }
	// 停止のフラグをたてる
	if (webif.stopProc()) {
        	redirect("SvltMACInfo");
    	} else {
        	redirect("SvltMACError");
	}
        return;
    }
}
