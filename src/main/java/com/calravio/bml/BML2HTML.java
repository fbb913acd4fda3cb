package com.calravio.bml;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BML2HTML extends BMLConverter{

	//our internal data structure for each row's layout
	private Hashtable m_rowLayouts;
	//current <row> element
	private RowLayout m_currentRow;
	//fields with height > 1 (only needed when converting to html)
	private Vector m_fieldsWithHeightHigherThanOne=null;
	//number of pages
	private int m_countPages=0;
	//number of columns for the paper
	private int m_pwidth=0;
	//when true, the whole report is written with the monospaced font
	private boolean m_monospace = false;
	//when this flag is true, a border is added to all table cells
	//so it makes easier to diagnose the layout problems
	private boolean m_testMode = false;
	
	private boolean m_showNavigation = true;
	private boolean m_showCompanyLogo = true;
	//used when displaying the negative sign on the right
	protected String m_negativeSignOnNumbersOnTheRight = "-";
	//when true, the input file is larger than 500 KB
	private boolean m_largeReport = false;
	private static final int LARGE_REPORT = 500;
	private String m_font = "font-family:verdana;font-size:x-small";
	private String m_monospacedFont = "font-family:courier new;font-size:x-small";
	
	private boolean m_pendingPagebreak = false;
	
	private String m_locale = "ISO88591";
	
	//the column the next HTML cell of the current line starts at
	private int m_currentCol = 1;
	//the cell made from the last special, field, bgitem, image, barcode, text or signature element
	private com.calravio.bml.CellLayout m_lastAddedCell;
	//the number of pages of the page sequence, from the last page number written
	private int m_numberOfPages = 0;
	
	private boolean m_bidi = false;

	/**
	 * Initializes required data structures
	 */
	protected void init() {
		super.init();
		m_rowLayouts = new Hashtable();
		m_currentRow = null;
		m_fieldsWithHeightHigherThanOne = new Vector();
		m_countPages = 0;
		m_pendingPagebreak = false;
		m_negativeSignOnNumbersOnTheRight = "-";
		m_monospace = false;
		m_numberOfCharactersOnLinePerFont = new Hashtable();
		m_lastAddedCell = null;
		m_numberOfPages = 0;
	}
	
	public boolean isBidi() {
		return m_bidi;
	}
	
	public void setBidi(boolean bidi)
	{
		m_bidi = bidi;
	}
	
	public String getLocale() {
		return m_locale;
	}
	
	public int getPWidth()
	{
		return m_pwidth;
	}
	
	/**
	* characters are reencoded for the HTML output
	*/
	public boolean getReencodeCharacters() {
		return true;
	}
	
	/**
	* apos character does not need to be reencoded
	*/
	public boolean getReencodeCharacterApos() {
		return false;
	}
	
	private int m_numberOfCharactersForTheCurrentLine;  
	
	protected void setNumberOfCharactersForTheCurrentLine(int numberOfCharacters)
	{
		m_numberOfCharactersForTheCurrentLine = numberOfCharacters;
	}

	protected int getNumberOfCharactersForTheCurrentLine()
	{
		return m_numberOfCharactersForTheCurrentLine;
	}
	
	/**
	 * Called before the cells of a line are written.
	 */
	protected void setNumberOfCharactersForTheCurrentLine(int numberOfCharacters, String font, boolean proportional)
	{
		setNumberOfCharactersForTheCurrentLine(numberOfCharacters);
		m_currentCol = 1;
	}
	
	/**
	 * writes an empty cell over the columns between the previous cell and col
	 */
	private void writeColumnsBefore(int col, boolean monospace) throws IOException
	{
		if (m_currentCol < col)
		{
			writeTextCell("", col - m_currentCol, CellLayout.LEFT, false, false, monospace);
			m_currentCol = col;
		}
	}
	
	/**
	 * writes a border cell; a background item (border type -1) has no place in the HTML table
	 */
	protected void writeBorderCell(int col, int width, int borderType, Style style) throws IOException
	{
		if (borderType > 0)
		{
			writeColumnsBefore(col, m_monospace);
			writeBorderCell(width, borderType);
			m_currentCol += width;
		}
	}
	
	/**
	 * writes a text cell at its column; with minusSignCheck a number like 123.45- is written as
	 * <span>123.45</span><span>-</span>, single characters as a plain cell
	 */
	protected void writeTextCell(String text, int col, int width, int align, boolean bold, boolean minusSignCheck, boolean monospace, String font, boolean underline, boolean italic, Style style) throws IOException
	{
		writeColumnsBefore(col, monospace);
		writeTextCell(text, width, align, bold, minusSignCheck && text.length() > 1, monospace);
		m_currentCol += width;
	}
	
	/**
	 * writes an img of the image path
	 */
	protected void writeImage(int col, int width, int heightInLines, String path, int halign, int valign, Style style, String id) throws IOException
	{
		writeColumnsBefore(col, m_monospace);
		writeTextCell(path == null || path.trim().isEmpty() ? "" : "<img src=\"" + path + "\"/>", width, CellLayout.LEFT, false, false, false);
		m_currentCol += width;
	}
	
	/**
	 * writes the value of the bar code
	 */
	protected void writeBarcode(int col, int y, BarCode barcode, boolean showText, String font, Style style) throws IOException
	{
		writeColumnsBefore(col, m_monospace);
		writeTextCell(barcode.getValue(), barcode.getWidth(), CellLayout.LEFT, false, false, m_monospace);
		m_currentCol += barcode.getWidth();
	}
	
	/**
	 * HTML leaves the font size to its stylesheet.
	 */
	protected double getFontSizeInPt(int numCharactersInRow)
	{
		return -1;
	}
	
	/**
	 * Cells are laid out on columns; BML2PDF positions them in mm for reports without pwidth.
	 */
	public boolean useExactPosition()
	{
		return false;
	}
	
	public boolean isMonospaced()
	{
		return m_monospace;
	}
	
	/**
	 * @return the height in mm of the current row, 0 when it has none
	 */
	public float getRowHeight()
	{
		return m_currentRow == null ? 0 : m_currentRow.m_height;
	}
	
	/**
	 * @return the offset in mm of the current row from the page top, -1 when it has none
	 */
	public float getRowFixedOffset()
	{
		return m_currentRow == null ? -1 : m_currentRow.m_fixedOffset;
	}
	
	public com.calravio.bml.CellLayout getLastAddedCell()
	{
		return m_lastAddedCell;
	}
	
	protected static double parseDouble(String value, double defaultValue)
	{
		try {
			return Double.parseDouble(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	protected static int parseInt(String value, int defaultValue)
	{
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * @return TextCellLayout.LEFT, CENTERED or RIGHT for Left, Centered and Right, TOP, CENTERED
	 * or BOTTOM for Top, Middle and Bottom, otherwise 0
	 */
	public static int getAlign(String align)
	{
		if ("Centered".equals(align) || "Middle".equals(align))
		{
			return TextCellLayout.CENTERED;
		}
		if ("Right".equals(align))
		{
			return TextCellLayout.RIGHT;
		}
		if ("Bottom".equals(align))
		{
			return TextCellLayout.BOTTOM;
		}
		return 0;
	}
	
	/**
	 * A bar code cell: the BML type, or a J4L type name that takes precedence, the value, the
	 * width in columns, the height in lines and the label parameters ('param1=abc;param2=5').
	 */
	public static class BarCode {
		private int m_type;
		private String m_j4lType;
		private String m_value;
		private int m_width;
		private int m_height;
		private String m_options;
		private boolean m_rotated = false;
		
		public BarCode(int type, String j4lType, String value, int width, int height, String options)
		{
			m_type = type;
			m_j4lType = j4lType;
			m_value = value;
			m_width = width;
			m_height = height;
			m_options = options;
		}
		
		public int getType() {
			return m_type;
		}
		
		public String getJ4LType() {
			return m_j4lType;
		}
		
		public String getValue() {
			return m_value;
		}
		
		public int getWidth() {
			return m_width;
		}
		
		public int getHeight() {
			return m_height;
		}
		
		public String getOptions() {
			return m_options;
		}
		
		public boolean isRotated() {
			return m_rotated;
		}
		
		public void setRotated(boolean rotated) {
			m_rotated = rotated;
		}
	}
	
	/**
	 * Fills a Style from the cell attributes; thickness is in mm.
	 */
	private Style createStyle(Attributes atts)
	{
		Style style = new Style();
		style.setForegroundColor(atts.getValue("fgcolor"));
		style.setBackgroundColor(atts.getValue("bgcolor"));
		style.setBackgroundColor1(atts.getValue("bgcolor1"));
		style.setBackgroundColor2(atts.getValue("bgcolor2"));
		style.setBackgroundColor3(atts.getValue("bgcolor3"));
		style.setBackgroundColor4(atts.getValue("bgcolor4"));
		style.setBorder(Style.createBorder(atts.getValue("border")));
		style.setBorderTop(Style.createBorder(atts.getValue("bordertop")));
		style.setBorderLeft(Style.createBorder(atts.getValue("borderleft")));
		style.setBorderRight(Style.createBorder(atts.getValue("borderright")));
		style.setBorderBottom(Style.createBorder(atts.getValue("borderbottom")));
		if (atts.getValue("linestyle") != null)
		{
			style.setLineStyle(Style.BorderType.valueOf(atts.getValue("linestyle")));
		}
		if (atts.getValue("thickness") != null)
		{
			style.setThickness(BML2PDF.convertMmToDocPix((float) parseDouble(atts.getValue("thickness"), 0)));
		}
		return style;
	}
	
	protected void writeBorderCell(int width,int borderType) throws IOException
	{		
		if (width != 1)
		{
			write("<td colspan=\"" + width + "\" ");
		}else{
			write("<td ");
		}
		write("class=\"b" + borderType + "\">&nbsp&nbsp</td>");
	}

	/**
	 * writes a simple <td> element 
	 * example output: &lt;td colspan="2" class="ac bold " &gt;Company XYZ&lt;/td&gt;
	 * @param text
	 * 		string
	 * @param width 
	 * 		number of columns taken by the cell
	 * @param align 
	 * 		0 -> left, 1-> centered, 2-> right
	 * @param bold
	 * 		true when the text should be bold
	 * @throws IOException
	 * 		when write opeartion fails
	 */
	protected void writeTextCell(String text,int width,int align,boolean bold,boolean dontMergeCells,boolean monospace) throws IOException
	{		
		boolean endsWithDigit = false;
		
		//write the cell start
		write("<td ");
		if (width != 1 )
		{
			write("colspan=\""+width+"\" ");	
		}
		
		write("class=\"");
		
		if (align == CellLayout.LEFT)
		{
			write("al ");
		}else if (align == CellLayout.CENTERED)
		{
			write("ac ");
		}else if (align == CellLayout.RIGHT)
		{
			write("ar ");
		}
		
		if (bold)
			write("bold ");
		
		if (monospace)
		{
			write("mono ");
		}
		
		if (text.trim().equals(""))
		{
			//an empty cell gets a non-breaking space
			text = "&nbsp;";
		}
		write("\" ");
		
		if (m_testMode)
		{
			if (align == CellLayout.LEFT)
			{
				write("align=left ");
			}else if (align == CellLayout.CENTERED)
			{
				write("align=center ");
			}else if (align == CellLayout.RIGHT)
			{
				write("align=right ");
			}
			
			if (bold)
				write("style='font-weight:bold' ");
		}
		
		if (!dontMergeCells || monospace)
		{
			if (monospace)
			{
				text = text.replaceAll(" ", "&nbsp;");
			}
			write(" >"+text+"</td>");
		}else{
			//the minus sign is expected at the end of numbers (fields with fldtype==float)
			char lastCharacter = text.charAt(text.length()-1);
			endsWithDigit = Character.isDigit(lastCharacter);
			String textWithoutTheMinusSign;
			if (endsWithDigit == true)
			{
				textWithoutTheMinusSign = text;
			}else{
				textWithoutTheMinusSign = text.substring(0,text.length()-1);
				m_negativeSignOnNumbersOnTheRight = ""+lastCharacter;
			}
	
			write(" ><span>"+textWithoutTheMinusSign+"</span><span");
			if (endsWithDigit)
			{
				write(" style='visibility:hidden'");
			}
			write(" >"+ m_negativeSignOnNumbersOnTheRight + "</span></td>");
		}
		
	}
	
	private void writeRulerIfNeeded() throws IOException
	{
		if (m_testMode)
		{
		}
	}
	
	/**
	 * this method is called for writing the first line of the page
	 * @throws IOException
	 * 		when write fails
	 */
	protected void writePageHeader() throws IOException
	{
		m_countPages++;
	
		int previousPage = m_countPages - 1;
		int nextPage = m_countPages + 1;
		
		if (m_countPages == 1 || m_largeReport)
		{
			if (m_testMode)
			{
				write("\n<table border='1' cellspacing='0' cellpadding='0' class='main'>");
				writeRulerIfNeeded();
			}else{
				write("\n<table border='0' cellspacing='0' cellpadding='0' class='main'>");
			}
		}	
		write("<tr><td colspan="+(m_pwidth+2)+">");//2 cells from left/right sides
		if (m_countPages == 1){
			write("<div id=\"" + m_countPages + "\" class=\"default-bg\"><span>");
		} else {	
			write("<div id=\"" + m_countPages + "\" class=\"newpage default-bg\"><span>");
		}
		if (m_showNavigation)
		{
			if (m_showCompanyLogo)
			{
				if (m_testMode)
				{
					write("<img name='clogo' class='clogo' src='companylogo.gif'/>");
				}else{
					write("<img name='clogo' class='clogo' src='../images/ssa/header/companylogo.gif'/>");
				}
			}
			//write the navigation links: first, previous, next, last
			write("<a class=\"nav firstPage\" href=\"#1\"><img src='../images/ssa/grid/icon_first15x15_enabled.png'/></a>"); 
			write("<a class=\"nav prevPage\" href=\"#" + previousPage + "\"><img src='../images/ssa/grid/icon_previous15x15_enabled.png'/></a>");
			write("<a class=\"nav nextPage\" href=\"#" + nextPage + "\"><img src='../images/ssa/grid/icon_next15x15_enabled.png'/></a>");
			write("<a class=\"nav lastPage\" onclick=\"lastPage()\"><img src='../images/ssa/grid/icon_last15x15_enabled.png'/></a>");
		}
		write("</span></div>");
		write("</td></tr>\n");
		
		if (!m_largeReport && m_countPages == 1)
		{
			//write a ghost row, with invisible td-s
			write("<tr style='visibility:hidden'>");
			for (int i=1;i<=m_pwidth+2;i++)
			{
				write("<td>&nbsp;</td>");
			}
			write("</tr>\n");
		}else if (m_largeReport )
		{
			//write a ghost row, with invisible td-s, on every page of a large report
			write("<tr style='visibility:hidden'>");
			for (int i=1;i<=m_pwidth+2;i++)
			{
				write("<td>_</td>");
			}
			write("</tr>\n");
		}
	}
	
	/**
	 * writes the page header when a page break is pending
	 * @throws IOException
	 * 		when write fails
	 */
	private void writePageHeaderIfNeeded() throws IOException
	{
		if (m_pendingPagebreak)
			writePageHeader();		
		m_pendingPagebreak = false;
	}
	
	//writes the beginning of the report in HTML
	protected void writeReportHeader(String desc) throws IOException {
 
		write("<html>");
		//set the content type to utf-8
		write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>\n");
		//assign a custom title
		write("<title>" + escapeHtml(desc) + "</title>\n");
		//link the report stylesheet
		if (m_testMode)
		{
			write("<link href=\"report.css\" type=\"text/css\" rel=\"stylesheet\">");
		}else{
			write("<link href=\"../stylesheets/ssa/report.css\" type=\"text/css\" rel=\"stylesheet\">");
		}
		write("<style type=\"text/css\">\n");
		if (m_monospace)
		{
			write("body{"+m_monospacedFont+"}\n");
			write("table{" + m_monospacedFont + "}\n");
		}else{
			write("body{"+m_font+"}\n");
			write("table{" + m_font + "}\n");
			write(".mono{"+m_monospacedFont+"}\n");
		}	
		write("</style>\n");		
		if (m_bidi)
		{			
			write("<body dir=\"RTL\">\n");
		}else{
			write("<body>\n");		
		}
	}
	
	//writes the beginning of any new line on the page
	protected void writeStartOfNewLine() throws IOException
	{
		writeStartTag("tr");
		write("<td class='lc'>&nbsp;</td>");
	}
	
	protected void writeEmptyLine() throws IOException 
	{
	
		write("\n<tr>\n\t<td>&nbsp;</td>\n</tr>");

	}
	
	protected void writePageBreakIfNeeded() throws IOException
	{
		if (m_largeReport)
		{
			write("\n</td></tr></table>");
		}
	}
	
	//layout of a single cell within a row
	class CellLayout implements Comparable, Cloneable {
		
		public static final int LEFT = 0;
		public static final int CENTERED = 1;
		public static final int RIGHT = 2;
		
		public int m_col;
		public int m_width;
		public int m_align;
		public boolean m_bold;
		public String m_text;
		//border type of the cell, -1 when the cell has no border
		public int m_borderType = -1;
		
		public boolean m_monospace = false;
		
		//when true, the minus sign of numbers is displayed on the right side
		public boolean m_addAnotherCellForTheMinusSign = false;

		public String m_difo; 
		
		public CellLayout (int col,int width,int align,boolean bold,boolean addAnotherCellForTheMinusSign)
		{
			m_col = col;
			m_width = width;
			m_align = align;
			m_bold = bold;
		}
		
		public CellLayout (int col, String text)
		{
			m_col = col;
			m_width = text.length();
			m_text = text;
			m_bold = false;
			m_align = CellLayout.LEFT;
			if (text.trim().equals(""))
			{
				m_text = "&nbsp;";
			}
			
		}
		
		public CellLayout (int col,int width,String align,String bold,boolean addAnotherCellForTheMinusSign) {
			
			m_col = col;
			m_width = width;
			
			if ("Right".equals(align))
			{
				m_align = CellLayout.RIGHT;
			}else if ("Centered".equals(align))
			{
				m_align = CellLayout.CENTERED;
			}else{
				m_align = CellLayout.LEFT;
			}
			
			if ("Yes".equals(bold))
			{
				m_bold = true;
			}else{
				m_bold = false;
			}
			
			m_addAnotherCellForTheMinusSign = addAnotherCellForTheMinusSign;
		}
		
		public CellLayout (String col,String text)
		{
			this(Integer.parseInt(col),text);
		}
		
		public int compareTo(Object t) {
			CellLayout lp = (CellLayout)t;
			return m_col - lp.m_col;
		}
		
		public CellLayout copy() throws CloneNotSupportedException{
			return (CellLayout) clone();
		}
		
		public String toString()
		{
			return "[col="+m_col+"; width="+m_width+"; align="+m_align+"]";
		}
		
		//sets the difo element (if any) 
		public void setDifo(String difo)
		{
			if (difo != null && difo.startsWith("%D(%"))
			{
				m_difo = difo;
			}
		}
		
		public String formatAccordingToDifo(String value)
		{
			String result = value;
			
			if (m_difo != null) {
				result = convertDate(value,m_difo);
			}
			
			return result;
		}
		
	    private String convertDate(String date,String format)
	    {
	    	if ((date.length()>6) && (format.length() > 4)) {
	    		String target = "";//the reformated date
	    		
	    		String day = date.substring(0, 2);
	    		String month = date.substring(3, 5);
	    		String year = date.substring(6);

	    		String[] tokens = format.substring(4, format.length()-1).split("%");  //skip the leading "%D(%" and the closing character
	    		for (int i = 0; i < tokens.length; i++) {
	    			int len = Integer.parseInt(tokens[i].substring(0, 2));
	    			char c = tokens[i].charAt(2);
	    			switch (c) {
	    				case 'd': case 'D':
	    					target += day.substring(2 - len);
	    	    			break;
	    				case 'm': case 'M':
	    					target += month.substring(2 - len);
	    	    			break;
	    				case 'y': case 'Y':		    					
	    					target += year.substring(4 - len);
		    				break;
	    			}	    			
	    			String rest = tokens[i].length() > 3 ? tokens[i].substring(3) : null;  //the text following the token is copied as is
	    			if (rest != null)
	    				target += escapeHtml(rest);
	    		}
	    		
	    		return target;    		
	    	} else
	    		return date;
	    }
		
	};

	//layout of a row, instantiated whenever a <lline> element is encountered
	class RowLayout {
		
		//the top-level cell classes (com.calravio.bml.CellLayout and its subclasses)
		private Vector m_cellLayouts = new Vector();
		private Vector m_es = new Vector();
		private String m_rowFont;
		//height in mm and offset in mm from the page top (-1: none), used for exact positioning
		private float m_height = 0;
		private float m_fixedOffset = -1;
		
		public RowLayout()
		{
		}
		
		public void setFont(String f)
		{
			m_rowFont = f;
		}
		public void addCell(com.calravio.bml.CellLayout c)
		{
			m_cellLayouts.addElement(c);
		}
		
		public void sort()
		{
			Collections.sort(m_cellLayouts);
			
			for (int i=1;i<m_cellLayouts.size();i++)
			{
				com.calravio.bml.CellLayout previous = (com.calravio.bml.CellLayout)m_cellLayouts.elementAt(i - 1);
				//cells with CellLayout.RIGHT are meant to display numbers which should be right aligned
				//so their width is not altered; neither is that of images and background items
				boolean right = previous instanceof TextCellLayout && ((TextCellLayout)previous).getAlign() == TextCellLayout.RIGHT;
				if (!right && !previous.canOverlap())
				{				
					int previousCol = previous.getCol();
					com.calravio.bml.CellLayout current = (com.calravio.bml.CellLayout)m_cellLayouts.elementAt(i);
					//if previous has width == 1 and is a border, the width represents the drawing of lines
					//so the border length is not altered
					if (previous.getWidth() != 1 || !(previous instanceof LinesCellLayout))
					{
						previous.setWidth(current.getCol() - previousCol);
					}
					
				}
			}
			
			//remember the number of characters used on a line for the current layout font
			if (m_cellLayouts.size()>0) {
				com.calravio.bml.CellLayout lp = (com.calravio.bml.CellLayout)m_cellLayouts.lastElement();
				int numberOfCharactersOnTheCurrentLine = lp.getCol() + lp.getWidth()-1;//the number of columns is i_col+width-1
				fillNumberOfCharactersOnLinePerFont(m_layoutFont,numberOfCharactersOnTheCurrentLine);
			}
		}
		
		public int getNumberOfCharacters() {
			int n = m_pwidth;
			//font specific m_numberOfCharactersOnLinePerFont->[font,n]
			if (m_rowFont!= null) {
				Integer in = (Integer)m_numberOfCharactersOnLinePerFont.get(m_rowFont);
				if (in != null) {
					n = in;
				}
			}
			
			return n;
		}
		
		public void addE(String s)
		{
			m_es.addElement(s);
		}
		
		public void clearEs()
		{
			m_es.clear();
		}
		
		/**
		* browses all cell layouts, merging single character text cells into the previous cell
		* when both have the same alignment
		*/
		private void mergeCells()
		{
			int index=0;

			for (int j=0;j<m_cellLayouts.size();j++)
			{
				CellLayout pl = null;
				CellLayout current = null;
				if (j!=0)
				{
					pl = (CellLayout)m_cellLayouts.elementAt(j - 1);
				}
				current = (CellLayout)m_cellLayouts.elementAt(j);
				if (current.m_text == null)
				{
					//get the next "e" in the list
					String s = (String)m_es.elementAt(index);
					index++;
				}else{
					String s = current.m_text;
					if (s.length() == 1 && current.m_borderType == -1) {
						if (index>0 && pl!=null && pl.m_align == current.m_align) {
							m_es.setElementAt(m_es.elementAt(index - 1)+" "+s+" ",index-1);
							pl.m_width++;
							m_cellLayouts.removeElementAt(j);
							j--;
						}
					}
				}
			}		
		}
		
		/**
		 * gives the e's, in order, to the cells that take one, then writes the cells of the line
		 * that the start of the row sized
		 */
		public void write() throws IOException
		{
			int indexOfCurrentE = 0;
			for (int j=0;j<m_cellLayouts.size();j++)
			{
				com.calravio.bml.CellLayout current = (com.calravio.bml.CellLayout)m_cellLayouts.elementAt(j);
				if (current.hasE())
				{
					current.setText(indexOfCurrentE < m_es.size() ? (String)m_es.elementAt(indexOfCurrentE) : "");
					indexOfCurrentE++;
				}
				//read before next() moves the page number cell on
				if (current instanceof PageNoTextCellLayout)
				{
					m_numberOfPages = ((PageNoTextCellLayout)current).getNumberOfPages();
				}
			}
			
			for (int j=0;j<m_cellLayouts.size();j++)
			{
				com.calravio.bml.CellLayout current = (com.calravio.bml.CellLayout)m_cellLayouts.elementAt(j);
				String text = current.getText() == null ? "" : current.getText();
				
				if (current instanceof LinesCellLayout)
				{
					int borderType = ((LinesCellLayout)current).getBorderType();
					
					if (BML2HTML.this.isBidi()) {
						if (borderType == 3) {
							borderType = 4;
						}else if (borderType == 4) {
							borderType = 3;
						}else if (borderType == 5) {
							borderType = 6;
						}else if (borderType == 6) {
							borderType = 5;
						}else if (borderType == 7) {
							borderType = 8;
						}else if (borderType == 8) {
							borderType = 7;
						}
					}
					BML2HTML.this.writeBorderCell(current.getCol(),current.getWidth(),borderType,current.getStyle());
				}else if (current instanceof ImageCellLayout)
				{
					ImageCellLayout image = (ImageCellLayout)current;
					BML2HTML.this.writeImage(image.getCol(),image.getWidth(),image.getHeight(),text,image.getHAlign(),image.getVAlign(),image.getStyle(),image.getId());
				}else if (current.getBarCode() != null)
				{
					current.getBarCode().m_value = text;
					BML2HTML.this.writeBarcode(current.getCol(),0,current.getBarCode(),true,"",current.getStyle());
				}else if (current instanceof TextCellLayout)
				{
					TextCellLayout cell = (TextCellLayout)current;
					if (cell.isFixedText() && getReencodeCharacters() && !"&nbsp;".equals(text))
					{
						text = escapeHtml(text);
					}
					text = cell.formatAccordingToDifo(text);
					//the number of pages is known from the second pass on
					if (getPass() > 1)
					{
						text = text.replace("%npages;", "" + m_numberOfPages);
					}
					BML2HTML.this.writeTextCell(text,cell.getCol(),cell.getWidth(),cell.getAlign(),cell.isBold(),cell.addAnotherCellForTheMinusSign(),cell.isMonospace() || BML2HTML.this.m_monospace,cell.getFont() != null ? cell.getFont() : m_rowFont != null ? m_rowFont : "",cell.isUnderline(),cell.isItalic(),cell.getStyle());
					if (cell instanceof PageNoTextCellLayout)
					{
						((PageNoTextCellLayout)cell).next(getPass());
					}
				}
			}	
		}
	};
	
	private String m_layoutFont;
	private String m_reportFont;
	private Hashtable m_numberOfCharactersOnLinePerFont;

	//encodes the HTML special characters of plain text
	static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	//adds cells to the internal RowLayout structure
	private void addCells(int col, String text, Style style, String font) {
		int borderType = -1;
		int cellStartIndex = col;//the rightmost cell will have index = col+width-1
		String t = "";
		
		for (int i=0;i<text.length(); i++) {

			char c = text.charAt(i);			
			int oldTLenght = t.length();

			boolean borderedLogo = c >= 0x2501 && c <= 0x256c;
			
			//the current border begins right after the previous border ended
			if (borderedLogo && oldTLenght > 0) {				
				addCell(cellStartIndex,t,borderType,style,font);
				cellStartIndex += oldTLenght;
				t = "";
			}
			//still not decided the type of border
			t += c;

			if (c == '\u2500')  // horizontal line
			{
				//oldTLenght > 0 => previous characters not yet printed
				if (oldTLenght > 0 && borderType != 1 ) {
					String textBefore = t.substring(0, t.length()-1);
					addCell(cellStartIndex,textBefore,borderType,style,font);
					cellStartIndex += textBefore.length();
					t = ""+c;
				}
				borderType = 1;
			} else if (c == '\u2502') {
				//write a vertical line
				borderType = 2;
			} else if(borderedLogo) {
					
				if (c == '\u2502' || c == '\u2503' || c == '\u2506' || c == '\u2507' ||	c == '\u250A' || c == '\u250B') {
					borderType = 2;
				} else if (c <= '\u250B') //horizontal lines
					borderType = 1;
				else if (c <= '\u250F')
					borderType = 3; //top left
				else if (c <= '\u2513')
					borderType = 4; //top right
				else if (c <= '\u2517')
					borderType = 5; //bottom left
				else if (c <= '\u251B')
					borderType = 6; //bottom right
				else if (c <= '\u2523')
					borderType = 7; //joined left
				else if (c <= '\u252B')
					borderType = 8; //joined right
				else if (c <= '\u2533') {
					borderType = 9; //joined top
				} else if (c <= '\u253B') {
					borderType = 10; //joined bottom
				}else{ //cross
					borderType = 11; 
				}				
			} else if (borderType == 1 && t.length() > 1) {
				String textBefore = t.substring(0, t.length()-1);
				addCell(cellStartIndex,textBefore,borderType,style,font);
				cellStartIndex += textBefore.length();
				t = ""+c;
				borderType = -1;
			}
			if (borderedLogo) {
				addCell(cellStartIndex,t,borderType,style,font);
				cellStartIndex++;				
				t = "";
				borderType = -1;
			}
		}
		if (t.length() > 0)
			addCell(cellStartIndex,t,borderType,style,font);
	}
	
	//text runs become fixed text cells, box-drawing runs line cells of their border type
	private com.calravio.bml.CellLayout addCell(int col,String t,int bordered,Style style,String font) { 
		com.calravio.bml.CellLayout pl;
		if (bordered == -1) {
			TextCellLayout text = new TextCellLayout(col,t,t.length(),TextCellLayout.LEFT);
			text.setFont(font);
			pl = text;
		} else {
			pl = new LinesCellLayout(col,t.length(),bordered);
		}
		m_currentRow.addCell(pl);
		pl.setStyle(style);
		m_lastAddedCell = pl;
		return pl;
	}	
	
	//starts the row layout of an lline, or of a layout under exact positioning
	private void startRow(String id, Attributes atts) {
		m_currentRow = new RowLayout(); 
		m_currentRow.setFont(m_layoutFont);
		m_currentRow.m_height = (float)parseDouble(atts.getValue("height"), 0);
		m_currentRow.m_fixedOffset = (float)parseDouble(atts.getValue("fixedoffset"), -1);
		//rows are built in the first pass and kept for the later ones
		if (getPass() == 1 || !m_rowLayouts.containsKey(id)) {
			m_rowLayouts.put(id, m_currentRow);
		}
	}
	
	//adds a cell made from an element to the current row
	private void addCell(com.calravio.bml.CellLayout cell, Attributes atts) {
		cell.setStyle(createStyle(atts));
		m_currentRow.addCell(cell);
		m_lastAddedCell = cell;
	}
	
	protected void writeReportEnd() throws IOException 
	{
		write("\n</table>");
		
		if (m_showNavigation) {
			write("\n<script type=\"text/javascript\">");
			write("\n\t function lastPage() {");
			write("\n\t\t var url = document.URL");
			write("\n\t\t var anchor_index = url.indexOf('#')");
			write("\n\t\t if (anchor_index != -1) {");
			write("\n\t\t\t url = url.substring(0, anchor_index);");
			write("\n\t\t }");
			write("\n\t\t window.location.href = url + '#" + m_countPages + "'");						
			write("\n}");
			write("\n</script>");
		}
		write("\n</body>");
		write("\n</html>");		
	}
	
	protected void writeEndOfLine() throws IOException {
		write("<td class='rc'>&nbsp;</td>");
		writeEndTag();
	}
	
	@Override
	public void startElement(String uri, String localName, String tag, Attributes atts)
	throws SAXException
	{
		String attValue;
		int col;
		int width;
		
		try {
		if (tag.equals("report")) {
			String d = atts.getValue("desc"); 
			m_pwidth = parseInt(atts.getValue("pwidth"), 0);
			m_monospace = "Yes".equals(atts.getValue("monospace"));
			m_reportFont = atts.getValue("font");
			fillNumberOfCharactersOnLinePerFont(m_reportFont,m_pwidth);
			//the page number cells replay the numbers of the first pass
			for (Object row : m_rowLayouts.values()) {
				for (Object cell : ((RowLayout)row).m_cellLayouts) {
					if (cell instanceof PageNoTextCellLayout) {
						((PageNoTextCellLayout)cell).reset(getPass());
					}
				}
			}
			writeReportHeader(d);
			writePageHeader();			
		} else if (tag.equals("row")) {
			writePageHeaderIfNeeded();
			writeRulerIfNeeded();
			String n= atts.getValue("layout");

			m_currentRow = (RowLayout)m_rowLayouts.get(n);
            
			if (m_currentRow == null) {
				if (m_testMode)
				{
					System.err.println("There is no lline with this ID: "+ n +". Row will not be printed.");
				}
			} else {
				writeStartOfNewLine();
				//the line is sized before its cells come, so that the row's background finds it
				setNumberOfCharactersForTheCurrentLine(m_currentRow.getNumberOfCharacters(), m_currentRow.m_rowFont == null ? "" : m_currentRow.m_rowFont, !m_monospace);
			}
		} else if (tag.equals("e"))
		{
			startCharacters();
		} else if (tag.equals("pagebreak")) {
			writePageBreakIfNeeded();						
			m_pendingPagebreak = true;
		} 
	
		else if (tag.equals("emptyline")) {
			writePageHeaderIfNeeded();
			writeEmptyLine();
		} 
		else if (tag.equals("lline") && !useExactPosition())
		{
			attValue = atts.getValue("id");
			startRow(attValue, atts);
			//fields of height > 1 wait out their lines in the following llines
			for (int i = 0; i < m_fieldsWithHeightHigherThanOne.size(); i++) {
				TextCellLayout fieldX = (TextCellLayout)m_fieldsWithHeightHigherThanOne.elementAt(i);
				m_currentRow.addCell(fieldX);
				fieldX.setWait(fieldX.getWait() - 1);
				if (fieldX.getWait()<=0) {
					m_fieldsWithHeightHigherThanOne.remove(i);
					i--;
				}
			}
			
		} else if (tag.equals("special") || (tag.equals("field"))) {			
            attValue = atts.getValue("align");
            String fldType = atts.getValue("fldtype");
            boolean isMonetary = (fldType != null) && (fldType.equalsIgnoreCase("double") || fldType.equalsIgnoreCase("float"));
			if ((attValue == null || attValue.equals("") || attValue.toLowerCase().startsWith("not")) && isMonetary)
            	attValue="Right";  
            
            //only monetary fields display their minus sign on the right
			col = parseInt(atts.getValue("col"), 1);
            width = parseInt(atts.getValue("width"), 1);
            String type = tag.equals("special") ? atts.getValue("type") : null;
            TextCellLayout pl;
            if ("pageno".equalsIgnoreCase(type)) {
            	pl = new PageNoTextCellLayout(col,width,attValue,atts.getValue("bold"),isMonetary);
            } else if ("npages".equalsIgnoreCase(type)) {
            	pl = new NPagesTextCellLayout(col,width,attValue,atts.getValue("bold"),isMonetary);
            } else {
            	pl = new TextCellLayout(col,width,attValue,atts.getValue("bold"),isMonetary);
            }
            pl.setMonospace("Yes".equals(atts.getValue("monospace")));
            pl.setDifo(atts.getValue("difo"));
            pl.setUnderline("Yes".equals(atts.getValue("underline")));
            pl.setItalic("Yes".equals(atts.getValue("italic")));
            pl.setFont(atts.getValue("font"));
			
            addCell(pl, atts);
            String att = atts.getValue("height");
            int fieldH = (att == null ? 0: parseInt(att, 0));
            if (fieldH > 1 && !useExactPosition()) {
                TextCellLayout copy = (TextCellLayout)pl.copy();
                copy.setWait(fieldH-1);
                m_fieldsWithHeightHigherThanOne.addElement(copy);
            }
		} else if (tag.equals("text")) {
			addCells(parseInt(atts.getValue("col"), 1), atts.getValue("content"), createStyle(atts), atts.getValue("font"));						
		} else if (tag.equals("bgitem")) {
			addCell(new LinesCellLayout(parseInt(atts.getValue("col"), 1), parseInt(atts.getValue("width"), 1), -1), atts);
		} else if (tag.equals("image") || tag.equals("signature")) {
			ImageCellLayout image = new ImageCellLayout(parseInt(atts.getValue("col"), 1), parseInt(atts.getValue("width"), 1), parseInt(atts.getValue("height"), 1), getAlign(atts.getValue("halign")), getAlign(atts.getValue("valign")));
			if (tag.equals("signature")) {
				image.setId(atts.getValue("id"));
			}
			addCell(image, atts);
		} else if (tag.equals("barcode")) {
			width = parseInt(atts.getValue("width"), 1);
			com.calravio.bml.CellLayout cell = new com.calravio.bml.CellLayout(parseInt(atts.getValue("col"), 1), width);
			cell.setBarCode(new BarCode(parseInt(atts.getValue("type"), -1), atts.getValue("j4ltype"), "", width, parseInt(atts.getValue("height"), 3), atts.getValue("options")));
			addCell(cell, atts);
		} else if (tag.equals("layout")) {
			//<layout pw="WP" ph="LN" dot="UK" stxt="Yes" ntxt="Yes" ptxt="No" stxt="Yes" paper="3270" hphv="Yes" font="EP KT VT340 1252. 10 char/pca"/>
			String f = atts.getValue("font");	
			//a layout's font holds for the llines that follow it, up to the next layout
			m_layoutFont = null;
			if (f != null && !f.equals("")) {
				m_layoutFont = f;
			}						
			//under exact positioning the layout is the row
			if (useExactPosition()) {
				startRow(atts.getValue("id"), atts);
			}
		} else if (tag.equals("locale")) {
			m_locale = atts.getValue("value");
			//if bidi was already set, don't override
			if (!m_bidi)
			{
				m_bidi = ("ISO88596".equals(m_locale)) || //arabic
							("CP1256".equals(m_locale)) || //arabic
							("ISO88598".equals(m_locale)) || //hebrew
							("CP1255".equals(m_locale)); //hebrew
			}
		} else if (tag.equals("bidi"))
		{
			if (!m_bidi)
			{
				m_bidi = "1".equals(atts.getValue("value"));
			}
		}
        } catch (StopParsingException e) {
        	throw e;
        } catch (Exception e) {
			throw new SAXException(e);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String tag)
	throws SAXException {
		try {
		if (tag.equals("report")) {
			writeReportEnd();
			return;
		} else if (tag.equals("e")) {
			if (m_currentRow != null && isCharactersStarted())
			{
				m_currentRow.addE(getCharacters());
				stopCharacters();
			}
		} else if (tag.equals("row")){
			if (m_currentRow!=null) {
				m_currentRow.write();
				//no more use for the e's
				m_currentRow.clearEs();
				writeEndOfLine();
			}
		} else if (tag.equals("lline")) {
			if (m_currentRow!=null) {
				m_currentRow.sort();
			}
		} else if (tag.equals("layout")) {
			if (useExactPosition() && m_currentRow!=null) {
				m_currentRow.sort();
			}
		}
		return;
		} catch (StopParsingException e) {
			throw e;
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new SAXException(e1);
		}
	}	
	
	/**
	 * remember the widest line (in characters) per font
	 * @param font
	 * @param n
	 */
	private void fillNumberOfCharactersOnLinePerFont(String font,int n){
		if (font != null)
		{
			if (m_numberOfCharactersOnLinePerFont.containsKey(font))
			{
				if ( ((Integer)m_numberOfCharactersOnLinePerFont.get(font)).intValue() < n)
				{
					m_numberOfCharactersOnLinePerFont.put(font,new Integer(n));
				}
			}else{
				m_numberOfCharactersOnLinePerFont.put(font,new Integer(n));
			}
		}
	}
	 
	 public synchronized void convert(String inFile,String outFile) throws SAXException,IOException {
         m_largeReport = (new File(inFile)).length()/1024 > LARGE_REPORT;
		 super.convert(inFile, outFile);
	 }
	
	
	public static void convertBML(String inFile,String outFile,boolean showCompanyLogo,boolean showNavigation,String font,String monospacedFont,boolean bidi) {
		try {
			BML2HTML converter = new BML2HTML();

			converter.m_showCompanyLogo = showCompanyLogo;
			converter.m_showNavigation = showNavigation;
			converter.m_font = font;
			converter.m_monospacedFont = monospacedFont;
			converter.m_bidi = bidi;

			converter.convert(inFile, outFile);
		} catch (Exception e) {
			throw new RuntimeException("Cannot create the HTML file", e);
		}
	}
	
	/**
	 * converts with the default settings
	 */
	public static void convertBML(String inFile,String outFile) {
		BML2HTML defaults = new BML2HTML();
		convertBML(inFile,outFile,defaults.m_showCompanyLogo,defaults.m_showNavigation,defaults.m_font,defaults.m_monospacedFont,defaults.m_bidi);
	}
	
	public static void convertBML2HTML(String inFile,String outFile,boolean showCompanyLogo,boolean showNavigation,String font,String monospacedFont,boolean bidi) {
		convertBML(inFile,outFile,showCompanyLogo,showNavigation,font,monospacedFont,bidi);
	}
	
	public static void main(String[] args) {
		File[] xmlFiles = new File("C:\\bml2html\\").listFiles();
		BML2HTML thisConverter = new BML2HTML();
		thisConverter.m_testMode = false;
		
		xmlFiles= new File[]{
 							new File("C:\\report2.xml")
		};
		String fileName = null;
		
		for (int i=0;i<xmlFiles.length;i++)
		{
			File currentXML = xmlFiles[i];
			try {
				if (currentXML.getAbsolutePath().endsWith(".xml")){
					fileName = currentXML.getAbsolutePath();
					String htmlFileName = fileName.substring(0,fileName.length()-4)+".html";
					System.out.println("Converting " + fileName + "...");
					thisConverter.convert(fileName,htmlFileName);
				}
			}catch (Throwable tr) {
				System.out.println("Oeps: " + currentXML.getAbsolutePath());
				tr.printStackTrace();
			}
		}
	}

	
}
