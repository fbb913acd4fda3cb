package com.calravio.bml.birt;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Wrapper for an exception that has been caught in the converter.
 *
 */
public class BML2BIRTException extends Exception
{
	public BML2BIRTException(Throwable e)
	{
		// The message carries the cause's full stack trace text, and the cause itself is also
		// chained.
		super(trace(e), e);
	}
	
	private static String trace(Throwable e)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		e.printStackTrace(ps);
		// Decoded with the platform default charset.
		String result = baos.toString();
		return "Exception during BML to BIRT conversion: " + result;
	}
}
