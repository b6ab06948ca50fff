/*
 * Turns a Windows-31J text dump of dictionary entries, whose markup is written as <XXXX> hex tags,
 * into HTML <dt>/<dd> entries on standard output. parse reads the file twice: findRefs first
 * collects the key of every referenced position, then each line goes through ep2html, lines are
 * grouped into entries that start at a <dt>, and each finished entry passes through normalize,
 * which turns {a}...{/a} placeholders into links and trims stray <br>. closeTags carries open
 * style tags from one line to the next, and characters with no half-width mapping are gathered and
 * reported at the end.
 */
package zephyr.iwanami.koujien;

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

import zephyr.util.ZephyrUtil;

/**
 * テキスト化した辞書本文を，<dt>/<dd>形式のHTMLに変換する．
 */
public class MakeBodyHtml {
    /* 全角文字から半角文字への対応表 */
    private static final HashMap<Character, Character> zenhanMap = new HashMap<Character, Character>();
    /**
     * Static, so it collects across every conversion in one run.
     */
    private static final TreeSet<Character> unknownHanSet = new TreeSet<Character>();
    static {
        zenhanMap.put('\uff0e','.');
        zenhanMap.put('\uff0c',',');
        zenhanMap.put('\u3000',' ');
        zenhanMap.put('\uff08','(');
        zenhanMap.put('\uff09',')');
        zenhanMap.put('\uff3b','[');
        zenhanMap.put('\uff3d',']');
        zenhanMap.put('\uff01','!');
        zenhanMap.put('\uff1f','?');
        zenhanMap.put('\uff0b','+');
        zenhanMap.put('\uff0d','-');
        zenhanMap.put('\uff0a','*');
        zenhanMap.put('\uff0f','/');
        zenhanMap.put('\u2019','\'');
        zenhanMap.put('\uff1a',':');
        zenhanMap.put('\uff1b',';');
        zenhanMap.put('\uff06','&');
        zenhanMap.put('\uff3e','^');
        zenhanMap.put('\uff5c', '|');
        zenhanMap.put('\uff1d', '=');
        zenhanMap.put('\u30fb','\u00b7');
        zenhanMap.put('\uff05', '%');
        zenhanMap.put('\uff5b', '{');
        zenhanMap.put('\uff5d', '}');
        // 変換せずにそのまま出力する文字
        final String outbound0 = "\u30fc\u300a\u300b\u2015\u3008\u3009\u25c6\u00b0\u21d2\u00b4\uff40\u2032\u2033\uffe0\u2026\u4e00\uff1c\uff1e\u00a7\u00a8\u00d7\u2191\u2193\u300c\u300d\uff5e\u2018\uffe3]";
        for (int i = 0; i < outbound0.length(); i++) {
            final char c = outbound0.charAt(i);
            zenhanMap.put(c, c);
        }
    };
    
    private static final String BR = "<br>";
    private static final HashMap<String,String> eb2htmlMap = new HashMap<String,String>();
    static {
        // Tags missing from this map and outside the A121–FE7E range produce no output.
        eb2htmlMap.put("1F0A", BR);
        /* 参照は {a}...{/a} で仮に囲んでおき，checkHref でリンクに変換する． */
        eb2htmlMap.put("1F42", "{a}");
        eb2htmlMap.put("1F62", "{/a}");
        eb2htmlMap.put("1F06", "<sub>");
        eb2htmlMap.put("1F07", "</sub>");
        eb2htmlMap.put("1F0E", "<sup>");
        eb2htmlMap.put("1F0F", "</sup>");
    };
    
    private static final String EP_DT_START = "<1F09><0001>";
    private static final String EP_ANKER    = "<1F09><9999>";
    private static final String EP_BODY_END = "<1F03>";
    private static final String EP_FIGURE   = "<x=0,y=0><w=0,h=0>";
    
    /**
     * Every tag is six characters long, so skipping a tag advances by EPTAG_LEN and skipping a tag
     * with its argument tag by twice that.
     */
    private static final int EPTAG_LEN = "<xxxx>".length();
    
    /**
     * Closing tags are pushed at the front so they come out in reverse order of opening: <i> then
     * <b> closes as </b></i>.
     */
    private final LinkedList<String> closeTags = new LinkedList<String>(); 
    
    /**
     * Builds a key from the block number without leading zeros and the offset without its first
     * digit: <1F62>[0001B:0000] gives 1B + 000 = 1B000.
     */
    private static final Pattern EP_REF = Pattern.compile("<1F62>\\[0*([0-9A-F]+):0([0-9A-F]+)\\]");
    private static final Pattern EP_AREF = Pattern.compile("\\{a\\}([^\\{\\}]+?)\\{/a\\}\\[0*([0-9A-F]+):0([0-9A-F]+)\\]");

    MakeBodyHtml() throws Exception {}
    
    /** 全角英数字は算術計算で半角化し，ASCIIはそのまま返す．それ以外は zenhanMap を引き，無ければ記録してそのまま返す． */ 
    private static char zen2han(char c) {
        if ('０' <= c && c <= '９')      {
            // Full-width digits and letters run in the same order as ASCII, so an offset works:
            // '５' is '０' + 5 and becomes '0' + 5 = '5'.
            return (char)('0' + (c - '０'));
        } else if ('Ａ' <= c  && c <= 'Ｚ') {
            return (char)('A' + (c - 'Ａ'));
        } else if ('ａ' <= c && c <= 'ｚ') {
            return (char)('a' + (c - 'ａ')); 
        } else if (c <= 0x7e) return c;
        {
            final Character han = zenhanMap.get(c);
            if (han != null) {
                return han;
            } else {
                unknownHanSet.add(c);
                return c;
            }
        }
    }

    /**
     * 1行分の見出し・本文を保持した <EP>文字列を，<html>文字列に変換する．
     * 書体指定の閉じタグは closeTags に積んでおく．
     * @param ep 1行分の見出し・本文テキスト
     * @param refhs 参照されているアンカーの集合
     * @return  <html>に変換した見出し・本文テキスト（出力しない行は空文字列）
     */
    private String ep2html(String ep, HashSet<String> refhs) {
        boolean isZenkaku = true;
        final StringBuilder out = new StringBuilder();
        int i = ep.indexOf(']');
        // Each line starts with its own position in brackets; spaces are read as zeros before it
        // is split into block and offset.
        final String[] ref = ep.substring(1,i).replace(" ", "0").split(":");
        // Offset 800 counts as the start of the next block: 1A:800 becomes 1B:000, giving key
        // 1B000, the same key EP_REF builds for a reference to [1B:0000].
        if (ref[1].equals("800")) {
            ref[0] = String.format("%X", Integer.parseInt(ref[0], 16) + 1);
            ref[1] = "000";  // オフセット800は次のブロックの先頭として扱う
        }
        final String anker = ref[0]+ref[1];
        boolean hasAnker = refhs.contains(anker);
        i +=  1;
        final String ref_anker = ep.substring(i);
        // An anchor line nobody references, and any line holding a figure, yields an empty string,
        // which parse skips.
        if (!hasAnker && ref_anker.startsWith(EP_ANKER)) {
            return ""; // 参照されないアンカー行は出力しない
        }
        if (ref_anker.contains(EP_FIGURE)) {
            return ""; // 図を含む行は出力しない
        }
        boolean inDT = false;
        while (i < ep.length()) {
            final char c = ep.charAt(i);
            if (c == '<') {
                String ctag = ep.substring(i+1,i+5);
                switch (ctag) {
                case "1F09": { // 見出しの開始
                    if (ep.substring(i).startsWith(EP_DT_START)) {
                        if (!closeTags.isEmpty()) System.err.println("missing closeTags before " + anker);
                        // Only the first <dt> of a referenced line carries the id, since hasAnker
                        // is cleared after use.
                        if (hasAnker) {
                            out.append("<dt id=\""+anker+"\">");
                            hasAnker = false;
                        } else {
                            out.append("<dt>");
                        }
                        inDT = true;
                        i += EP_DT_START.length();
                    } else {
                        // Any other <1F09> is skipped together with the tag after it.
                        i += 2 * EPTAG_LEN;
                    }
                    break;
                }
                case "1FE0": { // 書体指定の開始
                    // The style code is the four hex digits of the tag that follows <1FE0>; other
                    // codes open nothing, and the bold codes are ignored inside a headword.
                    final String ctrl = ep.substring(i+1+EPTAG_LEN, i+5+EPTAG_LEN);
                    switch (ctrl) {
                    case "0001":
                        out.append("<i>");
                        closeTags.addFirst("</i>");
                        break;
                    case "0003": case "0041":
                    case "0000":
                        if (!inDT) {
                            out.append("<b>");
                            closeTags.addFirst("</b>");
                        }
                    }
                    i += 2 * EPTAG_LEN;
                    break;
                }
                case "1FE1": {
                    // <1FE1> closes every style still open, not just the last one.
                    for (String t: closeTags) out.append(t);
                    closeTags.clear();
                    i += EPTAG_LEN;
                    break;
                }
                case "1F61": { // 行末の<1F61><1F0A>で見出しを閉じて本文を開始する
                    i += EPTAG_LEN;
                    // The headword is closed only when <1F0A> is the exact rest of the line; that
                    // tag is then read by the default branch and appends <br>, which normalize
                    // later removes as <p><br>.
                    if (ep.substring(i).equals("<1F0A>") && inDT) {
                        out.append("</dt><dd><p>");
                        inDT = false;
                    }
                    break;
                }

                case "1F04": { // 半角化の開始
                    isZenkaku = false;
                    i += EPTAG_LEN;
                    break;
                }
                case "1F05": { // 半角化の終了
                    isZenkaku = true;
                    i += EPTAG_LEN;
                    break;
                }
                case "1F4A": { // 音声データへの参照
                    out.append("\u3000音声");
                    // Jumps past the second ']' found from three tag lengths after <1F4A>,
                    // dropping the bracketed data.
                    i = ep.indexOf(']', ep.indexOf(']', i + 3 * EPTAG_LEN) + 1) + 1;
                    break;
                }
                default: {
                    // For four uppercase hex digits, string order equals numeric order, so this
                    // tests A121 ≤ code ≤ FE7E; such codes become references like &#xA121;.
                    if ("A121".compareTo(ctag) <= 0 &&
                         ctag.compareTo("FE7E") <= 0) {
                        out.append("&#x").append(ctag).append(";"); // 外字は文字参照として出力
                    } else {
                        final String chtml = eb2htmlMap.get(ctag);
                        if (chtml != null) out.append(chtml);
                    }
                    i += EPTAG_LEN;
                    break;
                }
                }
            } else {
                // Inside <1F04>…<1F05> characters go through zen2han; elsewhere they are copied
                // unchanged.
                if (!isZenkaku) { out.append(zen2han(c));}
                else out.append(c);
                i += 1;
            }
        }
        String dd = out.toString();
        // A line that ends inside a headword opens the body here, so the entry keeps its <dd><p>
        // structure.
        if (inDT) dd += "</dt><dd><p>";
        return dd;
    }

    private HashSet<String> findRefs(String eps) throws Exception {
        final HashSet<String> refhs = new HashSet<String>();
        FileInputStream fis = new FileInputStream(new File(eps));
        BufferedReader eb = new BufferedReader(new InputStreamReader(fis, "Windows-31J"));
        // The two header lines are skipped, and reading stops at the first line ending in the
        // body-end tag.
        eb.readLine();
        eb.readLine();
        for (String line; (line = eb.readLine()) != null;) {
            if (line.endsWith(EP_BODY_END)) break;
            final Matcher m = EP_REF.matcher(line);
            while (m.find()) {
                final String anker = m.group(1)+m.group(2);
                refhs.add(anker);
            }
        }
        eb.close();
        System.err.println("found " + refhs.size() + " unique refs");
        return refhs;
    }
    
    /** {a}...{/a}[参照先] を，参照先のアンカーが存在する場合のみリンクに変換する．
     *  存在しない場合はリンク文字列だけを残す．
     */       
    private String checkHref(String html, HashSet<String> refhs) {
        final StringBuilder sb = new StringBuilder();
        int off = 0;
        final Matcher m = EP_AREF.matcher(html);
        while (m.find()) {
            // Text between matches is copied as is; a reference becomes a link only when its key
            // is in refhs, otherwise only its text stays.
            if (off < m.start()) {
                sb.append(html.substring(off, m.start()));
            }
            final String anker = m.group(2)+m.group(3);
            if (refhs.contains(anker)) {
                sb.append("<a href=\"#");
                sb.append(anker);
                sb.append("\">");
                sb.append(m.group(1));
                sb.append("</a>");
            } else {
                sb.append(m.group(1));
            }
            off = m.end();
        }
        if (off < html.length()) {
            sb.append(html.substring(off));
        }
        return sb.toString();
    }
    
    private String normalize(String html, HashSet<String> refhs) {
        // Links are built first; then every <br> right after <p> or right before </dt> or </p> is
        // dropped.
        return checkHref(html, refhs).replace("<p><br>", "<p>").replace("<br></dt>", "</dt>").replace("<br></p>", "</p>");
    }

    private void parse(String eps) throws Exception {
        final HashSet<String> refhs = findRefs(eps);
        FileInputStream fis = new FileInputStream(new File(eps));
        BufferedReader eb = new BufferedReader(new InputStreamReader(fis, "Windows-31J"));
        eb.readLine();
        eb.readLine();

        StringBuilder dd = null; // start by <dt>
        System.out.println("<html><body>");
        String line;
        try {
            while((line = eb.readLine()) != null) {
                final String ep = line.trim();
                if (ep.isEmpty()) continue;
                if (ep.endsWith(EP_BODY_END)) break;
                final String dt = ep2html(ep, refhs);

                if (dt.isEmpty()) continue;
                // A result starting with <dt flushes the entry collected so far, closed with
                // </p></dd>; any other result continues the current entry, and the first non-empty
                // result opens one even without a <dt>.
                if (dd == null) {
                    dd = new StringBuilder();
                } else if (dt.startsWith("<dt") && dd != null) {
                    System.out.println(normalize(dd.toString() + "</p></dd>", refhs));
                    dd = new StringBuilder();
                }
                dd.append(dt);
            }
        } finally {
            eb.close();
        }
        // The last entry has no following <dt>, so it is flushed here.
        if (dd != null) System.out.println(normalize(dd.toString() + "</p></dd>", refhs));
        System.out.println("</body></html>");
        if (!unknownHanSet.isEmpty()) {
            System.err.println("WARN: Unknown Hankaku characters");
            System.err.println(unknownHanSet.toString());
        }
    }
    
    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            ZephyrUtil.setUTF8Output();
            MakeBodyHtml mh = new MakeBodyHtml();
            try {
                mh.parse(args[0]);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure prints its stack trace and ends the process with status 1.
                System.exit(1);
            }
        } else {
            System.err.println("Usage: java MakeBodyHtml SOME_DIR/koujienX.txt");
        }
    }
}
