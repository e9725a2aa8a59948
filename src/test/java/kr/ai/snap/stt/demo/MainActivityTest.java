/*
 * Each test gets a fresh device: a seven-second WAV file in a folder named Music, registered
 * through DemoLauncher.installDevice with every permission granted. A test then starts
 * MainActivity, presses its labelled buttons through DemoLauncher's helpers and asserts on
 * screenText. The speaker-label checks rely on the tone layout built in device(), where the first
 * and last tones share a frequency and the middle one differs.
 */
package kr.ai.snap.stt.demo;

import static kr.ai.snap.stt.demo.DemoLauncher.clickText;
import static kr.ai.snap.stt.demo.DemoLauncher.latestDialog;
import static kr.ai.snap.stt.demo.DemoLauncher.press;
import static kr.ai.snap.stt.demo.DemoLauncher.screenText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privomex.stt.SnapSttEngine;
import com.privomex.stt.SnapSttEngineTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The demo app's jobs, pressing MainActivity's own buttons under Robolectric as the host. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File wav;

    @Before
    public void device() throws Exception {
        // The folder matters because importFile picks the folder in the app's dialog by the parent
        // directory's name before it picks the file.
        File music = tmp.newFolder("Music");
        // The first and third entries share 140 and the middle one has 300, which is why the label
        // assertions below expect speakers 1, 2, 1 in that order.
        float[] x = SnapSttEngineTest.tones(7.0, new double[] {0.5, 1.2, 140}, new double[] {2.5, 1.2, 300},
                new double[] {5.0, 1.2, 140});
        wav = SnapSttEngineTest.writeWav(new File(music, "talk.wav"), x, 44100, 2);
        // Registers this single file as media store row 1 and also feeds it to the microphone, so
        // the recording test hears the same tones.
        DemoLauncher.installDevice(List.of(wav), true);
    }

    /**
     * Starts a new activity and imports the file once; callers can then read the finished
     * transcript.
     */
    private MainActivity importTalk() {
        MainActivity app = DemoLauncher.start().get();
        DemoLauncher.importFile(app, wav);
        return app;
    }

    @Test
    public void allowedStartShowsTheMainScreenWithTheModelReady() {
        // startsWith works because screenText lists the main window in tree order, so the status
        // line has to be the first non-empty TextView on the screen.
        String screen = screenText(DemoLauncher.start().get());
        assertTrue(screen, screen.startsWith("모델 준비됨"));
        assertTrue(screen, screen.contains("녹음"));
    }

    @Test
    public void importedFileIsTranscribedWithSpeakerLabels() {
        String screen = screenText(importTalk());
        assertTrue(screen, screen.contains("파일 변환 완료 · 7.0초"));
        String[] lines = screen.substring(screen.indexOf("[화자")).split("\n");
        assertTrue(screen, lines[0].startsWith("[화자 1] "));
        assertTrue(screen, lines[1].startsWith("[화자 2] "));
        assertTrue(screen, lines[2].startsWith("[화자 1] "));
    }

    @Test
    public void recordingCommitsTheMicrophonesSpeech() throws Exception {
        MainActivity app = DemoLauncher.start().get();
        press(app, "녹음");
        // While a recording runs, the record button shows the stop label instead.
        assertTrue(screenText(app).contains("중지"));
        DemoLauncher.waitForMic();
        press(app, "중지");
        String screen = screenText(app);
        assertTrue(screen, screen.contains("[화자 1] "));
        // A blank line must come before the second speaker's label, so a change of speaker starts
        // a new paragraph.
        assertTrue(screen, screen.contains("\n\n[화자 2] "));
        assertTrue(screen, screen.contains("녹음"));
    }

    @Test
    public void optionsChangeTheNextTranscript() {
        MainActivity app = importTalk();
        // The transcript produced with the default options must not contain this ending, so the
        // later check can only pass because of the option change.
        assertFalse(screenText(app).contains("다 "));
        press(app, "옵션 설정");
        clickText(latestDialog(), "문어 · 정서체");
        latestDialog().dismiss();
        // The file is imported again because the option only affects transcripts made after it is
        // chosen, not the one already on screen.
        DemoLauncher.importFile(app, wav);
        assertTrue(screenText(app).contains("다 "));
    }

    @Test
    public void bundledModelIsInstalledAndReinstalledFromTheOptions() throws Exception {
        MainActivity app = DemoLauncher.start().get();
        // The model installed in the app's files directory must match the bundled asset byte for
        // byte.
        byte[] asset = app.getAssets().open("snap_stt_demo.spak").readAllBytes();
        File model = new File(app.getFilesDir(), "snap_stt_demo.spak");
        assertArrayEquals(asset, Files.readAllBytes(model.toPath()));
        // Corrupts the installed model so the reinstall from the options menu has something to
        // replace.
        Files.write(model.toPath(), "broken".getBytes(StandardCharsets.UTF_8));
        press(app, "옵션 설정");
        clickText(latestDialog(), "모델 재설치 (.spak 다시 설치)");
        clickText(latestDialog(), "재설치");
        assertArrayEquals(asset, Files.readAllBytes(model.toPath()));
        assertTrue(screenText(app).contains("모델 재설치됨"));
        // Installs the device again with no files; the model is then corrupted once more and a
        // plain start must restore it without any menu action.
        DemoLauncher.installDevice(Collections.emptyList(), true);
        Files.write(model.toPath(), "broken".getBytes(StandardCharsets.UTF_8));
        assertTrue(screenText(DemoLauncher.start().get()).startsWith("모델 준비됨"));
        assertArrayEquals(asset, Files.readAllBytes(model.toPath()));
    }

    @Test
    public void aboutShowsTheVersionAndTheTrialLine() {
        MainActivity app = DemoLauncher.start().get();
        press(app, "정보");
        String screen = screenText(app);
        // The about dialog must show exactly the version string the engine reports.
        assertTrue(screen, screen.contains(SnapSttEngine.version()));
        assertTrue(screen, screen.contains("데모 사용 기한: "));
    }
}
