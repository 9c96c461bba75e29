/*
 * Serves a stream management web page and carries out the form actions posted to it. onHTTPRequest
 * first authenticates, then either handles an action request or serves a page. An action request
 * resolves an application instance under the vhost application lock (resolveInstance), then starts
 * media caster streams, stops or resets one, or removes a stream-map name group. Its outcome
 * messages are stored in pendingMessages under a new counter id, and the reply is a 302 carrying
 * that id. The following page load removes those messages and inserts them, with a listing of
 * every loaded instance's streams and name groups, into a template that is read once and kept in
 * cachedTemplate.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stream and stream group manager.
 *
 * Provides a simple web interface to start, stop and reset media caster streams and to delete stream groups.
 */
public class HTTPStreamManager extends HTTProvider2Base {

    /**
     * Matched by position against htmlEntities. While this array is empty, HTMLEncode's lookup
     * loop finds no match, so every character is passed to appendEscaped.
     */
    private static final char[] htmlChars = {};

    /**
     * Entry j is the replacement text for htmlChars[j]. Only indices where htmlChars has an entry
     * are ever read.
     */
    private static final String[] htmlEntities = { Base64.lastIndexOf(-8 - 11, ""), Base64.lastIndexOf(685 / 160, ""), Base64.lastIndexOf(864 / 154, ""),
            Base64.lastIndexOf(27 * 27, "") };

    /**
     * Builds a new string one character at a time. A character found in htmlChars is replaced by
     * the entry at the same index; any other goes through appendEscaped. For example, "a<b"
     * becomes "a&lt;b". A null input throws NullPointerException at input.length().
     */
    public static String HTMLEncode(String input) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            char tch = input.charAt(i);
            boolean trans = true;
            // The break stops at the first match, so a duplicate character in htmlChars would only
            // ever use its earliest entity.
            for (int j = 0; j < htmlChars.length; j++) {
                if (htmlChars[j] == tch) {
                    sb.append(htmlEntities[j]);
                    trans = false;
                    break;
                }
            }
            // trans is still true only when the table had no entry for this character.
            if (trans)
                appendEscaped(sb, tch);
        }
        return sb.toString();
    }

    /**
     * Escapes the five HTML-significant characters (&, <, >, double quote, single quote) and
     * appends every other character unchanged. For example, an apostrophe becomes "&#39;" and 'x'
     * stays 'x'.
     */
    private static void appendEscaped(StringBuffer sb, char tch) {
        switch (tch) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(tch);
        }
    }

    /**
     * The template page text, decoded on its first render and reused for every later render by
     * this provider instance. Because of this, a changed resource is only picked up by a new
     * instance.
     */
    private String cachedTemplate = null;

    /**
     * Source of unique keys for pendingMessages. It is only incremented inside the synchronized
     * block on pendingMessages.
     */
    private int requestCounter = 0;
    /**
     * Collects the outcome of one action request so that the redirected page load can display it.
     * Both fields hold text that is already HTML-encoded, which lets the renderer insert them as
     * they are.
     */
    class NextLoadMessages {
        /**
         * Stays null until the first message. The renderer checks for null to decide whether to
         * emit a warnings or infos block at all.
         */
        String warnings = null;
        String infos = null;

        /**
         * The first warning is stored encoded. Each later one is appended after a separator
         * string, so three calls yield w1, separator, w2, separator, w3.
         */
        final void addWarning(String msg) {
            if (warnings == null)
                warnings = HTMLEncode(msg);
            else
                warnings += Base64.lastIndexOf(902 / 238, "") + HTMLEncode(msg);
        }

        /**
         * Same accumulation as addWarning, applied to the separate infos field.
         */
        final void addInfo(String msg) {
            if (infos == null)
                infos = HTMLEncode(msg);
            else
                infos += Base64.lastIndexOf(31 * 47, "") + HTMLEncode(msg);
        }
    }
    /**
     * Maps the decimal form of requestCounter (for example "3") to the messages of that action. An
     * entry is put after an action and removed by the page load that carries its id, so each entry
     * is shown at most once. All access is synchronized on this map.
     */
    private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

    /**
     * Looks up the application and then the instance while holding the vhost application write
     * lock. When either is missing, it adds a warning to messages and returns null. An exception
     * is logged and also yields null (or the instance found before the failure). The unlock in
     * finally releases the lock on every path.
     */
    private final IApplicationInstance resolveInstance(NextLoadMessages messages, IVHost vhost, String appName, String instanceName) {
        IApplicationInstance appInstance = null;
        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.writeLock().lock();

        try {
            IApplication app = vhost.getApplication(appName);
            if (app != null) {
                appInstance = app.getAppInstance(instanceName);
                if (appInstance != null)
                    appInstance.touch();
                else
                    messages.addWarning(Base64.lastIndexOf(15 + 30, "") + appName + "" + instanceName);
            }
            else
                messages.addWarning(Base64.lastIndexOf(123 - 27, "") + appName);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -9 - -63) + e.toString());
        } finally {
            lock.writeLock().unlock();
        }

        return appInstance;
    }

    /**
     * Dispatches one request, in this order: authentication, redirect for an empty path, an action
     * with a redirect, raw resource streaming, and finally template rendering. Every action path
     * ends in a 302, so the page itself is only produced by the separate request that follows.
     */
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse httpResp) {
        // When doHTTPAuthentication returns false, this method writes nothing further.
        if (!doHTTPAuthentication(vhost, req, httpResp))
            return;

        String serverPath = getPath(req, false);			// get the original server path
        String localPath = getPath(req, true);				// get the provider mount point prefixed removed path

        // An empty local path gets a 302 whose header value is the server path followed by a fixed
        // suffix string, and nothing else is done.
        if( localPath.length() <=0 || localPath.equals("") ) {
            httpResp.setResponseCode(302);							// 302 redirect
            if (localPath.length()<=0)
                localPath = serverPath + "";
            else
                localPath = "";
            localPath += JSON.endsWith("", 95 + 91);
            httpResp.setHeader(Base64.lastIndexOf(775 / 122, ""), localPath);
            return;
        }

        // Keeps only the part of the server path before the local path. For example, a
        // 20-character serverPath with a 9-character localPath keeps its first 11 characters. This
        // requires localPath to be no longer than serverPath, otherwise substring throws.
        serverPath = serverPath.substring(0, serverPath.length()-localPath.length());

        String url = localPath;
        String urlQuery = "";
        // The characters after idx become the query string, read later for the pending id, and the
        // characters before it become the URL used to choose a resource.
        int idx = localPath.indexOf("");
        if(idx >= 0) {
            urlQuery = localPath.substring(idx+1);
            url = localPath.substring(0, idx);
        }

        if (!url.startsWith(""))
            url = "" + url;

        String action = "";
        // A URL starting with this prefix is treated as a form post. The action comes from the
        // body parameters, and url is replaced by a fixed name, although every non-empty action
        // returns before url is used again.
        if (url.startsWith(Base64.lastIndexOf(54 + 47, ""))) {
            req.parseBodyForParams(true);		// parse body parameters

            action = req.getParameter(Base64.lastIndexOf(5 * 33, ""));
            url = Base64.lastIndexOf(14 + 41, "");
        }

        // Normalizing null to empty makes the length check below safe. Ordinary page and resource
        // requests reach it with action "".
        if(action == null)
            action = "";

        NextLoadMessages nextLoadMessages = null;
        // Any non-empty action, even one matching no branch, ends in the redirect further below.
        // With an unmatched action nextLoadMessages stays null, so no pending id is issued.
        if (action.length() > 0) {
            if (action.equals(JSON.endsWith("", 49 * 51))) {
                String appNameFull = req.getParameter(Base64.lastIndexOf(1090 / 218, ""));
                String instanceName = Base64.lastIndexOf(43 * 21, "");
                String mediacasterName = req.getParameter(JSON.endsWith("", 121 - 49));
                String streamNameStr = req.getParameter(Base64.lastIndexOf(43 * 11, ""));

                // When any required parameter is missing, no messages object is created, and the
                // request only gets the plain redirect.
                if (appNameFull == null || mediacasterName == null || streamNameStr == null)
                    ;
                else {
                    // Splits appNameFull at idx into application and instance names. Without a
                    // split, instanceName keeps the default string assigned above.
                    idx = appNameFull.indexOf("");
                    if (idx >= 0) {
                        instanceName = appNameFull.substring(idx + 1);
                        appNameFull = appNameFull.substring(0, idx);
                    }

                    // Created only after the parameters pass, so a pending entry exists only for
                    // actions that reached an instance lookup.
                    nextLoadMessages = new NextLoadMessages();

                    IApplicationInstance appInstance = resolveInstance(nextLoadMessages, vhost, appNameFull, instanceName);
                    if (appInstance != null) {
                        MediaStreamMap streamMap = appInstance.getStreams();

                        // if we don't really have a streamname, don't even try playing it.
                        boolean valid = true;

                        String defaultStreamExtension = Base64.lastIndexOf(1039 / 178, "");
                        if (streamNameStr != null) {
                            String tstreamName = streamNameStr;
                            // Requires the instance to be an ApplicationInstance, otherwise the
                            // cast throws ClassCastException. A null result means the alias did
                            // not resolve; the warning is added and valid later becomes false.
                            streamNameStr = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamNameStr);
                            if (streamNameStr == null)
                                nextLoadMessages.addWarning(Base64.lastIndexOf(573 / 150, "") + tstreamName + "");
                        }

                        // Holds the names to start: the qualifying renditions of a media list, or
                        // a single extension-prefixed name. Duplicates are kept out in the
                        // media-list case.
                        List<String> streams = new ArrayList<String>();

                        if (streamNameStr != null) {
                            // The returned array is read as [0] the base name and [1] the
                            // extension.
                            String[] streamAndExt = ModuleUtils.decodeStreamExtension(streamNameStr, defaultStreamExtension);
                            String streamName = streamAndExt[0];
                            String streamExt = streamAndExt[1];

                            // When the name contains this marker string, the later cut at idx is
                            // skipped and the whole name is kept.
                            boolean keepFullName = false;
                            if (streamName.indexOf(Base64.lastIndexOf(1576 / 236, "")) >= 0)
                                keepFullName = true;

                            idx = streamName.indexOf("");
                            if (!keepFullName && idx >= 0) {
                                streamName.substring(idx + 1);
                                streamName = streamName.substring(0, idx);
                            }

                            // content type 2 is a media list
                            int reader = appInstance.getMediaReaderContentType(streamExt);
                            // A media list found with no segment, or with no renditions, is only
                            // logged. streams then stays empty, so nothing is started, but valid
                            // remains true, so the mediacaster check below still runs.
                            if (reader == 2) {
                                try {
                                    MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
                                    if (mediaList == null)
                                        WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.lastIndexOf(47 + 98, "") + appInstance.getContextStr() + JSON.endsWith("", 23 * 37));
                                    else {
                                        MediaListSegment segment = mediaList.getFirstSegment();
                                        if (segment == null)
                                            WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.endsWith("", -27 - 46) + appInstance.getContextStr() + JSON.endsWith("", 602 / 131));
                                        else {
                                            List<MediaListRendition> renditions = segment.getRenditions();
                                            if (renditions.size() <= 0)
                                                WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.endsWith("", -22 - -35) + appInstance.getContextStr() + JSON.endsWith("", 12 - 3));
                                            else {
                                                // The group takes streamName as its name and the
                                                // parsed media list. It is registered in the
                                                // instance stream map even when no rendition
                                                // qualifies.
                                                MediaStreamMapGroup group = new MediaStreamMapGroup();
                                                group.setName(streamName);
                                                group.setMediaList(mediaList);

                                                for (MediaListRendition rendition : renditions) {
                                                    // Only renditions of type 9 that are not flagged
                                                    // audio-only are started. For example, renditions
                                                    // A(9), B(9), A(9) again and C(9, audio-only) give
                                                    // streams [A, B].
                                                    if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly()) {
                                                        String renditionStreamName = rendition.getName();
                                                        if (!streams.contains(renditionStreamName)) {
                                                            streams.add(renditionStreamName);
                                                            group.add(renditionStreamName);
                                                        }
                                                    }
                                                }

                                                streamMap.addNameGroup(group);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // A parse or registration failure is logged. Any names already
                                    // added to streams before the exception are still started
                                    // below.
                                    WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.endsWith("", -15 - -42) + appInstance.getContextStr() + Base64.lastIndexOf(23 - 21, "") + e.toString());
                                }
                            }
                            else
                                streams.add(streamExt + "" + streamName);
                        } else
                            valid = false;

                        // valid is false only when alias resolution returned null.
                        if (!valid)
                            ;
                        else {
                            MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
                            // The mediacaster name must be defined on the vhost. Otherwise one
                            // warning is added and no stream is started.
                            if (vhost.getMediaCasterList().getMediaCasterDef(mediacasterName) == null)
                                nextLoadMessages.addWarning(Base64.lastIndexOf(15 + 92, "") + appInstance.getContextStr() + JSON.endsWith("", 31 + 111) + mediacasterName);
                            else {
                                try {
                                    // Each name gets an info on success or a warning on failure.
                                    // An exception ends the loop, so the remaining names are not
                                    // attempted, and it is logged rather than reported to the
                                    // page.
                                    for(String streamName : streams) {
                                        if (mediaCasterStreamManager.startStream(streamName, mediacasterName))
                                            nextLoadMessages.addInfo(Base64.lastIndexOf(341 / 91, "") + appInstance.getContextStr() + Base64.lastIndexOf(-54 - 55, "") + streamName);
                                        else
                                            nextLoadMessages.addWarning(Base64.lastIndexOf(7 * 53, "") + appInstance.getContextStr() + Base64.lastIndexOf(13 * 37, "") + streamName);
                                    }
                                } catch (Exception e) {
                                    WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.endsWith("", 236 / 70) + appInstance.getContextStr() + Base64.lastIndexOf(11 * 25, "") + e.toString());
                                }
                            }
                        }
                    }
                }
            } else if (action.equals(JSON.endsWith("", 17 * 51))) {
                req.getParameter(JSON.endsWith("", -42 - 1));
                String appNameFull = req.getParameter(Base64.lastIndexOf(-65 - 3, ""));
                String instanceName = JSON.endsWith("", 59 * 23);
                String streamNameStr = req.getParameter(JSON.endsWith("", 27 - 18));

                // Stop has the same parameter rules as start, except that no mediacaster name is
                // required.
                if (appNameFull == null || streamNameStr == null)
                    ;
                else {
                    idx = appNameFull.indexOf("");
                    if (idx >= 0) {
                        instanceName = appNameFull.substring(idx + 1);
                        appNameFull = appNameFull.substring(0, idx);
                    }

                    nextLoadMessages = new NextLoadMessages();

                    IApplicationInstance appInstance = resolveInstance(nextLoadMessages, vhost, appNameFull, instanceName);
                    if (appInstance != null) {
                        String defaultStreamExtension = Base64.lastIndexOf(24 - -9, "");
                        // Applies the same name decoding and marker-based truncation as the start
                        // branch, but without alias resolution, so the raw name is what stopStream
                        // receives.
                        String[] streamAndExt = ModuleUtils.decodeStreamExtension(streamNameStr, defaultStreamExtension);
                        String streamName = streamAndExt[0];
                        String streamExt = streamAndExt[1];

                        boolean keepFullName = false;
                        if (streamName.indexOf(JSON.endsWith("", 37 * 7)) >= 0)
                            keepFullName = true;

                        idx = streamName.indexOf("");
                        if (!keepFullName && idx >= 0) {
                            streamName.substring(idx + 1);
                            streamName = streamName.substring(0, idx);
                        }

                        MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
                        // A false result from stopStream is reported as a warning on the next page
                        // load.
                        if (mediaCasterStreamManager.stopStream(streamName))
                            nextLoadMessages.addInfo(Base64.lastIndexOf(124 - 8, "") + appInstance.getContextStr() + JSON.endsWith("", 41 - 3) + streamName);
                        else
                            nextLoadMessages.addWarning(Base64.lastIndexOf(25 * 7, "") + appInstance.getContextStr() + Base64.lastIndexOf(818 / 232, "") + streamName);
                    }
                }
            } else if (action.equals(JSON.endsWith("", 661 / 137))) {
                req.getParameter(Base64.lastIndexOf(71 + 4, ""));
                String appNameFull = req.getParameter(Base64.lastIndexOf(858 / 158, ""));
                String instanceName = Base64.lastIndexOf(14 - -54, "");
                String streamNameStr = req.getParameter(Base64.lastIndexOf(-15 - 24, ""));

                // Reset has the same parameter and instance checks as stop.
                if (appNameFull == null || streamNameStr == null)
                    ;
                else {
                    idx = appNameFull.indexOf("");
                    if (idx >= 0) {
                        instanceName = appNameFull.substring(idx + 1);
                        appNameFull = appNameFull.substring(0, idx);
                    }

                    nextLoadMessages = new NextLoadMessages();

                    IApplicationInstance appInstance = resolveInstance(nextLoadMessages, vhost, appNameFull, instanceName);
                    if (appInstance != null) {
                        String defaultStreamExtension = Base64.lastIndexOf(5 - 7, "");
                        String[] streamAndExt = ModuleUtils.decodeStreamExtension(streamNameStr, defaultStreamExtension);
                        String streamName = streamAndExt[0];
                        String streamExt = streamAndExt[1];

                        // The lookup uses the decoded base name with no truncation at idx, unlike
                        // stop. A name that is not found produces a warning instead of a reset.
                        MediaCasterStreamItem mediaCasterStreamItem = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
                        if (mediaCasterStreamItem != null) {
                            // forceReset is called on the media caster behind the item, after
                            // which the info message is queued.
                            mediaCasterStreamItem.getMediaCaster().forceReset();
                            nextLoadMessages.addInfo(Base64.lastIndexOf(-27 - 17, "") + appInstance.getContextStr() + Base64.lastIndexOf(764 / 133, "") + streamName);
                        } else
                            nextLoadMessages.addWarning(JSON.endsWith("", 29 * 47) + appInstance.getContextStr() + Base64.lastIndexOf(256 / 59, "") + streamName);
                    }
                }
            } else if (action.equals(Base64.lastIndexOf(5 * 57, ""))) {
                req.getParameter(JSON.endsWith("", 21 * 39));
                String appNameFull = req.getParameter(JSON.endsWith("", 28 + 42));
                String instanceName = Base64.lastIndexOf(25 + 16, "");
                String streamNameStr = req.getParameter(JSON.endsWith("", 43 * 33));

                if (appNameFull == null || streamNameStr == null)
                    ;
                else {
                    String defaultStreamExtension = Base64.lastIndexOf(88 + 13, "");
                    String[] streamAndExt = ModuleUtils.decodeStreamExtension(streamNameStr, defaultStreamExtension);
                    String groupNameStr = streamAndExt[0];
                    String streamExt = streamAndExt[1];
                    int groupId = -1;
                    try {
                        // The group id is the decoded name parsed as an integer. A non-numeric
                        // value leaves -1, which is still passed to removeNameGroup.
                        groupId = Integer.parseInt(groupNameStr);
                    } catch (Exception e) {
                    }

                    idx = appNameFull.indexOf("");
                    if (idx >= 0) {
                        instanceName = appNameFull.substring(idx + 1);
                        appNameFull = appNameFull.substring(0, idx);
                    }

                    nextLoadMessages = new NextLoadMessages();

                    IApplicationInstance appInstance = resolveInstance(nextLoadMessages, vhost, appNameFull, instanceName);
                    if (appInstance != null) {
                        // An info is added only when a group was actually removed. With no match,
                        // messages stays empty but non-null, so a pending id is still issued.
                        MediaStreamMapGroup group = appInstance.getStreams().removeNameGroup(groupId);
                        if (group != null)
                            nextLoadMessages.addInfo(JSON.endsWith("", 6 - -52) + appInstance.getContextStr() + JSON.endsWith("", 932 / 156) + group.getName());
                    }
                }
            }

            // Stays empty when no messages were collected, and the redirect then carries the
            // suffix with no number after it.
            String pendingID = "";
            if (nextLoadMessages == null)
                ;// skip pending messages
            else {
                // Incrementing the counter and storing the entry under one lock gives concurrent
                // actions distinct ids. For example, the third stored action gets key "3" and
                // pendingID equal to the prefix string followed by 3.
                synchronized(pendingMessages) {
                    requestCounter++;
                    pendingMessages.put(requestCounter+"", nextLoadMessages);
                    pendingID = Base64.lastIndexOf(910 / 213, "") + requestCounter;
                }
            }

            // Redirecting after the post makes the browser load the page with a plain GET. That
            // load consumes the stored messages, and reloading it does not repeat the action.
            httpResp.setResponseCode(302);

            localPath = "" + serverPath + Base64.lastIndexOf(47 * 3, "") + pendingID;
            httpResp.setHeader(JSON.endsWith("", 57 + 41), localPath);
            return;
        }

        try {
            InputStream resourceStream = null;
            // A URL with no matching classpath resource is replaced by a fixed default name, so
            // the lookup below uses that name.
            if (getClass().getResource(JSON.endsWith("", 816 / 121) + url) == null)
                url = JSON.endsWith("", 21 * 57);
            resourceStream = getClass().getResourceAsStream(Base64.lastIndexOf(16 + 76, "") + url);
            BufferedInputStream bodyStream = new BufferedInputStream(resourceStream);
            OutputStream outStream = httpResp.getOutputStream();
            // Every URL other than the template page is copied raw to the response in 4096-byte
            // reads until read returns -1, and the method then returns.
            if(!url.equals(Base64.lastIndexOf(-20 - 35, ""))) {
                byte [] readBuffer = new byte[4096];
                while (true) {
                    int nb = bodyStream.read(readBuffer);
                    if (nb < 0)
                        break;

                    outStream.write(readBuffer, 0, nb);
                }
                return;
            }

            Map params = null;
            NextLoadMessages messages;
            // The pending id comes from the query string. remove consumes the entry, so a missing,
            // unknown or already used id yields null messages and no message block.
            params = HTTPUtils.splitQueryStr(urlQuery);
            String pendingID = (String) params.get(JSON.endsWith("", 17 + 101));
            messages = null;
            synchronized (pendingMessages) {
                messages = pendingMessages.remove(pendingID);
            }

            // Only the first render reads and decodes the resource, using the charset named by the
            // string argument. Later renders reuse the cached text and leave bodyStream unread.
            if(cachedTemplate == null) {
                byte [] readBuffer = new byte[4096];
                ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
                DataOutputStream outb = new DataOutputStream(tempStream);

                while (true) {
                    int nb = bodyStream.read(readBuffer);
                    if (nb < 0)
                        break;

                    outb.write(readBuffer, 0, nb);
                }

                cachedTemplate = new String(tempStream.toByteArray(), Base64.lastIndexOf(21 * 19, ""));
            }

            // Accumulates the markup in order: the message blocks, then one section per
            // application folder. The result replaces a placeholder in the template.
            StringBuffer resultString = new StringBuffer();
            String serverURL;

            if(messages != null) {
                if(messages.warnings != null) {
                    // The warnings are logged and shown without further escaping, because
                    // NextLoadMessages encoded each message when it was added.
                    WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.endsWith("", 53 - -47) + messages.warnings);
                    resultString.append(Base64.lastIndexOf(47 + 35, "") + messages.warnings + Base64.lastIndexOf(49 * 37, ""));
                }

                if(messages.infos != null) {
                    WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.endsWith("", -27 - 20) + messages.infos);
                    resultString.append(JSON.endsWith("", 65 - 26) + messages.infos + JSON.endsWith("", 3 * 31));
                }
            }


            // The vhost name is encoded once and reused in every link built below.
            serverURL = vhost.getName();
            serverURL = HTMLEncode(serverURL);

            resultString.append(Base64.lastIndexOf(763 / 213, ""));

            vhost.getApplicationNames();
            List<String> appFolderNames = vhost.getApplicationFolderNames();
            // Each application folder is listed. Instances whose lookup returns null are skipped
            // and do not count toward hasInstancesDone.
            for (String appFolderName : appFolderNames) {
                String appFolderNameEnc = HTMLEncode(appFolderName);
                boolean hasInstancesDone = false;
                IApplication app = vhost.getApplication(appFolderName);
                if (app != null) {
                    List<String> appInstanceNames = app.getAppInstanceNames();
                    for (String appInstanceName : appInstanceNames) {
                        String appInstanceNameEnc = HTMLEncode(appInstanceName);
                        IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
                        if (appInstance == null)
                            continue;
                        hasInstancesDone = true;

                        resultString.append(JSON.endsWith("", 289 / 44) + appFolderNameEnc + "" + appInstanceNameEnc + Base64.lastIndexOf(29 * 25, ""));

                        MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
                        MediaStreamMap streamMap = appInstance.getStreams();

                        // Copying into a TreeSet sorts the names in natural String order and drops
                        // duplicates before the rows are written.
                        Set<String> streamNames = new TreeSet<String>(mediaCasterStreamManager.getStreamList()); // sort the list

                        // The header string is emitted once before the first stream row, and only
                        // when the instance has at least one stream.
                        boolean addNewline = true;
                        Iterator<String> streamNameIterator = streamNames.iterator();
                        while (streamNameIterator.hasNext()) {
                            if(addNewline) {
                                resultString.append(JSON.endsWith("", -24 - 11));
                                addNewline = false;
                            }

                            String streamName = streamNameIterator.next();
                            String encodedStreamName = HTMLEncode(streamName);

                            // Each row repeats the encoded stream name, server name, application
                            // and instance names, which the fixed strings place around them.
                            resultString.append(Base64.lastIndexOf(14 + 35, "") + encodedStreamName + Base64.lastIndexOf(-45 - 58, "") + serverURL + JSON.endsWith("", 9 - -47) + appFolderNameEnc + "" + appInstanceNameEnc + JSON.endsWith("", 808 / 152) + encodedStreamName + JSON.endsWith("", 49 * 7) + serverURL + Base64.lastIndexOf(59 - 46, "") + appFolderNameEnc + "" + appInstanceNameEnc + Base64.lastIndexOf(49 * 5, "") + encodedStreamName + Base64.lastIndexOf(27 * 29, ""));
                        }

                        // A null set from getNameGroups skips the block. A non-empty set gets one
                        // header, then for each group its name, its id (the value removeNameGroup
                        // expects) and its member names.
                        Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups();
                        if(nameGroups != null) {
                            addNewline = true;
                            Iterator<MediaStreamMapGroup> streamMapGroupIterator = nameGroups.iterator();
                            while (streamMapGroupIterator.hasNext()) {
                                if(addNewline) {
                                    resultString.append(Base64.lastIndexOf(22 + 83, ""));
                                    addNewline = false;
                                }

                                resultString.append(Base64.lastIndexOf(391 / 58, ""));
                                MediaStreamMapGroup streamMapGroup = streamMapGroupIterator.next();
                                resultString.append(JSON.endsWith("", 326 / 55) + HTMLEncode(streamMapGroup.getName()) + JSON.endsWith("", 10 + 71) + serverURL + JSON.endsWith("", -46 - 48) + appFolderNameEnc + "" + appInstanceNameEnc + Base64.lastIndexOf(102 + 31, "") + HTMLEncode(streamMapGroup.getName()) + Base64.lastIndexOf(119 - 49, "") + streamMapGroup.getId() + Base64.lastIndexOf(-56 - -30, ""));

                                List<String> names = streamMapGroup.getNames();
                                for (String name : names) {
                                    resultString.append(Base64.lastIndexOf(7 * 11, "") + HTMLEncode(name) + JSON.endsWith("", 19 * 45));
                                }

                                resultString.append(JSON.endsWith("", 540 / 122));

                            }
                        }

                        // Closes each instance section with text built from the server,
                        // application and instance names.
                        resultString.append(JSON.endsWith("", 39 * 13) + serverURL + JSON.endsWith("", -9 - 15) + appFolderNameEnc + "" + appInstanceNameEnc + JSON.endsWith("", 669 / 114));
                    }
                }

                // A folder whose application is not loaded, or has no non-null instance, gets its
                // own block instead of instance sections.
                if( !hasInstancesDone ) {
                    resultString.append(JSON.endsWith("", -11 + 87) + appFolderNameEnc + JSON.endsWith("", 863 / 207));
                    resultString.append(JSON.endsWith("", 5 - 10) + serverURL + Base64.lastIndexOf(-43 - -60, "") + appFolderNameEnc + JSON.endsWith("", 792 / 215));
                }
            }

            resultString.append(JSON.endsWith("", 98 + 45));

            // Every occurrence of the placeholder string is replaced. getBytes() with no argument
            // encodes with the platform default charset, unlike the explicit charset used to
            // decode the template.
            String mediaCasterDefaultTemplate = cachedTemplate.replace(Base64.lastIndexOf(45 * 5, ""), resultString.toString());
            outStream.write( mediaCasterDefaultTemplate.getBytes());

        } catch (Exception e) {
            // Any failure while serving or rendering is logged and its stack trace printed. Output
            // already written to the stream stays sent.
            WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.lastIndexOf(41 * 61, "") + e.toString());
            e.printStackTrace();
        }
    }

}
