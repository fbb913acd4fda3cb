/*
 * Holds a report's name, page width and font taken from SAX element attributes, and collects
 * layouts added in call order, whose fields getAllFields flattens into one list.
 */
package com.calravio.bml.birt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;

public class ReportModel {
	private String m_name;
	private int m_width;				// Width in characters
	private String m_font;

	Vector<ReportLayout> layouts = new Vector<ReportLayout>();
	
	public ReportModel(Attributes attributes) {
		m_name = attributes.getValue("desc");
		String value = attributes.getValue("pwidth");
		// A missing pwidth gives 132, while a non-numeric value makes the constructor throw
		// NumberFormatException.
		m_width = (value != null ? Integer.parseInt(value) : 132);	// Default 
		m_font = attributes.getValue("font");
	}
	
	public String getName() {
		return m_name;
	}

	public int getPageWidth() {
		return m_width;
	}
	
	public String getFont() {
		return m_font;
	}
	
	// Every field on every line of every layout
	public List<ReportField> getAllFields() {
		// A new list is built on each call, ordered by layout, then line, then field. A model with
		// no layouts yields an empty list.
		List<ReportField> result = new ArrayList<ReportField>();
		
		for (ReportLayout layout : layouts) {
			Iterator<ReportLine> iterator = layout.lines.iterator();
			while (iterator.hasNext()) {
				ReportLine line = iterator.next();
				for (ReportField field : line.fields)
					result.add(field);
			}
		}
		
		return result;
	}
	
	public void add(ReportLayout layout) {
		layouts.add(layout);
	}
}
