/*
 * Builds one XML document on standard output from per-letter directories of Windows-31J entry
 * pages. The public entry is main, which calls loadItemPages(String). That method prints the
 * header, walks each letter directory in numeric file order, prints every processed entry, then
 * prints the closing tag. Each page passes in a fixed order through markup repairs, phonetic
 * conversion, gaiji conversion, headword insertion with a validating XSLT run, and PDF reference
 * insertion. Entries that fail validation are collected in invalidItems and written to
 * erritems.txt after the run, and nLoaded counts processed pages.
 */
package zephyr.obunsha.royalfrjp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import zephyr.util.ZephyrUtil;

public class MakeBodyHtml {
	private static final TransformerFactory tFactory = TransformerFactory.newInstance();
	
	/**
	 * Compiled once from items2html.xsl in the working directory; checkItem uses it only to learn
	 * whether an entry can be transformed without an exception.
	 */
	private final Transformer transformer;
	/**
	 * Every validation transform writes into this one in-memory buffer, and no shown code reads it
	 * back; only success or failure of the transform matters.
	 */
	private final StreamResult nullOut;
	/**
	 * Built from pdfindex.txt in the constructor and applied to each finished entry as the last
	 * step before printing.
	 */
	private final RoyalPDFRef pdfRef;	
	
	/**
	 * Each row is {search, replacement} for String.replace, applied in order by fixSpecial only to
	 * the page named in FIX_MAP; these rows add the closing span missing before a cell end.
	 */
	private static final String[][] REP_A_00864 = {
		{"<span class=\"setumei\">［大統領が主宰し大臣のみで構成］</td>",
		 "<span class=\"setumei\">［大統領が主宰し大臣のみで構成］</span></td>"},
		{"<span class=\"setumei\">［首相が主宰し副大臣を含む閣僚構成員全員で構成］</td>",
		 "<span class=\"setumei\">［首相が主宰し副大臣を含む閣僚構成員全員で構成］</span></td>"},
		{"<span class=\"setumei\">［大統領または首相が主宰し関係する大臣及び副大臣で構成］</td>",
		 "<span class=\"setumei\">［大統領または首相が主宰し関係する大臣及び副大臣で構成］</span></td>"},
		{"<span class=\"sansyo2\">⇒<span class=\"jump\" onClick=\"jump('R-01556','006')\">r&eacute;gion info </span></td>",
		 "<span class=\"sansyo2\">⇒<span class=\"jump\" onClick=\"jump('R-01556','006')\">r&eacute;gion info </span></span></td>"},
		{"<span class=\"sansyo2\">⇒<span class=\"jump\" onClick=\"jump('D-01819','005')\">d&eacute;partement info </span></td>",
		 "<span class=\"sansyo2\">⇒<span class=\"jump\" onClick=\"jump('D-01819','005')\">d&eacute;partement info </span></span></td>"},
		{"<span class=\"sansyo2\">⇒<span class=\"jump\" onClick=\"jump('N-01169','')\">Nouvelle-Cal&eacute;donie </span></td>",
		 "<span class=\"sansyo2\">⇒<span class=\"jump\" onClick=\"jump('N-01169','')\">Nouvelle-Cal&eacute;donie </span></span></td>"}
	};
	
	private static final String[][] REP_C_01815 = {
		{"<span class=\"setumei\">［アフリカ中央部の国］</span></span></td></tr>",
		 "<span class=\"setumei\">［アフリカ中央部の国］</span></td></tr>"}
	};

	private static final String[][] REP_D_01318 = {
		{"</span></td></tr></td></tr><tr id=\"sub_yourei_4\" class=\"block\">",
		 "</span></td></tr><tr id=\"sub_yourei_4\" class=\"block\">"}
	};

	private static final String[][] REP_D_04007 = {
		{"<sup>1<sup>", "<sup>1</sup>"}
	};	

	private static final String[][] REP_H_01065 = {
		{"</span><tr><td><span class=\"branch3\">",
		 "</span></td></tr><tr><td><span class=\"branch3\">"}
	};
	
	/**
	 * Four spellings of the same commented-out button all end in the same well-formed comment, so
	 * whichever variant a page contains is normalized; once replaced, the result no longer matches
	 * the later rows.
	 */
	private static final String[][] REP_H_01619 = {
		{"<!--<input type=\"button\" value=\"活用表\"  onClick=\"openVerbTable('H3836')\"/>--/>",
		 "<!-- <input type=\"button\" value=\"活用表\"  onClick=\"openVerbTable('H3836')\"> -->"},

		{"<!--<input type=\"button\" value=\"活用表\"  onClick=\"openVerbTable('H3836')\"/>-->",
		 "<!-- <input type=\"button\" value=\"活用表\"  onClick=\"openVerbTable('H3836')\"> -->"},

		{"<!--<input type=\"button\" value=\"活用表\"  onClick=\"openVerbTable('H3836')\">--/>",
		 "<!-- <input type=\"button\" value=\"活用表\"  onClick=\"openVerbTable('H3836')\"> -->"},

		{"<!--<input type=\"button\" value=\"活用表\"  onClick=\"openVerbTable('H3836')\">-->",
		 "<!-- <input type=\"button\" value=\"活用表\"  onClick=\"openVerbTable('H3836')\"> -->"},
	};	
	/**
	 * Keys must be lowercase because fixSpecial lowercases the file name before the lookup.
	 */
	private static final HashMap<String,String[][]> FIX_MAP = new HashMap<String,String[][]>();
	static {
		FIX_MAP.put("a-00864.htm", REP_A_00864);
		FIX_MAP.put("c-01815.htm", REP_C_01815);
		FIX_MAP.put("d-01318.htm", REP_D_01318);
		FIX_MAP.put("d-04007.htm", REP_D_04007);
		FIX_MAP.put("h-01065.htm", REP_H_01065);
		FIX_MAP.put("h-01619.htm", REP_H_01619);
	}
		
	/**
	 * Used by fixHatuonChars: each key character is replaced by its value string, and characters
	 * that are neither keys, a-z, the listed punctuation nor '<' stop the whole program.
	 */
	private static final HashMap<Character,String> hatuonMap;
	static {
		hatuonMap = new HashMap<Character,String>();
		hatuonMap.put('+', "\u0251");
		hatuonMap.put('#', "\u025b");
		hatuonMap.put('%', "\u0153");
		hatuonMap.put('?', "\u0278");
		hatuonMap.put('$', "\u0254");
		hatuonMap.put('\'', "\u0259");
		hatuonMap.put('M', "\u0272");
		hatuonMap.put('G', "\u025b\u0300");
		hatuonMap.put('_', "\u0265");
		hatuonMap.put('0', "\u0292");
		hatuonMap.put('1', "a\u0303");
		hatuonMap.put('2', "\u0251\u0303");
		hatuonMap.put('3', "\u025b\u0303");
		hatuonMap.put('4', "\u0254\u0303");
		hatuonMap.put('5', "\u0153\u0303");
		hatuonMap.put('6', "\u0283");
		hatuonMap.put('7', "\u014b");
		hatuonMap.put('8', "\u03b8");
		hatuonMap.put('9', "\u00f0");
	}		
	
	/**
	 * HATUON_END and PHONETIC_END both equal the plain span close, so a bare search stops at the
	 * first close tag; findHatuon skips one nested span to reach the right one.
	 */
	private static final String HATUON_START = "<span class=\"hatuon\">";
	private static final String SPAN_START = "<span ";
	private static final String SPAN_END = "</span>";
	private static final String HATUON_END = SPAN_END;
	private static final String PHONETIC_START = "<span class=\"phonetic_inLine\">";
	private static final String PHONETIC_END = SPAN_END;
	
	/**
	 * fixGaiji writes a one-character value as a <gaiji> element holding its hex code, and copies
	 * a longer value, which may itself be markup, straight into the output.
	 */
	private static final HashMap<Character,String> gaijiMap;
	static {
		gaijiMap = new HashMap<Character,String>();
		gaijiMap.put('\u4e9c', "\u6798");
		gaijiMap.put('\u5516', "\u75ca");
		gaijiMap.put('\u3061', "\u05d0");
		gaijiMap.put('\u978d', "\u84b4");
		gaijiMap.put('\u9022', "\u7aa9");
		gaijiMap.put('\u63e1', "\u9eac");
		gaijiMap.put('\u5a03', "\u70bb");
		gaijiMap.put('\u963f', "\u57f5");
		gaijiMap.put('\u54c0', "\u7664");
		gaijiMap.put('\u611b', "\u579c");
		gaijiMap.put('\u674f', "\u7146");
		gaijiMap.put('\u6328', "\u8484");
		gaijiMap.put('\u59f6', "\u766d");
		gaijiMap.put('\u8475', "\u7350");
		gaijiMap.put('\u831c', "\u6410");
		gaijiMap.put('\u7a50', "\u9ab6");
		gaijiMap.put('\u60aa', "\u79b1");
		gaijiMap.put('\u3053', "\u00a9");
		gaijiMap.put('\u6e25', "\u76b6");
		gaijiMap.put('\u65ed', "\u7c0e");
		gaijiMap.put('\u306f', "<sup>1</sup>/<sub>2</sub>");
		gaijiMap.put('\u4ee5', "\u9127");
		gaijiMap.put('\u8466', "\u685b");
		gaijiMap.put('\u82a6', "\u9846");
		gaijiMap.put('\u9bf5', "\u8e70");
		gaijiMap.put('\u65a1', "\u9c5d");
		gaijiMap.put('\u6271', "(\u91d1+\u901a)");
		gaijiMap.put('\u6893', "\u7cdd");
		gaijiMap.put('\u5b9b', "\u9b10");
		gaijiMap.put('\u59d0', "\u6677");
		gaijiMap.put('\u867b', "\u55c9");
		gaijiMap.put('\u98f4', "\u6a45");
		gaijiMap.put('\u7d62', "\u9a38");
		gaijiMap.put('\u5727', "\u9f95");
		gaijiMap.put('\u306e', "<sup>1</sup>/<sub>3</sub>");
		gaijiMap.put('\u7dbe', "\u6963");
		gaijiMap.put('\u9b8e', "\u598d");
		gaijiMap.put('\u3042', "\u261e");
		gaijiMap.put('\u6216', "\u762d");
		gaijiMap.put('\u4f0a', "\u9239");
		gaijiMap.put('\u7c9f', "\u8dd7");
		gaijiMap.put('\u6697', "\u58a9");
		gaijiMap.put('\u6848', "\u7646");
		gaijiMap.put('\u5b89', "\u7619");
		gaijiMap.put('\u5eb5', "\u5608");
		gaijiMap.put('\u305b', "\u03b9");
		gaijiMap.put('\u4f4d', "\u82c6");
		gaijiMap.put('\u305d', "\u5350");
		gaijiMap.put('\u95c7', "\u8dd1");
		gaijiMap.put('\u305f', "\u2123");

		//undefined char
		gaijiMap.put('\u304f', "\ue200");
		gaijiMap.put('\u304a', "\ue201");
		gaijiMap.put('\u304b', "\ue202");
		gaijiMap.put('\u304d', "\ue203");
		gaijiMap.put('\u88b7', "\ue204");
		gaijiMap.put('\u3044', "\u221a3");
		gaijiMap.put('\u3046', "<sup>3</sup>\u221a9");
		gaijiMap.put('\u3048', "<sup>4</sup>\u221a10");
	}			
	
	/**
	 * The reluctant group stops at the first span close, so a gaiji span is expected to hold plain
	 * characters with no nested span.
	 */
	private static final String GAIJI_REGEXP = "<span class=\"gaiji\">(.+?)</span>";
	private static final Pattern GAIJI = Pattern.compile(GAIJI_REGEXP);
	
	private static final String CONJU_REGEXP = "onClick=\"openVerbTable\\('([^']+)'\\)\">";
	private static final Pattern CONJU = Pattern.compile(CONJU_REGEXP);
	
	/**
	 * Filled in pairs, headword markup first and entry body second; the even/odd numbering in
	 * loadItemPages(String) relies on this order.
	 */
	private final LinkedList<String> invalidItems = new LinkedList<String>();
	/**
	 * Group 1 is the id passed to init, group 2 the headword text. No DOTALL flag is set, which
	 * works because loadOneItemPage joins the page lines without separators.
	 */
	private static final String MIDASI_REGEXP =
		"<body onLoad=\"init\\('([^']+)'\\)\">.*?<span class=\"midasi\">(.*?)</span>";
	private static final Pattern MIDASI = Pattern.compile(MIDASI_REGEXP);
		
	/**
	 * find() rather than matches() is used, so for "a-00012.htm" group 1 is "00012"; names without
	 * digits right before ".htm", such as head files, do not match.
	 */
	private static Pattern HTM = Pattern.compile(".-([0-9]+)\\.htm");
	/**
	 * Shared across all letters of one run; a progress dot goes to standard error after every 1000
	 * pages.
	 */
	private int nLoaded = 0;
	
	/**
	 * Reads items2html.xsl and pdfindex.txt relative to the working directory and throws if either
	 * cannot be loaded, so nothing is printed before setup succeeds.
	 */
	public MakeBodyHtml() throws Exception {
		transformer = tFactory.newTransformer(new StreamSource("items2html.xsl"));
		nullOut = new StreamResult(new ByteArrayOutputStream(1024 * 1024));
		pdfRef = new RoyalPDFRef();
		pdfRef.init(new File("pdfindex.txt"));
	}
	
	/**
	 * Repairs applied to every page: first literal replacements in listed order, then regexes.
	 * Order matters, for example the full-width "＜span " repair runs before the row that fixes
	 * "＜i>" inside the same text.
	 */
	private String fixItem(String s) {
		String rep[][] = {
			{"<hr>", "<hr/>"},
			{"<a name=\"info1\">&nbsp;</a><span id=\"arrow_info1\" class=\"arrow\"  onClick=\"Display_block('info1')\">▼</span></a>",
			 "<a name=\"info1\">&nbsp;<span id=\"arrow_info1\" class=\"arrow\"  onClick=\"Display_block('info1')\">▼</span></a>"},
			{"<a name=\"yougo1\">&nbsp;</a><span id=\"arrow_yougo1\" class=\"arrow\"  onClick=\"Display_block('yougo1')\">▼</span></a>",
			 "<a name=\"yougo1\">&nbsp;<span id=\"arrow_yougo1\" class=\"arrow\"  onClick=\"Display_block('yougo1')\">▼</span></a>"},
			{"<a name=\"inyou1\">&nbsp;</a><span id=\"arrow_inyou1\" class=\"arrow\"  onClick=\"Display_block('inyou1')\">▼</span></a>",
			 "<a name=\"inyou1\">&nbsp;<span id=\"arrow_inyou1\" class=\"arrow\"  onClick=\"Display_block('inyou1')\">▼</span></a>"},
			{"<span class=\"gogen\">(<ギリシアの地方Attique)</span>",
			 "<span class=\"gogen\">(＜ギリシアの地方Attique)</span>"},		

			{"＜a name=\"yourei_1\">", "<a name=\"yourei_1\">"},		

			{"<a name=\"kanren1\">&nbsp;</a><span id=\"arrow_kanren1\" class=\"arrow\"  onClick=\"Display_block('kanren1')\">▼</span></a>",
			 "<a name=\"kanren1\">&nbsp;<span id=\"arrow_kanren1\" class=\"arrow\"  onClick=\"Display_block('kanren1')\">▼</span></a>"},
			

			{"<span class=\"gogen\">(<it.)</span>", "<span class=\"gogen\">(＜it.)</span>"},
			{"<span class=\"gogen\">(<angl.)</span>", "<span class=\"gogen\">(＜angl.)</span>"},
			{"<span class=\"gogen\">(<数学者Hermite)</span>", "<span class=\"gogen\">(＜数学者Hermite)</span>"},
			{"<span class=\"gogen\">(<イタリア北部の州Lombardie)</span>", 
			 "<span class=\"gogen\">(＜イタリア北部の州Lombardie)</span>"},
			
			{"＜span ", "<span "},
			{"［例：h&eacute;mo＜i>rragie</i>「出血」］</span>",
			          "［例：h&eacute;mo<i>rragie</i>「出血」］</span>"},
			{"<span class=\"gogen\">(<gr.)</span>", "<span class=\"gogen\">(gr.)</span>"},	
			{"<tr id=\"sub_kanren1\" class=\"block\"><span class=\"tyuki\">(<span class=\"aster\"><td><table>＊</span>", 
			 "<tr id=\"sub_kanren1\" class=\"block\"><td><table><span class=\"tyuki\">(<span class=\"aster\">＊</span>"},
			 {"<span class=\"gogen\">(<タイ王国の旧称Siam)</span>", 
					 "<span class=\"gogen\">(＜タイ王国の旧称Siam)</span>"},
		};
		for(int i = 0; i < rep.length; ++i)
			s = s.replace(rep[i][0], rep[i][1]);
		
		// Turns an input start tag into an empty element. For example <input type="button"
		// value="x"> becomes <input type="button" value="x"/>. The class excludes '/', so a tag
		// already containing a slash is not matched.
		String rep2[][] = {
				{"(<input[^/<>]+?)>", "$1/>"}
		};
		for(int i = 0; i < rep2.length; ++i)
			s = s.replaceAll(rep2[i][0], rep2[i][1]);
		
		return s;
	}
	
	/**
	 * Applies the extra FIX_MAP rows for this file name after fixItem; pages without an entry come
	 * back unchanged.
	 */
	private String fixSpecial(File file, String s) {
		String name = file.getName().toLowerCase();
		
		String[][] rep = FIX_MAP.get(name);
		if(rep == null) {
			return s;
		}
		for(int i = 0; i < rep.length; ++i)
			s = s.replace(rep[i][0], rep[i][1]);				
		
		return s;
	}
	
	/**
	 * Converts the phonetic text one character at a time. For '<', the text up to the next '>' is
	 * copied. If the character two places after that '>' is also '<', copying goes on to the
	 * following '>'. For example "<b>a</b>" is copied whole and the 'a' is not mapped. A '<' with
	 * no '>' is only reported and dropped. An unknown character calls System.exit(1) and ends the
	 * whole run.
	 */
	private String fixHatuonChars(String hatuon) {
		final StringBuffer sb = new StringBuffer();
		for(int i = 0; i < hatuon.length(); ++i) {
			final char ch = hatuon.charAt(i);
			final String ipa = hatuonMap.get(ch);
			
			if(ipa != null) sb.append(ipa);
			else if('a' <= ch && ch <= 'z') sb.append(ch);
			else switch(ch) {
			case ' ':
			case ';':
			case '.':
			case ',':
			case '/':
			case '~':
			case '-':
			case '(':
			case ')':				
				sb.append(ch); break;
			case '<':
			{
				int close = hatuon.indexOf('>', i);
				if(close > 0) {
					if(close + 2 < hatuon.length()) {
						if(hatuon.charAt(close+2) == '<')
							close = hatuon.indexOf('>', close + 2);
					}
					sb.append(hatuon.substring(i, close + 1));
					i = close; }
				else {
					System.err.println("invalid hatuon: " + hatuon);
				}
			}
				break;
			
			default:
				System.err.println("unknown " + ch + " in " + hatuon);
				System.exit(1);
			}
		}
		return sb.toString();
	}
	/**
	 * Returns the content bounds {start, end} of whichever hatuon or phonetic span appears first
	 * at or after fromIdx, or null if neither does. For hatuon, a nested span opening before the
	 * first close moves end to the close after the nested one. For example, in ab<span
	 * class="x">c</span>d</span>, end lands on the outer close. Every opening tag needs a matching
	 * close after it.
	 */
	private int[] findHatuon(String item, int fromIdx) {
		int start = item.indexOf(HATUON_START, fromIdx);
		final int phonetic = item.indexOf(PHONETIC_START, fromIdx);
		if(start >= 0 && (phonetic < 0 || start < phonetic)) {
			start += HATUON_START.length();
			int end = item.indexOf(HATUON_END, start);
			int sub = item.indexOf(SPAN_START, start);
			if(sub > 0 && sub < end) {
				sub = item.indexOf(HATUON_END, sub);
				if(sub > 0) end = item.indexOf(HATUON_END, sub + HATUON_END.length());
			}
			return new int[] {start, end};
		}
		
		start = phonetic;
		if(start >= 0) {
			start += PHONETIC_START.length();
			int end = item.indexOf(PHONETIC_END, start);
			return new int[]{start,end};
		}
		return null;
	}
	/**
	 * Copies text between spans unchanged and replaces each span's content with fixHatuonChars
	 * output. beginIdx moves to the content end, so the closing tag is copied on the next pass.
	 */
	private String fixHatuon(String item) {
		int beginIdx = 0;
		final StringBuffer sb = new StringBuffer();
		while(beginIdx < item.length()) {
			int[] hatuon = findHatuon(item, beginIdx);
			if(hatuon == null) {
				sb.append(item.substring(beginIdx));
				break;
			}
			
			String s = item.substring(hatuon[0], hatuon[1]);
			sb.append(item.substring(beginIdx, hatuon[0]));
			sb.append(fixHatuonChars(s));
			
			beginIdx = hatuon[1];
		}
		return sb.toString();
	}
	
	/**
	 * Writes each distinct gaijiMap value to standard error in sorted order, followed by the hex
	 * code of each of its chars.
	 */
	static void showGaiji() {
		final Set<String> set = new TreeSet<String>(gaijiMap.values());
		for(String s : set) {
			System.err.print(String.format("%s\t0x", s));
			for(int i = 0; i < s.length(); ++i)
				System.err.print(String.format("%04X ",(int)s.charAt(i)));
			System.err.println();
		}
	}
	/**
	 * Drops the gaiji span wrapper and replaces each character inside it separately, so a span
	 * with two characters yields two outputs. For example, a value of one char U+6798 gives
	 * <gaiji>6798</gaiji>; %x prints lowercase hex without padding. An unknown character is
	 * reported and kept in its own gaiji span.
	 */
	private String fixGaiji(String s) {
		final StringBuffer sb = new StringBuffer();
		final Matcher m = GAIJI.matcher(s);
		int prev = 0;
		while(m.find()) {
			sb.append(s.substring(prev, m.start()));
			final String gaiji = m.group(1);
			for(int i = 0; i < gaiji.length(); ++i) {
				final Character c = gaiji.charAt(i);
				final String repl = gaijiMap.get(c);
				
				if(repl == null || repl.length() <= 0) {
					System.err.println("unknown gaiji: " + c);
					sb.append("<span class=\"gaiji\">").append(c).append("</span>");
				}
				else {
					if(repl.length() == 1)
						sb.append(String.format("<gaiji>%x</gaiji>", (int)repl.charAt(0)));
					else
						sb.append(repl);
				}
			}
			prev = m.end();		
		}
		if(prev < s.length())
			sb.append(s.substring(prev));
		return sb.toString();
	}
	
	/**
	 * Looks for a sibling page named with "_head.htm" in place of ".htm" and returns the id from
	 * the first openVerbTable call found in it. Returns null when that file is absent or has no
	 * such call.
	 */
	private String getConjuId(File item) throws Exception {
		String path = item.getAbsolutePath().replace(".htm", "_head.htm");
		File file = new File(path);
		
		if(!file.isFile())
			return null;
				
		InputStream is = new FileInputStream(file);
		BufferedReader br = new BufferedReader(
				new InputStreamReader(is, "Windows-31J"));

		String ret = null;
		for(String line;null!=(line=br.readLine()); ) {
			Matcher m = CONJU.matcher(line);
			if(m.find()) {
				ret = m.group(1);
				break;
			}
		}
		
		br.close();
		is.close();
		return ret;
	}
	
	/**
	 * Wraps the entry in the same prolog and root that outHeader prints, so entities resolve as
	 * they will in the final output. The DTD paths are relative to the working directory. Any
	 * transform exception marks the entry invalid and records the pair for erritems.txt.
	 */
	private boolean checkItem(String midasi, String dtd) {
		final String xml = "<?xml version=\"1.0\"?><!DOCTYPE Dummy PUBLIC \"Dummy\" \"dtd/Dummy.dtd\" [<!ENTITY % ISOCommon PUBLIC \"-//ISO//ISO Common//EN\" \"dtd/ISOCommon.dtd\" >%ISOCommon;]>"
			 + "<royal>" + midasi + dtd + "</royal>";
		
		try {
			final StreamSource source =
				new StreamSource(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			transformer.transform(source, nullOut);
			return true;
		} catch (Exception e) {
			System.err.println("WARN: invalid item text found at \"" + midasi + "\"");
			invalidItems.add(midasi);
			invalidItems.add(dtd);
			return false;
		}
	}
	
	/**
	 * Inserts <dt id="ID">headword</dt>, plus a <conju> element when a conjugation id exists,
	 * right before the body tag. For example, init('A-00001') with headword "abc" gives <dt
	 * id="A-00001">abc</dt><body .... A page without a match is returned unchanged and never
	 * validated. A failed check returns an empty string, so only an empty line is printed for it.
	 */
	private String appendMidasi(String s, String conjuId) {
		final Matcher m = MIDASI.matcher(s);
		if(m.find()) {
			String midasi = String.format("<dt id=\"%s\">%s</dt>", m.group(1), m.group(2));
			String dtd = s.substring(m.start());

			if(conjuId != null) {
				midasi += "<conju>" + conjuId + "</conju>";
			}
			
			if(checkItem(midasi, dtd)) 
				return s.substring(0, m.start()) + midasi + dtd;
			else
				return ""; //LOST!!!
		}
		return s;
	}
	
	/**
	 * Skips lines until one starting with "<body " and keeps that line untrimmed. Later lines are
	 * trimmed, blanks dropped, and all joined with no separator up to and including the first line
	 * starting with "</body>". The repair steps run in a fixed order, with appendMidasi last so
	 * validation sees the repaired text.
	 */
	private void loadOneItemPage(File item) throws Exception {
		InputStream is = new FileInputStream(item);
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "Windows-31J"));
		StringBuffer sb = new StringBuffer();
		
		String head;
		while(null!=(head=br.readLine()) && !head.startsWith("<body ")) {}
		sb.append(head);
		for(String line;null!=(line=br.readLine());) {
			line = line.trim();
			if(line.isEmpty()) continue;
			sb.append(line);
			if(line.startsWith("</body>")) break;
		}
		final String conjuId = getConjuId(item);
		String s = sb.toString();
		s = fixItem(s);
		s = fixSpecial(item, s);
		s = fixHatuon(s);
		s = fixGaiji(s);
		s = appendMidasi(s, conjuId);
		
		// This page holds two entries. The replacement needs the dt inserted by appendMidasi: the
		// first entry is renumbered, closed early, and the second gets its own dt and body on a
		// new output line.
		if(item.getName().equals("r-02616.htm")) {
			//特別処置が必要！！
			s = s.replace("<dt id=\"R-02616\">retraiter</dt><body onLoad=\"init('R-02616')\">",
			              "<dt id=\"R-02615\">retraiter</dt><body onLoad=\"init('R-02615')\">");
			s = s.replace("<span class=\"doui\">(=battre an retraite)</span><a name=\"page_top\"><span class=\"midasi\">retranchement</span></a>",
			              "<span class=\"doui\">(=battre an retraite)</span></td></tr></table><hr/></body>" +
			              System.getProperty("line.separator") +
			              "<dt id=\"R-02616\">retranchement</dt><body onLoad=\"init('R-02616')\">" +
			              "<table><tr><td><a name=\"page_top\"><span class=\"midasi\">retranchement</span></a>");
		}
		
		// makeRef runs after validation, so the references it adds are not part of the checked
		// text.
		s = pdfRef.makeRef(s);
		System.out.println(s);
		br.close();
		is.close();
	}
	
	/**
	 * Returns the largest number from names matching HTM, or 0 when none match. Leading zeros are
	 * harmless in base 10: "b-00345.htm" gives 345.
	 */
	private int maxFileId(File dir) throws Exception {
		int max = 0;
		for(String name : dir.list()) {
			Matcher m = HTM.matcher(name);
			if(m.find()) {
				int n = Integer.parseInt(m.group(1), 10);
				if(n > max) max = n;
			}
		}
		return max;
	}
	
	/**
	 * Tries every number from 1 to the maximum as base-%05d.htm and processes pages in numeric
	 * order, not directory listing order. A gap is reported on a fresh line so it does not run
	 * into the progress dots.
	 */
	private void loadItemPages(String base, File dir) throws Exception{
		int max = maxFileId(dir); // maximum file id found in the dir
		for(int i = 1; i <= max; ++i) {
			final String name = String.format("%s-%05d.htm", base, i);
			final File item = new File(dir.getAbsolutePath(), name);
			if(item.isFile()) {
				loadOneItemPage(item);
				++nLoaded;
				if(nLoaded % 1000 == 0) {
					System.err.print(".");
				}
			}
			else {
				System.err.println();
				System.err.println("WARN: cannot find " + name + ", skip it!");
			}
		}
	}
	
	/**
	 * Must run before any entry is printed; its prolog matches the one checkItem builds so each
	 * entry is checked in the same context.
	 */
	private void outHeader() throws Exception {
		System.out.println("<?xml version=\"1.0\"?>");
		System.out.println("<!DOCTYPE Dummy PUBLIC \"Dummy\" \"dtd/Dummy.dtd\" [");
		System.out.println("<!ENTITY % ISOCommon PUBLIC \"-//ISO//ISO Common//EN\" \"dtd/ISOCommon.dtd\" >");
		System.out.println("%ISOCommon;");
		System.out.println("]>");
		System.out.println("<royal>");
	}
	
	private void outTail() throws Exception {
		System.out.println("</royal>");
	}
	
	/**
	 * Stops the program with status 1 before any output when the path is missing or is not a
	 * directory.
	 */
	static void checkDirectory(File dir) {
		if(!dir.isDirectory()) {
			System.err.println("**************************");
			if(dir.exists())
				System.err.println("ERROR: " + dir + " is not a directory.");
			else 
				System.err.println("ERROR: cannot find " + dir);
			System.err.println("**************************");
			System.exit(1);			
		}
	}
	
	/**
	 * A one-character directory name is treated as a single letter directory. Any other name is
	 * treated as a parent holding subdirectories a to z, with each letter printed to standard
	 * error as progress. The header and tail wrap the entries in both cases.
	 */
	private void loadItemPages(String itemPages) throws Exception {
		File d = new File(itemPages);
		checkDirectory(d);
		
		final String name = d.getName();
		outHeader();
		if(name.length() == 1) { //itempages/[a-z]
			loadItemPages(name, d);
		}
		else { //itempages/*
			for(char alph = 'a'; alph <= 'z'; ++alph) {
				System.err.print(alph);
				d = new File(itemPages, Character.toString(alph));
				if(!d.isDirectory()) {
					System.err.println();
					System.err.println("WARN: cannot find " + d + ", skip it!");
					continue;
				}
				loadItemPages(d.getName(), d);
			}
		}
		outTail();
		System.err.println();
		System.err.println("done. " + nLoaded + " entries");
		
		if(!invalidItems.isEmpty()) {
			// A separator goes before every even index, so each headword and body pair sits under
			// one separator line; the count printed is half the list size.
			PrintWriter pw = new PrintWriter(new File("erritems.txt"), "UTF-8");
			int i = 0;
			for(String s : invalidItems) {
				if(i % 2 == 0)
					pw.println("===========================");
				pw.println(s);
				++i;
			}
			pw.flush();
			pw.close();
			
			System.err.println("WARN: " + invalidItems.size()/2 + " invalid entries found. See erritems.txt");
		}
	}
	
	/**
	 * Sets UTF-8 output before anything is printed. Exceptions are only printed, and the process
	 * is not given a failing exit code.
	 */
	public static void main(String[] args) {
		if(args.length > 0) {
			ZephyrUtil.setUTF8Output();
			try {
				new MakeBodyHtml().loadItemPages(args[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			System.err.println("Usage: java MakeBodyHtml <SOME_DIR>/royal/contents/fr/itempages{/[a-z]}");
		}
	}
}
