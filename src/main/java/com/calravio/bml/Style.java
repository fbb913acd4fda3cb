/*
 * Holds drawing style for a cell: a foreground colour and five background colours, a default line
 * type and thickness, four side borders, exact-position data and a preserve-ratio flag. Each
 * colour setter keeps the colour string and its decoded Color in step, and separate getters return
 * each form.
 */
package com.calravio.bml;

import java.awt.Color;

public class Style {

	public static enum BorderType {
		solid, dashed, dotted
	}

	public static class Border {
		private double		m_thickness;
		private BorderType	m_type;
		private Color		m_c;

		/**
		 * Thickness text is in millimetres and is converted by BML2PDF.convertMmToDocPix. The type
		 * must be an exact enum name such as solid, or valueOf throws IllegalArgumentException.
		 * The colour goes through Color.decode.
		 */
		public Border(String thickness, String type, String color) {
			m_thickness = BML2PDF.convertMmToDocPix((float) Double.parseDouble(thickness));
			m_type = BorderType.valueOf(type);
			m_c = Color.decode(color);
		}

		/**
		 * The thickness is stored as given, with no millimetre conversion.
		 */
		public Border(double thickness, BorderType type, String color) {
			m_thickness = thickness;
			m_type = type;
			m_c = Color.decode(color);
		}

		public double getThickness() {
			return m_thickness;
		}

		public BorderType getType() {
			return m_type;
		}

		public Color getColor() {
			return m_c;
		}
	}

	private String	m_fgColor;
	private String	m_bgColor;
	private String	m_bgColor1;
	private String	m_bgColor2;
	private String	m_bgColor3;
	private String	m_bgColor4;

	private Color	m_fgC;
	private Color	m_bgC;
	private Color	m_bgC1;
	private Color	m_bgC2;
	private Color	m_bgC3;
	private Color	m_bgC4;

	private BorderType	m_lineType;
	private double		m_thickness;

	// custom border top/left/bottom/right
	private Border	m_borderTop;
	private Border	m_borderLeft;
	private Border	m_borderBottom;
	private Border	m_borderRight;

	private ExactPosData m_exactPosData;

	// false stretches an exact-position image to its box
	private boolean m_preserveRatio = true;

	public void setForegroundColor(String fgColor) {
		m_fgColor = fgColor;
		// Null clears both forms; Color.decode reads strings such as #FF0000 or 0xFF0000 and
		// throws NumberFormatException on other text.
		m_fgC = (fgColor == null) ? null : Color.decode(fgColor);
	}

	public String getForegroundColor() {
		return m_fgColor;
	}

	public void setBackgroundColor(String bgColor) {
		m_bgColor = bgColor;
		m_bgC = (bgColor == null) ? null : Color.decode(bgColor);
	}

	public String getBackgroundColor() {
		return m_bgColor;
	}

	public void setBackgroundColor1(String bgColor1) {
		m_bgColor1 = bgColor1;
		m_bgC1 = (bgColor1 == null) ? null : Color.decode(bgColor1);
	}

	public String getBackgroundColor1() {
		return m_bgColor1;
	}

	public void setBackgroundColor2(String bgColor2) {
		m_bgColor2 = bgColor2;
		m_bgC2 = (bgColor2 == null) ? null : Color.decode(bgColor2);
	}

	public String getBackgroundColor2() {
		return m_bgColor2;
	}

	public void setBackgroundColor3(String bgColor3) {
		m_bgColor3 = bgColor3;
		m_bgC3 = (bgColor3 == null) ? null : Color.decode(bgColor3);
	}

	public String getBackgroundColor3() {
		return m_bgColor3;
	}

	public void setBackgroundColor4(String bgColor4) {
		m_bgColor4 = bgColor4;
		m_bgC4 = (bgColor4 == null) ? null : Color.decode(bgColor4);
	}

	public String getBackgroundColor4() {
		return m_bgColor4;
	}

	public boolean hasBgColor() {
		// Tests the strings, so any one of the five being set makes this true.
		return m_bgColor != null || m_bgColor1 != null || m_bgColor2 != null || m_bgColor3 != null || m_bgColor4 != null;
	}

	public void setThickness(double thickness) {
		m_thickness = thickness;
	}

	public double getThickness() {
		return m_thickness;
	}

	public void setLineStyle(BorderType lineType) {
		m_lineType = lineType;
	}

	public BorderType getLineStyle() {
		return m_lineType;
	}

	public Color getFgColor() {
		return m_fgC;
	}

	public Color getBgColor() {
		return m_bgC;
	}

	public Color getBgColor1() {
		return m_bgC1;
	}

	public Color getBgColor2() {
		return m_bgC2;
	}

	public Color getBgColor3() {
		return m_bgC3;
	}

	public Color getBgColor4() {
		return m_bgC4;
	}

	/**
	 * Sets all four sides, even to null, which the single-side setters cannot do.
	 */
	public void setBorder(Border border) {
		m_borderTop = border;
		m_borderLeft = border;
		m_borderRight = border;
		m_borderBottom = border;
	}

	public void setBorderTop(Border border) {
		// Null is ignored, so the single-side setters can only replace a side, never clear it.
		if (border != null) {
			m_borderTop = border;
		}
	}

	public void setBorderLeft(Border border) {
		if (border != null) {
			m_borderLeft = border;
		}
	}

	public void setBorderRight(Border border) {
		if (border != null) {
			m_borderRight = border;
		}
	}

	public void setBorderBottom(Border border) {
		if (border != null) {
			m_borderBottom = border;
		}
	}

	public Border getBorderLeft() {
		return m_borderLeft;
	}

	public Border getBorderRight() {
		return m_borderRight;
	}

	public Border getBorderTop() {
		return m_borderTop;
	}

	public Border getBorderBottom() {
		return m_borderBottom;
	}

	public static Border createBorder(String designBorder) {
		if (designBorder == null) {
			return null;
		}

		// The string is split on single spaces, so "0.5 solid #000000" gives three tokens; a
		// doubled space puts an empty token in place, and tokens after the third are ignored.
		String[] tokens = designBorder.split(" ");
		// Fewer than three tokens yield null instead of an exception.
		if (tokens.length < 3) {
			return null;
		}
		return new Border(tokens[0], tokens[1], tokens[2]);
	}

	public void setExactPosData(ExactPosData exactPosData) {
		m_exactPosData = exactPosData;
	}

	public ExactPosData getExactPosData() {
		return m_exactPosData;
	}

	public void setPreserveRatio(boolean preserveRatio) {
		m_preserveRatio = preserveRatio;
	}

	public boolean isPreserveRatio() {
		return m_preserveRatio;
	}
}
