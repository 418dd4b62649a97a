/*
 * Runs a hosted payment checkout inside a WebView and hands the outcome back to the calling
 * activity as a PaymentResponse extra. onCreate reads a PaymentConfig from the launching intent.
 * For the "prod" environment it first posts device and order details to a verification endpoint on
 * a background thread; a block answer shows an error screen and returns a synthetic FAILED
 * response, and any other answer continues to checkout, as every other environment does at once.
 * Checkout loads an auto-submitting HTML form that carries the encrypted order data, and the
 * WebViewClient watches navigation for the callback URL, whose encrypted parameter is decrypted,
 * parsed into a PaymentResponse and set as the result. Every failure path sets RESULT_CANCELED and
 * finishes, and a 15-second timeout shared through the handler and timeoutRunnable fields cancels
 * checkout unless the gateway page finishes loading first.
 */
package com.example.sabpaisapaymentgateway;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class PaymentGatewayActivity extends AppCompatActivity {
    /**
     * Hosts the gateway page. configureWebView must install its client before any load or restore,
     * or the callback URL would be loaded as an ordinary page instead of being intercepted.
     */
    public WebView webView;
    /**
     * Read from the launching intent in onCreate. Nearly every method here dereferences it, so no
     * payment step may run before it is set.
     */
    public PaymentConfig config;
    /**
     * Bound to the main looper, so the page timeout and the delayed blocked-response delivery both
     * run on the UI thread, where finish() and the view changes are allowed.
     */
    public Handler handler;
    /**
     * Null until loadPaymentPage assigns it. It is removed again by onPageFinished for http pages,
     * by main-frame load errors and by onPause.
     */
    public Runnable timeoutRunnable;
    public ProgressBar progressBar;
    /**
     * Host application's package name, logged in onCreate and sent in the verification payload
     * together with the DeviceInfo values.
     */
    public String packageName;
    public TextView errorMessageView;
    public ImageView errorIconView;

    /**
     * Picks the endpoint by a case-insensitive match on the configured environment: "prod" or
     * "PROD" selects production, and any other value selects staging. verifyTransaction also
     * reports this URL in its payload.
     */
    public final String getBaseUrl() {
        return config.getEnvironment().equalsIgnoreCase("prod") ?
                "https://securepay.sabpaisa.in/SabPaisa/sabPaisaInit?v=1" :
                "https://stage-securepay.sabpaisa.in/SabPaisa/sabPaisaInit?v=1";
    }

    /**
     * Gets the gateway's result from the callback URL that shouldOverrideUrlLoading intercepted.
     * It ends the activity on every path, either through handleDecryptedResponse or with
     * RESULT_CANCELED.
     */
    public final void handleCallbackUrl(String callbackUrl) {
        // Uri.getQueryParameter returns values already URL-decoded, so a literal '+' in the
        // encrypted text comes back as a space.
        Uri uri = Uri.parse(callbackUrl);
        String encResponse = uri.getQueryParameter("encResponse");
        String encData = uri.getQueryParameter("encData");

        // Only when both parameters are absent or empty is the callback rejected. One non-empty
        // parameter is enough to go on.
        if ((encResponse == null || encResponse.isEmpty()) && (encData == null || encData.isEmpty())) {
            Log.e("PaymentGatewayActivity", "encResponse or encData missing in callback URL");
            Toast.makeText(this, "Payment response invalid", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Restore '+' characters that were decoded as spaces in the query string
        String paramToDecrypt = null;
        // When both are present, encResponse takes precedence and encData is ignored. For example,
        // a decoded value of "ab c" becomes "ab+c" before decryption.
        if (encResponse != null && !encResponse.isEmpty()) {
            paramToDecrypt = encResponse.replace(" ", "+");
        } else if (encData != null && !encData.isEmpty()) {
            paramToDecrypt = encData.replace(" ", "+");
        }

        if (paramToDecrypt != null) {
            try {
                // Uses the same key and IV that buildPaymentData used to encrypt the outgoing
                // request, so both directions depend on the same pair of config values.
                String decryptedResponse = PaymentCrypto.decrypt(config.getAuthKey(), config.getAuthIv(), paramToDecrypt);
                Log.d("PaymentGatewayActivity", "Payment response decrypted");
                // A null result cancels without a toast, unlike the exception path below, which
                // also tells the user.
                if (decryptedResponse != null) {
                    handleDecryptedResponse(decryptedResponse);
                } else {
                    Log.e("PaymentGatewayActivity", "Decrypted response is null");
                    setResult(RESULT_CANCELED);
                    finish();
                }
            } catch (Exception e) {
                Log.e("PaymentGatewayActivity", "Decryption error: " + e.getMessage(), e);
                Toast.makeText(this, "Payment processing error", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            Log.e("PaymentGatewayActivity", "No valid encrypted parameter found (encResponse or encData)");
            Toast.makeText(this, "Missing encrypted data", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }


    /**
     * Shared end point of the real callback path and of the blocked-transaction path, which feeds
     * it the output of buildResponseQuery. It always finishes the activity; RESULT_OK with the
     * "paymentResponse" extra is set only when parsing produced an object.
     */
    public final void handleDecryptedResponse(String decryptedResponse) {
        PaymentResponse response = parsePaymentResponse(decryptedResponse);
        Intent resultIntent = new Intent();
        if (response != null) {
            // This putExtra overload only accepts Parcelable or Serializable values, so
            // PaymentResponse must stay one of them for the caller to read it back.
            resultIntent.putExtra("paymentResponse", response);
            setResult(RESULT_OK, resultIntent);
            Log.d("PaymentGatewayActivity", "Payment response processed: " + response.getStatus());
        } else {
            Log.e("PaymentGatewayActivity", "Failed to parse payment response");
            // The empty intent is still attached, so the caller gets a non-null data intent with
            // no "paymentResponse" extra.
            setResult(RESULT_CANCELED, resultIntent);
        }
        finish();
    }

    /**
     * Starts checkout by loading a local page whose onload script submits a POST form to
     * getBaseUrl() with the encData and clientCode fields. JavaScript must therefore already be
     * enabled by configureWebView. If encryption fails, nothing is loaded and the activity is
     * cancelled.
     */
    public final void loadPaymentPage() {
        String encryptedData = buildPaymentData();
        if (encryptedData != null) {
            String postData = String.format(
                    "<html><body onload='document.forms[0].submit()'><form action='%s' method='POST'>" +
                            "<input type='hidden' name='encData' value='%s'/>" +
                            "<input type='hidden' name='clientCode' value='%s'/>" +
                            "</form></body></html>",
                    getBaseUrl(),
                    encryptedData,
                    config.getClientCode()
            );
            // With a null base URL, the local form page does not report an http URL to
            // onPageFinished, so its quick finish does not stop the timeout. Only the gateway page
            // reached after the submit does.
            webView.loadDataWithBaseURL(null, postData, "text/html", "UTF-8", null);
            Log.d("PaymentGatewayActivity", "Loaded payment page with POST data");

            // Fires on the main looper 15 seconds after the load begins, unless onPageFinished for
            // an http page, a main-frame error or onPause removes it first.
            timeoutRunnable = () -> {
                Log.w("PaymentGatewayActivity", "Page load timeout");
                Toast.makeText(this, "Payment page timed out", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            };
            handler.postDelayed(timeoutRunnable, 15000);
        } else {
            Log.e("PaymentGatewayActivity", "Failed to encrypt payment data");
            Toast.makeText(this, "Payment setup failed", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Turns the decrypted "key=value&key=value" text into a PaymentResponse. For example,
     * "status=SUCCESS&amount=10.00" sets status to "SUCCESS" and amount to "10.00". Unknown keys
     * and pairs without '=' are skipped, a repeated key keeps its last value, and values are
     * stored without URL-decoding. A literal "null" value, as buildResponseQuery emits, is stored
     * as the four-letter string and not as Java null.
     */
    public final PaymentResponse parsePaymentResponse(String decryptedResponse) {
        PaymentResponse response = new PaymentResponse();
        try {
            // An empty input splits to one empty pair that has no '=', so the result is a non-null
            // response with no fields set. Only an exception, such as a null input, makes this
            // method return null.
            String[] cleanedPairs = decryptedResponse.split("&");
            for (String pair : cleanedPairs) {
                // The limit of 2 splits at the first '=' only, so "a=b=c" gives key "a" and value
                // "b=c", and '=' characters inside a value survive.
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = keyValue[1];

                    switch (key) {
                        case "payerName": response.setPayerName(value); break;
                        case "payerEmail": response.setPayerEmail(value); break;
                        case "payerMobile": response.setPayerMobile(value); break;
                        case "clientTxnId": response.setClientTxnId(value); break;
                        case "payerAddress": response.setPayerAddress(value); break;
                        case "amount": response.setAmount(value); break;
                        case "clientCode": response.setClientCode(value); break;
                        case "paidAmount": response.setPaidAmount(value); break;
                        case "paymentMode": response.setPaymentMode(value); break;
                        case "bankName": response.setBankName(value); break;
                        case "amountType": response.setAmountType(value); break;
                        case "status": response.setStatus(value); break;
                        case "statusCode": response.setStatusCode(value); break;
                        case "challanNumber": response.setChallanNumber(value); break;
                        case "sabpaisaTxnId": response.setSabpaisaTxnId(value); break;
                        case "sabpaisaMessage": response.setSabpaisaMessage(value); break;
                        case "bankMessage": response.setBankMessage(value); break;
                        case "bankErrorCode": response.setBankErrorCode(value); break;
                        case "sabpaisaErrorCode": response.setSabpaisaErrorCode(value); break;
                        case "bankTxnId": response.setBankTxnId(value); break;
                        case "transDate": response.setTransDate(value); break;
                        case "udf1": response.setUdf1(value); break;
                        case "udf2": response.setUdf2(value); break;
                        case "udf3": response.setUdf3(value); break;
                        case "udf4": response.setUdf4(value); break;
                        case "udf5": response.setUdf5(value); break;
                        case "udf6": response.setUdf6(value); break;
                        case "udf7": response.setUdf7(value); break;
                        case "udf8": response.setUdf8(value); break;
                        case "udf9": response.setUdf9(value); break;
                        case "udf10": response.setUdf10(value); break;
                        case "udf11": response.setUdf11(value); break;
                        case "udf12": response.setUdf12(value); break;
                        case "udf13": response.setUdf13(value); break;
                        case "udf14": response.setUdf14(value); break;
                        case "udf15": response.setUdf15(value); break;
                        case "udf16": response.setUdf16(value); break;
                        case "udf17": response.setUdf17(value); break;
                        case "udf18": response.setUdf18(value); break;
                        case "udf19": response.setUdf19(value); break;
                        case "udf20": response.setUdf20(value); break;
                        case "rrn": response.setRrn(value); break;
                    }
                }
            }
            return response;
        } catch (Exception e) {
            Log.e("PaymentGatewayActivity", "Parsing error: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Must run before loadPaymentPage on the fresh paths and before restoreState on the restore
     * path. It sets up the page settings the auto-submit form and the gateway page need, then
     * installs the client that drives the progress bar, the timeout, error handling and callback
     * interception.
     */
    public final void configureWebView() {
        WebSettings settings = webView.getSettings();
        // Required for the onload submit of the local form page. Without it, the POST to the
        // gateway never fires and only the timeout would end the activity.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Each checkout fetches the gateway pages fresh instead of reusing earlier responses from
        // the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadsImagesAutomatically(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("PaymentGatewayActivity", "Page finished loading: " + url);
                // Hidden on every finish, including the local form page's, and shown again by
                // onPageStarted for the next navigation.
                progressBar.setVisibility(View.GONE);
                // The local auto-submit form finishes at once; only the gateway's own page stops
                // the timeout.
                if (url.startsWith("http")) {
                    handler.removeCallbacks(timeoutRunnable);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("PaymentGatewayActivity", "Page started loading: " + url);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors are logged for every resource, but only main-frame failures end the
                // payment.
                Log.e("PaymentGatewayActivity", "WebView error: " + error.getDescription());
                // A failed image or script leaves the payment page usable.
                if (!request.isForMainFrame()) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                // Stops the pending timeout so it cannot call finish() a second time after this
                // path has already ended the activity.
                handler.removeCallbacks(timeoutRunnable);
                Toast.makeText(PaymentGatewayActivity.this, "Failed to load payment page", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Inside this method the parameter named handler shadows the Handler field, so
                // handler.cancel() below refuses the SSL load and does not touch the timeout.
                Log.e("PaymentGatewayActivity", "SSL error: " + error.toString());
                progressBar.setVisibility(View.GONE);
                Toast.makeText(PaymentGatewayActivity.this, "SSL error occurred", Toast.LENGTH_SHORT).show();
                // Cancelling aborts the load instead of proceeding past the certificate error, and
                // the activity then closes as cancelled.
                handler.cancel();
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Three outcomes: the callback prefix is consumed and decoded, http and https URLs
                // load normally in the WebView, and any other scheme goes to an external app.
                String url = request.getUrl().toString();
                Log.d("PaymentGatewayActivity", "Navigating to: " + url);
                // The callback URL that buildPaymentData sent to the gateway.
                if (url.startsWith(valueOrDefault(config.getCallbackUrl(), "http://localhost:8080/response.html"))) {
                    // A prefix match lets the callback carry its query string, as in
                    // "<callback>?encResponse=...". Returning true keeps the WebView from ever
                    // loading that page itself.
                    handleCallbackUrl(url);
                    return true;
                }
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // Returning false lets the WebView continue the navigation in place, so
                    // gateway redirects stay in this activity.
                    return false;
                }
                // Non-web schemes are handed to whatever app handles ACTION_VIEW for that URI.
                // Either way the method returns true, so the WebView never tries to load the URI
                // itself.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    Log.d("PaymentGatewayActivity", "Handled non-HTTP URL: " + url);
                } catch (ActivityNotFoundException e) {
                    // With no app to handle the scheme, the user stays on the current gateway page
                    // and the payment is not cancelled.
                    Log.e("PaymentGatewayActivity", "No app to handle URL: " + url, e);
                    Toast.makeText(PaymentGatewayActivity.this, "Cannot open URL", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        Log.d("PaymentGatewayActivity", "WebView setup completed");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Looks up the views, then takes one of three paths: restore a saved WebView, verify first
        // in production, or go straight to checkout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_gateway);

        webView = findViewById(R.id.webView);
        // Created before any path runs, because loadPaymentPage and verifyTransaction both post to
        // it.
        handler = new Handler(Looper.getMainLooper());
        progressBar = findViewById(R.id.loader);
        errorMessageView = findViewById(R.id.errorMessage);
        errorIconView = findViewById(R.id.errorIcon);
        packageName = getPackageName();
        Log.d("PaymentGatewayActivity", "Client application package name: " + packageName);

        if (savedInstanceState != null) {
            // The intent still holds the config, and the restored page needs the WebViewClient that
            // takes the callback.
            config = getIntent().getParcelableExtra("sabPaisaPaymentGateway");
            // Neither the verification nor the timeout is rerun on this path. The restored page
            // continues where it was, and config is read without the null check the fresh path
            // applies.
            findViewById(R.id.paymentContainer).setVisibility(View.VISIBLE);
            configureWebView();
            webView.restoreState(savedInstanceState);
            Log.d("PaymentGatewayActivity", "Restored WebView state from savedInstanceState");
            return;
        }

        // The intent extra is the only source of configuration. When it is missing, the activity
        // cancels before any view is shown.
        config = getIntent().getParcelableExtra("sabPaisaPaymentGateway");
        if (config == null) {
            Log.e("PaymentGatewayActivity", "Payment configuration missing");
            Toast.makeText(this, "Payment configuration is missing", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Uses the same case-insensitive "prod" test as getBaseUrl, so verification runs exactly
        // when the production endpoint is used.
        if (config.getEnvironment().equalsIgnoreCase("prod")) {
            verifyTransaction();
        } else {
            Log.d("PaymentGatewayActivity", "Skipping transaction status check for stage environment");
            // The stage path shows the same views and calls the same two setup methods as the
            // allowed branch of verifyTransaction, in the same order.
            findViewById(R.id.errorContainer).setVisibility(View.GONE);
            findViewById(R.id.paymentContainer).setVisibility(View.VISIBLE);
            configureWebView();
            loadPaymentPage();
        }
    }

    // Back navigation is disabled while the payment is in progress
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the WebView releases its page and resources. The null check covers an
        // activity that finished before the view was looked up.
        if (webView != null) {
            webView.destroy();
            Log.d("PaymentGatewayActivity", "Destroyed WebView");
        }
    }

    @Override
    public void onPause() {
        // The timeout is removed here and not reposted on resume. After the user returns from an
        // external app opened by shouldOverrideUrlLoading, no timeout is running.
        super.onPause();
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
            Log.d("PaymentGatewayActivity", "Removed timeout callbacks on pause");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's history and page state into the bundle that onCreate's restore
        // branch passes to restoreState.
        webView.saveState(outState);
        Log.d("PaymentGatewayActivity", "Saved WebView state");
    }


    /**
     * Serialises a PaymentResponse into the same "key=value&..." form that parsePaymentResponse
     * reads, so the blocked path can reuse handleDecryptedResponse. A missing field is written as
     * the literal string "null". For example, a null paidAmount becomes "paidAmount=null" and is
     * read back as the string "null".
     */
    public final String buildResponseQuery(PaymentResponse response) {
        return "payerName=" + valueOrDefault(response.getPayerName(), "null") +
                "&payerEmail=" + valueOrDefault(response.getPayerEmail(), "null") +
                "&payerMobile=" + valueOrDefault(response.getPayerMobile(), "null") +
                "&clientTxnId=" + valueOrDefault(response.getClientTxnId(), "null") +
                "&payerAddress=" + valueOrDefault(response.getPayerAddress(), "null") +
                "&amount=" + valueOrDefault(response.getAmount(), "null") +
                "&clientCode=" + valueOrDefault(response.getClientCode(), "null") +
                "&paidAmount=" + valueOrDefault(response.getPaidAmount(), "null") +
                "&paymentMode=" + valueOrDefault(response.getPaymentMode(), "null") +
                "&bankName=" + valueOrDefault(response.getBankName(), "null") +
                "&amountType=" + valueOrDefault(response.getAmountType(), "null") +
                "&status=" + valueOrDefault(response.getStatus(), "null") +
                "&statusCode=" + valueOrDefault(response.getStatusCode(), "null") +
                "&challanNumber=" + valueOrDefault(response.getChallanNumber(), "null") +
                "&sabpaisaTxnId=" + valueOrDefault(response.getSabpaisaTxnId(), "null") +
                "&sabpaisaMessage=" + valueOrDefault(response.getSabpaisaMessage(), "null") +
                "&bankMessage=" + valueOrDefault(response.getBankMessage(), "null") +
                "&bankErrorCode=" + valueOrDefault(response.getBankErrorCode(), "null") +
                "&sabpaisaErrorCode=" + valueOrDefault(response.getSabpaisaErrorCode(), "null") +
                "&bankTxnId=" + valueOrDefault(response.getBankTxnId(), "null") +
                "&transDate=" + valueOrDefault(response.getTransDate(), "null") +
                "&udf1=" + valueOrDefault(response.getUdf1(), "null") +
                "&udf2=" + valueOrDefault(response.getUdf2(), "null") +
                "&udf3=" + valueOrDefault(response.getUdf3(), "null") +
                "&udf4=" + valueOrDefault(response.getUdf4(), "null") +
                "&udf5=" + valueOrDefault(response.getUdf5(), "null") +
                "&udf6=" + valueOrDefault(response.getUdf6(), "null") +
                "&udf7=" + valueOrDefault(response.getUdf7(), "null") +
                "&udf8=" + valueOrDefault(response.getUdf8(), "null") +
                "&udf9=" + valueOrDefault(response.getUdf9(), "null") +
                "&udf10=" + valueOrDefault(response.getUdf10(), "null") +
                "&udf11=" + valueOrDefault(response.getUdf11(), "null") +
                "&udf12=" + valueOrDefault(response.getUdf12(), "null") +
                "&udf13=" + valueOrDefault(response.getUdf13(), "null") +
                "&udf14=" + valueOrDefault(response.getUdf14(), "null") +
                "&udf15=" + valueOrDefault(response.getUdf15(), "null") +
                "&udf16=" + valueOrDefault(response.getUdf16(), "null") +
                "&udf17=" + valueOrDefault(response.getUdf17(), "null") +
                "&udf18=" + valueOrDefault(response.getUdf18(), "null") +
                "&udf19=" + valueOrDefault(response.getUdf19(), "null") +
                "&udf20=" + valueOrDefault(response.getUdf20(), "null") +
                "&rrn=" + valueOrDefault(response.getRrn(), "null");
    }

    /**
     * Verifies the transaction by calling the fraud detection API.
     * If the API returns status_code 400, shows an error UI and returns a failed response after 7 seconds.
     */
    public final void verifyTransaction() {

        // The HTTP call runs on a plain background thread because network I/O on the main thread
        // is rejected by Android. Each UI change is posted back through runOnUiThread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://mobile-prodpoc.sabpaisa.in/admin/addRecord");
                conn = (HttpURLConnection) url.openConnection();
                // Both limits are 15 seconds. A connect or read timeout throws into the catch
                // below and cancels the payment.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; utf-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);

                // Gather device and environment information
                String fromPlayStore = DeviceInfo.getFromPlayStore(this, packageName);
                // These DeviceInfo lookups run before the payload is built, so a failure in any of
                // them also ends in the catch below and cancels the payment.
                String uniqueAssets = DeviceInfo.getUniqueAssets(this);
                DeviceInfo.getOpPackageName(this);
                String packageResourcePath = DeviceInfo.getPackageResourcePath(this);

                JSONObject request = new JSONObject();
                request.put("packageName", packageName);
                request.put("uniqueAssets", uniqueAssets);
                request.put("opPackageName", "ANDROID");
                request.put("clientCode", config.getClientCode());
                request.put("amount", config.getAmount());
                request.put("packageResourcePath", packageResourcePath);
                request.put("baseUrl", getBaseUrl());
                request.put("version", "1.0.0");
                request.put("transactionId", config.getClientTxnId());
                request.put("fromPlayStore", fromPlayStore);
                request.put("message", "");
                request.put("status_code", "");

                Log.d("PaymentGatewayActivity", "Fraud detection request payload:\n" + request.toString(4));

                // try-with-resources closes the output stream once the UTF-8 JSON body is written,
                // before the response code is requested.
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = request.toString().getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                // For non-2xx HTTP codes the body is read from the error stream, so a JSON body
                // returned with an error status is still parsed. The block decision rests on the
                // JSON status_code, not on the HTTP code.
                int responseCode = conn.getResponseCode();
                StringBuilder response = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(
                        responseCode >= 200 && responseCode < 300 ? conn.getInputStream() : conn.getErrorStream(),
                        StandardCharsets.UTF_8))) {
                    String inputLine;
                    while ((inputLine = br.readLine()) != null) {
                        // Lines are trimmed and joined without separators. This suits a JSON body
                        // but would merge text that spans line breaks.
                        response.append(inputLine.trim());
                    }
                }

                JSONObject jsonResponse = new JSONObject(response.toString());
                // A missing or non-numeric status_code gives -1, which counts as allowed. Only an
                // exact 400 blocks; a response such as {} proceeds to checkout.
                int statusCode = jsonResponse.optInt("status_code", -1);
                String message = jsonResponse.optString("message", "Unknown error");

                runOnUiThread(() -> {
                    // In the blocked branch the error screen stays up while a synthetic FAILED
                    // response is delivered 7 seconds later. onPause does not remove that posted
                    // delivery, because it only removes timeoutRunnable.
                    if (statusCode == 400) {
                        Log.e("PaymentGatewayActivity", "Transaction blocked: " + message);
                        // Show error container
                        findViewById(R.id.errorContainer).setVisibility(View.VISIBLE);
                        findViewById(R.id.paymentContainer).setVisibility(View.GONE);
                        // Set error message
                        TextView errorMessage = findViewById(R.id.errorMessage);
                        errorMessage.setText("Transaction Blocked. Please connect the Sabpaisa Admin");

                        // Build a failed PaymentResponse for the blocked transaction
                        PaymentResponse paymentResponse = new PaymentResponse();
                        paymentResponse.setPayerName(config.getPayerName());
                        paymentResponse.setPayerEmail(config.getPayerEmail());
                        paymentResponse.setPayerMobile(config.getPayerMobile());
                        paymentResponse.setClientTxnId(config.getClientTxnId());
                        paymentResponse.setPayerAddress("NA");
                        paymentResponse.setAmount(config.getAmount());
                        paymentResponse.setClientCode(config.getClientCode());
                        paymentResponse.setPaidAmount(null);
                        paymentResponse.setPaymentMode(null);
                        paymentResponse.setBankName(null);
                        // Falls back to "INR", the same default that buildPaymentData sends.
                        paymentResponse.setAmountType((config.getAmountType() != null) ? config.getAmountType() : "INR");
                        paymentResponse.setStatus("FAILED");
                        paymentResponse.setStatusCode("0200");
                        paymentResponse.setChallanNumber(null);
                        paymentResponse.setSabpaisaTxnId(null);
                        paymentResponse.setSabpaisaMessage("Transaction Blocked. Please connect the Sabpaisa Admin");
                        paymentResponse.setBankMessage(null);
                        paymentResponse.setBankErrorCode(null);
                        paymentResponse.setSabpaisaErrorCode("BLOCK");
                        paymentResponse.setBankTxnId(null);
                        // English names and months are used whatever the device locale, with the
                        // device's default time zone in the z field.
                        paymentResponse.setTransDate(new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH).format(new Date()));
                        paymentResponse.setUdf1("NA");
                        paymentResponse.setUdf2("NA");
                        paymentResponse.setUdf3("NA");
                        paymentResponse.setUdf4("NA");
                        paymentResponse.setUdf5("NA");
                        paymentResponse.setUdf6("NA");
                        paymentResponse.setUdf7("NA");
                        paymentResponse.setUdf8("NA");
                        paymentResponse.setUdf9(null);
                        paymentResponse.setUdf10(null);
                        paymentResponse.setUdf11(null);
                        paymentResponse.setUdf12(null);
                        paymentResponse.setUdf13(null);
                        paymentResponse.setUdf14(null);
                        paymentResponse.setUdf15(null);
                        paymentResponse.setUdf16(null);
                        paymentResponse.setUdf17(null);
                        paymentResponse.setUdf18(null);
                        paymentResponse.setUdf19(null);
                        paymentResponse.setUdf20(null);
                        paymentResponse.setRrn(null);

                        // Convert PaymentResponse to query string
                        String responseQuery = buildResponseQuery(paymentResponse);
                        // Deliver the response after 7 seconds
                        handler.postDelayed(() -> handleDecryptedResponse(responseQuery), 7000);
                    } else {
                        Log.d("PaymentGatewayActivity", "Transaction allowed");
                        // Show payment UI
                        findViewById(R.id.errorContainer).setVisibility(View.GONE);
                        findViewById(R.id.paymentContainer).setVisibility(View.VISIBLE);
                        // Same sequence as the stage path in onCreate: the client is installed
                        // first, then the page is loaded.
                        configureWebView();
                        loadPaymentPage();
                    }
                });
            } catch (Exception e) {
                // Any failure in the request, the response read or the JSON parse lands here. The
                // user is told on the UI thread and the payment ends as cancelled.
                Log.e("PaymentGatewayActivity", "API call failed: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    Toast.makeText(this, "Failed to verify transaction", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    finish();
                });
            } finally {
                // Runs on the background thread once the UI work has been posted, not after that
                // work completes. The posted code uses only the parsed values, not the connection.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Builds the plain "key=value&..." request, then encrypts it with the config key and IV. Blank
     * fields are sent as empty values, with defaults of "INR" for amountType and "mobile" for
     * channelId. Values are joined without URL-encoding. Any exception returns null, which
     * loadPaymentPage turns into a cancelled payment.
     */
    public final String buildPaymentData() {
        try {
            // shouldOverrideUrlLoading resolves the callback URL with the same fallback. Both must
            // agree, or the gateway's redirect would be loaded as an ordinary page instead of
            // being intercepted.
            String callbackUrl = valueOrDefault(config.getCallbackUrl(), "http://localhost:8080/response.html");
            String requestData = "payerName=" + valueOrDefault(config.getPayerName(), "") +
                    "&payerEmail=" + valueOrDefault(config.getPayerEmail(), "") +
                    "&payerMobile=" + valueOrDefault(config.getPayerMobile(), "") +
                    "&clientTxnId=" + valueOrDefault(config.getClientTxnId(), "") +
                    "&amount=" + valueOrDefault(config.getAmount(), "") +
                    "&clientCode=" + valueOrDefault(config.getClientCode(), "") +
                    "&transUserName=" + valueOrDefault(config.getTransUserName(), "") +
                    "&transUserPassword=" + valueOrDefault(config.getTransUserPassword(), "") +
                    "&callbackUrl=" + callbackUrl +
                    "&amountType=" + valueOrDefault(config.getAmountType(), "INR") +
                    "&channelId=" + valueOrDefault(config.getChannelId(), "mobile") +
                    "&udf1=" + valueOrDefault(config.getUdf1(), "") +
                    "&udf2=" + valueOrDefault(config.getUdf2(), "") +
                    "&udf3=" + valueOrDefault(config.getUdf3(), "") +
                    "&udf4=" + valueOrDefault(config.getUdf4(), "") +
                    "&udf5=" + valueOrDefault(config.getUdf5(), "") +
                    "&udf6=" + valueOrDefault(config.getUdf6(), "") +
                    "&udf7=" + valueOrDefault(config.getUdf7(), "") +
                    "&udf8=" + valueOrDefault(config.getUdf8(), "") +
                    "&udf9=" + valueOrDefault(config.getUdf9(), "") +
                    "&udf10=" + valueOrDefault(config.getUdf10(), "") +
                    "&udf11=" + valueOrDefault(config.getUdf11(), "") +
                    "&udf12=" + valueOrDefault(config.getUdf12(), "") +
                    "&udf13=" + valueOrDefault(config.getUdf13(), "") +
                    "&udf14=" + valueOrDefault(config.getUdf14(), "") +
                    "&udf15=" + valueOrDefault(config.getUdf15(), "") +
                    "&udf16=" + valueOrDefault(config.getUdf16(), "") +
                    "&udf17=" + valueOrDefault(config.getUdf17(), "") +
                    "&udf18=" + valueOrDefault(config.getUdf18(), "") +
                    "&udf19=" + valueOrDefault(config.getUdf19(), "") +
                    "&udf20=" + valueOrDefault(config.getUdf20(), "") +
                    "&browserDetails=English|24-bit|1080|1920|UTC+2" +
                    "&cardHolderName=" + valueOrDefault(config.getCardHolderName(), "") +
                    "&pan=" + valueOrDefault(config.getPan(), "") +
                    "&cardExpMonth=" + valueOrDefault(config.getCardExpMonth(), "") +
                    "&cardExpYear=" + valueOrDefault(config.getCardExpYear(), "") +
                    "&cvv=" + valueOrDefault(config.getCvv(), "") +
                    "&cardType=" + valueOrDefault(config.getCardType(), "") +
                    "&modeTransfer=" + valueOrDefault(config.getModeTransfer(), "") +
                    "&byPassFlag=" + valueOrDefault(config.getByPassFlag(), "") +
                    "&payerVpa=" + valueOrDefault(config.getPayerVpa(), "") +
                    "&bankId=" + valueOrDefault(config.getBankId(), "");

            Log.d("PaymentGatewayActivity", "Payment data prepared");
            // The same key and IV decrypt the gateway's reply in handleCallbackUrl.
            return PaymentCrypto.encrypt(config.getAuthKey(), config.getAuthIv(), requestData);
        } catch (Exception e) {
            Log.e("PaymentGatewayActivity", "Encryption failed: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * A null, empty or whitespace-only value counts as missing. A value with text is returned
     * untrimmed: "  " yields the default, while " a " is returned as " a ".
     */
    public final String valueOrDefault(String value, String defaultValue) {
        return value != null && !value.trim().isEmpty() ? value : defaultValue;
    }
}
