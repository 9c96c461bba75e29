package com.lanteza.wms.mediawriter.webm;

// an open EBML master element: where its size field and its data start
public class WebMWriterGroupItem
{
	private long id = 0;
	private int sizePosition = 0;
	private int dataPosition = 0;

	/**
	 * dataPosition lies 8 bytes past sizePosition, where pushGroupStart reserved the size field.
	 */
	public WebMWriterGroupItem(long id, int sizePosition, int dataPosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
		this.dataPosition = dataPosition;
	}

	public long getId()
	{
		return id;
	}

	public int getSizePosition()
	{
		return sizePosition;
	}

	public int getDataPosition()
	{
		return dataPosition;
	}
}
