/*
 * Robolectric tests for PaymentGatewayActivity, which is opened with a PaymentConfig in the
 * sabPaisaPaymentGateway extra. The tests read the form page the screen loads and decrypt its
 * request with the same key and IV. They feed URLs and load errors straight to the screen's
 * WebViewClient and check the result code and data the screen finishes with. config builds a
 * complete stage or prod setup. open, request and navigate stand between the tests and the
 * activity.
 */
package com.example.sabpaisapaymentgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.solmetia.ScreenTest;

import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PaymentGatewayActivityTest extends ScreenTest {
    /**
     * The same key and IV go into the config and into every PaymentCrypto call here, so the test
     * can read what the screen encrypts and build answers it decrypts.
     */
    private static final String KEY = "k2Fq8Lz1Xw4Rt6Yp", IV = "Vb7Nm3Qs9Jd2Hg5C";
    /**
     * The callback URL expected inside the encrypted request; navigations to it are what the
     * screen must intercept.
     */
    private static final String CALLBACK = "http://localhost:8080/response.html";

    private static PaymentConfig config(String environment) {
        PaymentConfig config = new PaymentConfig();
        config.setPayerName("Asha Verma");
        config.setPayerEmail("asha@example.com");
        config.setPayerMobile("9876543210");
        config.setClientTxnId("SABPAISA7");
        config.setAmount("250");
        config.setClientCode("SOLM01");
        config.setTransUserName("solmetia_user");
        config.setTransUserPassword("solmetia_pass");
        config.setEnvironment(environment);
        config.setAuthKey(KEY);
        config.setAuthIv(IV);
        return config;
    }

    /**
     * A null config leaves the extra out, which missingConfigCancels relies on. setup runs create,
     * start and resume.
     */
    private static PaymentGatewayActivity open(PaymentConfig config) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (config != null) {
            intent.putExtra("sabPaisaPaymentGateway", config);
        }
        return Robolectric.buildActivity(PaymentGatewayActivity.class, intent).setup().get();
    }

    /**
     * A minimal WebResourceRequest in which only the URL and the main-frame flag vary; it is
     * always a GET with a gesture, no redirect and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Calls shouldOverrideUrlLoading directly, as a main-frame navigation. True means the screen
     * handled the URL itself instead of letting the WebView load it.
     */
    private static boolean navigate(PaymentGatewayActivity screen, String url) {
        WebViewClient client = shadowOf(screen.webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(screen.webView, request(url, true));
    }

    /**
     * Tries udf1 = 0, 1, 2 and so on until the ciphertext contains a '+'. The callback query then
     * carries that character raw, which a query reader could turn into a space. The loop ends only
     * when some value produces a '+'.
     */
    private static String encryptedAnswer() throws Exception {
        String answer = null;
        for (int i = 0; answer == null || !answer.contains("+"); i++) {
            answer = PaymentCrypto.encrypt(KEY, IV, "status=SUCCESS&clientTxnId=SABPAISA7&paidAmount=250&udf1=" + i);
        }
        return answer;
    }

    @Test
    public void stageConfigPostsTheEncryptedRequestAndTimesOut() throws Exception {
        PaymentGatewayActivity screen = open(config("stage"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.paymentContainer).getVisibility());
        // The last page passed to loadDataWithBaseURL is the HTML form the WebView submits.
        String page = shadowOf(screen.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("action='https://stage-securepay.sabpaisa.in/SabPaisa/sabPaisaInit?v=1'"));
        assertTrue(page.contains("name='clientCode' value='SOLM01'"));
        // encData is extracted from the form and decrypted back. startsWith lets further fields
        // follow the checked ones.
        Matcher encData = Pattern.compile("name='encData' value='([^']+)'").matcher(page);
        assertTrue(encData.find());
        String request = PaymentCrypto.decrypt(KEY, IV, encData.group(1));
        assertTrue(request, request.startsWith("payerName=Asha Verma&payerEmail=asha@example.com&payerMobile=9876543210"
                + "&clientTxnId=SABPAISA7&amount=250&clientCode=SOLM01&transUserName=solmetia_user"
                + "&transUserPassword=solmetia_pass&callbackUrl=" + CALLBACK + "&amountType=INR&channelId=mobile"));

        // Advances the looper clock by 15 s, by which time the screen must have given up on its
        // own with RESULT_CANCELED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void callbackWithTheEncryptedResponseReturnsIt() throws Exception {
        PaymentGatewayActivity screen = open(config("stage"));
        assertTrue(navigate(screen, CALLBACK + "?encResponse=" + encryptedAnswer()));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        PaymentResponse response = (PaymentResponse) shadowOf(screen).getResultIntent().getSerializableExtra("paymentResponse");
        assertEquals("SUCCESS", response.getStatus());
        assertEquals("SABPAISA7", response.getClientTxnId());
        assertEquals("250", response.getPaidAmount());
        // No log line may contain the decrypted response fields.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("clientTxnId=SABPAISA7"));
        }
    }

    @Test
    public void recreatedScreenStillTakesTheCallback() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("sabPaisaPaymentGateway", config("stage"));
        // recreate destroys the activity and builds a new one from the same intent; the new
        // instance must still show the form and take the callback.
        PaymentGatewayActivity screen = Robolectric.buildActivity(PaymentGatewayActivity.class, intent).setup().recreate().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.paymentContainer).getVisibility());
        assertTrue(navigate(screen, CALLBACK + "?encResponse=" + encryptedAnswer()));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void onlyAMainFrameLoadErrorCancels() {
        PaymentGatewayActivity screen = open(config("stage"));
        WebViewClient client = shadowOf(screen.webView).getWebViewClient();
        // An error on a sub-resource must leave the screen open; the same error on the main frame
        // cancels it.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        client.onReceivedError(screen.webView, request("https://cdn.example/logo.png", false), error);
        assertFalse(screen.isFinishing());
        client.onReceivedError(screen.webView, request("https://stage-securepay.sabpaisa.in/", true), error);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void badCallbacksCancelAndOtherUrlsAreRouted() throws Exception {
        // A callback with no encResponse, and one with an encResponse the screen cannot decrypt,
        // each cancel a fresh screen.
        for (String url : new String[]{CALLBACK + "?other=1", CALLBACK + "?encResponse=bm90LWNpcGhlcg=="}) {
            PaymentGatewayActivity screen = open(config("stage"));
            assertTrue(navigate(screen, url));
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        }
        PaymentGatewayActivity screen = open(config("stage"));
        // An ordinary https page returns false so the WebView loads it. A upi link is taken and
        // handed on as ACTION_VIEW without finishing the screen.
        assertFalse(navigate(screen, "https://bank.example/otp"));
        assertTrue(navigate(screen, "upi://pay?pa=solmetia@upi"));
        Intent upi = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, upi.getAction());
        assertEquals("upi://pay?pa=solmetia@upi", upi.getDataString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void prodConfigCancelsWhenTheFraudCheckCannotBeReached() throws Exception {
        // The fraud-check host is outside this machine: route it to a closed local port.
        System.setProperty("https.proxyHost", "127.0.0.1");
        // The port comes from nobodyListening's URL, so connections through the proxy are refused.
        System.setProperty("https.proxyPort", String.valueOf(Uri.parse(nobodyListening()).getPort()));
        try {
            PaymentGatewayActivity screen = open(config("prod"));
            // waitUntil keeps idling the looper while the check runs on another thread, and fails
            // after 10 s.
            waitUntil(screen::isFinishing);
            assertEquals("Failed to verify transaction", ShadowToast.getTextOfLatestToast());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void missingConfigCancels() {
        // Without a config the screen finishes during setup with RESULT_CANCELED.
        PaymentGatewayActivity screen = open(null);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
