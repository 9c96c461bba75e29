/*
 * Collects written bytes in an ordered chain of MINA ByteBuffers instead of one growing array, so
 * appends never copy earlier data. Plain writes fill the current owned block and spill into newly
 * allocated blocks; wrapped writes add the caller's array as a separate segment without copying.
 * The chunked write interleaves header bytes at fixed chunk boundaries. toByteArray, toByteBuffer,
 * getBuffers and encrypt walk the holders in order. They rely on each owned block's position
 * marking its filled length, which they first sync from currPos for the block being filled.
 */
package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference {
	public FasterByteArrayOutputStream() {
		this(1024*32);
	}
	

	public FasterByteArrayOutputStream(int size) {
		
	}
	

	/**
	 * Holders stay in write order; when currBuffer is set it is always the buffer of the last
	 * holder, which releaseCurrentBuffer depends on.
	 */
	protected List<BufferHolder> buffers = new ArrayList<BufferHolder>();
	protected int blockSize = 1024*16;
	protected int firstBlockSize = 4000;
	/**
	 * Total bytes held across owned blocks, wrapped segments and chunk headers; it sizes the
	 * output of toByteArray and toByteBuffer.
	 */
	protected int count = 0;
	protected ByteBuffer currBuffer = null;
	/**
	 * Backing array of currBuffer, or null when array() failed, in which case writes go through
	 * put instead.
	 */
	protected byte[] currBytes = null;
	protected int currPos = 0;
	protected int currLimit = 0;
	/**
	 * Scratch space for 2- or 3-byte chunk headers, shared between calls and guarded by the object
	 * lock of the synchronized writers.
	 */
	private byte[] header = new byte[3];
	
	/**
	 * A wrapped holder points at caller bytes [offset, offset+length); an owned holder's filled
	 * length is its buffer position.
	 */
	class BufferHolder {
		ByteBuffer buffer = null;
		boolean wrapped = false;
		int offset = 0;
		int length = 0;
		
		public BufferHolder(ByteBuffer buffer) {
			this.buffer = buffer;
		}
		
		public BufferHolder(ByteBuffer buffer,boolean wrapped,int offset,int length) {
			this.buffer = buffer;
			this.wrapped = wrapped;
			this.offset = offset;
			this.length = length;
		}
	};
	
	private final ByteBuffer allocateBuffer(boolean isFirst)
	{
    	ByteBuffer buffer = ByteBuffer.allocate(isFirst ? firstBlockSize:blockSize,false);
    	buffers.add(new BufferHolder(buffer));
        return buffer;
	}
	
	/**
	 * Before switching, the old block's position is set to currPos so later readers see how much
	 * of it was filled.
	 */
	private final void startNewBuffer(boolean isFirst)
	{
		if(currBuffer != null)
			currBuffer.position(currPos);
    	currBuffer = allocateBuffer(isFirst);
    	currBytes = null;
    	// array() can throw for buffers without an accessible backing array; currBytes then stays
    	// null and the writers fall back to put.
    	try {currBytes = currBuffer.array();} catch (Exception e) {}
    	currPos = 0;
    	currLimit = currBuffer.limit();
	}
	
	/**
	 * An empty current block is dropped and released rather than left as a zero-length holder;
	 * otherwise its position is fixed at currPos. Either way the next plain write starts a fresh
	 * block.
	 */
	private final void releaseCurrentBuffer()
	{
		if(currBuffer != null)
		{
			if(currPos <= 0)
			{
				BufferHolder holder = buffers.remove(buffers.size()-1);
				holder.buffer.release();
			}
			else
			{
				currBuffer.position(currPos);
			}
			currBuffer = null;
			currBytes = null;
			currPos = 0;
			currLimit = 0;
		}
	}

	public synchronized void write(byte[] data, int offset, int len, boolean wrapBuffer) {
		
		if(!wrapBuffer)
		{
			write(data, offset, len);
			return;
		}
		
		// Closing the current block first keeps write order: bytes written after this call land in
		// a new block placed after the wrapped segment.
		releaseCurrentBuffer();
		
		ByteBuffer buffer = ByteBuffer.wrap(data,offset,len);
		// Setting position to the segment end matches the owned-block convention, though readers
		// use the holder's offset and length for wrapped segments.
		buffer.position(offset+len);
		count += len;
		buffers.add(new BufferHolder(buffer,wrapBuffer,offset,len));
	}

	/**
	 * Splits data into chunks of rtmpChunkSize and writes a header before every chunk that starts
	 * on a boundary past zero. It returns payload plus header bytes.
	 */
	public synchronized int write(byte[] data, int offset, int len,int streamId,int packetType, int rtmpChunkSize) {
	
		if(currBuffer == null)
			startNewBuffer(true);
		
		// streamId is used as the starting offset within the chunk sequence. With size 128 and
		// streamId 100, the first chunk takes only 28 bytes before a header is due.
		int chunkStart = streamId;	
		byte base = 0;
		int baseLen = 0;
		
		// Types below 64 give one byte, type | 0xc0, so 5 gives 0xc5. Otherwise the value minus 64
		// follows a 0xc0 or 0xc1 lead byte: 70 gives 0xc0 0x06, and 400 gives 0xc1 0x50 0x01.
		if(packetType >= 64)
		{
			baseLen = (packetType-64) > 255 ? 3 : 2;
			header[0] = (byte)(baseLen - 2 + 0xc0);
			header[1] = (byte)((packetType-64) & 0xff);
			if(baseLen == 3)
				header[2] = (byte)(((packetType-64) >> 8) & 0xff);
		}
		else
			base = (byte)(packetType & 0xff | 0xc0);
			
		int written = 0;
		int readLen = 0;
		
		int remaining = len;
		do
		{
			int currChunkSize = rtmpChunkSize - chunkStart % rtmpChunkSize;
			// Example with size 128, start 0 and len 300: chunks of 128, 128 and 44, with a header
			// before the second and third, so 302 is returned.
			if(currChunkSize == rtmpChunkSize && chunkStart > 0)
			{
				if(baseLen > 0)
				{
					write(header, 0, baseLen);
					written += baseLen;
				}
				else
				{
					// The single header byte is stored by hand, so a full block must be replaced
					// first.
					if((currLimit-currPos) == 0)
						startNewBuffer(false);
					if(currBytes != null)
						currBytes[currPos] = base;
					else
						currBuffer.put(base);
					count++;
					currPos++;
					written++;
				}
			}
				
				currChunkSize = remaining > currChunkSize ? currChunkSize : remaining;
				
				write(data, offset + readLen, currChunkSize);
				
				readLen += currChunkSize;
				chunkStart += currChunkSize;
				remaining -= currChunkSize;
				written += currChunkSize;
			
		}while(remaining != 0);
		
		return written;
	}

	public synchronized void write(byte[] data) {
		if(data != null)
			write(data, 0, data.length);
	}

	/**
	 * Copies in pieces of at most the room left in the current block. When the block is exactly
	 * full at entry, the first piece is empty and a new block is started. When len is 0, nothing
	 * is written and the loop ends at once.
	 */
	public synchronized void write(byte[] data, int offset, int len) {
		if(currBuffer == null)
			startNewBuffer(true);
		
		int written = 0;
		int remaining = len;
		do
		{
			int bytesLeft = currLimit-currPos;
			int chunkLen = remaining > bytesLeft ? bytesLeft : remaining;
			
			if(currBytes != null)
				System.arraycopy(data, written+offset, currBytes, currPos, chunkLen);
			else
				currBuffer.put(data, written+offset, chunkLen);
			written += chunkLen;
			remaining -= chunkLen;
			count += chunkLen;
			currPos += chunkLen;
			
			if(remaining == 0)
			{
				break;
			}
			
			// Reached only when bytes remain, so a new block is never allocated just because the
			// last byte filled the old one.
			startNewBuffer(false);
		}while(true);
	}

	public synchronized void write(int b) {
		write(new byte[]{(byte)b},0,1);
	}

	public int size() {
		return count;
	}

	public void close() throws IOException {
	}

	public void flush() throws IOException {
	}

	/**
	 * Forgets all holders and the current block; the next write allocates a first block again.
	 */
	public synchronized void reset() {
		buffers.clear();
		count = 0;
		currBuffer = null;
		currBytes = null;
		currPos = 0;
		currLimit = 0;
	}

	/**
	 * Owned blocks contribute bytes [0, position) and wrapped segments their recorded range,
	 * copied in holder order into an array of count bytes.
	 */
	public synchronized byte[] toByteArray() {
		
		byte[] byteArray = new byte[count];
		
		if(currBuffer != null)
			currBuffer.position(currPos);
		
		int offset = 0;
		int remaining = count;
		
		for(BufferHolder holder:buffers) {
			
			ByteBuffer buffer = holder.buffer;
			byte bytes[] = buffer.array();
					
			if(holder.wrapped)
			{
				System.arraycopy(bytes,holder.offset, byteArray, offset, holder.length);
				offset += holder.length;
			}
			else
			{
				System.arraycopy(bytes,0, byteArray, offset, buffer.position());
				offset += buffer.position();
			}
		}

		return byteArray;
	}

	/**
	 * Same traversal as toByteArray into one newly allocated buffer, flipped so it is ready for
	 * reading from position 0.
	 */
	public synchronized ByteBuffer toByteBuffer() {
		
		ByteBuffer byteBuffer = ByteBuffer.allocate(count);

		if(currBuffer != null)
			currBuffer.position(currPos);

		
		for(BufferHolder holder:buffers) {
			
			ByteBuffer buffer = holder.buffer;
			byte bytes[] = buffer.array();

			if(holder.wrapped)
				byteBuffer.put(bytes,holder.offset,holder.length);
			else
				byteBuffer.put(bytes,0,buffer.position());
			
		}
		
		byteBuffer.flip();

		return byteBuffer;
	}
	
	public String toString() {
		return "";
	}

	public String toString(String enc)
            throws UnsupportedEncodingException {
        return new String(toByteArray(), enc);
    }

	public synchronized int getBlockSize() {
		return blockSize;
	}

	/**
	 * Setting firstBlockSize too makes the first block after a reset or wrapped write the same
	 * size as later ones.
	 */
	public synchronized void setBlockSize(int bufferSize) {
		blockSize = bufferSize;
		firstBlockSize = blockSize;
	}

	/**
	 * Returns the stream's own buffers, not copies, made readable in place. Wrapped ones are
	 * limited to their segment; owned ones are flipped, so the limit becomes the filled length and
	 * the position becomes 0.
	 */
	public synchronized List<ByteBuffer> getBuffers() {
		
		if(currBuffer != null)
			currBuffer.position(currPos);
		
		List<ByteBuffer> refs = new ArrayList<ByteBuffer>();
		
		for(BufferHolder holder:buffers) 
		{
			ByteBuffer buffer = holder.buffer;
			if(holder.wrapped)
			{
				buffer.position(holder.offset);
				buffer.limit(holder.offset+holder.length);
			}
			else
				buffer.flip();
			refs.add(buffer);
		}
		
		return refs;
	}

	
	/**
	 * Wrapped segments are encrypted into a newly allocated buffer and turned into owned holders,
	 * so the caller's array is not modified. Owned blocks are encrypted in place over their filled
	 * bytes.
	 */
	public void encrypt(IRTMPEncrypt encrypt,boolean doNotEncryptFirstByte)
	{
		int offset = 0;
		
		if(currBuffer != null)
			currBuffer.position(currPos);

		for(BufferHolder holder:buffers) 
		{
			ByteBuffer buffer = holder.buffer;
			if(holder.wrapped)
			{
				ByteBuffer outBuffer = ByteBuffer.allocate(holder.length,false);
				encrypt.encrypt(buffer.array(),holder.offset,outBuffer.array(), 0, holder.length);
				outBuffer.position(holder.length);
				holder.buffer = outBuffer;
				holder.wrapped = false;
			}
			else
			{
				offset = doNotEncryptFirstByte ? 1 :0;
				int len = buffer.position()-offset;
				if(len > 0)
					encrypt.encrypt(buffer.array(),offset,len);
			}
			// Clearing the flag here limits the skipped byte to the first holder; if that holder
			// is wrapped, all of its bytes are encrypted.
			doNotEncryptFirstByte = false;
		}
	}
	
	/**
	 * Stored only for callers; nothing in this class reads protocol or wowzSession.
	 */
	private int protocol = 1;
	
	public int getProtocol()
	{
		return protocol;
	}

 
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	
	private WOWZSession wowzSession = null;
	
	public WOWZSession getWowzSession() {
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession) {
		this.wowzSession = wowzSession;
	}


}
