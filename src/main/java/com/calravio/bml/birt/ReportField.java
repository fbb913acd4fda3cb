/*
 * Holds one report field read from the attributes of a parsed element, where a kind of "text"
 * means literal content and any other kind means a data item bound by name. The copy constructor
 * produces the field's continuation on the next line with one less height. The getters turn the
 * raw attribute strings into positions, widths, booleans and BIRT alignment values.
 */
package com.calravio.bml.birt;

import org.xml.sax.Attributes;

public class ReportField
{
	private String id;
	
	private String kind;
	private String fldtype;
	private String align;
	private int height;
	private int width;
	private int col;
	private String bold;
	private String underline;
	private String content;
	private String font;

	public ReportField(String aKind, Attributes aAttrs)
	{
		this.kind = aKind;
		this.id = null;

		this.fldtype = aAttrs.getValue("fldtype");
		this.align = aAttrs.getValue("align");
		String aCol = aAttrs.getValue("col");
		// A missing numeric attribute becomes 0; a present but non-numeric one makes
		// Integer.parseInt throw NumberFormatException.
		this.col = (aCol==null) ? 0 : Integer.parseInt(aCol);		
		String aHeight = aAttrs.getValue("height");
		this.height = (aHeight==null) ? 0 : Integer.parseInt(aHeight);		
		String aWidth = aAttrs.getValue("width");
		this.width = (aWidth==null) ? 0 : Integer.parseInt(aWidth);		
		this.bold = aAttrs.getValue("bold");
		this.underline = aAttrs.getValue("underline");
		
		this.content = aAttrs.getValue("content");

		this.font = aAttrs.getValue("font");
		
	}

	/**
	 * The id is reset so that ReportLine.add names the copy after its new line.
	 */
	ReportField(ReportField reportField) {

		this.kind = reportField.kind;
		this.id = null;

		this.fldtype = reportField.fldtype;
		this.align = reportField.align;
		this.col = reportField.col;
		// Example: height 3 gives a copy of height 2, then 1; ReportLine copies only fields taller
		// than 1, so the chain stops there.
		this.height = reportField.height-1;
		this.width = reportField.width;
		this.bold = reportField.bold;
		this.underline = reportField.underline;
		
		this.content = reportField.content;

		this.font = reportField.font;

	}

	public int getStartPosition()
	{
		return col;
	}

	public int getHeight()
	{
		return this.height;
	}
	
	public int getWidth()
	{
		// Text fields measure by content length and ignore the width attribute, so content "Total"
		// gives 5 and null content gives 0.
		return kind.equals("text") ? getText().length() : width;
	}
	
	public String getAlignment()
	{
		// Choose 'left' in doubt
		if ("left".equalsIgnoreCase(align))
		{
			return "left";
		}
		if ("right".equalsIgnoreCase(align))
		{
			return "right";
		}
		if ("centered".equalsIgnoreCase(align))
		{
			return "center";
		}
		
		// Default is set, based on data type
		if ("double".equalsIgnoreCase(fldtype))
		{
			return "right";
		}
		if ("float".equalsIgnoreCase(fldtype))
		{
			return "right";
		}
		if ("integer".equalsIgnoreCase(fldtype))
		{
			return "right";
		}
		if ("long".equalsIgnoreCase(fldtype))
		{
			return "right";
		}
		
		// Fall back on left align
		return "left";
	}
	
	public boolean hasDataItem()
	{
		return !hasText();
	}

	public String getName()
	{
		return this.id;
	}

	public void setName(String string)
	{
		this.id = string;
	}

	public boolean hasText()
	{
		return kind.equals("text");
	}

	public String getText()
	{
		return this.content == null ? "" : this.content;
	}

	public boolean isBold()
	{
		return "yes".equalsIgnoreCase(bold);
	}

	public boolean isUnderlined()
	{
		return "yes".equalsIgnoreCase(underline);
	}
}
