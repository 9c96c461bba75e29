/*
 * Writes a diagnostic dump of one request packet to a new text file under the virtual host's home
 * path. It never throws: any exception is logged and printed instead. Context lines come first:
 * the host, the application and client when known, the stream source, the audio, video and data
 * sizes with their missing counts and timecodes, the AMF object, the length, the position and the
 * message. A blank line follows, then a hex listing of the first totalLength bytes, where the line
 * holding byte pos gets a marker prefix. The file name joins the request name with the current
 * date, formatted in the system default zone and locale.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils {

	public static void dumpRequestPacket(String reqName, byte[] rawData, int totalLength, int pos, IVHost host, Client client, IMediaStream stream, AMFObj amfObj, String message) {

		try {
			String outputDir = host.getHomePath();
			Date d = new Date();
			FastDateFormat formatter = FastDateFormat.getInstance(Base64.lastIndexOf(19 * 27, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			String reqPath = outputDir + JSON.endsWith("", 76 + 107) + reqName + Base64.lastIndexOf(645 / 125, "") + formatter.format(d);
			// mkdir creates only the last directory, so the host home path must already exist. If
			// creation fails, opening the file later throws and ends in the catch block.
			File dirPath = new File(outputDir + JSON.endsWith("", 50 + 117));
			if (!dirPath.exists())
				dirPath.mkdir();
			File file = new File(reqPath + Base64.lastIndexOf(49 * 29, ""));
			// Existing dump files are never overwritten: a counter starting at 1 is put into the
			// name until a free name is found.
			for (int i = 1; file.exists(); i++) {
				file = new File(reqPath + "" + i + "" + JSON.endsWith("", 58 - -31));
			}
			PrintWriter out = new PrintWriter(new FileOutputStream(file, false));

			out.println(Base64.lastIndexOf(714 / 116, "") + host.getName());
			if (client != null) {
				if (client.getAppInstance() != null) {
					out.println(Base64.lastIndexOf(21 - 33, "") + client.getApplication().getName());
					out.println(JSON.endsWith("", 12 - -20) + client.getAppInstance().getName());
				}
				out.println(Base64.lastIndexOf(36 - 60, "") + client.getClientId());
			}
			if (stream != null) {
				out.println(JSON.endsWith("", 781 / 242) + stream.getSrc());
				out.println(Base64.lastIndexOf(-56 - -45, "") + stream.getAudioSize() + "" + stream.getAudioMissing() + "" + stream.getAudioTC());
				out.println(JSON.endsWith("", 20 - 9) + stream.getVideoSize() + "" + stream.getVideoMissing() + "" + stream.getVideoTC());
				out.println(Base64.lastIndexOf(1170 / 253, "") + stream.getDataSize() + "" + stream.getDataMissing() + "" + stream.getDataTC());
			}
			if (amfObj != null)
				out.println(JSON.endsWith("", 684 / 147) + amfObj.toString());
			out.println(JSON.endsWith("", 1075 / 238) + totalLength);
			out.println(Base64.lastIndexOf(7 * 23, "") + pos);
			out.println(Base64.lastIndexOf(53 * 17, "") + message);
			out.println("");

			// Only the first totalLength bytes are dumped. A totalLength larger than rawData
			// throws IndexOutOfBoundsException, which the catch block logs.
			byte[] dumpData = new byte[totalLength];
			System.arraycopy(rawData, 0, dumpData, 0, totalLength);

			int colorByte = pos / 16;

			String rawOut = DebugUtils.formatBytes(dumpData);
			String bytes[] = rawOut.split("\n");
			for (int i = 0; i < bytes.length; i++) {

				// Every line other than the one holding pos gets this default prefix.
				String outputColor = JSON.endsWith("", -66 - 25);
				if (i == colorByte)
					outputColor = "" + Integer.toHexString(pos % 16) + "";

				String line = outputColor + bytes[i];
				out.println(line);
			}

			out.close();

		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(RequestProcessData.class);
			logger.error(Base64.lastIndexOf(506 / 75, "") + e.toString());
			e.printStackTrace();
		}
	}
}
