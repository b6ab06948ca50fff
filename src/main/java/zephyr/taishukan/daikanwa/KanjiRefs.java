/*
 * Builds a two-way index of the references between numbered entries in the text file "ref.txt",
 * which is read from the working directory when an instance is made. For each entry it keeps the
 * tag codes, each with the entry it points to. For each target it keeps the tags and entries that
 * point back at it. A static table maps tag codes to phrases; the load step uses it only to warn
 * about unknown tags. Callers read the maps through the package getters after construction, keyed
 * by the first field of each line.
 */
package zephyr.taishukan.daikanwa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import zephyr.util.MultiLinkedHashMap;

/** 参照関係を保持するクラス。 */
public class KanjiRefs {
    /**
     * Forward references, from an entry number to its tag -> target list. The instance is a
     * LinkedHashMap, so getDKWNos gives the entries in the order of the lines in the file.
     */
    private final HashMap<String, MultiLinkedHashMap<String, String>> refMap = new LinkedHashMap<>();
    /**
     * Inverse references, from a target number to its tag -> referring-entry list. It is a plain
     * HashMap, so its keys have no particular order.
     */
    private final HashMap<String, MultiLinkedHashMap<String, String>> beRefedMap = new HashMap<>();

    /**
     * Shared by all instances and filled once when the class loads. Besides the phrase lookup,
     * load checks keys against it and only prints a warning for a tag that is missing.
     */
    private static final HashMap<String, String> tag2txtMap = new HashMap<>();

    static {
        // The tags u, u2, u3, U and * in this table are also the tags that load stores without a
        // target.
        tag2txtMap.put("g", "の誤字");
        tag2txtMap.put("g2", "の誤");
        tag2txtMap.put("g3", "に誤り通ず");
        tag2txtMap.put("g4", "の誤であらう");
        tag2txtMap.put("g5", "の誤訓");
        tag2txtMap.put("g6", "の誤用");
        tag2txtMap.put("g7", "の誤字といふ");
        tag2txtMap.put("g8", "の誤字とする");
        tag2txtMap.put("g9", "に誤り作る");
        tag2txtMap.put("g10", "は誤字");
        tag2txtMap.put("g11", "に誤り用ひる");

        tag2txtMap.put("k", "の訛（譌）字");
        tag2txtMap.put("k2", "の訛字");
        tag2txtMap.put("k3", "に訛る");
        tag2txtMap.put("k4", "の訛字といふ");
        tag2txtMap.put("k5", "の転訛であらう");
        tag2txtMap.put("k6", "の訛であらう");
        tag2txtMap.put("k7", "の訛");
        tag2txtMap.put("k8", "の訛字であらう");
        tag2txtMap.put("k9", "一説に、～の訛字");
        tag2txtMap.put("k10", "の訛とする");

        tag2txtMap.put("h", "の本字");
        tag2txtMap.put("h2", "本字は");

        tag2txtMap.put("s", "の正字");

        tag2txtMap.put("o", "の古字");
        tag2txtMap.put("o2", "の古字奇字");
        tag2txtMap.put("o3", "の奇字");
        tag2txtMap.put("o4", "古文の～は会意形声");
        tag2txtMap.put("O", "の古文");

        tag2txtMap.put("=", "に同じ");
        tag2txtMap.put("=2", "に同字");
        tag2txtMap.put("=3", "の字");
        tag2txtMap.put("=4", "と同字といふ説がある");
        tag2txtMap.put("=5", "と同字と見るべき");
        tag2txtMap.put("=6", "と同じとする");
        tag2txtMap.put("=7", "は同字");
        tag2txtMap.put("=8", "に同じく");
        tag2txtMap.put("=9", "～と同字であるが～を併せ見よ");
        tag2txtMap.put("=10", "おそらく～と同字であらう");
        tag2txtMap.put("=11", "と同字であるが今姑（しばら）く両存する");
        tag2txtMap.put("=12", "と同字であらう");
        tag2txtMap.put("=13", "と同義");

        tag2txtMap.put("a", "の或体");
        tag2txtMap.put("a2", "の当て字");
        tag2txtMap.put("a3", "の或字");

        tag2txtMap.put("x", "は別字");
        tag2txtMap.put("x2", "は異字");
        tag2txtMap.put("x3", "は元来別字");
        tag2txtMap.put("x32", "元来、～は別字");
        tag2txtMap.put("x33", "は元来別字なるも");
        tag2txtMap.put("x4", "とは別");
        tag2txtMap.put("x5", "はもと別字");
        tag2txtMap.put("x6", "とは別字");
        tag2txtMap.put("x7", "を別字とす");
        tag2txtMap.put("x8", "の別体");
        tag2txtMap.put("x9", "と別");
        tag2txtMap.put("x10", "とを別字とす");

        tag2txtMap.put("i", "の異称");

        tag2txtMap.put("u", "義未詳");
        tag2txtMap.put("u2", "音未詳");
        tag2txtMap.put("u3", "音未詳（他の字音あり）");
        tag2txtMap.put("U", "音義未詳");

        tag2txtMap.put("t", "の篆字");
        tag2txtMap.put("t2", "の篆文");

        tag2txtMap.put("r", "の略字");
        tag2txtMap.put("r2", "の略字として俗用する");
        tag2txtMap.put("r3", "の略称");
        tag2txtMap.put("r4", "の略体");
        tag2txtMap.put("r5", "の省字");

        tag2txtMap.put("R", "の隷書");
        tag2txtMap.put("R2", "の隷体");
        tag2txtMap.put("R3", "の隷字");
        tag2txtMap.put("R4", "隷書は～に作る");
        tag2txtMap.put("R5", "の隷文");

        tag2txtMap.put("c", "の籀文");
        tag2txtMap.put("c2", "籀文は～に作る");
        tag2txtMap.put("c3", "の籀文の誤字");
        tag2txtMap.put("c4", "は籀文");
        tag2txtMap.put("c5", "籀文、～に作る");

        tag2txtMap.put("z", "の俗字");
        tag2txtMap.put("z2", "の俗体");
        tag2txtMap.put("z3", "の俗称");

        tag2txtMap.put("d", "の闕字");
        tag2txtMap.put("d2", "の闕画");

        tag2txtMap.put("p", "に仮借す");

        tag2txtMap.put(">", "を見よ");
        tag2txtMap.put(">2", "を参看せよ");

        tag2txtMap.put("B", "の別体");

        tag2txtMap.put("S", "の草体");
        tag2txtMap.put("S2", "の草書体");

        tag2txtMap.put("H", "の変体");

        tag2txtMap.put("K", "に混用す");
        tag2txtMap.put("K2", "の旧称");

        tag2txtMap.put("T", "に通ず");
        tag2txtMap.put("T2", "に通す");

        tag2txtMap.put("M", "に作る");

        tag2txtMap.put("X", "の対");
        tag2txtMap.put("Y", "と読む");
        tag2txtMap.put("X2", "と称するの対");

        tag2txtMap.put("E", "の誤用");

        tag2txtMap.put("Z", "俗に～の字を用ひる");
        tag2txtMap.put("ZZ", "俗に～の字に用ひる");
        tag2txtMap.put("Z3", "俗に～の略字として用ひる");
        tag2txtMap.put("Z4", "俗に～に通用する");
        tag2txtMap.put("Z5", "俗に～の字とす");
        tag2txtMap.put("Z6", "俗に～に作る");
        tag2txtMap.put("Z7", "俗に～に通ずとする");
        tag2txtMap.put("Z8", "俗、～に作る");
        tag2txtMap.put("Z9", "俗に～に用ひるは誤");
        tag2txtMap.put("Z10", "俗に～と混用するは誤");
        tag2txtMap.put("Z11", "俗に～に誤用す");
        tag2txtMap.put("Z12", "俗に～に通ず");

        tag2txtMap.put("C", "に作るのが正しい");
        tag2txtMap.put("C2", "の壊形であらう");
        tag2txtMap.put("C3", "と字形一致するが、其の意味は異なる");
        tag2txtMap.put("C4", "誤って～の意に用ひられる");
        tag2txtMap.put("C5", "と字形酷似し");
        tag2txtMap.put("C6", "等と略々同じに用ひる");
        tag2txtMap.put("C7", "に仮り用ひる");
        tag2txtMap.put("C8", "正しくは～に書く");
        tag2txtMap.put("C9", "に改めてある");
        tag2txtMap.put("C10", "に近し");
        tag2txtMap.put("C11", "の異体であらう");
        tag2txtMap.put("C12", "正しくは～に作る");
        tag2txtMap.put("C13", "とも書く");
        tag2txtMap.put("C14", "通じて～を用ふ");
        tag2txtMap.put("C142", "通じて～を用ひる");
        tag2txtMap.put("C15", "と（に）書す");
        tag2txtMap.put("C16", "訛して～に作る");
        tag2txtMap.put("C162", "俗に訛して～に作る");
        tag2txtMap.put("C163", "字形訛して～に作る");
        tag2txtMap.put("C164", "訛って～に作る");
        tag2txtMap.put("C17", "誤って～に作る");
        tag2txtMap.put("C18", "もと別字、時に混同");
        tag2txtMap.put("C19", "と混用するは誤");
        tag2txtMap.put("C20", "俗に～に作るは誤");
        tag2txtMap.put("C21", "に通じ用ひる");
        tag2txtMap.put("C22", "と混ずるは誤ともいふ");
        tag2txtMap.put("C23", "誤として～に改める");
        tag2txtMap.put("C24", "とは同形であるが、その義は異なる");
        tag2txtMap.put("C25", "とは字形酷似するも本来別字");
        tag2txtMap.put("C26", "の別名");
        tag2txtMap.put("C27", "誤って～に合す。今、正す。");
        tag2txtMap.put("C28", "の一種");
        tag2txtMap.put("C29", "に改める");
        tag2txtMap.put("C30", "字形と解釈は～の誤り");
        tag2txtMap.put("C31", "と訳す");
        tag2txtMap.put("C32", "の旧訳");
        tag2txtMap.put("C33", "旧本～に作り十二画に列するは誤");
        tag2txtMap.put("C34", "康煕字典、～に作り十画に列するは誤");
        tag2txtMap.put("C35", "康煕字典、～に作り、九画に列するは誤");
        tag2txtMap.put("C36", "の別種");
        tag2txtMap.put("C37", "の省略形");
        tag2txtMap.put("C38", "に通用す");
        tag2txtMap.put("C39", "のくづし書きからできた文字");
        tag2txtMap.put("C40", "の俗字として用いられる");

        tag2txtMap.put("*", "国字");
        tag2txtMap.put("$", "その他");
    }

    /**
     * Loading happens in the constructor, so a missing file or an I/O error makes construction
     * throw.
     */
    KanjiRefs() throws Exception {
        load("ref.txt");
    }

    /**
     * Returns null for any tag not in the table, including the skipped markers "@" and "?".
     */
    public static String tag2txt(String tag) {
        return tag2txtMap.get(tag);
    }

    /**
     * Only lines that start with "D" and split into at least three space-separated fields count;
     * every other line is passed over silently.
     */
    private void load(String fn) throws Exception {
        FileInputStream fis = new FileInputStream(new File(fn));
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (!line.startsWith("D"))
                continue;
            // One or more spaces separate the fields; tabs are not separators.
            String[] cs = line.split(" +");
            if (cs.length <= 2)
                continue;

            MultiLinkedHashMap<String, String> refList = new MultiLinkedHashMap<>();
            String kssNo = cs[0];
            // The list is registered before it is filled, so a line whose tokens are all skipped
            // still leaves an entry with an empty list. A repeated first field replaces the
            // earlier list, while the inverse entries already added for it stay.
            refMap.put(kssNo, refList);

            // The loop starts at field index 2, so the second field is never read. Tokens are read
            // as tag/target pairs. A single-token case undoes one step with --i, so the next pass
            // moves on by only one. For example, "D1 x u = 7" gives u with no target, then "="
            // paired with 7.
            for (int i = 2; i < cs.length; i += 2) {
                switch (cs[i]) {
                    // Markers with no target: they are stepped over one token at a time and are
                    // not stored.
                    case "@":
                    case "?":
                        // 無視
                        --i;
                        break;
                    // These tags stand alone: they are stored with a null value, and the next
                    // token is read as a new tag.
                    case "u":
                    case "u2":
                    case "u3":
                    case "U":
                    case "*":
                        // 参照先を持たないタグ
                        refList.put(cs[i], null);
                        --i;
                        break;
                    default:
                        // A tag in the last field has no target. It is reported, and because break
                        // leaves only the switch, the loop then ends.
                        if (i + 1 < cs.length) {
                            // An unknown tag is still stored after the warning.
                            if (!tag2txtMap.containsKey(cs[i]))
                                System.err.println("参照タグ異状：" + kssNo + " " + cs[i]);
                            // The raw target token is turned into a key by MakeDKWHtml.no2dkwno
                            // before it is compared and stored, so the inverse map is keyed by
                            // converted numbers.
                            String refKssNo = MakeDKWHtml.no2dkwno(cs[i + 1]);
                            // A self-reference is only reported; it is still stored in both maps.
                            if (kssNo.equals(refKssNo))
                                System.err.println("自分参照：" + kssNo + " " + cs[i]);

                            refList.putUniq(cs[i], refKssNo);

                            // 被参照側にも登録する
                            MultiLinkedHashMap<String, String> beRefMap = beRefedMap.get(refKssNo);
                            // The inverse list for a target is created the first time any entry
                            // points to it.
                            if (beRefMap == null) {
                                beRefMap = new MultiLinkedHashMap<>();
                                beRefedMap.put(refKssNo, beRefMap);
                            }
                            beRefMap.putUniq(cs[i], kssNo);
                        } else {
                            System.err.println("参照異状：" + line);
                        }
                        break;
                }
            }
        }
        reader.close();

        // Prints the count of distinct entries that have a forward list, whether that list is
        // empty or not.
        System.err.println("load " + refMap.size() + " 漢字参照");
    }

    /**
     * Returns the live key view of the forward map, so removing from it would also remove entries.
     */
    Set<String> getDKWNos() {
        return refMap.keySet();
    }

    /**
     * Null for a number that was not loaded.
     */
    MultiLinkedHashMap<String, String> getRefMap(String dkwNo) {
        return refMap.get(dkwNo);
    }

    /**
     * Null for a number that no loaded line points to.
     */
    MultiLinkedHashMap<String, String> getBeRefedMap(String dkwNo) {
        return beRefedMap.get(dkwNo);
    }

    /**
     * Only builds the index, which prints the tag and reference warnings and the loaded count.
     */
    public static void main(String[] argv) throws Exception {
        new KanjiRefs();
    }
}
