/*
 * Groups example sentences by the English word sequences they contain. `parse` records, for each
 * content word, chains of up to `SHOW_MIN` following words, with the sentences seen at each node.
 * `output` then groups head words by lemma and turns each chain ending into an entry in `histMap`,
 * keyed by sentence count in descending order. `outputEntry` prints each entry and splits large
 * ones by the Japanese content words that `mecab` finds. `pid` carries anchor ids across every
 * entry, so they never repeat.
 */
package zephyr.kenkyusha.encol;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.MultiLinkedHashMap;
import zephyr.util.MultiTreeMap;

public class MakeEnCorpus {
  private final OpenNLPUtil nlp;
  private final MecabUtil mecab;
  /**
   * Keyed by `Word.key()`; a repeated key only increments `num` on the stored word.
   */
  private final HashMap<String, Word> collectedWords = new HashMap<String, Word>();

  private static final String RET = "\r\n";
  /**
   * Both the minimum count for extending a chain or showing a head, and the number of followers
   * `parse` records after a head.
   */
  private static final int SHOW_MIN = 3;
  private static final Pattern DT_NUM = Pattern.compile(", ([0-9]+)\">");
  private int pid = 0;

  MakeEnCorpus(OpenNLPUtil nlp, MecabUtil mecab) {
    this.nlp = nlp;
    this.mecab = mecab;
  }

  private void parse(String line) {
    String english = Util.getEnglish(line);
    english = english.replaceAll("\\([as]\\)", ""); // (s), (a)
    english = english.replaceAll(" (a|an|the|) ", " ");
    english = english.replaceAll("^(A|An|The|) ", " ");
    // Pads each run of non-letters with spaces. For example "take (a) look, please" becomes the
    // tokens take, look, ",", please. Tokens of one character, such as that comma or the empty
    // token a leading space leaves, are skipped below.
    english = english.replaceAll("([^a-zA-Z ]+)", " $1 ");
    String[] words = english.split(" +");
    String[] tags = nlp.tag(words);
    for (int i = 0; i < words.length; i++) {
      if (words[i].length() > 1) {
        Word nowWord = new Word(words[i], tags[i], true);
        // Pronouns and untagged words start no chain.
        switch (nowWord.pos) {
        case PRON:
        case OTHER:
          break;
        default:
          Word prev = collectedWords.get(nowWord.key());
          if (prev == null) {
            collectedWords.put(nowWord.key(), nowWord);
            prev = nowWord;
          } else {
            prev.num++;
          }
          Word from = prev;
          // `prev` follows the chain through `addNextWord` and `from` follows it through
          // `addNextWordForm`. The sentence is added to each node reached, only once when both
          // return the same node. `j` counts only non-null `next` results, and the walk stops
          // after `SHOW_MIN` of them.
          for (int k = 1, j = 0; i + k < words.length; k++) {
            if (words[i + k].length() > 1) {
              Word next = prev.addNextWord(words[i + k], tags[i + k]);
              Word next2 = from.addNextWordForm(words[i + k], tags[i + k]);
              if (next2 != null) {
                if (next != next2) {
                  next2.addSentence(line);
                }
                from = next2;
              }
              if (next != null) {
                next.addSentence(line);
                prev = next;
                j++;
                if (j >= SHOW_MIN) {
                  break;
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns the `<key>` markup and the parenthesized form, both empty when the phrase already
   * equals `kKey`. When the head word differs from the lemma, a variant with the first token
   * replaced is added unless it equals `kKey`. For example "took off" with base "take" and `kKey`
   * "take off" gives "<key>take off</key>" and " (take off)", and the variant is dropped as equal.
   */
  private String[] makeKeys(String word0, String modelWord, String word, String kKey) {
    String[] sKeys = new String[2];
    if (word.equals(kKey)) {
      sKeys[0] = "";
      sKeys[1] = "";
    } else {
      sKeys[0] = "<key>" + kKey + "</key>";
      sKeys[1] = " (" + kKey + ")";
    }
    if (!word0.equals(modelWord)) {
      String word2 = word.replaceFirst("^([^ ]+)", modelWord);
      if (!word2.equals(kKey)) {
        sKeys[0] = sKeys[0] + "<key>" + word2 + "</key>";
        sKeys[1] = sKeys[1] + " (" + word2 + ")";
      }
    }
    return sKeys;
  }

  private void addToHistMap(String base, Word w1, MultiTreeMap<Integer, String> histMap) {
    String kKey1 = base;
    for (Word w2 : w1.nexts.getAll()) {
      String kKey2;
      // A node whose word equals its part-of-speech abbreviation adds nothing to the key.
      if (w2.word.equals(w2.pos.abbr)) {
        kKey2 = kKey1;
      } else {
        kKey2 = kKey1 + " " + w2.word;
      }
      // A branch ends here when the node has no followers or fewer than `SHOW_MIN` hits; a
      // fourth-level node always ends it.
      if (w2.nexts == null || w2.num < SHOW_MIN) {
        StringBuilder sbResult = new StringBuilder();
        String word = w1.word + " " + w2.word;
        String[] sKeys = makeKeys(w1.word, base, word, kKey2);
        // The count in the title is what `DT_NUM` reads back in `outputEntry`.
        sbResult.append(String.format("<dt title=\"%s, %s, %d\">%s</dt>%s<dd>, %s, %d%s%s",
            word, w1.pos.abbr2, w2.list.size(), word, sKeys[0],
            w1.pos.abbr2, w2.list.size(), sKeys[1], RET));
        for (String func : w2.list) {
          sbResult.append("<p>");
          sbResult.append(Util.SENTENCE_HEAD);
          sbResult.append(func);
          sbResult.append("</p>").append(RET);
        }
        sbResult.append("</dd>");
        histMap.put(w2.list.size(), sbResult.toString());
      } else {
        for (Word w3 : w2.nexts.getAll()) {
          String kKey3;
          if (w3.word.equals(w3.pos.abbr)) {
            kKey3 = kKey2;
          } else {
            kKey3 = kKey2 + " " + w3.word;
          }
          if (w3.nexts == null || w3.num < SHOW_MIN) {
            String word = w1.word + " " + w2.word + " " + w3.word;
            StringBuilder sbResult = new StringBuilder();
            String[] sKeys = makeKeys(w1.word, base, word, kKey3);
            sbResult.append(String.format("<dt title=\"%s, %s, %d\">%s</dt>%s<dd>, %s, %d%s%s",
                word, w1.pos.abbr2, w3.list.size(), word, sKeys[0],
                w1.pos.abbr2, w3.list.size(), sKeys[1], RET));
            for (String func : w3.list) {
              sbResult.append("<p>");
              sbResult.append(Util.SENTENCE_HEAD);
              sbResult.append(func);
              sbResult.append("</p>").append(RET);
            }
            sbResult.append("</dd>");
            histMap.put(w3.list.size(), sbResult.toString());
          } else {
            for (Word w4 : w3.nexts.getAll()) {
              String kKey4;
              if (w4.word.equals(w4.pos.abbr)) {
                kKey4 = kKey3;
              } else {
                kKey4 = kKey3 + " " + w4.word;
              }
              String word = w1.word + " " + w2.word + " " + w3.word + " " + w4.word;
              StringBuilder sbResult = new StringBuilder();
              String[] sKeys = makeKeys(w1.word, base, word, kKey4);
              // The title shows `w4.num`, while the map key below uses the list size.
              sbResult.append(String.format("<dt title=\"%s, %s, %d\">%s</dt>%s<dd>, %s, %d%s%s",
                  word, w1.pos.abbr2, w4.num, word, sKeys[0],
                  w1.pos.abbr2, w4.num, sKeys[1], RET));
              for (String func : w4.list) {
                sbResult.append("<p>");
                sbResult.append(Util.SENTENCE_HEAD);
                sbResult.append(func);
                sbResult.append("</p>").append(RET);
              }
              sbResult.append("</dd>");
              histMap.put(w4.list.size(), sbResult.toString());
            }
          }
        }
      }
    }
  }

  /**
   * Entries with fewer than 30 sentences print unchanged. Larger ones are regrouped by Japanese
   * content words, and a group is printed for each word in array order until one falls below a
   * third of the count. For example 40 sentences give a threshold of 13.2, so a group needs at
   * least 14. If even the first word falls short, the entry prints unchanged.
   */
  private void outputEntry(String entry) {
    Matcher m = DT_NUM.matcher(entry);
    m.find();
    int num = Integer.parseInt(m.group(1));
    if (num < 30) {
      System.out.println(entry);
    } else {
      HashMap<String, Word> hm = new HashMap<String, Word>();
      String[] lines = entry.split(RET);
      HashSet<String> sentences = new HashSet<String>();
      // Skips the `<dt>` line and the closing `</dd>`; `substring` strips "<p>" and "</p>".
      for (int i = 1; i <= lines.length - 2; i++) {
        String sentenceOrg = lines[i].substring(3, lines[i].length() - 4);
        String sentence = Util.getJapanese(sentenceOrg);
        for (Youso y : mecab.tag(sentence)) {
          switch (y.hinshi) {
          case JYOV:
          case JOSHI:
          case PUNC:
          case OTHER:
            break;
          default:
            Word w = hm.get(y.txt);
            if (w == null) {
              w = new Word(y.txt);
              hm.put(y.txt, w);
            }
            w.addSentence(sentenceOrg);
            sentences.add(sentenceOrg);
          }
        }
      }
      Word[] a = hm.values().toArray(new Word[0]);
      Arrays.sort(a);
      double threshold = num * 0.33;
      boolean ok = a[0].list.size() >= threshold;
      if (ok) {
        System.out.println(lines[0]);
        int pid = this.pid;
        int i;
        System.out.print("<p> ");
        for (i = 0; i < a.length && a[i].list.size() >= threshold; i++) {
          System.out.printf("%s<a href=\"#%d\">%s</a> (%d, %.1f%%)", i == 0 ? "" : ", ", pid + i, a[i].word,
              a[i].list.size(), 100.0 * a[i].list.size() / num);
        }
        // The "その他" link appears only when at least two words fell below the threshold.
        if (i <= a.length - 2) {
          System.out.printf(", <a href=\"#%d\">その他</a>", pid + i);
        }
        System.out.println("</p>");
        for (i = 0; i < a.length && a[i].list.size() >= threshold; i++) {
          System.out.printf("<p><br><br></p><p id=\"%d\">▼<b>%s</b> (%d, %.1f%%)</p>" + RET, pid + i, a[i].word,
              a[i].list.size(), 100.0 * a[i].list.size() / num);
          for (String s : a[i].list) {
            System.out.println("<p>" + s + "</p>");
            sentences.remove(s);
          }
        }
        if (sentences.size() > 0) {
          System.out.println("<p><br><br></p><p id=\"" + (pid + i) + "\"><b>▼その他</b></p>");
          for (String s : sentences) {
            System.out.println("<p>" + s + "</p>");
          }
        }
        // Reserves one id past the groups for the "その他" block.
        this.pid = pid + i + 1;
        System.out.println("</dd>");
      } else {
        System.out.println(entry);
      }
    }
  }

  /**
   * Only nouns, verbs and modals are lemmatized.
   */
  private String word2lemma(Word word) {
    switch (word.pos) {
    case NOUN:
    case VERB:
    case MD:
      return nlp.word2lemma(word.word, word.tag);
    default:
      return word.word;
    }
  }

  /**
   * Progress on standard error prints a dot every 10 000 lines and a digit every 100 000.
   */
  public void output(LinkedList<String> examples) {
    System.err.println("英語用例解析");
    int nLine = 0;
    for (String line : examples) {
      parse(line);
      nLine++;
      if (nLine % 10000 == 0) {
        if (nLine % 100000 == 0) {
          System.err.print(nLine / 100000);
        } else {
          System.err.print(".");
        }
      }
    }
    System.err.println();

    String[] keys = collectedWords.keySet().toArray(new String[0]);
    Arrays.sort(keys);
    System.err.println("英語解析結果出力");
    MultiLinkedHashMap<String, Word> cWords = new MultiLinkedHashMap<String, Word>();
    for (String key : keys) {
      Word nowWord = collectedWords.get(key);
      char head = nowWord.word.charAt(0);
      // Only heads that have followers, at least `SHOW_MIN` hits and a lowercase ASCII first
      // letter are kept. They are grouped under their lemma so that inflected forms share one
      // section.
      if (nowWord.nexts != null && nowWord.num >= SHOW_MIN && 'a' <= head && head <= 'z') {
        cWords.put(word2lemma(nowWord), nowWord);
      }
    }
    MultiTreeMap<Integer, String> histMap = new MultiTreeMap<Integer, String>(new IntReverse());
    nLine = 0;
    for (String baseWord : cWords.keySet()) {
      histMap.clear();
      for (Word nowWord : cWords.getList(baseWord)) {
        addToHistMap(baseWord, nowWord, histMap);
      }
      for (int n : histMap.keySet()) {
        for (String entry : histMap.getList(n)) {
          outputEntry(entry);
        }
      }
      nLine++;
      if (nLine % 1000 == 0) {
        if (nLine % 10000 == 0) {
          System.err.print(nLine / 10000);
        } else {
          System.err.print(".");
        }
      }
    }
    System.err.println();
  }

  /**
   * Keys are list sizes, which are never negative, so the subtraction stays in range; larger
   * counts sort first.
   */
  private static class IntReverse implements Comparator<Integer> {
    @Override
    public int compare(Integer o1, Integer o2) {
      return o2.intValue() - o1.intValue();
    }
  }
}
