/*
 * Runs as plain JUnit, without Robolectric, calling SpeakerDiarizationBridge's native code
 * directly. The engine is opened from the bundled model by a relative path, so the tests must run
 * from the module's directory. One test checks speaker labels across segments and after a reset,
 * one checks the resampler's output length and level, and one checks the native clock test. For
 * that last test, clockCheckAt starts child JVMs under libfaketime, which run main and print the
 * result.
 */
package kr.ai.snap.stt.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privomex.stt.SnapSttEngine;
import com.privomex.stt.SnapSttEngineTest;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;

/** The diarization bridge as the app calls it, on the libsnap_demo_diar stand-in. */
public class SpeakerDiarizationBridgeTest {

    @Test
    public void twoVoicesGetTwoLabelsAndAVoiceKeepsItsLabel() {
        float[] x = SnapSttEngineTest.tones(7.0, new double[] {0.5, 1.2, 140}, new double[] {2.5, 1.2, 300},
                new double[] {4.5, 1.2, 140});
        // try-with-resources closes the engine even when an assertion fails.
        try (SnapSttEngine engine = SnapSttEngine.create("src/main/assets/snap_stt_demo.spak")) {
            assertTrue(SpeakerDiarizationBridge.isBatchSegmentsSupported());
            SpeakerDiarizationBridge.setEnabled(engine, true,
                    SpeakerDiarizationBridge.DEFAULT_THRESHOLD, SpeakerDiarizationBridge.DEFAULT_MAX_SPEAKERS);
            // Before any audio has been transcribed there is no last speaker, so the call returns
            // null.
            assertNull(SpeakerDiarizationBridge.getLastSpeaker(engine));
            List<SpeakerDiarizationBridge.BatchSegment> segs = SpeakerDiarizationBridge.transcribeSegments(engine, x, 0);
            // One segment per tone; the first and third tones share a frequency and must share a
            // label.
            assertEquals(3, segs.size());
            assertNotEquals(segs.get(0).speakerLabel, segs.get(1).speakerLabel);
            assertEquals(segs.get(0).speakerLabel, segs.get(2).speakerLabel);
            assertEquals(segs.get(2).speakerLabel, SpeakerDiarizationBridge.getLastSpeaker(engine).label);
            // After the reset, label numbering starts over, so the 300 tone, which got the second
            // label above, must now get the first segment's label.
            SpeakerDiarizationBridge.resetSpeakers(engine);
            float[] second = SnapSttEngineTest.tones(2.0, new double[] {0.5, 1.2, 300});
            assertEquals(segs.get(0).speakerLabel,
                    SpeakerDiarizationBridge.transcribeSegments(engine, second, 0).get(0).speakerLabel);
        }
    }

    @Test
    public void resamplerTurns44kStereoPcm16Into16kMono() {
        // Two seconds of audio at 44100 frames per second, stereo 16-bit, which is 4 bytes per
        // frame.
        int frames = 44100 * 2;
        ByteBuffer buf = ByteBuffer.allocateDirect(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
            // The same sample goes to both channels, so downmixing to mono keeps the wave's
            // amplitude.
            buf.putShort(v).putShort(v);
        }
        long h = SpeakerDiarizationBridge.resamplerCreate(44100);
        // half is frames * 2 bytes, half of the frames * 4 byte buffer, so the data is pushed in
        // two equal pieces and only the second is marked as the last.
        int half = frames * 2;
        SpeakerDiarizationBridge.resamplerPushDirect(h, buf, 0, half, 2, 2, false);
        SpeakerDiarizationBridge.resamplerPushDirect(h, buf, half, half, 2, 2, true);
        // Even before finish, most of the 32000 expected output samples must already be available.
        assertTrue(SpeakerDiarizationBridge.resamplerGetOutSamples(h) > 31000);
        float[] out = SpeakerDiarizationBridge.resamplerFinish(h, true);
        // Two seconds at 16 kHz gives 32000 samples, with a tolerance of 2.
        assertEquals(32000, out.length, 2);
        float peak = 0;
        for (float v : out) peak = Math.max(peak, Math.abs(v));
        // Output is float scaled by 1/32768, so the 8000 amplitude should peak near 0.244.
        assertEquals(8000 / 32768f, peak, 0.01f);
    }

    /** Child JVM entry: prints the native clock check under the clock faketime gives it. */
    public static void main(String[] args) {
        // The only line this child prints normally is the check's integer; clockCheckAt reads the
        // last line of the output.
        System.out.println(SpeakerDiarizationBridge.checkNativeDemoTime());
    }

    /**
     * Finds libfaketime under /usr/lib and starts this class's main in a child JVM with the same
     * class path and the native library path taken from the native.dir property. orElseThrow fails
     * the test when the library is missing.
     */
    static int clockCheckAt(long epochMs) throws Exception {
        Path lib;
        try (Stream<Path> s = Files.walk(Path.of("/usr/lib"))) {
            lib = s.filter(p -> p.endsWith("faketime/libfaketime.so.1")).findFirst().orElseThrow();
        }
        ProcessBuilder pb = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("native.dir"),
                SpeakerDiarizationBridgeTest.class.getName());
        pb.environment().put("LD_PRELOAD", lib.toString());
        // A leading @ gives faketime an absolute start time, so the child's wall clock begins at
        // epochMs and then runs on.
        pb.environment().put("FAKETIME", "@" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new java.util.Date(epochMs)));
        // Only the wall clock is faked; monotonic clocks in the child stay real.
        pb.environment().put("FAKETIME_DONT_FAKE_MONOTONIC", "1");
        pb.environment().put("TZ", "UTC");
        // stderr is merged into stdout, so any warnings come before the result, and only the final
        // line is parsed.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        return Integer.parseInt(out.substring(out.lastIndexOf('\n') + 1).trim());
    }

    @Test
    public void nativeClockCheckFollowsTheGuardsBounds() throws Exception {
        // In this process, with the real clock, the check reports 0.
        assertEquals(0, SpeakerDiarizationBridge.checkNativeDemoTime());
        // One minute past the hard expiry gives 1, an hour before the minimum valid time gives 2,
        // and an hour after it gives 0.
        assertEquals(1, clockCheckAt(DemoExpiryGuard.HARD_EXPIRY_MS + 60_000));
        assertEquals(2, clockCheckAt(DemoExpiryGuard.MIN_VALID_EPOCH_MS - 3_600_000));
        assertEquals(0, clockCheckAt(DemoExpiryGuard.MIN_VALID_EPOCH_MS + 3_600_000));
    }
}
