/*
 * Checks the bar code images that BML2PDF draws for BML2HTML.BarCode values by reading them back
 * with ZXing's MultiFormatReader. The end-to-end test converts a small report with BMLConverter,
 * pulls the embedded images out of the PDF with poppler's pdfimages and decodes each one. The
 * other tests call getBarcodeImage directly through image(), which always passes the size
 * arguments 20 and 3. Every image goes through decode(), which first sets it on a white border,
 * because a symbol drawn edge to edge gives the reader no quiet zone to find it by.
 */
package com.calravio.bml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BarcodeTest {

	/**
	 * Each test gets its own empty folder, removed afterwards, so the BML, PDF and extracted PNG
	 * files of one test never meet those of another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** decodes the image on a white quiet zone */
	private static Result decode(BufferedImage image) throws Exception {
		// The canvas is 100 pixels larger each way and the image is drawn at offset 50, leaving 50
		// white pixels on every side: a 200 by 80 image becomes 300 by 180. TYPE_INT_RGB has no
		// alpha channel.
		BufferedImage padded = new BufferedImage(image.getWidth() + 100, image.getHeight() + 100, BufferedImage.TYPE_INT_RGB);
		Graphics g = padded.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, padded.getWidth(), padded.getHeight());
		g.drawImage(image, 50, 50, null);
		// With the scan width equal to the padded width, getRGB returns the pixels row after row,
		// the order RGBLuminanceSource expects.
		int[] pixels = padded.getRGB(0, 0, padded.getWidth(), padded.getHeight(), null, 0, padded.getWidth());
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(padded.getWidth(), padded.getHeight(), pixels)));
		// TRY_HARDER makes the reader search each image more thoroughly; decode throws when it
		// finds no symbol, which fails the test.
		return new MultiFormatReader().decode(bitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
	}

	private static BufferedImage image(int type, String j4lType, String value, String options) {
		// The second argument of getBarcodeImage is null in every call in this class.
		return new BML2PDF().getBarcodeImage(new BML2HTML.BarCode(type, j4lType, value, 20, 3, options), null);
	}

	@Test
	public void barcodeCellsDrawTheRowValuesInThePdf() throws Exception {
		// Types 1010, 1 and 10 must each decode to their row value, while type 99 has no symbology
		// and must instead produce the message checked at the end.
		File bml = PdfFiles.write(tmp.getRoot(), "barcodes.bml", """
				<report id="RBARCODE000000000042" desc="Barcodes" pwidth="80">
				  <head><input_fields/><layout id="b">
				    <lline id="b.1"><barcode col="1" width="20" height="4" type="1010"/><barcode col="30" width="40" height="4" type="1"/></lline>
				    <lline id="b.2"><barcode col="1" width="40" height="4" type="10"/></lline>
				    <lline id="b.3"><barcode col="1" width="20" height="3" type="99"/></lline>
				  </layout></head>
				  <body>
				    <row layout="b.1"><e>https://example.org/q?id=42</e><e>4006381333931</e></row>
				    <emptyline/><emptyline/><emptyline/><emptyline/>
				    <row layout="b.2"><e>ABC-123</e></row>
				    <emptyline/><emptyline/><emptyline/><emptyline/>
				    <row layout="b.3"><e>x</e></row>
				  </body>
				</report>
				""");
		File pdf = tmp.newFile("barcodes.pdf");
		BMLConverter.main(new String[] { "PDF", bml.getPath(), pdf.getPath() });

		// pdfimages writes each embedded image as a PNG whose name starts with img in the
		// temporary root; filtering on that prefix keeps the BML and PDF files out of the loop.
		PdfFiles.run("pdfimages", "-png", pdf.getPath(), new File(tmp.getRoot(), "img").getPath());
		// The values are compared as a set, so the order in which pdfimages numbers the images
		// does not matter and equal values collapse into one.
		Set<String> values = new HashSet<String>();
		for (File png : tmp.getRoot().listFiles((dir, name) -> name.startsWith("img"))) {
			values.add(decode(ImageIO.read(png)).getText());
		}
		assertEquals(Set.of("https://example.org/q?id=42", "4006381333931", "ABC-123"), values);
		// The unsupported type appears as a line of text in the PDF rather than as an image.
		assertTrue(PdfFiles.text(pdf).contains("Unsupported bar code: 99"));
	}

	@Test
	public void getBarcodeImageReturnsADecodableImage() throws Exception {
		// Type 1005 must give a Data Matrix symbol; checking the format as well as the text tests
		// the type mapping.
		Result result = decode(image(1005, null, "Data Matrix 42", null));

		assertEquals(BarcodeFormat.DATA_MATRIX, result.getBarcodeFormat());
		assertEquals("Data Matrix 42", result.getText());
	}

	@Test
	public void bmlTypesMapToTheirSymbologies() throws Exception {
		// Each row holds a BML type, a value the symbology accepts and the format ZXing must
		// report; types 9 and 14 both map to Code 39.
		Object[][] cases = {
				{ 2, "96385074", BarcodeFormat.EAN_8 },
				{ 5, "036000291452", BarcodeFormat.UPC_A },
				{ 6, "01234565", BarcodeFormat.UPC_E },
				{ 7, "12345670", BarcodeFormat.ITF },
				{ 9, "CODE39", BarcodeFormat.CODE_39 },
				{ 14, "CODE39", BarcodeFormat.CODE_39 },
				{ 11, "0101234567890128", BarcodeFormat.CODE_128 },
				{ 17, "A12345B", BarcodeFormat.CODABAR },
				{ 37, "CODE93", BarcodeFormat.CODE_93 },
				{ 1003, "PDF417 text", BarcodeFormat.PDF_417 },
				{ 1004, "Aztec text", BarcodeFormat.AZTEC },
				{ 1010, "QR text", BarcodeFormat.QR_CODE } };
		for (Object[] c : cases) {
			Result result = decode(image((Integer) c[0], null, (String) c[1], null));
			assertEquals("type " + c[0], c[2], result.getBarcodeFormat());
			// The decoded text only has to be contained in the input, because some readers drop
			// characters such as Codabar's start and stop letters.
			assertTrue("type " + c[0], ((String) c[1]).contains(result.getText()));
		}
		// the J4L type name takes precedence over the numeric type
		assertEquals(BarcodeFormat.QR_CODE, decode(image(1, "QRCODE", "QR text", null)).getBarcodeFormat());
		// the types ZXing lacks are drawn as bars with their text under them
		for (int type : new int[] { 16, 29, 30, 31 }) {
			// These types have no ZXing reader, so only the shape is checked: drawn bars with text
			// under them are wider than they are high.
			BufferedImage drawn = image(type, null, "12345", null);
			assertTrue("type " + type, drawn.getWidth() > drawn.getHeight());
		}
		for (String name : new String[] { "MSI", "IND25", "MAT25" }) {
			// Type 0 with a J4L name still yields an image, so the name alone selects the
			// symbology.
			assertNotNull(name, image(0, name, "12345", null));
		}
		// A type that is unknown and has no name gives null, the same type the PDF test expects to
		// be reported as unsupported.
		assertNull(image(99, null, "12345", null));
	}

	@Test
	public void rotateOptionTurnsTheBarcode() throws Exception {
		// Only the options string differs between the two bar codes, so the straight image is the
		// reference for the turned one.
		BML2HTML.BarCode barcode = new BML2HTML.BarCode(10, null, "ABC-123", 20, 3, "rotate=90");
		BufferedImage turned = new BML2PDF().getBarcodeImage(barcode, null);
		BML2HTML.BarCode straight = new BML2HTML.BarCode(10, null, "ABC-123", 20, 3, null);
		BufferedImage image = new BML2PDF().getBarcodeImage(straight, null);

		assertTrue(barcode.isRotated());
		assertFalse(straight.isRotated());
		// A quarter turn swaps width and height, and the turned image is 3 pixels longer on its
		// new height and 3 shorter on its new width: a straight 120 by 40 image turns into 37 by
		// 123.
		assertEquals(image.getWidth(), turned.getHeight() - 3);
		assertEquals(image.getHeight() - 3, turned.getWidth());
	}
}
