package com.calravio.bml.birt;

import java.util.Iterator;
import java.util.Vector;

/**
 * A single line in the report. This may also be a line with format characters only 
 * on a previous line. E.g. on a top or bottom border. In that case it will not be created 
 * as a single row in the report, and it only contains fields to be displayed as borders.
 * <br><br>
 * <b>Important</b>: Each field of the previous line whose height is > 1 is copied into 
 * the new line with its height reduced by one. 
 *
 */
public class ReportLine {
	
	String id;

	Vector<ReportField> fields = new Vector<ReportField>(); 
	
	int count = 0;
	
	public ReportLine(String aId, ReportLine aPrevLine)
	{
		this.id = aId;
		// Example: a field of height 3 gets a height-2 copy here, and a height-1 copy on the next
		// line, after which copying stops.
		if (aPrevLine != null)
		{
			Iterator<ReportField> iter = aPrevLine.fields.iterator();
			while (iter.hasNext())
			{
				ReportField curField = iter.next();
				if (curField.getHeight() > 1)
				{
					this.add(new ReportField(curField));
				}
			}
		}
	}
	
	/**
	 * Sort fields into list based on start position.
	 * 
	 * @param aField
	 */
	public void add(ReportField aField) 
	{
		boolean lAdded = false;

		// Ensure that all the fields are add in ascending order of position
		for (int i=0;i<fields.size();i++)
		{
			ReportField lCurField = fields.get(i);

			// The insert goes before the first field that starts later. A field with an equal
			// start goes after the existing ones.
			if (aField.getStartPosition() < lCurField.getStartPosition())
			{
				fields.insertElementAt(aField,i);
				lAdded = true;
				break;
			}
		}
		
		if (!lAdded)
		{
			fields.add(aField);
		}

		if (aField.hasDataItem())
		{
			// Numbering starts at 1 per line and includes data fields carried over from the
			// previous line. The second data field of line "L3" becomes "L3.2".
			this.count++;
			// Create a unique name for enabling data binding
			// (generate it from the parent row). 
			aField.setName(this.id + "." + this.count);
		}
		
	}
	
}
