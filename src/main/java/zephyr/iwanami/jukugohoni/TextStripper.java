/*
 * Turns a range of PDF pages into HTML-like markup printed to standard output, one page at a time.
 * The constructor counts the pages to choose a page offset, and load sets the page range, the
 * column split and the mode, then calls getText, which drives processPage for each page. During
 * each page writeString sorts glyphs into a left or right list and drops the top margin.
 * processPage then either builds the footnote map from the right list and emits the left list
 * through outputLeft, or emits front matter through outputPre, and finally clears both lists.
 * prevType, inP, inDd, footnotes and inPlen are not reset between pages, so open markup carries
 * over from one page to the next.
 */
package zephyr.iwanami.jukugohoni;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

public class TextStripper extends PDFTextStripper {
    /**
     * When true, processPage prints every collected glyph with its font name and size after the
     * page's output.
     */
    private static boolean DUMP_TP = false; // デバッグ

    /**
     * PRET closes the current paragraph and opens a new one; the page-specific replacements use it
     * to split text into paragraphs.
     */
    private static final String RET = System.lineSeparator();
    private static final String PRET = "</p>" + RET
            + "<p>";

    /**
     * 17 mm is 17 * 72 / 25.4, about 48.2 units; writeString discards glyphs whose Y is less than
     * this.
     */
    private static final float TOP_MARGIN_UNIT = mm2unit(17);
    private static final float LEFT_WIDTH_UNIT = mm2unit(105);

    /**
     * Stays null when the page count is not recognised, and load then returns without doing
     * anything.
     */
    private final String filename;
    /**
     * Number of pages added to every page number above 4 by pageNo: 0 or 1 depending on the page
     * count.
     */
    private final int pageBias;

    /**
     * Load でコンテンツが設定される
     */
    private String metaData = "";

    /**
     * 左右の段を分ける境界のX座標
     */
    private float leftWidthUnit = Float.MAX_VALUE;

    /**
     * 本文フェーズ (27ページ以降)
     */
    private boolean detectBody = true;

    /*
     * 左右の段を別々に扱う。右は脚注、左は本文として使用される。
     */
    private final LinkedList<TextPosition> leftTP = new LinkedList<>();
    private final LinkedList<TextPosition> rightTP = new LinkedList<>();

    /**
     * Filled by the CharType constructors, keyed by font size. It must be declared before EmptyDT:
     * EmptyDT's initializer reads CharType.Dt and so initialises CharType, whose constructors put
     * into this map. The four constants with size -1 share one key, so lookups by real font size
     * can only return the types sized 16, 8, 6, 4, 3 or 14.
     */
    private static final HashMap<Double, CharType> size2typeMap = new HashMap<>();
    /**
     * Type of the previous glyph. When the next glyph's type differs, that type's close markup is
     * written.
     */
    private CharType prevType = CharType.Normal;
    /**
     * Maps a footnote number string such as "12" to the footnote's full text, number included, for
     * the current page only.
     */
    private final HashMap<String, String> footnoteMap = new HashMap<>();
    /**
     * inP is true while a <p> is open in the output; inDd is true while a <dd> is open.
     */
    private boolean inP = false;
    private boolean inDd = false;
    /**
     * Sentinel glyph with empty text and font size 8. detectTypeBody maps size 8 to Dt without
     * reading the font, so appending it makes the last real glyph's markup close at the end of a
     * page.
     */
    private static final TextPosition EmptyDT = new TextPosition(0, 0, 0,
            new Matrix(), 0, 0, 0, 0, 0, "", null, null, 0, (int) CharType.Dt.size);
    /**
     * Footnote texts found in the current entry, held until the next headword and then written by
     * addFootnotes.
     */
    private final LinkedList<String> footnotes = new LinkedList<>();
    /**
     * Characters written since outputPre last opened a paragraph; isParaStart compares it against
     * 10.
     */
    private int inPlen = 0;

    /**
     * Glyph classes. Open markup is written when a glyph's class starts and close markup when it
     * ends; size is the font size used for lookup.
     */
    enum CharType {
        PartTitle(16, "h1"),
        Dt(8, RET + "<dt>", "</dt><dd><p>"),            // 見出し語
        FutoNuri(6, "<b>\u300A", "\u300B</b>"),
        FootnoteNo(4, "sup"),          // 脚注番号
        Furigana(3, "sub"),            // ルビ
        BoldEnglish(-1, "b"),
        Normal(-1),
        Dash(14),
        PrePartTile(-1, "h1"),         // 前付けの大見出し
        PreParaTitle(-1, "h2")         // 前付けの小見出し
        ;

        final double size;
        final String open;
        final String close;

        /**
         * Each constant registers itself in size2typeMap under its size.
         */
        private CharType(double size, String open, String close) {
            this.size = size;
            this.open = open;
            this.close = close;
            size2typeMap.put(size, this);
        }

        /**
         * Wraps the tag name as an opening and a closing element.
         */
        private CharType(double size, String tag) {
            this(size, "<" + tag + ">", "</" + tag + ">");
        }

        /**
         * Types with no markup of their own.
         */
        private CharType(double size) {
            this(size, "", "");
        }
    }

    /**
     * 72 units per inch and 25.4 mm per inch, so 105 mm gives 297.6 units.
     */
    private static float mm2unit(double mm) {
        return (float) (mm * 72 / 25.4);
    }

    /**
     * ページ数から刷を判定する
     */
    public TextStripper(String filename) throws IOException {
        PDDocument doc = PDDocument.load(new File(filename));
        final int pageAll = doc.getNumberOfPages();
        doc.close();
        System.err.println(pageAll + "ページ");
        switch (pageAll) {
            case 2014:
                System.err.println("新版第３刷として処理します");
                pageBias = 0;
                break;
            case 2015:
                System.err.println("新版第１刷として処理します");
                pageBias = 1;
                break;
            default:
                System.err.println("未知のページ数です");
                System.err.println("https://support.example/forums/ までお知らせください");
                this.filename = null;
                pageBias = 0;
                return;
        }
        this.filename = filename;
    }

    /**
     * 5ページ以降に刷ごとのページずれを加える
     */
    private int pageNo(int page) {
        // Pages 1 to 4 are unchanged. With bias 1, pageNo(3) is 3 and pageNo(26) is 27.
        return page > 4 ? page + pageBias : page;
    }

    @Override
    protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
        // Calls the parent first and then splits the glyphs by position.
        super.writeString(text, textPositions);
        for (TextPosition tp : textPositions) {
            // Y is smaller nearer the top, so anything inside the top margin is skipped.
            if (tp.getY() < TOP_MARGIN_UNIT) {
                // 柱部　見出し語
                continue;
            } else if (tp.getX() < leftWidthUnit) {
                leftTP.add(tp);
            } else {
                rightTP.add(tp);
            }
        }
    }

    /**
     * Looks up the exact font size first. A size-4 glyph counts as a footnote number only if it is
     * a digit in one particular font; otherwise it is Normal. Glyphs with no size match are sorted
     * by font name, bold fonts giving BoldEnglish.
     */
    private CharType detectTypeBody(TextPosition tp) {
        final double size = tp.getFontSizeInPt();
        CharType t = size2typeMap.get(size);
        if (t != null) {
            if (t == CharType.FootnoteNo) {
                if (tp.getFont().getName().equals("LSQGKM+Futura-Medium") && tp.getUnicode().matches("[0-9]")) {
                    return t;
                } else {
                    return CharType.Normal;
                }
            }
            return t;
        }
        final String fname = tp.getFont().getName();
        if (fname.endsWith("RyuminPr6-Ultra")) {
            return CharType.BoldEnglish;
        } else if (fname.equals("IYXQRC+RyuminPr6-Light") && tp.getUnicode().equals("^")) {
            return CharType.Normal;
        } else if (fname.equals("RIXJLL+RyuminPr6-Light") && tp.getUnicode().equals(" ")) {
            return CharType.Normal;
        } else if (fname.equals("JTRVBB+seikoshaRuby-OTF") && tp.getUnicode().equals("　")) {
            return CharType.Normal;
        } else if (fname.equals("GAPFBW+RyuminPr6-Light") || fname.equals("GAPFBW+OTEditFont")) {
            return CharType.Normal;
        } else if (size != 7) {
            System.err.println(tp.getUnicode() + "\t" + tp.getFont().getName() + " " + tp.getFontSizeInPt());
        }
        return CharType.Normal;
    }

    /**
     * Front-matter classification: a glyph of 10 pt or more is a part title unless it is "―". One
     * font marks paragraph titles, and on adjusted page 11 the lenticular brackets do too. Two
     * bold font names give BoldEnglish and everything else is Normal.
     */
    private CharType detectTypePre(TextPosition tp) {
        if (tp.getFontSizeInPt() >= 10 && !tp.getUnicode().equals("―")) {
            return CharType.PrePartTile;
        }
        final String fname = tp.getFont().getName();
        if (fname.equals("IISACS+GothicMB101Pr6-Regular")) {
            return CharType.PreParaTitle;
        } else if (getCurrentPageNo() == pageNo(11)) {
            String text = tp.getUnicode();
            if (text.equals("【") || text.equals("】")) {
                return CharType.PreParaTitle;
            }
        }
        if (fname.equals("MWHPJP+RyuminPr6-Ultra") || fname.equals("GNVUPM+RyuminPr6-Ultra")) {
            return CharType.BoldEnglish;
        } else {
            return CharType.Normal;
        }
    }

    /**
     * footnoteMapの構築
     */
    private void loadRight() {
        footnoteMap.clear();
        boolean isNum = true;
        String key = "";
        StringBuilder val = new StringBuilder();
        for (TextPosition tp : rightTP) {
            final double size = tp.getFontSizeInPt();
            final String uni = tp.getUnicode();
            if (size == 5 && uni.matches("[0-9]")) {
                // A digit that follows non-digit text ends the previous footnote; consecutive
                // digits extend the key instead.
                if (!isNum) {
                    footnoteMap.put(key, val.toString());
                    key = "";
                    val = new StringBuilder();
                }
                key = key + uni;
                isNum = true;
            } else {
                isNum = false;
            }
            val.append(uni);
        }
        // Stores the last footnote, which no later number can close.
        if (key.length() > 0) {
            footnoteMap.put(key, val.toString());
        }
    }

    /**
     * 溜まった脚注を段落として出力する
     *
     * @param val
     */
    private void addFootnotes(StringBuilder val) {
        if (!footnotes.isEmpty()) {
            for (String foot : footnotes) {
                val.append("</p>");
                val.append(RET);
                val.append("<p>　　");
                val.append(foot);
            }
            footnotes.clear();
            val.append("</p>");
            val.append(RET);
            inP = false;
        }
    }

    /**
     * Emits the body column. Markup changes only at type boundaries, a headword closes the
     * previous entry's dd and writes its queued footnotes, and page-specific string fixes are
     * applied before printing.
     */
    private void outputLeft() {
        StringBuilder val = new StringBuilder();
        String footKey = null;
        // Appended so that the loop sees one last type change; it is removed again after the loop.
        leftTP.add(EmptyDT); // eof処理のため。
        // From adjusted page 1952 on, " *" is written after each headword and part title.
        final boolean outputTitleStar = getCurrentPageNo() >= pageNo(1952);
        for (TextPosition tp : leftTP) {
            boolean isBold = false;
            final CharType t = detectTypeBody(tp);
            if (t != prevType && prevType != null) {
                if (outputTitleStar && (prevType == CharType.Dt || prevType == CharType.PartTitle)) {
                    val.append(" *");
                }
                val.append(prevType.close);
                // A new headword (unless it directly follows a part title) writes the pending
                // footnotes and closes the previous entry.
                if (t == CharType.Dt && prevType != CharType.PartTitle) {
                    addFootnotes(val);
                    // For the sentinel the dd is left open, so an entry continues onto the next
                    // page.
                    if (inDd && tp != EmptyDT) {
                        if (inP) {
                            val.append("</p>");
                        }
                        val.append("</dd>");
                        inP = false;
                        inDd = false;
                    }
                } else if (t == CharType.PartTitle && (inDd || val.length() > 0)) {
                    if (inP) {
                        val.append("</p>");
                    }
                    val.append("</dd>");
                    val.append(RET);
                    inP = false;
                    inDd = false;
                }
                // After the sentinel's closing markup has been written there is nothing more to
                // emit.
                if (tp == EmptyDT) {
                    break;
                } else if (t != CharType.BoldEnglish) {
                    val.append(t.open);
                } else {
                    // 太字は段落開始の後に開く
                    isBold = true;
                }
            }
            // Dt.close already writes "<dd><p>", so from here on both an entry and a paragraph
            // count as open.
            if (t == CharType.Dt) {
                inP = true;
                inDd = true;
            } else if (!inP && (t == CharType.Normal || t == CharType.BoldEnglish)) {
                val.append("<p>[p.");
                val.append(getCurrentPageNo() - pageNo(26));
                val.append("]</p>");
                val.append(RET);
                val.append("<p>");
                inP = true;
            }
            if (isBold) {
                val.append(t.open);
            }
            final String uni = tp.getUnicode();
            if (uni != null) {
                for (int i = 0; i < uni.length(); i++) {
                    char c = uni.charAt(i);
                    if (c == '\uFE32' && tp.getFont().getName().endsWith("RyuminPr6-Light")) {
                        val.append('-');
                    } else if (uni.matches("[\u2460-\u2473\u3251-\u32b1]")) {
                        // 丸数字の前で改行
                        val.append("<br>" + RET);
                        val.append(uni);
                    } else if (c == 0) {
                        // NUL は出力しない
                    } else if (c == '\u0261' && t == CharType.Dt) {
                        val.append('g');
                    } else {
                        val.append(c);
                    }
                }
            }
            // Consecutive footnote-number glyphs build a key such as "12". The first glyph of
            // another type looks the key up, queues the text for addFootnotes, and resets the key.
            if (t == CharType.FootnoteNo) {
                if (footKey == null) {
                    footKey = "";
                }
                footKey = footKey + tp.getUnicode();
            } else if (footKey != null) {
                String foot = footnoteMap.get(footKey);
                if (foot != null) {
                    footnotes.add(foot);
                } else {
                    // A missing footnote is reported on standard output together with the text
                    // built so far.
                    System.out.println();
                    System.out.println(val.toString());
                    System.out.println();
                    System.out.println("cannot find footnote " + footKey + " at page " + getCurrentPageNo());
                    System.out.println();
                }
                footKey = null;
            }
            prevType = t;
        }
        leftTP.removeLast(); // 末尾に追加したeof用エントリを除去

        // Joins bold runs split by one space, turns "（＝foo）" into "(＝<i>foo</i>)", and moves
        // brackets that sit next to sup or sub tags inside those tags.
        String out = val.toString()
                .replace("</b> <b>", " ")
                .replaceAll("[\\（\uFF08]＝([^\\(\\)（）<>]+)[\\）\uFF09]", "(＝<i>$1</i>)")
                .replace("</sup>）", "）</sup>")
                .replace("（<sub>", "<sub>（")
                .replace("</sub>）", "）</sub>");
        final int pageNo = getCurrentPageNo();
        // Corrections for single adjusted pages.
        if (pageNo == pageNo(426)) {
            out = out
                    .replaceFirst("Louis *.世の", "Louis XIV世の");
        } else if (pageNo == pageNo(880)) {
            out = out.replace("<dt>L</dt><dd><p>,</p></dd>" + RET + "<dt> l</dt>", "<dt>L, l</dt>");
        } else if (pageNo == pageNo(1814)) {
            out = out.replace("<dt>V</dt><dd><p>, </p></dd>" + RET + "<dt>v</dt>", "<dt>V, v</dt>");
        } else if (pageNo == pageNo(2010)) {
            // 最終ページの閉じタグを補う
            out += "</p></dd>" + RET;
        }
        System.out.print(out);
    }

    /**
     * Normal or bold text starts a paragraph when it is an 8-pt ideographic space and either no
     * paragraph is open or the open one already has at least 10 characters. It also starts one
     * when it is the first text after a front-matter heading.
     */
    private boolean isParaStart(TextPosition tp, CharType t, String uni) {
        if (t == CharType.Normal || t == CharType.BoldEnglish) {
            if (uni.equals("　") && tp.getFontSizeInPt() == 8 && (!inP || inPlen >= 10)) {
                return true;
            } else if ((prevType == CharType.PreParaTitle || prevType == CharType.PrePartTile) && !inP) {
                return true;
            }
        }
        return false;
    }

    /**
     * Emits front matter. At each type change it writes the old close tag and the new open tag,
     * and ends the paragraph unless bold text is on either side. Glyph text is copied as it is.
     */
    private void outputPre() {
        StringBuilder val = new StringBuilder();
        for (TextPosition tp : leftTP) {
            final CharType t = detectTypePre(tp);
            if (t != prevType && prevType != null) {
                val.append(prevType.close);
                // Keeps bold words inside the sentence they belong to.
                if (t == CharType.BoldEnglish || prevType == CharType.BoldEnglish) {
                    // 太字の前後では段落を切らない
                } else {
                    if (inP) {
                        val.append("</p>");
                        inP = false;
                    }
                    val.append(RET);
                }
                val.append(t.open);
            }
            final String uni = tp.getUnicode();
            if (isParaStart(tp, t, uni)) {
                if (inP) {
                    val.append("</p>");
                    val.append(RET);
                }
                val.append("<p>");
                inP = true;
                inPlen = 0;
            }
            if (uni.equals("\uFE32") && tp.getFont().getName().endsWith("RyuminPr6-Light")) {
                val.append('-');
            } else {
                val.append(uni);
            }
            // Only characters inside an open paragraph count toward the 10-character threshold.
            if (inP) {
                inPlen += uni.length();
            }
            prevType = t;
        }
        String out = val.toString();
        final int pageNo = getCurrentPageNo();
        // The cover text arrives as one run starting with <h1>, and it is replaced by a laid-out
        // block that closes its own heading.
        if (pageNo == pageNo(3)) { // 表紙
            out = out.replace(
                    "<h1>SAITO’SIDIOMOLOGICALENGLISH-JAPANESEDICTIONARY"
                    + "熟語本位英和中辞典"
                    + "斎藤秀三郎著"
                    + "豊田　実増補"
                    + "八木克正校注"
                    + "NEW EDITION"
                    + "新　版"
                    + "岩波書店",
                    "<h1>表紙</h1>" + RET
                    + "<p>　　　　SAITO’S<br>"
                    + "　IDIOMOLOGICAL<br>"
                    + "ENGLISH-JAPANESE<br>"
                    + "　　DICTIONARY<br><br>"
                    + "熟語本位 英和中辞典<br>"
                    + "　　斎藤秀三郎 著<br>"
                    + "　　豊田　実 増補<br>"
                    + "　　八木克正 校注<br>"
                    + "　　NEW EDITION<br>"
                    + "　　　　新　版<br><br>"
                    + "　　　岩波書店</p>");
            // Adds the dates that dumpMeta collected, if any.
            if (metaData.length() > 0) {
                out += RET + "<p><br><br>PDFプロパティ</p>" + RET + metaData;
            }
            // The replacement already closed the h1, so resetting prevType to Normal stops the
            // next page from writing </h1> a second time.
            prevType = CharType.Normal; // 強制的に段落識別へ戻す
        } else if (pageNo == pageNo(9)) {
            out = out.replace(
                    "神</p>" + RET
                    + "<p>　崎　高　明井　上　亜</p>" + RET
                    + "<p>　依住　吉　　　誠　特",
                    "</p>" + RET
                    + "<p>　　　　神　崎　高　明</p>" + RET
                    + "<p>　　　　井　上　亜　依</p>" + RET
                    + "<p>　　　　住　吉　　　誠</p>" + RET
                    + "<p>　特");
        } else if (pageNo == pageNo(10)) {
            out = out.replace("•", PRET + "　•");
        } else if (pageNo == pageNo(11)) {
            out = out
                    .replace("<h2>【</h2>" + RET
                            + "<p>本文</p>" + RET
                            + "<h2>】</h2>" + RET
                            + "<p>発音", "<h2>【本文】発音</h2>" + RET
                                    + "<p>")
                    .replace("<h2>【</h2>" + RET
                            + "<p>校注</p>" + RET
                            + "<h2>】</h2>", "<h2>【校注】</h2>")
                    .replace("用例の出典</p>",
                            "</p>" + RET + "<h2>用例の出典</h2>")
                    .replace("book 位相表示",
                            "book</p>" + RET + "<h2>位相表示</h2>" + RET + "<p>")
                    .replace("引用した.C. Dickens",
                            "引用した.</p>" + RET + "<p>　　C. Dickens")
                    .replace("おりますコリント",
                            "おります</p>" + RET + "<p>　　コリント")
                    .replace("示した．in［", "示した．</p>" + RET + "<p>　　in［")
                ;
        } else if (pageNo == pageNo(12)) {
            out = out
                    .replace("分野表示</p>", "</p>" + RET + "<h2>分野表示</h2>")
                    .replace("示した．そのほか", "示した．" + PRET + "そのほか")
                    ;
        } else if (pageNo == pageNo(15)) {
            out = out
                    .replace("表する．昭和", "表する．</p>" + RET + "<p>　　昭和")
                    ;
        } else if (pageNo == pageNo(19)) {
            out = out.replace("<p>HE", "<p>THE");
        } else if (pageNo == pageNo(22)) {
            out = out.replace(
                    "student.H. SAITO.June",
                    "student.</p>" + RET
                    + "<p>　　　　　H. SAITO.</p>" + RET
                    + "<p>　　June");
        } else if (pageNo == pageNo(23)) {
            out = out
                    .replace("<p>見出し語",
                            "<h2>見出し語</h2>" + RET + "<p>")
                    .replace("発音（別表「音標文字解説」参照）</p>",
                            "</p>" + RET + "<h2>発音（別表「音標文字解説」参照）</h2>")
                    .replace("語の類別</p>", "</p>" + RET + "<h2>語の類別</h2>")
                    .replace("語尾変化</p>", "</p>" + RET + "<h2>語尾変化</h2>")
                    .replace("名詞の複数</p>", "</p>" + RET + "<h2>名詞の複数</h2>")
                    ;
        }

        // The same name indentation is applied on two pages.
        if (pageNo == pageNo(15) || pageNo == pageNo(17)) {
            out = out.replace("<p>　豊　田", "<p>　　　　　豊　田");
        }
        // Applied to every front-matter page. It rejoins brackets and ⦅ that the paragraph rule
        // split across paragraphs.
        out = out
                .replace("（</p>" + RET + "<p>　）", "（　）")
                .replace("［</p>" + RET + "<p>　］", "［　］")
                .replace("</p>" + RET + "<p>　｟", "　｟")
                .replace("通り．｟廃", "通り．</p>" + RET + "<p>｟廃")
        ;
        // [^\0]+ matches any run that contains no NUL, line breaks included. The first regex moves
        // the abbreviation section ahead of the phonetic-symbol section, and the later ones give
        // each bracketed label its own paragraph and drop paragraphs made only of ideographic
        // spaces.
        if (pageNo == pageNo(24)) {
            // 「音標文字解説」と「略語解説」の並び順を入れ替える
            out = out.replaceFirst("([^\0]+)(<h1>音標文字解説</h1>)([^\0]+詩学の術語)(である．</p>[^\0]+<h1>略　語　解　説</h1>)([^\0]+)", "$4$3$1$2$5");
            out = out.replaceAll("(【[^】]+】[^【［]+)", "$1</p>" + RET + "<p>");
            out = out.replaceAll("(［[^］a-z]+］[^【［]+)", "$1</p>" + RET + "<p>");
            out = out.replaceAll("<p>　+</p>" + RET, "");
            out = out.replace("<p>1．　母音の符号iː see</p>" + RET
                    + "<p>［siː］", "<h2>1．　母音の符号</h2>" + RET
                    + "<p>iː see［siː］");
            out = out.replace(
                    "iː see［siː］"
                    + "i*, iə it［it］, hear［hiə］"
                    + "e, ei ten［ten］, face［feis］"
                    + "ɛə chair［tʃɛə］"
                    + "æ man［mæn］",
                    "iː see［siː］" + PRET
                    + "i*, iə it［it］, hear［hiə］" + PRET
                    + "e, ei ten［ten］, face［feis］" + PRET
                    + "ɛə chair［tʃɛə］" + PRET
                    + "æ man［mæn］");
        } else if (pageNo == pageNo(25)) {
            // Moves certain phonetic characters from the end of one paragraph to the start of the
            // next, swaps sections 3 and 2 into headed order, and breaks the symbol lists into one
            // paragraph per symbol.
            out = out
                    .replaceAll("([φœyɥçɲx˜])</p>" + RET + "<p>", "</p>" + RET + "<p>$1")
                    // 2．と3．の節の順序を入れ替えて見出しにする
                    .replaceFirst("3．</p>" + RET
                            + "<p>　主として外来語に現わるる音の符号</p>([^\0]+)(ai, au kite[^\0]+bird［bəːd］)"
                            + "2．</p>" + RET
                            + "<p>　子音の目新らしい符号([^\0]+［dʒʌst］)",
                                    "$2</p>" + RET
                            + "<h2>2．　子音の目新らしい符号</h2>" + RET
                            + "<p>$3</p>" + RET
                            + "<h2>3．　主として外来語に現わるる音の符号</h2>"
                            + "$1")
                    .replaceAll("　([＊†])　", "</p>" + RET + "<p>　　　$1")
                    .replace("ai, au kite［kait］, out［aut］"
                            + "ɑ: father［fάːðə］"
                            + "ɔ, ɔi long［lɔŋ］, boy［bɔi］"
                            + "ɔː† all［ɔːl］"
                            + "o, ou obey［obéi］, go［gou］"
                            + "u, uə book［buk］, sure［ʃuə］"
                            + "uː rule［ruːl］"
                            + "ʌ cut［kʌt］"
                            + "ə about［əbáut］",
                            PRET + "ai, au kite［kait］, out［aut］"
                            + PRET + "ɑ: father［fάːðə］"
                            + PRET + "ɔ, ɔi long［lɔŋ］, boy［bɔi］"
                            + PRET + "ɔː† all［ɔːl］"
                            + PRET + "o, ou obey［obéi］, go［gou］"
                            + PRET + "u, uə book［buk］, sure［ʃuə］"
                            + PRET + "uː rule［ruːl］"
                            + PRET + "ʌ cut［kʌt］"
                            + PRET + "ə about［əbáut］" + PRET)
                    .replace("ŋ sing［siŋ］"
                            + "ɵ thick［ɵik］"
                            + "ð this［ðis］"
                            + "ʃ fish［fiʃ］"
                            + "ʒ measure［méʒə］"
                            + "j yet［jet］"
                            + "tʃ cheese［tʃiːz］",
                            "ŋ sing［siŋ］" + PRET
                            + "ɵ thick［ɵik］" + PRET
                            + "ð this［ðis］" + PRET
                            + "ʃ fish［fiʃ］" + PRET
                            + "ʒ measure［méʒə］" + PRET
                            + "j yet［jet］" + PRET
                            + "tʃ cheese［tʃiːz］" + PRET)
                    ;
            // Closes the paragraph left open by the last replacement.
            out += "</p>" + RET;
        }
        System.out.print(out);
    }

    @Override
    public void processPage(PDPage page) throws IOException {
        // The parent's processing fills leftTP and rightTP through writeString. Pages outside the
        // requested range produce no output.
        super.processPage(page);
        final int pageNo = getCurrentPageNo();
        if (pageNo < getStartPage() || getEndPage() < pageNo) {
            return;
        }
        System.err.print(pageNo + " ");
        // The mode is fixed for the whole load call, so the page range must not mix front matter
        // and body pages.
        if (detectBody) {
            loadRight();
            outputLeft();
        } else {
            outputPre();
        }
        if (DUMP_TP) {
            System.out.println();
            System.out.println();
            for (TextPosition tp : leftTP) {
                System.out.println(tp.getUnicode() + "\t" + tp.getFont().getName() + " " + tp.getFontSizeInPt());
            }
            System.out.println("***** RIGHT ");
            for (TextPosition tp : rightTP) {
                System.out.println(tp.getUnicode() + "\t" + tp.getFont().getName() + " " + tp.getFontSizeInPt());
            }
        }
        // Only the glyph lists are reset; the markup state carries over to the next page.
        leftTP.clear();
        rightTP.clear();
    }

    /**
     * 指定範囲のページを変換して出力する
     *
     * @param start 開始ページ
     * @param end   終了ページ
     * @param multi trueで左右の段を分けて処理する
     * @throws Exception
     */
    public void load(int start, int end, boolean multi) throws Exception {
        if (filename == null) {
            return;
        }
        start = pageNo(start);
        end = pageNo(end);
        System.err.println(filename);
        leftWidthUnit = multi ? LEFT_WIDTH_UNIT : Float.MAX_VALUE;
        // The body starts at adjusted page 27, which is the page right after pageNo(26), the base
        // used for the page markers.
        detectBody = start >= pageNo(26 + 1);
        inP = false;
        inDd = false;
        final PDDocument doc = PDDocument.load(new File(filename));
        // Metadata is read only for a range that starts on the cover page, whose output appends
        // it.
        if (start == pageNo(3)) {
            dumpMeta(doc);
        }
        this.setStartPage(start);
        this.setEndPage(end);
        getText(doc);
        doc.close();
        System.err.println();
    }

    /**
     * Each pattern captures the text between one pair of XMP date elements.
     */
    private final static Pattern CREATE_DATE = Pattern.compile("<xmp:CreateDate>([^<>]+)</xmp:CreateDate>");
    private final static Pattern MODIFY_DATE = Pattern.compile("<xmp:ModifyDate>([^<>]+)</xmp:ModifyDate>");

    /**
     * PDFのXMPメタデータから作成日と更新日を取り出す
     *
     * @param doc
     */
    public void dumpMeta(PDDocument doc) {
        StringBuilder sb = new StringBuilder();
        try {
            PDMetadata meta = doc.getDocumentCatalog().getMetadata();
            if (meta != null) {
                final byte[] buf = new byte[4096];
                BufferedInputStream bs = new BufferedInputStream(meta.createInputStream());
                int len;
                final ByteArrayOutputStream xmlBytes = new ByteArrayOutputStream();
                while ((len = bs.read(buf)) > 0) {
                    xmlBytes.write(buf, 0, len);
                }
                String xml = xmlBytes.toString();
                Matcher mc = CREATE_DATE.matcher(xml);
                if (mc.find()) {
                    sb.append("<p>作成日：" + mc.group(1) + "</p>" + RET);
                }
                Matcher mm = MODIFY_DATE.matcher(xml);
                if (mm.find()) {
                    sb.append("<p>更新日：" + mm.group(1) + "</p>" + RET);
                }
                bs.close();
            }
            // Any exception leaves metaData unchanged and is otherwise ignored.
            metaData = sb.toString();
        } catch (Exception e) {
        }
    }
}
