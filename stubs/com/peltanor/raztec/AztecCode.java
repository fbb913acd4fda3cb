package com.peltanor.raztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.peltanor.qrcode.QRCode;

/**
 * Stand-in for the Aztec code painter of an outside bar code library: ZXing encodes the symbol,
 * painted as the QR code stand-in paints its symbols.
 */
public class AztecCode extends QRCode {

	@Override
	protected BitMatrix encode(String code) throws WriterException {
		return new AztecWriter().encode(code, BarcodeFormat.AZTEC, 0, 0);
	}
}
