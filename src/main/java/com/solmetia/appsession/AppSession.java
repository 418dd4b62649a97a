package com.solmetia.appsession;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;

import com.solmetia.R;
import com.solmetia.config.AppConfig;
import com.solmetia.network.NetworkChecker;
import com.solmetia.popupdialoglib.DialogBuilder;
import com.solmetia.popupdialoglib.DialogType;
import com.solmetia.popupdialoglib.listener.DialogDismissListener;

/**
 * The signed-in user's values, as the app's sign-in stores them in the PREFS shared preferences,
 * and the small window and dialog helpers the payment screens share.
 */
public class AppSession {
    public static final String PREFS = "solmetia_session";
    public static final String FIRST_NAME = "first_name", LAST_NAME = "last_name", USER_ID = "user_id",
            MOBILE = "mobile", EMAIL = "email", SESSION_ID = "session_id", DMR_ENABLED = "dmr_enabled",
            DEFAULT_AMOUNT = "default_amount", MAX_AMOUNT = "max_amount", RAZORPAY_KEY = "razorpay_key",
            DMR_KEY = "dmr_key", TEMP_DATA = "temp_data";

    public static NetworkChecker networkState = new NetworkChecker();

    private final SharedPreferences prefs;

    public AppSession(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getFirstName() {
        return prefs.getString(FIRST_NAME, "");
    }

    public String getLastName() {
        return prefs.getString(LAST_NAME, "");
    }

    public String getUserId() {
        return prefs.getString(USER_ID, "");
    }

    public String getMobile() {
        return prefs.getString(MOBILE, "");
    }

    public String getEmail() {
        return prefs.getString(EMAIL, "");
    }

    public String getSessionId() {
        return prefs.getString(SESSION_ID, "");
    }

    public boolean isDmrEnabled() {
        return prefs.getBoolean(DMR_ENABLED, false);
    }

    public String getDefaultAmount() {
        return prefs.getString(DEFAULT_AMOUNT, "");
    }

    public String getMaxAmount() {
        return prefs.getString(MAX_AMOUNT, "");
    }

    public String getRazorpayKey() {
        return prefs.getString(RAZORPAY_KEY, "");
    }

    public String getDmrKeyId() {
        return prefs.getString(DMR_KEY, "");
    }

    public void setTempData(String data) {
        prefs.edit().putString(TEMP_DATA, data).apply();
    }

    /** A path such as "/status" gets BASE_URL in front; an absolute http(s) URL is kept. */
    public String resolveUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return AppConfig.BASE_URL + url;
    }

    /** Colours the status bar with colorPrimary and keeps its icons light on it. */
    public void setupWindow(Window window, View decorView) {
        window.setStatusBarColor(ContextCompat.getColor(window.getContext(), R.color.colorPrimary));
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** An alert that closes on its button. */
    public void showAlert(Context context, DialogType type, String title, String message) {
        DialogBuilder.with(context)
                .setType(type)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .show(new DialogDismissListener() {
                });
    }

    /** Shows a dialog of the given type with the message resource (0: please_wait) and returns it. */
    public DialogBuilder showDialog(Context context, DialogType type, int message, boolean cancelable) {
        return DialogBuilder.with(context)
                .setType(type)
                .setMessage(context.getString(message == 0 ? R.string.please_wait : message))
                .setCancelable(cancelable)
                .show(null);
    }
}
