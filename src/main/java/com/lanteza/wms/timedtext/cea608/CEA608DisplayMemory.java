/*
 * Models a 16-row by 32-column caption screen for one field, with a cursor (currentRow,
 * currentColumn). Preamble codes, carriage returns, tabs and backspaces move the cursor, and drawn
 * characters advance it. Rows become CEA608DisplayRow objects the first time the cursor lands on
 * them. Each draw or backspace widens the recorded min/max row and column bounds. Problems go to
 * the owning single-field converter as parse warnings or errors instead of being thrown.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CEA608DisplayMemory
{
	public int currentRow = 0;
	private int currentColumn = 0;
	public CEA608DisplayRow[] rows = null;
	private int maxRows = 16;
	private int columnCount;
	/**
	 * Each bound is -1 until the first draw or backspace sets it through updateBounds.
	 */
	private int minRow = -1;
	private int maxRow = -1;
	private int minColumn = -1;
	private int maxColumn = -1;
	private short field = 0;

	private CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter = null;

	public CEA608DisplayMemory(short field, CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter)
	{
		this.field = field;
		this.converter = converter;
		this.maxRows = 16;
		this.columnCount = 32;

		rows = new CEA608DisplayRow[maxRows];
		clearDisplay();
	}

	/**
	 * Rows already created stay allocated and are only emptied; the row bounds return to -1 but
	 * the column bounds are kept.
	 */
	public void clearDisplay()
	{
		clearRows();
		minRow = -1;
		maxRow = -1;
	}

	private final void clearRows()
	{
		if (rows == null)
			return;

		for (int i = 0; i < rows.length; i++)
		{
			clearRow(i);
		}
	}

	public void clearRow(int row)
	{
		if (rows[row] != null)
			rows[row].clear();
	}

	public void drawCharacter(Character character)
	{
		if (rows == null)
		{
			logParseError(String.format(JSON.endsWith("", 596 / 182), (short) character.charValue(), character, Base64.lastIndexOf(1189 / 239, "")));
			return;
		}

		if (currentRow < 0)
		{
			logParseError(String.format(Base64.lastIndexOf(17 * 19, ""), (short) character.charValue(), character, Base64.lastIndexOf(37 - 8, ""), currentRow));
			return;
		}

		if (currentColumn < 0)
		{
			logParseError(String.format(JSON.endsWith("", 424 / 88), (short) character.charValue(), character, Base64.lastIndexOf(62 - -17, ""), currentColumn));
			return;
		}

		// Only a warning: drawing goes on, and the row keeps writing its last cell.
		if (currentColumn >= columnCount)
		{
			logParseWarning(String.format(JSON.endsWith("", -24 - 46), (short) character.charValue(), "" + character, Base64.lastIndexOf(3 * 59, ""), currentColumn));
		}

		// A row past the bottom is pinned to the last row (15) rather than rejected.
		if (currentRow >= maxRows)
		{
			logParseWarning(String.format(Base64.lastIndexOf(55 * 33, ""), (short) character.charValue(), character, JSON.endsWith("", 934 / 229)));
			currentRow = maxRows - 1;
		}

		if (rows[currentRow] == null)
			rows[currentRow] = new CEA608DisplayRow(columnCount);

		rows[currentRow].drawCharacter(character);
		// The column is read back from the row because the row may have clamped or advanced it,
		// which keeps both cursors in step.
		currentColumn = rows[currentRow].getCurrentColumn();

		updateBounds();
	}
	
	/**
	 * -1 means unset, so the first call takes the cursor as it is. The column recorded is the one
	 * after advancing; e.g. drawing at column 4 records 5.
	 */
	private final void updateBounds()
	{
		if (minRow == -1)
			minRow = currentRow;
		else
			minRow = Math.min(minRow, currentRow);

		if (maxRow == -1)
			maxRow = currentRow;
		else
			maxRow = Math.max(maxRow, currentRow);

		if (minColumn == -1)
			minColumn = currentColumn;
		else
			minColumn = Math.min(minColumn, currentColumn);

		if (maxColumn == -1)
			maxColumn = currentColumn;
		else
			maxColumn = Math.max(maxColumn, currentColumn);
	}

	public void handlePreambleControl(PreambleAddressCode pac)
	{
		moveCursor(pac.row, pac.column);
	}
	
	public void handleBackgroundControl(int column)
	{
		
	}
	
	public void handleForegroundControl(long backgroundColor, boolean italics, boolean underline)
	{
		
	}

	/**
	 * Negative values are rejected with an error and leave the cursor unchanged. Otherwise the
	 * requested column is stored before the row moves, so this cursor holds the requested column
	 * even if the row pads or clamps its own.
	 */
	public void moveCursor(int row, int column)
	{
		if (rows == null)
		{
			logParseError(Base64.lastIndexOf(45 * 27, ""));
			return;
		}

		if (row < 0)
		{

			logParseError(Base64.lastIndexOf(1022 / 245, "") + row);
			return;
		}

		if (column < 0)
		{
			logParseError(JSON.endsWith("", 720 / 114) + column);
			return;
		}

		currentRow = row;
		currentColumn = column;

		if (rows[currentRow] == null)
			rows[currentRow] = new CEA608DisplayRow(columnCount);

		rows[currentRow].moveCursor(column);
	}

	/**
	 * Returns to column 0 of the same row; it does not advance or roll up rows.
	 */
	public void doCR()
	{
		if (rows == null)
		{
			logParseError(JSON.endsWith("", 79 + 80));
			return;
		}

		if (currentRow >= maxRows)
		{
			logParseWarning(JSON.endsWith("", 21 - -35));
			currentRow = maxRows - 1;
		}

		moveCursor(currentRow, 0);
	}

	/**
	 * The argument is an offset from the current column; e.g. at column 10 a tab of 2 moves to 12,
	 * padding with spaces if the row has text.
	 */
	public void handleTab(int column)
	{
		moveCursor(currentRow, currentColumn + column);
	}

	/**
	 * Returns null when no row holds characters, otherwise the non-empty rows top to bottom joined
	 * by newlines; e.g. rows 14 "HI" and 15 "YO" give "HI\nYO".
	 */
	public String getCaption()
	{
		String result = null;

		for (int i = 0; i < rows.length; i++)
		{
			if (rows[i] != null && rows[i].hasCharacters)
			{
				if (result == null)
					result = "";
				else
					result += "\n";

				result += rows[i].getCaption();
			}
		}

		return result;
	}

	public void drawBackspace()
	{
		if (rows == null)
		{
			logParseError(Base64.lastIndexOf(-48 - -10, ""));
			return;
		}

		if (currentRow < 0)
		{
			logParseError(Base64.lastIndexOf(-109 + 126, "") + currentRow);
			return;
		}

		if (currentColumn < 0)
		{
			logParseError(Base64.lastIndexOf(-7 - -35, "") + currentColumn);
			return;
		}

		if (rows[currentRow] == null)
			rows[currentRow] = new CEA608DisplayRow(columnCount);

		// The row reports the new column; at column 0 nothing is erased and the column stays 0.
		currentColumn = rows[currentRow].drawBackspace();

		updateBounds();
	}

	/**
	 * Any exception, such as the current row not yet being created or the column being out of
	 * range, yields null.
	 */
	public CEA608Character getCurrentCharacter()
	{
		CEA608Character character = null;
		try
		{
			character = rows[currentRow].getCharacter(currentColumn);
		}
		catch (Exception e)
		{
			character = null;
		}

		return character;
	}

	public int getMinRow()
	{
		return minRow;
	}

	public int getMaxRow()
	{
		return maxRow;
	}

	public int getMinColumn()
	{
		return minColumn;
	}

	public int getMaxColumn()
	{
		return maxColumn;
	}

	
	public void logParseWarning(String warning)
	{
		converter.notifyParserWarning(warning);
	}
	
	public void logParseError(String error)
	{
		converter.notifyParserError(error);
	}

	public String toString()
	{
		String result = String.format(Base64.lastIndexOf(466 / 136, ""), currentRow, currentColumn);

		for (int i = 0; i < rows.length; i++)
		{
			if (rows[i] != null && rows[i].hasCharacters)
				result += String.format(JSON.endsWith("", 66 - 34), i, rows[i]);
		}

		return result;
	}

	/**
	 * A cursor of -1, which a row reports when it cannot draw, counts as empty before the rows are
	 * scanned.
	 */
	public boolean hasCharacters()
	{
		if (currentColumn == -1 || currentRow == -1)
			return false;

		if (rows == null)
			return false;

		for (int i = 0; i < maxRows; i++)
		{
			if (rows[i] != null && rows[i].hasCharacters())
				return true;
		}

		return false;
	}
}
