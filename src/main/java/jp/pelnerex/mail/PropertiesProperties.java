/*
 * Stores one Properties inside another by prefixing each sub-key with the group key and a dot, in
 * the srcProp table given to the constructor, so its owner sees every change. takeOutProperties
 * moves a group out, and putProperties replaces one and returns the old group.
 */
package jp.pelnerex.mail;

import java.util.Enumeration;
import java.util.Properties;

public class PropertiesProperties {
  protected Properties srcProp;
  protected static String prefixTrailer;

  public PropertiesProperties() {
    srcProp = new Properties();
  }

  public PropertiesProperties(Properties srcProp) {
    this.srcProp = srcProp;
  }

  static {
    prefixTrailer = ".";
  }
  protected static String getPrefix(String key) {
    return key+prefixTrailer;
  }

  public Properties takeOutProperties(String key) {
    Properties ret = new Properties();
    // The dot in the prefix keeps key "SUB" from matching "SUBKEY.x"; "SUBKEY.a.b" yields sub-key
    // "a.b".
    String prefix = getPrefix(key);
    
    Enumeration propKeys = srcProp.keys();
    while (propKeys.hasMoreElements()) {
      String  propKey = (String) propKeys.nextElement();
      if (! propKey.startsWith(prefix)) {
        continue;
      }
      String  subKey = propKey.substring(prefix.length());

      // Matching entries are removed from the source, so the group is moved, not copied.
      String  val = (String)srcProp.remove(propKey);

      ret.put(subKey, val);
    }

    // An empty group is reported as null, not as an empty Properties.
    if (ret.size()==0) {
      return null;
    } else {
      return ret;
    }
  }
  
  public Properties putProperties(String key, Properties prop) {
    // Old entries are removed first so that sub-keys absent from the new group do not linger; a
    // null prop just deletes the group.
    Properties ret = takeOutProperties(key);
    if (prop==null) {
      return ret;
    }
    String prefix = getPrefix(key);

    Enumeration propKeys = prop.keys();
    while (propKeys.hasMoreElements()) {
      String  propKey = (String) propKeys.nextElement();
      String  val = prop.getProperty(propKey);
      String newKey = prefix+propKey;

      srcProp.put(newKey, val);
    }

    return ret;
  }
  
  /**
   * テストコード mainルーチン
   */
  public static void main(String[] args) {
    Properties src = new Properties();
    PropertiesProperties pp = new PropertiesProperties(src);
    src.put("key1","val1");
    src.put("key2","val2");
    src.put("key3","val3");
    Properties sub = new Properties();
    sub.put("sub1","val10");
    sub.put("sub2","val20");
    pp.putProperties("SUBKEY", sub);
    System.out.println("first src + sub");
    System.out.println(src.toString());

    sub.remove("sub2");
    sub.put("sub200","val200");
    Properties oldsub = pp.putProperties("SUBKEY", sub);
    System.out.println("new src + sub");
    System.out.println(src.toString());
    System.out.println("old sub");
    System.out.println(oldsub.toString());
  }
}
