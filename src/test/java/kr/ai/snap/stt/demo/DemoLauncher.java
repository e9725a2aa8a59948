/*
 * Starts the demo app under Robolectric, its host here, and does only the host's part: builds
 * MainActivity, grants the permissions, gives the microphone the first WAV file, registers the
 * WAV files in the media store with the PCM decoder a device would have, then presses the app's
 * own buttons (import a file, record, options, about), printing the screen's text after each and
 * saving a screenshot of the main screen. Usage: DemoLauncher a.wav [b.wav ...]
 */
package kr.ai.snap.stt.demo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Its static fields hold the host state shared by the demo run and the app tests: the microphone
 * samples with their read position, and the media store's file list. Each run therefore calls
 * installDevice before start.
 */
public final class DemoLauncher {

    /**
     * Exits 0 only when Host's test passed; each failure's trace is printed first.
     */
    public static void main(String[] args) {
        // JUnitCore runs a class, not a call with arguments, so the file paths travel to Host
        // through a system property joined with the path separator.
        System.setProperty("demo.files", String.join(File.pathSeparator, args));
        Result r = new JUnitCore().run(Host.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * Running as a test lets RobolectricTestRunner provide the Android environment; native
     * graphics mode lets drawing the decor view produce real pixels for the screenshot.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Host {
        @Test
        public void run() throws Exception {
            List<File> files = new ArrayList<>();
            for (String p : System.getProperty("demo.files").split(File.pathSeparator)) {
                // With no arguments the property is empty and splits to one empty string, which is
                // skipped, so the check below throws the usage message.
                if (!p.isEmpty()) files.add(new File(p));
            }
            if (files.isEmpty()) throw new IllegalArgumentException("usage: DemoLauncher a.wav [b.wav ...]");
            installDevice(files, true);
            MainActivity app = start().get();
            print("시작", app);
            // Files are imported one after another into the same activity, and the screen is
            // printed after each.
            for (File f : files) {
                importFile(app, f);
                print("불러오기 " + f.getName(), app);
            }
            press(app, "녹음");
            // Stop is pressed only after the microphone source has handed out every sample of the
            // first file.
            waitForMic();
            press(app, "중지");
            print("녹음", app);
            press(app, "옵션 설정");
            // Picks this entry inside the options dialog that the previous press opened.
            clickText(latestDialog(), "문어 · 정서체");
            print("옵션", app);
            latestDialog().dismiss();
            press(app, "정보");
            print("정보", app);
            latestDialog().dismiss();
            // Runs the work posted by dismissing the dialogs, so the screenshot shows only the
            // main screen.
            idle();
            // Relative to the working directory; the target directory must already exist, or
            // FileOutputStream throws.
            File png = new File("target/demo-screen.png");
            View root = app.getWindow().getDecorView();
            // Bitmap.createBitmap rejects a zero width or height, so a window that was never laid
            // out still gets a 1×1 bitmap.
            Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
    }

    // ---- the host's part, shared with the app tests ----

    private static short[] micSamples = new short[0];
    /**
     * Read and advanced by the AudioRecord source, which may run off the main thread, and read by
     * waitForMic; both take the DemoLauncher.class lock.
     */
    private static int micPos;

    /** Sets the host clock to real time, registers the files and the decoder, feeds the mic. */
    static void installDevice(List<File> files, boolean grant) throws Exception {
        // Sets the shadow clock to the host's wall clock, so app code that reads it sees the real
        // present; RefusedStartTest moves it on from here.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        // With grant false no permission is granted, so the app's own permission path runs.
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // Set before the provider is registered; query reads this static list on every call.
        MediaStoreFake.files = files;
        // Registering under MediaStore's authority routes the app's MediaStore URIs to
        // MediaStoreFake.
        Robolectric.setupContentProvider(MediaStoreFake.class, MediaStore.AUTHORITY);
        // The extractor tracks already carry PCM, so the raw-audio decoder copies each input
        // buffer to the output unchanged, with 8192-byte buffers.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        for (int i = 0; i < files.size(); i++) {
            Wav w = Wav.read(files.get(i));
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, w.rate, w.channels);
            // File i is bound to audioUri(i), id i + 1, the same _ID the provider reports, so a
            // URI built from a queried row yields that file's PCM bytes.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, audioUri(i)), format, w.data);
        }
        // The microphone plays the first file, downmixed and resampled to 16 kHz mono; with no
        // files it stays silent.
        micSamples = files.isEmpty() ? new short[0] : Wav.read(files.get(0)).mono16k();
        // Reset so a second installDevice replays the microphone from the start.
        micPos = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                synchronized (DemoLauncher.class) {
                    // For example, with 1000 samples left and size 2048, n is 1000 and the next
                    // call returns 0.
                    int n = Math.min(size, micSamples.length - micPos);
                    System.arraycopy(micSamples, micPos, buf, off, n);
                    micPos += n;
                    return n;
                }
            }
        });
    }

    /**
     * setup() takes the activity through create, start, resume and layout; the idle afterwards
     * runs anything it posted, so the first screen is settled on return.
     */
    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    static Uri audioUri(int index) {
        // Ids are 1-based: index 0 gives the EXTERNAL_CONTENT_URI with /1 appended.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, index + 1);
    }

    static void idle() {
        // Runs every task queued on the main looper up to now; each click and wait ends with this
        // call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms until the source has handed out every sample, idling the main looper so
     * callbacks posted by the recorder run. It has no timeout, and with an empty source it returns
     * at once.
     */
    static void waitForMic() throws InterruptedException {
        while (true) {
            synchronized (DemoLauncher.class) {
                if (micPos >= micSamples.length) break;
            }
            Thread.sleep(20);
            idle();
        }
        // The extra 100 ms and idle give results from the last chunk time to reach the screen.
        Thread.sleep(100);
        idle();
    }

    static Dialog latestDialog() {
        // This may be a dialog that was already dismissed, so screenText also checks isShowing.
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the app's button with this label or content description. */
    static void press(MainActivity app, String label) {
        // Searches the whole decor view, so the first match in depth-first order wins.
        clickText(app.getWindow().getDecorView(), label);
    }

    /** Imports a registered file through the app's import button: its folder, then its name. */
    static void importFile(MainActivity app, File f) {
        // The import dialog is navigated by the parent directory's name and then by the file's
        // name, each in the newest dialog; f needs a parent directory.
        press(app, "오디오 파일 불러오기");
        clickText(latestDialog(), f.getParentFile().getName());
        clickText(latestDialog(), f.getName());
    }

    static void clickText(Dialog dialog, String text) {
        clickText(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Throws when no view shows the text, so a changed label fails loudly instead of silently
     * skipping the step.
     */
    static void clickText(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new IllegalStateException("no view shows \"" + text + "\"");
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /**
     * Depth-first, parent before children, matching exact text only, never a substring.
     */
    private static View find(View v, String text) {
        // A null content description counts as empty, so an empty search text would match the
        // first view that has none.
        if (text.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** All text on the screen and in the showing dialog. */
    static String screenText(MainActivity app) {
        // Main window text comes first, then the dialog's, each non-empty TextView on its own line
        // in tree order; buttons are TextViews, so their labels appear too.
        StringBuilder sb = new StringBuilder();
        collect(app.getWindow().getDecorView(), sb);
        Dialog d = latestDialog();
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private static void print(String step, MainActivity app) {
        System.out.println("==== " + step + " ====\n" + screenText(app));
    }

    /** The device's media store: one audio row per given file. */
    public static final class MediaStoreFake extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so the list can't be
         * passed in.
         */
        static List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The URI, selection, arguments and sort are ignored: every query returns every file.
            // Columns follow the projection, which must not be null.
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                Object[] row = new Object[projection.length];
                for (int k = 0; k < projection.length; k++) {
                    switch (projection[k]) {
                        // 1-based, matching audioUri.
                        case MediaStore.Audio.Media._ID: row[k] = i + 1; break;
                        case MediaStore.Audio.Media.DISPLAY_NAME: row[k] = f.getName(); break;
                        case MediaStore.Audio.Media.SIZE: row[k] = f.length(); break;
                        case MediaStore.Audio.Media.DURATION: row[k] = durationMs(f); break;
                        // Any other requested column gets the file's absolute path.
                        default: row[k] = f.getAbsolutePath();
                    }
                }
                c.addRow(row);
            }
            return c;
        }

        private static long durationMs(File f) {
            try {
                Wav w = Wav.read(f);
                // 16-bit samples are 2 bytes each; for example, 7 s of 44100 Hz stereo is 1234800
                // bytes, which gives 1234800000 / 176400 = 7000 ms.
                return w.data.length * 1000L / (2L * w.channels * w.rate);
            } catch (Exception e) {
                // A file that can't be parsed reports a duration of 0.
                return 0;
            }
        }

        @Override
        public String getType(Uri uri) {
            return "audio/wav";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The store is read-only: inserts return null, and delete and update change 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A 16-bit PCM WAV file: its rate, channels and sample bytes. */
    static final class Wav {
        int rate;
        int channels;
        byte[] data;

        /**
         * Skips the 12-byte RIFF header, then walks chunks, each an 8-byte id and length. Only
         * channels and rate are read from fmt; the data bytes are taken as 16-bit little-endian by
         * every caller. Returns at the data chunk, so only an fmt chunk before it counts.
         */
        static Wav read(File f) throws Exception {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            Wav w = new Wav();
            b.position(12);
            while (b.remaining() >= 8) {
                int id = b.getInt(), len = b.getInt();
                if (id == 0x20746d66) { // "fmt "
                    // Absolute gets leave the position at the chunk body's start, so the skip
                    // below still lands on the next chunk.
                    w.channels = b.getShort(b.position() + 2);
                    w.rate = b.getInt(b.position() + 4);
                } else if (id == 0x61746164) { // "data"
                    // A data length larger than the bytes present is cut to what the file holds.
                    w.data = new byte[Math.min(len, b.remaining())];
                    b.get(w.data);
                    return w;
                }
                // Chunks are padded to even length; a body of 7 bytes skips 8.
                b.position(b.position() + len + (len & 1));
            }
            // Reached when the file has no data chunk.
            throw new IllegalArgumentException("not a PCM WAV file: " + f);
        }

        /** The microphone's view of it: 16 kHz mono, nearest sample. */
        short[] mono16k() {
            ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // Frames are whole samples across all channels; a trailing partial frame is dropped.
            int frames = data.length / (2 * channels);
            // For example, 7 s at 44100 Hz is 308700 frames, giving 112000 output samples; the
            // long arithmetic avoids overflow, since i * rate passes the int range on long files.
            short[] out = new short[(int) ((long) frames * 16000 / rate)];
            for (int i = 0; i < out.length; i++) {
                // Nearest-lower source frame: at 44100 Hz, output 1 maps to frame 2, since 44100 /
                // 16000 is about 2.76.
                int f = (int) ((long) i * rate / 16000), s = 0;
                // Summing in an int keeps 16-bit channels from overflowing; the division below
                // truncates toward zero.
                for (int ch = 0; ch < channels; ch++) s += b.getShort((f * channels + ch) * 2);
                out[i] = (short) (s / channels);
            }
            return out;
        }
    }
}
