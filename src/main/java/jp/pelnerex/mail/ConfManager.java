/*
 * Keeps a registry from arbitrary objects to nested directories under conf, and saves or loads
 * each object's key=value settings in a file there. An object must be passed to regist before any
 * other call, and its parent must be registered before it, because each entry's directory is its
 * parent's directory plus its own name. getDirectory and saveProperties create that directory on
 * demand, while loadProperties needs the file to exist already. Failures return null or false
 * instead of throwing, and most of them are logged through dbg.
 */
package jp.pelnerex.mail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 *  クライアントのプロパティ（設定情報）を
 *  保存、復帰するためのクラス
 */

public class ConfManager {

	static class ManagementInfo {

		ManagementInfo parentMInfo;
		Object managedObj;
		String name;
		String storeDirectory;
		String propertiesFilename;

		ManagementInfo init(Object managedObj, ManagementInfo parentMInfo, String name) {
			this.managedObj = managedObj;
			this.parentMInfo = parentMInfo;
			this.name = name;
			// Example: name "debugCM" under root gives conf/debugCM/, and a String child named
			// "c1" under it stores to conf/debugCM/c1/java.lang.String.properties.
			storeDirectory = parentMInfo.storeDirectory + name + File.separator;
			propertiesFilename =
				storeDirectory + managedObj.getClass().getName() + ".properties";
			return this;
		}
	}

	/**
	 * Hashtable keys use the managed object's equals and hashCode, so two equal objects count as
	 * one registration.
	 */
	static Hashtable objinfoTable = new Hashtable();
	/**
	 * Only storeDirectory is set on the root, which serves purely as the parent of top-level
	 * entries.
	 */
	static ManagementInfo rootMInfo = new ManagementInfo();
	static {
		rootMInfo.storeDirectory = "conf" + File.separator;
	}

	static DebugController dbg = new DebugController("ConfManager");

	/**
	 * Returns false on a duplicate key or an unregistered parent; a null parent places the entry
	 * directly under conf.
	 */
	static boolean regist(Object managedObj, Object parentObj, String name) {

		boolean ret = false;

		if ( objinfoTable.get(managedObj) != null ) {
			dbg.errmsg("managedObj already registered");
			return ret;
		}
		
		ManagementInfo pinfo;
		if ( parentObj == null ) {
			pinfo = rootMInfo;
		} else {
			pinfo = (ManagementInfo)(objinfoTable.get(parentObj));
			if ( pinfo == null ) {
				dbg.errmsg("parentObj not found");
				return ret;
			}
		}
			
		ManagementInfo info = new ManagementInfo().init(managedObj, pinfo, name);

		objinfoTable.put(managedObj, info);

		ret = true;
		return ret;
	}

	/**
	 * Children stay registered, and their paths were fixed when they were registered.
	 */
	static void remove(Object managedObj) {
		objinfoTable.remove(managedObj);
	}

	static String getName(Object managedObj) {

		String ret = null;

		ManagementInfo info = (ManagementInfo)(objinfoTable.get(managedObj));
		if ( info == null ) return ret;

		ret = info.name;

		return ret;
	}

	static String getDirectory(Object managedObj) {

		String ret = null;

		ManagementInfo info = (ManagementInfo)(objinfoTable.get(managedObj));
		if ( info == null ) return ret;

		try {
			File dir = new File(info.storeDirectory);
			// mkdirs also creates missing ancestors; exists is tested first because mkdirs returns
			// false when the directory is already there.
			if ( !dir.exists() && !dir.mkdirs() ) {
				dbg.errmsg("at storeDirectory creating");
				return ret;
			}
		} catch (SecurityException e) {
			dbg.errmsg("at storeDirectory access", e);
			return ret;
		}

		ret = info.storeDirectory;
		return ret;
	}

	static boolean saveProperties(Object managedObj, Properties prop) {
		
		boolean ret = false;

		ManagementInfo info = (ManagementInfo)(objinfoTable.get(managedObj));
		if ( info == null ) return ret;

		try {
			File dir = new File(info.storeDirectory);
			if ( !dir.exists() && !dir.mkdirs() ) {
				dbg.errmsg("at storeDirectory creating");
				return ret;
			}
		} catch (SecurityException e) {
			dbg.errmsg("at storeDirectory access", e);
			return ret;
		}
		
		String pfilename = info.propertiesFilename;

		// Lines are written as raw key=value with no Properties.store escaping, the form
		// loadProperties parses.
		try ( PrintWriter pw =
				new PrintWriter(new FileWriter(pfilename)) ) {
			Enumeration keys = prop.keys();
			while ( keys.hasMoreElements() ) {
				String key = (String)keys.nextElement();
				// A non-String key or value makes a cast throw, and the catch below turns that
				// into a false return.
				String val = (String)prop.get(key);
				pw.println(key + "=" + val);
			}
			pw.close();
			// PrintWriter swallows IO errors, so checkError after close is the only way a failed
			// write shows up.
			if ( pw.checkError() ) throw new MailException("write error at PrintWriter");
		} catch (Exception e) {
			dbg.errmsg("at properties saving", e);
			return ret;
		}
		
		ret = true;
		return ret;
	}
	
	static Properties loadProperties(Object managedObj) {

		Properties ret = null;

		ManagementInfo info = (ManagementInfo)(objinfoTable.get(managedObj));
		if ( info == null ) return ret;
	
		String pfilename = info.propertiesFilename;
		Properties prop = new Properties();

		try ( BufferedReader br =
				new BufferedReader(new FileReader(pfilename)) ) {
			String l;
			while ( (l = br.readLine()) != null ) {
				// Only the whole line is trimmed, so "k = v" gives the key "k " and the value "
				// v".
				l = l.trim();
				if ( l.length() == 0 ) continue;	// 空行
				if ( l.charAt(0) == '#' ) continue;	// コメント

				int epos = l.indexOf("=");
				// A line with no '=' or starting with '=' fails the whole load; only the first '='
				// splits, so "a=b=c" gives key "a" and value "b=c".
				if ( epos <= 0 ) throw new MailException("format error");

				String key = l.substring(0, epos);
				String val;
				if ( epos == l.length() - 1 ) {
					val = "";
				} else {
					val = l.substring(epos + 1);
				}
				prop.put(key, val);
			}
			br.close();
		} catch (Exception e) {
			dbg.errmsg("at properties loading", e);
			return ret;
		}
		
		ret = prop;
		return ret;

	}

	/**
	 * Registers three objects, prints a child directory and a name, then reads stdin commands: s
	 * saves, l loads and prints, q or end of input quits.
	 */
	public static void main(String[] arg) {
	
		String p1 = "parent1";
		String c1 = "child 1";
		String c2 = "child 2";
		Properties prop1 = new Properties();
		Properties prop2 = new Properties();
		Properties prop3 = new Properties();

		dbg.infmsg("regist start");
		regist(p1, null, "debugCM");
		regist(c1, p1, "c1");
		regist(c2, p1, "c2");
		dbg.infmsg("regist end");
		
		// get directory & name
		dbg.infmsg("getDirectory start");
		String dir = getDirectory(c2);
		dbg.infmsg("c2 directory = " + dir);

		dbg.infmsg("getName start");
		String name = getName(p1);
		dbg.infmsg("p1 name = " + name);

		// save/load properties
		BufferedReader in;
		try {
			in = new BufferedReader(new InputStreamReader(System.in));
		} catch (Exception e) {
			System.out.println(e.toString());
			return;
		}
		while ( true ) {
			String cmd;
			try {
				cmd = in.readLine();
			} catch (Exception e) {
				System.out.println(e.toString());
				return;
			}
			if ( cmd == null || cmd.equals("q") ) break;
			if ( cmd.equals("s") ) {
				
				dbg.infmsg("save start");
				saveProperties(p1, prop1);
				saveProperties(c1, prop2);
				saveProperties(c2, prop3);
				dbg.infmsg("save end");

				continue;
			}
			if ( cmd.equals("l") ) {
				
				dbg.infmsg("load start");
				// Loading before any save finds no file, so each result is null and an error is
				// logged.
				prop1 = loadProperties(p1);
				prop2 = loadProperties(c1);
				prop3 = loadProperties(c2);
				dbg.infmsg("load end");
				
				System.out.println("prop1 = " + prop1);
				System.out.println("prop2 = " + prop2);
				System.out.println("prop3 = " + prop3);
			}
		}
	}
}
