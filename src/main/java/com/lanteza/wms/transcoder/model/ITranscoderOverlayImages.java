/*
 * Takes overlay image frames keyed by an int id.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayImages
{
	public void addOverlayImage(int id, TranscoderVideoOverlayFrame img);
}
