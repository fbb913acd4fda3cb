/*
 * Layout for an image cell: the superclass keeps column and width, and this class adds height,
 * horizontal and vertical alignment and an id.
 */
package com.calravio.bml;

public class ImageCellLayout extends CellLayout {

	private int	m_height;
	private int	m_halign;
	private int	m_valign;
	private String	m_id;

	public ImageCellLayout(int col,
			int width,
			int height,
			int halign,
			int valign) {
		super(col, width);
		m_height = height;
		m_halign = halign;
		m_valign = valign;
	}

	public int getHeight() {
		return m_height;
	}

	public int getHAlign() {
		return m_halign;
	}

	public int getVAlign() {
		return m_valign;
	}

	/**
	 * The id of a signature cell, null for other images.
	 */
	public String getId() {
		return m_id;
	}

	public void setId(String id) {
		m_id = id;
	}

	/**
	 * Returns true for every image cell.
	 */
	public boolean canOverlap() {
		return true;
	}
}
