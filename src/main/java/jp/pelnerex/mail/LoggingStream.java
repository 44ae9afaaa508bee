/*
 * Copies every byte written to the wrapped stream into a log file opened in append mode. If the
 * file cannot be opened, logfos stays null and only the wrapped stream is written. The static err
 * wraps System.err with errlog.txt, so text printed through it appears on the console and in the
 * file.
 */
package jp.pelnerex.mail;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class LoggingStream extends FilterOutputStream {

    protected String logfilename;
    protected FileOutputStream logfos;
    public LoggingStream(OutputStream out,String logfilename){
	super(out);
	this.logfilename=logfilename;
	try{
	    // Append mode keeps earlier runs' log text. An open failure is ignored here, and the null
	    // checks below then skip the file.
	    logfos = new FileOutputStream(logfilename,true);
	}catch(IOException e){}
    }

    /**
     * Only the single-byte write is overridden. FilterOutputStream sends its array writes through
     * this method, so every byte reaches both targets.
     */
    public void write(int b)throws IOException{
	super.write(b);
	if(logfos!=null)logfos.write(b);
    }

    public void flush()throws IOException{
	super.flush();
	if(logfos!=null)logfos.flush();
    }

    public void close()throws IOException{
	super.close();
	// The wrapped stream is closed first; if that throws, the log file is left open.
	if(logfos!=null)logfos.close();
    }

    /**
     * デフォルトの System.err にもテキストログを出力したい場合には、
     * System.err の代わりに、本クラスの instance を使用します。
     * 使用法の例:
     * <br>
     * System.err に出力するかわりに、二重出力する。
     * <br>
     * System.err.println("hogehoge");
     * <br>
     * LoggingStream.err.println("ぽよぽよ");
     */
    public static PrintStream err = new PrintStream (new LoggingStream (
	System.err,"errlog.txt"
	));

    /**
     * デバッグ用
     */
    public static void main(String[] arg){
	LoggingStream.err.println("hogehoge");
	LoggingStream.err.println("ぽよぽよ");
	LoggingStream.err.print(123);
	LoggingStream.err.println("desu.");
    }
}
