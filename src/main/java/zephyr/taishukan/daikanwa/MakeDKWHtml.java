/*
 * Reads a kanji dictionary entry file and several side tables, then writes one HTML document to
 * standard output. Data flows from the load methods, which fill the instance maps and group
 * entries by radical number into BushuGroup objects keyed by in-radical stroke count. The output
 * methods then read those maps to emit a total-stroke index, one section per radical with all its
 * entries, and a reading (字訓) index. load(String[]) must run before output(DKWWords), because
 * output looks up dkwMap, the stroke maps, the reading maps and kanjiRefs. Consistency problems
 * are printed to standard error and processing continues, except where System.exit is called.
 */
package zephyr.taishukan.daikanwa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.MultiHashMap;
import zephyr.util.MultiLinkedHashMap;
import zephyr.util.MultiTreeMap;
import zephyr.util.ZephyrUtil;


public class MakeDKWHtml
{
    /**
     * Declared as HashMap but built as LinkedHashMap, so iteration follows input-file order; keyed
     * by entry number such as "D00001.0", and a repeated number replaces the earlier entry.
     */
    protected final HashMap<String,DKWEntry> dkwMap = new LinkedHashMap<String,DKWEntry>();

    // 12巻本の各巻ページオフセット
    static final int[] PAGE_OFFSET = { -1, 0, 1082, 2274, 3402, 4638,
                                        5712, 6908, 8136, 9354, 10442,
                                        11542, 12596 };
    /**
     * Used only as a sanity bound in fullpage2volpage: a larger page gets a warning but is still
     * mapped to volume 12.
     */
    private static final int LAST_PAGE_VOL12 = 13757;

    /**
     * Scratch list shared across calls: addGwLink clears it on every call before refilling it.
     */
    private final LinkedList<String> urlList = new LinkedList<String>();
    
    /**
     * Radical number to the third tab column of bushukana.txt, which may hold several readings
     * separated by ・.
     */
    private final HashMap<Integer,String> bushuKanaMap = 
        new HashMap<Integer,String>();

    /**
     * Keys are "U+" plus five hex digits, e.g. U+4E00 is stored as U+04E00 so it matches the %05X
     * keys built elsewhere; values are comma-separated stroke counts.
     */
    private final HashMap<String,String> uni2kakuMap = 
        new HashMap<String,String>();

    /**
     * Captures an entry number beginning with D or DH, then a tab and comma-separated counts, e.g.
     * "D00001.0\t1" gives key D00001.0 and value "1".
     */
    private static final Pattern SOUKAKU_LINE
        = Pattern.compile("^(DH?[0-9\\.]+)\t([0-9,]+)");
    
    /**
     * Keyed by entry number; getSoukakuList consults it before falling back to uni2kakuMap.
     */
    private final HashMap<String,String> dkw2kakuMap = 
        new HashMap<String,String>();

    /**
     * A line that begins with kana or one of the listed marks and brackets starts a new reading in
     * the reading-index files.
     */
    private static final Pattern JIKUN
        = Pattern.compile("^[ぁ-\u31ff・…（）｜｛｝]+")
        ;
    /**
     * Number lines: optional H, digits, and an optional ".1" or ".2" suffix.
     */
    private static final Pattern JIKUN_NO
        = Pattern.compile("^H?([0-9]+)(\\.[12])?");
    
    /**
     * Reading to entry numbers in file order; dkw2jikunMap holds the same pairs in reverse.
     */
    protected final MultiLinkedHashMap<String,String> jikun2dkwMap
        = new MultiLinkedHashMap<String,String>();

    protected final MultiHashMap<String,String> dkw2jikunMap
        = new MultiHashMap<String,String>();

    private String prevJikun = "";
    
    /**
     * Looks for s/<number>.bmp relative to the working directory and returns the file or null.
     */
    private static File hasDkwImage(String dkwno) {
        File f = new File("s", dkwno + ".bmp");
        if(f.exists())
            return f;
        return null;
    }
    
    /**
     * The tag's path uses the same "s" directory that hasDkwImage checks, so the two must change
     * together.
     */
    String dkwImage(String dkwno) {
        File f = hasDkwImage(dkwno);
        if(f != null) {
            return "<img src=\"s/" + f.getName() + "\"/>";
        }
        else
            return null;
    }

    /**
     * Strips the D prefix and leading zeros and drops ".0": "D00123.0" gives "123", "D00123.1"
     * gives "123.1", and "DH0012.0" gives "H12"; an empty string is returned unchanged.
     */
    private String shortenDNo(String dno) {
        if(dno.length() > 0) {
            return dno.replaceFirst("D0*","").replaceFirst("H0*","H").replace(".0","");
        }
        else
            return dno;
    }

    /**
     * Each string is parsed as hex; an unparsable one is printed to standard error and dropped, so
     * the result may be shorter than the input.
     */
    private LinkedList<Integer> ucss2codes(LinkedList<String> ucsList) {
        LinkedList<Integer> codes = new LinkedList<Integer>();
        for(String c : ucsList) {
            try {
                int code = Integer.parseInt(c, 16);
                codes.add(code);
            }
            catch (NumberFormatException ex) {
                System.err.println(c);
            }
        }
        return codes;
    }

    /**
     * Fixed heading text for some radical numbers; bushuMenu prefers these over the radical
     * entry's own code points and wraps them in parentheses.
     */
    private static final HashMap<Integer,String> bushuCharMap
        = new HashMap<Integer,String>();
    static {
        bushuCharMap.put( 2, "｜" );
        bushuCharMap.put( 43, "尢" );
        bushuCharMap.put( 44, "尸" );
        bushuCharMap.put( 45, "屮" );
        bushuCharMap.put( 58, "ヨ" );
        bushuCharMap.put( 63, "戸" );
        bushuCharMap.put( 104, "病*" );
        bushuCharMap.put( 114, "禹*" );
        bushuCharMap.put( 124, "羽" );
        bushuCharMap.put( 162, "辷*" );
        bushuCharMap.put( 174, "青*" );
        bushuCharMap.put( 200, "麻" );
        bushuCharMap.put( 201, "黄*" );
        bushuCharMap.put( 203, "黒*" );
    }

    /**
     * Renders code points joined by " / ". A JIS-valid code is written as text unless dispImg is
     * set; otherwise the i/XXXXX.bmp image is used, or "[画像なし]" when that file is missing,
     * followed by the character in parentheses if it is JIS-valid. With showLink, "U+XXXXX" and,
     * when uni2kakuMap has it, the stroke count follow, e.g. " U+04E00(1画)" if the map holds "1".
     */
    private String ucss2txt(LinkedList<String> ucsList, boolean showLink, boolean bold, boolean dispImg) {
        // Only an empty list gives "[不明]"; a list whose strings all fail to parse gives an empty
        // string.
        if(ucsList.size() == 0)
            return "[不明]";

        StringBuilder sb = new StringBuilder();
        for(int c : ucss2codes(ucsList)) {
            if(sb.length() > 0)
                sb.append(" / ");
            
            if(bold)
                sb.append("【<b>");

            boolean val = ZephyrUtil.isValidJISCode(c);
            if(val && !dispImg) {
                sb.append(Character.toChars(c));
            }
            else {
                File f = new File("i", String.format("%05X.bmp", c));
                if(f.exists()) {
                    sb.append("<img src=\"i/").append(f.getName()).append("\"/>");
                }
                else {
                    sb.append("[画像なし]");
                }
                if(val && dispImg) {
                    sb.append("(").append(Character.toChars(c)).append(")");
                }
            }
            if(bold)
                sb.append("</b>】");
            
            if(showLink) {
                    String ucs = String.format("U+%05X", c);
                    sb.append(" ").append(ucs);
                    String kaku = uni2kakuMap.get(ucs);
                    if(kaku != null) {
                            sb.append("(").append(kaku).append("画)");
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Plain text form with no bold and no forced images.
     */
    private String ucss2txt(LinkedList<String> ucsList, boolean showLink) {
        return ucss2txt(ucsList, showLink, false, false);
    }

    /**
     * Plain text form that also appends code point and stroke count.
     */
    private String ucss2txt(LinkedList<String> ucsList) {
        return ucss2txt(ucsList, true, false, false);
    }
    
    /**
     * Joins with single spaces; an empty list gives an empty string.
     */
    private String list2txt(LinkedList<String> list) {
        if(list.size() == 0)
            return "";
        
        StringBuilder sb = new StringBuilder();
        for(String o : list) {
            if(sb.length() > 0)
                sb.append(" ");
            sb.append(o);
        }
        return sb.toString();
    }

    /**
     * Scans volumes from 12 down and takes the first whose offset plus one is not above the page,
     * returning {volume, page within volume}. Page 1100 stops at volume 2 (offset 1082) and gives
     * {2, 18}; page 1082 falls to volume 1 as {1, 1082}; a page of 0 or less gives {-1, -1}.
     */
    private int[] fullpage2volpage(int page) {
        if(page > LAST_PAGE_VOL12)
            System.err.println("ページ番号異常：" + page);

        for(int i = PAGE_OFFSET.length-1; i >= 1; --i) {
            if(page >= PAGE_OFFSET[i]+1) {
                return new int[] { i, page - PAGE_OFFSET[i] };
            }
        }
        return new int[] { -1, -1 };
    }

    /**
     * Plain string comparison works because numbers are zero-padded to five digits after D; each
     * branch returns the volume and its page offset. "DH..." numbers sort above "D48903.0" since H
     * follows the digits, so they get {13, 0}; anything below "D00001.0" is printed and ends the
     * process.
     */
    private int[] dkwNo2volNo(String dno) {
		if(dno.compareTo("D48903.0") >= 0)
			return new int[] { 13, 0 };
        else if(dno.compareTo("D42210.0") >= 0)
			return new int[] { 12, PAGE_OFFSET[12] };
        else if(dno.compareTo("D38700.0") >= 0)
			return new int[] { 11, PAGE_OFFSET[11] };
        else if(dno.compareTo("D32804.0") >= 0)
			return new int[] { 10, PAGE_OFFSET[10] };
        else if(dno.compareTo("D28108.0") >= 0)
			return new int[] { 9, PAGE_OFFSET[9] };
        else if(dno.compareTo("D22678.0") >= 0)
			return new int[] { 8, PAGE_OFFSET[8] };
        else if(dno.compareTo("D17575.0") >= 0)
			return new int[] { 7, PAGE_OFFSET[7] };
        else if(dno.compareTo("D14415.0") >= 0)
			return new int[] { 6, PAGE_OFFSET[6] };
        else if(dno.compareTo("D11530.0") >= 0)
			return new int[] { 5, PAGE_OFFSET[5] };
        else if(dno.compareTo("D07411.0") >= 0)
			return new int[] { 4, PAGE_OFFSET[4] };
        else if(dno.compareTo("D04675.0") >= 0)
			return new int[] { 3, PAGE_OFFSET[3] };
        else if(dno.compareTo("D01450.0") >= 0)
			return new int[] { 2, PAGE_OFFSET[2] };
        else if(dno.compareTo("D00001.0") >= 0)
			return new int[] { 1, PAGE_OFFSET[1] };
        else {
			System.err.println(dno);
			System.exit(1);
			return new int[] { -1, -1 };
        }
    }
    
    /**
     * The page prefix decides first: DPH gives 15 and DPX gives 13, both with offset 0 so callers
     * show the page unchanged, and "DP?????" gives {-1, -1}, which callers treat as no page.
     */
    private int[] dkwNo2volNo(DKWEntry e) {
		if(e.page.startsWith("DPH"))
			return new int[] { 15, 0 };
        else if(e.page.startsWith("DPX"))
			return new int[] { 13, 0 };
		else if(e.page.equals("DP?????"))
			return new int[] { -1, -1 };
		else
			return dkwNo2volNo(e.no);
    }
    
    /**
     * Walks the string by code point: JIS-valid characters are copied, others become i/XXXXX.bmp
     * images. When exactly one entry has that code point and it is not highlight, the image links
     * to that entry; when several share it, a bracketed list of shortened links follows the image.
     */
    private String uni2jis(String s, int highlight) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < s.length(); ++i) {
            int c = s.codePointAt(i);
            if(ZephyrUtil.isValidJISCode(c)) {
                sb.append(Character.toChars(c));
            }
            else {
                LinkedList<String> j = DKWEntry.getByUnicode(c);
                boolean flag = (j.size() == 1) && (c != highlight);
                if(flag)
                    sb.append("<nobr><a href=\"#")
                      .append(j.getFirst())
                      .append("\">→");

                sb.append("<img src=\"i/")
                  .append(String.format("%05X.bmp", c))
                  .append("\"/>");
                
                if(flag)
                    sb.append("</a></nobr>");
                else if(j.size() > 1) {
                    sb.append("[");
                    boolean first = true;
                    for(String jj : j) {
                        if(first) {
                            first = false;
                        }
                        else
                            sb.append(", ");
                        sb.append("<a href=\"#").append(jj).append("\">");
                        sb.append(shortenDNo(jj));
                        sb.append("</a>");
                    }
                    sb.append("]");
                }
            }
            // For code points at or above 0x20000 the second UTF-16 unit is skipped before the
            // loop's own increment.
            if(c >= 0x20000)
                ++i;
        }
        return sb.toString();
    }

    private String uni2jis(String s) {
        // A highlight of -1 matches no code point, so every single-owner character is linked.
        return uni2jis(s, -1);
    }

    /**
     * Prefers the entry's glyph image, then its code points forced to images, and falls back to
     * the bare shortened number when the entry is unknown.
     */
    private String linkToNo(String dno) {
        String img = dkwImage(dno);
        if(img != null)
                return "<a href=\"#" + dno + "\">" + shortenDNo(dno) + img + "</a>";
        DKWEntry e = dkwMap.get(dno);
        if(e != null)
                return "<a href=\"#" + dno + "\">" + shortenDNo(dno) + ucss2txt(e.ucsList, false, false, true) + "</a>";
        else
                return "<a href=\"#" + dno + "\">" + shortenDNo(dno) + "</a>";
    }
    
    /**
     * Builds search keys: "U+XXXXX" for each code point plus the character when JIS-valid, then a
     * "volume.page" key using the within-volume page, then one key per further page on which the
     * entry's compound words fall. Example: page "DP01100" on D01500.0 is volume 2, offset 1082,
     * giving key "2.18"; a word on page 1100 adds nothing, one on page 1101 adds "2.19".
     */
    private String makeEntryKey(DKWEntry e, DKWWords words) {
        StringBuilder sb = new StringBuilder();
        for(int c : ucss2codes(e.ucsList)) {
            sb.append("<key>").append("U+").append(String.format("%05X", c)).append("</key>");
            if(ZephyrUtil.isValidJISCode(c)) {
                sb.append("<key>")
                  .append(Character.toChars(c))
                  .append("</key>");
            }
        }

        int[] v = dkwNo2volNo(e);
        int lastPageNo = 0;
        if(v[0] > 0) {
            lastPageNo = Integer.parseInt(e.page.replaceFirst("DP[XH0]*",""))
                         - v[1];
                         
            sb.append("<key>").append(v[0]).append(".")
                .append(lastPageNo).append("</key>");
            // Switched back to the continuous page so it compares with jukugo.pageNo.
            lastPageNo += v[1]; // 熟語のページ番号と同じく通しページ番号で比べる
        }
        
        for(Jukugo jukugo : words.getJukugo(e.no)) {
            // Consecutive words on one page add a single key; pages of 0 or less (supplement
            // pages) add none.
            if(lastPageNo != jukugo.pageNo && jukugo.pageNo > 0) {
                int[] volNo = fullpage2volpage(jukugo.pageNo);
                if(volNo[0] > 0) {
                    sb.append("<key>").append(volNo[0]).append(".");
                    if(volNo[1] != jukugo.pageNo)
                        sb.append(volNo[1]);
                    else
                        sb.append(jukugo.pageNo);
                    sb.append("</key>");
                }
            }
            lastPageNo = jukugo.pageNo;
        }
        return sb.toString();
    }
    
    /**
     * Writes nothing when the entry has no readings; otherwise joins them with 、 in the order they
     * were loaded.
     */
    private void addJikun(StringBuilder sb, DKWEntry e) {
        LinkedList<String> jikunList = dkw2jikunMap.getList(e.no);
        if(jikunList == null)
            return;

        boolean first = true;
        sb.append("<p><b>字訓</b>：");
        for(String j : jikunList) {
            if(first) {
                first = false;
            }
            else 
                sb.append("、");
            sb.append(jikun2txt(j));
        }
        sb.append("</p>");
    }
    
    /**
     * Lists one wiki page URL for the entry number when a local glyph image exists, then one per
     * code point in lower case; each URL is written as paragraph text.
     */
    private void addGwLink(StringBuilder sb, DKWEntry e) {
        urlList.clear();

        if(hasDkwImage(e.no) != null) {
            urlList.add("http://glyphwiki.org/wiki/" + GetSVG.id2gwid(e.no));
        }
        
        for(String ucs : e.ucsList) {
            urlList.add("http://glyphwiki.org/wiki/u" + ucs.toLowerCase());
        }
        
        for(String url : urlList) {
            sb.append("<p>").append(url).append("</p>");
        }
    }
    
    /**
     * For each tag, writes its label in 〔〕, separating tags with a full-width space, then the
     * linked list of target entries. Null targets are skipped, and numbers not in dkwMap are
     * reported and left out. dstEntries is reused for each tag.
     */
    private void addKanjiRefs(StringBuilder sb, DKWEntry e, MultiLinkedHashMap<String,String> map) {
        boolean first = true;
        LinkedList<DKWEntry> dstEntries = new LinkedList<DKWEntry>();
        for(String tag : map.keySet()) {
            if(!first) {
                sb.append("　");
            }
            else
                first = false;
            sb.append("〔").append(KanjiRefs.tag2txt(tag)).append("〕");

            dstEntries.clear();
            for(String dstNo : map.getList(tag)) {
                if(dstNo == null)
                    continue;

                DKWEntry de = dkwMap.get(dstNo);
                if(de != null)
                    dstEntries.add(de);
                else
                    System.err.println("漢字参照番号異状：" + e.no + "\t" + tag + " " + dstNo);
            }
            makeDKWLinkList(sb, dstEntries);
        }
    }
    
    /**
     * kanjiRefs must have been built by load(String[]) first; each paragraph is written only when
     * its map is non-null.
     */
    private void addKanjiRefs(StringBuilder sb, DKWEntry e) {
        MultiLinkedHashMap<String,String> refList
            = kanjiRefs.getRefMap(e.no);
        MultiLinkedHashMap<String,String> beRefList
            = kanjiRefs.getBeRefedMap(e.no);
        if(refList != null) {
            sb.append("<p><b>参照</b>：");
            addKanjiRefs(sb, e, refList);
            sb.append("</p>");
        }
        if(beRefList != null) {
            sb.append("<p><b>被参照</b>：");
            addKanjiRefs(sb, e, beRefList);
            sb.append("</p>");
        }
    }

    /**
     * Builds the <dt>/<dd> pair for one entry and prints it as one line: heading and keys, glyph
     * and code points, IDS, radical and stroke counts, volume and page, readings, wiki URLs,
     * duplicate and related links, cross references, variants, notes, then compound words grouped
     * by page.
     */
    private void output(final BushuGroup bg, 
                        DKWEntry e, DKWWords words) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("<dt id=\"%s\">%s</dt>%s<dd>", 
                        e.no, shortenDNo(e.no), makeEntryKey(e, words)));
        String img = dkwImage(e.no);
        if(img != null) {
            sb.append("<p>【").append(img).append("】");
            if(e.ucsList.size() > 0)
                sb.append(String.format("　%s", ucss2txt(e.ucsList, true, true, true)));
            sb.append("</p>");
        }
        else if(e.ucsList.size() > 0)
            sb.append(String.format("<p>%s</p>", ucss2txt(e.ucsList, true, true, true)));
        if(!e.ids.isEmpty())
            sb.append(String.format("<p>IDS： %s</p>", uni2jis(e.ids)));
    
        // Links to the DR<number> heading written by output(BushuGroup, DKWWords).
        String bushuStr = "<a href=\"#DR" + bg.bushu().bushuNo
                + "\">→" + ucss2txt(bg.bushu().ucsList, false) + "</a>";
        // UNKNOWN_BUSHUKAKU is the sentinel for an unknown in-radical count; known counts link to
        // the DR<number>.<count> heading.
        if(e.bushuKaku < DKWEntry.UNKNOWN_BUSHUKAKU) {
            sb.append(String.format("<p>部首：%s、部首内画数：<a href=\"#DR%d.%d\">%d</a>",
                    bushuStr, bg.bushu().bushuNo, e.bushuKaku,
                    e.bushuKaku));
        }
        else
            sb.append(String.format("<p>部首：%s", bushuStr));
        String soukaku = dkw2kakuMap.get(e.no);
        if(soukaku != null) {
            sb.append("、総画数：").append(soukaku).append("画");
        }
        sb.append("</p>");

        
        int[] vp = dkwNo2volNo(e);
        if(vp[0] > 0) {
            // The page text is continuous; when the volume has an offset, the within-volume page
            // is added, e.g. page 1100 in volume 2 shows "2巻、1100（18）頁".
            int page = Integer.parseInt(e.page.replaceFirst("DP[XH0]*",""));
            sb.append("<p>").append(vp[0]).append("巻、").append(page);
            if(vp[1] > 0) 
                sb.append("（").append(page - vp[1]).append("）");
            sb.append("頁");
            sb.append("</p>");
        }
        
        addJikun(sb, e);
        
        addGwLink(sb, e);

        boolean hasDup = !e.duplicateNo.isEmpty();
        boolean hasRel = !e.relNo.isEmpty();
        if(hasDup || hasRel) {
            sb.append("<p>");
            if(hasDup)
                sb.append(String.format("重複： %s", linkToNo(e.duplicateNo)));
            if(hasRel) {
                if(hasDup)
                    sb.append("、");
                sb.append(String.format("関連：%s", linkToNo(e.relNo)));
            }
            sb.append("</p>");
        }
        
        addKanjiRefs(sb, e);
    
        if(e.otherUcsList.size() > 0)
            sb.append(String.format("<p>異体字：%s</p>", ucss2txt(e.otherUcsList)));
        if(e.otherInfo.size() > 0)
            sb.append(String.format("<p>追記：%s</p>", list2txt(e.otherInfo)));
    
	// Set only when the entry has one code point owned by no other entry; it is passed as
	// highlight so the entry's own character inside its words is not linked back to itself. A
	// non-hex code string throws NumberFormatException here.
	int singleUCS = -1;
	if(e.ucsList.size() == 1) {
	    int c = Integer.parseInt(e.ucsList.getFirst(), 16);
	    if(DKWEntry.getByUnicode(c).size() == 1)
		singleUCS = c;
	}
	    
        // A new bold page heading starts whenever the page changes, closing the previous paragraph
        // unless none was opened; pages of 0 or less are shown as supplement pages with the sign
        // removed.
        int lastPageNo = 0;
        for(Jukugo jukugo : words.getJukugo(e.no)) {
            boolean zero = false;
            if(lastPageNo != jukugo.pageNo) {
                zero = true;
                if(lastPageNo != 0)
                    sb.append("</p>");
                
                sb.append("<p><b>[");
                if(jukugo.pageNo > 0) {
                    int[] volNo = fullpage2volpage(jukugo.pageNo);
                    if(volNo[0] > 0) {
                        sb.append(volNo[0])
                          .append("巻、").append(jukugo.pageNo);
                        // The within-volume page is shown only when it differs from the continuous
                        // one, i.e. outside volume 1.
                        if(volNo[1] != jukugo.pageNo)
                            sb.append("（").append(volNo[1]).append("）");
                        sb.append("頁");
                    }
                    else
                        sb.append(jukugo.pageNo).append("頁");
                }
                else
                    sb.append("補巻、").append(-jukugo.pageNo).append("頁");
                        
                sb.append("]</b> ");
                
                lastPageNo = jukugo.pageNo;
            }
            
            // Word numbers containing "0." or "5." are shown in bold with a leading H and zeros
            // and ".0" removed, e.g. "00012.5" gives "(12.5)"; other words after the first on a
            // page get a ":" separator.
            if(jukugo.wordNo.contains("0.") || jukugo.wordNo.contains("5.")) {
                sb.append("　<b>(")
                  .append(jukugo.wordNo.replaceFirst("^H?0*","").replace(".0",""))
                  .append(")</b>");
            }
            else if(!zero)
                sb.append("　:");
            sb.append("　");
            String word = uni2jis(jukugo.word, singleUCS);
            sb.append(word);
            // A word with no markup, meaning every character was JIS-valid, is also added as a
            // search key.
            if(!word.contains("<"))
                sb.append("<key>").append(word).append("</key>");
        }
        if(lastPageNo != 0)
            sb.append("</p>");

        sb.append("</dd>");
        System.out.println(sb.toString());
    }

    /**
     * Column 0 is the radical number and column 2 its reading; a line with fewer than three tab
     * columns or a non-numeric first column throws and stops the load.
     */
    private void loadBushuKana(String file) throws Exception {
        FileInputStream fis = new FileInputStream(new File(file));
        BufferedReader in = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

        String line;
        while( (line = in.readLine()) != null) {
            String[] toks = line.split("\t");
            int bushuNo = Integer.parseInt(toks[0]);
            bushuKanaMap.put(bushuNo, toks[2]);
        }

        in.close();
    }

    /**
     * One kana key per ・-separated reading.
     */
    private String makeBushuKanaKey(String bushuKana) {
        StringBuilder sb = new StringBuilder();
        for(String on : bushuKana.split("・")) {
            sb.append("<key type=\"かな\">").append(on).append("</key>");
        }
        return sb.toString();
    }

    /**
     * Only lines starting "U+" are kept; a six-character code such as "U+4E00" is padded to
     * "U+04E00", and longer codes are stored as they are.
     */
    private void loadStrokes(String file) throws Exception {
        FileInputStream fis = new FileInputStream(new File(file));
        BufferedReader in = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

        String line;
        while( (line = in.readLine()) != null) {
            String[] toks = line.split("\t");
            if(toks[0].startsWith("U+")) {
                    String code;
                    if(toks[0].length() == 6)
                            code = "U+0" + toks[0].substring(2);
                    else
                            code = toks[0];
                uni2kakuMap.put(code, toks[1]);
            }
        }

        in.close();
    }
    
    /**
     * Lines not matching SOUKAKU_LINE are ignored; a later line with the same number replaces the
     * earlier value.
     */
    private void loadDKWStrokes(String file) throws Exception {
        FileInputStream fis = new FileInputStream(new File(file));
        BufferedReader in = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

        String line;
        while( (line = in.readLine()) != null) {
            Matcher m = SOUKAKU_LINE.matcher(line);
            if(m.find()) {
                dkw2kakuMap.put(m.group(1), m.group(2));
            }
        }

        in.close();
    }
    
    /**
     * "h12" gives "DH0012.0", "123.1" gives "D00123.1", and "123" gives "D00123.0"; any other text
     * is reported and yields null.
     */
    public static String no2dkwno(String no) {
		if(no.startsWith("h")) {
			int n = Integer.parseInt(no.substring(1,no.length()));
			return String.format("DH%04d.0",n);
		}
		else if(no.length() > 2 && no.charAt(no.length()-2) == '.') {
			int n = Integer.parseInt(no.substring(0,no.length()-2));
			return String.format("D%05d.%c", n, no.charAt(no.length()-1));
		}
		else {
			try {
				int n = Integer.parseInt(no);
				return String.format("D%05d.0", n);
			}
			catch (NumberFormatException ex) {
				System.err.println("数字異状：" + no);
				return null;
			}
		}
    }

    /**
     * The key is the first ・-separated part with ｛…｝ and （…） groups and ｜ marks removed; a key
     * sorting below the previous one is reported, and the key then becomes the new previous.
     */
    private void checkJikunOrder(String line) {
        String key = line.split("・")[0].replaceAll("｛.+?｝","").replaceAll("（.+?）","").replaceAll("｜","");
        if(key.compareTo(prevJikun) < 0)
            System.err.println("字訓順序異状：" + line + "\t" + key + "\t" + prevJikun);
        prevJikun = key;
    }

    /**
     * Reads the file as a state machine: a reading line sets the current reading and clears the
     * per-reading number set, a number line maps the current reading to an entry number, and a
     * line starting with ＠ is kept only for messages. "H12" becomes DH0012.0, "345.1" becomes
     * D00345.1 and "345" becomes D00345.0. Number lines before any reading attach to the empty
     * reading.
     */
    private void loadJikunSakuin(String file) throws Exception {
        FileInputStream fis = new FileInputStream(new File(file));
        BufferedReader in = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

        String line;
        String jikun = "";
        String prevLine = "";
        HashSet<String> entries = new HashSet<String>();
	// Repeated readings are reported only for the main file, so the supplement file can add
	// numbers to readings already loaded.
	boolean isMain = file.endsWith("jikun-sakuin.txt");
    
        while( (line = in.readLine()) != null) {
            Matcher m = JIKUN.matcher(line);
            if(m.find()) {
                jikun = m.group();
                if(isMain && jikun2dkwMap.containsKey(jikun))
                    System.err.println("字訓重複：" + prevLine + "\t" + jikun);
                entries.clear();
            }
            else {
                m = JIKUN_NO.matcher(line);
                if(m.find()) {
                    int no = Integer.parseInt(m.group(1));
                    String dkwno;
                    if(!m.group().startsWith("H")) {
                        if(m.group(2) == null)
                            dkwno = String.format("D%05d.0", no);
                        else
                            dkwno = String.format("D%05d%s", no, m.group(2));
                    }
                    else {
                        dkwno = String.format("DH%04d.0", no);
                    }
                    // A number repeated under the same reading is reported but still added again.
                    if(entries.contains(dkwno))
                        System.err.println("字訓番号重複：" + prevLine + "\t" + jikun + "\t" + m.group());
                    jikun2dkwMap.put(jikun, dkwno);
                    dkw2jikunMap.put(dkwno, jikun);
                    entries.add(dkwno);
                }
                else if(line.startsWith("＠"))
                    prevLine = line;
            }
        }
        in.close();
        // Reports distinct readings, the map's size as the entry count, and distinct entry
        // numbers.
        System.err.println("load "
                            + jikun2dkwMap.keySet().size() + " jikun, "
                            + jikun2dkwMap.size() + " entries, "
                            + dkw2jikunMap.keySet().size() + " uniq kanji");
    }

    /**
     * Uses the fixed text from bushuCharMap if present, else the radical entry's first code point
     * as text, cutting off everything after the first " /"; the result is reported when it is an
     * image.
     */
    private String bushuMenu(final BushuGroup bg) {
        String ch = bushuCharMap.get(bg.bushu().bushuNo);
        if(ch != null)
            return "(" + ch + ")";
        else {
            String chStr = ucss2txt(bg.bushu().ucsList, false).replaceFirst(" /.+", "");
            if(chStr.contains(".bmp"))
                System.err.println("部首" + bg.bushu().bushuNo + " \t" + chStr);
            return chStr;
        }
    }

    /**
     * Writes each entry as an unbreakable link showing its glyph image or its code points as
     * images. With printStroke, a bold "[N画]" heading is inserted whenever an entry's first total
     * stroke count rises above the last heading: counts 3, 3, 5 give headings before the first and
     * third entries, and a lower count adds nothing.
     */
    private void makeDKWLinkList(StringBuilder sb, Collection<DKWEntry> list, boolean printStroke) {
        boolean first = true;
        int prevStroke = 0;
        for(DKWEntry e : list) {
            if(first) {
                first = false;
            }
            else 
                sb.append("　");
            if(printStroke) {
                LinkedList<Integer> sList = getSoukakuList(e);
                if(sList.size() > 0
                   && sList.getFirst() > prevStroke) {
                    prevStroke = sList.getFirst();
                    sb.append("<b>[").append(prevStroke)
                    .append("画]</b>　");
                }

            }
            sb.append("<nobr><a href=\"#")
              .append(e.no)
              .append("\">→");
            String img = dkwImage(e.no);
            if(img != null)
                sb.append(img);
            else {
                sb.append(ucss2txt(e.ucsList, false, false, true));
            }
            sb.append("</a></nobr>");
        }
    }

    private void makeDKWLinkList(StringBuilder sb, Collection<DKWEntry> list) {
            makeDKWLinkList(sb, list, false);
    }

    /**
     * Writes the radical heading with anchor DR<number> and kana keys, a row of links to each
     * in-radical stroke count, one heading and link list per count, then every entry of the group
     * in count order. The loops share the group's key order, so every link finds its heading.
     */
    private void output(final BushuGroup bg, DKWWords words) {
        String bushu = bushuMenu(bg);
        String bushuKana = bushuKanaMap.get(bg.bushu().bushuNo);
        System.out.println("<h1 id=\"DR" + bg.bushu().bushuNo + "\">" + bushu + "【" + bushuKana + "】" + "</h1>");
        System.out.println(makeBushuKanaKey(bushuKana));
        System.out.println("<p>部首番号：" + bg.bushu().bushuNo + "</p>");
        System.out.print("<p>部首内画数：");
        for(Integer kaku : bg.kanjiList.keySet()) {
            if(kaku != DKWEntry.UNKNOWN_BUSHUKAKU)
                System.out.printf("<a href=\"#DR%d.%d\">%d</a>　",
                                            bg.bushu().bushuNo, kaku, kaku);
            else
                System.out.printf("<a href=\"#DR%d.%d\">不明</a>　",
                                            bg.bushu().bushuNo, kaku, kaku);
        }
        System.out.println("</p>");
        
        for(Integer kaku : bg.kanjiList.keySet()) {
                StringBuilder sb = new StringBuilder();
            sb.append("<h2 id=\"DR").append(bg.bushu().bushuNo).append(".").append(kaku).append("\">");
            sb.append(bushu).append("　");
            if(kaku != DKWEntry.UNKNOWN_BUSHUKAKU)
                sb.append(kaku).append("画");
            else
                sb.append("画数不明");
            sb.append("</h2>");
            
            // 画数読み
            for(String on : bushuKana.split("・")) {
                // Each key is a reading with the count appended, e.g. the reading followed by
                // "3画".
                sb.append("<key type=\"表記\">").append(on);
                if(kaku != DKWEntry.UNKNOWN_BUSHUKAKU)
                    sb.append(kaku).append("画</key>");
                else
                    sb.append("画数不明</key>");
            }
            
            sb.append("<p>");
            makeDKWLinkList(sb, bg.kanjiList.getList(kaku));
            sb.append("</p>");
            System.out.println(sb.toString());
        }

        for(Integer kaku : bg.kanjiList.keySet()) {
            for(DKWEntry e : bg.kanjiList.getList(kaku)) {
                output(bg, e, words);
            }
        }
    }

    /**
     * Uses the entry-number table when it has the entry; otherwise collects counts for every code
     * point from uni2kakuMap, padding four-digit codes to five. The list is empty when neither
     * source has data, and a non-numeric count throws.
     */
    private LinkedList<Integer> getSoukakuList(DKWEntry e) {
    		LinkedList<Integer> ssList = new LinkedList<Integer>();

        String ssStr = dkw2kakuMap.get(e.no);
        if(ssStr != null) {
        		String[] ss = ssStr.split(",");
        		for(String s : ss) 
        				ssList.add(Integer.parseInt(s));
        }
        else {
            for(String ucs : e.ucsList) {
                ucs = ucs.length() == 4 ? ("U+0" + ucs) : ("U+" + ucs);
                ssStr = uni2kakuMap.get(ucs);
                if(ssStr != null) {
                    String[] ss = ssStr.split(",");
                    for(String s : ss) 
                            ssList.add(Integer.parseInt(s));
                }
            }
        }

        return ssList;
    }

    /**
     * Buckets 1 to 100 are created in advance; a count outside that range other than
     * UNKNOWN_SOUKAKU has no bucket.
     */
    private final static int MAX_SOUKAKU = 100;

    /**
     * Keyed by radical number, so radicals are written in ascending number order.
     */
    private final TreeMap<Integer,BushuGroup> bushuGroupMap 
            = new TreeMap<Integer,BushuGroup>();
    
    /**
     * Entries of one radical keyed by in-radical stroke count; bushu() takes the first entry with
     * count 0, so every group must contain one.
     */
    static class BushuGroup {
        final MultiTreeMap<Integer,DKWEntry> kanjiList = new MultiTreeMap<Integer,DKWEntry>();
        DKWEntry bushu() {
                return kanjiList.getList(0).getFirst();
        }
        void add(DKWEntry e) {
                kanjiList.put(e.bushuKaku, e);
        }
    }

    /**
     * Files each entry under every total stroke count it has, so an entry with several counts
     * appears several times, and within a count groups entries by radical number. Empty counts are
     * skipped. Each radical section ends with links to the nearest non-empty lower count, the
     * current count and the nearest non-empty higher count: with non-empty counts 3, 5 and 7, a
     * section under 5 links to 3, 5 and 7.
     */
    private void outputStrokes() {
        TreeMap<Integer,MultiTreeMap<Integer,DKWEntry>> strokeGroupMap
            = new TreeMap<Integer,MultiTreeMap<Integer,DKWEntry>>();
        for(int i = 1; i <= MAX_SOUKAKU; ++i) {
            strokeGroupMap.put(i, new MultiTreeMap<Integer,DKWEntry>());
        }
        strokeGroupMap.put(DKWEntry.UNKNOWN_SOUKAKU, new MultiTreeMap<Integer,DKWEntry>());

        for(BushuGroup bg : bushuGroupMap.values()) {
            int bno = bg.bushu().bushuNo;
            for(Integer strokes : bg.kanjiList.keySet()) {
                for(DKWEntry e : bg.kanjiList.getList(strokes)) {
                    LinkedList<Integer> ssList = getSoukakuList(e);
                    if(ssList.size() > 0) {
                        for(Integer ss : ssList)
                            strokeGroupMap.get(ss).put(bno, e);
                    }
                    else
                        strokeGroupMap.get(DKWEntry.UNKNOWN_SOUKAKU).put(bno, e);
                }
            }
        }
        
        LinkedList<Integer> strokeList = new LinkedList<Integer>();
        strokeList.addAll(strokeGroupMap.keySet());
        // Reversed so the first smaller count found while scanning is the nearest lower one.
        Collections.reverse(strokeList);

        System.out.println("<h1>総画数索引</h1>");
        for(Integer strokes : strokeGroupMap.keySet()) {
            MultiTreeMap<Integer,DKWEntry> bushuStrokeList
                = strokeGroupMap.get(strokes);
            
            if(bushuStrokeList.size() == 0)
                continue;

            String h2id = "SK" + strokes;
            if(strokes != DKWEntry.UNKNOWN_SOUKAKU)
                System.out.println("<h2 id=\"" + h2id + "\">" + strokes + "画</h2>");
            else
                System.out.println("<h2 id=\"" + h2id + "\">総画数不明</h2>");
            
            System.out.print("<p>");
            for(Integer bushuNo : bushuStrokeList.keySet()) {
                // Only radicals that have a list under this count get a link.
                if(bushuStrokeList.getList(bushuNo) != null) {
                    BushuGroup bg = bushuGroupMap.get(bushuNo);
                    System.out.printf("<a href=\"#SK%d.%s\">%s</a>　",
                                            strokes, bushuNo, 
                                            bushuMenu(bg));
                }
            }
            System.out.println("</p>");

            for(Integer bushuNo : bushuStrokeList.keySet()) {
                LinkedList<DKWEntry> list = bushuStrokeList.getList(bushuNo);
                if(list == null)
                    continue;
                String bushuId = h2id + "." + bushuNo;
                BushuGroup bg = bushuGroupMap.get(bushuNo);
                if(strokes != DKWEntry.UNKNOWN_SOUKAKU)
                  System.out.println("<h3 id =\"" + bushuId + "\">"
                                        + strokes + "画 　"
                                        + bushuMenu(bg)
                                        + "</h3>");
                else
                  System.out.println("<h3 id =\"" + bushuId + "\">"
                                        + "総画数不明　"
                                        + bushuMenu(bg)
                                        + "</h3>");
                StringBuilder sb = new StringBuilder();
                sb.append("<p>");
                makeDKWLinkList(sb, list);

                for(Integer prevStrokes : strokeList) {
                    // UNKNOWN_SOUKAKU takes part in these comparisons by its numeric value.
                    if(prevStrokes < strokes
                        && strokeGroupMap.get(prevStrokes).size() > 0) {
                        soukakuLink(sb, prevStrokes);
                        break;
                    }
                }
                
                soukakuLink(sb, strokes);

                for(Integer nextStrokes : strokeGroupMap.keySet()) {
                    if(nextStrokes > strokes
                        && strokeGroupMap.get(nextStrokes).size() > 0) {
                        soukakuLink(sb, nextStrokes);
                        break;
                    }
                }
                
                sb.append("</p>");
                System.out.println(sb.toString());
            }
        }
        
    }

    /**
     * Removes ｛｝, then adds the key unchanged if it has no （. Otherwise it adds two keys: one with
     * the bracketed parts and ｜ removed, and one with each marked base replaced by its bracketed
     * text. "あ｜いう（えお）か" gives "あいうか" and "あえおか", and "あい（う）" gives "あい" and "あう". A failure is
     * printed and leaves only the first key added.
     */
    private void makeJikunKanaKeys(LinkedList<String> kanaList, String jikun) {
        String key = jikun.replaceAll("[｛｝]","");
        if(!key.contains("（")) {
            kanaList.add(key);
        }
        else {
            kanaList.add(key.replaceAll("（.+?）","").replace("｜",""));
            try {
                kanaList.add(key.replaceAll("｜([^（）]+)（(.+?)）","$2").replaceAll("([^（）])（(.+?)）", "$2"));
            }
            catch (Exception ex) {
                System.err.println(key);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Wraps each （…）, brackets included, in <sub> and drops ｜: "あ｜いう（えお）" becomes
     * "あいう<sub>（えお）</sub>".
     */
    private String jikun2txt(String key) {
        key = key.replaceAll("(（.+?）)","<sub>$1</sub>");
        key = key.replace("｜","");
        return key;
    }
    
    /**
     * The heading is marked noindex and gets a title holding the display text and entry count;
     * kana keys come from every ・-separated part.
     */
    private void makeJikunDt(StringBuilder sb, String jikun, int entryNum) {
        LinkedList<String> keys = new LinkedList<String>();
        for(String s : jikun.split("・")) {
            makeJikunKanaKeys(keys, s);
        }
            
        sb.append("<dt noindex=\"1\" title=\"").append(jikun2txt(jikun))
          .append(" ").append(entryNum)
          .append("\">").append(jikun2txt(jikun))
          .append("</dt>");
        for(String k : keys)
          sb.append("<key type=\"かな\">").append(k).append("</key>");
    }
    
    /**
     * For each reading in load order, collects its entries and writes the heading, the count and
     * the link list; an entry number missing from dkwMap ends the process. Stroke headings appear
     * only in lists of 30 or more entries.
     */
    private void outputJikun() {
        System.out.println("<h1>字訓索引</h1>");
        
        LinkedList<DKWEntry> list = new LinkedList<DKWEntry>();
        for(String jikun : jikun2dkwMap.keySet()) {
            list.clear();
            for(String dno : jikun2dkwMap.getList(jikun)) {
                DKWEntry e = dkwMap.get(dno);
                if(e != null)
                    list.add(e);
                else {
                    System.err.println("字訓：DKWNO不正：" + dno);
                    System.exit(1);
                }
            }
            
            StringBuilder sb = new StringBuilder();
            
            makeJikunDt(sb, jikun, list.size());
            sb.append("<dd>").append(list.size());
            sb.append("<p>");
            makeDKWLinkList(sb, list, list.size() >= 30);
            sb.append("</p>");
            sb.append("</dd>");
            System.out.println(sb.toString());
        }
    }
	
    /**
     * Links to the SK<count> heading written by outputStrokes.
     */
    private void soukakuLink(StringBuilder sb, int strokes) {
        sb.append("　　<a href=\"#SK").append(strokes).append("\">→");
                if(strokes != DKWEntry.UNKNOWN_SOUKAKU)
          sb.append(strokes).append("画一覧");
                else
          sb.append("総画数不明一覧");
                sb.append("</a>");
    }
    
    /**
     * Creates a group when a radical number is first seen; because bushu() needs the entry with
     * in-radical count 0, the first entry of a new radical is reported when its count is not 0.
     */
    private BushuGroup getBushuGroup(DKWEntry e) {
        BushuGroup bg = bushuGroupMap.get(e.bushuNo);
        if(bg == null) {
            bg = new BushuGroup();
            bushuGroupMap.put(e.bushuNo, bg);
            if(e.bushuKaku != 0) {
                System.err.println("部首番号不正？　" + e.no + " DR" + e.bushuNo + " DS" + e.bushuKaku);
            }
        }
        return bg;
    }
    
    /**
     * Last main entry passed to checkPrevious; entries after the early returns never replace it.
     */
    private DKWEntry prevEntry = null;

    /**
     * Reports a page lower than the previous main entry's page, skipping pages ending in "?".
     * Numbers at or above "D48903.0" and numbers not ending ".0" stop after that check, so only
     * main entries are checked for a falling in-radical count and become the next comparison
     * point.
     */
    private void checkPrevious(DKWEntry e) {
		if(prevEntry != null) {
			if(!e.page.endsWith("?") && !prevEntry.page.endsWith("?")) {
				if(e.page.compareTo(prevEntry.page) < 0)
					System.err.println("ページ番号？\t" + e.no + " " + e.page);
			}
		}
		
		if(e.no.compareTo("D48903.0") >= 0)
			return;
		if(!e.no.endsWith(".0")) {
			return;
		}
		
		if(prevEntry != null) {
			if(e.bushuKaku > 0) {
				if(e.bushuKaku < prevEntry.bushuKaku
				   && prevEntry.bushuKaku != DKWEntry.UNKNOWN_BUSHUKAKU)
					System.err.println("部首内画数？\t" + e.no + " DS" + e.bushuKaku);
			}
		}
		prevEntry = e;
    }
    
    /**
     * Stays null until load(String[]) builds it after the entries are loaded.
     */
    protected KanjiRefs kanjiRefs = null;
    
    /**
     * Each line holds an entry number and a page separated by spaces or tabs and replaces that
     * entry's page; lines with fewer than two fields are ignored and unknown numbers are reported.
     */
    private void loadDashPages() throws Exception {
        FileInputStream fis = new FileInputStream(new File("dash-pages.txt"));
        BufferedReader in = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

        String line;
        while( (line = in.readLine()) != null) {
            String[] toks = line.split("[ \t]+");
            if(toks.length >= 2) {
                String dno = toks[0];
                String pageNo = toks[1];
                DKWEntry e = dkwMap.get(dno);
                if(e != null) {
                    e.page = pageNo;
                }
                else {
                    System.err.println("ダッシュページ：" + dno);
                }
            }
        }

        in.close();
    }

    /**
     * Each line becomes one entry. A repeated number is reported and replaces the earlier one in
     * dkwMap, but both are added to their radical groups. Page overrides are applied only after
     * every line is read, so checkPrevious sees the original pages.
     */
    private void load(String file) throws Exception {
        FileInputStream fis = new FileInputStream(new File(file));
        BufferedReader in = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

        String line;
        while( (line = in.readLine()) != null) {
            DKWEntry e = new DKWEntry(line);
            if(dkwMap.containsKey(e.no)) {
                System.err.println("親字番号重複\t" + line);
            }
            dkwMap.put(e.no, e);
            BushuGroup bg = getBushuGroup(e);
            bg.add(e);
            checkPrevious(e);
        }

        in.close();
        
        loadDashPages();
    }

    /**
     * The stroke index comes first, then the radicals in number order, then the reading index, all
     * inside one html body.
     */
    private void output(DKWWords words) {
        System.out.println("<html><body>");
        outputStrokes();
        for(BushuGroup bg : bushuGroupMap.values()) {
            output(bg, words);
        }
        outputJikun();
        System.out.println("</body></html>");
    }

    /**
     * args[0] names the entry file and args[1] the word file, with defaults when they are absent;
     * the other tables have fixed names in the working directory. Entries are loaded after the
     * stroke and reading tables, and kanjiRefs is built only after the entries.
     */
    DKWWords load(String[] args) throws Exception {
        String dkwFile = args.length > 0 ? args[0] : "dkw2ucs.txt";
        String dkwWordsFile = args.length > 1 ? args[1] : "dkw-words.txt";
        DKWWords words = new DKWWords(dkwWordsFile);
        loadBushuKana("bushukana.txt");
        loadStrokes("ucs-strokes.txt");
        loadDKWStrokes("soukaku.txt");
        loadJikunSakuin("jikun-sakuin.txt");
        loadJikunSakuin("jikun-hokan.txt");
        
        load(dkwFile);
        
        kanjiRefs = new KanjiRefs();

        return words;
    }
    
    /**
     * Loads all tables, then writes the whole HTML document to standard output.
     */
    public static void main(String[] args) throws Exception {
        MakeDKWHtml c = new MakeDKWHtml();
        DKWWords words = c.load(args);
        c.output(words);
    }
}
