/*
 * Exposes a MediaReaderEncInfo holding the encryption method and PlayReady decryption key.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderEncInfo
{
	MediaReaderEncInfo getEncInfo();
}
