/*
 * STAND-IN for libsnap_demo_diar, the demo app's native helper library: the real one cannot be
 * had here. It implements every native that kr.ai.snap.stt.demo.SpeakerDiarizationBridge
 * declares:
 *   - clock check with DemoExpiryGuard's bounds (0 ok, 1 at or past the hard expiry, 2 before the
 *     floor); it only ever refuses, never grants;
 *   - speaker labels: a voice feature (log energies of eight bands, 100-1700 Hz, zero mean) per
 *     piece of audio, compared by cosine similarity with up to maxSpeakers centroids; a new
 *     speaker below the threshold;
 *   - batch segments: splits 16 kHz audio by frame energy with the segmentation options and
 *     transcribes each piece through libsnap_stt's engine (the handle the two libraries share);
 *   - a streaming linear resampler from the decoder's rate, PCM16 or float, any channel count,
 *     to 16 kHz mono float.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* from libsnap_stt */
int snapstt_engine_live(jlong h);
char *snapstt_transcribe(jlong h, const float *x, int n);
int snapstt_last_audio(jlong h, float **x, int *n);

#define SR 16000
#define FRAME 320
#define NB 8
#define MAX_SPK 32
#define MAX_DIAR 64
#define HARD_EXPIRY_MS 1830265200000LL
#define MIN_VALID_EPOCH_MS 1797033600000LL

typedef struct {
    jlong engine;
    int enabled, maxSpk, nspk, lastSerial, lastId;
    float thr, lastSim;
    float cen[MAX_SPK][NB]; int count[MAX_SPK];
    float vadThr, minSpeechMs, minSilenceMs, splitSilenceMs, maxSegmentMs, overlapMs, enrollDelta, qualityDelta;
} Diar;

static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static Diar g_diar[MAX_DIAR];

/* The engine's diarization state, made with the defaults on first use. */
static Diar *diar(jlong h) {
    Diar *free_slot = NULL;
    for (int i = 0; i < MAX_DIAR; i++) {
        if (g_diar[i].engine == h) return &g_diar[i];
        if (!free_slot && g_diar[i].engine == 0) free_slot = &g_diar[i];
    }
    Diar *d = free_slot ? free_slot : &g_diar[0];
    *d = (Diar){h, 0, 8, 0, 0, -1, 0.54f, 0, {{0}}, {0}, 0.5f, 250, 300, 700, 15000, 100, 0.16f, 0.02f};
    return d;
}

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

/* ---- voice feature and speakers ---- */
static void feature(const float *x, int n, float *f) {
    static const float hz[NB] = {100, 150, 225, 340, 500, 760, 1140, 1700};
    double p[NB] = {0};
    for (int a = 0; a + FRAME <= n; a += FRAME) {
        for (int b = 0; b < NB; b++) {
            double c = 2 * cos(2 * M_PI * hz[b] / SR), s1 = 0, s2 = 0;
            for (int i = 0; i < FRAME; i++) {
                double s0 = x[a + i] + c * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            p[b] += s1 * s1 + s2 * s2 - c * s1 * s2;
        }
    }
    float mean = 0;
    for (int b = 0; b < NB; b++) mean += f[b] = (float)log10(p[b] + 1e-6);
    for (int b = 0; b < NB; b++) f[b] -= mean / NB;
}

static float cosine(const float *a, const float *b) {
    double ab = 0, aa = 0, bb = 0;
    for (int i = 0; i < NB; i++) { ab += a[i] * b[i]; aa += a[i] * a[i]; bb += b[i] * b[i]; }
    return aa > 0 && bb > 0 ? (float)(ab / sqrt(aa * bb)) : 0;
}

/* Best matching speaker; a new one below the threshold while there is room. */
static int identify(Diar *d, const float *x, int n, float *sim) {
    float f[NB];
    feature(x, n, f);
    int best = -1;
    float bs = -1;
    for (int i = 0; i < d->nspk; i++) {
        float s = cosine(f, d->cen[i]);
        if (s > bs) { bs = s; best = i; }
    }
    int limit = d->maxSpk < MAX_SPK ? d->maxSpk : MAX_SPK;
    if ((best < 0 || bs < d->thr) && d->nspk < limit) {
        best = d->nspk++;
        memcpy(d->cen[best], f, sizeof f);
        d->count[best] = 1;
        bs = 1;
    } else if (bs >= d->thr + d->enrollDelta) {
        int k = ++d->count[best];
        for (int i = 0; i < NB; i++) d->cen[best][i] += (f[i] - d->cen[best][i]) / k;
    }
    *sim = bs;
    return best;
}

static jstring label_of(JNIEnv *env, int id) {
    char s[32];
    snprintf(s, sizeof s, "화자 %d", id + 1);
    return (*env)->NewStringUTF(env, s);
}

#define JN(name) Java_kr_ai_snap_stt_demo_SpeakerDiarizationBridge_##name

JNIEXPORT jint JNICALL JN(nativeCheckDemoTime)(JNIEnv *env, jclass c) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    long long ms = (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
    return ms >= HARD_EXPIRY_MS ? 1 : ms < MIN_VALID_EPOCH_MS ? 2 : 0;
}

/* Loaded means linked against libsnap_stt, whose engines this library works on. */
JNIEXPORT jboolean JNICALL JN(nativeIsAvailable)(JNIEnv *env, jclass c) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JN(nativeIsBatchSegmentsAvailable)(JNIEnv *env, jclass c) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JN(nativeSetEnabled)(JNIEnv *env, jclass c, jlong h, jboolean enabled, jfloat thr, jint maxSpk) {
    pthread_mutex_lock(&g_mu);
    Diar *d = diar(h);
    d->enabled = enabled;
    d->thr = thr;
    d->maxSpk = maxSpk > 0 ? maxSpk : 1;
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL JN(nativeResetSpeakers)(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&g_mu);
    Diar *d = diar(h);
    d->nspk = 0;
    d->lastId = -1;
    d->lastSerial = 0;
    pthread_mutex_unlock(&g_mu);
}

/* Labels the engine's last recognized region once; later calls repeat that answer. */
JNIEXPORT jstring JNICALL JN(nativeGetLastSpeaker)(JNIEnv *env, jclass c, jlong h, jintArray outId, jfloatArray outSim) {
    float *x;
    int n;
    int serial = snapstt_last_audio(h, &x, &n);
    pthread_mutex_lock(&g_mu);
    Diar *d = diar(h);
    if (d->enabled && serial != 0 && serial != d->lastSerial) {
        d->lastId = identify(d, x, n, &d->lastSim);
        d->lastSerial = serial;
    }
    int id = d->enabled ? d->lastId : -1;
    float sim = d->lastSim;
    pthread_mutex_unlock(&g_mu);
    free(x);
    if (id < 0) return NULL;
    (*env)->SetIntArrayRegion(env, outId, 0, 1, &id);
    (*env)->SetFloatArrayRegion(env, outSim, 0, 1, &sim);
    return label_of(env, id);
}

JNIEXPORT void JNICALL JN(nativeSetSegmentationOptions)(JNIEnv *env, jclass c, jlong h, jfloat vadThr,
        jfloat minSpeechMs, jfloat minSilenceMs, jfloat splitSilenceMs, jfloat maxSegmentMs, jfloat overlapMs,
        jfloat enrollDelta, jfloat qualityDelta) {
    pthread_mutex_lock(&g_mu);
    Diar *d = diar(h);
    d->vadThr = vadThr;
    d->minSpeechMs = minSpeechMs;
    d->minSilenceMs = minSilenceMs;
    d->splitSilenceMs = splitSilenceMs;
    d->maxSegmentMs = maxSegmentMs;
    d->overlapMs = overlapMs;
    d->enrollDelta = enrollDelta;
    d->qualityDelta = qualityDelta;
    pthread_mutex_unlock(&g_mu);
}

/* ---- batch segments ---- */
typedef struct { int a, b; } Span; /* samples */

/*
 * Speech frames (VAD probability from the frame level, -40 dBFS at 0.5) form regions that end at
 * minSilenceMs of silence and last at least minSpeechMs; regions closer than splitSilenceMs join
 * while the piece stays within maxSegmentMs; longer ones are cut at maxSegmentMs.
 */
static int split(const Diar *d, const float *x, int n, Span *out, int cap) {
    int nf = n / FRAME, ms = FRAME * 1000 / SR, nr = 0, start = -1, sil = 0;
    int maxS = d->maxSegmentMs > 0 ? (int)(d->maxSegmentMs * SR / 1000) : n;
    Span *reg = malloc((nf + 1) * sizeof(Span));
    for (int f = 0; f <= nf; f++) {
        int speech = 0;
        if (f < nf) {
            double e = 0;
            for (int i = 0; i < FRAME; i++) e += x[f * FRAME + i] * x[f * FRAME + i];
            double db = 10 * log10(e / FRAME + 1e-12);
            speech = 1 / (1 + exp(-(db + 40) / 4)) >= d->vadThr;
        }
        if (speech) {
            if (start < 0) start = f;
            sil = 0;
        } else if (start >= 0 && (++sil * ms >= d->minSilenceMs || f == nf)) {
            int end = f + 1 - sil;
            if ((end - start) * ms >= d->minSpeechMs) reg[nr++] = (Span){start * FRAME, end * FRAME};
            start = -1;
            sil = 0;
        }
    }
    int k = 0;
    for (int i = 0; i < nr && k < cap; i++) {
        if (k > 0 && (reg[i].a - out[k - 1].b) * 1000 / SR < d->splitSilenceMs && reg[i].b - out[k - 1].a <= maxS) {
            out[k - 1].b = reg[i].b;
            continue;
        }
        for (int a = reg[i].a; a < reg[i].b && k < cap; a += maxS)
            out[k++] = (Span){a, a + maxS < reg[i].b ? a + maxS : reg[i].b};
    }
    free(reg);
    int pad = (int)(d->overlapMs * SR / 1000);
    for (int i = 0; i < k; i++) {
        out[i].a = out[i].a > pad ? out[i].a - pad : 0;
        out[i].b = out[i].b + pad < n ? out[i].b + pad : n;
    }
    return k;
}

JNIEXPORT jint JNICALL JN(nativeTranscribeSegments)(JNIEnv *env, jclass c, jlong h, jfloatArray audio, jint language,
        jobjectArray outText, jobjectArray outLabel, jintArray outId, jfloatArray outSim, jfloatArray outLatency) {
    (void)language; /* the stand-in's words belong to no language */
    if (!snapstt_engine_live(h)) return 0;
    int n = (*env)->GetArrayLength(env, audio), cap = (*env)->GetArrayLength(env, outText);
    float *x = malloc((n > 0 ? n : 1) * sizeof(float));
    (*env)->GetFloatArrayRegion(env, audio, 0, n, x);
    Span *sp = malloc((cap > 0 ? cap : 1) * sizeof(Span));
    pthread_mutex_lock(&g_mu);
    Diar opts = *diar(h);
    pthread_mutex_unlock(&g_mu);
    int k = split(&opts, x, n, sp, cap);
    for (int i = 0; i < k; i++) {
        double t0 = now_ms();
        char *t = snapstt_transcribe(h, x + sp[i].a, sp[i].b - sp[i].a);
        float latency = (float)(now_ms() - t0), sim = 0;
        int id = -1;
        pthread_mutex_lock(&g_mu);
        Diar *d = diar(h);
        if (d->enabled) {
            id = identify(d, x + sp[i].a, sp[i].b - sp[i].a, &sim);
            d->lastId = id;
            d->lastSim = sim;
        }
        pthread_mutex_unlock(&g_mu);
        jstring js = (*env)->NewStringUTF(env, t ? t : "");
        (*env)->SetObjectArrayElement(env, outText, i, js);
        (*env)->DeleteLocalRef(env, js);
        if (id >= 0) {
            jstring jl = label_of(env, id);
            (*env)->SetObjectArrayElement(env, outLabel, i, jl);
            (*env)->DeleteLocalRef(env, jl);
        }
        (*env)->SetIntArrayRegion(env, outId, i, 1, &id);
        (*env)->SetFloatArrayRegion(env, outSim, i, 1, &sim);
        (*env)->SetFloatArrayRegion(env, outLatency, i, 1, &latency);
        free(t);
    }
    /* the batch has labelled the engine's last region itself */
    float *last;
    int lastN, serial = snapstt_last_audio(h, &last, &lastN);
    free(last);
    pthread_mutex_lock(&g_mu);
    diar(h)->lastSerial = serial;
    pthread_mutex_unlock(&g_mu);
    free(sp);
    free(x);
    return k;
}

/* ---- resampler ---- */
typedef struct {
    int rate;
    float *in; int inN, inCap;   /* mono input not yet passed */
    double pos;                  /* next output position in input samples, from in[0] */
    float *out; int outN, outCap;
} Resampler;

static void grow(float **p, int *cap, int need) {
    if (need <= *cap) return;
    *cap = need * 2;
    *p = realloc(*p, *cap * sizeof(float));
}

/* Makes every output sample whose two neighbours are in; drainAll also uses the last one alone. */
static int produce(Resampler *r, int drainAll) {
    double step = r->rate / (double)SR;
    int made = 0;
    while (r->pos < r->inN - 1 || (drainAll && r->pos < r->inN)) {
        int i = (int)r->pos;
        double t = r->pos - i;
        float v = i + 1 < r->inN ? (float)(r->in[i] * (1 - t) + r->in[i + 1] * t) : r->in[i];
        grow(&r->out, &r->outCap, r->outN + 1);
        r->out[r->outN++] = v;
        r->pos += step;
        made++;
    }
    int drop = (int)r->pos < r->inN ? (int)r->pos : r->inN;
    memmove(r->in, r->in + drop, (r->inN - drop) * sizeof(float));
    r->inN -= drop;
    r->pos -= drop;
    return made;
}

JNIEXPORT jlong JNICALL JN(nativeResamplerCreate)(JNIEnv *env, jclass c, jint rate) {
    if (rate <= 0) return 0;
    Resampler *r = calloc(1, sizeof(Resampler));
    r->rate = rate;
    return (jlong)(intptr_t)r;
}

JNIEXPORT jint JNICALL JN(nativeResamplerPushDirect)(JNIEnv *env, jclass c, jlong h, jobject buf, jint off, jint bytes,
        jint encoding, jint channels, jboolean drainAll) {
    Resampler *r = (Resampler *)(intptr_t)h;
    unsigned char *p = (*env)->GetDirectBufferAddress(env, buf);
    if (!p || channels <= 0 || (encoding != 2 && encoding != 4)) return 0;
    int width = encoding == 2 ? 2 : 4, frames = bytes / (width * channels);
    p += off;
    grow(&r->in, &r->inCap, r->inN + frames);
    for (int f = 0; f < frames; f++) {
        float s = 0;
        for (int ch = 0; ch < channels; ch++) {
            const unsigned char *q = p + (f * channels + ch) * width;
            if (encoding == 2) {
                int16_t v;
                memcpy(&v, q, 2);
                s += v / 32768.0f;
            } else {
                float v;
                memcpy(&v, q, 4);
                s += v;
            }
        }
        r->in[r->inN++] = s / channels;
    }
    return produce(r, drainAll);
}

JNIEXPORT jint JNICALL JN(nativeResamplerGetOutSamples)(JNIEnv *env, jclass c, jlong h) {
    return ((Resampler *)(intptr_t)h)->outN;
}

JNIEXPORT jfloatArray JNICALL JN(nativeResamplerFinish)(JNIEnv *env, jclass c, jlong h, jboolean drainAll) {
    Resampler *r = (Resampler *)(intptr_t)h;
    if (drainAll) produce(r, 1);
    jfloatArray a = (*env)->NewFloatArray(env, r->outN);
    (*env)->SetFloatArrayRegion(env, a, 0, r->outN, r->out);
    free(r->in);
    free(r->out);
    free(r);
    return a;
}
