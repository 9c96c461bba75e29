/*
 * Decodes the bytes arriving on a session into RtmpRequestMessage objects for a MINA
 * demultiplexing codec. The constructor packs the first four characters of a fixed list of names
 * into int signatures. decodable compares a new session's first four bytes against those
 * signatures to choose a protocol code and stores it in the RtmpSessionInfo held as a session
 * attribute. For the header-bearing protocols it also parses the header block and tracks chunked
 * bodies before answering OK or NEED_DATA. decode relies on that session state: it copies it into
 * a message that wraps the whole buffer, lets the message decode its header, then marks the buffer
 * consumed.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = (byte)'$';

	/**
	 * Holds the four-byte signatures built once in the constructor and read by decodable.
	 * Duplicates are skipped, so each value appears only once.
	 */
	List<Integer> methodSignatures = new ArrayList<Integer>();

	public RtmpRequestDecoder()
	{
		String[] methods = new String[]
		{		
			Base64.lastIndexOf(33-(-48),""),
			Base64.lastIndexOf(645/106,""),
			Base64.lastIndexOf(63*5,""),
			JSON.endsWith("",25*19),
			Base64.lastIndexOf(1404/202,""),
			Base64.lastIndexOf(59*7,""),
			Base64.lastIndexOf(27*41,""),
			Base64.lastIndexOf(41+18,""),
			JSON.endsWith("",25-29),
			Base64.lastIndexOf(35*15,""),
			Base64.lastIndexOf(107-44,""),
			JSON.endsWith("",792/200),
			Base64.lastIndexOf(-56-35,""),
			JSON.endsWith("",182/40),
			JSON.endsWith("",28-17),
			Base64.lastIndexOf(27*27,""),
			JSON.endsWith("",-63-39),
			JSON.endsWith("",96-76),
			Base64.lastIndexOf(98+115,""),
			Base64.lastIndexOf(49*47,""),
			Base64.lastIndexOf(17*61,""),
			JSON.endsWith("",15*39),
			Base64.lastIndexOf(99+81,""),
			JSON.endsWith("",-1-(-60)),
			Base64.lastIndexOf(-10-(-47),""),
			Base64.lastIndexOf(55-(-60),""),
			JSON.endsWith("",52-12),
			Base64.lastIndexOf(-43-50,""),
			JSON.endsWith("",56+59)
		};
		// pack the first four characters of each method name into an int signature
		for(int mi=0; mi<methods.length; mi++)
		{
			String mt = methods[mi];
			// Longer names are cut to four characters and shorter ones are padded with spaces, so
			// each signature covers four bytes. For example "ABCDEF" becomes "ABCD" and "ABC"
			// becomes "ABC ".
			if(mt.length() > 4)
				mt = mt.substring(0,4);
			while(mt.length() < 4)
			{
				mt += " ";
			}
			byte[] mob = mt.getBytes();
			int m = 0;
			for(int mbi=0; mbi<mob.length; mbi++)
			{
				// Each byte shifts the earlier ones up eight bits, most significant first, so "ABC
				// " packs to 0x41424320. decodable reads buffer bytes in the same order so that
				// equal prefixes give equal ints.
				m = (m << 8) | (byte) (mob[mbi] & 0xFF); 
			}
			Integer im = new Integer(m);
			if(!methodSignatures.contains(im))
				methodSignatures.add(im);
		}
	}

	/**
	 * Only logs a fixed message. Nothing is written to the output here.
	 */
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.lastIndexOf(44-6, ""));
	}

	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		// If any exception is thrown below, it is printed and NOT_OK stays the result.
		MessageDecoderResult retval = MessageDecoderResult.NOT_OK;
		try
		{
			
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("",374/89));
			int protocol = sessionInfo.getProtocol();
			// Protocol 0 means the session has not been classified yet. Storing a nonzero value
			// means detection runs only once per session.
			if (protocol == 0)
			{
				// Fewer than four bytes cannot be matched against a signature, so the decoder
				// waits for more data.
				if (in.limit() < 4)
					return MessageDecoderResult.NEED_DATA;
				int m = 0;
				for (int i = 0; i < 4; i++)
				{
					m = (m << 8) | (byte) (in.get(i) & 0xFF);
				}
				// An unmatched prefix gives protocol 1 and a matched prefix gives 32.
				protocol = 1;
				if (methodSignatures.contains(new Integer(m)))
					protocol = 32;
				sessionInfo.setProtocol(protocol);
			}
			
			switch (protocol)
			{
				// These protocols take everything buffered so far as the content.
				case 1:
				case 4:
					sessionInfo.setContentLength(in.limit());
					retval = MessageDecoderResult.OK;
					break; 
				case 3:
				case 32:
				case 33:
				case 37:
				{
					
					// A chunked body whose header was read on an earlier pass is scanned from
					// offset 0. Done and error both end the chunked message, while need-data waits
					// for more bytes.
					if (sessionInfo.inChunkedMessage())
					{
						RtmpChunkedInfo chunkedInfo = sessionInfo.getChunkedInfo();
						switch(chunkedInfo.processBytes(in, 0))
						{
							case RtmpChunkedInfo.CHUNKED_DONE:
							case RtmpChunkedInfo.CHUNKED_ERROR:
								sessionInfo.setChunkedMsgDone(true);
								break;
							case RtmpChunkedInfo.CHUNKED_NEEDDATA:
								return MessageDecoderResult.NEED_DATA;
						}
						sessionInfo.setContentLength(in.limit());
						retval = MessageDecoderResult.OK;
						break;
					}
					// parseHttpHeader consumes bytes only when a complete header terminator is
					// present. Otherwise gotHeader stays false and the result falls through to
					// NEED_DATA.
					if (!sessionInfo.gotHeader())
					{
						parseHttpHeader(session, in);
					}
					if (sessionInfo.gotHeader() && sessionInfo.inChunkedMessage())
					{	
						RtmpChunkedInfo chunkedInfo = sessionInfo.getChunkedInfo();
						// Here the chunk scan starts just past the header bytes that were parsed
						// on this pass.
						switch(chunkedInfo.processBytes(in, sessionInfo.getHeaderLength()))
						{
							case RtmpChunkedInfo.CHUNKED_DONE:
							case RtmpChunkedInfo.CHUNKED_ERROR:
								sessionInfo.setChunkedMsgDone(true);
								break;
							case RtmpChunkedInfo.CHUNKED_NEEDDATA:
								return MessageDecoderResult.NEED_DATA;
						}
					}
					// The protocol is read again because parseHttpHeader may have switched it to
					// 38 or 39.
					protocol = sessionInfo.getProtocol();
					if (sessionInfo.gotHeader())
					{
						// The request is complete once the buffer holds getReqSize bytes.
						// Protocols 38 and 39 are accepted at once, because their content length
						// was set to the whole buffer.
						if (in.limit() >= sessionInfo.getReqSize()
								|| (protocol == 38 || protocol == 39))
							retval = MessageDecoderResult.OK;
						else
							retval = MessageDecoderResult.NEED_DATA;
					} 
					else
						retval = MessageDecoderResult.NEED_DATA;
					break;
				}
				// These protocols also take the whole buffer as the content.
				case 34:
				case 38: 
				case 39: 
				case 40: 
					sessionInfo.setContentLength(in.limit());
					retval = MessageDecoderResult.OK;
					break; 
				default:
					break;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return retval;
	}

	private final void parseHttpHeader(IoSession session,ByteBuffer in)
	{
		int HDR_CR = (byte)'\r';
		int HDR_LF = (byte)'\n';
	
		// posEoh is the index just past the CR LF CR LF terminator. For the buffer
		// "AB\r\n\r\nxyz", the CR at index 2 is followed by LF CR LF, so posEoh is 6.
		int posEoh = -1;
		int lni = in.limit();
		for (int i = 0; i < lni; i++)
		{
			if ((int) in.get(i) == HDR_CR)
			{
				if ((i + 3 < lni) && (int) in.get(i) == HDR_CR)
				{
					if (((int) in.get(i + 1) == HDR_LF) && ((int) in.get(i + 2) == HDR_CR) && ((int) in.get(i + 3) == HDR_LF))
					{
						posEoh = i + 4;
						break;
					}
				}
			}
		}
		if (posEoh != -1)
		{
			byte header[] = new byte[posEoh];
			// This relative bulk read advances the position past the header. It lines up with the
			// absolute scan above only when the position starts at 0.
			in.get(header);
			String req = new String(header);
			
			// Leading CR and LF characters are stripped so that the first split entry is the
			// request line.
			while (req.length() > 0)
			{
				String f = req.substring(0, 1);
				if (f.equals("\n")|| f.equals("\r"))
				{
					req = req.substring(1);
					if (req.length() == 0)
						break;
				} else
					break;
			}
			
			req = req.replace(JSON.endsWith("",9*19), "\n");
			// Line breaks become single LFs, so the split gives one entry per line. Empty entries
			// caused by doubled breaks are skipped below.
			req = req.replace("\r", "\n");
			String[] reqParts = req.split("\n");

			int contentLength = 0;
			String path = "";
			String method = "";
			String protocolStr = Base64.lastIndexOf(93+56,"");
			String userAgent = null;
			String contentType = "";
			String accept = "";
			boolean gotChunked = false;

			for (int i = 0; i < reqParts.length; i++)
			{
				if (reqParts[i].length() == 0)
					continue;
				else if (i == 0)
				{
					// Command line
					String[] cmdParts = reqParts[i].split(" ");
					// The request line is split on spaces into method, path and protocol string. A
					// missing token keeps its default value, and the path loses its first
					// character.
					if (cmdParts.length > 0)
						method = cmdParts[0];
					if (cmdParts.length > 1)
					{
						path = cmdParts[1];
						if (path.length() >= 1 && path.startsWith(""))
							path = path.substring(1);
					}
					if (cmdParts.length > 2)
						protocolStr = cmdParts[2];
				}
				else
				{
					// Header
					String[] headerParts = reqParts[i].split(Base64.lastIndexOf(892/132,""));
					// Only lines that split into exactly two parts are used. Header names are
					// compared ignoring case.
					if (headerParts.length == 2)
					{
						if (headerParts[0].equalsIgnoreCase(Base64.lastIndexOf(1158/194,"")))
						{
							try
							{
								// A length that cannot be parsed leaves contentLength at 0.
								contentLength = Integer.parseInt(headerParts[1].trim());
							}
							catch (Exception e)
							{
							}
						}
						else if (headerParts[0].equalsIgnoreCase(Base64.lastIndexOf(19*29,"")))
							userAgent = headerParts[1];
						else if (headerParts[0].equalsIgnoreCase(Base64.lastIndexOf(53-11,"")))
							contentType = headerParts[1];
						else if (headerParts[0].equalsIgnoreCase(JSON.endsWith("",63-40)))
							accept = headerParts[1];
						else if (headerParts[0].equalsIgnoreCase(JSON.endsWith("",49*15)))
						{
							// The chunked flag is set when the trimmed, lowercased value contains
							// the looked-up token.
							if (headerParts[1].trim().toLowerCase().indexOf(Base64.lastIndexOf(23*53,"")) >= 0)
								gotChunked = true;
						}
					}
				}
			}

				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("",3+38));
		
	
			// The parsed fields are stored on the session so decodable and fillMessage can read
			// them after the header bytes are gone.
			sessionInfo.setHeaderLength(posEoh);
			sessionInfo.setContentLength(contentLength);
			sessionInfo.setPath(path);
			sessionInfo.setUserAgent(userAgent);
			sessionInfo.setProtocolStr(protocolStr);
			sessionInfo.setContentType(contentType);
			sessionInfo.setAccept(accept);

			sessionInfo.setMethod(method);
			// Chunk tracking is created only for one specific method together with the chunked
			// flag.
			if (method.equalsIgnoreCase(Base64.lastIndexOf(73+28,""))
					&& gotChunked)
			{
				RtmpChunkedInfo chunkedInfo = new RtmpChunkedInfo();
				sessionInfo.setChunkedInfo(chunkedInfo);
			}

			if (contentType.equals(Base64.lastIndexOf(21*13,""))
					&& method.equals(JSON.endsWith("",-49-33)))
			{
				// These two content-type/method and accept/method pairs switch the protocol to 39
				// or 38. The header length becomes 0, and the content length becomes lni, the
				// buffer limit measured before the header was read.
				sessionInfo.setProtocol(39);
				sessionInfo.setHeaderLength(0);
				sessionInfo.setContentLength(lni);
			}
			else if (accept.equals(Base64.lastIndexOf(-53-27,""))
					&& method.equals(Base64.lastIndexOf(78+15,"")))
			{
				sessionInfo.setProtocol(38);
				sessionInfo.setHeaderLength(0);
				sessionInfo.setContentLength(lni);
			}
		}
	}

	/**
	 * A null message, which happens when fillMessage throws, is reported as NEED_DATA rather than
	 * written to the output.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in,ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult retval = MessageDecoderResult.OK;
		RtmpRequestMessage message = buildMessage(session, in);
		if (message == null)
		{
			retval = MessageDecoderResult.NEED_DATA;
		}
		else
		{
			out.write(message);
		}
		return retval;
	}

	private final RtmpRequestMessage buildMessage(IoSession session, ByteBuffer in)
	{
		RtmpRequestMessage message = new RtmpRequestMessage();
		boolean retval = fillMessage(session, in, message);
		if (retval)
		{
			return message;
		}
		return null;
	}

	private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage message)
	{
		boolean retval = true;
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("",46-5));
			int protocol = sessionInfo.getProtocol();
			message.setProtocol(protocol);
			message.setSSL(sessionInfo.isSSL());
			message.setSessionInfo(sessionInfo);

			message.setHeaderLength(sessionInfo.getHeaderLength());
			message.setContentLength(sessionInfo.getContentLength());
			message.setUserAgent(sessionInfo.getUserAgent());
			message.setProtocolStr(sessionInfo.getProtocolStr());
			message.setContentType(sessionInfo.getContentType());
			message.setAccept(sessionInfo.getAccept());
			message.setMethod(sessionInfo.getMethod());
			message.setPath(sessionInfo.getPath());
		
		
				// acquire raises the pooled MINA buffer's reference count, so the buffer stays
				// usable as the message body after decode returns.
				in.acquire();
	
			
			
			message.setBody(in);
			
			switch (protocol)
			{
				case 3:
				case 32:
				case 33:
				case 37:
				{
					
					boolean isChunkedMsg = sessionInfo.inChunkedMessage();
					message.setChunkedMsg(isChunkedMsg);
					
					// The header is decoded for non-chunked messages. For chunked ones it is
					// decoded only when this pass recorded a header length.
					if (!isChunkedMsg || sessionInfo.getHeaderLength() > 0)
					{
						// decode header
						message.decodeHeader(sessionInfo.getVHost(),message, sessionInfo.getUserAgent(), 
								sessionInfo.getServer()!=null?sessionInfo.getServer().getUserAgents():null,
								sessionInfo.getHostPort(), sessionInfo.getPath());
						// The message may change the protocol during header decoding. Copying it
						// back lets the next decodable call follow the new value.
						sessionInfo.setProtocol(message.getProtocol());
						sessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());
						if(message.getProtocol() == 3)
						{
							// A client id is stored only for protocol 3 and only when it is
							// positive.
							int requestClientId = message.getClientId();
							if (requestClientId > 0)
								sessionInfo.setClientId(requestClientId);
						}
					}
					break;
				}
				case 34:
				case 38:
				case 39: 
					message.setType(2);
					break;
				case 40: 
					message.setType(2);
					break;
			}
			// Moving the position to the limit marks every byte as consumed, so MINA does not feed
			// the same bytes to the decoder again.
			in.position(in.limit());
			sessionInfo.resetHeader();

		}
		catch (Exception e)
		{
			// Any failure makes decode answer NEED_DATA instead of writing a message.
			retval = false;
		}
		return retval;
	}
}
