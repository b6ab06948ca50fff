/*
 * Part-of-speech categories for Japanese morphological labels. `txt2hinshi` maps a label to its
 * constant, and any unlisted label, null included, maps to `OTHER`. `hasShushi` is true only for
 * `VERB` and `ADJ`.
 */
package zephyr.kenkyusha.encol;

import java.util.HashMap;

public enum Hinshi {
  NOUN, // 名詞
  VERB(true), // 動詞
  JYOV, // 助動詞
  ADJ(true), // 形容詞
  ADV, // 副詞
  PUNC, // 記号
  JOSHI, // 助詞
  SETSUZOKU, // 接続詞
  RENTAI, // 連体詞
  SETTOU, // 接頭詞
  OTHER;

  private static final HashMap<String, Hinshi> hinshiMap = new HashMap<String, Hinshi>();
  static {
    hinshiMap.put("名詞", NOUN);
    hinshiMap.put("動詞", VERB);
    hinshiMap.put("助動詞", JYOV);
    hinshiMap.put("形容詞", ADJ);
    hinshiMap.put("副詞", ADV);
    hinshiMap.put("記号", PUNC);
    hinshiMap.put("助詞", JOSHI);
    hinshiMap.put("接続詞", SETSUZOKU);
    hinshiMap.put("連体詞", RENTAI);
    hinshiMap.put("接頭詞", SETTOU);
  }

  public static final Hinshi txt2hinshi(String txt) {
    Hinshi h = hinshiMap.get(txt);
    if (h != null) {
      return h;
    }
    return OTHER;
  }

  public final boolean hasShushi;

  Hinshi(boolean hasShushi) {
    this.hasShushi = hasShushi;
  }
  Hinshi() {
    this(false);
  }
}
