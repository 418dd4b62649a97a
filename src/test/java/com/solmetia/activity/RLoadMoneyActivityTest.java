/*
 * Tests RLoadMoneyActivity against the session written by ScreenTest, with default amount 100, max
 * 5000 and separate main and DMR keys. It checks the user shown on screen, the amount hint for
 * values below, above and inside the range, and the checkout options per mode. It also checks that
 * out-of-range or offline loads send nothing, and which dialogs the answers produce and how
 * dismissing them closes the screen.
 */
package com.solmetia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.razorpay.RazorpayData;
import com.solmetia.R;
import com.solmetia.ScreenTest;
import com.solmetia.appsession.AppSession;

import org.junit.Test;
import org.robolectric.Robolectric;

import start.Start;

public class RLoadMoneyActivityTest extends ScreenTest {

    /**
     * Each call builds a fresh screen that reads the session as it is at that moment.
     */
    private RLoadMoneyActivity open() {
        return Robolectric.buildActivity(RLoadMoneyActivity.class).setup().get();
    }

    private static void type(RLoadMoneyActivity screen, String amount) {
        ((EditText) screen.findViewById(R.id.load_amount)).setText(amount);
    }

    /** Loads the amount and waits for Razorpay checkout; returns its options. */
    private String load(RLoadMoneyActivity screen, String amount) throws Exception {
        // Clicking load sends the order. The wait lasts until the screen starts checkout, and the
        // extras are returned as a string for substring checks.
        type(screen, amount);
        screen.findViewById(R.id.btn_load).performClick();
        Intent[] checkout = new Intent[1];
        waitUntil(() -> (checkout[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals("com.razorpay.CheckoutActivity", checkout[0].getComponent().getClassName());
        return String.valueOf(checkout[0].getExtras());
    }

    @Test
    public void opensWithTheSignedInUserAndTheDefaultAmountHint() {
        RLoadMoneyActivity screen = open();
        assertEquals("Asha Verma", text(screen, R.id.name));
        assertEquals("9876543210", text(screen, R.id.userid));
        assertEquals("to Asha Verma( 9876543210 )", text(screen, R.id.load_user));
        assertEquals(View.GONE, screen.findViewById(R.id.dmr_view).getVisibility());

        // Typing 0 empties the field and falls back to the default amount of 100.
        type(screen, "0");
        assertEquals("", text(screen, R.id.load_amount));
        assertEquals("Paying Default Amount ₹ 100", text(screen, R.id.valid));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.valid).getVisibility());
    }

    @Test
    public void dmrRowShowsOnlyWhenTheSessionEnablesIt() throws Exception {
        Start.signIn(true);
        assertEquals(View.VISIBLE, open().findViewById(R.id.dmr_view).getVisibility());
    }

    @Test
    public void amountHintFollowsTheAllowedRange() {
        RLoadMoneyActivity screen = open();
        // 50 is below the default of 100, 6000 is above the max of 5000, and 500 is inside the
        // range, so the hint goes.
        type(screen, "50");
        assertEquals("Paying Default Amount ₹ 100", text(screen, R.id.valid));
        type(screen, "6000");
        assertEquals("Paying Max Amount ₹ 5000", text(screen, R.id.valid));
        type(screen, "500");
        assertEquals(View.GONE, screen.findViewById(R.id.valid).getVisibility());
    }

    @Test
    public void loadOpensCheckoutWithTheOrderAndTheModesKey() throws Exception {
        String options = load(open(), "500");
        assertTrue(options, options.contains("rzp_test_main") && options.contains("order_"));

        // After a DMR sign-in and a click on the dmr option, an empty amount still loads, and the
        // options carry the DMR key and the screen's orderId.
        Start.signIn(true);
        RLoadMoneyActivity dmr = open();
        dmr.findViewById(R.id.dmr).performClick();
        options = load(dmr, "");
        assertTrue(options, options.contains("rzp_test_dmr") && options.contains(dmr.orderId));
    }

    @Test
    public void amountOutsideTheRangeOrOfflineSendsNothing() throws Exception {
        RLoadMoneyActivity screen = open();
        type(screen, "6000");
        screen.findViewById(R.id.btn_load).performClick();
        // Out of range, the progress dialog never shows.
        assertFalse(screen.progressDialog.isShowing());

        goOffline();
        type(screen, "500");
        screen.findViewById(R.id.btn_load).performClick();
        // Offline, an oops alert with the internet message appears and no activity is started.
        AlertDialog alert = waitForAlert(screen.getString(R.string.oops));
        assertEquals(screen.getString(R.string.internet), shadowOf(alert).getMessage().toString());
        assertFalse(screen.progressDialog.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void verifiedPaymentShowsSuccessAndDismissingCloses() throws Exception {
        RLoadMoneyActivity screen = open();
        load(screen, "500");
        // A signature made with the main secret verifies: the backend marks the order SUCCESS, and
        // OK closes the screen.
        screen.onPaymentSuccess("pay_9", RazorpayData.signed(screen.orderId, "pay_9", "main"));
        AlertDialog success = waitForAlert("Payment Successful");
        assertEquals("SUCCESS", backend.state(screen.orderId));
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void verifyAnswersShowTheirDialogs() throws Exception {
        RLoadMoneyActivity screen = open();
        load(screen, "500");
        // A checkout error gives PENDING. A success signed with the DMR secret on a main-mode
        // order then gives FAILED.
        screen.onPaymentError(2, "cancelled", null);
        waitForAlert("PENDING");

        screen.onPaymentSuccess("pay_9", RazorpayData.signed(screen.orderId, "pay_9", "dmr"));
        AlertDialog failed = waitForAlert("FAILED");
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anyOtherAnswerShowsAnAlert() throws Exception {
        // A session id the backend was never given makes the load answer with an alert titled
        // ERROR.
        context.getSharedPreferences(AppSession.PREFS, Context.MODE_PRIVATE).edit()
                .putString(AppSession.SESSION_ID, "signed-out").commit();
        RLoadMoneyActivity screen = open();
        type(screen, "500");
        screen.findViewById(R.id.btn_load).performClick();
        AlertDialog alert = waitForAlert("ERROR");
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(screen.isFinishing());
    }
}
