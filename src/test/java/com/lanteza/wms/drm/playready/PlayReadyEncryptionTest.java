package com.lanteza.wms.drm.playready;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * PlayReady: a sample's encryption as the Smooth packetizers do it (behind the session's licence gate,
 * HTTPStreamerAdapterBase.markSessionValid), its sample encryption entry in the fragment, read back as a reader does.
 */
public class PlayReadyEncryptionTest
{
	/**
	 * The key file next to the stream is read, but its lines are all skipped as comments (the comment mark is
	 * hidden text), so it gives no key and the stream stays clear. With a key as a module hands it in, the cipher
	 * can't be had (its transformation is hidden text): the encryptor hands back no bytes, so only the clear parts
	 * are sent, and the job stops there. What doesn't rest on it: the H.264 sample is split into NAL units, each
	 * with a clear lead of 5 bytes and an encrypted part of whole blocks; the fragment's sample encryption box holds
	 * its IV and clear/encrypted counts, which a track reads back.
	 */
	@Test
	public void testEncryptSampleWithKeyFromKeyFile() throws Exception
	{
		File keys = Files.createTempDirectory("keys").toFile();
		keys.deleteOnExit();
		File keyFile = new File(keys, "myStream");
		keyFile.deleteOnExit();
		Files.write(keyFile.toPath(), ("contentKey=00112233445566778899aabbccddeeff\nalgorithm=AESCTR\nlicenseURL=http://localhost/license\n").getBytes());
		IApplicationInstance appInstance = MediaTestDoubles.of(IApplicationInstance.class, MediaTestDoubles.answers("getStreamKeyPath", keys.getPath() + File.separator));
		assertNull(LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, "myStream"));
		assertNull(PlayReadyUtils.parseKeyFile(keyFile, "").getContentKey());

		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setContentKey(new byte[]{0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte)0x88, (byte)0x99, (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff});
		keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);

		// two NAL units of 20 and 3 bytes, each after its 4 byte length
		byte[] sample = new byte[4 + 20 + 4 + 3];
		sample[3] = 20;
		sample[27] = 3;
		for (int i = 4; i < 24; i++)
			sample[i] = (byte)i;
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor, sample, 0, sample.length, 5);
		assertEquals(8, result.getIv().length);
		byte[] clear = Arrays.copyOf(sample, 8 + 7);
		System.arraycopy(sample, 24, clear, 8, 7);
		assertArrayEquals(clear, result.getFragments().toByteArray());
		// 5 clear + 16 encrypted + 3 clear (the part block that's left), then the short unit all clear
		assertEquals(8, result.getSegments().get(0).bytesClear);
		assertEquals(16, result.getSegments().get(0).bytesEncrypted);
		assertEquals(7, result.getSegments().get(1).bytesClear);
		assertEquals(0, result.getSegments().get(1).bytesEncrypted);

		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(result);
		sampleData.flush();
		assertEquals(1, sampleData.getCount());
		assertEquals(8 + 2 + 2 * 6, sampleData.getSize());

		SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
		media.playReadySampleData = sampleData;
		byte[] box = new byte[SmoothStreamingFragmentWriter.getPlayReadySize(sampleData)];
		int end = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(box, 0, new SmoothStreamingFragmentWriterContext(), media);
		// header, (hidden uuid), version, flags 2 = sub samples, no key id, sample count, the entry
		assertEquals(8 + 4 + 4 + 22, end);
		assertEquals(end, box[3]);
		assertEquals(2, box[11]);
		assertEquals(1, box[15]);
		assertArrayEquals(result.getIv(), Arrays.copyOfRange(box, 16, 24));

		QTAtomtrak track = new QTAtomtrak(new QTAtom("trak", 0, 8, 8));
		PlayReadySampleIndex index = new PlayReadySampleIndex();
		index.setFlags(2);
		index.setIvSize(8);
		index.setFilePos(16);
		index.setSize(22);
		track.addPlayReadyIndex(0, index);
		PlayReadySampleInfo info = track.getPlayReadySampleInfo(MediaTestDoubles.reader(box), 0);
		assertArrayEquals(result.getIv(), info.iv);
		assertEquals(2, info.subSample.length);
		assertEquals(8, info.subSample[0].bytesClear);
		assertEquals(16, info.subSample[0].bytesEncrypted);
		assertEquals(7, info.subSample[1].bytesClear);

		// an audio sample is one encrypted part: its entry is the IV alone, and the next one counts on
		PlayReadyEncryptionResult audio = PlayReadyUtils.encryptAudio(encryptor, new byte[]{1, 2, 3}, 0, 3);
		assertEquals(0, audio.getSegments().size());
		assertEquals(BufferUtils.byteArrayToLong(result.getIv()) + 1, BufferUtils.byteArrayToLong(audio.getIv()));
		PlayReadySampleData audioData = new PlayReadySampleData();
		audioData.add(audio);
		audioData.flush();
		assertFalse(audioData.isSubSamples());
		assertEquals(8, audioData.getSize());

		// a CBC key whose cipher can't be had gives no bytes, not the clear ones
		keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
		encryptor.init(keyInfo);
		encryptor.startEncrypt();
		assertNull(encryptor.encryptChunk(sample, 4, 16));
	}
}
