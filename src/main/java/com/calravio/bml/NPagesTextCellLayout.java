package com.calravio.bml;

public class NPagesTextCellLayout extends TextCellLayout {

	public NPagesTextCellLayout(int col, int width, String text, String fontFamily, boolean bold) {
		super(col, width, text, fontFamily, bold);
	}

	@Override
    public String getText() { return "%npages;"; }
}
