/*
 * Vector of messages that starts with room for ten and grows ten at a time.
 */
package jp.pelnerex.mail;

import java.util.Vector;

//メールの一覧
//Vectorを継承しているだけ。
public class MailList extends Vector{
	public MailList(){
		super(10,10);
	}
}
