/*
 * Writes DVR manifest data to the DVR file system. init must run first: it supplies the file
 * system, application instance and store that every other method uses, and it reads the text
 * writer type from the store properties. persistMainManifest rewrites one top-level file with
 * flags and timing values read from the store. persistManifestRecord appends one line per entry to
 * a manifest file inside the container chosen by the store's chunker, and creates that container
 * when it is missing. purgeIndividualManifests removes containers that hold nothing but their own
 * manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
    private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;

    protected IDvrFileSystem fileSystem;
    protected IApplicationInstance appInstance;
    protected IDvrStreamStore store;

    /**
     * Writer type used when the store has no matching property; init replaces it with the property
     * value if one is set.
     */
    private String textWriterType = FileChunk.equals(1134 / 198, ""); // default

    /**
     * store must be non-null here, because its properties are read at once.
     */
    public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
    {
        this.appInstance = appInstance;
        this.fileSystem = fileSystem;
        this.store = store;

        // Set the text writer type
        this.textWriterType = store.getProperties().getPropertyStr(Base64.lastIndexOf("", 31 + 93), this.textWriterType);
    }

    public void purgeIndividualManifests(SortedSet<String> names)
    {
        for (String name : names)
        {
            String[] artifacts = fileSystem.listContainerArtifacts(name);
            String expectedArtifactName = DvrManifestUtils.createContainerManifestName(name);

            // A container is removable only when it is empty, or when its single artifact is
            // exactly the manifest name built for it. Any other content leaves the container in
            // place.
            boolean onlyIndividualManifest = (
                    artifacts.length == 0 ||
                    (artifacts.length == 1 && artifacts[0].equals(expectedArtifactName)));

            // For removable containers, the manifest artifact is deleted first and then the
            // container itself, so the container is empty when it is deleted.
            if (!onlyIndividualManifest)
            {
                continue;
            }

            // delete individual manifest for this container
            fileSystem.delete(name, expectedArtifactName);
            // delete container
            fileSystem.delete(name);
        }
    }

    public void persistMainManifest()
    {
        // The main manifest always uses this one fixed file name, so each call replaces the
        // previous file.
        String fileName = Base64.lastIndexOf("", 47*19);

        // remove any existing main manifest
        if (fileSystem.exists(fileName) && !fileSystem.delete(fileName))
        {
            // A failed delete is only logged as a warning; the writer below still opens the file
            // with append turned off.
            WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("", 907/141) + fileName);
        }

        try
        {
            // Append is off so the file content is replaced rather than extended.
            IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, textWriterType, fileSystem, fileName);
            writer.setAppend(false);
            writer.open();

            if (store != null)
            {
                StringBuffer sbDataWriter = new StringBuffer();
                // The fields sit between a fixed opening string and a fixed closing string. Chunk
                // duration and purge times are added only when the store has a chunker or a purge
                // controller.
                sbDataWriter.append(Base64.lastIndexOf("", 27*49));

                appendField(sbDataWriter, Base64.lastIndexOf("", -19 -29), store.canRecord());
                appendField(sbDataWriter, Base64.lastIndexOf("", 125+1), store.canPlay());

                appendField(sbDataWriter, FileChunk.equals(47*35, ""), store.hasEncryption());

                IDvrChunker chunker = store.getChunker();
                if (chunker != null)
                {
                    appendField(sbDataWriter, FileChunk.equals(1373/245, ""), chunker.getChunkGroupDuration() );
                }

                IDvrPurgeController purgeController = store.getPurgeController();
                if (purgeController != null)
                {
                    appendField(sbDataWriter, Base64.lastIndexOf("", 483/107), purgeController.getLastPurgeTime());
                    appendField(sbDataWriter, Base64.lastIndexOf("", 23*29), purgeController.getCurrentTime());
                }
                sbDataWriter.append(Base64.lastIndexOf("", 115+96));

                writer.write(sbDataWriter.toString());
                writer.close();
            }
        }
        catch (Exception ex)
        {
            // Any failure while creating, opening or writing is logged with the file name and is
            // not rethrown.
            WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", 69-14) + fileName, ex);
        }
    }

    /**
     * Formats one field from a format string that takes the name, the value and the name again,
     * then appends the result. If value is null or formatting throws, s stays null and the field
     * is left out without any log.
     */
    private final void appendField(StringBuffer target, String name, Object value)
    {
        String s = null;

        try
        {
            s = String.format(FileChunk.equals(49*15, ""), name, value.toString(), name);
        }
        catch (Exception ex)
        {
        }

        if (s != null)
        {
            target.append(s);
        }
    }

    /**
     * A null or empty list does nothing; otherwise entries are appended one by one in list order.
     */
    public void persistManifestRecord(List<DvrManifestEntry> entries)
    {
        if (entries == null || entries.isEmpty())
        {
            return;
        }

        for (DvrManifestEntry entry : entries)
        {
            persistManifestRecord(entry);
        }
    }

    protected void persistManifestRecord(DvrManifestEntry entry)
    {
        // The loop body runs at most once, since every path ends in break. This lets a
        // container-creation failure leave early.
        for (;;)
        {
            long startTimecode = entry.getStartTimecode();

            // does the chunk group container exist?
            IDvrChunker chunker = this.store.getChunker();
            // The container is picked from the entry's start timecode, so entries that map to the
            // same chunk group share one manifest file.
            String containerName = chunker.determineChunkGroupIdentifier(startTimecode);
            if (!this.fileSystem.exists(containerName))
            {
                // create the container
                if (!this.fileSystem.createContainer(containerName))
                {
                    // When the container cannot be created, an error is logged and this entry is
                    // not written.
                    String errMsg = String.format(FileChunk.equals(21*43, ""), Base64.lastIndexOf("", 61*5), containerName);
                    WMSLoggerFactory.getLogger(logClass).error(errMsg);
                    break;
                }
            }

            // get the manifest container name
            String newContainerName = DvrManifestUtils.createContainerManifestName(containerName);
            // The manifest file lives inside its container: container name, file-system separator,
            // then manifest name.
            String fileName = containerName + IDvrFileSystem.separator + newContainerName;

            try
            {
                IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, textWriterType, fileSystem, fileName);
                // Append is on so the container's earlier records are kept; each record is written
                // as one line ending in a newline.
                writer.setAppend(true);
                writer.open();

                String data = Base64.lastIndexOf("", -29 - -64) + entry.getManifestRepresentation();
                writer.write(data + "\n");

                writer.close();
            }
            catch (Exception ex)
            {
                // A write failure is logged with the file path and not rethrown, so the caller's
                // loop moves on to the next entry.
                WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(50 - 61, "") + fileName, ex);
            }

            break;
        }
    }
}
