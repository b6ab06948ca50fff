/*
 * Reads a word list file one line per word, sorts the words by their letters alone, and prints
 * each as an HTML definition entry pairing the escaped word with a lookup URL carrying its UTF-8
 * URL-encoded form.
 */
package zephyr.yamaoka;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class MakeHtml
{
	  private void load(String path) throws Exception
	  {
		  FileInputStream fis = new FileInputStream(new File(path));
		  // Uses the platform default charset to decode the file.
		  BufferedReader reader =
			  new BufferedReader(new InputStreamReader(fis));
		  LinkedList<String> ll = new LinkedList<String>();
		  
		  String line = null;
		  while((line = reader.readLine()) != null)
		  {
			  ll.add(line);
		  }

		  reader.close();

		  Collections.sort(ll, new IncaseComp());
		  

		  
		  System.out.println("<html><body>");
		  for(String word : ll)
		  {
			  // The & replacement runs first so the &lt; and &gt; entities added afterwards are
			  // not escaped a second time.
			  System.out.printf("<dt>%s</dt>" +
					  		    "<dd>http://www.wordlist.example/yakugo/?word=%s</dd>\n",
					  		    word.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"),
					  		    URLEncoder.encode(word, "UTF-8"));
		  }		  		  
		  System.out.println("</body></html>");
	  }
	  
	  public static void main(String[] args) throws Exception
	  {
		  String fileName = args.length>0 ? args[0] : "yakugo-words.txt";
		  new MakeHtml().load(fileName);
	  }  
	  
	  private static class IncaseComp implements Comparator<String>
	  {
		  private String norm(String s)
		  {
			  // For example, "Co-op" and "coop" both become "coop", so they tie here.
			  return s.toLowerCase().replaceAll("[^a-z]", "");
		  }
		  
		  // Orders by letters only; ties fall back to a case-insensitive comparison of the full words
		  @Override
		  public int compare(String word1, String word2)
		  {
			  int r = norm(word1).compareTo(norm(word2));
			  if(r != 0) return r;
			  return word1.compareToIgnoreCase(word2);
		  }
	  }
}
