/*
 * Turns an RtmpResponseMessage into bytes for MINA's demultiplexing codec: a status line, each
 * header, an optional length line and a blank line, then the body buffers. outputHeader is shared
 * by both encode paths. For SSL sessions, encodeExpand copies header and body into one
 * auto-expanding buffer. Other sessions get the header buffer placed in front of the response's
 * body buffer list, wrapped in a FastMinaMessage together with the total byte count.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder
{

    /**
     * The demux codec routes only RtmpResponseMessage to this encoder; the set is unmodifiable.
     */
    private static final Set TYPES;
    /**
     * Terminates the status line, each header line and the whole header block.
     */
    private static final byte CRLF[] = {
           13, 10
    };
    
	static
	{
	    Set types = new HashSet();
        types.add(RtmpResponseMessage.class);
        TYPES = Collections.unmodifiableSet(types);
	}

    /**
     * Writes the header into buf and returns buf's position afterwards, which also counts any
     * bytes already in buf. It returns 0 without writing when the response suppresses its header.
     * If buf is null, a private buffer is filled and only its byte count reaches the caller.
     * Exceptions are printed and the position reached so far is returned.
     */
    @SuppressWarnings("unchecked")
	public static int outputHeader(RtmpResponseMessage response,ByteBuffer buf)
    {
        if(buf == null)
        {
            buf = ByteBuffer.allocate(1024);
            buf.setAutoExpand(true);
        }
        
        if (!response.isSendHeader())
        	return 0;
        
        try
        {
            CharsetEncoder encoder = CharsetUtil.getDefaultCharset().newEncoder();
            buf.putString(response.getProtocolStr()+" ", encoder);
            buf.putString(String.valueOf(response.getResponseCode()), encoder);
            String status = HTTPUtils.statusCodeToStr(response.getResponseCode());
            buf.putString(" "+status, encoder);
            buf.put(CRLF);
            Iterator<Map.Entry<String, String>> i = response.getHeaders().entrySet().iterator();
            String val;
            // The loop's update step appends CRLF after each header entry.
            for(; i.hasNext(); buf.put(CRLF))
            {
                Map.Entry e = i.next();
                buf.putString((String)e.getKey(), encoder);
                buf.putString(JSON.endsWith("", 1051 / 221), encoder);
                val = (String)e.getValue();
                buf.putString(val, encoder);
            }

            long bodySize = 0;
            boolean usedForcedContentLength = false;
            
            if (response.isSendBody())
            	bodySize = response.getBodyLength();
            
            // A forced length of 0 or more replaces the body size. Without one, bodySize is the
            // body length when the body is sent, or 0 when it is not.
            long fcl = response.getForcedContentLength();
            if (fcl >= 0)
            {
            	bodySize = fcl;
            	usedForcedContentLength = true;
            }
            
    		// Unforced: the length line is always written, for example with 0 when the body is
    		// suppressed. Forced: it is written only for values above 0, so a forced 0 omits the
    		// line entirely.
    		if ((usedForcedContentLength==false && bodySize >= 0) || (usedForcedContentLength && bodySize > 0))
            {
                val = Base64.lastIndexOf(-23 - -10, "");
                buf.putString(val, encoder);
                buf.putString(String.valueOf(bodySize), encoder);
                buf.put(CRLF);
            }
    		
            // The empty line that ends the header block.
            buf.put(CRLF);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return buf.position();
    }
    
    public void encodeExpand(IoSession session,Object msg,ProtocolEncoderOutput out) throws Exception
    {
        RtmpResponseMessage response = (RtmpResponseMessage)msg;
        // Starts at body size plus 1024 bytes of header room and auto-expands if the header is
        // larger.
        ByteBuffer buf = ByteBuffer.allocate(response.getContentLength() + 1024);
        buf.setAutoExpand(true);
        try
        {
            outputHeader(response, buf);
            int bodyLength = 0;
            
            if (response.isSendBody())
            {
            	
            	Iterator bodyBufList = response.getBodyList().iterator();
            	while(bodyBufList.hasNext())
            	{
                    ByteBuffer bodyBuf = (ByteBuffer)bodyBufList.next();
                    int size = buf.limit() - buf.position();
                    buf.put(bodyBuf);
                    bodyLength += size;
            	}
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Flip and write sit outside the try, so after an exception whatever was already written
        // is still sent.
        buf.flip();
        out.write(buf);
    }
    
	@SuppressWarnings("unchecked")
	public void encode(IoSession session, Object msg, ProtocolEncoderOutput out) throws Exception
	{
		// The session must carry this attribute, or isSSL throws on null.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(7 * 57, ""));
		if (sessionInfo.isSSL())
		{
			encodeExpand(session,msg,out);
			return;
		}
		try
        {
            RtmpResponseMessage response = (RtmpResponseMessage)msg;
            ByteBuffer headerBuf = ByteBuffer.allocate(1024);
            headerBuf.setAutoExpand(true);
            outputHeader(response, headerBuf);
            
            // The total passed to FastMinaMessage is the header bytes plus the body size when the
            // body is sent.
            int contentLength = headerBuf.position();
            if (response.isSendBody())
            	contentLength += response.getContentLength();
            // Flipping makes the header buffer readable from its start before it joins the list.
            headerBuf.flip();
            
            List bodyList = response.getBodyList();
            // When the body is suppressed, its buffers are dropped from the list so only the
            // header goes out.
            if (!response.isSendBody())
            	bodyList.clear();
            
            // Index 0 puts the header ahead of the body buffers.
            if (response.isSendHeader())
            	bodyList.add(0,headerBuf);
            
    		FastMinaMessage fastMinaMessage = new FastMinaMessage(bodyList,contentLength);
    		out.write(fastMinaMessage);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
	}

	public Set getMessageTypes()
	{
		return TYPES;
	}

	
	
}
