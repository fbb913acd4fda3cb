/*
 * Converts a BML report, read as SAX events, into a PDF by overriding the output hooks of the HTML
 * converter it extends. The converter declares two passes. In pass 1 the hooks mostly count lines
 * per page and per layout and, when dynamic columns are on, measure cell widths into m_cellWidths.
 * In pass 2, text, border lines, images and barcodes are added to a Grid, which writeGrid flushes
 * to the PdfWriter when a page starts, the column count changes or the report ends. m_currentYPos
 * is the shared vertical cursor that every grid receives, and the Document and PdfWriter are
 * created by the first writeReportHeader call and closed by convert.
 */
package com.calravio.bml;

import com.itextpdf.licensekey.LicenseKey;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.xml.sax.SAXException;

public class BML2PDF extends BML2HTML {

    /**
     * Output path, set by convert before writeReportHeader creates the document and its writer.
     */
    private String m_pdfFileName;
    /**
     * Heap figures taken at the start of convert; the debug page shows them in MiB next to the
     * current figures.
     */
    private long m_free;
    private long m_total;
    private long m_max;
    private Document m_document;
    private PdfWriter m_pdfWriter;
    /**
     * Base fonts created at 12 pt, keyed by the absolute path of the font file or directory;
     * getFont wraps each in a fresh SizedFont per call, so changes made to a returned font never
     * reach the cache.
     */
    private HashMap<String, Grid.SizedFont> m_fonts = new HashMap<String, Grid.SizedFont>();
    /**
     * Vertical cursor in PDF units measured from the page bottom, so it decreases as lines are
     * written; startYPos sets it to the page height minus the top margin.
     */
    private float m_currentYPos;
    /**
     * Width of one character column: printable width over the column count, e.g. 481.9 / 132 =
     * 3.65 on portrait A4 with 2 cm side margins.
     */
    private float m_charWidth;
    /**
     * Line height, derived in writeReportHeader from m_charWidth and m_linesPerPageMax.
     */
    private float m_charHeight;
    private float m_leftMargin;
    private float m_rightMargin;
    private float m_topMargin;
    private float m_bottomMargin;
    /**
     * Lines counted on the current page during pass 1; page and report headers reset it to 0.
     */
    private int m_linesPerPage;
    /**
     * Largest page line count seen in pass 1, used to fit lines to the page height, or the
     * computed lines per page once the converter breaks pages itself.
     */
    private int m_linesPerPageMax;
    /**
     * Set when fitting the longest page would make lines shorter than 1.5 column widths; pass 2
     * then starts a new page after every m_linesPerPageMax lines.
     */
    private boolean m_doPageBreaksMySelf = false;
    /**
     * Lines written on the current page in pass 2; writePageHeader resets it to 0.
     */
    private int m_lineNr = -1;
    /**
     * Font locations filled by tryToFindArialFonts; each may be a file, a directory, which
     * getBaseFont turns into a font selector, or, for the monospaced one, the name Helvetica.
     */
    private String m_arialuniFont;
    private String m_arialFont;
    private String m_couriernewFont;
    private Color m_lineColor = Color.LIGHT_GRAY;
    private boolean m_debug = false;
    private boolean m_debugShowProps = false;
    /**
     * Set once any right-aligned cell lost a trailing sign; while it is false, pass 2 draws such
     * cells without splitting them.
     */
    private boolean m_negativeSignsArePresent = false;
    /**
     * Prefix for report-specific property names, set by startElement only for report ids longer
     * than 15 characters.
     */
    private String m_reportId;
    /**
     * Multiplies the column width to give a font size, capped at FONT_SIZE_FACTOR_MAX; when it is
     * at least m_dynamicFactor, dynamic columns are on.
     */
    public static float DEFAULT_FONT_SIZE_FACTOR = 1.84f;
    private float m_fontSizeFactor = DEFAULT_FONT_SIZE_FACTOR;
    private static final float FONT_SIZE_FACTOR_MAX = 3.5f;
    private float m_dynamicFactor = 1.6f;
    /**
     * Column count at and above which createDocument uses a rotated A4 page; startElement sets it
     * to Integer.MAX_VALUE when the report gives a page size.
     */
    private int m_landscape = 150;
    private Grid m_grid;
    /**
     * Cell widths and font sizes measured for earlier grids, keyed by column count followed by the
     * proportional flag, e.g. "132true".
     */
    private CellWidths m_cellWidths = new CellWidths();
    /**
     * 1 measures in pass 1 and reuses in pass 2, 2 measures every grid in pass 2, 3 measures in
     * pass 2 and reuses for later grids with the same key; values outside 1..3 become 1.
     */
    private int m_layoutStrategy = 1;
    private Properties m_properties;
    private String m_pdfPropertiesLocation;
    /**
     * Page size in cm; startElement converts report sizes from mm when exact positioning is on.
     */
    private float m_pageWidth = 21; // default for A4, in cm
    private float m_pageHeight = 29.7f; // default for A4, in cm
    /**
     * True when the report element has no pwidth attribute; elements are then placed by
     * coordinates in mm instead of on character columns.
     */
    private boolean m_useExactPositioning = false;
    /**
     * Page background image from the backgroundImage property, drawn by writePageHeader on each
     * pass-2 page; empty means none.
     */
    private String m_backgroundImage = "";
    /**
     * Layout background images registered in pass 2 under the layout id, with ".1" appended
     * outside exact positioning, and looked up by the layout attribute of rows and empty lines.
     */
    private HashMap<String, BackgroundImage> m_backgroundImages = new HashMap<String, BackgroundImage>();
    /**
     * Line counts per layout id, filled in pass 1 by layout and lline elements.
     */
    private HashMap<String, Count> m_numberOfLinesPerLayout = new HashMap<String, Count>();
    /**
     * Count of the layout being read, incremented by each lline element.
     */
    private Count m_currentCount;
    /**
     * Created for the first font directory holding NotoSans-Regular.ttf and reused for every later
     * such directory.
     */
    private NotoMapper m_notoMapper;
    private static final Logger logger = Logger.getLogger(
            BML2PDF.class.getName());

    static {
        // Runs once when the class is initialised, so the licenses are loaded before any document
        // is written.
        loadLicense();
    }

    /**
     * Feeds two license documents, held as strings, to the library's license loader in turn; any
     * exception is printed and swallowed, so a failed load never stops the class from
     * initialising.
     */
    protected static void loadLicense() {
        try {
            String licenceKey1 =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><license date=\"2019-10-03\" issuer=\"iText Group NV\" library=\"3\"><licensee expire=\"2069-10-03\"><name>Example Licensee</name><email>licensee@company.example</email><company>Example Company</company><version>7.1</version><key>LICENSE-KEY-PLACEHOLDER</key><licensetype>oem</licensetype><signature>LICENSE-SIGNATURE-PLACEHOLDER</signature></licensee></license>";
            byte[] lic = licenceKey1.getBytes("UTF-8");
            // Load license
            LicenseKey.loadLicenseFile(new ByteArrayInputStream(lic));
            String licenceKey =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><license date=\"2019-10-09\" issuer=\"iText Group NV\" library=\"3\"><licensee expire=\"2069-10-09\"><name>Example Licensee</name><email>licensee@company.example</email><company>Example Company</company><version>7.1</version><key>LICENSE-KEY-PLACEHOLDER</key><licensetype>oem</licensetype><signature>LICENSE-SIGNATURE-PLACEHOLDER</signature></licensee><product deploymenttype=\"\" expire=\"2069-10-09\" licensetype=\"oem\" major=\"2\" name=\"pdfCalligraph\" platform=\"java\"><signature>PRODUCT-SIGNATURE-PLACEHOLDER</signature></product></license>";
            lic = licenceKey.getBytes("UTF-8");
            // Load license
            LicenseKey.loadLicenseFile(new ByteArrayInputStream(lic));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the courier font for monospaced text when it is known, else arialuni, else arial;
     * returns null when none of the three was found.
     */
    private String getDefaultFont(boolean p_monospace) {
        String f = null;
        if (p_monospace && f == null && m_couriernewFont != null) {
            f = m_couriernewFont;
        }
        if (f == null && m_arialuniFont != null) {
            f = m_arialuniFont;
        }
        if (f == null && m_arialFont != null) {
            f = m_arialFont;
        }
        return f;
    }

    /**
     * Identity-H makes the library address glyphs by their id, so one embedded font can show any
     * script it contains.
     */
    private String getITextEncoding() {
        return "Identity-H";
    }

    /**
     * Bidirectional reports return the fixed name ISO88596; all others return the inherited value.
     */
    @Override public String getLocale() {
        if (isBidi()) {
            return "ISO88596";
        } else {
            return super.getLocale();
        }
    }

    /**
     * Clears state so the next conversion searches fonts again, reloads PDF.properties and detects
     * negative signs and exact positioning afresh.
     */
    @Override public void init() {
        super.init();
        m_arialuniFont = null;
        m_properties = null;
        m_negativeSignsArePresent = false;
        m_useExactPositioning = false;
    }

    /**
     * Fills the font locations at most once per conversion, returning at once when arialuni is
     * known. Properties win, then a fixed directory, then the TrueType directory for the operating
     * system or from the ttf-font-path property.
     */
    private void tryToFindArialFonts() {
        if (m_arialuniFont != null) {
            return;
        }
        // if default font was specified in PDF.properties, don't look for
        // fonts
        String defaultProportional = getProperty(getProperties(), "default-proportional-font", null);
        String defaultMonospaced = getProperty(getProperties(), "default-monospaced-font", null);
        if (defaultProportional != null) {
            m_arialuniFont = defaultProportional;
            if (defaultMonospaced == null) {
                defaultMonospaced = defaultProportional;
            }
            m_couriernewFont = defaultMonospaced;
            return;
        }
        // When this directory exists, it is used whole for both fonts, so getBaseFont builds a
        // font selector over it.
        File fontsDir = new File("c:/notosans/");
        if (fontsDir.exists()) {
            m_arialuniFont = fontsDir.getAbsolutePath();
            m_couriernewFont = fontsDir.getAbsolutePath();
            return;
        }
        // Each branch builds two spellings of the TrueType directory, tried in order below; on
        // Windows both are windir\fonts\, and on Linux /usr/lib/X11/fonts/truetype/ is tried
        // before TrueType/.
        String os = System.getProperty("os.name").toLowerCase();
        String slash = File.separator;
        String fontsDirwin = "";
        String fontsDirTruetype = "";
        String fontsDirwin2;
        String fontsDirTruetype2;
        if (os.indexOf("windows") > -1) {
            fontsDirwin2 = System.getenv("windir");
            fontsDirwin = fontsDirwin2 + slash + "fonts" + slash;
            fontsDirwin2 = fontsDirwin;
            fontsDirTruetype = fontsDirwin2;
            fontsDirTruetype2 = fontsDirwin2;
        } else if (os.indexOf("solaris") > -1) {
            fontsDirwin = slash;
            fontsDirwin2 = fontsDirwin + "usr";
            fontsDirwin2 += slash;
            fontsDirwin2 += "openwin";
            fontsDirwin2 += slash;
            fontsDirwin2 += "lib";
            fontsDirwin2 += slash;
            fontsDirwin2 += "X11";
            fontsDirwin2 += slash;
            fontsDirwin2 += "fonts";
            fontsDirTruetype = fontsDirwin2;
            fontsDirTruetype2 = fontsDirwin2;
            fontsDirTruetype += slash;
            fontsDirTruetype += "TrueType";
            fontsDirTruetype += slash;
            fontsDirTruetype2 += slash;
            fontsDirTruetype2 += "truetype";
            fontsDirTruetype2 += slash;
        } else if (os.indexOf("linux") > -1) {
            fontsDirwin = slash;
            fontsDirwin2 = fontsDirwin + "usr";
            fontsDirwin2 += slash;
            fontsDirwin2 += "lib";
            fontsDirwin2 += slash;
            fontsDirwin2 += "X11";
            fontsDirwin2 += slash;
            fontsDirwin2 += "fonts";
            fontsDirTruetype = fontsDirwin2;
            fontsDirTruetype2 = fontsDirwin2;
            fontsDirTruetype += slash;
            fontsDirTruetype += "truetype";
            fontsDirTruetype += slash;
            fontsDirTruetype2 += slash;
            fontsDirTruetype2 += "TrueType";
            fontsDirTruetype2 += slash;
        } else {
            fontsDirwin = slash;
            fontsDirwin2 = fontsDirwin + "usr";
            fontsDirwin2 += slash;
            fontsDirwin2 += "share";
            fontsDirwin2 += slash;
            fontsDirwin2 += "fonts";
            fontsDirwin2 += slash;
            fontsDirwin2 += "default";
            fontsDirTruetype = fontsDirwin2;
            fontsDirTruetype2 = fontsDirwin2;
            fontsDirTruetype += slash;
            fontsDirTruetype += "TrueType";
            fontsDirTruetype += slash;
            fontsDirTruetype2 += slash;
            fontsDirTruetype2 += "truetype";
            fontsDirTruetype2 += slash;
        }
        // check if a font path is specified in the properties file
        String fontPath = getFontPath();
        if (fontPath != null) {
            fontsDirwin2 = fontPath;
            fontsDirTruetype = fontsDirwin2;
            if (!fontsDirTruetype.endsWith(slash)) {
                fontsDirTruetype += slash;
            }
            fontsDirTruetype2 = fontsDirTruetype;
        }
        // The second spelling is tried only when the first is missing; the prefix switches too, so
        // the file names below are built on the directory that exists.
        File fontsDir2 = new File(fontsDirTruetype);
        if (!fontsDir2.exists()) {
            fontsDir2 = new File(fontsDirTruetype2);
            fontsDirTruetype = fontsDirTruetype2;
        }
        if (fontsDir2.exists()) {
            // Each font is tried under its lower-case and then its upper-case file name; when
            // neither exists, arialuni or arial keeps its earlier value.
            String tmp = fontsDirTruetype + "arialuni.ttf";
            if (new File(tmp).exists()) {
                m_arialuniFont = tmp;
            } else {
                tmp = fontsDirTruetype + "ARIALUNI.TTF";
                if (new File(tmp).exists()) {
                    m_arialuniFont = tmp;
                }
            }
            tmp = fontsDirTruetype + "arial.ttf";
            if (new File(tmp).exists()) {
                m_arialFont = tmp;
            } else {
                tmp = fontsDirTruetype + "ARIAL.TTF";
                if (new File(tmp).exists()) {
                    m_arialFont = tmp;
                }
            }
            // On this path a monospaced font is always set: cour.ttf, COUR.TTF or the name
            // Helvetica.
            tmp = fontsDirTruetype + "cour.ttf";
            if (new File(tmp).exists()) {
                m_couriernewFont = tmp;
            } else {
                tmp = fontsDirTruetype + "COUR.TTF";
                if (new File(tmp).exists()) {
                    m_couriernewFont = tmp;
                } else {
                    m_couriernewFont = "Helvetica";
                }
            }
        } else {
            m_couriernewFont = "Helvetica";
        }
    }

    /**
     * Two passes let pass 1 count lines and measure columns before pass 2 draws anything.
     */
    @Override public int getNumberOfPasses() {
        return 2;
    }

    /**
     * Text reaches the PDF fonts as it stands, without the inherited character re-encoding.
     */
    @Override public boolean getReencodeCharacters() {
        return false;
    }

    @Override public boolean getReencodeCharacterApos() {
        return false;
    }

    /**
     * After the inherited handling, clamps the column count to between half and all of getPWidth,
     * then derives the column width. With getPWidth 132, a count of 40 becomes 66 and 200 becomes
     * 132. On portrait A4 with 2 cm side margins, 481.9 / 66 gives 7.30 per column.
     */
    @Override protected void setNumberOfCharactersForTheCurrentLine(int p_count, String TTFFontName, boolean isProportional) {
        super.setNumberOfCharactersForTheCurrentLine(p_count, TTFFontName, isProportional);
        if (p_count < 0.5 * getPWidth()) {
            p_count = (int) (0.5 * getPWidth());
        }
        if (p_count > getPWidth()) {
            p_count = getPWidth();
        }
        // Before the first report header there is no document, so only the count is clamped.
        if (m_document != null) {
            m_charWidth = (m_document.getPageSize().getWidth() - m_leftMargin - m_rightMargin) / p_count;
        }
        // Pass 1 builds grids only for dynamic columns, where they are needed to measure widths.
        if (getPass() == 2 || useDynamicCols()) {
            createGrid(p_count, isProportional);
        }
    }

    /**
     * Replaces the current grid only when there is none, its width differs or, outside exact
     * positioning, its justification differs; writeGrid flushes the old grid first, so its content
     * keeps its own geometry.
     */
    private void createGrid(int numColumns, boolean isProportional) {
        boolean createNewGrid = m_grid == null || numColumns != m_grid.getWidth() || (isProportional != m_grid.getJustify() && !m_useExactPositioning);
        if (createNewGrid) {
            writeGrid();
            float[] predefinedCellWidths = null;
            float predefinedFontSize = -1;
            // Strategy 1 loads widths in both passes, so pass 2 reuses what pass 1 measured;
            // strategy 3 loads only in pass 2, from widths saved earlier in that pass; strategy 2
            // never loads. With 132 proportional columns the key is "132true".
            if (m_layoutStrategy == 1) {
                if (getPass() == 1 || getPass() == 2) {
                    predefinedCellWidths
                            = m_cellWidths.load("" + numColumns + isProportional);
                    predefinedFontSize = m_cellWidths.getFontSize("" + numColumns + isProportional);
                }
            } else if (m_layoutStrategy == 3) {
                if (getPass() == 2) {
                    predefinedCellWidths
                            = m_cellWidths.load("" + numColumns + isProportional);
                    predefinedFontSize = m_cellWidths.getFontSize("" + numColumns + isProportional);
                }
            }
            // Font size is the factor, capped at 3.5, times the column width, e.g. 1.84 × 7.30 =
            // 13.4.
            float factor = getFontSize();
            if (factor > FONT_SIZE_FACTOR_MAX) {
                factor = FONT_SIZE_FACTOR_MAX;
            }
            float fontSize = factor * m_charWidth;
            // In exact positioning the grid gets page geometry, the font size and the current y,
            // but no column data.
            if (m_useExactPositioning) {
                m_grid
                        = new Grid(m_document,
                                m_document.getPageSize().getWidth(),
                                m_leftMargin,
                                m_rightMargin,
                                m_lineColor,
                                isBidi(),
                                isMonospaced(),
                                m_debug,
                                predefinedFontSize,
                                m_currentYPos);
            } else {
                m_grid
                        = new Grid(m_document,
                                numColumns,
                                m_charWidth,
                                m_charHeight,
                                m_document.getPageSize().getWidth(),
                                m_leftMargin,
                                m_rightMargin,
                                m_lineColor,
                                isBidi(),
                                useDynamicCols(),
                                isMonospaced(),
                                m_debug,
                                predefinedCellWidths,
                                fontSize,
                                predefinedFontSize,
                                m_fontSizeFactor,
                                isProportional);
                // exact-position blocks, such as a row background, are placed from the grid's y
                m_grid.setCurrentYPos(m_currentYPos);
            }
        }
    }

    /**
     * Never in exact positioning; otherwise whenever the font size factor reaches the dynamic
     * factor, which is true with the defaults 1.84 and 1.6.
     */
    public boolean useDynamicCols() {
        if (m_useExactPositioning) {
            return false;
        } else {
            return getFontSize() >= m_dynamicFactor;
        }
    }

    /**
     * Border lines are collected only in pass 2, at the current y.
     */
    @Override protected void writeBorderCell(int col, int width, int borderType, Style style) throws IOException {
        if (getPass() == 1) {
            return;
        }
        m_grid
                .addLine(m_grid.new Line(col, m_currentYPos, width, borderType, style));
    }

    /**
     * Returns the font size factor, not a size in points.
     */
    public float getFontSize() {
        return m_fontSizeFactor;
    }

    /**
     * Adds one text block to the current grid in pass 2, or in either pass with dynamic columns;
     * it relies on a grid made earlier by createGrid.
     */
    private void showTextAligned(
            int p_align,
            String p_text,
            int p_x,
            float p_y,
            float p_angle,
            int baseDirection,
            int p_width,
            String p_TTF,
            boolean p_monospaced,
            boolean p_bold,
            boolean p_underline,
            boolean p_italic,
            Style style) {
        if (getPass() == 2 || useDynamicCols()) {
            Grid.SizedFont font = null;
            if (p_monospaced) {
                font = getFont(p_TTF, true, p_bold, style == null ? null : style.getForegroundColor(), p_text);
            } else {
                font = getFont(p_TTF, false, p_bold, style == null ? null : style.getForegroundColor(), p_text);
            }
            // Italic and underline are set on the fresh SizedFont made for this block only.
            font.setItalic(p_italic);
            font.setUnderline(p_underline);
            m_grid.addTextBlock(m_grid.new TextBlock(p_align, p_text, font, p_x, p_y, p_angle, baseDirection, p_width, p_TTF, style));
        }
    }

    /**
     * Color strings go through Color.decode, so they need a form it parses, such as #RRGGBB.
     */
    private Grid.SizedFont getFont(String fontSize, boolean p_mono, boolean p_bold, String fontColor, String allText) {
        Grid.SizedFont result = getFont(p_mono, fontSize, allText);
        if (p_bold) {
            result.setBold(true);
        }
        if (fontColor != null) {
            result.setColor(Color.decode(fontColor));
        }
        return result;
    }

    @Override protected void writeTextCell(
            String text,
            int x1,
            int width,
            int align,
            boolean p_bold,
            boolean negativeCheckme,
            boolean p_mono,
            String fontSize,
            boolean p_underline,
            boolean p_italic,
            Style style) throws IOException {
        if (text == null) {
            return;
        }
        // The HTML non-breaking-space entity becomes a plain space in the PDF.
        if (text.equals("&nbsp;")) {
            text = " ";
        }
        boolean negative = false;
        // Only right-aligned, non-monospaced cells flagged for checking are split. A trailing
        // non-digit, such as the '-' in "123-", is drawn as its own one-column cell at x1 +
        // width. The width is reduced by one even when nothing is stripped.
        // Example: x1=10 and width=5 put the sign at column 14.
        if (negativeCheckme && !p_mono && align == TextCellLayout.RIGHT) {
            // In pass 2, unless an earlier cell set the flag, the cell keeps its full width and
            // text.
            if (getPass() == 2 && !m_negativeSignsArePresent) {
                negative = false;
            } else {
                // move a trailing non-digit (the negative sign) into its own cell
                boolean endsWithDigit = true;
                String newText;
                // An empty text keeps endsWithDigit true, so it loses one column but no sign is
                // drawn.
                if (text.length() == 0) {
                    newText = text;
                } else {
                    char c = text.charAt(text.length() - 1);
                    endsWithDigit = Character.isDigit(c);
                    if (endsWithDigit) {
                        newText = text;
                    } else {
                        newText = text.substring(0, text.length() - 1);
                        m_negativeSignOnNumbersOnTheRight = "" + c;
                    }
                }
                text = newText;
                width--;
                if (!endsWithDigit) {
                    negative = true;
                    m_negativeSignsArePresent = true;
                }
            }
        }
        // Hebrew or Arabic text, or a bidi report, swaps left and right alignment and runs right
        // to left; centered text changes only its direction.
        int baseDirection = PdfWriter.RUN_DIRECTION_LTR;
        if (isBidi() || isRtlText(text)) {
            if (align == TextCellLayout.LEFT) {
                align = TextCellLayout.RIGHT;
            } else if (align == TextCellLayout.RIGHT) {
                align = TextCellLayout.LEFT;
            }
            baseDirection = PdfWriter.RUN_DIRECTION_RTL;
        }
        if (align == TextCellLayout.LEFT) {
            showTextAligned(TextCellLayout.LEFT, text, x1, m_currentYPos, 0.0f, baseDirection, width, fontSize, p_mono, p_bold, p_underline, p_italic, style);
            if (negative == true) {
                showTextAligned(TextCellLayout.LEFT, m_negativeSignOnNumbersOnTheRight, x1 + width, m_currentYPos, 0.0f, baseDirection, 1, fontSize, p_mono, p_bold, p_underline, p_italic, style);
            }
        } else if (align == TextCellLayout.CENTERED) {
            showTextAligned(TextCellLayout.CENTERED, text, x1, m_currentYPos, 0.0f, baseDirection, width, fontSize, p_mono, p_bold, p_underline, p_italic, style);
        } else if (align == TextCellLayout.RIGHT) {
            showTextAligned(TextCellLayout.RIGHT, text, x1, m_currentYPos, 0.0f, baseDirection, width, fontSize, p_mono, p_bold, p_underline, p_italic, style);
            if (negative == true) {
                showTextAligned(TextCellLayout.LEFT, m_negativeSignOnNumbersOnTheRight, x1 + width, m_currentYPos, 0.0f, baseDirection, 1, fontSize, p_mono, p_bold, p_underline, p_italic, style);
            }
        }
    }

    /**
     * Decides by the first letter only, skipping digits and punctuation: the text counts as right
     * to left when that letter lies in the Hebrew or Arabic blocks, 0x5D0 to 0x6FF. "12 abc" gives
     * false, and text without letters gives false.
     */
    private boolean isRtlText(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetter(c)) {
                return c >= 0x5d0 && c <= 0x6ff;
            }
        }
        return false;
    }

    /**
     * A property named after the font, e.g. Small, can point to a font file; an unset or
     * nonexistent path falls back to the default font for monospaced or proportional text.
     */
    private File getFontFile(boolean p_mono, String fontSize, String allText) {
        String fontFile = getProperty(getProperties(), fontSize, null);
        if (fontFile != null) {
            File result = new File(fontFile);
            if (result.exists()) {
                return result;
            }
        }
        fontFile = getDefaultFont(p_mono);
        return new File(fontFile);
    }

    /**
     * Base fonts are created at 12 pt once per absolute path and cached. Callers wrap them in a
     * new SizedFont of the wanted size. A directory becomes a font chooser over all its fonts; if
     * it holds NotoSans-Regular.ttf, the single shared NotoMapper is used instead.
     */
    private Grid.SizedFont getBaseFont(boolean p_mono, String fontSize, String allText) {
        // The lookup key is the font name with its size part removed.
        File fontFile = getFontFile(p_mono, getFontName(fontSize), allText);
        if (fontFile != null && fontFile.exists()) {
            Grid.SizedFont result = m_fonts.get(fontFile.getAbsolutePath());
            if (result == null) {
                try {
                    // A directory becomes one font provider for all its fonts; single files are
                    // embedded with the Identity-H encoding.
                    if (fontFile.isDirectory()) {
                        Grid.MyFontSelector fontProvider = null;
                        if (new File(fontFile, "NotoSans-Regular.ttf").exists()) {
                            if (m_notoMapper == null) {
                                m_notoMapper = new NotoMapper(fontFile, m_debug);
                            }
                            fontProvider = m_notoMapper;
                        } else {
                            fontProvider = new Grid.MyFontSelector();
                            for (File file : fontFile.listFiles()) {
                                // Matches names ending in .ttf or .otf in any letter case, because
                                // the name is lowercased first.
                                if (file.getName().toLowerCase().matches(".*\\.(ttf|otf)")) {
                                    fontProvider.addFont(new Font(BaseFont.createFont(file.getAbsolutePath(), getITextEncoding(), BaseFont.EMBEDDED), 12));
                                }
                            }
                        }
                        result = new Grid.SizedFont(fontProvider, 12, false, p_mono);
                    } else {
                        BaseFont baseFont = BaseFont.createFont(fontFile.getAbsolutePath(), getITextEncoding(), BaseFont.EMBEDDED);
                        result = new Grid.SizedFont(baseFont, 12f, false, p_mono);
                    }
                } catch (Exception e) {
                    // A font that cannot be created stops the conversion; nothing is cached, so a
                    // later call tries again.
                    throw new RuntimeException("Cannot create the font", e);
                }
                // Cached under the same absolute path used for the lookup, so each file or
                // directory is loaded once per converter.
                m_fonts.put(fontFile.getAbsolutePath(), result);
            }
            return result;
        }
        // Reached when the chosen file does not exist; the message names the default font even
        // when a property pointed elsewhere.
        throw new RuntimeException("Cannot find the default font: " + getDefaultFont(p_mono));
    }

    /**
     * A size in the font string, e.g. "Small (7 pt)", fixes the font at 7 pt. Names without a size
     * are scaled to the columns as the capped factor times m_charWidth, e.g. 1.84 × 7.30 = 13.4.
     */
    private Grid.SizedFont getFont(boolean p_mono, String fontSize, String allText) {
        String fontName = getFontName(fontSize);
        float fontSizeInPt = getFontSizeInPt(fontSize);
        // Spaces are removed, so the property key for "Extra Small" is ExtraSmall.
        Grid.SizedFont baseFont = getBaseFont(p_mono, fontName.replaceAll(" ", ""), allText);
        if (fontSizeInPt < 0) {
            float factor = getFontSize();
            if (factor > FONT_SIZE_FACTOR_MAX) {
                factor = FONT_SIZE_FACTOR_MAX;
            }
            float size = factor * m_charWidth;
            return new Grid.SizedFont(baseFont, size, false, p_mono);
        }
        return new Grid.SizedFont(baseFont, fontSizeInPt, true, p_mono);
    }

    /**
     * Strings without a valid size are returned whole. Otherwise the text before the parenthesis,
     * less the character just before it, is trimmed: in "Small (7 pt)" the parenthesis is at 6, so
     * substring 0..5 gives "Small".
     */
    private String getFontName(String fontSize) {
        if (getFontSizeInPt(fontSize) < 0) {
            return fontSize;
        }
        int openIndex = fontSize.indexOf('(');
        String fontName = fontSize.substring(0, openIndex - 1);
        return fontName.trim();
    }

    /**
     * Accepts only "(number pt)" with exactly one space, in any case: "Small (7 pt)" gives 7 and
     * "Small (7.5 PT)" gives 7.5. "Small (7pt)", "Small" or an unparsable number give -1, which
     * means scale with the column width.
     */
    private float getFontSizeInPt(String fontSize) {
        int openIndex = fontSize.indexOf('(');
        if (openIndex == -1) {
            return -1;
        }
        String sizeString = fontSize.substring(openIndex + 1);
        int closeIndex = sizeString.indexOf(')');
        if (closeIndex == -1) {
            return -1;
        }
        sizeString = sizeString.substring(0, closeIndex);
        String[] tokens = sizeString.split(" ");
        if (tokens.length != 2 || tokens[1].toLowerCase().equals("pt") == false) {
            return -1;
        }
        try {
            return Float.parseFloat(tokens[0]);
        } catch (Exception x) {
        }
        return -1;
    }

    /**
     * Barcodes are drawn only in pass 2.
     */
    @Override protected void writeBarcode(int p_x, int p_y, BarCode p_barcode, boolean p_text, String p_font, Style style) {
        if (getPass() < 2) {
            return;
        }
        writeBarcodeJ4L(p_x, p_barcode, p_text, p_font, style);
    }

    /**
     * Images are placed only in pass 2. An id makes an image block without picture data; otherwise
     * a non-blank link is read from the file system, and a blank link adds nothing. Any failure,
     * such as a missing file, stops the conversion.
     */
    @Override protected void writeImage(int xPos, int width, int p_heightInLines, String p_link, int p_halignFactor, int p_valignFactor, Style p_pdfStyle, String p_id) {
        if (getPass() < 2) {
            return;
        }
        try {
            if (p_id != null) {
                m_grid.addImage(m_grid.new ImageBlock(xPos, m_currentYPos, width, p_heightInLines, null, false, false, p_halignFactor, p_valignFactor, p_pdfStyle, p_id));
            } else if (!p_link.trim().isEmpty()) {
                Image img = Image.getInstance(new File(p_link).getAbsolutePath());
                m_grid.addImage(m_grid.new ImageBlock(xPos, m_currentYPos, width, p_heightInLines, img, false, false, p_halignFactor, p_valignFactor, p_pdfStyle, p_id));
            }
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    /**
     * Renders the barcode as an AWT image, stores it as PNG bytes and adds it to the grid as an
     * image at the current row. A null or empty value draws nothing, and an unknown type is
     * replaced by a 30-column text message.
     */
    protected void writeBarcodeJ4L(int p_x, BarCode p_barcode, boolean p_showText, String p_font, Style style) {
        if (p_barcode == null || p_barcode.getValue() == null) {
            return;
        }
        if (p_barcode.getValue().isEmpty()) {
            return;
        }
        try {
            String barcodeType = getBarcodeType(p_barcode);
            if (barcodeType != null) {
                Properties props = getProperties();
                java.awt.image.BufferedImage awtImage = getBufferedImage(p_barcode, barcodeType);
                if (awtImage != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ImageIO.write(awtImage, "png", baos);
                    Image img = Image.getInstance(baos.toByteArray());
                    // getBufferedImage has just stored the image's rotation on the barcode; the
                    // block receives the inverse of that flag.
                    boolean rotate = !p_barcode.isRotated();
                    Grid.ImageBlock ownImage
                            = m_grid.new ImageBlock(
                                    p_x, m_currentYPos,
                                    p_barcode.getWidth(),
                                    p_barcode.getHeight(),
                                    img, rotate,
                                    "yes".equals(getProperty(props, "extend-barcodes", "no")),
                                    0, 0, style, null);
                    m_grid.addImage(ownImage);
                }
            } else {
                // write error message to screen instead of barcode
                writeTextCell("Unsupported bar code: " + p_barcode.getType(), p_x, 30, TextCellLayout.LEFT, false, false, false, "", false, false, null);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A J4L type given on the barcode wins; otherwise the numeric type is mapped, and several
     * codes share a name, as 9 and 14 both give BAR39 and 29, 30 and 31 give POSTNET. Unmapped
     * codes give null, which callers treat as unsupported.
     */
    private String getBarcodeType(BarCode p_barcode) {
        String barcodeType = null;

        // check for barcode id (J4L intermediate format)
        if (p_barcode.getJ4LType() != null) {
            barcodeType = p_barcode.getJ4LType();
        } // check for barcode type
        else if (p_barcode.getType() == 1) {
            barcodeType = "EAN13";
        } else if (p_barcode.getType() == 2) {
            barcodeType = "EAN8";
        } else if (p_barcode.getType() == 5) {
            barcodeType = "UPCA";
        } else if (p_barcode.getType() == 6) {
            barcodeType = "UPCE";
        } else if (p_barcode.getType() == 7) {
            barcodeType = "INTERLEAVED25";
        } else if (p_barcode.getType() == 9) {
            barcodeType = "BAR39";
        } else if (p_barcode.getType() == 10) {
            barcodeType = "CODE128";
        } else if (p_barcode.getType() == 11) {
            barcodeType = "EAN128";
        } else if (p_barcode.getType() == 14) {
            barcodeType = "BAR39";
        } else if (p_barcode.getType() == 16) {
            barcodeType = "CODE11";
        } else if (p_barcode.getType() == 17) {
            barcodeType = "CODABAR";
        } else if (p_barcode.getType() == 19) {
            barcodeType = "BAR39EXT";
        } else if (p_barcode.getType() == 29) {
            barcodeType = "POSTNET";
        } else if (p_barcode.getType() == 30) {
            barcodeType = "POSTNET";
        } else if (p_barcode.getType() == 31) {
            barcodeType = "POSTNET";
        } else if (p_barcode.getType() == 37) {
            barcodeType = "CODE93";
        } else if (p_barcode.getType() == 38) {
            barcodeType = "CODE93EXT";
        } else if (p_barcode.getType() == 1003) {
            barcodeType = "PDF417";
        } else if (p_barcode.getType() == 1004) {
            barcodeType = "AZTECCODE";
        } else if (p_barcode.getType() == 1005) {
            barcodeType = "DATAMATRIX";
        } else if (p_barcode.getType() == 1010) {
            barcodeType = "QRCODE";
        }
        return barcodeType;
    }

    /**
     * Flushes the current grid and drops it, but does nothing in pass 1 unless columns are
     * dynamic. In pass 1 strategy 1 measures the grid and saves its widths and font size under its
     * column count and justification, drawing nothing; with strategies 2 and 3 the pass-1 grid is
     * simply dropped.
     */
    private void writeGrid() {
        if (getPass() == 2 || useDynamicCols()) {
            if (m_grid != null) {
                if (useDynamicCols() == true) {
                    if (getPass() == 1) {
                        if (m_layoutStrategy == 1) {
                            // first pass, create optimal grid and remember gridSize
                            m_grid.calculateCellDimensions(null);
                            m_cellWidths
                                    .save(""
                                            + m_grid.getWidth()
                                            + m_grid.getJustify(), m_grid.getCellWidths());
                            m_cellWidths
                                    .setFontSize(""
                                            + m_grid.getWidth()
                                            + m_grid.getJustify(), m_grid.getFontSize());
                        }
                    } else {
                        // In pass 2 strategy 1 draws with the widths loaded in createGrid,
                        // strategy 2 measures each grid on its own, and strategy 3 measures and
                        // saves, so later grids with the same key reuse the result.
                        if (m_layoutStrategy == 1) {
                            // second pass, re-use grid size from first pass
                            // do nothing, grid size was already set
                        } else if (m_layoutStrategy == 2) {
                            // optimize on individual pages
                            m_grid
                                    .calculateCellDimensions(null);
                        } else if (m_layoutStrategy == 3) {
                            m_grid
                                    .calculateCellDimensions(null);
                            m_cellWidths
                                    .save(""
                                            + m_grid.getWidth()
                                            + m_grid.getJustify(), m_grid.getCellWidths());
                            m_cellWidths
                                    .setFontSize(""
                                            + m_grid.getWidth()
                                            + m_grid.getJustify(), m_grid.getFontSize());
                        }
                        // Dynamic grids are drawn here, in pass 2 only.
                        m_grid.write(m_pdfWriter.getDirectContent(), false);
                    }
                } else {
                    // normal, 2 passes, write the grid
                    m_grid.write(m_pdfWriter.getDirectContent(), true);
                }
            }
            m_grid = null;
        }
    }

    /**
     * Flushes the grid first, so its content stays on the page it was collected for. In pass 1 it
     * only resets the page line count and the manual break flag.
     */
    @Override protected void writePageHeader() throws IOException {
        writeGrid();
        if (getPass() == 1) {
            m_linesPerPage = 0;
            m_doPageBreaksMySelf = false;
            return;
        }
        m_lineNr = 0;
        // A new page is only started after a page with content, so each page is marked as used.
        m_document.newPage();
        m_pdfWriter.setPageEmpty(false);
        // The cursor returns to the top margin of the new page.
        startYPos();
        // The page background is drawn first, in a full-width proportional grid, sized to the page
        // less its margins: on A4 with default margins that is 595.3 - 113.4 = 481.9 by 841.9 -
        // 85.0 = 756.9.
        if (getPass() == 2 && !m_backgroundImage.isEmpty()) {
            // add background image
            createGrid(getPWidth(), true);
            m_grid.setCurrentYPos(m_currentYPos);
            Style s = new Style();
            s.setExactPosData(new ExactPosData(0, 0, convertCmToDocPix(m_pageWidth) - m_leftMargin - m_rightMargin, convertCmToDocPix(m_pageHeight) - m_topMargin - m_bottomMargin, -1, 1, 0));
            s.setPreserveRatio(parseBoolean(getProperty(getProperties(), "backgroundImagePreserveRatio", "true"), true));
            writeImage(-1, -1, -1, m_backgroundImage, 1, 1, s, null);
        }
    }

    /**
     * Uses a rotated A4 page when the column count reaches m_landscape; otherwise the page size in
     * cm is converted to points, e.g. 21 × 29.7 cm gives 595.3 × 841.9.
     */
    protected Document createDocument() {
        Document result = null;
        if (getPWidth() >= m_landscape) {
            result = new Document(PageSize.A4.rotate());
        } else {
            float pageWidthInPixels = convertCmToDocPix(m_pageWidth);
            float pageHeightInPixels = convertCmToDocPix(m_pageHeight);
            Rectangle ps = new Rectangle(pageWidthInPixels, pageHeightInPixels);
            result = new Document(ps);
        }
        return result;
    }

    /**
     * Reads a float setting; a blank, missing or unparsable value gives the default, so "abc" for
     * left-margin keeps 2.
     */
    private float getProperty(Properties p_props, String p_name, float p_default) {
        try {
            String str = getProperty(p_props, p_name, ""+p_default);
            if (str == null || str.equals("")) {
                return p_default;
            } else {
                return Float.parseFloat(str);
            }
        } catch (Exception x) {
            return p_default;
        }
    }

    /**
     * Looks up m_reportId + "." + name before the plain name; with no report id, the first key
     * starts with "null.". Values are trimmed, and a blank value counts as missing. Null
     * properties throw inside the try and give the default.
     */
    private String getProperty(Properties p_props, String p_name, String p_default) {
        try {
            String result = null;
            // try report-specific name first
            String newStyleName = m_reportId + "." + p_name;
            result = p_props.getProperty(newStyleName);
            if (result == null) {
                // try name without report id
                result = p_props.getProperty(p_name);
            }
            if (result != null) {
                result = result.trim();
            }
            if (result == null || result.equals("")) {
                return p_default;
            } else {
                return result;
            }
        } catch (Exception x) {
            return p_default;
        }
    }

    /**
     * Returns the ttf-font-path setting, or null when there are no properties or the setting is
     * blank.
     */
    private String getFontPath() {
        try {
            Properties props = getProperties();
            if (props == null) {
                return null;
            } else {
                String result = getProperty(props, "ttf-font-path", "");
                if ("".equals(result)) {
                    return null;
                } else {
                    return result;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Loads PDF.properties once and keeps it until init clears it. A custom location that does not
     * exist is an error. Without one, the file next to this class's code source is read, and a
     * missing file there gives empty properties.
     */
    public Properties getProperties() {
        try {
            if (m_properties == null) {
                if (m_pdfPropertiesLocation != null && !m_pdfPropertiesLocation.isEmpty()) {
                    // try to read from custom location
                    File file = new File(m_pdfPropertiesLocation);
                    if (!file.exists()) {
                        throw new RuntimeException("Cannot load PDF.properties: " + m_pdfPropertiesLocation);
                    }
                    return m_properties = getPropertiesForFile(file);
                } else {
                    return m_properties = getPDFProperties();
                }
            } else {
                return m_properties;
            }
        } catch (Exception x) {
            throw new RuntimeException("Cannot load PDF.properties: " + x.getMessage());
        }
    }

    public static Properties getPDFProperties() throws IOException {
        CodeSource codeSource = BML2PDF.class.getProtectionDomain().getCodeSource();
        if (codeSource != null) {
            // Resolved against the code location: a jar at /opt/app/lib/app.jar gives
            // /opt/app/lib/PDF.properties, and a class directory /opt/app/classes/ gives
            // /opt/app/classes/PDF.properties.
            URL filePropertiesLocation = new URL(codeSource.getLocation(), "PDF.properties");
            // A file URL escapes characters such as spaces, which the file name has plain; a URL
            // that is no file URI keeps its path as it is.
            try {
                return getPropertiesForFile(new File(filePropertiesLocation.toURI()));
            } catch (URISyntaxException | IllegalArgumentException x) {
                return getPropertiesForFile(new File(filePropertiesLocation.getFile()));
            }
        } else {
            return null;
        }
    }

    /**
     * Used from other programs to get the bar code image.
     *
     * @param barcode the bar code to render
     * @param p_pdfPropertiesLocation location of the PDF.properties file
     * @return the bar code image, or null if the bar code type is not supported
     */
    public java.awt.image.BufferedImage getBarcodeImage(BarCode barcode, String p_pdfPropertiesLocation) {
        // The location matters only while this instance has not yet loaded its properties, because
        // getProperties keeps the first ones it loads.
        m_pdfPropertiesLocation = p_pdfPropertiesLocation;
        java.awt.image.BufferedImage result = null;
        String barcodeType = getBarcodeType(barcode);
        if (barcodeType != null) {
            result = getBufferedImage(barcode, barcodeType);
        }
        return result;
    }

    /**
     * Combines three property strings for the image. BARCODE is looked up with the report prefix,
     * the type name with the report id cleared, and report id plus type only when that exact key
     * exists. m_reportId is restored before rendering.
     */
    private java.awt.image.BufferedImage getBufferedImage(BarCode p_barcode, String barcodeType) {
        java.awt.image.BufferedImage awtImage = null;
        boolean rotate = false;
        Properties props = getProperties();
        String defaultBarcodeProperties = getProperty(props, "BARCODE", "");
        String barcodeProperties = null;
        String previousReportId = m_reportId;
        m_reportId = null;
        String j4lTypeProperties = getProperty(props, barcodeType, "");
        if (previousReportId != null) {
            String localJ4lTypeKey = previousReportId + "." + barcodeType;
            if (props != null && props.containsKey(localJ4lTypeKey)) {
                barcodeProperties = getProperty(props, localJ4lTypeKey, "");
            }
        }
        m_reportId = previousReportId;
        String label = p_barcode.getOptions();
        BarcodeImage barcodeImage
                = new BarcodeImage(
                        barcodeType,
                        p_barcode.getValue(),
                        defaultBarcodeProperties,
                        j4lTypeProperties,
                        barcodeProperties,
                        label);
        // The rendered image's rotation is stored on the barcode, for writeBarcodeJ4L to read.
        awtImage = barcodeImage == null ? null : barcodeImage.getBarcodeImage(p_barcode.getWidth(), p_barcode.getHeight());
        if (barcodeImage != null) {
            rotate = barcodeImage.isRotated();
            p_barcode.setRotated(rotate);
        }
        return awtImage;
    }

    /**
     * A missing file gives empty properties, while read errors stop the conversion; the
     * try-with-resources block closes the stream.
     */
    private static Properties getPropertiesForFile(File file) {
        try {
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    Properties props = new Properties();
                    props.load(fis);
                    return props;
                }
            } else {
                return new Properties();
            }
        } catch (Exception x) {
            throw new RuntimeException("Cannot load PDF.properties: " + x.getMessage());
        }
    }

    /**
     * Accepts yes, true, no and false in any letter case; null and every other value give the
     * default.
     */
    private boolean parseBoolean(String p_value, boolean p_default) {
        if (p_value == null) {
            return p_default;
        } else if (p_value.equalsIgnoreCase("no")) {
            return false;
        } else if (p_value.equalsIgnoreCase("false")) {
            return false;
        } else if (p_value.equalsIgnoreCase("yes")) {
            return true;
        } else if (p_value.equalsIgnoreCase("true")) {
            return true;
        } else {
            return p_default;
        }
    }

    /**
     * Creates the document and its writer on the first call only, so later report headers and the
     * second pass write into the same file. Then reads margins, line color and layout settings and
     * derives the column width and line height.
     */
    @Override protected void writeReportHeader(String p_id) throws IOException {
        try {
            if (m_document == null) {
                m_document = createDocument();
                m_pdfWriter = PdfWriter.getInstance(m_document, new FileOutputStream(m_pdfFileName));
                m_document.open();
            }
            if (getPass() == 1) {
                m_linesPerPage = 0;
                m_doPageBreaksMySelf = false;
            }
            // Default margins are in cm. In exact positioning the properties are in mm, so the
            // defaults are scaled to mm and the result back to cm: a left-margin of 15 becomes 1.5
            // cm.
            float leftMargin = 2;
            float rightMargin = 2;
            float topMargin = 1.5f;
            float bottomMargin = 1.5f;
            int clr_R = 192;
            int clr_G = 192;
            int clr_B = 192;
            // Without properties, every setting keeps the defaults above, including both debug
            // flags.
            Properties props = getProperties();
            if (props != null) {
                if (m_useExactPositioning) {
                    leftMargin *= 10;
                    rightMargin *= 10;
                    topMargin *= 10;
                    bottomMargin *= 10;
                }
                leftMargin = getProperty(props, "left-margin", leftMargin);
                rightMargin = getProperty(props, "right-margin", rightMargin);
                topMargin = getProperty(props, "top-margin", topMargin);
                bottomMargin = getProperty(props, "bottom-margin", bottomMargin);
                if (m_useExactPositioning) {
                    leftMargin *= 0.1f;
                    rightMargin *= 0.1f;
                    topMargin *= 0.1f;
                    bottomMargin *= 0.1f;
                }
                // The line color defaults to gray 192, 192, 192; a component outside 0..255 makes
                // the Color constructor throw.
                clr_R = (int) getProperty(props, "line-color-r", clr_R);
                clr_G = (int) getProperty(props, "line-color-g", clr_G);
                clr_B = (int) getProperty(props, "line-color-b", clr_B);
                m_debug = "yes".equalsIgnoreCase(getProperty(props, "debug", "no"));
                m_debugShowProps = "yes".equalsIgnoreCase(getProperty(props, "debug.show.properties", "no"));
                m_fontSizeFactor = getProperty(props, "font-size-factor", DEFAULT_FONT_SIZE_FACTOR);
                m_dynamicFactor = getProperty(props, "dynamic-factor", 1.6f);
                m_layoutStrategy = (int) getProperty(props, "layout-strategy", 1);
                if (m_layoutStrategy < 1 || m_layoutStrategy > 3) {
                    m_layoutStrategy = 1;
                }
                // Read on each report header; writePageHeader draws it on every pass-2 page.
                m_backgroundImage = getProperty(props, "backgroundImage", "");
            }

            //Set line Color
            m_lineColor = new Color(clr_R, clr_G, clr_B);

            // Margins in cm are turned into page units by their share of the page size in cm. When
            // the page has the orientation of that size this equals convertCmToDocPix, so 2 cm
            // gives 56.69 pt. The rotated A4 page has its width and height swapped, so there the
            // sides divide by the height in cm and the top and bottom divide by the width.
            if ((m_document.getPageSize().getWidth() < m_document.getPageSize().getHeight()) == (m_pageWidth < m_pageHeight)
                    || m_useExactPositioning) {
                // the page size as given, or exact positioning
                m_leftMargin = m_document.getPageSize().getWidth() * leftMargin / m_pageWidth;
                m_rightMargin = m_document.getPageSize().getWidth() * rightMargin / m_pageWidth;
                m_topMargin = m_document.getPageSize().getHeight() * topMargin / m_pageHeight;
                m_bottomMargin = m_document.getPageSize().getHeight() * bottomMargin / m_pageHeight;
            } else {
                // rotated A4
                m_leftMargin = m_document.getPageSize().getWidth() * leftMargin / m_pageHeight;
                m_rightMargin = m_document.getPageSize().getWidth() * rightMargin / m_pageHeight;
                m_topMargin = m_document.getPageSize().getHeight() * topMargin / m_pageWidth;
                m_bottomMargin = m_document.getPageSize().getHeight() * bottomMargin / m_pageWidth;
            }

            // Line height starts at three column widths and is capped so the longest page of pass
            // 1 fits. With 66 columns of 7.30, 21.9 is capped at 756.9 / 60 = 12.6 for a 60-line
            // page.
            m_charWidth = (m_document.getPageSize().getWidth() - m_leftMargin - m_rightMargin) / getPWidth();
            // While m_linesPerPageMax is still 0, the float division gives infinity, so no cap
            // applies.
            float maxCharHeight = (m_document.getPageSize().getHeight() - m_topMargin - m_bottomMargin) / m_linesPerPageMax;
            m_charHeight = 3.0f * m_charWidth;
            if (m_charHeight > maxCharHeight) {
                m_charHeight = maxCharHeight;
            }
            // If fitting would squeeze lines below 1.5 column widths, each line gets two widths
            // and the page gets as many lines as fit, less 2, and pages are broken here. At 7.30
            // wide with 80 lines the cap 9.46 is too small, so the height is 14.6 and int(756.9 /
            // 14.6) - 2 gives 49 lines.
            if (m_charHeight < 1.5f * m_charWidth) {
                m_charHeight = 2 * m_charWidth;
                m_linesPerPageMax = (int) ((m_document.getPageSize().getHeight() - m_topMargin - m_bottomMargin) / m_charHeight) - 2;
                m_doPageBreaksMySelf = true;
            }
            startYPos();
            // The settings page is written on its own page in pass 2 when both debug properties
            // are yes. m_debug is off meanwhile, so grids built for it get false. It asks for 150
            // columns, clamped as usual, with lines one 120th of the page high, e.g. 7.0 on A4.
            if (m_debug && getPass() == 2 && m_debugShowProps) {
                m_debug = false;
                m_document.newPage();
                setNumberOfCharactersForTheCurrentLine(150, "", true);
                float origCharHeight = m_charHeight;
                m_charHeight = m_document.getPageSize().getHeight() / 120;
                writeDebugText("Contents of PDF.properties:", true);
                writeDebugText("");
                if (props != null) {
                    Set<String> keys = props.stringPropertyNames();
                    Iterator<String> in = keys.iterator();
                    while (in.hasNext()) {
                        String key = in.next();
                        String value = props.getProperty(key);
                        // Spaces in values are shown as underscores.
                        value = value.replaceAll(" ", "_");
                        writeDebugText(key + ": " + value);
                    }
                } else {
                    writeDebugText("None");
                }
                writeDebugText("");
                writeDebugText("");
                writeDebugText("Other properties:", true);
                writeDebugText("");
                writeDebugText("Font size factor: " + getFontSize());
                writeDebugText("Font size factor max: " + FONT_SIZE_FACTOR_MAX);
                writeDebugText("");
                // The last Specification-Build value found in any named manifest section on the
                // class path wins; unreadable manifests are skipped.
                String version = "<unknown>";
                Enumeration<URL> resEnum = getClass().getClassLoader()
                        .getResources("META-INF/MANIFEST.MF");
                while (resEnum.hasMoreElements()) {
                    try {
                        URL url = resEnum.nextElement();
                        Manifest m;
                        try (InputStream is = url.openStream()) {
                            m = new Manifest(is);
                        }
                        for (String i : m.getEntries().keySet()) {
                            Attributes s = m.getAttributes(i);
                            if (s.getValue("Specification-Build") != null) {
                                version = s.getValue("Specification-Build");
                            }
                        }
                    } catch (IOException E) {
                        // ignore unreadable manifests
                    }

                }
                writeDebugText("Converter version: " + version);
                writeDebugText("");
                writeDebugText("");
                writeDebugText("Location of PDF.properties:", true);
                writeDebugText("");
                CodeSource codeSource = BML2PDF.class.getProtectionDomain().getCodeSource();
                if (codeSource != null) {
                    URL filePropertiesLocation = new URL(codeSource.getLocation(), "PDF.properties");
                    writeDebugText(filePropertiesLocation.getFile());
                }
                writeDebugText("");
                writeDebugText("");
                writeDebugText("Font paths:", true);
                writeDebugText("");
                writeDebugText("Path of arialuni.ttf: " + m_arialuniFont);
                writeDebugText("Path of arial.ttf: " + m_arialFont);
                writeDebugText("Path of courier.ttf: " + m_couriernewFont);
                writeDebugText("");
                writeDebugText("");
                writeDebugText("Chinese sample text:", true);
                writeDebugText("");
                writeDebugText("These are the protagonists in 'Hero', a movie by Zhang Yimou:");
                writeDebugText("      \u7121\u540d (Nameless), \u6b98\u528d (Broken Sword), ");
                writeDebugText("      \u98db\u96ea (Flying Snow), \u5982\u6708 (Moon), ");
                writeDebugText("      \u79e6\u738b (the King) and \u9577\u7a7a (Sky).");
                writeDebugText("");
                writeDebugText("Some Java properties:", true);
                writeDebugText("");
                writeDebugText("classpath");
                String classPath = System.getProperty("java.class.path");
                // The class path is printed in 140-character lines.
                while (classPath.length() > 140) {
                    writeDebugText("      " + classPath.substring(0, 140));
                    classPath = classPath.substring(140);
                }
                writeDebugText("      " + classPath);

                // 0x100000 is 1,048,576 bytes, so the figures are in whole MiB, rounded down.
                writeDebugText("free memory (inital): " + m_free / 0x100000L + "m");
                writeDebugText("total memory (initial): " + m_total / 0x100000L + "m");
                writeDebugText("max memory (initial): " + m_max / 0x100000L + "m");
                long freeMemory = Runtime.getRuntime().freeMemory();
                long totalMemory = Runtime.getRuntime().totalMemory();
                long maxMemory = Runtime.getRuntime().maxMemory();
                writeDebugText("free memory: " + freeMemory / 0x100000L + "m");
                writeDebugText("total memory: " + totalMemory / 0x100000L + "m");
                writeDebugText("max memory: " + maxMemory / 0x100000L + "m");
                if (m_notoMapper != null) {
                    for (int i = 0; i < m_notoMapper.getDebugLines().size(); i++) {
                        writeDebugText(m_notoMapper.getDebugLines().get(i));
                    }
                }
                java.util.List<String> jvmVmArgumentsList = ManagementFactory.getRuntimeMXBean().getInputArguments();
                for (int argNr = 0; argNr < jvmVmArgumentsList.size(); argNr++) {
                    writeDebugText("vm arg " + argNr + ": " + jvmVmArgumentsList.get(argNr));
                }
                // Debug mode and line height are restored, and the cursor returns to the top
                // margin.
                m_debug = true;
                m_charHeight = origCharHeight;
                startYPos();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void writeDebugText(String text) throws IOException {
        writeDebugText(text, false);
    }

    /**
     * Each debug line is left-aligned from column 1, as wide as its text, in 7 pt. Bold lines are
     * also underlined, and the cursor then moves down one line height.
     */
    private void writeDebugText(String text, boolean bold) throws IOException {
        writeTextCell(text, 1, text.length(), TextCellLayout.LEFT, bold, false, false, "Small (7 pt)", bold, false, null);
        m_currentYPos -= m_charHeight;
    }

    /**
     * Pass 1 only counts lines. In pass 2 with manual breaking, once m_lineNr reaches
     * m_linesPerPageMax a new page starts before this line. A fixed row offset places the row that
     * many mm below the page top, e.g. 50 mm gives 841.9 - 141.7 = 700.2.
     */
    @Override protected void writeStartOfNewLine() throws IOException {
        if (getPass() == 1) {
            m_linesPerPage++;
            return;
        }
        m_lineNr++;
        // Exact positioning never breaks pages here.
        if (!m_useExactPositioning && m_doPageBreaksMySelf && m_lineNr >= m_linesPerPageMax) {
            writePageHeader();
        }
        if (getRowFixedOffset() >= 0) {
            m_currentYPos = m_document.getPageSize().getHeight() - convertMmToDocPix(getRowFixedOffset());
            if (m_grid != null) {
                m_grid.setCurrentYPos(m_currentYPos);
            }
        }
    }

    /**
     * Like the start of a line, but an empty line also moves the cursor down at once.
     */
    @Override protected void writeEmptyLine() throws IOException {
        if (getPass() == 1) {
            m_linesPerPage++;
            return;
        }
        m_lineNr++;
        if (!m_useExactPositioning && m_doPageBreaksMySelf && m_lineNr >= m_linesPerPageMax) {
            writePageHeader();
        }
        calcYPos();
    }

    /**
     * Pass 1 records the longest page, which writeReportHeader later uses for the line height.
     */
    @Override protected void writePageBreakIfNeeded() throws IOException {
        if (getPass() == 1 && m_linesPerPage > m_linesPerPageMax) {
            m_linesPerPageMax = m_linesPerPage;
        }
    }

    /**
     * The last page counts too, and the final grid is flushed.
     */
    @Override protected void writeReportEnd() throws IOException {
        if (getPass() == 1 && m_linesPerPage > m_linesPerPageMax) {
            m_linesPerPageMax = m_linesPerPage;
        }
        writeGrid();
    }

    @Override protected void writeEndOfLine() throws IOException {
        if (getPass() == 1) {
            return;
        }
        calcYPos();
    }

    /**
     * Exact positioning moves down by the row height in mm, e.g. 5 mm is 14.2; otherwise it moves
     * by one line height. The grid receives the new y.
     */
    private void calcYPos() {
        if (m_useExactPositioning) {
            m_currentYPos -= convertMmToDocPix(getRowHeight());
        } else {
            m_currentYPos -= m_charHeight;
        }
        if (m_grid != null) {
            m_grid.setCurrentYPos(m_currentYPos);
        }
    }

    private void startYPos() {
        // Top of the printable area, e.g. 841.9 - 42.5 = 799.4 on portrait A4.
        m_currentYPos = m_document.getPageSize().getHeight() - m_topMargin;
        if (m_grid != null) {
            m_grid.setCurrentYPos(m_currentYPos);
        }
    }

    /**
     * Convert millimeters to document pixels. Size of a document pixel is
     * 1/72th of an inch.
     */
    public static float convertMmToDocPix(float mm) {
        // 72 units per inch and 25.4 mm per inch, so 25.4 mm gives 72.
        return mm * 72f / 25.4f;
    }

    /**
     * Inverse of convertMmToDocPix: 72 gives 25.4.
     */
    public static float convertDocPixToMm(float pix) {
        return pix * 25.4f / 72f;
    }

    /**
     * 2.54 cm is 72 units, so 21 cm gives 595.3.
     */
    public static float convertCmToDocPix(float p_cm) {
        return p_cm * 72f / 2.54f;
    }

    /**
     * 0.035277 cm per point makes this almost the identity: 10 pt gives 9.9999.
     */
    public static float convertPtToDocPix(float p_pt) {
        return convertCmToDocPix(0.035277f * p_pt);
    }

    /**
     * @param bmlFileName the BML file to convert
     * @param pdfFileName the PDF file to be used for output
     */
    @Override public synchronized void convert(String bmlFileName, String pdfFileName) throws SAXException, IOException {
        // Synchronized because all conversion state lives in fields; the memory snapshot feeds the
        // debug page.
        m_pdfFileName = pdfFileName;
        m_free = Runtime.getRuntime().freeMemory();
        m_total = Runtime.getRuntime().totalMemory();
        m_max = Runtime.getRuntime().maxMemory();
        // Tells the finally block whether a failure to close must be reported.
        boolean converted = false;
        try {
            super.convert(bmlFileName, pdfFileName);
            converted = true;
        } finally {
            // Closed after a failure too, so that the file is released; a document without pages
            // cannot close, which is reported only when nothing failed before. The next conversion
            // makes a document of its own.
            Document document = m_document;
            m_document = null;
            if (document != null) {
                try {
                    document.close();
                } catch (RuntimeException x) {
                    if (converted) {
                        throw x;
                    }
                }
            }
        }
    }

    /**
     * Does report-level setup before the inherited handling and per-element PDF data after it,
     * since the style for exact positions belongs to the cell the inherited handler has just
     * added.
     */
    @Override public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes atts) throws SAXException {
        if (qName.equals("report")) {
            String reportId = atts.getValue("id");
            if (reportId == null) {
                reportId = "<unknown>";
            }
            // Long ids are shortened to characters 1 and 2 plus the last 12, so a 20-character id
            // gives a 14-character prefix; shorter ids leave m_reportId unchanged.
            if (reportId.length() > 15) {
                m_reportId
                        = reportId.substring(1, 3)
                        + reportId.substring(reportId.length() - 12,
                                reportId.length());
            }
            // width and height attributes are not always set
            String width = atts.getValue("pagewidth");
            String height = atts.getValue("pageheight");
            m_pageWidth = 21;	// default to A4 width if not set
            m_pageHeight = 29.7f;	// default to A4 height if not set
            // Page size is reset to A4 for each report. A given pagewidth needs a numeric
            // pageheight too, or parseFloat throws, and it turns off the landscape switch.
            m_landscape = (int) getProperty(getProperties(), "landscape", 150);
            // A report without pwidth is positioned exactly, and its sizes are in mm: 210 × 297
            // becomes 21 × 29.7 cm.
            m_useExactPositioning = atts.getValue("pwidth") == null;
            if (width != null && !width.isEmpty()) {
                m_pageWidth = Float.parseFloat(width);
                m_pageHeight = Float.parseFloat(height);
                m_landscape = Integer.MAX_VALUE;
                if (m_useExactPositioning) {
                    // convert from mm to cm
                    m_pageWidth = m_pageWidth * 0.1f;
                    m_pageHeight = m_pageHeight * 0.1f;
                }
            }
        } else if (qName.equals("input_fields")) {
            // Fonts are searched when input_fields starts, so property elements read before it can
            // set font locations.
            tryToFindArialFonts();
        }
        // do the general logic
        super.startElement(uri, localName, qName, atts);
        // Property elements add to or override the loaded PDF.properties for the rest of the
        // conversion. Spaces in names are dropped, and the value attribute must be present, since
        // Properties rejects null.
        if (qName.equals("property")) {
            String name = atts.getValue("name");
            String value = atts.getValue("value");
            // strip spaces
            name = name.replaceAll(" ", "");
            getProperties().setProperty(name, value);
        } else if (qName.equals("special")
                || qName.equals("field")
                || qName.equals("bgitem")
                || qName.equals("image")
                || qName.equals("barcode")
                || qName.equals("text")
                || qName.equals("signature")) {
            // Positions are in mm and become points; ypos is negated, as PDF y grows upward, so 10
            // mm gives -28.3.
            if (m_useExactPositioning) {
                float xpos = convertMmToDocPix((float) parseDouble(atts.getValue("xpos"), -1));
                float ypos = -convertMmToDocPix((float) parseDouble(atts.getValue("ypos"), -1));
                float width = convertMmToDocPix((float) parseDouble(atts.getValue("width"), -1));
                float height = convertMmToDocPix((float) parseDouble(atts.getValue("height"), -1));
                float lineHeight = (float) parseDouble(atts.getValue("lineheight"), 1);
                int multiLine = parseInt(atts.getValue("multiline"), 1);
                int verticalAlign = getAlign(atts.getValue("valign"));
                ExactPosData exactPos = new ExactPosData(xpos, ypos, width, height, lineHeight, multiLine, verticalAlign);
                Style style = getLastAddedCell().getStyle();
                style.setExactPosData(exactPos);
            }
        } else // calculate the number of lines per layout
        if (qName.equals("layout")) {
            // In pass 1 a layout starts its line count: at 1 in exact positioning, otherwise at 0,
            // with each lline adding one.
            if (getPass() == 1) {
                m_currentCount = new Count();
                if (m_useExactPositioning) {
                    m_currentCount.m_count = 1;
                    m_numberOfLinesPerLayout.put(atts.getValue("id"), m_currentCount);
                } else {
                    m_currentCount.m_count = 0;
                    m_numberOfLinesPerLayout.put(atts.getValue("id"), m_currentCount);
                }
            } else if (getPass() == 2) {
                String id = atts.getValue("id");
                String backgroundImage = atts.getValue("backgroundImage");
                String preserveRatioString = atts.getValue("backgroundImagePreserveRatio");
                // Outside exact positioning the key gets ".1", the form that the line-count lookup
                // below strips back by two characters.
                if (!m_useExactPositioning) {
                    id = id + ".1";
                }
                if (backgroundImage != null) {
                    BackgroundImage b = new BackgroundImage();
                    b.m_backgroundImage = backgroundImage;
                    b.m_preserveRatio = parseBoolean(preserveRatioString, true);
                    m_backgroundImages.put(id, b);
                }
            }
        } else if (qName.equals("lline")) {
            // Needs a layout element to have opened m_currentCount in pass 1.
            if (getPass() == 1) {
                m_currentCount.m_count++;
            }
        } else if (qName.equals("row")
                || qName.equals("emptyline")) {
            // In pass 2 a row or empty line whose layout has a background image draws it first,
            // across the printable width.
            if (getPass() == 2) {
                BackgroundImage b = m_backgroundImages.get(atts.getValue("layout"));
                if (b != null) {
                    if (m_useExactPositioning) {
                        // Exact positioning uses the row height in mm as the image height.
                        float height = getRowHeight();
                        ExactPosData e = new ExactPosData(0, 0, convertCmToDocPix(m_pageWidth) -
                                m_leftMargin - m_rightMargin, convertMmToDocPix(height), -1, 1, 0);
                        Style s = new Style();
                        s.setExactPosData(e);
                        s.setPreserveRatio(b.m_preserveRatio);
                        writeImage(-1, -1, -1, b.m_backgroundImage, 1, 1, s, null);
                    } else {
                        String layoutId = atts.getValue("layout");
                        int linesPerLayout = 1;
                        try {
                            // The count is stored under the layout id without its last two
                            // characters, so "L5.1" reads "L5"; any failure keeps 1 line.
                            linesPerLayout = m_numberOfLinesPerLayout.get(layoutId.substring(0, layoutId.length() - 2)).m_count;
                        } catch (Exception x) {

                        }
                        // multiply linesPerLayout with charHeight
                        float heightOfArea = linesPerLayout * m_charHeight;
                        ExactPosData e = new ExactPosData(0, 0, convertCmToDocPix(m_pageWidth) -
                                m_leftMargin - m_rightMargin, heightOfArea, -1, 1, 0);
                        Style s = new Style();
                        s.setExactPosData(e);
                        s.setPreserveRatio(b.m_preserveRatio);
                        writeImage(-1, -1, -1, b.m_backgroundImage, 1, 1, s, null);
                    }
                }

            }
        }
    }

    /**
     * Points per character for a row: the factor times the printable width over the characters,
     * e.g. 1.84 × 481.9 / 132 = 6.72.
     */
    @Override protected double getFontSizeInPt(int p_numCharactersInRow) {
        double totalWidth = m_document.getPageSize().getWidth() - m_leftMargin - m_rightMargin;
        return (m_fontSizeFactor * totalWidth) / p_numCharactersInRow;
    }

    /**
     * Uses a new converter per call and wraps every failure in a RuntimeException.
     */
    public static void convertBML(String p_spoolFile, String p_pdfFile) {
        try {
            BML2PDF parser = new BML2PDF();
            parser.convert(p_spoolFile, p_pdfFile);
        } catch (Exception x) {
            throw new RuntimeException("Cannot create the PDF file", x);
        }
    }

    /**
     * "pdfprops=/etc/app/PDF.properties" sets that location; null or any other string clears it,
     * so the file beside the code is used.
     */
    public void setPdfPropsNameValue(String p_pdfPropsNameValue) {
        if (p_pdfPropsNameValue != null
                && p_pdfPropsNameValue.startsWith("pdfprops=")) {
            m_pdfPropertiesLocation = p_pdfPropsNameValue.substring(p_pdfPropsNameValue.indexOf("=") + 1);
        } else {
            m_pdfPropertiesLocation = null;
        }
    }

    public static void convertBML(
            String p_spoolFile,
            String p_pdfFile,
            String pdfPropsNameValue) {
        try {
            BML2PDF parser = new BML2PDF();
            parser.setPdfPropsNameValue(pdfPropsNameValue);
            parser.convert(p_spoolFile, p_pdfFile);
            parser.setPdfPropsNameValue(null);
        } catch (Exception x) {
            throw new RuntimeException("Cannot create the PDF file", x);
        }
    }

    /**
     * Converts a BML spool file to PDF.
     *
     * @param bmlSpoolFile BML text file to convert to PDF
     * @param outputPdfFile destination PDF file
     * @param logFine dummy parameter to be compatible
     * @param logFinest dummy parameter to be compatible
     * @param logDir dummy parameter to be compatible
     * @param dtdTargetDir dummy parameter to be compatible
     * @param useNotoDynamicFonts passed on as the bidirectional text setting
     */
    public static void convertBML2PDF(
            String bmlSpoolFile,
            String outputPdfFile,
            boolean logFine,
            boolean logFinest,
            String logDir,
            String dtdTargetDir,
            boolean useNotoDynamicFonts) {
        try {
            BML2PDF parser = new BML2PDF();
            // The flag turns on bidirectional handling through setBidi.
            parser.setBidi(useNotoDynamicFonts);
            parser.convert(bmlSpoolFile, outputPdfFile);
        } catch (Exception x) {
            throw new RuntimeException("Cannot create the PDF file", x);
        }
    }

    public static String getVersion() {
        return "2051";
    }

    /**
     * Runs convertBML2PDF and returns the fixed string PDF.
     */
    public static String convertToPDF(
            String bmlSpoolFile,
            String outputPdfFile,
            boolean logFine,
            boolean logFinest,
            String logDir,
            String dtdTargetDir,
            boolean useNotoDynamicFonts) {
        convertBML2PDF(
                bmlSpoolFile,
                outputPdfFile,
                logFine,
                logFinest,
                logDir,
                dtdTargetDir,
                useNotoDynamicFonts);
        return "PDF";
    }

    @Override public boolean useExactPosition() {
        return m_useExactPositioning;
    }

    /**
     * Background image path and ratio flag of one layout.
     */
    private class BackgroundImage {

        public String m_backgroundImage;
        public boolean m_preserveRatio = true;
    }

    /**
     * Get the number of lines of the BML file when wrapped to the provided
     * width.
     *
     * @param p_bml the BML text file
     * @param p_fontFileNameTTF the TrueType font file, or null for the default font
     * @param p_fontSize the font size
     * @param p_width the width in mm
     * @return the number of lines, or -1 on error
     */
    public static int getNumberOfLines(String p_bml, String p_fontFileNameTTF, double p_fontSize, double p_width) {
        // A null output file makes saveLines only count.
        return saveLines(p_bml, null, p_fontFileNameTTF, p_fontSize, p_width);
    }

    /**
     * Save the text wrapped to the provided width to a file.
     *
     * @param p_bml the BML text file
     * @param p_outputFile the file to write the wrapped text to, or null
     * @param p_fontFileNameTTF the TrueType font file, or null for the default font
     * @param p_fontSize the font size
     * @param p_width the width in mm
     * @return the number of lines, or -1 on error
     */
    public static int saveLines(String p_bml, String p_outputFile, String p_fontFileNameTTF, double p_fontSize, double p_width) {
        // Without a font file, the arialuni path found by a throwaway converter is used.
        try {
            if (p_fontFileNameTTF == null || p_fontFileNameTTF.isEmpty()) {
                BML2PDF parser = new BML2PDF();
                parser.tryToFindArialFonts();
                p_fontFileNameTTF = parser.m_arialuniFont;
            }
            // read the BML text file to a string
            StringBuffer out = new StringBuffer();
            // Reads the whole file as UTF-8, 16 characters at a time.
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(p_bml), "UTF-8")) {
                char[] buf = new char[16];
                boolean more = true;
                while (more) {
                    int count = in.read(buf);
                    if (count == -1) {
                        more = false;
                    } else {
                        out.append(buf, 0, count);
                    }
                }
            }
            String text = out.toString();

            // the paragraph wraps at the requested width
            float width = convertMmToDocPix((float) p_width);
            BaseFont f = BaseFont.createFont(p_fontFileNameTTF, "Identity-H", BaseFont.EMBEDDED);
            Grid.SizedFont sf = new Grid.SizedFont(f, (float) p_fontSize, false, false);
            PDFTextWrap.TabStopParagraph stp
                    = new PDFTextWrap.TabStopParagraph(text, sf);
            String s = stp.getLines(width);
            if (p_outputFile != null) {
                try (OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(new File(p_outputFile)), "UTF-8")) {
                    os.write(s);
                }
            }
            // String.split drops trailing empty strings, so "a\nb\n" counts 2 lines.
            return s.split("\n").length;
        } catch (Exception x) {
            // Errors are printed, logged and reported as -1.
            x.printStackTrace();
            logger.log(Level.SEVERE, "Cannot save the lines: " + x.getMessage(), x);
        }
        return -1;
    }

    /**
     * Mutable holder, so lline increments reach the entry already stored in
     * m_numberOfLinesPerLayout.
     */
    private class Count {

        public int m_count = 0;
    }
}
