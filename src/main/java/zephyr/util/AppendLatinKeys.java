/*
 * Filters dictionary HTML line by line, inserting <key> elements before each entry's <dd> for the
 * words found in its definition. appendKeys reads the lines and parse locates the dt/dd pair. The
 * four-argument makeKeys collects the words through makeKeySet and finds the headword, then the
 * set-based makeKeys writes one key per word. Subclasses change the word pattern, makePlainText
 * and the key output. A static counter totals the keys across the whole run.
 */
package zephyr.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * read dictionary html and output keys for Latin words in dt
 */
public class AppendLatinKeys {
    /**
     * Shared by all instances and never reset; appendKeys reports it on stderr.
     */
    protected static int nKey = 0;
    public static final String SUPERPREFIX = "* ";
    /**
     * Group 1 is the dt text, group 2 the whole dd element before which keys are inserted, and
     * group 3 its body; the greedy .* runs to the last </dd> on the line.
     */
    public final static String DT_DD_REGEXP = "<dt[^>]+>(.+?)</dt>.*?(<dd>(.*)</dd>)";
    public final static Pattern DT_DD = Pattern.compile(DT_DD_REGEXP);
    /**
     * Group 1 flags a bold word. Group 2 needs at least two ASCII letters, apostrophes or chars
     * from À to ž, matched possessively.
     */
    final static String WORD_REGEXP = "(<b>)?([A-Za-zÀ-ž']{2,}+)";
    protected final Pattern WORD;

    /**
     * Either empty or the trimmed language name plus a space, so the summary reads e.g. "Japanese
     * 表記".
     */
    private final String keyLang;

    /**
     * Strips the bold marker added by makeKeySet, so the key text is the bare word.
     */
    protected String makeKey (String word) {
        if (word.startsWith(SUPERPREFIX)) {
            return word.substring(SUPERPREFIX.length());
        }
        return word;
    }

    protected String makeKeyTitle(String dt, String word) {
        return word + " - " + dt;
    }

    /**
     * Words whose normalized form equals hw are skipped, so an entry is not keyed to itself; a
     * null hw matches nothing.
     */
    public String makeKeys(String dt, String hw, String keyword, Set<String> words) {
        StringBuffer  buf = new StringBuffer();
        for (String w : words) {
            if (ZephyrUtil.makeKey(w).equals(hw))
                continue;
            buf.append ("<key type=\"");
            buf.append (keyword);
            buf.append ("\" title=\"");
            buf.append (makeKeyTitle(dt, w));
            buf.append ("\">");
            buf.append (makeKey(w));
            buf.append ("</key>");
            nKey++;
        }
        return buf.toString();
    }

    /**
     * The TreeSet sorts and dedups the words. A bold occurrence stores "* w" and removes any plain
     * w, and a later plain w is not re-added. Each word therefore appears once, prefixed if it was
     * ever bold.
     */
    public Set<String> makeKeySet(String dt, String dd, Pattern pat) {
        Matcher mw = pat.matcher(dd);
        TreeSet<String> words = new TreeSet<String>();
        while (mw.find()) {
            String w = mw.group(2);
            if (mw.group(1) != null) {
                // bold word replaces the plain entry with a prefixed one
                words.remove(w);
                words.add(SUPERPREFIX + w);
            } else {
                if (!words.contains(SUPERPREFIX + w))
                    words.add(w);
            }
        }
        return words;
    }

    public String makeKeys(String dt, String dd, Pattern pat, String keyword) {
        Set<String> words = makeKeySet(dt, dd, pat);
        // With no words the dt is not scanned and no keys are produced.
        if (words.isEmpty()) return "";
        Matcher md = pat.matcher(dt);
        // The headword is the first pattern match in dt, or null when dt has none.
        String hw = (md.find() ? ZephyrUtil.makeKey(md.group(2)) : null);
        return makeKeys(dt, hw, keyword, words);
    }

    public int getKeyNum() { return nKey; }

    protected AppendLatinKeys(final Pattern pat, final String lang) {
        // A null pattern falls back to WORD_REGEXP.
        WORD = (pat != null ? pat : Pattern.compile(WORD_REGEXP));
        if (lang != null && !lang.isEmpty()) {
            keyLang = lang.trim() + " ";
        } else
            keyLang = "";
    }

    protected AppendLatinKeys(final String lang) {
        this(null, lang);
    }

    public AppendLatinKeys() {
        this(null, "");
    }

    protected String makePlainText(String dd) {
        return dd;
    }

    protected String parse(String line, String keyword) {
        line = UnescapeChars.unescape(line);
        Matcher md = DT_DD.matcher(line);
        // Lines without a dt/dd pair are returned unescaped but otherwise unchanged.
        if (!md.find()) return line;
        String keys = makeKeys(md.group(1),makePlainText(md.group(3)), WORD, keyword);
        // Keys are spliced in just before the <dd> tag; the rest of the line is kept as is.
        return line.substring(0, md.start(2)) + keys + md.group(2) + line.substring(md.end(2));
    }

    /**
     * Any other type ends the process with status 1, so the return after exit is never reached.
     */
    public static String getKeyType(String type) {
        if (!(type.equals("表記") || type.equals("条件"))) {
            System.err.println("invalid keytype: " + type + ", must be 表記 or 条件");
            System.exit(1);
            return null;
        }
        return type;
    }
    /**
     * argv[0] is a file path or - for stdin, read as UTF-8. argv[1] is checked only after the
     * input has been opened.
     */
    protected void appendKeys(String[] argv) throws Exception {
        BufferedReader stdin;
        InputStream instream;
        if (!argv[0].equals("-")) {
            instream = new FileInputStream(new File(argv[0]));
         } else {
            instream = System.in;
        }
        String keyword = getKeyType(argv[1]);
        stdin = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
        String line;
        while ((line = stdin.readLine()) != null) {
            String out = parse(line, keyword);
            System.out.println(out);
        }
        stdin.close();
        // Prints the count only when at least one key was added.
        if (nKey > 0)
            System.err.println ("append " + nKey + " extra " + keyLang + keyword +  " keys");
    }

    /**
     * Uses the default Latin word pattern and no language label.
     */
    public static void main(String[] argv) {
        if (argv.length < 2) {
            System.err.println("Usage: java AppendLatinKeys utf8file.html [表記|条件]");
            return;
        }
        zephyr.util.ZephyrUtil.setUTF8Output();
        AppendLatinKeys keyFilter = new AppendLatinKeys();
        try {
            keyFilter.appendKeys(argv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
};
