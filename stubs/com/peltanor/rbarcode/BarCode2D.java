package com.peltanor.rbarcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Collections;

/**
 * Stand-in for the PDF417 painter of an outside bar code library: ZXing encodes the symbol, drawn
 * here with modules X wide and rows four modules high, without text.
 */
public class BarCode2D extends BarCode {

	@Override
	protected BufferedImage render() {
		try {
			BitMatrix matrix = new PDF417Writer().encode(code, BarcodeFormat.PDF_417, 0, 0, Collections.singletonMap(EncodeHintType.MARGIN, 0));
			int module = Math.max(1, px(X));
			BufferedImage image = new BufferedImage(px(leftMarginCM) + matrix.getWidth() * module, px(topMarginCM) + matrix.getHeight() * module, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.setColor(Color.BLACK);
			for (int y = 0; y < matrix.getHeight(); y++) {
				for (int x = 0; x < matrix.getWidth(); x++) {
					if (matrix.get(x, y)) {
						g.fillRect(px(leftMarginCM) + x * module, px(topMarginCM) + y * module, module, module);
					}
				}
			}
			g.dispose();
			return image;
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
