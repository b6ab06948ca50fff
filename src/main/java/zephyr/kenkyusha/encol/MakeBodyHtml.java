/*
 * Entry point that wraps the dictionary conversion and the corpus sections in one HTML document on
 * standard output. The arguments default to "encol.txt" and "en". The examples returned by
 * `EP2HTML.load` feed the English and/or Japanese corpus builders, which share one `OpenNLPUtil`
 * and one `MecabUtil`.
 */
package zephyr.kenkyusha.encol;

import java.util.LinkedList;

import zephyr.util.ZephyrUtil;

public class MakeBodyHtml {
  private void outputEnCorpus (OpenNLPUtil nlp, MecabUtil mecab, LinkedList<String> examples) throws Exception {
    MakeEnCorpus v = new MakeEnCorpus(nlp, mecab);
    v.output(examples);
  }

  private void outputJpCorpus (OpenNLPUtil nlp, MecabUtil mecab, LinkedList<String> examples)
      throws Exception {
    MakeJpCorpus v = new MakeJpCorpus(nlp, mecab);
    v.output(examples);
  }

  private void load(String encol, String langs) throws Exception {
    EP2HTML ep2html = new EP2HTML();
    System.out.println("<html><body>");
    LinkedList<String> examples = ep2html.load(encol);
    OpenNLPUtil nlp = new OpenNLPUtil();
    MecabUtil mecab = new MecabUtil();
    // Substring tests, so an argument such as "en,jp" runs both sections, English first.
    if (langs.contains("en")) {
      outputEnCorpus(nlp, mecab, examples);
    }
    if (langs.contains("jp")) {
      outputJpCorpus(nlp, mecab, examples);
    }
    System.out.println("</body></html>");
  }

  public static void main(String[] args) throws Exception {
    // Must come before any output is printed so the whole page uses the same encoding.
    ZephyrUtil.setShiftJisOutput();
    String encolFile = args.length > 0 ? args[0] : "encol.txt";
    String lang = args.length > 1 ? args[1] : "en";

    MakeBodyHtml generator = new MakeBodyHtml();
    generator.load(encolFile, lang);
    ZephyrUtil.dumpUnknownHanSet();
  }
}
