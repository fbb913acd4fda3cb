package com.calravio.bml;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Layout definition for groups of text cells in the matrix.
 *
 */
public class TextCellLayout extends CellLayout {

    /**
     * Left aligned text in the cell.
     */
    public static final int LEFT = 0;
    /**
     * Centered text in the cell.
     */
    public static final int CENTERED = 1;
    /**
     * Right aligned text in the cell.
     */
    public static final int RIGHT = 2;
    /**
     * Text aligned at the top of the cell.
     */
    public static final int TOP = 0;
    /**
     * Text aligned at the bottom of the cell.
     */
    public static final int BOTTOM = 2;
    private int m_align;
    private boolean m_bold;
    private String m_font;
    private boolean m_monospace = false; // determines if the text is to be printed in a monospace font
    private boolean m_underline = false;
    private boolean m_italic = false;
    private boolean m_fixedText = false;
    private boolean m_addAnotherCellForTheMinusSign = false;
    private String m_difo;
    private int m_wait = 0;
    private int m_currentWait = 0;

    /** Construct a new blank text cell.
     * @param col The column of the cell in the matrix.
     * @param width The number of columns the cell takes.
     */
    public TextCellLayout(int col, int width, int align, boolean bold, boolean addSign) {
        super(col, width);
        m_align = align;
        m_bold = bold;
        m_addAnotherCellForTheMinusSign = addSign;

    }

    /**
     * Create a new cell which contains a fixed label.
     * These cells are non-editable, so we just set the m_fixedText
     * qualifier.
     */
    public TextCellLayout(int col, String text, int width, int align) {
        super(col, width);
        // A null label throws here.
        if (text.trim().equals("")) {
            text = "&nbsp;";    // empty table cells get a non-breaking space
        }
        // The text must be set before the cell is marked fixed, because setText ignores changes
        // once m_fixedText is true.
        setText(text);
        m_fixedText = true;
        m_bold = false;
        m_align = align;
    }

    public TextCellLayout(int col, int width, String alignStr, String bold, boolean addSign) {
        super(col, width);
        m_align = BML2HTML.getAlign(alignStr);

        // The match is case-sensitive, so only the exact value "Yes" makes the text bold.
        if ("Yes".equals(bold)) {
            m_bold = true;
        } else {
            m_bold = false;
        }

        m_addAnotherCellForTheMinusSign = addSign;
    }

    public void setDifo(String difo) {
        // Other specs are ignored, and the previously set spec stays in force.
        if (difo != null && difo.startsWith("%D(%")) {
            m_difo = difo;
        }
    }

    public String formatAccordingToDifo(String source) {
        if (m_difo != null && m_difo.startsWith("%D")) {
            // Any parse or pattern failure falls back to the unformatted source.
            try {
                return convertDate(source, m_difo);
            } catch (Exception e) {
            }
        }
        return source;
    }

    /**
     * Converts a dd-mm-yyyy date into the format given by a %D(...) spec.
     */
    private String convertDate(String source, String difo) {

        // Sources of six characters or fewer, or a spec too short to hold a pattern, are returned
        // unchanged. Day and month are read from fixed positions, so the source must be
        // zero-padded dd-mm-yyyy, and the year is everything after the second separator.
        if (source.length() > 6 && difo.length() > 4) {
            int d = Integer.parseInt(source.substring(0, 2));
            int m = Integer.parseInt(source.substring(3, 5));
            int y = Integer.parseInt(source.substring(6));

            // The deprecated constructor counts years from 1900 and months from zero, so
            // "25-12-2023" becomes Date(123, 11, 25). Out-of-range days roll over into the next
            // month rather than failing.
            Date date = new Date(y - 1900, m - 1, d);

            // Strips the leading "%D(" and the closing character, so "%D(%2d/%2m/%4y)" leaves
            // "%2d/%2m/%4y", which the replacements turn into "dd/MM/yyyy".
            String newSpec = difo.substring(3, difo.length() - 1);

            newSpec = newSpec.replaceAll("(?i)%0*4y", "yyyy");
            newSpec = newSpec.replaceAll("(?i)%0*2y", "yy");
            newSpec = newSpec.replaceAll("(?i)%0*2d", "dd");
            newSpec = newSpec.replaceAll("(?i)%d", "d");
            newSpec = newSpec.replaceAll("(?i)%0*2m", "MM");
            newSpec = newSpec.replaceAll("(?i)%m", "M");
            newSpec = newSpec.replaceAll("(?i)%h", "MMM");

            // Unreplaced letters in the spec are read as pattern letters, and an illegal one
            // throws IllegalArgumentException.
            SimpleDateFormat sdf = new SimpleDateFormat(newSpec);
            return sdf.format(date);
        }
        return source;
    }

    /**
     * Get the left/center/right alignment of the text.
     */
    public int getAlign() {
        return m_align;
    }

    /**
     * Is the text bolded?
     */
    public boolean isBold() {
        return m_bold;
    }

    /**
     * Bold or unbold the text
     */
    public void setBold(boolean bold) {
        m_bold = bold;
    }

    /**
     * @return The comma separated font names
     */
    public String getFont() {
        return m_font;
    }

    /**
     * @param string The comma separated font names, in descending order of preference
     */
    public void setFont(String string) {
        m_font = string;
    }

    /**
     * @return True if this text should be drawn in a monospaced font.
     */
    public boolean isMonospace() {
        return m_monospace;
    }

    /**
     * @param b True if this text should be drawn in a monospaced font.
     */
    public void setMonospace(boolean b) {
        m_monospace = b;
    }

    /**
     * @return boolean Should this text be underlined.
     */
    public boolean isUnderline() {
        return m_underline;
    }

    /**
     * @param b Should this text be underlined
     */
    public void setUnderline(boolean b) {
        m_underline = b;
    }

    /**
     * @return boolean Should this text be italic
     */
    public boolean isItalic() {
        return m_italic;
    }

    /**
     * @param b Should this text be italic
     */
    public void setItalic(boolean b) {
        m_italic = b;
    }

    public boolean addAnotherCellForTheMinusSign() {
        return m_addAnotherCellForTheMinusSign;
    }

    /**
     * @param text The text contents of the cell.
     */
    @Override
    public void setText(String text) {
        if (!m_fixedText) {
            super.setText(text);
        }
    }

    /**
     * Sets the wait count; a value of -1 makes the text fixed.
     */
    public void setWait(int wait) {
        m_wait = wait;
        // Once set, fixed text is never cleared by a later wait value.
        if (m_wait == -1) {
            m_fixedText = true;
        }
    }

    public void setCurrentWait(int i) {
        m_currentWait = i;
    }

    public int getWait() {
        return m_wait;
    }

    public int getCurrentWait() {
        return m_currentWait;
    }

    @Override
    public boolean canOverlap() {
        return m_currentWait > 0;
    }

    @Override
    public String getText() {
        // While waiting, the cell shows no text and reports that it can be overlapped.
        if (m_currentWait > 0) {
            return "";
        }
        return super.getText();
    }

    public boolean isFixedText() {
        return m_fixedText;
    }

    @Override
    public boolean hasE() {
        return !isFixedText();
    }
}
