/*
 * Builds every dialog of the demo screen in code, with no layout resources: an audio picker that
 * groups entries by folder, an options editor that writes straight into a shared DemoOptions, a
 * model-reinstall confirmation, an about panel and a blocked-usage notice. Each dialog starts as a
 * translucent no-title Dialog and fills a vertical LinearLayout root. It is then shown and sized
 * to a fraction of the screen by show. Shared helpers build sections, rows, chips and segmented
 * buttons on rounded GradientDrawable backgrounds, converting every size from dp through the
 * display density. Callers hear about choices only through the callback interfaces and Runnables
 * they pass in, or, for options, through the DemoOptions fields that the dialog mutates in place.
 */
package kr.ai.snap.stt.demo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.privomex.stt.SnapSttModels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DemoDialogs {
    /**
     * Dark palette parsed once when the class loads; every builder below picks its fills, strokes
     * and text colors from these constants, so changing one recolors all dialogs.
     */
    private static final int   BG_DIALOG = Color.parseColor("#111114");
    private static final int   BG_SECTION = Color.parseColor("#18181C");
    private static final int   BG_CONTROL = Color.parseColor("#141417");
    private static final int   BG_DISABLED = Color.parseColor("#141416");
    private static final int   BORDER_SUBTLE = Color.parseColor("#27272C");
    private static final int   TEXT_PRIMARY = Color.parseColor("#F4F4F5");
    private static final int   TEXT_SECONDARY = Color.parseColor("#A1A1AA");
    private static final int   TEXT_MUTED = Color.parseColor("#63636B");
    private static final int   TEXT_DISABLED = Color.parseColor("#52525B");
    private static final int   STEEL_DEEP = Color.parseColor("#314E78");
    private static final int   STEEL_MID = Color.parseColor("#5679A8");
    private static final int   STEEL_BRIGHT = Color.parseColor("#82A0C7");
    private static final int   STEEL_HI = Color.parseColor("#DAE4F0");
    private static final int   STEEL_DARK_FILL = Color.parseColor("#1A2332");
    /**
     * Eleven labels that the options dialog lays out two per row; the odd count is why the grid
     * loop pads its last row with an empty view.
     */
    private static final String[] DOMAIN_LABELS = {"인물 · 인명", "국내 지명 · 학교", "해외 지명 · 도시", "기업 · 기관", "웹 · 앱 서비스", "의료 · 바이오",
            "음식 · 브랜드", "IT · AI · 테크", "스포츠", "문화 · 미디어", "금융 · 경제 · 법률"};

    /**
     * onRequestPermission runs only after the picker has been dismissed from the permission chip;
     * onSelectAudio runs after dismissal with the tapped entry.
     */
    interface AudioImportCallbacks { void onRequestPermission(); void onSelectAudio(AudioEntry entry); }

    /**
     * Immutable row data for the audio picker; a null or empty folderName is grouped under a
     * fallback folder, and only the first entry's folderSub is kept for each folder.
     */
    static final class AudioEntry {
        final Uri uri;
        final String displayName;
        final String meta;
        final String extBadge;
        final String folderName;
        final String folderSub;

        AudioEntry(Uri uri, String displayName, String meta, String extBadge, String folderName, String folderSub) {
            this.uri = uri;
            this.displayName = displayName;
            this.meta = meta;
            this.extBadge = extBadge;
            this.folderName = folderName;
            this.folderSub = folderSub;
        }
    }

    /**
     * Fired after a change has already been written into the DemoOptions instance, so listeners
     * read the new value straight from the fields.
     */
    interface OptionsListener { void onOptionsChanged(); }

    /**
     * Describes the model that ships with the app; the options dialog offers reinstalling only
     * when hasBundledAsset is true.
     */
    static final class BundledModelInfo {
        final String fileName;
        final long sizeBytes;
        final boolean hasBundledAsset;

        BundledModelInfo(String fileName, long sizeBytes, boolean hasBundledAsset) {
            // A null name becomes empty so labels never print "null", and a negative size is
            // clamped to zero, so the MB label reads "0.0 MB" instead of a negative number.
            this.fileName = fileName == null ? "" : fileName;
            this.sizeBytes = Math.max(0L, sizeBytes);
            this.hasBundledAsset = hasBundledAsset;
        }
    }

    /**
     * Mutable settings object handed to showOptionsDialog by reference; each control there writes
     * into these fields immediately, with no apply or cancel step.
     */
    static final class DemoOptions {
        /**
         * 0, 1 and 2 match the three style buttons; 0 dims and disables the advanced controls, and
         * 2 forces the homophone option on.
         */
        int outputStyle = SnapSttModels.STYLE_COLLOQUIAL;
        /**
         * The number-format buttons map to the values 1, 0 and 2 in that order, so the default 1
         * selects the first button; only the low four bits reach the flags.
         */
        int baseFormat = SnapSttModels.FORMAT_KOREAN;
        boolean enablePunctuation = true;
        boolean enableHomophone = true;
        boolean enableNumericConvert = false;
        boolean cleanDisfluency = true;
        boolean enableAgc = true;
        boolean enableDiarization = true;
        /**
         * Driven by a 0–50 slider in tenths, giving 0.0 to 5.0 seconds; the default 2.0 places the
         * thumb at progress 20.
         */
        double paragraphPauseSec = 2.0;
        /**
         * Driven by a 0–18 slider that maps to 0.2 through 2.0 seconds in 0.1 steps; the default
         * 0.50 sits at progress 3.
         */
        float partialIntervalSec = 0.50f;
        // Packs the selected text post-processing options into the engine's bit flags.
        int buildFormatFlags() {
            // The 0xf mask keeps only the low four bits of baseFormat; with the defaults
            // (baseFormat 1, punctuation, homophone and disfluency on) the result is 0x0001 |
            // 0x0400 | 0x1000 | 0x4000 = 0x5401.
            int flags = (baseFormat & 0xf);
            if (enablePunctuation) flags |= SnapSttModels.OPT_ENABLE_PUNCTUATION;
            // Style 2 sets this bit even when enableHomophone is false, which matches the options
            // dialog showing the homophone box as forced checked in that style.
            if (enableHomophone || outputStyle == SnapSttModels.STYLE_ORTHOGRAPHIC) flags |= SnapSttModels.OPT_HOMOPHONE_HEAD;
            // This option sets two bits at once (numeric symbols and native numbers under 20),
            // unlike the single-bit options around it.
            if (enableNumericConvert) flags |= SnapSttModels.OPT_PREFER_NUMERIC_SYMBOLS | SnapSttModels.OPT_CONVERT_NATIVE_UNDER_20;
            if (cleanDisfluency) flags |= SnapSttModels.OPT_CLEAN_DISFLUENCY;
            return flags;
        }
    }

    /**
     * Static helpers only; no instances.
     */
    private DemoDialogs() {}

    /**
     * Shows a two-level picker that first lists folders, then the files of the chosen folder. One
     * render Runnable rebuilds the list each time the level changes. A press of the back key or
     * the header arrow inside a folder goes back up a level instead of closing.
     */
    static void showAudioImportDialog(Activity activity, List<AudioEntry> entries, boolean permissionGranted, AudioImportCallbacks callbacks) {
        // Single-element array so the lambdas can change the current level: null means the folder
        // list, the marker "__ALL__" means every entry, and any other value is a folder key.
        final String[] activeFolder = new String[]{null};
        // LinkedHashMap keeps folders in the order their first entry appears in the input, and the
        // folder rows are drawn in that order.
        final LinkedHashMap<String, List<AudioEntry>> grouped = new LinkedHashMap<>();
        final LinkedHashMap<String, String> folderSub = new LinkedHashMap<>();
        // A null list is treated as empty, which leads render to the empty-state card; source is
        // also what the "all files" view shows.
        List<AudioEntry> source = entries == null ? new ArrayList<AudioEntry>() : entries;
        for (AudioEntry entry : source) {
            // Entries without a folder name are pooled under one fallback label, so they share a
            // single folder row.
            String folder = entry.folderName == null || entry.folderName.isEmpty() ? "기타 폴더" : entry.folderName;
            List<AudioEntry> group = grouped.get(folder);
            if (group == null) {
                group = new ArrayList<>();
                grouped.put(folder, group);
                // The subtitle is recorded only when a folder is first seen, so later entries with
                // a different folderSub do not change it.
                folderSub.put(folder, entry.folderSub == null ? "" : entry.folderSub);
            }
            group.add(entry);
        }
        // Holder that lets the dialog's back handler, the back arrow and the folder rows call the
        // render lambda, including the lambda calling itself after a tap; it is still empty while
        // the Dialog is constructed.
        final Runnable[] renderRef = new Runnable[1];
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {
            @Override public void onBackPressed() {
                // The null check covers a back press that arrives before renderRef is assigned; at
                // the folder level the press falls through to the normal cancel.
                if (activeFolder[0] != null) { activeFolder[0] = null; if (renderRef[0] != null) renderRef[0].run(); }
                else super.onBackPressed();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true); dialog.setCanceledOnTouchOutside(true);

        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(bg(activity, BG_DIALOG, BORDER_SUBTLE, 16, 1));
        LinearLayout header = new LinearLayout(activity); header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
        // Starts hidden; render shows it only while a folder or the all-files view is open.
        final TextView backButton = new TextView(activity); backButton.setText("←"); backButton.setTextColor(STEEL_HI); backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17); backButton.setTypeface(Typeface.DEFAULT_BOLD); backButton.setGravity(Gravity.CENTER); backButton.setBackground(bg(activity, STEEL_DARK_FILL, STEEL_DEEP, 15, 1)); backButton.setVisibility(View.GONE);
        // Same effect as the overridden back key: clear the folder and redraw the folder list.
        backButton.setOnClickListener(v -> { activeFolder[0] = null; if (renderRef[0] != null) renderRef[0].run(); });
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(dp(activity, 30), dp(activity, 30)); backLp.rightMargin = dp(activity, 8); header.addView(backButton, backLp);
        final TextView title = new TextView(activity); title.setText("오디오 파일 불러오기"); title.setTextColor(TEXT_PRIMARY); title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.5f); title.setTypeface(Typeface.DEFAULT_BOLD); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(dp(activity, 4), 0, dp(activity, 6), 0); header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView close = new TextView(activity); close.setText("✕"); close.setTextColor(TEXT_SECONDARY); close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); close.setGravity(Gravity.CENTER); close.setBackground(bg(activity, BG_SECTION, BORDER_SUBTLE, 15, 1)); close.setOnClickListener(v -> dialog.dismiss()); header.addView(close, new LinearLayout.LayoutParams(dp(activity, 30), dp(activity, 30))); root.addView(header);
        View top = new View(activity); top.setBackgroundColor(BORDER_SUBTLE); root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 1)));

        final ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(true);
        // The scroll view gets zero height and weight 1, so it takes whatever space the header and
        // footer leave inside the 72%-tall window.
        final LinearLayout list = new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 12)); scroll.addView(list); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Rebuilds every row from scratch and resets the scroll to the top, so switching levels
        // never leaves stale rows or a scroll offset from the previous list.
        renderRef[0] = () -> {
            list.removeAllViews(); scroll.scrollTo(0, 0); String folder = activeFolder[0];
            if (folder == null) {
                backButton.setVisibility(View.GONE); title.setText("오디오 파일 불러오기"); int idx = 0;
                // Without permission, a section with a grant chip sits above everything else; the
                // chip dismisses the picker first and then asks the caller to request access.
                if (!permissionGranted) {
                    LinearLayout permissionSection = createSection(activity, "기기 녹음 · 오디오 폴더 접근", "권한 필요"); permissionSection.addView(small(activity, "권한을 허용하면 기기의 녹음기·다운로드·음악 폴더를 탐색할 수 있습니다.")); Button permission = chip(activity, "오디오 접근 권한 허용", true); permission.setOnClickListener(v -> { dialog.dismiss(); if (callbacks != null) callbacks.onRequestPermission(); });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(activity, 10); permissionSection.addView(permission, lp); list.addView(permissionSection);
                }
                // With no entries, an empty-state card is drawn and render returns early, so
                // neither the folder label nor any rows appear; the card gets a top margin only
                // when the permission section sits above it.
                if (source.isEmpty()) { LinearLayout empty = new LinearLayout(activity); empty.setOrientation(LinearLayout.VERTICAL); empty.setGravity(Gravity.CENTER); empty.setBackground(bg(activity, BG_SECTION, BORDER_SUBTLE, 12, 1)); empty.setPadding(dp(activity, 16), dp(activity, 28), dp(activity, 16), dp(activity, 28)); TextView t = new TextView(activity); t.setText("발견된 오디오 파일이 없습니다"); t.setTextColor(TEXT_SECONDARY); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f); t.setTypeface(Typeface.DEFAULT_BOLD); t.setGravity(Gravity.CENTER); TextView s = new TextView(activity); s.setText("기기의 Recordings · Download · Music 폴더에\n오디오 파일을 넣어 주세요."); s.setTextColor(TEXT_MUTED); s.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f); s.setGravity(Gravity.CENTER); s.setPadding(0, dp(activity, 6), 0, 0); empty.addView(t); empty.addView(s); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); if (!permissionGranted) lp.topMargin = dp(activity, 10); list.addView(empty, lp); return; }
                // The label's top padding is zero when permission is granted, because then it is
                // the first view in the list.
                TextView label = new TextView(activity); label.setText("폴더 선택 (" + grouped.size() + ")"); label.setTextColor(TEXT_MUTED); label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); label.setTypeface(Typeface.DEFAULT_BOLD); label.setPadding(dp(activity, 2), permissionGranted ? 0 : dp(activity, 12), 0, dp(activity, 6)); list.addView(label);
                // The "all files" row appears only when there are at least two folders; idx counts
                // the rows added so far, so with three folders the all row comes first and each of
                // the three folder rows gets a 7dp top margin.
                if (grouped.size() > 1) { list.addView(folderRow(activity, "전체 오디오 파일", "모든 폴더 · " + source.size() + "개 파일", true, v -> { activeFolder[0] = "__ALL__"; renderRef[0].run(); })); idx++; }
                // The subtitle joins the stored folder subtitle and the file count, so a subtitle
                // "Music" with 3 files gives "Music · 3개 파일", and an empty subtitle gives only "3개
                // 파일"; k is captured per row for the click.
                for (Map.Entry<String, List<AudioEntry>> g : grouped.entrySet()) { String k = g.getKey(); int c = g.getValue().size(); String sub = folderSub.get(k); LinearLayout row = folderRow(activity, k, (sub == null || sub.isEmpty() ? "" : sub + " · ") + c + "개 파일", false, v -> { activeFolder[0] = k; renderRef[0].run(); }); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); if (idx > 0) lp.topMargin = dp(activity, 7); list.addView(row, lp); idx++; }
            } else {
                // The all-files marker shows the whole source list; a key missing from the map
                // yields an empty list, so only the "(0)" label is drawn.
                boolean all = "__ALL__".equals(folder); backButton.setVisibility(View.VISIBLE); title.setText(all ? "전체 오디오 파일" : folder); List<AudioEntry> g = all ? source : grouped.get(folder); if (g == null) g = new ArrayList<>();
                TextView label = new TextView(activity); label.setText("오디오 파일 (" + g.size() + ")"); label.setTextColor(TEXT_MUTED); label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); label.setTypeface(Typeface.DEFAULT_BOLD); label.setPadding(dp(activity, 2), 0, 0, dp(activity, 6)); list.addView(label);
                // Tapping a file dismisses the picker before the callback runs, so the caller can
                // open new UI without this dialog still on top.
                for (int i = 0; i < g.size(); i++) { final AudioEntry item = g.get(i); LinearLayout row = audioRow(activity, item, v -> { dialog.dismiss(); if (callbacks != null) callbacks.onSelectAudio(item); }); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); if (i > 0) lp.topMargin = dp(activity, 7); list.addView(row, lp); }
            }
        };
        // First draw of the folder level; the scroll view is already in root, so the divider and
        // footer added next still land below it.
        renderRef[0].run();
        View bottom = new View(activity); bottom.setBackgroundColor(BORDER_SUBTLE); root.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 1)));
        TextView footer = new TextView(activity); footer.setText("지원 포맷: .wav · .m4a · .mp3 · .ogg · .flac"); footer.setTextColor(TEXT_MUTED); footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); footer.setGravity(Gravity.CENTER); footer.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 12)); root.addView(footer);
        // The picker fills 92% of the screen width and 72% of its height.
        dialog.setContentView(root); show(activity, dialog, 0.92f, 0.72f);
    }

    /**
     * Builds one tappable folder row with icon, bold name, muted subtitle and arrow; the all-files
     * variant swaps in the steel fill, border and title color.
     */
    private static LinearLayout folderRow(Activity activity, String folder, String sub, boolean all, View.OnClickListener onClick) { LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setBackground(bg(activity, all ? STEEL_DARK_FILL : BG_SECTION, all ? STEEL_DEEP : BORDER_SUBTLE, 11, 1)); row.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12)); row.setOnClickListener(onClick); ImageView icon = new ImageView(activity); icon.setImageResource(R.drawable.ic_demo_folder); icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE); icon.setBackground(bg(activity, BG_CONTROL, BORDER_SUBTLE, 8, 1)); icon.setPadding(dp(activity, 7), dp(activity, 7), dp(activity, 7), dp(activity, 7)); LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(activity, 34), dp(activity, 34)); ilp.rightMargin = dp(activity, 10); row.addView(icon, ilp); LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL); TextView a = new TextView(activity); a.setText(folder); a.setTextColor(all ? STEEL_HI : TEXT_PRIMARY); a.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f); a.setTypeface(Typeface.DEFAULT_BOLD); a.setSingleLine(true); a.setEllipsize(TextUtils.TruncateAt.END); TextView b = new TextView(activity); b.setText(sub); b.setTextColor(TEXT_MUTED); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); b.setSingleLine(true); b.setPadding(0, dp(activity, 2), 0, 0); body.addView(a); body.addView(b); row.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); TextView arrow = new TextView(activity); arrow.setText("›"); arrow.setTextColor(STEEL_BRIGHT); arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); arrow.setPadding(dp(activity, 8), 0, 0, 0); row.addView(arrow); return row; }
    /**
     * Builds one tappable file row; the name is ellipsized in the middle so that both the start of
     * a long file name and its end stay visible.
     */
    private static LinearLayout audioRow(Activity activity, AudioEntry entry, View.OnClickListener onClick) { LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setBackground(bg(activity, BG_SECTION, BORDER_SUBTLE, 11, 1)); row.setPadding(dp(activity, 12), dp(activity, 11), dp(activity, 12), dp(activity, 11)); row.setOnClickListener(onClick); TextView badge = new TextView(activity); badge.setText(entry.extBadge); badge.setTextColor(STEEL_HI); badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10); badge.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); badge.setGravity(Gravity.CENTER); badge.setBackground(bg(activity, STEEL_DARK_FILL, STEEL_DEEP, 7, 1)); LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(dp(activity, 42), dp(activity, 26)); blp.rightMargin = dp(activity, 10); row.addView(badge, blp); LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL); TextView name = new TextView(activity); name.setText(entry.displayName); name.setTextColor(TEXT_PRIMARY); name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f); name.setTypeface(Typeface.DEFAULT_BOLD); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.MIDDLE); TextView meta = new TextView(activity); meta.setText(entry.meta); meta.setTextColor(TEXT_MUTED); meta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); meta.setSingleLine(true); meta.setPadding(0, dp(activity, 2), 0, 0); body.addView(name); body.addView(meta); row.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); TextView arrow = new TextView(activity); arrow.setText("›"); arrow.setTextColor(STEEL_BRIGHT); arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); arrow.setPadding(dp(activity, 8), 0, 0, 0); row.addView(arrow); return row; }

    /**
     * Lays out the whole options editor over the given DemoOptions. Each control writes its field
     * right away and then calls the listener, so closing the dialog keeps every change. The output
     * style drives the enabled state of the advanced controls through syncStyle.
     */
    static void showOptionsDialog(Activity activity, DemoOptions options, String apiVersion, BundledModelInfo bundledModel, OptionsListener listener, Runnable onBundledModelReinstalled) {
        final Dialog dialog = createStyledDialog(activity); LinearLayout root = createDialogShell(activity, "옵션 설정", dialog::dismiss); ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(true); LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(activity, 14), dp(activity, 4), dp(activity, 14), dp(activity, 16));
        // The engine choice is shown as two non-clickable LinearLayout segments, with Pro drawn as
        // selected, so no option field is tied to it.
        LinearLayout engine = createSection(activity, "기본 엔진 선택", "Pro v" + apiVersion + " 고정"); engine.addView(small(activity, "공개 데모 앱에서는 고정밀 Pro 온디바이스 모델로 고정 제공됩니다.")); LinearLayout engineSeg = new LinearLayout(activity); engineSeg.setOrientation(LinearLayout.HORIZONTAL); engineSeg.setPadding(0, dp(activity, 8), 0, 0); engineSeg.addView(disabledSeg(activity, "Pro v" + apiVersion, "전천후 · 고정밀", true), weight(activity, 1f, dp(activity, 6))); engineSeg.addView(disabledSeg(activity, "Base v" + apiVersion, "경량 · 초고속", false), weight(activity, 1f, 0)); engine.addView(engineSeg);
        // Only with a bundled asset: the size is shown in MiB to one decimal place, so 52428800
        // bytes reads "50.0 MB". Confirming the reinstall closes the confirmation, then this
        // options dialog, then runs onBundledModelReinstalled.
        if (bundledModel != null && bundledModel.hasBundledAsset) { String size = String.format(Locale.US, "%.1f MB", bundledModel.sizeBytes / (1024.0 * 1024.0)); TextView modelInfo = small(activity, "내장 모델: " + bundledModel.fileName + " (" + size + ")"); modelInfo.setPadding(0, dp(activity, 10), 0, 0); modelInfo.setSingleLine(true); modelInfo.setEllipsize(TextUtils.TruncateAt.MIDDLE); engine.addView(modelInfo); Button reinstall = chip(activity, "모델 재설치 (.spak 다시 설치)", false); reinstall.setTextColor(STEEL_HI); reinstall.setBackground(bg(activity, STEEL_DARK_FILL, STEEL_DEEP, 9, 1)); reinstall.setOnClickListener(v -> showReinstallConfirmDialog(activity, bundledModel, () -> { dialog.dismiss(); if (onBundledModelReinstalled != null) onBundledModelReinstalled.run(); })); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(activity, 8); engine.addView(reinstall, lp); }
        content.addView(engine);
        // Holders that are filled in later sections but read by syncStyle, which is defined first;
        // syncStyle checks them for null.
        final List<View> advancedControls = new ArrayList<>(); final CheckBox[] homophoneBox = new CheckBox[1]; final TextView[] numberSectionValue = new TextView[1];
        LinearLayout style = createSection(activity, "문체 스타일", null); LinearLayout styleSeg = new LinearLayout(activity); styleSeg.setOrientation(LinearLayout.HORIZONTAL); styleSeg.setPadding(0, dp(activity, 8), 0, 0); final Button[] styleBtns = new Button[3]; final String[] styleLabels = {"원형 보존", "구어체 표준", "문어 · 정서체"}; final int[] styleValues = {SnapSttModels.STYLE_AS_IS, SnapSttModels.STYLE_COLLOQUIAL, SnapSttModels.STYLE_ORTHOGRAPHIC}; final Runnable[] syncStyle = new Runnable[1];
        // Verbatim style (0) disables and dims every registered advanced control and shows the
        // number-section badge. Formal style (2) forces the homophone box checked and disabled.
        // The homophone step must come after the loop, since the loop also sets that box's enabled
        // state. The box's listener ignores changes in formal style, so forcing it checked keeps
        // the user's options.enableHomophone for when another style is chosen.
        syncStyle[0] = () -> { boolean verbatim = options.outputStyle == SnapSttModels.STYLE_AS_IS; boolean formal = options.outputStyle == SnapSttModels.STYLE_ORTHOGRAPHIC; for (int i = 0; i < styleBtns.length; i++) styleSegButton(activity, styleBtns[i], options.outputStyle == styleValues[i], true); for (View v : advancedControls) { v.setEnabled(!verbatim); v.setAlpha(verbatim ? 0.42f : 1.0f); } if (homophoneBox[0] != null) { homophoneBox[0].setChecked(formal || options.enableHomophone); homophoneBox[0].setEnabled(!verbatim && !formal); } if (numberSectionValue[0] != null) numberSectionValue[0].setVisibility(verbatim ? View.VISIBLE : View.INVISIBLE); };
        // Each style button stores its value, restyles every dependent control through syncStyle,
        // then notifies; the last button gets no right margin so the row ends flush.
        for (int i = 0; i < styleBtns.length; i++) { final int index = i; Button b = segButton(activity, styleLabels[i], null); b.setOnClickListener(v -> { options.outputStyle = styleValues[index]; syncStyle[0].run(); if (listener != null) listener.onOptionsChanged(); }); styleBtns[i] = b; styleSeg.addView(b, weight(activity, 1f, i < styleBtns.length - 1 ? dp(activity, 6) : 0)); }
        style.addView(styleSeg); content.addView(style, sectionMlp(activity));
        // Finds the badge by assuming createSection put the header at child 0 and the badge last
        // in it; the badge starts INVISIBLE rather than GONE, so showing it in verbatim style does
        // not shift the header. The button order maps to the values 1, 0 and 2.
        LinearLayout num = createSection(activity, "숫자 · 금액 표기", "원형 보존 시 비활성"); LinearLayout numHeader = (LinearLayout) num.getChildAt(0); TextView numValue = (TextView) numHeader.getChildAt(numHeader.getChildCount() - 1); numValue.setTextColor(STEEL_BRIGHT); numValue.setVisibility(View.INVISIBLE); numberSectionValue[0] = numValue; LinearLayout numSeg = new LinearLayout(activity); numSeg.setOrientation(LinearLayout.HORIZONTAL); numSeg.setPadding(0, dp(activity, 8), 0, 0); final Button[] numBtns = new Button[3]; final String[] numLabels = {"한국어 단위형\n3,500만 원", "금융 콤마형\n35,000,000원", "숫자 원형\n35000000원"}; final int[] numValues = {SnapSttModels.FORMAT_KOREAN, SnapSttModels.FORMAT_COMMA, SnapSttModels.FORMAT_RAW}; final Runnable[] syncNum = new Runnable[1]; syncNum[0] = () -> { for (int i = 0; i < numBtns.length; i++) styleSegButton(activity, numBtns[i], options.baseFormat == numValues[i], true); };
        // The number buttons join advancedControls, so verbatim style dims them by alpha and
        // disables them; syncNum always passes enabled=true, so their colors show only the
        // selection. syncNum runs once here to mark the current baseFormat.
        for (int i = 0; i < numBtns.length; i++) { final int index = i; Button b = segButton(activity, numLabels[i], null); b.setSingleLine(false); b.setMaxLines(2); b.setLineSpacing(dp(activity, 2), 1.0f); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); b.setOnClickListener(v -> { options.baseFormat = numValues[index]; syncNum[0].run(); if (listener != null) listener.onOptionsChanged(); }); numBtns[i] = b; advancedControls.add(b); numSeg.addView(b, weight(activity, 1f, i < numBtns.length - 1 ? dp(activity, 6) : 0)); } syncNum[0].run(); num.addView(numSeg); content.addView(num, sectionMlp(activity));
        // All four checkboxes are registered as advanced controls, and the homophone box is stored
        // for syncStyle; each callback writes its own field before notifying.
        LinearLayout post = createSection(activity, "핵심 교정 옵션", null); CheckBox pc = addToggleRow(activity, post, "구두점 자동 복원", "문맥·어미 기반 마침표(.), 물음표(?), 쉼표(,) 삽입", options.enablePunctuation, true, c -> { options.enablePunctuation = c; if (listener != null) listener.onOptionsChanged(); }); CheckBox hc = addToggleRow(activity, post, "문맥 동음이의어 교정", "신경망 헤드로 동음이의어·맞춤법 보정 (반드시, 결재 등)", options.enableHomophone, true, c -> { if (options.outputStyle == SnapSttModels.STYLE_ORTHOGRAPHIC) return; options.enableHomophone = c; if (listener != null) listener.onOptionsChanged(); }); CheckBox uc = addToggleRow(activity, post, "수량 · 범위 숫자 변환", "한 개, 십에서 이십 퍼센트 → 1개, 10~20%", options.enableNumericConvert, true, c -> { options.enableNumericConvert = c; if (listener != null) listener.onOptionsChanged(); }); CheckBox dc = addToggleRow(activity, post, "간투사 · 말더듬 자동 정리", "\"어·음\" 간투사 및 반복 발화·자기수정 자동 제거", options.cleanDisfluency, true, c -> { options.cleanDisfluency = c; if (listener != null) listener.onOptionsChanged(); }); homophoneBox[0] = hc; advancedControls.add(pc); advancedControls.add(hc); advancedControls.add(uc); advancedControls.add(dc); content.addView(post, sectionMlp(activity));
        // The listener also fires for changes made in code and then updates only the label; only
        // user drags write paragraphPauseSec. Progress 0 reads as the "off" label because
        // formatPauseSec treats anything at or below 0.05 s that way.
        LinearLayout seg = createSection(activity, "실시간 분절 · 오디오", null); LinearLayout pr = new LinearLayout(activity); pr.setOrientation(LinearLayout.HORIZONTAL); pr.setGravity(Gravity.CENTER_VERTICAL); pr.setPadding(0, dp(activity, 6), 0, dp(activity, 4)); TextView pl = new TextView(activity); pl.setText("문단 줄바꿈 간격 (화면 이어쓰기)"); pl.setTextColor(TEXT_PRIMARY); pl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); pr.addView(pl, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); TextView pv = new TextView(activity); pv.setText(formatPauseSec(options.paragraphPauseSec)); pv.setTextColor(STEEL_HI); pv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); pv.setTypeface(Typeface.MONOSPACE); pr.addView(pv); seg.addView(pr); SeekBar pb = new SeekBar(activity); pb.setMax(50); pb.setProgress((int) Math.round(options.paragraphPauseSec * 10.0)); pb.setProgressTintList(ColorStateList.valueOf(STEEL_BRIGHT)); pb.setThumbTintList(ColorStateList.valueOf(STEEL_HI)); pb.setProgressBackgroundTintList(ColorStateList.valueOf(BORDER_SUBTLE)); pb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) { double sec = progress / 10.0; pv.setText(formatPauseSec(sec)); if (fromUser) { options.paragraphPauseSec = sec; if (listener != null) listener.onOptionsChanged(); } } @Override public void onStartTrackingTouch(SeekBar sb) {} @Override public void onStopTrackingTouch(SeekBar sb) {} }); seg.addView(pb); seg.addView(small(activity, "종결어미 확정 후 이 시간보다 짧게 쉬면 같은 줄에 이어 쓰고, 이상 쉬면 새 줄로 분리합니다."));
        // Progress is round((interval − 0.2) × 10), clamped to 0..18, and converts back as
        // (progress + 2) / 10, so 0.50 becomes 3 and back to 0.5. The AGC toggle is not registered
        // as an advanced control, so it stays usable in verbatim style.
        LinearLayout partial = new LinearLayout(activity); partial.setOrientation(LinearLayout.HORIZONTAL); partial.setGravity(Gravity.CENTER_VERTICAL); partial.setPadding(0, dp(activity, 12), 0, dp(activity, 4)); TextView pll = new TextView(activity); pll.setText("실시간 재분석 간격 (배터리 절전)"); pll.setTextColor(TEXT_PRIMARY); pll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); partial.addView(pll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); TextView plv = new TextView(activity); plv.setText(formatPartialIntervalSec(options.partialIntervalSec)); plv.setTextColor(STEEL_HI); plv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); plv.setTypeface(Typeface.MONOSPACE); partial.addView(plv); seg.addView(partial); SeekBar plb = new SeekBar(activity); plb.setMax(18); plb.setProgress(Math.max(0, Math.min(18, Math.round((options.partialIntervalSec - 0.2f) * 10f)))); plb.setProgressTintList(ColorStateList.valueOf(STEEL_BRIGHT)); plb.setThumbTintList(ColorStateList.valueOf(STEEL_HI)); plb.setProgressBackgroundTintList(ColorStateList.valueOf(BORDER_SUBTLE)); plb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) { float interval = (progress + 2) / 10.0f; plv.setText(formatPartialIntervalSec(interval)); if (fromUser) { options.partialIntervalSec = interval; if (listener != null) listener.onOptionsChanged(); } } @Override public void onStartTrackingTouch(SeekBar sb) {} @Override public void onStopTrackingTouch(SeekBar sb) {} }); seg.addView(plb); seg.addView(small(activity, "LIVE 자막 재계산 주기입니다. 높을수록 CPU 부하·발열·배터리 소모가 크게 줄어듭니다.")); addToggleRow(activity, seg, "자동 음량 증폭 (AGC)", "작은 마이크 입력 볼륨을 자동으로 보정", options.enableAgc, true, c -> { options.enableAgc = c; if (listener != null) listener.onOptionsChanged(); }); content.addView(seg, sectionMlp(activity));
        // Eleven labels make six rows; the last row has one tag plus an empty weighted view, so
        // that tag stays half width instead of stretching.
        LinearLayout domain = createSection(activity, "도메인 전문 사전 (0/11)", "데모 미지원"); domain.addView(small(activity, "11개 전문 분야 사전은 온프레미스 · 로컬 SDK 전용으로 제공됩니다.")); LinearLayout grid = new LinearLayout(activity); grid.setOrientation(LinearLayout.VERTICAL); grid.setPadding(0, dp(activity, 8), 0, 0); for (int i = 0; i < DOMAIN_LABELS.length; i += 2) { LinearLayout gr = new LinearLayout(activity); gr.setOrientation(LinearLayout.HORIZONTAL); if (i > 0) gr.setPadding(0, dp(activity, 6), 0, 0); gr.addView(disabledTag(activity, DOMAIN_LABELS[i]), weight(activity, 1f, dp(activity, 6))); if (i + 1 < DOMAIN_LABELS.length) gr.addView(disabledTag(activity, DOMAIN_LABELS[i + 1]), weight(activity, 1f, 0)); else gr.addView(new View(activity), weight(activity, 1f, 0)); grid.addView(gr); } domain.addView(grid); content.addView(domain, sectionMlp(activity));
        // Diarization, like AGC, sits outside advancedControls and ignores the output style.
        LinearLayout diar = createSection(activity, "화자 분리", "온디바이스"); addToggleRow(activity, diar, "실시간 화자 분리 (Diarization)", "목소리 임베딩 기반 화자 1 · 화자 2 자동 구분 (마이크 · 파일 공통)", options.enableDiarization, true, c -> { options.enableDiarization = c; if (listener != null) listener.onOptionsChanged(); }); content.addView(diar, sectionMlp(activity));
        // A static, greyed card with no interactive views; nothing here reads or writes options.
        LinearLayout dict = createSection(activity, "개인 단어장", "데모 미지원"); LinearLayout btns = new LinearLayout(activity); btns.setOrientation(LinearLayout.VERTICAL); btns.setBackground(bg(activity, BG_DISABLED, BORDER_SUBTLE, 8, 1)); btns.setPadding(dp(activity, 10), dp(activity, 8), dp(activity, 10), dp(activity, 8)); TextView dt = new TextView(activity); dt.setText("사용자 고유명사 단어장 (개인 사전)"); dt.setTextColor(TEXT_DISABLED); dt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); dt.setTypeface(Typeface.DEFAULT_BOLD); TextView ds = new TextView(activity); ds.setText("발음 읽기 → 목표 표기 즉시 부스팅 기능은 온프레미스 · 로컬 SDK 전용으로 제공됩니다."); ds.setTextColor(TEXT_DISABLED); ds.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); ds.setPadding(0, dp(activity, 3), 0, 0); btns.addView(dt); btns.addView(ds); dict.addView(btns, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); content.addView(dict, sectionMlp(activity));
        // syncStyle must run after every advanced control and the homophone box have been
        // registered, or it would leave them in their initial state; the dialog is then sized to
        // 94% × 86% of the screen.
        syncStyle[0].run(); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)); dialog.setContentView(root); show(activity, dialog, 0.94f, 0.86f);
    }

    /**
     * Confirmation with cancel and reinstall chips; the size uses the same MiB formatting as the
     * options panel. Reinstall dismisses this dialog before running onReinstall, and the height
     * wraps to the content.
     */
    private static void showReinstallConfirmDialog(Activity activity, BundledModelInfo info, Runnable onReinstall) { final Dialog dialog = createStyledDialog(activity); LinearLayout root = createDialogShell(activity, "모델 재설치", dialog::dismiss); LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 14)); String size = String.format(Locale.US, "%.1f MB", info.sizeBytes / (1024.0 * 1024.0)); body.addView(body(activity, "기기에 설치된 기존 모델(.spak)을 삭제하고 앱에 내장된 모델로 다시 설치합니다.\n\n• 파일: " + info.fileName + "\n• 크기: " + size + " (SHA-256 무결성 검증)")); LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(0, dp(activity, 14), 0, 0); Button cancel = chip(activity, "취소", false); cancel.setOnClickListener(v -> dialog.dismiss()); Button ok = chip(activity, "재설치", true); ok.setOnClickListener(v -> { dialog.dismiss(); if (onReinstall != null) onReinstall.run(); }); row.addView(cancel, weight(activity, 1f, dp(activity, 8))); row.addView(ok, weight(activity, 1f, 0)); body.addView(row); root.addView(body); dialog.setContentView(root); show(activity, dialog, 0.88f, -1f); }
    /**
     * Static info panel. The usage line is added only when its label is non-empty. The site chip
     * opens a browser through ACTION_VIEW and shows the address in a toast if starting the
     * activity throws. The mail chip copies the address to the clipboard and toasts only when the
     * clipboard service exists.
     */
    static void showAboutDialog(Activity activity, String apiVersion, String pricingMonthlyUsageLabel) { final Dialog dialog = createStyledDialog(activity); LinearLayout root = createDialogShell(activity, "정보", dialog::dismiss); LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 14)); LinearLayout app = createSection(activity, "ACME-STT PRO", "v" + apiVersion); app.addView(body(activity, "100% 온디바이스 한국어 실시간 음성 인식 엔진\n\n• 순수 C++ 네이티브 · 네트워크 전송 0 B\n• 탑재 모델: ACME STT Pro v" + apiVersion + " (arm64)\n• 지원 파일: WAV · M4A · MP3 · OGG · FLAC" + (pricingMonthlyUsageLabel == null || pricingMonthlyUsageLabel.isEmpty() ? "" : "\n• 데모 사용 기한: " + pricingMonthlyUsageLabel))); content.addView(app); LinearLayout company = createSection(activity, "주식회사 애크미보이스", "Acme Voice Inc."); company.addView(body(activity, "한국어를 바르게 읽고, 듣고, 말하는 실시간 음성 AI\n온디바이스 STT · TTS 음향 기술로 큰 도약을 만듭니다.")); LinearLayout out = new LinearLayout(activity); out.setOrientation(LinearLayout.HORIZONTAL); out.setPadding(0, dp(activity, 12), 0, 0); Button site = chip(activity, "acme-voice.example", true); site.setOnClickListener(v -> { try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://acme-voice.example"))); } catch (Exception e) { Toast.makeText(activity, "https://acme-voice.example", Toast.LENGTH_SHORT).show(); } }); Button email = chip(activity, "contact@acme-voice.example", false); email.setOnClickListener(v -> { ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); if (cm != null) { cm.setPrimaryClip(ClipData.newPlainText("Acme Voice Email", "contact@acme-voice.example")); Toast.makeText(activity, "이메일을 복사했습니다: contact@acme-voice.example", Toast.LENGTH_SHORT).show(); } }); out.addView(site, weight(activity, 1f, dp(activity, 8))); out.addView(email, weight(activity, 1f, 0)); company.addView(out); content.addView(company, sectionMlp(activity)); TextView foot = new TextView(activity); foot.setText("데이터 출처: AI-Hub · 국립국어원 모두의 말뭉치\n© 2026 Acme Voice Inc."); foot.setTextColor(TEXT_MUTED); foot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); foot.setLineSpacing(dp(activity, 3), 1.0f); foot.setGravity(Gravity.CENTER); foot.setPadding(0, dp(activity, 12), 0, dp(activity, 8)); content.addView(foot); ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); dialog.setContentView(root); show(activity, dialog, 0.90f, -1f); }
    /**
     * Returns without showing anything when status is null or still allowed; otherwise the title
     * and message come from status, followed by the same two contact chips as the about panel.
     */
    static void showExpiryBlockedDialog(Activity activity, DemoExpiryGuard.Status status) { if (status == null || status.isAllowed()) return; final Dialog dialog = createStyledDialog(activity); LinearLayout root = createDialogShell(activity, status.blockTitle(), dialog::dismiss); LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 14)); body.addView(body(activity, status.blockMessage())); LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(0, dp(activity, 14), 0, 0); Button site = chip(activity, "acme-voice.example", true); site.setOnClickListener(v -> { try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://acme-voice.example"))); } catch (Exception e) { Toast.makeText(activity, "https://acme-voice.example", Toast.LENGTH_SHORT).show(); } }); Button email = chip(activity, "contact@acme-voice.example", false); email.setOnClickListener(v -> { ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); if (cm != null) { cm.setPrimaryClip(ClipData.newPlainText("Acme Voice Email", "contact@acme-voice.example")); Toast.makeText(activity, "이메일을 복사했습니다: contact@acme-voice.example", Toast.LENGTH_SHORT).show(); } }); row.addView(site, weight(activity, 1f, dp(activity, 8))); row.addView(email, weight(activity, 1f, 0)); body.addView(row); root.addView(body); dialog.setContentView(root); show(activity, dialog, 0.90f, -1f); }
    /**
     * Shared setup for all dialogs except the picker, which builds its own Dialog to override back
     * handling; the translucent theme lets the rounded root background show without a frame.
     */
    private static Dialog createStyledDialog(Activity activity) { Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setCancelable(true); dialog.setCanceledOnTouchOutside(true); return dialog; }
    // A negative heightPct wraps the dialog height to its content.
    private static void show(Activity activity, Dialog dialog, float widthPct, float heightPct) { dialog.show(); Window w = dialog.getWindow(); if (w != null) { w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); w.setDimAmount(0.68f); w.setGravity(Gravity.CENTER); int sw = activity.getResources().getDisplayMetrics().widthPixels; int sh = activity.getResources().getDisplayMetrics().heightPixels; w.setLayout(Math.round(sw * widthPct), heightPct < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : Math.round(sh * heightPct)); } }
    /**
     * Returns a root that already holds the title header and a divider, so callers append their
     * content as the third child; the close button runs onClose rather than dismissing by itself.
     */
    private static LinearLayout createDialogShell(Activity activity, String title, Runnable onClose) { LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(bg(activity, BG_DIALOG, BORDER_SUBTLE, 16, 1)); LinearLayout header = new LinearLayout(activity); header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 12), dp(activity, 12)); TextView t = new TextView(activity); t.setText(title); t.setTextColor(TEXT_PRIMARY); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17); t.setTypeface(Typeface.DEFAULT_BOLD); header.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); TextView close = new TextView(activity); close.setText("✕"); close.setTextColor(TEXT_SECONDARY); close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); close.setGravity(Gravity.CENTER); close.setBackground(bg(activity, BG_SECTION, BORDER_SUBTLE, 15, 1)); close.setOnClickListener(v -> onClose.run()); header.addView(close, new LinearLayout.LayoutParams(dp(activity, 30), dp(activity, 30))); root.addView(header); View line = new View(activity); line.setBackgroundColor(BORDER_SUBTLE); root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 1))); return root; }
    /**
     * The header row is always child 0 and the badge, when present, is its last child, which the
     * number section relies on. A badge containing either of the two marker words gets muted
     * colors; a null or empty badge adds no view.
     */
    private static LinearLayout createSection(Activity activity, String title, String badge) { LinearLayout section = new LinearLayout(activity); section.setOrientation(LinearLayout.VERTICAL); section.setBackground(bg(activity, BG_SECTION, BORDER_SUBTLE, 12, 1)); section.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 12)); LinearLayout h = new LinearLayout(activity); h.setOrientation(LinearLayout.HORIZONTAL); h.setGravity(Gravity.CENTER_VERTICAL); TextView t = new TextView(activity); t.setText(title); t.setTextColor(TEXT_PRIMARY); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f); t.setTypeface(Typeface.DEFAULT_BOLD); h.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); if (badge != null && !badge.isEmpty()) { TextView b = new TextView(activity); b.setText(badge); boolean dim = badge.contains("미지원") || badge.contains("고정"); b.setTextColor(dim ? TEXT_MUTED : STEEL_HI); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f); b.setTypeface(Typeface.DEFAULT_BOLD); b.setBackground(bg(activity, dim ? BG_CONTROL : STEEL_DARK_FILL, dim ? BORDER_SUBTLE : STEEL_DEEP, 8, 1)); b.setPadding(dp(activity, 7), dp(activity, 2), dp(activity, 7), dp(activity, 2)); h.addView(b); } section.addView(h); return section; }
    /**
     * Muted 11.5sp caption with a 5dp top gap, used for explanatory notes under controls.
     */
    private static TextView small(Activity activity, String text) { TextView t = new TextView(activity); t.setText(text); t.setTextColor(TEXT_MUTED); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f); t.setLineSpacing(dp(activity, 2), 1.0f); t.setPadding(0, dp(activity, 5), 0, 0); return t; }
    /**
     * Secondary-color paragraph text with wider line spacing, used for dialog body copy.
     */
    private static TextView body(Activity activity, String text) { TextView t = new TextView(activity); t.setText(text); t.setTextColor(TEXT_SECONDARY); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f); t.setLineSpacing(dp(activity, 4), 1.0f); t.setPadding(0, dp(activity, 8), 0, 0); return t; }
    /**
     * Minimum widths and heights are cleared so the weighted row, not platform minimums, decides
     * the button size; a sub text goes on a second line.
     */
    private static Button segButton(Activity activity, String main, String sub) { Button b = new Button(activity); b.setText(sub == null ? main : main + "\n" + sub); b.setAllCaps(false); b.setGravity(Gravity.CENTER); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); b.setPadding(dp(activity, 6), dp(activity, 8), dp(activity, 6), dp(activity, 8)); return b; }
    /**
     * Allocates a new background each call, so buttons never share a drawable; enabled=false only
     * changes the text colors.
     */
    private static void styleSegButton(Activity activity, Button b, boolean selected, boolean enabled) { if (selected) { b.setTextColor(enabled ? STEEL_HI : TEXT_MUTED); b.setTypeface(Typeface.DEFAULT_BOLD); b.setBackground(bg(activity, STEEL_DARK_FILL, STEEL_BRIGHT, 9, 1)); } else { b.setTextColor(enabled ? TEXT_SECONDARY : TEXT_DISABLED); b.setTypeface(Typeface.DEFAULT); b.setBackground(bg(activity, BG_CONTROL, BORDER_SUBTLE, 9, 1)); } }
    /**
     * A non-interactive segment; the selected one uses steel colors and 0.85 alpha, the other one
     * greyed colors and 0.42 alpha.
     */
    private static LinearLayout disabledSeg(Activity activity, String main, String sub, boolean selected) { LinearLayout seg = new LinearLayout(activity); seg.setOrientation(LinearLayout.VERTICAL); seg.setGravity(Gravity.CENTER); seg.setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 8), dp(activity, 8)); seg.setAlpha(selected ? 0.85f : 0.42f); seg.setBackground(bg(activity, selected ? STEEL_DARK_FILL : BG_DISABLED, selected ? STEEL_DEEP : BORDER_SUBTLE, 9, 1)); TextView t = new TextView(activity); t.setText(main); t.setTextColor(selected ? STEEL_HI : TEXT_DISABLED); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f); t.setTypeface(Typeface.DEFAULT_BOLD); t.setGravity(Gravity.CENTER); TextView s = new TextView(activity); s.setText(sub); s.setTextColor(selected ? STEEL_BRIGHT : TEXT_DISABLED); s.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f); s.setGravity(Gravity.CENTER); s.setPadding(0, dp(activity, 2), 0, 0); seg.addView(t); seg.addView(s); return seg; }
    /**
     * Appends an OFF suffix and greys the label; the tag has no click handling.
     */
    private static TextView disabledTag(Activity activity, String label) { TextView tag = new TextView(activity); tag.setText(label + "  ·  OFF"); tag.setTextColor(TEXT_DISABLED); tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f); tag.setSingleLine(true); tag.setEllipsize(TextUtils.TruncateAt.END); tag.setBackground(bg(activity, BG_DISABLED, BORDER_SUBTLE, 8, 1)); tag.setPadding(dp(activity, 9), dp(activity, 7), dp(activity, 9), dp(activity, 7)); tag.setAlpha(0.62f); return tag; }
    /**
     * Only an enabled row with a callback gets a change listener and a row click handler. A row
     * click toggles the box only while it is enabled, so boxes disabled later by syncStyle ignore
     * row taps; toggling fires the change listener, which calls the callback.
     */
    private static CheckBox addToggleRow(Activity activity, LinearLayout parent, String label, String desc, boolean checked, boolean enabled, CheckedCallback callback) { LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(activity, 9), 0, dp(activity, 2)); if (!enabled) row.setAlpha(0.45f); LinearLayout texts = new LinearLayout(activity); texts.setOrientation(LinearLayout.VERTICAL); TextView t = new TextView(activity); t.setText(label); t.setTextColor(enabled ? TEXT_PRIMARY : TEXT_DISABLED); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); TextView d = new TextView(activity); d.setText(desc); d.setTextColor(enabled ? TEXT_MUTED : TEXT_DISABLED); d.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); d.setPadding(0, dp(activity, 2), 0, 0); texts.addView(t); texts.addView(d); row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); CheckBox box = new CheckBox(activity); box.setChecked(checked); box.setEnabled(enabled); box.setButtonTintList(ColorStateList.valueOf(enabled ? STEEL_BRIGHT : TEXT_DISABLED)); if (enabled && callback != null) { box.setOnCheckedChangeListener((b, c) -> callback.onChecked(c)); row.setOnClickListener(v -> { if (box.isEnabled()) box.toggle(); }); } row.addView(box); parent.addView(row); return box; }
    /**
     * Primary chips get a diagonal two-tone steel gradient with a bright border; secondary chips
     * get the plain control background.
     */
    private static Button chip(Activity activity, String text, boolean primary) { Button b = new Button(activity); b.setText(text); b.setAllCaps(false); b.setSingleLine(true); b.setEllipsize(TextUtils.TruncateAt.END); b.setGravity(Gravity.CENTER); b.setMinHeight(0); b.setMinimumHeight(0); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); b.setTypeface(Typeface.DEFAULT_BOLD); b.setTextColor(primary ? Color.parseColor("#F4F7FB") : TEXT_SECONDARY); b.setPadding(dp(activity, 8), dp(activity, 10), dp(activity, 8), dp(activity, 10)); if (primary) { GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{STEEL_MID, STEEL_DEEP}); gd.setCornerRadius(dp(activity, 9)); gd.setStroke(dp(activity, 1), STEEL_BRIGHT); b.setBackground(gd); } else b.setBackground(bg(activity, BG_CONTROL, BORDER_SUBTLE, 9, 1)); return b; }
    /**
     * The 0.05 threshold treats a slider value of 0 as off despite floating-point error; otherwise
     * one decimal place, so 2.0 gives "2.0s".
     */
    private static String formatPauseSec(double pauseSec) { if (pauseSec <= 0.05) return "끄기 (매 문장)"; return String.format(Locale.US, "%.1fs", pauseSec); }
    /**
     * With the slider's 0.1 steps, 0.2–0.3 fall in the first bucket, 0.4–0.7 in the second,
     * 0.8–1.3 in the third and 1.4–2.0 in the last; 0.5 gives "0.5s" plus the second label.
     */
    private static String formatPartialIntervalSec(float intervalSec) { String label; if (intervalSec <= 0.35f) label = "빠름"; else if (intervalSec <= 0.75f) label = "균형"; else if (intervalSec <= 1.35f) label = "절전"; else label = "최대 절전"; return String.format(Locale.US, "%.1fs · %s", intervalSec, label); }
    /**
     * Rounded fill with an optional stroke; a strokeDp of zero or less skips the border.
     */
    private static GradientDrawable bg(Activity activity, int fill, int stroke, int radiusDp, int strokeDp) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(activity, radiusDp)); if (strokeDp > 0) d.setStroke(dp(activity, strokeDp), stroke); return d; }
    /**
     * Fresh full-width params with a 10dp top margin, used to space each section below the
     * previous one.
     */
    private static LinearLayout.LayoutParams sectionMlp(Activity activity) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(activity, 10); return lp; }
    /**
     * rightMarginPx is applied as pixels; callers pass values already converted by dp.
     */
    private static LinearLayout.LayoutParams weight(Activity activity, float weight, int rightMarginPx) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight); lp.rightMargin = rightMarginPx; return lp; }
    /**
     * Rounds density-scaled dp to whole pixels, so 12dp at a density of 2.75 becomes 33px.
     */
    private static int dp(Activity activity, int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * Receives the new checked state from a toggle row's checkbox.
     */
    interface CheckedCallback { void onChecked(boolean checked); }
}
