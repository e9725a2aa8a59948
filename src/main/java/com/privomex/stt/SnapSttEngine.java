/*
 * Wraps one native recognizer handle as a Java object. create asks the bridge for a handle and
 * throws if it gets 0. Every instance method fetches the handle through requireHandle and forwards
 * its arguments to the matching SnapSttNative call, and close releases the handle once. Null
 * strings or arrays from the bridge become "", an empty list or "{}". Licence, version and
 * last-error calls are static and need no engine. Streams are made from an open engine but hold
 * their own handle and are closed on their own.
 */
package com.privomex.stt;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** SnapSTT native STT engine wrapper. */
public final class SnapSttEngine implements AutoCloseable {
    /**
     * Native engine handle, with 0 meaning closed. It is read and written only inside synchronized
     * methods, so close and requireHandle see each other's writes.
     */
    private long nativeHandle;

    private SnapSttEngine(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    public static String version() {
        return SnapSttNative.nativeVersion();
    }

    public static String getLastError() {
        return SnapSttNative.nativeGetLastError();
    }

    /**
     * A null or empty path returns -1 without a native call. Otherwise the native status code is
     * returned unchanged. setLicenseJson applies the same guard.
     */
    public static int setLicenseFile(String licensePath) {
        if (licensePath == null || licensePath.isEmpty()) {
            return -1;
        }
        return SnapSttNative.nativeSetLicenseFile(licensePath);
    }

    public static int setLicenseJson(String licenseJson) {
        if (licenseJson == null || licenseJson.isEmpty()) {
            return -1;
        }
        return SnapSttNative.nativeSetLicenseJson(licenseJson);
    }

    /**
     * Passes 0 in place of an engine handle, so this works before any engine exists. A null reply
     * becomes the empty JSON object "{}".
     */
    public static String getActiveLicenseInfo() {
        String info = SnapSttNative.nativeGetLicenseInfo(0);
        return info == null ? "{}" : info;
    }

    public String getLicenseInfo() {
        String info = SnapSttNative.nativeGetLicenseInfo(requireHandle());
        return info == null ? "{}" : info;
    }

    public static SnapSttEngine create(String spakOrModelsPath) {
        return create(spakOrModelsPath, SnapSttModels.InitOptions.defaults());
    }

    public static SnapSttEngine create(
            String spakOrModelsPath,
            SnapSttModels.InitOptions options) {
        // A bad path is rejected here with IllegalArgumentException instead of being sent down to
        // produce a 0 handle.
        if (spakOrModelsPath == null || spakOrModelsPath.isEmpty()) {
            throw new IllegalArgumentException("spakOrModelsPath must not be empty");
        }
        SnapSttModels.InitOptions resolvedOptions =
                (options != null) ? options : SnapSttModels.InitOptions.defaults();
        // Booleans cross JNI as 1 or 0, and numThreads goes down unchanged. The second argument is
        // always "", so only the first path is ever given.
        long handle = SnapSttNative.nativeCreate(
                spakOrModelsPath,
                "",
                resolvedOptions.enableSemanticRescoring ? 1 : 0,
                resolvedOptions.enableVad ? 1 : 0,
                resolvedOptions.numThreads);
        // A 0 handle signals native failure. The message includes the last native error text so
        // the cause stays in the exception.
        if (handle == 0) {
            throw new IllegalStateException(
                    "SnapSttEngine.create failed: " + SnapSttNative.nativeGetLastError());
        }
        return new SnapSttEngine(handle);
    }

    public synchronized boolean isClosed() {
        return nativeHandle == 0;
    }

    /**
     * Every instance call goes through this, so any use after close throws IllegalStateException
     * instead of passing 0 to native code.
     */
    private synchronized long requireHandle() {
        if (nativeHandle == 0) {
            throw new IllegalStateException("SnapSttEngine is already closed");
        }
        return nativeHandle;
    }

    public String transcribeFile(String wavPath) {
        return transcribeFile(wavPath, -1);
    }

    /**
     * A null reply becomes "", so callers never see null text. The one-argument overload passes
     * chunkMs -1.
     */
    public String transcribeFile(String wavPath, int chunkMs) {
        String out = SnapSttNative.nativeTranscribeFile(requireHandle(), wavPath, chunkMs);
        return out != null ? out : "";
    }

    public String transcribePcm16(short[] pcm16, int offset, int count) {
        return transcribePcm16(pcm16, offset, count, -1);
    }

    /**
     * offset and count select the slice of pcm16 to send. The shorter overload passes sampleRate
     * -1.
     */
    public String transcribePcm16(short[] pcm16, int offset, int count, int sampleRate) {
        String out = SnapSttNative.nativeTranscribePcm16(requireHandle(), pcm16, offset, count, sampleRate);
        return out != null ? out : "";
    }

    public String transcribePcmFloat(float[] pcmFloat, int offset, int count, int sampleRate) {
        String out = SnapSttNative.nativeTranscribePcmFloat(requireHandle(), pcmFloat, offset, count, sampleRate);
        return out != null ? out : "";
    }

    public List<SnapSttModels.Segment> transcribeFileSegments(
            String wavPath,
            int chunkMs,
            int segmentMs) {
        // A null array becomes an immutable empty list. Otherwise Arrays.asList wraps the returned
        // array in a fixed-size list, so add or remove on the result throws
        // UnsupportedOperationException.
        SnapSttModels.Segment[] arr =
                SnapSttNative.nativeTranscribeFileSegments(requireHandle(), wavPath, chunkMs, segmentMs);
        return (arr != null) ? Arrays.asList(arr) : Collections.emptyList();
    }

    public List<SnapSttModels.Segment> transcribePcm16Segments(
            short[] pcm16,
            int offset,
            int count,
            int sampleRate,
            int segmentMs) {
        SnapSttModels.Segment[] arr = SnapSttNative.nativeTranscribePcm16Segments(
                requireHandle(), pcm16, offset, count, sampleRate, segmentMs);
        return (arr != null) ? Arrays.asList(arr) : Collections.emptyList();
    }

    /**
     * Unlike the text methods, the native result is returned as is, with no null fallback.
     */
    public SnapSttModels.XRayInfo getLastXRay() {
        return SnapSttNative.nativeGetLastXRay(requireHandle());
    }

    /**
     * These setters do no range check, and whatever int is given goes down unchanged.
     */
    public void setOutputStyle(int style) {
        SnapSttNative.nativeSetOutputStyle(requireHandle(), style);
    }

    public void setFormatMode(int mode) {
        SnapSttNative.nativeSetFormatMode(requireHandle(), mode);
    }

    /**
     * Booleans become 1 or 0 for the bridge, and getAnchorBoost maps any nonzero reply back to
     * true.
     */
    public void setStutterFilter(boolean on) {
        SnapSttNative.nativeSetStutterFilter(requireHandle(), on ? 1 : 0);
    }

    public void setAnchorBoost(boolean on) {
        SnapSttNative.nativeSetAnchorBoost(requireHandle(), on ? 1 : 0);
    }

    public boolean getAnchorBoost() {
        return SnapSttNative.nativeGetAnchorBoost(requireHandle()) != 0;
    }

    public void setDomainOptions(int opts) {
        SnapSttNative.nativeSetDomainOptions(requireHandle(), opts);
    }

    public void setPartialIntervalSec(float secs) {
        SnapSttNative.nativeSetPartialInterval(requireHandle(), secs);
    }

    /**
     * Returns the native status code unchanged, with no Java-side check on the words or the boost.
     */
    public int addUserWord(String errWord, String correctWord, float boost) {
        return SnapSttNative.nativeAddUserWord(requireHandle(), errWord, correctWord, boost);
    }

    public int removeUserWord(String errWord) {
        return SnapSttNative.nativeRemoveUserWord(requireHandle(), errWord);
    }

    public void clearUserWords() {
        SnapSttNative.nativeClearUserWords(requireHandle());
    }

    public SnapSttStream createStream() {
        return createStream(SnapSttModels.StreamConfig.defaults());
    }

    /**
     * A null config falls back to StreamConfig.defaults(). The stream is created from this
     * engine's handle, but this engine's close does not close it.
     */
    public SnapSttStream createStream(SnapSttModels.StreamConfig config) {
        SnapSttModels.StreamConfig resolved =
                (config != null) ? config : SnapSttModels.StreamConfig.defaults();
        long streamHandle = SnapSttNative.nativeStreamCreate(
                requireHandle(),
                resolved.sampleRate,
                resolved.formatMode,
                resolved.maxWindowSamples,
                resolved.minInferenceSamples,
                resolved.enableVad ? 1 : 0,
                resolved.vadThreshold,
                resolved.enableAgc ? 1 : 0,
                resolved.targetRms);
        // Uses the same 0-means-failure rule as create, with the native error text in the message.
        if (streamHandle == 0) {
            throw new IllegalStateException(
                    "SnapSttEngine.createStream failed: " + SnapSttNative.nativeGetLastError());
        }
        return new SnapSttStream(streamHandle);
    }

    @Override
    public synchronized void close() {
        // Zeroing after destroy makes close idempotent. A second close does nothing, and later
        // calls throw through requireHandle.
        if (nativeHandle != 0) {
            SnapSttNative.nativeDestroy(nativeHandle);
            nativeHandle = 0;
        }
    }
}
