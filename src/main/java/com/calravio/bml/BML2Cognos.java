/*
 * Forms a base for BML converters that write an XML output with Cognos-style attributes. convert
 * records the user and version and then passes the files to the inherited convert, which drives
 * the abstract SAX handlers that subclasses supply. writeAttribute writes one name="value" pair
 * and can first open a tag, which it pushes onto the inherited m_tags stack. In mapping mode it
 * rewrites the value by target: booleans, colours, ids and alignments. Writing an id longer than
 * 15 characters also stores the shortened id, which getId exposes.
 */
package com.calravio.bml;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class BML2Cognos extends BMLConverter {

        /** String User und String Version **/
        private String m_user;
        private String m_version;

        /** zu generierende ID des Reports **/
        private String m_Id;

        /**
         * Synchronized because user, version and id are per-instance state that one conversion
         * sets and reads.
         */
        public synchronized void convert
                        (String user, String version, String inputFile, String outputFile)
                                throws SAXException, IOException {

                m_user = user;
                m_version = version;
                super.convert(inputFile, outputFile);
        }

        /** allgemeine Routine zur Ausgabe eines Attributs        
         **/
        public void writeAttribute(String tag, boolean write_closing_bracket, Attributes attrs,
                        String attr, String target, boolean map) 
                        throws IOException {
                if (tag != null) {
                        // The tag goes onto the stack only while writing is not stopped, paired
                        // with a null second entry.
                        if (!isWritingStopped()) m_tags.push(new Object[] {tag, null});
                        write("<");
                        write(tag);
                        write(" ");
                }
                write(target);
                write("=\"");
                if (map) {
                        // Yes, No and a missing attribute become true, false and false. Any other
                        // value is kept and then lowercased, so "Red" becomes "red".
                        String value = attrs.getValue(attr);
                        if ("Yes".equals(value)) {
                                value = "true";
                        }
                        else if ("No".equals(value)) {
                                value = "false";
                        }
                        else if (value == null) {
                                value = "false";
                        }
                        value = value.toLowerCase();
                        if (!target.equals("alignment")) {
                                // At this point the value can only be empty when the attribute was
                                // present but blank; blank gives #FFFFFF. Every other value
                                // becomes #000000, including "false" from a missing attribute,
                                // because toHex(0) gives "00".
                                if (target.equals("color")) {
                                        if (value == null || value.equals("")) {
                                                value = "#FFFFFF";
                                        }
                                        else {
                                                // Farbe wird immer auf Schwarz gesetzt
                                                Color color;
                                                color = Color.BLACK;
                                                if (color != null) {
                                                        value = "#" + toHex(color.getRed())
                                                                + toHex(color.getGreen())
                                                                + toHex(color.getBlue());
                                                }
                                                else {
                                                        value = "#FFFFFF";
                                                }
                                        }
                                }
                                else if (target.equals("id")) {
                                        // For example, "abcdefghijklmnopq" (17 characters) becomes
                                        // "bc" + "fghijklmnopq", and with version 1.0 the result
                                        // is "bcfghijklmnopq_1.0". Ids of 15 characters or fewer
                                        // are written lowercased, and m_Id keeps its earlier
                                        // value.
                                        if (value.length() > 15) {
                                                // shorten the ID to characters 1-2 and the last twelve, then append the version
                                                value = (value.substring(1,3) + value.substring(value.length()-12, value.length())).trim();
                                                value = (value + "_" + m_version).trim();                                                
                                                m_Id = value;
                                        }
                                }
                        }
                        else {
                                // A missing alignment arrives here as "false" and so ends up as
                                // left. Only a blank attribute uses fldtype, where Double means
                                // right.
                                if ((value == null) || value.equals("")) {
                                        if ("Double".equals(attrs.getValue("fldtype"))) {
                                                value = "right";
                                        }
                                        else {
                                                value = "left";
                                        }
                                }
                                else {
                                        // The comparison runs after lowercasing, so "Centered"
                                        // maps to center; anything unrecognised becomes left.
                                        if (value.equals("right")) {
                                                value = "right";
                                        }
                                        else if (value.equals("not")) {
                                                value = "left";
                                        }
                                        else if (value.equals("centered")) {
                                                value = "center";
                                        }
                                        else {
                                                value = "left";
                                        }
                                }
                        }
                        write(value);
                }
                else {
                        // Without mapping, the raw attribute value is written unchanged.
                        write(attrs.getValue(attr));
                }
                // A trailing space separates this pair from any further attribute, and the tag is
                // closed only when the caller asks.
                write("\" ");
                if (write_closing_bracket) {
                        write(">");
                }
        }

        /** einfache Routine zur Ausgabe eines Attributs        
         **/
        public void writeAttribute(String tag, boolean write_closing_bracket, Attributes attrs,
                        String attr, String target)
                        throws IOException {
                writeAttribute(tag, write_closing_bracket, attrs, attr, target, false);
        }

        /** Umrechnen dezimaler Farbe in HexDecimal **/
        private String toHex(int component) {
                String hex = "";
                // Pads each colour component to two uppercase hex digits, e.g. 10 gives "0A" and
                // 255 gives "FF".
                if (component < 16) {
                        hex = Integer.toHexString(component).toUpperCase();
                        hex = "0" + hex;
                }
                else {
                        hex = Integer.toHexString(component).toUpperCase();
                }
                return hex;
        }

        /**
         * Subclasses must provide both SAX handlers, which the inherited convert drives.
         */
        public abstract void startElement (String uri, String localName, String qName, 
                        Attributes attrs)
                        throws SAXException;

        public abstract void endElement (String uri, String localName, String qName) 
                        throws SAXException;

        public String getUser() {
                return m_user;
        }

        /**
         * Null until an id longer than 15 characters has been written.
         */
        public String getId() {
                return m_Id;
        }

        // test main
        public static void main(String[] args) {
                File dir = new File("C:\\development\\bml\\test\\");
                File[] files = dir.listFiles();
                // One instance of each converter is reused for every file in the loop.
                BML2CognosDesign bmlr = new BML2CognosDesign();

                BML2CognosData bmld = new BML2CognosData();
                File file = null;

                for (int i=0;i<files.length;i++) {
                        file = files[i];

                        try {
                                if (file.getAbsolutePath().endsWith(".xml")) {
                                        String bmlx = file.getAbsolutePath();
                                        // For example, x.xml yields x_design.xml and x_data.xml
                                        // next to it.
                                        String model = bmlx.substring(0, bmlx.length()-4) + "_design.xml";
                                        String data = bmlx.substring(0, bmlx.length()-4) + "_data.xml";
                                        // Files that are already outputs of this run are skipped,
                                        // so they are not converted again.
                                        if (!bmlx.endsWith("_design.xml") && !bmlx.endsWith("_data.xml")) {
                                                System.out.println("Converting " + model + "...");
                                                bmlr.convert(bmlx, model);
												System.out.println("Converting " + data + "...");
                                                bmld.convert("testuser", "1.0", bmlx, data);
                                        }
                                }
                        }
                        catch (Throwable t) {
                                // A failure is reported for that file only, and the loop continues
                                // with the next one.
                                System.out.println("Oeps: " + file.getAbsolutePath());
                                t.printStackTrace();
                        }
                }
        }
}
