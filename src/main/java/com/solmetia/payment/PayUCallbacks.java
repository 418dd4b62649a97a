/*
 * Receives the PayU checkout events and reflects them on the PaymentManager held in host.
 * generateHash signs the data PayU passes in with the host's salt, and for the lookup hash also
 * its lookupKey, and returns the result through the supplied listener. Error, cancel and failure
 * events set the status views, show a non-cancelable alert that finishes the activity when
 * dismissed, and set paymentDone. Success does not judge the payment itself but starts the server
 * status check for host.orderId.
 */
package com.solmetia.payment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.payu.base.models.ErrorResponse;
import com.payu.ui.model.listeners.PayUCheckoutProListener;
import com.payu.ui.model.listeners.PayUHashGenerationListener;
import com.solmetia.R;
import com.solmetia.config.AppConfig;
import com.solmetia.payu.util.HashUtils;
import com.solmetia.popupdialoglib.DialogBuilder;
import com.solmetia.popupdialoglib.DialogType;
import com.solmetia.popupdialoglib.listener.DialogDismissListener;

import java.util.HashMap;

/*
 * PayU checkout callbacks that report their results on the host PaymentManager.
 */

class PayUCallbacks implements PayUCheckoutProListener {

    /**
     * Must point to the running PaymentManager before any callback arrives, since every method
     * reads its fields or views.
     */
    public PaymentManager host;

    @Override
    public void generateHash(HashMap<String, String> valueMap, final PayUHashGenerationListener hashGenerationListener) {
        // Both keys are required; if either is missing, nothing is returned to the listener.
        if (valueMap.containsKey("hashString") && valueMap.containsKey("hashName")) {

            String hashData = valueMap.get("hashString");
            String hashName = valueMap.get("hashName");
            // Starts from the host's salt. With host.salt "S" and a postSalt of "P", the value
            // hashed with is "SP".
            String salt = host.salt;
            String hash = "";

            // A postSalt supplied by PayU is appended to the salt
            if (valueMap.containsKey("postSalt")) {
                salt = salt + valueMap.get("postSalt");
            }

            // Only the hash named lookup_api_hash, compared ignoring case, gets lookupKey as the
            // third argument; every other name passes null.
            if (hashName.equalsIgnoreCase("lookup_api_hash")) {
                hash = HashUtils.calculateHash(hashData, salt, host.lookupKey);
            } else {
                hash = HashUtils.calculateHash(hashData, salt, null);
            }


            // An empty hash is not reported, so the listener gets no call for this request. The
            // returned map holds one entry, keyed by the same hashName that was asked for.
            if (!TextUtils.isEmpty(hash)) {
                HashMap<String, String> dataMap = new HashMap<>();
                dataMap.put(hashName, hash);
                hashGenerationListener.onHashGenerated(dataMap);
            }
        }
    }

    /**
     * The ErrorResponse message fills both the message view and the dialog text, with the oops
     * string as the title.
     */
    @Override
    public void onError(ErrorResponse errorResponse) {
        host.statusText.setText(host.getString(R.string.oops));
        host.statusText.setTextColor(Color.parseColor(AppConfig.COLOR_FAILED));
        host.progressBar.setVisibility(View.INVISIBLE);
        host.messageText.setText(errorResponse.getErrorMessage());

        DialogBuilder.with(host.context)
                .setType(DialogType.ALERT)
                .setTitle(host.getString(R.string.oops))
                .setMessage(errorResponse.getErrorMessage())
                .setCancelable(false)
                .show(new DialogDismissListener() {
                    @Override
                    public void onDismiss(Dialog sDialog) {
                        host.finish();
                    }
                });


        // Set once the dialog is up, so back can leave even before the dialog is dismissed.
        host.paymentDone = true;
    }

    @Override
    public void setWebViewProperties(WebView webView, Object o) {

    }

    /**
     * isTxnInitiated is not read, so a cancel is reported the same way whether or not a
     * transaction had started.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onPaymentCancel(boolean isTxnInitiated) {

        host.statusText.setText("Payment Cancel");
        host.statusText.setTextColor(Color.parseColor(AppConfig.COLOR_FAILED));
        host.progressBar.setVisibility(View.INVISIBLE);
        host.messageText.setText(host.getString(R.string.transaction_cancelled_by_user));

        DialogBuilder.with(host.context)
                .setType(DialogType.ALERT)
                .setTitle(host.getString(R.string.oops))
                .setMessage(host.getString(R.string.transaction_cancelled_by_user))
                .setCancelable(false)
                .show(new DialogDismissListener() {
                    @Override
                    public void onDismiss(Dialog sDialog) {
                        host.finish();
                    }
                });


        host.paymentDone = true;

    }

    /**
     * The response object is not inspected. onPaymentVerify runs on the UI thread, asks the server
     * for the order's status and shows that instead.
     */
    @Override
    public void onPaymentSuccess(final Object response) {
        host.runOnUiThread(new Runnable() {
            public void run() {
                host.onPaymentVerify(host.orderId);
            }
        });


    }

    @Override
    public void onPaymentFailure(Object response) {
        // Posted to the UI thread because views and a dialog are touched. The texts are fixed and
        // the response is not read.
        host.runOnUiThread(new Runnable() {
            public void run() {
                host.statusText.setText("FAILED");
                host.statusText.setTextColor(Color.parseColor(AppConfig.COLOR_FAILED));
                host.progressBar.setVisibility(View.INVISIBLE);
                host.messageText.setText("Payment Failed");

                DialogBuilder.with(host.context)
                        .setType(DialogType.ALERT)
                        .setTitle("FAILED")
                        .setMessage("Payment Failed")
                        .setCancelable(false)
                        .show(new DialogDismissListener() {
                            @Override
                            public void onDismiss(Dialog sDialog) {
                                super.onDismiss(sDialog);
                                host.finish();
                            }
                        });


                host.paymentDone = true;

            }
        });
    }

}
