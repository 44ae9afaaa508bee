/*
 * Keeps a Properties table in a plain text file of key=value lines. loadFile clears the table and
 * reads the file named by filename, and saveFile writes every entry back; both return false and
 * log instead of throwing. putV and getPropertyV store a Vector as numbered entries "key.0",
 * "key.1" and so on, using PropertiesProperties over this same table.
 */
package jp.pelnerex.mail;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class PropertiesFile extends Properties {
  static DebugController dbg = new DebugController("PropertiesFile");

  protected String filename;

  public PropertiesFile() {
    this("");
  }

  public PropertiesFile(String filename) {
    setFilename(filename);
  }

  public String getFilename() {
    return filename;
  }
  public void setFilename(String filename) {
    this.filename = filename;
  }

  /**
   * エラーは例外を投げず、falseを返してログに報告
   */
  public synchronized boolean saveFile() {

    boolean ret = false;
    String pfilename = getFilename();
    try ( PrintWriter pw = new PrintWriter (
                        new FileWriter (pfilename) ) ) {
      Enumeration keys = keys();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        String val = (String)get(key);
        pw.println(key+"="+val);
      }
      pw.close();

      // PrintWriter hides write failures, so this error flag is the only sign that the file was
      // not fully written.
      if (pw.checkError()) {
        throw new Exception("write error at PrintWriter");
      }
    } catch (Exception e) {
      dbg.errmsg("at saving",e);
      return ret;
    }
    ret = true;
    return ret;
  }

  public synchronized boolean loadFile() {
    String l;
    int epos;
    String key;
    String val;

    boolean ret = false;
    String pfilename = getFilename();
    // The table is emptied before reading, so a failed load leaves only the entries read before
    // the error.
    this.clear(); 
    try ( BufferedReader br =
        new BufferedReader( new FileReader( pfilename ) ) ) {
      while ((l = br.readLine()) != null) {
        l = l.trim();
        if (l.length() == 0 || l.charAt(0)=='#')
          continue;
        epos = l.indexOf("=");
        // Rejects lines with no '=' and lines starting with '=', which would give an empty key.
        if (epos<=0)
          throw new Exception("format error");

        // Splits at the first '=' after trimming only the line ends: "a = b=c" gives key "a " and
        // value " b=c", and "a=" gives an empty value.
        key = l.substring(0,epos);
        if (epos == l.length()-1) {
          val = "";
        } else {
          val = l.substring(epos+1);
        }
        put(key,val);
      }
      br.close();
    } catch (Exception e) {
      dbg.errmsg("at loading",e);
      return ret;
    }
    ret = true;
    return ret;
  }

  /**
   * PropertiesPropertiesにputPropertiesさせる
   * 援助
   */
  public synchronized void putV(String key, Vector vals) {
    Properties prop ;
    // A null or empty Vector stores nothing, so the call only removes the existing key.* entries.
    if (vals==null || vals.size()==0) {
      prop = null;
    } else {
      prop = new Properties();
      for (int i=0; i<vals.size(); i++) {
        String k = String.valueOf(i);
        prop.put( k, vals.elementAt(i) );
      }
    }
    PropertiesProperties pp = new PropertiesProperties(this);
    pp.putProperties(key, prop);
  }

  /**
   * PropertiesPropertiesにtakeOutPropertiesさせる
   * 援助
   */
  public synchronized Vector getPropertyV(String key) {
    PropertiesProperties pp = new PropertiesProperties(this);
    // Takes the key.* entries out of this table, so reading a list also removes it; callers that
    // want it kept must putV it back, as main does.
    Properties prop = pp.takeOutProperties(key);
    if (prop==null) {
      return null;
    }
    Vector vals = new Vector();
    int propsize =  prop.size();
    // Numbered entries come first in index order. With sub-keys "0" and "2" the size is 2, so only
    // "0" is found here, and "2" is appended by the loop below in hash order.
    for (int i=0; i<propsize; i++) {
      String k = String.valueOf(i);
      String val = prop.getProperty(k);
      if (val != null) {
        vals.addElement(val);
        prop.remove(k);
      }
    }
    Enumeration enumeration = prop.elements();
    while (enumeration.hasMoreElements()) {
      String val = (String)enumeration.nextElement();
      vals.addElement(val);
    }
    return vals;
  }



//**** テストコード main ****//
  public static void main(String[] args) {
    PropertiesFile pf = new PropertiesFile("conf/MAController/webif/MA_forward/jp.pelnerex.mail.MailAgent_Forward.properties");
    if (! pf.loadFile()) {
      System.out.println("load error");
    }

    Vector v=null;
    v= pf.getPropertyV("needForwardFrom");
    System.out.println("getPropertyV:"+v);
    v.addElement("addedy by PropertiesFile");
    pf.putV("needForwardFrom", v);

    if (! pf.saveFile()) {
      System.out.println("save error");
    }
  }
//**** end テストコード main ****//

} //end of Classs PropertiesFile
