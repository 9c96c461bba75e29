/*
 * Holds one caption row as a fixed array of character cells with its own cursor column. Drawing
 * writes at the cursor and advances it; at the right edge the last cell is overwritten again. The
 * hasCharacters flag is set on draw and recomputed by a scan after a backspace. clear replaces the
 * array but leaves the cursor where it was.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEA608DisplayRow
{
	public boolean hasCharacters = false;
	public int currentColumn = 0;
	public CEA608Character[] characters = null;
	private int columnCount = 32;

	public CEA608DisplayRow(int columnCount)
	{
		this.columnCount = columnCount;
		currentColumn = 0;

		clear();
	}

	public void clear()
	{
		hasCharacters = false;
		characters = new CEA608Character[columnCount];
	}

	public int drawCharacter(Character character)
	{
		if (!isUsable())
		{
			currentColumn = -1;
			return currentColumn;
		}

		// At the edge the cursor steps back so the last cell is rewritten; e.g. with 32 columns a
		// draw at 32 writes cell 31 and the cursor returns to 32.
		if (currentColumn == columnCount)
			currentColumn--;

		if (characters[currentColumn] == null)
			characters[currentColumn] = new CEA608Character();

		characters[currentColumn].drawCharacter(character);
		hasCharacters = true;
		currentColumn++;
		return currentColumn;
	}

	public int getCurrentColumn()
	{
		return currentColumn;
	}

	public void setCurrentColumn(int column)
	{
		currentColumn = column;
	}
	
	/**
	 * On a row that has text, moving right pads the gap with spaces so later text lines up; e.g.
	 * moving from 3 to 6 draws three spaces. Otherwise the cursor simply jumps. Either way it is
	 * capped at the last column.
	 */
	public void moveCursor(int tocolumn)
	{
		if (hasCharacters && tocolumn > currentColumn)
		{
			for (int i = currentColumn; i < tocolumn; i++)
			{
				if (i < columnCount)
					drawCharacter(' ');
			}
		}
		else
		{
			currentColumn = tocolumn;
		}
		
		if (currentColumn >= columnCount)
			currentColumn = columnCount - 1;
	}

	private final boolean isUsable()
	{
		if (characters == null)
			return false;

		if (currentColumn < 0)
		{
			System.out.println(Base64.lastIndexOf(61 * 41, "") + currentColumn);
			return false;
		}

		return true;
	}

	public String toString()
	{
		String s = "";
		for (CEA608Character c : characters)
		{
			if (c == null)
				s += "";
			else
				s += c.getCharacter();
		}

		return s;
	}

	public String getCaption()
	{
		// Empty cells add nothing, so text on both sides of an unpadded gap runs together.
		String s = "";
		for (CEA608Character c : characters)
		{
			if (c != null)
				s += c.getCharacter();
		}

		return s;
	}

	public CEA608Character getCharacter(int col)
	{
		CEA608Character character = null;
		try
		{
			character = characters[col];
		}
		catch (Exception e)
		{
			character = null;
		}

		return character;
	}

	/**
	 * Erases the cell left of the cursor and moves onto it; at column 0 it does nothing.
	 */
	public int drawBackspace()
	{
		if (currentColumn <= 0)
			return currentColumn;

		currentColumn--;

		characters[currentColumn] = null;

		hasCharacters = hasAnyCharacters();

		return currentColumn;
	}

	private final boolean hasAnyCharacters()
	{
		for (CEA608Character character : characters)
		{
			if (character != null)
				return true;
		}

		return false;
	}

	public boolean hasCharacters()
	{
		return hasCharacters;
	}
}
