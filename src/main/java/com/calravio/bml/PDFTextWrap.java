package com.calravio.bml;

import com.itextpdf.io.font.otf.Glyph;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Tab;
import com.itextpdf.layout.element.TabStop;
import com.itextpdf.layout.element.Text;
import com.itextpdf.layout.font.FontSelectorStrategy;
import com.itextpdf.layout.property.TabAlignment;
import com.itextpdf.layout.renderer.ParagraphRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds iText paragraphs from plain text, with fixed tab stops and a font chosen per run.
 */
public class PDFTextWrap
{
	public static final ArrayList<String> EMPTY = new ArrayList<String>();
	/**
	 * Passed as font families to ask for monospace; NotoMapper only checks that the list is
	 * non-empty.
	 */
	public static final ArrayList<String> MONO = new ArrayList<String>();

	static
	{
		MONO.add("Mono");
	}

	public static class TabStopParagraph extends Paragraph
	{
		private ParagraphRenderer m_renderer;
		private Grid.SizedFont m_font;

		TabStopParagraph(String txt, Grid.SizedFont font)
		{
			m_font = font;
			if(txt.indexOf("\t") != -1)
			{
				// x0x minus xx is the width of '0', and x x minus xx is the width of a space. The
				// first stop is six digit widths less 1, then 19 more come every eight spaces.
				// With '0'=5 and space=2.5 this gives 29, 49, 69 and so on.
				float six   = 6 * (m_font.getWidth("x0x") - m_font.getWidth("xx")) - 1;
				float eight = 8 * (m_font.getWidth("x x") - m_font.getWidth("xx"));
				float at = six;
				ArrayList list = new ArrayList();
				list.add(new TabStop(at, TabAlignment.LEFT));
				for(int i = 1; i < 20; i++)
				{
					at += eight;
					list.add(new TabStop(at, TabAlignment.LEFT));
				}
				addTabStops(list);
			}

			if(m_font.getFont() != null)
				setFont(m_font.getFont());
			setFontSize(m_font.getSize());
			if(m_font.isBold())
				setBold();
			if(m_font.isUnderline())
				setUnderline();
			if(m_font.isItalic())
				setItalic();
			if(m_font.getColor() != null)
				setFontColor(m_font.getColor());
			setText(txt);

			m_renderer = new ParagraphRenderer(this);
			setNextRenderer(m_renderer);
		}

		private void setText(String txt)
		{
			// split on tabs; each run gets its own font, tabs become Tab elements
			String[] tokens = txt.split("\t");
			for(int i = 0; i < tokens.length; i++)
			{
				if(m_font.getProvider() != null)
				{
					String toAdd = tokens[i];
					FontSelectorStrategy s = m_font.getProvider().getStrategy(toAdd, m_font.getFamilies());
					// Relies on the strategy returning one glyph per char and an empty list at the
					// end. getCurrentFont is only valid after nextGlyphs.
					while(true)
					{
						List<Glyph> glyphs = s.nextGlyphs();
						int sz = glyphs.size();
						if(sz <= 0)
							break;
						Text pdfText = new Text(toAdd.substring(0, sz));
						PdfFont f = s.getCurrentFont();
						pdfText.setFont(f);
						add(pdfText);
						toAdd = toAdd.substring(sz);
					}
				}
				else
					add(new Text(tokens[i]));
				if(i != tokens.length - 1)
					add(new Tab());
			}
		}

		public String toString()
		{
			return m_renderer.toString();
		}
	}
}
