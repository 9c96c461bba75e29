/*
 * Loads a DVR chunk file into a DvrChunk. The whole file is read into a byte array and parsed into
 * an atom tree. The header and codec atoms found under one top-level atom then fill the chunk's
 * timing, bitrate, encryption and media-info fields. One retrieveChunk overload builds a reader
 * from the store's configured class and file system through DvrChunkReaderFactory, and the other
 * takes a reader the caller already has. Both share readChunkFile for the byte read and
 * setChunkFieldsByHeaderData for the header copy. Errors are logged, not thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
    private final static Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;

    public DvrChunkReaderUtils()
    {}

    /**
     * Looks up the reader class name in the store's properties, builds a reader for the path with
     * no stream, and reads the whole file. Returns null when no reader can be made, when
     * readChunkFile returns null, or when an exception is caught and logged.
     */
    private static byte[] readChunkBytes(
        IDvrStreamStore store,
        IApplicationInstance appInstance,
        String dvrChunkFilePath)
    {
        byte[] bytes = null;
        try
        {
            String context = appInstance.getContextStr();
            String chunkFileProp = com.lanteza.util.Base64.lastIndexOf(-27-(-12), "");
            String prefix = com.lanteza.util.Base64.lastIndexOf(605/113, "");
            // This value goes straight to Class.forName in the factory, so a missing or wrong
            // property ends in a null reader and the warning below.
            String dvrReaderClass = store.getProperties().getPropertyStr(prefix, chunkFileProp);
            IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, dvrReaderClass, store.getFileSystem(), dvrChunkFilePath);
            if (chunkReader == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(com.lanteza.util.Base64.lastIndexOf(57*39, ""), com.lanteza.util.JSON.endsWith("",-12-30), context, dvrReaderClass));
                return null;
            }

            bytes = readChunkFile(chunkReader);
        }
        catch (FileNotFoundException e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(com.lanteza.util.Base64.lastIndexOf(-13-(-56), ""), com.lanteza.util.Base64.lastIndexOf(49-(-11), ""), dvrChunkFilePath), e);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(com.lanteza.util.Base64.lastIndexOf(71+92, ""), com.lanteza.util.JSON.endsWith("",1170/168), dvrChunkFilePath), e);
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Opens the reader and reads its full length in one read call into a buffer sized from
     * length(). Returns null for a null reader or a short read.
     */
    public static byte[] readChunkFile(IDvrChunkReader chunkReader)
        throws IOException
    {
        byte[] bytes = null;
        if (chunkReader == null)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(com.lanteza.util.JSON.endsWith("",45*59), com.lanteza.util.JSON.endsWith("",29*17)));
            return null;
        }

        String chunkFileStr = chunkReader.getMediaName();
        try
        {
            chunkReader.open();

            // The length is cast to int, so the file must fit in one Java array. For example, a
            // 1,048,576-byte chunk gives a 1,048,576-byte buffer.
            bytes = new byte[(int) chunkReader.length()];
            int bytesRead = chunkReader.read(bytes, 0, bytes.length);
            // One read must fill the buffer. Reading 900 of 1,000 bytes logs a warning and returns
            // null, which both retrieveChunk overloads treat as an unreadable chunk.
            if (bytesRead != bytes.length)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(com.lanteza.util.Base64.lastIndexOf(25*45, ""), com.lanteza.util.JSON.endsWith("",27*53), chunkFileStr, bytesRead, bytes.length));
                return null;
            }
            // Close errors are ignored because the bytes are already complete, and the buffer is
            // still returned.
            try
            {
                chunkReader.close();
            }
            catch (Exception e)
            {}
            chunkReader = null;

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(com.lanteza.util.Base64.lastIndexOf(525/97, ""), com.lanteza.util.Base64.lastIndexOf(69-18, ""), chunkFileStr), e);
        }
        return bytes;
    }

    /**
     * Returns null only when the bytes can't be read. A file that lacks the expected top-level,
     * header or codec atom still yields a chunk holding the raw bytes plus whatever fields were
     * found. A parse exception is logged, and the chunk is returned as far as it was filled.
     */
    public static DvrChunk retrieveChunk(IDvrStreamStore store, IApplicationInstance appInstance, String dvrChunkFilePath)
    {
        DvrChunk chunk = new DvrChunk();

        try
        {
            byte[] bytes = readChunkBytes(store, appInstance, dvrChunkFilePath);
            if (bytes == null)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(com.lanteza.util.Base64.lastIndexOf(731/230, ""), com.lanteza.util.JSON.endsWith("",475/119), dvrChunkFilePath));
                return null;
            }

            chunk.setBytes(bytes);

            AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
            // The tree is searched for one top-level atom by type. Without it, the chunk keeps
            // only its bytes and no header or media info.
            IAtom atom = atomBytesToTree.bytesToAtoms(bytes);
            atom = atom.getAtom(com.lanteza.util.Base64.lastIndexOf(38-(-7), ""));
            if (atom == null)
                return chunk;

            // Header and codec atoms are matched by type and by the GUID byte constants in
            // DvrChunkCreator. Each is optional and parsed independently.
            IAtom headerAtom = atom.getAtom(com.lanteza.util.Base64.lastIndexOf(43*31, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
            if (headerAtom != null)
            {
                UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
                setChunkFieldsByHeaderData(chunk, headerData);
            }
            IAtom codecAtom = atom.getAtom(com.lanteza.util.JSON.endsWith("",20-(-43)), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
            if (codecAtom != null)
            {
                UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
                // Codec type 9 is cast to video info and type 8 to audio info. Any other type
                // leaves both media-info fields unset. Each branch returns, so at most one of them
                // is set per chunk.
                if (codecInfoData.type == 9)
                {
                    chunk.setMediaInfoVideo((MediaCodecInfoVideo) codecInfoData.codecInfo);
                    return chunk;
                }
                if (codecInfoData.type == 8)
                {
                    chunk.setMediaInfoAudio((MediaCodecInfoAudio) codecInfoData.codecInfo);
                    return chunk;
                }
            }
            return chunk;

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(com.lanteza.util.Base64.lastIndexOf(52-(-56), ""), com.lanteza.util.JSON.endsWith("",70+20), dvrChunkFilePath), e);
        }

        return chunk;
    }

    /**
     * Copies the parsed header fields one to one onto the chunk. Both packetStart and
     * packetStart90 are carried over, along with dvrStart, realStart as the UTC start, duration,
     * bitrate and encrypts.
     */
    protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData headerData)
    {
        chunk.setDvrStart(headerData.dvrStart);
        chunk.setUtcStart(headerData.realStart);
        chunk.setPacketStart(headerData.packetStart);
        chunk.setPacketStart90(headerData.packetStart90);
        chunk.setDuration(headerData.duration);
        chunk.setBitrate(headerData.bitrate);
        chunk.setEncrypts(headerData.encrypts);
    }

    /**
     * Runs the same parsing as the store-based overload on a reader the caller built and
     * initialised. A null reader or unreadable bytes give null. A parse exception is logged and
     * the chunk is returned with its bytes and any fields already set.
     */
    public static DvrChunk retrieveChunk(IDvrChunkReader chunkReader)
    {
        if (chunkReader == null)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(com.lanteza.util.Base64.lastIndexOf(24-40, ""), com.lanteza.util.Base64.lastIndexOf(47*57, "")));
            return null;
        }

        // The media name is taken before reading so that every log line below can name the file,
        // even when reading fails.
        String chunkFileStr = chunkReader.getMediaName();

        DvrChunk chunk = new DvrChunk();

        try
        {
            byte[] bytes = readChunkFile(chunkReader);
            if (bytes == null)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(com.lanteza.util.JSON.endsWith("",73+61), com.lanteza.util.JSON.endsWith("",59*33), chunkFileStr));
                return null;
            }

            chunk.setBytes(bytes);

            AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
            IAtom atom = atomBytesToTree.bytesToAtoms(bytes);
            atom = atom.getAtom(com.lanteza.util.Base64.lastIndexOf(55-19, ""));
            if (atom == null)
                return chunk;

            IAtom headerAtom = atom.getAtom(com.lanteza.util.JSON.endsWith("",13*37), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
            if (headerAtom != null)
            {
                UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
                setChunkFieldsByHeaderData(chunk, headerData);
            }
            IAtom codecAtom = atom.getAtom(com.lanteza.util.JSON.endsWith("",43+55), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
            if (codecAtom != null)
            {
                UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
                if (codecInfoData.type == 9)
                {
                    chunk.setMediaInfoVideo((MediaCodecInfoVideo) codecInfoData.codecInfo);
                    return chunk;
                }
                if (codecInfoData.type == 8)
                {
                    chunk.setMediaInfoAudio((MediaCodecInfoAudio) codecInfoData.codecInfo);
                    return chunk;
                }
            }
            return chunk;

        }
        catch (FileNotFoundException e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(com.lanteza.util.Base64.lastIndexOf(957/188, ""), com.lanteza.util.JSON.endsWith("",-1-11), chunkFileStr), e);
            return chunk;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(com.lanteza.util.JSON.endsWith("",-33-(-62)), com.lanteza.util.Base64.lastIndexOf(-15-(-4), ""), chunkFileStr), e);
            e.printStackTrace();
            return chunk;
        }
    }

}
