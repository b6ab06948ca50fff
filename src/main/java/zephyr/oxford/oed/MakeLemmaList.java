/*
 * Reads oed-0.txt to oed-49.txt in one or more directories. For each entry it prints, in sorted
 * order, the headword line, a reduced headword and the entry's total character count. loadFile
 * takes as the headword the first non-blank line of each entry that does not start with "Draft
 * entry " or "Additions ". addLemma records statistics on the headword's normalized form. output
 * prints the list to standard output and the statistics to standard error. LemmaComp, which
 * MakeSortedBody also uses, orders headwords by normalized form and then by the text after the
 * comma.
 */
package zephyr.oxford.oed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import zephyr.util.ZephyrUtil;

public class MakeLemmaList {

	/**
	 * The key is the raw headword line. The value is the entry's length, which stays 0 until the
	 * closing delimiter is read.
	 */
	private final TreeMap<String, Integer> lemmas = new TreeMap<>(new LemmaComp());
	private static final HashSet<Character> ignoreChars = new HashSet<>();
	private final TreeSet<Character> irregChars = new TreeSet<>();
	/**
	 * Slots 0–25 count the first letters a–z; the last slot counts every other first character.
	 */
	private int[] count = new int[20 + 7];
	private final TreeSet<String> headSet = new TreeSet<>();

	static {
		String set = " !\"#$%&'()'-=^~\\|@`[{]};+:*<>,./?_\u2020\u02CC\u02C8\u2016\u2014\u00b6\u2006\u2013\u2018\u2032\u2019";
		for (int i = 0; i < set.length(); ++i) {
			ignoreChars.add(set.charAt(i));
		}
	}

	/**
	 * Headwords with equal normalized forms and equal tails compare as 0, so the TreeMap keeps a
	 * single key for both, as with "bank, n." and "bank , n.".
	 */
	static class LemmaComp implements Comparator<String> {

		private String tail(String str) {
			final int c = str.indexOf(',');
			if (c > 0)
				return str.substring(c + 1).trim();
			return null;
		}

		@Override
		public int compare(String s1, String s2) {
			// For "bank, n." and "bank, v.", both forms normalize to "bank", so the tails "n." and
			// "v." decide the order.
			final int c1 = normalize(s1).compareTo(normalize(s2));
			if (c1 == 0) {
				final String t1 = tail(s1);
				final String t2 = tail(s2);
				if (t1 == null || t2 == null)
					return s1.compareTo(s2);
				return t1.compareTo(t2);
			}
			return c1;
		}
	}

	/**
	 * Keeps the text before the first comma past index 0, drops ignoreChars, then applies
	 * dropMarks, lower case and trim. "Aaron's-beard, n." is reduced to "Aaronsbeard" before
	 * dropMarks.
	 */
	private static String normalize(final String head) {
		String head2;
		final int c = head.indexOf(',');
		if (c > 0) {
			head2 = head.substring(0, c);
		} else {
			head2 = head;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < head2.length(); ++i) {
			final char ch = head2.charAt(i);
			if (ignoreChars.contains(ch))
				continue;
			sb.append(ch);
		}
		return ZephyrUtil.dropMarks(sb.toString()).toLowerCase().trim();
	}

	/**
	 * Collects characters until a comma, space or '(' appears after at least one kept character.
	 * It then strips trailing digits unless the result is all digits, so "set2 v." keeps "set2"
	 * and loses the 2, while "1066" stays.
	 */
	private static String headword(final String head) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < head.length(); ++i) {
			final char ch = head.charAt(i);
			if (ch == ',' || ch == ' ' || ch=='(') {
				if (sb.length() > 0) {
					break;
				}
			} else {
				if (ignoreChars.contains(ch))
					continue;
				sb.append(ch);
			}
		}
		final String head2 = ZephyrUtil.dropMarks(sb.toString()).toLowerCase().trim();
		if(!head2.matches("^[0-9]+$"))
			return head2.replaceFirst("[0-9]+$", "");
		return head2;
	}

	private void addLemma(String lem0) {
		String lem = normalize(lem0);
		// Lines whose normalized form is empty are not recorded.
		if (lem.length() == 0)
			return;
		lemmas.put(lem0, 0);
		final char c0 = lem.charAt(0);
		if ('a' <= c0 && c0 <= 'z')
			++count[c0 - 'a'];
		else
			++count[count.length - 1];
		// headSet holds the first two characters, or the whole form if it has only one character.
		if (lem.length() >= 2) {
			String head = lem.substring(0, 2);
			headSet.add(head);
		}else {
			headSet.add(lem);
		}
		for (int i = 0; i < lem.length(); ++i) {
			final char ch = lem.charAt(i);
			if (('a' <= ch && ch <= 'z') || ('0' <= ch && ch <= '9'))
				continue;
			irregChars.add(ch);
		}
	}

	private void loadFile(File txt) throws Exception {
		FileInputStream fis = new FileInputStream(txt);
		BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
		String line;
		boolean firstInEntry = false;
		int nLine = 0;
		String headword = null;
		while ((line = r.readLine()) != null) {
			if (line.equals("======")) {
				firstInEntry = false;
				// Stores the total under the current headword, replacing the 0 that addLemma put.
				lemmas.put(headword, nLine);
				nLine = 0;
				continue;
			}
			// Every line adds its length without the line terminator, including notes, blank lines
			// and the headword line.
			nLine += line.length();
			if (firstInEntry)
				continue;
			if (line.startsWith("Draft entry ") || line.startsWith("Additions ") || line.isEmpty()) {
				continue;
			}
			addLemma(line);
			firstInEntry = true;
			headword = line;
		}
		if (firstInEntry)
			lemmas.put(headword, nLine);
		r.close();
	}

	private void loadDir(String DIR) throws Exception {
		System.err.println("check " + DIR);
		for (int i = 0; i < 50; ++i) {
			final File txt = new File(DIR, "oed-" + i + ".txt");
			// Missing files are skipped, so gaps in the numbering are allowed.
			if (!txt.exists())
				continue;
			loadFile(txt);
		}
	}

	private void output() {
		for (Map.Entry<String, Integer> en : lemmas.entrySet()) {
			String lem = en.getKey();
			int len = en.getValue();
			System.out.println(lem + "\t" + headword(lem) + "\t" + len);
			if (len > 100000)
				System.err.println(lem + "\t" + len);
		}
		for(int i='a';i<'a'+26;++i) {
			final char head = (char)i;
			System.err.println("count["+head+"]="+count[i-'a']);
			System.err.print("\t");
			// Lists, for each first letter, the second letters that occur after it.
			for(int j='a';j<='z';++j) {
				String hd = Character.toString(head)+(char)j;
				if(headSet.contains(hd))
					System.err.print((char)j+" ");
			}
			System.err.println();
		}
		System.err.println("count[0]="+count[count.length-1]);
		System.err.println("irregular chars : " + irregChars.toString());
		System.err.println(lemmas.size() + " lemmas");
	}

	public static void main(String[] args) throws Exception {
		MakeLemmaList tgt = new MakeLemmaList();
		if (args.length == 0) {
			// With no arguments, each entry under data is loaded as a directory.
			for (String d : new File("data").list()) {
				tgt.loadDir("data/" + d);
			}
		} else {
			tgt.loadDir(args[0]);
		}
		tgt.output();
	}
}
