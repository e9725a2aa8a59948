package com.privomex.stt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The SDK's jobs through SnapSttEngine and SnapSttStream, with the bundled demo model. */
public class SnapSttEngineTest {
    static final String MODEL = "src/main/assets/snap_stt_demo.spak";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SnapSttEngine engine;

    @Before
    public void open() {
        engine = SnapSttEngine.create(MODEL);
    }

    @After
    public void close() {
        engine.close();
    }

    /** 16 kHz audio: each {start, duration, frequency} is a tone of amplitude 0.3, silence elsewhere. */
    public static float[] tones(double totalSec, double[]... parts) {
        float[] x = new float[(int) (totalSec * 16000)];
        for (double[] p : parts) {
            for (int i = (int) (p[0] * 16000); i < (int) ((p[0] + p[1]) * 16000); i++) {
                x[i] = (float) (0.3 * Math.sin(2 * Math.PI * p[2] * i / 16000.0));
            }
        }
        return x;
    }

    static short[] pcm16(float[] x) {
        short[] s = new short[x.length];
        for (int i = 0; i < x.length; i++) s[i] = (short) Math.round(x[i] * 32767);
        return s;
    }

    File wav(float[] x16k, int rate, int channels) throws IOException {
        return writeWav(tmp.newFile(), x16k, rate, channels);
    }

    /** Writes a 16-bit WAV at the given rate and channel count (linear interpolation from 16 kHz). */
    public static File writeWav(File f, float[] x16k, int rate, int channels) throws IOException {
        int frames = (int) ((long) x16k.length * rate / 16000);
        ByteBuffer data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            double pos = i * 16000.0 / rate;
            int j = Math.min((int) pos, x16k.length - 1);
            float v = x16k[j] + (float) (pos - j) * (x16k[Math.min(j + 1, x16k.length - 1)] - x16k[j]);
            for (int c = 0; c < channels; c++) data.putShort((short) Math.round(v * 32767));
        }
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data.capacity())
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data.capacity());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(h.array());
        out.write(data.array());
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    private static final float[] TWO_REGIONS = tones(4.0, new double[] {0.5, 1.2, 140}, new double[] {2.3, 1.0, 260});

    @Test
    public void engineOpensTranscribesAndCloses() {
        assertFalse(SnapSttEngine.version().isEmpty());
        assertFalse(engine.transcribePcmFloat(TWO_REGIONS, 0, TWO_REGIONS.length, 16000).isEmpty());
        engine.close();
        engine.close();
        assertTrue(engine.isClosed());
        assertThrows(IllegalStateException.class, () -> engine.transcribePcmFloat(TWO_REGIONS, 0, 10, 16000));
    }

    @Test
    public void createRejectsMissingAndForeignModels() throws IOException {
        IllegalStateException missing = assertThrows(IllegalStateException.class,
                () -> SnapSttEngine.create(tmp.getRoot() + "/none.spak"));
        assertTrue(missing.getMessage(), missing.getMessage().contains("none.spak"));
        File foreign = tmp.newFile("foreign.spak");
        Files.write(foreign.toPath(), "PK not a model".getBytes(StandardCharsets.UTF_8));
        assertThrows(IllegalStateException.class, () -> SnapSttEngine.create(foreign.getPath()));
        assertThrows(IllegalArgumentException.class, () -> SnapSttEngine.create(""));
    }

    @Test
    public void everyLicenceIsRefusedWithAReason() throws IOException {
        File licence = tmp.newFile("licence.json");
        Files.write(licence.toPath(), "{\"key\":\"x\"}".getBytes(StandardCharsets.UTF_8));
        assertNotEquals(0, SnapSttEngine.setLicenseFile(licence.getPath()));
        assertTrue(SnapSttEngine.getLastError().contains("licence"));
        assertNotEquals(0, SnapSttEngine.setLicenseJson("{\"key\":\"x\"}"));
        assertNotEquals(0, SnapSttEngine.setLicenseFile(tmp.getRoot() + "/none.json"));
        assertEquals("{}", SnapSttEngine.getActiveLicenseInfo());
        assertEquals("{}", engine.getLicenseInfo());
    }

    @Test
    public void wavFilesOfAnyRateAndChannelsGiveTheSameTextAsTheirSamples() throws IOException {
        String expected = engine.transcribePcm16(pcm16(TWO_REGIONS), 0, TWO_REGIONS.length, 16000);
        assertEquals(expected, engine.transcribeFile(wav(TWO_REGIONS, 16000, 1).getPath()));
        String stereo = engine.transcribeFile(wav(TWO_REGIONS, 44100, 2).getPath());
        assertEquals(expected.split(" ")[0], stereo.split(" ")[0]);
    }

    @Test
    public void badWavGivesNoTextButAnError() throws IOException {
        File bad = tmp.newFile("bad.wav");
        Files.write(bad.toPath(), "RIFF....WAVEjunk".getBytes(StandardCharsets.US_ASCII));
        assertEquals("", engine.transcribeFile(bad.getPath()));
        assertFalse(SnapSttEngine.getLastError().isEmpty());
        assertEquals("", engine.transcribeFile(tmp.getRoot() + "/none.wav"));
        assertTrue(SnapSttEngine.getLastError().contains("none.wav"));
    }

    @Test
    public void differentVoicesGiveDifferentText() {
        float[] low = tones(2.0, new double[] {0.5, 1.0, 140});
        float[] high = tones(2.0, new double[] {0.5, 1.0, 260});
        assertNotEquals(engine.transcribePcmFloat(low, 0, low.length, 16000),
                engine.transcribePcmFloat(high, 0, high.length, 16000));
    }

    @Test
    public void segmentsCarryTheSpeechTimesAndXRayTheRun() throws IOException {
        List<SnapSttModels.Segment> segs = engine.transcribeFileSegments(wav(TWO_REGIONS, 22050, 1).getPath(), -1, -1);
        assertEquals(2, segs.size());
        assertEquals(0.5f, segs.get(0).startSec, 0.1f);
        assertEquals(1.7f, segs.get(0).endSec, 0.1f);
        assertEquals(2.3f, segs.get(1).startSec, 0.1f);
        assertEquals(3.3f, segs.get(1).endSec, 0.1f);
        assertFalse(segs.get(1).text.isEmpty());
        SnapSttModels.XRayInfo x = engine.getLastXRay();
        assertNotNull(x);
        assertEquals(4.0, x.audioSec, 0.05);
        assertTrue(x.totalMs >= 0 && x.rtf >= 0);
        List<SnapSttModels.Segment> pcm = engine.transcribePcm16Segments(pcm16(TWO_REGIONS), 0, TWO_REGIONS.length, 16000, -1);
        assertEquals(2, pcm.size());
    }

    @Test
    public void settingsChangeTheNextText() {
        float[] x = tones(2.0, new double[] {0.5, 1.0, 140});
        String korean = engine.transcribePcmFloat(x, 0, x.length, 16000);
        assertTrue(korean, korean.matches(".*\\d만.*\\.$"));
        engine.setFormatMode(SnapSttModels.FORMAT_RAW);
        String raw = engine.transcribePcmFloat(x, 0, x.length, 16000);
        assertTrue(raw, raw.matches(".* \\d{5}$"));
        engine.setFormatMode(SnapSttModels.FORMAT_COMMA | SnapSttModels.OPT_ENABLE_PUNCTUATION);
        assertTrue(engine.transcribePcmFloat(x, 0, x.length, 16000).matches(".* \\d+,\\d{3}\\.$"));
        engine.setOutputStyle(SnapSttModels.STYLE_ORTHOGRAPHIC);
        String ortho = engine.transcribePcmFloat(x, 0, x.length, 16000);
        assertTrue(ortho, ortho.split(" ")[ortho.split(" ").length - 2].endsWith("다"));
        engine.setOutputStyle(SnapSttModels.STYLE_AS_IS);
        assertTrue(engine.transcribePcmFloat(x, 0, x.length, 16000).matches(".* \\d{5}$"));
        engine.setAnchorBoost(true);
        assertTrue(engine.getAnchorBoost());
    }

    @Test
    public void userWordsReplaceTheirWordUntilRemoved() {
        float[] x = tones(2.0, new double[] {0.5, 1.0, 140});
        String before = engine.transcribePcmFloat(x, 0, x.length, 16000);
        String word = before.split(" ")[0];
        assertEquals(0, engine.addUserWord(word, "교정어", 1.0f));
        String after = engine.transcribePcmFloat(x, 0, x.length, 16000);
        assertTrue(after, after.startsWith("교정어 "));
        assertEquals(0, engine.removeUserWord(word));
        assertEquals(before, engine.transcribePcmFloat(x, 0, x.length, 16000));
        assertNotEquals(0, engine.removeUserWord(word));
        assertNotEquals(0, engine.addUserWord("", "x", 1.0f));
        engine.addUserWord(word, "교정어", 1.0f);
        engine.clearUserWords();
        assertEquals(before, engine.transcribePcmFloat(x, 0, x.length, 16000));
    }

    @Test
    public void streamCommitsAtSilenceAndAtFinalize() {
        float[] x = tones(3.5, new double[] {0.2, 1.0, 140}, new double[] {2.2, 1.0, 260});
        short[] s = pcm16(x);
        try (SnapSttStream stream = engine.createStream()) {
            String committed = "";
            boolean spoke = false;
            float speechVad = 0;
            for (int off = 0; off < 3200 * 10; off += 1600) {
                stream.feedPcm16(s, off, 1600);
                SnapSttModels.StreamResult r = stream.stepAuto();
                if (stream.isSpeechActive()) {
                    spoke = true;
                    speechVad = Math.max(speechVad, stream.getLastVadProb());
                }
                committed += r.committedText;
            }
            assertTrue(spoke);
            assertTrue(speechVad > 0.5f);
            assertFalse("committed after 0.8 s of silence", committed.isEmpty());
            assertFalse(stream.isSpeechActive());
            assertTrue(stream.getLastVadProb() < 0.5f);
            stream.feedPcm16(s, 32000, s.length - 32000);
            SnapSttModels.StreamResult last = stream.finalizeStream();
            assertEquals(1, last.isFinal);
            assertFalse(last.committedText.isEmpty());
            assertEquals(committed + " " + last.committedText, last.text);
            stream.reset();
            assertEquals("", stream.finalizeStream().text);
        }
    }

    @Test
    public void streamAgcBringsQuietSpeechToTheTargetRms() {
        float[] x = tones(1.0, new double[] {0.0, 1.0, 200});
        for (int i = 0; i < x.length; i++) x[i] *= 0.1f;
        try (SnapSttStream stream = engine.createStream()) {
            stream.setDynamicOptions(SnapSttModels.FORMAT_KOREAN, true, 0.5f, true, 0.1f);
            stream.feedFloat(x, 0, x.length);
            stream.stepAuto();
            assertEquals(0.1f, stream.getLastRms(), 0.02f);
        }
    }

    @Test
    public void closeOnAnotherThreadWaitsForTheRunningStep() throws Exception {
        float[] x = tones(60.0, new double[] {0.0, 60.0, 140});
        String alone;
        try (SnapSttStream stream = engine.createStream()) {
            stream.feedFloat(x, 0, x.length);
            alone = stream.stepAuto().text;
        }
        SnapSttStream stream = engine.createStream();
        stream.feedFloat(x, 0, x.length);
        CountDownLatch stepping = new CountDownLatch(1);
        String[] text = new String[1];
        Thread step = new Thread(() -> {
            stepping.countDown();
            try {
                text[0] = stream.stepAuto().text;
            } catch (IllegalStateException closedFirst) {
                text[0] = alone;
            }
        });
        step.start();
        stepping.await();
        Thread.sleep(20);
        stream.close();
        step.join();
        assertEquals(alone, text[0]);
    }
}
