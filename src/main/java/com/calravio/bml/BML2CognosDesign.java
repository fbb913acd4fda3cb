package com.calravio.bml;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

// ----------------------------------------------------------------------------

/**
 * A content handler used in the conversion of BML design files to a Cognos
 * Design document.
 *
 * <br>
 * The conversion is done in 2 steps:
 * <ol>
 *  <li> Read all definitions of layout, blocks and fields.
 *  <li> Write the information, which is used to build a Cognos Design document
 * </ol>
 */

public class BML2CognosDesign extends BML2Cognos
{
  
  /**
   * Initialize the content handler.
   */

  protected void init()
  {
    // Fresh collections per conversion; m_layouts keeps insertion order, which buildDesign relies
    // on.
    super.init();
    m_lineId   = null;
    m_layoutId = null;
    m_fieldCounter = 0;
    m_fieldsWithSortseq = new Vector();
    m_layouts = new LinkedHashMap();
    m_blocks  = new Hashtable();
    m_fieldsWithHeightHigherThanOne = new Vector();
  }


	/*
	* Read the file as UTF-8, strip anything after the last '>' and make
	* sure the document ends with a closing report tag before parsing it.
	*/
 	protected void parse( XMLReader p_xmlReader, String designFileName )
		throws SAXException, IOException
	{
		// The whole file is read into memory, and line ends are rewritten with the platform
		// separator.
		StringBuffer tempString = new StringBuffer();
		
		FileInputStream fis = new FileInputStream(designFileName);
		InputStreamReader isr = new InputStreamReader(fis, "UTF8");
		BufferedReader reader = new BufferedReader( isr );
		
		for ( String tmp=reader.readLine(); tmp != null; tmp=reader.readLine() )
		{
			tempString.append(tmp);
			tempString.append(System.getProperty("line.separator"));
		}

		
		// strip anything that follows the last '>'
		int loc = tempString.lastIndexOf(">");		
		// Anything after the last '>' is dropped and "</report>" is appended if absent, so a
		// truncated file still parses. A file with no '>' is kept as is.
		if (loc != -1)
			tempString = new StringBuffer( tempString.substring(0,loc+1) );
		
		if (!tempString.toString().endsWith("</report>"))
			tempString.append("</report>");

		reader.close();
		isr.close();
		fis.close();
		
		StringReader sr = new StringReader( tempString.toString() );
		p_xmlReader.parse( new InputSource(sr) );
		sr.close();
		
		return;
	}
	

  /**
   * Write a layout fragment.
   */

  private void writeLayout(Attributes attribs) throws IOException
  {
    // Register the new layout.
    m_layoutId = attribs.getValue("id");

    // Look for the type of the layout (Detail, Header, Footer).
    String id = m_layoutId;
    // Prefix decides the block type; any other id is Detail.
    String blockName = "Detail";
    if ( id.startsWith("before.") )
      blockName = "Header";
    else if ( id.startsWith("after.") )
      blockName = "Footer";
    else if ( id.startsWith("header.") )
      blockName = "Header";
    else if ( id.startsWith("footer.") )
      blockName = "Footer";

    // Write 'block' info.

    writeAttribute(blockName, false, attribs, "id", "id");
    write("sequenceNumber=\"1\">");

  } // writeLayout()




  /**
   * Look for new layout fragments, fields, etc.
   */

  public void startElement( String uri, String localName,
                            String qualifiedName, Attributes attribs )
                            throws SAXException
  {
    try
    {
      if ( qualifiedName.equals("report") )
      {
        writeAttribute("ReportDesign", false, attribs, "id", "id", true);
        writeAttribute(null, false, attribs,"pwidth","pageWidth");
        write(">");

        writeStartTag("Name");
        writeData( attribs.getValue("desc") );
        writeEndTag();

        writeStartTag("Description");
        writeData( attribs.getValue("desc") );
        writeEndTag();
      }
      else if ( qualifiedName.equals("input_field") )
      {
        // Any sortseq other than "99", including a missing one, makes the field a sort level, in
        // document order.
        if ( !"99".equals( attribs.getValue("sortseq")) )
          m_fieldsWithSortseq.addElement(attribs.getValue("name"));
      }
      else if ( qualifiedName.equals("layout" ) )
      {
        // Store the current writer and enable the translation of the layout
        // fragment to an intermediate buffer.

        m_mainWriter = getWriter();
        // The layout is written into a buffer, stored at the layout end and replayed by
        // buildDesign in hierarchy order.
        setWriter( new StringWriter() );

        writeLayout(attribs);
      }
      else if ( qualifiedName.equals("field" ) )
      {
        writeField(attribs, false, false);
      }
      else if ( qualifiedName.equals("special" ) )
      {
        writeField(attribs, true, false);
      }
      else if ( qualifiedName.equals("text" ) )
      {
        writeField(attribs, false, true);
      }
      else if ( qualifiedName.equals("lline" ) )
      {
        m_lineId = attribs.getValue("id");
        
        int loc = m_lineId.lastIndexOf('.');
        // The number after the last dot, e.g. "detail.2" gives 2. The last lline seen sets the
        // block's line count.
        int i = Integer.parseInt( m_lineId.substring(loc+1, m_lineId.length()) );
        m_blocks.put( m_layoutId, new Integer(i) );
        
        m_fieldCounter = 0;
        write("<Line lineNumber=\"" +  i + "\">");

        // This is a special case. It might be possible that previous
        // lines have fields that have an extended height (e.g. 2)
        // Those fields need to be added now to the current line.
        for ( int a=0; a < m_fieldsWithHeightHigherThanOne.size(); a++ )
        {
          // Each stored field is a template with a "<fieldID>" placeholder and a one-element
          // counter of lines still to fill.
          Object[] fieldItems = (Object[])m_fieldsWithHeightHigherThanOne.elementAt(a);
          String fld = (String)fieldItems[0];
          int[] lines = (int[])fieldItems[1];
          
          m_fieldCounter++;
          write( fld.replaceAll( "<fieldID>", m_lineId + "." + m_fieldCounter ));
          
          lines[0]--;
          if ( lines[0] <= 0 )
          {
            // It has been written for the number of lines defined
            m_fieldsWithHeightHigherThanOne.remove(a);
            // Removal shifts later entries down, so the same index is checked again.
            a--;
          }
        }
      }
      
    }
    catch (Exception e)
    {
      throw new SAXException(e);
    }

  } // startElement()

  
  /**
   * Write the <Field> element information. If the height is higher
   * than 1, some specific actions are needed.
   */
  
  private void writeField(Attributes attribs, boolean special, boolean isText) throws IOException
  {
    Writer prevWriter = null;
    
    // A missing height counts as 0, treated like 1.
    int height = attribs.getValue("height") == null ? 0 : Integer.parseInt( attribs.getValue("height") );
    if ( height > 1 )
    {
        prevWriter = getWriter();        
        setWriter( new StringWriter() );
    }

    // Increment fieldcounter
    m_fieldCounter++;

    // Same id form as the data field names, e.g. "detail.2.3".
    String id    = m_lineId + '.' + m_fieldCounter;
    String 	desc = id;
    if ( attribs.getValue("label") != null )
       desc = attribs.getValue("label");
    else if ( attribs.getValue("fldname") != null )
       desc = attribs.getValue("fldname");
	               
    writeAttribute("Field", false, attribs, "col", "startPosition");
    writeAttribute(null, true, attribs, "bold", "bold", true);

    // A text field holds its Text.
    if ( isText )
    {
      writeTagAndData("Text", attribs.getValue("content"));
      writeEndTag();
    }
    else
    {
      String type;

      if ( special )
        type = attribs.getValue("type");
      else
        type = attribs.getValue("fldtype");

      // The data type is always written as a string.
      type = "xs:string";
      write( "<DataItem dataType=\"" + type + "\" id=\"" + id+"\" ");
      writeAttribute(null, false, attribs, "width", "width");
      writeAttribute(null, false, attribs, "align", "alignment", true);
      write(">");

      //Name
      writeTagAndData( "Name", id );
      writeTagAndData( "Description", desc );

      write("</DataItem>");

      // End the 'field' element.
      writeEndTag();
    }

	// A field of height 3 is written here and queued with 2 more lines to fill.
	if ( height > 1 )
	{
		// Keep a template of the field for the following lines and write
		// the field itself for the current line.
		String result = getWriter().toString();
		String template = result.replaceAll(id, "<fieldID>");
		
		m_fieldsWithHeightHigherThanOne.addElement( new Object[]{template, new int[]{height-1}} );
		
		setWriter(prevWriter);
		write(result);
	}
	
  }


  /**
   * Look for end of new layout fragments and end of fields.
   * In a next step, the Cognos Design document will be built.
   */

  public void endElement( String uri, String localName,
                          String qualifiedName )
                          throws SAXException
  {

    try
    {
        
        
        if ( qualifiedName.equals("report" ) )
        {
            writeEndTag();
        }
        else if ( qualifiedName.equals("layout" ) )
        {
            // If no lline elements have been defined, add one.

            if ( getNumberOfLinesInBlock(m_layoutId) == -1 )
            {
                write("<Line lineNumber=\"1\"/>");
                m_blocks.put( m_layoutId, new Integer(1) );
            }

            writeEndTag();

            // Restore the writer
            m_layouts.put( m_layoutId, getWriter().toString() );

            setWriter(m_mainWriter);
        }
        else if ( qualifiedName.equals("field") || qualifiedName.equals("special") )
        {
            // Nothing to do, the field has already been written.
        }
        else if ( qualifiedName.equals("lline") )
        {
            write("</Line>");
        }
        else if ( qualifiedName.equals("head") )
        {
            buildDesign();
        }
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }

  } // endElement()




  /**
   * Writes, in order: before.report, header, TopLevel, then for each sort field the previous
   * field's before-block, a GroupingDataItem and an open ChildLevel. Next come the innermost
   * before-, detail and after-blocks as Detail. ChildLevels are then closed innermost first, each
   * followed by the previous field's after-block, and finally TopLevel, footer and after.report.
   */
  private void buildDesign() throws IOException
  {
    String tag = null;

    // Write the block fragments in the proper order.
    String previousField = null;
    String currentField = null;

    // Write the before block.
    addBlock("before.report", false);

    // Write the header block.
    addBlock( "header", false );

    // -----------------------------------------------------------------
    // Build the layout hierarchy
    // -----------------------------------------------------------------

    // The base element of the layout.
    writeStartTag("TopLevel");


    // Write the layout elements
    for (int i=0; i<m_fieldsWithSortseq.size(); i++ )
    {
      // The first sort field has no previous field, so "Noppes" is used as the name.
      if ( i == 0 )
        previousField = "Noppes";
      else
        previousField = (String)m_fieldsWithSortseq.elementAt(i-1);
      currentField  = (String)m_fieldsWithSortseq.elementAt(i);

      // Add the header block of the previous (sort related) field.
      addBlock( "before." + previousField, false );

      // Write the layout grouping block.
      tag = "GroupingDataItem";

      // Use a 'special' tag for the grouping information
      write("<" + tag + " id=\"" + currentField + "\" dataType=\"xs:string\">");
      writeTagAndData( "Name", currentField );
      writeTagAndData( "Description", currentField );
      write("</" + tag + ">");

      // Add an opening subelement.
      writeStartTag("ChildLevel");
    }


    boolean detailAdded = false;

    // Write the before block.
    if ( m_fieldsWithSortseq.size() > 0 )
    {
      currentField = (String)m_fieldsWithSortseq.elementAt(m_fieldsWithSortseq.size()-1);

      if ( addBlock("before." + currentField, true) )
        detailAdded = true;
    }

    // Add the detail block (convert all block types to detail).
    if ( addBlock( "detail", true ) )
      detailAdded = true;

    // Write the grouping footer block.
    if ( m_fieldsWithSortseq.size() > 0 )
    {
      currentField = (String)m_fieldsWithSortseq.elementAt(m_fieldsWithSortseq.size()-1);
      if ( addBlock("after." + currentField, true) )
        detailAdded = true;
    }

    // If there is no detail line, then add one with a default id.
    if ( !detailAdded )
    {
       // Ensures the innermost level always holds at least one Detail block.
       write("<Detail id=\"detail.1\" sequenceNumber=\"1\"><Line lineNumber=\"1\"></Line></Detail>" );
    }


    // Write the layout closing elements
    for (int j=m_fieldsWithSortseq.size()-1; j>=0; j-- )
    {
      // Write the footer block.
      writeEndTag(); // ChildLevel

      if ( j == 0 )
        previousField = "Noppes";
      else
        previousField = (String)m_fieldsWithSortseq.elementAt(j-1);

      // Add a footer block for the previous (sort related) field.
      addBlock( "after." + previousField, false );
			
    }

    writeEndTag(); // TopLevel


    // Write the footer block.
    addBlock("footer", false);

    // Write the after block.
    addBlock("after.report", false);

  } // buildDesign()


  /**
   * Add a layout fragment.
   */

  private boolean addBlock( String blockId, boolean isDetailBlock )
    throws IOException
  {
    Set keySet = m_layouts.keySet();
    Iterator it = keySet.iterator();
    boolean result = false;

    while ( it.hasNext() )
    {
      String id = (String)it.next();
      // Prefix match, so "header" also writes "header.x"; every matching layout is written, in BML
      // order.
      if ( id.startsWith(blockId) )
      {
        String fragment = (String)m_layouts.get(id);
        if ( isDetailBlock )
		{
          // Turns Header and Footer into Detail by text replacement throughout the fragment.
          fragment = fragment.replaceAll("Footer", "Detail");
          fragment = fragment.replaceAll("Header", "Detail");
		  
		}
        write(fragment);
        result = true;
      }
    }

    return result;

  } // addBlock()


  /**
   * Return the name of field of a specific level.
   *
   * @param level to number of the level
   */

  public String getFieldName( int level )
  {
    // Out-of-range levels, e.g. -1 with a single sort field, give "NO_FIELD".
    if ( level >= 0 && level < m_fieldsWithSortseq.size() )
      return (String)m_fieldsWithSortseq.elementAt(level);
    else
      return "NO_FIELD";

  } // getFieldName()


  /**
   * Return the number of sort fields.
   */

  public int getNumberOfLevels()
  {
    return m_fieldsWithSortseq.size();
  }


  /**
   * Return the number of lines that a block contains.
   */

  public int getNumberOfLinesInBlock( String blockId )
  {
    // Test for a 'default' layout
    Integer i = (Integer)m_blocks.get(blockId);
    // -1 marks a block not present in the design.
    if ( i == null )
      return -1;
    return i.intValue();
  }






  /**
   * Convert a BML file to a Cognos Design file.
   *
   * @param xmlFile    the name of the xmlFile (bml file)
   * @param outputFile the name of the output file
   */

  public static void convertBML( String xmlFile, String outputFile, String user)
  {
    try
    {
      BML2CognosDesign converter = new BML2CognosDesign();
      converter.convert(user,"not_used",xmlFile,outputFile);
    }
    catch ( Exception e )
    {
      throw new RuntimeException("Cannot create the Cognos design file", e);
    }

  } // convertBML()



  /// MEMBERS

  /// The id of the current line.
  private String m_lineId;

  /// The id of the current layout.
  private String m_layoutId;

  /// The field counter of the current layout.
  private int  m_fieldCounter = 0;

  /// A collection of all the fields that have a sort sequence.
  private Vector m_fieldsWithSortseq = null;

  /// The layout hierarchy as found in the BML file (order is important for Cognos)
  private LinkedHashMap m_layouts = null;

  /// This is the main writer.
  private Writer m_mainWriter;

  /// Mappings of block ids and the number of lines.
  private Hashtable m_blocks = null;

  /// Fields who have a height higher than one.
  private Vector m_fieldsWithHeightHigherThanOne = null;

} // class BML2CognosDesign
// ----------------------------------------------------------------------------
// End of File
// ----------------------------------------------------------------------------
