package com.calravio.bml;

public class BML2PDF_FontSize extends BML2PDF
{
	private float m_fontSize = 1.5F;
	
	public float getFontSize() 
	{
		return m_fontSize;
	}
	
	public void setFontSize(float a_size) 
	{
		m_fontSize = a_size;
	}
	
	/**
	 * Parses a_fontSize as a float; a non-numeric or null value throws, as does a failed
	 * conversion.
	 */
	public static void convertBML(String a_bmlFile, String a_file, String a_fontSize) 
	{
		try 
		{
			BML2PDF_FontSize b2pdf = new BML2PDF_FontSize();
			b2pdf.setFontSize(Float.parseFloat(a_fontSize));
		
 			b2pdf.convert(a_bmlFile, a_file);
		}
		catch(Exception e) 
		{
			throw new RuntimeException("Cannot create the PDF file", e);
		}
	}
}
