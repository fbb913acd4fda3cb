/*
 * Runs the Cognos design, Cognos data, BIRT data and Rosettanet conversions through
 * BMLConverter.main and checks parts of the files they write. convert() runs the converter and
 * then reads the file named out, so out must be the output path given among the arguments. Most
 * tests convert example.bml from the working directory; the others first write a small report into
 * the temporary folder. The XML is mostly matched as strings, so attribute order and spacing are
 * checked too, except in the escaping test, which parses the output with the DOM parser.
 */
package com.calravio.bml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Cognos, BIRT data and Rosettanet conversions of the example BML.
 */
public class ConversionsTest {

	/**
	 * A fresh folder for each test, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A relative path, so the tests must run from the folder that holds example.bml.
	 */
	private static final String EXAMPLE = "example.bml";

	/**
	 * PdfFiles.read reads any file as UTF-8, not only PDFs, so it also serves the XML and CSV
	 * outputs.
	 */
	private String convert(File out, String... args) throws Exception {
		BMLConverter.main(args);
		return PdfFiles.read(out);
	}

	@Test
	public void cognosDesignHoldsTheBlocksLinesAndDataItems() throws Exception {
		File out = new File(tmp.getRoot(), "design.xml");
		String xml = convert(out, "CognosDesign", EXAMPLE, out.getPath(), "alice");

		// The declaration, the root element and the page width are matched exactly as written,
		// including the space before the closing bracket of ReportDesign.
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><ReportDesign id=\"sa000000000042_not_used\" pageWidth=\"80\" >"));
		assertTrue(xml.contains("<Header id=\"header.1\" sequenceNumber=\"1\"><Line lineNumber=\"1\">"));
		assertTrue(xml.contains("<TopLevel><GroupingDataItem id=\"region\" dataType=\"xs:string\">"));
		// A detail block sits in ChildLevel under the grouping data item of TopLevel, and each
		// field gives its start column, its bold flag and a DataItem with type, id and width.
		assertTrue(xml.contains("<ChildLevel><Detail id=\"detail.1\" sequenceNumber=\"1\"><Line lineNumber=\"1\"><Field startPosition=\"1\" bold=\"false\" ><DataItem dataType=\"xs:string\" id=\"detail.1.1.1\" width=\"20\""));
		assertTrue(xml.endsWith("</Detail></ChildLevel></TopLevel></ReportDesign>"));
	}

	@Test
	public void cognosDataWritesTheUserAndTheFieldValuesOfTheDataFile() throws Exception {
		File out = new File(tmp.getRoot(), "data.xml");
		// CognosData takes a design file name, the data file, the output and the user; the user
		// argument must appear as the user attribute of ReportInstance.
		String xml = convert(out, "CognosData", "no-design.bml", EXAMPLE, out.getPath(), "alice");

		// The ReportInstance id is the same one the design conversion writes for this report.
		assertTrue(xml, xml.contains("<ReportsDocument><ReportInstance id=\"sa000000000042_not_used\" user=\"alice\">"));
		assertTrue(xml.contains("<Header layoutBlockID=\"header.1\"><Line layoutLineNumber=\"1\"><Field layoutDataItemID=\"header.1.1.1\"><Value>1</Value></Field></Line>"));
		assertTrue(xml.contains("<GroupingDataItemValue>North</GroupingDataItemValue>"));
		// Each detail field is written as a Value under its layoutDataItemID, with the dates in
		// dashed form.
		assertTrue(xml.contains("<Detail layoutBlockID=\"detail.1\"><Line layoutLineNumber=\"1\"><Field layoutDataItemID=\"detail.1.1.1\"><Value>North</Value></Field><Field layoutDataItemID=\"detail.1.1.2\"><Value>05-03-2024</Value></Field>"));
		assertTrue(xml.endsWith("</ReportInstance></ReportsDocument>"));
	}

	@Test
	public void cognosDesignGivesATallTextItsTextOnEachLine() throws Exception {
		// The text of height 2 in the first lline reaches into the second lline, whose own only
		// cell is the field at column 10.
		File bml = PdfFiles.write(tmp.getRoot(), "tall.bml", "<report id=\"RTALL000000000000042\" desc=\"Tall\" pwidth=\"40\"><head><input_fields/>"
				+ "<layout id=\"detail.1\"><lline id=\"detail.1.1\"><text col=\"1\" height=\"2\" content=\"Label\"/><field col=\"10\" width=\"5\" fldname=\"a\"/></lline>"
				+ "<lline id=\"detail.1.2\"><field col=\"10\" width=\"5\" fldname=\"b\"/></lline></layout></head><body/></report>");
		File out = new File(tmp.getRoot(), "tall.xml");
		String xml = convert(out, "CognosDesign", bml.getPath(), out.getPath(), "alice");

		// The second Line must repeat the Label text at start position 1, ahead of the field at
		// 10; (?s) lets .* run across line breaks.
		assertTrue(xml, xml.matches("(?s).*<Line lineNumber=\"2\"><Field startPosition=\"1\" bold=\"false\" >\\s*<Text><!\\[CDATA\\[Label\\]\\]></Text></Field><Field startPosition=\"10\".*"));
		// a file that cannot be read is reported to the caller
		assertThrows(RuntimeException.class, () -> BML2CognosDesign.convertBML(new File(tmp.getRoot(), "missing.bml").getPath(), out.getPath(), "alice"));
	}

	@Test
	public void cognosDataWritesTheFooterAfterTheLastSortGroup() throws Exception {
		// The footer row stands in the body after the sortgroup, not inside it.
		File bml = PdfFiles.write(tmp.getRoot(), "footer.bml", "<report id=\"RFOOT000000000000042\" desc=\"Footer\" pwidth=\"40\"><head><input_fields/>"
				+ "<layout id=\"detail.1\"><lline id=\"detail.1.1\"><field col=\"1\" width=\"10\" fldname=\"amount\"/></lline></layout>"
				+ "<layout id=\"footer.1\"><lline id=\"footer.1.1\"><field col=\"1\" width=\"10\" fldname=\"total\"/></lline></layout></head><body>"
				+ "<sortgroup id=\"1\" groupvalue=\"A\"><row layout=\"detail.1.1\"><e>5</e></row></sortgroup><row layout=\"footer.1.1\"><e>Total 5</e></row></body></report>");
		File out = new File(tmp.getRoot(), "footer.xml");
		String xml = convert(out, "CognosData", "no-design.bml", bml.getPath(), out.getPath(), "alice");

		// The Footer element must follow the closing TopLevel, so it comes after all grouped data
		// rather than inside the last group.
		assertTrue(xml, xml.matches("(?s).*</TopLevel>\\s*<Footer layoutBlockID=\"footer.1\"><Line layoutLineNumber=\"1\"><Field layoutDataItemID=\"footer.1.1.1\"><Value>Total 5</Value>.*"));
	}

	@Test
	public void birtDataWritesTheHeaderOfIdsAndARecordPerRow() throws Exception {
		File out = new File(tmp.getRoot(), "data.csv");
		// BIRTData takes the user, a version string, the BML file and the output path, in that
		// order.
		String csv = convert(out, "BIRTData", "alice", "1.0", EXAMPLE, out.getPath());

		// Records are split on the platform line separator, so the CSV is expected to end its
		// lines with it.
		String[] records = csv.split(System.lineSeparator());
		// A header record plus one record per body row: three rows in the example.
		assertEquals(4, records.length);
		// The header names the pagebreak and emptyline columns, then each lline id followed by the
		// ids of its fields; every record ends with a comma.
		assertEquals("pagebreak,emptyline,header.1.1,header.1.1.1,header.1.2,header.1.3,detail.1.1,detail.1.1.1,detail.1.1.2,detail.1.1.3,detail.1.1.4,", records[0]);
		// A row writes its lline id into that id's column and its values into the field columns;
		// columns of llines without a value hold only the lline id, and header columns stay empty
		// in rows that carry no header.
		assertEquals(",,header.1.1,1,header.1.2,header.1.3,detail.1.1,North,05-03-2024,1250.00,first quarter,", records[1]);
		assertEquals(",,,,,,detail.1.1,North,17-04-2024,75.50-,refund,", records[2]);
		// A page break before a row puts pagebreak into the first column of that row's record.
		assertEquals("pagebreak,,header.1.1,2,header.1.2,header.1.3,detail.1.1,South,21-06-2024,980.25,second quarter,", records[3]);
	}

	@Test
	public void rosettanetGroupsTheLinesBySortGroup() throws Exception {
		File out = new File(tmp.getRoot(), "rosettanet.xml");
		String xml = convert(out, "Rosettanet", EXAMPLE, out.getPath());

		assertTrue(xml, xml.contains("<ReportLayout>SA000000000042</ReportLayout>"));
		// Each sortgroup becomes its own GROUPregion element holding a Line1 whose fields are
		// elements named by fldname with the flddesc text as description; the refund line stays in
		// the first group and the South row starts a second one.
		assertTrue(xml.matches("(?s).*<GROUPregion>\\s*<Line1>\\s*<region description=\"Region\">North</region><date description=\"Date\">05-03-2024</date><amount description=\"Amount\">1250.00</amount>.*"
				+ "<amount description=\"Amount\">75.50-</amount><note description=\"Note\">refund</note></Line1></GROUPregion>\\s*<GROUPregion>\\s*<Line1>\\s*<region description=\"Region\">South</region>.*</Report>"));
	}

	@Test
	public void rosettanetEscapesMarkupInValuesAndDescriptions() throws Exception {
		// The description and flddesc hold entity references, and the value is a CDATA section
		// with a raw less-than sign and ampersand.
		File bml = PdfFiles.write(tmp.getRoot(), "markup.bml", "<report id=\"RMARKUP00000000000042\" desc=\"Sales &amp; more\" pwidth=\"40\"><head><input_fields/>"
				+ "<layout id=\"d\"><lline id=\"d.1\"><field col=\"1\" width=\"20\" fldname=\"note\" flddesc=\"Note &amp; &lt;remark&gt;\"/></lline></layout></head>"
				+ "<body><row layout=\"d.1\"><e><![CDATA[x<y & z]]></e></row></body></report>");
		File out = new File(tmp.getRoot(), "markup.xml");
		convert(out, "Rosettanet", bml.getPath(), out.getPath());

		// The parse fails unless the output escapes markup; the parser turns entities back into
		// characters, so the checks compare plain text.
		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out);
		assertEquals("Sales & more", xml.getElementsByTagName("desc").item(0).getTextContent());
		Element note = (Element) xml.getElementsByTagName("note").item(0);
		assertEquals("Note & <remark>", note.getAttribute("description"));
		assertEquals("x<y & z", note.getTextContent());
	}
}
