/*
 * Extends PDFIndex to add page-image references to entry HTML. handleLine is fed index lines and,
 * for the "appendice-" section, keeps each entry whose title starts with a digit in vbnMap under
 * the digits of its title. makeRef runs three passes, each on the previous one's output: sny spans
 * get jpgref tags for each inherited entryMap entry whose title or key occurs in them, vbn spans
 * are rewritten through zen2num and linked via vbnMap, and searchItem links become in-page
 * anchors. vbn lookups find only what handleLine stored before makeRef runs.
 */
package zephyr.obunsha.petitroyal;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.obunsha.util.PDFIndex;
import zephyr.obunsha.util.RefEntry;
import zephyr.util.ZephyrUtil;

public class PetitPDFRef extends PDFIndex{
	private final HashMap<String,RefEntry> vbnMap;
	private static final Pattern SNY,VBN;
	static{
		SNY=Pattern.compile("<span class=['\"]sny['\"]>(.+?)</span>");
		VBN=Pattern.compile("<span class=['\"]vbn['\"]>(.+?)</span>");
		}

	public PetitPDFRef(){
		vbnMap=new HashMap<String,RefEntry>();
		}

	@Override public void handleLine(String section,RefEntry ref){
		if(section.equals("appendice-")&&ref.title.matches("[0-9]+.+")){
			// All non-digits are removed, so a title "12 verbes" gives key "12"; a later title
			// with the same digits replaces the earlier entry.
			String key=ref.title.replaceAll("[^0-9]+","");
			vbnMap.put(key,ref);
			}
		}

	private String handleSny(String key,String orig){
		Matcher m=SNY.matcher(orig);
		// sb stays null until the first match, so text with no sny span comes back as the same
		// string.
		StringBuilder sb=null;
		int previ=0;
		while(m.find()){
			if(sb==null) sb=new StringBuilder();
			sb.append(orig.substring(previ,m.start()));
			sb.append(m.group());
			String sny=m.group(1);
			for(RefEntry ref:entryMap.values()){
				// Entries whose title has fewer than two characters are skipped entirely, even
				// when their key would match.
				if(ref.title.length()<2) continue;
				if(sny.contains(ref.title)||sny.contains(ref.key)){
					for(String img:ref.jpgs){
						sb.append("\u3000<jpgref id=\"");
						sb.append(img);
						sb.append("\"/>");
						}
					}
				}
			previ=m.end();
			}

		if(sb==null) return orig;

		if(previ<orig.length()) sb.append(orig.substring(previ));
		return sb.toString();
		}

	private String handleVbn(String key,String orig){
		Matcher m=VBN.matcher(orig);
		StringBuilder sb=null;
		int previ=0;
		while(m.find()){
			if(sb==null) sb=new StringBuilder();
			sb.append(orig.substring(previ,m.start()));
			sb.append("<span class='vbn'>");
			// The value zen2num returns both replaces the span text and is the vbnMap key, so it
			// has to match the digit-only keys built in handleLine.
			String n=ZephyrUtil.zen2num(m.group(1));
			sb.append(n);
			RefEntry ref=vbnMap.get(n);
			if(ref!=null){
				for(String img:ref.jpgs){
					sb.append(" <jpgref id=\"");
					sb.append(img);
					sb.append("\"/>");
					}
				}
			else	System.err.println(m.group());
			sb.append("</span>");
			previ=m.end();
			}

		if(sb==null) return orig;

		if(previ<orig.length()) sb.append(orig.substring(previ));
		return sb.toString();
		}

	private String handleWordRef(String key,String orig){
		// For example <a class="x" onClick="searchItem('123')">avoir</a> becomes <a
		// href="#123">avoir</a>.
		return orig.replaceAll("<a [^<>]*onClick=\"searchItem\\('([0-9]+)'[^\"]*\">(.+?)</a>",
			"<a href=\"#$1\">$2</a>");
		}

	String makeRef(String key,String orig){
		String term=handleSny(key,orig);
		term=handleVbn(key,term);
		term=handleWordRef(key,term);
		return term;
		}

	}
