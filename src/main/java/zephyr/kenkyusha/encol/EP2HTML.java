/*
 * Turns a dictionary text dump, whose lines mix text with six-character `<xxxx>` control tags,
 * into HTML paragraphs printed to standard output, and collects the example sentences. `load`
 * reads the file as Windows-31J and skips up to the second line containing `<1F02>`. It then
 * passes each line through `ep2html` and hands any non-empty result to `output`. The `closeTags`
 * stack is shared across calls to `ep2html`, so a tag opened on one line can be closed by a `1FE1`
 * on a later line. `nEntry` counts headword lines.
 */
package zephyr.kenkyusha.encol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

import zephyr.util.ZephyrUtil;

public class EP2HTML {
  /**
   * Prefixes tested at a `1F09` tag. `EP_SENTENCE_START` is a prefix of `EP_PART_START`, so the
   * longer one has to be tested first or the trailing `<1FE0><0003>` would be left to open a bold
   * tag.
   */
  private static final String EP_DT_START = "<1F09><0001><1F41><0191><1F61>";
  private static final String EP_PART_START = "<1F09><0002><1F41><0291><1F61><1FE0><0003>";
  private static final String EP_SENTENCE_START = "<1F09><0002><1F41><0291><1F61>";
  /**
   * Every tag is six characters: `<`, four hex digits, `>`.
   */
  private static final int EPTAG_LEN = "<xxxx>".length();

  private final Gaiji gaiji;
  /**
   * Pending closing tags, newest first. They persist between lines until a `1FE1` flushes them.
   */
  private final LinkedList<String> closeTags = new LinkedList<String>();
  private int nEntry = 0;

  public EP2HTML () throws Exception {
    gaiji = new Gaiji("GaijiMap.xml");
  }

  /**
   * Scanning starts just after the first `]`; with no `]`, `indexOf` gives -1 and scanning starts
   * at 0. While `hankana` is false (after `1F04` until `1F05`), each plain character goes through
   * `zen2han`; otherwise it is copied as is.
   */
  private String ep2html(String line) {
    StringBuilder output = new StringBuilder();
    boolean hankana = true;
    int pos = line.indexOf(']') + 1;
    boolean inDiv = false;
    while (pos < line.length()) {
      char c = line.charAt(pos);
      if (c == '<') {
        // Assumes a complete tag follows every `<`; a truncated tag at the end of the line makes
        // `substring` throw.
        String code = line.substring(pos + 1, pos + 5);
        switch (code) {
        case "1F04":
          hankana = false;
          pos += EPTAG_LEN;
          break;
        case "1F05":
          hankana = true;
          pos += EPTAG_LEN;
          break;
        case "1F10":
        case "1F11":
          pos += EPTAG_LEN;
          break;
        case "1FE0":
          // `1FE0` is followed by a second tag carrying its argument. For example `<1FE0><0001>`
          // gives `code2` "0001", opens `<i>`, and advances 12 characters.
          String code2 = line.substring(pos+7, pos+7+4);
          switch (code2) {
          case "0001":
            output.append("<i>");
            closeTags.addFirst("</i>");
            break;
          case "0000":
          case "0003":
            // Inside a `<dt>` no bold tag is opened.
            if (!inDiv) {
              output.append("<b>");
              closeTags.addFirst("</b>");
            }
            break;
          }
          pos += EPTAG_LEN * 2;
          break;
        case "1F09":
          String part = line.substring(pos);
          if (part.startsWith(EP_DT_START)) {
            // Tags still open when a new headword starts are only reported, not closed.
            if (!closeTags.isEmpty()) {
              System.err.println("missing closeTags before" + line);
            }
            output.append("<dt>");
            inDiv = true;
            pos += EP_DT_START.length();
          } else if (part.startsWith(EP_PART_START)) {
            pos += EP_PART_START.length();
          } else if (part.startsWith(EP_SENTENCE_START)) {
            pos += EP_SENTENCE_START.length();
          } else {
            code2 = line.substring(pos+7, pos+7+4);
            switch (code2) {
            case "0001":
            case "0002":
              break;
            default:
              System.err.println("Unknown 1F09 " + code2);
            }
            pos += EPTAG_LEN * 2;
          }
          break;
        case "1FE1":
          // Iterating from the head emits the newest tag first, so the nesting comes out balanced
          // before `</dt>` is added.
          for (String closeTag : closeTags) {
            output.append(closeTag);
          }
          closeTags.clear();
          if (inDiv) {
            output.append("</dt>");
            inDiv = false;
          }
          pos += EPTAG_LEN;
          break;
        case "1F0A":
          pos += EPTAG_LEN;
          break;
        case "1F42":
          // the rest of the line is a cross reference
          if (line.substring(pos + EPTAG_LEN).startsWith("→<B12D><1F62>[")) {
            // Anything already opened stays in `closeTags` for a later line.
            return output.toString();
          }
          pos += EPTAG_LEN;
          break;
        case "1F62":
          pos += EPTAG_LEN;
          break;
        case "1F06":
          output.append("<sub>");
          pos += EPTAG_LEN;
          break;
        case "1F07":
          output.append("</sub>");
          pos += EPTAG_LEN;
          break;
        case "1F0E":
          output.append("<sup>");
          pos += EPTAG_LEN;
          break;
        case "1F0F":
          output.append("</sup>");
          pos += EPTAG_LEN;
          break;
        case "1F03":
          pos += EPTAG_LEN;
          break;
        default:
          // For four-character uppercase hex codes, string comparison matches numeric order. Codes
          // outside the range end the whole program with status 1.
          if (code.compareTo("A121") >= 0 && code.compareTo("FE7E") <= 0) {
            output.append(gaiji.eb2uni(code));
          } else {
            System.err.println("Unknown CODE : " + code);
            System.err.println(line.substring(pos));
            System.exit(1);
          }
          pos += EPTAG_LEN;
        }
      } else {
        if (hankana) {
          output.append(c);
        } else {
          output.append(ZephyrUtil.zen2han(c));
        }
        pos++;
      }
    }
    return output.toString();
  }

  /**
   * Empty strings are ignored. Headword lines are printed bare and counted. Lines starting with 【
   * or numbered like "(<b>3</b>) …" are printed only. Every other line is printed and also stored,
   * after `Util.dropHeadMark`, as an example.
   */
  private void output(String str, LinkedList<String> examples) {
    if (str.isEmpty()) {
      return;
    }
    if (str.startsWith("<dt>")) {
      System.out.println(str);
      nEntry++;
    } else if (str.startsWith("【") || str.matches("^\\(<b>[0-9]+</b>\\) .+")) {
      System.out.println("<p>" + str + "</p>");
    } else {
      System.out.println("<p>" + str + "</p>");
      examples.add(Util.dropHeadMark(str));
    }
  }

  /**
   * Consumes lines up to and including the second one that contains `<1F02>`. If there are fewer
   * than two, the reader is left at end of file and `load` converts nothing.
   */
  private void skipFirstPart(BufferedReader reader) throws Exception {
    String line;
    int n = 0;
    while ((line = reader.readLine()) != null) {
      if (line.contains("<1F02>")) {
        n++;
        if (n >= 2) {
          break;
        }
      }
    }
  }

  /**
   * Prints the headword and example counts to standard error and returns the examples in file
   * order.
   */
  public LinkedList<String> load(String encol) throws Exception {
    FileInputStream fs = new FileInputStream(new File(encol));
    BufferedReader reader = new BufferedReader(new InputStreamReader(fs, "Windows-31J"));
    skipFirstPart(reader);
    String line;
    LinkedList<String> examples = new LinkedList<String>();
    while ((line = reader.readLine()) != null) {
      String str = ep2html(line);
      if (str.length() > 0) {
        output(str, examples);
      }
    }
    reader.close();
    System.err.println(nEntry + "見出し、" +  examples.size() + "用例");
    return examples;
  }
}
