/*
 * Converts a dictionary text dump, read as Windows-31J, into one HTML page on standard output,
 * with progress and warnings on standard error. parse reads the file twice. The first pass,
 * findRefs, collects every reference target. The second pass turns each line into an HTML fragment
 * with ep2html and gathers fragments into one entry until a line opens a new <dt>. Each finished
 * entry then goes through normalize and addEnKeys and is printed. closeTags, dtId, posSet and the
 * counters are instance state shared across lines and entries, so lines must be converted in file
 * order.
 */
package zephyr.kenkyusha.readers3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.ZephyrUtil;

/**
 * readers3 のテキストダンプから本文 HTML を生成して標準出力に出す
 */
public class MakeBodyHtml {
    /**
     * Platform line separator; it puts paragraph breaks and the table of contents on their own
     * output lines.
     */
    private static final String RET = System.getProperty("line.separator");

    /**
     * EPWING独自タグを HTML タグに変換する
     */
    private static final HashMap<String, String> eb2htmlMap = new HashMap<>();
    static {
        // The {a} and {/a} placeholders are not final HTML: normalize rewrites each
        // {a}text{/a}[pos] run into an <a href> link.
        eb2htmlMap.put("1F42", "{a}");
        eb2htmlMap.put("1F62", "{/a}");
        eb2htmlMap.put("1F06", "<sub>");
        eb2htmlMap.put("1F07", "</sub>");
        eb2htmlMap.put("1F0E", "<sup>");
        eb2htmlMap.put("1F0F", "</sup>");
    }

    /** 見出し語の開始 */
    private static final String EP_DT_START = "<1F09><0001><1F41><0160>";
    /** 各項目冒頭の不要ラベル */
    private static final String EP_ANKER = "<1F09><9999>";

    // EPWING タグ長さ (4文字) + 前後の <>(2文字)
    private static final int EPTAG_LEN = "<xxxx>".length();

    /**
     * Both tables are loaded once in the constructor and used for every line.
     */
    private final R3Gaiji gaiji;
    private final ExtraKeys extraKeys;

    /**
     * 1FE1 でまとめて出力する閉じタグ
     */
    private final LinkedList<String> closeTags = new LinkedList<>();
    /** 現在の見出しの位置コード（サブセクションの id に使う） */
    private String dtId = "";

    /**
     * Collects every position that got an id in the output; after the last entry, parse compares
     * it with the reference set to report targets that never appeared.
     */
    private final HashSet<String> posSet = new HashSet<>(); // id の一覧と突き合わせ

    /**
     * Marker tags written into the text; SUBKEY is what EN_POST later searches for to build
     * English keys, and the others go into the output unchanged.
     */
    public static final String SUBKEY = "<subkey/>";
    public static final String JP = "";
    public static final String EXMP_EN = "<exmp/>";
    public static final String EXMP_JP = "<exmpjp/>";
    public static final String IDIOM_EN = "<idiom/>";
    public static final String IDIOM_JP = "<idiomjp/>";
    /**
     * Counted as the markers are emitted and only reported in the final statistics.
     */
    private int nExample = 0; // 例文数
    private int nIdiom = 0; // イデオム数


    /**
     * Loads the gaiji table and the extra-key table by file name; a failure here propagates out of
     * main without being caught.
     */
    MakeBodyHtml() throws Exception {
        gaiji = new R3Gaiji("GaijiMap.xml");
        extraKeys = new ExtraKeys("extrakeys.txt");
    }

    /**
     *
     * @param entry 1行分のテキスト
     * @param refSet 参照先の位置コード一覧
     * @return HTML タグ/文字
     */
    private String ep2html(String entry, HashSet<String> refSet) {
        // The line is assumed to look like "[block:offset]" followed by text with six-character
        // tags "<XXXX>"; it is scanned left to right, tags are mapped to HTML or skipped, and
        // plain characters are copied, with half-width conversion where needed.
        final StringBuilder out = new StringBuilder();
        boolean isZenkaku = true; // デフォルト
        boolean hasAnchor = false;
        final int pos1 = entry.indexOf(']');
        // Blanks inside the position are padded with zeros before splitting, so both halves can be
        // parsed as hexadecimal.
        final String[] posCode = entry.substring(1, pos1).replace(" ", "0").split(":");

        // An offset of 800 is moved to the start of the next block: block "1A3" with offset "800"
        // becomes "1A4" and "000", giving posStr "1A4000".
        if ("800".equals(posCode[1])) {
            posCode[0] = String.format("%X", Integer.parseInt(posCode[0], 16) + 1);
            posCode[1] = "000";
        }
        final String posStr = posCode[0] + posCode[1];
        // Only positions that some reference points to get an id, so an unreferenced line produces
        // plain <p> and <dt> tags.
        if (refSet.contains(posStr)) { // Ref 先のアンカー
            hasAnchor = true;
        }
        int pos = pos1 + 1; // ] 直後から
        final String posTag = entry.substring(pos);
        // Returning an empty string makes parse skip the line entirely; an anchored line is kept
        // even with this label, so its id still reaches the output.
        if (!hasAnchor && posTag.startsWith(EP_ANKER)) {
            // 各項目冒頭の不要ラベル
            return "";
        }
        boolean inDt = false;
        final String nextPar;
        final String brDt;
        // posSet is filled as soon as the line is anchored, whether or not the id is later written
        // by a paragraph break or a headword.
        if (hasAnchor) {
            nextPar = "</p>" + RET + "<p id=\"" + posStr + "\">";
            brDt = "<dt id=\"" + posStr + "\">";
            posSet.add(posStr);
        } else {
            nextPar = "</p>" + RET + "<p>";
            brDt = "<dt>";
        }

        while (pos < entry.length())
        {
            final char c = entry.charAt(pos);
            if (c == '<') {
                // Reads the four code characters between '<' and '>'; this assumes a full tag
                // follows every '<'.
                final String epTag = entry.substring(pos + 1, pos + 5);
                switch (epTag) {
                    case "1F61":
                        pos += EPTAG_LEN;
                        // 見出しが終わったら dd を開始
                        if (inDt) {
                            out.append("</dt><dd><p>");
                            inDt = false;
                        }
                        break;
                    case "1F04": // 半角開始
                        isZenkaku = false;
                        pos += EPTAG_LEN;
                        break;
                    case "1F05": // 半角終了
                        isZenkaku = true;
                        pos += EPTAG_LEN;
                        break;
                    case "1F09":
                        final int start = pos + EPTAG_LEN;
                        // EP_DT_START is four tags long, so the jump below of one tag plus three
                        // more (24 characters) lands just past <0160>.
                        if (entry.substring(pos).startsWith(EP_DT_START)) { // 見出し語
                            // closeTags outlives a line, so a non-empty list here means a
                            // character attribute from an earlier entry was never closed by 1FE1.
                            if (!closeTags.isEmpty()) {
                                System.err.println("missing closeTags before " + posStr);
                            }
                            if (hasAnchor) {
                                out.append(brDt);
                                // Clearing the flag means a second headword on the same line gets
                                // a plain <dt> without a duplicate id.
                                hasAnchor = false;
                            } else {
                                out.append("<dt>");
                            }
                            dtId = posStr;
                            inDt = true;
                            pos = start + 3 * EPTAG_LEN; // <1F41><0160>まで
                        } else {
                            // Takes the code of the tag that follows 1F09 (pos+6 is its '<');
                            // every branch then skips both tags, 12 characters, whether or not
                            // anything is written.
                            final String attr = entry.substring(pos + 7, pos + 11);
                            switch (attr) {
                                case "0104":
                                    out.append(nextPar); pos += 2 * EPTAG_LEN; break;
                                case "0105":
                                    pos += 2 * EPTAG_LEN; break;
                                case "0100":
                                    pos += 2 * EPTAG_LEN; break;
                                case "0101":
                                    out.append(nextPar + SUBKEY); pos += 2 * EPTAG_LEN; break;
                                case "0113":
                                    pos += 2 * EPTAG_LEN; break;
                                case "0009": out.append("\u3000" + EXMP_JP); pos += 2 * EPTAG_LEN; break;
                                case "0029": out.append("\u3000" + EXMP_JP); pos += 2 * EPTAG_LEN; break;
                                case "0039": out.append("\u3000" + EXMP_JP); pos += 2 * EPTAG_LEN; break;
                                case "0103":
                                    out.append(nextPar); pos += 2 * EPTAG_LEN; break;
                                case "0003":
                                    out.append(nextPar); pos += 2 * EPTAG_LEN; break;
                                case "0004":
                                    out.append(nextPar); pos += 2 * EPTAG_LEN; break;
                                case "0023":
                                    pos += 2 * EPTAG_LEN; break;
                                case "0033":
                                    pos += 2 * EPTAG_LEN; break;
                                case "0115":
                                    pos += 2 * EPTAG_LEN; break;
                                case "0119": pos += 2 * EPTAG_LEN; break;
                                case "0129": pos += 2 * EPTAG_LEN; break;
                                case "0030": out.append(nextPar); pos += 2 * EPTAG_LEN; break;
                                case "0020": out.append(nextPar); pos += 2 * EPTAG_LEN; break;
                                case "0005":
                                    out.append(nextPar + "\u3000"); pos += 2 * EPTAG_LEN; break;
                                case "0014": pos += 2 * EPTAG_LEN; break;
                                case "0040":
                                    pos += 2 * EPTAG_LEN; break;
                                case "0117": pos += 2 * EPTAG_LEN; break;
                                case "0127":
                                    pos += 2 * EPTAG_LEN; break;
                                case "0024":
                                    out.append(nextPar); pos += 2 * EPTAG_LEN; break;
                                case "0002":
                                    pos += 2 * EPTAG_LEN; break;
                                case "0010":
                                    pos += 2 * EPTAG_LEN; break;
                                case "0018": pos += 2 * EPTAG_LEN; break;
                                case "0013": pos += 2 * EPTAG_LEN; break;
                                case "0025": pos += 2 * EPTAG_LEN; break;
                                case "0015":
                                case "0019":
                                case "0034":
                                case "0109":
                                case "0120":
                                case "0035":
                                    pos += 2 * EPTAG_LEN; break;
                                case "9999":
                                    pos += 2 * EPTAG_LEN; break;
                                case "0008":
                                case "0028":
                                case "0038":
                                    // Only these English example codes and the idiom code 0106
                                    // increase the counters; the Japanese counterparts only write
                                    // markers.
                                    out.append(nextPar + "\u3000- " + EXMP_EN); pos += 2 * EPTAG_LEN; ++nExample; break;
                                case "0106":
                                    out.append(nextPar + IDIOM_EN); pos += 2 * EPTAG_LEN; ++nIdiom; break;
                                case "0107":
                                    out.append(nextPar + "\u3000" + IDIOM_JP); pos += 2 * EPTAG_LEN; break;
                                // An unknown code is reported but still skipped like the known
                                // ones, so conversion continues.
                                default:
                                    System.err.println("Unknown 1F09 " + attr);
                                    pos += 2 * EPTAG_LEN;
                            }
                        }
                        break;
                    case "1FE0": // 文字属性
                        switch (entry.substring(pos + 7, pos + 11)) {
                            // Closing tags are pushed to the front so that 1FE1 writes them in
                            // reverse order of opening, which keeps <i> and <b> properly nested.
                            case "0001": // イタリック。閉じるのは 1FE1 で
                                out.append("<i>");
                                closeTags.addFirst("</i>");
                                break;
                            case "0003": // 黒太字
                            case "0000":
                                // Bold is suppressed inside a headword, and nothing is pushed in
                                // that case, so the later 1FE1 has no stray </b> to emit.
                                if (!inDt) {
                                    out.append("<b>");
                                    closeTags.addFirst("</b>");
                                }
                                break;
                            default:
                                break;
                        }
                        pos += 2 * EPTAG_LEN;
                        break;
                    case "1FE1": // 全 close（文字属性タグ）
                        for (String closeTag : this.closeTags) {
                            out.append(closeTag);
                        }
                        closeTags.clear();
                        pos += EPTAG_LEN;
                        break;
                    case "1F4A": // 音声データへの参照は読み飛ばす
                        out.append("　音声");
                        // Replaces the sound reference with a label and jumps past the second ']'
                        // found after the three tags that follow, which drops both bracketed
                        // positions of the reference.
                        pos = entry.indexOf(']', entry.indexOf(']', pos + 3 * EPTAG_LEN) + 1) + 1;
                        break;
                    default:
                        // String comparison of four upper-case hex digits orders them like the
                        // numbers, so this range test picks the gaiji codes; other tags without a
                        // mapping produce no output.
                        if (epTag.compareTo("A121") >= 0 && epTag.compareTo("FE7E") <= 0) {
                            // 外字
                            out.append(gaiji.gaiji(epTag));
                        } else { // other mapping
                            String html = eb2htmlMap.get(epTag);
                            if (html != null) {
                                out.append(html);
                            }
                        }
                        pos += EPTAG_LEN;
                }
            } else { // not tag
                // Between 1F04 and 1F05 full-width characters are converted to half-width;
                // isZenkaku resets to true at the start of every line.
                if (isZenkaku) {
                    out.append(c);
                } else {
                    out.append(ZephyrUtil.zen2han(c));
                }
                ++pos;
            }
        }
        String ep2html = out.toString();
        // A headword that is not closed by 1F61 on its own line is closed here, so the next line's
        // text lands inside <dd><p>.
        if (inDt) {
            // terminate dt tag
            return ep2html + "</dt><dd><p>";
        }
        return ep2html;
    }

    /**
     * Builds the same key as posStr: "<1F62>[00012A:0340]" yields "12A" plus "340", "12A340";
     * leading zeros of the block and the first offset digit are dropped.
     */
    private static final Pattern EP_REF = Pattern.compile("<1F62>\\[0*([0-9A-F]+):0([0-9A-F]+)\\]");

    /**
     * 参照 {/a}[位置] から Ref 先の位置コードを収集
     */
    private HashSet<String> findRefs(String entryFileName) throws Exception {
        // Runs as a separate pass over the whole file before any conversion, because a line's id
        // depends on references that may appear later in the file.
        final HashSet<String> refSet = new HashSet<String>();
        final FileInputStream fis = new FileInputStream(new File(entryFileName));
        final BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "Windows-31J"));
        // Both passes skip the same two header lines, so they see the same data lines.
        reader.readLine(); // 先頭2行は読み飛ばす
        reader.readLine();
        String line;
        while ((line = reader.readLine()) != null) {
            final Matcher ma = EP_REF.matcher(line);
            while (ma.find()) {
                // A HashSet keeps duplicate references once; the size printed below counts unique
                // targets.
                refSet.add(ma.group(1) + ma.group(2));
            }
        }
        reader.close();
        System.err.println("found " + refSet.size() + " unique refs");
        return refSet;
    }

    /**
     * The body cannot contain '[' or ']', and the reluctant match ends at the first closing marker
     * after the opening one.
     */
    private static final Pattern SMCE_S = Pattern.compile("\uFF33\uFF2D\uFF23\uFF1A\uFF25([^\\[\\]]+?)\uFF33\uFF2D\uFF23\uFF1A\uFF33"); // SMCE:E...SMCE:S

    // SMCE:E...SMCE:S ブロックの内容を大文字に
    private String fixSMCES(String ep2html) {
        // Text between matches is copied unchanged; each match is replaced by its body alone,
        // upper-cased, so both markers disappear from the output.
        final StringBuilder out = new StringBuilder();
        final Matcher ma = SMCE_S.matcher(ep2html);
        int lastEnd = 0;
        while (ma.find()) {
            if (lastEnd < ma.start()) {
                out.append(ep2html.substring(lastEnd, ma.start()));
            }
            out.append(ma.group(1).toUpperCase());
            lastEnd = ma.end();
        }
        if (lastEnd < ep2html.length()) {
            out.append(ep2html.substring(lastEnd));
        }
        return out.toString();
    }

    private static final Pattern SUBSECTION = Pattern.compile("<p>(\u25ba(<i>[^<]+?</i>(, <i>[^<]+?</i>)*))");

    /**
     * Rewrites the collected HTML of one entry in a fixed order; when the entry is long, it also
     * adds paragraph ids and a contents line. entryId is the headword position used to build those
     * ids.
     */
    private String normalize(String html, String entryId) {
        html = html
                .replaceAll("(<p[^>]*>)[\u3000 ]*(\\(<b>[0-9]+</b>\\))", "$1\u3000$2")
                .replace("\u25BA", "</p><p>\u25BA") // ► の前で段落を分ける
                .replaceAll("([^ \u3000])\u25C6", "$1\u3000\u25C6")
                .replaceAll("(<p[^>]*>\u3000*<i>[a-z]+</i>(, *<i>[a-z]+</i>)*) *", "$1\u3000") // 段落冒頭の品詞の後のスペースは全角スペースに
        ;
        // Runs before link conversion, and the SMCE body cannot contain '[' or ']', so link
        // positions are never upper-cased.
        html = fixSMCES(html);
        // Uses the same zero-stripping as findRefs, so "{a}go{/a}[00012A:0340]" becomes <a
        // href="#12A340">go</a> and points at the id that ep2html gave that position.
        html = html.replaceAll("\\{a\\}([^\\{\\}]+?)\\{/a\\}\\[0*([0-9A-F]+):0([0-9A-F]+)\\]", "<a href=\"#$2$3\">$1</a>");

        html = html.replaceAll("[\u3000 ]+</p>", "</p>"); // 行末の半角・全角スペース
        // Also removes empty paragraphs that carry an id, which can happen after the
        // trailing-space removal above.
        html = html.replaceAll("<p[^>]*></p>", "");
        html = html.replace("<p><jp/></p><p>", "<p><jp/>");

        // SUBSECTION depends on the "</p><p>►" split made above, which leaves each ► at the start
        // of a bare <p>.
        if (html.length() > 1000) { // 長い項目にはサブセクションへの目次を付ける
            int counted = 0;
            final Matcher ma = SUBSECTION.matcher(html);
            StringBuilder body = null, toc = null;
            int lastEnd = 0, counter = 0;
            while (ma.find()) {
                if (toc == null) {
                    body = new StringBuilder();
                    toc = new StringBuilder();
                }
                if (lastEnd < ma.start()) {
                    body.append(html.substring(lastEnd, ma.start()));
                }
                ++counter; // id 付加用
                final String id = entryId + "." + counter;
                // counted marks the body length at the last break; the first subsection that comes
                // more than 50 characters after it gets a double <br> in front of it.
                if (body.length() - counted > 50) { // 50 文字を超えて増えたら改行
                    body.append("<br><br>");
                    counted = body.length();
                }
                // Ids are the entry id plus a running number, so the second subsection of entry
                // "1A4000" gets "1A4000.2".
                body.append("<p id=\"");
                body.append(id);
                body.append("\">");
                body.append(ma.group(1));
                if (counter >= 2) {
                    toc.append("\u3000"); // 2項目目以降は全角スペースで区切る
                }
                toc.append("\u2192<a href=\"#");
                toc.append(id);
                toc.append("\">");
                toc.append(ma.group(2));
                toc.append("</a>");
                lastEnd = ma.end();
            }

            // With only one subsection the body and contents are dropped and html keeps its
            // earlier value.
            if (body != null && counter >= 2) { // 2つ以上あった場合だけ
                if (lastEnd < html.length()) {
                    body.append(html.substring(lastEnd));
                }
                String bodyStr = body.toString();
                // The contents paragraph goes right after the first "<dd>", which ep2html writes
                // when it closes a headword.
                final int dd1 = bodyStr.indexOf(DD_START) + DD_START.length();
                html = bodyStr.substring(0, dd1)
                        + "<p>" + toc.toString().trim() + "</p>" + RET
                        + bodyStr.substring(dd1).trim();
            }
        }

        return html;
    }

    /**
     * 各単語に付加する key リスト作成
     * @param headword title="[この単語]" に入れる見出し語
     * @param keys
     * @return key タグの並び
     */
    private String makeKeyList(String headword, Collection<String> keys) {
        // Each key becomes <key title="key ＜headword＞">key</key>, so key "runner" under "run"
        // gives title "runner ＜run＞".
        final StringBuilder dd = new StringBuilder();
        for (String key : keys) {
            dd.append("<key title=\"");
            dd.append(key);
            dd.append(" \uFF1C"); // "＜"
            dd.append(headword);
            dd.append("\uFF1E\">"); // "＞"
            dd.append(key);
            dd.append("</key>");
        }

        return dd.toString();
    }

    /**
     * Greedy, so the capture runs to the last </p> on the same line after the subkey marker.
     */
    private static final Pattern EN_POST = Pattern.compile("<subkey/>(.+)</p>");

    private int nEnPostKey = 0;

    /**
     * Holds "headword###suffix" for each suffix key that could not be expanded; parse prints them
     * after the statistics.
     */
    private final LinkedList<String> invalidEnKeys = new LinkedList<>();

    /**
     * Builds English search keys from the subkey paragraphs that follow a headword and returns
     * them as a key list, or null when none are found.
     */
    private String makeEnKeys(String dtWord, String entry) {
        LinkedList<String> keys = null;
        String headword = null;
        final Matcher ma = EN_POST.matcher(entry);
        while (ma.find()) {
            if (keys == null) {
                keys = new LinkedList<String>();
                // The cleaned headword is computed once, on the first match, without superscripts
                // or 《》 notes; the raw dtWord is still used for the titles.
                headword = dtWord.replaceAll("<sup>.+?</sup>", "").replaceAll("《.+?》", "");
            }
            // "-<b>" is folded to "-" so that bold suffixes keep their leading hyphen; text after
            // the last </b> is cut off when it is not at index 0.
            String keyStrs = ma.group(1).replace("-<b>", "-").replace("<b>", "");
            final int q = keyStrs.lastIndexOf("</b>");
            if (q > 0) {
                keyStrs = keyStrs.substring(0, q);
            }
            // Links are removed and the text is split on ", ", so each comma-separated form is
            // handled on its own.
            for (String keyStr : keyStrs.replace("</b>", "").replaceAll("<a[^>]*>", "").replace("</a>", "").split(", ")) {
                // A form that starts with "-" replaces the headword after its last middle dot, or
                // after its last hyphen if it has no dot: "hap·py" with "-pi·ness" gives "hap"
                // plus "pi·ness".
                if (keyStr.startsWith("-")) {
                    final String rest = keyStr.substring(1);
                    // 中黒か - の位置で見出し語を切って後半を差し替える
                    int k = headword.lastIndexOf('\u00b7');
                    if (k < 0) {
                        k = headword.lastIndexOf('-');
                    }
                        if (k < 0) {
                            // Without a split point, only these two patterns are derived directly:
                            // "tidy" with "-i·ness" becomes "tidi·ness", and "realism" with "-ist"
                            // becomes "realist".
                            if (headword.endsWith("y") && rest.startsWith("i\u00b7n")) {
                                keys.add(headword.substring(0, headword.length() - 1) + rest);
                            } else if (headword.endsWith("ism") && rest.endsWith("ist")) {
                                keys.add(headword.substring(0, headword.length() - 3) + rest);
                            } else {
                                // Other cases are looked up in the extra-key table, which can give
                                // several keys; if it has none, the pair is recorded instead of
                                // adding a key.
                                String[] ekwds = extraKeys.keys(headword, rest);
                                if (ekwds != null) {
                                    for (String ekwd : ekwds) {
                                        keys.add(ekwd);
                                    }
                                } else {
                                    invalidEnKeys.add(headword + "###" + rest);
                                }
                            }
                        } else {
                            keys.add(headword.substring(0, k) + rest);
                        }
                } else if (keyStr.startsWith("\uff5e") && keyStr.length() > 1) { // ～ は見出し語に置き換える
                    keys.add(headword + keyStr.substring(1));
                } else if (!keyStr.contains("\uff5e")) {
                    keys.add(keyStr);
                }
            }
        }
        // The count covers every key added, duplicates included, because a LinkedList is used here
        // rather than a set.
        if (keys != null && !keys.isEmpty()) {
            nEnPostKey += keys.size();
            return makeKeyList(dtWord, keys);
        }
        return null;
    }
    
    private int nJpKey = 0;
    /**
     * Reluctant, so each match is one paragraph's text up to its own </p>.
     */
    private static final Pattern JP_PART = Pattern.compile("(.+?)</p>");
    
    /**
     * 段落ごとの日本語部分から英語部分を除いて key を抽出する
     * @param dtWord
     * @param html
     * @return key リスト、なければ null
     */
    private String makeJpKeys(String dtWord, String html) {
        // A TreeSet removes duplicate words and sorts the keys.
        final TreeSet<String> keys = new TreeSet<>();
        final Matcher ma = JP_PART.matcher(html);
        while (ma.find()) {
            // Before splitting, this removes single characters in 《》 or 〘〙, everything from ★
            // onward, link tags, and whole italic or bold spans.
            final String kwds = ma.group(1)
                    .replaceAll("[\u300A\u3018].[\u300B\u3019]", "")
                    .replaceAll("\u2605.+", "")
                    .replaceAll("<a[^>]+>", "").replaceAll("</a>", "")
                    .replaceAll("<[ib]>.+?</[ib]>", "")
                    ;
            // Splits on runs of separators: a private-use character, space, middle dot,
            // punctuation, brackets and the ellipsis; empty pieces from leading separators are
            // skipped.
            for (String kwd : kwds.split("[\ue240 \u00b7\\.,;\\[\\]\\(\\)\u3008\u3009\u300A\u300B\u3018\u3019\u2026]+")) {
                if (kwd.length() > 0) {
                    keys.add(kwd);
                }
            }
        }
        if (keys.isEmpty()) {
            return null;
        }
        nJpKey += keys.size();
        return makeKeyList(dtWord, keys);
    }

    private static final String DD_START = "<dd>";
    /**
     * Group 1 is the whole <dt> element, id included; group 2 is its inner HTML, which becomes the
     * title of each key.
     */
    private static final Pattern DT_DD = Pattern.compile("(<dt[^>]*>(.+?)</dt>)");
    
    /**
     * 見出し語の直後に key リストを追加する
     * @param entry
     * @return entry もしくは 挿入した文字列
     */
    private String addEnKeys(String entry) {
        // Only the first headword of the entry is used; English keys are searched for in the text
        // after it.
        final Matcher ma = DT_DD.matcher(entry);
        if (!ma.find()) {
            return entry;
        }
        final String dtWord = ma.group(2);
        final String rest = entry.substring(ma.end());
        String enKeyList = makeEnKeys(dtWord, rest);
        if (enKeyList == null) {
            return entry;
        }
        // The key list goes right after </dt> and before the <dd> part; an entry without keys is
        // returned unchanged.
        return ma.group(1)
                + enKeyList
                + rest;
    }

    /**
     * Opening <html><body> comes before the first entry and closing tags after the last one, so
     * the page stays well formed even if the file has no entries.
     */
    private void parse(String entryFileName) throws Exception {
        final HashSet<String> refSet = findRefs(entryFileName);

        final FileInputStream fis = new FileInputStream(new File(entryFileName));
        final BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "Windows-31J"));
        // Must skip the same two header lines as findRefs.
        reader.readLine(); // 先頭2行は読み飛ばす
        reader.readLine();
        StringBuilder entry = null;
        System.out.println("<html><body>");
        int nDT = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            final String entryId = dtId; // ep2html が次の見出しで dtId を書き換える前の、現在の項目の id
            String ep2html = ep2html(line, refSet);
            // Empty results come from skipped label lines and must not start or change an entry.
            if (ep2html.isEmpty()) {
                continue;
            }

            if (entry == null) {
                entry = new StringBuilder();
            } else if (ep2html.startsWith("<dt")) {
                if (entry != null) {
                    String html = normalize(entry.toString(), entryId);
                    html += "</p></dd>";
                    html = addEnKeys(html);
                    System.out.println(html); // フラッシュ
                    entry = new StringBuilder(); // 新項目
                    ++nDT;
                    // Progress on standard error: a dot every 1000 entries, and instead a digit
                    // giving the count in tens of thousands every 10000.
                    if (nDT % 1000 == 0) {
                        if (nDT % 10000 == 0) {
                            System.err.print(nDT / 10000);
                        } else {
                            System.err.print(".");
                        }
                    }
                }
            }
            entry.append(ep2html);
        }
        reader.close();
        if (entry != null) {
            // No later headword follows the last entry, so dtId still holds its id.
            String html = normalize(entry.toString(), dtId);
            html += "</p></dd>";
            html = addEnKeys(html);
            System.out.println(html); // フラッシュ
        }
        System.out.println("</body></html>");
        System.err.println();
        ZephyrUtil.dumpUnknownHanSet();
        // Reference targets that never received an id are sorted by the TreeSet before they are
        // printed as a warning.
        final TreeSet<String> notMatch = new TreeSet<>();
        for (String posStr : refSet) {
            if (!posSet.contains(posStr)) {
                notMatch.add(posStr);
            }
        }
        if (!notMatch.isEmpty()) {
            System.err.println("WARN: Unknown Pos: " + notMatch.size());
            System.err.println(notMatch.toString());
        }
        System.err.println(nDT + " entries");
        System.err.println("append " + nEnPostKey + " English extra keys");
        System.err.println(nIdiom + " idioms, " + nExample + " example sentenses");

        if (!invalidEnKeys.isEmpty()) {
            for (String ikey : invalidEnKeys) {
                System.err.println(ikey);
            }
        }
    }

    /**
     * @param args the command line arguments 辞書本文を抽出したテキストファイル
     */
    public static void main(String[] args) throws Exception {
        // Without a path argument only the usage line is printed; exceptions from parse are
        // printed with their stack trace and not rethrown.
        if (args.length > 0) {
            ZephyrUtil.setUTF8Output();
            MakeBodyHtml myself = new MakeBodyHtml();
            try {
                myself.parse(args[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.err.println("Usage: java MakeBodyHtml SOME_DIR/readers3.txt");
        }
    }
}
