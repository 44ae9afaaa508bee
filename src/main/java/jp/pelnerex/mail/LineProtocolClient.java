/*
 * Connects a socket to a line-oriented text server and exchanges CRLF-terminated lines with it.
 * connect must run first, because send and the receive methods use the streams it stores.
 * send(String[]) doubles a leading dot on each line, and receiveUntil removes one again while
 * collecting lines up to an exact terminator line. Every I/O failure is rethrown as a
 * MailException, so callers handle a single exception type.
 */
package jp.pelnerex.mail;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Vector;

public class LineProtocolClient {
    protected Socket svrSocket;
    protected BufferedReader svrIn;
    protected DataOutputStream svrOut;
    protected DebugController dbg = new DebugController("LPC");

    public void connect(String host, int port) throws MailException {
	dbg.dbgmsg("connect start");
	try{
	    svrSocket = new Socket(host,port);
	    svrIn = new BufferedReader(new InputStreamReader((svrSocket.getInputStream())));
	    svrOut = new DataOutputStream(svrSocket.getOutputStream());
        }catch(Exception e){
	    throw new MailException("connect",e);
	}
    }

    public void close() throws MailException {
	dbg.dbgmsg("close start");
	try{
	    svrSocket.close();
	}catch(Exception e){
	    throw new MailException("close",e);
	}
    }

    public void send(String cmdLine) throws MailException {
	try{
	    dbg.dbgmsg("<<"+cmdLine);
	    // DataOutputStream.writeBytes keeps only the low eight bits of each char, so the line must
	    // already be one byte per char; the CRLF is appended here, so callers pass lines without a
	    // terminator.
	    svrOut.writeBytes(cmdLine + "\r\n");
	}catch(Exception e){
	    throw new MailException("send",e);
	}
    }
    
    public void send(String[] lines) throws MailException{
        for(int i=0;i<lines.length;i++){
            String l=lines[i];
	    // 先頭が'.'のときは、そのまま送ると
	    // メールの終了文字とみなされてしまうので、
	    // 本文の.は'..'に置き換えて送る。
            if(l.startsWith(".")){
                l = "."+l;
	    }
            send(l);
        }
    }

    public String receiveLine() throws MailException {
	try{
	    String ret = svrIn.readLine();
	    dbg.dbgmsg(">>"+ret);
	    // readLine returns null at end of stream. Turning that into an exception means callers
	    // never receive a null line.
	    if(ret==null){
		throw new MailException("Server Socket CLOSED");
	    }
	    return ret;
	}catch(IOException e){
	    throw new MailException("receiveLine",e);
	}
    }

    public String waitFor(String startsWith)throws MailException{
	String line = receiveLine();
	// Leading spaces are trimmed before the prefix test, so a received line " 250 ok" passes
	// waitFor("250"); any other line throws.
	if(line.trim().startsWith(startsWith)==true){
	    return line;
	}else{
	    throw new MailException("waitFor BadLine received");
	}
    }

    public String[] receiveUntil(String endLine)throws MailException{
	String line;
	Vector lines = new Vector(100,100);
	while(true){
	    line = receiveLine();
	    // The terminator is compared before any dot is removed, so a line of exactly "." ends the
	    // list, while ".." is stored as ".".
	    if(line.equals(endLine)){
		String[] ret = new String[lines.size()];
		lines.copyInto(ret);
		return ret;
	    }else{
		// 先頭の . は . を一つにしておく。
		if(line.startsWith(".")){
		    try{
			line = line.substring(1);
		    }catch(StringIndexOutOfBoundsException ignore){
			line = "";
		    }
		}
                lines.addElement(line);
	    }
	}
    }

}
