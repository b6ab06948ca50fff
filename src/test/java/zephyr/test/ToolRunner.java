/*
 * Runs a tool's main class in a child JVM with the test's class path and the given folder as
 * working directory, and captures its exit code, standard output and standard error. The public
 * run and runWith overloads all pass through the private run. It builds the command, feeds or
 * closes standard input, reads output to the end, and then waits for exit. write and read resolve
 * names against the same folder, so tests can prepare inputs and inspect outputs.
 */
package zephyr.test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * テスト用: ツールの main を子JVMで、作業フォルダを dir として実行する。
 */
public final class ToolRunner {
	public static final Charset SJIS = Charset.forName("Windows-31J");

	public final int exitCode;
	public final String out;
	public final String err;

	private ToolRunner(int exitCode, String out, String err) {
		this.exitCode = exitCode;
		this.out = out;
		this.err = err;
	}

	/** 標準入力なしで実行する */
	public static ToolRunner run(Path dir, Class<?> tool, String... args) throws Exception {
		return run(dir, null, StandardCharsets.UTF_8, tool, args);
	}

	/** stdin を標準入力に渡し、標準出力を outCharset で読む */
	public static ToolRunner run(Path dir, byte[] stdin, Charset outCharset, Class<?> tool, String... args)
			throws Exception {
		return run(dir, stdin, outCharset, null, tool, args);
	}

	/** JVM のオプション (-Dname=value) をひとつ加えて実行する */
	public static ToolRunner runWith(Path dir, String jvmOption, Class<?> tool, String... args) throws Exception {
		return run(dir, null, StandardCharsets.UTF_8, jvmOption, tool, args);
	}

	/**
	 * jvmOption goes before the class name, so the child reads it as a system property rather than
	 * as a program argument.
	 */
	private static ToolRunner run(Path dir, byte[] stdin, Charset outCharset, String jvmOption, Class<?> tool,
			String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		// UTF-8 output matches the decoding used by the simple overloads. Headless mode lets AWT
		// image code run without a display.
		cmd.add("-Dfile.encoding=UTF-8");
		cmd.add("-Djava.awt.headless=true");
		if (jvmOption != null)
			cmd.add(jvmOption);
		cmd.add(tool.getName());
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile());
		// Standard error goes to a file, so only the output pipe must be drained while the child
		// runs.
		File errFile = dir.resolve(".stderr").toFile();
		pb.redirectError(errFile);
		if (stdin == null)
			pb.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
		Process p = pb.start();
		if (stdin != null) {
			// Closing the stream after writing gives the child end of input.
			try (OutputStream os = p.getOutputStream()) {
				os.write(stdin);
			}
		}
		// Output is read to its end before waitFor, so the child is not left blocked on a full
		// pipe.
		byte[] out = p.getInputStream().readAllBytes();
		int rc = p.waitFor();
		// The file is read after exit and then deleted, so it does not stay among the folder's
		// files.
		String err = Files.readString(errFile.toPath(), StandardCharsets.UTF_8);
		errFile.delete();
		// Standard output is decoded with outCharset, and standard error always as UTF-8.
		return new ToolRunner(rc, new String(out, outCharset), err);
	}

	/** 作業フォルダ内のファイルを書く */
	public static Path write(Path dir, String name, String text, Charset cs) throws IOException {
		Path p = dir.resolve(name);
		// Parent folders are created so names such as d/oed-0.txt work. Even a bare name has dir
		// as its parent.
		Files.createDirectories(p.getParent());
		Files.write(p, text.getBytes(cs));
		return p;
	}

	public static Path write(Path dir, String name, String text) throws IOException {
		return write(dir, name, text, StandardCharsets.UTF_8);
	}

	public static String read(Path dir, String name, Charset cs) throws IOException {
		return new String(Files.readAllBytes(dir.resolve(name)), cs);
	}

	public static String read(Path dir, String name) throws IOException {
		return read(dir, name, StandardCharsets.UTF_8);
	}
}
