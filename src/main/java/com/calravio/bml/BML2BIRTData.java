package com.calravio.bml;

import com.calravio.bml.birt.BML2BIRTException;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Program to convert BML reports data (boxes of reports) to CSV files.
 */
public class BML2BIRTData extends DefaultHandler {

        // output stream of the CSV data (UTF-8 encoded)
        private Writer m_writer;

        // variables to keep track of output characters
        private StringBuffer m_characters = null;

        // Intermediate representation of BML report as Objects 
        private BML2BIRTData.Model m_current_model;
        private BML2BIRTData.Line m_current_line;
        private BML2BIRTData.Layout m_current_layout;
        private BML2BIRTData.Row m_current_row;
        private BML2BIRTData.Value m_current_value;

        private Vector<String> m_fieldnames;
        private Hashtable<String,String> m_fieldvalues;

        /** id of first line that contains field values of current page
         *  used for duplicate filtering
         **/ 
        String m_idOfFirstLineOfPage = null;

        // pagebreak and emptyline are treated as special rows 
        private static final char SEPARATOR = ',';
        private static final String PAGEBREAK = "pagebreak";
        private static final String EMPTYLINE = "emptyline";

	/** make a transfer line for a page break (i.e. BML Object for line element)
	  */
        Line transfer(String id, Line line) {
            // Builds the line that follows the given one. Every field of the previous line with
            // height above 1 is carried over with its height lowered by one, so a field of height
            // 3 occupies its own line and the next two. Carried fields are added first and so take
            // the first ids of the new line.
            Line l = new Line(id);
            // A null previous line, as at the start of a layout, gives a line without fields.
            if (line != null) {
                for (Field f : line.v) {
                    if (f.height > 1) {
                        l.add(f.transfer());
                    }
                }
            }
            return l;
        }

        /**
         * SAX (Simple API for XML) event handler for all start tags. 
         **/
        public void startElement (String uri, String localName, String qName, Attributes attrs) 
                throws SAXException {

            try {
                if (qName.equals("report")) {
                        // reports are made of umpteen layouts
                        m_current_model = new Model();
                        // flush() blanks cells of a page's first line that equal this description,
                        // ignoring case.
                        m_current_model.desc = attrs.getValue("desc");
                }
                else if (qName.equals("layout")) {
                        // layouts are made of umpteen lines
			String id = attrs.getValue("id");
                        m_current_layout = new Layout(id);
                        m_current_model.add(m_current_layout);
                        // Lines of one layout never carry fields into the next layout.
                        m_current_line = null;
                }
                else if (qName.equals("lline")) {
                    // Each line is derived from its predecessor so that fields spanning several
                    // lines continue into it.
                    m_current_line = transfer(attrs.getValue("id"), m_current_line);
                    m_current_layout.add(m_current_line);
                }
                else if (qName.equals("special") ||
                         qName.equals("field")) {
                        // lines are made of umpteen fields
                        Field f = new Field();
                        String col = attrs.getValue("col");
                        // A missing col or height counts as 0. A non-numeric value throws, and the
                        // catch below rethrows it as a SAXException.
                        f.col = (col==null ? 0 : Integer.parseInt(col));
                        String height = attrs.getValue("height");
                        f.height = (height==null ? 0 : Integer.parseInt(height));
                        f.fldtype = attrs.getValue("fldtype");
                        f.difo = attrs.getValue("difo");
                        m_current_line.add(f);
                }
                else if (qName.equals("row")) {
                        // rows are made of umpteen values (e.g. one per field of line)
                        String id = attrs.getValue("layout");
                        // The layout attribute of a row names a line id, not a layout.
                        m_current_row = new Row(id);

						// register start of next page
						//   $: row related to line and line contains 
						//      at least one field
						//   $: first line that contains 
						//      at least one field
                        if ( m_idOfFirstLineOfPage==null && getLine(id)!=null && !getLine(id).v.isEmpty() )
							m_idOfFirstLineOfPage = id;

                }
                else if (qName.equals("e")) {
                        // value
                        m_current_value = new Value();
                        m_current_value.pv = attrs.getValue("pv");
                        m_current_value.difo = attrs.getValue("difo");
                        // Text is collected only between this start tag and the matching end of e.
                        startCharacters();
                        m_current_row.add(m_current_value);
                }
                else if (qName.equals(PAGEBREAK)) {
                        // pagebreak() flushes while the finished page's first line id is still
                        // set, so the reset must come after it.
                        pagebreak();
                        // reset for next page
						m_idOfFirstLineOfPage = null;
                }
                else if (qName.equals(EMPTYLINE)) {
                        emptyline();
                }
            }
            catch (Exception ex) {
                // Any exception is wrapped in a BML2BIRTException inside a SAXException, which
                // ends the parse.
                throw new SAXException(new BML2BIRTException(ex));
            }

        }

        /**
         * SAX (Simple API for XML) event handler for all end tags.  
         **/
        public void endElement (String uri, String localName, String qName) 
                throws SAXException {

            try {
                if (qName.equals("head")) {
                        // end of header: process the fields
                        m_current_line = null;
                        m_current_layout = null;

			            // table header
                        m_fieldnames = getFieldNames();
                        // The header must be written before any record, because rows only follow
                        // the head.
                        writeHeaderLine();
                        m_fieldvalues = new Hashtable<String,String>();
                }
                else if (qName.equals("e")) {
                        // end of value in a row (a value is one cell in a row)
                        m_current_value.characters = getCharacters();
                        // The text must be read before stopping, since stopping discards the
                        // buffer and getCharacters() would then return an empty string.
                        stopCharacters();
                        m_current_value = null;
                }
                else if (qName.equals("row")) {
                        // end of a row
                        row();
                        m_current_row = null;
                }
				else if (qName.equals("body")) {
						// end of body
						finish();
				}
            }
            catch (Exception ex) {
                throw new SAXException(new BML2BIRTException(ex));
            }
        }

		// output of element content

        private void startCharacters() {
            m_characters = new StringBuffer();
        }

        private void stopCharacters() {
            m_characters = null;
        }

        private String getCharacters() {
            String s = "";
            if (m_characters != null) s  = m_characters.toString();
            return s;
        }

        /**
         * The parser may split one text node over several calls, so the chunks are appended. Text
         * outside an e element is dropped.
         */
        public void characters (char buf [], int offset, int len) {
            if (m_characters != null) {
                String s = new String (buf, offset, len);
                m_characters.append(s);
            }
        }

		// generate columns

		private Vector<String> getFieldNames() {
			// Column order is the two marker columns, then for each layout each line id followed
			// by the ids of its fields in column order. For example, a line L1 whose two fields
			// were added in column order gives pagebreak, emptyline, L1, L1.1, L1.2.
			Vector<String> fieldnames = new Vector<String>();
			fieldnames.add(PAGEBREAK); 
			fieldnames.add(EMPTYLINE); 

			for (Iterator<Layout> layouts = m_current_model.v.iterator(); layouts.hasNext(); ) {
				Layout l = layouts.next();
				for (Line line : l.v) {
					fieldnames.add(line.id);

					for (Field field : line.v) {
						fieldnames.add(field.id);
					}
				}
			}
			return fieldnames;
		}

		// generate header of report
		
		private void writeHeaderLine()
            throws IOException
        {
			// header for fields
            String labels = "";
			// Every label, the last one included, is followed by a comma, and labels are written
			// without escaping.
			for (String id : m_fieldnames) {
				labels += id;
				labels += SEPARATOR;
			}

			// write line
			m_writer.write(labels);
			// Records end with the platform line separator, not a fixed one.
			m_writer.write(System.getProperty("line.separator"));
        }

		// generate CSV file content

		private void pagebreak() throws IOException {
			// The open record is written first, so the marker lands in the first record of the new
			// page.
			flush();
			// register pagebreak
			m_fieldvalues.put(PAGEBREAK, PAGEBREAK);
		}

		private void emptyline() throws IOException {
			// flush if there is any data
			boolean pagebreak = PAGEBREAK.equals(m_fieldvalues.get(PAGEBREAK));
            int markerCount = 0;
            if (pagebreak) markerCount++;
			// A record holding only the page break marker is not written, so a page break followed
			// by an empty line yields one record carrying both markers.
			if (m_fieldvalues.size()>markerCount) flush();
			// register emptyline
			m_fieldvalues.put(EMPTYLINE, EMPTYLINE);
		}

		private void finish() throws IOException {
			// flush if there is any data
			boolean pagebreak = PAGEBREAK.equals(m_fieldvalues.get(PAGEBREAK));
			boolean emptyline = EMPTYLINE.equals(m_fieldvalues.get(EMPTYLINE));
            int markerCount = 0;
            if (pagebreak) markerCount++;
            if (emptyline) markerCount++;
			// Markers alone are not written: at the end of body a record is output only if it
			// holds at least one line or field value.
			if (m_fieldvalues.size()>markerCount) flush();
		}

        // generate columns from row data:
        // the values of a row are merged into the current output record;
        // a value already present for this line or a following one
        // starts a new record

        private void row() throws IOException {

            String lineid = m_current_row.id;
            Line line = getLine(lineid);
            // Rows of lines not declared in the head are ignored.
            if (line==null) return;

            int rowidx = m_fieldnames.indexOf(lineid);
            int fccnt = m_fieldnames.size();
            // If this line's column or any later one is already filled, the open record is written
            // first, so rows of lines placed earlier merge into one record. The marker columns
            // come before every line, so markers never cause this flush and stay with the next
            // row.
            for (int i=rowidx; i<fccnt; i++) {
                String id = m_fieldnames.get(i);

                if (m_fieldvalues.get(id) != null) {
                    // field already filled for a previous line.
                    flush();
                    break;
                }
            }

            // The line's own column holds its id as a presence mark.
            m_fieldvalues.put(lineid,lineid);

            // update output fields from row

            Iterator<Value> v_Iter = m_current_row.v.iterator();
            // Values are paired with fields by position in column order. Surplus values are
            // dropped, fields without a value stay empty, and stored values are trimmed.
            for (int i=0; v_Iter.hasNext() && i<line.v.size(); i++) {
                Value value = v_Iter.next();
                Field field = line.v.get(i);
                String id = field.id;
                String formatted = getFormatted(value, field);

                // put cell-values into hashtable
                m_fieldvalues.put(id,formatted.trim());
            }
        }

        private String getFormatted(Value value, Field field) {
			// A pv attribute takes precedence over the element text; the field is not consulted.
			if (value.pv==null ) 
				return value.characters;
			// difo is currently not used
        	return value.pv;
        }

        private void flush() throws IOException {
            // An empty record writes nothing, so repeated flushes give no blank lines.
            if ( m_fieldvalues.isEmpty() ) return;

            // write columns
            String row = "";
            for (String id : m_fieldnames) {
				// value
				String value = m_fieldvalues.get(id);
                if ( value==null ) {
                    // no value for that field
                }
                else if (id.startsWith(m_idOfFirstLineOfPage+"."))  {
                    // report header in column 0 at begin of page
                    boolean isreportheader = value.equalsIgnoreCase(m_current_model.desc);
                    // Cells of the page's first line that equal the report description, ignoring
                    // case, are left empty. The line id column itself lacks the trailing dot and
                    // is kept.
                    if (!isreportheader) {
                        row += escape(value);
                    }
                }
                else {
                    row += escape(value);
                }
                // new column
                row += SEPARATOR;
            }

            // write line
            m_writer.write(row);
            m_writer.write(System.getProperty("line.separator"));

            // free data of this flushed line out of hashtable to allow for reuse
            m_fieldvalues.clear();
		}

        private Line getLine(String lineid) {
            // This is a linear search over all layouts. The first line with the id wins, and null
            // means the id is unknown.
            for (Iterator<Layout> layouts = m_current_model.v.iterator(); layouts.hasNext(); ) {
                Layout l = layouts.next();
                for (Line line : l.v) {
                    // compare IDs
                    if (line.id.equals(lineid))  return line;
                }
            }
            return null;
        }

        /**
         * Escape cell values with double quotes
         * @param value string to escape in double quotes.
         */
        private String escape(String value) {
            String escapedString = value;
            // Only a double quote, a comma or a line break triggers quoting, and inside quotes each
            // double quote is doubled, e.g. a"b,c becomes "a""b,c". Other values are returned
            // unchanged.
            int q_pos = value.indexOf('\"');
            int c_pos = value.indexOf(',');
            if (q_pos !=-1 || c_pos!=-1 || value.indexOf('\n')!=-1 || value.indexOf('\r')!=-1) {
                escapedString ="\"";
                // enclose in double quotes
                int i;
                int length = value.length();
                char c;
                for (i=0; i<length; i++) {
                    c = value.charAt(i);
                    if(c == '\"') {
                        // duplicate double quotes
                        escapedString += '\"';
                    }
                    escapedString += c;
                }
                escapedString += '\"';
            }
            return escapedString;
        }

		/**
		* run conversion of bml data
		* bmlfile: bml file
		* datafile: birt output file containing data
		*/

        private void convertData(String bmlfile, String datafile)
                throws SAXException, IOException {
            XMLReader xmlr = XMLReaderFactory.createXMLReader();
            xmlr.setContentHandler(this);

            // turn off namespace processing
            xmlr.setFeature("http://xml.org/sax/features/namespaces", false);
            // With both features off, qName carries the raw tag name that the handlers compare
            // against.
            xmlr.setFeature("http://xml.org/sax/features/namespace-prefixes", false);

            // open the output stream
            m_writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(datafile),
                                                                       "UTF8"));

            // convert to CSV
            try {
                parse(xmlr, bmlfile);
            } finally {
                // Closing flushes the BufferedWriter; without it, buffered records are lost.
                m_writer.close();
            }
        }

        private void parse(XMLReader xmlr, String bmlfile)
                throws SAXException, IOException {
                // convert input file to table model
	            String BMLs = BML2BIRT.BML2String(bmlfile);

                // parse table model
                StringReader sr = new StringReader(BMLs);
                xmlr.parse(new InputSource(sr));
                sr.close();
        }

	// convert methode
	public static void convertBML(String user, String pssver, String bmlfile,
		String outputfile) throws BML2BIRTException { 
	  try { 
		// A fresh handler is used per call because it holds per-document state. user and pssver
		// are not used here.
		BML2BIRTData cr = new BML2BIRTData();
		cr.convertData(bmlfile, outputfile); 
	  } 
	  catch (Throwable t) {
		    // Every Throwable, errors included, is reported as a BML2BIRTException.
		    throw new BML2BIRTException(t);
	  }
	}

	// test main
	public static void main(String[] args) { 
		// Expects four arguments: user, version, BML file and output file.
		String user = args[0];
		String pssver = args[1];
		String bmlfile = args[2];
		String outputfile = args[3];

		System.out.println("Executing Data conversion with:");
		System.out.println("User:"+user);
		System.out.println("BML file:"+bmlfile);
		System.out.println("Version:"+pssver);
		System.out.println("Output data file:"+outputfile);
		System.out.println("Start");
		try { 
			// run
			convertBML(user, pssver, bmlfile, outputfile); 
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		// Printed even when the conversion failed.
		System.out.println("Finished");
	
	}   

        /**
         * Internal representation of the model
         **/  			

        private class Model {
                // desc attribute of report element
                String desc; 
                // sub layouts of a model
                Vector<Layout> v = new Vector<Layout>();

                void add(Layout l) {
                    v.add(l);
                }
        }

        private class Layout {
                // id attribute of a layout 
                String id; 

                // sub lines of a layout
                Vector<Line> v = new Vector<Line>();

                Layout(String id) {
                    this.id = id;
                }

                void add(Line p) {
                    v.add(p);
                }
        }

        private class Line {
                // id attribute of a line 
                String id; 

                // fields of a line
                Vector<Field> v = new Vector<Field>();

                Line(String id) {
                    this.id = id;
                }

                void add(Field i) {
                    // keep the fields sorted by column
                    boolean inserted=false;
                    // Insertion keeps fields sorted by col, and a field with an equal col goes
                    // after those already present.
                    for (int idx=0;idx<v.size();idx++) {
                        Field fld = v.get(idx);
                        if (i.col<fld.col) {
                            v.insertElementAt(i,idx);
                            inserted=true;
                            break;
                        }
                    }
                    // The id below uses the field count after insertion, not the position: fields
                    // added at cols 5 then 2 get ids L.1 and L.2, though L.2 comes first.
                    if (!inserted) v.add(i);

                    // generate attribute "id" from the number of
                    // items in the Collection
                    i.id = this.id + "." + v.size();
                }
        }

		private class Row {
                // id attribute of a row = id of a line 
                String id; 

                // values of a row
                Vector<Value> v = new Vector<Value>();

                Row(String id) {
                    this.id = id;
                }

                void add(Value i) {
                    v.add(i);
                }
        }

        private class Field {
                // id synthesized by position in line
                String id; 

                // fldtype attribute of a special element 
                String fldtype; 
                // difo attribute of a special element 
                String difo; 

                // col = position attribute of a field
                int col; 
                // height = repeat attribute of a field
                int height; 

				Field transfer() {
					Field f = new Field();
					// The id is assigned again when the copy is added to the next line.
					f.id = null;
					f.fldtype = this.fldtype;
					f.difo = this.difo;
					f.col = this.col;
					// The copy has one line fewer left to span, and copies stop once height
					// reaches 1.
					f.height = this.height-1;
					return f;
				}
        }


        private class Value {
			/**
			 * pv, when present, is used instead of the collected text.
			 */
			String difo;
			String pv;
            String characters;
        }
}
