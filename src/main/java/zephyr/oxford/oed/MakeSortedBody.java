/*
 * Builds one HTML definition list of all entries in oed-*.txt files, ordered by
 * MakeLemmaList.LemmaComp instead of file order. loadFile splits each file on
 * MakeBodyHtml.ENTRY_DELIM and picks the headword the same way MakeLemmaList does. addEntry turns
 * the entry's other lines into paragraph HTML, and output prints the finished map. For headwords
 * that the comparator treats as equal, only the first entry is kept.
 */
package zephyr.oxford.oed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MakeSortedBody {

	private final TreeMap<String, String> entryMap = new TreeMap<>(new MakeLemmaList.LemmaComp());
	/**
	 * Group 1 is an optional dagger. Groups 4 and 5 capture a label "X. Y." whose repeated "X.Y"
	 * ends group 6. Group 7 is any other leading run of letters, digits and dots.
	 */
	private static final Pattern SECTION = Pattern.compile("^(\u2020?)((([a-zA-Z0-9]+)\\. ([a-zA-Z0-9]+)\\.([a-zA-Z0-9\\.]*?\\4\\.\\5))|([a-zA-Z0-9\\.]+))");

	/**
	 * "I. 1.I.1 rest" becomes "<b>I.1</b> rest", and "2.a2 rest" becomes "<b>a2</b> rest". A
	 * leading run with no dot, or a line with no match, is returned unchanged.
	 */
	private String fixSection(String line) {
		Matcher m=SECTION.matcher(line);
		if(m.find()) {
			String s1 = m.group(7);
			if(s1!=null) {
				if(!s1.contains(".")) return line;
				String s2=s1.replaceFirst("([a-zA-Z0-9]+)\\.([a-zA-Z0-9\\.]*?\\1)", "<b>$2</b>");
				return m.group(1)+s2+line.substring(m.end());
			}else {
				return m.group(1)+"<b>"+m.group(6)+"</b>"+line.substring(m.end());
			}
		}
		return line;
	}
	
	private void addEntry(String lemma, LinkedList<String> lines) {
		StringBuilder text = new StringBuilder();
		boolean preBR = false;
		for (String raw : lines) {
			// Lines equal to the headword are skipped, which removes the title line from the body.
			if(raw.equals(lemma))
				continue;
			String trimmed = raw.trim();
			// Runs of blank lines collapse to a single "<br><br>", and blank lines before any
			// content add nothing.
			if (trimmed.isEmpty()) {
				if (text.length() > 0 && preBR == false) {
					text.append("<br><br>\n");
					preBR = true;
				}
			} else {
				// Applies the same number bolding as MakeBodyHtml, but the pattern here does not
				// accept '?' or an en dash.
				String line = fixSection(trimmed).replaceAll("(\\xa0+)([ac \\xa0\\u2006]*[0-9\\-]+)", "$1<b>$2</b>");
				text.append("<p>" + line + "</p>\n");				
				preBR = false;
			}
		}
		entryMap.put(lemma, text.toString());
	}
	
	private void loadFile(File txt) throws Exception {
		FileInputStream fis = new FileInputStream(txt);
		BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
		String line;
		boolean firstInEntry = false;
		String headword = null;
		LinkedList<String> lines = new LinkedList<>();
		while ((line = r.readLine()) != null) {
			if (line.equals(MakeBodyHtml.ENTRY_DELIM)) {
				firstInEntry = false;
				// The buffered lines are cleared even when a duplicate entry is dropped.
				if(!entryMap.containsKey(headword)) {
					addEntry(headword, lines);					
				}
				lines.clear();
				continue;
			}
			// Every line goes into the body, including notes that appear before the headword.
			lines.add(line);
			if (firstInEntry)
				continue;
			if (line.startsWith("Draft entry ") || line.startsWith("Additions ") || line.isEmpty()) {
				continue;
			}			
			firstInEntry = true;
			headword = line;
		}
		if (firstInEntry && !entryMap.containsKey(headword))
			addEntry(headword, lines);
		r.close();
	}

	

	private void loadDir(String DIR) throws Exception {
		System.err.println("check " + DIR);
		for (int i = 0; i < 50; ++i) {
			final File txt = new File(DIR, "oed-" + i + ".txt");
			if (!txt.exists())
				continue;
			loadFile(txt);
		}
	}

	private void output() {
		System.err.println(entryMap.size()+" entries");
		System.out.println("<html><body>");
		for(Map.Entry<String, String> en : entryMap.entrySet()) {
			System.out.print("<dt>");
			System.out.print(en.getKey());
			System.out.println("</dt><dd>");
			System.out.print(en.getValue());
			System.out.println("</dd>");
		}
		System.out.println("</body></html>");
	}

	

	public static void main(String[] args) throws Exception {
		MakeSortedBody tgt = new MakeSortedBody();
		if (args.length == 0) {
			for (String d : new File("data").list()) {
				tgt.loadDir("data/" + d);
			}
		} else {
			tgt.loadDir(args[0]);
		}
		tgt.output();
	}
}
