/*
 * Decides whether the demo app may run by comparing the system clock against a fixed hard expiry,
 * a fixed lower clock bound and a 90-day window counted from the earliest known install time.
 * check() first takes the native clock verdict from SpeakerDiarizationBridge, then runs its own
 * Java checks and loads a signed properties file in app-private storage that records the first-use
 * time and the latest time seen. It rewrites that file on each call that reaches the window
 * calculation, so later calls can spot the clock being moved back. The result is a Status whose
 * code picks the texts shown to the user.
 */
package kr.ai.snap.stt.demo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

final class DemoExpiryGuard {

    private static final String TAG = "SnapDemoExpiry";
    /**
     * Lives under Context.getFilesDir(), so it is removed together with the app's data.
     */
    private static final String STATE_FILE = "demo_clock.dat";
    /**
     * Prefix hashed ahead of the package name and the two times, so the signature differs from a
     * plain hash of those fields.
     */
    private static final String SIGN_DOMAIN = "SNAP-STT-DEMO-CLOCK-V1:";
    // 설치 후 데모 평가 기간(일)
    static final long INSTALL_VALID_DAYS = 90L;
    // 절대 만료 시각: 2028.01.01 00:00 KST (이 시각부터 차단)
    static final long HARD_EXPIRY_MS = 1830265200000L;
    /**
     * One day in milliseconds; with INSTALL_VALID_DAYS it gives the window length of 90 ×
     * 86,400,000 = 7,776,000,000 ms.
     */
    private static final long DAY_MS = 86_400_000L;
    // 시계 역행 허용 오차 (6시간)
    private static final long ROLLBACK_TOLERANCE_MS = 6L * 60L * 60L * 1000L;
    // 이보다 이른 시계는 조작으로 간주 (2026.12.12 00:00:00 UTC)
    static final long MIN_VALID_EPOCH_MS = 1_797_033_600_000L;

    /**
     * Only CODE_OK lets the app run; each other code picks its own block title, message and status
     * bar text in Status.
     */
    static final int CODE_OK = 0;
    static final int CODE_EXPIRED_INSTALL = 1;
    static final int CODE_EXPIRED_HARD = 2;
    static final int CODE_CLOCK_TAMPERED = 3;

    /**
     * Immutable result of check(); effectiveExpiryMs is an exclusive bound, and every rejected
     * state reports HARD_EXPIRY_MS with 0 remaining days.
     */
    final static class Status {
        final int code;
        final long effectiveExpiryMs;
        final int remainingDays;
        final boolean hardCapActive;

        Status(int code, long effectiveExpiryMs, int remainingDays, boolean hardCapActive) {
            this.code = code;
            this.effectiveExpiryMs = effectiveExpiryMs;
            this.remainingDays = remainingDays;
            this.hardCapActive = hardCapActive;
        }

        boolean isAllowed() {
            return code == CODE_OK;
        }

        String formatExpiryDateKst() {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
            // effectiveExpiryMs는 배타적 경계이므로 1ms 전, 즉 마지막 사용 가능일을 표시
            long displayMs = Math.max(MIN_VALID_EPOCH_MS, effectiveExpiryMs - 1L);
            return fmt.format(new Date(displayMs));
        }

        String formatAboutLine() {
            if (!isAllowed()) {
                if (code == CODE_CLOCK_TAMPERED) {
                    return "기기 날짜·시간 설정 확인 필요";
                }
                return "데모 사용 기간 만료 (" + formatExpiryDateKst() + ")";
            }
            // remainingDays is clamped at 0 so the label never shows a negative countdown.
            return formatExpiryDateKst() + "까지 (D-" + Math.max(0, remainingDays) + ")";
        }

        /**
         * CODE_OK returns an empty string, so callers can treat empty text as nothing to show.
         */
        String shortStatusBarText() {
            switch (code) {
                case CODE_EXPIRED_INSTALL:
                    return "데모 평가 기간(90일) 만료";
                case CODE_EXPIRED_HARD:
                    return "데모 버전 만료 · 최신 버전 필요";
                case CODE_CLOCK_TAMPERED:
                    return "기기 날짜·시간 설정을 확인해 주세요";
                default:
                    return "";
            }
        }

        String blockTitle() {
            if (code == CODE_CLOCK_TAMPERED) {
                return "기기 날짜 · 시간 확인 필요";
            }
            return "데모 사용 기간 만료";
        }

        /**
         * The install-window message embeds the formatted last usable day; the other two messages
         * are fixed text.
         */
        String blockMessage() {
            if (code == CODE_CLOCK_TAMPERED) {
                return "기기의 시스템 날짜 또는 시간이 올바르지 않아 데모 앱을 실행할 수 없습니다.\n\n휴대폰 설정에서 [날짜 및 시간 자동 설정]을 켠 뒤 앱을 다시 실행해 주세요.";
            }
            if (code == CODE_EXPIRED_HARD) {
                return "이 데모 빌드의 지원 기한(2027.12.31)이 종료되었습니다.\n\n최신 SNAP-STT 데모 앱을 홈페이지(vendor.example)에서 다운로드하거나, 정식 SDK 도입을 문의해 주세요.";
            }
            return "설치 후 90일 데모 평가 기간(" + formatExpiryDateKst() + "까지)이 만료되었습니다.\n\n최신 데모 버전 및 정식 SDK 라이선스 안내는 홈페이지(vendor.example) 또는 이메일로 문의해 주세요.";
        }
    }

    private DemoExpiryGuard() {
    }

    /**
     * Checks run in a fixed order and the first failure wins: native verdict, hard expiry, clock
     * floor, state file integrity, rollback, and only then the install window.
     */
    static Status check(Context context) {
        long nowMs = System.currentTimeMillis();
        String packageName = context.getPackageName();

        // native 검사 결과: 0=정상, 1=만료, 2=시계 조작 감지
        int nativeGuardResult = SpeakerDiarizationBridge.checkNativeDemoTime();
        if (nativeGuardResult == 2) {
            Log.w(TAG, "Blocked by native clock floor check");
            return new Status(CODE_CLOCK_TAMPERED, HARD_EXPIRY_MS, 0, true);
        }

        // A native result of 1 is treated the same as the Java clock reaching HARD_EXPIRY_MS.
        if (nativeGuardResult == 1 || nowMs >= HARD_EXPIRY_MS) {
            Log.w(TAG, "Blocked by hard expiry date (2028-01-01 KST)");
            return new Status(CODE_EXPIRED_HARD, HARD_EXPIRY_MS, 0, true);
        }

        if (nowMs < MIN_VALID_EPOCH_MS) {
            Log.w(TAG, "Blocked by Java clock floor check: nowMs=" + nowMs);
            return new Status(CODE_CLOCK_TAMPERED, HARD_EXPIRY_MS, 0, true);
        }

        // When the file does not exist, both stored values stay -1, which skips the rollback check
        // and lets the current time become the first-use time.
        File stateFile = new File(context.getFilesDir(), STATE_FILE);

        long storedFirst = -1L;
        long storedMax = -1L;
        if (stateFile.isFile()) {
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(stateFile)) {
                props.load(in);
                storedFirst = Long.parseLong(props.getProperty("first", "-1").trim());
                storedMax = Long.parseLong(props.getProperty("max", "-1").trim());
                String sigStored = props.getProperty("sig", "").trim();
                // The signature covers the package name and both stored times, so editing either
                // time without recomputing it fails the comparison.
                String sigComputed = computeSig(packageName, storedFirst, storedMax);
                if (storedFirst < MIN_VALID_EPOCH_MS
                    || storedMax < storedFirst
                    || !sigComputed.equalsIgnoreCase(sigStored)) {
                    Log.w(TAG, "Clock state integrity check failed");
                    return new Status(CODE_CLOCK_TAMPERED, HARD_EXPIRY_MS, 0, true);
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to parse clock state", e);
                return new Status(CODE_CLOCK_TAMPERED, HARD_EXPIRY_MS, 0, true);
            }
        }

        // Up to six hours of backward drift is allowed: if storedMax is now plus 5 hours the check
        // passes, while now plus 7 hours blocks.
        if (storedMax > 0L && nowMs + ROLLBACK_TOLERANCE_MS < storedMax) {
            Log.w(TAG, "Clock rollback detected: nowMs=" + nowMs + " < maxSeenMs=" + storedMax);
            return new Status(CODE_CLOCK_TAMPERED, HARD_EXPIRY_MS, 0, true);
        }

        long installMs = readPackageFirstInstallTime(context);
        // The earliest trustworthy time wins: the stored first-use time if it is valid and in the
        // past, otherwise now, then lowered further to the package's install time when that is
        // valid and earlier.
        long firstInstallMs = storedFirst >= MIN_VALID_EPOCH_MS && storedFirst < nowMs
            ? storedFirst
            : nowMs;
        if (installMs >= MIN_VALID_EPOCH_MS && installMs < firstInstallMs) {
            firstInstallMs = installMs;
        }

        // Example: a first install time of T gives an install expiry of T + 7,776,000,000 ms;
        // hardCap is true when the fixed hard expiry falls on or before that point and so cuts the
        // window short.
        long computedExpiryMs = firstInstallMs + INSTALL_VALID_DAYS * DAY_MS;
        boolean hardCap = HARD_EXPIRY_MS <= computedExpiryMs;
        long effectiveExpiry = Math.min(computedExpiryMs, HARD_EXPIRY_MS);

        // State is saved before the expiry test, so the highest time seen keeps moving forward
        // even on calls that end up blocked.
        long nextMax = Math.max(storedMax, nowMs);
        saveState(stateFile, packageName, firstInstallMs, nextMax);

        // Compared against the uncapped install expiry; a reached hard cap was already rejected
        // above, so either way this branch means the 90-day window is over.
        if (nowMs >= computedExpiryMs) {
            Log.w(TAG, "Demo 90-day install window expired");
            return new Status(CODE_EXPIRED_INSTALL, effectiveExpiry, 0, hardCap);
        }

        long remainingMs = effectiveExpiry - nowMs;
        if (remainingMs < 0L) remainingMs = 0L;
        // Partial days round up: 1.5 days left (129,600,000 ms) gives 2, so the last day still
        // shows D-1 instead of D-0.
        int remaining = (int) Math.ceil(remainingMs / (double) DAY_MS);
        Log.i(TAG, "Demo license OK: remaining_days=" + remaining
            + " expiry_kst=" + formatDateKst(effectiveExpiry - 1L));
        return new Status(CODE_OK, effectiveExpiry, remaining, hardCap);
    }

    /**
     * Returns -1 on any failure; check() then ignores it because -1 is below MIN_VALID_EPOCH_MS.
     */
    private static long readPackageFirstInstallTime(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi;
            // API 33 and later take the PackageInfoFlags overload; older releases only have the
            // int-flags call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pi = pm.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.PackageInfoFlags.of(0L));
            } else {
                //noinspection deprecation
                pi = pm.getPackageInfo(context.getPackageName(), 0);
            }
            return pi != null ? pi.firstInstallTime : -1L;
        } catch (Exception ignored) {
            return -1L;
        }
    }

    /**
     * Overwrites the whole file with the new values and a fresh signature; a write failure is only
     * logged, so the current check result still stands.
     */
    private static void saveState(File file, String packageName, long firstMs, long maxMs) {
        Properties props = new Properties();
        props.setProperty("first", Long.toString(firstMs));
        props.setProperty("max", Long.toString(maxMs));
        props.setProperty("sig", computeSig(packageName, firstMs, maxMs));
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (Exception e) {
            Log.w(TAG, "Failed to persist clock state", e);
        }
    }

    // SHA-256 앞 16바이트의 소문자 16진 문자열
    private static String computeSig(String packageName, long firstMs, long maxMs) {
        try {
            // Fields are joined with "|" so the first and max values cannot run together in the
            // hashed text.
            String plain = SIGN_DOMAIN + packageName + "|" + firstMs + "|" + maxMs;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(plain.getBytes(StandardCharsets.UTF_8));
            final char[] hexChars = "0123456789abcdef".toCharArray();
            char[] out = new char[32];
            // Each byte becomes two characters, high nibble then low nibble; for example 0xA3
            // becomes "a3".
            for (int i = 0; i < 16; ++i) {
                int value = hash[i] & 0xFF;
                out[i * 2] = hexChars[value >>> 4];
                out[i * 2 + 1] = hexChars[value & 0x0F];
            }
            return new String(out);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Same format and time zone as Status.formatExpiryDateKst, but with no clamping, for log
     * output.
     */
    private static String formatDateKst(long epochMs) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return fmt.format(new Date(epochMs));
    }
}
