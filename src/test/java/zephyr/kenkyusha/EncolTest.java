/*
 * Trains a tiny OpenNLP part-of-speech model from generated tagged lines and writes it, with a
 * lemma list, into the temporary directory. It then runs the collocation body converter on small
 * Shift_JIS dumps with the arguments enjp, jp and en, checking the body entries and the collected
 * phrase and Japanese-word entries. Two sample programs are then run and their printed output
 * compared.
 */
package zephyr.kenkyusha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerFactory;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.postag.WordTagSampleStream;
import opennlp.tools.util.PlainTextByLineStream;
import opennlp.tools.util.TrainingParameters;
import zephyr.kenkyusha.encol.MakeBodyHtml;
import zephyr.kenkyusha.encol.MecabTest;
import zephyr.kenkyusha.encol.Util;
import zephyr.test.ToolRunner;

class EncolTest {
	@TempDir
	Path dir;

	/** 手で品詞を付けた文から Penn タグの小さな品詞モデルを学習して opennlp/ に置く */
	private void trainModel() throws Exception {
		StringBuilder sb = new StringBuilder();
		// 4 verbs × 4 nouns × 2 determiners give 32 combinations, each adding three lines: a full
		// sentence, verb plus noun, and verb plus pronoun plus adjective, 96 lines in all.
		for (String v : new String[] { "make", "take", "reach", "give" })
			for (String n : new String[] { "decision", "break", "agreement", "answer" })
				for (String d : new String[] { "a", "the" })
					sb.append("they_PRP ").append(v).append("_VB ").append(d).append("_DT ").append(n)
							.append("_NN quickly_RB ._.\n").append(v).append("_VB ").append(n).append("_NN\n")
							.append(v).append("_VB ").append(d.equals("a") ? "them" : "him").append("_PRP happy_JJ\n");
		TrainingParameters params = TrainingParameters.defaultParams();
		// A cutoff of 1 keeps features that occur only once, so every word of this small corpus
		// counts.
		params.put(TrainingParameters.CUTOFF_PARAM, 1);
		byte[] data = sb.toString().getBytes(StandardCharsets.UTF_8);
		// The lambda reopens a stream over the same array each time it is called, so training can
		// read the samples more than once.
		POSModel model = POSTaggerME.train("en", new WordTagSampleStream(new PlainTextByLineStream(
				() -> new ByteArrayInputStream(data), StandardCharsets.UTF_8)), params, new POSTaggerFactory());
		Files.createDirectories(dir.resolve("opennlp"));
		try (OutputStream os = Files.newOutputStream(dir.resolve("opennlp/en-pos-maxent.bin"))) {
			model.serialize(os);
		}
		// Only make and decision have lemma entries.
		ToolRunner.write(dir, "opennlp/en-lemmatizer.txt", "make\tVB\tmake\ndecision\tNN\tdecision\n");
	}

	@Test
	void bodyAndBothCorporaFromTheDump() throws Exception {
		trainModel();
		// Maps A121 to U+00E9, which is expected as &#x00E9; after decision.
		ToolRunner.write(dir, "GaijiMap.xml", "<gaijiMap unicode=\"#x00E9\" ebcode=\"A121\"/>\n", ToolRunner.SJIS);
		// Shared prefix of the example lines. The three sentences below all fall under make
		// decision and under 決定を, hence the count 3.
		String ex = "[1:020]<1F09><0002><1F41><0291><1F61>◆";
		ToolRunner.write(dir, "encol.txt", "menu<1F02>\nmenu<1F02>\n"
				+ "[1:000]<1F09><0001><1F41><0191><1F61>decision<A121><1FE1>\n"
				+ "[1:010]<1F09><0002><1F41><0291><1F61><1FE0><0003>【動詞＋名詞】<1FE1>\n"
				+ ex + "make a decision 決定を下す\n" + ex + "make the decision 決定をする\n"
				+ ex + "make a decision 決定を急ぐ\n", ToolRunner.SJIS);
		ToolRunner r = ToolRunner.run(dir, null, ToolRunner.SJIS, MakeBodyHtml.class, "encol.txt", "enjp");
		assertTrue(r.out.startsWith("<html><body>\n<dt>decision&#x00E9;</dt>\n<p>【動詞＋名詞】</p>\n"
				+ "<p>◆make a decision 決定を下す</p>\n"), r.out);
		String sentences = "<p>- make a decision 決定を下す</p>%n<p>- make the decision 決定をする</p>%n"
				+ "<p>- make a decision 決定を急ぐ</p>%n</dd>\n";
		// The a and the determiners drop out, so both phrasings merge into make decision. The
		// phrase entry ends its header and sentence lines with CRLF, while 決定を uses CRLF after its
		// header and LF after its sentences.
		assertTrue(r.out.contains("<dt title=\"make decision, v, 3\">make decision</dt><dd>, v, 3\r\n"
				+ sentences.replace("%n", "\r\n")), r.out);
		assertTrue(r.out.contains("<dt title=\"決定を, 3\">決定を</dt><dd>, 3\r\n" + sentences.replace("%n", "\n")
				+ "</body></html>\n"), r.out);

		// 21文を超える日本語の語は英単語ごとに分け、同じ文に2度出た語でも文は1度
		StringBuilder many = new StringBuilder("menu<1F02>\nmenu<1F02>\n[1:000]<1F09><0001><1F41><0191><1F61>decision<1FE1>\n");
		// All 21 sentences contain decision, which gives 21 and 100.0% in the title.
		for (int i = 0; i < 21; i++)
			many.append(ex).append(i == 0 ? "make a decision, a decision 決定を下す\n" : "make a decision 決定を下す\n");
		ToolRunner.write(dir, "many.txt", many.toString(), ToolRunner.SJIS);
		r = ToolRunner.run(dir, null, ToolRunner.SJIS, MakeBodyHtml.class, "many.txt", "jp");
		assertTrue(r.out.contains("<dt title=\"決定を, decision, 21, 100.0%\">決定を</dt><dd>, decision, 21, 100.0%\r\n"
				+ "<p>- make a decision, a decision 決定を下す</p>\n<p>- make a decision 決定を下す</p>\n"), r.out);
		// No tab may reach the output.
		assertFalse(r.out.contains("\t"), r.out);

		// 目的格の代名詞は最初の語でも sb にまとめる
		ToolRunner.write(dir, "sb.txt", "menu<1F02>\nmenu<1F02>\n[1:000]<1F09><0001><1F41><0191><1F61>make<1FE1>\n"
				+ ex + "make them happy 彼らを喜ばせる\n" + ex + "make him happy 彼を喜ばせる\n" + ex + "make him happy 彼を幸せにする\n",
				ToolRunner.SJIS);
		// With en, them and him both become sb, so all three sentences fall under make sb happy.
		r = ToolRunner.run(dir, null, ToolRunner.SJIS, MakeBodyHtml.class, "sb.txt", "en");
		assertTrue(r.out.contains("<dt title=\"make sb happy, v, 3\">make sb happy</dt><dd>, v, 3\r\n"), r.out);
	}

	@Test
	void mecabTestAndUtilPrintTheirSampleSentences() throws Exception {
		// MecabTest prints its version line on standard output and the token analysis on standard
		// error. Util prints one sample phrase.
		ToolRunner r = ToolRunner.run(dir, MecabTest.class);
		assertEquals("MeCab version kuromoji-ipadic stand-in\n", r.out);
		assertTrue(r.err.startsWith("本日\t名詞,副詞可能,*,*,*,*,本日,ホンジツ,ホンジツ\nは\t助詞,係助詞,"), r.err);
		assertTrue(r.err.contains("\nEOS\n"), r.err);
		assertEquals("放蕩三昧の青年期を過ぎて\n", ToolRunner.run(dir, Util.class).out);
	}
}
