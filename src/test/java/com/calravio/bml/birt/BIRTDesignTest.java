/*
 * Tests the conversion of BML input into BIRT report designs. Each test writes a small template
 * design into a temporary folder and runs the converter, either through BMLConverter.main with the
 * "BIRTDesign" mode or through BML2BIRTDesign.convertBML directly. It then checks the written
 * design in one of two ways: by reopening it with the BIRT model API, or by searching its raw XML
 * for resultSetColumn properties.
 */
package com.calravio.bml.birt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calravio.bml.BML2BIRTDesign;
import com.calravio.bml.BMLConverter;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.TableHandle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BIRTDesignTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so written files never carry
	 * over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a master page, a first shared style and a text item named Title in a cell */
	private static final String TEMPLATE = """
			<?xml version="1.0" encoding="UTF-8"?>
			<report xmlns="http://www.eclipse.org/birt/2005/design" version="3.2.23">
			  <styles><style name="report" id="2"><property name="fontSize">10pt</property></style></styles>
			  <page-setup><simple-master-page name="Simple MasterPage" id="3"/></page-setup>
			  <body><grid id="4"><column id="5"/><column id="6"/><row id="7">
			    <cell id="8"><text name="Title" id="9"><text-property name="content">Title</text-property></text></cell><cell id="10"/>
			  </row></grid></body>
			</report>
			""";

	/**
	 * Call this at most once per test, because TemporaryFolder.newFile throws when the name
	 * already exists in the folder.
	 */
	private File template() throws Exception {
		File template = tmp.newFile("template.rptdesign");
		Files.write(template.toPath(), TEMPLATE.getBytes(StandardCharsets.UTF_8));
		return template;
	}

	@Test
	public void designHasATableRowPerLlineAndADataItemPerField() throws Exception {
		File template = template();
		File design = new File(tmp.getRoot(), "example.rptdesign");
		// The arguments are the mode, the version, the BML input path (resolved against the
		// working directory), the output design and the template.
		BMLConverter.main(new String[] { "BIRTDesign", "1.0", "example.bml", design.getPath(), template.getPath() });

		ReportDesignHandle handle = ReportDesign.cEngine.newSessionHandle(ULocale.getDefault()).openDesign(design.getPath());
		TableHandle table = (TableHandle) handle.findElement("tabledata");
		// a row for page breaks, one for empty lines, then one per lline
		assertEquals(2 + 4, table.getDetail().getCount());
		// The template's Title text reads "Title", so this passes only if the converter rewrote
		// that content.
		assertEquals("Sales per region", handle.findElement("Title").getStringProperty("content"));
		handle.close();
		// a data item per field
		String xml = new String(Files.readAllBytes(design.toPath()), StandardCharsets.UTF_8);
		for (String field : new String[] { "header.1.1.1", "detail.1.1.1", "detail.1.1.2", "detail.1.1.3", "detail.1.1.4" }) {
			// The field name is the assertion message, so a failure names the missing column.
			assertTrue(field, xml.contains("<property name=\"resultSetColumn\">" + field + "</property>"));
		}
	}

	@Test
	public void aTextWithoutContentIsAnEmptyText() throws Exception {
		File bml = tmp.newFile("text.bml");
		// The text element has no content and the line holds one field, which must still yield a
		// data item bound to detail.1.1.1.
		Files.write(bml.toPath(), ("<report id=\"RTEXT000000000000042\" desc=\"Texts\" pwidth=\"40\"><head><input_fields/><layout id=\"detail.1\">"
				+ "<lline id=\"detail.1.1\"><text col=\"1\"/><field col=\"5\" width=\"10\" fldname=\"a\"/></lline></layout></head><body/></report>").getBytes(StandardCharsets.UTF_8));
		File design = new File(tmp.getRoot(), "text.rptdesign");
		BML2BIRTDesign.convertBML("1.0", bml.getPath(), design.getPath(), template().getPath());

		String xml = new String(Files.readAllBytes(design.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<property name=\"resultSetColumn\">detail.1.1.1</property>"));
	}
}
