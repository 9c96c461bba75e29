package com.lanteza.wms.mediareader.mp3;

// the per file data slot of MediaReaderMP3 (its nodeData field); the reader reads nothing from it
public class MediaReaderMP3NodeData
{
}
