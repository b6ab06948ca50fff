/*
 * Converts a Japanese–Latin dictionary text into HTML on standard output. Japanese
 * cross-references become links to other entries of the same output, and Latin words in sense
 * paragraphs become links into body-lajp.html. Latin ids are read first from that HTML file into
 * latinIdMap. The text is then read in one pass, a reading block followed by entries, which fills
 * kanaMap, dtIdMap and the entries list. Links are added only after all entries are buffered,
 * since a reference may name a headword that appears later.
 */
package zephyr.kenkyusya.lajp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.AppendJPKeys;
import zephyr.util.MultiHashMap;
import zephyr.util.ZephyrUtil;

/**
 * 和羅辞書のテキストをHTMLに変換し、羅和辞書(body-lajp.html)へのリンクを付ける
 *
 */
public class MakeJpLaBodyHtml {
    //======= LatinJPファイル(body-lajp.html)関連 ========
    private final HashMap<String, Integer> latinIdMap = new HashMap<String, Integer>();
    /**
     * Captures the numeric id and the raw headword text of a dt element; only the first match on
     * each line is used.
     */
    private static final String DT_ID_REGEXP = "<dt id=\"([0-9]+)\">(.+?)</dt>";
    private static final Pattern DT_ID		= Pattern.compile(DT_ID_REGEXP);
    /**
     * The Latin pass also scans the anchors that the Japanese pass has already inserted into
     * paragraphs, so these tag words must never be treated as Latin words.
     */
    private static final String [] TAGNAMES = { "a", "href" };

    //================ Body関連 ===================
    private static final String MIDASHI_START = "見だし開始";
    private static final String MIDASHI_END = "見だし終了";
    /**
     * A line equal to this closes the current entry; text after the final delimiter is never
     * stored.
     */
    private static final String ENTRY_DELIM = "======";
    /**
     * Headword to its readings; the constructor seeds it and loadMidashi adds the file's pairs.
     */
    private MultiHashMap<String,String> kanaMap = new MultiHashMap<String,String>(); 
    /**
     * A reading keyed with the half-width middle dot is stored under the full-width spelling too,
     * so either form of the headword finds it.
     */
    private static final String NAKAGURO_HALF = "\uff65";
    private static final String NAKAGURO_FULL = "\u30fb";

    private final LinkedList<String> entries = new LinkedList<String>();
    /**
     * Headword to the dt id of its first occurrence, the target of Japanese cross-reference links.
     */
    private final HashMap<String,Integer> dtIdMap = new HashMap<String,Integer>();

    //=================== JPrefの変換 ======================
    private static final String JPREF_REGEXP  = "(⇒(.+?)．)|(\\(＝(.+?)\\))";
    /**
     * Group 2 holds the text of an arrow reference ending in a full-width period, group 4 the text
     * of a parenthesized equals reference; only that inner text gets linked.
     */
    private static final Pattern JPREF 		  = Pattern.compile(JPREF_REGEXP);

    private static final String JPREFWORD_REGEXP  = "([^, ]+)";
    /**
     * Each run without comma or space is one candidate headword, so a list such as 愛, 恋 gives two
     * lookups.
     */
    private static final Pattern JPREFWORD 		  = Pattern.compile(JPREFWORD_REGEXP);

    private static final String LAREF_REGEXP  = "([a-zA-Z]+)";
    /**
     * Only ASCII letter runs are Latin candidates; digits and Japanese text between them pass
     * through unlinked.
     */
    private static final Pattern LAREF 		  = Pattern.compile(LAREF_REGEXP);

    private static final String PARA_REGEXP  = "<p>(.+?)</p>";
    /**
     * Non-greedy, so each paragraph of an entry is handled separately; entries contain no line
     * breaks.
     */
    private static final Pattern PARA 		  = Pattern.compile(PARA_REGEXP);
    
    //使われているラテン語の単語のIDとファイル(body-lajp.html)のIDとを対応づける
    private void loadLAJPBody(String filename) throws Exception {
        FileInputStream fis = new FileInputStream(new File(filename));
        BufferedReader din = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
        String line;
        int n = 0;
        while ((line=din.readLine()) != null) {
            Matcher m = DT_ID.matcher(line);
            if (m.find()) {
                String head = m.group(2);
                Integer id = Integer.parseInt(m.group(1));
                // A dt may list several comma-separated forms; each is normalized and lower-cased
                // to match the lower-cased lookups in appendLArefPara.
                for (String str : head.split(", *")) {
                	str = ZephyrUtil.makeKey(ZephyrUtil.hex2uni(str), true).toLowerCase();
                	// When a form occurs in more than one entry, the first id wins.
                	if ( ! latinIdMap.containsKey(str) )
                		latinIdMap.put(str, id);
                }
                n++;
            }
        }
        din.close();
        System.err.println("load " + n + " latin-japanese entries' id");
        // 「タグ」の除去
        for (String k : TAGNAMES)
        	latinIdMap.remove(k);
    }
	/**
	 * Seeds readings for some headwords; loadMidashi adds more, and lookups return a list per
	 * headword.
	 */
	MakeJpLaBodyHtml() {
		// ハードコード
		kanaMap.put("安楽死", "あんらくし");
		kanaMap.put("引力", "いんりょく");
		kanaMap.put("運命", "うんめい");
		kanaMap.put("遠慮", "えんりょ");
		kanaMap.put("顔料", "がんりょう");
		kanaMap.put("緩和", "かんわ");
		kanaMap.put("吟味", "ぎんみ");
		kanaMap.put("金利", "きんり");
		kanaMap.put("軍服", "ぐんぷく");
		kanaMap.put("訓練", "くんれん");
		kanaMap.put("権力", "けんりょく");
		kanaMap.put("言論", "げんろん");
		kanaMap.put("山脈", "さんみゃく");
		kanaMap.put("人類学", "じんるいがく");
		kanaMap.put("神話", "しんわ");
		kanaMap.put("寸法", "すんぽう");
		kanaMap.put("全力", "ぜんりょく");
		kanaMap.put("洗練", "せんれん");
		kanaMap.put("増大", "ぞうだい");
		kanaMap.put("担保", "たんぽ");
		kanaMap.put("暖炉", "だんろ");
		kanaMap.put("陳列", "ちんれつ");
		kanaMap.put("連れる", "つれる");
		kanaMap.put("天文学", "てんもんがく");
		kanaMap.put("電話", "でんわ");
		kanaMap.put("貪欲", "どんよく");
		kanaMap.put("難民", "なんみん");
		kanaMap.put("任命", "にんめい");
		kanaMap.put("年齢", "ねんれい");
		kanaMap.put("反論", "はんろん");
		kanaMap.put("貧乏", "びんぼう");
		kanaMap.put("分別", "ふんべつ");
		kanaMap.put("分裂", "ぶんれつ");
		kanaMap.put("弁論", "べんろん");
		kanaMap.put("万年筆", "まんねんひつ");
		kanaMap.put("民族", "みんぞく");
		kanaMap.put("群れ", "むれ");
		kanaMap.put("綿密", "めんみつ");
		kanaMap.put("問題", "もんだい");
		kanaMap.put("和らげる", "やわらげる");
		kanaMap.put("揺れる", "ゆれる");
		kanaMap.put("弱る", "よわる");
		kanaMap.put("乱用", "らんよう");
		kanaMap.put("倫理", "りんり");
		kanaMap.put("連絡", "れんらく");
		kanaMap.put("論理", "ろんり");
		kanaMap.put("湾", "わん");
	}
	// ファイル中の「見だし開始」〜「見だし終了」までを読んで、読みをロードする。
	private void loadMidashi(BufferedReader din) throws Exception {
		// The reading block must start on the very first line, otherwise the whole conversion
		// fails.
		if (! MIDASHI_START.equals(din.readLine()))
			throw new Exception ("missing " + MIDASHI_START);
		String line;
		while ( (line=din.readLine())!=null ) {
			if (line.equals(MIDASHI_END)) break;
			// Lines must be headword, tab, reading; lines with any other field count are skipped
			// silently.
			String []pair = line.trim().split("\t");
			if (pair.length==2) {
				kanaMap.put(pair[0], pair[1]);
				if (pair[0].contains(NAKAGURO_HALF)) {
					String k = pair[0].replace(NAKAGURO_HALF, NAKAGURO_FULL);
					kanaMap.put(k, pair[1]);
				}
			}
		}
		System.err.println("load " + kanaMap.size() + " kana entries");
	}
	// ファイル中のエントリー部分を読んで、それぞれのヘッドワードに対応するIDを決める
	private void loadBody(BufferedReader din) throws Exception {
		StringBuffer result = new StringBuffer();
		String line;
		int n = 0;
		while ((line=din.readLine())!=null) {
			// Blank lines are skipped, so the charAt(0) test below never sees an empty string.
			if (line.trim().isEmpty()) continue;
			if (line.equals(ENTRY_DELIM)) {// 1エントリ終了
				result.append("</dd>");
				entries.add(result.toString());
				result = new StringBuffer();
			} else if (line.charAt(0) != ' ') { // ヘッドワード
				// Unindented lines are headwords and take the next sequential id, e.g. the third
				// headword in the file becomes dt id 2.
				String head = line.trim();
				LinkedList<String> kanalist = kanaMap.getWithoutNull(head);
				result.append("<dt id=\"");
				result.append(n);
				// A repeated headword keeps the id of its first entry, so cross-references point
				// to the earliest one.
				if (! dtIdMap.containsKey(head))
					dtIdMap.put(head, n);
				n++;
				result.append("\">");
				result.append(head);
				for (String k : kanalist) {
					result.append("【");
					result.append(k);
					result.append("】");
				}
				result.append("</dt>");
				// When no reading was supplied, one made from the headword is used; a warning is
				// printed only if none can be made and the headword does not start with kana.
				if (kanalist.isEmpty()) {
					// 読みが登録されていない場合は、見出しから作った読みを使う。
					String kan = AppendJPKeys.makeKana(head);
					if (kan != null) {
						result.append("<key type=\"かな\">");
						result.append(kan);
						result.append("</key>");
					} else if (! AppendJPKeys.isKana(head.charAt(0))) {// かなで始まる見出しは除外
						System.err.println("WARN: missing kana: " + head);
					}
				}
				result.append("<dd>");
			} else { // 意味
				// Indented lines are sense text, one paragraph each; only these paragraphs receive
				// Latin links later.
				result.append("<p>");
				result.append(line.trim());
				result.append("</p>");
			}
		}
	}
	/**
	 * Links each separated word to its entry in this output and copies separators and unknown
	 * words unchanged. For example, with 愛 at id 12 and 恋 not a headword, 愛, 恋 becomes a link to
	 * #12 followed by plain ", 恋".
	 */
	private void appendJPref(StringBuffer buf, String str) {
		int end = 0;
		Matcher m = JPREFWORD.matcher(str);
		while(m.find()) {
			if (end<m.start(1))
				buf.append(str.substring(end, m.start(1)));
			String head = m.group(1);
			Integer id = dtIdMap.get(head);
			if (id != null) {
				buf.append(String.format("<a href=\"#%d\">%s</a>", id, head));
			} else {
				buf.append(head);
			}
			end = m.end(1);
		}
		if (end<str.length())
			buf.append(str.substring(end));
	}
	/**
	 * Rebuilds the line, replacing only the inner text of each arrow or equals reference; the
	 * arrow, closing period and parentheses stay outside the links.
	 */
	private String appendJPref(String line) {
		int end = 0;
		StringBuffer buf = new StringBuffer();
		Matcher m = JPREF.matcher(line);
		while(m.find()) {
			// Exactly one alternative matched; a non-null group 1 means the arrow form.
			int pos = (null != m.group(1))? 2:4;
			if (end<m.start(pos))
				buf.append(line.substring(end, m.start(pos)));
			appendJPref(buf, m.group(pos));
			end = m.end(pos);
		}
		if (end<line.length())
			buf.append(line.substring(end));
		return buf.toString();
	}

	/**
	 * Looks up each letter run lower-cased but prints it in its original case.
	 */
	private void appendLArefPara(StringBuffer buf, String str) {
		int end = 0;
		Matcher m = LAREF.matcher(str);
		while(m.find()) {
			if (end<m.start(1))
				buf.append(str.substring(end, m.start(1)));
			String head = m.group(1);
			head = head.toLowerCase();
			Integer id = latinIdMap.get(head);
			if (id != null) {
				buf.append(String.format("<a href=\"body-lajp.html#%d\">%s</a>", id, m.group(1)));
			} else {
				buf.append(m.group(1));
			}
			end = m.end(1);
		}
		if (end<str.length())
			buf.append(str.substring(end));
	}

	/**
	 * Latin linking is confined to paragraphs, so dt headwords and reading keys are left alone.
	 */
	private String appendLAref(String line) {
		int end = 0;
		StringBuffer buf = new StringBuffer();
		Matcher m = PARA.matcher(line);
		while(m.find()) {
			if (end<m.start(1))
				buf.append(line.substring(end, m.start(1)));
			appendLArefPara(buf, m.group(1));
			end = m.end(1);
		}
		if (end<line.length())
			buf.append(line.substring(end));
		return buf.toString();
	}

	private void outBody() {
		// Japanese links must be added first: the Latin pass then sees their tags, which is why
		// those tag words were removed from latinIdMap.
		for (String ent : entries)
			System.out.println(appendLAref(appendJPref(ent)));
		System.err.println("done. " + entries.size() + " entries");
	}

	private void loadTxt(String filename) throws Exception {
        FileInputStream fis = new FileInputStream(new File(filename));
        BufferedReader din = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
        // Printed before reading, so a failed load still leaves this opening tag on standard
        // output.
        System.out.println("<html><body>");
        try {
            loadMidashi(din);
            loadBody(din);
        } finally {
            din.close();
        }
        // Runs only after the input is closed and every entry is buffered.
        outBody();
        System.out.println("</body></html>");
	}
	public static void main(String[] args) {
		if (args.length >= 2) {
			MakeJpLaBodyHtml obj = new MakeJpLaBodyHtml();
			try {
				ZephyrUtil.setShiftJisOutput();
				// Latin ids must be loaded before loadTxt, which writes the linked output.
				obj.loadLAJPBody(args[1]);
				obj.loadTxt(args[0]);
			} catch (Exception e) {
				// A failure only prints the trace; output written so far remains and the process
				// ends normally.
				e.printStackTrace();
			}
		} else {
			System.err.println("Usage: java MakeJpLaBodyHtml kenkyusya-jpla.txt body-lajp.html");
		}
	}
}
