/*
 * Declares the native entry points the wrappers call and loads the libraries behind them when the
 * class is first used. Handles are plain longs owned by SnapSttEngine and SnapSttStream. This
 * class keeps no state and checks nothing, so any handle passed here goes straight to native code.
 * Boolean inputs are passed as 1 or 0 ints.
 */
package com.privomex.stt;

/** Internal JNI bridge. Public callers should prefer SnapSttEngine/SnapSttStream wrappers. */
final class SnapSttNative {
    static {
        // snap_stt is always loaded first. If nativeVersion then returns null, or is unbound and
        // throws UnsatisfiedLinkError, snap_stt_jni is loaded too, so the JNI symbols may come
        // from either library. A failure to load snap_stt itself is not caught, and the class
        // fails to initialize.
        System.loadLibrary("snap_stt");
        try {
            if (nativeVersion() == null) {
                System.loadLibrary("snap_stt_jni");
            }
        } catch (UnsatisfiedLinkError ignored) {
            System.loadLibrary("snap_stt_jni");
        }
    }

    private SnapSttNative() {}

    static native String nativeVersion();
    static native String nativeGetLastError();
    static native int nativeSetLicenseFile(String licensePath);
    static native int nativeSetLicenseJson(String licenseJson);
    /**
     * SnapSttEngine.getActiveLicenseInfo passes 0 here in place of an engine handle.
     */
    static native String nativeGetLicenseInfo(long handle);
    /**
     * SnapSttEngine.create always passes "" as the second argument.
     */
    static native long nativeCreate(
            String spakOrModelsPath,
            String modelsDirOrEmpty,
            int enableSemanticRescoring,
            int enableVad,
            int numThreads);
    static native void nativeDestroy(long handle);
    static native String nativeTranscribeFile(long handle, String wavPath, int chunkMs);
    static native String nativeTranscribePcm16(long handle, short[] pcm16, int offset, int count, int sampleRate);
    static native String nativeTranscribePcmFloat(long handle, float[] pcmFloat, int offset, int count, int sampleRate);
    static native SnapSttModels.Segment[] nativeTranscribeFileSegments(
            long handle, String wavPath, int chunkMs, int segmentMs);
    static native SnapSttModels.Segment[] nativeTranscribePcm16Segments(
            long handle, short[] pcm16, int offset, int count, int sampleRate, int segmentMs);
    static native SnapSttModels.XRayInfo nativeGetLastXRay(long handle);
    static native void nativeSetOutputStyle(long handle, int mode);
    static native void nativeSetFormatMode(long handle, int mode);
    static native void nativeSetStutterFilter(long handle, int enabled);
    static native void nativeSetAnchorBoost(long handle, int enabled);
    static native int nativeGetAnchorBoost(long handle);
    static native void nativeSetDomainOptions(long handle, int opts);
    static native void nativeSetPartialInterval(long handle, float seconds);
    static native int nativeAddUserWord(long handle, String errWord, String correctWord, float boost);
    static native int nativeRemoveUserWord(long handle, String errWord);
    static native void nativeClearUserWords(long handle);
    /**
     * Takes an engine handle. SnapSttEngine treats a 0 return as failure, and a nonzero stream
     * handle is later released by nativeStreamDestroy.
     */
    static native long nativeStreamCreate(
            long handle,
            int sampleRate,
            int formatMode,
            int maxWindowSamples,
            int minInferenceSamples,
            int enableVad,
            float vadThreshold,
            int enableAgc,
            float targetRms);
    static native void nativeStreamDestroy(long streamHandle);
    static native int nativeStreamFeedPcm16(long streamHandle, short[] pcm16, int offset, int count);
    static native int nativeStreamFeedFloat(long streamHandle, float[] pcmFloat, int offset, int count);
    static native SnapSttModels.StreamResult nativeStreamStepAuto(long streamHandle);
    static native SnapSttModels.StreamResult nativeStreamFinalize(long streamHandle);
    static native void nativeStreamReset(long streamHandle);
    static native void nativeStreamSetOptions(
            long streamHandle,
            int formatMode,
            int enableVad,
            float vadThreshold,
            int enableAgc,
            float targetRms);
    static native boolean nativeStreamIsSpeechActive(long streamHandle);
    static native float nativeStreamGetLastVadProb(long streamHandle);
    static native float nativeStreamGetLastRms(long streamHandle);
}
