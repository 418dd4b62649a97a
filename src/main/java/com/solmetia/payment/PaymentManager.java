/*
 * Runs one payment and shows its outcome, choosing a flow from the mode extra. Each start method
 * checks connectivity, shows a progress dialog and posts session, type, amount and source to an
 * order endpoint. From the reply it opens an external screen or shows an alert. Screens opened
 * through resultLauncher end in a POST of orderId to callbackUrl, Razorpay results go through
 * verifyPayment and ResultListener, and onPaymentVerify uses OrderRequest. orderId, deeplink and
 * callbackUrl are written by the order reply and read by these later checks, and paymentDone
 * decides whether back may leave.
 */
package com.solmetia.payment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.example.sabpaisapaymentgateway.PaymentGatewayActivity;
import com.example.sabpaisapaymentgateway.PaymentConfig;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;
import com.solmetia.R;
import com.solmetia.appsession.AppSession;
import com.solmetia.config.AppConfig;
import com.solmetia.listener.ResponseListener;
import com.solmetia.network.NetworkChecker;
import com.solmetia.popupdialoglib.DialogBuilder;
import com.solmetia.popupdialoglib.DialogType;
import com.solmetia.popupdialoglib.listener.DialogDismissListener;
import com.solmetia.request.PaymentVerifyRequest;
import com.solmetia.request.LoadMoneyRequest;
import com.solmetia.usingupi.UpiOrderRequest;
import com.solmetia.utils.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Cashfree checkout callback and Razorpay's result listener, so results from those
 * SDKs arrive on the overridden methods of this activity.
 */
public class PaymentManager extends AppCompatActivity implements CFCheckoutResponseCallback, PaymentResultWithDataListener {

    /**
     * Tag for Log.e and for the Crashlytics log entry written before each recorded exception.
     */
    public static String TAG = "PaymentManager";

    /**
     * Created once and shared by every instance. Each start method checks connectivity with it
     * before creating an order.
     */
    public static NetworkChecker network = new NetworkChecker();


    /**
     * Used for dialogs, toasts and requests. It is set to the activity in onCreate and replaced by
     * the ctx given to a start method when that is not null.
     */
    public Context context;
    /**
     * Looked up in onCreate after the flow has been started; the start methods touch them only
     * inside their response handlers.
     */
    public TextView messageText, statusText;
    public AppSession appSession;
    /**
     * Filled from the intent extras in onCreate. A missing extra makes the value null because
     * Bundle.get returns null, and a null mode starts no flow.
     */
    public String mode = "0", userId = "0", amount = "0";
    /**
     * Controls the back button: while this is false, back only shows a toast. Terminal paths set
     * it to true so the user can leave. These are error dialogs, a received status, a status check
     * that fails, a flow with no usable link, and going offline in verifyPayment or startRazorpay.
     */
    public boolean paymentDone = false;
    /**
     * Hidden once a final status or error is shown.
     */
    public ProgressBar progressBar;
    /**
     * Default status endpoint. An order response that has a "callback" value replaces it, and the
     * status check posts to whatever it holds then.
     */
    public String orderId = "0", callbackUrl = AppConfig.BASE_URL + "/integrations/UPINative/callback_v3.ashx";

    /**
     * Holds the latest progress dialog from appSession.showDialog. Each start method replaces it,
     * and dismissProgress closes it when the order reply arrives.
     */
    public DialogBuilder progressDialog;
    /**
     * Receives the final SUCCESS result. It is read from PaymentLauncher.listener in onCreate and
     * overwritten by the listener given to a start method.
     */
    public PaymentListener paymentListener;

    public String pendingOrderRef = "", pendingToken = "", pendingTxn = "", pendingRef = "", pendingNote = "", pendingExtra = "";
    public String deeplink = "0", upiId = "", upiPayee = "";


    public CFSession.Environment environment = CFSession.Environment.PRODUCTION;
    /**
     * salt and lookupKey are read by PayUCallbacks.generateHash. paytmLink, phonePeLink, qrImage
     * and intPermit come from the data object of the startTezUpi reply. They decide which buttons
     * showPaymentSheet shows and whether a tap goes ahead.
     */
    public String lookupKey = "",
            salt = "", paytmLink = "", qrImage = "", phonePeLink = "", reservedC = "",
            reservedD = "", intPermit = "";

    /**
     * Reports whether a package is installed by asking PackageManager for it, where
     * NameNotFoundException means not installed. showPaymentSheet calls it before handing off to a
     * payment app.
     */
    public static boolean isAppInstalled(Context mContext, String packageName) {
        PackageManager pm = mContext.getPackageManager();
        try {
            // The flag only shapes the returned info, which is discarded; reaching the return is
            // what counts.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sends the Razorpay payment id, order id and signature to the verify endpoint with type
     * "main", and ResultListener handles the reply. Offline, it frees the back button and shows
     * the no-internet alert instead.
     */
    private void verifyPayment(String razorpayPaymentID, String razorpayOrderId, String razorpaySignature) {
        try {
            // Uses the static AppSession.networkState checker, not the shared network field that
            // the start methods use.
            if (AppSession.networkState.isConnected(context)) {

                Map<String, String> params = new HashMap<>();
                params.put(AppConfig.KEY_PAYMENT_ID, razorpayPaymentID);
                params.put(AppConfig.KEY_TYPE, "main");
                params.put(AppConfig.KEY_ORDER_ID, razorpayOrderId);
                params.put(AppConfig.KEY_SIGNATURE, razorpaySignature);

                // razorpayOrderId goes to ResultListener so the SUCCESS callback reports this
                // order id rather than reading the field.
                PaymentVerifyRequest.getInstance(context).send(new ResultListener(this, razorpayOrderId),
                        AppConfig.URL_VERIFY_RAZORPAY, params);

            } else {
                paymentDone = true;
                appSession.showAlert(context, DialogType.ALERT, context.getString(R.string.oops),
                        context.getString(R.string.internet));
            }
        } catch (Exception e) {
            // Any exception is logged under TAG and recorded in Crashlytics, and no message is
            // shown.
            FirebaseCrashlytics.getInstance().log(TAG);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.fillInStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // FLAG_SECURE keeps this window out of screenshots and screen recordings while payment
        // details are on screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_paymentmanager);

        // A separate AppSession sets up the window; appSession, created below with the context
        // field, serves the rest of the activity.
        AppSession ses = new AppSession(this);
        ses.setupWindow(this.getWindow(), this.getWindow().getDecorView());

        context = PaymentManager.this;
        appSession = new AppSession(context);

        // PaymentLauncher.listener is static, so the listener set by the caller is carried across
        // the activity start here.
        paymentListener = PaymentLauncher.listener;


        try {

            appSession.setTempData("");

            // Every new activity starts from the default status endpoint before an order reply can
            // replace it.
            callbackUrl = AppConfig.BASE_URL + "/integrations/UPINative/callback_v3.ashx";

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {

                mode = (String) bundle.get(PaymentLauncher.EXTRA_MODE);
                userId = (String) bundle.get(PaymentLauncher.EXTRA_DATA);
                amount = (String) bundle.get(PaymentLauncher.EXTRA_AMOUNT);
            }

            // An unknown mode starts no flow. The screen then stays open, and back only shows the
            // processing toast because paymentDone stays false.
            if (mode != null) {
                if (mode.equals("mrobo")) {
                    startMobRobQr(context, userId, amount, AppConfig.URL_MROBO, paymentListener);
                } else if (mode.equals("mrobo2")) {
                    startBhimUpi(context, userId, amount, AppConfig.URL_MROBO2, paymentListener);
                } else if (mode.equals("mrobo3")) {
                    startCustomTab(context, userId, amount, AppConfig.URL_MROBO3, paymentListener);
                } else if (mode.equals("sabpaisapg")) {
                    startSabPaisa(context, userId, amount, AppConfig.URL_SABPAISA, paymentListener);
                } else if (mode.equals("payumoney")) {
                    // payumoney and icici share startPayU and differ only in the order URL passed.
                    startPayU(context, userId, amount, AppConfig.URL_PAYUMONEY, paymentListener);
                } else if (mode.equals("icici")) {
                    startPayU(context, userId, amount, AppConfig.URL_ICICI, paymentListener);
                } else if (mode.equals("tezupi")) {
                    // tezupi and razorpaypg take no URL argument; their start methods post to the
                    // fixed URL_TEZUPI and URL_RAZORPAY_ORDER.
                    startTezUpi(context, userId, amount, paymentListener);
                } else if (mode.equals("razorpaypg")) {
                    // Checkout.preload is given the application context before the Razorpay order
                    // is requested.
                    Checkout.preload(getApplicationContext());
                    startRazorpay(context, userId, amount, paymentListener);
                }
            }

            // Registered with the activity as lifecycle owner through registerBackHandler, so
            // every back press runs this check instead of the default finish.
            registerBackHandler(new Runnable() {
                @Override
                public void run() {
                    if (paymentDone) {
                        finish();
                    } else {
                        Toast.makeText(context, R.string.processing_note, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Found only after the flow has been started.
            statusText = findViewById(R.id.title);
            progressBar = findViewById(R.id.progressBar);
            messageText = findViewById(R.id.msg);

        } catch (Exception e) {
            Log.e("Exception", " == " + e);
            FirebaseCrashlytics.getInstance().log(TAG);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Does nothing while progressDialog is null.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Razorpay success: the id, order id and signature from PaymentData go to verifyPayment, so
     * the server confirms the payment before any result is shown.
     */
    @Override
    public void onPaymentSuccess(String s, PaymentData paymentData) {
        try {

            verifyPayment(paymentData.getPaymentId(), paymentData.getOrderId(), paymentData.getSignature());

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(TAG);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.fillInStackTrace();
        }
    }

    /**
     * Razorpay error: the code and description are not shown. verifyPayment runs with an empty
     * payment id and signature and with the orderId field set by startRazorpay, so the server
     * decides the final status.
     */
    @Override
    public void onPaymentError(int i, String s, PaymentData paymentData) {
        try {

            verifyPayment("", orderId, "");


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(TAG);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.fillInStackTrace();
        }
    }

    /**
     * SabPaisa flow: requests an order at url. When the reply's statuscode is SUCCESS and it
     * carries sdkdata, it launches PaymentGatewayActivity through resultLauncher with a
     * PaymentConfig built from that data.
     */
    public void startSabPaisa(Context ctx, String person_id, String amt, String url, PaymentListener paymentListener) {

        // A null ctx keeps the current context field, while the listener is replaced even when
        // null.
        if (ctx != null) {
            this.context = ctx;
        }
        this.paymentListener = paymentListener;

        if (network.isConnected(ctx)) {
            // The progress dialog is not cancelable and stays until dismissProgress runs in the
            // reply handler.
            progressDialog = appSession.showDialog(PaymentManager.this.context, DialogType.PROGRESS, 0, false);
            // Holds the same four parameters as the other UPI start methods: session id, person_id
            // under KEY_TYPE, amount and the app source.
            Map<String, String> params = new HashMap<>();
            params.put(AppConfig.KEY_SESSION, appSession.getSessionId());
            params.put(AppConfig.KEY_TYPE, person_id);
            params.put(AppConfig.KEY_AMOUNT, amt);
            params.put(AppConfig.KEY_SOURCE, AppConfig.SOURCE_APP);
            UpiOrderRequest.getInstance(context).send(new ResponseListener() {
                @Override
                public void onResponse(String result, String message) {
                    try {
                        dismissProgress();
                        // ORDERID marks an order reply with JSON in message. Any other result is
                        // treated as an error, with result as the title and message as the text.
                        if (result.equals("ORDERID")) {

                            // The strings "null", "" and "[]" count as no order. An alert is shown
                            // whose dismissal finishes the activity, and back is freed.
                            if (message.equals("null") || message.isEmpty() || message.equals("[]")) {
                                DialogBuilder.with(context)
                                        .setType(DialogType.ALERT)
                                        .setTitle(context.getString(R.string.oops))
                                        .setMessage(context.getString(R.string.something_try))
                                        .setCancelable(false)
                                        .show(new DialogDismissListener() {
                                            @Override
                                            public void onDismiss(Dialog sDialog) {
                                                super.onDismiss(sDialog);
                                                finish();
                                            }
                                        });

                                paymentDone = true;
                            } else {

                                JSONObject jsonObjectnew = new JSONObject(message);

                                // Missing keys read as empty strings, and orderId is stored in the
                                // field for the later status check.
                                String status = jsonObjectnew.has("statuscode") ? jsonObjectnew.getString("statuscode") : "";
                                String errormsg = jsonObjectnew.has("status") ? jsonObjectnew.getString("status") : "";
                                orderId = jsonObjectnew.has("orderid") ? jsonObjectnew.getString("orderid") : "";

                                // Only SUCCESS together with an sdkdata key opens the gateway;
                                // SUCCESS without sdkdata opens nothing.
                                if (status.equals("SUCCESS")) {
                                    if (jsonObjectnew.has("sdkdata")) {
                                        // sdkdata is read as text and parsed again, so it works
                                        // whether the server sends a nested object or a JSON
                                        // string.
                                        JSONObject sdkjson = new JSONObject(jsonObjectnew.getString("sdkdata"));
                                        PaymentConfig config = new PaymentConfig();
                                        // Every sdkdata key is read with getString, so a missing
                                        // one throws JSONException, which the outer catch only
                                        // logs.
                                        config.setPayerName(sdkjson.getString("payerName"));
                                        config.setPayerEmail(sdkjson.getString("payerEmail"));
                                        config.setPayerMobile(sdkjson.getString("payerMobile"));
                                        config.setClientTxnId(sdkjson.getString("clientTxnId"));
                                        config.setAmount(sdkjson.getString("amount"));
                                        config.setClientCode(sdkjson.getString("clientCode"));
                                        config.setTransUserName(sdkjson.getString("transUserName"));
                                        config.setTransUserPassword(sdkjson.getString("transUserPassword"));
                                        // The environment is fixed to "prod" and is not taken from
                                        // sdkdata.
                                        config.setEnvironment("prod");
                                        config.setAuthKey(sdkjson.getString("authKey"));
                                        config.setAuthIv(sdkjson.getString("authIV"));

                                        Intent intent = new Intent(context, PaymentGatewayActivity.class);
                                        intent.putExtra("sabPaisaPaymentGateway", config);

                                        // Launched through resultLauncher so the status check runs
                                        // when the gateway returns.
                                        resultLauncher.launch(intent);
                                    }

                                } else {
                                    // Any other order status shows a generic toast and frees back
                                    // without finishing.
                                    Toast.makeText(context, context.getString(R.string.something_try), Toast.LENGTH_LONG).show();
                                    paymentDone = true;
                                }


                            }

                        } else {

                            // Error result from the order request: result becomes the red status
                            // title and message the detail, and the dialog finishes the activity
                            // when dismissed.
                            statusText.setText(result);
                            statusText.setTextColor(Color.parseColor(AppConfig.COLOR_FAILED));
                            progressBar.setVisibility(View.INVISIBLE);
                            messageText.setText(message);

                            DialogBuilder.with(context)
                                    .setType(DialogType.ALERT)
                                    .setTitle(result)
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .show(new DialogDismissListener() {
                                        @Override
                                        public void onDismiss(Dialog sDialog) {
                                            super.onDismiss(sDialog);
                                            finish();
                                        }
                                    });

                            paymentDone = true;

                        }


                    } catch (Exception e) {
                        // Parse and UI errors in the reply handler are only logged under TAG.
                        Log.e(TAG, e.toString());
                    }
                }
            }, url, params);
        } else {
            // Offline, no request is sent and only the no-internet alert appears.
            appSession.showAlert(context, DialogType.ALERT, context.getString(R.string.oops),
                    context.getString(R.string.internet));
        }

    }

    // After any external payment screen returns, ask the server for the order status
    public ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Registered in a field initializer, so it exists before the activity starts, as
                // the Activity Result API requires. The result code is not read: a cancelled and a
                // completed external screen both lead to the same server status check.
                @Override
                public void onActivityResult(ActivityResult activityResult) {
                    // The status title switches to please_wait, and a centred toast shows
                    // VERIFY_MESSAGE while the check runs.
                    statusText.setText(R.string.please_wait);
                    Toast toast = Toast.makeText(context, AppConfig.VERIFY_MESSAGE, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // The new thread only builds the body and enqueues the POST. The reply comes
                    // on OkHttp's callback thread and is moved to the UI thread for view changes.
                    new Thread() {
                        public void run() {
                            JSONObject parameters = new JSONObject();

                            try {
                                // orderId is read when the thread runs, so it holds whatever the
                                // latest order reply wrote.
                                parameters.put("orderId", orderId);

                            } catch (JSONException e) {
                                e.fillInStackTrace();
                            }

                            if (AppConfig.DEBUG) {
                                Log.e("map : ", parameters.toString());
                            }


                            // callbackUrl is posted to exactly as stored, while OrderRequest
                            // passes the same field through appSession.resolveUrl first.
                            ApiClient.getInstance().post(
                                    callbackUrl,
                                    parameters.toString()
                            ).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, final IOException e) {
                                    // OkHttp calls back on a background thread, so the Toast is
                                    // shown on the UI thread. paymentDone lets back leave, as no
                                    // status came.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(context, "failed......", Toast.LENGTH_SHORT).show();
                                            paymentDone = true;
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, final Response response) throws IOException {
                                    String res = response.body().string();
                                    if (AppConfig.DEBUG) {
                                        Log.e("success........", "success" + res);
                                    }

                                    // A body of "null", "" or "[]" brings no update, so the status
                                    // stays at please_wait.
                                    if (!res.equals("null")) {

                                        if (!res.equals("") && !res.equals("[]")) {
                                            try {
                                                JSONObject jsonObjectnew = new JSONObject(res);
                                                // A missing statuscode gives "", which falls to the
                                                // failure branch below with an empty title.
                                                final String orderStatus = jsonObjectnew.has("statuscode") ? jsonObjectnew.getString("statuscode") : "";
                                                final String statusMsg = jsonObjectnew.has("status") ? jsonObjectnew.getString("status") : "";

                                                runOnUiThread(new Runnable() {
                                                    public void run() {

                                                        // Same three-way handling as OrderResultRunnable,
                                                        // here on this activity's own fields.
                                                        if (orderStatus.equals("SUCCESS")) {
                                                            statusText.setText(orderStatus);
                                                            statusText.setTextColor(Color.parseColor(AppConfig.COLOR_SUCCESS));
                                                            progressBar.setVisibility(View.INVISIBLE);
                                                            messageText.setText(statusMsg);

                                                            // With no listener the activity stays on the SUCCESS
                                                            // screen, and paymentDone, set below, lets back
                                                            // close it.
                                                            if (paymentListener != null) {
                                                                paymentListener.onPaymentResult(orderStatus, statusMsg, orderId, null);
                                                                finish();
                                                            }
                                                        } else if (orderStatus.equals("PENDING")) {

                                                            // PENDING shows a SUCCESS-type dialog that finishes
                                                            // the activity when dismissed.
                                                            statusText.setText(orderStatus);
                                                            statusText.setTextColor(Color.parseColor(AppConfig.COLOR_PENDING));
                                                            progressBar.setVisibility(View.INVISIBLE);
                                                            messageText.setText(statusMsg);
                                                            DialogBuilder.with(context)
                                                                    .setType(DialogType.SUCCESS)
                                                                    .setTitle(orderStatus)
                                                                    .setMessage(statusMsg)
                                                                    .setCancelable(false)
                                                                    .show(new DialogDismissListener() {
                                                                        @Override
                                                                        public void onDismiss(Dialog sDialog) {
                                                                            super.onDismiss(sDialog);
                                                                            finish();
                                                                        }
                                                                    });
                                                        } else {
                                                            statusText.setText(orderStatus);
                                                            statusText.setTextColor(Color.parseColor(AppConfig.COLOR_FAILED));
                                                            progressBar.setVisibility(View.INVISIBLE);
                                                            messageText.setText(statusMsg);
                                                            DialogBuilder.with(context)
                                                                    .setType(DialogType.ALERT)
                                                                    .setTitle(orderStatus)
                                                                    .setMessage(statusMsg)
                                                                    .setCancelable(false)
                                                                    .show(new DialogDismissListener() {
                                                                        @Override
                                                                        public void onDismiss(Dialog sDialog) {
                                                                            super.onDismiss(sDialog);
                                                                            finish();
                                                                        }
                                                                    });
                                                        }
                                                        // Set on every branch, after the dialog has been
                                                        // shown.
                                                        paymentDone = true;
                                                    }

                                                });

                                            } catch (JSONException e) {
                                                // A body that is not a JSON object is reported
                                                // like a failed request.
                                                onFailure(call, new IOException(e));
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }.start();
                }
            }
    );

    /**
     * Requests an order at url and opens its deeplink in an app chooser through resultLauncher, so
     * the status check runs when the chosen app returns.
     */
    public void startPayU(Context ctx, String person_id, String amt, String url, PaymentListener paymentListener) {
        if (ctx != null) {
            this.context = ctx;
        }
        this.paymentListener = paymentListener;

        if (network.isConnected(ctx)) {

            progressDialog = appSession.showDialog(PaymentManager.this.context, DialogType.PROGRESS, 0, false);

            Map<String, String> params = new HashMap<>();
            params.put(AppConfig.KEY_SESSION, appSession.getSessionId());
            params.put(AppConfig.KEY_TYPE, person_id);
            params.put(AppConfig.KEY_AMOUNT, amt);
            params.put(AppConfig.KEY_SOURCE, AppConfig.SOURCE_APP);

            UpiOrderRequest.getInstance(context).send(new ResponseListener() {
                @Override
                public void onResponse(String result, String message) {
                    try {

                        dismissProgress();

                        if (result.equals("ORDERID")) {
                            if (message.equals("null") || message.isEmpty() || message.equals("[]")) {
                                DialogBuilder.with(context)
                                        .setType(DialogType.ALERT)
                                        .setTitle(context.getString(R.string.oops))
                                        .setMessage(context.getString(R.string.something_try))
                                        .setCancelable(false)
                                        .show(new DialogDismissListener() {
                                            @Override
                                            public void onDismiss(Dialog sDialog) {
                                                super.onDismiss(sDialog);
                                                finish();
                                            }
                                        });

                                paymentDone = true;
                            } else {

                                JSONObject jsonObjectnew = new JSONObject(message);

                                // orderid and callback are kept for the status check that follows
                                // the external app.
                                orderId = jsonObjectnew.has("orderid") ? jsonObjectnew.getString("orderid") : "";
                                deeplink = jsonObjectnew.has("deeplink") ? jsonObjectnew.getString("deeplink") : "upi://pay";
                                // callbackUrl keeps the default endpoint when the response has no
                                // "callback". The later status check posts to that value.
                                callbackUrl = jsonObjectnew.has("callback") ? jsonObjectnew.getString("callback") : callbackUrl;

                                if (!deeplink.isEmpty()) {

                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(deeplink));

                                    // createChooser lets the user pick any installed app that
                                    // handles the link, under the title "Pay with...".
                                    Intent chooser = Intent.createChooser(intent, "Pay with...");

                                    resultLauncher.launch(chooser);

                                } else {
                                    // With an empty deeplink a generic toast shows and back is
                                    // freed, but the activity stays open.
                                    Toast.makeText(context, context.getString(R.string.something_try), Toast.LENGTH_LONG).show();
                                    paymentDone = true;
                                }


                            }

                        } else {

                            statusText.setText(result);
                            statusText.setTextColor(Color.parseColor(AppConfig.COLOR_FAILED));
                            progressBar.setVisibility(View.INVISIBLE);
                            messageText.setText(message);

                            DialogBuilder.with(context)
                                    .setType(DialogType.ALERT)
                                    .setTitle(result)
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .show(new DialogDismissListener() {
                                        @Override
                                        public void onDismiss(Dialog sDialog) {
                                            super.onDismiss(sDialog);
                                            finish();
                                        }
                                    });

                            paymentDone = true;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }, url, params);
        } else {
            appSession.showAlert(context, DialogType.ALERT, context.getString(R.string.oops),
                    context.getString(R.string.internet));
        }
    }


    /**
     * Bottom sheet listing payment options from the startTezUpi reply. Each button appears only
     * when its field is non-empty. A tap on an app button also needs that app installed and
     * intPermit equal to "Allowd"; otherwise an alert is shown and the sheet stays. If all four
     * fields are empty the sheet is never shown.
     */
    public final void showPaymentSheet() {
        try {
            // Neither back nor an outside tap closes the sheet. It closes only through a tap that
            // goes ahead or through the all-empty case below.
            final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
            bottomSheetDialog.setCancelable(false);
            bottomSheetDialog.setCanceledOnTouchOutside(false);

            // Inflated with a null parent because the sheet supplies the container when
            // setContentView is called.
            View view = getLayoutInflater().inflate(R.layout.bottom_sheet_layout, null);
            bottomSheetDialog.setContentView(view);

            // The gpay button works from qrImage rather than a link: on tap the image is shared to
            // that app as a file.
            if (!qrImage.isEmpty()) {
                view.findViewById(R.id.gpay).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Installed state and qrImage are checked again at tap time.
                                if (isAppInstalled(PaymentManager.this.context,
                                        "com.google.android.apps.nbu.paisa.user") && !qrImage.isEmpty()) {
                                    // The match against "Allowd" is exact, so any other intPermit,
                                    // including the empty default, shows the alert.
                                    if (intPermit.equals("Allowd")) {
                                        bottomSheetDialog.dismiss();
                                        // The sheet is dismissed before shareQrImage launches the
                                        // share through resultLauncher.
                                        shareQrImage(qrImage);
                                    } else {
                                        // This alert does not finish on dismiss, so the user
                                        // returns to the still-open sheet.
                                        DialogBuilder.with(context)
                                                .setType(DialogType.ALERT)
                                                .setTitle(context.getString(R.string.oops))
                                                .setMessage(context.getString(R.string.something_try))
                                                .setCancelable(false)
                                                .show(new DialogDismissListener() {
                                                    @Override
                                                    public void onDismiss(Dialog sDialog) {
                                                        super.onDismiss(sDialog);

                                                    }
                                                });

                                    }
                                } else {
                                    // If the app is missing or the image is empty, the same alert
                                    // shows, also without closing anything.
                                    DialogBuilder.with(context)
                                            .setType(DialogType.ALERT)
                                            .setTitle(context.getString(R.string.oops))
                                            .setMessage(context.getString(R.string.something_try))
                                            .setCancelable(false)
                                            .show(new DialogDismissListener() {
                                                @Override
                                                public void onDismiss(Dialog sDialog) {
                                                    super.onDismiss(sDialog);

                                                }
                                            });

                                }


                            }
                        });
            } else {
                // Hidden when there is no QR image.
                view.findViewById(R.id.gpay).setVisibility(View.GONE);
            }

            if (!phonePeLink.isEmpty()) {

                // Opens phonePeLink in a chooser, with the same install, link and intPermit checks
                // as the gpay button.
                view.findViewById(R.id.phonepe).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (isAppInstalled(PaymentManager.this.context,
                                        "com.phonepe.app") && !phonePeLink.isEmpty()) {
                                    if (intPermit.equals("Allowd")) {
                                        bottomSheetDialog.dismiss();
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(phonePeLink));

                                        Intent chooser = Intent.createChooser(intent, "Pay with PhonePe");

                                        // Launched through resultLauncher so the status check runs
                                        // on return.
                                        resultLauncher.launch(chooser);
                                    } else {
                                        DialogBuilder.with(context)
                                                .setType(DialogType.ALERT)
                                                .setTitle(context.getString(R.string.oops))
                                                .setMessage(context.getString(R.string.something_try))
                                                .setCancelable(false)
                                                .show(new DialogDismissListener() {
                                                    @Override
                                                    public void onDismiss(Dialog sDialog) {
                                                        super.onDismiss(sDialog);

                                                    }
                                                });

                                    }
                                } else {
                                    DialogBuilder.with(context)
                                            .setType(DialogType.ALERT)
                                            .setTitle(context.getString(R.string.oops))
                                            .setMessage(context.getString(R.string.something_try))
                                            .setCancelable(false)
                                            .show(new DialogDismissListener() {
                                                @Override
                                                public void onDismiss(Dialog sDialog) {
                                                    super.onDismiss(sDialog);

                                                }
                                            });

                                }


                            }
                        });
            } else {
                view.findViewById(R.id.phonepe).setVisibility(View.GONE);
            }

            if (!paytmLink.isEmpty()) {
                // Same handling as the phonepe button, for paytmLink and its own package.
                view.findViewById(R.id.paytm).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (isAppInstalled(PaymentManager.this.context,
                                        "net.one97.paytm") && !paytmLink.isEmpty()) {
                                    if (intPermit.equals("Allowd")) {
                                        bottomSheetDialog.dismiss();

                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(paytmLink));

                                        Intent chooser = Intent.createChooser(intent, "Pay with Paytm");

                                        resultLauncher.launch(chooser);
                                    } else {
                                        DialogBuilder.with(context)
                                                .setType(DialogType.ALERT)
                                                .setTitle(context.getString(R.string.oops))
                                                .setMessage(context.getString(R.string.something_try))
                                                .setCancelable(false)
                                                .show(new DialogDismissListener() {
                                                    @Override
                                                    public void onDismiss(Dialog sDialog) {
                                                        super.onDismiss(sDialog);

                                                    }
                                                });

                                    }
                                } else {
                                    DialogBuilder.with(context)
                                            .setType(DialogType.ALERT)
                                            .setTitle(context.getString(R.string.oops))
                                            .setMessage(context.getString(R.string.something_try))
                                            .setCancelable(false)
                                            .show(new DialogDismissListener() {
                                                @Override
                                                public void onDismiss(Dialog sDialog) {
                                                    super.onDismiss(sDialog);

                                                }
                                            });

                                }
                            }
                        });


            } else {
                view.findViewById(R.id.paytm).setVisibility(View.GONE);
            }

            // The qrcode button opens deeplink in a Custom Tab. It needs no installed app and no
            // intPermit, only a non-empty deeplink.
            if (!deeplink.isEmpty()) {
                view.findViewById(R.id.qrcode).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (!deeplink.isEmpty()) {
                                    bottomSheetDialog.dismiss();

                                    // Tab settings: primary-colour toolbar, no title, share menu
                                    // off, instant apps off.
                                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                    builder.setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                    builder.setShowTitle(false);
                                    builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
                                    builder.setInstantAppsEnabled(false);
                                    builder.build().intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    builder.build().intent.setPackage("com.android.chrome");

                                    CustomTabsIntent customTabsIntent = builder.build();
                                    // The link opens once, through resultLauncher, so the status
                                    // check runs on return.
                                    customTabsIntent.intent.setData(Uri.parse(deeplink));

                                    resultLauncher.launch(customTabsIntent.intent);
                                } else {

                                    DialogBuilder.with(context)
                                            .setType(DialogType.ALERT)
                                            .setTitle(context.getString(R.string.oops))
                                            .setMessage(context.getString(R.string.something_try))
                                            .setCancelable(false)
                                            .show(new DialogDismissListener() {
                                                @Override
                                                public void onDismiss(Dialog sDialog) {
                                                    super.onDismiss(sDialog);

                                                }
                                            });

                                }
                            }
                        });


            } else {
                view.findViewById(R.id.qrcode).setVisibility(View.GONE);
            }

            // With no option available, the sheet is dismissed without being shown, a generic
            // toast appears and back is freed. Example: a reply whose data was "null" and whose
            // deeplink was "" leaves all four fields empty and lands here.
            if (qrImage.isEmpty() && phonePeLink.isEmpty()
                    && paytmLink.isEmpty() && deeplink.isEmpty()) {
                Toast.makeText(context, context.getString(R.string.something_try), Toast.LENGTH_LONG).show();
                paymentDone = true;
                bottomSheetDialog.dismiss();
            } else {
                bottomSheetDialog.show();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(TAG);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Wraps a Runnable in an enabled OnBackPressedCallback tied to this activity's lifecycle, so
     * back presses run cb instead of the default finish.
     */
    public void registerBackHandler(final Runnable cb) {
        try {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    cb.run();
                }
            });
        } catch (Exception e) {
            Log.e("Exception", " == " + e);
        }
    }

    /**
     * Razorpay flow: requests an order from URL_RAZORPAY_ORDER with LoadMoneyRequest. A RAZOR
     * reply carries the order id as message, which is stored and opened in checkout. Unlike the
     * UPI flows, this path also sets paymentDone when offline or when the handler throws.
     */
    public void startRazorpay(Context ctx, String person_id, String amt, PaymentListener paymentListener) {
        if (ctx != null) {
            this.context = ctx;
        }
        this.paymentListener = paymentListener;
        if (network.isConnected(ctx)) {
            progressDialog = appSession.showDialog(PaymentManager.this.context, DialogType.PROGRESS, 0, false);

            Map<String, String> params = new HashMap<>();
            params.put(AppConfig.KEY_SESSION, appSession.getSessionId());
            params.put(AppConfig.KEY_TYPE, person_id);
            params.put(AppConfig.KEY_AMOUNT, amt);
            params.put(AppConfig.KEY_SOURCE, AppConfig.SOURCE_APP);
            LoadMoneyRequest.getInstance(PaymentManager.this.context).send(new ResponseListener() {
                @Override
                public void onResponse(String result, String message) {
                    try {
                        dismissProgress();
                        // RAZOR means message is the order id itself, not JSON.
                        if (result.equals("RAZOR")) {

                            orderId = message;
                            // amt goes to checkout unchanged as the amount option.
                            openRazorpayCheckout(amt, message);

                        } else {
                            // Any other result shows the oops title with message as the detail,
                            // and the dialog finishes the activity when dismissed.
                            statusText.setText(context.getString(R.string.oops));
                            statusText.setTextColor(Color.parseColor(AppConfig.COLOR_FAILED));
                            progressBar.setVisibility(View.INVISIBLE);
                            messageText.setText(message);
                            DialogBuilder.with(context)
                                    .setType(DialogType.ALERT)
                                    .setTitle(context.getString(R.string.oops))
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .show(new DialogDismissListener() {
                                        @Override
                                        public void onDismiss(Dialog sDialog) {
                                            super.onDismiss(sDialog);
                                            finish();
                                        }
                                    });

                            paymentDone = true;

                        }
                    } catch (Exception e) {
                        // An error here frees the back button as well as being logged.
                        paymentDone = true;
                        Log.e(TAG, e.toString());
                    }
                }
            }, AppConfig.URL_RAZORPAY_ORDER, params);
        } else {
            paymentDone = true;
            appSession.showAlert(context, DialogType.ALERT, context.getString(R.string.oops),
                    context.getString(R.string.internet));
        }

    }

    /**
     * Opens Razorpay checkout on this activity. The outcome comes back through onPaymentSuccess or
     * onPaymentError, and both go to verifyPayment.
     */
    public void openRazorpayCheckout(String amount, String order_id) {

        final Checkout checkout = new Checkout();

        try {
            JSONObject options = new JSONObject();
            // The key id comes from the session, not from the order reply.
            checkout.setKeyID(appSession.getRazorpayKey());
            options.put("name", getString(R.string.app_name));
            options.put("description", "Recharge & Bill Payment");
            options.put("order_id", order_id);
            options.put("image", AppConfig.BASE_URL + "/Images/logo.png");
            options.put("currency", "INR");
            options.put("amount", amount);
            // theme.color gets the resolved colour int of the primary colour resource.
            options.put("theme.color", this.getColor(R.color.colorPrimary));

            // Email and contact are prefilled from the session.
            JSONObject preFill = new JSONObject();
            preFill.put("email", appSession.getEmail());
            preFill.put("contact", appSession.getMobile());
            options.put("prefill", preFill);

            checkout.open(this, options);
        } catch (Exception e) {
            // A failure to build the options or open checkout shows the exception message in a
            // toast and is recorded in Crashlytics.
            Toast.makeText(this, "Error in payment: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().log(TAG);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.fillInStackTrace();
        }
    }

    /**
     * Writes a base64 QR image to the cache directory and shares it as a PNG to the app whose
     * package is set below. The share goes through resultLauncher, so the status check follows.
     */
    public void shareQrImage(String base64ImageData) {
        try {

            String base64Image = base64ImageData;
            // For a data-URI style value, with a header before the first comma, only the part
            // after that comma is kept; split(",")[1] drops anything after a second comma.
            if (base64ImageData.contains(",")) {
                base64Image = base64ImageData.split(",")[1];
            }

            byte[] decodedString;
            // java.util.Base64 exists only from API 26, so older devices use android.util.Base64.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                decodedString = java.util.Base64.getDecoder().decode(base64Image);
            } else {
                decodedString = android.util.Base64.decode(base64Image, android.util.Base64.DEFAULT);
            }

            // Save to Cache Dir
            File imageFile = new File(this.getCacheDir(), orderId + "shared_image.png");
            // try-with-resources closes the stream even when the write fails.
            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                fos.write(decodedString);
            }

            // Uri using Provider
            Uri uri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".provider",
                    imageFile
            );

            // Share via Intent to Google Pay
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.setPackage("com.google.android.apps.nbu.paisa.user");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            resultLauncher.launch(shareIntent);


        } catch (IOException e) {
            // Only IOException from writing the file is caught, and the user is not told.
            e.fillInStackTrace();
        }
    }


    /**
     * BHIM flow: requests an order at url and opens the bhim_link found inside upi_intent in a
     * chooser through resultLauncher. The top-level deeplink is stored but not opened here.
     */
    public void startBhimUpi(Context ctx, String person_id, String amt, String url, PaymentListener paymentListener) {
        if (ctx != null) {
            this.context = ctx;
        }
        this.paymentListener = paymentListener;

        if (network.isConnected(ctx)) {

            progressDialog = appSession.showDialog(PaymentManager.this.context, DialogType.PROGRESS, 0, false);

            Map<String, String> params = new HashMap<>();
            params.put(AppConfig.KEY_SESSION, appSession.getSessionId());
            params.put(AppConfig.KEY_TYPE, person_id);
            params.put(AppConfig.KEY_AMOUNT, amt);
            params.put(AppConfig.KEY_SOURCE, AppConfig.SOURCE_APP);

            UpiOrderRequest.getInstance(context).send(new ResponseListener() {
                @Override
                public void onResponse(String result, String message) {
                    try {

                        dismissProgress();

                        if (result.equals("ORDERID")) {
                            if (message.equals("null") || message.isEmpty() || message.equals("[]")) {
                                DialogBuilder.with(context)
                                        .setType(DialogType.ALERT)
                                        .setTitle(context.getString(R.string.oops))
                                        .setMessage(context.getString(R.string.something_try))
                                        .setCancelable(false)
                                        .show(new DialogDismissListener() {
                                            @Override
                                            public void onDismiss(Dialog sDialog) {
                                                super.onDismiss(sDialog);
                                                finish();
                                            }
                                        });

                                paymentDone = true;
                            } else {

                                JSONObject jsonObjectnew = new JSONObject(message);

                                orderId = jsonObjectnew.has("orderid") ? jsonObjectnew.getString("orderid") : "";
                                deeplink = jsonObjectnew.has("deeplink") ? jsonObjectnew.getString("deeplink") : "upi://pay";
                                callbackUrl = jsonObjectnew.has("callback") ? jsonObjectnew.getString("callback") : callbackUrl;

                                if (jsonObjectnew.has("upi_intent")) {
                                    // upi_intent is read as text and parsed again, so a nested
                                    // object or a JSON string both work.
                                    String upiIntent = jsonObjectnew.has("upi_intent") ? jsonObjectnew.getString("upi_intent") : "";
                                    if (!upiIntent.isEmpty()) {
                                        JSONObject upiIntentJson = new JSONObject(upiIntent);
                                        String bhimLink = upiIntentJson.has("bhim_link") ? upiIntentJson.getString("bhim_link") : "";
                                        // An empty bhim_link gives a toast and frees back; an
                                        // empty upi_intent opens nothing.
                                        if (!bhimLink.isEmpty()) {

                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(bhimLink));

                                            Intent chooser = Intent.createChooser(intent, "Pay with...");

                                            resultLauncher.launch(chooser);

                                        } else {
                                            Toast.makeText(context, getResources().getString(R.string.something_try), Toast.LENGTH_LONG).show();
                                            paymentDone = true;
                                        }

                                    }
                                }

                            }

                        } else {

                            statusText.setText(result);
                            statusText.setTextColor(Color.parseColor(AppConfig.COLOR_FAILED));
                            progressBar.setVisibility(View.INVISIBLE);
                            messageText.setText(message);

                            DialogBuilder.with(context)
                                    .setType(DialogType.ALERT)
                                    .setTitle(result)
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .show(new DialogDismissListener() {
                                        @Override
                                        public void onDismiss(Dialog sDialog) {
                                            super.onDismiss(sDialog);
                                            finish();
                                        }
                                    });

                            paymentDone = true;

                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }, url, params);
        } else {
            appSession.showAlert(context, DialogType.ALERT, context.getString(R.string.oops),
                    context.getString(R.string.internet));
        }
    }

    /**
     * UPI sheet flow: requests an order from URL_TEZUPI, stores orderid, deeplink and callback,
     * copies the option fields from data and lets showPaymentSheet offer the choices.
     */
    public void startTezUpi(Context ctx, String person_id, String amt, PaymentListener paymentListener) {
        if (ctx != null) {
            this.context = ctx;
        }
        this.paymentListener = paymentListener;

        if (network.isConnected(ctx)) {

            progressDialog = appSession.showDialog(PaymentManager.this.context, DialogType.PROGRESS, 0, false);

            Map<String, String> params = new HashMap<>();
            params.put(AppConfig.KEY_SESSION, appSession.getSessionId());
            params.put(AppConfig.KEY_TYPE, person_id);
            params.put(AppConfig.KEY_AMOUNT, amt);
            params.put(AppConfig.KEY_SOURCE, AppConfig.SOURCE_APP);

            UpiOrderRequest.getInstance(context).send(new ResponseListener() {
                @Override
                public void onResponse(String result, String message) {
                    try {

                        dismissProgress();

                        if (result.equals("ORDERID")) {
                            if (message.equals("null") || message.isEmpty() || message.equals("[]")) {

                                DialogBuilder.with(context)
                                        .setType(DialogType.ALERT)
                                        .setTitle(context.getString(R.string.oops))
                                        .setMessage(context.getString(R.string.something_try))
                                        .setCancelable(false)
                                        .show(new DialogDismissListener() {
                                            @Override
                                            public void onDismiss(Dialog sDialog) {
                                                super.onDismiss(sDialog);
                                                finish();
                                            }
                                        });

                                paymentDone = true;
                            } else {

                                JSONObject jsonObjectnew = new JSONObject(message);
                                orderId = jsonObjectnew.has("orderid") ? jsonObjectnew.getString("orderid") : "";
                                deeplink = jsonObjectnew.has("deeplink") ? jsonObjectnew.getString("deeplink") : "upi://pay";
                                callbackUrl = jsonObjectnew.has("callback") ? jsonObjectnew.getString("callback") : callbackUrl;

                                if (jsonObjectnew.has("data")) {
                                    String additionalData = jsonObjectnew.has("data") ? jsonObjectnew.getString("data") : "";

                                    // A JSON null data value reads back as the string "null" and
                                    // is skipped, so the option fields keep their earlier values.
                                    if (!additionalData.equals("null")) {
                                        JSONObject dataJson = new JSONObject(additionalData);
                                        // Each missing key becomes "", which hides the matching
                                        // button in the sheet.
                                        intPermit = dataJson.has("intPermit") ? dataJson.getString("intPermit") : "";
                                        paytmLink = dataJson.has("paytm_link") ? dataJson.getString("paytm_link") : "";
                                        phonePeLink = dataJson.has("phonepe_link") ? dataJson.getString("phonepe_link") : "";
                                        qrImage = dataJson.has("qr_image") ? dataJson.getString("qr_image") : "";
                                    }
                                }

                                // Called whether or not data was present; the sheet decides from
                                // the fields and from deeplink.
                                showPaymentSheet();
                            }

                        } else {

                            statusText.setText(result);
                            statusText.setTextColor(Color.parseColor(AppConfig.COLOR_FAILED));
                            progressBar.setVisibility(View.INVISIBLE);
                            messageText.setText(message);

                            DialogBuilder.with(context)
                                    .setType(DialogType.ALERT)
                                    .setTitle(result)
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .show(new DialogDismissListener() {
                                        @Override
                                        public void onDismiss(Dialog sDialog) {
                                            super.onDismiss(sDialog);
                                            finish();
                                        }
                                    });

                            paymentDone = true;

                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }, AppConfig.URL_TEZUPI, params);
        } else {
            appSession.showAlert(context, DialogType.ALERT, context.getString(R.string.oops),
                    context.getString(R.string.internet));
        }
    }


    /**
     * QR flow: requests an order at url and starts MobRobQRActivity with the deeplink as
     * EXTRA_DATA through resultLauncher, so closing that screen starts the status check.
     */
    public void startMobRobQr(Context ctx, String person_id, String amt, String url, PaymentListener paymentListener) {

        if (ctx != null) {
            this.context = ctx;
        }
        this.paymentListener = paymentListener;
        if (network.isConnected(ctx)) {

            progressDialog = appSession.showDialog(PaymentManager.this.context, DialogType.PROGRESS, 0, false);

            Map<String, String> params = new HashMap<>();
            params.put(AppConfig.KEY_SESSION, appSession.getSessionId());
            params.put(AppConfig.KEY_TYPE, person_id);
            params.put(AppConfig.KEY_AMOUNT, amt);
            params.put(AppConfig.KEY_SOURCE, AppConfig.SOURCE_APP);

            UpiOrderRequest.getInstance(context).send(new ResponseListener() {
                @Override
                public void onResponse(String result, String message) {
                    try {

                        dismissProgress();

                        if (result.equals("ORDERID")) {
                            if (message.equals("null") || message.isEmpty() || message.equals("[]")) {

                                DialogBuilder.with(context)
                                        .setType(DialogType.ALERT)
                                        .setTitle(context.getString(R.string.oops))
                                        .setMessage(context.getString(R.string.something_try))
                                        .setCancelable(false)
                                        .show(new DialogDismissListener() {
                                            @Override
                                            public void onDismiss(Dialog sDialog) {
                                                super.onDismiss(sDialog);
                                                finish();
                                            }
                                        });

                                paymentDone = true;
                            } else {

                                JSONObject jsonObjectnew = new JSONObject(message);

                                orderId = jsonObjectnew.has("orderid") ? jsonObjectnew.getString("orderid") : "";
                                deeplink = jsonObjectnew.has("deeplink") ? jsonObjectnew.getString("deeplink") : "upi://pay";
                                callbackUrl = jsonObjectnew.has("callback") ? jsonObjectnew.getString("callback") : callbackUrl;

                                if (!deeplink.isEmpty()) {

                                    Intent intent = new Intent(context, MobRobQRActivity.class);
                                    intent.putExtra(PaymentLauncher.EXTRA_DATA, deeplink);
                                    resultLauncher.launch(intent);

                                } else {
                                    Toast.makeText(context, context.getString(R.string.something_try), Toast.LENGTH_LONG).show();
                                    paymentDone = true;
                                }


                            }

                        } else {

                            statusText.setText(result);
                            statusText.setTextColor(Color.parseColor(AppConfig.COLOR_FAILED));
                            progressBar.setVisibility(View.INVISIBLE);
                            messageText.setText(message);

                            DialogBuilder.with(context)
                                    .setType(DialogType.ALERT)
                                    .setTitle(result)
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .show(new DialogDismissListener() {
                                        @Override
                                        public void onDismiss(Dialog sDialog) {
                                            super.onDismiss(sDialog);
                                            finish();
                                        }
                                    });

                            paymentDone = true;

                        }


                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }, url, params);
        } else {
            appSession.showAlert(context, DialogType.ALERT, context.getString(R.string.oops),
                    context.getString(R.string.internet));
        }

    }


    /**
     * Custom Tab flow. The deeplink opens in a Custom Tab through resultLauncher, so the status
     * check runs when the tab closes.
     */
    public void startCustomTab(Context ctx, String person_id, String amt,
                               String url, PaymentListener paymentListener) {
        // Same order request and reply checks as the other UPI start methods; only the way the
        // link opens differs.
        if (ctx != null) {
            this.context = ctx;
        }
        this.paymentListener = paymentListener;
        if (network.isConnected(ctx)) {

            progressDialog = appSession.showDialog(PaymentManager.this.context, DialogType.PROGRESS, 0, false);

            Map<String, String> params = new HashMap<>();
            params.put(AppConfig.KEY_SESSION, appSession.getSessionId());
            params.put(AppConfig.KEY_TYPE, person_id);
            params.put(AppConfig.KEY_AMOUNT, amt);
            params.put(AppConfig.KEY_SOURCE, AppConfig.SOURCE_APP);

            UpiOrderRequest.getInstance(context).send(new ResponseListener() {
                @Override
                public void onResponse(String result, String message) {
                    try {

                        dismissProgress();

                        if (result.equals("ORDERID")) {
                            if (message.equals("null") || message.isEmpty() || message.equals("[]")) {
                                DialogBuilder.with(context)
                                        .setType(DialogType.ALERT)
                                        .setTitle(context.getString(R.string.oops))
                                        .setMessage(context.getString(R.string.something_try))
                                        .setCancelable(false)
                                        .show(new DialogDismissListener() {
                                            @Override
                                            public void onDismiss(Dialog sDialog) {
                                                super.onDismiss(sDialog);
                                                finish();
                                            }
                                        });

                                paymentDone = true;

                            } else {

                                JSONObject jsonObjectnew = new JSONObject(message);
                                orderId = jsonObjectnew.has("orderid") ? jsonObjectnew.getString("orderid") : "";
                                deeplink = jsonObjectnew.has("deeplink") ? jsonObjectnew.getString("deeplink") : "upi://pay";
                                callbackUrl = jsonObjectnew.has("callback") ? jsonObjectnew.getString("callback") : callbackUrl;


                                if (!deeplink.isEmpty()) {

                                    // URL bar hiding is off, and setPackage below ties the tab to
                                    // one browser package.
                                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                    builder.setShowTitle(false);
                                    builder.setUrlBarHidingEnabled(false);
                                    builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
                                    builder.setToolbarColor(
                                            ContextCompat.getColor(context,
                                                    R.color.colorPrimary));
                                    builder.build().intent.setPackage("com.android.chrome");

                                    CustomTabsIntent customTabsIntent = builder.build();
                                    // launchUrl is not used; the link is set as the intent's data
                                    // and started through resultLauncher.
                                    customTabsIntent.intent.setData(Uri.parse(deeplink));
                                    resultLauncher.launch(customTabsIntent.intent);

                                } else {
                                    Toast.makeText(context, getResources().getString(R.string.something_try), Toast.LENGTH_LONG).show();
                                    paymentDone = true;
                                }


                            }

                        } else {

                            statusText.setText(result);
                            statusText.setTextColor(Color.parseColor(AppConfig.COLOR_FAILED));
                            progressBar.setVisibility(View.INVISIBLE);
                            messageText.setText(message);

                            DialogBuilder.with(context)
                                    .setType(DialogType.ALERT)
                                    .setTitle(result)
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .show(new DialogDismissListener() {
                                        @Override
                                        public void onDismiss(Dialog sDialog) {
                                            super.onDismiss(sDialog);
                                            finish();
                                        }
                                    });

                            paymentDone = true;

                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }, url, params);
        } else {
            appSession.showAlert(context, DialogType.ALERT, context.getString(R.string.oops),
                    context.getString(R.string.internet));
        }
    }


    /**
     * Cashfree failure: the error message becomes the status and dialog title and the description
     * the detail, and dismissing finishes the activity. The order id argument s is only logged in
     * debug builds.
     */
    @Override
    public void onPaymentFailure(CFErrorResponse cfErrorResponse, String s) {
        try {
            if (AppConfig.DEBUG) {
                Log.e("onPaymentFailure " + s, cfErrorResponse.getMessage());
            }

            statusText.setText(cfErrorResponse.getMessage());
            statusText.setTextColor(Color.parseColor(AppConfig.COLOR_FAILED));
            progressBar.setVisibility(View.INVISIBLE);
            messageText.setText(cfErrorResponse.getDescription());

            DialogBuilder.with(context)
                    .setType(DialogType.ALERT)
                    .setTitle(cfErrorResponse.getMessage())
                    .setMessage(cfErrorResponse.getDescription())
                    .setCancelable(false)
                    .show(new DialogDismissListener() {
                        @Override
                        public void onDismiss(Dialog sDialog) {
                            super.onDismiss(sDialog);
                            finish();
                        }
                    });

            paymentDone = true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(TAG);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.fillInStackTrace();
        }
    }


    /**
     * Verification entry used by the Cashfree callback and by PayUCallbacks.onPaymentSuccess. The
     * orderId argument is sent, not the field: OrderRequest posts it on a new thread and
     * OrderCallback shows the result.
     */
    @Override
    public void onPaymentVerify(String orderId) {
        try {
            if (AppConfig.DEBUG) {
                Log.e("onPaymentVerify", "verifyPayment triggered");
            }

            statusText.setText(R.string.please_wait);
            Toast toast = Toast.makeText(context, AppConfig.VERIFY_MESSAGE, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // OrderRequest only enqueues the POST, so this thread ends at once, and the reply
            // comes on OkHttp's callback thread.
            new Thread(new OrderRequest(this, orderId)).start();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(TAG);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.fillInStackTrace();
        }
    }
}
