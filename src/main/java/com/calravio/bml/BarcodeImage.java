package com.calravio.bml;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public class BarcodeImage {

	/**
	 * Used for creating barcode images in report. The class is instantiated with parameters that define the type of barcode to create and its
	 * bar information. The {@link #getBarcodeImage(int)} method should be used to get an image with the correct number of
	 * lines.
	 */

	private static final String BARTYPE = "barType";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String FILETYPE = "fileType";
	private static final String ROTATE = "rotate";

	/**
	 * Maps type names to the numeric barType codes passed to BarcodeImageFactory. Lookup is case
	 * sensitive, so only these upper-case keys are found.
	 */
	private static final Map<String, Integer> TYPES = new HashMap<String, Integer>() {
		private static final long	serialVersionUID	= -5018979056472423799L;
		{
			put("BAR39", Integer.valueOf(0));
			put("BAR39EXT", Integer.valueOf(1));
			put("CODE93", Integer.valueOf(9));
			put("CODE11", Integer.valueOf(3));
			put("CODABAR", Integer.valueOf(4));
			put("CODE93EXT", Integer.valueOf(14));
			put("CODE128", Integer.valueOf(13));
			put("EAN13", Integer.valueOf(10));
			put("EAN8", Integer.valueOf(11));
			put("EAN128", Integer.valueOf(16));
			put("INTERLEAVED25", Integer.valueOf(2));
			put("POSTNET", Integer.valueOf(15));
			put("UPCA", Integer.valueOf(6));
			put("UPCE", Integer.valueOf(12));
			put("IND25", Integer.valueOf(7));
			put("MAT25", Integer.valueOf(8));
			put("MSI", Integer.valueOf(5));
			put("PDF417", Integer.valueOf(30));
			put("QRCODE", Integer.valueOf(BarcodeImageFactory.QRCODE));
			put("DATAMATRIX", Integer.valueOf(31));
			put("AZTECCODE", Integer.valueOf(BarcodeImageFactory.AZTECCODE));
		}
	};

	private final String						value;
	private final String						type;
	private final Map<String, BarcodeParameter>	keyValuePairs	= new HashMap<String, BarcodeParameter>();

	/**
	 * Constructor.
	 * 
	 * @param type
	 *            the barcode type name.
	 * @param value
	 *            the string value to encode.
	 * @param parameters
	 *            some strings of the form 'param1=abc;param2=5;...' passed in to override default values and styles for
	 *            this instance only.
	 */
	public BarcodeImage(String type, String value, String... parameters) {
		this.value = value;
		this.type = type;
		setParameterMap(parameters);
	}

	/**
	 * Create barcode to default size (using heightInNumberOfLines) and return an image. Use the default parameters and any
	 * passed into the constructor for this instance only.
	 * 
	 * @param heightInNumberOfLines
	 *            the height in terms of number of lines. Default is used if not positive.
	 * @return the {@link BufferedImage}
	 */
	public BufferedImage getBarcodeImage(int heightInNumberOfLines) {
		BufferedImage image = null;
		try {
			// An unknown type name gives null here. Unboxing it throws inside the try, so it
			// surfaces as "Cannot generate barcode".
			BarcodeImageFactory factory = new BarcodeImageFactory(TYPES.get(type), this.value, keyValuePairs, heightInNumberOfLines);
			factory.createBarcode();
			image = factory.getBarcodeImage();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Cannot generate barcode");
		}
		return image;
	}

	/**
	 * Create barcode for a cell; only the height in lines sizes the image.
	 * 
	 * @param width
	 *            the width in columns.
	 * @param heightInNumberOfLines
	 *            the height in terms of number of lines. Default is used if not positive.
	 * @return the {@link BufferedImage}
	 */
	public BufferedImage getBarcodeImage(int width, int heightInNumberOfLines) {
		return getBarcodeImage(heightInNumberOfLines);
	}

	/**
	 * @return true when a parameter turns the barcode by 90 or 270 degrees (rotate=90)
	 */
	public boolean isRotated() {
		for (BarcodeParameter parameter : keyValuePairs.values()) {
			if (parameter.getName().equalsIgnoreCase(ROTATE)) {
				int degrees = Integer.parseInt(parameter.getValue()) % 360;
				return degrees == 90 || degrees == 270 || degrees == -90 || degrees == -270;
			}
		}
		return false;
	}

	/**
	 * Setup the parameters defined passed into the constructor. Parses a string (or strings) of the format
	 * 'param1=abc;param2=123;...'. This is converted into a map of BarcodeParameter objects.
	 * 
	 * @param parameters
	 *            as a string of key/value pairs separated by ';'.
	 */
	private void setParameterMap(String... parameters) {
		if (parameters == null || parameters.length == 0) {
			return;
		}
		for (int index = 0; index < parameters.length; index++) {
			if (parameters[index] == null || parameters[index].length() <= 0) {
				continue;
			}
			// Each string may hold several ';'-separated pairs. A segment without '=' or with
			// nothing after it is skipped. Only the text between the first and second '=' is kept,
			// so "a=b=c" stores "b".
			String[] segments = parameters[index].split("[;]");
			for (int k = 0; k < segments.length; k++) {
				String[] keyValue = segments[k].split("[=]");
				String s = keyValue[0].trim().toUpperCase();
				if (keyValue.length > 1) {
					BarcodeParameter parameter = new BarcodeParameter(keyValue[0].trim(), keyValue[1].trim(), useReflection(s));
					// Keyed by the trimmed name as written. A repeated name overwrites the earlier
					// value, but names differing only in case are both kept.
					keyValuePairs.put(keyValue[0].trim(), parameter);
				}
			}
		}
	}

	/**
	 * Determine if entry is part of barcode property structure. Entry is used in reflection for methods and fields.
	 * 
	 * @param s
	 *            string containing property
	 * @return true if not a property
	 */
	private boolean useReflection(String s) {
		// These four names are stored but never applied to the barcode object, because
		// BarcodeImageFactory.createBarcode skips parameters that return false here.
		return !(s.equalsIgnoreCase(BarcodeImage.WIDTH) || s.equalsIgnoreCase(BarcodeImage.HEIGHT) || s.equalsIgnoreCase(BarcodeImage.BARTYPE) || s.equalsIgnoreCase(BarcodeImage.FILETYPE));
	}
}
