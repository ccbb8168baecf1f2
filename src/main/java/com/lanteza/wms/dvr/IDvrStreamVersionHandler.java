/*
 * Declares the version policy for DVR stores: which existing store a stream records into or plays
 * from, how an archived stream and its version set are handled, and whether an archived store
 * should be deleted.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String stream);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String stream);
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String baseStreamName, String jsonStreamName, SortedSet<Integer> versionSet, DvrManifestHolder manifestHolder);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore store);
}
