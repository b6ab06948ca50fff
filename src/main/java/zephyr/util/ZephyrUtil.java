/*
 * Static text helpers. They fold accented Latin letters to ASCII and build lowercase lookup keys,
 * convert between text and "&#x...;" hexadecimal references, map fullwidth digits, letters and
 * symbols to halfwidth, convert katakana to hiragana, check kana ranges and ISO-2022-JP
 * round-trips, apply batches of replacements, and switch System.out to Windows-31J or UTF-8. The
 * two static blocks fill uniChMap and zenhanMap once, at class load. zen2han records characters it
 * cannot map in unknownHanSet, and dumpUnknownHanSet prints that set, so it is only useful after
 * the conversions have run.
 */
package zephyr.util;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.TreeSet;

public class ZephyrUtil{
	/**
	 * Platform line separator, read once at class load.
	 */
	public final static String BR = System.getProperty("line.separator");
	/**
	 * Maps one character to its plain replacement, which may be several letters ('Æ' to "AE", 'ß'
	 * to "ss") or empty ('˘' is removed). Both dropMarks overloads read it, and makeKey reads it
	 * through them.
	 */
	public final static HashMap<Character, String> uniChMap = new HashMap<Character, String>();
	public static final String SHIFT_JIS_CODE = "Windows-31J";
	/**
	 * Resolved at class load, so a JVM lacking this charset fails when the class is first used.
	 */
	public static final Charset SHIFT_JIS = Charset.forName(SHIFT_JIS_CODE);
	/**
	 * Charset name that isValidJISCode uses for both encoding and decoding.
	 */
	public static final String JIS_CODE = "ISO2022JP";
	/**
	 * Fullwidth-to-halfwidth table that zen2han consults only for characters outside the digit and
	 * letter ranges it converts arithmetically.
	 */
	private static final HashMap<Character, Character> zenhanMap = new HashMap<Character,Character>();
	static {
		// A
		uniChMap.put('Ā',"A");
		uniChMap.put('ā',"a");
		uniChMap.put('Ă',"A");
		uniChMap.put('ă',"a");
		uniChMap.put('ă',"a");
		// E
		uniChMap.put('Ē',"E");
		uniChMap.put('ē',"e");
		uniChMap.put('Ĕ',"E");
		uniChMap.put('ĕ',"e");
		// I
		uniChMap.put('Ī',"I");
		uniChMap.put('ī',"i");
		uniChMap.put('Ĭ',"I");
		uniChMap.put('ĭ',"i");
		// O
		uniChMap.put('Ō',"O");
		uniChMap.put('ō',"o");
		uniChMap.put('Ŏ',"O");
		uniChMap.put('ŏ',"o");
		// U
		uniChMap.put('Ū',"U");
		uniChMap.put('ū',"u");
		uniChMap.put('Ŭ',"U");
		uniChMap.put('ŭ',"u");
		// Y
		uniChMap.put('Ȳ',"Y");
		uniChMap.put('ȳ',"y");
		// remove
		uniChMap.put('˘',"");
		// other
		uniChMap.put('À',"A");
		uniChMap.put('Á',"A");
		uniChMap.put('Â',"A");
		uniChMap.put('Ã',"A");
		uniChMap.put('Ä',"A");
		uniChMap.put('Æ',"AE");
		uniChMap.put('Œ',"OE");
		uniChMap.put('Ç',"C");
		uniChMap.put('È',"E");
		uniChMap.put('É',"E");
		uniChMap.put('Ê',"E");
		uniChMap.put('Ë',"E");
		uniChMap.put('Ì',"I");
		uniChMap.put('Í',"I");
		uniChMap.put('Ï',"I");
		uniChMap.put('Î',"I");
		uniChMap.put('Ð',"D");
		uniChMap.put('Ñ',"N");
		uniChMap.put('Ò',"O");
		uniChMap.put('Ó',"O");
		uniChMap.put('Ô',"O");
		uniChMap.put('Õ',"O");
		uniChMap.put('Ö',"O");
		uniChMap.put('Ø',"O");
		uniChMap.put('Ù',"U");
		uniChMap.put('Ú',"U");
		uniChMap.put('Û',"U");
		uniChMap.put('Ü',"U");
		uniChMap.put('Ý',"Y");
		uniChMap.put('à',"a");
		uniChMap.put('á',"a");
		uniChMap.put('â',"a");
		uniChMap.put('ã',"a");
		uniChMap.put('ä',"a");
		uniChMap.put('å',"a");
		uniChMap.put('æ',"ae");
		uniChMap.put('œ',"oe");
		uniChMap.put('ç',"c");
		uniChMap.put('è',"e");
		uniChMap.put('é',"e");
		uniChMap.put('ê',"e");
		uniChMap.put('ë',"e");
		uniChMap.put('ì',"i");
		uniChMap.put('í',"i");
		uniChMap.put('î',"i");
		uniChMap.put('ï',"i");
		uniChMap.put('ñ',"n");
		uniChMap.put('ò',"o");
		uniChMap.put('ó',"o");
		uniChMap.put('ô',"o");
		uniChMap.put('õ',"o");
		uniChMap.put('ö',"o");
		uniChMap.put('ø',"o");
		uniChMap.put('ù',"u");
		uniChMap.put('ú',"u");
		uniChMap.put('û',"u");
		uniChMap.put('ü',"u");
		uniChMap.put('ý',"y");
		uniChMap.put('ÿ',"y");
		uniChMap.put('ṭ',"t");
		uniChMap.put('Ǔ',"U");
		uniChMap.put('Č',"C");
		uniChMap.put('Š',"S");
		uniChMap.put('Ž',"Z");
		uniChMap.put('ǎ',"a");
		uniChMap.put('č',"c");
		uniChMap.put('ě',"e");
		uniChMap.put('ľ',"l");
		uniChMap.put('ň',"n");
		uniChMap.put('ř',"r");
		uniChMap.put('š',"s");
		uniChMap.put('ž',"z");
		uniChMap.put('ḵ',"k");
		uniChMap.put('ṯ',"t");
		uniChMap.put('ą',"a");
		uniChMap.put('ę',"e");
		uniChMap.put('ǫ',"o");
		uniChMap.put('ş',"s");
		uniChMap.put('ţ',"t");
		uniChMap.put('Ć',"C");
		uniChMap.put('Ś',"S");
		uniChMap.put('ć',"c");
		uniChMap.put('ś',"s");
		uniChMap.put('ź',"z");
		uniChMap.put('ʇ',"t");
		uniChMap.put('Ɖ',"D");
		uniChMap.put('đ',"d");
		uniChMap.put('Ł',"L");
		uniChMap.put('i',"i");
		uniChMap.put('ł',"l");
		uniChMap.put('ő',"o");
		uniChMap.put('Å',"A");
		uniChMap.put('Ḥ',"H");
		uniChMap.put('Ṣ',"S");
		uniChMap.put('Ṭ',"T");
		uniChMap.put('ḍ',"d");
		uniChMap.put('ḥ',"h");
		uniChMap.put('ḳ',"k");
		uniChMap.put('ṃ',"m");
		uniChMap.put('ṇ',"n");
		uniChMap.put('ṛ',"r");
		uniChMap.put('ṣ',"s");
		uniChMap.put('ẓ',"z");
		uniChMap.put('İ',"I");
		uniChMap.put('Ż',"Z");
		uniChMap.put('ė',"e");
		uniChMap.put('ġ',"g");
		uniChMap.put('ṁ',"m");
		uniChMap.put('ṅ',"n");
		uniChMap.put('ħ',"h");
		uniChMap.put('S',"S");
		uniChMap.put('ǔ',"u");
		uniChMap.put('ᴁ',"AE");
		uniChMap.put('ð',"th");
		uniChMap.put('þ',"th");
		uniChMap.put('ȝ',"g");
		uniChMap.put('ß',"ss");
	}
	/**
	 * Returns the uniChMap replacement, or the character itself as a one-character string when it
	 * has no entry.
	 */
	public final static String dropMarks(char c){
		String res = uniChMap.get(c);
		if(res != null) return res;
		return Character.toString(c);
	}
	/**
	 * Same lookup applied to each char. Because it walks UTF-16 units, a supplementary character
	 * passes through as its two surrogates unchanged.
	 */
	public final static String dropMarks(String c){
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < c.length(); i++){
			char ch = c.charAt(i);
			String res = uniChMap.get(ch);
			if(res != null)sb.append(res);
			else sb.append(ch);
		}
		return sb.toString();
	}
	/**
	 * Removes at most one trailing digit: "abc12" becomes "abc1", while "" and "abc" are returned
	 * as they are.
	 */
	public static String dropTailDigit(String str){
		if(str.length() > 0 && Character.isDigit(str.charAt(str.length()-1))){
			return str.substring(0,str.length()-1);
		}
		return str;
	}

	/**
	 * Decodes "&#xHEX;" references into code points and copies all other text. For "a&#x3042;b" it
	 * appends 'a', parses "3042" in base 16, appends U+3042, then resumes after the ';'. A "&#x"
	 * with no later ';' is copied literally, and a body that is empty or not hexadecimal makes
	 * parseInt throw NumberFormatException.
	 */
	public final static String hex2uni(String s){
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		while(pos < s.length()){
			char ch = s.charAt(pos);
			if(ch == '&' && s.substring(pos).startsWith("&#x")){
				int end = s.indexOf(';',pos+1);
				if(end > 0){
					int hex = Integer.parseInt(s.substring(pos+3,end), 16);
					sb.appendCodePoint(hex);
					pos = end+1;
				}else{
					sb.append(ch);
					pos++;
				}					
			}else{		
				sb.append(ch);
				pos++;
			}
		}
		return sb.toString();
	}

	/**
	 * Encodes every code point, ASCII included, as a lowercase hex reference, so "A" becomes
	 * "&#x41;". Advancing by charCount keeps a surrogate pair as one reference, so hex2uni
	 * reverses the output.
	 */
	public final static String uni2hex(String s){
		StringBuilder b = new StringBuilder();
		for(int i = 0; i< s.length(); ){
			int c = s.codePointAt(i);
			i += Character.charCount(c);
			b.append("&#x");
			b.append(String.format("%x", c));
			b.append(";");
		}
		return b.toString();
	}
	/**
	 * Builds a comparison key: optionally drops one trailing digit, folds each char through
	 * dropMarks, then lowercases. For example "Été2" becomes "Été", then "Ete", then "ete".
	 */
	public static String makeKey(String s, boolean drop_suffix_digit){
		if(drop_suffix_digit) s = ZephyrUtil.dropTailDigit(s);
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < s.length(); i++){
			sb.append(ZephyrUtil.dropMarks(s.charAt(i)));
		}
		return sb.toString().toLowerCase();
	}
	/**
	 * The default form drops a trailing digit.
	 */
	public static String makeKey(String s){
		return makeKey(s,true);
	}
	/**
	 * Wraps the current System.out in an autoflushing Windows-31J stream; if the encoding is
	 * unsupported, it prints the error and exits the JVM with status 1.
	 */
	public static void setShiftJisOutput(){
		try{
			System.setOut(new PrintStream(System.out,true,SHIFT_JIS_CODE));
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
			System.exit(1);
		}
	}
	/**
	 * Same as setShiftJisOutput, but with UTF-8.
	 */
	public static void setUTF8Output(){
		try{
			System.setOut(new PrintStream(System.out,true,"UTF-8"));
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
			System.exit(1);
		}
	}
	/**
	 * Applies all literal pairs first, then all regex pairs, each as {target, replacement} in
	 * array order, so a later pair sees the output of the earlier ones. A null array skips its
	 * phase.
	 */
	public static String sed(String text, String[][] literal_regulations, String[][] reg_regulations){
		if(literal_regulations != null){
			for(int i = 0; i < literal_regulations.length; i++){
				text = text.replace(literal_regulations[i][0],literal_regulations[i][1]);
			}
		}
		if(reg_regulations != null){
			for(int i = 0; i < reg_regulations.length; i++){
				text = text.replaceAll(reg_regulations[i][0],reg_regulations[i][1]);
			}
		}
		return text;
	}
	/**
	 * XalanTransformer.main calls this before it creates the transformer; a limit of 0 means no
	 * limit.
	 */
	public static void unlimitXMLsize(){
		// lift the JAXP entity expansion limit
		System.setProperty("jdk.xml.entityExpansionLimit", "0");
	}

	/**
	 * Appends the int offset of each fullwidth digit (0 to 9), which StringBuilder renders as a
	 * decimal digit, so "１２a" becomes "12a"; other chars are copied.
	 */
	public static String zen2num(String str){
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i<str.length(); ++i){
                        char ch = str.charAt(i);
                        if('０' <= ch && ch <= '９'){
                                sb.append((ch-'０'));
                        }else{
                	  	sb.append(ch);
                        }
                }
                return sb.toString();
	}
	/**
	 * True only if every char lies between 'ぁ' and 'ゞ' inclusive; an empty string returns true.
	 */
	public static boolean isHiragana(String s){
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if(ch < 'ぁ' || 'ゞ' < ch) return false;
		}
		return true;
	}
	/**
	 * Same check over 'ァ' to 'ヶ'; an empty string also returns true.
	 */
	public static boolean isKatakana(String s){
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if(ch < 'ァ' || 'ヶ' < ch) return false;
		}
		return true;
	}
	/**
	 * Shifts each char in 'ァ' to 'ヶ' down by the fixed distance between 'ァ' and 'ぁ', so 'カ'
	 * becomes 'か'; this relies on the two Unicode blocks sharing the same order. All other chars
	 * are copied.
	 */
	public static String katakana2hiragana(String str){
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i<str.length(); ++i){
                        char ch = str.charAt(i);
                        if('ァ' <= ch && ch <= 'ヶ'){
				sb.append((char)(ch-('ァ'-'ぁ')));
                        }else{
                                sb.append(ch);
                        }
                }
                return sb.toString();
	}
	/**
	 * Round-trips the code point through ISO-2022-JP. A character the encoder cannot represent is
	 * replaced during getBytes, so the decoded string differs and the method returns false.
	 */
	public static boolean isValidJISCode(int codepoint){
		char[] ch = Character.toChars(codepoint);
		String str = new String(ch);
		try{
			byte[] b = str.getBytes(ZephyrUtil.JIS_CODE);
			String c = new String(b,ZephyrUtil.JIS_CODE);
			return str.equals(c);
		}catch(java.io.UnsupportedEncodingException e){
			e.printStackTrace();
			System.exit(1);
		}
		return false;
	}

	/**
	 * Digits and ASCII letters are found by their offset from the start of the fullwidth range, so
	 * 'Ｃ' gives 'A' + 2 = 'C'. Other non-ASCII chars go through zenhanMap; any char missing from
	 * it is added to unknownHanSet and returned as '#'.
	 */
	public static char zen2han(char c){
		// 全ての文字に対応しているわけではない
		if('０' <= c && c <= '９'){
			return (char)('0' + (c-'０'));
		}else if('Ａ' <= c && c <= 'Ｚ'){
			return (char)('A' + (c-'Ａ'));
		}else if('ａ' <= c && c <= 'ｚ'){
			return (char)('a' + (c-'ａ'));
		}else if(c <= 0x7e){ // 全角文字でなければそのまま返す
			return c;
		}else{
			Character ch = zenhanMap.get(c);
			if(ch != null){ 
				return ch;
			}
                        unknownHanSet.add(c);
			return '#';
		}
	}
        /**
         * A TreeSet, so dumpUnknownHanSet lists unmapped characters in char order without
         * duplicates. It accumulates across all zen2han calls and is never cleared.
         */
        private final static TreeSet<Character> unknownHanSet = new java.util.TreeSet<Character>();
	/**
	 * Prints nothing if every zen2han call found a mapping.
	 */
	public static void dumpUnknownHanSet(){
		if(!unknownHanSet.isEmpty()){
			System.err.println("WARN: Unknown Hankaku characters");
			System.err.println(unknownHanSet);
		}
	}
	static {
		// 符号
		zenhanMap.put('．','.'); // 0xff0e (fullwidth full stop)
		zenhanMap.put('，',','); // 0xff0c (fullwidth comma)
		zenhanMap.put('　',' '); // 0x3000 (space)
		zenhanMap.put('（','('); // 0xff08 (fullwidth left parenteses)
		zenhanMap.put('）',')'); // 0xff09 (fullwidth right parenteses)
		zenhanMap.put('［','['); // 0xff3b (fullwidth left square bracket)
		zenhanMap.put('］',']'); // 0xff3d (fullwidth right square bracket)
		zenhanMap.put('！','!'); // 0xff01 (fullwidth exclamation mark)
		zenhanMap.put('？','?'); // 0xff1f (fullwidth question mark)
		zenhanMap.put('＋','+'); // 0xff0b (fullwidth plus sign)
		zenhanMap.put('－','-'); // 0xff0d (fullwidth hyphen minus)
		zenhanMap.put('＊','*'); // 0xff0a (fullwidth asterix)
		zenhanMap.put('／','/'); // 0xff0f (fullwidth solidus)
		zenhanMap.put('’','\''); // 0x2019 (right single quotation mark)
		zenhanMap.put('：',':'); // 0xff1a (fullwidth colon)
		zenhanMap.put('；',';'); // 0xff1b (fullwidth semicolon)
		zenhanMap.put('＆','&'); // 0xff06 (fullwidth ampersand)
		zenhanMap.put('＾','^'); // 0xff3e (fullwidth circumflex accent)
		zenhanMap.put('｜','|'); // 0xff5c (fullwidth vertical line)
		zenhanMap.put('＝','='); // 0xff1d (fullwidth equals sign)
		// Maps to U+00B7, which is not an ASCII character, unlike the other entries.
		zenhanMap.put('・','\u00b7'); // 0x30fb (katakana middle dot)
		zenhanMap.put('＄','$'); // 0xff04 (fullwidth dollar sign)
		zenhanMap.put('％','%'); // 0xff05 (fullwidth percent sign)
		// Characters listed here map to themselves, so zen2han keeps them unchanged and does not
		// record them as unknown.
		String nocoded_ja = "ー《》―〈〉◆°⇒´｀′″￠…一＜＞§¨×↑↓「」～‘￣]αβγπ“”『』〔〕￥";
		for (int i = 0; i < nocoded_ja.length(); i++) {
			char o = nocoded_ja.charAt(i);
			zenhanMap.put(o,o);
		}

	}
}
