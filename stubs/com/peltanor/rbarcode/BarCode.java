package com.peltanor.rbarcode;

import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCEWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Stand-in for the 1D bar code painter of an outside bar code library, with the members that
 * BarcodeImageFactory uses. The symbologies ZXing encodes are handed on to it; Code 11, MSI,
 * Industrial 2 of 5, Matrix 2 of 5 and POSTNET are drawn here from their published tables, without
 * check characters. The human-readable text goes under the bars in textFont (not for POSTNET).
 * The EAN/UPC supplement is split off but not drawn.
 */
public class BarCode {

	/** barType codes as in BarcodeImage */
	public static final int BAR39 = 0, BAR39EXT = 1, INTERLEAVED25 = 2, CODE11 = 3, CODABAR = 4, MSI = 5, UPCA = 6, IND25 = 7, MAT25 = 8,
			CODE93 = 9, EAN13 = 10, EAN8 = 11, UPCE = 12, CODE128 = 13, CODE93EXT = 14, POSTNET = 15, EAN128 = 16;

	public int barType;
	public String code;
	/** pixels per "CM" unit */
	public double resolution = 1;
	public double barHeightCM;
	public double leftMarginCM;
	public double topMarginCM;
	/** width of a narrow bar */
	public double X = 1;
	/** wide to narrow bar factor */
	public double N = 2;
	public Font textFont;
	public double postnetHeightShortBar;
	public double postnetHeightTallBar;
	public boolean checkCharacter = true;
	public boolean UPCEANSupplement2;
	public boolean UPCEANSupplement5;
	public String supplement;
	/** rotation in degrees: 0, 90, 180 or 270 */
	public int rotate;

	private int width;
	private int height;
	private Rectangle paintedArea = new Rectangle();

	private static final String[] CODE11_TABLE = { "00001", "10001", "01001", "11000", "00101", "10100", "01100", "00011", "10010", "10000", "00100" };
	private static final String CODE11_START = "00110";
	/** narrow and wide bars of the digits of the 2 of 5 codes */
	private static final String[] TWO_OF_FIVE_TABLE = { "00110", "10001", "01001", "11000", "00101", "10100", "01100", "00011", "10010", "01010" };
	/** tall (1) and short bars of the POSTNET digits */
	private static final String[] POSTNET_TABLE = { "11000", "00011", "00101", "00110", "01001", "01010", "01100", "10001", "10010", "10100" };

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public Rectangle getPaintedArea() {
		return paintedArea;
	}

	protected int px(double units) {
		return (int) Math.round(resolution * units);
	}

	public void paint(Graphics g) {
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		BufferedImage image = render();
		if (rotate % 360 != 0) {
			boolean quarter = rotate % 180 != 0;
			BufferedImage turned = new BufferedImage(quarter ? image.getHeight() : image.getWidth(), quarter ? image.getWidth() : image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D t = turned.createGraphics();
			t.translate(turned.getWidth() / 2.0, turned.getHeight() / 2.0);
			t.rotate(Math.toRadians(rotate));
			t.drawImage(image, -image.getWidth() / 2, -image.getHeight() / 2, null);
			t.dispose();
			image = turned;
		}
		g.drawImage(image, 0, 0, null);
		paintedArea = new Rectangle(px(leftMarginCM), px(topMarginCM), image.getWidth() - px(leftMarginCM), image.getHeight() - px(topMarginCM));
	}

	/**
	 * The symbol, unturned, on white with the margins.
	 */
	protected BufferedImage render() {
		int left = px(leftMarginCM);
		int top = px(topMarginCM);
		int barHeight = px(barHeightCM);
		int module = Math.max(1, px(X));
		boolean postnet = barType == POSTNET;
		boolean[] modules = postnet ? null : encode();
		int barsWidth = postnet ? (2 * (5 * code.replaceAll("[^0-9]", "").length() + 2) - 1) * module : modules.length * module;
		Font font = postnet ? null : textFont;
		FontMetrics metrics = font == null ? null : new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(font);
		int textHeight = metrics == null ? 0 : metrics.getHeight();
		int textWidth = metrics == null ? 0 : metrics.stringWidth(code);

		BufferedImage image = new BufferedImage(left + Math.max(barsWidth, textWidth), top + barHeight + textHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		if (postnet) {
			String digits = "1" + code.replaceAll("[^0-9]", "") + "1";
			for (int i = 0, x = left; i < digits.length(); i++) {
				String bars = i == 0 || i == digits.length() - 1 ? "1" : POSTNET_TABLE[digits.charAt(i) - '0'];
				for (int b = 0; b < bars.length(); b++, x += 2 * module) {
					int h = px(bars.charAt(b) == '1' ? postnetHeightTallBar : postnetHeightShortBar);
					g.fillRect(x, top + barHeight - h, module, h);
				}
			}
		} else {
			for (int i = 0; i < modules.length; i++) {
				if (modules[i]) {
					g.fillRect(left + i * module, top, module, barHeight);
				}
			}
			if (font != null) {
				g.setFont(font);
				g.drawString(code, left + (Math.max(barsWidth, textWidth) - textWidth) / 2, top + barHeight + metrics.getAscent());
			}
		}
		g.dispose();
		return image;
	}

	/**
	 * One entry per module, true for black.
	 */
	protected boolean[] encode() {
		switch (barType) {
		case BAR39:
		case BAR39EXT:
			return new Code39Writer().encode(code);
		case INTERLEAVED25:
			return new ITFWriter().encode(code);
		case CODABAR:
			return new CodaBarWriter().encode(code);
		case UPCA:
			return new EAN13Writer().encode("0" + code);
		case CODE93:
		case CODE93EXT:
			return new Code93Writer().encode(code);
		case EAN13:
			return new EAN13Writer().encode(code);
		case EAN8:
			return new EAN8Writer().encode(code);
		case UPCE:
			return new UPCEWriter().encode(code);
		case CODE128:
			return new Code128Writer().encode(code);
		case EAN128:
			return new Code128Writer().encode("\u00f1" + code);
		case CODE11: {
			StringBuilder elements = new StringBuilder(CODE11_START).append('0');
			for (char c : code.toCharArray()) {
				elements.append(CODE11_TABLE[c == '-' ? 10 : c - '0']).append('0');
			}
			return bars(elements.append(CODE11_START).toString(), true);
		}
		case MSI: {
			// each bit a bar and a space: 0 narrow bar, wide space; 1 wide bar, narrow space
			StringBuilder elements = new StringBuilder("10");
			for (char c : code.toCharArray()) {
				for (int bit = 3; bit >= 0; bit--) {
					elements.append(((c - '0') >> bit & 1) == 1 ? "10" : "01");
				}
			}
			return bars(elements.append("010").toString(), true);
		}
		case IND25: {
			// the bars carry the digits, the spaces are all narrow
			StringBuilder elements = new StringBuilder("101000");
			for (char c : code.toCharArray()) {
				for (char bar : TWO_OF_FIVE_TABLE[c - '0'].toCharArray()) {
					elements.append(bar).append('0');
				}
			}
			return bars(elements.append("10001").toString(), true);
		}
		case MAT25: {
			StringBuilder elements = new StringBuilder("100000");
			for (char c : code.toCharArray()) {
				elements.append(TWO_OF_FIVE_TABLE[c - '0']).append('0');
			}
			return bars(elements.append("10000").toString(), true);
		}
		default:
			throw new IllegalArgumentException("Unknown bar type " + barType);
		}
	}

	/**
	 * Modules of alternating bars and spaces, each element narrow (0) or wide (1) and the first a
	 * bar when startWithBar.
	 */
	private boolean[] bars(String elements, boolean startWithBar) {
		int wide = Math.max(2, (int) Math.round(N));
		int length = 0;
		for (char e : elements.toCharArray()) {
			length += e == '1' ? wide : 1;
		}
		boolean[] result = new boolean[length];
		boolean bar = startWithBar;
		for (int i = 0, pos = 0; i < elements.length(); i++, bar = !bar) {
			int w = elements.charAt(i) == '1' ? wide : 1;
			for (int k = 0; k < w; k++) {
				result[pos++] = bar;
			}
		}
		return result;
	}
}
