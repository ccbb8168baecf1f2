package com.lanteza.wms.mediareader.mp3;

/**
 * Per reader node data of MediaReaderMP3; the reader declares it and sets no member of it.
 */
public class MediaReaderMP3NodeData
{
}
