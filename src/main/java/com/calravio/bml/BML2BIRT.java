package com.calravio.bml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Shared step of the BIRT conversions.
 */
public class BML2BIRT {

	/**
	 * @return the text of the BML file, read as UTF-8, for the SAX parse
	 */
	public static String BML2String(String bmlfile) throws IOException {
		return new String(Files.readAllBytes(Paths.get(bmlfile)), StandardCharsets.UTF_8);
	}
}
