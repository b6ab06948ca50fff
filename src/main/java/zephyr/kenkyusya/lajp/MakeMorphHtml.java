/*
 * Builds morph.html on standard output from a list of Latin word forms. Each form gets links to
 * entries of body-lajp.html and of a Whitaker dictionary HTML file, followed by its grammatical
 * description turned into Japanese abbreviations. Both HTML files are read first into id maps,
 * along with the set of deponent headwords. The form list is then streamed, each line printed at
 * once as a dt/dd pair. Lookups try the form as written, an r-suffixed form for deponents, and its
 * i/j and u/v spellings.
 */
package zephyr.kenkyusya.lajp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.MultiHashMap;
import zephyr.util.ZephyrUtil;

/**
 * 語形変化のテキストからmorph.htmlを作成する.
 * 各語形にbody-lajp.htmlとWhitakerの辞書へのリンクを付ける.
 */
public class MakeMorphHtml {
    //=============== Latin-Japanese Body ==================
    private final MultiHashMap<String,String> dictIdMap = new MultiHashMap<String,String>();
    /**
     * Whitaker headwords whose line contains DEP followed by a quote; these are also looked up
     * with a trailing r.
     */
    private final HashSet<String> depSet = new HashSet<String>();
    /**
     * Normalized body-lajp.html headword to every id it appears under.
     */
    private final MultiHashMap<String,String> bodyIdMap = new MultiHashMap<String,String>();
    private static final String DT_ID_REGEXP = "<dt id=\"([0-9]+)\">(.+?)</dt>";
    private static final Pattern DT_ID		= Pattern.compile(DT_ID_REGEXP);
    /**
     * Matches only dt elements whose text ends in an asterisk; the captured headword excludes it.
     */
    private static final String DICT_ENT_REGEXP = "<dt id=\"([0-9]+)\">(.+?)\\*</dt>";
    private static final Pattern DICT_ENT		= Pattern.compile(DICT_ENT_REGEXP);

    //======= Latin解析関連 ========
    private static final String MORPHKEY_REGEXP = "([a-z123]+)|(<a .+?</a>)";
    /**
     * Group 1 is a grammar key of lower-case letters and the digits 1 to 3, such as 3rd or nom;
     * group 2 is a whole anchor element, copied untouched so its letters are not translated.
     */
    private static final Pattern MORPHKEY = Pattern.compile(MORPHKEY_REGEXP);
    /**
     * Grammar key to Japanese abbreviation; keys absent here are printed unchanged.
     */
    private static final HashMap<String, String> morphKeyMap = new HashMap<String, String>();
    static {
    	morphKeyMap.put("noun", "名");
    	morphKeyMap.put("pron", "代");
    	morphKeyMap.put("adj", "形");
    	morphKeyMap.put("num", "数");
    	morphKeyMap.put("adv", "副");
    	morphKeyMap.put("verb", "動");
    	morphKeyMap.put("part", "分詞");
    	morphKeyMap.put("prep", "前");
    	morphKeyMap.put("conj", "接");
    	morphKeyMap.put("inter", "感");
    	morphKeyMap.put("m", "男");
    	morphKeyMap.put("f", "女");
    	morphKeyMap.put("n", "中");
    	morphKeyMap.put("nom", "主");
    	morphKeyMap.put("voc", "呼");
    	morphKeyMap.put("gen", "属");
    	morphKeyMap.put("dat", "与");
    	morphKeyMap.put("acc", "対");
    	morphKeyMap.put("abl", "奪");
    	morphKeyMap.put("loc", "地");
    	morphKeyMap.put("sg", "単");
    	morphKeyMap.put("pl", "複");
    	morphKeyMap.put("1st", "１");
    	morphKeyMap.put("2nd", "２");
    	morphKeyMap.put("3rd", "３");
    	morphKeyMap.put("comp", "比");
    	morphKeyMap.put("super", "最");
    	morphKeyMap.put("card", "基数詞"); // cardinal
    	morphKeyMap.put("ord", "序数詞"); // ordinal
    	morphKeyMap.put("dist", "配分詞");
    	morphKeyMap.put("adverb", "数副詞");
    	morphKeyMap.put("pres", "現");
    	morphKeyMap.put("impf", "未完"); // imperfect
    	morphKeyMap.put("fut", "未来");
    	morphKeyMap.put("perf", "完");
    	morphKeyMap.put("plup", "過完"); // pluperfect
    	morphKeyMap.put("futp", "未来完"); // future perfect
    	morphKeyMap.put("act", "能");
    	morphKeyMap.put("pass", "受");
    	morphKeyMap.put("ind", "直");
    	morphKeyMap.put("sub", "接");
    	morphKeyMap.put("imp", "命");
    	morphKeyMap.put("inf", "不");
    	morphKeyMap.put("part", "分詞");
    }
    /**
     * Latin-JapaneseのBodyファイル (body-lajp.html)
     * @param filename ファイル名
     * @throws Exception
     */
    private void loadLajpBody(String filename) throws Exception {
        FileInputStream fis = new FileInputStream(new File(filename));
        // The whole dt text is normalized as a single key, without splitting at commas.
        BufferedReader din = new BufferedReader(new InputStreamReader(fis, "Windows-31J"));
        String line;
        while ((line=din.readLine()) != null) {
            Matcher m = DT_ID.matcher(line);
            if (m.find()) {
            	String base = ZephyrUtil.hex2uni(m.group(2));
            	bodyIdMap.put(ZephyrUtil.makeKey(base, true), m.group(1));
            }
        }
        din.close();
        System.err.println("loaded " + bodyIdMap.size() + " entries from " + filename);
    }
    private void loadWhitakerDict(String filename) throws Exception {
        FileInputStream fis = new FileInputStream(new File(filename));
        BufferedReader din = new BufferedReader(new InputStreamReader(fis, "ASCII"));
        String line;
        while ((line=din.readLine()) != null) {
            Matcher m = DICT_ENT.matcher(line);
            if (m.find()) {
            	String head = m.group(2);
            	dictIdMap.put(head, m.group(1));
            	if (line.contains("DEP\""))
            		depSet.add(head);
            }
        }
        din.close();
        System.err.println("loaded " + dictIdMap.size() + " entries from " + filename);
    }
    /**
     * Translates each key and copies everything else. part prints nothing itself but sets a flag
     * that drops whitespace-only gaps and appends 分 to the next key. For example, "part pres act"
     * becomes 現分 能: part sets the flag, the space is dropped, pres gives 現 plus 分, and the flag
     * clears before the next gap.
     */
    private String formatMorphDesc(String str) {
    	StringBuffer result = new StringBuffer();
    	Matcher m = MORPHKEY.matcher(str);
    	int pos = 0;
    	boolean part = false;
    	while(m.find()) {
    		if (pos<m.start()) {
    			String s = str.substring(pos, m.start());
    			if (!part || !s.trim().isEmpty())
    				result.append(s);
    		}
    		String key = m.group(1);
    		if (key != null) {
    			if (key.equals("part")) {
    				part = true;
    			} else {
	    			String mapped = morphKeyMap.get(key);
	    			if (mapped != null) {
	    				result.append(mapped);
	    			} else {
	    				result.append(key);
	    			}
	    			if (part) {
	    				result.append("分");
	    				part = false;
	    			}
    			}
    		} else {
    			result.append(m.group(2));
    		}
    		pos = m.end();
    	}
    	if (pos<str.length())
    		result.append(str.substring(pos));
    	return result.toString();
    }
    private void outBodyRef(String word) {
    	// An unknown word gives null and prints nothing; each id yields one link followed by a
    	// space.
    	LinkedList<String> ids = bodyIdMap.getList(word);
    	if (ids!=null) {
    		for (String id : ids)
    			System.out.print( String.format("<a href=\"body-lajp.html#%s\">%s</a> ", id, word) );
    	}
    }
    /**
     * ch1をch2に置き換えた綴りがあれば、それで検索する
     * @param word 見出し
     * @param ch1 置き換える文字
     * @param ch2 置き換え後の文字
     */
    private void findFromBody(String word, char ch1, char ch2) {
    	// All occurrences are replaced at once, and the variant is looked up only if something
    	// changed, so the plain form is not linked twice.
    	String variant = word.replace(ch1, ch2);
    	if (variant.equals(word)==false)
    		outBodyRef(variant);
    }
    /**
     * 見出しと、そのi/j, u/vの異綴りで検索する
     * @param word 見出し
     */
    private void findFromBody(String word) {
    	outBodyRef(word);
    	// Deponentの場合、r付きの形でも検索する
    	if (depSet.contains(word))
    		outBodyRef(word + "r");
    	// Each substitution is tried alone, so iuvo yields juvo, ivvo and iuuo but never jvvo.
    	findFromBody(word, 'i', 'j');
    	findFromBody(word, 'j', 'i');
    	findFromBody(word, 'u', 'v');
    	findFromBody(word, 'v', 'u');
    }
    // 各行の形式: ID,単語 記述
    private void loadMorph(String filename) throws Exception {
        FileInputStream fis = new FileInputStream(new File(filename));
        BufferedReader din = new BufferedReader(new InputStreamReader(fis, "ASCII"));
        String line;
        int n = 0;
        System.err.print("creating morphology file ");
        System.out.println("<html><body>");
        try {
            while ((line=din.readLine()) != null) {
            	// A line lacking a comma, or a space after it, gives a negative index, so
            	// substring throws and the run stops through main.
            	int p1 = line.indexOf(',');
            	int p2 = line.indexOf(' ', p1+1);
            	String id = line.substring(0, p1);
            	String word = line.substring(p1+1, p2);
            	String desc = line.substring(p2+1);

            	System.out.print("<dt>");
            	System.out.print(id);
            	System.out.print("</dt><dd>");
            	// Body links come before dictionary links, which carry an asterisk.
            	findFromBody(word);
                LinkedList<String> dictIds = dictIdMap.getList(word);
                if (dictIds!=null) {
                	for (String d : dictIds)
    	            	System.out.print( String.format("<a href=\"whitaker-dict.html#%s\">%s*</a> ", d, word) );
                }
                System.out.print( formatMorphDesc(desc) );
                System.out.println("</dd>");
                n++;
    			// Progress on standard error: a dot every 10,000 lines, replaced by the count in
    			// hundreds of thousands at each 100,000, e.g. nine dots then 1.
    			if (n % 100000 == 0) {
    				System.err.print(n/100000);
    			} else if (n % 10000 == 0) {
    				System.err.print(".");
    			}
            }
        } finally {
            din.close();
        }
        System.out.println("</body></html>");
        System.err.println();
        System.err.println("done. " + n + " entries");
    }
    private void makeMorph(String []filenames) throws Exception {
	    // Both maps must be filled before loadMorph, which prints each line as soon as it reads
	    // it.
	    loadLajpBody(filenames[0]); // body-lajp.html
	    loadWhitakerDict(filenames[1]); // whitaker-dict.html
	    loadMorph(filenames[2]); // whitaker.morph.txt
    }
	public static void main(String[] args) {
		if (args.length >= 3) {
			MakeMorphHtml obj = new MakeMorphHtml();
			try {
				ZephyrUtil.setShiftJisOutput();
				obj.makeMorph(args);
			} catch (Exception e) {
				e.printStackTrace();
				// Unlike the usage case, a failure exits with status 1.
				System.exit(1);
			}
		} else {
			System.err.println("Usage: java MakeMorphHtml body-lajp.html whitaker-dict.html whitaker.morph.txt");
		}
	}
}
