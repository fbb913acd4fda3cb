/*
 * Keeps saved column widths and font sizes per key and checks whether the summed widths fit
 * between the page margins, remembering any failure.
 */
package com.calravio.bml;

import java.util.HashMap;

public class CellWidths {

	private HashMap<String, float[]> m_cellWidths = new HashMap<String, float[]>();
	private HashMap<String, Float> m_fontSize = new HashMap<String, Float>();
	private boolean m_fitsOnPage = true;

	public void save(String key, float[] widths) {
		m_cellWidths.put(key, widths);
	}

	// must NEVER modify the returned array
	public float[] load(String key) {
		return m_cellWidths.get(key);
	}

	public float getFontSize(String key) {
		if (m_fontSize.containsKey(key)) {
			return m_fontSize.get(key);
		}
		// -1 marks an unset size; setFontSize stores only positive sizes, so a stored size can
		// never be mistaken for it.
		return -1;
	}

	public void setFontSize(String key, float fontSize) {
		if (fontSize > 0) {
			m_fontSize.put(key, fontSize);
		}
	}

	// returns true if all tables fit on page
	public boolean fitsOnPage(float pageWidth, float marginLeft,
			float marginRight) {
		for (float[] cols : m_cellWidths.values()) {
			if (!fitsOnPage(cols, pageWidth, marginLeft, marginRight)) {
				// The flag is only ever set to false here, and clear does not reset it.
				m_fitsOnPage = false;
				return false;
			}
		}
		return true;
	}

	public boolean fitsOnPage(float[] colWidths, float pageWidth,
			float marginLeft, float marginRight) {
		float nominalWidth = 0;
		for (int col = 0; col < colWidths.length; col++) {
			nominalWidth += colWidths[col];
		}
		float maxWidth = pageWidth - marginLeft - marginRight;
		// With page width 600 and margins of 50 each, widths 200 and 250 give 500/450, about 1.11,
		// so they fit.
		return maxWidth / nominalWidth >= 1;
	}

	public void clear() {
		m_cellWidths.clear();
	}

	public boolean fitsOnPage() {
		return m_fitsOnPage;
	}
}
