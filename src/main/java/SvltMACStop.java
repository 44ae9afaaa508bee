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
    public SvltMACStop() {
        super();
        try {
            webif = (WebIF4MAC)Singleton.getInstance(Class.forName("WebIF4MAC"));
        } catch (Throwable e) {
            throw rethrow(e);
        }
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

    // 検査例外を宣言なしでそのまま投げ直す
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
