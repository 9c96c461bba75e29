/*
 * An atom that can carry a PlayReadyTrackInfo beside what QTAtom holds, set and read through one
 * setter and getter; both constructors only forward to QTAtom.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

// protection scheme information: the PlayReady track encryption it holds
public class QTAtomsinf extends QTAtom
{
	/**
	 * Null unless the setter was called, and the getter returns null then, so callers must check
	 * it.
	 */
	PlayReadyTrackInfo playReadyTrackInfo = null;

	public QTAtomsinf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomsinf(QTAtom src)
	{
		super(src);
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return playReadyTrackInfo;
	}

	public void setPlayReadyTrackInfo(PlayReadyTrackInfo playReadyTrackInfo)
	{
		this.playReadyTrackInfo = playReadyTrackInfo;
	}
}
