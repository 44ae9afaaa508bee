/*
 * Decodes a Base64 string into bytes, returning null for any input it rejects rather than
 * throwing. decode checks the length and trailing padding first so it can size the output array
 * exactly. It then turns each four-character group into a 24-bit value through char2int and copies
 * one to three bytes of it.
 */
package jp.pelnerex.mail;

import java.io.UnsupportedEncodingException;

/**
 * Base64のデコードを行う
 */

public class Base64Decoder {

	public static byte[] decode(String src)
	{
		if ( src == null ) return null;
		int srclen = src.length();
		if ( srclen == 0 ) return null;
		if ( srclen % 4 != 0 ) return null;

   		// Each four-character group yields three bytes, so 8 characters give 6, less one byte for
   		// each trailing '='.
   		int dist3xlen = ( srclen / 4 ) * 3;
		char c1 = src.charAt(srclen - 4);
		char c2 = src.charAt(srclen - 3);
		char c3 = src.charAt(srclen - 2);
		char c4 = src.charAt(srclen - 1);
		int distlen;
		int lastCopyCnt;

		// Padding may only occupy the last two positions, and a '=' followed by a data character
		// is rejected.
		if ( c1 == '=' || c2 == '=' ) return null;
		// Example: "QQ==" has dist3xlen 3, so distlen becomes 1 and only the first byte of the
		// last group is kept.
		if ( c3 == '=' && c4 == '=' ) {
			distlen = dist3xlen - 2;
			lastCopyCnt = 1;
		} else if ( c3 == '=' ) {
			return null;
		} else if ( c4 == '=' ) {
			distlen = dist3xlen - 1;
			lastCopyCnt = 2;
		} else {
			distlen = dist3xlen;
			lastCopyCnt = 3;
		}
		
		byte[] dist = new byte[distlen];
		int srcp = 0;
		int distp = 0;
		int copyCnt;

		while ( srcp < srclen ) {
			c1 = src.charAt(srcp++);
			c2 = src.charAt(srcp++);
			c3 = src.charAt(srcp++);
			c4 = src.charAt(srcp++);
			// srcp has already moved past this group, so srcp < srclen means a non-final group,
			// where any '=' is invalid.
			if ( srcp < srclen ) {
				if	( c1 == '=' || c2 == '=' ||
					  c3 == '=' || c4 == '=' ) return null;

				copyCnt = 3;
			} else copyCnt = lastCopyCnt;
				
			int i1 = char2int(c1);
			int i2 = char2int(c2);
			int i3 = char2int(c3);
			int i4 = char2int(c4);

			if ( i1 < 0 || i2 < 0 ||
				 i3 < 0 || i4 < 0 ) return null;

			// '=' maps to 0, so padded groups still pack into 24 bits, and copyCnt drops the bytes
			// the padding stands for.
			int bs = ( i1 << 18 ) |
					 ( i2 << 12 ) |
					 ( i3 <<  6 ) | i4 ; 

			byte b1 = (byte)((bs >>> 16) & 0x00ff);
			byte b2 = (byte)((bs >>>  8) & 0x00ff);
			byte b3 = (byte)((bs       ) & 0x00ff);

			if ( copyCnt == 3 ) {
				dist[distp++] = b1;
				dist[distp++] = b2;
				dist[distp++] = b3;		
			} else if ( copyCnt == 2 ) {
 				dist[distp++] = b1;
				dist[distp++] = b2;
			} else {
				dist[distp++] = b1;
			}

		}
		return dist;
	}

	/**
	 * Returns the 6-bit value of a Base64 alphabet character, 0 for '=' and -1 otherwise; decode
	 * fails on -1, so line breaks inside src make it return null.
	 */
	public static int char2int(char c)
	{
		int ret;

		if		( 'A' <= c && c <= 'Z' ) ret = c - 'A';
		else if	( 'a' <= c && c <= 'z' ) ret = c - 'a' + 26;
		else if ( '0' <= c && c <= '9' ) ret = c - '0' + 52;
		else if ( c == '+' ) ret = 62;
		else if ( c == '/' ) ret = 63;
		else if ( c == '=' ) ret = 0;
		else ret = -1;

		return ret;
	}

	public static void main(String[] args)
	{
		String s = "GyRCJDMkcyRLJEEkTxsoQg==";
		String o = "";
		byte[] b = Base64Decoder.decode(s);
		if ( b == null ) o = "";
		try {
			o = new String(b, "ISO2022JP");
		} catch ( UnsupportedEncodingException e) {
		}
		System.out.println("base: " + s);
		System.out.println("text: " + o);
	}
}
