/*
 * Converts a dictionary body text, whose markup is written as four-hex-digit tags such as <1F09>,
 * into one HTML document printed to standard output. main fills the gaiji replacement table from
 * four mapping files. parse then reads the body file twice: the first pass collects link targets,
 * and the second turns each line into an HTML fragment with ep2html. Fragments are grouped into
 * entries, and a new group starts at each fragment that begins with "<dt"; each group passes
 * through normalize before it is printed. Instance fields such as closeTags, kanjiNos, dtKeys and
 * prevJukugo carry state from one line to the next, so the lines must be fed in file order.
 */
package zephyr.taishukan.kangorin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.Counter;
import zephyr.util.ZephyrUtil;

public class MakeBodyHtml {
	// 全角→半角
	private static final HashMap<Character, Character> zenhanMap=new HashMap<Character, Character>();

	/**
	 * Gathers, sorted and without duplicates, each character that zen2han(char) could not map.
	 */
	private static final TreeSet<Character> unknownHanSet=new TreeSet<Character>();

	static {
		zenhanMap.put('．', '.');
		zenhanMap.put('，', ',');
		zenhanMap.put('　', ' ');
		zenhanMap.put('（', '(');
		zenhanMap.put('）', ')');
		zenhanMap.put('［', '[');
		zenhanMap.put('］', ']');
		zenhanMap.put('！', '!');
		zenhanMap.put('？', '?');
		zenhanMap.put('＋', '+');
		zenhanMap.put('－', '-');
		zenhanMap.put('＊', '*');
		zenhanMap.put('／', '/');
		zenhanMap.put('’', '\'');
		zenhanMap.put('：', ':');
		zenhanMap.put('；', ';');
		zenhanMap.put('＆', '&');
		zenhanMap.put('＾', '^');
		zenhanMap.put('｜', '|');
		zenhanMap.put('＝', '=');
		zenhanMap.put('・', '·');

		// そのまま残す文字
		String cs = "\u30fc\u300a\u300b\u2015\u3008\u3009\u25c6\u00b0\u21d2\u00b4\uff40\u2032\u2033\uffe0\u2026\u4e00\uff1c\uff1e\u00a7\u00a8\u00d7\u2191\u2193\u300c\u300d\uff5e\u2018\uffe3]";
		// Each character of cs is mapped to itself, so zen2han keeps it instead of turning it into
		// '#'.
		for( int i=0 ; i<cs.length() ; ++i ){
			char ch = cs.charAt(i);
			zenhanMap.put(ch, ch);
		}
	}

	/**
	 * Checks run in order: full-width digits and letters are shifted by their offset from the
	 * full-width start (for example 'Ｃ' becomes 'A'+2, which is 'C'), anything up to '~' is
	 * returned unchanged, then the map is tried, and a miss is recorded and yields '#'.
	 */
	private static char zen2han(char c ){
		if( '０'<=c && c<='９' ){
			return (char)('0' + (c-'０'));
		}
		if( 'Ａ'<=c && c<='Ｚ' ){
			return (char)('A' + (c-'Ａ'));
		}
		if( 'ａ'<=c && c<='ｚ' ){
			return (char)('a' + (c-'ａ'));
		}
		if( c<='~' ){
			return c;
		}
		Character nc = zenhanMap.get(c);
		if( nc==null ){
			unknownHanSet.add(c);
			return '#';
		}
		return nc;
	}
	/**
	 * Applies the char version to each character, so the result has the same length as s; a null s
	 * throws NullPointerException.
	 */
	public static String zen2han(String s ){
		StringBuilder sb = new StringBuilder();
		for( int i=0 ; i<s.length() ; ++i ){
			sb.append(zen2han(s.charAt(i)));
		}
		return sb.toString();
	}

	// 外字コード→テキスト
	private final static HashMap<String, String>GAIJI2TXT=new HashMap<String, String>();
	static {
		GAIJI2TXT.put("B238", "");
		GAIJI2TXT.put("B239", "");
		GAIJI2TXT.put("B23B", "");
		GAIJI2TXT.put("B241", "");
		GAIJI2TXT.put("B242", "");

		// 結合文字で表現
		GAIJI2TXT.put("A12C", "\u00EA\u0300");
		GAIJI2TXT.put("A13A", "\u00FC\u030C");
		GAIJI2TXT.put("A13B", "\u00FC\u0301");
		GAIJI2TXT.put("A132","d\u0323");
		GAIJI2TXT.put("A133","n\u0323");
		GAIJI2TXT.put("A139","\u00FC\u0300");
		GAIJI2TXT.put("A142","h\u0323");
		GAIJI2TXT.put("A143","m\u0323");
		GAIJI2TXT.put("A144","r\u0323");
		GAIJI2TXT.put("A145","s\u0323");
		GAIJI2TXT.put("A146","t\u0323");
		GAIJI2TXT.put("A149"," ");

		GAIJI2TXT.put("B12B", "");
		GAIJI2TXT.put("B12C", "[字義]");
		GAIJI2TXT.put("B12D", "[参考]");
		GAIJI2TXT.put("B12E", "[名前]");
		GAIJI2TXT.put("B12F", "[難読]");
		GAIJI2TXT.put("B13A", "[教]");
		GAIJI2TXT.put("B13B", "[常]");
		GAIJI2TXT.put("B13C", "[人]");
		GAIJI2TXT.put("B13D", "[標]");
		GAIJI2TXT.put("B13E", "[国字]");
		GAIJI2TXT.put("B13F", "[助字・句法解説]");
		GAIJI2TXT.put("B148", "(1)");
		GAIJI2TXT.put("B149", "(2)");
		GAIJI2TXT.put("B14A", "(3)");
		GAIJI2TXT.put("B14B", "(4)");
		GAIJI2TXT.put("B14C", "(5)");
		GAIJI2TXT.put("B14D", "(6)");
		GAIJI2TXT.put("B14E", "(7)");
		GAIJI2TXT.put("B14F", "(8)");
		GAIJI2TXT.put("B150", "(9)");
		GAIJI2TXT.put("B151", "(10)");
		GAIJI2TXT.put("B152", "(11)");
		GAIJI2TXT.put("B153", "(12)");
		GAIJI2TXT.put("B154", "(13)");
		GAIJI2TXT.put("B155", "(14)");
		GAIJI2TXT.put("B156", "(15)");
		GAIJI2TXT.put("B157", "(16)");
		GAIJI2TXT.put("B158", "(17)");
		GAIJI2TXT.put("B159", "(18)");
		GAIJI2TXT.put("B15A", "(19)");
		GAIJI2TXT.put("B15B", "(ア)");
		GAIJI2TXT.put("B15C", "(イ)");
		GAIJI2TXT.put("B15D", "(ウ)");
		GAIJI2TXT.put("B15E", "(エ)");
		GAIJI2TXT.put("B15F", "(オ)");
		GAIJI2TXT.put("B160", "(カ)");
		GAIJI2TXT.put("B161", "(キ)");
		GAIJI2TXT.put("B162", "(ク)");
		GAIJI2TXT.put("B163", "(ケ)");
		GAIJI2TXT.put("B164", "(コ)");
		GAIJI2TXT.put("B165", "(サ)");
		GAIJI2TXT.put("B166", "(シ)");
		GAIJI2TXT.put("B167", "(ス)");

		GAIJI2TXT.put("B168", "[[一]]");
		GAIJI2TXT.put("B169", "[[二]]");
		GAIJI2TXT.put("B16A", "[[三]]");
		GAIJI2TXT.put("B16B", "[[四]]");
		GAIJI2TXT.put("B16C", "[[五]]");
		GAIJI2TXT.put("B16D", "[[六]]");
		GAIJI2TXT.put("B16E", "(1)");
		GAIJI2TXT.put("B16F", "(2)");
		GAIJI2TXT.put("B170", "(3)");
		GAIJI2TXT.put("B171", "(4)");
		GAIJI2TXT.put("B172", "(5)");
		GAIJI2TXT.put("B173", "(6)");
		GAIJI2TXT.put("B174", "(7)");
		GAIJI2TXT.put("B175", "(8)");
		GAIJI2TXT.put("B176", "(9)");
		GAIJI2TXT.put("B177", "(10)");
		GAIJI2TXT.put("B178", "(11)");
		GAIJI2TXT.put("B179", "(12)");
		GAIJI2TXT.put("B17A", "(13)");
		GAIJI2TXT.put("B17B", "(14)");
		GAIJI2TXT.put("B17C", "(15)");
		GAIJI2TXT.put("B17D", "(一)");
		GAIJI2TXT.put("B17E", "(二)");
		GAIJI2TXT.put("B221", "(三)");
		GAIJI2TXT.put("B222", "(四)");
		GAIJI2TXT.put("B223", "(甲)");
		GAIJI2TXT.put("B224", "(乙)");
		GAIJI2TXT.put("B225", "(丙)");
		GAIJI2TXT.put("B226", "(丁)");
		GAIJI2TXT.put("B227", "(戊)");
		GAIJI2TXT.put("B228", "(己)");
		GAIJI2TXT.put("B229", "[一]");
		GAIJI2TXT.put("B22A", "[二]");
		GAIJI2TXT.put("B22B", "[三]");
		GAIJI2TXT.put("B22C", "[四]");
		GAIJI2TXT.put("B22D", "[五]");
		GAIJI2TXT.put("B22E", "((1))");
		GAIJI2TXT.put("B22F", "((2))");
		GAIJI2TXT.put("B230", "((3))");
		GAIJI2TXT.put("B231", "((4))");
		GAIJI2TXT.put("B232", "((5))");
		GAIJI2TXT.put("B233", "((6))");
		GAIJI2TXT.put("B234", "((7))");
		GAIJI2TXT.put("B235", " → ");
		GAIJI2TXT.put("B236", "〔");
		GAIJI2TXT.put("B237", "〕");

		GAIJI2TXT.put("B23C", "(漢)");
		GAIJI2TXT.put("B23D", "(呉)");
		GAIJI2TXT.put("B23E", "(唐)");
		GAIJI2TXT.put("B23F", "(慣)");
		GAIJI2TXT.put("B240", "(音)");
		GAIJI2TXT.put("B243", "[同]");
		GAIJI2TXT.put("B244", "(助)");

		GAIJI2TXT.put("B123", "[用例]");
		GAIJI2TXT.put("B124", "[JIS1\uFF652]");
		GAIJI2TXT.put("B125", "[JIS3\uFF654]");
		GAIJI2TXT.put("B126", "[S-JIS]");
		GAIJI2TXT.put("B127", "[補助]");
		GAIJI2TXT.put("B130", "[解字]");
		GAIJI2TXT.put("B131", "[[逆]]");
		GAIJI2TXT.put("B133", "<b>[[国]]</b>");
		GAIJI2TXT.put("B134", "[仏]");
		GAIJI2TXT.put("B135", "[使い分け]");
		GAIJI2TXT.put("B136", "[平声]");
		GAIJI2TXT.put("B137", "[上声]");
		GAIJI2TXT.put("B138", "[去声]");
		GAIJI2TXT.put("B139", "[入声]");
		GAIJI2TXT.put("B140", "[訳]");
		GAIJI2TXT.put("B141", "[類]");
		GAIJI2TXT.put("B142", "[注意]");
		GAIJI2TXT.put("B143", "[解字1]");
		GAIJI2TXT.put("B144", "[解字2]");
		GAIJI2TXT.put("B145", "[俗字]");
		GAIJI2TXT.put("B146", "[県字]");
		GAIJI2TXT.put("B147", "[府字]");
	}


	////////////////////////////////////////////////////////////
	// LVの外字をUnicodeにマップ
	private static final Pattern MAP_LINE=Pattern.compile("[hz]([0-9a-fA-F]+)\tu([0-9a-fA-F]+)");
	/**
	 * For each line that matches, the hex after h or z is upper-cased to form the key, and the hex
	 * after u is parsed into a single char; "z8140\tu3000" stores key "8140" with the char 0x3000.
	 * The file is read in the platform default charset, and lines that do not match are skipped.
	 */
	private void loadLVGaijiMap( String filename ) throws Exception {
		FileInputStream fis = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(fis));
		for(String line; (line=br.readLine())!=null ; ){
			//z8140	u3000
			Matcher m = MAP_LINE.matcher(line);
			if( !m.find() ){
				continue;
			}
			String orig = m.group(1).toUpperCase();
			char unicode = (char)Integer.parseInt(m.group(2), 16);
			GAIJI2TXT.put(orig, Character.toString(unicode));
		}
		br.close();
	}

	////////////////////////////////////////////////////////////
	// Unicode→私用領域コードの対応をロード
	private final HashMap<String,String> uni2privMap=new HashMap<String, String>();
	private static final Pattern GAIJI_LINE=Pattern.compile(
			"<gaijiMap unicode=\"#x(....)\" orgcode=\"#x([0-9A-F]+)\" ebcode=\"....\"");
	/**
	 * Only the first match on each line is used, and a repeated orgcode keeps the last value read;
	 * the file is read in the platform default charset.
	 */
	private void loadGaijiMap( String filename ) throws Exception {
		FileInputStream fis = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(fis));
		for(String line; (line=br.readLine())!=null ; ){
			Matcher m = GAIJI_LINE.matcher(line);
			if( !m.find() ) continue;
			String key = m.group(2).toUpperCase();
			String value = m.group(1);
			uni2privMap.put(key,value);
		}
		br.close();
		System.err.println( "load "+uni2privMap.size() + " extra gaiji entries" );
	}

	// 外字コード→文字参照と画像
	private void addGaiji2Unicode(String key, String unicodeStr, boolean warn){
		String asterisk = warn? "<sup>?</sup>" : "";

		int code = Integer.parseInt(unicodeStr, 16);
		if( code<0x20000 ){
			GAIJI2TXT.put(key, "/&#x" +unicodeStr + ";" + asterisk +" <img src=\"i/" + key + ".JPG\"/>/" );
			return;
		}
		// 0x20000以上は私用領域のコードに置き換える
		String mapped = uni2privMap.get(unicodeStr);
		if( mapped != null ){
			GAIJI2TXT.put(key, "/&#x" + mapped + ";" + asterisk + " <img src=\"i/" + key + ".JPG\"/>/" );
			return;
		}
		System.err.println("私的コード不明：" + key );
		GAIJI2TXT.put(key, "/&amp;#x" +unicodeStr + ";" + asterisk +" <img src=\"i/" + key + ".JPG\"/>/" );
	}

	// 4列目にUnicodeがある行だけ登録する
	private void loadGaiji2Unicode(String filename) throws Exception {
		FileInputStream fis = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(fis,"UTF-8"));
		for(String line; (line=br.readLine())!=null ; ){
			String[] cols = line.split("\t");
			if( cols.length<4 ) continue;
			if( cols[3].length()<=0 ) continue;
			addGaiji2Unicode(cols[0], cols[3], false );
		}
		br.close();
	}

	/**
	 * Matches a table row whose first cell holds the gaiji code and whose last cell begins with a
	 * hex character reference; group 3 captures whatever follows that reference.
	 */
	private static final Pattern LINE=Pattern.compile(
			"<tr><td>([0-9A-F]+{4})</td><td>.+<td>&#x([0-9A-F]+);(.*)</td></tr>");

	/**
	 * main runs this after loadGaiji2Unicode, so a code found in both files ends up with this
	 * file's replacement.
	 */
	private void loadUnknownGaiji2Unicode(String filename) throws Exception {
		FileInputStream fis = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(fis,"UTF-8"));
		for(String line; (line=br.readLine())!=null ; ){
			Matcher m = LINE.matcher(line);
			if( !m.find() ) continue;
			String gaijiCode = m.group(1);
			String unicodeStr = m.group(2);
			// 文字参照の後ろに何かあれば要確認の印を付ける
			boolean hasQuestion = m.group(3)==null ? false : m.group(3).length()>0;
			if( !hasQuestion ){
				addGaiji2Unicode( gaijiCode, unicodeStr, false );
			} else {
				addGaiji2Unicode( gaijiCode, unicodeStr, true );

			}
		}
		br.close();
	}


	////////////////////////////////////////////////////////////
	static final String WARN_CH="<sup>*</sup>";

	// 改行
	private static final String RET=System.getProperty("line.separator");


	// EPWINGタグ→HTML
	private static final HashMap<String,String>eb2htmlMap=new HashMap<String, String>();
	static {
		// 1F42 → {a}、1F62 → {/a}
		//	 <1F06> subscripts begin.
		//	 <1F07> subscripts end.
		//	 <1F0E> superscripts begin.
		//	 <1F0F> superscripts end.
		// 1F12 → <b>、1F13 → </b>

		eb2htmlMap.put( "1F42", "{a}"); /* normalizeで<a></a>に置換する */
		eb2htmlMap.put( "1F62", "{/a}");
		eb2htmlMap.put( "1F06" , "<sub>" );
		eb2htmlMap.put( "1F07" , "</sub>" );
		eb2htmlMap.put( "1F0E" , "<sup>" );
		eb2htmlMap.put( "1F0F" , "</sup>" );

		eb2htmlMap.put( "1F12" , "<b>" );
		eb2htmlMap.put( "1F13" , "</b>" );
	}

	////////////////////////////////////////////////////////////
	// 全角の「＆＃ｘ…；」形式の文字参照を文字に戻す
	private static final Pattern CHCODE=Pattern.compile(
			"＆＃ｘ([０-９Ａ-Ｆ]+)；");

	/**
	 * Returns x itself when nothing matches; otherwise each full-width reference is made
	 * half-width, parsed as hex and cast to one char, so "＆＃ｘ４Ｅ００；" becomes the char 0x4E00.
	 */
	private String makeUTFChar( String x ){
		StringBuilder sb=null;
		Matcher m = CHCODE.matcher(x);
		int lastPos=0;
		while( m.find() ){
			if( lastPos<=m.start() ){
				if( sb==null ){
					sb=new StringBuilder();
				}
				sb.append(x.substring(lastPos, m.start() ));
				sb.append((char)Integer.parseInt(zen2han(m.group(1)), 16));
				lastPos=m.end();
			}
		}
		if( sb==null ) return x;
		if( lastPos<x.length() ) sb.append(x.substring(lastPos));
		return sb.toString();
	}


	//////////////////////////////////////////////////
	private final LinkedList<String> closeTags=new LinkedList<String>();
	/**
	 * Records every key that was given a paragraph id.
	 */
	private final HashSet<String> posSet=new HashSet<String>();

	public static final String SUBKEY="<subkey/>";
	public static final String JP="";
	public static final String EXMP_EN="<exmp/>";
	public static final String EXMP_JP="<exmpjp/>";
	public static final String IDIOM_EN="<idiom/>";
	public static final String IDIOM_JP="<idiomjp/>";

	/**
	 * Counts each gaiji-range tag that has no replacement; parse dumps the counts when it
	 * finishes.
	 */
	private final Counter<String> unknownGaijiCounter=new Counter<String>();

	/**
	 * True when the previous line's conversion met a 0080 tag, so that a following 0080 line
	 * continues with a space instead of a new "■" paragraph.
	 */
	private boolean prevJukugo=false;
	/**
	 * Set when 0003 opens a compound headword <dt>; cleared when 0066, 0053 or 0054 appends the
	 * <dd>, or when a new heading starts.
	 */
	private boolean inJukugoDT=false;
	/**
	 * Index keys from the first line of an entry that had any; they are placed between </dt> and
	 * <dd>, and cleared at 0066, 0053 or 0054 and when parse flushes an entry.
	 */
	private String dtKeys=null;
	private final LinkedList<String> kanjiNos=new LinkedList<String>();
	/**
	 * Six, the length of one "<XXXX>" tag, used to step past tags.
	 */
	private static final int EPTAG_LEN="<xxxx>".length();
	private static final String EP_DT_START_BUSHU="<1F09><0001><1F41><0160>";
	private static final String EP_DT_START_KANJI="<1F09><0002><1F41><0160>";
	private static final String EP_ANKER="<1F09><9999>";
	// タグを除き半角にした漢字番号を保存
	private void addKanjiNo(String row ){
		String no=zen2han(row.replaceAll("<[0-9A-F]+>",""));
		kanjiNos.add( no );
	}
	/**
	 * Group 1 and group 2 go to MakeImages.pos2filename to name the image, and group 3 is copied
	 * after it; a full-width space follows. When nothing matches, only a message is printed.
	 */
	private void handleImage(StringBuilder sb, String s ){
		Matcher m = MakeImages.SINGLE_IMAGE.matcher(s);
		if( !m.find() ){
			System.err.println("図形異常："+s);
			return;
		}
		String nm = MakeImages.pos2filename( m.group(1), m.group(2) );
		String rest = m.group(3);
		sb.append("<img src=\"g/");
		sb.append(nm);
		sb.append("\"/>");
		if( rest!=null && rest.length()>0 ){
			sb.append(rest);
		}
		sb.append("　");
	}
	/**
	 * Leading zeros of the block and exactly one zero before the offset are dropped, so
	 * "<1F62>[00012:0345]" gives "12" and "345", which join to "12345". This is the same key form
	 * that ep2html builds and that normalize uses for href.
	 */
	private static final Pattern EP_REF=Pattern.compile("<1F62>\\[0*([0-9A-F]+):0([0-9A-F]+)\\]");
	// リンク先の位置を集める
	private HashSet<String> findRefs( String filename ) throws Exception {
		HashSet<String> refs=new HashSet<String>();
		FileInputStream fis = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(fis, "Windows-31J"));
		br.readLine();// 1
		br.readLine();// copy right
		for(String line; (line=br.readLine())!=null; ){
			Matcher m = EP_REF.matcher(line);
			while( m.find() ){
				refs.add(m.group(1)+m.group(2));
			}
		}
		br.close();
		System.err.println("found "+refs.size()+" unique refs");
		return refs;
	}
	/**
	 * Returns the HTML for one body line, or "" when the line is to be dropped. The line starts
	 * with a [block:offset] address, from which the key is built. Characters are then copied one
	 * by one, with each tag dispatched by its four hex characters.
	 */
	private String ep2html( String utfEP, HashSet<String> refs, IndexManager im ){
		final String utf=makeUTFChar(utfEP);
		String text;
		// Only lines carrying the 1F09/0062 control get full-width asterisks replaced.
		if( utf.contains("<1F09><0062>") ){
			text=utf.replace('＊', '*');
		} else {
			text=utf;
		}

		StringBuilder sb=new StringBuilder();
		// falseの間は全角文字を半角に変換
		boolean isHTML=true;
		int pos;
		// 先頭は"[ブロック:オフセット]"
		int bpos=text.indexOf(']');
		String[] pair=text.substring(1,bpos).replace(" ", "0").split(":");
		// An offset of 800 rolls into the next block: "[1A2:800]" gives key "1A3000", while
		// "[1A2:7F0]" gives "1A27F0". %X also drops leading zeros, so "01A2" becomes "1A3".
		if( pair[1].equals("800") ){
			pair[0]=String.format("%X",Integer.parseInt(pair[0],16)+1);//インクリメント
			pair[1]="000";
		}
		String key= pair[0]+pair[1];
		boolean isKeyInserted=refs.contains(key);
		// A non-null index result marks the line as a target and, if no keys are pending, becomes
		// dtKeys for the next <dd>.
		String indexKeys=im.getKey(key);
		if( indexKeys!=null ){
			isKeyInserted=true;
			if( dtKeys==null ){dtKeys=indexKeys;}
		}

		pos=bpos+1;
		final String rest=text.substring(pos);
		// An anchor line that nothing links to and that has no index keys is dropped.
		if( !isKeyInserted && rest.startsWith(EP_ANKER) ){
			return "";
		}

		String nextPar;
		String dt;
		String dd;
		if( isKeyInserted ){
			nextPar="</p>" + RET + "<p id=\""+key+"\">";
			posSet.add( key );
		} else {
			nextPar="</p>" + RET + "<p>";
		}
		// Closes the current definition and opens a compound headword <dt> that carries this
		// line's key.
		dt="</p></dd>" + RET + "<dt id=\""+key+"\" noindex=\"1\">";
		if( dtKeys!=null ){
			dd="</dt>"+dtKeys+"<dd>"+RET+"<p>";
		} else {
			dd="</dt><dd>"+RET+"<p>";
		}

		// prevJukugo2 is copied to the field only when the call ends, so every 0080 in a line sees
		// the previous line's value. dl stays true from a heading start until 1F61 or the end of
		// the line.
		boolean prevJukugo2=false;
		boolean dl=false;
		boolean trailingSpace=false;

		while( pos<text.length() ){
			char ch = text.charAt(pos);
			if( ch=='<' ){
				// Assumes a whole tag follows '<'; a '<' within the last four characters throws
				// StringIndexOutOfBoundsException.
				String tag = text.substring(pos+1, pos+5);
				switch( tag ){
				case "1F4D": // 図形
				{
					// Everything from the image tag through the closing 1F6D tag goes to
					// handleImage; without 1F6D the whole line is dropped.
					int ppos=text.indexOf("<1F6D>",pos);
					if( ppos<0 ){
						System.err.println("<1F6D>不明");
						System.err.println(text);
						return "";
					}
					String imageData = text.substring(pos, ppos+EPTAG_LEN);
					handleImage(sb, imageData );
					pos=ppos+EPTAG_LEN;
					continue;
				}
				case "1FE0":// 文字修飾
				{
					// The attribute is the four characters of the tag after 1FE0, and both tags
					// are skipped. Bold is not opened inside a heading, and other attributes push
					// nothing, so 1FE1 closes only what was pushed.
					String attr = text.substring(pos+7,pos+11);
					switch( attr ){
					case "0001":// 斜体
						sb.append("<i>");
						closeTags.addFirst("</i>");
						break;
					case "0000":
					case "0003":
						if( !dl ){
							sb.append("<b>");
							closeTags.addFirst("</b>");
						}
						break;
					}
					pos+=EPTAG_LEN*2;
					continue;
				}
				case "1FE1":// 文字修飾の終わり
					for( String s : closeTags ){
						sb.append(s);
					}
					closeTags.clear();
					pos+=EPTAG_LEN;
					continue;
				case "1FE2": {
					// <1FE3>まで読み飛ばす
					int spos=text.indexOf("<1FE3>", pos );
					if( spos<0 ){
						System.err.println("<1FE3>なし");
						System.err.println(text);
						return "";
					} else {
						pos=spos+EPTAG_LEN;
						continue;
					}
				}
				case "1F4A":// 音声
					sb.append("　音声");
					// Finds the first ']' after the three tags, then the next ']', and resumes
					// just past the second.
					pos=text.indexOf(']', text.indexOf(']',pos+3*EPTAG_LEN)+1)+1;
					continue;
				case "1F04":// 半角変換on
					isHTML=false;
					pos+=EPTAG_LEN;
					continue;
				case "1F05":// 半角変換off
					isHTML=true;
					pos+=EPTAG_LEN;
					continue;
				// Closes an open heading and puts the index keys between </dt> and <dd>.
				case "1F61":// 見出しの終わり
					if( dl ){
						if( indexKeys!=null ){
							sb.append( "</dt>" + indexKeys + "<dd><p>" );
						} else {
							sb.append( "</dt><dd><p>" );
						}
						dl=false;
					}
					pos+=EPTAG_LEN;
					continue;
				default: {
					// All tags have four upper-case hex characters, so string order matches
					// numeric order; "B12C" falls in the gaiji range. An unknown code becomes an
					// image named after the code, followed by the code as text.
					if( tag.compareTo("A121")>=0
							&& tag.compareTo("FE7E")<=0 ){
						// 外字
						String g = GAIJI2TXT.get(tag);
						if( g!=null ){
							sb.append(g);
						} else {
							unknownGaijiCounter.add(tag);
							sb.append("<img src=\"i/");
							sb.append(tag);
							sb.append(".jpg\" /> ")
							.append( tag );
						}
					} else {
						// Tags in neither table are dropped silently.
						String s=eb2htmlMap.get(tag);
						if( s!=null ) sb.append(s);
					}
					pos+=EPTAG_LEN;
					continue;
				}
				// A heading start is checked first, and only the first heading in a line gets the
				// key as its id. For other attributes, most open a new paragraph; an attribute not
				// listed here ends the program with status 1.
				case "1F09": {
					String tmp = text.substring( pos );
					if( tmp.startsWith(EP_DT_START_BUSHU)
							|| tmp.startsWith(EP_DT_START_KANJI)
							){
						if( !closeTags.isEmpty() ){
							System.err.println("missing closeTags before "+key );
						}
						if( isKeyInserted ){
							sb.append( "<dt id=\""+key+"\" noindex=\"1\">" );
							isKeyInserted=false;
						} else {
							sb.append("<dt>");
						}
						dl=true;
						// Both heading start sequences have the same length, so this advance works
						// for either.
						pos+= EP_DT_START_BUSHU.length();
						inJukugoDT=false;
						continue;
					}
					String attr = text.substring(pos+7,pos+11);
					switch( attr ){
					case "0063":{
						sb.append(nextPar);
						break;
					}
					case "0064":{
						sb.append(nextPar);
						break;
					}
					case "0003":{
						inJukugoDT=true;
						sb.append( dt );
						break;
					}
					// Several 0080 lines in a row share one "■" paragraph and are joined by
					// full-width spaces.
					case "0080":
						{
							prevJukugo2=true;
							if( prevJukugo ){
								sb.append( "　" );
							} else {
								sb.append( nextPar + "■ " );
							}
						}
						break;
					case "0081":
						{
							sb.append(nextPar);
						}
						break;
					case "0083":
						sb.append(nextPar);
						break;
					case "0085": {
						sb.append(nextPar);
					}
					break;
					case "0086": {
						sb.append(nextPar);
					}
					break;
					// addKanjiNo records the line's whole remainder, not just the text after this
					// tag.
					case "0020":
						sb.append(nextPar+"漢字番号：");
						addKanjiNo(rest);
						break;
					case "0027":
					case "0070":
					case "0028":
						sb.append(nextPar);
						break;
					// The flag also adds a full-width space at the end of the line's result.
					case "0067":
						sb.append("　");
						trailingSpace=true;
						break;
					case "0066":
						if( inJukugoDT ){
							inJukugoDT=false;
							sb.append( dd );
							dtKeys=null;
						}
						break;
					case "0026":
						sb.append( nextPar );
						break;
					case "0056":
						sb.append( nextPar + "　　");
						break;
					case "0055":
						sb.append( nextPar + "　");
						break;
					case "0084":
					case "0082":
					case "0013":
						break;
					case "0031":
						sb.append(nextPar);
						break;
					case "0060":
						sb.append(nextPar);
						break;
					case "0061":
						sb.append(nextPar);
						sb.append("　");
						break;
					case "0062":
						sb.append(" ");
						break;
					case "0002":
						sb.append(nextPar);
						break;
					case "0030":
						sb.append(nextPar);
						break;
					// Drops the whole line, including anything already converted.
					case "0007":
						return "";
					case "0008":
						sb.append(nextPar);
						break;
					case "0090":
						sb.append(nextPar);
						break;
					case "0032":
						sb.append(nextPar+"漢字番号：");
						addKanjiNo(rest);
						break;
					case "0033":
						sb.append(nextPar);
						break;
					case "0034":
						sb.append(nextPar);
						break;
					case "0035":
						sb.append(nextPar);
						break;
					case "0036":
						sb.append(nextPar);
						break;
					case "0037":
					case "0038":
						sb.append(nextPar);
						break;
					case "0068":
						sb.append(nextPar);
						break;
					case "0065":
						sb.append(nextPar);
						break;
					case "0039":
						sb.append(nextPar);
						break;
					case "0043":
						sb.append(nextPar);
						break;
					case "0044":
						sb.append(nextPar);
						break;
					case "0040":
					case "0041":
					case "0042":
					{
						sb.append(nextPar);
						break;
					}
					case "0050":
					case "0051":
					case "0052":
						sb.append(nextPar);
						break;
					case "0014":
						sb.append(nextPar);
						break;
					case "0053":
					case "0054":
						// 熟語見出しの中なら見出しを閉じる
						if( inJukugoDT ){
							sb.append( dd );
							inJukugoDT=false;
							dtKeys=null;
						} else {
							sb.append( nextPar );
						}
						break;
					case "0011":
					case "0010":
						sb.append(nextPar);
						break;
					case "0022":
					case "0021":
					case "0023":
					case "0024":
					case "0012": {
						sb.append("　");
						break;
					}
					case "0025":
						sb.append(nextPar);
						break;
					default:
						System.err.println("Unknown 1F09 "+attr);
						System.exit(1);
						break;
					}
					pos+=EPTAG_LEN*2;
					continue;
				}
				}
			}
			// Text outside tags is copied as is, or made half-width while 1F04 is in effect.
			if( isHTML ){
				sb.append(ch);
			} else {
				sb.append(zen2han(ch));
			}
			pos++;
		}
		String str = sb.toString();
		// A heading still open when the line ends is closed as 1F61 would close it.
		if( dl ){
			if( indexKeys!=null ){
				str += ( "</dt>" + indexKeys + "<dd><p>" );
			} else {
				str += "</dt><dd><p>";
			}
		}
		prevJukugo=prevJukugo2;
		if( trailingSpace ){
			str += "　";
		}
		return str;
	}

	/**
	 * Rewrites one whole entry with regular expressions, so it needs the complete group that parse
	 * has gathered. It aligns numbered and italic paragraph starts with a full-width space and
	 * turns link placeholders into hrefs.
	 */
	private String normalize( String str ){
		str = str.replaceAll("(<p[^>]*>)[ 　]*(\\(<b>[0-9]+</b>\\))",
				"$1　$2");

		str = str.replaceAll("(<p[^>]*>　*<i>[a-z]+</i>(, *<i>[a-z]+</i>)*) *",
				"$1　");

		str=str.replaceAll("\\{a\\}([^\\{\\}]+?)\\{/a\\}\\[0*([0-9A-F]+):0([0-9A-F]+)\\]",
				"<a href=\"#$2$3\">$1</a>");
		// Trailing spaces go first so that a paragraph holding only spaces becomes empty and is
		// removed by the next line, id and all.
		str=str.replaceAll("[　 ]+</p>","</p>");
		str=str.replaceAll("<p[^>]*></p>","");

		str=str.replace("<p><jp/></p><p>", "<p><jp/>");

		str=str.replaceAll("=0>=0>\\[[0-9A-F]+:[0-9A-F]+\\]","");
		str=str.replaceAll("　+</dt>","</dt>");

		str=str.replace("△", "<sup>△</sup>");

		// 漢字番号を検索キーとして最初の<dd>の前に入れる
		if( kanjiNos.size()>0 ){
			StringBuilder sb=new StringBuilder();
			for( String kn : kanjiNos ){
				sb.append("<key type=\"表記\">");
				sb.append(kn);
				sb.append("</key>");
			}
			String ks = sb.toString();
			str=str.replaceFirst("<dd>", ks+"<dd>");
			kanjiNos.clear();
		}

		// Only the first heading whose whole text is 《…》 becomes an <h1>; the text between </dt>
		// and <dd> is kept, and that <dd> tag is removed.
		str=str.replaceFirst("<dt id=\"(.+?)\" noindex=\"1\">(《.+?》)</dt>(.+?)<dd>",
				"<h1 id=\"$1\" noindex=\"1\">$2</h1>$3");

		str=str.replaceFirst("(<p>[0-9]+画 .+</a></p>)</dd>","$1");
		return str;
	}

	/**
	 * Lines that are blank or convert to "" are skipped. A fragment that starts with "<dt" flushes
	 * the gathered entry: "</p></dd>" is appended, normalize is applied, the result is printed and
	 * dtKeys is reset. Stderr gets a dot for every 1000 entries, or the count divided by 10000 at
	 * each multiple of 10000, so 20000 prints "2". The final group is printed but not counted.
	 */
	private void parse( String filename, IndexManager im ) throws Exception {
		HashSet<String> refs=findRefs(filename);

		FileInputStream fis = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(fis,"Windows-31J"));
		br.readLine();// 1
		br.readLine();// copy right

		StringBuilder sb=null;
		int entries=0;

		System.out.println("<html><body>");
		for( String line ; (line=br.readLine())!=null ; ){
			String trimmed=line.trim();
			if( trimmed.isEmpty() ) continue;
			String html=ep2html( trimmed, refs, im );
			if( html.isEmpty() ) continue;
			if( sb==null ){
				sb=new StringBuilder();
			} else if( html.startsWith("<dt") ){
				if( sb!=null ){
					String out = normalize(sb.toString()+"</p></dd>");
					System.out.println(out);
					dtKeys=null;
					sb=new StringBuilder();
					entries++;
					if( entries%1000==0 ){
						if( entries%10000==0 ){
							System.err.print(entries/10000);
						} else {
							System.err.print(".");
						}
					}
				}
			}
			sb.append(html);
		}
		br.close();
		if( sb!=null ){
			String out = normalize(sb.toString()+"</p></dd>");
			System.out.println(out);
		}

		System.out.println("</body></html>");

		System.err.println();
		System.err.println(entries+" entries");
		unknownGaijiCounter.dump();
	}

	// 引数は本文、表記、かなのファイル
	public static void main( String[] args ) throws Exception {
		// With fewer than three arguments, only the usage line is printed.
		if( args.length<3 ){
			System.err.println("Usage: java MakeBodyHtml kangorin.txt hyoki.txt kana.txt" );
			return;
		}
		ZephyrUtil.setUTF8Output();
		MakeBodyHtml mbh = new MakeBodyHtml();
		IndexManager im = new IndexManager(args[1], args[2]);

		mbh.loadLVGaijiMap ("NKGORIN2.map");//外字→文字キャラクタ
		mbh.loadGaijiMap ("GaijiMap.xml");
		mbh.loadGaiji2Unicode ("gaiji2unicode.txt");
		mbh.loadUnknownGaiji2Unicode ("gaiji2unicode.html");

		mbh.parse(args[0], im );//TXT本体

	}
}
