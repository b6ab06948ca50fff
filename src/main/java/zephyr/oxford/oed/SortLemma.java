/*
 * Collects headword lines from text files named oed-N.txt in one or more directories, groups
 * consecutive headwords into runs that share a first character (all digits counting as one), and
 * prints them. Each run is stored in lemmaMap under the normalized form of its first headword. The
 * output step first reports every run to standard error. It then writes to standard output the
 * runs named in LIST whose length matches the expected count, one line per headword with its
 * normalized key and original text.
 */
package zephyr.oxford.oed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;

import zephyr.util.MultiTreeMap;
import zephyr.util.ZephyrUtil;

public class SortLemma {

    /**
     * Characters that normalize removes before a headword becomes a key; they never appear in
     * keys.
     */
    private static final HashSet<Character> ignoreChars = new HashSet<Character>();
    static {
        String s = " !\"#$%&'()'-=^~\\|@`[{]};+:*<>,./?_†ˌˈ‖—¶\u2006–‘′’";
        // Every character of s goes into the set; a character that appears twice is simply added
        // once.
        for (int i = 0; i < s.length(); i++) {
            ignoreChars.add(s.charAt(i));
        }
    }

    /**
     * Keys are normalized first headwords of runs; per getList's return type, one key can hold a
     * list of runs.
     */
    private final MultiTreeMap<String,LinkedList<String>> lemmaMap;

    public SortLemma() {
        lemmaMap = new MultiTreeMap<String,LinkedList<String>>();
    }

    /**
     * State of the current run, shared across loadFile calls within one directory and reset by
     * loadDir; the initial space can never equal a head, because normalize removes spaces, so the
     * first headword always opens a new run.
     */
    private char lastHead = ' ';
    private LinkedList<String> lemmaList = null;

    /**
     * Cuts at the first comma unless it is at index 0, drops ignored characters, then applies
     * dropMarks, lower-cases and trims; "field, n." gives "field", and "0898 number, n. Brit."
     * gives "0898 number" then "0898number".
     */
    private String normalize(String s) {
        int i = s.indexOf(',');
        if (0 < i) {
            s = s.substring(0, i);
        }
        StringBuilder sb = new StringBuilder();
        for (i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (! ignoreChars.contains(c)) {
                sb.append(c);
            }
        }
        s = ZephyrUtil.dropMarks(sb.toString()).toLowerCase().trim();
        return s;
    }

    private void addLemma(String s) {
        String n = normalize(s);
        // Headwords that normalize to nothing are skipped and leave the current run untouched.
        if (n.length() == 0) return;
        char h = n.charAt(0);
        // All digits share the head '0', so numeric headwords form one run.
        if ('0' <= h && h <= '9') {
            h = '0';
        }
        // A new run starts only when the head changes; "abbey", "Abbot", "bacon" give a run keyed
        // "abbey" holding two original strings, then a new run keyed "bacon".
        if (lastHead != h) {
            lemmaList = new LinkedList<String>();
            lemmaMap.put(n, lemmaList);
            lastHead = h;
        }
        lemmaList.add(s);
    }

    /**
     * Takes one headword per block: the first non-empty line that starts neither with "Draft entry
     * " nor "Additions ", counting from file start or from a "======" line.
     */
    private void loadFile(File f) throws Exception {
        FileInputStream fis = new FileInputStream(f);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
        String s;
        boolean ok = false;
        while ((s = br.readLine()) != null) {
            if (s.equals("======")) {
                ok = false;
            } else if (ok) {
                // Lines after a block's headword are ignored until the next separator.
                ;
            } else if (s.startsWith("Draft entry ") ||
                       s.startsWith("Additions ") ||
                       s.isEmpty()) {
                ;
            } else {
                ok = true;
                addLemma(s);
            }
        }
        br.close();
    }

    /**
     * Orders runs longest first, so getFirst in output yields the longest run for a key; sizes are
     * non-negative, so the subtraction cannot overflow.
     */
    private class ListComp implements Comparator<LinkedList<String>> {
        public int compare(LinkedList<String> a, LinkedList<String> b) {
            return b.size() - a.size();
        }
    }

    private void output() {
        ListComp listComp = new ListComp();

        for (String k : lemmaMap.keySet()) {
            LinkedList<LinkedList<String>> l = lemmaMap.getList(k);
            // This sort is also what the second loop relies on when it takes getFirst as the
            // longest run.
            Collections.sort(l, listComp);
            for (LinkedList<String> v : l) {
                System.err.println(v.size() + "\t" + v.getFirst() + "\t" + v.getLast());
            }
        }
        // Last headword written, carried across LIST entries.
        String prev = "";
        for (String[] p : LIST) {
            String k = p[0];
            int len = Integer.parseInt(p[1]);
            System.err.println(k + "\t" + len);
            // LIST keys go through the same normalize as map keys, e.g. "A" becomes "a".
            LinkedList<String> v = lemmaMap.getList(normalize(k)).getFirst();
            int start = 0;
            // A run whose length differs from LIST's count writes nothing to standard output; only
            // the stderr line above shows it.
            if (v.size() == len) {
                // A run starting with the headword just written skips it, so it is not written
                // twice; only a one-item run could end up empty, so start returns to 0 then.
                if (start < len && v.get(start).equals(prev)) {
                    start++;
                }
                if (start == len) {
                    start = 0;
                }
                for (int i = start; i < len; i++) {
                    String q = v.get(i);
                    System.out.println(normalize(q) + "\t" + q);
                    prev = q;
                }
            }
        }
    }

    /**
     * Resetting the run state keeps a run from spanning two directories; files oed-0.txt to
     * oed-49.txt are read in numeric order, and missing ones are skipped.
     */
    private void loadDir(String dirname) throws Exception  {
        this.lastHead = ' ';
        this.lemmaList = null;
        System.err.println("check " + dirname);
        for (int i = 0; i < 50; i++) {
            File f = new File(dirname, "oed-" + i + ".txt");
            if (f.exists()) {
                loadFile(f);
            }
        }
    }

    public static void main(String args[]) throws Exception {
        SortLemma app = new SortLemma();
        if (args.length == 0) {
            // Each entry under data is treated as a directory; one with no oed files adds nothing.
            for (String s : (new File("data")).list()) {
                app.loadDir("data/" + s);
            }
        } else {
            app.loadDir(args[0]);
        }
        // Output runs once, after every directory is loaded into the shared map.
        app.output();
    }

    // 先頭の見出し語と、その見出し語から始まる一覧の件数
    private static final String[][] LIST = {
        {"0898 number, n. Brit.", "14"},
        {"A", "16585"},
        {"B", "15072"},
        {"C", "26838"},
        {"D", "14897"},
        {"E", "10252"},
        {"F", "3121"},
        {"field, n.", "2"},
        {"fieldage rare.", "11499"},
        {"G", "7010"},
        {"graving, vbl. n.1", "2854"},
        {"H", "6237"},
        {"hokey-pokey slang or colloq.", "4926"},
        {"I", "7861"},
        {"integrant, a. (n.)", "676"},
        {"inde\u02c8pendentism", "7581"},
        {"J", "2383"},
        {"K", "3602"},
        {"L", "2254"},
        {"\u02c8law-a\u02c8biding, a.", "664"},
        {"\u2020 \u02c8leafit Obs.", "6877"},
        {"M", "13123"},
        {"monkey, n.", "4937"},
        {"N", "6116"},
        {"O", "8139"},
        {"P", "20903"},
        {"profilograph", "4418"},
        {"Q", "1843"},
        {"R", "901"},
        {"S", "35196"},
        {"T", "15977"},
        {"U", "737"},
        {"umbrella", "12554"},
        {"V", "5536"},
        {"W", "8964"},
        {"X", "164"},
        {"Y", "2348"},
        {"Z", "780"},
    };
	
}
