/*
 * Supplies the application name and version, joined by getInfo into one label.
 */
package jp.pelnerex.mail;

/**
 *  PopManのバージョン、名称を示す
 */

public class AppInfo {

	public static String NAME = "PopMan";
	public static String VERSION = "1.01";
	
	public static String getInfo() {
		return NAME + "  Ver " + VERSION;	
	}
}
