/*
 * Converts between stream codec settings and WebM track bytes, in both directions. The
 * getWebMHeader overloads gather audio and video settings, parsing init packets through the
 * webmTrackTo methods when given packets. They then write a header group, an info group and a
 * tracks group into a WebMWriterOutputStream. The parsing methods pass a byte range to
 * WebMReaderParser.parseTracks with a local listener that copies callback values into a codec-info
 * object. The ToWebMTrack methods write a single track entry on its own, and every method logs
 * errors rather than throwing them.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
        /**
         * Turns each non-null init packet into codec settings. A null packet leaves its side null,
         * which the other overload treats as an absent track.
         */
        public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioInitAmfPacket, int audioID, AMFPacket videoInitAmfPacket, int videoID)
        {
                MediaCodecInfoAudio audioCodecConfig = null;
                MediaCodecInfoVideo videoCodecConfig = null;
                if (audioInitAmfPacket != null)
                        audioCodecConfig = webmTrackToAudioCodecConfig(audioInitAmfPacket);
                if (videoInitAmfPacket != null)
                        videoCodecConfig = webmTrackToVideoCodecConfig(videoInitAmfPacket);
                return getWebMHeader(stream, audioCodecConfig, audioID, videoCodecConfig, videoID);
        }
        
        /**
         * Returns the header bytes, or null if writing throws. A track is written only when the
         * stream's published codec id matches (9 for audio, 8 for video) and its settings are
         * usable, so the tracks group can end up empty.
         */
        public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecConfig, int audioID, MediaCodecInfoVideo videoCodecConfig, int videoID)
        {
                byte[] headerBytes = null;
                
                // Codec ids come from the stream, not from the codec-info objects, so settings
                // passed in are only used when the stream's id matches.
                int audioCodecID = stream.getPublishAudioCodecId();
                int videoCodecID = stream.getPublishVideoCodecId();
                
                int videoWidth = 0;
                int videoHeight = 0;
                double videoFrameRate = 0.0;
                
                int audioChannels = 0;
                int audioSampleFrequency = 0;
                // Bit depth is fixed at 16 and only takes part in the audio check below, which it
                // always passes.
                int audioBitDepth = 16;
                
                byte[] audioCodecConfigData = null;
                
                if (audioCodecConfig != null)
                {
                        audioChannels = audioCodecConfig.getAudioChannels();
                        audioSampleFrequency = audioCodecConfig.getAudioSampleFrequency();
                        audioCodecConfigData = audioCodecConfig.getCodecConfig();
                }
                if (videoCodecConfig != null)
                {
                        videoWidth = videoCodecConfig.getDisplayWidth();
                        videoHeight = videoCodecConfig.getDisplayHeight();
                        videoFrameRate = videoCodecConfig.getFrameRate();
                }
                
                try 
                {
                        
                        WebMWriterOutputStream wos = new WebMWriterOutputStream(8192);

                        // Elements written between a pushGroupStart and the popGroupStart given
                        // its returned item belong to that group. Pops follow the nesting order,
                        // inner before outer.
                        WebMWriterGroupItem EBMLGroup = WebMWriterUtils.pushGroupStart(wos, 440786851L);
                        WebMWriterUtils.writeString(wos, 17026L, Base64.lastIndexOf(886 / 168, "")); // DocType
                        WebMWriterUtils.writeUnsignedInt(wos,17031L,2); //DocTypeVersion
                        WebMWriterUtils.writeUnsignedInt(wos,17029L,2); //DocTypeReadVersion
                        WebMWriterUtils.popGroupStart(wos, EBMLGroup);
                        
                        // This group is opened with writeGroupStart and a fixed size value instead
                        // of a push and pop pair. Nothing closes it, so the info and tracks groups
                        // that follow sit inside it.
                        WebMWriterUtils.writeGroupStart(wos, 408125543L, 0x00FFFFFFFFFFFFFFL);
              
                        WebMWriterGroupItem infoGroup = WebMWriterUtils.pushGroupStart(wos, 357149030L);
                              WebMWriterUtils.writeBytes(wos, 29604L, WebMWriterUtils.generateUUID(16)); //SegmentUID
                              WebMWriterUtils.writeUnsignedInt(wos, 2807729L, 1000000);
                              WebMWriterUtils.writeString(wos, 19840L, JSON.endsWith("", 27 * 37));
                              WebMWriterUtils.writeString(wos, 22337L, Base64.lastIndexOf(-17 - 29, ""));
                              // Writes the current wall-clock time in milliseconds, so two headers
                              // built from the same stream differ here as well as in the generated
                              // UIDs.
                              WebMWriterUtils.writeUnsignedLong(wos, 17505L, new Date().getTime());
                              WebMWriterUtils.writeDouble(wos, 17545L, 100000000000d);
                        WebMWriterUtils.popGroupStart(wos, infoGroup);
                        
                        WebMWriterGroupItem tracksGroup = WebMWriterUtils.pushGroupStart(wos, 374648427L); 
                        
                              // Because audioBitDepth is always 16, this test in effect needs
                              // codec id 9 with a positive channel count and sample frequency from
                              // audioCodecConfig. With no audio config both stay 0, and no audio
                              // track is written.
                              if (audioCodecID == 9 && audioChannels > 0 && audioSampleFrequency > 0 && audioBitDepth > 0)
                              {
                                      WebMWriterGroupItem trackEntryGroup = WebMWriterUtils.pushGroupStart(wos, 174L);
                                      WebMWriterUtils.writeUnsignedInt(wos, 215L, audioID);
                                      // Element 131 carries 2 for the audio entry and 1 for the
                                      // video entry; the caller-supplied id above is written
                                      // unchecked against the other track's id.
                                      WebMWriterUtils.writeUnsignedInt(wos, 131L, 2);
                                      WebMWriterUtils.writeBytes(wos, 29637L, WebMWriterUtils.generateUUID()); // TrackUID
                                      WebMWriterGroupItem audioTrackGroup = WebMWriterUtils.pushGroupStart(wos, 225L);
                                              WebMWriterUtils.writeUnsignedInt(wos, 159L, audioChannels);
                                              WebMWriterUtils.writeDouble(wos, 181L, audioSampleFrequency);                            
                                      WebMWriterUtils.popGroupStart(wos, audioTrackGroup);
                                      WebMWriterUtils.writeString(wos, 134L, JSON.endsWith("", 1529 / 240));
                                      // Codec private data is optional and is written only when
                                      // the audio settings carry it.
                                      if (audioCodecConfigData != null)
                                              WebMWriterUtils.writeBytes(wos, 25506L, audioCodecConfigData);        
                                      WebMWriterUtils.writeString(wos, 21358L, Base64.lastIndexOf(395 / 82, ""));
                                      WebMWriterUtils.popGroupStart(wos, trackEntryGroup);
                              }
                              
                              if (videoCodecID == 8)
                              {
                                      // Video needs both display dimensions. A missing video
                                      // config leaves them at 0 and skips the track even when the
                                      // codec id is 8.
                                      if (videoWidth >0 && videoHeight > 0)
                                      {
                                              WebMWriterGroupItem trackEntryGroup = WebMWriterUtils.pushGroupStart(wos, 174L);
                                              WebMWriterUtils.writeUnsignedInt(wos, 215L, videoID);
                                              WebMWriterUtils.writeUnsignedInt(wos, 131L, 1);
                                              WebMWriterUtils.writeBytes(wos, 29637L, WebMWriterUtils.generateUUID());
                                              if (videoFrameRate > 0)
                                              {
                                                      // The frame rate becomes an integer per-frame
                                                      // duration that keeps three decimal places of the
                                                      // rate. 30 fps gives 1000000000000 / 30000 =
                                                      // 33333333, and 29.97 gives 1000000000000 / 29970 =
                                                      // 33366700.
                                                      WebMWriterUtils.writeUnsignedLong(wos, 2352003L, 1000000000000L/(long)(videoFrameRate*1000.0));
                                              }
                                              WebMWriterGroupItem videoTrackGroup = WebMWriterUtils.pushGroupStart(wos, 224L);
                                                      // Width and height are each written twice, under
                                                      // 176/186 and under 21680/21690, and both pairs come
                                                      // from the display size.
                                                      WebMWriterUtils.writeUnsignedInt(wos, 176L, videoWidth);
                                                      WebMWriterUtils.writeUnsignedInt(wos, 186L, videoHeight);  
                                                      WebMWriterUtils.writeUnsignedInt(wos, 21680L, videoWidth);
                                                      WebMWriterUtils.writeUnsignedInt(wos, 21690L, videoHeight);
                                              WebMWriterUtils.popGroupStart(wos, videoTrackGroup);
                                              WebMWriterUtils.writeString(wos, 134L, JSON.endsWith("", 25 * 31));
                                              WebMWriterUtils.writeString(wos, 21358L, JSON.endsWith("", -25 + 61));
                                              WebMWriterUtils.popGroupStart(wos, trackEntryGroup);
                                      }
                              }
                        WebMWriterUtils.popGroupStart(wos, tracksGroup);
                                                                         
                        headerBytes = wos.getBuffer(true);

                } catch (Exception e)
                {
                        // On failure only the stream's context string is logged, not the
                        // exception, and headerBytes stays null.
                        WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(JSON.endsWith("", -32 - 39) + stream.getContextStr() + "");
                }
                
                return headerBytes;
        }
        
        /**
         * Skips the first 5 bytes of the packet data before parsing. A 40-byte packet is parsed
         * from offset 5 for 35 bytes, and data of 5 bytes or fewer yields null instead of a
         * config.
         */
        public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket videoInitAmfPacket)
        { 
                MediaCodecInfoVideo videoCodecConfig = null;
                int offset = 5;
                byte[] videoCodecConfigData = videoInitAmfPacket.getData();
                if (videoCodecConfigData.length > offset)
                        videoCodecConfig = webmTrackToVideoCodecConfig(videoCodecConfigData, offset, videoCodecConfigData.length - offset);
                return videoCodecConfig;
        }

        /**
         * Works like the video variant but skips a 2-byte prefix, so data of 2 bytes or fewer
         * yields null.
         */
        public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket audioInitAmfPacket)
        {
                MediaCodecInfoAudio audioCodecConfig = null;
                int offset = 2;
                byte[] audioCodecConfigData = audioInitAmfPacket.getData();
                if (audioCodecConfigData.length > offset)
                        audioCodecConfig = webmTrackToAudioCodecConfig(audioCodecConfigData, offset, audioCodecConfigData.length - offset);
                return audioCodecConfig;
        }
        
        /**
         * Always returns a config with codec id 8, even if parsing fails. Fields the parser never
         * reports keep their defaults.
         */
        public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] videoCodecConfigData, int offset, int len)
        {
                MediaCodecInfoVideo videoCodecConfig = new MediaCodecInfoVideo();
                videoCodecConfig.setCodecId(8);
                try
                {
                        // The reader buffer is bounded by offset and offset+len, so the third
                        // argument is an end index, not a length.
                        WebMRandomAccessReaderBuffer ramrb = new WebMRandomAccessReaderBuffer(videoCodecConfigData, offset, offset+len);
                        WebMReaderContext context = new WebMReaderContext();
                        // A method-local listener holds the config object and fills it from parser
                        // callbacks, which arrive during the parseTracks call below.
                        class VideoTrackListener extends WebMReaderParserNotifyBase
                        {
                                MediaCodecInfoVideo videoCodecConfig = null;

                                public VideoTrackListener(MediaCodecInfoVideo videoCodecConfig)
                                {
                                        this.videoCodecConfig = videoCodecConfig;
                                }

                                public void onTrackVideo(long trackNumber, long trackUID, long pixelWidth, long pixelHeight, long[] displaySize, double frameRate, boolean interlaced)
                                {
                                        // Both the coded and the display sizes are taken from the
                                        // pixel size, and the displaySize argument is not read.
                                        videoCodecConfig.setVideoWidth((int)pixelWidth);
                                        videoCodecConfig.setVideoHeight((int)pixelHeight);
                                        videoCodecConfig.setDisplayWidth((int)pixelWidth);
                                        videoCodecConfig.setDisplayHeight((int)pixelHeight);
                                        // A positive frame rate here overwrites any rate derived
                                        // from the default duration, so this callback's value wins
                                        // whichever callback comes first.
                                        if (frameRate > 0)
                                                videoCodecConfig.setFrameRate(frameRate);
                                }
                                
                                public void onTrack(long trackNumber, long trackUID, byte[] codecPrivate, long defaultDuration, String codecID,
                                                String name, byte[] codecName)
                                {

                                        // Derives a frame rate only if none is set yet, inverting
                                        // the writer's formula. Integer division runs first, so
                                        // 33333333 gives 1000000000000 / 33333333 = 30000, then
                                        // 30000 / 1000.0 = 30.0.
                                        if (videoCodecConfig.getFrameRate() <= 0 && defaultDuration > 0)
                                        {
                                                double videoFrameRate = 1000000000000L/defaultDuration/1000.0;
                                                videoCodecConfig.setFrameRate(videoFrameRate);
                                        }
                                }
                        }
                        context.setParserListener(new VideoTrackListener(videoCodecConfig));
                        WebMReaderParser.parseTracks(ramrb, context, len-offset);
                }catch (Exception e)
                {
                        WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.lastIndexOf(23 * 57, "") + e.toString());
                }
                return videoCodecConfig;
        }
        
        /**
         * Always returns a config with codec id 9. Only the codec private data, sample frequency
         * and channel count are filled, and the bit depth reported by the parser is ignored.
         */
        public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] audioCodecConfigData, int offset, int len)
        {
                MediaCodecInfoAudio audioCodecConfig = new MediaCodecInfoAudio();
                audioCodecConfig.setCodecId(9);
                try
                {
                        WebMRandomAccessReaderBuffer ramrb = new WebMRandomAccessReaderBuffer(audioCodecConfigData, offset, offset+len);
                        WebMReaderContext context = new WebMReaderContext();
                        class AudioTrackListener extends WebMReaderParserNotifyBase
                        {
                                MediaCodecInfoAudio audioCodecConfig = null;

                                public AudioTrackListener(MediaCodecInfoAudio audioCodecConfig)
                                {
                                        this.audioCodecConfig = audioCodecConfig;
                                }
                                
                                public void onTrack(long trackNumber, long trackUID, byte[] codecPrivate, long defaultDuration, String codecID,
                                                String name, byte[] codecName)
                                {
                                        // A null codecPrivate leaves any earlier codec config in
                                        // place.
                                        if (codecPrivate != null)
                                                audioCodecConfig.setCodecConfig(codecPrivate);
                                }
                                
                                public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
                                {
                                        // The sample frequency is truncated to int, so 44100.0
                                        // becomes 44100. Non-positive frequencies and channel
                                        // counts are skipped.
                                        if (samplingFrequency > 0)
                                                audioCodecConfig.setAudioSampleFrequency((int)samplingFrequency);
                                        if (channels > 0)
                                                audioCodecConfig.setAudioChannels((int)channels);
                                }
                        }
                        context.setParserListener(new AudioTrackListener(audioCodecConfig));
                        WebMReaderParser.parseTracks(ramrb, context, len-offset);
                }catch (Exception e)
                {
                        WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.endsWith("", 867 / 222) + e.toString());
                }
                return audioCodecConfig;
        }
        
        /**
         * Writes one video track entry into a stream with a 200-byte starting capacity and returns
         * its buffer. A positive position is applied to the stream first; zero or a negative value
         * leaves it at its default. The buffer is returned even if writing threw part way through.
         */
        public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecConfig, int videoID, int position)
        {
                int videoWidth = videoCodecConfig.getDisplayWidth();
                int videoHeight = videoCodecConfig.getDisplayHeight();
                double videoFrameRate = videoCodecConfig.getFrameRate();
                
                WebMWriterOutputStream wos = new WebMWriterOutputStream(200);
                if (position > 0)
                        wos.setPosition(position);
                try
                {                
                WebMWriterGroupItem trackEntryGroup = WebMWriterUtils.pushGroupStart(wos, 174L);
                WebMWriterUtils.writeUnsignedInt(wos, 215L, videoID);
                WebMWriterUtils.writeUnsignedInt(wos, 131L, 1);
                WebMWriterUtils.writeBytes(wos, 29637L, WebMWriterUtils.generateUUID());
                if (videoFrameRate > 0)
                {
                        // Uses the same duration formula as getWebMHeader but casts the result to
                        // int; 30 fps still gives 33333333, which fits.
                        WebMWriterUtils.writeUnsignedLong(wos, 2352003L, (int)(1000000000000L/(long)(videoFrameRate*1000.0)));
                }
                WebMWriterGroupItem videoTrackGroup = WebMWriterUtils.pushGroupStart(wos, 224L);
                        WebMWriterUtils.writeUnsignedInt(wos, 176L, videoWidth);
                        WebMWriterUtils.writeUnsignedInt(wos, 186L, videoHeight);
                        WebMWriterUtils.writeUnsignedInt(wos, 21680L, videoWidth);
                        WebMWriterUtils.writeUnsignedInt(wos, 21690L, videoHeight);
                        // Unlike the header path, this also writes the frame rate as a double
                        // inside the video group.
                        if (videoFrameRate > 0)
                                WebMWriterUtils.writeDouble(wos, 2327523L, videoFrameRate);
                WebMWriterUtils.popGroupStart(wos, videoTrackGroup);
                WebMWriterUtils.writeString(wos, 134L, JSON.endsWith("", 1296 / 234));
                WebMWriterUtils.writeString(wos, 21358L, Base64.lastIndexOf(-45 - 50, ""));
                WebMWriterUtils.popGroupStart(wos, trackEntryGroup);
                
                } catch (Exception e)
                {
                        WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.lastIndexOf(21 * 35, "") + e.toString());                
                }
                return wos.getBuffer(true);
        }
        
        /**
         * Writes one audio track entry. The starting capacity is 200 bytes plus any codec private
         * data, so 42 bytes of config give 242.
         */
        public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecConfig, int audioID, int position)
        {
                int audioChannels = audioCodecConfig.getAudioChannels();
                int audioSampleFrequency = audioCodecConfig.getAudioSampleFrequency();
                int audioBitDepth = 16;
                byte[] audioCodecConfigData = audioCodecConfig.getCodecConfig();
                int capacity = 200;
                if (audioCodecConfigData != null)
                        capacity += audioCodecConfigData.length;
                                                
                WebMWriterOutputStream wos = new WebMWriterOutputStream(capacity);
                if (position > 0)
                        wos.setPosition(position);
                
                try
                {               
                WebMWriterGroupItem trackEntryGroup = WebMWriterUtils.pushGroupStart(wos, 174L);
                WebMWriterUtils.writeUnsignedInt(wos, 215L, audioID);
                WebMWriterUtils.writeUnsignedInt(wos, 131L, 2);
                WebMWriterUtils.writeBytes(wos, 29637L, WebMWriterUtils.generateUUID());
                WebMWriterGroupItem audioTrackGroup = WebMWriterUtils.pushGroupStart(wos, 225L);
                        WebMWriterUtils.writeUnsignedInt(wos, 159L, audioChannels);                     
                        WebMWriterUtils.writeDouble(wos, 181L, audioSampleFrequency);                            
                // Bit depth, fixed at 16, is written before the pop below, so it lands inside the
                // audio group. The header path does not write it.
                WebMWriterUtils.writeUnsignedInt (wos, 25188L, audioBitDepth);
                WebMWriterUtils.popGroupStart(wos, audioTrackGroup);
                WebMWriterUtils.writeString(wos, 134L, Base64.lastIndexOf(15 * 35, ""));
                if (audioCodecConfigData != null)
                        WebMWriterUtils.writeBytes(wos, 25506L, audioCodecConfigData);        
                WebMWriterUtils.writeString(wos, 21358L, Base64.lastIndexOf(27 + 107, ""));
                WebMWriterUtils.popGroupStart(wos, trackEntryGroup);
                
                } catch (Exception e)
                {
                        WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.endsWith("", -33 - 10) + e.toString());                
                }
                 // As in the video variant, whatever was written is returned even after an
                 // exception.
                 return wos.getBuffer(true);
        }
}
