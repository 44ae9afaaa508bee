/*
 * After the session check, calls startProc once and redirects to SvltMACInfo on true or to
 * SvltMACError on false. Without a valid session, it goes to SvltMACLogin and startProc is never
 * called.
 */
import java.io.IOException;

import javax.servlet.ServletException;

/**
 * 引数なし
 * 起動
 */
public class SvltMACStart extends SvltBase {
    // singleton
    private WebIF4MAC webif = null;
    /**
     * singleton
     */
    public SvltMACStart() throws ClassNotFoundException {
        super();
        webif = (WebIF4MAC)Singleton.getInstance(Class.forName("WebIF4MAC"));
        return;
    }
    /**
     * 起動
     */
    public void doGetPost() throws ServletException, IOException {
	// セッションチェック
        if (!webif.chkSession(request)) {
            redirect("SvltMACLogin");
            return;
        }
	// 起動のフラグをたてる
	if (webif.startProc()) {
        	redirect("SvltMACInfo");
    	} else {
        	redirect("SvltMACError");
	}
        return;
    }
}
