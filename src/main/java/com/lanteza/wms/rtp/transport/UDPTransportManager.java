/*
 * Hands out shared MINA unicast acceptors and connectors in round robin, creating each pool entry
 * on first use up to the configured processor count. It also holds sessions passed to killSession
 * and closes them on the next doIdle. Both pools share one lock, and the killed-session list is
 * guarded by itself. The multicast counts are only stored and reported by toString.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	
	/**
	 * Size of the acceptor pool. It must be at least 1 because getNextAcceptor takes the index
	 * modulo this value.
	 */
	private int unicastIncomingProcessorCount = 2;
	/**
	 * Size of the connector pool, with the same rule for getNextConnector.
	 */
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;
	
	private Object lock = new Object();
	
	private List<UDPTransportUnicastAcceptor> acceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int nextAcceptorIndex = 0;
	
	private List<UDPTransportUnicastConnector> connectors = new ArrayList<UDPTransportUnicastConnector>();
	private int nextConnectorIndex = 0;
	
	/**
	 * Sessions waiting to be closed by the next doIdle.
	 */
	private List<IoSession> killedSessions = new ArrayList<IoSession>();

	public UDPTransportManager()
	{
		
	}
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void killSession(IoSession session)
	{
		synchronized(killedSessions)
		{
			killedSessions.add(session);
		}
	}
	
	public void doIdle()
	{
		List<IoSession> sessions = new ArrayList<IoSession>();
		// The list is swapped out under its lock and the sessions are closed outside it, so
		// killSession callers are not blocked. Failures to close are ignored.
		synchronized(killedSessions)
		{
			sessions.addAll(killedSessions);
			killedSessions.clear();
		}
		
		for(IoSession session : sessions)
		{
			try
			{
				session.close();
			}
			catch(Exception e)
			{
				
			}
		}
		sessions.clear();
	}

	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;
		synchronized(lock)
		{
			// The index reaches the list end only while the pool is still filling, so entries are
			// created lazily. For example, with a count of 2, successive calls return new acceptor
			// 0, new acceptor 1, then acceptor 0 again.
			if (nextAcceptorIndex >= acceptors.size())
			{
				acceptor = UDPTransportUnicastAcceptor.newInstance(vhost);
				acceptors.add(acceptor);
			}
			
			acceptor = acceptors.get(nextAcceptorIndex);
			// The index is pre-incremented and then reduced modulo the count: index 1 with a count
			// of 2 becomes 2 % 2 = 0. Lowering the count later keeps using existing entries, and
			// raising it adds new ones.
			nextAcceptorIndex = ++nextAcceptorIndex % unicastIncomingProcessorCount;
		}
		
		return(acceptor);
	}

	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;
		synchronized(lock)
		{
			if (nextConnectorIndex >= connectors.size())
			{
				connector = UDPTransportUnicastConnector.newInstance(vhost);
				connectors.add(connector);
			}
			
			connector = connectors.get(nextConnectorIndex);
			// The same rotation applies over the connector pool, wrapping at
			// unicastOutgoingProcessorCount.
			nextConnectorIndex = ++nextConnectorIndex % unicastOutgoingProcessorCount;
		}
		
		return(connector);
	}

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("",1101/247));
		sb.append(JSON.endsWith("",229/72)+unicastIncomingProcessorCount+"");
		sb.append(JSON.endsWith("",21*23)+unicastOutgoingProcessorCount+"");
		sb.append(Base64.lastIndexOf(361/88,"")+multicastIncomingProcessorCount+"");
		sb.append(JSON.endsWith("",3*31)+multicastOutgoingProcessorCount+"");
		sb.append("");
		return(sb.toString());
	}
}
