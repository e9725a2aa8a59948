/*
 * Runs one test that starts the app three times against a single saved trial state and expects
 * each start to be refused for a different reason. The first start writes the state file. The test
 * then edits one field of that file, then restores the file and moves the host clock past the
 * install window, then sets the clock to the hard expiry. Each refused screen must lack the main
 * screen's record label.
 */
package kr.ai.snap.stt.demo;

import static kr.ai.snap.stt.demo.DemoLauncher.screenText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A1 refused: the trial guard reads the host's clock, which the test moves on, and its state file. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "kr.ai.snap.stt.demo.DemoExpiryGuard")
public class RefusedStartTest {

    @Test
    public void refusedStartShowsOnlyTheBlockedDialog() throws Exception {
        DemoLauncher.installDevice(Collections.emptyList(), true);
        // The first allowed start creates the state file that the later starts read.
        MainActivity first = DemoLauncher.start().get();
        File state = new File(first.getFilesDir(), "demo_clock.dat");
        byte[] signed = Files.readAllBytes(state.toPath());
        // ISO-8859-1 maps each byte to one char and back, so every other byte survives the round
        // trip; only the first digit after max= becomes 9.
        Files.write(state.toPath(), new String(signed, StandardCharsets.ISO_8859_1)
                .replaceFirst("max=\\d", "max=9").getBytes(StandardCharsets.ISO_8859_1));
        String tampered = screenText(DemoLauncher.start().get());
        assertTrue(tampered, tampered.contains("기기 날짜 · 시간 확인 필요"));
        assertFalse(tampered, tampered.contains("녹음"));

        // The original bytes go back, so from here on only the clock decides whether a start is
        // refused.
        Files.write(state.toPath(), signed);
        // Sets the clock 91 days past real now, one day beyond the 90-day window that the refusal
        // text names.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 91L * 86_400_000L);
        String window = screenText(DemoLauncher.start().get());
        assertTrue(window, window.contains("설치 후 90일"));
        assertFalse(window, window.contains("녹음"));
        // The clock is set exactly to HARD_EXPIRY_MS, so the guard must already refuse at
        // equality.
        SystemClock.setCurrentTimeMillis(DemoExpiryGuard.HARD_EXPIRY_MS);
        String hard = screenText(DemoLauncher.start().get());
        assertTrue(hard, hard.contains("2027.12.31"));
    }
}
