/*
 * A cell layout carrying a border type: it may overlap other cells only when the type is -1, and
 * hasE and isExpandable are always false.
 */
package com.calravio.bml;

public class LinesCellLayout extends CellLayout {

	private int m_borderType = -1;

	public LinesCellLayout(int col, int width, int borderType) {
		super(col, width);
		m_borderType = borderType;
	}
	
	public int getBorderType() {
		return m_borderType;
	}
	
	@Override
	public boolean canOverlap() {
		return m_borderType == -1;
	}
	
	@Override
	public boolean hasE() {
		return false;
	}

	@Override
	public boolean isExpandable() {
		return false;
	}

}
