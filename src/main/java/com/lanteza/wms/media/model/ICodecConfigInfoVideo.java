package com.lanteza.wms.media.model;

public interface ICodecConfigInfoVideo
{
	public int getFrameWidth();

	public int getFrameHeight();

	public int getDisplayWidth();

	public int getDisplayHeight();

	public int getProfile();

	public int getLevel();

	public double getFrameRate();

	public int getCodec();
}
