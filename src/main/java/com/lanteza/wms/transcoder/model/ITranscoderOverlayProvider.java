/*
 * Sets or clears the overlay frame at an int index.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int index, TranscoderVideoOverlayFrame overlayFrame);

	public void clearOverlay(int index);
}
