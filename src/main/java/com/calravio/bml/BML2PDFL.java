/*
 * Converts BML files to landscape PDFs by overriding the inherited document factory, and offers a
 * static helper and a batch entry point that both call the inherited convert.
 */
package com.calravio.bml;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;

import java.io.File;

/**
 * The class that converts BML to PDF, using IText
 * 
 */
public class BML2PDFL extends BML2PDF {
	
	@Override
	protected Document createDocument() {
		// Rotating A4 gives a landscape page, with zero margins on all four sides.
		return new Document(PageSize.A4.rotate(), 0, 0, 0, 0);
	}

	public static void convertBML(String bmlFile, String pdfFile) {
		try {
			BML2PDFL b2p = new BML2PDFL();
			b2p.convert(bmlFile, pdfFile);
		} catch (Exception e) {
			// Wraps any failure as unchecked, so callers need no throws clause.
			throw new RuntimeException("Cannot create the PDF file", e);
		}
	}

	public static void main(String[] args) {
		BML2PDFL b2p = new BML2PDFL();
		File[] files = {new File("c:\\oeps.bml"), new File("c:\\largefonts.bml"), new File("c:\\test.bml")};

		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			try {
				if (f.getAbsolutePath().endsWith(".bml")) {
					String input = f.getAbsolutePath();
					// Drops the four-character ".bml" suffix and appends "L.pdf", so c:\test.bml
					// becomes c:\testL.pdf.
					String output = input.substring(0, input.length() - 4) + "L.pdf";
					System.out.println("Converting " + input + "...");
					b2p.convert(input, output);
				}
			} catch (Throwable t) {
				// Catching Throwable lets the loop go on to the next file after one fails.
				System.out.println("Oeps: " + f.getAbsolutePath());
				t.printStackTrace();
			}
		}
	}
}
