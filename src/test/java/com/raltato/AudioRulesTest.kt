/*
 * Checks the audio building blocks directly, without the channel: level to bar mapping, mixing,
 * positioned track writing and reading, and WAV headers. Track files live in the external cache as
 * <id>.pcm, and the tests write raw 16-bit PCM there with pcm() and read results back with
 * shorts().
 */
package com.raltato

import com.raltato.audio.AudioStorage
import com.raltato.audio.mixdown.TrackMixer
import com.raltato.audio.recording.WaveformCalculator
import com.raltato.utils.FileSaverUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The rules of the waveform, the mixer, the temporary track storage and the WAV writer. */
@RunWith(RobolectricTestRunner::class)
class AudioRulesTest {
    private val storage = AudioStorage(app)
    private fun track(id: Int) = File(app.externalCacheDir, "$id.pcm")

    @Test
    fun dbMapsMinus40To0dBOntoZeroToOneWithALiveFloor() {
        val fromFile = WaveformCalculator(true)
        // 882 samples are 20 ms at 44100 Hz; 3277 is a tenth of full scale, about -20 dB, which
        // lands halfway on a linear -40 to 0 dB scale.
        assertEquals(0.5, fromFile.getDb(ShortArray(882) { 3277 }), 0.001)
        assertEquals(1.0, fromFile.getDb(ShortArray(882) { 32767 }), 0.001)
        assertEquals(0.0, fromFile.getDb(ShortArray(882)), 0.0)
        // Amplitude 100 is about -50 dB, below -40 dB, so it clamps to 0.
        assertEquals(0.0, fromFile.getDb(ShortArray(882) { 100 }), 0.0)
        val live = WaveformCalculator(false).getDb(ShortArray(882))
        // A live meter (false) never drops to 0 on silence; it keeps a small floor between 0.02
        // and 0.03.
        assertTrue(live >= 0.02 && live < 0.03)
        assertEquals(0.5, WaveformCalculator(false).getDb(ShortArray(882) { 3277 }), 0.001)
    }

    @Test
    fun mixerSumsWithHeadroomAndClipsHard() {
        track(0).writeBytes(pcm(16384, 32767, -32768, 1000))
        track(1).writeBytes(pcm(16384, 32767, -32768))
        val mixed = shorts(TrackMixer(storage).mixTracks(1).blockingGet().readBytes())
        // Sums are scaled by 0.8: (16384 + 16384) * 0.8 = 26214.4 becomes 26214, 32767 * 2 * 0.8
        // clips to 32767, and the lone 1000 in the longer track becomes 800, so a shorter track
        // adds nothing past its end.
        assertArrayEquals(intArrayOf(26214, 32767, -32768, 800), mixed)
    }

    @Test
    fun mixerAdvancesVoiceEverySecondSampleOfAStereoBackingTrack() {
        track(0).writeBytes(pcm(1000, 2000, 3000, 4000))
        storage.loadExternalFile(File(app.externalCacheDir, "ext.pcm").apply { writeBytes(pcm(0, 0, 0, 0, 0, 0, 0, 0, 100, 100)) })
        val mixed = shorts(TrackMixer(storage).mixTracks(2).blockingGet().readBytes())
        // Each voice sample is used for two output samples, one per stereo channel: 1000 * 0.8 =
        // 800 twice. Once the four voice samples run out, only the backing track's 100s remain,
        // giving 80.
        assertArrayEquals(intArrayOf(800, 800, 1600, 1600, 2400, 2400, 3200, 3200, 80, 80), mixed)
    }

    @Test
    fun prepareFileTruncatesInsideAndPadsPastTheEnd() {
        track(0).writeBytes(pcm(1, 2, 3, 4))
        // Sample position 2 lies inside the file, so the rest is cut and the write lands at index
        // 2; close flushes before reading.
        storage.prepareFile(0, 2)
        storage.write(shortArrayOf(9))
        storage.close()
        assertArrayEquals(pcm(1, 2, 9), track(0).readBytes())
        // Position 5 lies past the 3-sample end, so indices 3 and 4 are padded with zeros before
        // the 8.
        storage.prepareFile(0, 5)
        storage.write(shortArrayOf(8))
        storage.close()
        assertArrayEquals(pcm(1, 2, 9, 0, 0, 8), track(0).readBytes())
    }

    @Test
    fun readDropsAnOddByteAndDeleteResetsTheTrackByItsDigit() {
        track(1).writeBytes(pcm(5, 6) + byteArrayOf(7))
        val samples = ShortArray(3)
        // Five bytes hold two whole samples; the odd byte is dropped and the third slot keeps its
        // 0.
        assertEquals(2, storage.read(1, samples))
        assertArrayEquals(shortArrayOf(5, 6, 0), samples)
        storage.deleteFile("1.pcm")
        assertEquals(0, storage.getSamplesNum(1))
        // After delete, track 1 has no samples but still maps to the same file path.
        assertEquals(track(1), storage.voiceTrackFiles[1])
    }

    @Test
    fun wavHeaderDescribesTheData() {
        val raw = File(app.externalCacheDir, "raw.pcm").apply { writeBytes(pcm(1, -2, 3, -4, 5, -6)) }
        // Two channels, so the header expects 44100 * 2 channels * 2 bytes = 176400 bytes a
        // second, with 4-byte frames.
        val wav = FileSaverUtils().saveAudioFile(raw, 2, "p", "mix").readBytes()
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        // The RIFF size is 36 header bytes after this field plus the 12 data bytes.
        assertEquals(36 + 12, header.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8))
        assertEquals(1, header.getShort(20).toInt())
        assertEquals(2, header.getShort(22).toInt())
        assertEquals(44100, header.getInt(24))
        assertEquals(44100 * 2 * 2, header.getInt(28))
        assertEquals(4, header.getShort(32).toInt())
        assertEquals(16, header.getShort(34).toInt())
        assertEquals("data", String(wav, 36, 4))
        assertEquals(12, header.getInt(40))
        assertArrayEquals(raw.readBytes(), wav.copyOfRange(44, wav.size))
    }
}
