/*
 * Turns the text files oed-0.txt, oed-1.txt and so on into one HTML definition list printed to
 * standard output. Entries are separated by ENTRY_DELIM lines. loadTxt buffers each entry's lines
 * and bolds number runs and leading section labels. outLines then prints the headword as a dt and
 * the remaining lines as a dd. A headword may be split into a name and an italic suffix, using the
 * suffixes read from postfix.txt, so loadPostfixTxt must run before loadDir.
 */
package zephyr.oxford.oed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.LinkedList;

import zephyr.util.ZephyrUtil;

public class MakeBodyHtml {
	/**
	 * The line that ends an entry; MakeSortedBody splits on it too.
	 */
	static final String ENTRY_DELIM = "======";
	private final HashSet<String> ignorePosts = new HashSet<>();
	private int nEntry = 0;
	

	private void fixLines(LinkedList<String> lines) {
		final String line0 = lines.get(0);
		// Swaps the first and third lines; outLines has already checked that there are at least
		// three.
		if (line0.startsWith("Draft entry ") || line0.startsWith("Additions ")) {
			lines.set(0, lines.get(2));
			lines.set(2, line0);
		}
	}

	private void loadPostfixTxt() throws Exception{
		FileInputStream fis = new FileInputStream(new File("postfix.txt"));
		BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
		String line;
		while((line=r.readLine())!=null) {
			// Lines starting with a tab or "#" are skipped, and every other line is added whole. A
			// blank line adds "", which makes any title ending in a space split at that space.
			if(!line.startsWith("\t") && !line.startsWith("#")) {
				ignorePosts.add(line);
			}
		}
		r.close();
	}
	
	/**
	 * Splits before the first ", " found past index 0, so "run, v." gives "run" and ", v.".
	 * Otherwise it splits before the last space, but only if the word after that space is a listed
	 * suffix. out[1] keeps the leading separator and is null when no split is made.
	 */
	private void divideTitleLine(final String line, String[] out) {
		int comma = line.indexOf(", ");
		if(comma>0) {
			out[0] = line.substring(0, comma);
			out[1] = line.substring(comma);
		} else {
			final int sp = line.lastIndexOf(' ');
			if(sp<0) {
				out[0] = line;
				out[1] = null;
			} else {
				final String post = line.substring(sp + 1);
				if(ignorePosts.contains(post)) {
					out[0] = line.substring(0, sp);
					out[1] = line.substring(sp);
				}else {
					out[0] = line;
					out[1] = null;
				}
			}
		}		
	}
	
	private void outLines(LinkedList<String> lines) {
		// Entries with fewer than three lines are reported and not counted.
		if (lines.size() < 3) {
			System.err.println("lines.size()=" + lines.size());
			return;
		}
		fixLines(lines);
		final String[] col = new String[2];
		final String line0 = lines.get(0);
		divideTitleLine(line0, col);
		if(col[1]!=null) {
			System.out.print("<dt title=\""+line0+"\">"+col[0]+"</dt><dd><i>");
			System.out.print(col[1]);
			System.out.println("</i>");
		} else {
			System.out.print("<dt>"+line0+"</dt><dd>");
			System.out.println("<br>");
		}
		for (int i = 1; i < lines.size(); ++i) {
			String line = lines.get(i).trim();
			if (line.isEmpty()) {
				// A blank line at index 1 is dropped; later blank lines become "<br><br>".
				if (i > 1)
					System.out.println("<br><br>");
			} else {
				System.out.println("<p>"+line+"</p>");
			}
		}
		System.out.println("</dd>");
		++nEntry;
	}

	private void loadTxt(File txt) throws Exception {
		System.err.println(txt.getName());
		FileInputStream fis = new FileInputStream(txt);
		BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
		String line;
		LinkedList<String> lines = new LinkedList<>();
		while ((line = r.readLine()) != null) {
			line=line.replace("\uFEFF", "");
			if (line.equals(ENTRY_DELIM)) {
				outLines(lines);
				lines.clear();
			} else {
				final String[] paras = line.split("\r\r");
				for (String para : paras) {
					// A no-break-space run followed by text such as "c 1390" gets that text
					// wrapped in <b>. The next line bolds leading labels, so "1. a. text" becomes
					// "<b>1. a. </b>text".
					String pr = para.replaceAll("(\\xa0+)([ac\\? ]*[\\xa0\\u2006]*[0-9\\-\u2013]+)", "$1<b>$2</b>");
					pr = pr.replaceFirst("^([\u2020\u00B6]?(([A-Za-z]|[IVX]+|[0-9]{1,3})\\. )+)", "<b>$1</b>");
					lines.add(pr);
				}
			}
		}
		r.close();
		// Emits the last entry when the file does not end with a delimiter.
		if (!lines.isEmpty())
			outLines(lines);
	}

	private void loadDir(String[] args) throws Exception {
		final String DIR = args.length > 0 ? args[0] : "data";
		File dir = new File(DIR);
		System.out.println("<html><body>");
		// Stops at the first missing index, so a gap in the numbering hides every later file.
		for (int i = 0; i < 100; ++i) {
			final File txt = new File(dir, "oed-" + i + ".txt");
			if (!txt.exists())
				break;
			loadTxt(txt);
		}
		System.out.println("</body></html>");
		System.err.println(this.nEntry + " entries");
	}

	public static void main(String[] args) {
		ZephyrUtil.setUTF8Output();
		MakeBodyHtml body = new MakeBodyHtml();
		try {
			body.loadPostfixTxt();
			body.loadDir(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
