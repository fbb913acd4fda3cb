package com.peltanor.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Collections;

/**
 * Stand-in for the QR code painter of an outside bar code library: ZXing encodes the symbol,
 * painted here with square modules inside a margin given in pixels.
 */
public class QRCode {

	private int width;
	private int height;
	private int moduleSize = 1;
	private int margin;
	private String code;
	private int currentX;
	private int currentY;

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setModuleSize(int moduleSize) {
		this.moduleSize = moduleSize;
	}

	public void setMargin(int margin) {
		this.margin = margin;
	}

	public void setCode(String code) {
		this.code = code;
	}

	protected BitMatrix encode(String code) throws WriterException {
		return new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 0, 0, Collections.singletonMap(EncodeHintType.MARGIN, 0));
	}

	/**
	 * Paints the size area white and the symbol on it; the painted extent is then available from
	 * getCurrentX and getCurrentY.
	 */
	public void paint(Graphics g) {
		try {
			BitMatrix matrix = encode(code);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			g.setColor(Color.BLACK);
			for (int y = 0; y < matrix.getHeight(); y++) {
				for (int x = 0; x < matrix.getWidth(); x++) {
					if (matrix.get(x, y)) {
						g.fillRect(margin + x * moduleSize, margin + y * moduleSize, moduleSize, moduleSize);
					}
				}
			}
			currentX = 2 * margin + matrix.getWidth() * moduleSize;
			currentY = 2 * margin + matrix.getHeight() * moduleSize;
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public int getCurrentX() {
		return currentX;
	}

	public int getCurrentY() {
		return currentY;
	}
}
