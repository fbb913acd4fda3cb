package com.calravio.bml.birt;

/**
 * Wraps a BML string (can contain any char, ccBase control codes not converted).
 *
 */
public class BMLString
{
	/**
	 * Derived only from the first and last characters, except HORIZONTAL, which may occur
	 * anywhere.
	 */
	public enum FORMAT { NONE, HORIZONTAL, VERTICAL_LEFT, VERTICAL_RIGHT,  CORNER_LEFT_TOP, CORNER_LEFT_BOTTOM, CORNER_RIGHT_TOP, CORNER_RIGHT_BOTTOM, CORNER_LEFT_AND_RIGHT_TOP, CORNER_LEFT_AND_RIGHT_BOTTOM, VERTICAL_LEFT_AND_VERTICAL_RIGHT }
	
	// box drawing characters
    private final static int HORIZONTAL = 0x2500;
    private final static int VERTICAL = 0x2502;
    private final static int LEFT_TOP = 0x250C;
    private final static int RIGHT_TOP = 0x2510;
    private final static int LEFT_BOTTOM = 0x2514;
    private final static int RIGHT_BOTTOM = 0x2518;

    /**
	 * The BML string.
	 */
	private String m_bmlString;
	
	/**
	 * The first character.
	 */
	private int m_first;
	
	/**
	 * The last character.
	 */
	private int m_last;
	
	/**
	 * Creates a new instance of a BMLString.
	 */
	protected BMLString()
	{
		
	}
	
	/**
	 * Sets the BML string of this BMLString.
	 * @param string The BML string.
	 */
	public BMLString(String string)
	{
		// A null or empty input becomes one space, so charAt(0) below never fails. Such a string
		// has plain text and format NONE.
		if (string == null || string.length() == 0)
			m_bmlString = " ";
		else
			m_bmlString = string;
		
		m_first = m_bmlString.charAt(0);
		m_last = m_bmlString.charAt(m_bmlString.length() - 1);
	}
	
	/**
	 * Returns whether this BML string contains any plain text.
	 * A BML string can consists only of control characters.
	 * @return true is this bml string contains plaintext.
	 */
	public boolean hasPlainText()
	{
		// False only when every character is in the control range, such as a line made purely of
		// box-drawing characters.
		for (int i = 0; i < m_bmlString.length(); i ++ )
			if (!isControl(m_bmlString.charAt(i)))
				return true;
		
		return false;
	}
	
	/**
	 * Retrieves the real plain text.
	 * @return the plaintext of this BMLString.
	 */
	public String getPlainText()
	{
		String result = m_bmlString;
		
		// replace all control chars by spaces.
		int length = result.length();
		// Replacing a char with a char keeps the length, so the precomputed bound stays valid.
		// Each replace changes every occurrence of that character at once.
		for (int i = 0; i < length; i ++)
		{
		    char character = result.charAt(i);
		    if (isControl(character))
		        result = result.replace(character, ' ');
		}
		
		return result;
	}
	
	/**
	 * Returns whether the specified character occurs in the BML string.
	 * @param character The character.
	 * @return true if the character occurs in the BML string, otherwise, false.
	 */
	private boolean contains(int character)
	{
        for (int i = 0; i < m_bmlString.length(); i ++)
        	if (character == m_bmlString.charAt(i))
        		return true;
        
        return false;
	}
	
	/**
	 * Returns the format of the BML string.
	 * @return the format of the BML string.
	 */
	public FORMAT getFormat()
	{
        // Vertical checks come first, so a string starting with LEFT_TOP and ending with VERTICAL
        // yields VERTICAL_RIGHT.
        if (m_first == VERTICAL)
        {
        	// A single VERTICAL character is both first and last; the length test makes it
        	// VERTICAL_LEFT.
        	if (m_last == VERTICAL && m_bmlString.length() > 1)
        		return FORMAT.VERTICAL_LEFT_AND_VERTICAL_RIGHT;
        	else
        		return FORMAT.VERTICAL_LEFT;
        }
        else if (m_last == VERTICAL)
        	return FORMAT.VERTICAL_RIGHT;
        else if (m_first == LEFT_TOP)
        	if (m_last == RIGHT_TOP)
                return FORMAT.CORNER_LEFT_AND_RIGHT_TOP;
            else
                return FORMAT.CORNER_LEFT_TOP;
        else if (m_first == LEFT_BOTTOM)
            if (m_last == RIGHT_BOTTOM)
                return FORMAT.CORNER_LEFT_AND_RIGHT_BOTTOM;
            else
                return FORMAT.CORNER_LEFT_BOTTOM;
        else if (m_last == RIGHT_TOP)
            return FORMAT.CORNER_RIGHT_TOP;
        else if (m_last == RIGHT_BOTTOM)
            return FORMAT.CORNER_RIGHT_BOTTOM;            
        else if (contains(HORIZONTAL))
        	return FORMAT.HORIZONTAL;
        else
        	return FORMAT.NONE;
	}
	
	/**
	 * Returns whether the specified character is a ccBase control character.
	 * @param character The character.
	 * @return true if the specified character is a ccBase control character.
	 */
	private boolean isControl(int character)
	{
		// Every char from 0x2500 through 0x256C counts as control, including all six constants
		// above, so getPlainText blanks them.
		return ((character >= HORIZONTAL) && (character <= 0x256C));
	}
}
