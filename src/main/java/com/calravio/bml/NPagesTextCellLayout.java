/*
 * A text cell whose text is always the %npages; placeholder, ignoring any text set on it.
 */
package com.calravio.bml;

public class NPagesTextCellLayout extends TextCellLayout {

	public NPagesTextCellLayout(int col, int width, String alignStr, String bold, boolean addSign) {
		super(col, width, alignStr, bold, addSign);
	}

	@Override
    public String getText() { return "%npages;"; }
}
