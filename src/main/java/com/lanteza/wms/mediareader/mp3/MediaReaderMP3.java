/*
 * Reads an MP3 file for a media stream and turns its frames into audio messages. open parses the
 * first frame to fix sample rate, frame size and channel count, estimates frame count and
 * duration, gathers ID3 tags and the duration into serialized AMF metadata, and picks the one-byte
 * audio header. seek maps a time onto a byte offset by proportion and resynchronises on a frame.
 * writePackets reads frames from the current position, advances currentSample and the cursor's
 * timecodes, and writes RTMP chunks, WOWZ frames or AMFPacket objects. Callers set the item and
 * properties before init, and call init before open.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3
  implements IMediaReader
{
  /**
   * Underlying random-access source created in init, opened in open and closed in close;
   * getLength, getPath and getStreamPosition read it directly.
   */
  protected IRandomAccessReader fileStream = null;
  /**
   * Read-ahead wrapper around fileStream; the decoder reads through it, so its file pointer is the
   * position of the next frame to decode.
   */
  protected ScheduledRandomAccessReaderWrapper fileReader = null;

  /**
   * Frame decoder built on fileReader in open; close sets it to null, and the writePackets methods
   * treat null as end of stream.
   */
  protected MP3BufferedDecoder bitstream = null;
  /**
   * Keeps open and readMetadata to one error log line per open; open clears it before reading.
   */
  protected boolean errorReported = false;

  protected IMediaStream stream = null;
  /**
   * Monitor guarding decoder and cursor updates; init replaces it with the stream object when a
   * stream is given.
   */
  protected Object lock = new Object();
  
  protected String mediaReaderType = JSON.endsWith("", -62 - -27); 
  protected String mediaReaderExt = Base64.lastIndexOf(39 * 35, "");

  /**
   * Source of the file extension that init passes to the reader factory, so setMediaReaderItem
   * must be called before init.
   */
  protected MediaReaderItem mediaReaderItem = null;  
  protected MediaReaderMP3NodeData nodeData = null;
  
  /**
   * Sample rate in Hz from the first frame; zero means unknown, and the duration formulas skip the
   * division in that case.
   */
  protected int frequency = 0;
  protected int bitrate = 0;
  protected int samplesPerFrame = 0;
  /**
   * Audio payload bytes: file length minus the leading bytes before the first frame and the
   * trailing tag bytes.
   */
  protected long streamSize = 0;
  protected long headerOffset = 0;
  protected long tailOffset = 0;
  protected long maxFrames = 0;
  /**
   * Duration in milliseconds; -1 means not yet computed, which makes getDuration scan the file
   * itself, and close restores -1.
   */
  protected long duration = -1;
  protected long length = 0;
  protected int channels = 0;
  protected int layers = 3;
  protected List metaData = null;
  protected boolean justID3Tags = false;
  protected boolean readID3Tags = true;
  protected boolean readAttachedPictures = true;
  
  protected String basePath = "";
  protected String mediaName = "";
  protected String mediaExtension = Base64.lastIndexOf(517 / 88, "");
  
  /**
   * Sample index of the next frame to send; each written frame adds samplesPerFrame, and sample2TC
   * turns it into a millisecond timecode.
   */
  protected long currentSample = 0;
  
  /**
   * Set after the first zero frame size is logged, so later occurrences stop the write loop
   * without logging again.
   */
  protected boolean bitrateErrorSent = false;
  
  /**
   * Read-ahead buffer size and refill threshold passed to the wrapper in init; the threshold
   * defaults to half the size unless configured.
   */
  protected int readAheadSize = 16384;
  protected int readAheadTrigger = readAheadSize/2;
  protected String randomAccessReaderClass = Base64.lastIndexOf(1139 / 209, "");
  protected IApplicationInstance appInstance = null;
  
  /**
   * When on and the file is not VBR, frame count is re-estimated from the measured byte distance
   * between the first frames rather than from the header.
   */
  protected boolean calculateMoreAccurateFrameSize = false;
  protected int calculateMoreAccurateFrameWindow = 100;
  protected boolean isVBR = false;

  /**
   * Number of bytes read at an estimated seek offset in which a frame sync is searched for.
   */
  public static final int SYNCBLOCKSIZE = 10240;
  
  protected long saveLastAudioPos = 0;
  protected int saveLastAudioSize = 0;
  
  /**
   * Per-frame scratch: the 4-byte MP3 frame header, the 1-byte FLV audio tag header, and a 12-byte
   * area that fits the largest RTMP chunk header (1 basic, 3 timestamp, 3 length, 1 type, 4 stream
   * id).
   */
  protected byte[] syncHeader;
  protected byte[] packetHeader;
  protected byte[] workBuffer;

  protected MP3HeaderData header = null;
  
  /**
   * Pictures from ID3v2 tags keyed by picture type, so a later picture of the same type replaces
   * an earlier one.
   */
  protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
  
  public MediaReaderMP3()
  {
    syncHeader = new byte[4];
    packetHeader = new byte[1];
    workBuffer = new byte[12];
        
    // FLV audio header 0x2F: sound format 2 (MP3) in the high nibble, then 44 kHz, 16-bit, stereo;
    // readMetadata recomputes it from the file.
    packetHeader[0] = (byte)(2 << 4 | 0xF);
  }

  public void setProperties(WMSProperties properties)
  {
	// Reads each option from the application properties, keeping the current field value as the
	// default when the key is absent.
	justID3Tags = properties.getPropertyBoolean(Base64.lastIndexOf(47 + 65, ""), false);
	readID3Tags = properties.getPropertyBoolean(JSON.endsWith("", 625 / 134), readID3Tags);
	readAttachedPictures = properties.getPropertyBoolean(JSON.endsWith("", -49 - 31), readAttachedPictures);
	readAheadSize = properties.getPropertyInt(Base64.lastIndexOf(34 + 38, ""),readAheadSize);
	// The trigger is reset to half the new size first, so an explicit trigger property overrides
	// it but a size change alone still keeps the trigger at half.
	readAheadTrigger = readAheadSize/2;
	readAheadTrigger = properties.getPropertyInt(JSON.endsWith("", -49 - 41),readAheadTrigger);	
	randomAccessReaderClass = properties.getPropertyStr(Base64.lastIndexOf(48 + 5, ""), randomAccessReaderClass);
	calculateMoreAccurateFrameSize = properties.getPropertyBoolean(Base64.lastIndexOf(27 * 15, ""), calculateMoreAccurateFrameSize);
	calculateMoreAccurateFrameWindow = properties.getPropertyInt(JSON.endsWith("", -22 - -48), calculateMoreAccurateFrameWindow);
	
    if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
    {
	  WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(606 / 125, "") + readAheadSize);
	  WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(558 / 93, "") + readAheadTrigger);
	  WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 23 * 5) + justID3Tags);
	  WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 84 + 109) + readID3Tags);
	  WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(8 + 123, "") + readAttachedPictures);
	  WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 26 + 37) + randomAccessReaderClass);
    }
  }
  
  public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
  {
	this.mediaReaderItem = mediaReaderItem;  
  }
  
  public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
  {
    this.appInstance = appInstance;
    
	this.stream = stream;
	
	// Synchronizing on the stream itself lets this reader share one monitor with code that locks
	// the same stream object; without a stream a private object is used.
	lock = stream==null?lock:stream;
	
    this.mediaReaderType = this.mediaReaderType.toLowerCase();
    mediaReaderExt = this.mediaReaderType;
	
	this.basePath = basePath;
	this.mediaName = mediaName;
	// Needs mediaReaderItem to be set already; the extension is passed on to the reader factory
	// below.
	this.mediaExtension = mediaReaderItem.getFileExtension();
	
    // Reader and read-ahead wrapper are built here but not opened; open does that, and
    // setProperties must run first because the wrapper takes the read-ahead sizes now.
    fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
	fileReader = new ScheduledRandomAccessReaderWrapper(stream, fileStream, readAheadSize, readAheadTrigger);	
		
	appInstance.notifyMediaReaderInit(this, stream);
  }
  
  public void open(String filePrefix, String fileExt)
  {
    synchronized(lock)
    {
	    // Reopening closes the previous file first, which also resets the derived frame fields.
	    if (fileStream.isOpen())
	      close();
	    
	    try
	    {
	      fileStream.open();
	      fileReader.open();
	      // A fresh decoder is built on each open so it starts at the file start of the newly
	      // opened reader.
	      bitstream = new MP3BufferedDecoder(fileReader);
	      
	      errorReported = false;
	      
	      appInstance.notifyMediaReaderOpen(this, stream);
	      
	      // readMetadata throws when no positive duration can be derived; the catch below logs it
	      // once and leaves the file open but with duration not positive, so the writePackets
	      // methods report the end at once.
	      readMetadata();
	      
	      appInstance.notifyMediaReaderExtractMetaData(this, stream);
	    }
	    catch (Exception e)
	    {
	      if (!errorReported)
	    	  WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 370 / 109) + e.toString());
	      
	      errorReported = true;
	    }
    }
  }

  public void close()
  {	
	try
	{
	  // Decoder, read-ahead wrapper and file are closed in that order, each in its own try so a
	  // failure in one does not stop the others.
	  synchronized(lock)
	  {
		
		if (bitstream!=null)
			bitstream.close();
		bitstream = null;
		
		try
		{
		  if (fileReader != null)
		  {
	    	  WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 465 / 102));
		    fileReader.close();
		  }
		}
		catch (Exception e)
		{
    	  WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 51 * 31) + e.toString());
		}
		
		try
		{
		  if (fileStream != null)
		  {
	    	  WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 29 * 33));
		    fileStream.close();
		  }
		}
		catch (Exception e)
		{
    	  WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(479 / 76, "") + e.toString());
		}
		
		// Derived values go back to their unopened state; duration returns to -1 so getDuration
		// will recompute from the file.
		frequency = 0;
		samplesPerFrame = 0;
		streamSize = 0;
		maxFrames = 0;
		headerOffset = 0;
		tailOffset = 0;
		duration = -1;
		length = 0;
		bitrate = 0;
	  }
	    
	  appInstance.notifyMediaReaderClose(this, stream);
	}
	catch (Exception e)
	{
  	  WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(47 * 3, "") + e.toString());
  	  e.printStackTrace();
	}
  }

  public boolean isOpen()
  {
	  if(fileStream != null)
		  return fileStream.isOpen();
	  return false;
  }
  
  protected void readMetadata()
    throws Exception
  {    
    try
    {
      // Parses the first frame for format values, derives frame count and duration, optionally
      // refines them, builds metadata, then chooses the packet header and rewinds.
      length = fileStream.length();
	
	  MP3HeaderData header = bitstream.readFrame();
	  
	  if (header != null)
	  {
		frequency = header.frequency();
		bitrate = header.bitrate();
		samplesPerFrame = header.samples_per_frame();
		headerOffset = bitstream.header_pos();
		tailOffset = bitstream.tail_size();
		// Example: a 4,000,128-byte file with 128 leading bytes and 0 trailing bytes gives
		// streamSize 4,000,000.
		streamSize = length - headerOffset - tailOffset;
		isVBR = header.vbr();

		maxFrames = header.max_number_of_frames((int)streamSize);
		
		if (frequency > 0)
			duration = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency);
		else
			duration = 0;
		
		// Only channel mode 3 is mono; the three other modes all give two channels, and any other
		// value leaves channels unchanged.
		switch (header.mode())
		{
	      case 0: // Stereo
	        channels = 2;
	        break;
	      case 1: // Joint stereo (Stereo)
	        channels = 2;
	        break;
	      case 2: // Dual channel (Stereo)
	        channels = 2;
	        break;
	      case 3: // Single channel (Mono)
	        channels = 1;
	        break;
	    }
	    layers = header.layer();
	    
	    // ID3 decoding runs before the duration entry is added below, because decodeID3V2Tags
	    // resets metaData and would drop that entry if run later.
	    if (readID3Tags)
	    	decodeID3V2Tags();
	    
	    // Releases the decoded first frame so the decoder can move on; the stream is rewound later
	    // before any playback.
	    bitstream.closeFrame();
	  }
    }
    catch (Exception e)
    {
      if (!errorReported)
    	  WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(323 / 56, "") + e.toString());
      
      errorReported = true;
    }
    
    if (calculateMoreAccurateFrameSize && isVBR == false)
    {
      try
      {
		// Measures real frame spacing from the file start, since a header-based estimate can be
		// off for this file.
		bitstream.rewind();
		
		// Average the byte distance between consecutive frames over a window of frames
		long pos = -1;
		int averageSize = 0;
		int averageCount = 0;
		
		do
		{
		  // pos is -1 before the first frame, so the first pass only records a start position;
		  // each later pass adds the pointer advance of one frame.
		  if (pos > 0)
		  {
		    averageSize += fileReader.getFilePointer() - pos;
		    averageCount++;
		    
		    // Stops after window + 1 distances (101 with a window of 100) or at end of stream,
		    // whichever comes first.
		    if (averageCount > calculateMoreAccurateFrameWindow)
		      break;
		  }
		  
		  pos = fileReader.getFilePointer();
		  
		  if (bitstream.readFrame() == null)
		    break;

		  bitstream.closeFrame();
		}
		while(true);
		  
		if (averageCount > 0)
		{
		  double avg = (double)averageSize / (double)averageCount;
		  if (avg > 0.0)
		  {
	        // Example: an average of 417.96 bytes over streamSize 4,000,000 gives maxFrames
	        // round(9570.3) = 9570, and duration is recomputed from that.
	        maxFrames = (int)Math.round((double)streamSize / avg);
	        
	        if (frequency > 0)
	          duration = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency);
		  }
		}
      }
      catch (Exception e)
      {
        if (!errorReported)
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(103 + 44, "") + e.toString());
        
        errorReported = true;
      }
    }
    
    // Adds a second metadata entry, after any ID3 entry, holding duration in seconds, a fixed text
    // value, the sample rate and a rate figure.
    if (duration > 0)
    {
      if (metaData == null)
          metaData = new ArrayList();

      AMFDataObj amfObj = new AMFDataObj();
   
      double d = duration / 1000.0;
      amfObj.put(JSON.endsWith("", 99 + 65), new AMFDataItem(d));
      amfObj.put(JSON.endsWith("", 35 * 55), new AMFDataItem(JSON.endsWith("", 1270 / 196)));
      
      if (frequency > 0)
    	  amfObj.put(Base64.lastIndexOf(642 / 178, ""), new AMFDataItem(frequency));
      
      if (streamSize > 0 && duration > 0)
    	  amfObj.put(Base64.lastIndexOf(60 - -51, ""), new AMFDataItem(streamSize * (long)1000 / (duration * (long)1024)));
    	        
      AMFDataList metaObj = new AMFDataList();
      metaObj.add(new AMFDataItem(Base64.lastIndexOf(29 * 61, "")));
      metaObj.add(amfObj);
      
      byte data[] = metaObj.serialize();      
      metaData.add(ByteBuffer.wrap(data));
    }
    
    try
    {
    	// Rewinds so the first written packet starts at the first frame rather than after the
    	// frames read while measuring.
    	bitstream.rewind();
    	
	    // FLV audio header: 0x22 is MP3 with 16-bit samples, mono; adding channels - 1 sets the
	    // stereo bit, and the OR below fills the two rate bits.
	    packetHeader[0] = 0x22;
	    packetHeader[0] += (channels - 1);
	    
	    // Rates of 32 kHz and above map to the 44 kHz code, 22.05 kHz and above to 22 kHz, 11.025
	    // kHz and above to 11 kHz, and lower rates keep code 0.
	    if (frequency >= 32000)
	    	packetHeader[0] |= 0x0C; // 1100; // 44 kHz
	    else if (frequency >= 22050)
	    	packetHeader[0] |= 0x08; // 1000; // 22 kHz
	    else if (frequency >= 11025)
	    	packetHeader[0] |= 0x04; // 0100; // 11 kHz
	    
	    // For clients that pass this check, the header is fixed at the 44 kHz rate code whatever
	    // the real rate, with the stereo bit taken from channels.
	    if(isConfigDecodeCapable(stream))
	    {
		    packetHeader[0] = 0x2E; // 0010
		    if (channels >= 2)
		    	packetHeader[0] |= 0x01; 	// stereo
	    }

    }
    catch (Exception e)
    {
      if (!errorReported)
    	  WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 19 * 61) + e.toString());
      
      errorReported = true;
    }
    
    // Without a positive duration the file is treated as unreadable; open catches this exception.
    if (duration <= 0)
    	throw new Exception(Base64.lastIndexOf(-23 - 52, "") + mediaName);	  
  }
  
  protected boolean isConfigDecodeCapable(IMediaStream stream)
  {
	  // Returns true only when the stream has a client and that client's version test result is
	  // zero or more; a null stream or client gives false.
	  if(stream != null)
	  {
		  IClient client = stream.getClient();
		  if(client != null)
		  {
			  if(client.testFlashVersion(new int[]{})>=0)
				  return true;
		  }
	  }
	  
	  return false;
  }

  protected void decodeID3V2Tags()
  {
	IRandomAccessReader rar = null;
	try
	{
		// A separate reader is opened just to get the file path; the tag library then reads the
		// file through its own File handle.
		rar = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		IRandomAccessReader fileStreamLocal = rar;
		fileStreamLocal.open();
	    
		int count = 0;
		AMFDataObj metaObj = new AMFDataObj();
		MP3File mp3file = new MP3File(new File(fileStreamLocal.getPath()), false);
		if (mp3file!=null)
		{
			// Maps frame or field ids to a map whose name entry renames the metadata key; with no
			// stream the map is empty, so raw ids are used as keys.
			Map mp3TagMap = stream!=null?stream.getStreams().getVHost().getMp3TagMap():new HashMap();
			
			if (mp3file.hasID3v2Tag())
			{
				Iterator it = mp3file.getID3v2Tag().iterator();
	            while(it.hasNext())
	            {
	            	// Placeholder type and body kept outside the try so the log lines in the catch
	            	// blocks can show them even if the frame fails part way.
	            	String frameBody = JSON.endsWith("", 37 + 110);
	            	String frameType = JSON.endsWith("", 27 * 45);
	            	try 
	            	{
	            		AbstractID3v2Frame id33v2Frame = (AbstractID3v2Frame)it.next();
	            		AbstractMP3FragmentBody id33v2FrameBody = id33v2Frame.getBody();
	            		if (id33v2FrameBody != null)
		            	{
		            		frameType = id33v2Frame.getIdentifier();
		            		String frameTypeId = frameType;
		            		// Frame ids longer than four characters are cut to four for the
		            		// picture check and the tag map lookup, while the untruncated
		            		// identifier is still used as the default key.
		            		if (frameTypeId.length()>4)
		            				frameTypeId = frameTypeId.substring(0, 4);
		            		
		            		frameBody = id33v2FrameBody.getBriefDescription();
		            		// Frames without a brief description are skipped entirely: no picture,
		            		// no metadata entry, no count.
		            		if (frameBody != null)
		            		{
		            			// decoded attached picture
		            			if (readAttachedPictures && frameTypeId.equals(JSON.endsWith("", -6 - 26)))
		            			{
		            				int textEncoding = 0;
		            				// 0x10 is the picture type used when the frame has no type
		            				// field.
		            				int pictureType = 0x10;
		            				String mimeType = null;
		            				String description = null;
		            				byte[] pictureData = null;
		            				// Field reads failing here are ignored; whatever was read
		            				// before the failure is kept, and a picture is stored only if
		            				// its data was read.
		            				try
		            				{
		    	            			Long id33v2FrameTextEncoding = (Long)id33v2FrameBody.getObject(Base64.lastIndexOf(113 - 27, ""));
		            					if (id33v2FrameTextEncoding!=null)
		            						textEncoding = id33v2FrameTextEncoding.intValue();
		            					
		    	            			Long id33v2FramePictureType = (Long)id33v2FrameBody.getObject(JSON.endsWith("", -16 - 48));
		            					if (id33v2FramePictureType!=null)
		            						pictureType = id33v2FramePictureType.intValue();
		            					
		            	    			mimeType = (String)id33v2FrameBody.getObject(Base64.lastIndexOf(63 * 43, ""));
		            					description = (String)id33v2FrameBody.getObject(Base64.lastIndexOf(119 - 31, ""));
		            	    			pictureData = (byte[])id33v2FrameBody.getObject(JSON.endsWith("", 37 + 28));
		            				}
		            				catch(Exception e)
		            				{
		            				}
		            				
		            				if (pictureData != null)
		            				{
			            				ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
			            				attachedPicture.setTextEncoding(textEncoding);
			            				attachedPicture.setPictureType(pictureType);
			            				attachedPicture.setPictureData(pictureData);
		
			            				if (mimeType != null)
			            					attachedPicture.setMimeType(mimeType);
			            				if (description != null)
			            					attachedPicture.setDescription(description);
			            					            			
			            				attachedPictures.put(new Integer(pictureType), attachedPicture);
		            				}
		            			}
		            			
		            			// Mapped frames are stored under the configured name; frames
		            			// without a mapping, or whose mapping has no name, keep their full
		            			// frame id.
		            			Map tagMap = (Map)mp3TagMap.get(frameTypeId);
		            			if (tagMap != null)
		            			{
		            				String tagName = (String)tagMap.get(Base64.lastIndexOf(24 - 33, ""));
		            				if (tagName != null)
		            				{
			            				metaObj.put(tagName, new AMFDataItem(frameBody));
		            				}
		            				else
		            					metaObj.put(frameType, new AMFDataItem(frameBody));
		            			}
		            			else
		            				metaObj.put(frameType, new AMFDataItem(frameBody));
		            			
		            			// count tallies entries put, not distinct keys, so a repeated
		            			// frame id overwrites the earlier value but still adds one.
		            			count++;
		            		}
		            	}
	            	}
	            	catch (UnsupportedOperationException f)
	            	{
	            		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 75 - 59) + frameType + JSON.endsWith("", 8 - -3) + frameBody + Base64.lastIndexOf(-50 - 5, "") + f.toString());
	            	}
	            	catch (Exception f)
	            	{
	            		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", -8 - 26) + frameType + JSON.endsWith("", 36 - 20) + frameBody + Base64.lastIndexOf(944 / 206, "") + f.toString());
	            	}
	            }
	        }
			
			if (mp3file.hasID3v1Tag())
			{
	            // The six ID3v1 fields follow one pattern: skip null or empty values, map the
	            // field key through the tag map, put the value, count it; each has its own try so
	            // one failure does not skip the rest.
	            AbstractID3v1 id3v1Tag = mp3file.getID3v1Tag();
		            		            
	            String id3v1DataKey;
	            String id3v1DataValue;
	            
	            // song title
				try
	        	{
					if (id3v1Tag.getSongTitle() != null)	
					{
						if (id3v1Tag.getSongTitle().length() > 0)
			            {
			            	id3v1DataKey = Base64.lastIndexOf(-59 - -8, "");
			            	id3v1DataValue = id3v1Tag.getSongTitle();
			            	Map tagMap = (Map)mp3TagMap.get(id3v1DataKey);
			    			if (tagMap != null)
			           			metaObj.put((String)tagMap.get(Base64.lastIndexOf(99 + 47, "")), new AMFDataItem(id3v1DataValue));
			    			else
		    					metaObj.put(id3v1DataKey, new AMFDataItem(id3v1DataValue));
			            	count++;
			            }
					}
	        	}
	        	catch (UnsupportedOperationException f)
	        	{
	        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(59 - -11, "") + f.toString());
	        	}
	        	catch (Exception f)
	        	{
	        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(191 / 57, "") + f.toString());
	        	}
	            
	            // lead artist
				try
	        	{
					if (id3v1Tag.getLeadArtist() != null)	
					{
						if (id3v1Tag.getLeadArtist().length() > 0)
			            {
			            	id3v1DataKey = JSON.endsWith("", 8 - 5);
			            	id3v1DataValue = id3v1Tag.getLeadArtist();
			            	Map tagMap = (Map)mp3TagMap.get(id3v1DataKey);
			    			if (tagMap != null)
			           			metaObj.put((String)tagMap.get(Base64.lastIndexOf(11 * 27, "")), new AMFDataItem(id3v1DataValue));
			    			else
		    					metaObj.put(id3v1DataKey, new AMFDataItem(id3v1DataValue));
			            	count++;
			            }
					}
	        	}
	        	catch (UnsupportedOperationException f)
	        	{
	        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 16 + 64) + f.toString());
	        	}
	        	catch (Exception f)
	        	{
	        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 13 - 42) + f.toString());
	        	}
				
				// album title
				try
	        	{
					if (id3v1Tag.getAlbumTitle() != null)	
					{
						if (id3v1Tag.getAlbumTitle().length() > 0)
			            {
			            	id3v1DataKey = JSON.endsWith("", 85 + 111);
			            	id3v1DataValue = id3v1Tag.getAlbumTitle();
			            	Map tagMap = (Map)mp3TagMap.get(id3v1DataKey);
			    			if (tagMap != null)
			           			metaObj.put((String)tagMap.get(Base64.lastIndexOf(37 * 25, "")), new AMFDataItem(id3v1DataValue));
			    			else
		    					metaObj.put(id3v1DataKey, new AMFDataItem(id3v1DataValue));
			            	count++;
			            }
					}
	        	}
	        	catch (UnsupportedOperationException f)
				{
	        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(56 + 115, "") + f.toString());
				}
	        	catch (Exception f)
				{
	        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(35 * 25, "") + f.toString());
				}
	
				// year released
				try
				{
					if (id3v1Tag.getYearReleased() != null)	
					{
						if (id3v1Tag.getYearReleased().length() > 0)
			            {
			            	id3v1DataKey = Base64.lastIndexOf(93 - 5, "");
			            	id3v1DataValue = id3v1Tag.getYearReleased();
			            	Map tagMap = (Map)mp3TagMap.get(id3v1DataKey);
			    			if (tagMap != null)
			           			metaObj.put((String)tagMap.get(Base64.lastIndexOf(51 * 5, "")), new AMFDataItem(id3v1DataValue));
			    			else
		    					metaObj.put(id3v1DataKey, new AMFDataItem(id3v1DataValue));
			            	count++;
			            }
					}
				}
				catch (UnsupportedOperationException f)
				{
	        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(895 / 191, "") + f.toString());
				}
				catch (Exception f)
				{
	        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(563 / 172, "") + f.toString());
				}
				
				// song comment
	        	try
	        	{
	        		if (id3v1Tag.getSongComment() != null)	
	        		{
	        			if (id3v1Tag.getSongComment().length() > 0)
	        			{
			            	id3v1DataKey = JSON.endsWith("", -41 - -24);
			            	id3v1DataValue = id3v1Tag.getSongComment();
			            	Map tagMap = (Map)mp3TagMap.get(id3v1DataKey);
			    			if (tagMap != null)
			           			metaObj.put((String)tagMap.get(Base64.lastIndexOf(49 - 55, "")), new AMFDataItem(id3v1DataValue));
			    			else
		    					metaObj.put(id3v1DataKey, new AMFDataItem(id3v1DataValue));
	        				count++;
	        			}
	        		}
	        	}
	        	catch (UnsupportedOperationException f)
	        	{
	        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 961 / 139) + f.toString());
	        	}
	        	catch (Exception f)
	        	{
	        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(13 - 43, "") + f.toString());
	        	}
				
				// song genre
	        	try
	        	{
	        		if (id3v1Tag.getSongGenre() != null)	
	        		{
	        			if (id3v1Tag.getSongGenre().length() > 0)
	        			{
			            	id3v1DataKey = JSON.endsWith("", 55 - 19);
			            	id3v1DataValue = id3v1Tag.getSongGenre();
			            	Map tagMap = (Map)mp3TagMap.get(id3v1DataKey);
			    			if (tagMap != null)
			           			metaObj.put((String)tagMap.get(Base64.lastIndexOf(34 - -25, "")), new AMFDataItem(id3v1DataValue));
			    			else
		    					metaObj.put(id3v1DataKey, new AMFDataItem(id3v1DataValue));
	        				count++;
	        			}
	        		}
	        	}
	        	catch (UnsupportedOperationException f)
	        	{
	        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 47 * 39) + f.toString());
	        	}
	        	catch (Exception f)
	        	{
	        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 932 / 243) + f.toString());
	        	}
	        	
	        	// track number
	        	try
	        	{
	        		if (id3v1Tag.getTrackNumberOnAlbum() != null)	
	        		{
	        			if (id3v1Tag.getTrackNumberOnAlbum().length() > 0)
	        			{
			            	id3v1DataKey = Base64.lastIndexOf(-41 + 107, "");
			            	id3v1DataValue = id3v1Tag.getTrackNumberOnAlbum();
			            	Map tagMap = (Map)mp3TagMap.get(id3v1DataKey);
			    			if (tagMap != null)
			           			metaObj.put((String)tagMap.get(Base64.lastIndexOf(59 - 22, "")), new AMFDataItem(id3v1DataValue));
			    			else
		    					metaObj.put(id3v1DataKey, new AMFDataItem(id3v1DataValue));
	        				count++;
	        			}
	        		}
	        	}
	        	catch (UnsupportedOperationException f)
	        	{
	        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 266 / 61) + f.toString());
	        	}
	        	catch (Exception f)
	        	{
	        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(78 + 60, "") + f.toString());
	        	}
			}
		}
	            	
		boolean debugLogging = false;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
		if (logger.isDebugEnabled())
			debugLogging = true;

		// Clears any earlier metadata so a reopen does not keep entries from the previous file.
		metaData = null;
		    
		if (count > 0)
		{
			if (debugLogging)
			{
	    		// Walks metaObj by index up to count to log each key and value when debug logging
	    		// is on.
	    		for(int i=0; i<count; i++)
	            {
	    			String key = metaObj.getKey(i);
			    	AMFDataItem item = (AMFDataItem)metaObj.get(key);
			    	logger.debug(Base64.lastIndexOf(45 - 48, "") + key + "" + item.toString());
	            }
			}

		    if (metaData == null)
		        metaData = new ArrayList();

			// Serializes a two-element list, a fixed name then the tag object, into one buffer
			// appended to metaData.
			AMFDataList metaList = new AMFDataList();
		    metaList.add(new AMFDataItem(JSON.endsWith("", -2 - 23)));
		    metaList.add(metaObj);
		    byte[] metaBytes = metaList.serialize();
		    
		    metaData.add(ByteBuffer.wrap(metaBytes));
		}
	}
	catch (Exception e)
	{
  	  WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 269 / 47) + e.toString());
  	  e.printStackTrace();
	}
	
	try
	{
		// The extra reader is closed here, outside the main try, so it is released even when tag
		// parsing threw.
		if (rar != null)
			rar.close();
	}
	catch (Exception e)
	{
  	  WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(-64 - -46, "") + e.toString());
	}
  }
  
  /**
   * Returns the serialized metadata buffers built during open, or null if none were made.
   */
  public List getMetadata()
  {
    return metaData;
  }
  
  public void rewind()
  {
    if (bitstream == null)
      return;
    
    synchronized(lock)
    {
    	// Holds the lock so rewinding cannot interleave with a frame being written.
    	bitstream.rewind();
    }
  }
  
  protected long sample2TC(long sample)
  {
    // Sample index to milliseconds; e.g. sample 44,100 at 44,100 Hz is 1000 ms. Divides by
    // frequency, so it needs a parsed header.
    return sample * 1000L / frequency;
  }
  
  protected long sample290(long sample)
  {
    // Sample index on a 90 kHz clock; e.g. sample 44,100 at 44,100 Hz is 90,000.
    return sample * 90000L / frequency;
  }
  
  protected long tc2Sample(long tc)
  {
    // Milliseconds to sample index, the inverse of sample2TC; e.g. 1000 ms at 44,100 Hz is sample
    // 44,100.
    return tc * frequency / 1000L;
  }

  public void touchClient()
  {
	// Marks the stream's client as active during slow seek steps; does nothing without a stream or
	// client.
	if(stream == null)
		return;
	
	IClient client = stream.getClient();
	if(client == null)
		return;
	
	client.touch();
  }
  
  public PlaylistSeekResult seek(long tc, int clipID)
  {
    MP3StreamPosition bs = null;
    
    PlaylistSeekResult result = null;

    // Requests are clamped to 0 at the low end and to duration below; a missing file returns null
    // rather than a result.
    if (tc <= 0L)
      tc = 0L;
    
    if(!fileStream.exists())
    	return null;

    if (duration > 0)
    {
      if (tc > duration)
        tc = duration;
      
      long offset = -1;
      long sample = 0;

      IRandomAccessReader fileStreamLocal = null;

      if (tc <= 0L)
      {
        offset = headerOffset;
        sample = 0;
      }
      else // Estimate file position based on current to total time ratios
      {
        // Byte offset in proportion to time; e.g. headerOffset 128, streamSize 4,000,000, duration
        // 250,000 ms and tc 125,000 gives offset 2,000,128.
        offset = headerOffset + streamSize * tc / duration;
        if (offset >= headerOffset + streamSize)
        {
          offset = headerOffset + streamSize;
          // Targets at or past the payload end go straight to the end, with the sample set to the
          // total sample count.
          sample = maxFrames * samplesPerFrame;
        }
        else
        {
          try
          {
            // Open a new file stream and search for sync-block...
            fileStreamLocal = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
            fileStreamLocal.open();
            
            long chunksize = SYNCBLOCKSIZE;

            // Near the end of the file: step back one frame and read only up to the end
            if ((offset + chunksize) > fileStreamLocal.length())
            {
              // Average bytes per frame, e.g. 4,000,000 / 9570 = 417; backing up one frame leaves
              // room to find a sync word before the end, and the read is cut to the remaining
              // bytes.
              long fs = (maxFrames > 0) ? (streamSize / maxFrames) : 256;
              if (fs > 0 && fs < offset)
                offset -= fs;
              
              chunksize = fileStreamLocal.length() - offset;
            }
            
            fileStreamLocal.seek(offset);
            byte[] buf = new byte[(int)chunksize];
            
            touchClient();
            
            fileStreamLocal.read(buf, 0, buf.length);
            
            touchClient();
            
      	  // Position of the first frame sync found in the buffer, or negative if none.
      	  int pos = MP3Utils.decodeFirstChunkMP3(buf, 0, buf.length, bitrate);
      	  
      	  touchClient();
      	  
            if (pos >= 0)
            {
          	  offset += pos;
          	  // Sample is in proportion to tc, e.g. 9570 × 1152 × 125,000 / 250,000 = 5,512,320.
          	  sample = (maxFrames * samplesPerFrame * tc) / duration;
            }
            else if ((tc * 100.0 / duration)>95.0) // allow sync error to end of stream
            {
          	offset = headerOffset + streamSize;
              sample = maxFrames * samplesPerFrame;
            }
          }
          catch (Exception e)
          {
          }
        }
      }
      
      try
      {
		if (fileStreamLocal != null)
		  fileStreamLocal.close();
      }
      catch (Exception e)
      {
      }

      if (offset >= 0L)
      {
        result = new PlaylistSeekResult(0L);
        
        bs = new MP3StreamPosition(offset, sample);
        // The reported timecode comes from the sample, so it lines up with frame boundaries rather
        // than the requested tc; message type 8 is audio.
        result.setResults(bs, sample2TC(sample), 8, 0);
        result.setVideoStreamPos(null);
      }
    }
    
    // Fallback for unknown duration: position at the first frame with timecode 0.
    if (result == null)
    {
      long offset = headerOffset;
      long sample = 0;

      result = new PlaylistSeekResult(0L);
      
      bs = new MP3StreamPosition(offset, sample);
      result.setResults(bs, 0L, 8, 0);
      result.setVideoStreamPos(null);
    }
    
    return result;
  }
  
  public IMediaReaderStreamPosition getStreamPosition()
  {
	// Pairs the sample counter with the underlying file pointer; with no file the position keeps
	// the sample only.
	MP3StreamPosition pos = new MP3StreamPosition();
	try
	{
	  pos.setSample(currentSample);

	  if (fileStream != null)
		pos.setFilePos(fileStream.getFilePointer());
	} 
	catch (Exception e)
	{
  	  WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 58 + 67) + e.toString());
	}
	
	return pos;
  }
  
  public void setStreamPosition(IMediaReaderStreamPosition pos)
  {
	// Expects an MP3StreamPosition; the cast throws for other types before the try.
	MP3StreamPosition ps = (MP3StreamPosition)pos;
	try
	{
	  // Seeking the read-ahead wrapper repositions the decoder's input, and currentSample restarts
	  // the timecode count from the saved sample.
	  if (fileReader != null)
		  fileReader.seek(ps.getFilePos());
	  
	  currentSample = ps.getSample();
	} 
	catch (Exception e)
	{
  	  WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(51 * 47, "") + e.toString());
	}
  }

  public int rewriteLastPacket(int type, long audioDelta, boolean newPacket, IMediaStream stream, OutputStream outStream, AMFObj amfObj, PlaylistCursor cursor, long[] counters, FastPlaySettings fps)
  {
	return 0;  
  }


  
  public void startPlayback()
  {
  }

  public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj msgOffset, AMFObj msgPlayListItem, AMFObj msgSeekNotify, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings fps, boolean forceKeyFrame)
  {
	return 0;  
  }

  public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj msgOffset, AMFObj msgPlayListItem, AMFObj msgSeekNotify, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings fps, boolean zeroTC)
  {
    int totalSize = 0;
    int packetCount = 0;
    
    // Tag-only mode and files without a positive duration send nothing and report the end at once.
    if(this.justID3Tags)
    {
    	writeResults.setHitEnd(true);
    	return totalSize;
    }
    
    if (duration <= 0)
    {
      writeResults.setHitEnd(true);
      return totalSize;
    }
    
	synchronized(lock)
	{
		// A closed reader has a null decoder, so the call ends as if the stream were finished.
		if(bitstream == null)
		{
	      writeResults.setHitEnd(true);
	      return totalSize;
		}
	}
	
	MP3HeaderData header = null;
	
    try
    {
      long maxTC = writeControl.getMaxTC();
      long lastTC = cursor.getLastAudioTC();

      // Local sample counter copied back to currentSample after each frame, so a later call
      // continues from the next frame.
      long samples = currentSample;

      while (true)
      {
    	// A null header means no more frames; the loop then ends and hitEnd is set below.
    	header = bitstream.readFrame();
    	if(header == null)
    		break;

    	synchronized(lock)
    	{
    		if(cursor.isBreakLoop())
    			break;
		
		    boolean sendAbsAudioTC = cursor.isSendAbsAudioTC();
		    
		    if (bitstream.framesize>0)
		    {
		      int chunkWritten = 0;
		      // Frame body length excluding the 4-byte frame header, which is written separately
		      // from syncHeader.
		      int framesize = bitstream.framesize;
		      // Protocol value 4 selects WOWZ framing; any other value writes RTMP chunk headers
		      // directly.
		      int protocol = IFasterByteArrayOutputStream.getProtocol(outStream);
		
		      int streamId = msgOffset.getId();
		      int streamSrc = this.stream.getSrc();
		      
		      int msgType, msgSize;
		      long msgTC = 0;
		      
		      // Message body is 1 audio header byte plus 4 sync bytes plus the frame body; e.g.
		      // framesize 413 gives msgSize 418.
		      msgSize = framesize + 4 + 1;
		      msgType = 8;
		      
		        boolean msgNew = msgOffset.isNew();
		        // A full header with absolute timecode is sent for a new message channel or when
		        // the cursor asks for absolute audio time.
		        boolean msgAbsTC = msgNew | sendAbsAudioTC;
		
		        msgOffset.setNew(false);
		        
		        if (cursor.isSendAbsAudioTC())
		        {
		        	cursor.setSendAbsAudioTC(false);
		        	
		        	// Absolute timecode adds the cursor's start offset; a negative result means
		        	// the frame falls before the start, so it is dropped and the loop reads the
		        	// next one.
		        	msgTC  = sample2TC(samples) + cursor.getStartTCOffset();
		        	
		        	if(msgTC < 0)
		        	{
		        		bitstream.closeFrame();
		        		continue;
		        	}
		        }
		        else
		        {
		        	// Delta timecode: elapsed time minus the last sent time, e.g. sample 44,100 at
		        	// 44,100 Hz with lastTC 974 gives 26, and lastTC becomes 1000.
		        	msgTC = sample2TC(samples) - lastTC;
		        }
		        
		        lastTC += msgTC;
		        samples += samplesPerFrame;
		        
		        cursor.setLastAudioTC(lastTC);
		        cursor.incAudioPacketCount();
		        cursor.setLastTC(lastTC);
		
		        currentSample = samples;
		        
		        writeResults.setLastTC(lastTC);
		        writeResults.incAudioPackets();
		        
		        packetCount += 1;
		
		        // Special case to initialize timecode
		        boolean extendedTC = false;
		        
		        // zeroTC only zeros the sent timecode; cursor and results above have already been
		        // updated with the real time.
		        if (zeroTC)
		        	msgTC = 0;
		        
		        if (protocol == 4)
		        {
		          WOWZSession wowz = IFasterByteArrayOutputStream.getWOWZSession(outStream);
		          WOWZHeader wh = new WOWZHeader();
		          wh.cid = streamId;
		          wh.timecode = msgTC;
		          wh.isTimecodeAbs = msgAbsTC;
		          wh.size = msgSize;
		          wh.type = msgType;
		          wh.src = streamSrc;
		          wh.updateFlags();
		          
		          msgOffset.setSize(msgSize);
		          msgOffset.setType(msgType);
		          msgOffset.setTimecode(msgTC);
		          msgOffset.setLastSentAbsTimecode(msgNew);
		          msgOffset.setSrc(streamSrc);

		          // WOWZ framing: start marker, header with channel, timecode, size, type and
		          // source, then the 5 header bytes and frame body, then stop marker.
		          totalSize += wowz.sendStart(outStream);
		          totalSize += wowz.writeHeader(outStream, wh);
		          
		          header.getSyncHeader(syncHeader);
		          outStream.write(packetHeader, 0, 1);
		          totalSize += 1;
		          
		          outStream.write(syncHeader, 0, 4);
		          totalSize += 4;
		
				  // counters[1] counts messages; counters[0] receives the byte total at the end.
				  counters[1]++;
				  
				  if (msgSize > 0)
				  {
					  do
					  {
						  // Copies the frame body in pieces no larger than the configured chunk
						  // size, with no extra header between pieces in this framing.
						  int copySize = cursor.getWriteControl().getChunkSize();
						  if (copySize > (framesize-chunkWritten))
							  copySize = (framesize-chunkWritten);
						  
						  try
						  {
							  outStream.write(bitstream.frame_bytes,chunkWritten,copySize);
							  totalSize += copySize;
						  }
						  catch(Exception e)
						  {
							  WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(8 + 116, "") + chunkWritten + "" + copySize + Base64.lastIndexOf(372 / 78, "") + e.toString());
						  }
						  
						  chunkWritten += copySize;
					  }
					  while (chunkWritten != framesize);
				  }
				  
				  totalSize += wowz.sendStop(outStream);
		        }
		        else
		        {
		          
		          int readBuf = 0;
		
		          // Basic header byte carries the chunk stream id; the format bits are ORed in
		          // below once the header length is known.
		          workBuffer[readBuf++] = (byte)(0xFF & streamId);
		          
		          // Timecodes of 0xFFFFFF or more use the RTMP extended form: 0xFFFFFF in the
		          // 3-byte field and the full 4-byte value after the header; e.g. 20,000,000 ms
		          // takes this path.
		          if (msgTC >= 0x00FFFFFF)
		          {
		        	extendedTC = true;  
		            workBuffer[readBuf++] = (byte)0xFF;
		            workBuffer[readBuf++] = (byte)0xFF;
		            workBuffer[readBuf++] = (byte)0xFF;
		          }
		          else 
		          {
		            workBuffer[readBuf++] = (byte)(0xFFL & msgTC>>16);
		            workBuffer[readBuf++] = (byte)(0xFFL & msgTC>>8);
		            workBuffer[readBuf++] = (byte)(0xFFL & msgTC);
		          }
		          
		          
		          // 24-bit big-endian message length; e.g. 418 becomes 0x00 0x01 0xA2.
		          workBuffer[readBuf++] = (byte)(0xFF & msgSize>>16);
		          workBuffer[readBuf++] = (byte)(0xFF & msgSize>>8);
		          workBuffer[readBuf++] = (byte)(0xFF & msgSize);
		          
		          workBuffer[readBuf++] = (byte)msgType;
		        
		          msgOffset.setSize(msgSize);
		          msgOffset.setType(msgType);
		          msgOffset.setTimecode(msgTC);
		
		          // A 12-byte type 0 header with a 4-byte little-endian stream id is used for
		          // absolute timecodes or when the source differs from the last one sent;
		          // otherwise readBuf stays 8 and type 1 is used.
		          if (msgAbsTC || msgOffset.getSrc() != streamSrc)
		          {
		            workBuffer[readBuf++] = (byte)(0xFF & streamSrc);
		            workBuffer[readBuf++] = (byte)(0xFF & streamSrc>>8);
		            workBuffer[readBuf++] = (byte)(0xFF & streamSrc>>16);
		            workBuffer[readBuf++] = (byte)(0xFF & streamSrc>>24);
		            
		            msgOffset.setSrc(streamSrc);
		          }
		          
		          // Chunk stream ids of 64 and above need the two-byte basic header: a format
		          // byte, then id - 64, followed by the rest of the header from workBuffer[1].
		          if (streamId >= 64)
		          {
		        	byte[] readBuf2 = new byte[2];
		        	// 0x40 marks format 1 (8-byte header); 12 bytes means format 0, whose format
		        	// bits are 0.
		        	if (readBuf < 12)
		              readBuf2[0] = (byte)0x40;
		        	
		        	readBuf2[1] = (byte)(0xFF & (streamId - 64));
		        	
		            outStream.write(readBuf2, 0, 2);
		        	outStream.write(workBuffer, 1, readBuf-1);
		        	// Two basic header bytes plus readBuf - 1 remaining header bytes gives 1 +
		        	// readBuf in total.
		        	totalSize += (1 + readBuf); 
		          }
		          else
		          {
			          if (readBuf < 12)
			            workBuffer[0] |= 0x40;
			
			          outStream.write(workBuffer, 0, readBuf);
			          totalSize += readBuf;
		          }

		          if (extendedTC)
		          {
		              workBuffer[0] = (byte)(0xFFL & msgTC>>24);
		              workBuffer[1] = (byte)(0xFFL & msgTC>>16);
		              workBuffer[2] = (byte)(0xFFL & msgTC>>8);
		              workBuffer[3] = (byte)(0xFFL & msgTC);

		              outStream.write(workBuffer, 0, 4);
		              totalSize += 4;
		          }

		          
		          // The 1-byte audio header and 4-byte sync header start the message body ahead of
		          // the frame bytes.
		          header.getSyncHeader(syncHeader);
		          outStream.write(packetHeader, 0, 1);
		          totalSize += 1;
		          
		          outStream.write(syncHeader, 0, 4);
		          totalSize += 4;

		          counters[1]++;
		          
		          if (msgSize > 0)
		          {
		        	// the first chunk already carries the 5 byte audio header
		        	int readHeader = 5;
		        	
		        	// The first chunk holds chunkSize - 5 frame bytes because the 5 header bytes
		        	// share it; later chunks get a format 3 header (0xC0) and carry full
		        	// chunkSize. E.g. chunk size 128 and framesize 413 give 123, 128, 128 and 34
		        	// bytes.
		        	do
		        	{
		        		if (readHeader == 0)
		        		{
		        			if (streamId >= 64)
		        			{
		        				workBuffer[0] = (byte)0xC0;
		        				workBuffer[1] = (byte)(0xFF & (streamId - 64));
		        				outStream.write(workBuffer, 0, 2);
		        				totalSize += 2;
		        			}
		        			else
		        			{
		        				workBuffer[0] = (byte)(0xC0 | (0xFF & streamId));
		        				outStream.write(workBuffer, 0, 1);
		        				totalSize += 1;
		        			}

		        			// Continuation chunks repeat the 4-byte extended timecode whenever the
		        			// first chunk used it.
		        			if (extendedTC)
		        			{
		        				workBuffer[0] = (byte)(0xFFL & msgTC>>24);
		        				workBuffer[1] = (byte)(0xFFL & msgTC>>16);
		        				workBuffer[2] = (byte)(0xFFL & msgTC>>8);
		        				workBuffer[3] = (byte)(0xFFL & msgTC);

		        				outStream.write(workBuffer, 0, 4);
		        				totalSize += 4;
		        			}
		        		}

		        		int copySize = (cursor.getWriteControl().getChunkSize() - readHeader);

		        		if (copySize > (framesize-chunkWritten))
		        			copySize = (framesize-chunkWritten);

		        		try
		        		{
		        			outStream.write(bitstream.frame_bytes,chunkWritten,copySize);
		        			totalSize += copySize;
		        		}
		        		catch(Exception e)
		        		{
		        			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 25 * 7) + chunkWritten + "" + copySize + Base64.lastIndexOf(-52 - -36, "") + e.toString());
		        		}

		        		chunkWritten += copySize;
		        		readHeader = 0;
		        	}
		        	while (chunkWritten != framesize);
		          }
		        }
		
		      bitstream.closeFrame();

		      // A maxTC of 0 sends one frame per call; otherwise frames are sent until the last
		      // timecode reaches maxTC.
		      if (maxTC == 0)
		      {
		    	  if (packetCount > 0)
		    		  break;
		      }
		      else if (lastTC >= maxTC)
		    		  break;
				  
		    }
		    else
		    {
		    	
		      // A zero frame size cannot be framed, so writing stops after logging the first
		      // occurrence.
		      if (!bitrateErrorSent)
		        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(101 - 83, "") + bitstream.framesize + Base64.lastIndexOf(19 * 51, ""));
		    
		      bitrateErrorSent = true;
		      
		      break;
		    }
    	}
      }
       
      // End of stream is reported only when the decoder ran out of frames, not when the loop
      // stopped for maxTC or a break request.
      if(header == null)
          writeResults.setHitEnd(true);
        
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 19 + 28) + e.toString());
      e.printStackTrace();
    }
    
    writeResults.setTotalSize(totalSize);

    counters[0] += (long)totalSize;
    
    return totalSize;
  }

  public long getDuration()
  {
	// A duration cached by open is returned directly; otherwise the file is scanned through its
	// own reader and decoder without changing any fields.
	if (duration >= 0)
      return duration;
	
	long dur = 0;
	long calcDur = 0;

	IRandomAccessReader fileStreamLocal = null;
	int frequency = 0;
    int samplesPerFrame = 0;
    long streamSize = 0;
    boolean isVBR = false;
    MP3BufferedDecoder bitstreamLocal = null;
    int maxFrames = 0;
    
    try
	{
		fileStreamLocal = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
		fileStreamLocal.open();
		
		bitstreamLocal = new MP3BufferedDecoder(fileStreamLocal);
		
		MP3HeaderData header = bitstreamLocal.readFrame();
		 if (header != null)
		 {
			frequency = header.frequency();
			samplesPerFrame = header.samples_per_frame();
			long headerOffset = bitstreamLocal.header_pos();
			long tailOffset = bitstreamLocal.tail_size();
			streamSize = fileStreamLocal.length() - headerOffset - tailOffset;
			isVBR = header.vbr();
			
			maxFrames = header.max_number_of_frames((int)streamSize);
			
			// Same estimate as readMetadata; a failure before this point leaves the result at 0.
			if (frequency > 0)
			  calcDur = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency);
			else
			  calcDur = 0;
			
			bitstreamLocal.closeFrame();
		 }
			
		 bitstreamLocal.close();
		
		 fileStreamLocal.close();
		 
		 dur = calcDur;
	}
	catch (Exception e)
	{
	}

	// Optional refinement for non-VBR files, repeating readMetadata's frame-spacing average on the
	// local decoder.
	if (calculateMoreAccurateFrameSize && isVBR == false)
    {
      try
      {
		bitstreamLocal.rewind();
		
		long pos = -1;
		int averageSize = 0;
		int averageCount = 0;
		
		do
		{
		  if (pos > 0)
		  {
		    averageSize += fileStreamLocal.getFilePointer() - pos;
		    averageCount++;
		    
		    if (averageCount > calculateMoreAccurateFrameWindow)
		      break;
		  }
		  
		  pos = fileStreamLocal.getFilePointer();
		  
		  MP3HeaderData header = bitstreamLocal.readFrame();
		  
		  if (header == null)
		    break;

		  bitstreamLocal.closeFrame();
		}
		while(true);
		  
		if (averageCount > 0)
		{
		  double avg = (double)averageSize / (double)averageCount;
		  if (avg > 0.0)
		  {
	        maxFrames = (int)Math.round((double)streamSize / avg);
	        
	        if (frequency > 0)
	          calcDur = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency);
	        
	        dur = calcDur;
		  }
		}
      }
      catch (Exception e)
      {
      }
    }
	
    try
	{
      if (fileStreamLocal != null)
		fileStreamLocal.close();
	}
	catch (Exception e)
	{
	}

	return dur;
  }
  
  public long getLength()
  {
    long len = 0;
    if(fileStream != null)
      len = fileStream.length();
    return len;
  }
  
  public String getPath()
  {
    return fileStream.getPath();
  }

  public String getMediaExtension()
  {
    return mediaExtension;
  }
  
  public int sendZeroLengthPacket(int type, int channelId, boolean zeroTC, IMediaStream stream, OutputStream outStream, AMFObj msgOffset, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, boolean preventChunkAlign)
  {
    return 0;
  }  
  /**
   * Same frame loop as the streaming writePackets, but each frame becomes an AMFPacket stamped
   * with its absolute timecode and appended to packetList.
   */
  public int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings fps)
  {
    int totalSize = 0;
    
    if(this.justID3Tags)
    {
    	writeResults.setHitEnd(true);
    	return totalSize;
    }

    if (duration <= 0)
    {
      writeResults.setHitEnd(true);
      return totalSize;
    }
    
	synchronized(lock)
	{
	  if(bitstream == null)
	  {
      
	    writeResults.setHitEnd(true);
	    return totalSize;
	  }
	}
	
	MP3HeaderData header = null;
	
    try
    {
      long maxTC = writeControl.getMaxTC();
      long lastTC = cursor.getLastAudioTC();

      long samples = currentSample;

      long lastAudioTC = lastTC;

      int count = 0;
      
      while (true)
      {
        header = bitstream.readFrame();
        
        if (header == null)
          break;
        
    	synchronized(lock)
    	{
    		if(cursor.isBreakLoop())
    			break;
    		
	        if (bitstream.framesize>0)
	        {
		         long msgTC = 0; 
		         
		         boolean sendAbsAudioTC = cursor.isSendAbsAudioTC();
		         
		         if (sendAbsAudioTC)
		         {
		           cursor.setSendAbsAudioTC(false);
		           msgTC  = sample2TC(samples) + cursor.getStartTCOffset();
		           if(msgTC < 0)
	            	{
	            		bitstream.closeFrame();
	            		continue;
	            	}
		         }
		         else
		           msgTC = sample2TC(samples) - lastAudioTC;
		         
		         // In both branches lastAudioTC accumulates msgTC, and in the delta case it lands
		         // on sample2TC(samples).
		         lastAudioTC += msgTC;
		         samples += samplesPerFrame;
		         
		         cursor.setLastAudioTC(lastAudioTC);
		         cursor.incAudioPacketCount();
		         cursor.setLastTC(lastAudioTC);
		         
		         currentSample = samples;
		
		         writeResults.setLastTC(lastAudioTC);
		         writeResults.incAudioPackets();
		         
		         count += 1;

		         AMFPacket msg = createPacket(header);
		    	 msg.setAbsTimecode(lastAudioTC);
		         
		    	 packetList.add(msg);
		    	 	
	    		// Byte and packet counters are updated per packet here, unlike the streaming
	    		// method, which adds the byte total once at the end.
	    		int size = msg.getSize();
	    		totalSize += size;
	    		counters[0] += (long)size;
	    		counters[1] += (long)1;
	
		         bitstream.closeFrame();
		         
		         if (maxTC == 0)
		         {
		        	  if (count > 0)
		        		  break;
		         }
		         else if (lastAudioTC >= maxTC)
		              break;
		     }
		     else
		     {
		        if (!bitrateErrorSent)
		          WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(44 - 11, "") + bitstream.framesize + JSON.endsWith("", 103 + 66));
		      
		        bitrateErrorSent = true;
		        
		        break;
		     }
    	   }
     }
       
      if(header == null)
          writeResults.setHitEnd(true);
        
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(1598 / 250, "") + e.toString());
      e.printStackTrace();
    }
    
    writeResults.setTotalSize(totalSize);

    return totalSize;
  }

  protected AMFPacket createPacket(MP3HeaderData header)
  {
	 // Packet of type 8 (audio) sized framesize + 5: byte 0 is the audio header, then the 4 sync
	 // bytes and the frame body follow, the same layout as the streamed messages.
	 AMFPacket msg = new AMFPacket(8,0,bitstream.framesize + 4 + 1);
     try
	 {
	      msg.getData()[0] = packetHeader[0];

	      header.getSyncHeader(syncHeader);

	      msg.addDataEx(syncHeader, 0, 1, 4);

	      msg.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
	 }
	 catch(Exception e)
	 {
		 WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(45 * 5, "") + e.toString());
		 e.printStackTrace();
	 }
	 
	 return msg;
  }
}
