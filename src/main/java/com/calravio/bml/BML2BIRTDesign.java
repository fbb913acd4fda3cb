/*
 * Builds a report model from the layout part of a BML file and hands it to ReportDesign to write a
 * BIRT design from a template. As a SAX handler, the start tags fill three pieces of state in
 * nesting order: report creates the model, layout is added to it, lline is added to the current
 * layout, and special, field and text items are added to the current line. An element that arrives
 * before its parent is set fails with a null reference, which is wrapped and stops the parse. End
 * tags are ignored. The entry points run convert first and then buildDesign.
 */
package com.calravio.bml;

import com.calravio.bml.birt.BML2BIRTException;
import com.calravio.bml.birt.ReportDesign;
import com.calravio.bml.birt.ReportField;
import com.calravio.bml.birt.ReportLayout;
import com.calravio.bml.birt.ReportLine;
import com.calravio.bml.birt.ReportModel;

import java.io.IOException;
import java.io.StringReader;

import org.eclipse.birt.core.framework.Platform;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Program to convert BML report modells (layouts) to BIRT report designs.
 */
public class BML2BIRTDesign extends DefaultHandler {

    // Intermediate representation of BML report as BML Objects 
    private ReportModel m_current_model;
    private ReportLayout m_current_layout;
    private ReportLine m_current_line;

    /**
     * SAX event handler for all start tags. 
     **/
    @Override
    public void startElement (String uri, String localName, String qName, Attributes attrs) 
            throws SAXException {
        try {
            if (qName.equals("report")) {
                // reports are made of umpteen layouts
                m_current_model = new ReportModel(attrs);
            }
            else if (qName.equals("layout")) {
                // layouts are made of umpteen lines
                m_current_layout = new ReportLayout(attrs);
                m_current_model.add(m_current_layout);
            }
            else if (qName.equals("lline")) {
                String id = attrs.getValue("id");
                // m_current_line is not cleared when a new layout starts, so the first line of
                // each layout is built with the last line of the previous layout, and the very
                // first line gets null.
                m_current_line = new ReportLine(id, m_current_line);
                m_current_layout.add(m_current_line);
            }
            else if (qName.equals("special") ||
                     qName.equals("field") ||
                     qName.equals("text")) {
                // lines are made of umpteen fields
                ReportField item = new ReportField(qName, attrs);
                m_current_line.add(item);
            }
        }
        catch (Exception ex) {
            // Wrapping the failure in a SAXException lets it pass through the parser's handler
            // interface, and the parse stops at the first bad element.
            throw new SAXException(new BML2BIRTException(ex));
        }
    }

    /**
     * SAX (Simple API for XML) event handler for all end tags.  
     **/
    @Override
    public void endElement (String uri, String localName, String qName) 
            throws SAXException {
    }

    /**
        Entry point of converter to report design
    */

   public static void convertBML(String pssver, 
                                 String bmlfile,
                                 String designfile,
                                 String templatefile)
                throws BML2BIRTException { 
            
      try 
      { 
          // run conversion
          String user = "not_used";
          // The converter is created per call because the model it builds is kept in instance
          // fields.
          BML2BIRTDesign converter = new BML2BIRTDesign();
          ReportModel model = converter.convert(user, pssver, bmlfile);
          ReportDesign building = new ReportDesign();
          // Once parsing has finished, the template file and the model are combined and the result
          // is written to designfile.
          building.buildDesign(templatefile, designfile, model);
      } 
      catch(Throwable t) {
            // Throwable is caught, so errors as well as exceptions reach the caller as a
            // BML2BIRTException.
            throw new BML2BIRTException(t);
      }
   }

    /**
     * The result is whatever the report element created, or null if the input has no report
     * element.
     */
    private ReportModel convert(String user, String pssver, String bmlfile)
            throws SAXException, IOException {
       // get converter
       XMLReader xmlr = XMLReaderFactory.createXMLReader();
       
       /* turn off namespace processing
       */
       xmlr.setContentHandler(this);
       // With namespace processing off, qName carries the raw tag name that startElement compares
       // against.
       xmlr.setFeature("http://xml.org/sax/features/namespaces", false);
       xmlr.setFeature("http://xml.org/sax/features/namespace-prefixes", false);

       // convert input file to table model
       String BMLs = BML2BIRT.BML2String(bmlfile); 

       // parse table model
       StringReader sr = new StringReader(BMLs);
       xmlr.parse(new InputSource(sr));
       sr.close();

       return m_current_model;
   }

   // test main
   public static void main(String[] args) { 
      // Four arguments are required; fewer throws before anything is printed.
      String pssver = args[0];
      String bmlfile = args[1];
      String designfile = args[2];
      String templatefile = args[3];

      System.out.println("Executing conversion with:");
      System.out.println("BML file:"+bmlfile);
      System.out.println("Version:"+pssver);
      System.out.println("Output design file:"+designfile);
      System.out.println("Birt template file:"+templatefile);
      System.out.println("Start");
      // Failures are caught here so that Platform.shutdown below still runs.
      try { 
         convertBML(pssver, bmlfile, designfile, templatefile);
      } 
	  catch(Throwable e) {
         System.out.println("Error converting: "+designfile);
         e.printStackTrace();
	  }
      Platform.shutdown();
      System.out.println("Finished");
   }   

}
