/*
 * Extends a text cell so page-number text recorded per position index in pass 1 can be read back
 * by index in later passes. Callers move the index with next and rewind it with reset, and the
 * pass number given there decides whether setText records.
 */
package com.calravio.bml;

import java.util.ArrayList;

public class PageNoTextCellLayout extends TextCellLayout {

	private ArrayList<Integer>	m_pageNos	= new ArrayList<Integer>();
	private ArrayList<Count> m_numberOfPages = new ArrayList<Count>();
	private int					m_index		= 0;
	private int					m_pass		= 1;
	private int m_prevPageNo = 0;
	private Count m_currentCount = new Count(); 
	
	public PageNoTextCellLayout(int col, int width, String alignStr, String bold, boolean addSign) {
		super(col, width, alignStr, bold, addSign);
	}

	public void next(int pass) {
		m_pass = pass;
		m_index++;
	}

	public void reset(int pass) {
		m_pass = pass;
		m_index = 0;
	}

	@Override
	public void setText(String text) {
		// Only pass 1 records numbers. Non-numeric text records none, keeping its index so that
		// later numbers stay at theirs, and is still stored through super.
		if (m_pass == 1) {
			try {
				int pageNo = Integer.parseInt(text.trim());
				m_pageNos.add(m_index, pageNo);
				// a lower page number starts a new page count
				if(pageNo < m_prevPageNo){
					m_currentCount = new Count();
				} 
				m_currentCount.set(pageNo);
				// Entries in one run share a single Count, so each reports the last number set in
				// its run: pages 1,2,3,1,2 give counts 3,3,3,2,2.
				m_numberOfPages.add(m_index, m_currentCount);
				m_prevPageNo = pageNo;
			} catch (Exception e) {
				m_pageNos.add(m_index, null);
				m_numberOfPages.add(m_index, null);
			}
		}
		super.setText(text);
	}

	@Override
	public String getText() {
		// Falls back to the stored text when nothing numeric was recorded at the current index.
		if (m_pageNos.size() <= m_index || m_pageNos.get(m_index) == null) {
			return super.getText();
		}
		return m_pageNos.get(m_index) + "";
	}
	
	public int getNumberOfPages() {
		if(m_numberOfPages.size() <= m_index || m_numberOfPages.get(m_index) == null){
			return 0;
		}
		return m_numberOfPages.get(m_index).get();
	}

	public int getCurrentPageNo() {
		return m_pageNos.get(m_index);
	}
	
	private class Count{
		private int m_count = 0;
		
		public void set(int value){
			m_count = value;
		}
		
		public int get(){
			return m_count;
		}
	}
	
}
