/*
 * Reads an MP4 file's H.264 video and audio tracks, splits its timeline into an index of chunks
 * for MPEG-DASH delivery, and writes each requested chunk as either a DASH initialization segment
 * or a media segment. indexFile must run first. It reads track metadata from the moov atom and
 * records codec info, bitrates, dimensions and mime type on the index item. It then cuts the
 * timeline at video key frames close to a target chunk length. fillChunkFromFile reads one index
 * item's packets through the base reader, strips their FLV-style headers, and can split samples
 * into clear and encrypted sub-samples. It then assembles ftyp/moov or styp/sidx/moof/mdat boxes
 * with MP4FragmentWriter. Both methods hold this.lock, and AAC timing state carries across calls
 * in fields.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashEncryptor;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-reader state has two groups. The first is tuning values that loadProperties may replace
 * once. The second is AAC timing state that fillChunkFromFile keeps between calls, so that
 * consecutive audio timecodes can be continued by counting samples instead of rounding each
 * packet's millisecond time.
 */
public class MediaReaderH264MPEGDash extends MediaReaderH264HTTPBase implements IMediaReaderMPEGDash {
    /**
     * Milliseconds by which a chunk may fall short of chunkDurationTarget and still be closed.
     * With the defaults, a chunk closes at the first key frame at least 10000 - 150 = 9850 ms
     * after its start.
     */
    private int chunkDurationTolerance = 150; // in ms
    /**
     * Preferred chunk length in milliseconds. It is also the fixed step used when the video track
     * has no key frames.
     */
    private int chunkDurationTarget = 10000; // in ms
    /**
     * A key frame within this many milliseconds of a requested play start, on either side, becomes
     * the first chunk's start. Otherwise the last key frame before the play start is used.
     */
    private int startSnapTolerance = 500;
    /**
     * True while properties are still to be read. loadProperties clears it after its first call,
     * so every later index item reuses the first values.
     */
    private boolean propertiesLoaded = true;
    /**
     * When true, indexFile prints each key frame, each closed chunk and a duration total to
     * standard output.
     */
    boolean debugIndex = false;
    /**
     * Decoded from the audio codec config at the start of each fillChunkFromFile call. Its sample
     * rate and per-frame sample count drive AAC timecode continuation.
     */
    private AACFrame aacConfigFrame = null;
    /**
     * Sample rate that audioTimecodeNext is counted in. It stays -1 until the first AAC packet is
     * seen, and a different rate restarts the count.
     */
    private int audioSampleRate = -1;
    /**
     * Position, in audio samples, of the last AAC frame whose timecode was set. It persists across
     * chunks, so consecutive chunks continue the same count.
     */
    private long audioTimecodeNext = -1L;
    /**
     * When true, fillChunkFromFile prints AAC timing drift and resync positions to standard
     * output.
     */
    private boolean debugAudio = false;

    /**
     * Sets cursor type 0 and then hands opening of the stream and file to the base reader.
     */
    @Override
    public void open(String _streamName, String _filePath) {
        setCursorType(0);
        super.open(_streamName, _filePath);
    }

    /**
     * Reads each setting first from the application context properties and then from the app
     * instance's HTTP streamer properties. When both define a key, the instance value wins. Each
     * lookup falls back to the value already held, so missing keys keep the defaults declared
     * above.
     */
    private final void loadProperties(HTTPStreamerMPEGDashIndexItem item) {
        if (this.propertiesLoaded) {
            IHTTPStreamerApplicationContext appCtx = item.getIndex().getApplicationContext();
            if (appCtx != null) {
                WMSProperties props = appCtx.getProperties();
                WMSProperties appProps = appCtx.getAppInstance().getHTTPStreamerProperties();
                // Tolerance is read twice, context first and instance second, so the instance
                // setting overrides.
                this.chunkDurationTolerance = props.getPropertyInt(Base64.lastIndexOf(43 * 47, ""), this.chunkDurationTolerance);
                this.chunkDurationTolerance = appProps.getPropertyInt(JSON.endsWith("", 939 / 136), this.chunkDurationTolerance);
                // Start snap tolerance is taken only from the instance properties.
                this.startSnapTolerance = appProps.getPropertyInt(JSON.endsWith("", 33 * 45), this.startSnapTolerance);
                // The chunk target follows the same two-step override as the tolerance. A changed
                // target shifts every key-frame boundary chosen in indexFile.
                this.chunkDurationTarget = props.getPropertyInt(JSON.endsWith("", 24 - -35), this.chunkDurationTarget);
                this.chunkDurationTarget = appProps.getPropertyInt(JSON.endsWith("", 112 - 67), this.chunkDurationTarget);
                // optimizeFileReads is looked up four times with two keys per source. The last
                // lookup that finds a value decides the result.
                this.optimizeFileReads = props.getPropertyBoolean(Base64.lastIndexOf(926 / 215, ""), this.optimizeFileReads);
                this.optimizeFileReads = appProps.getPropertyBoolean(Base64.lastIndexOf(100 / 31, ""), this.optimizeFileReads);
                this.optimizeFileReads = props.getPropertyBoolean(JSON.endsWith("", 7 * 15), this.optimizeFileReads);
                this.optimizeFileReads = appProps.getPropertyBoolean(Base64.lastIndexOf(837 / 205, ""), this.optimizeFileReads);
                // The read buffer size uses the same context-then-instance override order.
                this.optimizeFileReadsBufferSize = props.getPropertyInt(Base64.lastIndexOf(831 / 218, ""), this.optimizeFileReadsBufferSize);
                this.optimizeFileReadsBufferSize = appProps.getPropertyInt(Base64.lastIndexOf(9 * 11, ""), this.optimizeFileReadsBufferSize);
            }
            // Cleared even when no application context exists. A reader indexed once without a
            // context therefore never reads properties later.
            this.propertiesLoaded = false;
        }
    }

    /**
     * Fills the index item with track metadata and a list of HTTPStreamerMPEGDashIndexItemH264
     * entries numbered from 1. Each entry carries start and stop times in milliseconds and the
     * video samples that bound it. fillChunkFromFile later reads the entries back by chunk. Any
     * exception is logged and the item is left as far as it got.
     */
    public void indexFile(HTTPStreamerMPEGDashIndexItem item) {
        // Properties load outside the lock. Their values are needed before any chunk boundaries
        // are computed.
        this.loadProperties(item);
        // Shares the lock with fillChunkFromFile, so indexing and chunk reads never use the
        // container and cursor at the same time.
        synchronized(this.lock) {
            try {
                QTAtommoov moovAtom = this.container.getMoovAtom();
                // Either track may be null. Each metadata block below runs only for a track that
                // is present.
                QTAtomtrak audioTrak = moovAtom.getAudioTrack(this.trackIndexAudio);
                QTAtomtrak videoTrak = moovAtom.getVideoTrack(this.trackIndexVideo);
                int audioBitRate = 0;
                int videoBitRate = 0;
                int videoWidth = -1;
                int videoHeight = -1;
                int videoDisplayWidth = -1;
                int videoDisplayHeight = -1;
                int avcLevel = -1;
                int avcProfile = -1;
                // Default mime type. It is replaced only when the file has no video track.
                String mimeType = JSON.endsWith("", 98 - 41);
                if (audioTrak != null) {
                    // Defaults to 48000 and changes only when an AAC config (codec 10) is decoded.
                    int avgSampleRate = 48000;
                    long audioTimescale = audioTrak.getMdiaAtom().getTimescale();
                    // Track duration in seconds is media duration divided by timescale. For
                    // example, 480000 ticks at a timescale of 48000 gives 10.0 s.
                    double duration = (double)audioTrak.getMdiaAtom().getDuration() / (double)audioTimescale;
                    long bytes = this.cursor.audioGetTotalTrackSize();
                    if (duration >= 0.0) {
                        // Bitrate is bytes times 8 divided by seconds. For example, 1,250,000
                        // bytes over 10 s gives 1,000,000 bits per second.
                        audioBitRate = (int)Math.round((double)bytes * 8.0 / duration);
                        item.setBitrateAudio(audioBitRate);
                    }

                    item.setAudioLang(audioTrak.getLanguageStr());
                    this.isPlayReadyEncryptedAudio = audioTrak.isPlayReadySampleInfo();
                    QTAtomstbl stblAtom = audioTrak == null ? null : audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
                    if (stblAtom != null) {
                        MediaCodecInfoAudio audioCodecInfo = item.getCodecInfoAudio();
                        // Starting codec values: the track timescale doubles as the sample
                        // frequency, and 1024 samples per frame is assumed until an AAC config
                        // says otherwise.
                        audioCodecInfo.setCodecId(this.audioCodec);
                        audioCodecInfo.setAudioChannels(stblAtom.getAudioChannels());
                        audioCodecInfo.setAudioSampleFrequency((int)audioTimescale);
                        audioCodecInfo.setAudioSamplesPerFrame(1024);
                        // Codec 2 gets object type 34 and every other codec gets 2. For codec 10,
                        // the decoded AAC config below may overwrite this.
                        if (this.audioCodec == 2) {
                            audioCodecInfo.setAudioObjectType(34);
                        } else {
                            audioCodecInfo.setAudioObjectType(2);
                        }

                        ESDSData esdsData = stblAtom.getESDSData();
                        if (esdsData != null) {
                            byte[] audioConfig = esdsData.getSpecData();
                            if (audioConfig != null) {
                                audioCodecInfo.setCodecConfig(audioConfig);
                                // For codec 10, the decoded AAC config replaces object type,
                                // samples per frame, channels and frequency. Its rate also becomes
                                // avgSampleRate for the item.
                                if (this.audioCodec == 10) {
                                    AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioConfig, 0);
                                    if (aacFrame != null) {
                                        audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
                                        audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
                                        audioCodecInfo.setAudioChannels(aacFrame.getChannels());
                                        avgSampleRate = aacFrame.getSampleRate();
                                        audioCodecInfo.setAudioSampleFrequency(avgSampleRate);
                                    }
                                }
                            }
                        }

                        // Builds the codecs string the manifest will use and logs it with the
                        // codec details.
                        String strAudioCodecs = MPEGDashUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);
                        WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.endsWith("", -62 - -54) + this.stream.getContextStr() + JSON.endsWith("", 63 - 42) + strAudioCodecs + Base64.lastIndexOf(-17 - 37, "") + FLVUtils.audioCodecToString(audioCodecInfo.getCodecId()) + Base64.lastIndexOf(538 / 174, "") + audioCodecInfo.toString());
                    }

                    // The item keeps the track's own timescale as its audio timescale. Its sample
                    // rate comes from the AAC config, or 48000 if none was decoded.
                    item.setTimescaleAudio(audioTimescale);
                    item.setSampleRate(avgSampleRate);
                }

                if (videoTrak != null) {
                    QTAtomstbl stblAtom = videoTrak == null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
                    double nominalFrameRate = 0.0;
                    // avgFrameRate stays 48.0 unless an avcC box exists and sample count divided
                    // by duration is positive.
                    double avgFrameRate = 48.0;
                    long videoTimescale = videoTrak.getMdiaAtom().getTimescale();
                    double duration = (double)videoTrak.getMdiaAtom().getDuration() / (double)videoTimescale;
                    long bytes = this.cursor.videoGetTotalTrackSize();
                    if (duration >= 0.0) {
                        videoBitRate = (int)Math.round((double)bytes * 8.0 / duration);
                        item.setBitrateVideo(videoBitRate);
                    }

                    this.isPlayReadyEncryptedVideo = videoTrak.isPlayReadySampleInfo();
                    if (stblAtom != null) {
                        // Frame and display sizes are read whenever a sample table exists, even
                        // without avcC, so the item dimensions below can still be set.
                        videoWidth = stblAtom.getFrameWidth();
                        videoHeight = stblAtom.getFrameHeight();
                        videoDisplayWidth = stblAtom.getDisplayWidth();
                        videoDisplayHeight = stblAtom.getDisplayHeight();
                        AVCCData avccData = stblAtom.getAVCCData();
                        if (avccData != null) {
                            avcLevel = avccData.getAvcLevel();
                            avcProfile = avccData.getAvcProfile();
                            // Video codec info is filled only when the sample table holds avcC
                            // data.
                            MediaCodecInfoVideo videoCodecInfo = item.getCodecInfoVideo();
                            videoCodecInfo.setCodecId(this.videoCodec);
                            videoCodecInfo.setVideoLevel(avccData.getAvcLevel());
                            videoCodecInfo.setVideoProfile(avccData.getAvcProfile());
                            videoCodecInfo.setVideoWidth(videoWidth);
                            videoCodecInfo.setVideoHeight(videoHeight);
                            videoCodecInfo.setDisplayWidth(videoDisplayWidth);
                            videoCodecInfo.setDisplayHeight(videoDisplayHeight);
                            // The sample table's frame rate is set first, then replaced by sample
                            // count over duration when that is positive. For example, 300 samples
                            // over 10 s gives 30.0.
                            videoCodecInfo.setFrameRate(stblAtom.getFrameRate());
                            avgFrameRate = (double)stblAtom.getSampleCount() / duration;
                            if (avgFrameRate > (double)0.0F) {
                                videoCodecInfo.setFrameRate(avgFrameRate);
                            }

                            // The raw avcC bytes become the codec config. fillChunkFromFile later
                            // splits them into SPS and PPS to rebuild the init segment's avcC.
                            byte[] avccBytes = avccData.getAvccBytes();
                            if (avccBytes != null) {
                                videoCodecInfo.setCodecConfig(avccBytes);
                            }

                            String strVideoCodecs = MPEGDashUtils.codecInfoVideoToCodecsStr(videoCodecInfo, 1);
                            WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.endsWith("", 580 / 182) + this.stream.getContextStr() + JSON.endsWith("", -61 - 49) + strVideoCodecs + JSON.endsWith("", -39 - 56) + videoCodecInfo.toString());
                        }
                    }

                    // The video timescale is always recorded as 90000, whatever the track's own
                    // timescale. This matches the 90 kHz base fillChunkFromFile uses for video
                    // timecodes.
                    item.setTimescaleVideo(90000L);
                    item.setFrameRate(avgFrameRate);
                } else if (this.audioCodec == 2) {
                    mimeType = Base64.lastIndexOf(44 - -14, "");
                } else {
                    mimeType = JSON.endsWith("", 877 / 185);
                }

                // this.duration is in milliseconds; the file info below divides it by 1000 for
                // seconds.
                item.setDuration(this.duration);
                // A missing track adds 0 to the combined bitrate.
                item.setCalculatedBitrate(audioBitRate + videoBitRate);
                item.setBitrate(audioBitRate + videoBitRate);
                // Only positive values are copied. The -1 starting values leave the item's own
                // fields untouched when a track or avcC is absent.
                if (videoWidth > 0) {
                    item.setWidth(videoWidth);
                }

                if (videoHeight > 0) {
                    item.setHeight(videoHeight);
                }

                if (videoDisplayWidth > 0) {
                    item.setDisplayWidth(videoDisplayWidth);
                }

                if (videoDisplayHeight > 0) {
                    item.setDisplayHeight(videoDisplayHeight);
                }

                if (avcLevel > 0) {
                    item.setAvcLevel(avcLevel);
                }

                if (avcProfile > 0) {
                    item.setAvcProfile(avcProfile);
                }

                item.setMimeType(mimeType);
                // Play start and duration are in milliseconds. Zero or less means from the
                // beginning and to the end.
                long playStart = item.getPlayStart();
                long playDuration = item.getPlayDuration();
                // Stays true unless the end-of-play-range branch has already closed the final
                // entry.
                boolean indexLast = true;
                // Key frames decide the chunking path. With any key frames, boundaries fall only
                // on key frames; otherwise the timeline is cut at fixed intervals.
                int videoKeyFrameCount = this.cursor.getVideoKeyFrameCount();
                int itemIndex = 0;
                if (videoKeyFrameCount > 0) {
                    boolean foundStart = false;
                    long startTimecode = 0L;
                    long startSample = 0L;
                    long priorPlayStartTimecode = 0L;
                    long priorPlayStartSample = 0L;
                    long videoTimecodeTotal = 0L;

                    // Walks key frames in order. A chunk stays open until a key frame lies far
                    // enough from its start, and that frame becomes both the closing boundary and
                    // the next chunk's start.
                    for(int i = 0; i < videoKeyFrameCount; ++i) {
                        long keyFrameSample = this.cursor.getVideoKeyFrameSample(i);
                        // Negative sample numbers are skipped, so they never start or close a
                        // chunk.
                        if (keyFrameSample >= 0L) {
                            long videoTimecode = this.cursor.videoSampleToTimecode(keyFrameSample);
                            long videoTimeMillis = this.cursor.videoTimecodeToTimeMillis(videoTimecode);
                            // Start snapping happens once, only when a play start is requested.
                            // Example with playStart 12000 and tolerance 500: a key frame at 10000
                            // is remembered. If the next is at 12300 (300 away), the chunk starts
                            // at 12300. If it is at 12800 (800 away), the chunk starts at the
                            // remembered 10000. With no earlier key frame, the remembered values
                            // stay 0.
                            if (!foundStart && playStart > 0L) {
                                if (videoTimeMillis < playStart) {
                                    priorPlayStartTimecode = videoTimeMillis;
                                    priorPlayStartSample = keyFrameSample;
                                    continue;
                                }

                                if (Math.abs(videoTimeMillis - playStart) < (long)this.startSnapTolerance) {
                                    startTimecode = videoTimeMillis;
                                    startSample = keyFrameSample;
                                } else {
                                    startTimecode = priorPlayStartTimecode;
                                    startSample = priorPlayStartSample;
                                }
                            }

                            // Set for each processed key frame, so snapping never repeats. After
                            // snapping, the current frame is still tested against the new start
                            // below.
                            foundStart = true;
                            // Checked before the length test, so a key frame at or past the end of
                            // the play range closes the open chunk even if it is short. The stop
                            // is capped at the file duration; for example, range 0–25000 with
                            // duration 24000 stops at 24000. The last sample is marked -2 and the
                            // walk ends.
                            if (playDuration > 0L && videoTimeMillis >= playStart + playDuration) {
                                HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
                                ++itemIndex;
                                indexItem.setIndex(itemIndex);
                                indexItem.setStartTimecode(startTimecode);
                                indexItem.setStopTimecode(Math.min(playStart + playDuration, this.duration));
                                indexItem.setStartVideoSample(startSample);
                                indexItem.setLastVideoSample(-2L);
                                item.addIndexItem(indexItem);
                                indexLast = false;
                                break;
                            }

                            if (this.debugIndex) {
                                System.out.println(Base64.lastIndexOf(11 - -47, "") + videoTimeMillis + Base64.lastIndexOf(2 - -11, "") + i + JSON.endsWith("", 62 - -25));
                            }

                            // Closes the chunk once elapsed time reaches target minus tolerance.
                            // With 10000 and 150, key frames every 3300 ms close chunks at 9900,
                            // 19800, 29700. Key frames every 2000 ms close them at 10000, 20000,
                            // and so on.
                            if (videoTimeMillis - startTimecode >= (long)(this.chunkDurationTarget - this.chunkDurationTolerance)) {
                                HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
                                ++itemIndex;
                                indexItem.setIndex(itemIndex);
                                indexItem.setStartTimecode(startTimecode);
                                indexItem.setStopTimecode(videoTimeMillis);
                                indexItem.setStartVideoSample(startSample);
                                // The closing key frame's sample is stored as this entry's last
                                // sample and, just below, as the next entry's start sample.
                                indexItem.setLastVideoSample(keyFrameSample);
                                item.addIndexItem(indexItem);
                                if (this.debugIndex) {
                                    long indexItemDuration = videoTimeMillis - startTimecode;
                                    videoTimecodeTotal += indexItemDuration;
                                    System.out.println(Base64.lastIndexOf(41 * 51, "") + itemIndex + JSON.endsWith("", 15 - 38) + startTimecode + Base64.lastIndexOf(45 - -26, "") + videoTimeMillis + Base64.lastIndexOf(92 - 38, "") + indexItemDuration + JSON.endsWith("", 24 - 9) + startSample + Base64.lastIndexOf(-9 + 125, "") + keyFrameSample);
                                }

                                // The next chunk opens at this key frame's time and sample.
                                startTimecode = videoTimeMillis;
                                startSample = keyFrameSample;
                            }
                        }
                    }

                    // Emits the chunk still open after the walk, unless the play range already
                    // ended it. Its last sample is -1, and it stops at the range end capped by
                    // duration, or at the file duration.
                    if (indexLast && videoKeyFrameCount > 0) {
                        HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
                        ++itemIndex;
                        indexItem.setIndex(itemIndex);
                        indexItem.setStartTimecode(startTimecode);
                        if (playDuration > 0L) {
                            indexItem.setStopTimecode(Math.min(playStart + playDuration, this.duration));
                        } else {
                            indexItem.setStopTimecode(this.duration);
                        }

                        indexItem.setStartVideoSample(startSample);
                        indexItem.setLastVideoSample(-1L);
                        item.addIndexItem(indexItem);
                        if (this.debugIndex) {
                            long indexItemDuration = this.duration - startTimecode;
                            videoTimecodeTotal += indexItemDuration;
                            System.out.println(Base64.lastIndexOf(708 / 207, "") + itemIndex + JSON.endsWith("", 2 - 14) + startTimecode + JSON.endsWith("", -39 - 37) + this.duration + Base64.lastIndexOf(34 - -52, "") + indexItemDuration + JSON.endsWith("", 49 * 9) + startSample + Base64.lastIndexOf(121 + 33, ""));
                        }
                    }

                    // The printed total covers only chunks logged while debugIndex was on, for
                    // comparison with the file duration.
                    if (this.debugIndex) {
                        System.out.println(Base64.lastIndexOf(12 + 123, "") + this.duration + JSON.endsWith("", 59 * 45) + videoTimecodeTotal);
                    }
                } else {
                    // no key frames: split into fixed-length chunks by time
                    long startTimecode = 0L;
                    // Without key frames, chunking starts exactly at the play start, with no
                    // snapping.
                    if (playStart > 0L) {
                        startTimecode = playStart;
                    }

                    // The end is the file duration, or the play range end capped by it.
                    long stopTimecode = this.duration;
                    if (playDuration > 0L) {
                        stopTimecode = Math.min(this.duration, playStart + playDuration);
                    }

                    // Cuts fixed target-length steps, with the last one trimmed to the end. For
                    // example, duration 25000 and target 10000 give [0,10000], [10000,20000] and
                    // [20000,25000]. Sample bounds are -1 because no key frames exist.
                    do {
                        long chunkDuration = (long)this.chunkDurationTarget;
                        if (startTimecode + chunkDuration > stopTimecode) {
                            chunkDuration = stopTimecode - startTimecode;
                        }

                        // The do-while body runs before its condition is tested. This break stops
                        // an empty or negative chunk, for example when the play start lies beyond
                        // the stop time.
                        if (chunkDuration <= 0L) {
                            break;
                        }

                        HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
                        ++itemIndex;
                        indexItem.setIndex(itemIndex);
                        indexItem.setStartTimecode(startTimecode);
                        indexItem.setStopTimecode(startTimecode + chunkDuration);
                        indexItem.setStartVideoSample(-1L);
                        indexItem.setLastVideoSample(-1L);
                        item.addIndexItem(indexItem);
                        startTimecode += chunkDuration;
                    } while(startTimecode < stopTimecode);
                }

                // When a session exists, records the file length and its duration in seconds; for
                // example, 25000 ms becomes 25.0.
                IHTTPStreamerSession httpSession = item.getIndex().getHttpStreamerSession();
                if (httpSession != null) {
                    HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(item.getStreamName(), this.length, (double)this.duration / (double)1000.0F);
                    httpSession.putFileInfo(item.getStreamName(), fileInfo);
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.lastIndexOf(872 / 152, "") + e.toString());
            }

        }
    }

    /**
     * Picks between the transcode and file paths by a local flag. With the flag set false as
     * shown, each call reads from the file.
     */
    public void fillChunk(HTTPStreamerMPEGDashIndexItem item, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunk, IMPEGDashEncryptor encryptor) {
        boolean transcodeOnDemandPackets = false;
        if (item.getIndex() == null) {
        }

        if (transcodeOnDemandPackets) {
            this.fillChunkTranscode(item, indexItem, chunk, encryptor);
        } else {
            this.fillChunkFromFile(item, indexItem, chunk, encryptor);
        }

    }

    public void fillChunkTranscode(HTTPStreamerMPEGDashIndexItem item, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunk, IMPEGDashEncryptor encryptor) {
    }

    /**
     * Produces one DASH chunk from an entry made by indexFile. The base reader loads the entry's
     * packets, which become MP4 samples per track. When the chunk index is -1, the result is an
     * init segment (ftyp+moov). Otherwise it is a media segment (styp+sidx+moof+mdat). The result
     * is appended to the chunk's fragment list as byte-range fragments.
     */
    public void fillChunkFromFile(HTTPStreamerMPEGDashIndexItem item, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunk, IMPEGDashEncryptor encryptor) {
        synchronized(this.lock) {
            try {
                // Codec info comes from what indexFile stored on the item. Either may be null.
                MediaCodecInfoAudio audioCodecInfo = item.codecInfoAudio;
                MediaCodecInfoVideo videoCodecInfo = item.codecInfoVideo;
                // indexFile numbers entries from 1, so this is true when the requested chunk is
                // the last entry. A third compatible brand is then added to the media segment.
                boolean trunLastPacketFlag = item.items.size() == chunk.getChunkIndex();
                IHTTPStreamerSession httpSession = null;
                // Without an index, the session stays null and is passed on as null.
                IHTTPStreamerMPEGDashIndex httpIndex = item.getIndex();
                if (httpIndex != null) {
                    httpSession = httpIndex.getHttpStreamerSession();
                }

                MediaReaderH264Chunk mediaChunk = new MediaReaderH264Chunk();
                // Both field pairs get the same values: start and stop in milliseconds from the
                // index entry. The cast requires an H264 index entry; any other type throws and is
                // caught below.
                mediaChunk.timecodeStart = mediaChunk.startTimecode = indexItem.getStartTimecode();
                mediaChunk.timecodeDuration = indexItem.getStopTimecode() - mediaChunk.timecodeStart;
                mediaChunk.sampleVideoStart = mediaChunk.startSample = ((HTTPStreamerMPEGDashIndexItemH264)indexItem).getStartVideoSample();
                // Carries the -1 or -2 last-sample markers from indexFile through to the base
                // reader.
                mediaChunk.sampleVideoStop = mediaChunk.endSample = ((HTTPStreamerMPEGDashIndexItemH264)indexItem).getLastVideoSample();
                mediaChunk.chunkDurationTarget = this.chunkDurationTarget;
                mediaChunk.startTimecode = mediaChunk.timecodeStart;
                mediaChunk.endTimecode = indexItem.getStopTimecode();
                mediaChunk.startSample = mediaChunk.sampleVideoStart;
                mediaChunk.endSample = mediaChunk.sampleVideoStop;
                // A chunk index of -1 requests the init segment instead of a media segment.
                long chunkIndex = chunk.getChunkIndex();
                int chunkType = chunk.getChunkType();
                // Type 0 includes both tracks, 1 only video and 2 only audio. Any other type
                // leaves the include flags at their defaults, and no media is built below.
                switch (chunkType) {
                    case 0:
                        mediaChunk.includeVideo = true;
                        mediaChunk.includeAudio = true;
                        break;
                    case 1:
                        mediaChunk.includeVideo = true;
                        mediaChunk.includeAudio = false;
                        break;
                    case 2:
                        mediaChunk.includeVideo = false;
                        mediaChunk.includeAudio = true;
                }

                mediaChunk.includeData = false;
                // The base reader fills mediaChunk.packets, which the loop below walks.
                this.fillChunk(httpSession, mediaChunk);
                HTTPStreamerPendingFragment pendingVideo = new HTTPStreamerPendingFragment();
                HTTPStreamerPendingFragment pendingAudio = new HTTPStreamerPendingFragment();
                // -1 marks "nothing seen yet" for the latest timecodes and last-sample gaps.
                long maxVideoTimecode = -1L;
                long videoLastFrameDuration = -1L;
                long maxAudioTimecode = -1L;
                long audioLastSampleDuration = -1L;
                // Video timecodes use 90000 ticks per second. Audio uses the codec's sample
                // frequency when codec info exists, and 90000 otherwise.
                long timecodeBase = 90000L;
                long videoTimecodeBase = timecodeBase;
                long audioTimecodeBase = timecodeBase;
                int samplesAudio = 0;
                int samplesVideo = 0;
                int frameCountKeyFrames = 0;
                if (audioCodecInfo != null) {
                    audioTimecodeBase = (long)audioCodecInfo.getAudioSampleFrequency();
                    byte[] audioConfig = audioCodecInfo.getCodecConfig();
                    if (audioConfig != null) {
                        // Decoded on every call. A missing config leaves the frame from an earlier
                        // call in place.
                        this.aacConfigFrame = AACUtils.decodeAACCodecConfig(audioConfig, 0);
                    }
                }

                // One auxiliary-data entry per encrypted sample, handed to the writer for saiz,
                // saio and senc.
                List audioSampleAux = new ArrayList();
                List videoSampleAux = new ArrayList();

                for (MediaReaderH264Packet mediaPacket : (List<MediaReaderH264Packet>)(List)mediaChunk.packets) {
                    int packetType = mediaPacket.getPacketType();
                    AMFPacket amfPacket = mediaPacket.getPacket();
                    int packetSize = amfPacket.getSize();
                    byte[] packetBuffer = amfPacket.getData();
                    int packetOffset = 0;
                    int packetLen = packetSize;
                    long packetTimecodeMS = amfPacket.getAbsTimecode();
                    // Milliseconds are scaled to each track's base with truncating division. For
                    // example, 2000 ms becomes 180000 video ticks, and 96000 audio ticks at 48000
                    // Hz.
                    long videoTimecode = packetTimecodeMS * videoTimecodeBase / 1000L;
                    long audioTimecode = packetTimecodeMS * audioTimecodeBase / 1000L;
                    // keep AAC timestamps continuous by counting samples while they stay in step with the packet times
                    if (packetType == 8 && FLVUtils.getAudioCodec(amfPacket) == 10 && !FLVUtils.isAudioCodecConfig(amfPacket) && this.aacConfigFrame != null) {
                        // When the rate matches the one being counted, the next position is
                        // predicted as the last position plus the frame's sample count. For
                        // example, at 48000 Hz from 96000 the prediction is 97024, which is 2021
                        // ms. A packet stamped 2021 or 2022 ms is within 1 ms, so its timecode
                        // becomes 97024 scaled to the audio base.
                        if (this.audioSampleRate != -1 && this.audioSampleRate == this.aacConfigFrame.getSampleRate()) {
                            long nextAudioTimecode = this.audioTimecodeNext + (long)this.aacConfigFrame.getSampleCount();
                            long nextAudioTimecodeMS = Math.round((double)nextAudioTimecode * 1000.0 / (double)this.audioSampleRate);
                            int timecodeDiff = (int)Math.abs(nextAudioTimecodeMS - packetTimecodeMS);
                            if (this.debugAudio) {
                                System.out.println(Base64.lastIndexOf(42 - -18, "") + timecodeDiff + Base64.lastIndexOf(68 - 53, "") + nextAudioTimecodeMS + "" + packetTimecodeMS + "" + this.audioSampleRate);
                            }

                            if (timecodeDiff <= 1) {
                                audioTimecode = Math.round((double)(nextAudioTimecode * audioTimecodeBase) / (double)this.audioSampleRate);
                                this.audioTimecodeNext = nextAudioTimecode;
                            } else {
                                // Drift above 1 ms resyncs the count to the packet's own time.
                                // That packet keeps the truncated millisecond conversion as its
                                // timecode.
                                this.audioTimecodeNext = Math.round((double)(packetTimecodeMS * this.audioSampleRate) / 1000.0);
                                if (this.debugAudio) {
                                    System.out.println(Base64.lastIndexOf(827 / 245, "") + this.audioTimecodeNext);
                                }
                            }
                        } else {
                            // The first AAC packet, or one at a new rate, starts counting from its
                            // own time.
                            this.audioSampleRate = this.aacConfigFrame.getSampleRate();
                            this.audioTimecodeNext = Math.round((double)(packetTimecodeMS * this.audioSampleRate) / 1000.0);
                        }
                    }

                    // Type 9 packets are video. Codec config packets are skipped, because the init
                    // segment carries avcC instead.
                    if (packetType == 9) {
                        if ((chunkType == 0 || chunkType == 1) && !FLVUtils.isVideoCodecConfig(amfPacket)) {
                            // Skips the 5-byte FLV AVC header (frame/codec byte, packet type,
                            // composition time), leaving length-prefixed NAL units.
                            int headerSize = 5;
                            packetOffset += headerSize;
                            packetLen -= headerSize;
                            // Composition offset converted from milliseconds to 90 kHz ticks; for
                            // example, 40 ms becomes 3600.
                            int ctsOffset = FLVUtils.getVideoTimecodeOffset(amfPacket) * (int)timecodeBase / 1000;
                            // Frame type 1 marks a key frame, counted for the log line.
                            int frameType = FLVUtils.getFrameType(amfPacket.getFirstByte());
                            PacketFragmentList fragmentList = new PacketFragmentList();
                            if (encryptor != null) {
                                // packetLen now marks the end of the packet data
                                packetLen += headerSize;
                                MPEGDashSampleAuxiliaryData mpegDashSampleAuxData = new MPEGDashSampleAuxiliaryData();
                                // Each video sample gets a fresh IV from the encryptor, and its
                                // NAL units are then walked one by one, each becoming one
                                // sub-sample.
                                mpegDashSampleAuxData.iv = encryptor.startEncryption();

                                while(true) {
                                    MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = mpegDashSampleAuxData.new MPEGDashSubSample();
                                    // The walk ends when the offset reaches the end or fewer than
                                    // 4 length bytes remain. The collected auxiliary data is then
                                    // stored for this sample.
                                    if (packetOffset != packetLen && packetOffset + 4 <= packetLen) {
                                        int nalLen = BufferUtils.byteArrayToInt(packetBuffer, packetOffset, 4);
                                        if (nalLen > 0 && packetOffset + nalLen + 4 <= packetLen) {
                                            // The low 5 bits of the first NAL byte give the H.264
                                            // NAL unit type. Types 1 and 5 are coded slices and
                                            // get encrypted; all other units stay fully clear.
                                            switch (packetBuffer[packetOffset + 4] & 31) {
                                                case 1:
                                                case 5:
                                                    // The clear part is the remainder left after whole
                                                    // cipher blocks, raised by one block if under 5
                                                    // bytes, so the 4-byte length and NAL header stay
                                                    // readable. With block size 16, nalLen 1000 gives
                                                    // 1004 % 16 = 12 clear and 992 encrypted. nalLen
                                                    // 1021 gives 1 + 16 = 17 clear and 1008 encrypted.
                                                    subSample.clearDataSize = (nalLen + 4) % encryptor.getBlockSize();
                                                    if (subSample.clearDataSize < 5) {
                                                        subSample.clearDataSize += encryptor.getBlockSize();
                                                    }

                                                    fragmentList.addPacketFragment(new PacketFragment(packetBuffer, packetOffset, subSample.clearDataSize));
                                                    packetOffset += subSample.clearDataSize;
                                                    subSample.encryptedDataSize = nalLen + 4 - subSample.clearDataSize;
                                                    // An encrypted copy, when returned, replaces that
                                                    // range in the output fragments; otherwise the
                                                    // original bytes are referenced.
                                                    byte[] encryptedBuffer = encryptor.encryptData(packetBuffer, packetOffset, subSample.encryptedDataSize);
                                                    fragmentList.addPacketFragment(encryptedBuffer != null ? new PacketFragment(encryptedBuffer, 0, subSample.encryptedDataSize) : new PacketFragment(packetBuffer, packetOffset, subSample.encryptedDataSize));
                                                    packetOffset += subSample.encryptedDataSize;
                                                    if (encryptedBuffer == null) {
                                                        // not encrypted: the rest of the NAL unit stays clear, as audio does
                                                        subSample.clearDataSize += subSample.encryptedDataSize;
                                                        subSample.encryptedDataSize = 0;
                                                    }
                                                    break;
                                                default:
                                                    subSample.clearDataSize = nalLen + 4;
                                                    subSample.encryptedDataSize = 0;
                                                    fragmentList.addPacketFragment(new PacketFragment(packetBuffer, packetOffset, nalLen + 4));
                                                    packetOffset += subSample.clearDataSize;
                                                    break;
                                            }

                                            mpegDashSampleAuxData.subSamples.add(subSample);
                                            continue;
                                        }

                                        // A zero, negative or overrunning length ends the walk.
                                        // The bytes left are recorded as one clear sub-sample in
                                        // the auxiliary data.
                                        subSample.clearDataSize = packetLen - packetOffset;
                                        subSample.encryptedDataSize = 0;
                                        mpegDashSampleAuxData.subSamples.add(subSample);
                                    }

                                    videoSampleAux.add(mpegDashSampleAuxData);
                                    break;
                                }
                            } else {
                                // Without an encryptor, the whole NAL payload after the header is
                                // one fragment.
                                fragmentList.addPacketFragment(new PacketFragment(packetBuffer, packetOffset, packetLen));
                            }

                            // The MP4 sample holds the payload fragments, its 90 kHz timecode,
                            // composition offset and frame type.
                            MP4MediaPacket mediaFrame = new MP4MediaPacket();
                            mediaFrame.setType(9);
                            mediaFrame.getFragmentList().addPacketFragments(fragmentList);
                            mediaFrame.setTimecode(videoTimecode);
                            mediaFrame.setCTTS(ctsOffset);
                            mediaFrame.setFrameType(frameType);
                            if (frameType == 1) {
                                ++frameCountKeyFrames;
                            }

                            pendingVideo.frames.add(mediaFrame);
                            pendingVideo.size += fragmentList.size();
                            // The first video sample's timecode becomes the fragment's base decode
                            // time.
                            if (pendingVideo.startTime == -1L) {
                                pendingVideo.startTime = videoTimecode;
                            }

                            if (maxVideoTimecode >= 0L && videoTimecode > videoLastFrameDuration) {
                                videoLastFrameDuration = videoTimecode - maxVideoTimecode;
                            }

                            // Holds the latest video timecode, later extended by the last gap to
                            // get the fragment's end.
                            maxVideoTimecode = videoTimecode;
                            ++samplesVideo;
                        }
                    } else if (packetType == 8 && (chunkType == 0 || chunkType == 2) && !FLVUtils.isAudioCodecConfig(amfPacket)) {
                        // Skips the 2-byte FLV AAC header (sound format byte and AAC packet type),
                        // leaving the raw AAC frame.
                        int headerSize = 2;
                        packetOffset += headerSize;
                        packetLen -= headerSize;
                        MP4MediaPacket mediaFrame = new MP4MediaPacket();
                        mediaFrame.setType(8);
                        mediaFrame.setTimecode(audioTimecode);
                        mediaFrame.setFrameType(0);
                        // Audio is encrypted whole, with no clear sub-samples. An auxiliary entry
                        // is added only when encryptData returns a buffer, which then replaces the
                        // sample's bytes.
                        if (encryptor != null) {
                            MPEGDashSampleAuxiliaryData mpegDashSampleAuxData = new MPEGDashSampleAuxiliaryData();
                            mpegDashSampleAuxData.iv = encryptor.startEncryption();
                            byte[] encryptedBuffer = encryptor.encryptData(packetBuffer, packetOffset, packetLen);
                            if (encryptedBuffer != null) {
                                packetBuffer = encryptedBuffer;
                                packetOffset = 0;
                                packetLen = encryptedBuffer.length;
                                audioSampleAux.add(mpegDashSampleAuxData);
                            }
                        }

                        mediaFrame.getFragmentList().addPacketFragment(new PacketFragment(packetBuffer, packetOffset, packetLen));
                        pendingAudio.frames.add(mediaFrame);
                        pendingAudio.size += mediaFrame.getSize();
                        if (pendingAudio.startTime == -1L) {
                            pendingAudio.startTime = audioTimecode;
                        }

                        // The last gap between audio timecodes; for example, 96000 then 97024
                        // gives 1024.
                        if (maxAudioTimecode >= 0L && audioTimecode > maxAudioTimecode) {
                            audioLastSampleDuration = audioTimecode - maxAudioTimecode;
                        }

                        maxAudioTimecode = audioTimecode;
                        ++samplesAudio;
                    }
                }

                // Initial track numbering. The init and media branches below reassign IDs by chunk
                // type.
                int trackID = 1;
                MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
                MP4FragmentWriterMedia initVideo = null;
                if (chunkType == 0 || chunkType == 1) {
                    // The last frame has no successor, so its duration is taken to equal the
                    // previous gap. For example, start 0, last 897000 and gap 3000 give an end of
                    // 900000, which is 10 s at 90 kHz.
                    if (videoLastFrameDuration >= 0L) {
                        maxVideoTimecode += videoLastFrameDuration;
                    }

                    pendingVideo.duration = maxVideoTimecode - pendingVideo.startTime;
                    initVideo = new MP4FragmentWriterMedia();
                    initVideo.sampleAuxData = videoSampleAux;
                    initVideo.packets = pendingVideo.frames;
                    initVideo.writeUUID = false;
                    initVideo.timescaleAdjust = 1L;
                    initVideo.timescale = timecodeBase;
                    initVideo.sequenceNumber = (int)chunkIndex;
                    initVideo.playReadySampleData = null;
                    // Scaled from the video base to 90000. Both are 90000, so the value is
                    // unchanged.
                    initVideo.duration = pendingVideo.duration * timecodeBase / videoTimecodeBase;
                    initVideo.trunFlags = 2821;
                    initVideo.startTimecode = pendingVideo.startTime;
                    initVideo.lastTimecode = maxVideoTimecode;
                    initVideo.trackId = trackID++;
                    initVideo.trackType = 9;
                    initVideo.trackCodec = 7;
                    initVideo.trackTimescale = videoTimecodeBase;
                    initVideo.trackDuration = pendingVideo.duration;
                    // Width and height stay 0 unless the rebuilt avcC decodes below.
                    initVideo.trackWidth = 0;
                    initVideo.trackHeight = 0;
                    initVideo.trackAVCCBytes = null;
                    initVideo.mediaSize = pendingVideo.size;
                    initVideo.encInfo = indexItem.getEncInfo();
                    if (videoCodecInfo != null) {
                        byte[] avccBytes = videoCodecInfo.getCodecConfig();
                        if (avccBytes != null) {
                            // Splits the stored avcC into SPS and PPS list plus profile level and
                            // rebuilds it. The decoded display size then gives the track's width
                            // and height.
                            H264CodecConfigParts acp = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
                            if (acp != null) {
                                RTPPacketCodecConfigInfo ci = new RTPPacketCodecConfigInfo();
                                ci.sps = acp.sps;
                                ci.ppss = new ArrayList();
                                ci.ppss.addAll(acp.ppss);
                                byte[] avcc = H264Utils.codecConfigInfoToAVCC(ci, acp.profileLevel);
                                if (avcc != null) {
                                    initVideo.trackAVCCBytes = avcc;
                                    H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(initVideo.trackAVCCBytes);
                                    if (h264CodecConfigInfo != null) {
                                        initVideo.trackWidth = h264CodecConfigInfo.getDisplayWidth();
                                        initVideo.trackHeight = h264CodecConfigInfo.getDisplayHeight();
                                    }
                                }
                            }
                        }
                    }
                }

                MP4FragmentWriterMedia initAudio = null;
                if (chunkType == 0 || chunkType == 2) {
                    if (audioLastSampleDuration >= 0L) {
                        maxAudioTimecode += audioLastSampleDuration;
                    }

                    // Audio duration in audio-base ticks, scaled below to 90000. For example,
                    // 480000 samples at 48000 Hz become 900000.
                    pendingAudio.duration = maxAudioTimecode - pendingAudio.startTime;
                    initAudio = new MP4FragmentWriterMedia();
                    initAudio.sampleAuxData = audioSampleAux;
                    initAudio.packets = pendingAudio.frames;
                    initAudio.writeUUID = false;
                    initAudio.timescaleAdjust = 1L;
                    initAudio.timescale = timecodeBase;
                    initAudio.sequenceNumber = (int)chunkIndex;
                    initAudio.playReadySampleData = null;
                    initAudio.duration = pendingAudio.duration * timecodeBase / audioTimecodeBase;
                    initAudio.trunFlags = 769;
                    initAudio.startTimecode = pendingAudio.startTime;
                    initAudio.lastTimecode = maxAudioTimecode;
                    initAudio.trackId = trackID++;
                    initAudio.trackType = 8;
                    initAudio.trackCodec = 10;
                    initAudio.trackTimescale = audioTimecodeBase;
                    initAudio.trackDuration = pendingAudio.duration;
                    initAudio.trackWidth = 0;
                    initAudio.trackHeight = 0;
                    initAudio.trackAVCCBytes = null;
                    initAudio.tfhdFlags = 32;
                    initAudio.tfhdDefaultSampleFlags = 0;
                    initAudio.mediaSize = pendingAudio.size;
                    initAudio.encInfo = indexItem.getEncInfo();
                    // Channel count and sample rate come from codec info when present. The raw AAC
                    // config bytes go into the track's sample description.
                    if (audioCodecInfo != null) {
                        initAudio.trackAudioChannelCount = audioCodecInfo.getAudioChannels();
                        initAudio.trackAudioSampleRate = audioCodecInfo.getAudioSampleFrequency();
                        byte[] audioConfig = audioCodecInfo.getCodecConfig();
                        if (audioConfig != null) {
                            initAudio.trackAACConfigBytes = audioConfig;
                        }
                    }
                }

                // Init segment: brand lists are set per media type, then a single buffer holds
                // ftyp and moov.
                if (chunkIndex == -1L) {
                    if (initAudio != null) {
                        initAudio.majorBrand = JSON.endsWith("", -39 - -8);
                        initAudio.compatibleBrands = new String[4];
                        initAudio.compatibleBrands[0] = JSON.endsWith("", 549 / 171);
                        initAudio.compatibleBrands[1] = Base64.lastIndexOf(983 / 217, "");
                        initAudio.compatibleBrands[2] = JSON.endsWith("", 23 + 84);
                        initAudio.compatibleBrands[3] = Base64.lastIndexOf(49 * 7, "");
                        initAudio.componentName = JSON.endsWith("", 53 * 61);
                    }

                    if (initVideo != null) {
                        initVideo.majorBrand = JSON.endsWith("", -39 - 46);
                        initVideo.compatibleBrands = new String[4];
                        initVideo.compatibleBrands[0] = Base64.lastIndexOf(45 * 9, "");
                        initVideo.compatibleBrands[1] = JSON.endsWith("", 13 * 37);
                        initVideo.compatibleBrands[2] = JSON.endsWith("", 856 / 184);
                        initVideo.compatibleBrands[3] = JSON.endsWith("", 51 - 19);
                        initVideo.componentName = JSON.endsWith("", 43 * 3);
                    }

                    // The buffer is allocated at the size MP4FragmentWriter reports for the
                    // present media. Each write call returns the next offset into it.
                    int fileSize = 0;
                    PacketFragmentList fragmentList = chunk.getFragments();
                    List<MP4FragmentWriterMedia> activeMedia = new ArrayList();
                    String mediaLogMsg = "";
                    int nextTrackId = 2;
                    // With both tracks, audio is track 1, video track 2, and mvhd gets next track
                    // ID 3. A single track is always ID 1, and next track ID stays 2.
                    switch (chunkType) {
                        case 0:
                            fileSize = MP4FragmentWriter.getDashInitFileSize(initAudio, initVideo);
                            if (initVideo != null && initAudio != null) {
                                initVideo.trackId = 2;
                                initAudio.trackId = 1;
                                nextTrackId = 3;
                                activeMedia.add(initVideo);
                                activeMedia.add(initAudio);
                            } else if (initVideo != null) {
                                initVideo.trackId = 1;
                                activeMedia.add(initVideo);
                            } else if (initAudio != null) {
                                initAudio.trackId = 1;
                                activeMedia.add(initAudio);
                            }

                            mediaLogMsg = JSON.endsWith("", 948 / 215);
                            break;
                        case 1:
                            if (initVideo != null) {
                                fileSize = MP4FragmentWriter.getDashInitFileSize((MP4FragmentWriterMedia)null, initVideo);
                                initVideo.trackId = 1;
                                activeMedia.add(initVideo);
                            }

                            mediaLogMsg = Base64.lastIndexOf(39 * 41, "");
                            break;
                        case 2:
                            if (initAudio != null) {
                                fileSize = MP4FragmentWriter.getDashInitFileSize(initAudio, (MP4FragmentWriterMedia)null);
                                // Audio-only init segments replace the second compatible brand.
                                initAudio.compatibleBrands[1] = Base64.lastIndexOf(55 * 51, "");
                                initAudio.trackId = 1;
                                activeMedia.add(initAudio);
                            }

                            mediaLogMsg = JSON.endsWith("", 125 - 112);
                    }

                    // With no media for this chunk type, an error is logged and nothing is
                    // appended to the chunk.
                    if (initVideo == null && initAudio == null) {
                        WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.endsWith("", 19 - 24));
                    } else {
                        byte[] fileBuffer = new byte[fileSize];
                        // Video, when present, is the reference for ftyp and mvhd; otherwise audio
                        // is.
                        MP4FragmentWriterMedia oneMediaTypeRef = initVideo;
                        if (oneMediaTypeRef == null) {
                            oneMediaTypeRef = initAudio;
                        }

                        int fileOffset = MP4FragmentWriter.writeAtomFTYP(fileBuffer, 0, writerContext, oneMediaTypeRef);
                        fileOffset = MP4FragmentWriter.writeStartMOOV(fileBuffer, fileOffset, writerContext);
                        fileOffset = MP4FragmentWriter.writeAtomMVHD(fileBuffer, fileOffset, writerContext, oneMediaTypeRef, nextTrackId);
                        // A pssh box is written only when the index entry carries encryption info.
                        if (indexItem.getEncInfo() != null) {
                            fileOffset = MP4FragmentWriter.writeAtomPSSH(fileBuffer, fileOffset, writerContext, indexItem.getEncInfo());
                        }

                        fileOffset = MP4FragmentWriter.writeAtomIODS(fileBuffer, fileOffset, writerContext, initAudio, initVideo);
                        // mvex lists one trex per active track. Each trak that follows has empty
                        // sample tables (stsz, stsc, stts, stco), leaving sample data to the media
                        // segments.
                        fileOffset = MP4FragmentWriter.writeStartMVEX(fileBuffer, fileOffset, writerContext);

                        for (MP4FragmentWriterMedia mediaItem : activeMedia) {
                            fileOffset = MP4FragmentWriter.writeAtomTREX(fileBuffer, fileOffset, writerContext, mediaItem);
                        }

                        fileOffset = MP4FragmentWriter.writeStopMVEX(fileBuffer, fileOffset, writerContext);

                        for (MP4FragmentWriterMedia mediaItem : activeMedia) {
                            fileOffset = MP4FragmentWriter.writeStartTRAK(fileBuffer, fileOffset, writerContext);
                            fileOffset = MP4FragmentWriter.writeAtomTKHD(fileBuffer, fileOffset, writerContext, mediaItem);
                            fileOffset = MP4FragmentWriter.writeStartMDIA(fileBuffer, fileOffset, writerContext);
                            fileOffset = MP4FragmentWriter.writeAtomMDHD(fileBuffer, fileOffset, writerContext, mediaItem);
                            fileOffset = MP4FragmentWriter.writeAtomHDLR(fileBuffer, fileOffset, writerContext, mediaItem);
                            fileOffset = MP4FragmentWriter.writeStartMINF(fileBuffer, fileOffset, writerContext);
                            fileOffset = MP4FragmentWriter.writeAtomVMHDSMHD(fileBuffer, fileOffset, writerContext, mediaItem);
                            fileOffset = MP4FragmentWriter.writeStartDINF(fileBuffer, fileOffset, writerContext);
                            fileOffset = MP4FragmentWriter.writeAtomDREF(fileBuffer, fileOffset, writerContext, mediaItem);
                            fileOffset = MP4FragmentWriter.writeStopDINF(fileBuffer, fileOffset, writerContext);
                            fileOffset = MP4FragmentWriter.writeStartSTBL(fileBuffer, fileOffset, writerContext);
                            fileOffset = MP4FragmentWriter.writeAtomSTSD(fileBuffer, fileOffset, writerContext, mediaItem);
                            fileOffset = MP4FragmentWriter.writeAtomSTSZEmpty(fileBuffer, fileOffset, writerContext, mediaItem);
                            fileOffset = MP4FragmentWriter.writeAtomSTSCEmpty(fileBuffer, fileOffset, writerContext, mediaItem);
                            fileOffset = MP4FragmentWriter.writeAtomSTTSEmpty(fileBuffer, fileOffset, writerContext, mediaItem);
                            fileOffset = MP4FragmentWriter.writeAtomSTCOEmpty(fileBuffer, fileOffset, writerContext, mediaItem);
                            fileOffset = MP4FragmentWriter.writeStopSTBL(fileBuffer, fileOffset, writerContext);
                            fileOffset = MP4FragmentWriter.writeStopMINF(fileBuffer, fileOffset, writerContext);
                            fileOffset = MP4FragmentWriter.writeStopMDIA(fileBuffer, fileOffset, writerContext);
                            fileOffset = MP4FragmentWriter.writeStopTRAK(fileBuffer, fileOffset, writerContext);
                        }

                        MP4FragmentWriter.writeStopMOOV(fileBuffer, fileOffset, writerContext);
                        // The finished init segment is appended as one fragment covering the whole
                        // buffer.
                        fragmentList.addPacketFragment(new PacketFragment(fileBuffer, 0, fileBuffer.length));
                        // Logged chunk time converts the video duration from 90 kHz to
                        // milliseconds; for example, 900000 becomes 10000.
                        long chunkTimeMS = pendingVideo.duration;
                        if (chunkTimeMS > 0L) {
                            chunkTimeMS = chunkTimeMS * 1000L / timecodeBase;
                        }

                        WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.endsWith("", 93 - 49) + this.stream.getContextStr() + Base64.lastIndexOf(1008 / 170, "") + mediaLogMsg + JSON.endsWith("", 244 / 59) + chunkIndex + Base64.lastIndexOf(61 - -32, "") + samplesAudio + "" + samplesVideo + "" + frameCountKeyFrames + JSON.endsWith("", 11 * 43) + chunkTimeMS);
                    }
                } else {
                    // Media segment: brand lists get a third entry when this is the last index
                    // entry.
                    if (initAudio != null) {
                        initAudio.majorBrand = JSON.endsWith("", 11 * 9);
                        initAudio.compatibleBrands = trunLastPacketFlag ? new String[3] : new String[2];
                        initAudio.compatibleBrands[0] = Base64.lastIndexOf(60 - -21, "");
                        initAudio.compatibleBrands[1] = Base64.lastIndexOf(-9 - 62, "");
                        if (trunLastPacketFlag) {
                            initAudio.compatibleBrands[2] = JSON.endsWith("", 1150 / 245);
                        }
                    }

                    if (initVideo != null) {
                        initVideo.majorBrand = JSON.endsWith("", 867 / 239);
                        initVideo.compatibleBrands = trunLastPacketFlag ? new String[3] : new String[2];
                        initVideo.compatibleBrands[0] = Base64.lastIndexOf(69 + 22, "");
                        initVideo.compatibleBrands[1] = Base64.lastIndexOf(84 + 48, "");
                        if (trunLastPacketFlag) {
                            initVideo.compatibleBrands[2] = Base64.lastIndexOf(45 * 27, "");
                        }
                    }

                    PacketFragmentList fragmentList = chunk.getFragments();
                    MP4FragmentWriterMedia oneMediaTypeRef = null;
                    MP4FragmentWriterMedia oneMediaTypeSim = null;
                    List<MP4FragmentWriterMedia> activeMedia = new ArrayList();
                    // Ref is the video media and Sim is the audio media. Track IDs follow the same
                    // rules as the init segment, so fragments match the tracks it declared.
                    switch (chunkType) {
                        case 0:
                            oneMediaTypeRef = initVideo;
                            oneMediaTypeSim = initAudio;
                            if (initVideo != null && initAudio != null) {
                                initVideo.trackId = 2;
                                initAudio.trackId = 1;
                                activeMedia.add(initVideo);
                                activeMedia.add(initAudio);
                            } else if (initVideo != null) {
                                initVideo.trackId = 1;
                                activeMedia.add(initVideo);
                            } else if (initAudio != null) {
                                initAudio.trackId = 1;
                                activeMedia.add(initAudio);
                            }
                            break;
                        case 1:
                            oneMediaTypeRef = initVideo;
                            oneMediaTypeSim = null;
                            if (initVideo != null) {
                                initVideo.trackId = 1;
                                activeMedia.add(initVideo);
                            }
                            break;
                        case 2:
                            oneMediaTypeRef = null;
                            oneMediaTypeSim = initAudio;
                            if (initAudio != null) {
                                initAudio.trackId = 1;
                                activeMedia.add(initAudio);
                            }
                    }

                    if (oneMediaTypeRef == null && oneMediaTypeSim == null) {
                        WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.lastIndexOf(862 / 184, ""));
                    } else {
                        // One buffer holds styp, sidx, moof and the mdat header. sample bytes are
                        // appended afterwards as separate fragments that refer to the frames' own
                        // buffers.
                        int initHeaderSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(oneMediaTypeSim, oneMediaTypeRef);
                        int moofHeaderSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(oneMediaTypeSim, oneMediaTypeRef);
                        byte[] fileBuffer = new byte[initHeaderSize + moofHeaderSize];
                        int fileOffset = MP4FragmentWriter.writeAtomSTYP(fileBuffer, 0, writerContext, oneMediaTypeSim, oneMediaTypeRef);
                        fileOffset = MP4FragmentWriter.writeAtomSIDX(fileBuffer, fileOffset, writerContext, oneMediaTypeSim, oneMediaTypeRef, moofHeaderSize);
                        MP4FragmentWriterMedia oneMediaType = oneMediaTypeRef;
                        if (oneMediaType == null) {
                            oneMediaType = oneMediaTypeSim;
                        }

                        fileOffset = MP4FragmentWriter.writeStartMOOF(fileBuffer, fileOffset, writerContext);
                        fileOffset = MP4FragmentWriter.writeAtomMFHD(fileBuffer, fileOffset, writerContext, oneMediaType);
                        // Data offsets start at the moof header size and grow by each track's
                        // media size, so a later track's trun points past the earlier track's
                        // bytes. For example, a moof of 800 and video of 50000 bytes put audio
                        // data at 50800.
                        long moofOffset = (long)moofHeaderSize;

                        for (MP4FragmentWriterMedia mediaItem : activeMedia) {
                            fileOffset = MP4FragmentWriter.writeStartTRAF(fileBuffer, fileOffset, writerContext);
                            fileOffset = MP4FragmentWriter.writeAtomTFHD(fileBuffer, fileOffset, writerContext, mediaItem);
                            fileOffset = MP4FragmentWriter.writeAtomTFDT(fileBuffer, fileOffset, writerContext, mediaItem);
                            fileOffset = MP4FragmentWriter.writeAtomTRUNDASH(fileBuffer, fileOffset, writerContext, mediaItem, moofOffset);
                            // uuid and PlayReady boxes are written only when requested. Both are
                            // switched off in the media set up above, while saiz, saio and senc
                            // follow from encryption info.
                            if (mediaItem.writeUUID) {
                                fileOffset = MP4FragmentWriter.writeAtomUUID(fileBuffer, fileOffset, writerContext, mediaItem);
                            }

                            if (mediaItem.playReadySampleData != null) {
                                fileOffset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fileBuffer, fileOffset, writerContext, mediaItem);
                            }

                            if (mediaItem.encInfo != null) {
                                fileOffset = MP4FragmentWriter.writeAtomSAIZ(fileBuffer, fileOffset, writerContext, mediaItem);
                                fileOffset = MP4FragmentWriter.writeAtomSAIO(fileBuffer, fileOffset, writerContext, mediaItem);
                                fileOffset = MP4FragmentWriter.writeAtomSENC(fileBuffer, fileOffset, writerContext, mediaItem);
                            }

                            fileOffset = MP4FragmentWriter.writeStopTRAF(fileBuffer, fileOffset, writerContext);
                            moofOffset += (long)mediaItem.mediaSize;
                        }

                        fileOffset = MP4FragmentWriter.writeStopMOOF(fileBuffer, fileOffset, writerContext);
                        // The mdat header closes the buffer, which is appended before any sample
                        // bytes.
                        fileOffset = MP4FragmentWriter.writeStartMDAT(fileBuffer, fileOffset, writerContext);
                        fragmentList.addPacketFragment(new PacketFragment(fileBuffer, 0, fileBuffer.length));

                        // Sample fragments are appended per track in the same order as the traf
                        // boxes, so the trun offsets computed above line up.
                        for (MP4FragmentWriterMedia mediaItem : activeMedia) {
                            int nPackets = mediaItem.packets.size();

                            for(int i = 0; i < nPackets; ++i) {
                                IMP4MediaPacket mediaPacket = (IMP4MediaPacket)mediaItem.packets.get(i);
                                PacketFragmentList packetFragmentList = mediaPacket.getFragmentList();

                                for (IPacketFragment packetFragment : (List<IPacketFragment>)(List)packetFragmentList.getFragments()) {
                                    fragmentList.addPacketFragment(new PacketFragment(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen()));
                                    // fileOffset keeps counting sample bytes past the buffer's
                                    // end, so writeStopMDAT receives the end offset of the whole
                                    // segment.
                                    fileOffset += packetFragment.getLen();
                                }
                            }
                        }

                        MP4FragmentWriter.writeStopMDAT(fileBuffer, fileOffset, writerContext);
                    }
                }

                // The chunk duration is the index entry's stop minus its start, in milliseconds.
                chunk.setDuration(mediaChunk.timecodeDuration);
            } catch (Exception e) {
                // Errors are logged with a stack trace and not rethrown. The chunk keeps whatever
                // fragments were already appended.
                WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.lastIndexOf(47 * 55, "") + e.toString());
                e.printStackTrace();
            }

        }
    }
}
