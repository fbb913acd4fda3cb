package com.peltanor.rdatamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.peltanor.qrcode.QRCode;

import java.awt.Graphics;

/**
 * Stand-in for the Data Matrix painter of an outside bar code library: ZXing encodes the symbol,
 * painted with modules of N pixels inside a margin of pixels.
 */
public class RDataMatrix {

	/** module size in pixels */
	public int N = 1;
	public int margin;
	public String code;

	private final QRCode painter = new QRCode() {
		@Override
		protected BitMatrix encode(String code) throws WriterException {
			return new DataMatrixWriter().encode(code, BarcodeFormat.DATA_MATRIX, 0, 0);
		}
	};

	public void setSize(int width, int height) {
		painter.setSize(width, height);
	}

	public void paint(Graphics g) {
		painter.setModuleSize(N);
		painter.setMargin(margin);
		painter.setCode(code);
		painter.paint(g);
	}

	public int getPaintedWidth() {
		return painter.getCurrentX();
	}

	public int getPaintedHeight() {
		return painter.getCurrentY();
	}
}
