/*
 * Checks the HTML conversion of BML reports and the parsing helpers of BML2HTML. html() writes a
 * BML string to a file, converts it with BMLConverter and returns the HTML, and report() wraps
 * layouts and rows into a minimal 30 column report. The assertions match exact table cell markup,
 * so class names, colspans and even spacing inside the tags are part of what is checked.
 */
package com.calravio.bml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RowsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call overwrites in.bml and out.html in the test's folder, so only the latest result can
	 * be read.
	 */
	private String html(String bml) throws Exception {
		File out = new File(tmp.getRoot(), "out.html");
		BMLConverter.main(new String[] { "HTML", PdfFiles.write(tmp.getRoot(), "in.bml", bml).getPath(), out.getPath() });
		return PdfFiles.read(out);
	}

	private static String report(String head, String body) {
		return "<report id=\"RROWS000000000000042\" desc=\"Rows\" pwidth=\"30\"><head><input_fields/>" + head + "</head><body>" + body + "</body></report>";
	}

	@Test
	public void htmlConversionWritesTheRowsAsTheFirstVersionDid() throws Exception {
		File out = tmp.newFile("example.html");
		// convertBML is called directly on example.bml from the working directory.
		BML2HTML.convertBML("example.bml", out.getPath());
		String html = PdfFiles.read(out);

		// the box, the texts, the page number special and the text that waits for the number of pages
		assertTrue(html.contains("<tr><td class='lc'>&nbsp;</td><td class=\"b3\">&nbsp&nbsp</td><td colspan=\"20\" class=\"b1\">&nbsp&nbsp</td><td class=\"b4\">&nbsp&nbsp</td><td colspan=\"37\" class=\"al \"  >&nbsp;</td><td colspan=\"5\" class=\"al \"  >Page</td><td colspan=\"4\" class=\"al \"  >1</td><td colspan=\"11\" class=\"al \"  >of %npages;</td><td class='rc'>&nbsp;</td></tr>"));
		assertTrue(html.contains("<tr><td class='lc'>&nbsp;</td><td class=\"b2\">&nbsp&nbsp</td><td colspan=\"20\" class=\"al \"  > Sales per region   </td><td class=\"b2\">&nbsp&nbsp</td><td class='rc'>&nbsp;</td></tr>"));
		// difo dates and the minus sign of double fields in its own span
		assertTrue(html.contains("<tr><td class='lc'>&nbsp;</td><td colspan=\"24\" class=\"al \"  >North</td><td colspan=\"15\" class=\"al \"  >05/03/2024</td><td colspan=\"12\" class=\"ar bold \"  ><span>1250.00</span><span style='visibility:hidden' >-</span></td><td colspan=\"3\" class=\"al \"  >&nbsp;</td><td colspan=\"20\" class=\"al \"  >first quarter</td><td class='rc'>&nbsp;</td></tr>"));
		assertTrue(html.contains("<span>75.50</span><span >-</span></td>"));
		// The second page opens a div with id 2, and the navigation script jumps to it by that id.
		assertTrue(html.contains("<div id=\"2\" class=\"newpage default-bg\">"));
		assertTrue(html.contains("window.location.href = url + '#2'"));
	}

	@Test
	public void fieldsHigherThanOneLineCarryIntoTheFollowingLlines() throws Exception {
		// The A field of d.1 is two lines high, so it carries into d.2, where the row's first
		// value fills columns 1 to 9; in d.3 nothing carries and that span stays empty.
		String html = html(report("<layout id=\"d\"><lline id=\"d.1\"><field col=\"1\" width=\"5\" height=\"2\"/><field col=\"10\" width=\"5\"/></lline>"
				+ "<lline id=\"d.2\"><field col=\"10\" width=\"5\"/></lline><lline id=\"d.3\"><field col=\"10\" width=\"5\"/></lline></layout>",
				"<row layout=\"d.1\"><e>A1</e><e>B1</e></row><row layout=\"d.2\"><e>A2</e><e>B2</e></row><row layout=\"d.3\"><e>B3</e></row>"));

		assertTrue(html.contains("<td colspan=\"9\" class=\"al \"  >A2</td><td colspan=\"5\" class=\"al \"  >B2</td>"));
		assertTrue(html.contains("<td colspan=\"9\" class=\"al \"  >&nbsp;</td><td colspan=\"5\" class=\"al \"  >B3</td>"));
	}

	@Test
	public void rightToLeftReportsSwapTheLeftAndRightBorders() throws Exception {
		// Without bidi the corner and line characters map to b3, b1 and b4 in order.
		String head = "<layout id=\"b\"><lline id=\"b.1\"><text col=\"1\" content=\"┌─┐\"/></lline><lline id=\"b.2\"><text col=\"1\" content=\"├┼┤\"/></lline></layout>";
		String body = "<row layout=\"b.1\"/><row layout=\"b.2\"/>";

		assertTrue(html(report(head, body)).contains("<td class=\"b3\">&nbsp&nbsp</td><td class=\"b1\">&nbsp&nbsp</td><td class=\"b4\">"));
		// With bidi set to 1 the row is mirrored and the left and right pieces swap classes, so b4
		// comes first and b3 last, and b8 and b7 swap around the crossing piece b11.
		String rtl = html(report("<bidi value=\"1\"/>" + head, body));
		assertTrue(rtl.contains("<td class=\"b4\">&nbsp&nbsp</td><td class=\"b1\">&nbsp&nbsp</td><td class=\"b3\">"));
		assertTrue(rtl.contains("<td class=\"b8\">&nbsp&nbsp</td><td class=\"b11\">&nbsp&nbsp</td><td class=\"b7\">"));
	}

	@Test
	public void imageAndBarcodeCellsWriteTheirPathAndValue() throws Exception {
		// The image value becomes the src of an img tag, the bar code value is written as plain
		// text, and the bgitem takes no cell of its own, since the right border cell follows the
		// bar code.
		String html = html(report("<layout id=\"i\"><lline id=\"i.1\"><image col=\"1\" width=\"5\"/><barcode col=\"6\" width=\"10\" type=\"10\"/><bgitem col=\"1\" width=\"30\" bgcolor=\"#EEEEEE\"/></lline></layout>",
				"<row layout=\"i.1\"><e>logo.png</e><e>ABC-123</e></row>"));

		assertTrue(html.contains("<td colspan=\"5\" class=\"al \"  ><img src=\"logo.png\"/></td><td colspan=\"10\" class=\"al \"  >ABC-123</td><td class='rc'>"));
	}

	@Test
	public void alignmentsAndNumbersFallBackToTheirDefaults() {
		assertEquals(TextCellLayout.LEFT, BML2HTML.getAlign("Left"));
		assertEquals(TextCellLayout.CENTERED, BML2HTML.getAlign("Centered"));
		assertEquals(TextCellLayout.RIGHT, BML2HTML.getAlign("Right"));
		assertEquals(TextCellLayout.TOP, BML2HTML.getAlign("Top"));
		// Middle gives 1; the names must match exactly, so lower-case right and null both fall
		// back to 0.
		assertEquals(1, BML2HTML.getAlign("Middle"));
		assertEquals(TextCellLayout.BOTTOM, BML2HTML.getAlign("Bottom"));
		assertEquals(0, BML2HTML.getAlign("right"));
		assertEquals(0, BML2HTML.getAlign(null));
		assertEquals(2.5, BML2HTML.parseDouble("2.5", -1), 0);
		// A value that does not parse as a number returns the default, as does null.
		assertEquals(-1, BML2HTML.parseDouble("2,5mm", -1), 0);
		assertEquals(-1, BML2HTML.parseDouble(null, -1), 0);
		// Leading spaces are accepted, but a decimal value is not an integer and gives the
		// default.
		assertEquals(7, BML2HTML.parseInt(" 7", 1));
		assertEquals(1, BML2HTML.parseInt("7.5", 1));
		assertEquals(1, BML2HTML.parseInt(null, 1));
	}
}
