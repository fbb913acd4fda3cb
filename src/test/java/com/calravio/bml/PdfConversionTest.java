/*
 * Converts BML reports to PDF through BMLConverter.main and BML2PDF's own methods, then inspects
 * the result with iText's PdfReader for page count, size and raw content, and with poppler's tools
 * through PdfFiles for text, word boxes, fonts and images. PdfFiles.words gives xMin, yMin, xMax
 * and yMax in points from the page top, so index 0 is a word's left edge, 2 its right edge and 1
 * and 3 its top and bottom. Several tests read fonts from /usr/share/fonts and one links
 * target/classes, so they need those files present and the main classes compiled.
 */
package com.calravio.bml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdfConversionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A relative path, resolved against the folder the tests run from.
	 */
	private static final File EXAMPLE = new File("example.bml");

	/**
	 * Positions and sizes here are in millimetres; the top layout is 20 high, the fixed layout has
	 * a fixedoffset of 200, and the colour attributes on the first field and the fixed field are
	 * what the content checks at the end look for.
	 */
	private static final String EXACT = """
			<?xml version="1.0" encoding="UTF-8"?>
			<report id="REXACT00000000000042" desc="Exact">
			  <head>
			    <input_fields/>
			    <layout id="top" height="20">
			      <field xpos="10" ypos="5" width="60" height="8" font="Normal (10 pt)" fgcolor="#FF0000" border="0.5 dashed #0000FF"/>
			      <field xpos="100" ypos="5" width="40" height="8" font="Normal (10 pt)" align="Right"/>
			      <text xpos="10" ypos="12" width="60" height="8" font="Normal (10 pt)" content="Label"/>
			    </layout>
			    <layout id="fixed" height="10" fixedoffset="200">
			      <field xpos="10" ypos="0" width="80" height="8" font="Normal (12 pt)" bgcolor="#FFFF00"/>
			    </layout>
			  </head>
			  <body>
			    <row layout="top"><e>Alpha</e><e>Beta</e></row>
			    <row layout="top"><e>Gamma</e><e>Delta</e></row>
			    <row layout="fixed"><e>Fixed</e></row>
			  </body>
			</report>
			""";

	@Test
	public void gridReportWritesEachCellAtItsColumnOnTwoPages() throws Exception {
		File pdf = tmp.newFile("grid.pdf");
		BMLConverter.main(new String[] { "PDF", EXAMPLE.getPath(), pdf.getPath() });

		PdfReader reader = new PdfReader(pdf.getPath());
		// The example fills two pages; -f 1 -l 1 limits pdftotext to the first of them.
		assertEquals(2, reader.getNumberOfPages());
		String page1 = PdfFiles.run("pdftotext", "-layout", "-f", "1", "-l", "1", pdf.getPath(), "-");
		// The PDF shows dates with slashes, and \s+ allows for whatever run of spaces -layout puts
		// between the columns.
		assertTrue(page1, page1.matches("(?s).*Page\\s+1\\s+of 2.*North\\s+05/03/2024\\s+1250.00\\s+first quarter.*North\\s+17/04/2024\\s+75.50-\\s+refund.*"));
		assertTrue(PdfFiles.text(pdf).matches("(?s).*Page\\s+2\\s+of 2.*South\\s+21/06/2024\\s+980.25.*"));
		// the box is drawn as lines
		assertTrue(new String(reader.getPageContent(1), "ISO-8859-1").contains(" l\n"));

		Map<String, float[]> words = PdfFiles.words(pdf);
		// right-aligned numbers end at the same x, the trailing minus sign after it
		assertEquals(words.get("1250.00")[2], words.get("980.25")[2], 0.5);
		// The minus sign of a negative amount reaches past the right edge of the positive amounts.
		assertTrue(words.get("75.50-")[2] > words.get("1250.00")[2]);
		// the "(8 pt)" font is smaller than the column font
		float noteHeight = words.get("refund")[3] - words.get("refund")[1];
		float regionHeight = words.get("North")[3] - words.get("North")[1];
		assertTrue(noteHeight < regionHeight * 0.9);
	}

	@Test
	public void oneConverterWritesEachConversionToItsOwnFile() throws Exception {
		// The same instance converts twice; equal text in both files shows no state from the first
		// call reaches the second.
		BML2PDF converter = new BML2PDF();
		File first = tmp.newFile("first.pdf");
		File second = tmp.newFile("second.pdf");
		converter.convert(EXAMPLE.getPath(), first.getPath());
		converter.convert(EXAMPLE.getPath(), second.getPath());

		assertEquals(PdfFiles.text(first), PdfFiles.text(second));
	}

	@Test
	public void pageNumbersAfterAPageWithoutANumberKeepTheirCount() throws Exception {
		// The first page is numbered i and the next two 1 and 2, and both numbered pages must read
		// of 2, so the unnumbered page counts neither in the numbering nor in the total.
		File bml = PdfFiles.write(tmp.getRoot(), "pages.bml", "<report id=\"RPAGES00000000000042\" desc=\"P\" pwidth=\"40\"><head><input_fields/>"
				+ "<layout id=\"h\"><lline id=\"h.1\"><special col=\"1\" width=\"3\" type=\"pageno\"/><text col=\"5\" content=\"of %npages;\"/></lline></layout></head><body>"
				+ "<row layout=\"h.1\"><e>i</e></row><pagebreak/><row layout=\"h.1\"><e>1</e></row><pagebreak/><row layout=\"h.1\"><e>2</e></row></body></report>");
		File pdf = tmp.newFile("pages.pdf");
		BMLConverter.main(new String[] { "PDF", bml.getPath(), pdf.getPath() });

		assertTrue(PdfFiles.text(pdf).matches("(?s).*1\\s+of 2.*2\\s+of 2.*"));
	}

	@Test
	public void marginsOfAWidePageSizeAreInCm() throws Exception {
		// pagewidth and pageheight are in centimetres: 29.7 cm times 72 over 2.54 is 841.9 points,
		// checked as 842.
		File bml = PdfFiles.write(tmp.getRoot(), "wide.bml", PdfFiles.read(EXAMPLE).replace("pwidth=\"80\"", "pwidth=\"80\" pagewidth=\"29.7\" pageheight=\"21\""));
		File pdf = tmp.newFile("wide.pdf");
		BMLConverter.main(new String[] { "PDF", bml.getPath(), pdf.getPath() });

		assertEquals(842, new PdfReader(pdf.getPath()).getPageSizeWithRotation(1).getWidth(), 1);
		// the left margin of 2 cm
		assertEquals(2 * 72 / 2.54, PdfFiles.words(pdf).get("North")[0], 0.5);
	}

	@Test
	public void defaultSettingsAreFoundInAFolderWithASpace() throws Exception {
		// A symbolic link to target/classes inside a folder named with a space puts a space into
		// the location the converter's classes are loaded from.
		File classes = new File(tmp.newFolder("with space"), "classes");
		Files.createSymbolicLink(classes.toPath(), new File("target/classes").getAbsoluteFile().toPath());
		// the converter's own classes from that folder, the libraries from the test's class path
		ClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Taking the loading lock and checking findLoadedClass first keeps a class from
				// being defined twice by this loader, which would throw a LinkageError.
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					return loaded != null ? loaded : name.startsWith("com.calravio.") ? findClass(name) : super.loadClass(name, resolve);
				}
			}
		};
		// The BML2PDF loaded here is a different class from the test's BML2PDF, so its static
		// getPDFProperties can only be called by reflection.
		Properties props = (Properties) loader.loadClass(BML2PDF.class.getName()).getMethod("getPDFProperties").invoke(null);

		assertTrue(props.containsKey("default-proportional-font"));
	}

	@Test
	public void pdfPropsArgumentNamesTheSettingsFile() throws Exception {
		// A pwidth of 80 reaches the landscape threshold of 60, so the page is turned: 842 points
		// is the long side of A4.
		File props = PdfFiles.write(tmp.getRoot(), "my.properties", "default-proportional-font=/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf\nlandscape=60\n");
		File pdf = tmp.newFile("props.pdf");
		BMLConverter.main(new String[] { "PDF", EXAMPLE.getPath(), pdf.getPath(), "pdfprops=" + props.getPath() });

		PdfReader reader = new PdfReader(pdf.getPath());
		// pwidth 80 reaches landscape=60: rotated A4
		assertEquals(842, reader.getPageSizeWithRotation(1).getWidth(), 1);
		// pdffonts lists the fonts of the PDF, where the serif font from the settings file must
		// appear.
		assertTrue(PdfFiles.run("pdffonts", pdf.getPath()).contains("DejaVuSerif"));
	}

	@Test
	public void landscapeConversionAlwaysGivesA4Landscape() throws Exception {
		File pdf = tmp.newFile("landscape.pdf");
		// PDFL turns the page to A4 landscape whatever the report width, 842 by 595 points.
		BMLConverter.main(new String[] { "PDFL", EXAMPLE.getPath(), pdf.getPath() });

		Rectangle size = new PdfReader(pdf.getPath()).getPageSizeWithRotation(1);
		assertEquals(842, size.getWidth(), 1);
		assertEquals(595, size.getHeight(), 1);
		assertTrue(PdfFiles.text(pdf).contains("1250.00"));
	}

	@Test
	public void fontSizeFactorChangesTheTextSize() throws Exception {
		File small = tmp.newFile("small.pdf");
		File large = tmp.newFile("large.pdf");
		// The last argument is the font size factor; doubling it must double the width of the same
		// word to within 0.1.
		BMLConverter.main(new String[] { "PDF_FontSize", EXAMPLE.getPath(), small.getPath(), "1" });
		BMLConverter.main(new String[] { "PDF_FontSize", EXAMPLE.getPath(), large.getPath(), "2" });

		float[] smallWord = PdfFiles.words(small).get("North");
		float[] largeWord = PdfFiles.words(large).get("North");
		assertEquals(2, (largeWord[2] - largeWord[0]) / (smallWord[2] - smallWord[0]), 0.1);
	}

	@Test
	public void notoFontFolderPutsArabicTextInNotoSansArabic() throws Exception {
		// A folder is given instead of a font file, and a value that mixes Latin and Arabic must
		// use NotoSansArabic for the Arabic part and NotoSans for the rest.
		File props = PdfFiles.write(tmp.getRoot(), "noto.properties", "default-proportional-font=/usr/share/fonts/truetype/noto\n");
		File bml = PdfFiles.write(tmp.getRoot(), "arabic.bml", """
				<report id="RARABIC0000000000042" desc="Arabic" pwidth="40">
				  <head><input_fields/><layout id="a"><lline id="a.1"><field col="1" width="30"/></lline></layout></head>
				  <body><row layout="a.1"><e>Total مرحبا</e></row></body>
				</report>
				""");
		File pdf = tmp.newFile("arabic.pdf");
		BMLConverter.main(new String[] { "PDF", bml.getPath(), pdf.getPath(), "pdfprops=" + props.getPath() });

		String fonts = PdfFiles.run("pdffonts", pdf.getPath());
		assertTrue(fonts, fonts.contains("NotoSansArabic-Regular"));
		assertTrue(fonts, fonts.contains("NotoSans-Regular"));
	}

	@Test
	public void bidiFlagMirrorsTheColumns() throws Exception {
		File pdf = tmp.newFile("bidi.pdf");
		// The final true is the bidi flag; the other options are off or null.
		BML2PDF.convertToPDF(EXAMPLE.getPath(), pdf.getPath(), false, false, null, null, true);

		Map<String, float[]> words = PdfFiles.words(pdf);
		// the first column is on the right
		assertTrue(words.get("North")[0] > words.get("05/03/2024")[2]);
	}

	@Test
	public void exactPositioningPlacesCellsInMmAndRowsAtTheirHeights() throws Exception {
		File pdf = tmp.newFile("exact.pdf");
		BMLConverter.main(new String[] { "PDF", PdfFiles.write(tmp.getRoot(), "exact.bml", EXACT).getPath(), pdf.getPath() });

		Map<String, float[]> words = PdfFiles.words(pdf);
		// Points per millimetre, 72 over 25.4, about 2.835.
		float mm = 72f / 25.4f;
		// 20 mm margin plus xpos 10 mm
		assertEquals(30 * mm, words.get("Alpha")[0], 0.5);
		assertEquals(30 * mm, words.get("Label")[0], 0.5);
		// Label has ypos 12 and Alpha ypos 5 in the same layout, so Label lies 7 mm lower.
		assertEquals(7 * mm, words.get("Label")[1] - words.get("Alpha")[1], 0.5);
		// right aligned in its box from 100 to 140 mm
		assertEquals(160 * mm, words.get("Beta")[2], 0.5);
		// the next row is 20 mm lower
		assertEquals(20 * mm, words.get("Gamma")[1] - words.get("Alpha")[1], 0.5);
		// a fixed offset of 200 mm from the page top
		assertEquals(200 * mm, words.get("Fixed")[1], 5);
		// colours and borders from the cell attributes
		String content = new String(new PdfReader(pdf.getPath()).getPageContent(1), "ISO-8859-1");
		// The fill colours red from fgcolor and yellow from bgcolor use rg, the stroking colour
		// blue from the border uses RG.
		assertTrue(content.contains("1 0 0 rg"));
		assertTrue(content.contains("1 1 0 rg"));
		assertTrue(content.contains("0 0 1 RG"));
	}

	@Test
	public void backgroundImagesFillThePageOrTheLayoutUnlessTheyKeepTheirRatio() throws Exception {
		File png = tmp.newFile("background.png");
		// A 10 by 10 red square; a square source image makes uneven scaling show as differing
		// resolutions.
		BufferedImage red = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = red.getGraphics();
		graphics.setColor(Color.RED);
		graphics.fillRect(0, 0, 10, 10);
		ImageIO.write(red, "png", png);
		// The same report is converted once with the ratio kept and once without.
		for (String preserveRatio : new String[] { "true", "false" }) {
			File props = PdfFiles.write(tmp.getRoot(), preserveRatio + ".properties", "default-proportional-font=/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf\n"
					+ "backgroundImage=" + png.getPath() + "\nbackgroundImagePreserveRatio=" + preserveRatio + "\n");
			File pdf = tmp.newFile(preserveRatio + ".pdf");
			BMLConverter.main(new String[] { "PDF", EXAMPLE.getPath(), pdf.getPath(), "pdfprops=" + props.getPath() });

			// page, num, type, width, height, color, comp, bpc, enc, interp, object, ID, x-ppi, y-ppi
			String[] image = PdfFiles.run("pdfimages", "-list", pdf.getPath()).split("\n")[2].trim().split("\\s+");
			// Equal resolutions mean the image kept its ratio, which must hold exactly when
			// backgroundImagePreserveRatio is true.
			assertEquals(preserveRatio, image[12].equals(image[13]) + "");
		}
		// a layout's background goes behind the rows of its first lline
		File bml = PdfFiles.write(tmp.getRoot(), "layout.bml", "<report id=\"RLAYOUT0000000000042\" desc=\"L\" pwidth=\"40\"><head><input_fields/>"
				+ "<layout id=\"m\" backgroundImage=\"" + png.getPath() + "\"><lline id=\"m.1\"><field col=\"1\" width=\"20\"/></lline></layout></head>"
				+ "<body><row layout=\"m.1\"><e>Text</e></row></body></report>");
		File pdf = tmp.newFile("layout.pdf");
		BMLConverter.main(new String[] { "PDF", bml.getPath(), pdf.getPath() });
		// Renders the first page at 20 dpi to page-1.png, enough to spot the red background.
		PdfFiles.run("pdftoppm", "-r", "20", "-png", pdf.getPath(), new File(tmp.getRoot(), "page").getPath());
		BufferedImage page = ImageIO.read(new File(tmp.getRoot(), "page-1.png"));
		boolean redOnPage = false;
		for (int y = 0; y < page.getHeight(); y++) {
			for (int x = 0; x < page.getWidth(); x++) {
				Color pixel = new Color(page.getRGB(x, y));
				// Any clearly red pixel counts as the layout background being drawn.
				redOnPage |= pixel.getRed() > 200 && pixel.getGreen() < 60 && pixel.getBlue() < 60;
			}
		}
		assertTrue(redOnPage);
	}

	@Test
	public void saveLinesWrapsTheTextToTheWidth() throws Exception {
		File text = PdfFiles.write(tmp.getRoot(), "text.txt", "one two three four five six seven eight nine ten\nshort\n");
		File out = new File(tmp.getRoot(), "lines.txt");
		String font = "/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf";
		// 10 pt mono: 6.02 pt a character, 30 mm holds 14 characters
		int lines = BML2PDF.saveLines(text.getPath(), out.getPath(), font, 10, 30);

		assertEquals("one two three\nfour five six\nseven eight\nnine ten\nshort\n", PdfFiles.read(out));
		// saveLines returns the number of lines it wrote: four wrapped lines plus short make 5.
		assertEquals(5, lines);
		// the default font wraps too
		assertTrue(BML2PDF.getNumberOfLines(text.getPath(), null, 10, 30) > 2);
	}
}
