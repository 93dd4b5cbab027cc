/*
 * An alert dialog with the custom promptdialog layout, sized as a fraction of the screen. Both
 * constructors show the dialog at once and then replace the window content. So setTitle,
 * setMessage and the button setters look up views in that layout and work only after construction.
 * The button setters return the Button, so the caller can attach click handlers.
 */
package com.lorvavo.mobile.gm.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;

public class PromptDialog extends AlertDialog {

    private Window window = null;

    public PromptDialog(Context context) {
        super(context);
        // show() comes first so the window exists and the alert's own layout is installed before
        // setContentView replaces it.
        show();

        window = getWindow();
        window.setContentView(R.layout.promptdialog);

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The default size is 85% by 35% of the display; a 1080 by 1920 screen gives 918 by 672
        // px, truncated to int.
        layoutParams.width = (int) (display.getWidth() * 0.85);
        layoutParams.height = (int) (display.getHeight() * 0.35);
        window.setAttributes(layoutParams);
    }

    /**
     * hweight and vweight are the width and height fractions of the display, for example 0.9 and
     * 0.5.
     */
    public PromptDialog(Context context, double hweight, double vweight) {
        super(context);
        show();

        window = getWindow();
        window.setContentView(R.layout.promptdialog);

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = (int) (display.getWidth() * hweight);
        layoutParams.height = (int) (display.getHeight() * vweight);
        window.setAttributes(layoutParams);
    }

    public void setTitle(String title) {
        TextView text = (TextView) window.findViewById(R.id.name);
        text.setText(title);
    }

    public void setMessage(String contentText) {
        TextView text = (TextView) window.findViewById(R.id.content);
        text.setText(contentText);
    }

    public Button setNegativeButton(String buttonText) {
        Button button = (Button) window.findViewById(R.id.btn_cancel);
        button.setText(buttonText);
        return button;
    }

    public Button setPositiveButton(String buttonText) {
        Button button = (Button) window.findViewById(R.id.btn_comfirm);
        button.setText(buttonText);
        return button;
    }
}
