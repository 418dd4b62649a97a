/*
 * Collects a status dialog's kind, title, message and cancelable flag through chained setters.
 * show then builds a platform AlertDialog from them and displays it. A PROGRESS dialog gets a
 * ProgressBar view and no button. Every other kind gets an icon and an OK button whose click goes
 * to the listener. dismiss closes whatever show last opened.
 */
package com.solmetia.popupdialoglib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.solmetia.popupdialoglib.listener.DialogDismissListener;

/**
 * Builds and shows the app's status dialogs. SUCCESS, FAILED and ALERT dialogs have one button that
 * hands the dialog to the listener; a PROGRESS dialog has a spinner and no button.
 */
public class DialogBuilder {
    private final Context context;
    private DialogType type = DialogType.ALERT;
    private String title, message;
    private boolean cancelable = true;
    /**
     * Holds the dialog from the latest show call only, so an earlier dialog is no longer reachable
     * here; stays null until show runs, which dismiss checks.
     */
    private AlertDialog dialog;

    private DialogBuilder(Context context) {
        this.context = context;
    }

    public static DialogBuilder with(Context context) {
        return new DialogBuilder(context);
    }

    public DialogBuilder setType(DialogType type) {
        this.type = type;
        return this;
    }

    public DialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public DialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public DialogBuilder show(final DialogDismissListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable);
        if (type == DialogType.PROGRESS) {
            builder.setView(new ProgressBar(context));
        } else {
            // Only SUCCESS takes the info icon; FAILED and ALERT share the alert icon. The null
            // listener still makes the platform add the OK button.
            builder.setIcon(type == DialogType.SUCCESS ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null);
        }
        dialog = builder.create();
        dialog.show();
        if (type != DialogType.PROGRESS) {
            // The button can be fetched only once the dialog is shown. Replacing its click
            // listener skips the platform's close-on-click, so the dialog stays open unless the
            // listener closes it.
            dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(v -> listener.onDismiss(dialog));
        }
        return this;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
