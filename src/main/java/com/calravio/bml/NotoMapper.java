/*
 * Cuts a string into runs whose characters share one script group and gives each run a BaseFont
 * loaded from a Noto file in m_directory, using the Latin font (or a monospace Latin font) when
 * the group has no file or the file fails to load. A NotoFontSelectorStrategy holds the remaining
 * text in a CurrentFont and calls next() once per run. process() turns those runs into Chunks in
 * 12-point fonts. Loaded fonts are cached in the mapper and shared by all strategies it creates.
 */
package com.calravio.bml;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Font chooser that cuts text into runs of one Unicode block and gives each run the Noto font file
 * for that block from m_directory, falling back to the Latin font.
 */
public class NotoMapper extends Grid.MyFontSelector
{
	private File m_directory;
	private boolean m_debug = false;
	private ArrayList<String> m_debugLines = new ArrayList<String>();
	private BaseFont m_latinFont;
	private BaseFont m_monospaceLatinFont;
	private static final Object DUMMY = new Object();
	/**
	 * Keyed by the font file's absolute path, so each Noto file is loaded at most once per mapper.
	 */
	private HashMap<String,BaseFont> m_fonts = new HashMap();
	private BaseFont m_arialUni;

	public NotoMapper(File dir, boolean debug)
	{
		m_directory = dir;
		m_debug = debug;
		File file = new File(m_directory, getNotoFileName("LATIN"));
		try
		{
			// Every fallback uses the Latin font, so the mapper cannot do without it.
			m_latinFont = createFont(file);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Cannot create the font " + file, e);
		}
	}

	/**
	 * Loads the font with Identity-H encoding and embedded. In debug mode, free memory is logged
	 * in megabytes (bytes / 1048576) before and after the load.
	 */
	private BaseFont createFont(File file) throws IOException, DocumentException
	{
		if(m_debug)
		{
			m_debugLines.add("About to load font: " + file.getAbsolutePath());
			m_debugLines.add("free memory before load: " + Runtime.getRuntime().freeMemory()/1048576 + "m");
		}
		BaseFont f = BaseFont.createFont(file.getAbsolutePath(), BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
		if(m_debug)
			m_debugLines.add("free memory after load: " + Runtime.getRuntime().freeMemory()/1048576 + "m");
		return f;
	}

	public List<String> getDebugLines()
	{
		return m_debugLines;
	}

	/**
	 * Mutable cursor for next(): m_remainderTxt is the text still to split, and each call sets
	 * m_txt and m_font for the run it takes.
	 */
	public static class CurrentFont
	{
		public BaseFont m_font;
		public String m_txt;
		public String m_remainderTxt;
		public boolean m_monospace;
	}

	/**
	 * Empty or null remaining text yields an empty run in the Latin font, which is how callers
	 * detect the end.
	 */
	public void next(CurrentFont cf)
	{
		if(cf.m_remainderTxt == null || cf.m_remainderTxt.isEmpty())
		{
			cf.m_txt = "";
			cf.m_font = m_latinFont;
			return;
		}

		// first unicode block plus those following it that match it.  Extract from
		// start until these are no longer true.  if monospace then try to get monospace font.
		int index = 0;
		String block = getUnicodeBlock(cf.m_remainderTxt.charAt(index));
		String nextBlock = null;
		// Stops at the first character of a different group. For "abあ", index stops at 2, so the
		// run is "ab".
		while(index < cf.m_remainderTxt.length() - 1)
		{
			index++;
			nextBlock = getUnicodeBlock(cf.m_remainderTxt.charAt(index));
			if(!block.equals(nextBlock))
			{
				break;
			}
		}
		// The loop never steps past the last character, so the end needs a fix-up. If the last
		// character matches, or the text is one character long (nextBlock still null), index moves
		// past it. For "あ", index goes from 0 to 1.
		if(index == cf.m_remainderTxt.length() - 1)
		{
			if (block.equals(nextBlock))
				index++;
			else if(nextBlock == null)
				index++;
		}
		cf.m_txt = cf.m_remainderTxt.substring(0, index);
		cf.m_remainderTxt = cf.m_remainderTxt.substring(index);

		if(block.equals("LATIN"))
		{
			setLatinFont(cf);
			return;
		}

		File file = new File(m_directory, getNotoFileName(block));
		if(!file.exists())
		{
			setLatinFont(cf);
			return;
		}

		try
		{
			// On a failed load the Latin fallback is stored under the Noto file's path, so later
			// runs of that group reuse it without trying to load the file again.
			cf.m_font = m_fonts.get(file.getAbsolutePath());
			if(cf.m_font == null)
			{
				cf.m_font = createFont(file);
				m_fonts.put(file.getAbsolutePath(), cf.m_font);
			}
		}
		catch(Exception e)
		{
			setLatinFont(cf);
			m_fonts.put(file.getAbsolutePath(), cf.m_font);
		}
	}

	private void setLatinFont(CurrentFont cf)
	{
		// The monospace font is loaded once. If it fails to load, the Latin font is stored in its
		// place, so it is not retried.
		if(cf.m_monospace && m_monospaceLatinFont == null)
		{
			try
			{
				m_monospaceLatinFont = createFont(new File(m_directory, getNotoFileName("Mono", "ttf")));
			}
			catch(Exception e)
			{
				m_monospaceLatinFont = m_latinFont;
			}
		}
		cf.m_font = cf.m_monospace ? m_monospaceLatinFont : m_latinFont;
	}

	/**
	 * Blocks without a special case are title-cased: "GREEK" becomes "NotoSansGreek-Regular.ttf",
	 * and "LATIN" becomes "NotoSans-Regular.ttf".
	 */
	private String getNotoFileName(String block)
	{
		if(block.equals("LATIN"))
			return getNotoFileName("", "ttf");
		else if(block.equals("KOREAN"))
			return getNotoFileName("CJKkr", "otf");
		else if(block.equals("JAPANESE"))
			return getNotoFileName("CJKjp", "otf");
		else if(block.equals("CHINESE"))
			return getNotoFileName("CJKsc", "otf");
		else
			return getNotoFileName(block.substring(0,1) + block.toLowerCase().substring(1), "ttf");
	}

	/**
	 * Names are grouped by substring or exact block. Any other block is cut at its first
	 * underscore, so GREEK_EXTENDED gives "GREEK".
	 */
	private String getUnicodeBlock(char ch)
	{
		// assuming symbols in space range so will default to latin.
		Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(ch);
		if(unicodeBlock.toString().contains("LATIN"))
			return "LATIN";
		if(unicodeBlock.toString().contains("HANGUL"))
			return "KOREAN";
		if(unicodeBlock.toString().contains("ARABIC"))
			return "ARABIC";
		if((unicodeBlock == Character.UnicodeBlock.HIRAGANA)
				|| (unicodeBlock == Character.UnicodeBlock.KATAKANA))
			return "JAPANESE";
		if(unicodeBlock.toString().contains("CJK")
				|| unicodeBlock == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
				|| unicodeBlock == Character.UnicodeBlock.NUMBER_FORMS)
			return "CHINESE";
		if(unicodeBlock == Character.UnicodeBlock.ENCLOSED_ALPHANUMERICS
				|| unicodeBlock == Character.UnicodeBlock.ALPHABETIC_PRESENTATION_FORMS)
			return "SYMBOLS";
		String name = unicodeBlock.toString();
		int index = name.indexOf('_');
		if(index != -1)
			name = name.substring(0, index);
		return name;
	}

	private String getNotoFileName(String font, String ext)
	{
		return "NotoSans" + font + "-Regular." + ext;
	}

	/**
	 * Monospace is chosen whenever any font family is given, whatever its name.
	 */
	public NotoFontSelectorStrategy getStrategy(String str, List<String> fontFamilies)
	{
		return new NotoFontSelectorStrategy(str, fontFamilies.size() > 0);
	}

	@Override
	public Phrase process(String text)
	{
		return process(text, PDFTextWrap.EMPTY);
	}

	/**
	 * The text as one chunk per run, each in the font of its run.
	 */
	@Override
	public Phrase process(String text, List<String> fontFamilies)
	{
		Phrase result = new Phrase();
		NotoFontSelectorStrategy s = getStrategy(text, fontFamilies);
		String toAdd = text;
		while(true)
		{
			// The glyph list holds one placeholder per character of the run, so its size is the
			// run's length in the text.
			int sz = s.nextGlyphs().size();
			if(sz <= 0)
				break;
			result.add(new Chunk(toAdd.substring(0, sz), new Font(s.getCurrentFont(), 12)));
			toAdd = toAdd.substring(sz);
		}
		return result;
	}

	public class NotoFontSelectorStrategy
	{
		private CurrentFont m_current = new CurrentFont();

		protected NotoFontSelectorStrategy(String text, boolean monospace)
		{
			m_current.m_remainderTxt = text;
			m_current.m_monospace = monospace;
		}

		public BaseFont getCurrentFont()
		{
			return m_current.m_font;
		}

		/**
		 * Advances the shared CurrentFont by one run. After the last run it returns an empty list.
		 */
		public List<Object> nextGlyphs()
		{
			next(m_current);
			ArrayList temp = new ArrayList();
			for(int i = 0; i < m_current.m_txt.length(); i++)
				temp.add(DUMMY);
			return temp;
		}
	}

	/**
	 * Uses one font for all the text, loaded once into the mapper's m_arialUni. If loading fails,
	 * the stack trace is printed and the font stays null.
	 */
	public class ArialUniFontSelectorStrategy
	{
		private String m_txt;

		protected ArialUniFontSelectorStrategy(String text)
		{
			m_txt = text;
			if(m_arialUni == null)
			{
				try
				{
					m_arialUni = createFont(new File("c:/windows/fonts/arialuni.ttf"));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		public BaseFont getCurrentFont()
		{
			return m_arialUni;
		}

		/**
		 * Returns the whole text as one run and then clears it, so the second call returns an
		 * empty list.
		 */
		public List<Object> nextGlyphs()
		{
			ArrayList temp = new ArrayList();
			for(int i = 0; i < m_txt.length(); i++)
				temp.add(DUMMY);
			m_txt = "";
			return temp;
		}

	}
}
