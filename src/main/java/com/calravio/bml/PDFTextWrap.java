package com.calravio.bml;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.draw.VerticalPositionMark;

import java.util.ArrayList;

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
		private Grid.SizedFont m_font;
		private ArrayList<Float> m_tabStops = new ArrayList<Float>();
		private String m_text;
		private float m_width;

		TabStopParagraph(String txt, Grid.SizedFont font)
		{
			m_font = font;
			m_text = txt;
			if(txt.indexOf("\t") != -1)
			{
				// x0x minus xx is the width of '0', and x x minus xx is the width of a space. The
				// first stop is six digit widths less 1, then 19 more come every eight spaces.
				// With '0'=5 and space=2.5 this gives 29, 49, 69 and so on.
				float firstTabStop    = 6 * (m_font.getWidth("x0x") - m_font.getWidth("xx")) - 1;
				float tabStopDistance = 8 * (m_font.getWidth("x x") - m_font.getWidth("xx"));
				float at = firstTabStop;
				m_tabStops.add(at);
				for(int i = 1; i < 20; i++)
				{
					at += tabStopDistance;
					m_tabStops.add(at);
				}
			}

			setFont(m_font.getFont());
			setText(txt);
		}

		/**
		 * The text in the font of a phrase, with the same tab stops; toString() gives its lines
		 * wrapped to the width.
		 */
		public TabStopParagraph(String txt, Font font, float width)
		{
			this(txt, new Grid.SizedFont(font));
			m_width = width;
		}

		private void setText(String txt)
		{
			// split on tabs; each run gets its own font, a tab moves to the next tab stop
			String[] tokens = txt.split("\t", -1);
			float x = 0;
			for(int i = 0; i < tokens.length; i++)
			{
				addAll(m_font.process(tokens[i]));
				int newline = tokens[i].lastIndexOf('\n');
				x = newline == -1 ? x + m_font.getWidth(tokens[i]) : m_font.getWidth(tokens[i].substring(newline + 1));
				if(i != tokens.length - 1)
				{
					x = nextTabStop(x);
					add(new Chunk(new VerticalPositionMark(), x));
				}
			}
		}

		private float nextTabStop(float x)
		{
			for(int i = 0; i < m_tabStops.size(); i++)
				if(m_tabStops.get(i) > x)
					return m_tabStops.get(i);
			return x;
		}

		/**
		 * The width of a line of the text, tabs going to their stops.
		 */
		private float measure(String line)
		{
			String[] tokens = line.split("\t", -1);
			float x = 0;
			for(int i = 0; i < tokens.length; i++)
			{
				x += m_font.getWidth(tokens[i]);
				if(i != tokens.length - 1)
					x = nextTabStop(x);
			}
			return x;
		}

		/**
		 * The text wrapped to the width: words go to the next line when they do not fit, and a
		 * word wider than the width is cut. Each line ends with a newline.
		 */
		public String getLines(float width)
		{
			StringBuffer lines = new StringBuffer();
			for(String paragraph : m_text.split("\r?\n"))
			{
				String line = "";
				for(String word : paragraph.split("(?<= )"))
				{
					while(!word.isEmpty())
					{
						if(measure((line + word).stripTrailing()) <= width)
						{
							line += word;
							word = "";
						}
						else if(!line.isEmpty())
						{
							lines.append(line.stripTrailing()).append('\n');
							line = "";
						}
						else
						{
							int n = 1;
							while(n < word.length() && measure(word.substring(0, n + 1)) <= width)
								n++;
							lines.append(word, 0, n).append('\n');
							word = word.substring(n);
						}
					}
				}
				lines.append(line.stripTrailing()).append('\n');
			}
			return lines.toString();
		}

		public String toString()
		{
			return getLines(m_width);
		}
	}
}
