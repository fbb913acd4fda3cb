/*
 * Builds one barcode image from a numeric type code, a value and a parameter map, then crops it to
 * what was drawn. createBarcode picks one of five paths: PDF417, DataMatrix, QR, Aztec, or the 1D
 * builder for every other code. Each path loads its library class by name, sets sizing defaults,
 * and applies the parameters through createBarcode(Object, Class), which tries a setter first and
 * a public field second. It then paints onto a fixed RGB canvas and keeps the top-left region.
 * createBarcode must run before getBarcodeImage; until then, or when class loading fails, the
 * image is null.
 */
package com.calravio.bml;

import com.peltanor.qrcode.QRCode;
import com.peltanor.raztec.AztecCode;
import com.peltanor.rbarcode.BarCode;
import com.peltanor.rbarcode.BarCode2D;
import com.peltanor.rdatamatrix.RDataMatrix;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Creates a barcode image of the correct number of lines given a barcode type, value and an optional list of parameters
 * used to override the default values.
 * 
 */
public class BarcodeImageFactory {

	// additional barcodes (2D, Datamatrix, Aztec)
	public static final int		QRCODE				= 500;
	/**
	 * Used as switch labels in createBarcode and in BarcodeImage's name map, so changing a value
	 * changes both sides together.
	 */
	public static final int		AZTECCODE			= 600;

	// static values
	private static final String	TRUE_VALUE			= "true";
	/**
	 * Loaded with Class.forName; each name must match the type its loading method casts to, or the
	 * cast throws ClassCastException.
	 */
	private static final String	BARCODE_1D_CLASS	= "com.peltanor.rbarcode.BarCode";
	private static final String	BARCODE_PDF_CLASS	= "com.peltanor.rbarcode.BarCode2D";
	private static final String	BARCODE_QRCODE_CLASS	= "com.peltanor.qrcode.QRCode";
	private static final String	BARCODE_AZTECCODE_CLASS	= "com.peltanor.raztec.AztecCode";
	private static final String	BARCODE_DATAMATRIX_CLASS	= "com.peltanor.rdatamatrix.RDataMatrix";

	/**
	 * A 1D bar height is PIXELS_PER_LINE times the lines minus 52. A 2D size height is
	 * PIXELS_PER_LINE_2D times the lines, so 3 lines give 600.
	 */
	private static final int	PIXELS_PER_LINE		= 50;
	private static final int	PIXELS_PER_LINE_2D	= 200;
	private static final int	FONT_HEIGHT			= 35;
	private static final int	HORZ_MARGIN			= 0;
	private static final int	HORZ_MARGIN_EAN		= 25;
	private static final int	VERT_MARGIN			= 0;
	private static final int	NARROW_BAR_WIDTH	= 5;
	private static final int	PDF417_NARROW_BAR_WIDTH	= 10;
	private static final int	WIDE_BAR_NARROW_BAR_FACTOR	= 2;
	/**
	 * Fixed canvas that every path paints on; results are cropped to the painted area but never
	 * beyond these bounds.
	 */
	private static final int	MAX_WIDTH			= 4000;
	private static final int	MAX_HEIGHT			= 2000;

	private final int			barType;
	private final String		value;
	private final Map<String, BarcodeParameter>	parameters;
	/**
	 * Not final because the constructor may replace a non-positive request with the default.
	 */
	private int					heightInNumberOfLines;

	/**
	 * Null until a create path finishes; afterwards it is a sub-image of the full canvas, sharing
	 * its pixels.
	 */
	private BufferedImage		barcodeImage;

	/**
	 * Creates a factory for the given barcode type, value and height.
	 * 
	 * @param barType
	 * @param value
	 * @param parameters
	 * @param heightInNumberOfLines
	 */
	public BarcodeImageFactory(int barType, String value, Map<String, BarcodeParameter> parameters, int heightInNumberOfLines) {
		super();

		this.barType = barType;
		this.value = value;
		this.parameters = parameters;
		this.heightInNumberOfLines = heightInNumberOfLines;
		// Zero and negative values fall back to 3.
		if (this.heightInNumberOfLines <= 0) {
			this.heightInNumberOfLines = 3; // default
		}
	}

	/**
	 * Only class-loading and instantiation failures are caught and printed here, leaving
	 * barcodeImage null; runtime exceptions from painting or cropping reach the caller.
	 */
	public void createBarcode() {
		try {
			switch (barType) {
			case 30: { // PDF417
				createBarcode2D();
				break;
			}
			case 31: { // DataMatrix
				createDataMatrix();
				break;
			}
			case QRCODE: {
				createQRCode();
				break;
			}
			case AZTECCODE: {
				createAztecCode();
				break;
			}
			default: {
				createBarcode1D();
			}
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public BufferedImage getBarcodeImage() {
		return barcodeImage;
	}

	private void createBarcode1D() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Class c = Class.forName(BARCODE_1D_CLASS);
		createBarcode1D((BarCode) c.newInstance(), c);
	}

	/**
	 * Shared by the 1D types and PDF417, whose BarCode2D is passed in as a BarCode. Defaults are
	 * set first and createBarcode applies the parameters afterwards, so a parameter with a
	 * matching setter or field overrides any of them.
	 */
	private void createBarcode1D(BarCode code, Class<?> c) {
		code.barType = barType;
		code.code = value;
		int leftMargin = HORZ_MARGIN;
		// EAN13, EAN8, UPCA, UPCE
		if (barType == 10 || barType == 11 || barType == 6 || barType == 12) {
			leftMargin = HORZ_MARGIN_EAN;
		}
		// Example: the default of 3 lines gives 50 * 3 - 52 = 98.
		int barHeight = (PIXELS_PER_LINE * heightInNumberOfLines) - 52;
		// With resolution 1 the margin pixels computed after painting equal the margin values,
		// unless a parameter changes resolution.
		code.resolution = 1;
		code.barHeightCM = barHeight;
		code.leftMarginCM = leftMargin;
		code.topMarginCM = VERT_MARGIN;
		code.X = NARROW_BAR_WIDTH;
		if (barType == 30) {
			// PDF417 uses a wider narrow bar
			code.X = PDF417_NARROW_BAR_WIDTH;
		}
		code.N = WIDE_BAR_NARROW_BAR_FACTOR;
		code.textFont = new Font("SansSerif", Font.PLAIN, FONT_HEIGHT);
		code.postnetHeightShortBar = code.barHeightCM / 3;
		code.postnetHeightTallBar = code.barHeightCM;

		// CODE128
		if (barType != 13) {
			code.checkCharacter = false;
		}

		code.setSize(MAX_WIDTH, MAX_HEIGHT);

		createBarcode(code, c);

		// EAN13, EAN8
		if (barType == 10 || barType == 11) {
			if (code.UPCEANSupplement2) {
				String codeText = code.code;
				code.code = codeText.substring(0, codeText.length() - 2);
				code.supplement = codeText.substring(codeText.length() - 2);
			}
			if (code.UPCEANSupplement5) {
				String codeText = code.code;
				code.code = codeText.substring(0, codeText.length() - 5);
				code.supplement = codeText.substring(codeText.length() - 5);
			}
		}

		BufferedImage image = new BufferedImage(MAX_WIDTH, MAX_HEIGHT, BufferedImage.TYPE_INT_RGB);
		// The text antialiasing hint is only set when the graphics context is a Graphics2D.
		if (image.getGraphics() instanceof Graphics2D) {
			Graphics2D graphics = (Graphics2D) image.getGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			code.paint(graphics);
		} else {
			code.paint(image.getGraphics());
		}
		// Example: EAN13 at resolution 1 gives leftMarginPx 25, so the crop width is the painted
		// width plus 25.
		int leftMarginPx = (int) (code.resolution * code.leftMarginCM);
		int topMarginPx = (int) (code.resolution * code.topMarginCM);
		// The crop starts at the canvas origin, adds three rows to the height and is clamped to
		// the canvas size.
		barcodeImage = image.getSubimage(0, 0, Math.min(MAX_WIDTH, code.getPaintedArea().width + leftMarginPx), Math.min(MAX_HEIGHT, code.getPaintedArea().height + topMarginPx + 3));
	}

	/**
	 * PDF417 goes through the 1D builder, where barType 30 selects the wider narrow bar.
	 */
	private void createBarcode2D() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Class c = Class.forName(BARCODE_PDF_CLASS);
		createBarcode1D((BarCode2D) c.newInstance(), c);
	}

	private void createQRCode() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Class c = Class.forName(BARCODE_QRCODE_CLASS);
		QRCode code = (QRCode) c.newInstance();
		// Module size and margin are set before the parameters are applied, so a parameter can
		// override them; the crop size comes from getCurrentX and getCurrentY read after painting.
		code.setSize(MAX_WIDTH, PIXELS_PER_LINE_2D * heightInNumberOfLines);
		code.setModuleSize(5);
		code.setMargin(HORZ_MARGIN);
		code.setCode(this.value);
		createBarcode(code, c);
		BufferedImage image = new BufferedImage(MAX_WIDTH, MAX_HEIGHT, BufferedImage.TYPE_INT_RGB);
		code.paint(image.getGraphics());
		barcodeImage = image.getSubimage(0, 0, Math.min(MAX_WIDTH, code.getCurrentX()), Math.min(MAX_HEIGHT, code.getCurrentY()));
	}

	/**
	 * Same steps as createQRCode, using the Aztec class.
	 */
	private void createAztecCode() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Class c = Class.forName(BARCODE_AZTECCODE_CLASS);
		AztecCode code = (AztecCode) c.newInstance();
		code.setSize(MAX_WIDTH, PIXELS_PER_LINE_2D * heightInNumberOfLines);
		code.setModuleSize(5);
		code.setMargin(HORZ_MARGIN);
		code.setCode(this.value);
		createBarcode(code, c);
		BufferedImage image = new BufferedImage(MAX_WIDTH, MAX_HEIGHT, BufferedImage.TYPE_INT_RGB);
		code.paint(image.getGraphics());
		barcodeImage = image.getSubimage(0, 0, Math.min(MAX_WIDTH, code.getCurrentX()), Math.min(MAX_HEIGHT, code.getCurrentY()));
	}

	/**
	 * Unlike QR and Aztec, N, margin and code are public fields set directly, and the crop uses
	 * the painted width and height.
	 */
	private void createDataMatrix() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Class c = Class.forName(BARCODE_DATAMATRIX_CLASS);
		RDataMatrix code = (RDataMatrix) c.newInstance();
		code.setSize(MAX_WIDTH, PIXELS_PER_LINE_2D * heightInNumberOfLines);
		code.N = 5;
		code.margin = HORZ_MARGIN;
		code.code = this.value;
		createBarcode(code, c);
		BufferedImage image = new BufferedImage(MAX_WIDTH, MAX_HEIGHT, BufferedImage.TYPE_INT_RGB);
		code.paint(image.getGraphics());
		barcodeImage = image.getSubimage(0, 0, Math.min(MAX_WIDTH, code.getPaintedWidth()), Math.min(MAX_HEIGHT, code.getPaintedHeight()));
	}

	/**
	 * Reflection method. Modifies the actual behavior of the barcode object by calling setter methods, falling back to
	 * fields.
	 * 
	 * @param barcode
	 *            barcode object
	 * @param objectClass
	 *            class of the barcode object
	 */
	private void createBarcode(Object barcode, Class<?> objectClass) {
		// Parameters are applied in the map's iteration order, not the order in which they were
		// written.
		for (Map.Entry<String, BarcodeParameter> entry: parameters.entrySet()) {
			BarcodeParameter parameter = entry.getValue();
			if (parameter.useReflection()) {
				boolean success = setMethod(objectClass, barcode, parameter);
				if (!success) {
					// The field is tried when no one-argument setter exists, its type is
					// unsupported, or parsing or invocation failed.
					success = setField(objectClass, barcode, parameter);
				}
			}
		}
	}

	/**
	 * Look up methods to set values. Names are matched case insensitively.
	 * 
	 * @param objectClass
	 *            class of the barcode object
	 * @param barcode
	 *            barcode object
	 * @param parameter
	 *            parameter to set up
	 * @return true if method found and successfully executed
	 */
	private boolean setMethod(Class<?> objectClass, Object barcode, BarcodeParameter parameter) {
		boolean success = false;
		try {
			// Example: a parameter named barHeightCM looks for setbarHeightCM, and searchForMethod
			// matches it ignoring case.
			String methodName = "set" + parameter.getName();
			String value = parameter.getValue();
			Method method = searchForMethod(objectClass, methodName);
			if (null != method) {
				// Only the first parameter type decides the conversion; a type not listed leaves
				// success false so setField gets a try.
				Class t = method.getParameterTypes()[0];
				if (t == Integer.TYPE) {
					int parValue = Integer.parseInt(value);
					method.invoke(barcode, parValue);
					success = true;
				} else if (t == String.class) {
					method.invoke(barcode, value);
					success = true;
				} else if (t == Byte.TYPE) {
					byte parValue = (byte) Integer.parseInt(value);
					method.invoke(barcode, parValue);
					success = true;
				} else if (t == Boolean.TYPE) {
					// Only "true", in any case, gives true; any other text gives false without
					// error.
					method.invoke(barcode, value.equalsIgnoreCase(TRUE_VALUE));
					success = true;
				} else if (t == Double.TYPE) {
					double parValue = Double.parseDouble(value);
					method.invoke(barcode, parValue);
					success = true;
				} else if (t == Color.class) {
					// Color.decode accepts forms such as #FF0000 or 0xFF0000 and throws on other
					// text, which the catch below turns into a false result.
					method.invoke(barcode, Color.decode(value));
					success = true;
				} else if (t == Font.class) {
					Font font = null;
					// Blank text or the word null passes a null Font.
					if (value.trim().equals("") || value.equalsIgnoreCase("null")) {
					} else {
						font = Font.decode(value);
					}
					method.invoke(barcode, font);
					success = true;
				}
			}
		} catch (Exception e) {
			// Parse and invocation errors are printed, and false sends createBarcode on to the
			// field lookup with the same value.
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Search for a one-argument method by name, ignoring case.
	 * 
	 * @param objectClass
	 * @param name
	 * @return the method object
	 */
	private Method searchForMethod(Class<?> objectClass, String name) {
		Method value = null;
		// getMethods lists public methods, including inherited ones; when several one-argument
		// overloads share the name, the first in that array wins.
		Method[] methods = objectClass.getMethods();
		for (int index = 0; index < methods.length; index++) {
			if (methods[index].getName().equalsIgnoreCase(name)) {
				if (methods[index].getParameterTypes().length == 1) {
					value = methods[index];
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Look up fields to set values. Names are matched case insensitively.
	 * 
	 * @param clazz
	 *            class of the barcode object
	 * @param barcode
	 *            barcode object
	 * @param parameter
	 *            parameter to set up
	 * @return true if field found and successfully set
	 */
	private static boolean setField(Class<?> clazz, Object barcode, BarcodeParameter parameter) {
		// Uses the same conversions as setMethod, applied to a public field; an unsupported field
		// type returns false without error.
		boolean success = false;
		try {
			String varValue = parameter.getValue();
			Field field = searchForField(clazz, parameter.getName());
			Class t = field.getType();
			if (t == Integer.TYPE) {
				int parValue = Integer.parseInt(varValue);
				field.setInt(barcode, parValue);
				success = true;
			} else if (t == String.class) {
				field.set(barcode, varValue);
				success = true;
			} else if (t == Byte.TYPE) {
				byte parValue = (byte) Integer.parseInt(varValue);
				field.setByte(barcode, parValue);
				success = true;
			} else if (t == Boolean.TYPE) {
				field.setBoolean(barcode, varValue.equalsIgnoreCase(TRUE_VALUE));
				success = true;
			} else if (t == Double.TYPE) {
				double parValue = Double.parseDouble(varValue);
				field.setDouble(barcode, parValue);
				success = true;
			} else if (t == Color.class) {
				field.set(barcode, Color.decode(varValue));
				success = true;
			} else if (t == Font.class) {
				Font font = null;
				if (varValue.trim().equals("") || varValue.equalsIgnoreCase("null")) {
				} else {
					font = Font.decode(varValue);
				}
				field.set(barcode, font);
				success = true;
			}

		} catch (Exception e) {
			// Thrown if can't find a field. So ignore exception
		}
		return success;
	}

	/**
	 * Search for a public field by name, ignoring case.
	 * 
	 * @param objectClass
	 * @param name
	 * @return the field object
	 */
	private static Field searchForField(Class<?> objectClass, String name) {
		Field value = null;
		// getFields lists public fields, including inherited ones; the first case-insensitive
		// match wins.
		Field[] fields = objectClass.getFields();
		for (int index = 0; index < fields.length; index++) {
			if (fields[index].getName().equalsIgnoreCase(name)) {
				value = fields[index];
				break;
			}
		}
		return value;
	}
}
