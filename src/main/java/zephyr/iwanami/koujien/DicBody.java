/*
 * Reads a Windows-31J file of <dt>/<dd> lines into memory: each matching line gives a normalized
 * headword and its body text, kept at the same index in two lists and also in a set. When a
 * headword has the form kana【notation】, the two halves are mapped to each other in both
 * directions, and any key seen twice is marked so lookups return null for it. All loading happens
 * in the constructor; the getters only read.
 */
package zephyr.iwanami.koujien;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <dt>/<dd>形式の辞書本文を読み込んで，辞書を
 * オンメモリに作成する．
 */
public class DicBody {
    /**
     * lemmaList and ddList grow together in load, so index i of one belongs to index i of the
     * other; getLemmas and getDD return these same lists, not copies.
     */
    private final ArrayList<String> lemmaList = new ArrayList<String>();
    private final HashSet<String> lemmaSet = new HashSet<String>();
    private final ArrayList<String> ddList = new ArrayList<String>();
    private final HashMap<String,String> kana2hyokiMap = new HashMap<String,String>(250000);
    private final HashMap<String,String> hyoki2kanaMap = new HashMap<String,String>(250000);

    /* <dt>見出し</dt><dd><p>本文</p></dd> の1行 */
    private static final Pattern DT = Pattern.compile("<dt[^<>]*>(.+)</dt><dd><p>(.+)</p></dd>");
    /* 表記中の「―」を，仮名見出しの対応する部分で置き換えるためのパターン */
    private static final Pattern LEMMA5_KANA1 = Pattern.compile("(([^\u2010]+?)\u2010[^\u2010]+?\u3010)\u2015(.+?\u3011)");
    /**
     * KANA1 fills a ― at the start of the bracket with the kana before the U+2010 hyphen, so
     * ab‐cd【―X】 becomes ab‐cd【abX】; KANA2 fills a ― just before the closing bracket with the kana
     * after the hyphen, so ab‐cd【X―】 becomes ab‐cd【Xcd】.
     */
    private static final Pattern LEMMA5_KANA2 = Pattern.compile("([^\u2010]+?\u2010([^\u2010]+?)\u3010[^\u2010]+?)\u2015(\u3011)");

    private static final String MULTI = "MULTI";
    
    public DicBody(String path) throws Exception {
        load(path);
    }
    
    static private String normalizeLemma(String lemma) {
        return lemma.replaceAll("<sub>[^<>]+</sub>","");
    }
    
    static private String normalizeLemma5(String lemma) {
        /* 「―」を仮名見出しで補い，【】内のハイフンを'-'にし，
         * 【】内の英字と和文の間に空白を入れる．
         */
        Matcher m1 = LEMMA5_KANA1.matcher(lemma);
        // Each pattern is applied once, to its first match only, KANA1 before KANA2.
        if (m1.find()) lemma = m1.group(1) + m1.group(2) + m1.group(3);
        Matcher m2 = LEMMA5_KANA2.matcher(lemma);
        if (m2.find()) lemma = m2.group(1) + m2.group(2) + m2.group(3);

        int kakko = lemma.indexOf('【');
        // Only hyphens from the bracket onward become '-'; a headword that starts with the bracket
        // (index 0) is left as is.
        if (kakko > 0) {
            String lemma_jpn = lemma.substring(0, kakko);
            lemma = lemma_jpn + lemma.substring(kakko).replace('\u2010', '-');
        }
        // Puts a space between an ASCII run ending in a non-space character and the non-ASCII text
        // before the closing bracket, so 【abc漢】 becomes 【abc 漢】; an existing space stops the
        // match.
        lemma = lemma.replaceFirst("(【[\\x00-\\x7F]+[\\x21-\\x7F])([\\x80-\\uFFFF]+】)", "$1 $2");
        return lemma;
    }
    
    /** ２つ以上の項目に対応付けられたら MULTIに設定しておく。*/
    private void put(String key, String value, HashMap<String,String> hashmap) {
        // The first value for a key is stored; any later put for that key, even with the same
        // value, replaces it with MULTI for good.
        if (!hashmap.containsKey(key)) {
            hashmap.put(key, value);
        } else {
            hashmap.put(key, MULTI);
        }
    }
    
    private void load(String path) throws Exception {
        File infile = new File(path);
        // An unreadable file only prints a message; the object is still built, with everything
        // empty.
        if (!infile.canRead()) {
            System.err.println("cannot find/read " + path);
            return;
        }
        FileInputStream fis = new FileInputStream(infile);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "Windows-31J"));
        for (String line; (line = reader.readLine()) != null; ) {
            Matcher m = DT.matcher(line); 
            if (!m.find()) {
                continue;
            }
            final String lemma = normalizeLemma5(normalizeLemma(m.group(1)));
            lemmaList.add(lemma);
            lemmaSet.add(lemma);
            ddList.add(m.group(2));
            final int kakko = lemma.indexOf('【');
            if (kakko > 0) {
                final String key = lemma.substring(0, kakko);
                // value drops the opening bracket and the last character, which is the closing
                // bracket when the headword ends with one.
                final String value = lemma.substring(kakko+1, lemma.length() - 1);
                put(key, value, kana2hyokiMap);
                put(value, key, hyoki2kanaMap);
            }
        }
        reader.close();
        System.err.println("load " + lemmaList.size() + " lemmas from " + path);
    }
    
    public ArrayList<String> getLemmas() {
        return lemmaList;
    }
    
    public ArrayList<String> getDD() {
        return ddList;
    }

    public boolean hasLemma(String lemma) {
        return lemmaSet.contains(lemma);
    }

    public String getHyoki(final String kana) {
        String hyoki = kana2hyokiMap.get(kana);
        // Returns null both for an unknown kana and for one shared by several headwords.
        if (hyoki != null && hyoki != MULTI) return hyoki;
        return null;
    }

    public String getKana(final String hyoki) {
        String kana = hyoki2kanaMap.get(hyoki);
        if (kana != null && kana != MULTI) return kana;
        return null;
    }
    
    public static void main(String[] args) throws Exception {
        System.out.println(normalizeLemma5("\u30a2\u30fc\u30af\u2010\u3068\u3046\u3010\u2015\u706f\u3011"));
        System.out.println(normalizeLemma5("\u30a2\u30fc\u30b5\u30fc\u304a\u3046\u2010\u3082\u306e\u304c\u305f\u308a\u3010\u2015\u738b\u7269\u8a9e\u3011"));
        System.out.println(normalizeLemma5("\u30a2\u30fc\u30c8\u30de\u30f3\u3010&#xA126;tman\u68b5\u3011"));
        System.out.println(normalizeLemma5("\u30a2\u30fc\u30c8\u30de\u30f3\u3010&#xA126;tman \u68b5\u3011"));
        System.out.println(normalizeLemma5("\u30a2\u30f4\u30a1\u30f3\u2010\u30ae\u30e3\u30eb\u30c9\u3010avant-garde\u30d5\u30e9\u30f3\u30b9\u3011"));
        System.out.println(normalizeLemma5("\u3042\u304b\u2010\u30af\u30ed\u30fc\u30d0\u30fc\u3010\u8d64\u2015\u3011"));
    }
}
