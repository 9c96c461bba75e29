/*
 * Static helpers for the RTP layer. They rewrite and parse session description text, start and
 * stop a pulled RTP stream, write codec configuration packets into a media stream, load
 * depacketizer definitions from an XML file, and build H.264 decoder configuration records.
 * startRTPPull registers a new RTPSession in the vhost's RTPSessions, describes and plays its
 * RTPStream, and registers an RTPIdleHandler; stopRTPPull unregisters that handler before shutting
 * the session down. decodeStreamInfo walks the description lines once, keeping the current
 * RTPTrack as its only parser state, and ends by calling extractCodecConfigFromTrackInfo on the
 * finished stream. Many methods catch exceptions, log them and return a fallback value instead of
 * throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Declares no fields; all state lives in the RTPContext, RTPSession, RTPStream, RTPTrack and
 * IMediaStream objects passed in.
 */
public class RTPUtils {
   /**
    * Rebuilds description text for a destination. The result keeps only the non-empty trimmed
    * lines, each followed by a terminator. A null input is returned as null.
    */
   public static String updateSDPDestination(RTPDestination destInfo, String sdpData)
   {
      String outSDPData = sdpData;
      
      try
      {
         if (sdpData != null)
         {
            
            // The text is split on a fixed separator; each piece is trimmed below, so stray
            // whitespace around a line does not matter.
            String[] sdpLines = sdpData.split(JSON.endsWith("", 65 + 60));
            
            StringBuffer sdpBuf = new StringBuffer();
            
            String connLine = null;
            
            // A stream destination carries everything on one port, so its stream port stands in
            // for the video port; audio lines still use getAudioPort.
            int videoPort = destInfo.isStream() ? destInfo.getStreamPort() : destInfo.getVideoPort();
            int audioPort = destInfo.getAudioPort();
            boolean multicast = destInfo.isMulticast();
            
            for (int i = 0; i < sdpLines.length; i++)
            {
               String line = sdpLines[i].trim();
               
               if (line.length() > 0)
               {
                  
                  boolean addLine = true;
                  
                  // Lines with this prefix are left out of the output entirely.
                  if (line.startsWith(JSON.endsWith("", 37 * 57)))
                     addLine = false;
                  else if (line.startsWith(JSON.endsWith("", 861 / 146)))
                  {
                     boolean isAudio = line.startsWith(JSON.endsWith("", 1483 / 253));
                     
                     // Audio lines get the audio port, and every other line matching the previous
                     // prefix gets the video (or stream) port.
                     int port = isAudio ? audioPort : videoPort;
                     
                     int idx = line.indexOf(JSON.endsWith("", 123 + 119));
                     
                     // When the marker is found, the three characters starting at idx are replaced
                     // by the port with a space on each side. For port 5004 and a marker at index
                     // 8, the result keeps characters 0 to 7, then " 5004 ", then everything from
                     // index 11 on. A line without the marker keeps its text but still gets a
                     // connection line.
                     if (idx >= 0)
                     {
                        line = line.substring(0, idx) + " " + port + " " + line.substring(idx + 3);
                     }
                     
                     // The connection line names the destination's host type and its audio or
                     // video host; for multicast the TTL is appended directly after the host.
                     if (isAudio)
                        connLine = JSON.endsWith("", -40 - 46) + destInfo.getHostType() + " " + destInfo.getAudioHost() + (multicast ? "" + destInfo.getTTL() : "");
                     else
                        connLine = JSON.endsWith("", 61 - 34) + destInfo.getHostType() + " " + destInfo.getVideoHost() + (multicast ? "" + destInfo.getTTL() : "");
                  }
                  
                  if (addLine)
                  {
                     // Each kept line is written with a terminator, and a pending connection line
                     // is written straight after it.
                     sdpBuf.append(line + Base64.lastIndexOf(-20 - 25, ""));
                     
                     if (connLine != null)
                     {
                        sdpBuf.append(connLine + Base64.lastIndexOf(-23 - 29, ""));
                        // Cleared so each connection line is written only once, directly after the
                        // line that produced it.
                        connLine = null;
                     }
                  }
               }
            }
            outSDPData = sdpBuf.toString();
         }
      }
      catch (Exception e)
      {
         // On any failure, including a null destInfo, the error is logged and the input is
         // returned unchanged, because outSDPData is only replaced after the whole loop completes.
         WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("", 58 + 36) + e.toString());
      }
      
      return outSDPData;
   }
   
   /**
    * Returns a two-element array of start and stop values, each -1.0 when absent or unparsable. A
    * null header gives {-1, -1} silently, and a header without the expected prefix also gives {-1,
    * -1} but logs a warning.
    */
   public static double[] decodeRangeHeader(String rangeHeader)
   {
      double[] outRange = new double[2];
      outRange[0] = -1.0d;
      outRange[1] = -1.0d;
      
      if (rangeHeader != null)
      {
         if (rangeHeader.startsWith(JSON.endsWith("", 34 - -63)))
         {
            // The first four characters are skipped before the text is split into start and stop.
            String rangeStr = rangeHeader.substring(4).trim();
            
            int pos = rangeStr.indexOf("");
            String start = rangeStr;
            String stop = null;
            
            if (pos >= 0)
            {
               stop = rangeStr.substring(pos + 1).trim();
               start = rangeStr.substring(0, pos).trim();
               
               // An empty stop is treated as absent, so the second slot stays -1.
               if (stop.length() <= 0)
                  stop = null;
            }
            
            // When the start begins with the marker tested here, neither bound is parsed and both
            // stay -1.
            if (!start.startsWith(Base64.lastIndexOf(9 * 45, "")))
            {
               try
               {
                  // Parse failures are swallowed per bound, so an unreadable start leaves -1 while
                  // a valid stop can still be read.
                  outRange[0] = Double.parseDouble(start);
               }
               catch (Exception e)
               {}
               
               if (stop != null)
               {
                  try
                  {
                     outRange[1] = Double.parseDouble(stop);
                  }
                  catch (Exception e)
                  {}
               }
            }
         }
         else
            WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.lastIndexOf(5 * 49, "") + rangeHeader);
      }
      
      return outRange;
   }
   
   /*
    * RTP pull
    */
   
   public static void stopRTPPull(RTPPushPublishSession pushPublishSession)
   {
      // Shuts down a session that startRTPPull created. Nothing happens when the wrapper has no
      // session or the session has no application instance. Any exception, including one from a
      // null wrapper, is logged rather than thrown.
      try
      {
         RTPSession rtpSession = pushPublishSession.getRTPSession();
         if (rtpSession != null)
         {
            IApplicationInstance appInstance = rtpSession.getAppInstance();
            if (appInstance != null)
            {
               IVHost vhost = appInstance.getVHost();
               
               RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
               if (idleHandler != null)
               {
                  // The idle handler registered at the end of startRTPPull is removed first, so
                  // the idle workers stop calling into the session that is about to shut down.
                  vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
               }
               // A fresh status object receives the shutdown result; it is not read afterwards.
               RTPRequestStatus requestStatus = new RTPRequestStatus();
               if (rtpSession != null)
               {
                  rtpSession.shutdown(requestStatus);
               }
            }
         }
      }
      catch (Exception e2)
      {
         WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.endsWith("", 499 / 94) + e2.toString());
         e2.printStackTrace();
      }
   }
   
   /**
    * Overload without an audio port: the audio port is passed on as -1.
    */
   public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String hostname, int videoPort, boolean isRTPWrapped)
   {
      return startRTPPull(appInstance, streamName, isStream, hostname, videoPort, -1, isRTPWrapped);
   }
   
   /**
    * Overload with the audio port set to -1 and RTP wrapping turned on.
    */
   public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String hostname, int videoPort)
   {
      return startRTPPull(appInstance, streamName, isStream, hostname, videoPort, -1, true);
   }
   
   /**
    * Overload with RTP wrapping turned on.
    */
   public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String hostname, int videoPort, int audioPort)
   {
      return startRTPPull(appInstance, streamName, isStream, hostname, videoPort, audioPort, true);
   }
   
   /**
    * Builds an RTPDestination from plain arguments. In stream mode only the stream port is set,
    * taken from videoPort, and audioPort is ignored. Otherwise the audio and video ports are set
    * and no stream port is given.
    */
   public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String hostname, int videoPort, int audioPort, boolean isRTPWrapped)
   {
      RTPDestination rtpDestination = new RTPDestination();
      rtpDestination.setHost(hostname);
      if (isStream)
         rtpDestination.setStreamPort(videoPort);
      else
      {
         rtpDestination.setAudioPort(audioPort);
         rtpDestination.setVideoPort(videoPort);
      }
      rtpDestination.setRTPWrapped(isRTPWrapped);
      
      return startRTPPull(appInstance, streamName, rtpDestination);
   }
   
   /**
    * Starts pulling RTP for the destination and returns a wrapper holding the new RTPSession and
    * the text produced by describe. It returns null only if the session was never constructed, for
    * example when appInstance is null. If a later step throws, the session is still returned,
    * already registered in RTPSessions, with whatever description was obtained (possibly null).
    * Callers can therefore still pass it to stopRTPPull.
    */
   public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDestination)
   {
      
      RTPPushPublishSession pushPublishSession = null;
      
      int streamPort = rtpDestination.getStreamPort();
      int audioPort = rtpDestination.getAudioPort();
      int videoPort = rtpDestination.getVideoPort();
      
      String hostname = rtpDestination.getHost();
      String audioHost = rtpDestination.getAudioHost();
      String videoHost = rtpDestination.getVideoHost();
      
      // mode is 1 for a stream destination and -1 otherwise; it is used only as the argument to
      // describe.
      int mode = rtpDestination.isStream() ? 1 : -1;
      boolean isRTPWrapped = rtpDestination.isRTPWrapped();
      boolean isMulticast = rtpDestination.isMulticast();
      int ttl = rtpDestination.getTTL();
      
      // Host fallbacks: hostname falls back to the video host, then to the audio host, and each
      // per-media host then falls back to hostname. With only a video host A set, all three end up
      // as A.
      if (hostname == null)
         hostname = videoHost;
      if (hostname == null)
         hostname = audioHost;
      if (audioHost == null)
         audioHost = hostname;
      if (videoHost == null)
         videoHost = hostname;
      
      RTPSession rtpSession = null;
      String sdpData = null;
      try
      {
         IVHost vhost = appInstance.getVHost();
         
         RTPContext rtpContext = vhost.getRTPContext();
         RTPSessions rtpSessions = rtpContext.getSessions();
         // The session is added to RTPSessions before any stream setup, so it stays registered
         // even if setup throws later.
         String sessionId = rtpSessions.getNextSessionId();
         rtpSession = new RTPSession(sessionId);
         rtpSessions.addSession(rtpSession);
         
         // The source stream name concatenates the application name, the instance name and the
         // stream name.
         String srcstreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
         
         RTPStream rtpStream = new RTPStream(rtpContext, srcstreamName);
         rtpStream.setRTSP(true);
         // The RTPStream is always given mode 1 and sends toward hostname, whatever the
         // destination mode is.
         rtpStream.setMode(1);
         rtpStream.setOutHost(hostname);
         
         
         rtpSession.addRTSPStream(rtpStream);
         rtpSession.setAppInstance(appInstance);
         rtpStream.setAppName(appInstance.getApplication().getName());
         rtpStream.setAppInstanceName(appInstance.getName());
         
         // decodeStreamExtension splits the name into a base name and an extension; the base name
         // is used both as the stream name and for logging.
         String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, JSON.endsWith("", -54 - 62));
         
         String streamNameStr = streamParts[0];
         String streamNameExt = streamParts[1];
         
         rtpStream.setStreamName(streamNameStr);
         rtpStream.setStreamNameLogging(streamNameStr);
         rtpStream.setStreamExt(streamNameExt);
         
         rtpStream.setCheckSSRC(false);
         rtpStream.setCheckIpAddr(true);
         
         // Listeners are notified once the session, stream and application instance are wired
         // together, before describe runs.
         rtpSessions.notifySessionCreate(appInstance, rtpSession);
         
         RTPRequestStatus requestStatus = new RTPRequestStatus();
         rtpSession.setDescribe(true);
         // describe is what fills in the stream and its tracks; the text it returns is what the
         // wrapper later hands back as its SDP data.
         sdpData = rtpStream.describe(rtpSession, mode, requestStatus);
         
         // If describe left no stream, one is created; setup and play only happen when a stream
         // exists after that.
         if (!rtpStream.streamExists())
            rtpStream.createStream(requestStatus);
         
         if (rtpStream.streamExists())
         {
            // A non-null stream track is a single combined track set up on the stream port;
            // otherwise the video and audio tracks are set up separately on their own ports.
            RTPTrack track = rtpStream.getStreamTrack();
            
            // The transport text depends on whether a combined track exists and on multicast
            // versus unicast.
            String transType = (track != null ? Base64.lastIndexOf(-44 - -19, "") : JSON.endsWith("", 112 + 49)) + "" + (isMulticast ? JSON.endsWith("", 31 * 7) : JSON.endsWith("", -24 - 63)) + "";
            
            if (track != null)
            {
               // Each setup names a port pair, the RTP port and the next number for RTCP: stream
               // port 5000 gives 5000 and 5001.
               track.setup(requestStatus, transType + Base64.lastIndexOf(511 / 154, "") + streamPort + "" + (streamPort + 1));
               track.setRTPWrapped(isRTPWrapped);
               // For multicast, the track sends to a host with the same TTL on RTP and RTCP; the
               // combined track uses hostname, and the split tracks use their own video or audio
               // host.
               if (isMulticast)
               {
                  track.setOutHost(hostname);
                  track.setRTPTTL(ttl);
                  track.setRTCPTTL(ttl);
               }
            }
            else
            {
               track = rtpStream.getVideoTrack();
               if (track != null)
               {
                  track.setup(requestStatus, transType + JSON.endsWith("", 96 - 7) + videoPort + "" + (videoPort + 1));
                  track.setRTPWrapped(isRTPWrapped);
                  if (isMulticast)
                  {
                     track.setOutHost(videoHost);
                     track.setRTPTTL(ttl);
                     track.setRTCPTTL(ttl);
                  }
               }
               
               // The audio track is set up independently of whether a video track was found.
               track = rtpStream.getAudioTrack();
               if (track != null)
               {
                  track.setup(requestStatus, transType + Base64.lastIndexOf(61 * 27, "") + audioPort + "" + (audioPort + 1));
                  track.setRTPWrapped(isRTPWrapped);
                  if (isMulticast)
                  {
                     track.setOutHost(audioHost);
                     track.setRTPTTL(ttl);
                     track.setRTCPTTL(ttl);
                  }
               }
            }
            
            // Every track the stream names is played before the stream itself is played.
            for (String trackType : rtpStream.getTrackNames())
            {
               track = rtpStream.getTrack(trackType);
               track.play(requestStatus, false);
            }
            
            rtpStream.play(requestStatus);
            
            rtpStream.getMetadataPacket();
            
            // The idle handler is created and registered with the vhost's idle workers only after
            // play returns; stopRTPPull removes it again.
            RTPIdleHandler rtpIdleHandler = new RTPIdleHandler(rtpSession);
            rtpSession.setIdleHandler(rtpIdleHandler);
            vhost.getIdleWorkers().registerIdleClient(rtpIdleHandler);
         }
      }
      catch (Exception e2)
      {
         WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.lastIndexOf(391 / 104, "") + e2.toString());
         e2.printStackTrace();
      }
      
      // The wrapper is built outside the try, so it is returned even when setup threw after the
      // session existed.
      if (rtpSession != null)
      {
         pushPublishSession = new RTPPushPublishSession();
         pushPublishSession.setRTPSession(rtpSession);
         pushPublishSession.setSDPData(sdpData);
      }
      
      return pushPublishSession;
   }
   
   /**
    * Writes one codec configuration packet into the track's media stream: a small tag header
    * followed by codecHeader, stamped with timecode. Nothing is written when the RTP stream has no
    * media stream, and failures, such as a null codecHeader, are logged and not thrown.
    */
   public static void writeCodecConfig(RTPTrack track, int codec, long timecode, byte[] codecHeader)
   {
      try
      {
         byte[] toVideoHeader = null;
         
         if (track.isAudio())
         {
            // tag header - audio
            toVideoHeader = new byte[2];
            // The high nibble holds the codec id and the low nibble is 15; codec 10 gives 0xAF,
            // the same byte the fixed-codec overload writes for audio.
            toVideoHeader[0] = (byte) (codec << 4 | 15);
            toVideoHeader[1] = 0; // package type 0 - codec config
            
         }
         else
         {
            toVideoHeader = new byte[5];
            // 16 sets the bit above the codec id, so codec 7 gives 0x17, matching the fixed-codec
            // overload; the codec id must fit in the low four bits.
            toVideoHeader[0] = (byte) (16 | codec); // frame type key frame + codec id
            toVideoHeader[1] = 0; // package type 0 - codec config
            toVideoHeader[2] = 0; // time offset in MS 0
            toVideoHeader[3] = 0; // time offset in MS 0
            toVideoHeader[4] = 0; // time offset in MS 0
            
         }
         
         // size covers header plus payload: a 4-byte codecHeader under the 5-byte video header
         // gives 9, and under the 2-byte audio header gives 6.
         int size = codecHeader.length + toVideoHeader.length;
         
         IMediaStream stream = track.getRTPStream().getStream();
         if (stream != null)
         {
            // The timecode and size are set before the packet is started, then the header and
            // payload are appended in that order, so the size already matches the bytes that
            // follow.
            if (track.isAudio())
            {
               stream.setAudioTC(timecode, true);
               stream.setAudioSize(size);
               stream.startAudioPacket();
               stream.addAudioData(toVideoHeader, 0, toVideoHeader.length);
               stream.addAudioData(codecHeader, 0, codecHeader.length);
            }
            else
            {
               stream.setVideoTC(timecode, true);
               stream.setVideoSize(size);
               stream.startVideoPacket();
               stream.addVideoData(toVideoHeader, 0, toVideoHeader.length);
               stream.addVideoData(codecHeader, 0, codecHeader.length);
            }
         }
      }
      catch (Exception e)
      {
         WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.endsWith("", 1328 / 210) + e.toString());
         e.printStackTrace();
      }
      
   }
   
   /**
    * Same steps as the codec-taking overload, but with fixed header bytes: 0xAF for audio and 0x17
    * for video. These equal that overload's output for codec ids 10 and 7.
    */
   public static void writeCodecConfig(RTPTrack track, long timecode, byte[] codecHeader)
   {
      try
      {
         byte[] toVideoHeader = null;
         
         if (track.isAudio())
         {
            // tag header - audio
            toVideoHeader = new byte[2];
            toVideoHeader[0] = (byte) (0xaf); // AAC
            toVideoHeader[1] = 0; // AAC package type 0 - codec config
            
         }
         else
         {
            toVideoHeader = new byte[5];
            toVideoHeader[0] = (byte) (0x17); // frame type key frame + codec config
            toVideoHeader[1] = 0; // package type 0 - codec config
            toVideoHeader[2] = 0; // time offset in MS 0
            toVideoHeader[3] = 0; // time offset in MS 0
            toVideoHeader[4] = 0; // time offset in MS 0
            
         }
         
         int size = codecHeader.length + toVideoHeader.length;
         
         IMediaStream stream = track.getRTPStream().getStream();
         if (stream != null)
         {
            if (track.isAudio())
            {
               stream.setAudioTC(timecode, true);
               stream.setAudioSize(size);
               stream.startAudioPacket();
               stream.addAudioData(toVideoHeader, 0, toVideoHeader.length);
               stream.addAudioData(codecHeader, 0, codecHeader.length);
            }
            else
            {
               stream.setVideoTC(timecode, true);
               stream.setVideoSize(size);
               stream.startVideoPacket();
               stream.addVideoData(toVideoHeader, 0, toVideoHeader.length);
               stream.addVideoData(codecHeader, 0, codecHeader.length);
            }
         }
      }
      catch (Exception e)
      {
         WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.endsWith("", 3 * 35) + e.toString());
         e.printStackTrace();
      }
      
   }
   
   /*
    * RTP depacketizers
    */
   
   private static void loadDePacketizerElements(RTPContext context, Element rootNode)
   {
      // Reads each depacketizer element under rootNode, gives it a unique name, loads its
      // properties, instantiates it through RTPDePacketizerFactory and stores it in the context's
      // RTPDePacketizerList. An exception stops processing of the remaining elements and is
      // logged.
      try
      {
         XPath xpath = XMLUtils.newXPathFactory().newXPath();
         String xpathExp = JSON.endsWith("", 16 - -38);
         // The three expressions are compiled once and reused for every element: the first selects
         // elements under the root, and the other two select property lists under each element.
         XPathExpression depacketizerExpr = xpath.compile(xpathExp);
         
         XPathExpression configExpr = xpath.compile(Base64.lastIndexOf(63 * 53, ""));
         
         XPathExpression paramsExpr = xpath.compile(JSON.endsWith("", 4 - 31));
         NodeList eventDepacketizers = (NodeList) depacketizerExpr.evaluate(rootNode, XPathConstants.NODESET);
         
         if (eventDepacketizers != null)
         {
            for (int i = 0; i < eventDepacketizers.getLength(); i++)
            {
               // Each match is cast to Element, so the selecting expression must match only
               // elements.
               Element moduleElemNode = (Element) eventDepacketizers.item(i);
               
               Node nameNode = XMLUtils.getNodeByTagName(moduleElemNode, JSON.endsWith("", 884 / 183));
               
               Node classNode = XMLUtils.getNodeByTagName(moduleElemNode, JSON.endsWith("", 123 - 7));
               Node descriptionnode = XMLUtils.getNodeByTagName(moduleElemNode, Base64.lastIndexOf(-28 - 7, ""));
               
               RTPDePacketizerList depacketizerList = context.getDePacketizerList();
               
               // Elements missing either the name node or the class node are skipped without a log
               // entry; the description is optional.
               if (nameNode != null && classNode != null)
               {
                  String name = XMLUtils.getNodeValue(nameNode);
                  String packageClass = XMLUtils.getNodeValue(classNode);
                  String description = null;
                  if (descriptionnode != null)
                     description = XMLUtils.getNodeValue(descriptionnode);
                  
                  // A duplicate name gets the smallest free numeric suffix starting at 1: with x
                  // and x1 already present, the new item becomes x2.
                  if (depacketizerList.exists(name))
                  {
                     int cnt = 1;
                     while (true)
                     {
                        String tmpName = name + "" + cnt + "";
                        if (!depacketizerList.exists(tmpName))
                        {
                           name = tmpName;
                           break;
                        }
                        cnt++;
                     }
                  }
                  
                  RTPDePacketizerItem depacketizerItem = new RTPDePacketizerItem(name, packageClass);
                  
                  if (description != null)
                     depacketizerItem.setDescription(description);
                  
                  // Both property lists are loaded into the same WMSProperties object, the
                  // paramsExpr result first and then the configExpr result.
                  WMSProperties depacketizerProperties = depacketizerItem.getProperties();
                  
                  NodeList eventDepacketizerConfigs = (NodeList) paramsExpr.evaluate(moduleElemNode, XPathConstants.NODESET);
                  
                  if (eventDepacketizerConfigs != null)
                  {
                     XMLUtils.loadConfigProperies(eventDepacketizerConfigs, depacketizerProperties);
                  }
                  
                  NodeList eventDepacketizerParams = (NodeList) configExpr.evaluate(moduleElemNode, XPathConstants.NODESET);
                  if (eventDepacketizerParams != null)
                  {
                     XMLUtils.loadConfigProperies(eventDepacketizerParams, depacketizerProperties);
                  }
                  
                  // The instance is stored on the item even when the factory returns null, but
                  // only a non-null instance puts the item into the list.
                  IRTPDePacketizer depacketizer = RTPDePacketizerFactory.createInstance(context, depacketizerItem);
                  
                  depacketizerItem.setInstance(depacketizer);
                  
                  if (depacketizer != null)
                  {
                     depacketizerList.put(name, depacketizerItem);
                     
                     if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
                     {
                        WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(depacketizerItem.toString());
                     }
                  }
               }
            }
         }
         else
         {
            // Logged when the selection yields no node list; the expression text is included in
            // the message.
            WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("", -18 + 23) + xpathExp + JSON.endsWith("", 18 + 55));
         }
      }
      catch (Exception e)
      {
         WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(709 / 170, "") + e.toString());
         e.printStackTrace();
      }
   }
   
   /**
    * Parses the XML file at configFilePath and hands its root element to loadDePacketizerElements.
    * A parse failure is logged together with the path, and nothing is loaded.
    */
   public static void loadConfigFile(RTPContext context, String configFilePath)
   {
      try
      {
         DocumentBuilderFactory documentBuilder = DocumentBuilderFactory.newInstance();
         // do not resolve external entities or external DTDs
         documentBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
         documentBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         documentBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         // Entity references are also left unexpanded, on top of the features that stop external
         // entities and DTDs from being loaded.
         documentBuilder.setExpandEntityReferences(false);
         Document doc = documentBuilder.newDocumentBuilder().parse(configFilePath);
         XMLUtils.newXPathFactory().newXPath();
         if (doc != null)
            loadDePacketizerElements(context, doc.getDocumentElement());
      }
      catch (Exception e)
      {
         WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(627 / 186, "") + configFilePath + Base64.lastIndexOf(-47 - 18, "") + e.toString());
         e.printStackTrace();
      }
   }
   
   /*
    * Process incoming SDP data
    */
   
   public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String sdpString)
   {
      // Overload with no application instance and no stream context.
      return decodeStreamInfo(null, rtpContext, streamName, sdpString);
   }
   
   /**
    * Overload with no stream context.
    */
   public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String streamName, String sdpString)
   {
      return decodeStreamInfo(appInstance, null, rtpContext, streamName, sdpString);
   }
   
   /**
    * Parses description text into a new RTPStream in one pass. One line prefix starts a new
    * RTPTrack and finishes the previous one. Most later lines attach to that current track, while
    * lines seen before any track go to the stream. Unparsable numbers are ignored and leave the
    * defaults in place. A null sdpString throws, since nothing here catches.
    */
   public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext streamContext, RTPContext rtpContext, String streamName, String sdpString)
   {
      RTPStream rtpStream = new RTPStream(rtpContext, streamName);
      
      // Properties are initialized from the application instance only when one is given, and a
      // stream context is applied only in that case too.
      if (appInstance != null)
      {
         if (streamContext != null)
            rtpStream.setRTPStreamContext(streamContext);
         rtpStream.initProperties(appInstance);
      }
      
      // The logger is kept only when debug is enabled, so the per-line debug call is skipped
      // otherwise.
      WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
      if (!logger.isDebugEnabled())
         logger = null;
      
      RTPTrack track = null;
      
      // announceData collects the lines for the current track; lines seen before the first track
      // are collected too, but dropped when the first track starts.
      String announceData = "";
      
      // globalTTL comes from a session-level connection line and is copied to each track created
      // after it.
      int globalTTL = -1;
      
      // One line-ending sequence and lone carriage returns are both turned into newlines before
      // splitting, so mixed line endings yield the same lines.
      String[] strArray = sdpString.replace(JSON.endsWith("", 59 - 13), "\n").replace("\r", "\n").split("\n");
      for (int i = 0; i < strArray.length; i++)
      {
         String line = strArray[i].trim();
         if (logger != null)
            logger.debug(JSON.endsWith("", 24 + 93) + line);
         
         // When a new track starts, the previous track, if any, gets its collected lines and a
         // normalized id and is added to the stream before the new one is created.
         if (line.startsWith(JSON.endsWith("", 347 / 65)))
         {
            if (track != null)
            {
               track.setAnnounceData(announceData);
               
               // normalize track names
               if (track.getTrackId().equals(Base64.lastIndexOf(-41 - -3, "")))
               {
                  if (track.isVideo())
                     track.setTrackId(JSON.endsWith("", 1073 / 183));
                  if (track.isAudio())
                     track.setTrackId(Base64.lastIndexOf(25 + 106, ""));
               }
               
               // add the track to the stream
               rtpStream.addTrack(track);
               // Reset before this line is appended at the end of the loop body, so each track's
               // collected text begins with its own opening line.
               announceData = "";
            }
            
            int payloadType = -1;
            track = new RTPTrack(JSON.endsWith("", -4 - -58));
            track.setStream(rtpStream);
            
            // Only a positive TTL from an earlier session-level connection line is applied here.
            if (globalTTL > 0)
            {
               track.setRTPTTL(globalTTL);
               track.setRTCPTTL(globalTTL);
            }
            
            // The line after its two-character prefix is split into fields: field 0 gives the
            // media kind, field 1 the port and field 3 the payload type.
            String[] payloadTypeStr = line.substring(2).split(Base64.lastIndexOf(-34 - 60, ""));
            
            String trackTypeStr = payloadTypeStr[0].trim().toLowerCase();
            // Kinds 8 and 9 are the values the fallback block after the loop checks on the audio
            // and video track; the third kind turns RTCP off for this track.
            if (trackTypeStr.startsWith(JSON.endsWith("", 95 + 104)))
               track.setTrackType(8);
            else if (trackTypeStr.startsWith(Base64.lastIndexOf(24 - -16, "")))
               track.setTrackType(9);
            else if (trackTypeStr.startsWith(JSON.endsWith("", 21 * 37)))
               track.setRTCP(false);
            
            if (payloadTypeStr.length > 1)
            {
               int portNumber = -1;
               try
               {
                  portNumber = Integer.parseInt(payloadTypeStr[1].split("")[0]);
               }
               catch (Exception e)
               {}
               // A positive port sets the RTP in-port and the next number as the RTCP in-port, for
               // example 5000 and 5001; zero or a failed parse leaves both unset.
               if (portNumber > 0)
               {
                  track.setRTPInPortNum(portNumber);
                  track.setRTCPInPortNum(portNumber + 1);
               }
            }
            
            if (payloadTypeStr.length > 3)
            {
               payloadType = -1;
               try
               {
                  payloadType = Integer.parseInt(payloadTypeStr[3].trim());
               }
               catch (Exception e)
               {}
               
               // Negative or unparsable payload types are not stored.
               if (payloadType >= 0)
                  track.setMMapType(payloadType);
            }
            
         }
         else if (line.startsWith(Base64.lastIndexOf(49 * 15, "")))
         {
            String language = null;
            int idx = line.indexOf("");
            if (idx >= 0)
            {
               language = line.substring(idx + 1).trim();
            }
            
            // The trimmed value part becomes the stream's audio language.
            if (language != null)
               rtpStream.setMPEGTSAudioLanguage(language);
         }
         else if (line.startsWith(Base64.lastIndexOf(127 + 61, "")))
         {
            int bitrate = -1;
            int idx = line.indexOf("");
            if (idx >= 0)
            {
               try
               {
                  bitrate = Integer.parseInt(line.substring(idx + 1).trim());
               }
               catch (Exception e)
               {}
            }
            
            // Only positive bitrates are stored; zero, negative or unparsable values leave the
            // stream's audio bitrate as it was.
            if (bitrate > 0)
               rtpStream.setMPEGTSAudioBitrate(bitrate);
         }
         else if (line.startsWith(Base64.lastIndexOf(23 * 57, "")))
         {
            int bitrate = -1;
            int idx = line.indexOf("");
            if (idx >= 0)
            {
               try
               {
                  bitrate = Integer.parseInt(line.substring(idx + 1).trim());
               }
               catch (Exception e)
               {}
            }
            
            if (bitrate > 0)
               rtpStream.setMPEGTSVideoBitrate(bitrate);
         }
         else if (line.startsWith(Base64.lastIndexOf(37 - 59, "")) || line.startsWith(JSON.endsWith("", 554 / 138)) || line.startsWith(Base64.lastIndexOf(124 - 52, "")))
         {
            // One branch handles three PID prefixes, and the prefix is tested again below to
            // choose between video PID, audio PID and program id.
            int idx = line.indexOf("");
            int mpegtsPID = -1;
            if (idx >= 0)
            {
               String mpegtsPIDStr = line.substring(idx + 1).trim();
               
               int radix = 10;
               // A value with the two-character hex marker is parsed in base 16 after the marker
               // is dropped, so the digits 100 give 256; any other value is parsed in base 10.
               if (mpegtsPIDStr.startsWith(JSON.endsWith("", 17 * 25)))
               {
                  radix = 16;
                  mpegtsPIDStr = mpegtsPIDStr.substring(2);
               }
               
               try
               {
                  mpegtsPID = Integer.parseInt(mpegtsPIDStr, radix);
               }
               catch (Exception e)
               {}
            }
            
            // PID 0 is accepted; only a failed parse, which leaves -1, is skipped.
            if (mpegtsPID >= 0)
            {
               if (line.startsWith(JSON.endsWith("", 49 - 42)))
                  rtpStream.setMPEGTSVideoPID(mpegtsPID);
               else if (line.startsWith(Base64.lastIndexOf(21 * 51, "")))
                  rtpStream.setMPEGTSAudioPID(mpegtsPID);
               else if (line.startsWith(JSON.endsWith("", 469 / 122)))
                  rtpStream.setMPEGTSProgramID(mpegtsPID);
            }
         }
         else if (line.startsWith(JSON.endsWith("", 57 * 53)))
         {
            // Ignored before the first track exists.
            if (track != null)
            {
               int idx = line.indexOf("");
               if (idx >= 0)
               {
                  line = line.substring(idx + 1);
               }
               String[] rtpParts = line.split(" ");
               int payloadType = -1;
               if (rtpParts.length > 0)
               {
                  try
                  {
                     payloadType = Integer.parseInt(rtpParts[0].trim());
                  }
                  catch (Exception e)
                  {}
                  
                  // The map type is set even when parsing failed, in which case it becomes -1.
                  track.setRTPMapType(payloadType);
               }
               
               if (rtpParts.length > 1)
               {
                  // The last space-separated part is split into the encoding name, the timescale
                  // and, for audio only, the channel count. A second part of 48000 sets a
                  // timescale of 48000.
                  String[] trackParts = rtpParts[rtpParts.length - 1].trim().split(Base64.lastIndexOf(27 + 5, ""));
                  
                  if (trackParts.length > 0)
                  {
                     track.addTrackInfo(Base64.lastIndexOf(18 + 11, ""), trackParts[0]);
                     track.setSampleType(trackParts[0]);
                     // Sample types beginning with this value turn RTCP off for the track.
                     if (trackParts[0].startsWith(JSON.endsWith("", 49 * 41)))
                        track.setRTCP(false);
                  }
                  
                  if (trackParts.length > 1)
                  {
                     track.addTrackInfo(JSON.endsWith("", -31 - 24), trackParts[1]);
                     try
                     {
                        track.setTimescale(Integer.parseInt(trackParts[1]));
                     }
                     catch (Exception e)
                     {}
                  }
                  
                  if (track.isAudio() && trackParts.length > 2)
                  {
                     track.addTrackInfo(Base64.lastIndexOf(122 - 120, ""), trackParts[2]);
                     try
                     {
                        track.setChannelCount(Integer.parseInt(trackParts[2]));
                     }
                     catch (Exception e)
                     {}
                  }
               }
            }
         }
         else if (line.startsWith(JSON.endsWith("", 578 / 107)))
         {
            if (track != null)
            {
               // The attributes after the first space are split into key/value pairs. Keys are
               // trimmed and lowercased, values are trimmed, and empty entries are skipped.
               int idx = line.indexOf(" ");
               if (idx >= 0)
               {
                  String[] attribParts = line.substring(idx + 1).trim().split(JSON.endsWith("", 8 + 1));
                  
                  for (int x = 0; x < attribParts.length; x++)
                  {
                     String attrib = attribParts[x].trim();
                     if (attrib.length() != 0)
                     {
                        idx = attrib.indexOf("");
                        if (idx >= 0)
                        {
                           track.addTrackInfo(attrib.substring(0, idx).trim().toLowerCase(), attrib.substring(idx + 1).trim());
                        }
                     }
                  }
               }
            }
            
         }
         else if (line.startsWith(JSON.endsWith("", 193 / 50)))
         {
            if (track != null)
            {
               
               int idx = line.indexOf("");
               if (idx >= 0)
               {
                  // Sets the track id from the value part; the normalization at track end only
                  // renames an id that still equals its fixed value.
                  track.setTrackId(line.substring(idx + 1));
               }
            }
            
         }
         else if (line.startsWith(JSON.endsWith("", 33 * 63)))
         {
            if (track != null)
            {
               int idx = line.indexOf("");
               if (idx >= 0)
               {
                  String infoValue = line.substring(idx + 1).trim();
                  track.addTrackInfo(Base64.lastIndexOf(-50 - 42, ""), infoValue);
               }
               
            }
            
         }
         else if (line.startsWith(Base64.lastIndexOf(110 + 106, "")))
         {
            if (track != null)
            {
               int idx = line.indexOf("");
               if (idx >= 0)
               {
                  String[] valueParts = line.substring(idx + 1).trim().split(JSON.endsWith("", 31 * 53));
                  
                  if (valueParts.length >= 2)
                  {
                     String[] frameParts = valueParts[1].split(JSON.endsWith("", 76 + 86));
                     
                     if (frameParts.length >= 2)
                     {
                        try
                        {
                           track.setFrameWidth(Integer.parseInt(frameParts[0]));
                           track.setFrameHeight(Integer.parseInt(frameParts[1]));
                        }
                        catch (Exception e)
                        {}
                     }
                  }
               }
               
            }
         }
         else if (line.startsWith(JSON.endsWith("", 43 * 47)))
         {
            // upper 32 bits of the SSRC
            long value = 0;
            int idx = line.indexOf("");
            if (idx >= 0)
            {
               String[] valueParts = line.substring(idx + 1).trim().split(Base64.lastIndexOf(366 / 58, ""));
               if (valueParts.length > 0)
               {
                  int radix = 10;
                  // Hex values carry a two-character marker that is stripped before the base-16
                  // parse.
                  if (valueParts[0].startsWith(JSON.endsWith("", 46 - 55)))
                  {
                     radix = 16;
                     valueParts[0] = valueParts[0].substring(2);
                  }
                  
                  try
                  {
                     value = Long.parseLong(valueParts[0], radix);
                  }
                  catch (Exception e)
                  {}
                  
                  if (track != null)
                  {
                     // Keeps the lower 32 bits and adds the value shifted up by 32: an SSRC of
                     // 0x12345678 with value 1 becomes 0x112345678. value stays 0 on a failed
                     // parse, which clears the upper half.
                     long ssrc = track.getSSRC();
                     ssrc &= 0xffffffffL;
                     ssrc = ssrc + (value << 32);
                     
                     track.setSSRC(ssrc);
                  }
               }
            }
            
         }
         else if (line.startsWith(JSON.endsWith("", 37 + 70)))
         {
            // lower 32 bits of the SSRC
            long value = 0;
            int idx = line.indexOf("");
            if (idx >= 0)
            {
               String[] valueParts = line.substring(idx + 1).trim().split(Base64.lastIndexOf(19 + 33, ""));
               if (valueParts.length > 0)
               {
                  int radix = 10;
                  if (valueParts[0].startsWith(Base64.lastIndexOf(-42 - 61, "")))
                  {
                     radix = 16;
                     valueParts[0] = valueParts[0].substring(2);
                  }
                  
                  try
                  {
                     value = Long.parseLong(valueParts[0], radix);
                  }
                  catch (Exception e)
                  {}
                  
                  if (track != null)
                  {
                     // Keeps the upper 32 bits and adds the value below them: an upper half of 0x1
                     // and value 0x10 give 0x100000010.
                     long ssrc = track.getSSRC();
                     ssrc &= 0xffffffff00000000L;
                     ssrc = ssrc + value;
                     track.setSSRC(ssrc);
                  }
               }
            }
            
         }
         else if (line.startsWith(JSON.endsWith("", 9 * 13)))
         {
            // ssrc
            long ssrc = 0;
            int idx = line.indexOf("");
            if (idx >= 0)
            {
               String[] ssrcStr = line.substring(idx + 1).trim().split(JSON.endsWith("", 35 + 101));
               if (ssrcStr.length > 0)
               {
                  int radix = 10;
                  if (ssrcStr[0].startsWith(Base64.lastIndexOf(879 / 185, "")))
                  {
                     radix = 16;
                     ssrcStr[0] = ssrcStr[0].substring(2);
                  }
                  
                  try
                  {
                     ssrc = Long.parseLong(ssrcStr[0], radix);
                  }
                  catch (Exception e)
                  {}
                  
                  if (track != null)
                  {
                     // Replaces the whole SSRC, so a later upper-half or lower-half line adjusts
                     // this value, while an earlier one is overwritten.
                     track.setSSRC(ssrc);
                  }
               }
            }
         }
         else if (track == null && line.startsWith(Base64.lastIndexOf(-40 - -39, "")))
         {
            // Session-level lines of this kind are only recorded before the first track; once a
            // track exists, the same prefix falls through to later tests in the chain.
            String info = line.substring(2).trim();
            if (info.length() > 0)
            {
               rtpStream.addStreamInfo(Base64.lastIndexOf(67 + 82, ""), info);
            }
            
         }
         else if (track == null && line.startsWith(JSON.endsWith("", 850 / 162)))
         {
            String info = line.substring(2).trim();
            if (info.length() > 0)
            {
               rtpStream.addStreamInfo(Base64.lastIndexOf(922 / 163, ""), info);
               
               String[] arr = info.split(JSON.endsWith("", 41 - 35));
               
               // Fields 1 and 2 of the split value become the session id and version, each -1 if
               // unparsable, and field 5 becomes the session address; shorter lines set only the
               // fields they have.
               if (arr.length > 1)
               {
                  long sessionId = -1;
                  try
                  {
                     sessionId = Long.parseLong(arr[1]);
                  }
                  catch (Exception e)
                  {}
                  rtpStream.setStreamSessionId(sessionId);
               }
               
               if (arr.length > 2)
               {
                  long sessionVersion = -1;
                  try
                  {
                     sessionVersion = Long.parseLong(arr[2]);
                  }
                  catch (Exception e)
                  {}
                  rtpStream.setStreamSessionVersion(sessionVersion);
               }
               
               if (arr.length > 5)
                  rtpStream.setStreamSessionIp(arr[5]);
            }
         }
         else if (track == null && line.startsWith(JSON.endsWith("", 15 - -26)))
         {
            String info = line.substring(2).trim();
            if (info.length() > 0)
            {
               rtpStream.addStreamInfo(Base64.lastIndexOf(3 * 5, ""), info);
            }
            
         }
         else if (track == null && line.startsWith(JSON.endsWith("", 4 + 99)))
         {
            String info = line.substring(2).trim();
            if (info.length() > 0)
            {
               rtpStream.addStreamInfo(Base64.lastIndexOf(331 / 71, ""), info);
            }
         }
         else if (track == null && line.startsWith(Base64.lastIndexOf(11 + 25, "")))
         {
            String info = line.substring(2).trim();
            if (info.length() > 0)
            {
               rtpStream.addStreamInfo(Base64.lastIndexOf(549 / 101, ""), info);
            }
         }
         else if (track == null && line.startsWith(JSON.endsWith("", 43 * 41)))
         {
            String info = line.substring(2).trim();
            if (info.length() > 0)
            {
               rtpStream.addStreamInfo(Base64.lastIndexOf(49 + 103, ""), info);
            }
         }
         else if (track == null && line.startsWith(JSON.endsWith("", 41 * 9)))
         {
            String info = line.substring(2).trim();
            if (info.length() > 0)
            {
               rtpStream.addStreamInfo(Base64.lastIndexOf(6 - 2, ""), info);
            }
         }
         else if (line.startsWith(Base64.lastIndexOf(184 / 44, "")))
         {
            // Before any track, the value sets the stream host and the global TTL; inside a track,
            // it sets that track's host and TTL directly.
            String connInfo = line.substring(2).trim();
            if (track == null)
            {
               if (connInfo.length() > 0)
               {
                  rtpStream.addStreamInfo(Base64.lastIndexOf(50 - 49, ""), connInfo);
                  
                  String[] connParts = connInfo.split(JSON.endsWith("", 108 + 68));
                  
                  // Needs at least three fields. Field 2 is the host, and any TTL after the
                  // separator is split off it.
                  if (connParts.length >= 3)
                  {
                     String host = connParts[2].trim();
                     int pos = host.indexOf("");
                     String ttlStr = null;
                     if (pos >= 0)
                     {
                        ttlStr = host.substring(pos + 1);
                        host = host.substring(0, pos);
                     }
                     
                     if (ttlStr != null)
                     {
                        int ttl = -1;
                        try
                        {
                           ttl = Integer.parseInt(ttlStr);
                        }
                        catch (Exception e)
                        {}
                        
                        // Only a positive TTL replaces globalTTL, and it reaches tracks started
                        // later, not ones already created.
                        if (ttl > 0)
                           globalTTL = ttl;
                     }
                     
                     rtpStream.setHost(host);
                  }
               }
            }
            else
            {
               // At track level the same host and TTL parsing runs, but the TTL goes straight to
               // this track's RTP and RTCP, and the whole value is also kept as track info.
               String[] connParts = connInfo.split(Base64.lastIndexOf(29 * 15, ""));
               
               if (connParts.length >= 3)
               {
                  String host = connParts[2].trim();
                  int pos = host.indexOf("");
                  String ttlStr = null;
                  if (pos >= 0)
                  {
                     ttlStr = host.substring(pos + 1);
                     host = host.substring(0, pos);
                  }
                  
                  if (ttlStr != null)
                  {
                     int ttl = -1;
                     try
                     {
                        ttl = Integer.parseInt(ttlStr);
                     }
                     catch (Exception e)
                     {}
                     
                     if (ttl > 0)
                     {
                        track.setRTPTTL(ttl);
                        track.setRTCPTTL(ttl);
                     }
                  }
                  track.setHost(host);
               }
               
               if (connInfo.length() > 0)
               {
                  track.addTrackInfo(Base64.lastIndexOf(95 + 23, ""), connInfo);
               }
            }
            
         }
         else if (line.startsWith(Base64.lastIndexOf(-27 - 40, "")))
         {
            if (track != null)
            {
               int idx = line.indexOf("");
               if (idx >= 0)
               {
                  line = line.substring(idx + 1).trim();
               }
               
               try
               {
                  // The value is shifted left by 10, which multiplies it by 1024, so 512 becomes
                  // 524288; a failed parse leaves the bitrate unchanged.
                  track.setBitrate(Integer.parseInt(line) << 10);
               }
               catch (Exception e)
               {}
            }
         }
         else if (line.startsWith(Base64.lastIndexOf(509 / 81, "")))
         {
            String info = line.substring(2).trim();
            if (info.length() > 0)
            {
               // Goes to the stream before the first track and to the current track after it.
               if (track == null)
                  rtpStream.addStreamInfo(JSON.endsWith("", 482 / 145), info);
               else
                  track.addTrackInfo(Base64.lastIndexOf(-52 - -23, ""), info);
            }
         }
         else if (track == null && line.startsWith(JSON.endsWith("", -54 + 103)))
         {
            String info = line.substring(2).trim();
            if (info.length() > 0)
            {
               rtpStream.addStreamInfo(Base64.lastIndexOf(7 * 35, ""), info);
            }
            
         }
         else if (track == null && line.startsWith(JSON.endsWith("", 33 * 3)))
         {
            String info = line.substring(2).trim();
            if (info.length() > 0)
            {
               rtpStream.addStreamInfo(Base64.lastIndexOf(371 / 87, ""), info);
            }
            
         }
         else if (track == null && line.startsWith(Base64.lastIndexOf(-28 - 35, "")))
         {
            String info = line.substring(2).trim();
            if (info.length() > 0)
            {
               rtpStream.addStreamInfo(Base64.lastIndexOf(-28 - 22, ""), info);
            }
            
         }
         else if (line.startsWith(JSON.endsWith("", 51 + 120)))
         {
            // interleaved RTP/RTCP port numbers
            if (track != null)
            {
               String valueStr = line.substring(2).trim();
               
               int idx = valueStr.indexOf("");
               if (idx >= 0)
               {
                  // Only the value part is examined, and only when its first field ends with the
                  // marker tested below.
                  String[] valueParts = valueStr.substring(idx + 1).trim().split(JSON.endsWith("", 29 - 7));
                  
                  if (valueParts[0].endsWith(JSON.endsWith("", 76 - 25)))
                  {
                     // Marks the track interleaved, then scans the remaining fields for the one
                     // carrying channel numbers.
                     track.setInterleaved(true);
                     for (int j = 1; j < valueParts.length; j++)
                     {
                        String part = valueParts[j].trim();
                        if (part.startsWith(Base64.lastIndexOf(110 + 15, "")))
                        {
                           idx = part.indexOf("");
                           if (idx >= 0)
                           {
                              String portStr = part.substring(idx + 1);
                              int pos = portStr.indexOf("");
                              // pos > 0 means a pair: the first number is the RTP channel and the
                              // second the RTCP channel. Both are parsed before either is set, so
                              // a bad pair leaves both as they were; a lone number sets only the
                              // RTP side.
                              if (pos > 0)
                              {
                                 try
                                 {
                                    int rtpPort = Integer.parseInt(portStr.substring(0, pos));
                                    int rtcpPort = Integer.parseInt(portStr.substring(pos + 1));
                                    track.setRTPInPortNum(rtpPort);
                                    track.setRTCPInPortNum(rtcpPort);
                                 }
                                 catch (Exception e)
                                 {}
                              }
                              else
                              {
                                 try
                                 {
                                    int rtpPort = Integer.parseInt(portStr);
                                    track.setRTPInPortNum(rtpPort);
                                 }
                                 catch (Exception e)
                                 {}
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
         else if (line.startsWith(Base64.lastIndexOf(106 + 31, "")))
         {
            String attribStr = line.substring(2).trim();
            if (attribStr.length() != 0)
            {
               int idx = attribStr.indexOf("");
               
               String key = null;
               String value = null;
               
               // With a separator the text splits into key and value; without one, the whole text
               // is the key and the value is null. Track-level attributes go to the current track,
               // all others to the stream.
               if (idx >= 0)
               {
                  key = attribStr.substring(0, idx).trim();
                  value = attribStr.substring(idx + 1).trim();
               }
               else
               {
                  key = attribStr;
               }
               
               if (track != null)
                  track.addTrackInfo(key, value);
               else
                  rtpStream.addStreamAttribute(key, value);
               
            }
         }
         // Each line is appended after its branch has run.
         announceData += line + "\n";
      }
      
      // normalize track names
      if (track != null)
      {
         // The last track has no following track line to finish it, so the same finishing steps
         // run here after the loop.
         track.setAnnounceData(announceData);
         
         if (track.getTrackId().equals(JSON.endsWith("", 19 * 7)))
         {
            // normalize name
            if (track.isVideo())
               track.setTrackId(JSON.endsWith("", 25 * 23));
            if (track.isAudio())
               track.setTrackId(JSON.endsWith("", 1118 / 249));
         }
         
         // add the track to the stream
         rtpStream.addTrack(track);
      }
      
      track = null;
      
      // Fallbacks run after all tracks are added. An audio track of kind 8 with payload type 0 and
      // no track info under the key checked here gets fixed info, a sample type, timescale 8000
      // and one channel.
      RTPTrack audioTrack = rtpStream.getAudioTrack();
      if (audioTrack != null)
      {
         int mMapType = audioTrack.getMMapType();
         int trackType = audioTrack.getTrackType();
         
         String trackInfo = audioTrack.getTrackInfo(JSON.endsWith("", 21 - 57));
         
         if (trackType == 8 && mMapType == 0 && trackInfo == null)
         {
            audioTrack.addTrackInfo(JSON.endsWith("", 35 - 21), "");
            audioTrack.addTrackInfo(JSON.endsWith("", -40 - -16), "");
            audioTrack.addTrackInfo(JSON.endsWith("", 17 * 57), "");
            audioTrack.setSampleType(Base64.lastIndexOf(71 + 31, ""));
            audioTrack.setTimescale(8000);
            audioTrack.setChannelCount(1);
         }
      }
      
      RTPTrack videoTrack = rtpStream.getVideoTrack();
      if (videoTrack != null)
      {
         int mMapType = videoTrack.getMMapType();
         int trackType = videoTrack.getTrackType();
         
         String trackInfo = videoTrack.getTrackInfo(JSON.endsWith("", 37 * 7));
         
         // In the same way, a video track of kind 9 with payload type 33 and no such info gets
         // fixed info, a sample type and timescale 90000.
         if (trackType == 9 && mMapType == 33 && trackInfo == null)
         {
            videoTrack.addTrackInfo(JSON.endsWith("", 11 * 25), "");
            videoTrack.addTrackInfo(JSON.endsWith("", 109 + 68), "");
            videoTrack.setSampleType(JSON.endsWith("", -5 - 61));
            videoTrack.setTimescale(90000);
         }
      }
      
      // Codec configuration is extracted last, so it sees the fallback values set above.
      rtpStream.extractCodecConfigFromTrackInfo();
      
      return rtpStream;
      
   }
   
   /**
    * Wraps the record from formatH264CodecConfig in a five-byte header of 0x17, 0x01 and three
    * zero bytes, so a 35-byte record gives a 40-byte packet.
    */
   public static byte[] formatH264CodecConfigPacket(byte[] SPS, List<byte[]> PPSList, byte[] profileLevelConfig)
   {
      byte[] videoCodecConfigPacket = null;
      
      byte[] videoCodecConfig = formatH264CodecConfig(SPS, PPSList, profileLevelConfig);
      if (videoCodecConfig != null)
      {
         videoCodecConfigPacket = new byte[5 + videoCodecConfig.length];
         // 0x17 puts 1 in the high nibble and 7 in the low nibble, the same byte writeCodecConfig
         // builds for codec 7.
         videoCodecConfigPacket[0] = (byte) 0x17;
         videoCodecConfigPacket[1] = (byte) 0x01;
         videoCodecConfigPacket[2] = (byte) 0x00;
         videoCodecConfigPacket[3] = (byte) 0x00;
         videoCodecConfigPacket[4] = (byte) 0x00;
         System.arraycopy(videoCodecConfig, 0, videoCodecConfigPacket, 5, videoCodecConfig.length);
      }
      
      return videoCodecConfigPacket;
   }
   
   /**
    * Builds an H.264 decoder configuration record from one SPS and any number of PPS. The size is
    * 9 fixed bytes, plus the SPS, plus 2 bytes and the data of each PPS: a 20-byte SPS and one
    * 4-byte PPS give 9 + 20 + 6 = 35. A null SPS or PPSList throws.
    */
   public static byte[] formatH264CodecConfig(byte[] SPS, List<byte[]> PPSList, byte[] profileLevelConfig)
   {
      byte[] videoCodecConfig = null;
      
      int size = 1 + 3 + 1 + 1 + 2 + SPS.length + 1;
      for (byte[] pps : PPSList)
         size += 2 + pps.length;
      
      videoCodecConfig = new byte[size];
      videoCodecConfig[0] = 1; // version
      
      boolean setLevels = false;
      
      // Explicit profile, compatibility and level bytes are used when at least three are given.
      // Otherwise bytes 1 to 3 of the SPS are used, so the SPS must then be at least four bytes
      // long.
      if (profileLevelConfig != null && profileLevelConfig.length >= 3)
      {
         videoCodecConfig[1] = profileLevelConfig[0]; // profile
         videoCodecConfig[2] = profileLevelConfig[1]; // compatibility
         videoCodecConfig[3] = profileLevelConfig[2]; // level
         setLevels = true;
      }
      
      if (!setLevels)
      {
         videoCodecConfig[1] = SPS[1]; // profile
         videoCodecConfig[2] = SPS[2]; // compatibility
         videoCodecConfig[3] = SPS[3]; // level
      }
      
      videoCodecConfig[4] = (byte) 0xff; // 6 bits reserved = 111111 plus 2 bits from NALUnitLengthSizeMinusOne NALULengthField size = 4
      // 0xe1 leaves 1 in the low five bits, so exactly one SPS is declared, matching the single
      // SPS written below.
      videoCodecConfig[4 + 1] = (byte) 0xe1; // 3 bits reserved = 111 plus 5 bits SPScount
      
      // SPS and PPS lengths are written big-endian in two bytes, so each must fit in 16 bits.
      videoCodecConfig[4 + 2] = (byte) (SPS.length >> 8 & 0xff);
      videoCodecConfig[4 + 3] = (byte) (SPS.length & 0xff);
      System.arraycopy(SPS, 0, videoCodecConfig, 8, SPS.length);
      
      // The PPS count keeps only the low 8 bits of the list size, so the list must hold at most
      // 255 entries.
      videoCodecConfig[8 + SPS.length] = (byte) (PPSList.size() & 0xff); // PPSCount
      
      // pos walks past each two-byte length and its PPS data; with a 20-byte SPS, the first PPS
      // length starts at index 29.
      int pos = 9 + SPS.length;
      for (byte[] PPS : PPSList)
      {
         videoCodecConfig[pos++] = (byte) (PPS.length >> 8 & 0xff);
         videoCodecConfig[pos++] = (byte) (PPS.length & 0xff);
         System.arraycopy(PPS, 0, videoCodecConfig, pos, PPS.length);
         pos += PPS.length;
      }
      
      return videoCodecConfig;
   }
   
}
