package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public int getType();

	public void setType(int type);

	public boolean isAudio();

	public boolean isVideo();

	public int getCodecId();

	public void setCodecId(int codecId);

	public byte[] getCodecConfig();

	public void setCodecConfig(byte[] codecConfig);

	public int getSerializeSize();

	public int serialize(byte[] data, int pos);

	public int deserialize(byte[] data, int pos, int endPos);

	public String toCodecsStr();
}
