/*
 * Drives a wallet top-up from amount entry to server verification. onCreate wires the views, the
 * amount watcher and the mode radio group. A click on the load button runs validateAmount and then
 * requestLoadMoney, whose reply reaches onResponse. A RAZOR reply stores the order id and opens
 * checkout, whose success or error callback calls verifyPayment, and that reply returns to
 * onResponse for a final dialog. payment_mode and orderId are fields shared by these steps and
 * read afresh at each call, and one non-cancelable progress dialog is shown before each request
 * and hidden when any response arrives.
 */
package com.solmetia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;
import com.solmetia.R;
import com.solmetia.appsession.AppSession;
import com.solmetia.config.AppConfig;
import com.solmetia.listener.ResponseListener;
import com.solmetia.popupdialoglib.DialogBuilder;
import com.solmetia.popupdialoglib.DialogType;
import com.solmetia.popupdialoglib.listener.DialogDismissListener;
import com.solmetia.request.LoadMoneyRequest;
import com.solmetia.request.PaymentVerifyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Wallet top-up screen. The server first returns an order id ("RAZOR"), then Razorpay checkout
 * runs, then the server verifies the result. Every status dialog shown by onResponse finishes
 * the activity when dismissed.
 */
public class RLoadMoneyActivity extends AppCompatActivity implements View.OnClickListener, ResponseListener, PaymentResultWithDataListener {

    /**
     * Used as the Crashlytics log message in every catch block that reports an exception.
     */
    public static final String TAG = RLoadMoneyActivity.class.getSimpleName();
    public Context context;
    /**
     * Points at this activity, so both request classes deliver their replies to onResponse here.
     */
    public ResponseListener responseListener;
    public ProgressDialog progressDialog;
    public AppSession appSession;
    public TextView amount, userinfo, userId, validation;
    /**
     * payment_mode starts as "main" to match the radio button checked in onCreate. orderId keeps
     * "0" until a RAZOR reply stores the real order id.
     */
    public String payment_mode  = "main" , orderId = "0";
    public RadioGroup radioGroup;
    public RadioButton mainMode, dmrMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Block screenshots and screen recording of this screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // The keyboard starts hidden, but focusInput may switch it to visible once the amount
        // field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_rloadmoney);

        AppSession session = new AppSession(this);
        session.setupWindow(getWindow(), getWindow().getDecorView());

        this.context = RLoadMoneyActivity.this;
        this.responseListener = RLoadMoneyActivity.this;
        // Preloads Razorpay checkout resources ahead of time, so openCheckout later has less to
        // load.
        Checkout.preload(getApplicationContext());
        this.appSession = new AppSession(getApplicationContext());
        this.progressDialog = new ProgressDialog(context);
        // The dialog cannot be cancelled by the user; only hideProgress, called at the start of
        // onResponse, closes it.
        this.progressDialog.setCancelable(false);


        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.allsettings));
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).finish();
            }
        });

        amount = findViewById(R.id.load_amount);
        amount.addTextChangedListener(new AmountWatcher(amount));
        userinfo = findViewById(R.id.name);
        userinfo.setText(appSession.getFirstName() + " " + appSession.getLastName());
        userId = findViewById(R.id.userid);
        userId.setText(appSession.getUserId());
        validation = findViewById(R.id.valid);
        // The field is re-pointed from the name view to the load_user view, so any later use of
        // userinfo refers to load_user.
        userinfo = findViewById(R.id.load_user);
        userinfo.setText("to " + appSession.getFirstName() + " " + appSession.getLastName() + "( " + appSession.getUserId() + " )");
        radioGroup = findViewById(R.id.radiogroup);
        // The radio group is checked before its listener is attached, so this call does not run
        // the listener. payment_mode relies on its "main" initial value instead.
        radioGroup.check(R.id.main);

        mainMode = findViewById(R.id.main);
        dmrMode = findViewById(R.id.dmr);

        // The dmr option is shown only when the session enables it; otherwise payment_mode can
        // only stay "main".
        if (appSession.isDmrEnabled()) {
            findViewById(R.id.dmr_view).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.dmr_view).setVisibility(View.GONE);
        }

        // Only the two known ids change payment_mode; any other checked id leaves the previous
        // mode in place.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId==R.id.main) {
                    payment_mode = "main";
                }else if (checkedId==R.id.dmr) {
                    payment_mode = "dmr";
                }

            }
        });

        focusInput(amount);
        findViewById(R.id.btn_load).setOnClickListener(this);

    }

    private void focusInput(View viewToFocus) {
        // requestFocus returns false when the view cannot take focus, and then the keyboard stays
        // hidden.
        if (viewToFocus.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btn_load:
                    // Exceptions from validation or the request are caught here and not logged, so
                    // the outer Crashlytics catch only sees failures from the switch itself.
                    try {
                        if (validateAmount()){
                            // When the field is empty, an empty string is passed on as the amount,
                            // because validateAmount accepts that case.
                            requestLoadMoney(amount.getText().toString().trim());
                        }

                    } catch (Exception e) {
                        e.fillInStackTrace();

                    }
                    break;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(TAG);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.fillInStackTrace();
        }
    }

    /**
     * Returns true only for an empty field or a number within the session's default and max
     * bounds. Example with default 100 and max 5000: "50" shows the default message and returns
     * false, "6000" shows the max message and returns false, and "250" returns true. Non-numeric
     * text makes parseDouble throw, which is logged and gives false.
     */
    private boolean validateAmount(){
        try {
            if (amount.getText().toString().trim().isEmpty()) {
                // An empty amount is accepted and the default amount is paid
                validation.setVisibility(View.VISIBLE);
                validation.setText("Paying Default Amount ₹ "+ appSession.getDefaultAmount());
                return true;
            }else{
                // The bounds are compared as doubles parsed from session strings, so each bound
                // must be numeric or the call ends in the catch.
                if (Double.parseDouble(amount.getText().toString().trim()) < Double.parseDouble(appSession.getDefaultAmount())){
                    validation.setVisibility(View.VISIBLE);
                    validation.setText("Paying Default Amount ₹ "+ appSession.getDefaultAmount());
                }else if (Double.parseDouble(amount.getText().toString().trim())  > Double.parseDouble(appSession.getMaxAmount())){
                    validation.setVisibility(View.VISIBLE);
                    validation.setText("Paying Max Amount ₹ "+ appSession.getMaxAmount());
                }else{
                    return true;
                }
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().log(TAG);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.fillInStackTrace();
        }
        return false;
    }

    /**
     * Mirrors validateAmount's bounds on every keystroke, but only updates the message and never
     * blocks input.
     */
    private class AmountWatcher implements TextWatcher {

        private final View view;

        private AmountWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The id check limits the watcher to the amount field, even though the class takes any
            // view.
            if (view.getId() == R.id.load_amount) {
                try {
                 // A lone "0" is cleared. setText notifies this watcher again, and that nested
                 // call sees an empty field and shows the default-amount message.
                 if (amount.getText().toString().trim().equals("0")) {
                     amount.setText("");
                 }if (amount.getText().toString().trim().isEmpty()) {
                        validation.setVisibility(View.VISIBLE);
                        validation.setText("Paying Default Amount ₹ "+ appSession.getDefaultAmount());
                    }else{
                        if (Double.parseDouble(amount.getText().toString().trim()) < Double.parseDouble(appSession.getDefaultAmount())){
                            validation.setVisibility(View.VISIBLE);
                            validation.setText("Paying Default Amount ₹ "+ appSession.getDefaultAmount());
                        }else if (Double.parseDouble(amount.getText().toString().trim())  > Double.parseDouble(appSession.getMaxAmount())){
                            validation.setVisibility(View.VISIBLE);
                            validation.setText("Paying Max Amount ₹ "+ appSession.getMaxAmount());
                        }else{
                            // The message is hidden only when the value lies within both bounds;
                            // an exception in parsing leaves the previous message as it was.
                            validation.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().log(TAG);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.fillInStackTrace();
                }
            }
        }

        public void afterTextChanged(Editable s) {
        }
    }

    private void hideProgress() {
        // Both helpers check isShowing, so repeated calls neither stack dialogs nor dismiss one
        // that is already closed.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onResponse(String type, String response) {
        try {
            hideProgress();
            // The type strings are matched exactly and with case; a null type throws here and ends
            // in the catch, leaving no dialog.
            if (type.equals("ORDERID") || type.equals("SUCCESS")) {
                DialogBuilder.with(context)
                        .setType(DialogType.SUCCESS)
                        .setTitle("Payment Successful")
                        .setMessage(response)
                        .setCancelable(false)
                        .show(new DialogDismissListener() {
                            @Override
                            public void onDismiss(Dialog dialog) {
                                super.onDismiss(dialog);
                                finish();
                            }
                        });

            } else if (type.equals("PENDING")) {
                // PENDING reuses the success dialog style but shows the raw type as its title.
                DialogBuilder.with(context)
                        .setType(DialogType.SUCCESS)
                        .setTitle(type)
                        .setMessage(response)
                        .setCancelable(false)
                        .show(new DialogDismissListener() {
                            @Override
                            public void onDismiss(Dialog dialog) {
                                super.onDismiss(dialog);
                                finish();
                            }
                        });
            }else if (type.equals("FAILED")) {
                DialogBuilder.with(context)
                        .setType(DialogType.FAILED)
                        .setTitle(type)
                        .setMessage(response)
                        .setCancelable(false)
                        .show(new DialogDismissListener() {
                            @Override
                            public void onDismiss(Dialog dialog) {
                                super.onDismiss(dialog);
                                finish();
                            }
                        });
            } else if (type.equals("RAZOR")) {
                // The response carries the order id for the Razorpay checkout
                String loadAmount = amount.getText().toString().trim();
                // Saved so that onPaymentError can still ask the server about this order when
                // checkout returns no data.
                orderId = response;
                // The amount is read from the text field when the reply arrives, not taken from
                // the request, so an edit made while waiting changes what checkout receives.
                openCheckout(loadAmount ,response);

            } else {

                // Any type not matched above, including unexpected server values, ends in an alert
                // that closes the screen.
                DialogBuilder.with(context)
                        .setType(DialogType.ALERT)
                        .setTitle(type)
                        .setMessage(response)
                        .setCancelable(false)
                        .show(new DialogDismissListener() {
                            @Override
                            public void onDismiss(Dialog dialog) {
                                super.onDismiss(dialog);
                                finish();
                            }
                        });
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(TAG);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.fillInStackTrace();
        }
    }

    /**
     * The session token is sent under AppConfig.KEY_SESSION, together with the amount and the
     * current payment_mode. When offline, an alert is shown and no progress dialog is opened.
     */
    public final void requestLoadMoney(final String amount) {
        try {
            // Offline, nothing is sent and the screen stays open, so the user can tap load again.
            if (AppSession.networkState.isConnected(getApplicationContext())) {
                progressDialog.setMessage("Please wait....");
                showProgress();

                Map<String, String> params = new HashMap<>();
                params.put(AppConfig.KEY_SESSION, appSession.getSessionId());
                params.put(AppConfig.KEY_AMOUNT, amount);
                params.put(AppConfig.KEY_TYPE, payment_mode);
                params.put(AppConfig.KEY_SOURCE, AppConfig.SOURCE_APP);
                // The reply arrives through responseListener in onResponse, with a RAZOR type
                // expected to carry the order id.
                LoadMoneyRequest.getInstance(getApplicationContext()).send(responseListener, AppConfig.URL_RAZORPAY_ORDER, params);
            } else {
                appSession.showAlert(context, DialogType.ALERT, getResources().getString(R.string.oops), getString(R.string.internet));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(TAG);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void openCheckout(String amount ,String orderId) {
        Checkout checkout = new Checkout();
        try {
            JSONObject options = new JSONObject();
            // The checkout key depends on payment_mode at the time of this call. The name option
            // is the same in both branches.
            if (payment_mode.equals("dmr")){
                checkout.setKeyID(appSession.getDmrKeyId());
                options.put("name", getResources().getString(R.string.app_name));
            }else{
                checkout.setKeyID(appSession.getRazorpayKey());
                options.put("name", getResources().getString(R.string.app_name));
            }
            options.put("description", "Load Wallet");
            options.put("order_id",orderId);
            options.put("image", AppConfig.BASE_URL+"/Images/logo.png");
            options.put("currency", "INR");
            // The amount is passed on as the string from the text field, with no conversion
            // applied here.
            options.put("amount", amount);
            options.put("theme.color", getResources().getColor(R.color.colorPrimary));

            JSONObject prefill = new JSONObject();
            prefill.put("email", appSession.getEmail());
            // The prefilled contact is the session user id.
            prefill.put("contact",appSession.getUserId());
            options.put("prefill", prefill);

            // Razorpay reports the outcome through onPaymentSuccess or onPaymentError, since this
            // activity implements PaymentResultWithDataListener.
            checkout.open(this, options);
        } catch (Exception e) {
            // A failure while building options or opening checkout shows a toast. The progress
            // dialog was already hidden by onResponse, so the screen is left usable.
            Toast.makeText(this, "Error in payment: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().log(TAG);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.fillInStackTrace();
        }
    }

    /**
     * Razorpay's payment id, order id and signature are passed to the server for verification. The
     * outcome comes back through onResponse.
     */
    @Override
    public void onPaymentSuccess(String s, PaymentData paymentData) {
        try {
            // A missing paymentData makes this line throw. The exception is logged, and no
            // verification request is sent.
            verifyPayment(paymentData.getPaymentId(), paymentData.getOrderId(),  paymentData.getSignature());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(TAG);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.fillInStackTrace();
        }
    }

    @Override
    public void onPaymentError(int i, String s, PaymentData paymentData) {
        try {
            // Let the server resolve the status of the last order
            verifyPayment("", orderId, "");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(TAG);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.fillInStackTrace();
        }
    }

    /**
     * payment_mode is sent again here with the ids and signature of this payment. The response
     * arrives as a status type in onResponse, which then shows the matching dialog.
     */
    public final void verifyPayment(String mPaymentId, String mOrderId,  String mSignature) {
        try {
            // Uses the activity context, while requestLoadMoney uses the application context; both
            // feed the same connectivity check.
            if (AppSession.networkState.isConnected(context)) {
                progressDialog.setMessage(getString(R.string.msg_verifying_status));
                showProgress();

                Map<String, String> params = new HashMap<>();
                params.put(AppConfig.KEY_PAYMENT_ID, mPaymentId);
                // The mode travels with the verification, so changing the radio selection after
                // checkout changes what is sent here.
                params.put(AppConfig.KEY_TYPE, payment_mode);
                params.put(AppConfig.KEY_ORDER_ID, mOrderId);
                params.put(AppConfig.KEY_SIGNATURE, mSignature);
                // The server's status type (SUCCESS, PENDING, FAILED or other) picks the dialog in
                // onResponse, and dismissing that dialog closes the activity.
                PaymentVerifyRequest.getInstance(context).send(responseListener, AppConfig.URL_VERIFY_RAZORPAY, params);
            } else{
                // Offline, no verification is attempted and no retry is scheduled; the alert is
                // the only result.
                appSession.showAlert(context, DialogType.ALERT, getResources().getString(R.string.oops), getString(R.string.internet));
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(TAG);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.fillInStackTrace();
        }

    }
}
