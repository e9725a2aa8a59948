/*
 * Owns one native streaming-session handle made by SnapSttEngine.createStream and forwards each
 * call to the bridge with it. Audio goes in through feedPcm16 or feedFloat. Results come out of
 * stepAuto or finalizeStream as StreamResult, and setDynamicOptions changes settings on the open
 * session. After close the handle is 0 and every other method throws IllegalStateException.
 */
package com.privomex.stt;

/** Streaming session wrapper. */
public final class SnapSttStream implements AutoCloseable {
    private long nativeHandle;

    /**
     * Package-private, so only SnapSttEngine.createStream makes streams, and only after checking
     * the handle is nonzero.
     */
    SnapSttStream(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    private synchronized long requireHandle() {
        if (nativeHandle == 0) {
            throw new IllegalStateException("SnapSttStream is already closed");
        }
        return nativeHandle;
    }

    public synchronized int feedPcm16(short[] pcm16, int offset, int count) {
        return SnapSttNative.nativeStreamFeedPcm16(requireHandle(), pcm16, offset, count);
    }

    public synchronized int feedFloat(float[] pcmFloat, int offset, int count) {
        return SnapSttNative.nativeStreamFeedFloat(requireHandle(), pcmFloat, offset, count);
    }

    /**
     * The bridge's result is returned as is, with no null fallback added here.
     */
    public synchronized SnapSttModels.StreamResult stepAuto() {
        return SnapSttNative.nativeStreamStepAuto(requireHandle());
    }

    public synchronized SnapSttModels.StreamResult finalizeStream() {
        return SnapSttNative.nativeStreamFinalize(requireHandle());
    }

    public synchronized void reset() {
        SnapSttNative.nativeStreamReset(requireHandle());
    }

    public synchronized boolean isSpeechActive() {
        return SnapSttNative.nativeStreamIsSpeechActive(requireHandle());
    }

    public synchronized float getLastVadProb() {
        return SnapSttNative.nativeStreamGetLastVadProb(requireHandle());
    }

    public synchronized float getLastRms() {
        return SnapSttNative.nativeStreamGetLastRms(requireHandle());
    }

    public synchronized void setDynamicOptions(
            int formatMode,
            boolean enableVad,
            float vadThreshold,
            boolean enableAgc,
            float targetRms) {
        SnapSttNative.nativeStreamSetOptions(requireHandle(),
                formatMode,
                enableVad ? 1 : 0,
                vadThreshold,
                enableAgc ? 1 : 0,
                targetRms);
    }

    @Override
    public synchronized void close() {
        // Zeroing the handle makes a repeated close a no-op and blocks later use through
        // requireHandle.
        if (nativeHandle != 0) {
            SnapSttNative.nativeStreamDestroy(nativeHandle);
            nativeHandle = 0;
        }
    }
}
