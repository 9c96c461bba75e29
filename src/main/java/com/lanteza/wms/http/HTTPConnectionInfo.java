/*
 * After authentication, answers with a plain-text body of current connection counts: the
 * server-wide count first, then, when the matching request parameters are present, one count per
 * listed virtual host and one per listed application of the request's virtual host. The body is
 * built in a single StringBuffer and written once to the response stream; a write failure is
 * logged, not rethrown.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Returns without writing a body when doHTTPAuthentication reports failure.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// For requests whose method matches this string, the body is parsed for parameters before
		// the getParameter calls below.
		if(req.getMethod().equalsIgnoreCase(JSON.endsWith("", 9 * 53)))
			req.parseBodyForParams(true);
		

		StringBuffer sbResp = new StringBuffer();

		Server server = Server.getInstance();
		sbResp.append(JSON.endsWith("", 654 / 114)+server.getConnectionCounter().getCurrent());

		String s = null;

		
		s = req.getParameter(Base64.lastIndexOf(17 + 124, ""));
		if (s != null)
		{
			// Each split name produces exactly one count: an unknown virtual host gives null and
			// is reported as 0, so two names always give two counts.
			String[] vhosts = s.split(JSON.endsWith("", 12 - -25));
			for (int i = 0; i < vhosts.length; i++)
			{
				IVHost vhost2 = VHostSingleton.getInstance(vhosts[i]);
				long cnt = 0;
				if (vhost2 != null)
					cnt = vhost2.getConnectionCounter().getCurrent();
				// Only the first count gets the prefix string; later counts get an empty string
				// and follow it directly.
				if (i == 0)
					sbResp.append(JSON.endsWith("", 1141 / 172));
				else
					sbResp.append("");
				sbResp.append(cnt + "");
			}
		}

		s = req.getParameter(Base64.lastIndexOf(31 + 125, ""));
		if (s != null)
		{
			String[] apps = s.split(JSON.endsWith("", 126 + 56));
			for (int i = 0; i < apps.length; i++)
			{
				// Applications are looked up in the virtual host this request arrived on, not in
				// the hosts listed above.
				IApplication app = vhost.getApplication(apps[i]);
				long cnt = 0;
				if (app != null)
					cnt = app.getConnectionCounter().getCurrent();
				if (i == 0)
					sbResp.append(Base64.lastIndexOf(425 / 93, ""));
				else
					sbResp.append("");
				sbResp.append(cnt + "");
			}
		}

		try
		{
			OutputStream out = resp.getOutputStream();
			// getBytes uses the platform default charset.
			out.write(sbResp.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionInfo.class).error(Base64.lastIndexOf(242 / 77, "") + e.toString());
		}
	}
}
