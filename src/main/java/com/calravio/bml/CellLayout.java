/*
 * Holds the layout of one table cell: its starting column, width, optional text, style and
 * barcode; cells sort by column and can be copied shallowly.
 */
package com.calravio.bml;

public class CellLayout implements Comparable<CellLayout>, Cloneable {
	private int m_col;
	private int m_width;
	private String m_text;
	private Style m_style;
	private BML2HTML.BarCode m_barCode; 
	
	public CellLayout(int col, int width) {
		m_col = col;
		m_width = width;
	}
	
	@Override
	public int compareTo(CellLayout cell) {
		// Orders cells by ascending column; a cell at column 2 compared with one at column 5 gives
		// -3.
		return m_col - cell.m_col;
	}
	
	public CellLayout copy() {
		try {
			// The clone is shallow, so the copy shares the same Style and barcode objects with
			// this cell.
			return (CellLayout)clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	@Override
	public String toString() {
		return "[col=" + m_col + "; width=" + m_width + "; text=" + m_text + "]";
	}

	public int getCol() {
		return m_col;
	}

	public int getWidth() {
		return m_width;
	}

	public void setWidth(int width) {
		m_width = width;
	}

	public void setText(String text) {
		m_text = text;		
	}

	public boolean hasText() {
		return (m_text != null && !m_text.isEmpty());
	}

	public String getText() {
		return m_text;
	}
	
	public boolean canOverlap() {
		return false;
	}

	public boolean hasE() {
		return true;
	}

	public void setStyle(Style style) {
		m_style = style;
	}

	public Style getStyle() {
		return m_style;
	}

	public boolean hasBgColor() {
		return m_style != null && m_style.hasBgColor();
	}

	public boolean hasSomeBorder() {
		return m_style != null && 
				(m_style.getBorderLeft() != null ||
				m_style.getBorderRight() != null ||
				m_style.getBorderTop() != null ||
				m_style.getBorderBottom() != null);
	}

	/**
	 * A cell may expand only when its style gives it no border on any side and no background
	 * colour.
	 */
	public boolean isExpandable() {
		return !hasSomeBorder() && !hasBgColor();
	}

	public void setBarCode(BML2HTML.BarCode m_barCode) {
		this.m_barCode = m_barCode;
	}

	public BML2HTML.BarCode getBarCode() {
		return m_barCode;
	}
}
