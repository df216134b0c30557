package app.audio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * Voice checks on 16-bit PCM at 16 kHz, on signals made here.
 *
 * The "voice" is a 200 Hz tone with 16 equal cosine harmonics (a glottal-pulse-like vowel). A plain sine
 * does not do for the full quality check: below 400 Hz it has under 5% zero crossings, so the check skips
 * it and says 1 without looking; above that 41% of its samples lie over 80% of its peak, which the
 * truncation rule reads as clipping.
 */
public class VoiceDetectorTest {

	private static final int RATE = 16000;
	// Segmenter frames (defaults): 16 ms long, 12 ms shift, energy smoothed over +-8 frames.
	// A segment edge can move from the tone edge by at most the half window (plus one shift) and a frame.
	private static final int TOLERANCE = (16 / 2 + 1) * (RATE / 1000 * 12) + RATE / 1000 * 16;

	// QualityChecker flags (its constants are private)
	private static final int FLAG_LOUD = 0x40, FLAG_NOISY = 0x80;

	private static int ms(int millis) {
		// E.g. ms(1000) = 16000 samples.
		return millis * RATE / 1000;
	}

	/** Writes a tone of f0 with harmonics 1..k (cosine phase) over [from, from+len), scaled to peak, clipped at +-clip. */
	private static short[] tone(short[] s, int from, int len, double f0, int k, double peak, double clip) {
		for (int i = 0; i < len; i++) {
			double v = 0;
			for (int h = 1; h <= k; h++) {
				// In cosine phase all harmonics peak together every RATE / f0 samples (80 at 200
				// Hz). The sum there is k, so the scaled peak equals peak.
				v += Math.cos(2 * Math.PI * h * f0 * i / RATE);
			}
			// Clamped before rounding. With clip at Short.MAX_VALUE, a peak above full scale
			// saturates like a real recording.
			v = Math.max(-clip, Math.min(clip, v / k * peak));
			s[from + i] = (short) Math.round(v);
		}
		return s;
	}

	/** The voice: 200 Hz, 16 harmonics, peak 12000 (mean level about 950), unclipped. */
	private static short[] voice(short[] s, int from, int len) {
		return tone(s, from, len, 200, 16, 12000, Short.MAX_VALUE);
	}

	/** Writes uniform noise in [-amp, amp] over [from, from+len), fixed seed. */
	private static short[] noise(short[] s, int from, int len, int amp) {
		// Each call restarts the same fixed sequence, so results are repeatable.
		Random random = new Random(42);
		for (int i = from; i < from + len; i++) {
			// Spans [-amp, amp], so the mean level is about amp / 2; amp 2000 gives about 1000.
			s[i] = (short) (random.nextInt(2 * amp + 1) - amp);
		}
		return s;
	}

	/** 1 s silence, 1 s voice, 1 s silence. */
	private static short[] toneInSilence() {
		return voice(new short[ms(3000)], ms(1000), ms(1000));
	}

	private static short[] quietNoise() {
		return noise(new short[ms(3000)], 0, ms(3000), 100);
	}

	private static byte[] bytes(short[] s) {
		// Two little-endian bytes per sample, the byte order the detector reads.
		ByteBuffer b = ByteBuffer.allocate(s.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.asShortBuffer().put(s);
		return b.array();
	}

	private static short[] shorts(byte[] b) {
		// An odd trailing byte is dropped.
		short[] s = new short[b.length / 2];
		ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	private static void assertNear(String what, int expected, int actual) {
		assertTrue(what + ": " + actual + " not within " + TOLERANCE + " of " + expected,
				Math.abs(expected - actual) <= TOLERANCE);
	}

	private static List<VoiceDetector.WaveSegment> segs(int... startAndLength) {
		List<VoiceDetector.WaveSegment> list = new ArrayList<VoiceDetector.WaveSegment>();
		for (int i = 0; i < startAndLength.length; i += 2) {
			list.add(new VoiceDetector.WaveSegment(startAndLength[i], startAndLength[i + 1]));
		}
		return list;
	}

	/** Runs both quality checks on their own copy of segments; checks verdicts and the starts of the segments kept. */
	private static void assertQuality(int basic, int full, short[] wave, List<VoiceDetector.WaveSegment> segments,
			int... keptStarts) {
		// The checks remove rejected segments from the list they get. Separate copies let each
		// list's survivors be compared.
		List<VoiceDetector.WaveSegment> b = new ArrayList<VoiceDetector.WaveSegment>(segments);
		List<VoiceDetector.WaveSegment> f = new ArrayList<VoiceDetector.WaveSegment>(segments);
		assertEquals("basic", basic, QualityChecker.evaluateQualityBasic(wave, b));
		assertEquals("full", full, QualityChecker.evaluateQualityFull(wave, f));
		for (List<VoiceDetector.WaveSegment> kept : Arrays.asList(b, f)) {
			int[] starts = new int[kept.size()];
			for (int i = 0; i < starts.length; i++) {
				starts[i] = kept.get(i).getStart();
			}
			assertArrayEquals("kept segments", keptStarts, starts);
		}
	}

	@Test
	public void checkVoiceAcceptsToneAndRejectsNoise() {
		byte[] tone = bytes(toneInSilence());
		byte[] noise = bytes(quietNoise());
		// 200 accepts the clip; 201 reports no voice.
		assertEquals(200, VoiceDetector.checkVoice(tone));
		assertEquals(200, VoiceDetector.checkVoiceRaw(tone));
		assertEquals(200, VoiceDetector.checkVoiceAlt(tone));
		assertEquals(200, VoiceDetector.checkSamples(toneInSilence()));
		assertEquals(201, VoiceDetector.checkVoice(noise));
		assertEquals(201, VoiceDetector.checkVoiceRaw(noise));
		assertEquals(201, VoiceDetector.checkVoiceAlt(noise));
		assertEquals(201, VoiceDetector.checkSamples(quietNoise()));
	}

	@Test
	public void isSilentOnlyWithoutVoice() {
		assertFalse(VoiceDetector.isSilent(bytes(toneInSilence())));
		assertTrue(VoiceDetector.isSilent(bytes(quietNoise())));
	}

	@Test
	public void denoiseKeepsToneWithMarginAndLeavesNoiseAlone() {
		short[] input = toneInSilence();
		VoiceDetector.WaveSegment seg = VoiceSegmenter.findVoiceSegments(input).get(0);
		// noiseExtent is in ms; this is the margin in samples.
		int pad = RATE * VoiceSegmenter.noiseExtent / 1000;
		short[] trimmed = shorts(VoiceDetector.denoise(bytes(input)));
		// a slice of the input from noiseExtent before the voice the segmenter finds, over the whole tone
		int from = seg.getStart() - pad;
		assertTrue("shorter: " + trimmed.length, trimmed.length < input.length);
		assertTrue("holds the tone", from <= ms(1000) && from + trimmed.length >= ms(2000));
		assertArrayEquals(Arrays.copyOfRange(input, from, from + trimmed.length), trimmed);
		// the silence after the tone is cut too, leaving noiseExtent on each side
		assertEquals(seg.getLength() + 2 * pad, trimmed.length);

		byte[] noise = bytes(quietNoise());
		assertArrayEquals(noise, VoiceDetector.denoise(noise));
	}

	@Test
	public void findVoiceSegmentsLocatesEachTone() {
		List<VoiceDetector.WaveSegment> one = VoiceSegmenter.findVoiceSegments(toneInSilence());
		assertEquals(1, one.size());
		assertNear("start", ms(1000), one.get(0).getStart());
		assertNear("length", ms(1000), one.get(0).getLength());

		// a short tone, 1 s gap, then a tone running to the end of the clip
		short[] two = voice(voice(new short[ms(3000)], ms(500), ms(500)), ms(2000), ms(1000));
		List<VoiceDetector.WaveSegment> found = VoiceSegmenter.findVoiceSegments(two);
		assertEquals(2, found.size());
		assertNear("first start", ms(500), found.get(0).getStart());
		assertNear("first length", ms(500), found.get(0).getLength());
		assertNear("second start", ms(2000), found.get(1).getStart());
		assertNear("second end", ms(3000), found.get(1).getStart() + found.get(1).getLength());
	}

	@Test
	public void qualityAcceptsCleanTone() {
		short[] wave = toneInSilence();
		List<VoiceDetector.WaveSegment> found = VoiceSegmenter.findVoiceSegments(wave);
		assertQuality(1, 1, wave, found, found.get(0).getStart());
	}

	@Test
	public void levelRulesGiveTheirCodes() {
		// saturated: amplified past full scale and clipped -> loud (ties with truncation, loud wins) -> 204
		byte[] saturated = bytes(tone(new short[ms(3000)], ms(1000), ms(1000), 200, 16, 48000, Short.MAX_VALUE));
		assertEquals(204, VoiceDetector.checkVoice(saturated));
		assertEquals(204, VoiceDetector.checkVoiceAlt(saturated));

		// clipped well below full scale -> truncation (full check only) -> 209, which checkVoice reports as 200
		byte[] clipped = bytes(tone(new short[ms(3000)], ms(1000), ms(1000), 200, 16, 12000, 3000));
		assertEquals(209, VoiceDetector.checkVoiceRaw(clipped));
		assertEquals(200, VoiceDetector.checkVoice(clipped));
		assertEquals(200, VoiceDetector.checkVoiceAlt(clipped));

		// a third of the level: mean under 500 -> low energy -> 203
		byte[] quiet = bytes(tone(new short[ms(3000)], ms(1000), ms(1000), 200, 16, 4000, Short.MAX_VALUE));
		assertEquals(203, VoiceDetector.checkVoice(quiet));
		assertEquals(203, VoiceDetector.checkVoiceAlt(quiet));
	}

	@Test
	public void noiseBesideVoiceIsNoisy() {
		// Noise mean 1000 before the voice, silence after: mean over both gaps 500 > voice/(1+e).
		short[] before = voice(noise(new short[ms(3000)], 0, ms(1000), 2000), ms(1000), ms(1000));
		assertQuality(FLAG_NOISY, FLAG_NOISY, before, segs(ms(1000), ms(1000)));
		// The same noise at a tenth of the level passes.
		short[] faint = voice(noise(new short[ms(3000)], 0, ms(1000), 200), ms(1000), ms(1000));
		assertQuality(1, 1, faint, segs(ms(1000), ms(1000)), ms(1000));

		// Noise (mean 500) only between two voices: it is the first's "after" and the second's "before" gap.
		short[] between = voice(voice(noise(new short[ms(3000)], ms(1000), ms(1000), 1000), 0, ms(1000)),
				ms(2000), ms(1000));
		assertQuality(FLAG_NOISY, FLAG_NOISY, between, segs(0, ms(1000), ms(2000), ms(1000)));
	}

	@Test
	public void badSegmentsFailOnlyFromThirtyPercentOfSpan() {
		// voice, then a saturated tone of 250 ms (14% of the 1750 ms span) or 750 ms (33% of 2250 ms)
		short[] few = tone(voice(new short[ms(3000)], ms(500), ms(1000)), ms(2000), ms(250), 200, 16, 48000, Short.MAX_VALUE);
		short[] many = tone(voice(new short[ms(3000)], ms(500), ms(1000)), ms(2000), ms(750), 200, 16, 48000, Short.MAX_VALUE);
		// below 30%: passes, the loud segment is dropped
		assertQuality(1, 1, few, segs(ms(500), ms(1000), ms(2000), ms(250)), ms(500));
		assertQuality(FLAG_LOUD, FLAG_LOUD, many, segs(ms(500), ms(1000), ms(2000), ms(750)), ms(500));
	}

	@Test
	public void fullCheckSkipsLowZeroCrossingSegments() {
		// 150 Hz saturated sine (1.9% zero crossings) then the voice: basic sees a loud segment, full skips it
		short[] wave = tone(new short[ms(3000)], ms(250), ms(1000), 150, 1, 40000, Short.MAX_VALUE);
		voice(wave, ms(1750), ms(1000));
		assertQuality(FLAG_LOUD, 1, wave, segs(ms(250), ms(1000), ms(1750), ms(1000)), ms(1750));
		// checkVoiceAlt follows the basic verdict (loud, 204). checkVoiceRaw follows the full one,
		// which skips the sine (200).
		assertEquals(204, VoiceDetector.checkVoiceAlt(bytes(wave)));
		assertEquals(200, VoiceDetector.checkVoiceRaw(bytes(wave)));
	}
}
