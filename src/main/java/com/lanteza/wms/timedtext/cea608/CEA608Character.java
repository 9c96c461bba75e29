package com.lanteza.wms.timedtext.cea608;

// One cell of a caption row: the character last drawn there.
public class CEA608Character
{
	/**
	 * Null until a character is drawn in the cell.
	 */
	private Character character = null;

	public void drawCharacter(Character character)
	{
		this.character = character;
	}

	public Character getCharacter()
	{
		return character;
	}
}
