package com.calravio.bml.birt;

import java.util.Vector;

import org.xml.sax.Attributes;

public class ReportLayout
{
	String id;
	String font;
	
	/**
	 * Lines are kept in the order they are added.
	 */
	Vector<ReportLine> lines = new Vector<ReportLine>();
	/**
	 * Constructor for parsing. Read the id and font attributes and store them.
	 * 
	 * @param aAttrs
	 */
	public ReportLayout(Attributes aAttrs)
	{
		this.id = aAttrs.getValue("id");
		this.font = aAttrs.getValue("font");
	}

	public void add(ReportLine aLine)
	{
		this.lines.add(aLine);
	}
}
