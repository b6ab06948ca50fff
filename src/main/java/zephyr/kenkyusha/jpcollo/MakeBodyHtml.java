/*
 * Turns a Windows-31J dump of dictionary pages into a simpler HTML body written to standard
 * output. parse reads the lines, drops blank lines and the stretches that begin at an "<html>" or
 * "</body>" line, and sends the rest through normalize. normalize rewrites or strips the markup,
 * runs the text through UTF8toSJIS.hex2uni, then has gaijiFix replace hidden gaiji placeholders.
 * Lines that became "<dt>" headwords are printed as they are and all others are wrapped in "<p>".
 */
package zephyr.kenkyusha.jpcollo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.UTF8toSJIS;

public class MakeBodyHtml {
	private static final Pattern GAIJI=Pattern.compile("<span style=\"display:none;\">☆☆☆外字：(.+?)</span>");
	private String normalize(String ln){
		// Order matters here: the five numbered image rewrites must run before the catch-all "<img
		// .*?>" removal. The midashi and 2em-indent div rewrites must run before the catch-all
		// "<div.+?>" removal, or they would be erased first.
		ln=ln.replace("<p class=\"moji-down\">","").replace("</p>","").replace("<br>", "")
				.replaceAll("<a.+?>(.*?)</a>","$1")
				.replaceAll("<img src=\"1.png\".*?>", "【例文】") // ex
				.replaceAll("<img src=\"2.png\".*?>", "【合成語】")
				.replaceAll("<img src=\"3.png\".*?>", "【慣用句】") // id
				.replaceAll("<img src=\"4.png\".*?>", "【語義】")
				.replaceAll("<img src=\"5.png\".*?>", "【名詞】")
				.replaceAll("<img .*?>", "")
				.replaceAll("<div class=\"midashi\">(.+?)</div>", "<dt>$1</dt>")
				.replaceAll("<div.+?style=\"margin-left:2.000000em;\">", "　")
				.replaceAll("<div.+?>", "").replace("</div>","")
				.replaceAll("<span class=\"hankaku\">(.*?)</span>","$1")
				.replace("<ruby class=\"ruby7\">", "<ruby>").replace("<rb class=\"rb7\">", "<rb>")
				.replace("<rt class=\"rt7\">","<rt>").replaceAll("<rp .+?>.+?</rp>","");
		return gaijiFix(UTF8toSJIS.hex2uni(ln));
	}

	/**
	 * Copies the text between matches and substitutes each placeholder, so "a" + placeholder
	 * "b136" + "b" becomes "a<b>(22)</b>b". An unlisted code prints the whole match to stderr and
	 * exits with status 1.
	 */
	private String gaijiFix(String ln) {
		StringBuffer sb=new StringBuffer(ln.length());
		Matcher m=GAIJI.matcher(ln); int end=0;
		while(m.find()){
			if(end<m.start()) sb.append(ln.substring(end,m.start()));
			switch(m.group(1)){
			case "b135":
				sb.append("<b>(21)</b>");
				break;
			case "b136":
				sb.append("<b>(22)</b>");
				break;
			case "b137":
				sb.append("<b>(23)</b>");
				break;
			case "b138":
				sb.append("<b>(24)</b>");
				break;
			default:
				System.err.println(m.group());
				System.exit(1);
			}
			end=m.end();
		}
		// Appends any text after the last placeholder; a line with no placeholder is copied whole.
		if(end<ln.length()){
			sb.append(ln.substring(end));
		}
		return sb.toString();
	}

	private void parse(String fn) throws Exception{
		FileInputStream is=new FileInputStream(new File(fn));
		BufferedReader br=new BufferedReader(new InputStreamReader(is,"Windows-31J"));
		// skip starts false, so lines before the first "<html>" are kept. Once set, lines are
		// dropped until one starts with a midashi div, and that line is itself processed.
		String ln;boolean skip=false;
		System.out.println("<html><body>");
		while((ln=br.readLine())!=null){
			ln=ln.trim();
			if(ln.isEmpty() || ln.equals("<br>")){
				continue;
			}
			if(ln.startsWith("<html>") || ln.startsWith("</body>")){
				skip=true;
				continue;
			}
			if(skip){
				if(ln.startsWith("<div class=\"midashi\">"))
					skip=false;
				else
					continue;
			}
			ln=normalize(ln);
			// Normalizing can leave nothing, e.g. a line holding only a div tag or an unnumbered
			// image, so such lines print no empty paragraph.
			if(ln.isEmpty()) continue;
			if(ln.startsWith("<dt>")){
				System.out.println(ln);
			}else{
				System.out.println("<p>"+ln+"</p>");
			}
		}
		System.out.println("</body></html>");
		br.close();
	}

	public static void main(String[] args) throws Exception {
		String fn="body.txt";
		// The input defaults to body.txt in the working directory.
		if(args.length>0)fn=args[0];
		MakeBodyHtml app=new MakeBodyHtml();
		app.parse(fn);
	}
}
