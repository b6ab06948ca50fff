/*
 * Finds appendix PDF links in a line of text and adds a page-image reference after each one. The
 * images come from a page-to-image-id map that PDFIndex's loader fills through handleLine, once
 * for each parsed entry. So init must run before makeRef.
 */
package zephyr.obunsha.royalfrjp;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.obunsha.util.PDFIndex;
import zephyr.obunsha.util.RefEntry;

public class RoyalPDFRef extends PDFIndex {
	private final HashMap<Integer, String> page2entMap = new HashMap<>();

	@Override
	public void handleLine(String section, RefEntry ent) {
		int n = 0;
		// Page start maps to jpgs[0], start+1 to jpgs[1], and so on; a later entry that covers the
		// same page overwrites the earlier id.
		for (int page = ent.start; page <= ent.end; page++, n++) {
			page2entMap.put(page, ent.jpgs[n]);
		}
	}

	private static final Pattern APPENDIX = Pattern.compile("\\.pdf','APPENDIX'\\)\">p.([0-9]+)[^<>]+");

	private void appendRef(StringBuilder sb, int page) {
		String jpgid = page2entMap.get(page);
		if (jpgid != null) {
			sb.append(" <jpgref id=\"").append(jpgid).append("\"/>");
		} else {
			System.err.println("ページ番号不正：" + page);
		}
	}

	private String handleRef(String line) {
		Matcher m = APPENDIX.matcher(line);
		StringBuilder sb = null;
		int idx = 0;
		while (m.find()) {
			if (sb == null) {
				sb = new StringBuilder();
			}
			// Copies the text from the previous link up to the end of this one, so the jpgref
			// element lands right after the link.
			sb.append(line.substring(idx, m.end()));
			int page = Integer.parseInt(m.group(1));
			if (page == 732 || page == 733) {
				// pages 732 and 733 are always referenced together
				appendRef(sb, 732);
				appendRef(sb, 733);
			} else {
				appendRef(sb, page);
			}
			idx = m.end();
		}
		if (sb == null) {
			return line;
		}
		if (idx < line.length()) {
			sb.append(line.substring(idx));
		}
		return sb.toString();
	}

	String makeRef(String line) {
		return handleRef(line);
	}
}
