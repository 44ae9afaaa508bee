/*
 * Maps unique ids to message numbers from UIDL reply lines: "1 abc" stores "abc" to "1", and a
 * line without exactly two tokens throws after the table was cleared.
 */
package jp.pelnerex.mail;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class UIDLtable extends Hashtable {

  //UIDLの応答行から UIDL -> メッセージ番号 の表を作る
  public void fromLines(String[] lines)  throws MailException {
    this.clear();
    for (int lcnt=0; lcnt<lines.length; lcnt++) {
      StringTokenizer st = new StringTokenizer(lines[lcnt]);
      if (st.countTokens() != 2) {
        throw new MailException("UIDL lines invalid");
      }
      String msgNumber = st.nextToken();
      String msgUIDL   = st.nextToken();  // UIDL
      put(msgUIDL, msgNumber);
    }
  }

}
