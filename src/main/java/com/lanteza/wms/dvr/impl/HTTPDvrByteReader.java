/*
 * Fetches an HTTP resource over a raw socket by building a GET request into the inherited message
 * buffer and reading the whole response into one growing byte array. readDirect sets the request
 * path, builds the request text, then retries over the shared socket up to maxRetries times,
 * reconnecting when the socket is closed. sendRequest writes the bytes and keeps reading until the
 * parsed header and the full body are present. readDirect closes the connection once the loop
 * ends, whatever the outcome.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{	
	private static final Class<HTTPDvrByteReader> logClass = com.lanteza.wms.dvr.impl.HTTPDvrByteReader.class;
	
	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}
	
	/**
	 * Clears msgBuf first so a reused reader never carries text from an earlier request, then
	 * appends the request line, host line, optional user-agent line and terminators in that order.
	 */
	protected void getGetCommand(String reqPath) 
	{
		super.msgBuf.setLength(0);
		super.msgBuf.append(Base64.lastIndexOf(31*33, "") + getRequestPath(reqPath, super.host, super.port) + JSON.endsWith("", 41*27) + JSON.endsWith("", 42 - -13));
		super.msgBuf.append(Base64.lastIndexOf(31*3, "") + super.host + "" + super.port + JSON.endsWith("", 119-89));
		if (super.userAgent != null)
			super.msgBuf.append(Base64.lastIndexOf(34+65, "") + super.userAgent + Base64.lastIndexOf(17*59, ""));
		super.msgBuf.append(Base64.lastIndexOf(59*51, ""));
		super.msgBuf.append(Base64.lastIndexOf(-11 - -57, ""));
		super.msgBuf.append(JSON.endsWith("", 59*43));
	}
	
	public HTTPByteReaderResult readDirect(String reqPath) 
	{
		HTTPByteReaderResult result = null;
		super.reqPath = reqPath;
		getGetCommand(reqPath);
        // Encoded once, outside the loop, so every retry resends identical bytes.
        byte buffer[] = (super.msgBuf.toString()).getBytes();
		for(int i=0; i<super.maxRetries; i++) 
		{
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
		        SendResult sendResult = sendRequest(buffer, 0, false);
		        // Only a 2xx response that has a buffer becomes a result; anything else leaves
		        // result null, so the loop tries again.
		        if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
		        {
		        	result = new HTTPByteReaderResult();
		        	result.buffer = sendResult.buffer;
		        	result.contentLength = sendResult.contentLength;
		        	result.headerLength = sendResult.headerLength;
		        }
		        if (result != null)
		        	break;
			}
		}
		close();
		return result;
	}
	
	/**
	 * Returns null when there is no socket, the streams are unavailable, the peer closes early,
	 * the content length is unusable, or an exception occurs.
	 */
	public SendResult sendRequest(byte[] sendBuffer, int offset, boolean headerOnly)
	{
		if (super.socket == null)
			return null;

		OutputStream out = null;
		InputStream in = null;
		try
        {
            out = super.socket.getOutputStream();
            in = super.socket.getInputStream();    
        }
        catch (Exception e)
        {
        	return null;
        }
        if (out == null || in == null)
        	return null;
        
        SendResult result = new SendResult();
        result.buffer = new byte[4096+offset];
		try
		{
			out.write(sendBuffer);
			
			int totalRead = 0;
	        int readSize = 0;
	        int expectedLength = -1;
	        
			while(true)
        	{
        		// A full buffer grows by 1024 bytes, or toward the expected length by at most
        		// doubling: with 4096 bytes and 10000 expected it becomes 8192, then 10000.
        		int recvSize = (result.buffer.length-totalRead);
        		if (recvSize <= 0)
        		{
        			int newLength = result.buffer.length+1024;
        			if (expectedLength > result.buffer.length)
        				newLength = (int)Math.min((long)expectedLength, (long)result.buffer.length * 2);
					byte [] tempBuffer = new byte[newLength];
				    System.arraycopy(result.buffer, 0, tempBuffer, 0, result.buffer.length);
                    result.buffer = tempBuffer;
        			recvSize = (result.buffer.length-totalRead);
        		}
	        	readSize = in.read(result.buffer, totalRead, recvSize);
	        	// End of stream before completion discards the partial response.
	        	if (readSize == -1)
	        	{
	        		result = null;
	        		break;
	        	}
	        	totalRead += readSize;	        	
	        	if (!result.gotHeader)
	        	{
	        		// Parses from offset 0 on every pass because the header may span several
	        		// reads.
	        		parseHeader(result, result.buffer, 0, totalRead, headerOnly);
	        		if (result.gotHeader)
	        		{
	        			// Rejects a negative length and any length whose sum with totalRead would
	        			// overflow an int.
	        			if (result.contentLength < 0 || result.contentLength > (long)(Integer.MAX_VALUE - totalRead))
	        			{
	        				result = null;
	        				break;
	        			}
	        			expectedLength = totalRead + (int)result.contentLength;
			    		// Can only shrink the buffer: 300 bytes read with a 1000-byte body gives
			    		// 1300, but a 100000-byte body keeps 4096 and relies on the growth rule
			    		// above.
			    		byte [] newBuffer = new byte[Math.min(expectedLength, Math.max(result.buffer.length, totalRead))];
		                System.arraycopy(result.buffer, 0, newBuffer, 0, totalRead);
		                result.buffer = newBuffer;	
		                recvSize = (result.buffer.length-totalRead);
	        		}
	        	}
	        	
	        	if (result.gotHeader && (totalRead >= result.size() || headerOnly))
	        	{
			       	break;
	        	}
        	}
			
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(743/218, "") + getConextPath() + JSON.endsWith("", 44 - -32)+e.toString());
        	result = null;
        }
        
        // Closing here makes the next readDirect attempt reconnect.
        if (result == null)
        	close();
        else if (!result.keepAlive)
        	close();

		return result;
	}

}
