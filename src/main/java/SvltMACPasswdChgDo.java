/*
 * With a valid session, hands the whole request to chgPasswd and redirects to SvltMACInfo when it
 * returns true or to SvltMACError when it returns false. Without a valid session, it redirects to
 * SvltMACLogin and makes no change.
 */
import java.io.IOException;

import javax.servlet.ServletException;

/**
 * 引数
 * 	oldpasswd 	現在のパスワード
 * 	newpasswd1	新しいパスワード
 * 	newpasswd2	もう一回入力したパスワード
 * パスワード変更：ＤＯ実行
 */
public class SvltMACPasswdChgDo extends SvltBase {
    // singleton
    private WebIF4MAC webif = null;
    /**
     * singleton
     */
    public SvltMACPasswdChgDo() throws ClassNotFoundException {
        super();
        webif = (WebIF4MAC)Singleton.getInstance(Class.forName("WebIF4MAC"));
        return;
    }
    /**
     * パスワード変更：ＤＯ実行
     */
    public void doGetPost() throws ServletException, IOException {
	// セッションチェック
        if (!webif.chkSession(request)) {
            redirect("SvltMACLogin");
            return;
        }
	// パスワード変更
	if (webif.chgPasswd(request)) {
        	redirect("SvltMACInfo");
    	} else {
        	redirect("SvltMACError");
	}
        return;
    }
}
