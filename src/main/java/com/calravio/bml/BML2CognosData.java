package com.calravio.bml;

import java.io.IOException;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

// ----------------------------------------------------------------------------

/**
 * A content handler used in the conversion of BML data files to Cognos Data
 * documents.
 *
 * <br>
 * The conversion is done in 2 steps:
 * <ol>
 *   <li> Read the design file and build the Cognos Data document.
 *   <li> Get the data from the BML data file, and insert it into the Cognos Data
 *        document.
 * </ol>
 */

public class BML2CognosData extends BML2CognosDesign
{


  /**
   * Initialise the content handler.
   */

  protected void init()
  {
    // Resets the data-phase state; level -1 means no sort group is open yet.
    super.init();
    m_layoutId                                  = null;
    m_blockId                                   = null;
    m_fieldCounter                              = 0;
    m_currentLine                               = 1;
    m_previousLine                              = 0;
    m_block                                     = HEADER;
    m_readDesign                                = true;
    m_currentLevel                              = -1;
    m_sortGroupValue                            = null;
    m_firstRowEncountered                       = false;
    m_sortGroupValuesBeforeFirstRowEncountered  = new Vector();
    m_ignoreNextSortGroupEnd                    = false;
    m_ignoreSortGroupCount                      = 0;
  }



  /**
   * Write the sort group related xml tags if there is a sort group to write.
   * Note that this is the place where intermediate tags can be returned if
   * necessary.
   */

  private void writeSortGroup() throws IOException
  {
		// If we are here, it means that a sort group will be written, so close
		// an open block. If we ended up here, it means that the sort group
		// corresponds to the correct level (analysed when startElement function 
		// was called).
		closeBlock();

		// Is the current level bigger than the number of levels we know of? If
		// this is the case, we ignore the sort group as we do not expect any
		// data to be written that corresponds with this sort group.
		if ( m_currentLevel >= getNumberOfLevels() )
		{
			// Groups deeper than the design's sort fields are not written; their rows are treated
			// as detail of the innermost level.
			m_sortGroupValue = null;
			m_block          = DETAIL;
			return;
		}		  

		// Use a local variable, so the if sort group value is set to null
		// we can still use the old value locally 
		String sortGroupValue = m_sortGroupValue;
		// Cleared before writing so a later row does not see a pending value (see the check in the
		// row branch).
		m_sortGroupValue      = null;

		if ( getNumberOfLevels() > 0 )
		{
			// "first" means the enclosing level tag was just opened and is empty. Otherwise it
			// already holds a group, so it is closed and reopened under the same name to give this
			// value its own element.
			if ( !"first".equals(getCurrentExtra()) )
			{
				// Close the current tag and open it again
				String tag = getCurrentTag();
				writeEndTag();        // close tag
				writeStartTag(tag);   // re-open tag
				setCurrentExtra("later");
			}
		  
			setCurrentExtra("later");
			writeStartTag("GroupingDataItemValue");
			write(sortGroupValue);
			writeEndTag();        
			writeStartTag("ChildLevel");
			setCurrentExtra("first");
		}
		else
		{
			writeStartTag("TopLevel");
			setCurrentExtra("first");
		}
 
		// Only the innermost level gets detail rows. With 2 sort fields, level 0 gives HEADER and
		// level 1 gives DETAIL.
		if ( m_currentLevel < getNumberOfLevels() - 1 )
		  m_block = HEADER;
		else
		  m_block = DETAIL;     
    
  }
  
  
    /**
     * Write out the sort group values that were stored before the first
     * row was encountered.
     */
 
    private void writeLeftOverSortGroups() throws IOException
    {
		// write TopLevel  
		writeStartTag("TopLevel");
		setCurrentExtra("first");
        
		// write leftover sort group before writing a sort group
		for (int i=0; i < m_sortGroupValuesBeforeFirstRowEncountered.size(); i++)
		{
			m_sortGroupValue = (String)m_sortGroupValuesBeforeFirstRowEncountered.elementAt(i);
			// Each queued value opens the next deeper level.
			m_currentLevel++;
			writeSortGroup();
		}
    
		m_sortGroupValue = null;  
		// Null marks the queue as drained; every caller tests for null before replaying.
		m_sortGroupValuesBeforeFirstRowEncountered = null;
    
		// If the design has no sort levels, increment the current level
		// as otherwise we'll get an inbalance.
		if ( getNumberOfLevels() == 0 )
		{
			m_currentLevel++;
			m_block = DETAIL;
		}
    }
  
  
 /**
  * Look for the new block information, opening tags, etc.
  */
 
	public void startElement( String uri, String localName,
							  String qualifiedName, Attributes attribs )
										  throws SAXException
	{
		try
		{

			// This runs before the design check, so the report element also reaches the design
			// handler.
			if ( qualifiedName.equals("report") )
			{
				writeStartTag("ReportsDocument");
				// The tag is left open so the user attribute can be added and closed by hand.
				writeAttribute("ReportInstance", false, attribs, "id", "id", true);
				write( "user=\"" );
				write( getUser() );
				write( "\">" );

				// Output stays stopped while the design is read; the head end calls startWriting.
				stopWriting();
			}

			// In the design phase we can simple pass the information to
			// the BML2CognosDesign class.
			if ( m_readDesign )
			{
				super.startElement(uri, localName, qualifiedName, attribs);
				return;
			}

			if ( qualifiedName.equals("sortgroup") )
			{
				String sortValue = attribs.getValue("groupvalue");
				if ( sortValue != null ) sortValue = sortValue.trim();

				// If we have not encountered the first row yet, only store the
				// values of the sort groups.
				if ( !m_firstRowEncountered && m_sortGroupValuesBeforeFirstRowEncountered != null )
				{
					// Before any row arrives, values are only queued, in document order.
					// writeLeftOverSortGroups replays them once a row or a group end shows the
					// structure; after a group end has replayed them, groups are written as they
					// come.
					m_sortGroupValuesBeforeFirstRowEncountered.addElement(sortValue);
					m_sortGroupValue = null;   // To flag we don't have a sort group value.
				}
				else
				{
					// we encountered the first row already so the leftover sortgroups can be
					// written out
					if ( m_sortGroupValuesBeforeFirstRowEncountered != null )
					{
						writeLeftOverSortGroups();
					}

					m_currentLevel++;    // increment level counter

					// Sort group ids are 1-based and levels 0-based, so after the increment level
					// 0 matches id "1". A missing or non-numeric id throws and the catch below
					// drops the element.
					if ( Integer.parseInt( attribs.getValue("id") ) == (m_currentLevel + 1))
					{
						m_sortGroupValue = sortValue;
						writeSortGroup();
					}
					else
					{ 
						// the sort group does not match the level, closeBlock and
						// stopWriting, keeping count of the ignored sort groups
						closeBlock();
						// Every mismatched sort group is counted; output stays stopped until as
						// many sortgroup ends have been seen.
						m_ignoreSortGroupCount++;
						stopWriting();
					}
				}
				m_blockId = null;
				return;
			} // sortgroup

			else if ( qualifiedName.equals("pagebreak") || qualifiedName.equals("emptyline") )
			{
				// Page breaks and empty lines are ignored.
			}

			// Do the rest of the field splitting (ie layoutId, layoutLine, fieldCounter)
			else if ( qualifiedName.equals("row") )
			{
				// Rows inside an ignored sort group are skipped.
				if ( isWritingStopped() )
					return;

				// If we reach this step, we have analysed the sort group
				// and need to start writing data. We only need to check
				// this at the beginning of a row
				m_firstRowEncountered = true;
			
				String layoutId = attribs.getValue("layout");
				m_fieldCounter = 0;  

				// Split the layout id into the block id and the line number
				int loc               = layoutId.lastIndexOf('.');
				String blockId        = layoutId.substring(0,loc);
				int lineNumber        = Integer.parseInt(layoutId.substring(loc+1,layoutId.length()));
				String parentBlockId  = layoutId.substring(0,blockId.lastIndexOf('.'));
				m_currentLine         = lineNumber;


				// Is this a new block?
				if ( !blockId.equals(m_blockId) )
				{				
				
					// Yes, it is. Update the layoutId.
					m_layoutId    = layoutId;
					
					// Closing pads the previous block with empty lines and clears m_blockId, so it
					// is set again below.
					closeBlock();	
					
					// Ensure we use the correct lineNumber
					m_currentLine = lineNumber;	
					String newBlock = null;

					m_blockId = blockId;			
								
					// Special check for the top level, if we haven't opened any sort groups yet:
					// 1. We're at the header level
					// 2. We're at the footer level
					// 3. Otherwise the leftover sort groups are written or the current level is closed
					if ( m_currentLevel == -1 && (m_blockId.startsWith("header") || m_blockId.startsWith("before.report")) )
					{
						m_block = HEADER;
						newBlock = "Header";
						m_sortGroupValue = null;   // disable any previously selected sortgroup values
					}
					else if ( m_currentLevel == -1 && (m_blockId.startsWith("footer") || m_blockId.startsWith("after.report")) )
					{
						if ( "TopLevel".equals(getCurrentTag()) )
						{
							writeEndTag();
						}
						
						m_block  = FOOTER;
						newBlock = "Footer";
					}
					else if ( m_currentLevel == -1 )   // no sort groups found yet in raw data
					{
						// We did come across sort groups in the BML data file, so
						// write them out
						if ( m_sortGroupValuesBeforeFirstRowEncountered != null )
						{
							writeLeftOverSortGroups();
							m_blockId = blockId;
						}
						else if ( m_sortGroupValue != null )
						{
						  	// we have a leftover sort group, so 'reset' our block (write HEADER)
							m_block = HEADER;  
						}
						// we found no outstanding sort groups, so close the current sort group
						// and set the block to FOOTER
						else
						{
							// No group is pending, so the open level tag is closed before footer
							// rows.
							writeEndTag();
							m_block  = FOOTER;
							newBlock = "Footer";
						}
					}

					
					// Write out a header block if we're allowed to, otherwise ignore block
					// and don't flush any data for this block
					if ( m_block == HEADER )
					{
						// && binds tighter than ||: "before." blocks always pass, and "header."
						// blocks pass only at top level.
						if ( m_blockId.startsWith("before.") 
								|| m_blockId.startsWith( "header.") && m_currentLevel == -1 )
						{
							newBlock = "Header";
						}
						else
						{
						  	m_blockId = null;
							// Only this row is suppressed; the row end restarts writing when no
							// sort group is being ignored.
							stopWriting();
							return;
						}
					}
					else if ( m_block == DETAIL )
					{
						// Report-level and top-level blocks never appear inside the innermost
						// level.
						if ( m_blockId.startsWith("footer.")
								|| m_blockId.startsWith("header.")
								|| m_blockId.startsWith("before.report")
								|| m_blockId.startsWith("after.report.") )
						{
							m_blockId = null;
							stopWriting();
							return;
						}
						else if ( m_blockId.startsWith("before.") || m_blockId.startsWith("after.") )
						{
							// Only the innermost sort field's before/after blocks become detail.
							// With sort fields [a,b], "before.b..." passes and "before.a..." is
							// skipped. The test is a prefix match.
							String currentField     = getFieldName( getNumberOfLevels() - 1 );
							if ( m_blockId.startsWith("before." + currentField) 
									|| m_blockId.startsWith("after." + currentField) )
							{
								newBlock = "Detail";
							}
							else
							{
						  		m_blockId = null;
								stopWriting();
								return;
							}
						}
						else
						{
							newBlock = "Detail";
						}
					}
					else if ( m_block == FOOTER )
					{
						if ( m_blockId.startsWith("after.") 
								|| m_blockId.startsWith("footer.") && m_currentLevel == -1 )
						{
							newBlock = "Footer";
						}
						else
						{
						  	m_blockId = null;
							stopWriting();
							return;
						}
					}

					
					// if reached this point, we're good to go..
					writeStartTag(newBlock,false);
					write( " layoutBlockID=\"" + blockId + "\">" );
				}
				else if ( m_currentLine - 1 > m_previousLine )
				{
					// Fills skipped lines in the same block, e.g. previous 1 and current 4 writes
					// empty Lines 2 and 3.
					for (int i=(m_previousLine+1); i < m_currentLine; i++)
					{
						write( "<Line layoutLineNumber=\"" + i + "\"></Line>" );
					}				
				}
				else if ( m_currentLine < m_previousLine )
				{
					// A lower line number in the same block starts a new occurrence of it, so the
					// block tag is closed and opened again.
					String tag = getCurrentTag();
					writeEndTag();
					writeStartTag(tag,false);
					write( " layoutBlockID=\"" + blockId + "\">" );
				}
				
				m_layoutId = layoutId;
				// Closed by the row's endElement.
				write( "<Line layoutLineNumber=\"" + m_currentLine + "\">" );
				m_previousLine = m_currentLine;
			}

			// Dito for the field name
			else if ( qualifiedName.equals("e") )
			{
				// Increment the fieldcounter.
				m_fieldCounter++;

				// Set the name of a field (fieldName = layoutId + fieldCounter).
				String fieldName    = m_layoutId + "." + m_fieldCounter;

				// Write the field name.
				write( "<Field layoutDataItemID=\"" + fieldName + "\">" );

				// Start 'listening' to all incoming characters.
				startCharacters();
			}
		}
		catch ( Exception e )
		{
			// Errors are printed and swallowed, so parsing goes on with the next element.
			System.out.println( "Oeps startElement: " + m_layoutId );
		}  

	} // startElement()


  
  /**
   * Close the current block.
   */

  private void closeBlock() throws IOException
  {
    String tag = getCurrentTag();
    // Only a Header, Detail or Footer tag is closed; otherwise nothing is written.
    if ( tag.equals("Header") || tag.equals("Detail") || tag.equals("Footer") )
    {

      // fill up empty lines
      int numberOfLines = getNumberOfLinesInBlock(m_blockId);
      // Pads the block to its design height. A block with 4 lines whose last written line was 2
      // gets empty Lines 3 and 4. Unknown blocks report -1 and get no padding.
      if ( m_previousLine < numberOfLines )
      {
        for (int i=(m_previousLine+1); i <= numberOfLines; i++)
        {
          write( "<Line layoutLineNumber=\"" + i + "\"></Line>" );
        }				
      }
        
      m_currentLine  = 1;
      m_previousLine = 0;
      m_blockId      = null;
      writeEndTag();

    } 
    
    return;
    
  } // closeBlock()
  
  
  
  
  /**
   * Write out a sortgroupEndTag. The open block is closed, leftover sort
   * groups are written and the open levels are closed.
   */
  
  private void writeSortGroupEnd() throws IOException
  {
    // Close an open block.
    closeBlock();
    
    // If not all leftover sort groups have been written out yet, write them out now,
    // as now we are certain that the level does not go lower.
    if ( m_sortGroupValuesBeforeFirstRowEncountered != null )
    {
      writeLeftOverSortGroups();
    }
    
	String tag = getCurrentTag();
	if ( tag.equals("ReportInstance") || tag.equals("TopLevel") )
	{
		// Back at top level, so following rows go through the report-level header/footer checks:
		// the end of the sortgroup element takes the level down to -1.
		m_currentLevel = 0;
    }
    else // close the tags up to and including the enclosing ChildLevel
    { 
	    while ( !"ChildLevel".equals(tag) && !"`".equals(tag) )
	    {
			writeEndTag();
			tag = getCurrentTag();
		}

		writeEndTag();
		// Rows after a group ends belong to its after-blocks.
		m_block = FOOTER;
   	}
    
    
  } // writeSortGroupEnd()
  
  
  
  
  /**
   * Look for end of blocks, closing elements, etc.
   *
   */

  public void endElement( String uri, String localName,
                          String qualifiedName )
                          throws SAXException
  {

    try
    {
      // In the design phase we can simple pass the information to
      // the BML2CognosDesign class.
      if ( m_readDesign )
      {
        // There is no return here, so the report and head branches below still run in this phase.
        super.endElement(uri, localName, qualifiedName);
      }

      // Add closing elements
      if (qualifiedName.equals("report"))
      {
        // The loop ends only when writeEndTag throws because no tag is open.
        startWriting();	// dump any left-over buffer
        
		// write any closing tags
		try
		{
			while ( true )
				writeEndTag();
			
		}
		catch (Exception e)
		{
			// no more open tags to close
		}
        
      }
      else if ( qualifiedName.equals("head") )
      {
        // Update the init state to false
        m_readDesign = false;
        // The design's head end has already built the design, so data output starts after it.
        startWriting();	// dump any left-over buffer
      }
      else if ( qualifiedName.equals("sortgroup") )
      {
        if ( !isWritingStopped() )
        {
          if ( !m_ignoreNextSortGroupEnd )
            writeSortGroupEnd();
          
          // A Footer left open by the group end is closed here.
          if ( "Footer".equals(getCurrentTag()) )
            writeEndTag();        
            
          m_ignoreNextSortGroupEnd = false;
        }
        else
        {
          m_ignoreSortGroupCount--;
          if ( m_ignoreSortGroupCount == 0 )
          {          
            startWriting();
          }
        }
        // The level drops on every sortgroup end, written or ignored.
        m_currentLevel--;        
      }
      else if ( qualifiedName.equals("row") )
      {
        write( "</Line>" );
        // Ends a per-row stop from block filtering, but not a stop from ignored sort groups.
        if ( m_ignoreSortGroupCount == 0 )
          startWriting();
      }
      // Write out the value of an element
      else if ( qualifiedName.equals("e") )
      {
        write( "<Value>" );
        write( getCharacters() );
        write( "</Value>" );

        // Stop 'listening' for characters
        stopCharacters();

        write( "</Field>" );
      }
    }
    catch (Exception e)
    {
      System.out.println( "Oeps endElement: " + m_layoutId );
    }
  } // endElement()




  /**
   * Convert a BML file to a Cognos Data file, using the design in the head of the
   * data file to get the position information of layout, blocks and fields.
   *
   * @param xmlFile    not read: the design comes from the head of the data file
   * @param bmlDataFile   the name of the designFile data (bml data file)
   * @param outputFile the name of the output file
   * @param user       the user written in the report instance
   */

  public static void convertBML(
    String xmlFile, 
    String bmlDataFile,
    String outputFile,
    String user)
  {
    try
    {
      BML2CognosData converter = new BML2CognosData();
      // the design is read from the head and the rows from the body of the data file
      converter.convert(user,"not_used",bmlDataFile,outputFile);
    }
    catch ( Exception e )
    {
      throw new RuntimeException("Cannot create the Cognos data file", e);
    }

  } // convertBML()




  /// MEMBERS


  /// The id of the current layout.
  private String m_layoutId;
  
  /// The id of the current block.
  private String m_blockId;

  /// The field counter of the current layout.
  private int  m_fieldCounter;

  /// The number of the current line.
  private int  m_currentLine;

  /// The number of the previous line.
  private int  m_previousLine;

  /// The current block
  private int m_block;

  /// Initialisation state (that is, are we reading the design or not).
  private boolean m_readDesign = true;

  /// The current processing sort group level
  private int  m_currentLevel;
  
  /// The currently processed sort group value
  private String m_sortGroupValue; 
  
  /// Flag that we encountered the first row
  private boolean m_firstRowEncountered = false;

  /// A vector of sort groups that appeared before the first row was encountered.
  private Vector  m_sortGroupValuesBeforeFirstRowEncountered;
  
  /// Ignore flag
  private boolean m_ignoreNextSortGroupEnd = false;
  
  /// Ignore count, how many sort group ends to ignore
  private int m_ignoreSortGroupCount = 0;

  // Cognos block names
  static private int HEADER = 0, DETAIL = 1, FOOTER = 2; 

} // class BML2CognosData
// ----------------------------------------------------------------------------
// End of File
// ----------------------------------------------------------------------------
