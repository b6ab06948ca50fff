/*
 * Loads entries from dkw2ucs.txt, then for every number supplied by KanjiRefs counts how many
 * distinct numbers it refers to and is referred to by, and how many of each are one-sided. Each
 * count files the number into one of four maps keyed by that count. output prints each map as a
 * section whose entries are rendered as characters looked up in dkwMap.
 */
package zephyr.taishukan.daikanwa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.TreeSet;

import zephyr.util.MultiLinkedHashMap;
import zephyr.util.MultiTreeMap;

public class KanjiRefCheck {
	protected final HashMap<String, DKWEntry> dkwMap = new LinkedHashMap<String, DKWEntry>();
	private final MultiTreeMap<Integer, String> refCountMap = new MultiTreeMap<Integer, String>();
	private final MultiTreeMap<Integer, String> refPointMap = new MultiTreeMap<Integer, String>();
	private final MultiTreeMap<Integer, String> beRefCountMap = new MultiTreeMap<Integer, String>();
	private final MultiTreeMap<Integer, String> beRefPointMap = new MultiTreeMap<Integer, String>();
	/**
	 * 親字番号 -> DKWEntryのマップを作成する
	 *
	 * @param file
	 * @throws Exception
	 */
	private void loadDkw2Ucs(String file) throws Exception {
		FileInputStream fis = new FileInputStream(new File(file));
		BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
		String line;
		while ((line = r.readLine()) != null) {
			DKWEntry o = new DKWEntry(line);
			// A repeated number is reported on stderr and the later line replaces the earlier
			// entry, while the map keeps first-insertion order.
			if (dkwMap.containsKey(o.no)) {
				System.err.println("親字番号重複\t" + line);
			}
			dkwMap.put(o.no, o);
		}
		r.close();
	}

	/**
	 * 重複のない id一覧を得る
	 *
	 * @param idlines
	 * @return
	 */
	private TreeSet<String> getUniqIds(KanjiRefs kr, MultiLinkedHashMap<String, String> idlines) {
		// Merges all positions' lists into one sorted set, so a number referred to at several
		// places counts once; a null map gives an empty set and null elements are skipped.
		TreeSet<String> result = new TreeSet<String>();
		if (idlines == null) {
			return result;
		}
		for (String pos : idlines.keySet()) {
			for (String dwno : idlines.getList(pos)) {
				if (dwno != null) {
					result.add(dwno);
				}
			}
		}
		return result;
	}

	/**
	 * 指定した親字の参照関係をチェックする
	 *
	 * @param kr
	 * @param no
	 * @throws Exception
	 */
	private void check(KanjiRefs kr, String no) throws Exception {
		TreeSet<String> refSet = getUniqIds(kr, kr.getRefMap(no));
		TreeSet<String> beRefSet = getUniqIds(kr, kr.getBeRefedMap(no));
		{
			// alone counts numbers referred to that do not refer back, e.g. refSet {A, B, C} with
			// beRefSet {B} gives a count of 3 and a point of 2; the second block mirrors this,
			// giving 1 and 0.
			int alone = 0;
			for (String dkw : refSet) {
				if (!beRefSet.contains(dkw)) {
					alone ++;
				}
			}
			refCountMap.put(refSet.size(), no);
			refPointMap.put(alone, no);
		}
		{
			int alone = 0;
			for (String dkw : beRefSet) {
				if (!refSet.contains(dkw)) {
					alone ++;
				}
			}
			beRefCountMap.put(beRefSet.size(), no);
			beRefPointMap.put(alone, no);
		}
	}

	private void check() throws Exception {
		KanjiRefs kr = new KanjiRefs();
		for (String no : kr.getDKWNos()) {
			check(kr, no);
		}
	}

	private void output(MultiTreeMap<Integer, String> m) {
		for (Integer key : m.keySet()) {
			StringBuilder sb = new StringBuilder();
			sb.append(key);
			sb.append("\t");
			LinkedList<String> list = m.getList(key);
			int size = list.size();
			sb.append(size);
			sb.append("\t");
			int count = 0;
			// Each number appears as the characters of its code points, or ■ when it has no entry
			// or no code points; groups of at most 50 also show the number with D, leading zeros
			// and .0 removed, e.g. "D01234.0" becomes "1234".
			for (String no : list) {
				DKWEntry o = dkwMap.get(no);
				if (o != null && o.ucsList.size() > 0) {
					for (String ucs : o.ucsList) {
						int cp = Integer.parseInt(ucs,  16);
						sb.append(new String(Character.toChars(cp)));
					}
				} else {
					sb.append("■");
				}
				if (size <= 50) {
					sb.append("(");
					sb.append(no.replaceFirst("D0*",  "").replaceFirst("\\.0", ""));
					sb.append(")");
					sb.append("   ");
				} else {
					sb.append(" ");
				}
				// At most 100 numbers are printed per key, while the size column still reports the
				// full group.
				if (++ count >= 100) {
					break;
				}
			}
			// trim removes the separator spaces after the last item.
			System.out.println(sb.toString().trim());
		}
	}

	private void output() {
		System.out.println("参照数");
		output(refCountMap);
		System.out.println();
		System.out.println("被参照数");
		output(beRefCountMap);
		System.out.println();
		System.out.println("参照なしポイント");
		output(refPointMap);
		System.out.println();
		System.out.println("被参照なしポイント");
		output(beRefPointMap);
	}

	public static void main(String[] args) throws Exception {
		KanjiRefCheck e = new KanjiRefCheck();
		e.loadDkw2Ucs("dkw2ucs.txt");
		e.check();
		e.output();
	}
}
