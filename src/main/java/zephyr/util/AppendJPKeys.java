/*
 * Specializes the Latin key appender for Japanese. Words are runs of kana or CJK characters.
 * Definitions are first stripped of bracket marks and cut down to top-level senses. Each
 * all-katakana word also gets an extra hiragana key of type かな. main runs the class as a line
 * filter over dictionary HTML.
 */
package zephyr.util;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * read dictionary html and output keys for JP words in dt
 */
public class AppendJPKeys extends AppendLatinKeys {
    /**
     * A word starts with a kana or CJK character and may go on with digits; the optional <b> in
     * group 1 marks a bold word for makeKeySet.
     */
    public final static String JPWORD_REGEXP = "(<b>)?([\u3041-\u30fa\u30fc-\u9fff][0-9\u3041-\u30fa\u30fc-\u9fff]*)";
    public final static Pattern JPWORD = Pattern.compile(JPWORD_REGEXP);

    public static boolean isKataKana(char c) {
        return (('ァ' <= c && c <= 'ヶ') || (c == 'ー'));
    }

    public static boolean isKana(char c) {
        return ('ぁ' <= c && c <= 'ー');
    }

    /**
     * Shifts a katakana char into the hiragana block by the fixed offset between them, e.g. カ
     * (U+30AB) - ァ (U+30A1) + ぁ (U+3041) gives か (U+304B); the long-vowel mark ー has no hiragana
     * twin and is kept.
     */
    public static char kata2hira(char c) {
        if (c == 'ー') return c;
        return (char)(c - 'ァ' + 'ぁ');
    }

    /**
     * Returns null unless every char is katakana, so mixed words, and bold words carrying the "* "
     * prefix, get no kana form.
     */
    public static String makeKana (String w) {
        for (int i = 0; i < w.length(); i++)
            if (!isKataKana(w.charAt(i)))
                return null;
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < w.length(); i++) {
            buf.append(kata2hira(w.charAt(i)));
        }
        return buf.toString();
    }

    protected AppendJPKeys() {
        super(JPWORD, "Japanese");
    }

    /**
     * Removes the four bracket kinds but keeps their contents padded with spaces, e.g. 〔医〕 becomes
     * " 医 "; the lazy groups pair each opener with its nearest closer.
     */
    public static String dropBracket (String str) {
        String bracketRef[] = {
            "《(.+?)》",
            "〔(.+?)〕",
            "\\((.+?)\\)",
            "\\[(.+?)\\]",
        };
        // drop original paranthesis
        for (String s : bracketRef) {
            str = str.replaceAll(s, " $1 ");
        }
        return str;
    }

    // outputs only senses with level 1 indent
    private static final String SENSE_REGEXP =
        "(<indent val=\"([0-9])\">)?<p>(.+?)</p>";
    private static final Pattern SENSE = Pattern.compile(SENSE_REGEXP);

    /**
     * Keeps only the text of <p> paragraphs at indent level 0 or 1. A paragraph without an indent
     * tag inherits the last level seen, starting at 1. After <indent val="2"> every untagged
     * paragraph is dropped until a lower indent appears.
     */
    @Override
    protected String makePlainText(String dd) {
        String dd2 = dropBracket(dd);
        Matcher ms = SENSE.matcher(dd2);
        String txt = "";
        int val = 1;
        while (ms.find()) {
            if (ms.group(2) != null) val = Integer.parseInt(ms.group(2));
            if (val <= 1) {
                txt = txt + ms.group(3) + " ";
            }
        }
        return txt;
    }

    @Override
    public String makeKeys(String dt, String hw, String keyword, Set<String> words) {
        String keys = super.makeKeys(dt, hw, keyword, words);
        for (String w : words) {
            // Kana keys always use type かな, whatever the keyword. They are added for every
            // all-katakana word, including the headword, and do not increment nKey.
            String k = makeKana(w);
            if (k != null) {
                keys = keys +
                    String.format("<key type=\"かな\" title=\"%s\">%s</key>", makeKeyTitle(dt, w), k);
            }
        }
        return keys;
    }

    /**
     * Expects an input file or - for stdin, then 表記 or 条件 as the key type.
     */
    public static void main(String[] argv) {
        if (argv.length < 2) {
            System.err.println("Usage: java AppendJPKeys [" +
                               "body-lajputf8.html" + "|-]" +
                               " [表記|条件]");
            return;
        }
        zephyr.util.ZephyrUtil.setUTF8Output();
        AppendJPKeys keyFilter = new AppendJPKeys();
        try {
            keyFilter.appendKeys(argv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
};
