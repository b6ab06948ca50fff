/*
 * Reads every row of the conju_items table from an SQLite file and prints one HTML definition
 * entry per row to standard output, wrapped in a single html and body pair. Each row's stored html
 * goes through conjuHtml, which finds each captioned table and passes its run of title-bar and
 * data rows to conjuBodies. conjuBodies pairs each column title with the data cell at the same
 * position and writes indented paragraphs. Progress dots and a final entry count go to standard
 * error.
 */
package zephyr.obunsha.petitroyal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.ZephyrUtil;

public class MakeConjuHtml {

	/**
	 * Collects group 1 of each match of pat in source, in order; with no match the result is an
	 * empty array.
	 */
	private String[] getTexts(String source,Pattern pat){
		LinkedList<String> list=new LinkedList<String>();
		Matcher m=pat.matcher(source);
		while(m.find()) list.add(m.group(1));
		return list.toArray(new String[0]);
		}

	/**
	 * Group 1 captures the run of title cells and group 3 the run of data cells, and conjuBodies
	 * reads exactly these group numbers; every cell must be followed by one space to match.
	 */
	private static final String CONJU_BODY_REGEXP="<tr class=\"title_bar\">((<td class=\"title\">[^<]+</td> )+)</tr><tr class=\"data\">((<td>.*?</td> )+?)</tr>";
	/**
	 * Group 1 is the caption and group 2 the whole run of body rows after it; conjuBodies
	 * re-matches group 2 with CONJU_BODY, since a repeated group here would keep only its last
	 * row.
	 */
	private static final String CONJU_TABLES_REGEXP="<table id='tbl?[1-5]'><caption>([^<]+)</caption>(("
		+CONJU_BODY_REGEXP+")+)";
	private static final String CONJU_TITLE_REGEXP="<td class=\"title\">([^<]+)</td>";
	private static final String CONJU_DATA_REGEXP="<td>(.*?)</td>";

	private static final Pattern CONJU_TABLES=Pattern.compile(CONJU_TABLES_REGEXP);
	private static final Pattern CONJU_BODY=Pattern.compile(CONJU_BODY_REGEXP);
	private static final Pattern CONJU_TITLE=Pattern.compile(CONJU_TITLE_REGEXP);
	private static final Pattern CONJU_DATA=Pattern.compile(CONJU_DATA_REGEXP);

	private void conjuBodies(StringBuffer sb,String tbl_ent){
		String[] titles,data;
		Matcher m=CONJU_BODY.matcher(tbl_ent);
		while(m.find()){
			titles=getTexts(m.group(1),CONJU_TITLE);
			data=getTexts(m.group(3),CONJU_DATA);
			// Titles and cells are paired by index, so a count mismatch prints both counts and the
			// table, then ends the program.
			if(titles.length!=data.length){
				System.err.println("titles.lenght="+titles.length
					+", data.length="+data.length);
				System.err.println(tbl_ent);
				System.exit(1);
				}
			for(int i=0;i<titles.length;++i){
				sb.append("<indent val=\"1\"><p>-- ");
				sb.append(titles[i]);
				sb.append(" --</p><indent val=\"2\"><p>");
				String rep;
				// A trailing <br> is cut before the others become separators, so "je suis<br>tu
				// es<br>" gives "je suis / tu es" and not a dangling slash.
				if(data[i].endsWith("<br>"))
					rep=data[i].substring(0,data[i].length()-4);
				else	rep=data[i];
				sb.append(rep.replace("<br>"," / "));
				sb.append("</p>");
				}
			}
		}

	private String conjuHtml(String orig){
		StringBuffer sb=new StringBuffer();

		Matcher m=CONJU_TABLES.matcher(orig);
		// Written before any table is looked for, so even html with no matching table yields this
		// empty paragraph.
		sb.append("<p> </p>");
		while(m.find()){
			sb.append("<indent val=\"1\"><p><b>== ");
			sb.append(m.group(1));
			sb.append(" ==</b></p>");
			conjuBodies(sb,m.group(2));
			}

		return sb.toString();
		}

	public void loadConju(String dbfile)throws Exception{
		Class.forName("org.sqlite.JDBC");
		Connection conn=DriverManager.getConnection("jdbc:sqlite:"+dbfile);
		Statement statement=conn.createStatement();
		ResultSet rs=statement.executeQuery(
			"select conju_id,midasi,html from conju_items;");
		System.out.println("<html><body>");
		int count=0;
		while(rs.next()){
			String conju_id=rs.getString("conju_id");
			String midasi=rs.getString("midasi");
			midasi=midasi.replace("pouvoir<sup>2</sup>","pouvoir<sup>1</sup>");
			String html=rs.getString("html");
			System.out.print("<dt id=\"");
			System.out.print(conju_id);
			System.out.print("\">");
			System.out.print(midasi);
			System.out.print(" #</dt><dd>");
			System.out.print(conjuHtml(html));
			System.out.println("</dd>");
			// One dot per 1000 rows.
			if(++count%1000==0) System.err.print(".");
			}
		System.out.println("</body></html>");
		rs.close();
		conn.close();
		System.err.println();
		System.err.println("done. "+count+" entries");
		}

	public static void main(String args[]){
		// Without arguments the database file petit.sql is used.
		String dbfile=(args.length==0)?"petit.sql":args[0];
		MakeBodyHtml.checkDBFile(dbfile);
		MakeConjuHtml maker=new MakeConjuHtml();
		try{
			ZephyrUtil.setUTF8Output();
			maker.loadConju(dbfile);
			}
		catch(Exception ex){ ex.printStackTrace(); }
		}
	}
