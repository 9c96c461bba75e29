package com.lanteza.wms.transport.udp;

// what IUDPTransportIncoming.bind hands back, to unbind it later
public interface IUDPTransportIncomingConnection
{
}
