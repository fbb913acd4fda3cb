package com.calravio.bml;

import java.io.File;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Streams a BML report as SAX events into a nested Report/GROUP/Line element tree. Row values are
 * labelled using the layout column definitions collected earlier in the same pass.
 */
public class BML2Rosettanet extends BMLConverter {

   /**
    * Data parsed from header of BML.
    */
   private Hashtable m_headData;

   /**
    * Current line found in <lline> definition or <row> layout.
    */
   private String m_currentLine;

   /**
    * Current column found in <field> definition.
    */
   private int m_currentColumn;

   /**
    * Current sortgroup sequence.
    */
   private int m_currentSortSeq;

   /**
    * Current row return value.
    */
   private StringBuffer m_currentRow;

   /**
    * Keep track of values given per row, e.g. previous record
    */
   private StringBuffer m_previousFieldValues;
   /**
    * Holds the concatenated sort-field values of the row being read. It is compared with
    * m_previousFieldValues to decide when a new Line element starts.
    */
   private StringBuffer m_currentFieldValues;
   
   /**
    * Current tag within a row that is being constructed.
    */
   private String m_currentTag;

   
   /**
    * Initializes this object.
    */
   protected void init() {
      super.init();

      m_headData = new Hashtable();
      m_currentLine = null;
      m_currentColumn = 0;
      m_currentSortSeq = 0;
      // Both start empty; a row opens a Line element when none is open or when its sort-field
      // values differ from the previous ones.
      m_currentFieldValues = new StringBuffer();
      m_previousFieldValues = new StringBuffer();
   }

   /**
    * The values are escaped whole when their element ends.
    */
   public boolean getReencodeCharacters() {
      return false;
   }

   /**
    * Replaces '.' by '_' character.
    *
    */
   private String replace(String s) {
      return s.replace('.', '_');
   }
   
   /**
    * Handle the start-tag of an element.
    * Writes the report header when a <report> element is found.
    */
   public void startElement(String ns, String localName, String element, Attributes atts) throws SAXException {
      try
      {
    	  if (element.equals("report"))
	      {
	         writeStartTag("Report");

	         // retrieve id and desc.
	         writeStartTag("ApplicationArea");
	         writeStartTag("ReportLayout");
	         String id = atts.getValue("id");
	         // Keeps characters 1–2 plus the last 12. For example, a 20-character id yields
	         // indices 1–2 followed by 8–19, 14 characters in all. An id shorter than 12 is
	         // written whole.
	         write(id.length() < 12 ? id : id.substring(1, 3) + id.substring(id.length() - 12, id.length()));
	         writeEndTag();
	         writeStartTag("desc");
	         write(BML2HTML.escapeHtml(atts.getValue("desc")));
	         writeEndTag();
	         writeEndTag();
	      }
	      
	      else if (element.equals("input_field"))
	      {
	    	  // get name and sortseq attributes.
	    	  String sortseq = atts.getValue("sortseq");
	    	  // Sortseq 99 is left out of both maps, so such fields never feed the grouping key.
	    	  if (!"99".equals(sortseq)) {
	    		  m_headData.put("sortseq" + sortseq, replace(atts.getValue("name")));
	    		  // The reverse entry lets endElement recognise sort fields. Names have '.' turned
	    		  // into '_', so they cannot clash with the "line.column" keys, which always hold
	    		  // a dot.
	    		  m_headData.put(replace(atts.getValue("name")), "sortseq" + sortseq);
	    	  }
	      }
	      
	      else if (element.equals("lline"))
	      {
	         // Columns are numbered from 1 per lline, counting both special and field children.
	         // This lines them up with the nth <e> of a row that uses this layout.
	         m_currentLine = atts.getValue("id");
	         m_currentColumn = 0;
	      }
	      
	      else if (element.equals("special"))
	      {
	    	  // just increase the column counter.
	          m_currentColumn++;
	      }
	      
	      else if (element.equals("field"))
	      {
	         // remember name + desc attributes to element.
	         m_currentColumn++;

	         String name = atts.getValue("fldname");
	         String desc = atts.getValue("flddesc");
	         // Fields lacking a name or description get no entry, so their <e> values are dropped
	         // from rows. A missing attribute gives null here, and the NullPointerException is
	         // caught below.
	         if (name.length() > 0 && desc.length() > 0) {
	        	 m_headData.put(m_currentLine + "." + m_currentColumn, new String[]{replace(name), replace(desc)});
	         }
	      }

	      else if (element.equals("sortgroup"))
	      {
	    	  // write end of previous group.
	    	  if (getCurrentTag().startsWith("Line"))
	    		  writeEndTag();
	    	  
	    	  // Nesting depth; it becomes the suffix of the Line tag.
	    	  m_currentSortSeq++;
	    	  // An id with no sortseq mapping yields the tag "GROUPnull".
	    	  writeStartTag("GROUP" + m_headData.get("sortseq" + atts.getValue("id")));
	      }

	      else if (element.equals("row"))
	      {
	         m_currentColumn = 0;
	         m_currentLine = atts.getValue("layout");
	         m_currentFieldValues = new StringBuffer();
	         m_currentRow = new StringBuffer();
	      }

	      else if (element.equals("e")) 
	      {
	         m_currentColumn++;
	         // For example, the third <e> of a row with layout "L1" looks up "L1.3".
	         String key = m_currentLine + "." + m_currentColumn;
	         String[] nameDesc = (String[]) m_headData.get(key);
	         // Unmapped columns start no character capture, so endElement adds nothing for them.
	         if (nameDesc != null) {
	            m_currentTag = nameDesc[0];
	            m_currentRow.append("<");
	            m_currentRow.append(nameDesc[0]);
	            m_currentRow.append(" description=\"");
	            m_currentRow.append(BML2HTML.escapeHtml(nameDesc[1]));
	            m_currentRow.append("\">");
	            // start characters for <e>-tag.
	            startCharacters();
	         }
	      }
      }
      catch (Exception e) {
    	  // Errors are printed and swallowed, and parsing goes on with the next event.
    	  e.printStackTrace();
      }
   }

   /**
    * Handle the end-tag of an element.
    * Handles a row as soon as a </row> element is found.
    * A row is written somewhere in the document as soon as it is found.
    */
   public void endElement(String ns, String name, String element) throws SAXException {
      try {
         if (element.equals("report")) {
            // write end of a Line outside the groups.
            if (getCurrentTag().startsWith("Line"))
               writeEndTag();
            writeEndTag();
         }
         else if (element.equals("sortgroup")) {
        	// write end of previous group.
         	if (getCurrentTag().startsWith("Line"))
         		writeEndTag();
         	writeEndTag();
	        
	        m_currentSortSeq--;
         }
         else if (element.equals("row")) {
            // record row to report if it has content.
            if (m_currentRow.length() > 0) {
                // Consecutive rows with the same sort-field values share one Line element. A change
                // closes it and opens a new one, as does a row that finds no Line element open.
                if (!getCurrentTag().startsWith("Line") || !m_currentFieldValues.toString().equals(m_previousFieldValues.toString())) {
               	 	if (getCurrentTag().startsWith("Line"))
               		 writeEndTag();
                	writeStartTag("Line"+m_currentSortSeq);
                	m_previousFieldValues = new StringBuffer();
                	m_previousFieldValues.append(m_currentFieldValues.toString());
                }
            	writeSpaces();
               write(m_currentRow.toString());
            }
         }
         else if (element.equals("e")) {
            if (isCharactersStarted()) {
               // the element contains a value(characters).
               m_currentRow.append(BML2HTML.escapeHtml(getCharacters()));
               // Only fields registered as input_field sort fields contribute to the grouping key,
               // each value ended by a character that no XML text holds.
               if (m_headData.get(m_currentTag) != null)
               	m_currentFieldValues.append(getCharacters()).append('\0');
               stopCharacters();

               // Uses the tag remembered at the matching start, since <e> elements do not nest.
               m_currentRow.append("</");
               m_currentRow.append(m_currentTag);
               m_currentRow.append(">");
            }
         }
      }
      catch (Exception e) {
       	  e.printStackTrace();
      }
   }

   /**
    * Converts 'inFile' to 'outFile'.
    * Shortcut. This convenient method produces an instance within a single
    * context.
    *
    * @param inFile
    *       The filename of the XML/BML file that needs to be converted.
    * @param outFile
    *       The filename of the generated output file.
    */
   public static void convertBML(String inFile, String outFile) {
      try {
         BML2Rosettanet conv = new BML2Rosettanet();
         conv.convert(inFile, outFile);
      }
      catch (Exception e) {
    	  throw new RuntimeException("Cannot create the Rosettanet file", e);
      }
   }


   /**
    * Debug method.
    *
    */
   public static void main(String[] args) {
      // convert the 4222.input files found in a fixed directory.
      File[] files = new File("C:\\development\\bml\\rosettanet").listFiles();
      BML2Rosettanet rosettanet = new BML2Rosettanet();
      for (int i = 0; i < files.length; i++) {
         File file = files[i];
         try {
             if (file.getAbsolutePath().endsWith("4222.input")) {
	             String inFile = file.getAbsolutePath();
	             // Drops ".input" (6 chars), so "a4222.input" becomes "a4222.output".
	             String outFile = inFile.substring(0, inFile.length()-6) + ".output";
	             System.out.println("------------------------------------------------------------------------");	
	             System.out.println("generating: " + outFile);
	             System.out.println("------------------------------------------------------------------------");	
	             rosettanet.convert(inFile, outFile);
	             System.out.println("------------------------------------------------------------------------");	
	             System.out.println("\n\n");
             }
         } catch (Throwable t) {
        	 // Throwable is caught per file, so one failing file does not stop the rest.
        	 System.out.println("Oeps: " + file.getAbsolutePath());
        	 t.printStackTrace();
         }
      }
   }
}
