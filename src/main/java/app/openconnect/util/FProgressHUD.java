/*
 * Builds a dialog that cannot be cancelled, with a horizontal ProgressBar above a label. Callers
 * create it, chain setStyle, setAutoDismiss and setLabel, set a maximum and show it, then feed
 * progress until it closes itself or dismiss is called.
 */
package app.openconnect.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

//Progress dialog: a determinate progress bar and a label.
public class FProgressHUD {
    public enum Style { PIE_DETERMINATE }

    private final Dialog dialog;
    private final ProgressBar progressBar;
    private final TextView label;
    /**
     * On by default, so reaching the maximum closes the dialog.
     */
    private boolean autoDismiss = true;

    private FProgressHUD(Context context) {
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        label = new TextView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes pixels, so the gap changes with screen density.
        layout.setPadding(48, 48, 48, 48);
        layout.addView(progressBar);
        layout.addView(label);
        dialog = new Dialog(context);
        // Neither the back key nor a touch outside closes it.
        dialog.setCancelable(false);
        dialog.setContentView(layout);
    }

    public static FProgressHUD create(Context context) {
        return new FProgressHUD(context);
    }

    //The one style, PIE_DETERMINATE, is the determinate bar
    public FProgressHUD setStyle(Style style) {
        return this;
    }

    public FProgressHUD setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    public FProgressHUD setLabel(String text) {
        label.setText(text);
        return this;
    }

    public void setMaxProgress(int max) {
        progressBar.setMax(max);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        // With the default maximum of 100, setProgress(100) or higher dismisses the dialog;
        // setProgress(99) leaves it open.
        if (autoDismiss && progress >= progressBar.getMax()) {
            dismiss();
        }
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
