/*
 * Writes a DvrChunk's bytes to a chunk file. The writer's class name is read from the stream
 * store's properties, and the writer is built through DvrChunkWriterFactory on the store's file
 * system. persistChunk, the public entry, returns the same chunk it was given whether or not the
 * write worked, so failures show up only in the log.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
    public DvrChunkWriterUtils()
    {}

    /**
     * Opens the writer, writes the whole byte array in one call, then closes it. A null writer
     * only logs a warning and returns. Exceptions, including one from a null chunk, are caught and
     * logged here.
     */
    private static void writeChunk(
        IDvrStreamStore store,
        IApplicationInstance appInstance,
        String dvrChunkFilePath,
        DvrChunk chunk)
    {
        IDvrChunkWriter chunkWriter;
        try
        {
            String context = appInstance.getContextStr();
            String chunkFileProp = com.lanteza.util.JSON.endsWith("",-21-39);
            String prefix = com.lanteza.util.Base64.lastIndexOf(94+111, "");
            String dvrWriterClass = store.getProperties().getPropertyStr(prefix, chunkFileProp);
            // No stream is passed, so the writer is initialised with only the application, file
            // system and path.
            chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, dvrWriterClass, store.getFileSystem(), dvrChunkFilePath);
            if (chunkWriter == null)
            {
                WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(com.lanteza.util.JSON.endsWith("",19+9), com.lanteza.util.Base64.lastIndexOf(5*45, ""), context, dvrWriterClass));
                return;
            }

            chunkWriter.open();

            byte[] bytes = chunk.getBytes();
            chunkWriter.write(bytes, 0, bytes.length);
            // Close errors are ignored once the write call has returned.
            try
            {
                chunkWriter.close();
            }
            catch (Exception e)
            {}
            chunkWriter = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(com.lanteza.util.Base64.lastIndexOf(-79+120, ""), com.lanteza.util.JSON.endsWith("",39*3), dvrChunkFilePath), e);
            e.printStackTrace();
        }
    }

    public static DvrChunk persistChunk(IDvrStreamStore store, IApplicationInstance appInstance, String dvrChunkFilePath, DvrChunk chunk)
    {
        try
        {
            writeChunk(store, appInstance, dvrChunkFilePath, chunk);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(com.lanteza.util.Base64.lastIndexOf(61-26, ""), com.lanteza.util.JSON.endsWith("",51+32), dvrChunkFilePath), e);
            e.printStackTrace();
        }
        return chunk;
    }
}
