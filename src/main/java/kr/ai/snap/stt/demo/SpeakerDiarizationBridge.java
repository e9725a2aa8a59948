/*
 * Java side of a native library that adds speaker diarization, segment-by-segment batch
 * transcription, audio resampling and a clock check to a SnapSttEngine. A static initializer loads
 * the library once and uses reflection to reach the engine's private native handle. Each engine
 * call reads that handle and does nothing, or returns an empty result, when the handle is 0, so
 * callers need no separate guard. Resampler handles are made and owned by the native side and
 * handed back to the caller as plain longs. Results that come back through output arrays are
 * copied into the small SpeakerInfo and BatchSegment value classes.
 */
package kr.ai.snap.stt.demo;

import android.util.Log;

import com.privomex.stt.SnapSttEngine;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class SpeakerDiarizationBridge {

    private static final String TAG = "SnapDemoDiar";
    static final float DEFAULT_THRESHOLD = 0.54f;
    static final int DEFAULT_MAX_SPEAKERS = 8;

    /**
     * Both are fixed once in the static block; either failing there turns off every engine-bound
     * feature for the life of the process.
     */
    private static final boolean LIB_LOADED;
    private static final Field HANDLE_FIELD;

    static {
        // Loading failures are caught as Throwable because a missing or incompatible library shows
        // up as an Error such as UnsatisfiedLinkError, not an Exception.
        boolean loaded = false;
        try {
            System.loadLibrary("snap_demo_diar");
            loaded = true;
        } catch (Throwable t) {
            Log.w(TAG, "Failed to load libsnap_demo_diar.so", t);
        }
        LIB_LOADED = loaded;

        // 엔진의 native 핸들은 리플렉션으로 읽는다
        Field handleField = null;
        try {
            // The handle is a field of the engine class itself, so this lookup does not depend on
            // the native library having loaded.
            handleField = SnapSttEngine.class.getDeclaredField("nativeHandle");
            handleField.setAccessible(true);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to reflect SnapSttEngine.nativeHandle", t);
        }
        HANDLE_FIELD = handleField;
    }

    private SpeakerDiarizationBridge() {
    }

    /**
     * The library and field checks short-circuit ahead of the native call, so nativeIsAvailable is
     * never invoked when the library failed to load.
     */
    static boolean isSupported() {
        return LIB_LOADED && HANDLE_FIELD != null && nativeIsAvailable();
    }

    static boolean isBatchSegmentsSupported() {
        return LIB_LOADED && HANDLE_FIELD != null && nativeIsBatchSegmentsAvailable();
    }

    /**
     * 0 means no usable engine: null engine, missing field, library not loaded, or a failed read;
     * each public engine method treats 0 as a no-op.
     */
    private static long getHandle(SnapSttEngine engine) {
        if (engine == null || HANDLE_FIELD == null || !LIB_LOADED) return 0L;
        try {
            return HANDLE_FIELD.getLong(engine);
        } catch (Throwable t) {
            Log.w(TAG, "Cannot read SnapSttEngine.nativeHandle", t);
            return 0L;
        }
    }

    static void setEnabled(SnapSttEngine engine, boolean enabled, float threshold, int maxSpeakers) {
        long handle = getHandle(engine);
        if (handle == 0L) return;
        nativeSetEnabled(handle, enabled, threshold, maxSpeakers);
    }

    static void resetSpeakers(SnapSttEngine engine) {
        long handle = getHandle(engine);
        if (handle == 0L) return;
        nativeResetSpeakers(handle);
    }

    static SpeakerInfo getLastSpeaker(SnapSttEngine engine) {
        long handle = getHandle(engine);
        if (handle == 0L) return null;
        // Single-element arrays act as output parameters that the native call fills; -1 stays as
        // the id if nothing is written.
        int[] outId = new int[] { -1 };
        float[] outSimilarity = new float[] { 0.0f };
        String label = nativeGetLastSpeaker(handle, outId, outSimilarity);
        int speakerId = outId[0];
        // A negative id or an empty label means no speaker has been identified yet, and the caller
        // gets null.
        if (speakerId < 0 || label == null || label.isEmpty()) return null;
        return new SpeakerInfo(speakerId, outSimilarity[0], label);
    }

    static void setSegmentationOptions(SnapSttEngine engine,
                                       float vadThreshold,
                                       float minSpeechMs,
                                       float minSilenceMs,
                                       float splitSilenceMs,
                                       float maxSegmentMs,
                                       float overlapMs) {
        long handle = getHandle(engine);
        if (handle == 0L) return;
        // The two enrollment deltas are fixed here and sent with every call; callers can only set
        // the segmentation values.
        final float minSimilarityDeltaEnroll = 0.16f;
        final float minQualityDeltaEnroll = 0.020f;
        nativeSetSegmentationOptions(handle,
            vadThreshold, minSpeechMs, minSilenceMs, splitSilenceMs, maxSegmentMs, overlapMs,
            minSimilarityDeltaEnroll, minQualityDeltaEnroll);
    }

    /**
     * Expects 16 kHz mono float samples; returns an empty list for a 0 handle, empty input or
     * missing batch support, without calling into native code.
     */
    static List<BatchSegment> transcribeSegments(SnapSttEngine engine,
                                                 float[] audioSamples16kMono,
                                                 int language) {
        long handle = getHandle(engine);
        if (handle == 0L || audioSamples16kMono == null || audioSamples16kMono.length == 0) {
            return Collections.emptyList();
        }
        if (!isBatchSegmentsSupported()) {
            return Collections.emptyList();
        }
        // 출력 배열 크기: 1.5초당 한 구간 추정 + 여유 64, 64~2048로 제한
        final int cap;
        {
            final double audioSec = audioSamples16kMono.length / 16000.0;
            final int est = (int) (audioSec / 1.5) + 64;
            // Example: 60 s of audio is 960,000 samples, 60 / 1.5 = 40, plus 64 gives 104 slots;
            // one hour gives 2,464, clamped to 2,048.
            cap = Math.max(64, Math.min(2048, est));
        }
        String[] outText = new String[cap];
        String[] outSpeakerLabel = new String[cap];
        int[] outSpeakerId = new int[cap];
        float[] outSimilarity = new float[cap];
        float[] outLatencyMs = new float[cap];
        // The native call fills the parallel output arrays index by index and returns how many
        // segments it wrote.
        int count = nativeTranscribeSegments(handle,
            audioSamples16kMono, language,
            outText, outSpeakerLabel, outSpeakerId, outSimilarity, outLatencyMs);
        if (count <= 0) return Collections.emptyList();

        List<BatchSegment> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Segments whose text is null or only whitespace are dropped, so the list can be
            // shorter than count.
            String text = outText[i] == null ? "" : outText[i].trim();
            if (text.isEmpty()) continue;
            out.add(new BatchSegment(
                text,
                outSpeakerId[i],
                outSimilarity[i],
                outSpeakerLabel[i],
                outLatencyMs[i]));
        }
        return out;
    }

    /**
     * Returns 0 when the library is not loaded; the other resampler methods treat a 0 handle as
     * nothing to do.
     */
    static long resamplerCreate(int outputSampleRate) {
        if (!LIB_LOADED) return 0L;
        return nativeResamplerCreate(outputSampleRate);
    }

    /**
     * Returns 0 without calling native code for a 0 handle, a null buffer or a byte count of zero
     * or less; otherwise the buffer, offset and length are passed through unchanged.
     */
    static int resamplerPushDirect(long handle, ByteBuffer directBuffer, int offset, int bytes,
                                   int encoding, int channelCount, boolean drainAll) {
        if (handle == 0L || directBuffer == null || bytes <= 0) return 0;
        return nativeResamplerPushDirect(handle, directBuffer, offset, bytes, encoding, channelCount, drainAll);
    }

    static int resamplerGetOutSamples(long handle) {
        return handle == 0L ? 0 : nativeResamplerGetOutSamples(handle);
    }

    /**
     * Never returns null: a 0 handle or a null native result both become an empty array.
     */
    static float[] resamplerFinish(long handle, boolean drainAll) {
        if (handle == 0L) return new float[0];
        float[] out = nativeResamplerFinish(handle, drainAll);
        return out != null ? out : new float[0];
    }

    /**
     * Returns 0, the normal result, when the library is not loaded, which leaves the decision to
     * DemoExpiryGuard's Java-side checks.
     */
    static int checkNativeDemoTime() {
        if (!LIB_LOADED) return 0;
        return nativeCheckDemoTime();
    }

    private static native int nativeCheckDemoTime();

    private static native boolean nativeIsAvailable();

    private static native boolean nativeIsBatchSegmentsAvailable();

    private static native void nativeSetEnabled(long handle, boolean enabled, float threshold, int maxSpeakers);

    private static native void nativeResetSpeakers(long handle);

    private static native String nativeGetLastSpeaker(long handle, int[] outSpeakerId, float[] outSimilarity);

    private static native void nativeSetSegmentationOptions(long handle,
                                                            float vadThreshold,
                                                            float minSpeechMs,
                                                            float minSilenceMs,
                                                            float splitSilenceMs,
                                                            float maxSegmentMs,
                                                            float overlapMs,
                                                            float minSimilarityDeltaEnroll,
                                                            float minQualityDeltaEnroll);

    private static native int nativeTranscribeSegments(long handle,
                                                       float[] audioSamples16kMono,
                                                       int language,
                                                       String[] outText,
                                                       String[] outSpeakerLabel,
                                                       int[] outSpeakerId,
                                                       float[] outSimilarity,
                                                       float[] outLatencyMs);

    private static native long nativeResamplerCreate(int outputSampleRate);

    private static native int nativeResamplerPushDirect(long handle, ByteBuffer directBuffer, int offset, int bytes,
                                                        int encoding, int channelCount, boolean drainAll);

    private static native int nativeResamplerGetOutSamples(long handle);

    private static native float[] nativeResamplerFinish(long handle, boolean drainAll);

    /**
     * Snapshot of the most recent speaker match; a null label is stored as an empty string.
     */
    static final class SpeakerInfo {
        final int speakerId;
        final float similarity;
        final String label;

        SpeakerInfo(int speakerId, float similarity, String label) {
            this.speakerId = speakerId;
            this.similarity = similarity;
            this.label = label == null ? "" : label;
        }
    }

    /**
     * One transcribed segment from batch mode; null text or label are stored as empty strings so
     * readers need no null checks.
     */
    static final class BatchSegment {
        final String text;
        final int speakerId;
        final float similarity;
        final String speakerLabel;
        final float latencyMs;

        BatchSegment(String text, int speakerId, float similarity, String speakerLabel, float latencyMs) {
            this.text = text == null ? "" : text;
            this.speakerId = speakerId;
            this.similarity = similarity;
            this.speakerLabel = speakerLabel == null ? "" : speakerLabel;
            this.latencyMs = latencyMs;
        }
    }
}
