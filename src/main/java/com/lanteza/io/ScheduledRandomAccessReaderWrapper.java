package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * ScheduledRandomAccessReaderWrapper wraps an IRandomAccessReader so that all read operations
 * are scheduled through the server's IOScheduler rather than directly against the player thread.
 * 
 * This class issues read-ahead requests to the IO scheduler.
 */
public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
    /**
     * Default IO buffer size
     */
    public static final int DEFAULT_BUFFERSIZE = 65536;

    /**
     * Default read-ahead trigger
     */
    public static final int DEFAULT_READAHEADTRIGGER = 32768;

    /**
     * Bytes before and after read-ahead request
     */
    public static final int BUFFERPADDING = 0;

    private long filePointer = 0L;
    private int bufferSize = DEFAULT_BUFFERSIZE;
    private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
    private int direction = 1;

    private IRandomAccessReader reader = null;
    private IMediaStream stream = null;
    private long fileLength = 0L;
    private IORequest ioRequest = null;

    /**
     * Primary IO buffer and associated chunk descriptor
     */
    private FileChunk primaryChunk = null;
    private byte readBuffer[] = null;

    /**
     * Current buffer size and file offset
     */
    private int validLength = 0;
    private long bufferStart = -1;

    /**
     * to prevent read ahead request from being sent too frequently
     */
    private boolean readAheadPending = false;

    /**
     * References to most recently requested chunk and completed chunk
     */
    private FileChunk requestedChunk = null;
    private FileChunk readyChunk = null;

    private IOScheduler scheduler = null;

    /**
     * flags whether new requests can be accepted
     */
    private boolean active = false;

    /**
     * Construct a new ScheduledRandomAccessReaderWrapper
     * 
     * @param stream Parent media stream, used to resolve calling client
     * @param reader Target reader
     * @param bufferSize IO buffer size
     * @param readAheadTrigger Position within buffer where read-ahead is triggered
     */
    public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int bufferSize, int readAheadTrigger)
    {
        this.reader = reader;
        this.stream = stream;
        this.fileLength = reader.length();
        this.ioRequest = new IORequest(this);

        if (stream != null)
            scheduler = stream.getStreams().getVHost().getIOScheduler();

        // configurable buffer size
        this.bufferSize = bufferSize;
        this.readAheadTrigger = readAheadTrigger;

        primaryChunk = new FileChunk(0, this.bufferSize);
        primaryChunk.allocate();

        readBuffer = new byte[this.bufferSize];
    }

    /**
     * Open the resource
     */
    public void open() throws IOException
    {
        active = true;
        awaitRequest(-1);
        primaryChunk.setPos(0);
        requestedChunk = primaryChunk;
        scheduler.execute(ioRequest);
    }

    /**
     * Close the resource
     */
    public void close()
    {
        // unless the request is in state 2, lock out new requests right away;
        // otherwise wait for the request first
        boolean completed = false;
        synchronized (ioRequest)
        {
            if (ioRequest.getState() != 2)
            {
                active = false;
                completed = true;
            }
        }

        if (!completed)
        {
            awaitRequest(-1);
            synchronized (ioRequest)
            {
                active = false;
            }
        }
    }

    /**
     * Implementation of IOTarget.executeIORequest(), invoked by the IO scheduler
     */
    public void executeIORequest()
    {
        // don't run requests in the queue after the reader has been closed
        if (!active)
            return;

        FileChunk chunk = null;

        IRandomAccessReader reader = this.reader;
        if (reader == null)
            return;

        chunk = requestedChunk;

        if (chunk != null)
        {
            int len = 0;

            // this chunk will be filled with file data
            byte b[] = chunk.getBuffer();

            if (b != null)
            {
                int bufferLength = b.length;

                try
                {
                    // seek, read
                    reader.seek(chunk.getPos());

                    len = reader.read(b, 0, bufferLength);

                    chunk.setLength(len);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.lastIndexOf(117 + 77, "") + e.toString()); //$NON-NLS-2$
                    e.printStackTrace();
                }
            }

            // register the requested chunk for retrieval
            // by the client thread
            if (len > 0)
                readyChunk = chunk;
        }
    }

    /**
     * Blocks the player thread until any pending requests have completed.  This is done
     * to prevent multiple IO requests from going out for the same file.
     * 
     * If position >= 0 and a request is still waiting in the queue, its chunk position is
     * updated and this returns immediately. Otherwise this waits for any outstanding request
     * to complete.
     * 
     * @param position new chunk position for the request, or a negative value to only wait
     * 
     * @return
     * true - previous request updated
     * false - no request was updated
     */
    private final boolean awaitRequest(long position)
    {
        if (position >= 0)
        {
            synchronized (ioRequest)
            {
                if (ioRequest.getState() == 1 && requestedChunk != null)
                {
                    requestedChunk.setPos(position);
                    return true;
                }
            }
        }

        try
        {
            synchronized (ioRequest)
            {
                if (ioRequest.getState() != 0)
                {
                    Client client = null;
                    if (stream != null)
                        client = (Client)stream.getClient();
                    if (client != null)
                    {
                        client.touch(); // reset the timeout counter
                        client.incWaitingForIOCount();
                    }

                    try
                    {
                        ioRequest.wait();
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.lastIndexOf(23 * 41, "") + e.toString()); //$NON-NLS-2$

                    }

                    if (client != null)
                    {
                        client.touch(); // reset the timeout counter
                        client.decWaitingForIOCount();
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.endsWith("", 939 / 209) + e.toString()); //$NON-NLS-2$
        }

        return false;
    }

    /**
     * Set/move the current buffer to the data at file offset pos
     *
     * @param start Start position of the chunk to load
     * @param len Length of pending read operation
     * @return
     * true if successful
     * false if the requested chunk did not contain the data
     */
    private final boolean loadChunk(long start, int len)
    {
        FileChunk c = null;
        boolean requestQueued = false;

        long startPos, cStart, cEnd;

        while (true)
        {
            // if there are any outstanding requests, wait until the most recent one is completed
            awaitRequest(-1);

            c = readyChunk;

            // check if the last retrieved chunk contains the requested data
            if (c != null)
            {
                cStart = c.getPos();
                long cLen = c.getLength();
                cEnd = cStart + cLen;

                if (start < cStart || start >= cEnd)
                    c = null;

                readyChunk = null;
            }

            // didn't find a chunk in the result queue or didn't find 
            // a chunk with the requested data
            if (c == null)
            {
                // request the chunk and wait for the result
                if (!requestQueued)
                {
                    startPos = start;

                    // set the read position such that we minimize reads outside of the buffer
                    if (startPos < bufferStart)
                    {
                        // backward
                        startPos = bufferStart - bufferSize;
                        if (start < startPos)
                            startPos = start;
                    }
                    else
                    {
                        // forward
                        startPos = bufferStart + bufferSize;
                        if (start >= startPos + bufferSize) // reset out-of-range reads
                            startPos = start;
                    }

                    // keep the buffer within the file
                    if (startPos < 0)
                        startPos = 0;

                    if (startPos + bufferSize > fileLength)
                        startPos = fileLength - bufferSize;

                    if (startPos < 0)
                        startPos = 0;

                    primaryChunk.setPos(startPos);

                    requestedChunk = primaryChunk;
                    scheduler.execute(ioRequest);

                    requestQueued = true;
                    continue;
                }

                else
                {
                    WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.lastIndexOf(79 + 65, "") + reader.getMediaName() + Base64.lastIndexOf(9 + 65, "") + start + "" + len); //$NON-NLS-2$

                    return false;
                }
            }

            break;
        }

        validLength = c.getLength();
        bufferStart = c.getPos();

        // swap buffers
        byte b[] = readBuffer;
        readBuffer = c.getBuffer();
        c.setBuffer(b);

        readAheadPending = false;

        return true;
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#getFilePointer()
     */
    public long getFilePointer()
    {
        return filePointer;
    }

    /**
     * Check for the read-ahead trigger, if so, attempt to read ahead
     * in the direction of playback
     * 
     * @param start Lower bound of the trigger range
     */
    private final void scheduleReadAhead(long start)
    {
        long readAhead = -1;

        // detemine if the read-ahead was triggered
        if (direction == 1)
        {
            // forward
            if (start > bufferStart + readAheadTrigger)
                readAhead = bufferStart + bufferSize - BUFFERPADDING;
        }
        else
        {
            // backward
            if (start < bufferStart + readAheadTrigger)
                readAhead = bufferStart - bufferSize + BUFFERPADDING;
        }

        if (readAhead != -1)
        {
            // keep the buffer within the file
            if (readAhead < 0)
                readAhead = 0;
            if (readAhead + bufferSize > fileLength)
                readAhead = fileLength - bufferSize;

            if (readAhead < 0)
                readAhead = 0;

            // if data not already buffered or currently being requested, queue the read-ahead request
            if (readAhead != bufferStart)
            {
                if (!awaitRequest(readAhead))
                {
                    primaryChunk.setPos(readAhead);
                    requestedChunk = primaryChunk;
                    scheduler.execute(ioRequest);
                }
            }

            readAheadPending = true;
        }
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#getDirecton()
     */
    public int getDirecton()
    {
        return direction;
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#setDirecton(int)
     */
    public void setDirecton(int direction)
    {
        boolean dirChanged = (this.direction != direction);
        this.direction = direction;

        // new direction triggers a read ahead
        if (dirChanged)
            readAheadPending = false;

        // invoke the read-ahead handler
        if (!readAheadPending)
            scheduleReadAhead(filePointer);
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#seek(long)
     */
    public void seek(long pos)
    {
        filePointer = pos;
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#write(com.lanteza.util.IFasterByteArrayOutputStream, int, int, int, int)
     */
    public int write(IFasterByteArrayOutputStream destBuffer, int destOffset, int length, int mediaChunkSequenceNumber, int mediaTotalDuration)
    {
        int retLen = 0;

        // invalid read
        IRandomAccessReader reader = this.reader;
        if (reader == null || fileLength <= 0 || filePointer >= fileLength)
            return -1;

        // empty buffer passed, return 0
        if (length == 0)
            return 0;

        // prevent overrun
        if (filePointer + length > fileLength)
        {
            length = (int)(fileLength - filePointer);
        }

        if (bufferStart < 0)
            awaitRequest(-1);

        while (true)
        {
            // is the requested data fully contained in the read buffer?
            if (bufferStart >= 0 && filePointer >= bufferStart && filePointer + length <= bufferStart + validLength)
            {
                // satisfied from the cache
                retLen += destBuffer.write(readBuffer, (int)(filePointer - bufferStart), length, destOffset, mediaChunkSequenceNumber, mediaTotalDuration);

                filePointer += length;
                destOffset += length;
                break;
            }

            // does the requested data start within the read buffer?
            if (filePointer >= bufferStart && (filePointer + 1) <= bufferStart + validLength)
            {
                // read what we can directly from the cache
                int readLength = validLength - (int)(filePointer - bufferStart);

                retLen += destBuffer.write(readBuffer, (int)(filePointer - bufferStart), readLength, destOffset, mediaChunkSequenceNumber, mediaTotalDuration);
                filePointer += readLength;
                length -= readLength;
                destOffset += readLength;
            }
            else
            {
                // didn't start in the read buffer, so read data from the file
                boolean ok = loadChunk(filePointer, length);

                if (!ok)
                {
                    if (retLen == 0)
                        retLen = -1;
                    break;
                }
            }
        }

        // if there isn't an outstanding read-ahead request, invoke the read-ahead handler
        if (!readAheadPending)
        {
            scheduleReadAhead(filePointer);
        }

        return retLen;
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#read(byte[], int, int)
     */
    public int read(byte b[], int offset, int length)
    {
        int retLen = 0;
        int readLength = 0;

        // invalid read
        IRandomAccessReader reader = this.reader;
        if (reader == null || fileLength <= 0 || filePointer >= fileLength)
            return -1;

        // empty buffer passed, return 0
        if (length == 0)
            return 0;

        // prevent overrun
        if (filePointer + length > fileLength)
        {
            length = (int)(fileLength - filePointer);
        }

        int len = length;

        if (bufferStart < 0)
            awaitRequest(-1);

        while (true)
        {
            // is the requested data fully contained in the read buffer?
            if (bufferStart >= 0 && filePointer >= bufferStart && filePointer + length <= bufferStart + validLength)
            {
                // satisfied from the cache
                System.arraycopy(readBuffer, (int)(filePointer - bufferStart), b, offset, length);
                filePointer += length;

                retLen += length;
                break;
            }

            // does the requested data start within the read buffer?
            if (filePointer >= bufferStart && (filePointer + 1) <= bufferStart + validLength)
            {
                // read what we can from the cache
                readLength = validLength - (int)(filePointer - bufferStart);

                System.arraycopy(readBuffer, (int)(filePointer - bufferStart), b, offset, readLength);
                filePointer += readLength;
                length -= readLength;
                offset += readLength;

                retLen += readLength;
            }
            else
            {
                // didn't start in the read buffer, so read data from the file
                boolean ok = loadChunk(filePointer, length);

                if (!ok)
                {
                    if (retLen == 0)
                        retLen = -1;
                    break;
                }
            }
        }

        // if there isn't an outstanding read-ahead request, invoke the read-ahead handler
        if (!readAheadPending)
        {
            scheduleReadAhead(filePointer);
        }

        return retLen;
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#exists()
     */
    public boolean exists()
    {
        return reader.exists();
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#getBasePath()
     */
    public String getBasePath()
    {      
        return reader.getBasePath();
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#getMediaExtension()
     */
    public String getMediaExtension()
    {
        return reader.getMediaExtension();
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#getMediaName()
     */
    public String getMediaName()
    {      
        return reader.getMediaName();
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#getPath()
     */
    public String getPath()
    {
        return reader.getPath();
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#isOpen()
     */
    @Override
    public boolean isOpen()
    {
        return reader.isOpen();
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#lastModified()
     */
    public long lastModified()
    {
        return reader.lastModified();
    }

    
    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#length()
     */
    public long length()
    {      
        return reader.length();
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#init(com.lanteza.wms.application.IApplicationInstance, com.lanteza.wms.stream.IMediaStream, java.lang.String, java.lang.String, java.lang.String)
     */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String encryptionKey, String privateKey, String vodkey)
	{
		
	}

}
