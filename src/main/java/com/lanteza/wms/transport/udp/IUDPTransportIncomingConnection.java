package com.lanteza.wms.transport.udp;

public interface IUDPTransportIncomingConnection
{
}
