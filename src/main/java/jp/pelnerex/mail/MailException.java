/*
 * Exception that can carry an underlying exception, whose toString is appended after a line break
 * to this exception's own text.
 */
package jp.pelnerex.mail;

public class MailException extends Exception{
	public Exception baseException;

	public MailException(String msg){
		super(msg);
	}

	public MailException(String msg, Exception exp){
		this(msg);
		baseException = exp;
	}

	public String toString(){
		String ret = super.toString();
		if(baseException != null){
			ret = ret.concat("\r\n BaseException: \r\n").concat(baseException.toString());
		}
		return ret;
	}

}
