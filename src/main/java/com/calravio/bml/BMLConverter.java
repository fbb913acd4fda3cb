package com.calravio.bml;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Base SAX handler for BML conversions. Subclasses implement startElement/endElement and emit
 * output through the write methods, while m_tags tracks open tags for indentation and closing.
 */
public abstract class BMLConverter extends DefaultHandler
{
	/** 
	 * We might need to parse the BML file more than once. By default, we only parse it one time.
	 * If a BMLConverter needs to parse the BML file more than once, then it must override this
	 * method to return the number of passes it wants to make.
	 * 
	 * @return The number of passes to make over the BML file.
	 */
	public int getNumberOfPasses() 
	{
		return 1;
	}
	
	public boolean getReencodeCharacters() 
	{
		return true;
	}
	
	public boolean getReencodeCharacterApos() 
	{
		return true;
	}
	
	/** 
	 * Returns which pass we are currently on. Defaults to 1
	 * 
	 * @return which pass we are currently on
	 */
	public int getPass() 
	{
		return m_pass;
	}
	
	/**
	 * Thrown from a handler to end the current pass early; convert() swallows it and goes on to
	 * the next pass.
	 */
	public class StopParsingException extends RuntimeException {}
	
	private Writer m_writer;
	/**
	 * Null means no text is being collected, so characters() drops incoming text until
	 * startCharacters() is called.
	 */
	private StringBuffer m_chars;
	/**
	 * When non-null, this replaces the buffered text in getCharacters() until stopCharacters().
	 */
	private String m_charsSetDirectly;
	private int m_pass = 1;
	protected Stack m_tags = new Stack();
	
	private boolean m_stopWriting = false;
	
	/**
	 * This method is called before the XML parsing begins. Defaults to
	 * clearing the current writing state and the current parsed tag stack.
	 */
	protected void init() 
	{
		m_stopWriting = false;
		m_tags.clear();
	}
	
	/**
	 * Returns true if we should ignore writing. Useful for skipping over
	 * information in the XML document that normally shows up, but you do
	 * not want to appear in the output stream.
	 * 
	 * @return If writing is stopped.
	 */
	protected boolean isWritingStopped() 
	{
		return m_stopWriting;
	}
	
	/**
	 * Tell the converter to stop writing information so that write() methods
	 * defined in this class are ignored.
	 */
	protected void stopWriting() 
	{
		m_stopWriting = true;
	}
	
	/**
	 * Tell the converter to start writing information so that write() methods
	 * defined in this class are not ignored.
	 */
	protected void startWriting() 
	{
		m_stopWriting = false;
	}
	
	/**
	 * Method to kick off the parsing of the BML file into the desired target format.
	 * Uses SAX to parse the BML file.
	 * 
	 * @param a_bmlFile A path to the BML file to convert
	 * @param a_file The file where the converted codes will be contained in
	 */
	public synchronized void convert(String a_bmlFile, String a_file)
		throws SAXException, IOException 
	{
		init();

		XMLReader saxParser = XMLReaderFactory.createXMLReader();
        saxParser.setContentHandler(this);
        
        FileOutputStream fos = new FileOutputStream(a_file);
        OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF8");
        m_writer = new BufferedWriter(osw);
        
		// Matches any path ending in "xml", such as "out.xml". It is written once before all
		// passes, and init() has just cleared m_stopWriting, so it always reaches the output.
		if(a_file.endsWith("xml")) 
		{
			write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		}
		
        // Keep namespaces as part of the localName
        saxParser.setFeature("http://xml.org/sax/features/namespaces", false);
		saxParser.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
		// Do not resolve external entities
		saxParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
        // Each pass re-parses the whole file into the same writer, so output from all passes is
        // concatenated. m_pass is 1-based, and getNumberOfPasses() is re-read on every iteration.
		try 
		{
			for(int i = 0; i < getNumberOfPasses(); i++) 
			{
				m_pass = i+1;
				// Only StopParsingException is absorbed here; any other exception leaves convert()
				// once the output is closed.
				try 
				{
					parse(saxParser, a_bmlFile);
				}
				catch(StopParsingException e) {}
			}
		}
		finally 
		{
			// Closing the BufferedWriter flushes its buffer, so it must come before the underlying
			// streams are closed.
			m_writer.close();
			osw.close();
			fos.close();
		}
	}
	
	/**
	 * Called by convert() to actually parse the BML file. Can be overridden to
	 * parse the file in another way.
	 * @param a_saxParser The parser to use
	 * @param a_bmlFile A path to the BML file to parse
	 */
	protected void parse(XMLReader a_saxParser, String a_bmlFile) throws SAXException, IOException
	{
		a_saxParser.parse(a_bmlFile);
	}
	
	/**
	 * Writes the beginning of a tag on a new indented line and pushes a
	 * tag/extra pair onto the tag stack, so that writeEndTag() can later
	 * close it.
	 * 
	 * @param a_tag The tag to start.
	 * 
	 * @throws IOException
	 */
	public void writeStartTag(String a_tag) 
		throws IOException 
	{
		writeStartTag(a_tag, true);
	}
	
	/**
	 * With a_closeTag false the tag is left open so the caller can add attributes and ">".
	 * Indentation is written before the push, so it reflects the parent's depth. Nothing is pushed
	 * while writing is stopped, so the matching writeEndTag() must run in the same state to keep
	 * the stack balanced.
	 */
	public void writeStartTag(String a_tag, boolean a_closeTag) 
		throws IOException 
	{
		if(!m_stopWriting) 
		{	
			writeSpaces();
			m_tags.push(new Object[] {a_tag, null});
			
			String tagText = "<" + a_tag;
			if(a_closeTag) 
			{
				tagText += ">";
			}
			write(tagText); 
		}
	}
	
	protected void writeSpaces() 
		throws IOException 
	{
		// Want the XML document to look pretty
		String spaces = System.getProperty("line.separator");
		// Three spaces per open tag; for example, two open tags give a line separator followed by
		// six spaces.
		for(int i = 0; i < m_tags.size(); i++) 
		{
			spaces += "   ";
		}	
		write(spaces);
	}
	
	public String getCurrentTag() 
	{
		if(m_tags.size() == 0) 
		{
			return "none";
		}
		return (String)((Object[])m_tags.peek())[0];
	}
	
	public Object getCurrentExtra() 
	{
		if(m_tags.size() == 0) 
		{
			return null;
		}
		return ((Object[])m_tags.peek())[1];
	}
	
	/**
	 * Throws ArrayIndexOutOfBoundsException when no tag is open.
	 */
	public void setCurrentExtra(Object a_extra) 
	{
		((Object[])m_tags.elementAt(m_tags.size() - 1))[1] = a_extra;
	}
	
	/**
	 * Writes no indentation, so the closing tag follows the last output on the same line.
	 */
	public void writeEndTag() 
		throws IOException 
	{	
		if(!m_stopWriting) 
		{
			String tag = getCurrentTag();
			m_tags.pop();
			write("</" + tag + ">");	
		}
	}
	
	public void write(String a_text) 
		throws IOException 
	{
		if(a_text != null) 
		{
			if(!m_stopWriting) 
			{
				m_writer.write(a_text);
			}
		}
	}
	
	public void writeData(String a_text) 
		throws IOException 
	{
		// The text is wrapped unchanged and must not contain "]]>".
		write("<![CDATA[" + a_text + "]]>");
	}
	
	public void writeTagAndData(String a_tag, String a_text) 
		throws IOException 
	{
		// Unlike writeStartTag, these helpers do not touch the tag stack.
		writeSpaces();
		write("<" + a_tag + ">");
		writeData(a_text);
		write("</" + a_tag + ">");
	}
	
	public void writeTag(String a_tag, String a_text) 
		throws IOException 
	{
		writeSpaces();
		write("<" + a_tag + ">");
		write(a_text);
		write("</" + a_tag + ">");
	}
	
	public abstract void startElement(String a_namespaceURI, String a_lName, String a_qName, Attributes a_attrs) throws SAXException;
	public abstract void endElement(String a_namespaceURI, String a_sName, String a_qName) throws SAXException;
	
	/** 
	 * Fuction called by SAX to let us now that it read in some data between an opening tag and closing tag.
	 * 
	 * @param a_chars Array of characters read in.
	 * @param a_start Where in the aray to start reading in data.
	 * @param a_length Length of the data to read in.
	 */
	public void characters(char[] a_chars, int a_start, int a_length) 
	{	
		if(m_chars != null) 
		{
			String text = new String(a_chars, a_start, a_length);
			
			// Only single-character chunks are re-encoded; longer chunks are appended unchanged.
			if(getReencodeCharacters() && text.length() == 1) 
			{	
				char c = text.charAt(0);
				switch(c) 
				{
					case '&':
						text = "&amp;";
						break;
					case '<':
						text = "&lt;";
						break;
					case '>':
						text = "&gt;";
						break;
					case '"':
						text = "&quot;";
						break;
				}
				// The apostrophe is handled separately so subclasses can turn it off through
				// getReencodeCharacterApos().
				if(c == '\'' && getReencodeCharacterApos()) 
				{
					text = "&apos;";
				}
			}
			m_chars.append(text);
		}
	}
	
	public void startCharacters() 
	{
		m_chars = new StringBuffer();
	}
	
	public void addCharacters(String a_string) 
	{
		m_chars.append(a_string);
	}
	
	public boolean isCharactersStarted() 
	{
		if(m_chars != null) 
		{
			return true;
		}
		return false;
	}
	
	public void setCharactersDirectly(String a_value) 
	{
		m_charsSetDirectly = a_value;
	}
	
	public String getCharacters() 
	{
		if(m_charsSetDirectly != null) 
		{
			return m_charsSetDirectly;
		}
		if(m_chars == null) 
		{
			return "";
		}
		return m_chars.toString();
	}
	
	public void stopCharacters() 
	{
		m_chars = null;
		m_charsSetDirectly = null;
	}
	
	protected void setWriter(Writer a_writer) 
	{
		m_writer = a_writer;
	}
	
	protected Writer getWriter() 
	{
		return m_writer;
	}
	
	public static void main(String[] args) 
	{
        try
		{
        	// args[0] is the class suffix; for example, "PDF_FontSize" loads BML2PDF_FontSize. The
        	// remaining args are passed as Strings to a static convertBML taking that many String
        	// parameters. Any mismatch lands in the catch and prints usage.
        	String className = "com.calravio.bml.BML2" + args[0];
    		
    		Class c = Class.forName(className);
    		
    		Class[] types = new Class[args.length - 1];
    		Object[] params = new Object[args.length - 1];
    		
    		for(int i = 0; i < args.length - 1; i++) 
    		{
    			types[i] = String.class;
    			params[i] = args[i+1];
    		}
    		Method m = c.getMethod("convertBML", types);
    		m.invoke(null, params);
		}
		catch(Exception e) 
		{
			e.printStackTrace();
			
			System.out.println();
			System.out.println("Example usage: java -classpath .;bml2xml.jar;xml-apis.jar;xercesImpl.jar com.calravio.bml.BMLConverter Rosettanet <bml file in> <rosettanet file out>");
			System.out.println("");
			System.out.println("Possible conversions: HTML, BIRT, BIRTData, BIRTDesign, PDF, Rosettanet, TXT");
		}
	}
}
