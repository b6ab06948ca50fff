/*
 * Reads a UTF-8 index file of entries separated by blank lines and prints them as HTML definition
 * entries. load builds the entries in file order with ids from 0, and each id becomes the "<dt>"
 * anchor. output indexes the entries by title and upper-cased title, then prints them. addref
 * turns a "⇒ TITLE (p." cross-reference into a link to the target id. When plates are enabled,
 * addPageref then turns each "p.N" into a link to an appended page-image entry.
 */
package zephyr.kenkyusha.miyawaki;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.ZephyrUtil;

public class MakeBodyHtml {
	/**
	 * Maps reference text to the exact title when upper-casing the title does not reproduce it,
	 * e.g. "TEA SHOP" resolves to the entry titled "tea shop, a".
	 */
	private static final HashMap<String,String> REF_TITLES=new HashMap<String,String>();
	static{
		REF_TITLES.put("1) AS MANY", "as many");
		REF_TITLES.put("1) BAD", "bad");
		REF_TITLES.put("1) GO TO HELL!", "Go to hell!");
		REF_TITLES.put("ABSOLUTE ROSE", "absolute rose, an");
		REF_TITLES.put("BEST BEFORE DATE", "best before date, a");
		REF_TITLES.put("ELECTRIC CAR", "electric car, an");
		REF_TITLES.put("GAP IN REALITY", "gap in reality, a");
		REF_TITLES.put("LEAP OF FAITH", "leap of faith, a");
		REF_TITLES.put("MOP UP THE FLOOR WITH", "mop up the floor with ～");
		REF_TITLES.put("NOT GIVE A FROG JUMP ABOUT", "not give a frog jump about ～");
		REF_TITLES.put("ONE WHO GOT AWAY", "one who got away, the");
		REF_TITLES.put("PUT A BRAVE FACE ON", "put a brave face on ～");
		REF_TITLES.put("SPACE CADET", "space cadet, a");
		REF_TITLES.put("STIFF UPPER LIP", "stiff upper lip, a");
		REF_TITLES.put("TEA SHOP", "tea shop, a");
		REF_TITLES.put("UNMARRIED MOTHER", "unmarried mother, an");
		REF_TITLES.put("WHOLE NINE YARDS", "whole nine yards, the");
		REF_TITLES.put("WHOLE TRUTH AND NOTHING BUT THE TRUTH", "whole truth and nothing but the truth, the");
		REF_TITLES.put("Y0U CAN'T EAT YOUR CAKE AND HAVE IT, TOO.", "You can't eat your cake and have it, too.");
	}
	private static class Entry {
		int id;
		String title=null, page=null;
		LinkedList<String> list=new LinkedList<String>();
		/**
		 * With lines "bad", "p.12", "text", title is "bad", page is "p.12" and list holds "text".
		 * The first line that is exactly "p.N" while page is still null becomes the page, even
		 * after body lines; later ones go to list.
		 */
		void addLine(String ln){
			if(title==null){
				title=ln;
			}else if(page==null && ln.matches("p\\.[0-9]+")){
				page=ln;
			}else{
				list.add(ln);
			}
		}
	}
	private LinkedList<Entry> load(String fn) throws Exception{
		FileInputStream is=new FileInputStream(new File(fn));
		BufferedReader br=new BufferedReader(new InputStreamReader(is,"UTF-8"));
		// A blank line resets e, so the next non-blank line starts a new entry; runs of blank
		// lines create no empty entries.
		String ln; Entry e=null; LinkedList<Entry> list=new LinkedList<Entry>();
		int id=0;
		while((ln=br.readLine())!=null){
			ln=ln.trim();
			if(ln.isEmpty()){
				e=null; continue;
			}
			if(e==null){
				e=new Entry();
				e.id=id++;
				list.add(e);
			}
			e.addLine(ln); continue;
		}
		br.close();
		return list;
	}

	/**
	 * For "⇒ TEA SHOP (p.12)" the group captures "TEA SHOP".
	 */
	private static final Pattern REF=Pattern.compile("⇒ +?(.+) +?\\(p\\.");
	private String addref(HashMap<String,Entry> map, String ln){
		Matcher m=REF.matcher(ln);
		// Only the first reference in a line is linked.
		if(m.find()){
			String k=m.group(1);
			Entry e;
			// An unlisted key is looked up as is, which finds either an exact title or an
			// upper-cased title key made in output.
			String k2=REF_TITLES.get(k);
			if(k2!=null){
				e=map.get(k2);
			}else{
				e=map.get(k);
			}
			if(e!=null){
				return String.format("%s<a href=\"#%d\">%s</a>%s",ln.substring(0, m.start(1)),e.id,k,ln.substring(m.end(1)));
			}else{
				// An unresolved reference is printed as a ready-made REF_TITLES line with an empty
				// target, and the line is returned unchanged.
				System.err.println("REF_TITLES.put(\""+k+"\", \"\");");
			}
		}
		return ln;
	}

	private static final Pattern PAGE_REF=Pattern.compile("p\\.([0-9]+)");
	/**
	 * For "see p.12" this returns "see <a href=\"#p12\">p.12</a>". Without plates, or when nothing
	 * matches (end stays 0), the input string is returned.
	 */
	private String addPageref(String ln, boolean insertPlates){
		if(!insertPlates) return ln;
		StringBuilder sb=null; int end=0;
		Matcher m=PAGE_REF.matcher(ln);
		while(m.find()){
			if(sb==null) sb=new StringBuilder();
			sb.append(ln.substring(end, m.start()));
			String k=m.group(1);
			sb.append(String.format("<a href=\"#p%s\">p.%s</a>", k, k));
			end=m.end();
		}
		if(end==0) return ln;
		sb.append(ln.substring(end));
		return sb.toString();
	}

	private void output(LinkedList<Entry> list, boolean insertPlates){
		HashMap<String,Entry> map=new HashMap<String,Entry>();
		for(Entry e:list){
			// A duplicate title is only reported; the later entry overwrites it, so references
			// resolve to the last one. Upper-case keys can also collide silently.
			if(map.containsKey(e.title)){
				System.err.println("*** DUPLICATED *** " + e.title);
			}
			map.put(e.title,e);
			map.put(e.title.toUpperCase(),e);
		}
		System.out.println("<html><body>");
		for(Entry e:list){
			System.out.print("<dt id=\""+e.id+"\">"+e.title+"</dt><dd>");
			if(e.page!=null)
				System.out.print("　"+addPageref(e.page, insertPlates));
			System.out.println();
			for(String ln:e.list)
				System.out.println("<p>"+addPageref(addref(map,ln), insertPlates)+"</p>");
			System.out.println("</dd>");
		}
		if(insertPlates){
			// Anchors "p3" through "p475" match the hrefs addPageref builds, each showing the
			// image p/N.bmp.
			for(int i=3; i<=475; i++)
				System.out.println("<dt id=\"p"+i+"\">"+i+"</dt><dd><p><img src=\"p/"+i+".bmp\"/></p></dd>");
		}
		System.out.println("</body></html>");
	}

	public static void main(String[] args) throws Exception {
		ZephyrUtil.setShiftJisOutput();
		String fn="EJBTD_index.txt";
		if(args.length>0) fn=args[0];
		boolean insertPlates=false;
		// The second argument enables plates only if it is "true", in any case.
		if(args.length>1) insertPlates=args[1].equalsIgnoreCase("true");
		MakeBodyHtml app=new MakeBodyHtml();
		LinkedList<Entry> list=app.load(fn);
		app.output(list, insertPlates);
	}
}
