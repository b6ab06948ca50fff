/*
 * Splits a dictionary headword "kana【notation】" into its parts, with a ○-prefixed headword treated
 * as notation only and anything else as kana only.
 */
package zephyr.iwanami.koujien;

/**
 * 広辞苑5版・6版比較用のユーティリティ。
 */
public class Util {
    public static class Lemma {
        public final String kana;
        public final String hyoki;

        public Lemma(String idx) {
            int kakko = idx.indexOf('【');
            // A bracket at index 0 fails this test, and the final character is dropped as the
            // closing bracket.
            if(kakko > 0) {
                kana = idx.substring(0, kakko);
                hyoki = idx.substring(kakko + 1, idx.length() - 1);
            } else if(idx.startsWith("○")) {    // ○付きの表記のみの見出し
            	kana = null;
            	hyoki = idx;
            } else {
                kana = idx;
                hyoki = null;
            }
        }
    }
}
