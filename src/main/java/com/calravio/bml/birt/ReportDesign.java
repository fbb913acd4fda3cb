package com.calravio.bml.birt;

import com.ibm.icu.util.ULocale;
import com.calravio.bml.birt.BMLString.FORMAT;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.IDesignEngine;
import org.eclipse.birt.report.model.api.IDesignEngineFactory;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportElementHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.SharedStyleHandle;
import org.eclipse.birt.report.model.api.SimpleMasterPageHandle;
import org.eclipse.birt.report.model.api.StructureFactory;
import org.eclipse.birt.report.model.api.TableHandle;
import org.eclipse.birt.report.model.api.TextItemHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;
import org.eclipse.birt.report.model.api.elements.structures.HideRule;
import org.eclipse.birt.report.model.api.metadata.DimensionValue;
import org.eclipse.birt.report.model.api.util.DimensionUtil;
import org.xml.sax.SAXException;

/**
 * Relay between the model and the design handle. Does the actual generation of
 * the report layout and writing to file. Also does preparation of the
 * BIRT engine. 
 * 
 */
public class ReportDesign {

	/**
	 * BIRT engine. 
	 */
	static IDesignEngine cEngine = null;
	
	/**
	 * Report design handle (starting point of BIRT engine).
	 */
	ReportDesignHandle mReportDesignHandle = null;
	
	/**
	 * Element factory (of report design handle).
	 */
	ElementFactory mElementFactory = null;
	
	/**
	 * Location (index/offset) of all fields, as a sorted set of values.
	 */
	SortedSet<Integer> mAllFieldPositions = null;
	
	/**
	 * Model to be converted.
	 */
	ReportModel mReportModel = null;
	
	/**
	 * (Logical) width of one character.
	 */
	double mCharWidth;
	
	/** 
	 * Unit for measurement to use in BIRT.
	 */
	String mStandardUnits;

	public ReportDesign() throws BirtException 
	{
		init();
	}

	/**
	 * The engine is static and shared by every instance. Platform startup and factory creation run
	 * only when cEngine is still null, under the class's lock, so later instances on any thread
	 * reuse the first engine.
	 */
	private static synchronized void init() throws BirtException 
	{
		if (cEngine == null)
		{
            DesignConfig config = new DesignConfig();

            String BIRT_HOME = System.getenv("BIRT_HOME");
            // Backslashes are turned into forward slashes before the path is handed to BIRT.
            if (BIRT_HOME != null)
            {
            	// If not found: fall back on defaults (env variable must be defined or birt must be in jars folder)
            	config.setBIRTHome(BIRT_HOME.replace("\\","/"));
            }
            
            // Start BIRT engine
		    Platform.startup( config );
		    IDesignEngineFactory factory = (IDesignEngineFactory)
		      Platform.createFactoryObject( 
		          "org.eclipse.birt.report.model.DesignEngineFactory" );
		    cEngine = factory.createDesignEngine( config );
		}
	}
	
	/**
	 * Converts the cpi string to double format. 
	 * Method will try to be as resilient as possible to input errors
	 * E.g. only remove digits which are clearly not part of the number.
	 * 
	 * @param aCpi
	 * @return Double value for cpi.
	 */
	private double getcpi(String aCpi)
	{
		String lClCpi = "";
		// A null font string yields an empty string, which fails to parse and so returns 17.1.
		int lLength = aCpi == null ? 0 : aCpi.length();
		for (int i=0;i<lLength;i++) {
			char c = aCpi.charAt(i);
			// Digits and dots are kept, a comma becomes a dot, and everything else is dropped, so
			// "10,5 cpi" parses as 10.5. Several dots, as in "1.2.3", fail to parse and give the
			// default.
			if ((c == '.') || (c == '0') || ((c >= '1') && (c <= '9'))) {
				lClCpi += c;
			}
			else if (c == ',')
			{
				lClCpi += '.';
			}
		}
		try {
			return Double.parseDouble(lClCpi);
		}
		catch (NumberFormatException e)
		{
			// Font unknown, so apply default of 17.1 cpi
			return 17.1;			
		}	
	}

	/**
	 * Main method which builds the report design handle, builds all elements, and saves it to file
	 * using the BIRT engine.
	 * 
	 * @param aBirtTemplateName
	 * @param aOutName
	 * @param aReportModel
	 * @throws BirtException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void buildDesign(String aBirtTemplateName, String aOutName, ReportModel aReportModel) throws BirtException, ParserConfigurationException, SAXException, IOException {
		int pageWidth;
		SharedStyleHandle ss;
		OdaDataSetHandle lDataSet;
		// Must be set before getPageWidth runs, because field positions are read from this model.
		// The positions are cached on first use and never reset, so they stay tied to the first
		// model built with this instance.
		mReportModel = aReportModel;
		ULocale lLocale = ULocale.getDefault();
		
		// Open the template design file
		mReportDesignHandle = cEngine.newSessionHandle(lLocale).openDesign( aBirtTemplateName );
		
		// Set various metadata on report
		String lLoginName = System.getProperty("user.name");
		mReportDesignHandle.setCreatedBy( lLoginName );
		String lRepName = mReportModel.getName();
		mReportDesignHandle.setDescription(lRepName);
		mReportDesignHandle.setDisplayName(lRepName);
		mReportDesignHandle.setProperty("title", lRepName);

		// Obtain the element factory
		mElementFactory = mReportDesignHandle.getElementFactory();
		// The name "Data_Source" must match the name createDataSet passes to setDataSource.
		OdaDataSourceHandle lDataSourceHandle = mElementFactory.newOdaDataSource(
				"Data_Source", // data source name
				"org.eclipse.datatools.connectivity.oda.flatfile");
		lDataSourceHandle.setProperty("HOME", ".");
		lDataSourceHandle.setProperty("DELIMTYPE", "COMMA");
		lDataSourceHandle.setProperty("CHARSET", "UTF-8");
		lDataSourceHandle.setProperty("INCLCOLUMNNAME", "YES");
		lDataSourceHandle.setProperty("INCLTYPELINE", "NO");
		// At run time the HOME of "." is replaced by the parent directory of the file named in
		// report parameter DS.
		lDataSourceHandle.setBeforeOpen("var ds = params[\"DS\"];var f = new java.io.File(ds);var fn = \"\" + f.getParent();" +
				"this.setExtensionProperty(\"HOME\", fn);");
		// The data file is deleted after close unless DELETE_DATA_FILE is exactly "NO".
		if (!"NO".equals(System.getenv("DELETE_DATA_FILE")))
		{		
			lDataSourceHandle.setAfterClose("var cf = new Packages.com.infor.studio.reporting.StoreXMLInFile();var ds = params[\"DS\"];cf.DeleteFile(ds);");
		}

		mReportDesignHandle.getDataSources().add(lDataSourceHandle);
		
		// Assume Standard Unit is the same for most elements .
		SimpleMasterPageHandle master = (SimpleMasterPageHandle)mReportDesignHandle.getMasterPages().get(0);
		master.setComments("Original font: "+mReportModel.getFont());
		mStandardUnits = master.getPageWidth().getUnits();

		// Calculate best orientation and page width
		pageWidth = getPageWidth();
		
		// Calculate magic adjustment factor
		double lCpi = getcpi(mReportModel.getFont());
		// Example: 132 characters at 17.1 cpi is 132 / 17.1 ≈ 7.72 in. That gives 7.72 / 132 ≈
		// 0.0585 in per character, or about 0.0556 in after the 5% reduction.
		double lReportWidth = convertToStandardUnits(pageWidth*(1.0/lCpi),"in");
		
		mCharWidth = lReportWidth / pageWidth; 
		
		// Reduce the character width by 5% to fit paper
		mCharWidth *= 0.95;
		
		double lMargins = convertToStandardUnits(master.getLeftMargin().getAbsoluteValue())+convertToStandardUnits(master.getRightMargin().getAbsoluteValue());
		
		// Set page width or at least orientation
		if (lReportWidth > convertToStandardUnits(master.getPageWidth())-lMargins)
		{
			// Landscape
			master.setOrientation("landscape");
		}
	else			
	{
			master.setOrientation("portrait");
		}
		
		// The width is read again after the orientation is set. If it still cannot hold the
		// report, a custom page of report width plus margins is used, with the height scaled by
		// the same ratio. Example: 8.5 x 11 in, 1 in of margins and a 12 in report give 13 x 16.8
		// in.
		if (convertToStandardUnits(master.getPageWidth())-lMargins < lReportWidth)
		{			
			// Portrait or Landscape, but we need to scale it
			double nWidth = (convertToStandardUnits(master.getPageWidth()));
			double nHeight = (convertToStandardUnits(master.getPageHeight()));
			double nNewWidth = (lReportWidth)+lMargins;
			double nNewHeight = nHeight * (nNewWidth/nWidth);
			master.setPageType("custom");
			master.setProperty("width", NumberFormat.getInstance().format(nNewWidth) + mStandardUnits);
			master.setProperty("height",NumberFormat.getInstance().format(nNewHeight) + mStandardUnits);
		} 
		
		// Create banner
		createBanner();
		
		// Create table
		TableHandle table = createTable();
		
		// Set top-level table column width (which will be interpreted as character count)
		setColumnWidth(table);
		
		// Reduce scaling (fontSize) on table and set style
		ss = (SharedStyleHandle)mReportDesignHandle.getStyles().get( 0 );
        DimensionValue lDSValue = ss.getFontSize().getAbsoluteValue();

        // Experimental numbers to get report font size close to the origin font size
		double dFontSize = (int)(DimensionUtil.convertTo(lDSValue.getMeasure(), lDSValue.getUnits(), "pt").getMeasure() * 17.1 / lCpi * 0.9 *10.0) / 10.0;
		ss.setProperty("fontSize", NumberFormat.getInstance().format(dFontSize) + "pt");
		
        // Assign style handler to table
		table.setStyle( ss );
		
		// Create report layout
		// Data set
		lDataSet = createDataSet();
		// At run time the query selects from the file name given in parameter DS.
		lDataSet.setBeforeOpen("var ds = params[\"DS\"];var f = new java.io.File(ds);var fn = f.getName();this.queryText=\"select * from \" + fn;");
		table.setDataSet(lDataSet);

		// Data items and hide rules refer to these bindings by name.
		createComputedColumns(table);

		// For each line we will create a row
		createCells(table);
		
		// Save as
		mReportDesignHandle.saveAs( aOutName );
		
		// Close the report design
		mReportDesignHandle.close( );
	}

	/**
	 * Create the banner that is placed in the header.
	 * The method will also decide if the banner is to be placed on one or two lines.
	 * 
	 * @throws BirtException
	 */
	private void createBanner() throws BirtException
	{
		// The template must contain a text item named "Title" that sits in a cell of a row.
		TextItemHandle lBanner = (TextItemHandle)mReportDesignHandle.findElement("Title");
		String lRepName = mReportModel.getName(); 
		lBanner.setContent(lRepName);
		CellHandle lCell = (CellHandle)lBanner.getContainer();
		RowHandle lRow = (RowHandle)lCell.getContainer();
		int lCellPos = lCell.getIndex();
		
		// Heuristics to determine how many chars can be accommodated on one line
		// This should allow us to fill only first line of title. But as description was setup 
		// in the template similar text(s) might have been created previously.
		// Assume that its better if title is spread over two lines than having the description text
		// (created earlier) have it replaced. 
		int lAccWidth = getPageWidth();
		// Integer division: a 132-character page allows 26 characters. A longer title takes over
		// the next cell, and that cell's content is dropped.
		if (lRepName.length() > (lAccWidth/5))
		{
			if (lRow.getCells().getCount() > lCellPos+1)
			{
				// Delete the other cell
				CellHandle lNextCell = (CellHandle)lRow.getCells().get(lCellPos+1);
				lNextCell.dropAndClear();
				// Split across two columns instead
				lCell.setColumnSpan(2);
			}
		}
	
	}

	/**
	 * Convert a dimension from one unit to the standard unit of the report
	 * 
	 * @param aVal
	 * @param aValUnit
	 * @return The converted value
	 */
	private double convertToStandardUnits(double aVal, String aValUnit)
	{
		return DimensionUtil.convertTo(aVal,aValUnit,mStandardUnits).getMeasure();
	}

	private double convertToStandardUnits(DimensionValue aDimensionValue)
	{
		return convertToStandardUnits(aDimensionValue.getMeasure(), aDimensionValue.getUnits());
	}

	/**
	 * Gets the width of the report.
	 * 
	 * @return The width of the report.
	 */
	private int getPageWidth()
	{
		// Get the logical page width
		return getAllFieldPositions().last()-1;
	}
	
	/**
	 * Assigns the width for each column
	 * 
	 * @param aTable
	 * @throws SemanticException
	 */
	private void setColumnWidth(TableHandle aTable) throws SemanticException
	{
		// Column i is sized from the gap between positions i and i+1. Example: positions {0, 10,
		// 25, 40} give 10, 15 and 15 characters, matching the size-1 columns built by createTable.
		Iterator<Integer> lPosIterator = getAllFieldPositions().iterator();
		int lFieldWidth;
		
		int position = 0;
		if (lPosIterator.hasNext())
		{
			position = lPosIterator.next();
		}
		int idx = 0;
		while (lPosIterator.hasNext())
		{
			lFieldWidth = lPosIterator.next() - position;
			double dWidth = mCharWidth * lFieldWidth;
			String sWidth = NumberFormat.getInstance().format(dWidth) + mStandardUnits;
			aTable.getColumns().get(idx++).setProperty("width", sWidth);
			position += lFieldWidth;
		}

	}

	/**
	 * Create computed columns for all fields. 
	 * Can be used easily from cell scriptlets.
	 * 
	 * @param aTable
	 * @throws SemanticException
	 */
	private void createComputedColumns(TableHandle aTable) throws SemanticException
	{
		// These two bindings feed the hide rules of the page-break and empty-line pseudo rows.
		createComputedColumnForField(aTable, "pagebreak");
		
		createComputedColumnForField(aTable, "emptyline");

		Iterator<ReportLayout> iterator2 = mReportModel.layouts.iterator();

		while (iterator2.hasNext())
		{
			ReportLayout lRepLayout = iterator2.next();
			
			// For each line we will create a row
			for ( ReportLine nextLine : lRepLayout.lines )
			{
				// The line id binding drives the row's hide rule. Data fields bind under names of
				// the form "lineId.n" given by ReportLine.add.
				createComputedColumnForField(aTable, nextLine.id);
				
				// There will be one entry per column
				for ( ReportField fld : nextLine.fields )
				{
					if (fld.hasDataItem())
					{
						// Create computed column
						createComputedColumnForField(aTable, fld.getName());						
					}
				}
			}
		}
		
	}

	private void createComputedColumnForField(TableHandle aTable, String aName) throws SemanticException
	{
		// The name is placed between quotes unescaped, so it becomes part of the expression text.
		String lExpr = "dataSetRow[\"" + aName + "\"]";
		ComputedColumn cc1 = StructureFactory.createComputedColumn();
		cc1.setName(aName);
		cc1.setExpression(lExpr);
		cc1.setDataType("string" );
		aTable.getColumnBindings().addItem(cc1);				
	}

	/**
	 * Create a datarow for each line in output.
	 * 
	 * @param aTable
	 * @throws SemanticException
	 */
	private void createCells(TableHandle aTable) throws SemanticException
	{
		// First some special rows for page break and empty line
		createCellsForPageBreak(aTable);
		
		// Both pseudo rows are added to the detail band ahead of the report lines.
		createCellsForEmptyLine(aTable);

		Iterator<ReportLayout> iterator2 = mReportModel.layouts.iterator();

		while (iterator2.hasNext())
		{
			ReportLayout lRepLayout = iterator2.next();
			
			// For each line we will create a row
			for ( ReportLine nextLine : lRepLayout.lines )
			{
				// Create output row for the table
				createRow(nextLine, aTable);				
			}
		}		
	}

	private void setPadding(ReportElementHandle aCellHandle) throws SemanticException
	{
		aCellHandle.setProperty("paddingTop", "0pt");
		aCellHandle.setProperty("paddingBottom", "0pt");
		aCellHandle.setProperty("paddingLeft", "0pt");
		aCellHandle.setProperty("paddingRight", "0pt");
		
	}

	/***
	 * Create a pseudo data row for page breaks. As this is a controlled event from our scriptlet 
	 * and all other data packets are cached, it will be the only row which will differ.   
	 * 
	 * @param aTable
	 * @throws SemanticException
	 */
	private void createCellsForPageBreak(TableHandle aTable) throws SemanticException
	{
		// Create pseudo row (artificial trigger to enable page break after physical page break)
		RowHandle lRow = mElementFactory.newTableRow(1);

		setPadding(lRow);

		// The row itself prints nothing. It forces a page break after it and avoids one before it.
		lRow.setProperty("pageBreakBefore", "avoid");
		lRow.setProperty("pageBreakAfter", "always");

		// Set visibility trigger for row
		setVisibility(lRow,"pagebreak");

		CellHandle lCellHandle = (CellHandle)lRow.getCells().get( 0 );
				
		// The single cell spans the full table width.
		lCellHandle.setColumnSpan(aTable.getColumnCount());
		
		// Add row to table.
		aTable.getDetail().add( lRow );
	}

	private void createCellsForEmptyLine(TableHandle aTable) throws SemanticException
	{
		// Create pseudo row for empty lines
		RowHandle lRow = mElementFactory.newTableRow(1);

		setPadding(lRow);

		// Set visibility trigger for row
		setVisibility(lRow, "emptyline");

		CellHandle lCellHandle = (CellHandle)lRow.getCells().get( 0 );
		
		setPadding(lCellHandle);
		
		emptyCellForEmptyLine(lCellHandle);
		
		lCellHandle.setColumnSpan(aTable.getColumnCount());

		// Add row to table.
		aTable.getDetail().add( lRow );
	}
	
	/**
	 * Create a data set for the report. 
	 * 
	 * @return
	 * @throws SemanticException
	 */
	private OdaDataSetHandle createDataSet() throws SemanticException 
	{
		OdaDataSetHandle dataSet = null;
		
		// Create a flat file data set
		dataSet = mElementFactory.newOdaDataSet( "Data_Set",
				"org.eclipse.datatools.connectivity.oda.flatfile.dataSet" ); //$NON-NLS-1$
		
		// Set the data source name to "Data_Source". This should be
		// consistent with the data source created above.
		dataSet.setDataSource( "Data_Source" ); //$NON-NLS-1$

		mReportDesignHandle.getDataSets( ).add( dataSet );

		return dataSet;
		
	}

	/**
	 * Obtain all field start positions for the whole report, collected into a sorted set.
	 * 
	 * @return
	 */
	public SortedSet<Integer> getAllFieldPositions()
	{
		if (mAllFieldPositions == null)
		{
			mAllFieldPositions = new TreeSet<Integer>();
	
			int lMaxPos = 0;
			
			// Get all the start positions
			for (ReportField fld : mReportModel.getAllFields())
			{
				int lPos = fld.getStartPosition();
				int lPosEnd = lPos + fld.getWidth(); 
				
				if (lPosEnd > lMaxPos)
				{
					lMaxPos = lPosEnd;
				}
	
				mAllFieldPositions.add(lPos);
				
				// Only data fields which are NOT left aligned are forced to get an 'end' position 
				// (left aligned fields just connect to the next starting position.)
				if (fld.hasDataItem() && !"left".equals(fld.getAlignment()))
				{
					mAllFieldPositions.add(lPosEnd);
				}
			}
			
			// Add the total report width
			mAllFieldPositions.add(lMaxPos);
		}
		
		return mAllFieldPositions;
		
	}

	/**
	 * Create an expression trigger to place on any row which must be suppressed depending on line id.
	 * 
	 * 
	 * @param aRowHandle  Handle to row to apply condition to.
	 * @param aIdentifier  Identifier contained in data row
	 * @throws SemanticException
	 */
	private void setVisibility(ReportElementHandle aRowHandle, String aIdentifier) throws SemanticException
	{
		// (char)34 is a double quote. The rule hides the row unless the binding named by the
		// identifier holds that identifier itself, e.g. row["L1"]!="L1".
		String expr = "row[" + (char)34 + aIdentifier + (char)34 + "]!=" + (char)34 + aIdentifier + (char)34;
		
        HideRule rule = StructureFactory.createHideRule();
        rule.setFormat("all");
        rule.setExpression(expr);
        aRowHandle.getPropertyHandle( "visibility" ).addItem( rule );
	}
	
	/***
	 * Create a datarow for one report line
	 * 
	 * @param aLine
	 * @param aTable
	 * @throws SemanticException
	 */
	private void createRow(ReportLine aLine, TableHandle aTable) throws SemanticException
	{
		CellHandle lCellHandle;
		
		// The row starts with one cell per column. Cells merged into a span are dropped, so idx
		// always points at the next cell still present, and the spans add up to the column count.
		RowHandle lRow = mElementFactory.newTableRow(aTable.getColumnCount());

		setPadding(lRow);
		
		// Set visibility trigger for row
		setVisibility(lRow, aLine.id);
		
		SortedMap<Integer, ReportField> lFieldMap = new TreeMap<Integer, ReportField>();
		
		ReportField fld;
		
		Iterator<ReportField> it = aLine.fields.iterator();
		while (it.hasNext())
		{
			fld = it.next();
			lFieldMap.put(fld.getStartPosition(),fld);
		}	
		
		SortedSet<Integer> lAllPositions = getAllFieldPositions();
		int lMaxPos = lAllPositions.last();
		int lFieldWidth;
		int idx = 0;

		ReportField nextFld = null;
		int mPosition, mNextPosition = lMaxPos;
		Iterator<Integer> lPosIt = lAllPositions.iterator();
		while (lPosIt.hasNext())
		{
			mPosition = lPosIt.next();
			if (mPosition == lMaxPos)
			{
				break;
			}
			lCellHandle = (CellHandle)lRow.getCells().get( idx );
			setPadding(lCellHandle);
			
			if (lFieldMap.containsKey(mPosition))
			{				
				// Get next field (used to find out if subsequent line should be opened too)
				fld = lFieldMap.get(mPosition);
				// This is the field starting exactly where the current one ends, or null.
				// defineCell uses it to continue horizontal borders.
				nextFld = lFieldMap.get(mPosition+fld.getWidth());
				
				lFieldWidth = defineCell(lCellHandle, fld, nextFld);
				// A negative width means "span up to the next field". mNextPosition is set to the
				// total width, so every following position without a field is merged into this
				// cell.
				if (lFieldWidth < 0)
				{
					// For field with negative field width 
					// Reset like it was an empty field 
					mNextPosition = lMaxPos;
				}
				else
				{
					mNextPosition = mPosition + lFieldWidth;
					
				}
				idx++;
			}
			else if ((mPosition < mNextPosition) && (idx>0)) // We are within a field - make a column span
			{
				lCellHandle.dropAndClear();
				// Extend the previous cell
				CellHandle lPrevCellHandle = (CellHandle)lRow.getCells().get( idx-1 );
				int lCurSpan = lPrevCellHandle.getColumnSpan();
				lCurSpan++;
				lPrevCellHandle.setColumnSpan(lCurSpan);
			}
			else 
			{
				// Only a line with no fields at all gets placeholder text. Otherwise gaps stay as
				// empty cells.
				if (aLine.fields.isEmpty())
				{
					// If line has no fields, write an empty text (will force table to be visible at least with one char)
					emptyCell(lCellHandle, mPosition);
				}
				// Example: positions {0, 10, 25, 40}, a right-aligned data field at 0 of width 10,
				// and nothing at 10. Position 10 then starts a new empty cell instead of joining
				// the field.
				mNextPosition = lMaxPos;
				idx++;
			}
		}

		// Add row to table.
		aTable.getDetail().add( lRow );
		
	}

	private void emptyCell(CellHandle aCell, int aPos) throws SemanticException
	{
		TextItemHandle lTextHandle;

		// Very tight
		aCell.setProperty("fontSize", "25%");

		// The element name is "COL_<position>_".
		lTextHandle = mElementFactory.newTextItem(name(aPos));
		lTextHandle.setContent(" ");
		setPadding(lTextHandle);
		 aCell.addElement(lTextHandle, 0);
	}

	private void emptyCellForEmptyLine(CellHandle aCell) throws SemanticException
	{
		TextItemHandle lTextHandle;

		lTextHandle = mElementFactory.newTextItem(name(1));
		lTextHandle.setContent(" ");
		setPadding(lTextHandle);
		 aCell.addElement(lTextHandle, 0);
	}

	/**
	 * Create the text/datafield content for the cell. 
	 * 
	 * @param aCellHandle
	 * @param aField
	 * @return Field width (each char occupies one position)
	 * @throws SemanticException
	 */
	private int defineCell(CellHandle aCellHandle, ReportField aField, ReportField aNextField) throws SemanticException
	{
		int lFieldWidth = aField.getWidth();
		int lFieldStart = aField.getStartPosition();

		String lName = "";
		TextItemHandle lTextHandle;
		DataItemHandle lDataHandle;

		if (aField.hasDataItem())
		{
			lName = aField.getName();
			// Note: Cell has to be filled with at least one char, otherwise it cannot be accessed.

			// Use data from a column/field
			lDataHandle = mElementFactory.newDataItem(name(lFieldStart));
			lDataHandle.setResultSetColumn(lName);
			setPadding(lDataHandle);
			aCellHandle.addElement(lDataHandle, 0);
			if (aField.isBold())
			{
				aCellHandle.setProperty("fontWeight", "bold");
			}
			if (aField.isUnderlined())
			{
				aCellHandle.setProperty("textUnderline", "underline");
			}
			String lAlignment = aField.getAlignment();
			aCellHandle.setProperty("textAlign", lAlignment );
			
			// The following makes sure that subsequent fields should become columns spans
			// However, it must not be applied on right/center aligned fields! Here it is no problem either
			// if subsequent fields are considered to run on subsequent lines.
			if ("left".equals(lAlignment))
			{
				lFieldWidth = -1;
			}
		
		}
		else if (aField.hasText())
		{
			String lText = aField.getText();
			BMLString lBMLStr = new BMLString(lText);
			String lSingleStr = null;
			
			if (lBMLStr.hasPlainText())
			{
				lSingleStr = lBMLStr.getPlainText();
				lTextHandle = mElementFactory.newTextItem(name(lFieldStart));
				lTextHandle.setContent(lSingleStr);
				setPadding(lTextHandle);
				 aCellHandle.addElement(lTextHandle, 0);
			}
			
			// Write box characters by using borders
			
			FORMAT lFmt = lBMLStr.getFormat();
			
			if (lFmt == FORMAT.HORIZONTAL)
			{
				// Check if following field is a top-border field. If so, keep using this line.
				boolean isCont = false;
				// Two adjacent horizontal fields keep the full width so the top border runs on
				// without a gap.
				if (aNextField != null && aNextField.hasText()) {		
					BMLString lNextBMLStr = new BMLString(aNextField.getText());
					FORMAT lFmt2 = lNextBMLStr.getFormat();
					if (lFmt2 == FORMAT.HORIZONTAL)
						isCont = true;
				}
				if (!isCont)
					lFieldWidth--;
				// Apply top border
				setTopBorder(aCellHandle);				
				if (lSingleStr == null)
				{
					emptyCell(aCellHandle, lFieldStart);
				}
			}
			else if (lFmt == FORMAT.VERTICAL_LEFT_AND_VERTICAL_RIGHT)
			{
				lFieldWidth--;
				setLeftBorder(aCellHandle);
				setRightBorder(aCellHandle);
			}
			else if (lFmt == FORMAT.VERTICAL_LEFT)
			{
				setLeftBorder(aCellHandle);
				lFieldWidth = -1;
			}
			else if (lFmt == FORMAT.VERTICAL_RIGHT)
			{
				lFieldWidth--;
				setRightBorder(aCellHandle);
			}
			else if (lFmt == FORMAT.CORNER_LEFT_TOP)
			{
				// Apply top/left border
				setLeftBorder(aCellHandle);
				setTopBorder(aCellHandle);				
				if (lSingleStr == null)
				{
					emptyCell(aCellHandle, lFieldStart);
				}
			}
			else if (lFmt == FORMAT.CORNER_LEFT_BOTTOM)
			{
				// Bottom corners are drawn with a top border
				setTopBorder(aCellHandle);				
				if (lSingleStr == null)
				{
					emptyCell(aCellHandle, lFieldStart);
				}
			}
			else if (lFmt == FORMAT.CORNER_RIGHT_TOP)
			{
				// A one-character field cannot be shortened. It draws a left border instead and
				// spans to the next field.
				if (lFieldWidth > 1)
				{
					// Apply top/right border
					lFieldWidth--;
					setRightBorder(aCellHandle);
					setTopBorder(aCellHandle);				
					if (lSingleStr == null)
					{
						emptyCell(aCellHandle, lFieldStart);
					}
				}
				else
				{
					setLeftBorder(aCellHandle);
					lFieldWidth = -1;
				}
			}
			else if (lFmt == FORMAT.CORNER_RIGHT_BOTTOM)
			{
				// Bottom corners are drawn with a top border
				if (lFieldWidth > 1)
				{
					lFieldWidth--;
					setTopBorder(aCellHandle);
					if (lSingleStr == null)
					{
						emptyCell(aCellHandle, lFieldStart);
					}
				}				
				else
				{
					lFieldWidth = -1;
				}
			}
			else if (lFmt == FORMAT.CORNER_LEFT_AND_RIGHT_TOP)
			{
				lFieldWidth--;
				setLeftBorder(aCellHandle);
				setRightBorder(aCellHandle);
				setTopBorder(aCellHandle);
				if (lSingleStr == null)
				{
					emptyCell(aCellHandle, lFieldStart);
				}
			}
			else if (lFmt == FORMAT.CORNER_LEFT_AND_RIGHT_BOTTOM)
			{
				lFieldWidth--;
				// Bottom corners are drawn with a top border
				setTopBorder(aCellHandle);				
				if (lSingleStr == null)
				{
					emptyCell(aCellHandle, lFieldStart);
				}
			}
			else if (lFmt == FORMAT.NONE)
			{
				// Doesn't matter which content is (if any)
				lFieldWidth = -1;
			}
		}

		return lFieldWidth;
	}

	private String name(int aPos)
	{
		// Example: name(25) gives "COL_25_".
		return "COL_"+aPos+"_";
	}

	private void setTopBorder(CellHandle aCellHandle) throws SemanticException
	{
		aCellHandle.setProperty("borderTopColor", "#000000");
		aCellHandle.setProperty("borderTopStyle", "solid");
		aCellHandle.setProperty("borderTopWidth", "thin");		
	}
	private void setBottomBorder(CellHandle aCellHandle) throws SemanticException
	{
		aCellHandle.setProperty("borderBottomColor", "#000000");
		aCellHandle.setProperty("borderBottomStyle", "solid");
		aCellHandle.setProperty("borderBottomWidth", "thin");		
	}
	private void setLeftBorder(CellHandle aCellHandle) throws SemanticException
	{
		aCellHandle.setProperty("borderLeftColor", "#000000");
		aCellHandle.setProperty("borderLeftStyle", "solid");
		aCellHandle.setProperty("borderLeftWidth", "thin");		

	}
	private void setRightBorder(CellHandle aCellHandle) throws SemanticException
	{
		aCellHandle.setProperty("borderRightColor", "#000000");
		aCellHandle.setProperty("borderRightStyle", "solid");
		aCellHandle.setProperty("borderRightWidth", "thin");		
	}

	private TableHandle createTable( ) throws SemanticException 
	{
		
		// One column between each pair of adjacent field positions
		int lColumns = getAllFieldPositions().size()-1;
		// Create a table and add to the body
		TableHandle returnTable = mElementFactory.newTableItem( "tabledata",
				lColumns, 0, 0, 0);
		setPadding(returnTable);
		mReportDesignHandle.getBody().add(returnTable);
		
		return returnTable;
	}
}
