/*
 * STAND-IN for libsnap_stt, the on-device Korean speech recognizer: the real library and its
 * model cannot be had here. It implements every native that com.privomex.stt.SnapSttNative
 * declares and does the audio work for real, but it recognizes no language: it reads 16-bit PCM
 * WAV files, resamples to 16 kHz mono, finds speech by frame energy, and turns each speech
 * region into a timed segment whose words are built from what it measured (per 200 ms chunk:
 * pitch and energy pick a syllable from the model's syllable table; quiet chunks become fillers),
 * followed by the region's sample count as a number. Settings, user words and the model's rules
 * change that text. Licence calls always refuse.
 *
 * Model file (.spak) format of this stand-in, UTF-8 text:
 *   SNAPSPAK 1                first line, required
 *   name <text>
 *   syllables <s1> <s2> ...   at least 8
 *   fillers <f1> ...          words for hesitations
 *   homophone <from> <to>     applied with OPT_HOMOPHONE_HEAD or STYLE_ORTHOGRAPHIC
 *   domain <bit> <from> <to>  applied when setDomainOptions includes the bit
 *
 * For libsnap_demo_diar it exports snapstt_engine_live, snapstt_transcribe and snapstt_last_audio.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SR 16000
#define FRAME 320            /* 20 ms */
#define CHUNK_FRAMES 10      /* one syllable per 200 ms */
#define MIN_SPEECH_FRAMES 8  /* 160 ms */
#define MIN_SILENCE_FRAMES 15 /* 300 ms joins regions */
#define STREAM_COMMIT_FRAMES 25 /* 500 ms of silence commits a stream utterance */
#define MAX_ENGINES 64
#define WORD_LEN 128

#define OPT_PUNCT (1 << 10)
#define OPT_HOMOPHONE (1 << 12)
#define OPT_DISFLUENCY (1 << 14)

static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static char g_err[512];

static void set_err(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(g_err, sizeof g_err, fmt, ap);
    va_end(ap);
}

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

/* ---- growable string ---- */
typedef struct { char *p; int n, cap; } Str;

static void s_add(Str *s, const char *t) {
    int k = (int)strlen(t);
    if (s->n + k + 1 > s->cap) {
        s->cap = (s->n + k + 1) * 2;
        s->p = realloc(s->p, s->cap);
    }
    memcpy(s->p + s->n, t, k + 1);
    s->n += k;
}

/* Appends t, with a space before it when s already holds text. */
static void s_join(Str *s, const char *t) {
    if (s->n > 0) s_add(s, " ");
    s_add(s, t);
}

static char *s_take(Str *s) {
    if (!s->p) s_add(s, "");
    return s->p;
}

/* ---- engine ---- */
typedef struct { int bit; char from[WORD_LEN], to[WORD_LEN]; } Rule; /* bit 0: homophone */
typedef struct { char err[WORD_LEN], cor[WORD_LEN]; float boost; } UserWord;

typedef struct {
    char syl[64][16]; int nsyl;
    char filler[8][16]; int nfill;
    Rule rules[64]; int nrules;
    int vad;
    int style, format, stutter, anchor, domains;
    float partial;
    UserWord uw[128]; int nuw;
    double xr[10]; char xsig[160];
    float *last; int lastN, lastSerial;
} Engine;

static Engine *g_live[MAX_ENGINES];

static Engine *live(jlong h) {
    for (int i = 0; i < MAX_ENGINES; i++)
        if (h != 0 && g_live[i] == (Engine *)(intptr_t)h) return g_live[i];
    return NULL;
}

static int load_model(Engine *e, const char *path) {
    FILE *f = fopen(path, "r");
    if (!f) { set_err("model not found: %s", path); return 0; }
    char line[2048];
    if (!fgets(line, sizeof line, f) || strncmp(line, "SNAPSPAK 1", 10) != 0) {
        fclose(f);
        set_err("not a SNAP model (bad header): %s", path);
        return 0;
    }
    while (fgets(line, sizeof line, f)) {
        char *save = NULL, *key = strtok_r(line, " \t\r\n", &save);
        if (!key) continue;
        if (!strcmp(key, "syllables") || !strcmp(key, "fillers")) {
            int fill = key[0] == 'f';
            for (char *t; (t = strtok_r(NULL, " \t\r\n", &save));) {
                if (fill && e->nfill < 8) snprintf(e->filler[e->nfill++], 16, "%s", t);
                if (!fill && e->nsyl < 64) snprintf(e->syl[e->nsyl++], 16, "%s", t);
            }
        } else if ((!strcmp(key, "homophone") || !strcmp(key, "domain")) && e->nrules < 64) {
            char *bit = key[0] == 'd' ? strtok_r(NULL, " \t\r\n", &save) : "0";
            char *from = strtok_r(NULL, " \t\r\n", &save), *to = strtok_r(NULL, " \t\r\n", &save);
            if (!bit || !from || !to) continue;
            Rule *r = &e->rules[e->nrules++];
            r->bit = atoi(bit);
            snprintf(r->from, WORD_LEN, "%s", from);
            snprintf(r->to, WORD_LEN, "%s", to);
        }
    }
    fclose(f);
    if (e->nsyl < 8) { set_err("model has fewer than 8 syllables: %s", path); return 0; }
    if (e->nfill == 0) snprintf(e->filler[e->nfill++], 16, "어");
    return 1;
}

/* ---- audio analysis ---- */
static float rms_of(const float *x, int n) {
    double s = 0;
    for (int i = 0; i < n; i++) s += (double)x[i] * x[i];
    return n > 0 ? (float)sqrt(s / n) : 0.f;
}

/* VAD probability of a frame from its level: 0.5 at -40 dBFS. */
static float vad_prob(float rms) {
    float db = 20.f * log10f(rms + 1e-9f);
    return 1.f / (1.f + expf(-(db + 40.f) / 3.f));
}

/* Pitch by normalized autocorrelation over 50-400 Hz; 0 when unvoiced. */
static float pitch_of(const float *x, int n) {
    if (n > 640) { x += (n - 640) / 2; n = 640; }
    float r[330] = {0}, best = 0;
    for (int lag = 40; lag <= 320 && lag < n - 80; lag++) {
        double xy = 0, xx = 0, yy = 0;
        for (int i = 0; i + lag < n; i++) {
            xy += (double)x[i] * x[i + lag];
            xx += (double)x[i] * x[i];
            yy += (double)x[i + lag] * x[i + lag];
        }
        r[lag] = (xx > 0 && yy > 0) ? (float)(xy / sqrt(xx * yy)) : 0.f;
        if (r[lag] > best) best = r[lag];
    }
    if (best < 0.3f) return 0.f;
    for (int lag = 41; lag <= 320 && lag < n - 81; lag++)
        if (r[lag] >= 0.95f * best && r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1]) return (float)SR / lag;
    return 0.f;
}

typedef struct { int start, end; } Region; /* frames */

/* Speech regions by frame energy; without VAD the whole signal is one region. */
static int find_regions(const float *x, int n, int vad, int maxFrames, Region **out) {
    int nf = n / FRAME, cnt = 0, cap = 16;
    Region *r = malloc(cap * sizeof(Region));
    int start = -1, lastSpeech = -1;
    for (int f = 0; f <= nf; f++) {
        int speech = f < nf && (!vad || vad_prob(rms_of(x + f * FRAME, FRAME)) >= 0.5f);
        if (speech) {
            if (start < 0) start = f;
            lastSpeech = f;
        }
        if (start >= 0 && (f == nf || (!speech && f - lastSpeech >= MIN_SILENCE_FRAMES))) {
            int end = lastSpeech + 1;
            if (end - start >= MIN_SPEECH_FRAMES || !vad) {
                for (int s = start; s < end; s += maxFrames > 0 ? maxFrames : end) {
                    if (cnt == cap) r = realloc(r, (cap *= 2) * sizeof(Region));
                    r[cnt].start = s;
                    r[cnt].end = (maxFrames > 0 && s + maxFrames < end) ? s + maxFrames : end;
                    cnt++;
                }
            }
            start = -1;
        }
    }
    *out = r;
    return cnt;
}

typedef struct { char w[WORD_LEN]; int filler; } Word;

static int replace_all(char *w, const char *from, const char *to) {
    /* replaces every occurrence of from inside w; returns 1 when something changed */
    char out[WORD_LEN * 2] = "";
    int changed = 0;
    for (char *p = w; *p;) {
        if (*from && !strncmp(p, from, strlen(from))) {
            strncat(out, to, sizeof out - strlen(out) - 1);
            p += strlen(from);
            changed = 1;
        } else {
            size_t k = strlen(out);
            if (k + 1 < sizeof out) { out[k] = *p; out[k + 1] = 0; }
            p++;
        }
    }
    if (changed) snprintf(w, WORD_LEN, "%s", out);
    return changed;
}

static void format_number(long v, int base, char *out, int cap) {
    char raw[32];
    snprintf(raw, sizeof raw, "%ld", v);
    if (base == 2) { snprintf(out, cap, "%s", raw); return; }
    if (base == 1 && v >= 10000) {
        long man = v / 10000, rest = v % 10000;
        char a[32], b[32] = "";
        format_number(man, 0, a, sizeof a);
        if (rest) format_number(rest, 0, b, sizeof b);
        snprintf(out, cap, "%s만%s%s", a, rest ? " " : "", b);
        return;
    }
    int len = (int)strlen(raw), o = 0;
    for (int i = 0; i < len && o < cap - 2; i++) {
        if (i > 0 && (len - i) % 3 == 0) out[o++] = ',';
        out[o++] = raw[i];
    }
    out[o] = 0;
}

typedef struct { double mel, conf, ctc, arb, morph, itn; } Timing;

/* Text of one region from its measurements and the engine's settings. */
static void region_text(Engine *e, const float *x, int n, int format, Str *out, char *sig, int sigCap, Timing *tm) {
    double t0 = now_ms();
    int chunk = CHUNK_FRAMES * FRAME, nch = (n + chunk / 2) / chunk;
    if (nch < 1) nch = 1;
    float mean = rms_of(x, n), f0first = 0, f0last = 0, f0sum = 0;
    int voiced = 0;
    Word *words = calloc(nch + 2, sizeof(Word));
    int nw = 0, open = 0;
    tm->mel += now_ms() - t0;
    for (int c = 0; c < nch; c++) {
        int s = c * chunk, len = (c == nch - 1) ? n - s : chunk;
        if (len <= 0) break;
        double a = now_ms();
        float r = rms_of(x + s, len), f0 = pitch_of(x + s, len);
        double b = now_ms();
        tm->conf += b - a;
        if (f0 > 0) {
            if (!voiced) f0first = f0;
            f0last = f0;
            f0sum += f0;
            voiced++;
        }
        if (r < 0.35f * mean) {
            snprintf(words[nw].w, WORD_LEN, "%s", e->filler[c % e->nfill]);
            words[nw++].filler = 1;
            open = 0;
        } else {
            int pb = f0 > 0 ? (int)lroundf(12.f * log2f(f0 / 55.f)) : 40;
            int eb = (int)((20.f * log10f(r + 1e-9f) + 60.f) / 6.f);
            if (eb < 0) eb = 0;
            if (eb > 9) eb = 9;
            const char *sy = e->syl[(pb + 5 * eb) % e->nsyl];
            if (open) {
                strncat(words[nw - 1].w, sy, WORD_LEN - strlen(words[nw - 1].w) - 1);
                open = 0;
            } else {
                snprintf(words[nw].w, WORD_LEN, "%s", sy);
                words[nw++].filler = 0;
                open = 1;
            }
        }
        tm->ctc += now_ms() - b;
    }
    double m0 = now_ms();
    int verbatim = e->style == 0, base = verbatim ? 2 : (format & 0xf);
    int k = 0;
    for (int i = 0; i < nw; i++) {
        Word *w = &words[i];
        if (!verbatim && (format & OPT_DISFLUENCY) && w->filler) continue;
        if (e->stutter && k > 0 && !strcmp(words[k - 1].w, w->w)) continue;
        for (int r = 0; r < e->nrules; r++) {
            Rule *ru = &e->rules[r];
            int on = ru->bit == 0 ? (!verbatim && ((format & OPT_HOMOPHONE) || e->style == 2))
                                  : (e->domains & ru->bit) != 0;
            if (on && !strcmp(w->w, ru->from)) snprintf(w->w, WORD_LEN, "%s", ru->to);
        }
        for (int u = 0; u < e->nuw; u++) {
            if (e->anchor) replace_all(w->w, e->uw[u].err, e->uw[u].cor);
            else if (!strcmp(w->w, e->uw[u].err)) snprintf(w->w, WORD_LEN, "%s", e->uw[u].cor);
        }
        words[k++] = *w;
    }
    if (e->style == 2 && k > 0) {
        size_t L = strlen(words[k - 1].w);
        if (L < 3 || strcmp(words[k - 1].w + L - 3, "다")) strncat(words[k - 1].w, "다", WORD_LEN - L - 1);
    }
    double i0 = now_ms();
    tm->morph += i0 - m0;
    for (int i = 0; i < k; i++) {
        s_join(out, words[i].w);
    }
    char num[48];
    format_number(n, base, num, sizeof num);
    s_join(out, num);
    if (!verbatim && (format & OPT_PUNCT)) s_add(out, voiced > 1 && f0last > f0first * 1.12f ? "?" : ".");
    tm->itn += now_ms() - i0;
    snprintf(sig, sigCap, "f0=%.0f rms=%.4f syl=%d", voiced ? f0sum / voiced : 0.0, mean, nch);
    free(words);
}

typedef struct { float start, end, latency; int group, idx; char *text; char sig[64]; } Seg;

static void keep_last(Engine *e, const float *x, int n) {
    free(e->last);
    e->last = malloc((n > 0 ? n : 1) * sizeof(float));
    memcpy(e->last, x, n * sizeof(float));
    e->lastN = n;
    e->lastSerial++;
}

/* Transcribes 16 kHz mono audio. Returns the joined text; segments when segs is given. */
static char *run(Engine *e, const float *x, int n, int vad, int format, int maxMs, Seg **segs, int *nseg) {
    double t0 = now_ms();
    Timing tm = {0};
    Region *reg;
    int nr = find_regions(x, n, vad, maxMs > 0 ? (maxMs * SR / 1000) / FRAME : 0, &reg);
    tm.arb = now_ms() - t0;
    Str all = {0};
    Seg *sv = segs ? calloc(nr + 1, sizeof(Seg)) : NULL;
    char sig[64] = "";
    int group = -1, prevEnd = -1, idx = 0;
    for (int i = 0; i < nr; i++) {
        double s0 = now_ms();
        Str t = {0};
        int a = reg[i].start * FRAME, len = reg[i].end * FRAME - a;
        region_text(e, x + a, len, format, &t, sig, sizeof sig, &tm);
        if (i == nr - 1) keep_last(e, x + a, len);
        s_join(&all, t.p);
        if (sv) {
            if (reg[i].start != prevEnd) { group++; idx = 0; }
            sv[i] = (Seg){a / (float)SR, (a + len) / (float)SR, (float)(now_ms() - s0), group, idx++, t.p, ""};
            snprintf(sv[i].sig, sizeof sv[i].sig, "%s", sig);
        } else {
            free(t.p);
        }
        prevEnd = reg[i].end;
    }
    free(reg);
    double total = now_ms() - t0, sec = n / (double)SR;
    double xr[10] = {sec, tm.mel, tm.conf, tm.ctc, tm.arb, tm.morph, tm.itn, total,
                     total > 0 ? (n / FRAME) / (total / 1000.0) : 0, sec > 0 ? total / 1000.0 / sec : 0};
    memcpy(e->xr, xr, sizeof xr);
    snprintf(e->xsig, sizeof e->xsig, "frames=%d segments=%d format=0x%x style=%d", n / FRAME, nr, format, e->style);
    if (segs) { *segs = sv; *nseg = nr; }
    return s_take(&all);
}

/* ---- audio input ---- */
static float *resample_to_16k(const float *x, int n, int rate, int *outN) {
    if (rate <= 0) rate = SR;
    long m = rate == SR ? n : (long)((double)n * SR / rate);
    float *y = malloc((m > 0 ? m : 1) * sizeof(float));
    for (long i = 0; i < m; i++) {
        double p = rate == SR ? i : i * (double)rate / SR;
        long k = (long)p;
        double fr = p - k;
        y[i] = (float)(k + 1 < n ? x[k] * (1 - fr) + x[k + 1] * fr : x[k < n ? k : n - 1]);
    }
    *outN = (int)m;
    return y;
}

static unsigned rd16(const unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned rd32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24; }

/* Reads a RIFF WAV of 16-bit PCM, mono or stereo, any rate, into 16 kHz mono floats. */
static float *read_wav(const char *path, int *outN) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) { set_err("cannot open WAV file: %s", path ? path : "(null)"); return NULL; }
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *b = malloc(size > 0 ? size : 1);
    long got = (long)fread(b, 1, size, f);
    fclose(f);
    float *res = NULL;
    if (got < 12 || memcmp(b, "RIFF", 4) || memcmp(b + 8, "WAVE", 4)) {
        set_err("not a RIFF/WAVE file: %s", path);
        goto done;
    }
    int ch = 0, rate = 0, bits = 0, fmtTag = 0;
    for (long p = 12; p + 8 <= got;) {
        unsigned len = rd32(b + p + 4);
        if (!memcmp(b + p, "fmt ", 4) && len >= 16 && p + 8 + 16 <= got) {
            fmtTag = rd16(b + p + 8);
            ch = rd16(b + p + 10);
            rate = (int)rd32(b + p + 12);
            bits = rd16(b + p + 22);
        } else if (!memcmp(b + p, "data", 4)) {
            if ((fmtTag != 1 && fmtTag != 0xFFFE) || bits != 16 || ch < 1 || ch > 2 || rate <= 0) {
                set_err("unsupported WAV format (need 16-bit PCM, mono or stereo): %s", path);
                goto done;
            }
            long avail = got - (p + 8);
            long frames = (len < avail ? len : avail) / (2 * ch);
            float *mono = malloc((frames > 0 ? frames : 1) * sizeof(float));
            for (long i = 0; i < frames; i++) {
                float s = 0;
                for (int c = 0; c < ch; c++) s += (short)rd16(b + p + 8 + (i * ch + c) * 2) / 32768.f;
                mono[i] = s / ch;
            }
            res = resample_to_16k(mono, (int)frames, rate, outN);
            free(mono);
            goto done;
        }
        p += 8 + len + (len & 1);
    }
    set_err("WAV file has no fmt/data chunk: %s", path);
done:
    free(b);
    return res;
}

/* ---- exported for libsnap_demo_diar ---- */
int snapstt_engine_live(jlong h) {
    pthread_mutex_lock(&g_mu);
    int ok = live(h) != NULL;
    pthread_mutex_unlock(&g_mu);
    return ok;
}

/* Transcribes one piece of 16 kHz mono audio with the engine's settings; the caller frees it. */
char *snapstt_transcribe(jlong h, const float *x, int n) {
    pthread_mutex_lock(&g_mu);
    Engine *e = live(h);
    char *t = e ? run(e, x, n, e->vad, e->format, 0, NULL, NULL) : NULL;
    pthread_mutex_unlock(&g_mu);
    return t;
}

/* Copies the audio of the engine's last recognized region; returns its serial, 0 when none. */
int snapstt_last_audio(jlong h, float **x, int *n) {
    pthread_mutex_lock(&g_mu);
    Engine *e = live(h);
    int serial = 0;
    *x = NULL;
    *n = 0;
    if (e && e->last && e->lastN > 0) {
        *x = malloc(e->lastN * sizeof(float));
        memcpy(*x, e->last, e->lastN * sizeof(float));
        *n = e->lastN;
        serial = e->lastSerial;
    }
    pthread_mutex_unlock(&g_mu);
    return serial;
}

/* ---- JNI ---- */
#define JN(name) Java_com_privomex_stt_SnapSttNative_##name

static jstring jstr(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }

JNIEXPORT jstring JNICALL JN(nativeVersion)(JNIEnv *env, jclass c) { return jstr(env, "1.0.0-standin"); }

JNIEXPORT jstring JNICALL JN(nativeGetLastError)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_mu);
    jstring s = jstr(env, g_err);
    pthread_mutex_unlock(&g_mu);
    return s;
}

JNIEXPORT jint JNICALL JN(nativeSetLicenseFile)(JNIEnv *env, jclass c, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "r");
    pthread_mutex_lock(&g_mu);
    if (f) set_err("licence refused: this stand-in build accepts no licence (%s)", p);
    else set_err("licence file not found: %s", p);
    pthread_mutex_unlock(&g_mu);
    if (f) fclose(f);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return f ? -3 : -2;
}

JNIEXPORT jint JNICALL JN(nativeSetLicenseJson)(JNIEnv *env, jclass c, jstring json) {
    pthread_mutex_lock(&g_mu);
    set_err("licence refused: this stand-in build accepts no licence");
    pthread_mutex_unlock(&g_mu);
    return -3;
}

JNIEXPORT jstring JNICALL JN(nativeGetLicenseInfo)(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&g_mu);
    set_err("no active licence: this stand-in build accepts no licence");
    pthread_mutex_unlock(&g_mu);
    return NULL;
}

JNIEXPORT jlong JNICALL JN(nativeCreate)(JNIEnv *env, jclass c, jstring path, jstring dir, jint rescoring,
                                         jint vad, jint threads) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    Engine *e = calloc(1, sizeof(Engine));
    pthread_mutex_lock(&g_mu);
    int slot = -1;
    for (int i = 0; i < MAX_ENGINES && slot < 0; i++) if (!g_live[i]) slot = i;
    int ok = load_model(e, p);
    if (ok && slot < 0) { set_err("too many engines open"); ok = 0; }
    if (ok) {
        e->vad = vad != 0;
        e->style = 1;
        e->format = 1 | OPT_PUNCT;
        e->partial = 0.5f;
        g_live[slot] = e;
    }
    pthread_mutex_unlock(&g_mu);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!ok) { free(e); return 0; }
    return (jlong)(intptr_t)e;
}

JNIEXPORT void JNICALL JN(nativeDestroy)(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&g_mu);
    for (int i = 0; i < MAX_ENGINES; i++)
        if (h && g_live[i] == (Engine *)(intptr_t)h) {
            free(g_live[i]->last);
            free(g_live[i]);
            g_live[i] = NULL;
        }
    pthread_mutex_unlock(&g_mu);
}

/* Runs the engine on audio and returns the text, or NULL with the error set. */
static jstring transcribe_to_java(JNIEnv *env, jlong h, float *x, int n, int chunkMs) {
    pthread_mutex_lock(&g_mu);
    Engine *e = live(h);
    char *t = NULL;
    if (!e) set_err("invalid engine handle");
    else if (x) t = run(e, x, n, e->vad, e->format, chunkMs, NULL, NULL);
    if (t) g_err[0] = 0;
    pthread_mutex_unlock(&g_mu);
    jstring s = jstr(env, t);
    free(t);
    free(x);
    return s;
}

/* PCM16 samples of a Java array range as floats; NULL with the error set when out of bounds. */
static float *pcm16_floats(JNIEnv *env, jshortArray arr, jint off, jint count) {
    jsize len = arr ? (*env)->GetArrayLength(env, arr) : 0;
    if (!arr || off < 0 || count < 0 || off + count > len) { set_err("PCM range out of bounds"); return NULL; }
    jshort *s = (*env)->GetShortArrayElements(env, arr, NULL);
    float *f = malloc((count > 0 ? count : 1) * sizeof(float));
    for (int i = 0; i < count; i++) f[i] = s[off + i] / 32768.f;
    (*env)->ReleaseShortArrayElements(env, arr, s, JNI_ABORT);
    return f;
}

static float *pcm16_to_16k(JNIEnv *env, jshortArray arr, jint off, jint count, jint rate, int *n) {
    float *f = pcm16_floats(env, arr, off, count);
    if (!f) return NULL;
    float *y = resample_to_16k(f, count, rate, n);
    free(f);
    return y;
}

/* Reads the WAV at a Java path into 16 kHz mono; NULL with the error set when it can't. */
static float *wav_from_java(JNIEnv *env, jstring path, int *n) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    pthread_mutex_lock(&g_mu);
    float *x = read_wav(p, n);
    pthread_mutex_unlock(&g_mu);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    return x;
}

JNIEXPORT jstring JNICALL JN(nativeTranscribeFile)(JNIEnv *env, jclass c, jlong h, jstring path, jint chunkMs) {
    int n = 0;
    float *x = wav_from_java(env, path, &n);
    return transcribe_to_java(env, h, x, n, chunkMs);
}

JNIEXPORT jstring JNICALL JN(nativeTranscribePcm16)(JNIEnv *env, jclass c, jlong h, jshortArray a, jint off,
                                                    jint count, jint rate) {
    int n = 0;
    float *x = pcm16_to_16k(env, a, off, count, rate, &n);
    return transcribe_to_java(env, h, x, n, 0);
}

JNIEXPORT jstring JNICALL JN(nativeTranscribePcmFloat)(JNIEnv *env, jclass c, jlong h, jfloatArray a, jint off,
                                                       jint count, jint rate) {
    jsize len = a ? (*env)->GetArrayLength(env, a) : 0;
    if (!a || off < 0 || count < 0 || off + count > len) {
        set_err("PCM range out of bounds");
        return NULL;
    }
    jfloat *s = (*env)->GetFloatArrayElements(env, a, NULL);
    int n = 0;
    float *x = resample_to_16k(s + off, count, rate, &n);
    (*env)->ReleaseFloatArrayElements(env, a, s, JNI_ABORT);
    return transcribe_to_java(env, h, x, n, 0);
}

static jobjectArray segments_to_java(JNIEnv *env, jlong h, float *x, int n, int segMs) {
    pthread_mutex_lock(&g_mu);
    Engine *e = live(h);
    Seg *sv = NULL;
    int ns = 0;
    if (!e) set_err("invalid engine handle");
    else if (x) free(run(e, x, n, e->vad, e->format, segMs, &sv, &ns));
    pthread_mutex_unlock(&g_mu);
    free(x);
    if (!sv) return NULL;
    jclass cls = (*env)->FindClass(env, "com/privomex/stt/SnapSttModels$Segment");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(FFFIILjava/lang/String;Ljava/lang/String;)V");
    jobjectArray arr = (*env)->NewObjectArray(env, ns, cls, NULL);
    for (int i = 0; i < ns; i++) {
        jstring t = jstr(env, sv[i].text), s = jstr(env, sv[i].sig);
        jobject o = (*env)->NewObject(env, cls, ctor, sv[i].start, sv[i].end, sv[i].latency, sv[i].group,
                                      sv[i].idx, t, s);
        (*env)->SetObjectArrayElement(env, arr, i, o);
        (*env)->DeleteLocalRef(env, o);
        (*env)->DeleteLocalRef(env, t);
        (*env)->DeleteLocalRef(env, s);
        free(sv[i].text);
    }
    free(sv);
    return arr;
}

JNIEXPORT jobjectArray JNICALL JN(nativeTranscribeFileSegments)(JNIEnv *env, jclass c, jlong h, jstring path,
                                                                jint chunkMs, jint segMs) {
    int n = 0;
    float *x = wav_from_java(env, path, &n);
    int lim = segMs > 0 && (chunkMs <= 0 || segMs < chunkMs) ? segMs : chunkMs;
    return segments_to_java(env, h, x, n, lim);
}

JNIEXPORT jobjectArray JNICALL JN(nativeTranscribePcm16Segments)(JNIEnv *env, jclass c, jlong h, jshortArray a,
                                                                 jint off, jint count, jint rate, jint segMs) {
    int n = 0;
    float *x = pcm16_to_16k(env, a, off, count, rate, &n);
    return segments_to_java(env, h, x, n, segMs);
}

JNIEXPORT jobject JNICALL JN(nativeGetLastXRay)(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&g_mu);
    Engine *e = live(h);
    double v[10];
    char sig[160];
    if (e) { memcpy(v, e->xr, sizeof v); memcpy(sig, e->xsig, sizeof sig); }
    pthread_mutex_unlock(&g_mu);
    if (!e) return NULL;
    jclass cls = (*env)->FindClass(env, "com/privomex/stt/SnapSttModels$XRayInfo");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(DDDDDDDDDDLjava/lang/String;)V");
    return (*env)->NewObject(env, cls, ctor, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], jstr(env, sig));
}

#define SETTER(name, type, field)                                                    \
    JNIEXPORT void JNICALL JN(name)(JNIEnv * env, jclass c, jlong h, type v) {       \
        pthread_mutex_lock(&g_mu);                                                   \
        Engine *e = live(h);                                                         \
        if (e) e->field = v;                                                         \
        pthread_mutex_unlock(&g_mu);                                                 \
    }
SETTER(nativeSetOutputStyle, jint, style)
SETTER(nativeSetFormatMode, jint, format)
SETTER(nativeSetStutterFilter, jint, stutter)
SETTER(nativeSetAnchorBoost, jint, anchor)
SETTER(nativeSetDomainOptions, jint, domains)
SETTER(nativeSetPartialInterval, jfloat, partial)

JNIEXPORT jint JNICALL JN(nativeGetAnchorBoost)(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&g_mu);
    Engine *e = live(h);
    int v = e ? e->anchor : 0;
    pthread_mutex_unlock(&g_mu);
    return v;
}

JNIEXPORT jint JNICALL JN(nativeAddUserWord)(JNIEnv *env, jclass c, jlong h, jstring err, jstring cor, jfloat boost) {
    if (!err || !cor) { set_err("user word must not be null"); return -1; }
    const char *a = (*env)->GetStringUTFChars(env, err, NULL), *b = (*env)->GetStringUTFChars(env, cor, NULL);
    int rc = -1;
    pthread_mutex_lock(&g_mu);
    Engine *e = live(h);
    if (!e) set_err("invalid engine handle");
    else if (!*a || !*b) set_err("user word must not be empty");
    else {
        int i = 0;
        while (i < e->nuw && strcmp(e->uw[i].err, a)) i++;
        if (i == e->nuw && e->nuw == 128) set_err("user word table is full");
        else {
            if (i == e->nuw) e->nuw++;
            snprintf(e->uw[i].err, WORD_LEN, "%s", a);
            snprintf(e->uw[i].cor, WORD_LEN, "%s", b);
            e->uw[i].boost = boost;
            rc = 0;
        }
    }
    pthread_mutex_unlock(&g_mu);
    (*env)->ReleaseStringUTFChars(env, err, a);
    (*env)->ReleaseStringUTFChars(env, cor, b);
    return rc;
}

JNIEXPORT jint JNICALL JN(nativeRemoveUserWord)(JNIEnv *env, jclass c, jlong h, jstring err) {
    if (!err) return -1;
    const char *a = (*env)->GetStringUTFChars(env, err, NULL);
    int rc = -1;
    pthread_mutex_lock(&g_mu);
    Engine *e = live(h);
    for (int i = 0; e && i < e->nuw; i++)
        if (!strcmp(e->uw[i].err, a)) {
            e->uw[i] = e->uw[--e->nuw];
            rc = 0;
            break;
        }
    if (rc) set_err("user word not found: %s", a);
    pthread_mutex_unlock(&g_mu);
    (*env)->ReleaseStringUTFChars(env, err, a);
    return rc;
}

JNIEXPORT void JNICALL JN(nativeClearUserWords)(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&g_mu);
    Engine *e = live(h);
    if (e) e->nuw = 0;
    pthread_mutex_unlock(&g_mu);
}

/* ---- streaming ---- */
typedef struct {
    jlong engine;
    int rate, format, maxWin, minInf, vad, agc;
    float thr, target, gain, vadp, rms;
    double resPos; float resPrev; int resHave;   /* linear resampler state */
    float *in; int inN, inCap;                   /* 16 kHz samples not yet framed */
    float *utt; int uttN, uttCap, partialMark;   /* current utterance */
    int inSpeech, silFrames;
    long committedSamples;
    Str all; char *partial;
} Stream;

static void push(float **buf, int *n, int *cap, const float *x, int k) {
    if (*n + k > *cap) {
        *cap = (*n + k) * 2 + 1024;
        *buf = realloc(*buf, *cap * sizeof(float));
    }
    memcpy(*buf + *n, x, k * sizeof(float));
    *n += k;
}

static void stream_feed(Stream *s, const float *x, int n) {
    if (s->rate == SR) { push(&s->in, &s->inN, &s->inCap, x, n); return; }
    double step = (double)s->rate / SR;
    for (int i = 0; i < n; i++) {
        float prev = s->resHave ? s->resPrev : x[i];
        /* outputs between input i-1 and i */
        while (s->resPos <= 1.0) {
            float y = (float)(prev + (x[i] - prev) * s->resPos);
            push(&s->in, &s->inN, &s->inCap, &y, 1);
            s->resPos += step;
        }
        s->resPos -= 1.0;
        s->resPrev = x[i];
        s->resHave = 1;
    }
}

/* Commits the current utterance: returns its text (caller frees) and empties it. */
static char *stream_commit(Stream *s, Engine *e) {
    int n = s->uttN - (s->inSpeech ? 0 : s->silFrames * FRAME);
    if (n < 0) n = 0;
    char *t = NULL;
    if (n >= MIN_SPEECH_FRAMES * FRAME || (n > 0 && !s->vad)) {
        t = run(e, s->utt, n, 0, s->format, 0, NULL, NULL);
        s_join(&s->all, t);
    }
    s->committedSamples += s->uttN;
    s->uttN = 0;
    s->partialMark = 0;
    free(s->partial);
    s->partial = NULL;
    return t;
}

static jobject stream_step(JNIEnv *env, jlong h, int finish) {
    double t0 = now_ms();
    pthread_mutex_lock(&g_mu);
    Stream *s = (Stream *)(intptr_t)h;
    Engine *e = live(s->engine);
    if (!e) {
        set_err("the stream's engine is closed");
        pthread_mutex_unlock(&g_mu);
        return NULL;
    }
    Str committed = {0};
    int frames = 0, flags = 0, committedNow = 0;
    int off = 0;
    while (s->inN - off >= FRAME || (finish && s->inN - off > 0)) {
        int len = s->inN - off >= FRAME ? FRAME : s->inN - off;
        float *fr = s->in + off;
        float raw = rms_of(fr, len);
        if (s->agc && raw > 0.002f) {
            float want = s->target / raw;
            if (want > 10.f) want = 10.f;
            if (want < 0.1f) want = 0.1f;
            s->gain += 0.2f * (want - s->gain);
        }
        float g = s->agc ? s->gain : 1.f;
        for (int i = 0; i < len; i++) fr[i] *= g;
        s->rms = raw * g;
        s->vadp = vad_prob(raw);
        int speech = !s->vad || s->vadp >= s->thr;
        if (speech || s->inSpeech) push(&s->utt, &s->uttN, &s->uttCap, fr, len);
        if (speech) {
            s->inSpeech = 1;
            s->silFrames = 0;
        } else if (s->inSpeech && ++s->silFrames >= STREAM_COMMIT_FRAMES) {
            s->inSpeech = 0;
            char *t = stream_commit(s, e);
            if (t) { s_join(&committed, t); committedNow = 1; flags = 0; }
            free(t);
        } else if (!s->inSpeech) {
            s->committedSamples += len;
        }
        if (s->uttN >= s->maxWin) {
            char *t = stream_commit(s, e);
            if (t) { s_join(&committed, t); committedNow = 1; flags = 1 | (1 << 1); }
            free(t);
        }
        off += len;
        frames++;
    }
    memmove(s->in, s->in + off, (s->inN - off) * sizeof(float));
    s->inN -= off;
    if (finish) {
        s->inSpeech = 0;
        char *t = stream_commit(s, e);
        if (t) { s_join(&committed, t); flags = 0; }
        committedNow = 1;
        free(t);
        s->silFrames = 0;
    } else if (s->inSpeech && s->uttN >= s->minInf && s->uttN - s->partialMark >= (int)(e->partial * SR)) {
        free(s->partial);
        s->partial = run(e, s->utt, s->uttN, 0, s->format, 0, NULL, NULL);
        s->partialMark = s->uttN;
    }
    const char *partial = s->inSpeech && s->partial ? s->partial : "";
    Str text = {0};
    s_add(&text, s->all.p ? s->all.p : "");
    if (*partial) s_join(&text, partial);
    float vadp = s->vadp, rms = s->rms, csec = (float)(s->committedSamples / (double)SR);
    jstring jt = jstr(env, text.p), jc = jstr(env, s_take(&committed)), jp = jstr(env, partial);
    pthread_mutex_unlock(&g_mu);
    free(text.p);
    free(committed.p);
    jclass cls = (*env)->FindClass(env, "com/privomex/stt/SnapSttModels$StreamResult");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>",
                                         "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIFFIFF)V");
    return (*env)->NewObject(env, cls, ctor, jt, jc, jp, committedNow, frames, (float)(now_ms() - t0), csec, flags,
                             vadp, rms);
}

JNIEXPORT jlong JNICALL JN(nativeStreamCreate)(JNIEnv *env, jclass c, jlong h, jint rate, jint format, jint maxWin,
                                               jint minInf, jint vad, jfloat thr, jint agc, jfloat target) {
    pthread_mutex_lock(&g_mu);
    Stream *s = NULL;
    if (!live(h)) set_err("invalid engine handle");
    else if (rate < 8000 || rate > 192000) set_err("unsupported stream sample rate: %d", rate);
    else {
        s = calloc(1, sizeof(Stream));
        *s = (Stream){.engine = h, .rate = rate, .format = format, .maxWin = maxWin > FRAME ? maxWin : SR * 30,
                      .minInf = minInf, .vad = vad != 0, .agc = agc != 0, .thr = thr, .target = target, .gain = 1.f};
    }
    pthread_mutex_unlock(&g_mu);
    return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL JN(nativeStreamDestroy)(JNIEnv *env, jclass c, jlong h) {
    Stream *s = (Stream *)(intptr_t)h;
    if (!s) return;
    free(s->in);
    free(s->utt);
    free(s->all.p);
    free(s->partial);
    free(s);
}

JNIEXPORT jint JNICALL JN(nativeStreamFeedPcm16)(JNIEnv *env, jclass c, jlong h, jshortArray a, jint off, jint count) {
    float *f = pcm16_floats(env, a, off, count);
    if (!f) return -1;
    pthread_mutex_lock(&g_mu);
    stream_feed((Stream *)(intptr_t)h, f, count);
    pthread_mutex_unlock(&g_mu);
    free(f);
    return count;
}

JNIEXPORT jint JNICALL JN(nativeStreamFeedFloat)(JNIEnv *env, jclass c, jlong h, jfloatArray a, jint off, jint count) {
    jsize len = a ? (*env)->GetArrayLength(env, a) : 0;
    if (!a || off < 0 || count < 0 || off + count > len) return -1;
    jfloat *p = (*env)->GetFloatArrayElements(env, a, NULL);
    pthread_mutex_lock(&g_mu);
    stream_feed((Stream *)(intptr_t)h, p + off, count);
    pthread_mutex_unlock(&g_mu);
    (*env)->ReleaseFloatArrayElements(env, a, p, JNI_ABORT);
    return count;
}

JNIEXPORT jobject JNICALL JN(nativeStreamStepAuto)(JNIEnv *env, jclass c, jlong h) { return stream_step(env, h, 0); }
JNIEXPORT jobject JNICALL JN(nativeStreamFinalize)(JNIEnv *env, jclass c, jlong h) { return stream_step(env, h, 1); }

JNIEXPORT void JNICALL JN(nativeStreamReset)(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&g_mu);
    Stream *s = (Stream *)(intptr_t)h;
    s->inN = s->uttN = s->partialMark = s->inSpeech = s->silFrames = s->resHave = 0;
    s->resPos = 0;
    s->committedSamples = 0;
    s->all.n = 0;
    if (s->all.p) s->all.p[0] = 0;
    free(s->partial);
    s->partial = NULL;
    s->gain = 1.f;
    s->vadp = s->rms = 0;
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL JN(nativeStreamSetOptions)(JNIEnv *env, jclass c, jlong h, jint format, jint vad, jfloat thr,
                                                  jint agc, jfloat target) {
    pthread_mutex_lock(&g_mu);
    Stream *s = (Stream *)(intptr_t)h;
    s->format = format;
    s->vad = vad != 0;
    s->thr = thr;
    s->agc = agc != 0;
    s->target = target;
    if (!s->agc) s->gain = 1.f;
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT jboolean JNICALL JN(nativeStreamIsSpeechActive)(JNIEnv *env, jclass c, jlong h) {
    return ((Stream *)(intptr_t)h)->inSpeech ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT jfloat JNICALL JN(nativeStreamGetLastVadProb)(JNIEnv *env, jclass c, jlong h) {
    return ((Stream *)(intptr_t)h)->vadp;
}
JNIEXPORT jfloat JNICALL JN(nativeStreamGetLastRms)(JNIEnv *env, jclass c, jlong h) {
    return ((Stream *)(intptr_t)h)->rms;
}
