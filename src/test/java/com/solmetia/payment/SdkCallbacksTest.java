/*
 * Calls the Cashfree and PayU checkout callbacks directly on a PaymentManager that has made its
 * order and started the outside checkout, then checks what it shows and reports. Each test starts
 * from waitingManager, and results collects the "status orderId" strings the listener receives.
 * Verify and success callbacks run a status check on the backend, so waitForStatus first expects
 * the please-wait title and then polls until it changes. The PayU hash test recomputes the
 * expected digests itself.
 */
package com.solmetia.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.payu.base.models.ErrorResponse;
import com.solmetia.R;
import com.solmetia.ScreenTest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Cashfree's and PayU's checkout callbacks on a live PaymentManager; the test plays the SDK. */
public class SdkCallbacksTest extends ScreenTest {
    private final List<String> results = new ArrayList<>();

    /** A PaymentManager whose order is made and which waits for the outside checkout. */
    private PaymentManager waitingManager() throws Exception {
        PaymentManager manager = launch("mrobo2", "180", (status, message, orderId, extra) -> results.add(status + " " + orderId));
        // Waits for the outside launch, so callbacks arrive in the state the SDK would see.
        waitForLaunch(manager);
        return manager;
    }

    private static void waitForStatus(PaymentManager manager) throws Exception {
        String wait = manager.getString(R.string.please_wait);
        // The title reads please-wait right after the call, which shows the check runs in the
        // background.
        assertEquals(wait, text(manager, R.id.title));
        waitUntil(() -> !text(manager, R.id.title).equals(wait));
    }

    /**
     * Lowercase hex, two digits per byte: {0x0f, 0xa0} gives "0fa0", the form the hashes are
     * compared in.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    @Test
    public void cashfreeFailureShowsTheErrorAndDismissingCloses() throws Exception {
        PaymentManager manager = waitingManager();
        // A failure callback shows its status and message in the title and msg, plus an alert;
        // dismissing the alert closes the screen.
        manager.onPaymentFailure(new CFErrorResponse("Payment failed", "Card declined by bank"), manager.orderId);
        assertEquals("Payment failed", text(manager, R.id.title));
        assertEquals("Card declined by bank", text(manager, R.id.msg));
        AlertDialog alert = waitForAlert("Payment failed");
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(manager.isFinishing());
    }

    @Test
    public void cashfreeVerifyChecksTheOrderStatus() throws Exception {
        PaymentManager manager = waitingManager();
        // The backend does not know this id and answers FAILED, "Order not found".
        manager.onPaymentVerify("UNKNOWN1");
        waitForStatus(manager);
        assertEquals("FAILED", text(manager, R.id.title));
        waitForAlert("FAILED");

        // Four checks on the unpaid order each show PENDING and report nothing.
        for (int i = 0; i < 4; i++) {
            manager.onPaymentVerify(manager.orderId);
            waitForStatus(manager);
            assertEquals("PENDING", text(manager, R.id.title));
        }
        assertTrue(results.isEmpty());

        backend.markPaid(manager.orderId);
        manager.onPaymentVerify(manager.orderId);
        waitForStatus(manager);
        assertEquals(List.of("SUCCESS " + manager.orderId), results);
        assertTrue(manager.isFinishing());
    }

    @Test
    public void cashfreeVerifyThatCannotBeReadShowsFailedAndBackLeaves() throws Exception {
        // An empty answer changes nothing; an error page, or no answer at all, shows failed.
        for (String status : new String[]{answering("", "<html>Server Error</html>"), nobodyListening()}) {
            PaymentManager manager = waitingManager();
            // Same empty-then-error sequence as on return from the chooser, but driven by
            // onPaymentVerify.
            manager.callbackUrl = status;
            manager.onPaymentVerify(manager.orderId);
            waitUntil(() -> answered.get() > 0 || "failed......".equals(ShadowToast.getTextOfLatestToast()));
            Thread.sleep(200);
            manager.onPaymentVerify(manager.orderId);
            waitUntil(() -> "failed......".equals(ShadowToast.getTextOfLatestToast()));
            manager.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(manager.isFinishing());
        }
    }

    @Test
    public void payuHashIsSha512OfTheStringAndSaltOrTheLookupHmac() throws Exception {
        PayUCallbacks callbacks = new PayUCallbacks();
        callbacks.host = waitingManager();
        // generateHash reads salt and lookupKey from the host, so both are set before any request.
        callbacks.host.salt = "s4lt";
        callbacks.host.lookupKey = "merchant-secret";
        Map<String, String> answer = new HashMap<>();

        HashMap<String, String> request = new HashMap<>(Map.of("hashName", "payment", "hashString", "key|T1|100|", "postSalt", "|x"));
        callbacks.generateHash(request, answer::putAll);
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        // A payment hash is SHA-512 of hashString, then the salt, then postSalt, returned under
        // its hashName.
        assertEquals(hex(sha512.digest("key|T1|100|s4lt|x".getBytes(StandardCharsets.UTF_8))), answer.get("payment"));

        callbacks.generateHash(new HashMap<>(Map.of("hashName", "LOOKUP_API_HASH", "hashString", "lookup|INR")), answer::putAll);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("merchant-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The lookup hash is instead HMAC-SHA1 of hashString keyed by lookupKey.
        assertEquals(hex(mac.doFinal("lookup|INR".getBytes(StandardCharsets.UTF_8))), answer.get("LOOKUP_API_HASH"));

        answer.clear();
        callbacks.generateHash(new HashMap<>(Map.of("hashName", "payment")), answer::putAll);
        // A request missing either hashName or hashString yields no answer at all.
        callbacks.generateHash(new HashMap<>(Map.of("hashString", "key|T1")), answer::putAll);
        assertTrue(answer.isEmpty());
    }

    @Test
    public void payuErrorCancelAndFailureShowTheirTextAndLetBackLeave() throws Exception {
        PayUCallbacks callbacks = new PayUCallbacks();
        callbacks.host = waitingManager();
        ErrorResponse error = new ErrorResponse();
        error.setErrorMessage("Hash mismatch");
        // onError shows the error's message and the oops alert.
        callbacks.onError(error);
        assertEquals("Hash mismatch", text(callbacks.host, R.id.msg));
        waitForAlert(callbacks.host.getString(R.string.oops));

        callbacks.onPaymentCancel(true);
        assertEquals("Payment Cancel", text(callbacks.host, R.id.title));
        assertEquals(callbacks.host.getString(R.string.transaction_cancelled_by_user), text(callbacks.host, R.id.msg));

        // A null failure response still shows FAILED with a fixed message, and back then leaves.
        callbacks.onPaymentFailure(null);
        waitForAlert("FAILED");
        assertEquals("Payment Failed", text(callbacks.host, R.id.msg));
        callbacks.host.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(callbacks.host.isFinishing());
    }

    @Test
    public void payuSuccessVerifiesTheHostsOrder() throws Exception {
        PayUCallbacks callbacks = new PayUCallbacks();
        callbacks.host = waitingManager();
        backend.markPaid(callbacks.host.orderId);
        // Even with a null response, success triggers a status check on the host's order; since
        // that order is paid, the listener gets SUCCESS.
        callbacks.onPaymentSuccess(null);
        waitUntil(callbacks.host::isFinishing);
        assertEquals(List.of("SUCCESS " + callbacks.host.orderId), results);
    }
}
