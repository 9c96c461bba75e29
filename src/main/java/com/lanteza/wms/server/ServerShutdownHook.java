/*
 * A Thread whose run logs one info message, then casts its IServer to Server and calls stopServer.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread 
{
    IServer server = null;
    
    public ServerShutdownHook(IServer server)
    {
        this.server = server;
    }
    
    public void run()
    {
        WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(Base64.lastIndexOf(-39 - -40, ""));
        
        ((Server)server).stopServer();
    }
}
