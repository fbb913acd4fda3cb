package com.calravio.bml;

/**
 * Position and size of a cell placed at an exact position, in document pixels; y grows upward
 * from the row's position.
 */
public class ExactPosData {

	private float	m_xpos;
	private float	m_ypos;
	private float	m_width;
	private float	m_height;
	private float	m_leading;
	private int		m_maxLines;
	private int		m_valign;

	/**
	 * @param lineHeight the line height as a multiple of the font size
	 * @param multiLine the largest number of lines the text may wrap to
	 * @param verticalAlign 0 top, 1 middle, 2 bottom
	 */
	public ExactPosData(float xpos, float ypos, float width, float height, float lineHeight, int multiLine, int verticalAlign) {
		m_xpos = xpos;
		m_ypos = ypos;
		m_width = width;
		m_height = height;
		m_leading = lineHeight;
		m_maxLines = multiLine;
		m_valign = verticalAlign;
	}

	public float getXpos() {
		return m_xpos;
	}

	public float getYpos() {
		return m_ypos;
	}

	public float getWidth() {
		return m_width;
	}

	public float getHeight() {
		return m_height;
	}

	public float getLeading() {
		return m_leading;
	}

	public int getMaxLines() {
		return m_maxLines;
	}

	public int getVAlign() {
		return m_valign;
	}
}
