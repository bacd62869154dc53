/*
 * Builds a non-cancelable update prompt from a JSON object, reading the keys force, versionName,
 * size and notes, with every label in simplified or traditional Chinese depending on the tw flag.
 * The constructor assembles the whole view tree up front: a header, scrollable notes with a hidden
 * error line, an action row, and a hidden transfer panel. Pressing the primary button swaps the
 * action row for the transfer panel and then runs onUpdate. The caller then drives the dialog
 * through setProgress and showError, and showError brings the action row back so the same button
 * works as a retry.
 */
package app;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

final class UpdateDialog extends Dialog {
    private final boolean tw;
    /**
     * Tints the version tag, the percent label, the progress bar and the filled button.
     */
    private final int accent;
    private final LinearLayout body;
    private final LinearLayout actions;
    private final LinearLayout transfer;
    private final TextView title;
    private final TextView error;
    private final TextView primary;
    private final TextView status;
    private final TextView percent;
    private final ProgressBar progress;

    UpdateDialog(Activity activity, JSONObject info, boolean tw,
                 Runnable onUpdate, Runnable onDismiss) {
        super(activity, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        this.tw = tw;
        accent = 0xFF096B59;
        setOwnerActivity(activity);
        // Back and outside taps do nothing, so the dialog closes only through the secondary
        // button's dismiss call.
        setCancelable(false);
        Window window = getWindow();
        // A transparent window background lets the rounded corners of body show instead of the
        // theme's square frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(.43f);
        window.setGravity(Gravity.CENTER);

        body = layout(LinearLayout.VERTICAL);
        body.setPadding(dp(22), dp(23), dp(22), dp(20));
        body.setBackground(round(Color.WHITE, 22));
        // Clips children to the rounded background so they cannot paint over its corners.
        body.setClipToOutline(true);
        setContentView(body);

        LinearLayout header = layout(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(activity);
        icon.setImageResource(activity.getApplicationInfo().icon);
        icon.setBackground(round(Color.WHITE, 12));
        icon.setClipToOutline(true);
        header.addView(icon, dp(48), dp(48));

        LinearLayout titleBlock = layout(LinearLayout.VERTICAL);
        titleBlock.setPadding(dp(14), 0, 0, 0);
        boolean forced = info.optBoolean("force");
        title = text(words(forced ? "需要更新" : "发现新版本",
                forced ? "需要更新" : "發現新版本"), 20, 0xFF172334, true);
        titleBlock.addView(title);
        LinearLayout version = layout(LinearLayout.HORIZONTAL);
        version.setGravity(Gravity.CENTER_VERTICAL);
        TextView tag = text("v" + info.optString("versionName"), 12, accent, true);
        // Keeps the accent's RGB and replaces its alpha with 0x15 (about 8%), so 0xFF096B59
        // becomes 0x15096B59, a faint wash of the same hue.
        tag.setBackground(round(accent & 0x00FFFFFF | 0x15000000, 6));
        tag.setPadding(dp(7), dp(2), dp(7), dp(2));
        version.addView(tag);
        TextView size = text(String.format(Locale.US, "%.1f MB",
                info.optLong("size") / 1048576d), 13, 0xFF697584, false);
        size.setPadding(dp(10), 0, 0, 0);
        version.addView(size);
        titleBlock.addView(version, spaced(5));
        header.addView(titleBlock, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        body.addView(header);

        View line = new View(activity);
        line.setBackgroundColor(0xFFEDF0F3);
        LinearLayout.LayoutParams lineParams = spaced(18);
        // On screens with density below 0.5, dp(1) rounds to 0, so the divider is clamped to at
        // least one pixel.
        lineParams.height = Math.max(1, dp(1));
        body.addView(line, lineParams);

        ScrollView scroll = new ScrollView(activity);
        LinearLayout notesLayout = layout(LinearLayout.VERTICAL);
        String notes = info.optString("notes").trim();
        // Empty or blank notes add no text view, leaving only the hidden error line in the scroll
        // area.
        if (!notes.isEmpty()) {
            TextView content = text(notes, 15, 0xFF414F5E, false);
            content.setLineSpacing(dp(5), 1);
            notesLayout.addView(content);
        }
        error = text("", 14, 0xFFAC382E, false);
        error.setVisibility(View.GONE);
        notesLayout.addView(error, spaced(9));
        scroll.addView(notesLayout);
        LinearLayout.LayoutParams notesParams = spaced(16);
        // Weight 1 gives the scroll view whatever height body has left after the fixed rows.
        notesParams.weight = 1;
        body.addView(scroll, notesParams);

        actions = layout(LinearLayout.HORIZONTAL);
        TextView later = button(words(forced ? "退出应用" : "稍后再说",
                forced ? "退出應用程式" : "稍後再說"), false);
        // Dismisses first, then hands control to onDismiss. This path runs both for "later" and
        // for the forced "exit" label.
        later.setOnClickListener(view -> {
            dismiss();
            onDismiss.run();
        });
        actions.addView(later, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, forced ? 1.15f : 1));
        primary = button("立即更新", true);
        // The UI switches to the transfer state before onUpdate runs, so a callback that calls
        // setProgress at once updates a visible panel. After showError the same listener serves as
        // retry.
        primary.setOnClickListener(view -> {
            actions.setVisibility(View.GONE);
            error.setVisibility(View.GONE);
            beginDownload();
            onUpdate.run();
        });
        LinearLayout.LayoutParams apply = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.45f);
        apply.leftMargin = dp(12);
        actions.addView(primary, apply);
        body.addView(actions, spaced(23));

        transfer = layout(LinearLayout.VERTICAL);
        LinearLayout transferHeader = layout(LinearLayout.HORIZONTAL);
        status = text("", 14, 0xFF52606E, false);
        transferHeader.addView(status, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        percent = text("", 15, accent, true);
        transferHeader.addView(percent);
        transfer.addView(transferHeader);
        progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(accent));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFE9EDF1));
        progress.setMax(100);
        transfer.addView(progress, spaced(6));
        transfer.setVisibility(View.GONE);
        body.addView(transfer, spaced(21));
    }

    private String words(String simplified, String traditional) {
        return tw ? traditional : simplified;
    }

    private int dp(int value) {
        // Rounds dp to pixels. At density 2.75, dp(22) is 60.5, which rounds to 61.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private LinearLayout layout(int orientation) {
        LinearLayout value = new LinearLayout(getContext());
        value.setOrientation(orientation);
        return value;
    }

    /**
     * Builds full-width, wrap-height params whose top margin sets the gap above each row in body.
     */
    private LinearLayout.LayoutParams spaced(int top) {
        LinearLayout.LayoutParams value = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        value.topMargin = dp(top);
        return value;
    }

    private GradientDrawable round(int color, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        return value;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private TextView button(String value, boolean filled) {
        // A defStyleAttr of 0 drops the platform button style, so only the ripple background,
        // padding and minimum height set here apply.
        Button view = new Button(getContext(), null, 0);
        view.setText(value);
        view.setTextColor(filled ? Color.WHITE : 0xFF506070);
        view.setTextSize(15);
        view.setTypeface(filled ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(48));
        view.setPadding(dp(4), dp(8), dp(4), dp(8));
        // With a null mask, the ripple is bounded by the rounded content drawable.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x21000000),
                round(filled ? accent : 0xFFF1F4F7, 13), null));
        return view;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Width is 364dp, capped to the screen minus a 24dp margin on each side. A 1080px screen
        // at density 3 gives min(1092, 936) = 936px.
        int screen = getContext().getResources().getDisplayMetrics().widthPixels;
        getWindow().setLayout(Math.min(dp(364), screen - dp(48)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void beginDownload() {
        // Shows the transfer panel and resets it to 0%, clearing any value left from an earlier
        // failed attempt.
        transfer.setVisibility(View.VISIBLE);
        title.setText(words("正在下载更新", "正在下載更新"));
        setProgress(0);
    }

    /**
     * The bar's max is 100, so the value is read as a percent and also printed as "value%".
     * Reaching exactly 100 switches the status to the verification label. The second argument
     * animates the bar's change.
     */
    void setProgress(int value) {
        progress.setProgress(value, true);
        percent.setText(value + "%");
        status.setText(words(value == 100 ? "正在校验安装包" : "下载进度",
                value == 100 ? "正在驗證安裝包" : "下載進度"));
    }

    /**
     * Restores the pre-download layout with the message visible, and relabels the primary button
     * so pressing it runs the download path again.
     */
    void showError(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
        title.setText(words("更新未完成", "更新尚未完成"));
        primary.setText(words("重新尝试", "重新嘗試"));
        transfer.setVisibility(View.GONE);
        actions.setVisibility(View.VISIBLE);
    }
}
