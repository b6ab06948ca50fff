/*
 * Reduces an English word form to its base forms. It first looks the word up in an exception map
 * of irregular forms, then tries suffix-stripping rules and checks each candidate against that map
 * and a set of known base forms. Static initializers fill both collections from two files in the
 * working directory and from IrregularVerbs.TABLE. When nothing matches, the lowercased word
 * itself is returned.
 */
package zephyr.kenkyusha.readers3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.LinkedList;

import zephyr.util.MultiHashMap;
import zephyr.util.MultiLinkedHashMap;

public class Lemmatizer {

	/* 複数形や過去分詞などの文字列処理による原型化。
	 * 変換後の語が例外一覧に登録されていればその原型を返す。
	 */
	private static final MultiLinkedHashMap<String, String> postsMap = new MultiLinkedHashMap<String, String>();
	static {
		// Each key is a suffix to strip and each value the text put in its place; a suffix may
		// carry several replacements, as "ed" does with "e" and "", so both "used" to "use" and
		// "walked" to "walk" can be tried.
		postsMap.put("s", "");
		postsMap.put("ses", "s");
		postsMap.put("ves", "f");
		postsMap.put("xes", "x");
		postsMap.put("zes", "z");
		postsMap.put("ches", "ch");
		postsMap.put("shes", "sh");
		postsMap.put("men", "man");
		postsMap.put("ies", "y");
		postsMap.put("s", "");
		postsMap.put("ies", "y");

		postsMap.put("es", "e");
		postsMap.put("es", "");
		postsMap.put("ed", "e");
		postsMap.put("ed", "");
		postsMap.put("ing", "e");
		postsMap.put("ing", "");

		postsMap.put("er", "");
		postsMap.put("est", "");
		postsMap.put("er", "e");
		postsMap.put("est", "e");
	}

	private static final HashSet<String> lemmaSet = new HashSet<String>();

	// WordNet から取り出した原型一覧
	private static final String WORDNET_LEMMA_FILENAME = "wordnet-lemma.txt";

	private static void loadLemma(String filename) throws Exception {
		FileInputStream fis = new FileInputStream(new File(filename));
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
		String line;
		while((line = reader.readLine()) != null) {
			// Multiword entries use underscores in the file, so they are stored with spaces
			// instead.
			line = line.replace('_', ' ');
			lemmaSet.add(line);
		}
		reader.close();
		System.err.println("load " + lemmaSet.size() + " entries from " + filename);
	}

	/* WORDNET_LEMMA_FILENAME 中に存在しない
	 * 複数形や不規則過去分詞とその原型 (WORDNET_EXC_FILENAME)
	 */
	private static final MultiHashMap<String, String> excMap = new MultiHashMap<String, String>();

	// WordNet から取り出した例外一覧 (1 行に「変化形 原型」)
	private static final String WORDNET_EXC_FILENAME = "wordnet-exc.txt";

	private static void loadExc(String filename) throws Exception {
		FileInputStream fis = new FileInputStream(new File(filename));
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
		String line;
		while((line = reader.readLine()) != null) {
			String[] strs = line.split(" ");
			// Lines that do not split into exactly two space-separated fields are skipped.
			if(strs.length != 2) continue;
			excMap.putUniq(strs[0], strs[1]);
		}
		reader.close();
		System.err.println("load " + excMap.size() + " entries from " + filename);
	}

	private static LinkedList<String> makeWordList(String word) {
		LinkedList<String> ll = new LinkedList<String>();
		ll.add(word);
		return ll;
	}

	static {
		// These loads must come after the declarations of lemmaSet and excMap, because static
		// initializers run in textual order; a missing file only prints a message and leaves that
		// collection empty.
		try {
			loadLemma(WORDNET_LEMMA_FILENAME);
		} catch(Exception ex) {
			System.err.println("cannot load " + WORDNET_LEMMA_FILENAME);
		}
		try {
			loadExc(WORDNET_EXC_FILENAME);
		} catch(Exception ex) {
			System.err.println("cannot load " + WORDNET_EXC_FILENAME);
		}

		// IrregularVerbs.TABLE [0](原型)に不規則な過去・過去分詞をもつ動詞リストを加える
		int before = excMap.size();
		for(String[] strs : IrregularVerbs.TABLE)  { // strs[] : V V3 V4
			String v = strs[0].split(" ")[0]; // "be (am／is／are)" -> be
			// Only columns 1 and 2 are read, and every form listed there is mapped back to the
			// base v.
			for(int i = 1; i <= 2; i++) {
				// タグと (米) などの注記を除き、ple(a)d は pled と plead に
				String[] ss = strs[i].replaceAll("<[^>]*>", "").replaceAll("\\([^a-z]*\\)", "").split("[／ ]+");
				for(String s : ss) {
					if(s.isEmpty()) continue;
					excMap.putUniq(s.replaceAll("\\(.*?\\)", ""), v);
					excMap.putUniq(s.replaceAll("[()]", ""), v);
				}
			}
		}
		System.err.println(before + " -> " + excMap.size());
	}

	public static LinkedList<String> lemma(String word) {
		word = word.toLowerCase();
		LinkedList<String> ls;

		ls = excMap.getList(word);
		// An exception hit returns at once, so an irregular form listed there never reaches the
		// suffix rules.
		if(ls != null) return ls;

		for(String k : postsMap.keySet()) {
			for(String v : postsMap.getList(k)) {
				if(word.endsWith(k)) {
					// For "walking", the "ing" rule yields "walke" with "e" and "walk" with "";
					// the first candidate found in the exception map or lemmaSet is returned.
					String lem = word.substring(0, word.length() - k.length()) + v;

					// A stripped candidate can itself be an irregular form, in which case its
					// bases from the exception map are returned.
					ls = excMap.getList(lem);
					if(ls != null) return ls;

					if(lemmaSet.contains(lem)) return makeWordList(lem);
				}
			}
		}

		// No rule produced a known form, so the lowercased input comes back as a one-element list.
		return makeWordList(word);
	}

	private static void test(String wd) {
		LinkedList<String> ll = lemma(wd);
		System.out.println(wd + "\t" + ll);
	}
	public static void main(String[] args) throws Exception {
		test("drunken");
		test("walking");
		test("walk");
		test("cat");
		test("cats");
		test("Cats");
		test("best");
		test("gone");
		test("fast");
		test("faster");
		test("mentioned");
		test("mention");
		test("drink");
		test("drinks");
		test("drunk");
		test("drinking");
		test("good");
		test("better");
		test("best");
	}
}
