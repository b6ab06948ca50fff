/*
 * Compares the 5th and 6th edition dictionary bodies loaded from two HTML files, prints an HTML
 * definition list to standard output, and prints counts to standard error. merge walks both lemma
 * lists together and sorts each lemma into one of three cases: 6th-edition deletion, 6th-edition
 * addition, or shared. For shared lemmas, diffDD masks tags and character references as single
 * characters, runs a character diff, and folds trivial differences into EQUAL. It then writes the
 * remaining differences as {5 …}, {6 …}, {6+ …} and {6- …} markers and restores the markup. The
 * arefList queue carries href values from prepareDiff through moveAref to afterDiff, so these
 * steps must run in that order for one entry at a time. The counter fields accumulate over the
 * whole run and are printed at the end.
 */
package zephyr.iwanami.koujien;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.Counter;
import zephyr.util.DiffUtil;
import zephyr.util.EBWinMap;
import zephyr.util.MultiTreeMap;

/**
 * 広辞苑5版と6版のbodyを読み込んで比較し、
 * (1) 同じlemmaについては5版vs6版のbody差分を取り、さらにmerge版を作成する。
 * (2) 5版のみのlemmaは6版削除のリストを、6版のみのlemmaは5版にないリストを作成する。
 */
public class MergeBody {
    private final DicBody koujien5;
    private final DicBody koujien6;

    /** 外字マップ */
    private final EBWinMap gaijiMap;

    /**
     * Loads both editions and the gaiji table from fixed file names, and any loading failure
     * propagates out of the constructor.
     */
    public MergeBody() throws Exception {
        koujien5 = new DicBody("koujien5.html");
        koujien6 = new DicBody("koujien6.html");
        gaijiMap = new EBWinMap("KOJIEN-gaiji.txt");
    }

    /**
     * Searches outward from idx, testing idx+i before idx-i for i = 1..999, so the nearest match
     * wins and the later position wins a tie. For example, with idx=10 and matches at 8 and 12,
     * i=2 returns 12. If there is no match in that window, it logs and returns idx unchanged. idx
     * must be a valid index, because the first lookup is unguarded.
     */
    private int findLemmaIdx(String lemma6, ArrayList<String> lemmas5, int idx) {
        if(lemmas5.get(idx).equals(lemma6))
            return idx;
        for(int i = 1; i < 1000; i++) {
            if(idx + i < lemmas5.size() && lemmas5.get(idx + i).equals(lemma6))
                return idx + i;
            if(0 <= idx - i && lemmas5.get(idx - i).equals(lemma6))
                return idx - i;
        }
        System.err.println("cannot find " + lemma6 + ", idx=" + idx);
        return idx;
    }

    /**
     * ハイフン(‐)を除去して比較できるようにする。
     */
    private String normKana(String s) {
        return s.replace("‐", "");
    }

    /**
     * 表記先頭の○を外す。
     */
    private String normHyoki(String s) {
        if(s != null && s.startsWith("○"))
            return s.substring(1);
        return s;
    }

    /**
     * ひらがな・カタカナを除去する。
     */
    private String dropKana(String s) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // U+3041..U+30FE spans both kana blocks, so marks inside it such as the
            // prolonged-sound mark and the katakana middle dot are dropped too.
            if(c < '\u3041' || '\u30FE' < c)
                sb.append(c);
        }
        return sb.toString();
    }

    private String kanaDiff(String hyoki, String kana5, String kana6) {
        // A position-by-position comparison only makes sense for equal lengths, so strings of
        // different lengths yield an empty description.
        if(kana5.length() != kana6.length())
            return "";
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < kana5.length(); i++) {
            char c5 = kana5.charAt(i);
            char c6 = kana6.charAt(i);
            if(c5 == c6)
                continue;
            if(sb.length() > 0)
                sb.append(", ");
            // Katakana sits 0x60 (96) above its hiragana counterpart, e.g. カ U+30AB − か U+304B =
            // 96, so dc == 96 means a katakana-to-hiragana change and −96 the reverse.
            int dc = c5 - c6;
            if(dc == 96)
                sb.append(String.format("片%c→平%c", c5, c6));
            else if(-dc == 96)
                sb.append(String.format("平%c→片%c", c5, c6));
            else
                sb.append(String.format("%c(x%X)→%c(x%X)", c5, (int)c5, c6, (int)c6));
        }
        // sb.toString() is evaluated before the append, so the bracketed part holds only the
        // per-character list built above.
        if(hyoki.matches("[\\x00-\\x7F]+")) // 英語表記は参考情報として付加
            sb.append("\n\t\t##eng. " + hyoki + " " + kana5 + "→" + kana6 + " [" + sb.toString() + "]");

        return sb.toString();
    }

    /**
     * 広辞苑5版⇆6版のdiffを大雑把にとるには、○6+ <br>&#x98AF;<a href="#h98AF">風</a><b>}</b>　のように、
     * &#xXXXX; と <a>タグの部分が細分化されて誤ったdiffになるので、これらを１文字に置き換える。
     * hrefはarefListに退避する。
     */
    private final LinkedList<String> arefList = new LinkedList<>();
    private final static Pattern A_HREF = Pattern.compile("<a href=\"(.+?)\">(.+?)</a>");
    /**
     * These private-use characters stand in for tags during the diff, and each counts as one
     * character; afterDiff matches them before its gaiji range test, which also covers
     * U+E000..U+E008.
     */
    private final static char A_START = '\uE000';
    private final static char A_END = '\uE001';
    private final static char SUB_START = '\uE002';
    private final static char SUB_END = '\uE003';
    private final static char SUP_START = '\uE004';
    private final static char SUP_END = '\uE005';
    private final static char BR = '\uE006';
    private final static char B_START = '\uE007';
    private final static char B_END = '\uE008';

    /**
     * Produces one character per markup unit. A "&#xHHHH;" reference (exactly four hex digits and
     * a semicolon, hence the skip of 8) becomes that character. A link becomes A_START, its text
     * and A_END, with its href queued in arefList in order of appearance. sub/sup/br/b tags become
     * single markers.
     */
    private String prepareDiff(String eo) {
        // Clearing makes arefList hold only this text's hrefs, which is why diffDD copies it right
        // after each call.
        arefList.clear();
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < eo.length(); ) {
            String es = eo.substring(i);
            if(es.startsWith("&#x")) {
                char c = (char)Integer.parseInt(eo.substring(i + 3, i + 7), 16);
                sb.append(c);
                i += 8;
            } else if(es.startsWith("<a ")) {
                Matcher m = A_HREF.matcher(es);
                m.find();
                arefList.add(m.group(1));

                sb.append(A_START);
                sb.append(m.group(2));
                sb.append(A_END);
                i += m.end();
            } else if(es.startsWith("<su")) {
                // "<sub>" and "<sup>" are both five characters long and differ only at offset 3,
                // and the closing tags at offset 4 are six characters long.
                if(eo.charAt(i + 3) == 'b')
                    sb.append(SUB_START);
                else
                    sb.append(SUP_START);
                i += 5;
            } else if(es.startsWith("</su")) {
                if(eo.charAt(i + 4) == 'b')
                    sb.append(SUB_END);
                else
                    sb.append(SUP_END);
                i += 6;
            } else if(es.startsWith("<br>")) {
                sb.append(BR);
                i += 4;
            } else if(es.startsWith("<b>")) {
                sb.append(B_START);
                i += 3;
            } else if(es.startsWith("</b>")) {
                sb.append(B_END);
                i += 4;
            } else {
                sb.append(eo.charAt(i));
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Reverses prepareDiff. Each A_START takes the next href from arefList, so arefList must list
     * hrefs in the same order as the A_START markers in eo, which diffDD arranges through
     * moveAref.
     */
    private String afterDiff(String eo) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < eo.length(); i++) {
            char c = eo.charAt(i);
            switch(c) {
                case A_START:
                    sb.append("<a href=\"").append(arefList.poll()).append("\">");   // FIFO
                    break;
                case A_END:
                    sb.append("</a>");
                    break;
                case SUB_START:
                    sb.append("<sub>");
                    break;
                case SUB_END:
                    sb.append("</sub>");
                    break;
                case SUP_START:
                    sb.append("<sup>");
                    break;
                case SUP_END:
                    sb.append("</sup>");
                    break;
                case BR:
                    sb.append("<br>");
                    break;
                case B_START:
                    sb.append("<b>");
                    break;
                case B_END:
                    sb.append("</b>");
                    break;
                default:
                    // Characters in U+A000..U+F5FF are written back as uppercase "&#xHHHH;"
                    // references. Characters decoded from references below U+A000 stay as literal
                    // characters.
                    if('\uA000' <= c && c <= '\uF5FF')
                        sb.append(String.format("&#x%X;", (int)c));
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * {5 あ}{6 ぁ}のような並字と小書き仮名の差分を、6版の文字に置き換える。
     */
    private void fixKanaDiff1(StringBuilder esum, String eo) {
        // Copies eo into esum, replacing each KANADIFF pair with the 6th edition's small kana
        // alone. For example, "<b>{</b>5 つ<b>}</b><b>{</b>6 っ<b>}</b>" becomes "っ".
        int ofs = 0;
        Matcher m = KANADIFF.matcher(eo);
        while(m.find()) {
            if(ofs < m.start())
                esum.append(eo.substring(ofs, m.start()));
            esum.append(m.group(1));
            ofs = m.end();
            kan56fix++;
        }
        if(ofs < eo.length())
            esum.append(eo.substring(ofs));
    }
    /**
     * <sub>内の並字/小書き仮名の差分を除去する。
     * @param esum afterDiffされた文字列
     */
    private static final Pattern SUB = Pattern.compile("<sub>(.+?)</sub>");
    /**
     * Counts every <sub> span visited, whether or not it contained a kana pair.
     */
    private int nSub = 0;

    /**
     * Only text inside each <sub>…</sub> is passed to fixKanaDiff1. Copying up to start(1) and
     * resuming at end(1) keeps the tags themselves, and text outside the spans is copied
     * unchanged.
     */
    private String dropDiffInSub(String esum) {
        StringBuilder sb = new StringBuilder();
        int ofs = 0;
        Matcher m = SUB.matcher(esum);
        while(m.find()) {
            if(ofs < m.start(1))
                sb.append(esum.substring(ofs, m.start(1)));
            fixKanaDiff1(sb, m.group(1));
            ofs = m.end(1);
            nSub++;
        }
        if(ofs < esum.length())
            sb.append(esum.substring(ofs));
        return sb.toString();
    }
    /**
     * 5版の並字と6版の小書き仮名の相違。
     */
    private static final Pattern KANADIFF = Pattern.compile("<b>\\{</b>5 [あいうえおつやゆよわ]<b>\\}</b><b>\\{</b>6 ([ぁぃぅぇぉっゃゅょゎ])<b>\\}</b>");
    private int kan56fix = 0;

    /**
     * 6-、6+、6の差分の数と、全差分の文字数をカウントする。
     * @param diff
     * @return [0]:6-/6+/6の差分数、[1]:差分内の文字数の合計
     */
    private static final Pattern DIFF56 = Pattern.compile("<b>\\{</b>([56][+\\-]?) (.+?)<b>\\}</b>");
    private int diff6drop = 0;
    private int diff6add = 0;
    private int diff56change = 0;
    private int[] diffcnt = new int[2];

    /**
     * Each marker adds its content length to chlen, but only 6-, 6+ and 6 count as differences.
     * The "5" half of a replacement adds characters without adding to n, so "{5 あ}{6 い}" gives n=1
     * and chlen=2. The shared diffcnt array is overwritten by every call.
     */
    private int[] diffCount(String diff) {
        int n = 0;
        int chlen = 0;
        for(Matcher m = DIFF56.matcher(diff); m.find(); ) {
            switch(m.group(1)) {
                case "6-":
                    diff6drop++;
                    n++;
                    break;
                case "6+":
                    diff6add++;
                    n++;
                    break;
                case "6":
                    diff56change++;
                    n++;
                    break;
            }
            chlen += m.group(2).length();
        }
        diffcnt[0] = n;
        diffcnt[1] = chlen;
        return diffcnt;
    }

    /**
     * First removes each "<br>" that is followed only by optional reference characters and then a
     * link, so such lines are not counted. split drops trailing empty pieces, so a string without
     * "<br>" counts as 1 line and a trailing "<br>" adds none.
     */
    private int lineCount(String s) {
        return s.replaceAll("<br>[&#x0-9A-F;]*<a [^>]+>.+?</a>", "")
        		.split("<br>").length;
    }

    private int diffLineCount(String dd5, String dd6) {
        return lineCount(dd6) - lineCount(dd5);
    }

    /**
     * 漢字直後の送り仮名が6版で増減しているもの。
     */
    private static final Pattern KANJI_KANA = Pattern.compile("[\\u3400-\\u9F00]<b>\\{</b>6[\\+\\-] [ぁ-ん]<b>\\}</b>[ぁ-ん]{1,2}");
    private final Counter<String> kanjiKanaCounter = new Counter<>();
    private int kanjiKanaAdd = 0;

    /**
     * Each whole match, markers included, is the counter key. dumpKanjiKanaMap strips the tags
     * when printing.
     */
    private void kanjiKanaAddCount(String sdiff) {
        Matcher m = KANJI_KANA.matcher(sdiff);
        while(m.find()) {
            kanjiKanaCounter.add(m.group());
            kanjiKanaAdd++;
        }
    }

    /**
     * 6版で<br><a href="">...</a>のパターンが追加されているもの。
     */
    private static final Pattern BR_HREF_ADD = Pattern.compile("<b>\\{</b>6\\+ <br><a[^>]+>.+?</a><b>\\}</b>");
    private int brHrefAdd = 0;

    private void brHrefAddCount(String esum) {
        Matcher m = BR_HREF_ADD.matcher(esum);
        while(m.find())
            brHrefAdd++;
    }

    private int nHanZen = 0;    // 5版全角、6版半角
    private int nZenHan = 0;    // 5版半角、6版全角

    /**
     * dd5とdd6の差分を出す。
     * @param dd5
     * @param dd6
     * @return dd6', dd5'とdd6'をdiff()したもの。
     */
    private final DiffUtil diff = new DiffUtil();
    private int nhitotsu = 0;
    private int ndd = 0;
    private int nddchanged = 0;

    /**
     * Returns dd5 when the bodies are identical, dd6 when every difference normalizes away, and
     * otherwise dd6 with inline 5/6 markers.
     */
    private String diffDD(String dd5, String dd6) {
        ndd++;
        if(dd5.equals(dd6))
            return dd5;     // 通常のケース。差はなし。

        // prepareDiff refills arefList on every call, so each edition's hrefs are copied out
        // before the next call. arefList is then cleared and rebuilt in output order by moveAref.
        String tex5 = prepareDiff(dd5);
        LinkedList<String> aref5 = new LinkedList<>(arefList);
        String tex6 = prepareDiff(dd6);
        LinkedList<String> aref6 = new LinkedList<>(arefList);
        arefList.clear();
        LinkedList<DiffUtil.Diff> diffs = diff.diff_main(tex5, tex6);

        // 表記揺れ程度の差はEQUALとみなす。
        int i = 0;
        DiffUtil.Diff prev = null;
        while(i < diffs.size()) {
            DiffUtil.Diff d = diffs.get(i);
            // Any segment made only of whitespace is removed, EQUAL segments included, so it is
            // absent from the rebuilt text. i stays put because the next segment has shifted into
            // position i.
            if(d.text.trim().isEmpty()) {    // 空白文字のみの差は無視する
                diffs.remove(i);
                continue;   // remove後の位置がi
            }
            if(d.text.equals("つ") && d.operation == DiffUtil.Operation.INSERT && i > 0
               	&& prev.text.endsWith("一") && prev.operation == DiffUtil.Operation.EQUAL) {
                	// 一→一つ
                	d.operation = DiffUtil.Operation.EQUAL;
                	nhitotsu++;
                	i++;
                	continue;
            } else if(d.operation == DiffUtil.Operation.INSERT && prev != null && prev.operation == DiffUtil.Operation.DELETE) {
                // The remaining rules handle a DELETE immediately followed by an INSERT. Each rule
                // that succeeds drops the DELETE at i-1 and keeps the 6th-edition text as EQUAL.
                // For example, DELETE "1990" and INSERT "2005" leave EQUAL "2005".
                if(d.text.matches("[0-9]+") && d.text.length() == prev.text.length()) {
                    // 同じ桁数の数字への置換
                    diffs.remove(i - 1);
                    d.operation = DiffUtil.Operation.EQUAL;
                    continue;
                } else if(prev.text.matches("[0-9]+") && d.text.length() == prev.text.length()) {
                    // 同じ桁数の数字からの置換
                    diffs.remove(i - 1);
                    d.operation = DiffUtil.Operation.EQUAL;
                    continue;
                } else if(d.text.matches("[\\- -~カ]") && prev.text.matches("[‐\\uFF00-\\uFF5Eヵ]")) {
                    // ‐→-　全角→半角
                    diffs.remove(i - 1);
                    d.operation = DiffUtil.Operation.EQUAL;
                    nHanZen++;
                    continue;
                } else if(prev.text.matches("[\\- -~]") && d.text.matches("[‐\\uFF00-\\uFF5E]")) {
                    // -→‐　半角→全角
                    diffs.remove(i - 1);
                    d.operation = DiffUtil.Operation.EQUAL;
                    nZenHan++;
                    continue;
                } else if(d.text.matches("[\\uA000-\\uF5FF]") && prev.text.matches("[\\uA000-\\uF5FF]")) {
                    // 外字は外字表から4桁16進数を引いて、それと比較する。一致するならEQUALとする。
                    String s5 = gaijiMap.replace(String.format("%04X", (int)prev.text.charAt(0)));
                    String s6 = gaijiMap.replace(String.format("%04X", (int)d.text.charAt(0)));
                    if(s5 != null && s5.equals(s6)) {
                        diffs.remove(i - 1);
                        d.operation = DiffUtil.Operation.EQUAL;
                        continue;
                    }
                } else if(prev.text.equals("―")){	// 5版の― -> EQUAL
                	diffs.remove(i - 1);
                	d.operation = DiffUtil.Operation.EQUAL;
                	nbar5++;
                	continue;
                } else if(d.text.equals("―")){	// 6版の― -> EQUAL
	            	diffs.remove(i);
	            	prev.operation = DiffUtil.Operation.EQUAL;
	            	nbar6++;
	            	continue;
                }
            }
            prev = d;
            i++;
        }
        // If nothing but EQUAL is left, the raw dd6 is returned with its original markup instead
        // of rebuilding it.
        int nhit = 0;
        for(DiffUtil.Diff d: diffs) {
            if(d.operation != DiffUtil.Operation.EQUAL) {
                nhit = 1;
                break;
            }
        }
        if(nhit == 0)
            return dd6;     // 実際のdiffはないが、正規化で吸収されている。

        // EQUAL以外の差分文字列を{6+ ...}などの形式に変換する。
        StringBuilder sdiff = new StringBuilder();
        DiffUtil.Operation prevOperation = null;
        for(i = 0; i < diffs.size(); i++) {
            DiffUtil.Diff d = diffs.get(i);
            switch (d.operation) {
                case EQUAL:
                    // EQUAL text shows the 6th edition's links, and the same number of 5th-edition
                    // hrefs is discarded so both queues stay aligned.
                    moveAref(d.text, aref6, aref5);
                    sdiff.append(d.text);
                    break;
                case INSERT:
                    moveAref(d.text, aref6, null);
                    // An INSERT right after a DELETE is the new half of a replacement ("6 ");
                    // otherwise it is a pure addition ("6+ ").
                    if(prevOperation == DiffUtil.Operation.DELETE)
                        sdiff.append(BEGIN_5A6);
                    else
                        sdiff.append(BEGIN_6);
                    sdiff.append(d.text);
                    sdiff.append(END_56);
                    break;
                case DELETE:
                    DiffUtil.Diff next = (i < diffs.size() - 1 ? diffs.get(i + 1) : null);
                    // A DELETE followed by an INSERT is the old half of a replacement ("5 ");
                    // otherwise it is a removal ("6- "). For example, DELETE "あ" and INSERT "い"
                    // render as "<b>{</b>5 あ<b>}</b><b>{</b>6 い<b>}</b>".
                    if(next != null && next.operation == DiffUtil.Operation.INSERT)
                        sdiff.append(BEGIN_5);
                    else
                        sdiff.append(BEGIN_6M);
                    moveAref(d.text, aref5, null);
                    sdiff.append(d.text);
                    sdiff.append(END_56);
                    break;
            }
            prevOperation = d.operation;
        }

        // The marker strings contain no private-use characters and pass through unchanged. Since
        // arefList now matches the order of A_START markers in sdiff, every link gets its href
        // back.
        String esum = afterDiff(sdiff.toString());
        esum = dropDiffInSub(esum);
        kanjiKanaAddCount(esum);
        brHrefAddCount(esum);
        return esum;
    }

    /**
     * textのリンクの数だけ、fromのhrefを出力順にarefListへ移す。dropは同じ数だけ読み捨てる。
     */
    private void moveAref(String text, LinkedList<String> from, LinkedList<String> drop) {
        // Moves one href from `from` to arefList for each A_START in text, and drops one from
        // `drop` if it is given. Because segments are visited in output order, arefList ends up in
        // the same order as the markers.
        for(int k = text.indexOf(A_START); k >= 0; k = text.indexOf(A_START, k + 1)) {
            arefList.add(from.poll());
            if(drop != null)
                drop.poll();
        }
    }

    private final static String BEGIN_6 = "<b>{</b>6+ ";
    private final static String BEGIN_5 = "<b>{</b>5 ";
    private final static String BEGIN_5A6 = "<b>{</b>6 ";
    private final static String BEGIN_6M = "<b>{</b>6- ";
    private final static String END_56 = "<b>}</b>";
    private int nbar5 = 0;				// 5版の―を無視した件数
    private int nbar6 = 0;				// 6版の―を無視した件数

    /**
     * タグを除いた文字数。
     */
    private int normlen(String dd) {
        // Only tags are stripped, so each "&#xHHHH;" reference still counts as eight characters.
        return dd.replaceAll("<[^>]+>", "").length();
    }

    /**
     * Prints the kanji-kana patterns to standard error grouped by their leading kanji, with kanji
     * ordered by how many distinct patterns they start. The scan over pattern counts stops at the
     * first count below 10, and the kanji heading is printed once, before that kanji's first
     * pattern.
     */
    private void dumpKanjiKanaMap() {
        HashMap<String, ?> cmap = kanjiKanaCounter.map();
        final MultiTreeMap<Integer, String> cnts = kanjiKanaCounter.sort();
        Counter<Character> kcnt = new Counter<>();
        for(String s: cmap.keySet())
            kcnt.add(s.charAt(0));
        final MultiTreeMap<Integer, Character> rows = kcnt.sort();
        for(int c: rows.keySet()) {
            LinkedList<Character> kanjis = rows.getList(c);
            char prev = ' ';
            for(char k: kanjis) {
                for(int cn: cnts.keySet()) {
                    if(cn < 10)
                        break;
                    LinkedList<String> kks = cnts.getList(cn);
                    for(String kk: kks) {
                        if(kk.charAt(0) == k) {
                            if(prev != k)
                                System.err.println(k);
                            prev = k;
                            System.err.println("\t" + cn + "\t" + kk.replaceAll("<[^>]+>", ""));
                        }
                    }
                }
            }
        }
    }

    /**
     * diff違いを検出し、html-likeなdiffも作成する。
     * @throws IOException
     */
    private void merge() throws IOException {
        System.out.println("<html><body>");

        ArrayList<String> lemmas5 = koujien5.getLemmas();
        ArrayList<String> lemmas6 = koujien6.getLemmas();
        ArrayList<String> dd_5 = koujien5.getDD();
        ArrayList<String> dd_6 = koujien6.getDD();
        int i_5 = 0;
        int i_6 = 0;
        int n = 0;
        int del6 = 0;
        int add6 = 0;
        HashSet<String> lemma6hy = new HashSet<>();
        // The loop runs until both lists are exhausted, so the tail of the longer list is still
        // reported.
        while(i_5 < lemmas5.size() || i_6 < lemmas6.size()) {	// 片方が尽きても残りを出す
            String lemma_5 = i_5 < lemmas5.size() ? lemmas5.get(i_5) : null;
            String lemma_6 = i_6 < lemmas6.size() ? lemmas6.get(i_6) : null;
                        
            n++;
            // This is a deletion candidate: either the 6th-edition list is exhausted, or the 6th
            // edition lacks this 5th-edition lemma.
            if(lemma_6 == null || lemma_5 != null && !koujien6.hasLemma(lemma_5)) {
                // 6版にない見出しは、6版削除の候補。
                Util.Lemma lst = new Util.Lemma(lemma_5);
                // For a ○-prefixed notation, the lookup uses the notation without ○. The rebuilt
                // 6th-edition headword goes into lemma6hy, so the 6th-only branch later skips its
                // "added" line.
                if(lst.hyoki != null && lst.hyoki.startsWith("○")) {	// ○付き表記は○を外して6版を引く
                    String hx = lst.hyoki.substring(1);
                    String kana6 = koujien6.getKana(hx);
                    if(kana6 != null) {
                        String h6 = kana6 + "【" + hx + "】";
                        System.out.println("<dt>" + lemma_5 + "</dt><dd><p>→6 " + h6 + "</p><p>[5] " + dd_5.get(i_5) + "</p></dd>");
                        lemma6hy.add(h6);
                        i_5++;
                        continue;
                    }
                }
                // The lemma is printed as deleted only if the 6th edition knows neither its kana
                // nor its notation. Otherwise it is skipped without output.
                if(koujien6.getHyoki(lst.kana) == null && koujien6.getKana(lst.hyoki) == null) {     // かなでも表記でも6版に出てこないなら、削除とみなす
                    System.out.println("<dt title=\"" + lemma_5 + " ▼6版削除" + "\">"
                            + lemma_5 + "</dt><dd><p><b>6版削除</b></p><p>" + dd_5.get(i_5) + "</p></dd>");
                    del6++;
                }
                i_5++;
            } else if(lemma_5 == null || !koujien5.hasLemma(lemma_6)) {
                // 5版には存在しないが6版に存在するなら6版追加。
                Util.Lemma lst = new Util.Lemma(lemma_6);
                // For a 6th-only lemma, this first looks for the same kana under a different
                // 5th-edition notation, then for the same notation with a different reading.
                String hyoki5 = koujien5.getHyoki(lst.kana);
                if(hyoki5 != null) {
                    if(koujien6.getHyoki(lst.kana) != null)
                        System.out.println("<dt>" + lemma_6 + "</dt><dd><p>"
                                + lemma_6 + "←5【" + hyoki5 + "】</p><p>[6] " + dd_6.get(i_6) + "</p></dd>");
                    else
                        System.out.println("<dt title=\"" + lemma_6 + " - 6版追加?" + "\">"
                                           + lemma_6 + "</dt><dd><p><b>6版追加?</b></p><p>" + dd_6.get(i_6) + "</p></dd>");
                } else {
                    String kana5;
                    if((kana5 = koujien5.getKana(lst.hyoki)) != null) {
                        // normKana ignores hyphens, so readings differing only by ‐ print without
                        // a per-character kana diff.
                        if(normKana(kana5).equals(normKana(lst.kana))) {
                            System.out.println("<dt>" + lemma_6 + "</dt><dd><p>←5（" + kana5 + "）</p><p>[6] " + dd_6.get(i_6) + "</p></dd>");
                        } else
                            System.out.println("<dt>" + lemma_6 + "</dt><dd><p>←5（" + kana5 + "）"
                                             + kanaDiff(lst.hyoki, kana5, lst.kana) + "</p><p>[6] " + dd_6.get(i_6) + "</p></dd>");
                    } else if(!lemma6hy.contains(lemma_6))
                        System.out.println("<dt title=\"" + lemma_6 + " ★6版追加" + "\">"
                                           + lemma_6 + "</dt><dd><p><b>6版追加</b></p><p>" + dd_6.get(i_6) + "</p></dd>");
                }

                // add6 counts every 6th-only lemma, including those printed as renamed and those
                // suppressed through lemma6hy.
                add6++;
                i_6++;
            } else {
                // 5版の対応するlemmaを探してdiffする。
                i_5 = findLemmaIdx(lemma_6, lemmas5, i_5);

                // findLemmaIdx first realigns i_5 with this 6th-edition lemma, since the lists can
                // drift apart.
                String dd5org = dd_5.get(i_5);
                String dd6org = dd_6.get(i_6);
                String sdiff = diffDD(dd5org, dd6org);
                int[] diffc = diffCount(sdiff);
                if(diffc[0] > 0) {
                    nddchanged++;
                    System.out.print("<dt>" + lemma_6 + " *" + diffc[0]);
                } else {
                    System.out.print("<dt>" + lemma_6);
                }
                // A positive value means the 6th edition has more lines.
                int nl = diffLineCount(dd5org, dd6org);
                if(nl > 0)
                	System.out.print(" L+" + nl);
                else if(nl < 0)
                	System.out.print(" L" + nl);
                System.out.print("</dt><dd>");
			    int l5 = normlen(dd5org);
			    int l6 = normlen(dd6org);
                // When there are more than 3 differences and the changed characters exceed half of
                // dd6's tag-free length, both originals are printed too. For example, diffc={4,60}
                // with normlen 100 gives 60 > 50.
                if(diffc[0] > 3 && 100*diffc[1]/normlen(dd6org) > 50) {		// 差分がdd6の半分を超えるなら5版・6版も併記
                    System.out.println("<p>" + sdiff + "</p>");
                    System.out.println("<p>- - - - - -</p>");
                    System.out.println("<p>[5] " + dd5org + "</p>");
                    System.out.println("<p>[6] " + dd6org + "</p></dd>");
                } else if(l5 > 100 && l5 > 2*l6 || l6 > 100 && l6 > 2*l5)	// 長さが大きく異なるなら5版・6版のみ
				{
                    System.out.println("<p>[5] " + dd5org + "</p>");
                    System.out.println("<p>[6] " + dd6org + "</p></dd>");
				} else
                    System.out.println("<p>" + sdiff + "</p></dd>");	// メイン
                i_5++;
                i_6++;
            }
        }

        System.out.println("</body></html>");

        System.err.println("made " + n + " lemmas, del6=" + del6 + ", add6=" + add6);
        System.err.println("ndd=" + ndd + ", nddchanged=" + nddchanged);
        System.err.println("diff6drop=" + diff6drop + ", diff6add=" + diff6add + ", diff56change=" + diff56change);
        System.err.println("nHanZen=" + nHanZen + ", nZenHan=" + nZenHan + ", nhitotsu=" + nhitotsu
               + ", nSub=" + nSub + ", kana56fix=" + kan56fix + ", kanjiKanaAdd=" + kanjiKanaAdd
               + ", nbar5=" + nbar5 + ", nbar6=" + nbar6 + ", brHrefAdd=" + brHrefAdd);

        dumpKanjiKanaMap();
    }

    public static void main(String[] args) throws Exception {
        new MergeBody().merge();
    }
}
