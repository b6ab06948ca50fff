/*
 * Converts dictionary entries stored in an SQLite database into one HTML stream on standard
 * output, turning each entry into a dt/dd pair. The constructor chooses a data version from the
 * database file's byte length or from a command-line key. That version decides which literal text
 * repairs fixItem applies to each body, and whether some rows are preloaded and then spliced in
 * after particular headwords. For each row, output repairs the markup, pulls out the rank and
 * headword with the ITEM pattern, tests well-formedness by running an XSL transform, and builds
 * the entry's reference through PetitPDFRef. Bad entries and bad conjugation codes are collected
 * during the run and reported only after the closing tags are printed.
 */
package zephyr.obunsha.petitroyal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import zephyr.util.UTF8toSJIS;
import zephyr.util.ZephyrUtil;

public class MakeBodyHtml{

  private static final TransformerFactory tFactory = TransformerFactory.newInstance();
  /**
   * Loaded once from items2html.xsl in the working directory; checkItem reuses it for every entry
   * purely as a parse test.
   */
  private final Transformer transformer;

  /**
   * Sink for checkItem's transforms; the bytes written here are never read back by this class.
   */
  private final StreamResult nullOut;
  /**
   * One of the VERKEY_ constants; fixItem, loadItems and output compare it with >=, so the keys
   * must stay in ascending numeric order.
   */
  private final int version;
  private final PetitPDFRef pdfRef;

  private boolean DEBUG = false;

  /**
   * Literal (not regex) from/to pairs applied to every body, in array order, so each pair sees the
   * text already changed by the pairs before it. The first two turn newlines into spaces and make
   * br elements XHTML; the rest repair stray, missing or misplaced tags in particular entries so
   * that checkItem can parse them.
   */
  private static final String[][] REPLACES_COMMON = {

    {"\n", " "},
    {"<br>", "<br/>"},

    {"<span class='stm'>\u00e9\u306e<\u306e\u8a18\u53f7</span>",
    "<span class='stm'>\u00e9\u306e\u02ca\u306e\u8a18\u53f7</span>"},

    {"<td colspan='3' class='kju'>\u25c6\u6bcd\u97f3\u307e\u305f\u306f\u7121\u97f3\u306e\uff48\u3067\u59cb\u307e\u308b\u7537\u6027\u5358\u6570\u540d\u8a5e\u306e\u524d\u3067\u306fcet\u3092\u7528\u3044\uff0c\u30ea\u30a8\u30be\u30f3\u3059\u308b</span></td>",
    "<td colspan='3' class='kju'>\u25c6\u6bcd\u97f3\u307e\u305f\u306f\u7121\u97f3\u306e\uff48\u3067\u59cb\u307e\u308b\u7537\u6027\u5358\u6570\u540d\u8a5e\u306e\u524d\u3067\u306fcet\u3092\u7528\u3044\uff0c\u30ea\u30a8\u30be\u30f3\u3059\u308b</td>"},

    {"<span class='yri'>semelles <i>compensees<</i></span>",
    "<span class='yri'>semelles <i>compensees</i></span>"},

    {"&copy;", "\u00a9"},

    {"<b>\u4fa1\u5024</b>\u3092\u4e0b\u3052\u308b&</span>",
    "<b>\u4fa1\u5024</b>\u3092\u4e0b\u3052\u308b</span>"},

    {"<table class='hyou'>  <tt>",
    "<table class='hyou'>  <tr>"},

    {"desquelles</span></td></tr></td></tr></table></span></td></tr>",
    "desquelles</td></tr></table></span></td></tr>"},

    {"<span class='yry'>\u7db4\u308a\u5b57\u8a18\u53f7</span> \u02ca  \u02cb \u02c6  \u0308 \u306a\u3069</span>",
    "<span class='yry'>\u7db4\u308a\u5b57\u8a18\u53f7</span> \u02ca  \u02cb \u02c6  \u0308 \u306a\u3069"},

    {"<td>son <span class='phn'>s\u0254\u0303 \u30bd<span class='skan'>\u30f3</span></td>",
    "<td>son <span class='phn'>s\u0254\u0303 \u30bd</span><span class='skan'>\u30f3</span></td>"},

    {"<span class='phn'>se-za-mi</span></span>  </td></tr></table></span></td></tr><tr><td>",
    "<span class='phn'>se-za-mi</span></td></tr></table></span></td></tr><tr><td>"},

    {"<td>ton <span class='phn'>t\u0254\u0303 \u30c8<span class='skan'>\u30f3</span></td>",
    "<td>ton <span class='phn'>t\u0254\u0303 \u30c8</span><span class='skan'>\u30f3</span></td>"},

    {"<span class='phn'>tut</span>\u3068\u306a\u308b</span><br />",
    "<span class='phn'>tut</span>\u3068\u306a\u308b</td></tr></table></span><br />"},

    {"<span class='phn'>tuz</span>\u3068\u306a\u308b</span><br />\u25c6tous\u304c\u4ee3\u540d\u8a5e\u306e\u3068\u304d\u306f\u5e38\u306b<span class='phn'>tus</span>\u3068\u767a\u97f3\u3059\u308b</td></tr></table></span><span class='rsm'></span></td></tr>",
    "<span class='phn'>tuz</span>\u3068\u306a\u308b<br />\u25c6tous\u304c\u4ee3\u540d\u8a5e\u306e\u3068\u304d\u306f\u5e38\u306b<span class='phn'>tus</span>\u3068\u767a\u97f3\u3059\u308b</td></tr><span class='rsm'></span>"},

    {"<td>un <span class='phn'>\u0153\u0303 \u30a2<span class='skan'>\u30f3</span></td>",
    "<td>un <span class='phn'>\u0153\u0303 \u30a2</span><span class='skan'>\u30f3</span></td>"},

    {"<span class='ykg'>$\u6fc0\u3057\u3044\u82e6\u75db&</span>",
    "<span class='ykg'>\u6fc0\u3057\u3044\u82e6\u75db</span>"},
  };

  /**
   * Applied only to headers: adds the conjugation button to header id 29641 and strips the same
   * button from header id 29642, which conjuRef then reads.
   */
  private static final String[][] REPLACES_HEADER = {
    {"<span class='mid' id='29641'>pouvoir<sup>1</sup></span>",
    "<span class='mid' id='29641'>pouvoir<sup>1</sup></span><input type='button' id='conjuBtn' value='\u6d3b\u7528\u8868' onClick=\"showCTable('P5039')\" />"},
    {"<span class='mid' id='29642'>pouvoir<sup>2</sup></span><input type='button' id='conjuBtn' value='\u6d3b\u7528\u8868' onClick=\"showCTable('P5039')\" />",
    "<span class='mid' id='29642'>pouvoir<sup>2</sup></span>"},
  };

  /**
   * Used for VERKEY_20100831 and every later version, before any newer table.
   */
  private static final String[][] REPLACES_20100831 = {
    {"<span class='gng'>\u65b0\u3057\u3044\u91d8\u304c\u53e4\u3044\u91d8\u3092\u62bc\u3057\u51fa\u3059</span></td></tr>",
    "<span class='gng'>\u65b0\u3057\u3044\u91d8\u304c\u53e4\u3044\u91d8\u3092\u62bc\u3057\u51fa\u3059</span></td></tr></td></tr></table></td></tr>"},
    {"\uff08\uff1d\u6d3b\u7528de<clinaison\uff09",
    "\uff08\uff1d\u6d3b\u7528declinaison\uff09"},
  };

  /**
   * Applies from VERKEY_20131126 on, after REPLACES_20100831. Some pairs drop a stray closing i
   * tag after a headword, which lets getHead produce keys such as "Mars" that insertMap20131126
   * looks up exactly.
   */
  private static final String[][] REPLACES_20131126 = {
    {"\u544a\u77e5\u6b04</span>\uff0c<span class='ykg'>\u6d88\u606f\u6b04</span></td></tr>",
     "\u544a\u77e5\u6b04</span>\uff0c<span class='ykg'>\u6d88\u606f\u6b04</span>"},
    {"<span class='has'>populiste</span><span class='hns'>\u5f62</span><span class='hns'>\u540d</span></td></tr></td></tr>",
     "<span class='has'>populiste</span><span class='hns'>\u5f62</span><span class='hns'>\u540d</span></td></tr>"},
    {"<span class='ykg'><span class='gos'>\u53e4\u98a8</span>\u3014\u982d\u304c\u3015\u9aea\u3092<span class='ykg'>\u5243",
     "<span class='gos'>\u53e4\u98a8</span><span class='ykg'>\u3014\u982d\u304c\u3015\u9aea\u3092\u5243"},

    {"</td></tr><span class='hns'>\u5973</span><span class='ykg'>\u30af\u30ec\u30aa\u30d1\u30c8\u30e9 </span><span class='stm'>\u53e4\u4ee3\u30a8\u30b8\u30d7\u30c8\u306e\u5973\u738b</span><tr><td>",
     "<span class='hns'>\u5973</span><span class='ykg'>\u30af\u30ec\u30aa\u30d1\u30c8\u30e9 </span><span class='stm'>\u53e4\u4ee3\u30a8\u30b8\u30d7\u30c8\u306e\u5973\u738b</span></td></tr>"},
    {"<tr><td><span class='mid' rank='13'>grattouiller, gratouiller</i>",
     "<tr><td><span class='mid' rank='13'>grattouiller, gratouiller"},
    {"<tr><td><span class='mid' rank='13'>Mars</i>",
     "<tr><td><span class='mid' rank='13'>Mars"},
    {"<span class='hat' pf='/' sf='/'>k\u0254\u0303-ple-tyd</span><span class='hns'>\u5973</span><span class='ykg'>\u5b8c\u5168\u6027</span><tr><td>",
     "<span class='hat' pf='/' sf='/'>k\u0254\u0303-ple-tyd</span><span class='hns'>\u5973</span><span class='ykg'>\u5b8c\u5168\u6027</span></td></tr>"},

    {"<span class='ykg'>\u5927\u304d\u3055\u306e\uff0c\u5bf8\u6cd5\u306e\uff1b \u898f\u6a21\u306b\u95a2\u3059\u308b</span><tr><td>",
     "<span class='ykg'>\u5927\u304d\u3055\u306e\uff0c\u5bf8\u6cd5\u306e\uff1b \u898f\u6a21\u306b\u95a2\u3059\u308b</span></td></tr>"},

    {"<span class='ykg'>\u7006<span class='rubi'>\u3068\u304f</span>\u8056</span>",
     "\u3000<span class='ykg'>\u7006<span class='rubi'>\u3068\u304f</span>\u8056</span>"}
  };

  /**
   * Applied only for VERKEY_20151216, last in the chain.
   */
  private static final String[][] REPLACES_20151216 = {
    {"kal-va-do<span class='kyo'>\u02d0</span>s</span></span>",
     "kal-va-do<span class='kyo'>\u02d0</span>s</span>"}
  };


  /**
   * Version keys; a second command-line argument must equal one of these numbers written in
   * decimal.
   */
  private static final int VERKEY_20100217 = 20100217;
  private static final int VERKEY_20100831 = 20100831;
  private static final int VERKEY_20131126 = 20131126;
  private static final int VERKEY_20151216 = 20151216;

  /**
   * Exact database file lengths in bytes that checkVersion maps to the matching VERKEY_ constant.
   */
  private static final long DBSIZE_20100217 = 182184960L;
  private static final long DBSIZE_20100831 = 182255616L;
  private static final long DBSIZE_20131126 = 205667328L;
  private static final long DBSIZE_20151216 = 249363456L;

///// invalid xhtml

  private final LinkedList<String> invalidItems = new LinkedList<String>();

///// invalid conjuration table code

  private static final String CONJU_HEADER_REGEXP =
     "id='conjuBtn' value='\u6d3b\u7528\u8868' onClick=\"showCTable\\('(.+?)'\\)\"";
  /**
   * Group 1 captures the argument of showCTable inside a header's conjugation button.
   */
  private static final Pattern CONJU_HEADER = Pattern.compile(CONJU_HEADER_REGEXP);

  /**
   * Tag-stripped, Shift_JIS-converted heads whose conjugation code failed the letter-plus-digits
   * test; printed at the end of loadItems.
   */
  private final LinkedList<String> invConj = new LinkedList<String>();

///// midasi pattern

  private static final String MIDASI_REGEXP =
     "<td class='midasi' name='top'><span class='mid' id='[0-9]+'>(.+)</span>";
  /**
   * Group 1 is greedy, so it runs to the last closing span in the header, not the first.
   */
  private static final Pattern MIDASI = Pattern.compile(MIDASI_REGEXP);

///// '＊＊＊' and '**' and '*' replacement

  private static final String[][] RANK_FIX = new String[21][2];
  static {
    // Prefix and suffix wrapped around the head in dt, indexed directly by the rank parsed in
    // output. A rank must therefore lie between 0 and 20 and be one of 0, 10, 11, 12, 13 or 20.
    // For example, rank 20 with head "x" prints "<b>*** x</b>", while rank 13 prints the head
    // bare.
    RANK_FIX[20][0] = "<b>*** ";
    RANK_FIX[20][1] = "</b>";

    RANK_FIX[10][0] = "<b>** ";
    RANK_FIX[10][1] = "</b>";

    RANK_FIX[11][0] = "<b>* ";
    RANK_FIX[11][1] = "</b>";

    RANK_FIX[12][0] = "<b>";
    RANK_FIX[12][1] = "</b>";

    RANK_FIX[0][0] = "<b>";
    RANK_FIX[0][1] = "</b>";

    RANK_FIX[13][0] = "";
    RANK_FIX[13][1] = "";
  }

///// preload for version change

  private static class Item{
    final String id;
    final String header;
    final String html;

    /**
     * Keeps the raw header and html; output repairs them again when the item is finally written.
     */
    Item(final ResultSet rs) throws SQLException{
      id = rs.getString("id");
      header = rs.getString("header");
      html = rs.getString("html");
    }
  }

  /**
   * Rows from this id on are left out of the main query for newer versions and only appear when
   * spliced in after the head named in insertMap20131126.
   */
  private static final String SQL_PRE_20131126 = "select id,header,html from items where id>=39449;";
  private static final String SQL_ALL_20131126 = "select id,header,html from items where id<39449;";
  private static final String SQL_ALL = "select id,header,html from items;";

  /**
   * Maps a preloaded item's extracted head to that item; if two rows share a head, the later row
   * replaces the earlier one.
   */
  private final HashMap<String, Item> preItemMap = new HashMap<String, Item>();

  /**
   * Maps the head of a main-query entry to the head of a preloaded entry that output writes right
   * after it. Keys and values must match getHead's output character for character, markup
   * included. loadItems adds one more pair for VERKEY_20151216.
   */
  private static final HashMap<String, String> insertMap20131126 = new HashMap<String, String>();
  static {
    insertMap20131126.put("all\u00f4, allo", "allo-");
    insertMap20131126.put("bidet", "bidimensionnel, <i>le</i>");
    insertMap20131126.put("clenche", "Cl\u00e9op\u00e2tre");
    insertMap20131126.put("compl\u00e9ti<i>f</i>, <i>ve</i>", "compl\u00e9tude");
    insertMap20131126.put("dimension", "dimensionnel, <i>le</i>");
    insertMap20131126.put("grattoui", "grattouiller, gratouiller");
    insertMap20131126.put("linguette", "lingu(i)-");
    insertMap20131126.put("mars", "Mars");
    insertMap20131126.put("mignon, <i>ne</i>", "mignonnet, te");
    insertMap20131126.put("non-combattant, <i>e</i>", "non-comptable");
    insertMap20131126.put("salari\u00e9, <i>e</i>", "salarier");
    insertMap20131126.put("s\u00e8vres", "sex-");
    insertMap20131126.put("tapement", "tapenade");
    insertMap20131126.put("t\u00e9ter", "t\u00eati\u00e8re");
  }

///// make output

  private static final String ITEM_REGEXP =
     "<tr><td><span class=[\"']mid[\"'] rank=[\"']([0-9]+)[\"']>(.*)</td></tr>";
  /**
   * Quotes may be single or double. Group 1 is the rank digits; group 2 is greedy and ends at the
   * body's last closing td/tr pair.
   */
  private static final Pattern ITEM = Pattern.compile(ITEM_REGEXP);


///// constructor

  MakeBodyHtml(final String[] args) throws Exception{

     transformer = tFactory.newTransformer(new StreamSource("items2html.xsl"));
     nullOut = new StreamResult(new ByteArrayOutputStream(1024 * 1024));

     // checkVersion must run here because version is final and fixItem depends on it.
     version = checkVersion(args);
     pdfRef = new PetitPDFRef();
     // Reads pdfindex.txt from the working directory; makeRef in output depends on this setup.
     pdfRef.init(new File("pdfindex.txt"));
  }

///// check version type

  private int checkVersion(final String[] args) throws Exception{

    // Same default database name as main, so the size check inspects the same file that loadItems
    // opens.
    final File f = new File(args.length > 0 ? args[0] : "petit.sql");
    final String verArg = args.length >= 2 ? args[1] : "";

    System.err.println("\u30d5\u30a1\u30a4\u30eb\u30b5\u30a4\u30ba:" + f.length());

    // The branches are tried in order, and a size match or a key match is enough for each, so a
    // recognised file size takes precedence over any different key given as an argument.
    if (f.length() == DBSIZE_20100217 || verArg.equals(Integer.toString(VERKEY_20100217))){
      System.err.println("2010/02/17\u7248\u30c7\u30fc\u30bf\u3068\u3057\u3066\u51e6\u7406\u3057\u307e\u3059");
      return VERKEY_20100217;

    }else if (f.length() == DBSIZE_20100831 || verArg.equals(Integer.toString(VERKEY_20100831))){
      System.err.println("2010/08/31\u7248\u30c7\u30fc\u30bf\u3068\u3057\u3066\u51e6\u7406\u3057\u307e\u3059");
      return VERKEY_20100831;

    }else if (f.length() == DBSIZE_20131126 || verArg.equals(Integer.toString(VERKEY_20131126))){
      System.err.println("2013/11/26\u7248\u30c7\u30fc\u30bf\u3068\u3057\u3066\u51e6\u7406\u3057\u307e\u3059");
      return VERKEY_20131126;

    }else if (f.length() == DBSIZE_20151216 || verArg.equals(Integer.toString(VERKEY_20151216))){
      System.err.println("2015/12/16\u7248\u30c7\u30fc\u30bf\u3068\u3057\u3066\u51e6\u7406\u3057\u307e\u3059");
      return VERKEY_20151216;
    }

    // An unknown size with no key falls back to the newest version; an unknown size with an
    // unrecognised key throws below.
    if (verArg.isEmpty()){
      System.err.println("\u672a\u77e5\u306e\u30d5\u30a1\u30a4\u30eb\u30b5\u30a4\u30ba\u3067\u3059\u3002");
      System.err.println("http://forum.example/forum.php?forum_id=28849 \u307e\u3067\u3054\u9023\u7d61\u304f\u3060\u3055\u3044\u3002");
      System.err.println("2015/12/16\u7248\u3068\u3057\u3066\u51e6\u7406\u3057\u307e\u3059\u3002");
      return VERKEY_20151216;

    }else{
      throw new Exception("\u6307\u5b9a\u3067\u304d\u308b\u306e\u306f "
       + VERKEY_20100217 + ", "
       + VERKEY_20100831 + ", "
       + VERKEY_20131126 + ", "
       + VERKEY_20151216
       + "\u3060\u3051\u3067\u3059");
   }

  }

////////// misc. util

  private String fixItem(final String item, final String[][] replacers){
    // Uses String.replace, so every occurrence is replaced literally. Because pairs run in order,
    // "<br>" becomes "<br/>" only after the newlines are gone, for example.
    String s = item;
    for (int i = 0; i < replacers.length; i++){
      s = s.replace(replacers[i][0], replacers[i][1]);
    }
    return s;
  }

///// fix item body

  private String fixItem(String item){

    // For the newer formats, line breaks and the indentation after them are removed before
    // REPLACES_COMMON, so its newline-to-space pair has nothing left to change there.
    if (version >= VERKEY_20131126){
      item = item.replaceAll("[\r\n]+[ \t]*", ""); // join lines and drop their indentation
    }

    item = fixItem(item, REPLACES_COMMON);

    // The tables are cumulative: each newer version applies every older version-specific table
    // first, in age order.
    switch (version){
    case VERKEY_20100831:
      item = fixItem(item, REPLACES_20100831);
      break;

    case VERKEY_20131126:
      item = fixItem(item, REPLACES_20100831);
      item = fixItem(item, REPLACES_20131126);
      break;

    case VERKEY_20151216:
      item = fixItem(item, REPLACES_20100831);
      item = fixItem(item, REPLACES_20131126);
      item = fixItem(item, REPLACES_20151216);
      break;

    // VERKEY_20100217 gets only REPLACES_COMMON.
    default:
    }

    return item;
  }

///// check item

  private String checkItem(final String header, final String body){
    // Wraps head and body in a minimal XML document so that any markup the XML parser rejects
    // makes the transform throw.
    final String s =
      "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
      "<html><body><dt>" + header + "</dt><dd>" + body + "</dd></body></html>";

    try{
      final StreamSource html = new StreamSource(
         new ByteArrayInputStream(s.getBytes("UTF-8")));
      transformer.transform(html, nullOut);
      return body;

    }catch (Exception e){
      // Records header and body as a consecutive pair; loadItems relies on this pairing when
      // writing erritems.txt and when counting invalid entries.
      System.err.println("WARN: invalid item text found at \"" + header + "\"");
      invalidItems.add(header); // later write into "erritems.txt"
      invalidItems.add(body);
      // The placeholder still matches ITEM's row shape, and output passes it to makeRef in place
      // of the bad body.
      return "<tr><td>*** invalid item text ***</td></tr>";
    }
  }

///// make conjugation reference

  private String conjuRef(final String head, final String body){
    // output passes the repaired header here as body, so the button is searched for in the header,
    // not in the entry text.
    final Matcher m = CONJU_HEADER.matcher(body);
    if (m.find()){
      final String conju = m.group(1);
      // Accepts one capital letter followed by digits, such as P5039, which gives
      // "<conju>P5039</conju>".
      if (conju.matches("[A-Z][0-9]+")){
        return "<conju>" + conju + "</conju>";

      }else{
        // Tags are stripped and everything from the first comma is dropped, so a head like
        // "<i>a</i>, b" is logged as "a".
        invConj.add(UTF8toSJIS.convert(head.replaceAll("<.+?>", "").replaceAll(",.*$", "")));
        return ""; // ignore
      }

    }else{
      return "";
    }
  }

  private String getHead(final String s){
    int p0;
    // When the text opens with a nested span, the head runs through that span to the next closing
    // span. For "<span c>x</span> y</span>z" the result is "<span c>x</span> y", because the
    // substring starts at 0.
    if (s.startsWith("<span ")){
      p0 = s.indexOf("</span>") + "</span>".length();
    }else{
      p0 = 0;
    }

    final int p1 = s.indexOf("</span>", p0);
    // If no closing span is found, or it sits at position 0, "###" is returned after an error
    // line, and output still prints it.
    if (p1 > 0){
      return s.substring(0, p1).trim();
    }

    System.err.println("ERROR: cannot find head: " + s);
    return "###";
  }

  private String auxMidasi(final String header){

    final Matcher m = MIDASI.matcher(header);
    if (m.find()){
      // Splits on a comma plus any spaces, so "a, b" yields two key elements; a single spelling
      // yields no keys.
      final String[] midasi = m.group(1).split(", *");

      if (midasi.length > 1){
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < midasi.length; i++){
          sb.append("<key type=\"\u8868\u8a18\">");
          sb.append(midasi[i]);
          sb.append("</key>");
        }
        return sb.toString();
      }
    }

    return "";
  }

  ///// preload items for version change

  private void preload20131126(final Connection conn) throws Exception{

    final Statement st = conn.createStatement();
    final ResultSet rs = st.executeQuery(SQL_PRE_20131126);

    while (rs.next()){
      final Item item = new Item(rs);

      // Bodies are repaired only to find the head; the raw item is stored.
      final String body = fixItem(item.html);
      final Matcher m = ITEM.matcher(body);
      if (m.find()){
        final String head = getHead(m.group(2));
        // Rows with no ITEM match are skipped silently and cannot be inserted later.
        preItemMap.put(head, item);
        if (DEBUG){
          System.err.println(head);
        }
      }
    }


    rs.close();

    System.err.println("preload " + preItemMap.size() + " items");
  }

///// make output

  private void output(final String id, final String rawHeader, final String rawBody){

    // Header and body use separate repair tables; the header is used only by auxMidasi and
    // conjuRef.
    final String header = fixItem(rawHeader, REPLACES_HEADER);
    String body = fixItem(rawBody);
    final Matcher m = ITEM.matcher(body);

    if (m.find()){
      // group(1) holds digits only, so parseInt cannot fail on its format.
      final int rank = Integer.parseInt(m.group(1));
      final String head = getHead(m.group(2));

      // After a failed check, body becomes the placeholder, so makeRef below receives the
      // placeholder, not the bad text.
      body = checkItem(head, body);
      final String ref = pdfRef.makeRef(head, body);

      // drop the head text that the reference repeats inside its first span
      final String before = ">" + head + "</span>";
      // Only the first occurrence is removed. For head "x", a ref containing "<span c>x</span>"
      // becomes "<span c></span>", because dt already shows the head.
      final int pos = ref.indexOf(before);

      String ref2;
      if (pos >= 0){
        ref2 = ref.substring(0, pos) +
               "></span>" +
               ref.substring(pos + before.length());

      }else{
        ref2 = ref;
      }

      System.out.print("<dt id=\"");
      System.out.print(id);
      System.out.print("\">");
      System.out.print(RANK_FIX[rank][0]);
      System.out.print(head);
      System.out.print(RANK_FIX[rank][1]);
      System.out.print("</dt>");
      System.out.print(auxMidasi(header));
      System.out.print("<dd>");
      // The conjugation element comes first in dd, ahead of the reference.
      System.out.print(conjuRef(head, header));
      System.out.print(ref2);
      System.out.println("</dd>");

      // The recursive call writes the inserted entry right after this one, and it can trigger its
      // own insertion if its head is also a key. Inserted entries are not counted in loadItems'
      // entryCount.
      if (version >= VERKEY_20131126){
        final String insertKey = insertMap20131126.get(head);
        if (insertKey != null){
          final Item item = preItemMap.get(insertKey);
          if (item != null){
            output(item.id, item.header, item.html);
            if (DEBUG){
              System.err.println();
              System.err.println("insert [" + insertKey + "] after [" + head + "]");
            }
          }else{
            System.err.println("cannot find preload item: " + insertKey);
          }
        }
      }

    }else{
      System.err.println("ERROR: unexpected item");
      System.err.println(body);
    }
  }

  public void loadItems(final String dbName) throws Exception{

    // Loads the SQLite JDBC driver by class name so that DriverManager can resolve the jdbc:sqlite
    // URL.
    Class.forName("org.sqlite.JDBC");
    final Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbName);

    String sql;
    if (version >= VERKEY_20131126){
      // Preloading must finish before the main query, because output looks up preItemMap while
      // streaming.
      preload20131126(conn);
      sql = SQL_ALL_20131126;
    }else{
      sql = SQL_ALL;
    }

    // Must run before the output loop starts, since output reads this map for every entry.
    if (version >= VERKEY_20151216){
      insertMap20131126.put("griller<sup>1</sup>", "griller<sup>2</sup>");
    }

    Statement st = conn.createStatement();
    ResultSet result = st.executeQuery(sql);

    String id;
    String header;
    String body;
    int entryCount = 0;

    System.out.println("<html><body>");

    while (result.next()){

      id = result.getString("id");
      body = result.getString("html");
      header = result.getString("header");

      output(id, header, body);

      // Prints one progress dot per thousand main-query rows.
      if (++entryCount % 1000 == 0){
        System.err.print(".");
      }
    }

    System.out.println("</body></html>");

    result.close();
    conn.close();

    System.err.println();
    System.err.println("done. " + entryCount + " entries");

    // Reported after the closing html tag, so these warnings go only to standard error.
    if (!invConj.isEmpty()){
      System.err.print("WARN: invalid conju id :");
      for (final String conj : invConj){
        System.err.print(" " + conj);
      }
      System.err.println();
    }


    final int itemCount = invalidItems.size();
    if (itemCount != 0){
      final PrintWriter err = new PrintWriter(new File("erritems.txt"), "UTF-8");

      int count = 0;
      for (final String line : invalidItems){
        // Entries are header/body pairs, so a separator goes before each even index, and itemCount
        // / 2 below is the number of bad entries.
        if (count % 2 == 0){
          err.println("===========================");
        }
        err.println(line);
        ++count;
      }
      err.flush();
      err.close();

      System.err.println("WARN: " + (itemCount / 2) + " invalid entries found. See erritems.txt");
    }

  }

//////////

  static void checkDBFile(final String dbName){
    final File f = new File(dbName);

    // A missing file, a directory or a zero-length file ends the process with status 1 before any
    // output is produced.
    if (f.isFile()){

      if (f.length() == 0){
        System.err.println("**************************");
        System.err.println("ERROR: invalid " + dbName + ", size=0");
        System.err.println("**************************");
        System.exit(1);
      }

    }else{
      System.err.println("**************************");
      System.err.println("ERROR: cannot find " + dbName);
      System.err.println("**************************");
      System.exit(1);
    }
  }

//////////

  public static void main(final String[] args){
    // Only the first argument names the database; the full args array still goes to the
    // constructor for the version key.
    final String dbName = (args.length == 0) ? "petit.sql" : args[0];

    checkDBFile(dbName);

    try{
      // Called before any entry is printed, so that all HTML is written to standard output as
      // UTF-8.
      ZephyrUtil.setUTF8Output();
      (new MakeBodyHtml(args)).loadItems(dbName);
    }catch (Exception e){
      e.printStackTrace();
    }

  }

}
