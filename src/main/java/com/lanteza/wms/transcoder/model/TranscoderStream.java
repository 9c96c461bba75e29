/*
 * Holds the model for one transcoded stream: a single source, a map of named output destinations,
 * and a set of name groups. Destinations are added, looked up and removed by name while holding a
 * lock on the map. The list and name views return new collections filled under that lock, so
 * callers can iterate them without holding it. The four counting methods walk the same map and
 * sort each destination's audio or video by its pass-through flag, skipping destinations that lack
 * that track. init and shutdown forward to the name groups, and init does so only for one
 * transcoder type.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream {
    /**
     * Each placeholder below is its name wrapped in "${" and "}", so STREAMNAME_PLACEHOLDER is
     * "${SourceStreamName}".
     */
    public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
    public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
    public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";

    public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
    public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
    public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";

    /**
     * Negative sentinels kept apart from real codec ids. TranscoderStreamDestination compares a
     * track's codec with these to report pass-through (-1) or disabled (-2).
     */
    public static final int TRANSCODING_PASSTHROUGH = -1;
    public static final int TRANSCODING_DISABLE = -2;

    public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
    /**
     * Encoder choices start at 0, which is the same value as the general and video defaults.
     */
    public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVENC = 6;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_X264 = 7;

	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
    public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
    /**
     * The automatic QuickSync decoder shares value 1 with plain QuickSync, so the two cannot be
     * told apart once stored.
     */
    public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC;
    public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;

    public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
    public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

    public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
    public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
    public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
    public static final int FRAMESIZE_FITMODE_CROP = 4;
    public static final int FRAMESIZE_FITMODE_STRETCH = 5;
    public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	// pixel formats
	public static final int FOURCC_YV12 = 'Y' | 'V' << 8 | '1' << 16 | '2' << 24;
	/**
	 * Each FOURCC packs four ASCII characters with the first character in the low byte. For
	 * example, I420 is 0x49 | 0x34<<8 | 0x32<<16 | 0x30<<24 = 0x30323449.
	 */
	public static final int FOURCC_I420 = 'I' | '4' << 8 | '2' << 16 | '0' << 24;
	public static final int FOURCC_NV12 = 'N' | 'V' << 8 | '1' << 16 | '2' << 24;
	public static final int FOURCC_ARGB = 'A' | 'R' << 8 | 'G' << 16 | 'B' << 24;
	public static final int FOURCC_BGRA = 'B' | 'G' << 8 | 'R' << 16 | 'A' << 24;
	public static final int FOURCC_VUYA = 'V' | 'U' << 8 | 'Y' << 16 | 'A' << 24;

	/**
	 * Created with the stream and never reassigned in this class; getSource hands out this same
	 * instance.
	 */
	private TranscoderStreamSource source = new TranscoderStreamSource();
    /**
     * Keyed by destination name, so a second put with the same name replaces the earlier
     * destination. Methods that iterate or change the map synchronize on the map itself.
     */
    private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();

    private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

    /**
     * Only a transcoder whose type is 1 initialises the name groups; for any other type they stay
     * as constructed.
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream) {
        if (liveStreamTranscoder.getTranscoderType() == 1)
            nameGroups.init(liveStreamTranscoder, transcoderStream);
    }

    /**
     * True when no destination is registered; the source does not count.
     */
    public boolean isEmpty() {
        return destinations.size() <= 0;
    }

    public void close(LiveStreamTranscoder liveStreamTranscoder) {}

    /**
     * Only the name groups are shut down; the source and destinations stay registered.
     */
    public void shutdown(LiveStreamTranscoder liveStreamTranscoder) {
        nameGroups.shutdown(liveStreamTranscoder);
    }

    /*
     * Returns a count of how many audio transcoding sessions are actively using the specific source encoded frame
     */
    public int getCountOfPassThroughAudioEncodes() {
        // Counts destinations, not frames: each destination whose audio is pass-through adds one,
        // and a destination with no audio track adds nothing.
        int totalCount = 0;
        synchronized (destinations) {
            Iterator<TranscoderStreamDestination> it = destinations.values().iterator();
            while (it.hasNext()) {
                TranscoderStreamDestination transcoderStreamDestination = (TranscoderStreamDestination) it.next();
                TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = (TranscoderStreamDestinationAudio) transcoderStreamDestination.getAudio();
                if (transcoderStreamDestinationAudio == null)
                    continue;

                if (transcoderStreamDestinationAudio.isPassThrough())
                    totalCount++;
            }
        }
        return totalCount;
    }

    /**
     * Counts the complement over destinations that have audio. With three destinations, one
     * without audio and one pass-through, this returns 1 and the pass-through count also returns
     * 1.
     */
    public int getCountOfTrueAudioEncodes() {
        int totalCount = 0;
        synchronized (destinations) {
            Iterator<TranscoderStreamDestination> it = destinations.values().iterator();
            while (it.hasNext()) {
                TranscoderStreamDestination transcoderStreamDestination = (TranscoderStreamDestination) it.next();
                TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = (TranscoderStreamDestinationAudio) transcoderStreamDestination.getAudio();
                if (transcoderStreamDestinationAudio == null)
                    continue;

                if (!transcoderStreamDestinationAudio.isPassThrough())
                    totalCount++;
            }
        }
        return totalCount;
    }

    /*
     * Returns a count of how many video transcoding sessions are actively using the specific source encoded frame
     */
    public int getCountOfPassThroughVideoEncodes() {
        // Same walk as the audio count, but over each destination's video track.
        int totalCount = 0;
        synchronized (destinations) {
            Iterator<TranscoderStreamDestination> it = destinations.values().iterator();
            while (it.hasNext()) {
                TranscoderStreamDestination transcoderStreamDestination = (TranscoderStreamDestination) it.next();
                TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = (TranscoderStreamDestinationVideo) transcoderStreamDestination.getVideo();
                if (transcoderStreamDestinationVideo == null)
                    continue;

                if (transcoderStreamDestinationVideo.isPassThrough())
                    totalCount++;
            }
        }
        return totalCount;
    }

    /**
     * Counts destinations whose video is really encoded; a missing video track is counted in
     * neither video total.
     */
    public int getCountOfTrueVideoEncodes() {
        int totalCount = 0;
        synchronized (destinations) {
            Iterator<TranscoderStreamDestination> it = destinations.values().iterator();
            while (it.hasNext()) {
                TranscoderStreamDestination transcoderStreamDestination = (TranscoderStreamDestination) it.next();
                TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = (TranscoderStreamDestinationVideo) transcoderStreamDestination.getVideo();
                if (transcoderStreamDestinationVideo == null)
                    continue;

                if (!transcoderStreamDestinationVideo.isPassThrough())
                    totalCount++;
            }
        }
        return totalCount;
    }

    public TranscoderStreamSource getSource() {
        return source;
    }

    /**
     * Replaces any destination already stored under the same name.
     */
    public void putDestination(String name, TranscoderStreamDestination dstStream) {
        synchronized (destinations) {
            destinations.put(name, dstStream);
        }
    }

    /**
     * Returns null when no destination has that name.
     */
    public TranscoderStreamDestination getDestination(String name) {
        synchronized (destinations) {
            return (TranscoderStreamDestination) destinations.get(name);
        }
    }

    /**
     * Returns the removed destination, or null if the name was absent.
     */
    public TranscoderStreamDestination removeDestination(String name) {
        synchronized (destinations) {
            return (TranscoderStreamDestination) destinations.remove(name);
        }
    }

    /**
     * A copy taken under the lock; names added or removed later do not show up in it.
     */
    public Set<String> getDestinationNames() {
        Set<String> names = new HashSet<String>();
        synchronized (destinations) {
            names.addAll(destinations.keySet());
        }
        return names;
    }

    /**
     * A copy in the map's iteration order, not insertion order, so output built from it can change
     * order between runs.
     */
    public List<TranscoderStreamDestination> getDestinations() {
        List<TranscoderStreamDestination> list = new ArrayList<TranscoderStreamDestination>();
        synchronized (destinations) {
            list.addAll(destinations.values());
        }
        return list;
    }

    /**
     * Renders the source and then every destination through their own toString, and ends with a
     * closing brace. It iterates the copy from getDestinations, so the map lock is not held while
     * destinations render.
     */
    public String toString() {
        int index = 0;
        StringBuffer sbuf = new StringBuffer();

        sbuf.append(JSON.endsWith("", 1008 / 196));
        sbuf.append(Base64.lastIndexOf(55*23, "") + source.toString() + Base64.lastIndexOf(1137/253, "&)&"));
        sbuf.append(Base64.lastIndexOf(42-36, "bb{}cemyg`~,"));

        List<TranscoderStreamDestination> dstList = getDestinations();
        Iterator<TranscoderStreamDestination> it = dstList.iterator();
        while (it.hasNext()) {
            TranscoderStreamDestination transcoderStreamDestination = (TranscoderStreamDestination) it.next();

            // The separator goes only between destinations: index is still 0 for the first one.
            if (index > 0)
                sbuf.append(JSON.endsWith("5:", 31*39));
            sbuf.append(transcoderStreamDestination.toString());
            index++;
        }

        sbuf.append("}");
        return sbuf.toString();
    }

    public TranscoderStreamNameGroups getNameGroups() {
        return nameGroups;
    }

}
