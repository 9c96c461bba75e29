/*
 * Turns a raw byte stream into audio frames and metadata for an IShoutCastFrameReceiver. addData
 * first gathers a header block that ends in a blank line, then splits the body into audio blocks
 * of blockSize bytes, each followed by a metadata chunk whose first byte gives its length. Audio
 * bytes build up in audioBuffer and are cut into MP3 or AAC frames, which go to frameReceiver
 * along with header and metadata maps. All parsing state lives in fields shared by addData and
 * reset, which both hold lock. Repeated decoding errors make addData hand a ForceReset task to the
 * virtual host's thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder {

	/**
	 * Upper bound on the frame size an MP3 header may report; larger values count as a decoding
	 * error.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	/**
	 * Number of bytes that must be buffered before the first sync search runs, for MP3 and for AAC
	 * alike.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;
	
	/**
	 * Shared phase flag: true once the header block or a metadata chunk is complete and audio
	 * bytes are expected, false while a header block or metadata chunk is still being read.
	 */
	private boolean blockReady = false;
	/**
	 * Header bytes received so far without the terminating blank line; readHeaderBlock joins them
	 * to the front of the next input.
	 */
	private byte pendingHeader[] = null;
	private byte headerBlock[] = null;
	/**
	 * Undecoded audio bytes; only the first bufferedLength bytes are valid, and readPosition marks
	 * how far frame parsing has got.
	 */
	private byte[] audioBuffer = null;
	private long bufferedLength = 0;
	private long readPosition = 0;
	private MP3HeaderData mp3Header = new MP3HeaderData();
	
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	/**
	 * Holds the four bytes currently tested as an MP3 frame header; the MP3 parser slides it
	 * forward one byte at a time.
	 */
	private byte[] syncBuffer = new byte[4];

	private Object lock = new Object();
	/**
	 * Set again after a bad frame, so the next call waits for SYNCBLOCKSIZE bytes and searches for
	 * a frame start afresh.
	 */
	private boolean awaitingFirstChunk = true;

	/**
	 * Map filled by parseHeaders and returned as the header map, so the map passed to onHeaderData
	 * is cleared and refilled if headers are parsed again.
	 */
	private Map<String, String> metaData = new HashMap<String, String>();
	/**
	 * Audio bytes between two metadata chunks, taken from the headers; 0 means the body is audio
	 * only.
	 */
	private int blockSize = 0;
	/**
	 * Audio bytes consumed in the current block; the block is done when this reaches blockSize.
	 */
	private int blockPosition = 0;
	private boolean parsingHeaders = true;

	private int format = SOUNDFORMAT_MP3;

	private boolean firstAacFrame = true;

	private long lastWarningTime = -1;

	/**
	 * Counts decoding errors; the count is never lowered, so after more than five errors every
	 * further error asks for a forced reset.
	 */
	private int errorCount = 0;

	/**
	 * -1 means the length byte of the next metadata chunk has not been read yet.
	 */
	private int chunkSize = -1;

	private byte[] chunkBuffer = null;

	private int chunkFilled = 0;

	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}

	/**
	 * Rate-limits warnings: the first call returns true, later calls only when more than 5000 ms
	 * have passed since the last true. For calls at 0, 3000 and 6000 the results are true, false,
	 * true.
	 */
	public boolean sendWarningReport(long now)
	{
		boolean ret = false;
		if (lastWarningTime == -1)
		{
			ret = true;
			lastWarningTime = now;
		}
		else if (now - lastWarningTime > 5000)
		{
			ret = true;
			lastWarningTime = now;
		}
		return ret;
	}

	/**
	 * Clears the audio buffer, frame state and format, but leaves parsingHeaders, blockSize,
	 * blockPosition, the chunk state, awaitingFirstChunk and errorCount as they were.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			blockReady = false;
			headerBlock = null;
			pendingHeader = null;
			audioBuffer = null;
			bufferedLength = 0;
			readPosition = 0;
			format = SOUNDFORMAT_MP3;
			firstAacFrame = true;
			mp3Header = new MP3HeaderData();
		}
	}

	/**
	 * Consumes len bytes from ofs, moving through header, audio and metadata phases until every
	 * byte is used. A single call can cross several block boundaries, e.g. with blockSize 8192,
	 * blockPosition 8000 and 500 bytes in, 192 bytes finish the block and the remaining 308 begin
	 * a metadata chunk.
	 */
	public void addData(byte[] buf, int ofs, int len)
	{
		boolean doReset = false;
		
		synchronized(lock)
		{
			try
			{
				// Offset into the input relative to ofs; each branch adds what it consumed, and
				// the loop ends when it equals len.
				int bufPosn = 0;
				do
				{
					if (!blockReady)
					{
						if (parsingHeaders)
						{
							bufPosn += readHeaderBlock(buf, ofs+bufPosn, len-bufPosn);
		
							// Once the header block is complete, blockReady stays true, so the
							// rest of this input goes to audio.
							if (blockReady)
							{
								processHeaders(headerBlock);
								parsingHeaders = false;
								// Also zeroes blockPosition, so the first audio block is counted
								// from the first byte after the headers.
								resetHeaderBlock();
							}
						}
						else
						{
							bufPosn += readChunk(buf, ofs+bufPosn, len-bufPosn);

							if (blockReady)
							{
								// parseMetaData reads chunkBuffer; resetChunk afterwards sets
								// chunkSize back to -1 so the next chunk begins with a new length
								// byte.
								parseMetaData(headerBlock);
								resetChunk();
							}
						}
					}
					if (bufPosn < len)
					{
						if (blockSize > 0)
						{
							int nrb = len - bufPosn;
							// Caps the audio slice at what is left of the current block, so
							// metadata bytes never reach the frame parser.
							if (nrb >= blockSize - blockPosition)
								nrb = blockSize - blockPosition;
							if (nrb > 0)
							{
								switch (format)
								{
									case SOUNDFORMAT_MP3:
										if (!processMp3Data(buf, ofs+bufPosn, nrb))
											doReset = true;
										break;
									case SOUNDFORMAT_AAC:
										if (!processAacData(buf, ofs+bufPosn, nrb))
											doReset = true;
										break;
								}

								bufPosn += nrb;
								blockPosition += nrb;
							}

							// When the block is full, blockReady false sends the next bytes to
							// readChunk as metadata.
							if (blockPosition == blockSize)
							{
								blockReady = false;
								blockPosition = 0;
							}
						}
						else
						{
							// With no block size every remaining byte is audio.
							switch (format)
							{
								case SOUNDFORMAT_MP3:
									if (!processMp3Data(buf, ofs+bufPosn, len-bufPosn))
										doReset = true;
									break;
								case SOUNDFORMAT_AAC:
									if (!processAacData(buf, ofs+bufPosn, len-bufPosn))
										doReset = true;
									break;
							}
							bufPosn += (len-bufPosn);
						}
					}
				}
				while(bufPosn != len);
			}
			catch(Exception e)
			{
				// Any exception stops processing of this input but is logged rather than thrown to
				// the caller.
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.endsWith("", 366 / 73)+e.toString());
				e.printStackTrace();
			}
		}
		// The reset is requested outside lock and runs on a pool thread, so receiver.forceReset
		// does not hold this decoder's lock.
		if (doReset)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf(27 * 43, "")+receiver.getStream().getName()+Base64.lastIndexOf(117 + 73, ""));
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}
	
	private final void resetChunk()
	{
		chunkSize = -1;
		chunkBuffer = null;
		chunkFilled = 0;
	}
	
	/**
	 * Returns how many input bytes were used, including the length byte. A length byte of 3 gives
	 * a 48-byte chunk; a length byte of 0 gives an empty chunk that is at once complete.
	 */
	private final int readChunk(byte[] buf, int ofs, int len)
	{
		int bufPosn = 0;
		
		if (chunkSize == -1)
		{
			// the length byte counts the metadata in 16-byte units
			chunkSize = (int)(buf[ofs] & 0xff);
			chunkSize <<= 4;
			chunkBuffer = new byte[chunkSize];
			chunkFilled = 0;
			bufPosn++;
			ofs++;
			len--;
		}
		
		// A chunk may span several addData calls; chunkFilled carries the progress between them.
		int nrb = len;
		if (nrb > chunkSize - chunkFilled)
			nrb = chunkSize - chunkFilled;
		
		if (nrb > 0)
		{
			System.arraycopy(buf, ofs, chunkBuffer, chunkFilled, nrb);
			chunkFilled += nrb;
			bufPosn += nrb;
		}
		
		if (chunkFilled == chunkSize)
			blockReady = true;
		
		return bufPosn;
	}
	
	private final void parseMetaData(byte[] buf)
	{
		// An empty chunk yields no callback.
		if (chunkBuffer == null || chunkBuffer.length <= 0)
			return;
		
		try
		{
			Map<String,String> metaMap = new HashMap<String,String>();
			String tmp = new String(chunkBuffer, receiver.getCharacterEncoding());
			String[] pl = tmp.split(JSON.endsWith("", 1109 / 250));
						
			for(int i = 0; i < pl.length; i++)
			{
				String nvp = pl[i].trim();
				if (nvp.length() > 0)
				{
					int p = nvp.indexOf("");
					if (p > 0)
					{
						String name = nvp.substring(0, p);
						String value = nvp.substring(p + 1);
						// Strips one pair of surrounding single quotes, so a 6-character value
						// 'Song' becomes Song; a lone quote is left as it is.
						if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length()-1) == '\'')
							value = value.substring(1, value.length()-1);
						
						metaMap.put(name, value);
					}
				}
			}

			// onMetaData is only called when at least one entry was parsed.
			if (metaMap.size() > 0 && frameReceiver != null)
				frameReceiver.onMetaData(metaMap);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.endsWith("", 112 - 72)+e.toString());
		}
	}

	private final void resetHeaderBlock()
	{
		headerBlock = null;
		blockPosition = 0;
	}
	
	/**
	 * Returns the bytes used from this call's input, up to and including the 4-byte terminator.
	 * With 100 pending bytes, 50 new ones and the terminator at index 120, the header block is 120
	 * bytes and 124 - 100 = 24 bytes are consumed.
	 */
	private final int readHeaderBlock(byte[] buf, int ofs, int len)
	{
		int bufPosn = 0;
		byte[] allBuf = null;

		if (pendingHeader != null)
		{
			bufPosn = pendingHeader.length;
			allBuf = new byte[pendingHeader.length + len];
			System.arraycopy(pendingHeader, 0, allBuf, 0, pendingHeader.length);
			System.arraycopy(buf, ofs, allBuf, pendingHeader.length, len);
			pendingHeader = null;
		}
		else
		{
			allBuf = new byte[len];
			System.arraycopy(buf, ofs, allBuf, 0, len);
		}
		
		// look for the blank line that ends the header block
		int headerSize;
		for(headerSize = 0; headerSize <= allBuf.length-4; headerSize++)
		{
			if (
					(
						((allBuf[headerSize] == '\r') && (allBuf[headerSize+1] == '\n') && (allBuf[headerSize+2] == '\r') && (allBuf[headerSize+3] == '\n'))
						||
						((allBuf[headerSize] == '\n') && (allBuf[headerSize+1] == '\n') && (allBuf[headerSize+2] == '\n') && (allBuf[headerSize+3] == '\n'))
						||
						((allBuf[headerSize] == '\r') && (allBuf[headerSize+1] == '\r') && (allBuf[headerSize+2] == '\r') && (allBuf[headerSize+3] == '\r'))						
					)
				)
			{
				blockReady = true;
				break;
			}
		}
		
		// Without a terminator every byte is kept for the next call; the decrement makes the
		// return value equal len, e.g. 10 new bytes leave headerSize at 7, then 6, and 6 + 4 - 0 =
		// 10.
		if (!blockReady)
		{
			pendingHeader = allBuf;
			headerSize--;
		}
		else
		{
			pendingHeader = null;

			// The header block excludes the blank-line terminator.
			headerBlock = new byte[headerSize];
			System.arraycopy(allBuf, 0, headerBlock, 0, headerSize);
		}
		
		return headerSize + 4 - bufPosn;
	}

	/**
	 * Parses the header block, sets format and blockSize, and then, based on the content type and
	 * the icyBr value, either redirects the receiver, hands the headers to frameReceiver, or logs
	 * a warning.
	 */
	private final void processHeaders(byte[] buf)
	{
		Map<String,String> headerMap = parseHeaders(buf);
		
		String contentType = (String)headerMap.get(JSON.endsWith("", 21 * 21));
		String icyBr = (String)headerMap.get(JSON.endsWith("", 13 * 11));
		// metaData is the same map that parseHeaders just returned, so this looks up a parsed
		// header.
		String subType = metaData.get(JSON.endsWith("", 53 * 49));
		
		// Format falls back to MP3 unless the looked-up header matches the AAC prefix.
		format = SOUNDFORMAT_MP3;
		if (subType != null && subType.toLowerCase().startsWith(JSON.endsWith("", 82 + 68)))
			format = SOUNDFORMAT_AAC;
		
		// blockSize stays 0 if the header is missing or not a number, so the body is then read
		// without metadata chunks.
		blockSize = 0;
		
		String mpb = (String)headerMap.get(Base64.lastIndexOf(25 - -14, ""));
		if (mpb != null)
		{
			try
			{
				blockSize = Integer.parseInt(mpb);
			}
			catch (Exception e) {}
		}
		
		if (contentType != null && icyBr != null)
		{
			if (contentType.toLowerCase().startsWith(Base64.lastIndexOf(-53 - -34, "")))
			{
				// Only one icyBr value leads to a redirect, and only when a location header is
				// present; a second value passes the headers on, and any other value is just
				// logged.
				if (icyBr.equals(JSON.endsWith("", 908 / 136)))
				{
					String locString = (String)headerMap.get(Base64.lastIndexOf(27 * 25, ""));
					if (locString != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.endsWith("", -19 - -56)+receiver.getStream().getName()+JSON.endsWith("", 21 * 61)+locString);
						receiver.doRedirect(locString);
					}
				}
				else if (icyBr.equals(JSON.endsWith("", 7 + 27)))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.lastIndexOf(1226 / 224, "")+receiver.getStream().getName()+JSON.endsWith("", 33 * 31));
	
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headerMap);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf(63 * 21, "")+receiver.getStream().getName()+Base64.lastIndexOf(866 / 229, "")+icyBr);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.lastIndexOf(3 - -7, "")+receiver.getStream().getName()+Base64.lastIndexOf(31 * 31, "")+(String)headerMap.get(JSON.endsWith("", 9 * 53)));
				if (icyBr.startsWith("") && frameReceiver != null)
					frameReceiver.onHeaderData(headerMap);
			}
		}
	}
	
	/**
	 * Refills metaData from the header text after turning line breaks into newlines. The first
	 * line, if not empty, is split on spaces into three parts stored under fixed keys; if it has
	 * fewer than three parts, the parts stored before the failure remain. Every later line is kept
	 * only when it splits into exactly two parts, with the name lowercased.
	 */
	private final Map<String,String> parseHeaders(byte[] buf)
	{
		metaData.clear();
		String metaList[] = null;
		try
		{
			String tmp = new String(buf, receiver.getCharacterEncoding());
			tmp = tmp.replace(JSON.endsWith("", 43 + 64), "\n").replace("\r", "\n");
			metaList = tmp.split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.lastIndexOf(5 - -55, "")+e.toString());
		}
		
		if (metaList != null)
		{	
			for(int i = 0; i < metaList.length; i++)
			{
				// Blank lines are skipped; if the first line is blank, no first-line keys are
				// stored.
				if (metaList[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					try
					{
						String[] pl = metaList[i].split(" ");
						metaData.put(JSON.endsWith("", 29 * 15), metaList[i]);
						metaData.put(JSON.endsWith("", 42 - 63), pl[0]);
						metaData.put(Base64.lastIndexOf(49 - 30, ""), pl[1]);
						metaData.put(Base64.lastIndexOf(41 * 25, ""), pl[2]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.endsWith("", 29 * 59)+e.toString());
					}
				}
				else
				{
					try
					{
						String[] pl = metaList[i].split(Base64.lastIndexOf(1 - -41, ""));
						if (pl.length != 2)
							pl = metaList[i].split("");
	
						if (pl.length == 2)
							metaData.put(pl[0].toLowerCase(), pl[1]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.endsWith("", 891 / 128)+e.toString());
					}
				}
			}
		}
		
		return metaData;
	}
	
	/**
	 * Copies len bytes from readPosition and advances it; the caller must ensure that many bytes
	 * are buffered.
	 */
	private final void copyFromBuffer(byte[] buf, int offset, int len)
	{
		System.arraycopy(audioBuffer, (int)readPosition, buf, offset, len);
		readPosition += len;
	}
	
	private final long getReadPosition()
	{
		return readPosition;
	}
	
	private final void setReadPosition(long rp)
	{
		readPosition = rp;
	}
	
	private final long getAvailable()
	{
		return bufferedLength - readPosition;
	}
	
	/**
	 * Sends one MP3 frame: copies frameSize bytes from readPosition, which advances, and builds
	 * the packed header and tag-type bytes passed with it.
	 */
	private final void emitMp3Frame(MP3HeaderData mp3Header, int hdr, int frameSize)
	{
		int frequency = MP3BufferedDecoder.frequency(mp3Header);
		int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header); 
		int channels = 0;
		// MPEG channel modes: 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
		switch(mp3Header.h_mode)
		{
			case 0:
				channels = 2;
				break;
			case 1:
				channels = 2;
				break;
			case 2:
				channels = 2;
				break;
			case 3:
				channels = 1;
				break;
		}

		// The header word is stored big-endian in FLVAUDIODATATAG, so 0xFFFB9064 becomes FF FB 90
		// 64.
		byte[] FLVAUDIODATATAG = new byte[4];
		byte[] FLVAUDIOTAGTYPE = new byte[1];
		// Tag byte is 34 plus channels - 1, ORed with 12, 8 or 4 by frequency band: stereo at
		// 44100 Hz gives 35 | 12 = 47, mono at 8000 Hz stays 34.
		FLVAUDIOTAGTYPE[0] = 34;
		FLVAUDIOTAGTYPE[0] += channels - 1;
		
		if (frequency > 22050)
			FLVAUDIOTAGTYPE[0] |= 12;
		else if (frequency > 11025)
			FLVAUDIOTAGTYPE[0] |= 8;
		else if (frequency > 8000)
			FLVAUDIOTAGTYPE[0] |= 4;
		
		FLVAUDIODATATAG[3] = (byte) (hdr & 0xFF);
		FLVAUDIODATATAG[2] = (byte) ((hdr >> 8) & 0xFF);
		FLVAUDIODATATAG[1] = (byte) ((hdr >> 16) & 0xFF);
		FLVAUDIODATATAG[0] = (byte) ((hdr >> 24) & 0xFF);
		
		byte[] frameBuffer = new byte[frameSize];
		copyFromBuffer(frameBuffer, 0, frameSize);
		
		if (frameReceiver != null)
			frameReceiver.onFrameMP3(frequency, samplesPerFrame, channels, FLVAUDIODATATAG, FLVAUDIOTAGTYPE, frameBuffer);
	}
	
	/**
	 * Appends AAC bytes, decodes every complete frame in the buffer, then moves the unread rest to
	 * the front. Returns false only after more than five decoding errors, which makes addData ask
	 * for a forced reset.
	 */
	private final boolean processAacData(byte[] buf, int ofs, int len)
	{
		boolean ret = true;
		try
		{
			// The buffer grows to exactly the needed size and never shrinks; compaction below
			// keeps only unread bytes.
			if (audioBuffer == null)
				audioBuffer = new byte[len];
			
			if (audioBuffer.length < (int)(bufferedLength + len))
			{
				byte[] tmp = new byte[(int)(bufferedLength + len)];
				System.arraycopy(audioBuffer, 0, tmp, 0, (int)bufferedLength);
				audioBuffer = tmp;
			}

			System.arraycopy(buf, ofs, audioBuffer, (int)bufferedLength, len);
			bufferedLength += len;

			if (awaitingFirstChunk)
			{
				if (bufferedLength < SYNCBLOCKSIZE)
					return ret;

				// The first frame start found in the buffered bytes becomes the read position.
				setReadPosition(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedLength));

				awaitingFirstChunk = false;
			}
			
			int intrFrames = 0;
			while(true)
			{
				long a = getAvailable();

				// At least 7 bytes must be available before decodeFrame is tried.
				if (a < 7)
					break;
				
				AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
				
				if (aacFrame == null)
				{
					// An undecodable frame starts a new sync once SYNCBLOCKSIZE bytes are buffered
					// again.
					awaitingFirstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf(1496 / 216, "")+receiver.getStream().getName()+Base64.lastIndexOf(311 / 98, ""));
						ret = false;
					}
					else if (sendWarningReport(System.currentTimeMillis()))
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf(-55 - -15, "")+receiver.getStream().getName()+Base64.lastIndexOf(5 * 37, ""));
					}
					break;
				}
				
				// A frame longer than the bytes available waits for the next call; readPosition
				// stays at its start.
				if (a < aacFrame.getSize())
				{
					break;
				}
				
				// onCodecConfigAAC runs once until reset sets firstAacFrame again.
				if (firstAacFrame)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(aacFrame, audioBuffer, getReadPosition());
					firstAacFrame = false;
				}

				// Receivers get the shared buffer and an offset, not a copy; the compaction below
				// overwrites those bytes, so they must be used before the callback returns.
				if (frameReceiver != null)
					frameReceiver.onFrameAAC(aacFrame, audioBuffer, getReadPosition());
				setReadPosition(getReadPosition() + aacFrame.getSize());
				intrFrames++;
			}
			
			if (intrFrames > 0 && frameReceiver != null)
				frameReceiver.onTrim();
			// Moves the unread tail to index 0, e.g. bufferedLength 5000 and readPosition 4200
			// leave 800 bytes at the front.
			System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int)(bufferedLength - readPosition));
			bufferedLength -= readPosition;
			readPosition = 0;
		}
		catch(Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.lastIndexOf(55 * 33, "")+ofs+JSON.endsWith("", 79 - 34)+len+JSON.endsWith("", 21 + 13)+e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * MP3 counterpart of processAacData with the same buffering, error counting and compaction. It
	 * searches byte by byte with a four-byte window for valid headers and passes each complete
	 * frame to emitMp3Frame.
	 */
	private final boolean processMp3Data(byte[] buf, int ofs, int len)
	{
		boolean ret = true;
		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[len];
			
			if (audioBuffer.length < (int)(bufferedLength + len))
			{
				byte[] tmp = new byte[(int)(bufferedLength + len)];
				System.arraycopy(audioBuffer, 0, tmp, 0, (int)bufferedLength);
				audioBuffer = tmp;
			}

			System.arraycopy(buf, ofs, audioBuffer, (int)bufferedLength, len);
			bufferedLength += len;

			if (awaitingFirstChunk)
			{
				if (bufferedLength < SYNCBLOCKSIZE)
					return ret;

				int sampleRate = -1;
				// The sample rate from the headers, if present and numeric, is passed to the
				// first-chunk search; otherwise -1 is passed.
				String sr = metaData.get(JSON.endsWith("", -53 - -49));
				if (sr != null)
				{
					try {
						sampleRate = Integer.parseInt(sr);
					}
					catch(Exception e)
					{
						sampleRate = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(JSON.endsWith("", -26 - -10)+sr);
					}
				}

				// A negative offset is clamped to 0 so parsing starts at the buffer start.
				int mp3DataOffset = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedLength, sampleRate);
				if (mp3DataOffset < 0)
					mp3DataOffset = 0;

				setReadPosition(mp3DataOffset);
				awaitingFirstChunk = false;
			}
			
			int mp3Frames = 0;
			
			long a = getAvailable();
			
			if (a >= 4)
			{

				// readPosition now sits after the candidate header; remainingBytes counts what is
				// left after it.
				copyFromBuffer(syncBuffer, 0, 4);
				long remainingBytes = a - 4;
				
				while(true)
				{
					int hdr = MP3BufferedDecoder.syncHeader((byte)0, syncBuffer, mp3Header); 
					if (hdr != 0)
					{
						MP3BufferedDecoder.decodeHeader(hdr, 0, mp3Header);
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header); 
						int br = mp3Header.bitrate_instant();
						
						// A header with an impossible size, bitrate or sample count counts as a
						// decoding error and starts a new sync.
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || br <= 0 || samplesPerFrame <= 0)
						{
							awaitingFirstChunk = true;
							errorCount++;
							if (errorCount > 5)
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf(37 * 51, "")+receiver.getStream().getName()+Base64.lastIndexOf(33 * 55, ""));
								ret = false;
							}
							else if (sendWarningReport(System.currentTimeMillis()))
							{
								WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.endsWith("", 53 + 66)+receiver.getStream().getName()+Base64.lastIndexOf(26 + 26, ""));
							}
							break;
						}
						else if (frameSize + 4 > remainingBytes)
						{
							// Too few bytes for the body plus the next header: rewind over the
							// header so the next call tests it again.
							setReadPosition(getReadPosition() - 4);
							break;
						}
						
						emitMp3Frame(mp3Header, hdr, frameSize);
						mp3Frames++;
						
						// Together with the one-byte shift below this loads the next four bytes,
						// so after a frame the window holds the next header and frameSize + 4
						// bytes are used in all.
						copyFromBuffer(syncBuffer, 1, 3); 
						
						remainingBytes -= frameSize + 3;
					}
					else if (sendWarningReport(System.currentTimeMillis()))
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.endsWith("", 51 - -23)+receiver.getStream().getName()+JSON.endsWith("", 2 - 13));
					}
					
					// All buffered bytes have been examined, so the search stops.
					if (remainingBytes == 0)
						break;
					
					// No valid frame yet: slide the window by one byte and test again.
					syncBuffer[0] = syncBuffer[1];
					syncBuffer[1] = syncBuffer[2];
					syncBuffer[2] = syncBuffer[3];
					copyFromBuffer(syncBuffer, 3, 1);
					remainingBytes -= 1;
				}
			}
			
			// onTrim is only called after at least one frame was sent in this call.
			if (mp3Frames > 0 && frameReceiver != null)
				frameReceiver.onTrim();
			System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int)(bufferedLength - readPosition));
			bufferedLength -= readPosition;
			readPosition = 0;
		}
		catch(Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.endsWith("", 33 * 55)+ofs+Base64.lastIndexOf(19 * 63, "")+len+Base64.lastIndexOf(43 + 110, "")+e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Runs on the handler thread pool; any exception from forceReset is ignored.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
			try {
				if (receiver != null)
					receiver.forceReset();
			} catch (Exception e) {}
		}
	}
}
