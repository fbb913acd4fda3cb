package com.calravio.bml;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helpers: files written from text, and PDFs read with poppler's pdftotext.
 */
final class PdfFiles {

	private static final Pattern WORD = Pattern.compile("<word xMin=\"([\\d.]+)\" yMin=\"([\\d.]+)\" xMax=\"([\\d.]+)\" yMax=\"([\\d.]+)\">([^<]*)</word>");

	static File write(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static String run(String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return out;
	}

	/** the text of a PDF, laid out as on its pages */
	static String text(File pdf) throws IOException, InterruptedException {
		return run("pdftotext", "-layout", pdf.getPath(), "-");
	}

	/** xMin, yMin, xMax, yMax in points from the page top of the first occurrence of each word */
	static Map<String, float[]> words(File pdf) throws IOException, InterruptedException {
		Map<String, float[]> result = new HashMap<String, float[]>();
		Matcher m = WORD.matcher(run("pdftotext", "-bbox", pdf.getPath(), "-"));
		while (m.find()) {
			result.putIfAbsent(m.group(5), new float[] { Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4)) });
		}
		return result;
	}
}
