/*
 * Holds the integer flag sets and value objects that cross the JNI bridge. StreamConfig.defaults
 * ORs a FORMAT_ value with an OPT_ flag into one int, with FORMAT_ values in the low bits and OPT_
 * flags from bit 4 up. DOM_ flags form a separate eleven-bit mask. InitOptions and StreamConfig
 * carry settings into SnapSttEngine.create and createStream. Segment, XRayInfo and StreamResult
 * carry results back, and every String field among them is normalized so it is never null.
 */
package com.privomex.stt;

/** Data models and constants shared by SnapSTT APIs. */
public final class SnapSttModels {
    private SnapSttModels() {}

    /**
     * FORMAT_ values fit in bits 0 and 1, below the lowest OPT_ bit (1 << 4 = 16), so a format and
     * options can share one int without collision. For example, FORMAT_KOREAN |
     * OPT_ENABLE_PUNCTUATION = 1 | 1024 = 1025.
     */
    public static final int FORMAT_COMMA = 0;
    public static final int FORMAT_KOREAN = 1;
    public static final int FORMAT_RAW = 2;

    /**
     * One bit per domain, using bits 0 to 10. DOM_NONE sets none of them.
     */
    public static final int DOM_NONE = 0;
    public static final int DOM_PER = 1 << 0;
    public static final int DOM_LOC_ADDR = 1 << 1;
    public static final int DOM_LOC_GLOBAL = 1 << 2;
    public static final int DOM_ORG_CORP = 1 << 3;
    public static final int DOM_WEB_URL = 1 << 4;
    public static final int DOM_MED_BIO = 1 << 5;
    public static final int DOM_FOOD_LIFE = 1 << 6;
    public static final int DOM_TECH_PROD = 1 << 7;
    public static final int DOM_SPORTS = 1 << 8;
    public static final int DOM_CULTURE_MEDIA = 1 << 9;
    public static final int DOM_FIN_ECON_LAW = 1 << 10;
    /**
     * (1 << 11) - 1 = 2047 sets bits 0 through 10, exactly the eleven flags above. A domain flag
     * at bit 11 would need this raised to (1 << 12) - 1.
     */
    public static final int DOM_ALL = (1 << 11) - 1;

    /**
     * No OPT_ flag uses bits 0 to 3, which leaves room for the FORMAT_ value. Each flag is a
     * distinct bit from 4 to 14, so their declaration order has no effect.
     */
    public static final int OPT_CONVERT_NATIVE_UNDER_20 = 1 << 4;
    public static final int OPT_UNIT_KOREAN = 1 << 5;
    public static final int OPT_MEASURE_KOREAN = 1 << 6;
    public static final int OPT_MEASURE_SPOKEN = 1 << 7;
    public static final int OPT_PREFER_ENGLISH_LOANWORDS = 1 << 8;
    public static final int OPT_PREFER_NUMERIC_SYMBOLS = 1 << 9;
    public static final int OPT_ENABLE_PUNCTUATION = 1 << 10;
    public static final int OPT_POSTPOS_CORRECTION = 1 << 11;
    public static final int OPT_HOMOPHONE_HEAD = 1 << 12;
    public static final int OPT_CLEAN_DISFLUENCY = 1 << 14;
    public static final int OPT_PERCENT_SPOKEN_ONLY = 1 << 13;

    /**
     * Consecutive values 0 to 2, not single bits like the flags above.
     */
    public static final int STYLE_AS_IS = 0;
    public static final int STYLE_COLLOQUIAL = 1;
    public static final int STYLE_ORTHOGRAPHIC = 2;

    /**
     * Settings for SnapSttEngine.create. Booleans are sent as 1 or 0, and numThreads goes down
     * unchanged.
     */
    public static final class InitOptions {
        public final boolean enableSemanticRescoring;
        public final boolean enableVad;
        public final int numThreads;

        public InitOptions(boolean enableSemanticRescoring, boolean enableVad, int numThreads) {
            this.enableSemanticRescoring = enableSemanticRescoring;
            this.enableVad = enableVad;
            this.numThreads = numThreads;
        }

        /**
         * Semantic rescoring and VAD are on and numThreads is 0. create also uses these defaults
         * when given null options.
         */
        public static InitOptions defaults() {
            return new InitOptions(true, true, 0);
        }
    }

    /**
     * Settings for SnapSttEngine.createStream. Sample counts are at sampleRate, so their length in
     * seconds depends on it.
     */
    public static final class StreamConfig {
        public final int sampleRate;
        public final int formatMode;
        public final int maxWindowSamples;
        public final int minInferenceSamples;
        public final boolean enableVad;
        public final float vadThreshold;
        public final boolean enableAgc;
        public final float targetRms;

        public StreamConfig(
                int sampleRate,
                int formatMode,
                int maxWindowSamples,
                int minInferenceSamples,
                boolean enableVad,
                float vadThreshold,
                boolean enableAgc,
                float targetRms) {
            this.sampleRate = sampleRate;
            this.formatMode = formatMode;
            this.maxWindowSamples = maxWindowSamples;
            this.minInferenceSamples = minInferenceSamples;
            this.enableVad = enableVad;
            this.vadThreshold = vadThreshold;
            this.enableAgc = enableAgc;
            this.targetRms = targetRms;
        }

        /**
         * At 16000 Hz, maxWindowSamples 16000 * 30 = 480000 is 30 seconds, and minInferenceSamples
         * 4000 is 0.25 seconds. formatMode is 1 | 1024 = 1025.
         */
        public static StreamConfig defaults() {
            return new StreamConfig(
                    16000,
                    FORMAT_KOREAN | OPT_ENABLE_PUNCTUATION,
                    16000 * 30,
                    4000,
                    true,
                    0.5f,
                    true,
                    0.07f);
        }
    }

    /**
     * One timed piece of transcript from the segment APIs. Null strings from the native side
     * become "" here.
     */
    public static final class Segment {
        public final float startSec;
        public final float endSec;
        public final float latencyMs;
        public final int utteranceGroup;
        public final int utteranceSegIdx;
        public final String text;
        public final String rawSigB;

        public Segment(
                float startSec,
                float endSec,
                float latencyMs,
                int utteranceGroup,
                int utteranceSegIdx,
                String text,
                String rawSigB) {
            this.startSec = startSec;
            this.endSec = endSec;
            this.latencyMs = latencyMs;
            this.utteranceGroup = utteranceGroup;
            this.utteranceSegIdx = utteranceSegIdx;
            this.text = (text != null) ? text : "";
            this.rawSigB = (rawSigB != null) ? rawSigB : "";
        }
    }

    /**
     * Timing data returned by getLastXRay. Only rawSigB is normalized, and the numbers are stored
     * as given.
     */
    public static final class XRayInfo {
        public final double audioSec;
        public final double melMs;
        public final double conformerMs;
        public final double ctcMs;
        public final double arbiterMs;
        public final double morphMs;
        public final double itnMs;
        public final double totalMs;
        public final double fps;
        public final double rtf;
        public final String rawSigB;

        public XRayInfo(
                double audioSec,
                double melMs,
                double conformerMs,
                double ctcMs,
                double arbiterMs,
                double morphMs,
                double itnMs,
                double totalMs,
                double fps,
                double rtf,
                String rawSigB) {
            this.audioSec = audioSec;
            this.melMs = melMs;
            this.conformerMs = conformerMs;
            this.ctcMs = ctcMs;
            this.arbiterMs = arbiterMs;
            this.morphMs = morphMs;
            this.itnMs = itnMs;
            this.totalMs = totalMs;
            this.fps = fps;
            this.rtf = rtf;
            this.rawSigB = (rawSigB != null) ? rawSigB : "";
        }
    }

    /**
     * One streaming result from stepAuto or finalizeStream. isFinal is kept as the int delivered,
     * not turned into a boolean.
     */
    public static final class StreamResult {
        public final String text;
        public final String committedText;
        public final String partialText;
        public final int isFinal;
        public final int numFrames;
        public final float latencyMs;
        public final float committedAudioSec;
        public final int boundaryFlags;
        public final float vadProb;
        public final float rms;

        public StreamResult(
                String text,
                String committedText,
                String partialText,
                int isFinal,
                int numFrames,
                float latencyMs,
                float committedAudioSec,
                int boundaryFlags,
                float vadProb,
                float rms) {
            this.text = (text != null) ? text : "";
            this.committedText = (committedText != null) ? committedText : "";
            this.partialText = (partialText != null) ? partialText : "";
            this.isFinal = isFinal;
            this.numFrames = numFrames;
            this.latencyMs = latencyMs;
            this.committedAudioSec = committedAudioSec;
            this.boundaryFlags = boundaryFlags;
            this.vadProb = vadProb;
            this.rms = rms;
        }

        /**
         * boundaryFlags uses bit 0 as the open-line flag and bits 1 and 2 as a two-bit join mode
         * from 0 to 3. For example, boundaryFlags 5 (binary 101) gives isLineOpen true and
         * leadJoinMode (5 >> 1) & 3 = 2.
         */
        public boolean isLineOpen() { return (boundaryFlags & 1) != 0; }
        public int leadJoinMode() { return (boundaryFlags >> 1) & 0x3; }
    }
}
