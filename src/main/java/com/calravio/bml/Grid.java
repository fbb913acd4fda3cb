/*
 * Lays out text, ruled lines and images on a column grid and draws them onto a PDF page through an
 * iText content byte. Blocks are inner objects of a grid: constructing one can widen the grid's
 * column count and vertical extent, and the add methods queue it for drawing. write sizes the
 * columns, either to one character width each or from the preferred widths of the text blocks. It
 * fits them between the margins when justify is on, turns them into column edges and draws every
 * queued block in layers. Blocks with exact position data ignore the columns and keep the pixel
 * box their style gives.
 */
package com.calravio.bml;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.FontSelector;
import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A grid is built with its page geometry, filled with blocks and then drawn by write; the column
 * edges that grid blocks take their position from exist only once write has run fillStartPosX.
 */
public class Grid
{
  //------------------------------------------------
  private ArrayList<TextBlock> m_textBlocks  = new ArrayList<>();
  /**
   * Line blocks, stroked after all the text so that rules lie over it in the content stream.
   */
  private ArrayList<Line>      m_lines       = new ArrayList<>();
  /**
   * Image blocks, drawn between the text backgrounds and the text itself.
   */
  private ArrayList<ImageBlock> m_images     = new ArrayList<>();

  /**
   * Left edge of each column in points, with index m_width holding the right edge of the last
   * column; filled by fillStartPosX. The fixed size of 500 means the column count must stay below
   * 500.
   */
  private float[]   m_cellStartPosX = new float[500];
  /**
   * Width of each column in points; index m_width is an extra column that calcCellDimensions sets
   * to zero whenever it resets the widths.
   */
  private float[]   m_cellWidths    = new float[500];
  /**
   * Column count, from the constructor or -1, widened by every grid block constructed to cover its
   * last column; -1 makes fillStartPosX return at once.
   */
  private int       m_width         = -1;
  /**
   * Column count as passed to the constructor, returned by getWidth even after blocks have widened
   * m_width.
   */
  private int       m_originalWidth = -1;
  /**
   * Width of one character column and height of one text line in points; both -1 for a grid built
   * without column data.
   */
  private float     m_charWidth     = -1, m_charHeight   = -1;
  private float     m_pageWidth;
  private float     m_leftMargin;
  private float     m_rightMargin;
  private Color     m_lineColor;
  private boolean   m_debug;
  private boolean   m_bidi;  
  private boolean   m_monospaced;
  private boolean   m_dynamicCols;
  /**
   * Highest row top and lowest row bottom, tracked by the Block constructor and read only when
   * drawing the debug guides.
   */
  private float     m_startYPix     = 0, m_endYPix       = 100000;
  /**
   * True when the caller supplied column widths; dynamic sizing then grows those widths instead of
   * starting from zero.
   */
  private boolean   m_cellWidthsSet = false;
  /**
   * Font size before any override or shrinking; fillStartPosX scales this value, not the current
   * size.
   */
  private float     m_originalFontSize = -1;
  private float     m_fontSize      = -1;
  /**
   * Stored by the column constructor, -1 otherwise, and shown only in the debug text.
   */
  private float     m_fontSizeFactor;
  /**
   * Available width between the margins divided by the summed column widths, set by fillStartPosX;
   * below 1 the columns are too wide.
   */
  private float     m_factor;
  private boolean   m_justify;
  /**
   * Vertical offset added to the y of blocks with exact position data; the column constructors
   * leave it at -1, so setCurrentYPos must run before such blocks are constructed.
   */
  private float     m_currentYPos   = -1;
  private Document  m_document;

  
  /**
   * Lower bound for border and line stroke widths, in points.
   */
  public static final float MIN_LINE_THICKNESS = 0.3f;

  //------------------------------------------------
  //------------------------------------------------
  public static class MyFontSelector extends FontSelector
  {
    /**
     * Set once a FixedFont is added; TextBlock reads it to keep the font's own size instead of the
     * grid font size.
     */
    private boolean m_hasFixedFont = false;
    
    @Override
    public void addFont(Font font) 
    {
      super.addFont(font);
      if (font instanceof FixedFont)
        m_hasFixedFont = true;
    }
    public boolean hasFixedFont()
    {
      return m_hasFixedFont;
    }
    @Override
    public Phrase process(String text) 
    {
      return super.process(text);
    }
    /**
     * Runs of the text in the fonts chosen for them; a non-empty family list asks for monospace,
     * which only a chooser such as NotoMapper distinguishes.
     */
    public Phrase process(String text, List<String> families)
    {
      // The family list is not used here: the call goes to process(String), so a subclass that
      // overrides that method, such as the selector SizedFont.getFontSelector builds, decides the
      // runs.
      return process(text);
    }
  }
  //------------------------------------------------
  //------------------------------------------------
  public static class FixedFont extends Font
  {
    /**
     * Behaves as a plain Font; only its type differs, and MyFontSelector.addFont tests that type
     * to record a fixed size.
     */
    public FixedFont(BaseFont bf, float size)
    {
      super(bf, size);
    }
  }  
  //------------------------------------------------
  //------------------------------------------------
  /**
   * A font at a size, built from a base font or from a font chooser (a folder's fonts or
   * NotoMapper), with bold, italic, underline and colour. A fixed size, given in points, is kept
   * when the grid fits its columns to the page.
   */
  public static class SizedFont
  {
    private BaseFont       m_baseFont;
    /**
     * Chooser that getFont and process fall back to when m_baseFont is null.
     */
    private MyFontSelector m_provider;
    private float          m_size;
    /**
     * A fixed size makes getFont return a FixedFont and getFontSelector register it, which stops
     * TextBlock from applying the grid font size.
     */
    private boolean        m_fixedSize;
    private boolean        m_monospace;
    private boolean        m_bold, m_italic, m_underline;
    private Color          m_color;

    public SizedFont(BaseFont baseFont, float size, boolean fixedSize, boolean monospace)
    {
      m_baseFont  = baseFont;
      m_size      = size;
      m_fixedSize = fixedSize;
      m_monospace = monospace;
    }
    public SizedFont(MyFontSelector provider, float size, boolean fixedSize, boolean monospace)
    {
      // The cast picks the BaseFont constructor with no base font, so the chooser supplies the
      // fonts.
      this((BaseFont) null, size, fixedSize, monospace);
      m_provider = provider;
    }
    /**
     * The base font or chooser of another font at another size, without its style.
     */
    public SizedFont(SizedFont font, float size, boolean fixedSize, boolean monospace)
    {
      // Bold, italic, underline and colour are not copied and start unset.
      this(font.m_baseFont, size, fixedSize, monospace);
      m_provider = font.m_provider;
    }
    /**
     * The base font, size, style and colour of a phrase font; its size stays fixed.
     */
    public SizedFont(Font font)
    {
      // No chooser is set here, so getFont and process use only this base font.
      this(font.getBaseFont(), font.getSize(), true, false);
      m_bold      = font.isBold();
      m_italic    = font.isItalic();
      m_underline = font.isUnderlined();
      m_color     = font.getColor();
    }
    public void setBold(boolean bold)           { m_bold = bold; }
    public void setItalic(boolean italic)       { m_italic = italic; }
    public void setUnderline(boolean underline) { m_underline = underline; }
    public void setColor(Color color)           { m_color = color; }
    public List<String> getFamilies()           { return m_monospace ? PDFTextWrap.MONO : PDFTextWrap.EMPTY; }
    //------------------------------------------------
    /**
     * The font at this size and style for a base font; a FixedFont for a fixed size.
     */
    public Font getFont(BaseFont baseFont)
    {
      int style = (m_bold ? Font.BOLD : 0) | (m_italic ? Font.ITALIC : 0) | (m_underline ? Font.UNDERLINE : 0);
      // A new Font each call, so a style or colour change applies only to fonts made afterwards.
      Font font = m_fixedSize ? new FixedFont(baseFont, m_size) : new Font(baseFont, m_size);
      font.setStyle(style);
      font.setColor(m_color);
      return font;
    }
    /**
     * The font of the base font, or of the chooser's first run for a chooser.
     */
    public Font getFont()
    {
      // With no base font the chooser is asked for a one-character sample and the base font of its
      // first run is used. Either the base font or the chooser must be set.
      return getFont(m_baseFont != null ? m_baseFont : ((Chunk) m_provider.process("x", getFamilies()).getChunks().get(0)).getFont().getBaseFont());
    }
    //------------------------------------------------
    public float getWidth(String text)
    {
      // Measures in the font getFont resolves, so text the chooser would put in other fonts is
      // still measured in that first font.
      return getFont().getBaseFont().getWidthPoint(text, m_size);
    }
    //------------------------------------------------
    /**
     * The text in runs of this size and style, each in the font its chooser picks.
     */
    public Phrase process(String text)
    {
      // Without a chooser the whole text is one run in the base font.
      if (m_provider == null)
        return new Phrase(new Chunk(text, getFont(m_baseFont)));
      Phrase result = new Phrase();
      // Each run the chooser returns keeps its text and base font but is rebuilt here with this
      // object's size, style and colour, so the chooser's own sizes play no part.
      ArrayList chunks = m_provider.process(text, getFamilies()).getChunks();
      for (int i = 0 ; i < chunks.size() ; i++)
      {
        Chunk chunk = (Chunk) chunks.get(i);
        result.add(new Chunk(chunk.getContent(), getFont(chunk.getFont().getBaseFont())));
      }
      return result;
    }
    //------------------------------------------------
    /**
     * A selector giving the phrases of this font; it has a fixed font for a fixed size.
     */
    public MyFontSelector getFontSelector()
    {
      // The anonymous selector routes process back to this SizedFont. Its font list is not used
      // for choosing runs; adding a font there only flags a fixed size.
      MyFontSelector selector = new MyFontSelector()
      {
        @Override
        public Phrase process(String text)
        {
          return SizedFont.this.process(text);
        }
      };
      if (m_fixedSize)
        selector.addFont(getFont());
      return selector;
    }
  }
  //------------------------------------------------
  //------------------------------------------------
  public Grid(float pageWidth, float leftMargin, float rightMargine, Color lineColor, boolean bidi, boolean monospaced, boolean debug, float fontSize, float curYPos)
  { 
    // A grid without column data: column width, line height and m_width stay -1 and justify is
    // off, so write never rescales columns or the font.
    m_pageWidth       = pageWidth;
    m_leftMargin      = leftMargin;
    m_rightMargin     = rightMargine;
    m_lineColor       = lineColor;
    m_bidi            = bidi;
    m_debug           = debug;
    m_dynamicCols     = false;
    m_monospaced      = monospaced;
    m_fontSize        = fontSize;
    m_originalFontSize= fontSize;
    m_fontSizeFactor  = -1;
    m_justify         = false;
    m_currentYPos     = curYPos;
  }
  //------------------------------------------------
  public Grid(Document document, float pageWidth, float leftMargin, float rightMargine, Color lineColor, boolean bidi, boolean monospaced, boolean debug, float fontSize, float curYPos)
  {
    this(pageWidth, leftMargin, rightMargine, lineColor, bidi, monospaced, debug, fontSize, curYPos);
    // Kept for ImageBlocks built with the constructor that takes no document.
    m_document = document;
  }
  //------------------------------------------------
  //------------------------------------------------
  public Grid(int width, float charWidth, float charHeight, float pageWidth, float leftMargin, float rightMargine, Color lineColor, boolean bidi, boolean dynamicCols, boolean monospaced,
	      boolean debug, float[] cellWidths, float fontSize, float overrideFontSize, float fontSizeFactor, boolean justify)
  {
    m_width           = width;
    m_originalWidth   = width;
    m_charWidth       = charWidth;
    m_charHeight      = charHeight;
    m_pageWidth       = pageWidth;
    m_leftMargin      = leftMargin;
    m_rightMargin     = rightMargine;
    m_lineColor       = lineColor;
    m_bidi            = bidi;
    m_debug           = debug;
    m_dynamicCols     = dynamicCols;
    m_monospaced      = monospaced;
    if (cellWidths != null)
    {
      // Copied, so later changes to the caller's array do not move the columns; the copy replaces
      // the 500-slot array, so its length must exceed the column count.
      m_cellWidths    = cellWidths.clone();
      m_cellWidthsSet = true;
    }
    // An override above zero sets the drawing size while m_originalFontSize keeps fontSize.
    // Example: fontSize 10, override 12 and a fit factor of 0.9 give 9, since 10 times 0.9 is
    // below 12.
    if (overrideFontSize > 0)
      m_fontSize        = overrideFontSize;
    else
      m_fontSize        = fontSize;
    
    m_originalFontSize= fontSize;
    m_fontSizeFactor  = fontSizeFactor;
    m_justify         = justify;
  }
  //------------------------------------------------
  public Grid(Document document, int width, float charWidth, float charHeight, float pageWidth, float leftMargin, float rightMargine, Color lineColor, boolean bidi, boolean dynamicCols, boolean monospaced,
	      boolean debug, float[] cellWidths, float fontSize, float overrideFontSize, float fontSizeFactor, boolean justify)
  {
    this(width, charWidth, charHeight, pageWidth, leftMargin, rightMargine, lineColor, bidi, dynamicCols, monospaced, debug, cellWidths, fontSize, overrideFontSize, fontSizeFactor, justify);
    m_document = document;
  }
  //------------------------------------------------
  public void addTextBlock(TextBlock tb)
  {
    // Queues the block for write; its effect on the column count and extents already took place
    // when it was constructed.
    m_textBlocks.add(tb);
  }
  //------------------------------------------------
  public void addLine(Line line)
  {
    m_lines.add(line);
  }
  //------------------------------------------------
  public void addImage(ImageBlock block)
  {
    m_images.add(block);
  }
  //------------------------------------------------
  private void setCellWidth(int index, float width)
  {
    // Widths only grow, so a block never narrows a column widened by an earlier block.
    if (m_cellWidths[index] < width)
      m_cellWidths[index] = width;
  }
  //------------------------------------------------
  private void calcCellDimension(Block block)
  {
    //------- calculate the block's current width  
    float myWidth = 0;
    // For text blocks this is the one-line phrase width measured when the block was built.
    float preferredWidth = block.getPreferredWidth();

    // Current span width: the sum of columns x through x + width - 1.
    for (int i = 0 ; i < block.getWidth() ; i++)
      myWidth += m_cellWidths[block.getX() + i];
      
    if (preferredWidth > myWidth) 
    {
      float cellWidth = 1.0f * preferredWidth / (1.0f * block.getWidth()); // this is the preferred cell width - unless some cells are bigger

      //--------- see if we need to increase one or more of the column widths
      float accum     = 0; 
      int   narrowCellCount = 0;
      
      // Columns already at the even share keep their width and add to accum; the rest are grown.
      // Example: columns 10, 40 and 10 with preferred width 90 give a span of 60 and a share of
      // 30; the 40 column meets it, so the remaining 50 is split as 25 each, giving 25, 40, 25.
      for (int i = 0 ; i < block.getWidth() ; i++)
        if (m_cellWidths[block.getX() + i] >= cellWidth)
          accum += m_cellWidths[block.getX() + i];
        else
          narrowCellCount++;
          
      //------- if we need to increase the width of narrowCellCount cells, they'll each be set to this width:
      if (narrowCellCount > 0)
      {
        // As the wide columns take at least the share, this is at most cellWidth; setCellWidth
        // still never lowers a column.
        float newCellWidth = 1.0f * (preferredWidth - accum) / (1.0f * narrowCellCount);

        //-------- increase the column width (only if too small) 
        for (int i = 0 ; i < block.getWidth() ; i++)
          if (m_cellWidths[block.getX() + i] < cellWidth)
            setCellWidth(block.getX() + i, newCellWidth);
      }
    }
  }
  //------------------------------------------------
  private void calcCellDimensions(PdfContentByte pcb)
  {
    //-------- single-line cells - all with the same width
    if (!m_dynamicCols || m_textBlocks.size() == 0)
    {
      // Fixed layout: each column is one character wide.
      for (int i = 0 ; i < m_width ; i++) 
        m_cellWidths[i] = m_charWidth;
        
      m_cellWidths[m_width] = 0; // dummy last column for right margin
      return;
    }

    //-------- multi-line cells
    //------ sort all text blocks by their width (smallest width first)
    Collections.sort(m_textBlocks);

    // Supplied widths act as minimums; otherwise every column, including the extra one at m_width,
    // starts at zero.
    if (!m_cellWidthsSet)
      for (int i = 0 ; i <= m_width ; i++) 
        m_cellWidths[i] = 0;
        
    // The sort above puts blocks with the fewest columns first, so single-column text sizes its
    // columns before spanning text spreads any shortfall over them.
    for (int i = 0 ; i < m_textBlocks.size() ; i++)
      calcCellDimension(m_textBlocks.get(i));
  }
  //------------------------------------------------
  private void fillStartPosX(PdfContentByte pcb)
  {
    // No columns: nothing to fit and no edges to compute; blocks keep the positions they were
    // built with.
    if (m_width == -1)
      return;
    
      
    float totalWidth = 0;
    
    for (int i = 0 ; i < m_width ; i++) 
      totalWidth += m_cellWidths[i];
    
     // Example: 500 points between the margins and columns summing 625 give a factor of 0.8.
     m_factor = (m_pageWidth - m_leftMargin - m_rightMargin) / totalWidth;
    
    // Within 0.1% of a fit, or with justify off, the widths stay as they are, even when they run
    // past the margins.
    if (!m_justify || Math.abs(m_factor - 1.0f) < 0.001f)
    {
      //------ no need to adjust the column widths
    }
    else if (m_factor < 1)
    {
      //----- columns are too wide -> adjust font size 
      if (m_originalFontSize * m_factor < m_fontSize)
        m_fontSize = m_originalFontSize * m_factor;

      
      //------ set new column widths
      for (int i = 0 ; i < m_width ; i++)
      {
        // Each column shrinks by the same factor, so the total matches the available width, and
        // the font was cut to the original size times the factor unless already smaller: factor
        // 0.8 turns a 50-point column into 40 and a 10-point font into 8. Text blocks with a fixed
        // font keep their size.
        m_cellWidths[i] = m_cellWidths[i] * m_factor;
      }
      
      //--------- setting the new font size on all text blocks
      for (int i = 0 ; i < m_textBlocks.size() ; i++)
        m_textBlocks.get(i).adjustFontSize(m_fontSize);
    }
    else
    {
      //----- columns are not wide enough -> adjust column widths 
      float minWidth = getFraction() * m_charWidth;     
      // Too narrow: columns below a minimum are raised to it, with the minimum chosen by
      // getFraction so that the total reaches the available width; wider columns are untouched.
      for (int i = 0 ; i < m_width ; i++)
        if (m_cellWidths[i] < minWidth)
          m_cellWidths[i] = minWidth;
    }
    

    // Edges accumulate from the left margin; index m_width receives the right edge, which blocks
    // ending in the last column read. Example: margin 36 and widths 20 and 30 give edges 36, 56
    // and 86.
    float currentX = m_leftMargin;
    for (int i = 0 ; i <= m_width ; i++) 
    {
      m_cellStartPosX[i] = currentX;
      currentX       += m_cellWidths[i];
    }
  }
  //------------------------------------------------
  private float getWidth(float wantedCharWidth)
  { 
    // Total width if every column narrower than wantedCharWidth character widths were widened to
    // that; getFraction drives this total to the available width.
    float total = 0;
    float minWidth = wantedCharWidth * m_charWidth;     
    for (int i = 0 ; i < m_width ; i++)
      if (m_cellWidths[i] < minWidth)
        total += minWidth;
      else
        total += m_cellWidths[i];
    return total;
  }
  //------------------------------------------------
  //returns a factor of the character width that is used as the minimum width of the 
  //narrower columns. The goal is to calculate this factor, so that all columns fit the 
  //page-width.
  //------------------------------------------------
  private float getFraction()
  { 
    //--------- use Newton's method to approximate the fraction:
    float wantedWidth = 1.0f;
    // Newton's method on overflow(w), the total width minus the available width, with a slope
    // taken by finite difference over a step of 0.01.
    float overflow = measureOverflow(wantedWidth);
    int i = 1;
    // Stops within one point of a fit or when the counter reaches 20.
    while (Math.abs(overflow) > 1.0f && i < 20)
    {
      // The first round reuses the overflow measured before the loop.
      if (i != 1)
        overflow = measureOverflow(wantedWidth);
      // The overflow is piecewise linear, its slope about the character width times the number of
      // columns below the minimum, so it is zero when no column is below it.
      float slope  = (measureOverflow(wantedWidth + 0.01f) - overflow) / 0.01f;

      //------- if the slope is zero, we can't proceed -> fall back to the default:
      if (Math.abs(slope) < 0.01)
      {
        // A flat slope means raising the minimum changes nothing; forcing the counter to its limit
        // ends the loop and selects the fallback.
        i = 20;
        continue;
      }
      // Example: character width 6, five columns of 20, five of 2 and 200 points available. At 1
      // the total is 130, overflow -70, slope 30, so the next guess is 1 + 70/30, about 3.33,
      // which sets the minimum to 20 and the total to 200.
      wantedWidth -= overflow / slope;
      i++;
    }
    // Reaching the limit by a flat slope or by not converging gives a factor of 1, a minimum of
    // one character width.
    if (i == 20) // no convergence -> default factor
      wantedWidth = 1.0f;
    return wantedWidth;
  }
  //------------------------------------------------
  private float measureOverflow(float wantedCharWidth)
  {
    // Positive when the columns are wider than the space between the margins.
    return getWidth(wantedCharWidth) - m_pageWidth + m_leftMargin + m_rightMargin;
  }
  //------------------------------------------------
//------------------------------------------------
  public void calculateCellDimensions(PdfContentByte pcb)
  {
    // Sizes the columns without fitting or drawing them.
    calcCellDimensions(pcb);
  }
  //------------------------------------------------
  public void write(PdfContentByte pcb,boolean calculate)
  {
    // Sizing runs only when asked and when there are columns, while fillStartPosX runs on every
    // call.
    if (calculate && m_width > 0)
      calcCellDimensions(pcb);

    fillStartPosX(pcb);

    if (m_debug && m_width > 0)
    {
      // Debug guides: a light grey line at each column edge from 5 points below the top row down
      // to the bottom of the lowest row, then a 4-point text summary of the fitting.
      pcb.setLineWidth(0);
      pcb.setColorStroke(new java.awt.Color(230,230,230));
      for (int i = 0 ; i <= m_width ; i++)
      {
        float curX = m_cellStartPosX[i];
        pcb.moveTo(curX, m_startYPix - 5);
        pcb.lineTo(curX, m_endYPix);
        pcb.stroke();
      }
      pcb.setColorStroke(Color.BLACK);

      StringBuffer sb = new StringBuffer();
      sb.append("Font-size-factor: "); sb.append(m_fontSizeFactor);
      sb.append(", number of columns: "); sb.append(m_width);
      sb.append(", original font size: "); sb.append(m_originalFontSize);
      sb.append(", actual font size: "); sb.append(m_fontSize);
      sb.append(", space factor: ");sb.append(m_factor);

      pcb.beginText();
      try
      {
        // Any exception from creating the font or showing the text is ignored, and endText still
        // runs.
        pcb.setFontAndSize(BaseFont.createFont("Courier-Oblique", "Cp1252", true),4);
        pcb.showTextAligned(PdfContentByte.ALIGN_LEFT, sb.toString(), m_cellStartPosX[0], m_startYPix + 2, 0);
      } catch (Exception e)
      {
        // ignore
      }
      pcb.endText();
    }


    
    int size = m_textBlocks.size();

    // Fills are drawn in the first two passes, lines then text, before any text, border or rule
    // stroke.
    for(int i=0; i<m_lines.size(); i++)
    	write(pcb,m_lines.get(i),false,true);

    for (int i = 0 ; i < size ; i++)
      write(pcb,m_textBlocks.get(i),false,true);
    
    for (int i = 0 ; i < m_images.size() ; i++)
    	write(pcb,m_images.get(i),false,false);
    	
    // Foreground pass: borders, debug outlines and the text itself.
    for (int i = 0 ; i < size ; i++)
      write(pcb,m_textBlocks.get(i),false,false);
    
    
    // Rule strokes come after all the text.
    for(int i=0; i<m_lines.size(); i++)
    	write(pcb,m_lines.get(i),false,false);


    if (m_debug)
    {
      // Measure pass: outlines only the text blocks whose content is wider than their box by more
      // than a point.
      for (int i = 0 ; i < size ; i++)
        write(pcb,m_textBlocks.get(i),true,false);
    }
  }
  //------------------------------------------------
  private void write(PdfContentByte pcb,Block block,boolean measure,boolean includeBackground)
  {
    try
    {
      // Blocks on a grid take their pixel position and width from the column edges, spanning
      // columns x up to x + width; blocks at exact positions (x -1) keep theirs.
      if (m_width > 0 && block.getX() >= 0)
      {
        float startPosX       = m_cellStartPosX[block.getX()];
        // Example: with edges 36, 56 and 86, a block at column 1 spanning one column gets xPix 56
        // and widthPix 30. Grid blocks are placed from the edges again on each pass.
        block.widthPix         = m_cellStartPosX[block.getX() + block.getWidth()] - startPosX;
        block.xPix             = startPosX;
      }

      if (m_bidi)
      {
        // Mirrors the box for right-to-left pages: a 600-point page with xPix 50 and width 100
        // gives xPix 450.
        block.xPix             = m_pageWidth - block.xPix - block.widthPix;
      }

      // I/O errors from a block are ignored and the remaining blocks are still drawn.
      if (includeBackground)
    	  block.writeBackground(pcb, measure, block.heightPix, java.awt.Color.CYAN);
      else
    	  block.write(pcb, measure, block.heightPix, java.awt.Color.CYAN);
    }
    catch (java.io.IOException e)
    {
      // ignore
    }
  }
  //------------------------------------------------
  public float[] getCellWidths()
  {
    // Returns the grid's own array, not a copy, so a caller's changes alter the layout.
    return m_cellWidths;
  }
  //------------------------------------------------
  public int getWidth()
  {
    return m_originalWidth;
  }
  //------------------------------------------------
  public float getFontSize()
  {
    // After write with justify this can be the shrunk size.
    return m_fontSize;
  }
  //------------------------------------------------
  public boolean getJustify()
  {
    return m_justify;
  }
  //------------------------------------------------
  public void setCurrentYPos(float y)
  {
    m_currentYPos = y;
  }
  //------------------------------------------------
  //------------------------------------------------
  public class TextBlock extends Block
  {
    int       align;
    Phrase    phrase;
    float     rotation;
    int       runDirection, arabicOptions;
    String    font;
    boolean   underline, italic;
    /**
     * Copied from the selector; when true neither the grid font size nor adjustFontSize is
     * applied.
     */
    boolean   fixedFont;
    String    txt;

    /**
     * The Block constructor registers position and extent first; the text is then normalised,
     * turned into a phrase and measured for column sizing.
     */
    public TextBlock(int align, String txt, Grid.MyFontSelector fontSelector, int x, float y, float rotation, int runDirection, int arabicOptions, int width, String font, boolean underline, boolean italic, Style style)
    {
      super(x, y ,width, style);
      this.align        = align;
      this.rotation     = rotation;
      this.runDirection = runDirection;
      this.arabicOptions= arabicOptions;
      this.font         = font;
      this.underline    = underline;
      this.italic       = italic;
      
      // Whitespace-only text becomes empty; other text keeps its leading and trailing spaces when
      // the grid is monospaced.
      if (txt.trim().isEmpty())
    	 txt = "" ;
      
      if (!m_monospaced)
        txt             = trim(txt);

      this.txt          = txt;
      // The phrase and its fonts belong to this block; later size and style changes edit these
      // Font objects in place.
      phrase            = fontSelector.process(txt);
      this.fixedFont = fontSelector.hasFixedFont();
    
      // The size is set before measuring, so the preferred width reflects the grid font size.
      if (m_fontSize > 0 && !fixedFont)  
        setFontSize(phrase, m_fontSize);
      
      // Width of the text on one line, used by calcCellDimension to widen columns.
      prefWidthPix      = ColumnText.getWidth(phrase, runDirection, arabicOptions);
    }
    //------------------------------------------------
    /**
     * The text in a sized font, which carries its own bold, italic, underline and colour.
     */
    public TextBlock(int align, String txt, SizedFont sizedFont, int x, float y, float rotation, int runDirection, int width, String font, Style style)
    {
      // A fixed-size SizedFont yields a selector that reports a fixed font, so the grid size is
      // not applied.
      this(align, txt, sizedFont.getFontSelector(), x, y, rotation, runDirection, 0, width, font, false, false, style);
    }
    //------------------------------------------------
    private String trim(String s)
    {
      // Strips only space characters, not tabs, and returns the same string when there is nothing
      // to strip. Example: "  ab " gives first 2 and len 4, so "ab".
      char[] arr   = s.toCharArray();
      int    first = 0;
      int    len   = arr.length;

      while((first < len) && arr[first] == ' ')
        first++;

      while(first < len && arr[len - 1] == ' ')
        len--;

      if (first <= 0 && len >= arr.length)
        return s;
      else
        return s.substring(first, len);
    }
    //------------------------------------------------
    @Override
    protected void write(PdfContentByte pcb, boolean measure, float height, java.awt.Color color) throws java.io.IOException
    {
      // Borders and the debug outline are drawn first, the text over them.
      super.write(pcb, measure, height, color);

      pcb.setColorStroke(Color.BLACK);
      pcb.setLineWidth(0);

      // Underline and italic are set on the phrase's fonts only while drawing; afterwards the
      // fonts are set to style 0.
      if (this.underline || this.italic)
        setFontStyle(phrase, this.underline, this.italic);


      // Exact position: the text is wrapped inside the block's box with ColumnText, limited in
      // lines and aligned vertically.
      if (style != null && style.getExactPosData() != null)
      {
    	  ColumnText ct = new ColumnText(pcb);
    	  // Wrapping and tab handling use the first run's font for all the text.
    	  PDFTextWrap.TabStopParagraph chunk = new PDFTextWrap.TabStopParagraph(txt, getFont(phrase), widthPix);
    	  float leading = getFont(phrase).getCalculatedLeading(style.getExactPosData().getLeading());
    	  chunk.setLeading(leading);
    	  chunk.setAlignment(align);
    	  ct.setLeading(leading);
    	  ct.addElement(chunk);
    	  ct.setAlignment(align);
    	  ct.setRunDirection(runDirection);
      	  ct.setArabicOptions(this.arabicOptions);
         
    	  // At least one line is always allowed.
    	  int maxLines = style.getExactPosData().getMaxLines();
    	  if (maxLines < 1)
    		  maxLines = 1;
    		  
    	  // The box height is clamped between one leading and maxLines leadings plus a tenth.
    	  // Example: leading 12 and 3 lines allow at most 36.1, so a 50-point box is cut to 36.1
    	  // and an 8-point box raised to 12.
    	  float heightMax = maxLines * leading + .1f;
    	   
      	  float heightLocal = heightPix;
      	  if (heightLocal < leading)
      		heightLocal = leading;
      		  
      	  if (heightLocal > heightMax)
         		heightLocal = heightMax;
         		  
    	  try
    	  {
    		// The column runs from yPix down by the clamped height, so lines that do not fit are
    		// not drawn.
    		ct.setSimpleColumn(xPix,yPix-heightLocal, xPix + widthPix, yPix);
     		// For vertical alignment, a simulated pass counts the lines, then the text is drawn
     		// again lower down by the free space. Example: height 40 and two lines at 12 leave 16,
     		// so the text moves 8 down for middle and 16 for bottom.
     		if (style.getExactPosData().getVAlign() != TextCellLayout.TOP)
    		{
    			// Simulation only: nothing is drawn, but the lines written are counted.
    			ct.go(true);
    			float textHeight = ct.getLinesWritten() * leading;
    			
             	// A second ColumnText with the same settings draws the text, shifted down by
             	// diffY.
             	ColumnText ct2 = new ColumnText(pcb);
             	ct2.setLeading(leading);
             	ct2.addElement(chunk);
             	ct2.setAlignment(align); 
             	ct2.setRunDirection(runDirection); 
             	ct2.setArabicOptions(arabicOptions); 
             	// The free space uses the height passed in, not the clamped height.
             	float adjustment = height - textHeight;
             	float diffY = 0.5f * adjustment;
             	if (style.getExactPosData().getVAlign() == TextCellLayout.BOTTOM)
             		diffY = adjustment;
                ct2.setSimpleColumn(xPix,yPix-heightLocal-diffY, xPix + widthPix, yPix - diffY);
                ct2.go();
    		}
    		else
    			ct.go();
    	  } 
          catch (DocumentException e)
          {
            e.printStackTrace();
          }
          
      }
      else
      {
	      // Grid text: one line, not wrapped, anchored at the left edge, the middle or the right
	      // edge by alignment.
	      float drawX = xPix;
	      
	      if (align == Element.ALIGN_CENTER)
	        drawX += widthPix * 0.5;
	      else
	      if (align == Element.ALIGN_RIGHT)
	        drawX += widthPix;
	      
	      // The baseline sits at 80% of the line height below the top: heightPix 12 puts it 9.6
	      // below yPix.
	      float textHeight      = 0.8f * heightPix;
	      float drawY           = yPix - textHeight;
	      ColumnText.showTextAligned(pcb, align, phrase, drawX, drawY, rotation, runDirection, arabicOptions);
      }
      
      if (this.underline || this.italic)
        setFontStyle(phrase, false, false);
    }
    //------------------------------------------------
    public void adjustFontSize(float fontSize)
    {
      // Called by fillStartPosX after it shrinks the font.
      if (!this.fixedFont)
        setFontSize(phrase, fontSize);
    }
    //------------------------------------------------
    private void setFontSize(Phrase phrase, float fontSize)          
    {
      // Both the phrase's own font and each run's font are set, since runs carry separate Font
      // objects.
      phrase.getFont().setSize(fontSize);

      ArrayList chunks = phrase.getChunks();
      for (int i = 0 ; i < chunks.size() ; i++)
      {
        if (chunks.get(i) instanceof Chunk)         
          ((Chunk) chunks.get(i)).getFont().setSize(fontSize);
      }
    }
    //------------------------------------------------
    private Font getFont(Phrase phrase)          
    {
      // Font of the first run, or of the phrase when it has no runs.
      ArrayList chunks = phrase.getChunks();
      for (int i = 0 ; i < chunks.size() ; i++)
      {
        if (chunks.get(i) instanceof Chunk)         
          return((Chunk) chunks.get(i)).getFont();
      }
      
      return phrase.getFont();
    }
    //------------------------------------------------
    private void setFontStyle(Phrase phrase, boolean underline, boolean italic)          
    {
      // Replaces the whole style mask, so any bold on these fonts is cleared as well.
      int style = 0;
      if (underline) style |= Font.UNDERLINE;
      if (italic)    style |= Font.ITALIC;
      
      phrase.getFont().setStyle(style);

      ArrayList chunks = phrase.getChunks();
      for (int i = 0 ; i < chunks.size() ; i++)
      {
        if (chunks.get(i) instanceof Chunk)         
          ((Chunk) chunks.get(i)).getFont().setStyle(style);
      }
    }
  }
  //------------------------------------------------
  //------------------------------------------------
  public class Block implements Comparable<Block>
  {
    /**
     * First column (0-based) and column count; both -1 for exact position.
     */
    int    x, width;
    float  yPix;
    float  prefWidthPix;
    /**
     * yPix is the top edge and the box extends heightPix downward; for grid blocks xPix and
     * widthPix are set by the grid before each drawing pass.
     */
    float  xPix, widthPix, heightPix;
    Style  style;
 
    public Block(int x, float y, int width, Style style)
    {
      this.style = style;
      
      // Exact position: a box relative to the left margin and the current y position, which leaves
      // the grid's extents and column count unchanged.
      if (style != null && style.getExactPosData() != null)
      {
        this.x      = -1;
        this.width  = -1;
        this.xPix = style.getExactPosData().getXpos() + m_leftMargin;
        this.yPix = style.getExactPosData().getYpos() + m_currentYPos;
        this.widthPix = style.getExactPosData().getWidth();
        this.heightPix = style.getExactPosData().getHeight();
        this.prefWidthPix = widthPix;
      }
      else
      {
        // Grid columns are given from 1 and stored from 0: x 3 with width 2 covers columns 2 and
        // 3, between edges 2 and 4.
        this.x      = x - 1;
        this.yPix   = y;
        this.width  = width;
        this.heightPix= m_charHeight;
        
        // The top rises to the highest y and the bottom falls to the lowest y minus one line
        // height.
        if (y > m_startYPix)
          m_startYPix = y;
        
        if (y - m_charHeight < m_endYPix)
          m_endYPix = y - m_charHeight;

        // The column count grows to cover the block: x 3 with width 2 needs at least 4 columns.
        if (this.x + this.width > m_width)
          m_width = this.x + this.width;
      }
    }
    //------------------------------
    protected void setLineStyle(PdfContentByte pcb, Style.BorderType lineStyle, float thickness)
    {
      // Dashed is 3 thicknesses on and 1 off, dotted 1 and 1; any other type leaves the current
      // dash, and the callers here wrap this in saveState and restoreState.
      if (lineStyle == Style.BorderType.dashed)
        pcb.setLineDash(3 * thickness, 1 * thickness, 0);
      else
      if (lineStyle == Style.BorderType.dotted)
        pcb.setLineDash(1 * thickness, 1 * thickness, 0);
    }
    //------------------------------------------------
    @Override
    public int compareTo(Block that)
    {
      // Orders by column count for the sort in calcCellDimensions; exact-position blocks, at -1,
      // come first.
      return this.width - that.width;
    }
    //------------------------------------------------
    public int getX()
    {
      return x;
    }
    //------------------------------------------------
    public int getWidth()
    {
      return width;
    }
    //------------------------------------------------
    public float getPreferredWidth()
    {
      return prefWidthPix;
    }
    //------------------------------------------------
    public Color getForegroundColor()
    {
      return style == null ? null : style.getFgColor();
    }
    //------------------------------------------------
    public double getThickness()
    {
      // Without a style this is 0.3.
      return Math.max(MIN_LINE_THICKNESS, style == null ? 0 : style.getThickness());
    }
    //------------------------------------------------
    public Style.BorderType getLineStyle()
    {
      return style == null ? Style.BorderType.solid : style.getLineStyle();
    }
    //------------------------------------------------
    public Color getBackgroundColor()
    {
      return style == null ? null : style.getBgColor();
    }
    //------------------------------------------------
    public Color getBackgroundColor1()
    {
      return style == null ? null : style.getBgColor1();
    }
    //------------------------------------------------
    public Color getBackgroundColor2()
    {
      return style == null ? null : style.getBgColor2();
    }
    //------------------------------------------------
    public Color getBackgroundColor3()
    {
      return style == null ? null : style.getBgColor3();
    }
    //------------------------------------------------
    public Color getBackgroundColor4()
    {
      return style == null ? null : style.getBgColor4();
    }
    //------------------------------------------------
    protected void writeBackground(PdfContentByte pcb, boolean measure, float height, java.awt.Color color) throws java.io.IOException
    {
      // A full fill over the box, then each set corner colour fills a quarter on top: 1 top-left,
      // 2 top-right, 3 bottom-right, 4 bottom-left, with y growing upward; the fill colour goes
      // back to black after each.
      if (getBackgroundColor() != null)
      {
        pcb.setColorFill(getBackgroundColor());
        pcb.rectangle(xPix, yPix - height, widthPix,  height);
        pcb.fill();
        pcb.setColorFill(Color.BLACK);
      }

      if (getBackgroundColor1() != null)
      {
        float height1 = height * 0.5f;
        float width1  = widthPix * 0.5f;

        pcb.setColorFill(getBackgroundColor1());
        pcb.rectangle(xPix, yPix - height1, width1,  height1);
        pcb.fill();
        pcb.setColorFill(Color.BLACK);
      }
      
      if (getBackgroundColor2() != null)
      {
        float height1 = height * 0.5f;
        float width1  = widthPix * 0.5f;
        
        pcb.setColorFill(getBackgroundColor2());
        pcb.rectangle(xPix + width1, yPix - height1, width1,  height1);
        pcb.fill();
        pcb.setColorFill(Color.BLACK);
      }
      
      if (getBackgroundColor3() != null)
      {
        float height1 = height * 0.5f;
        float width1  = widthPix * 0.5f;
        
        pcb.setColorFill(getBackgroundColor3());
        pcb.rectangle(xPix + width1, yPix - height, width1,  height1);
        pcb.fill();
        pcb.setColorFill(Color.BLACK);
      }
      
      if (getBackgroundColor4() != null)
      {
        float height1 = height * 0.5f;
        float width1  = widthPix * 0.5f;
        
        pcb.setColorFill(getBackgroundColor4());
        pcb.rectangle(xPix, yPix - height, width1,  height1);
        pcb.fill();
        pcb.setColorFill(Color.BLACK);
      }
      
    }
    //------------------------------------------------
    private void writeBorder(PdfContentByte pcb, Style.Border border, float xPix1, float yPix1,float xPix2, float yPix2)
    {
      float thickness = (float) border.getThickness();
      thickness = Math.max(MIN_LINE_THICKNESS, thickness);
      setLineStyle(pcb, border.getType(), thickness);
      pcb.setColorStroke(border.getColor());
      pcb.setLineWidth(thickness);
      
      pcb.moveTo(xPix1, yPix1);
      pcb.lineTo(xPix2, yPix2);
      
      pcb.stroke();
    }
    //------------------------------------------------
    protected void write(PdfContentByte pcb, boolean measure, float height, java.awt.Color color) throws java.io.IOException
    {
      if (style != null)
      {
        // Saved state keeps the dash, colour and width set for borders from carrying over to what
        // is drawn next.
        pcb.saveState();
        if (style.getBorderLeft() != null)
        {
          float thickness = (float) style.getBorderLeft().getThickness();
          float halfThickness = 0.5f * thickness;

          // Each border is centred half its thickness outside the box edge and runs one thickness
          // past both ends, so borders overlap at the corners. Example: a left border of 2 sits at
          // xPix - 1.
          writeBorder(pcb, style.getBorderLeft(), this.xPix - halfThickness, this.yPix - height - thickness, this.xPix - halfThickness, this.yPix + thickness);
         }
         
         if (style.getBorderTop() != null)
         {
           float thickness = (float) style.getBorderTop().getThickness();
           float halfThickness = 0.5f * thickness;
           
           writeBorder(pcb, style.getBorderTop(), this.xPix - thickness,this.yPix + halfThickness,this.xPix + this.widthPix  + thickness,this.yPix + halfThickness);
         }

         if (style.getBorderRight() != null)            
         {
           float thickness = (float) style.getBorderRight().getThickness();
           float halfThickness = 0.5f * thickness;
           
           writeBorder(pcb, style.getBorderRight(), this.xPix + this.widthPix + halfThickness, this.yPix + thickness, this.xPix + this.widthPix + halfThickness, this.yPix - height - thickness);
         }
         
         if (style.getBorderBottom() != null)
         {
           float thickness = (float) style.getBorderBottom().getThickness();
           float halfThickness = 0.5f * thickness;
           
           writeBorder(pcb, style.getBorderBottom(), this.xPix + this.widthPix + thickness , this.yPix - height - halfThickness, this.xPix - thickness, this.yPix - height - halfThickness);
         }
         pcb.restoreState();
       }

    	// Debug outline in the given colour, 0.2 points inside the box for most blocks and 0.5
    	// outside it for images.
    	if (m_debug)
      {
        float wPix = this.widthPix;
        pcb.setColorStroke(color);
        pcb.setLineWidth(0);
        float padWidth    = 0.2f;
        float padHeight   = 0.2f;
        if (this instanceof ImageBlock)
        {
          padWidth = -0.5f;
          padHeight= -0.5f;
        }
        // In a measure pass only blocks wider in content than their box by over a point are
        // outlined, in red and at the preferred width; others return without drawing.
        if (measure)
        {
          if (this.prefWidthPix > this.widthPix + 1)
          {
            padWidth = 0.3f;
            padHeight= 0.5f;
            pcb.setColorStroke(new java.awt.Color(255,0,0));
            wPix  = this.prefWidthPix;
          }
          else
            return;
        }
        
        pcb.moveTo(this.xPix + padWidth,      this.yPix - padHeight);
        pcb.lineTo(this.xPix - padWidth + wPix,  this.yPix - padHeight);
        pcb.lineTo(this.xPix - padWidth + wPix,  this.yPix + padHeight -  height);
        pcb.lineTo(this.xPix + padWidth,      this.yPix + padHeight -  height);
        pcb.lineTo(this.xPix + padWidth,      this.yPix - padHeight);
        
        pcb.stroke();
      }
    }
  }
  //------------------------------------------------
  public class Line extends Block
  {
    /**
     * Shape code choosing which half strokes through the cell centre are drawn, as the branches
     * below select.
     */
    private int type;
    
    public Line(int x, float y, int width, int type, Style style)
    {
      super(x, y ,width, style);
      this.type = type;
      prefWidthPix  = 0;
    }
   //------------------------------------------------
    @Override
    protected void write(PdfContentByte pcb, boolean measure, float height, java.awt.Color color) throws java.io.IOException
    {
      super.write(pcb, measure, height, color);
      
      pcb.saveState();

      // The style's foreground colour overrides the grid's line colour.
      if (getForegroundColor() != null)
        pcb.setColorStroke(getForegroundColor());
      else
        pcb.setColorStroke(m_lineColor);
     
      setLineStyle(pcb, getLineStyle(), (float) getThickness());

      
      
      pcb.setLineWidth((float) getThickness());

      // Half strokes run half a thickness past the centre so that they close the joint with the
      // crossing stroke.
      float halfThickness = (float) (0.5 * getThickness());

      float curX          = this.xPix;
      float curY          = this.yPix;

      // Codes read from the branches: 1 horizontal, 2 vertical, 3 down and right corner, 4 down
      // and left, 5 up and right, 6 up and left, 7 vertical with right arm, 8 vertical with left
      // arm, 9 horizontal with down arm, 10 horizontal with up arm, 11 cross; other codes draw
      // nothing.
      if (this.type == 1 || this.type == 9 || this.type == 10 || this.type == 11) // horizontal - full
      {
        pcb.moveTo(curX,                  curY - 0.5f * this.heightPix);
        pcb.lineTo(curX + this.widthPix,     curY - 0.5f * this.heightPix);
      }
      
      
      if (this.type == 4 || this.type == 6 || this.type == 8) // horizontal - left half
      {
        pcb.moveTo(curX,                  curY - 0.5f * this.heightPix);
        pcb.lineTo(curX + 0.5f * this.widthPix + halfThickness,     curY - 0.5f * this.heightPix);
      }
      
      if (this.type == 3 || this.type == 5 || this.type == 7) // horizontal - right half
      {
        pcb.moveTo(curX + 0.5f * this.widthPix - halfThickness,                  curY - 0.5f * this.heightPix);
        pcb.lineTo(curX + this.widthPix,     curY - 0.5f * this.heightPix);
      }


      if (this.type == 2 || this.type == 7 || this.type == 8 || this.type == 11) // vertical  - full
      {
        pcb.moveTo(curX + 0.5f * this.widthPix,      curY);
        pcb.lineTo(curX + 0.5f * this.widthPix,      curY - this.heightPix);
      }

      if (this.type == 5 || this.type == 6 || this.type == 10) 
      {
        pcb.moveTo(curX + 0.5f * this.widthPix,      curY);
        pcb.lineTo(curX + 0.5f * this.widthPix,      curY - 0.5f * this.heightPix - halfThickness);
      }

      if (this.type == 3 || this.type == 4 || this.type == 9) 
      {
        pcb.moveTo(curX + 0.5f * this.widthPix,      curY - 0.5f * this.heightPix - halfThickness);
        pcb.lineTo(curX + 0.5f * this.widthPix,      curY - this.heightPix);
      }
      
      
      // All segments share one path and are stroked together.
      pcb.stroke();
      pcb.restoreState();
    }
  }  
  //------------------------------------------------
  public class ImageBlock extends Block
  {
    private Image       m_image;
    private Document    m_document;
    /**
     * Height in text lines; -1 marks exact position, where heightPix is used instead.
     */
    private int         m_heightInLines;
    private boolean     m_scaleInHeight;
    /**
     * Extra space gives a margin of -5, letting the image overlap 5 points above and below its
     * lines instead of keeping 1 point clear.
     */
    private boolean     m_useExtraSpace;
    private int         m_halign;
    private int         m_valign;
    
    public ImageBlock(int x, float y, int width, int heightInLines, Image image, Document document, boolean scaleInHeight, boolean useExtraSpace, int halign, int valign, Style style)
    {
      super(x, y ,width, style);
      
      if (style != null && style.getExactPosData() != null)
      {
        m_heightInLines = -1;
        m_useExtraSpace = false;
      }
      else
      {
	      // Grid images take their column count in character widths as their preferred width.
	      prefWidthPix  = width * m_charWidth;
	      m_heightInLines = heightInLines;
	      m_useExtraSpace = useExtraSpace;
      }
      m_image         = image;
      m_document      = document;
      m_scaleInHeight = scaleInHeight;
      m_halign        = halign;
      m_valign        = valign;
    }
    //------------------------------------------------
    /**
     * An image added through the grid's document. The id marks a placeholder, such as a
     * signature, which has no image to draw.
     */
    public ImageBlock(int x, float y, int width, int heightInLines, Image image, boolean scaleInHeight, boolean useExtraSpace, int halign, int valign, Style style, String id)
    {
      // The document comes from the grid, which must have been built with a constructor taking a
      // Document; otherwise it is null when the image is added.
      this(x, y, width, heightInLines, image, Grid.this.m_document, scaleInHeight, useExtraSpace, halign, valign, style);
    }
   //------------------------------------------------
    @Override
    protected void write(PdfContentByte pcb, boolean measure, float height, java.awt.Color color) throws java.io.IOException
    {
      // With no image nothing is drawn, not even borders.
      if (m_image == null)
        return;

      float  margin           = m_useExtraSpace ? -5.0f : 1.0f;
      if (m_heightInLines == -1)
    	  margin               = 0.0f;
       
      // Example: 3 lines of 12 points with a 1-point margin give 34; with extra space the margin
      // is -5, giving 46.
      float  heightLinesPix    = m_heightInLines * m_charHeight - 2.0f * margin;
      if (m_heightInLines == -1)
    	  heightLinesPix = heightPix;

      // Scaled to fill the height and, unless scaling by height alone, capped so the width fits.
      // Example: a 200 by 100 image in a box 34 high and 50 wide gives 0.34 by height and 0.25 by
      // width, so 0.25 and 50 by 25.
      float scaleHeight      = heightLinesPix / m_image.getHeight();
      if (!m_scaleInHeight)
        scaleHeight = Math.min(scaleHeight, widthPix / m_image.getWidth());
        
      float adjHeight       = m_image.getHeight() * scaleHeight;
      float adjWidth        = m_image.getWidth()  * scaleHeight;
      
      m_image.scalePercent(scaleHeight * 100f);

      // An exact-position image whose style does not preserve its ratio fills its box.
      if (m_heightInLines == -1 && !style.isPreserveRatio())
      {
        m_image.scaleAbsolute(widthPix, heightLinesPix);
        adjHeight = heightLinesPix;
        adjWidth  = widthPix;
      }
      
      // Example for the vertical cases with yPix 700, margin 1, line height 34 and image height
      // 25: top puts the lower edge at 674, middle at 669.5 and bottom at 665.
      float destX = 0, destY = 0;
      
      // horizontal alignment: 0 = left, 1 = center, otherwise right
      if (m_halign == TextCellLayout.LEFT)
     	 destX = this.xPix;	
      else
      if (m_halign == TextCellLayout.CENTERED)
      	 destX = this.xPix + 0.5f * (this.widthPix - adjWidth);
      else
      	 destX = this.xPix + this.widthPix - adjWidth;

      // vertical alignment: 0 = top, 1 = middle, otherwise bottom
      if (m_valign == TextCellLayout.TOP)
	     destY = this.yPix - adjHeight - margin;
      else
      if (m_valign == TextCellLayout.CENTERED)
      	 destY = this.yPix - adjHeight - margin - 0.5f * (heightLinesPix - adjHeight);
      else
      	 destY = this.yPix - margin - heightLinesPix;
      
      
      // The image goes through the document, not the content byte, and a failure to add it stops
      // the drawing.
      m_image.setAbsolutePosition(destX, destY);
     try
     {
      m_document.add(m_image);
     } catch (DocumentException e)
     {
       throw new RuntimeException("Cannot add the image", e);
     }
      
     // Borders and the debug outline use the line-based height, not heightPix, and draw in blue.
     super.write(pcb, measure, heightLinesPix, java.awt.Color.BLUE);
    }
  }
}
