/*
 * Drives PaymentManager through each payment mode under Robolectric. A test launches it with a
 * mode and an amount, waits for the outside activity it starts, and checks that intent's data or
 * extras against the order. It then comes back to the screen and reads the status it shows. The
 * listener writes "status orderId" strings into results, so an empty list means no final result
 * was reported. The backend keeps an order PENDING until markPaid, so returns before that show
 * PENDING, and a return after it reports SUCCESS and finishes the screen.
 */
package com.solmetia.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.example.sabpaisapaymentgateway.PaymentConfig;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.razorpay.RazorpayData;
import com.solmetia.R;
import com.solmetia.ScreenTest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PaymentManagerTest extends ScreenTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty list; it
     * grows only when the manager reports to the listener.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Keeps only the status and the order id, such as "SUCCESS MROBO1001", so assertions compare
     * whole strings; the message and the extra are dropped.
     */
    private final PaymentListener listener = (status, message, orderId, extra) -> results.add(status + " " + orderId);

    @Test
    public void mroboShowsTheQrThenReportsThePaidOrder() throws Exception {
        PaymentManager manager = launch("mrobo", "150", listener);
        // waitForLaunch hands back the intent the manager started for a result, which here is the
        // QR screen.
        ShadowActivity.IntentForResult qr = waitForLaunch(manager);
        String link = qr.intent.getStringExtra(PaymentLauncher.EXTRA_DATA);
        // The link is the UPI pay URI for the order: payee address and name, the order id as tr,
        // the amount as am, and INR as the currency.
        assertEquals("upi://pay?pa=solmetia@upi&pn=Solmetia&tr=" + manager.orderId + "&am=150&cu=INR", link);

        // Builds the QR activity from that same intent, to prove the image it draws encodes
        // exactly the link.
        MobRobQRActivity screen = Robolectric.buildActivity(MobRobQRActivity.class, qr.intent).setup().get();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // ZXing reads the bitmap's ARGB pixels; if no code is found, decode throws, and a
        // different text fails the equals.
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());

        // Coming back while the order is unpaid shows PENDING in the title and in an alert, and
        // reports nothing to the listener.
        comeBack(manager, qr.intent);
        assertEquals("PENDING", text(manager, R.id.title));
        waitForAlert("PENDING");
        assertTrue(results.isEmpty());

        // Only after the order is marked paid does the next return see SUCCESS, which reaches the
        // listener once and finishes the screen.
        backend.markPaid(manager.orderId);
        comeBack(manager, qr.intent);
        assertEquals(List.of("SUCCESS " + manager.orderId), results);
        assertTrue(manager.isFinishing());
    }

    @Test
    public void mrobo2OpensAChooserForTheBhimLink() throws Exception {
        PaymentManager manager = launch("mrobo2", "200", listener);
        ShadowActivity.IntentForResult chooser = waitForLaunch(manager);
        // This mode wraps the link in a chooser, and the actual VIEW intent is carried in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent inner = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(manager.deeplink), inner.getData());
        comeBack(manager, chooser.intent);
        assertEquals("PENDING", text(manager, R.id.title));
    }

    @Test
    public void sixthReturnStillGetsTheBackendsStatus() throws Exception {
        PaymentManager manager = launch("mrobo2", "200", listener);
        ShadowActivity.IntentForResult chooser = waitForLaunch(manager);
        // Five returns before payment each show PENDING.
        for (int i = 0; i < 5; i++) {
            comeBack(manager, chooser.intent);
            assertEquals("PENDING", text(manager, R.id.title));
        }
        backend.markPaid(manager.orderId);
        // The sixth return, after payment, still queries the status and succeeds, so checks are
        // not capped at five returns.
        comeBack(manager, chooser.intent);
        assertEquals("SUCCESS", text(manager, R.id.title));
        assertEquals(List.of("SUCCESS " + manager.orderId), results);
    }

    @Test
    public void mrobo3OpensTheLinkInACustomTabAndChecksOnReturn() throws Exception {
        PaymentManager manager = launch("mrobo3", "300", listener);
        Intent tab = waitForLaunch(manager).intent;
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.getDataString().contains("tr=" + manager.orderId + "&am=300"));
        // The link opens as a plain ACTION_VIEW; this extra is the key the Custom Tabs protocol
        // uses to mark an intent as a tab.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        comeBack(manager, tab);
        assertEquals("PENDING", text(manager, R.id.title));
    }

    @Test
    public void sabpaisaOpensTheGatewayWithTheOrdersConfig() throws Exception {
        PaymentManager manager = launch("sabpaisapg", "250", listener);
        ShadowActivity.IntentForResult gateway = waitForLaunch(manager);
        // The order's sdkdata arrives as the PaymentConfig parcelled under this extra, and each
        // field must match what the backend put in the order.
        PaymentConfig config = gateway.intent.getParcelableExtra("sabPaisaPaymentGateway");
        assertEquals("prod", config.getEnvironment());
        assertEquals(manager.orderId, config.getClientTxnId());
        assertEquals("250", config.getAmount());
        assertEquals("Asha Verma", config.getPayerName());
        assertEquals("SOLM01", config.getClientCode());
        assertEquals("Vb7Nm3Qs9Jd2Hg5C", config.getAuthIv());
        comeBack(manager, gateway.intent);
        assertEquals("PENDING", text(manager, R.id.title));
    }

    @Test
    public void payumoneyAndIciciOrderFromTheirOwnUrls() throws Exception {
        // Both modes use the chooser flow. Their order ids start with the upper-cased mode because
        // the backend prefixes ids with it.
        for (String mode : new String[]{"payumoney", "icici"}) {
            PaymentManager manager = launch(mode, "120", listener);
            ShadowActivity.IntentForResult chooser = waitForLaunch(manager);
            assertTrue(manager.orderId.startsWith(mode.toUpperCase()));
            Intent inner = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Uri.parse(manager.deeplink), inner.getData());
            comeBack(manager, chooser.intent);
            assertEquals("PENDING", text(manager, R.id.title));
        }
    }

    /**
     * Waits for the tezupi sheet: the latest dialog must be showing and hold the qrcode view,
     * which tells it apart from alert dialogs.
     */
    private Dialog openSheet(PaymentManager manager) throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.qrcode) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void tezupiSheetOffersEachLinkAndChecksAppsAndPermit() throws Exception {
        PaymentManager manager = launch("tezupi", "400", listener);
        Dialog sheet = openSheet(manager);
        // All four options are visible even though no app is installed yet; whether an app is
        // present is checked only on click.
        for (int id : new int[]{R.id.gpay, R.id.phonepe, R.id.paytm, R.id.qrcode}) {
            assertEquals(View.VISIBLE, sheet.findViewById(id).getVisibility());
        }
        // With the app not installed, the click shows the oops alert, and the test dismisses it
        // before the next click.
        sheet.findViewById(R.id.phonepe).performClick();
        waitForAlert(manager.getString(R.string.oops)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Once the package is installed, the same click launches a chooser around the phonepe
        // link.
        install("com.phonepe.app");
        sheet.findViewById(R.id.phonepe).performClick();
        ShadowActivity.IntentForResult phonepe = waitForLaunch(manager);
        Intent inner = phonepe.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(manager.phonePeLink), inner.getData());
        // That link is the order's query under the app's own scheme, so it carries the same
        // amount.
        assertTrue(manager.phonePeLink.startsWith("phonepe://pay?") && manager.phonePeLink.contains("am=400"));
        comeBack(manager, phonepe.intent);
        assertEquals("PENDING", text(manager, R.id.title));
    }

    @Test
    public void tezupiDeniedPermitBlocksInstalledApps() throws Exception {
        // When the order's permit says Denied, even an installed app's button shows oops and the
        // screen stays open.
        backend.intentsAllowed = false;
        install("net.one97.paytm");
        PaymentManager manager = launch("tezupi", "400", listener);
        openSheet(manager).findViewById(R.id.paytm).performClick();
        waitForAlert(manager.getString(R.string.oops));
        assertFalse(manager.isFinishing());
    }

    @Test
    public void tezupiGooglePaySharesTheQrImageAndQrCodeOpensTheTab() throws Exception {
        install("com.google.android.apps.nbu.paisa.user");
        PaymentManager manager = launch("tezupi", "400", listener);
        Dialog sheet = openSheet(manager);
        sheet.findViewById(R.id.gpay).performClick();
        ShadowActivity.IntentForResult share = waitForLaunch(manager);
        // For this package the QR image is shared by ACTION_SEND aimed at the app, instead of
        // being opened as a link.
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertEquals("com.google.android.apps.nbu.paisa.user", share.intent.getPackage());
        Uri image = share.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is cached as orderId + "shared_image.png" in the cache directory and exposed
        // through the app's content provider under a shared/ path.
        assertEquals("content://com.solmetia.provider/shared/" + manager.orderId + "shared_image.png", image.toString());
        byte[] png = java.nio.file.Files.readAllBytes(new File(manager.getCacheDir(), manager.orderId + "shared_image.png").toPath());
        // 0x89 followed by 'P' are the first bytes of the PNG signature, so the cached file holds
        // PNG data.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);

        PaymentManager second = launch("tezupi", "400", listener);
        sheet = openSheet(second);
        // getNextStartedActivity removes the head of the queue, so looping until it returns null
        // empties it.
        while (shadowOf(second).getNextStartedActivity() != null) {
            // earlier starts are not this click's
        }
        sheet.findViewById(R.id.qrcode).performClick();
        ShadowActivity.IntentForResult tab = waitForLaunch(second);
        assertEquals(Uri.parse(second.deeplink), tab.intent.getData());
        // The click started exactly one activity: the tab intent, and nothing after it.
        assertEquals(tab.intent, shadowOf(second).getNextStartedActivity());
        assertNull(shadowOf(second).getNextStartedActivity());
        comeBack(second, tab.intent);
        assertEquals("PENDING", text(second, R.id.title));
    }

    @Test
    public void razorpayOpensCheckoutAndVerifiesItsCallbacks() throws Exception {
        PaymentManager manager = launch("razorpaypg", "500", listener);
        ShadowActivity.IntentForResult checkout = waitForLaunch(manager);
        // Checkout runs in the SDK's own activity. Its extras, printed as text, must carry the
        // order id and the key id.
        assertEquals("com.razorpay.CheckoutActivity", checkout.intent.getComponent().getClassName());
        String options = String.valueOf(checkout.intent.getExtras());
        assertTrue(options, options.contains(manager.orderId) && options.contains("rzp_test_main"));

        // An error callback does not fail the order; the screen shows PENDING in the title and in
        // an alert.
        manager.onPaymentError(0, "cancelled", null);
        waitForAlert("PENDING");
        assertEquals("PENDING", text(manager, R.id.title));

        // The payload is signed for this order and payment id under the main type, so it passes
        // the backend's HMAC-SHA256 check of "orderId|paymentId" and the order is marked paid.
        manager.onPaymentSuccess("pay_1", RazorpayData.signed(manager.orderId, "pay_1", "main"));
        waitUntil(manager::isFinishing);
        assertEquals(List.of("SUCCESS " + manager.orderId), results);
    }

    @Test
    public void errorAnswerShowsItsDialogAndDismissingClosesTheScreen() throws Exception {
        // "abc" fails the backend's amount check, so the answer is ERROR with its message and no
        // order is made.
        PaymentManager manager = launch("mrobo", "abc", listener);
        AlertDialog error = waitForAlert("ERROR");
        assertEquals("Invalid amount", text(manager, R.id.msg));
        // Dismissing the error dialog finishes the screen.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(manager.isFinishing());
    }

    @Test
    public void emptyOrderShowsOopsAndOfflineShowsInternetAlert() throws Exception {
        // With the gateway down, the backend answers ORDERID with an empty "[]", which the manager
        // shows as the generic try-again message.
        backend.gatewayAvailable = false;
        PaymentManager manager = launch("mrobo2", "100", listener);
        AlertDialog oops = waitForAlert(manager.getString(R.string.oops));
        assertEquals(manager.getString(R.string.something_try), shadowOf(oops).getMessage().toString());
        // Restored before the second part, so that only the network state differs.
        backend.gatewayAvailable = true;

        goOffline();
        manager = launch("payumoney", "100", listener);
        AlertDialog offline = waitForAlert(manager.getString(R.string.oops));
        assertEquals(manager.getString(R.string.internet), shadowOf(offline).getMessage().toString());
    }

    @Test
    public void statusThatCannotBeReadShowsFailedAndBackLeaves() throws Exception {
        // An empty answer changes nothing; an error page, or no answer at all, shows failed.
        for (String status : new String[]{answering("", "<html>Server Error</html>"), nobodyListening()}) {
            PaymentManager manager = launch("mrobo2", "100", listener);
            ShadowActivity.IntentForResult chooser = waitForLaunch(manager);
            // Sends status checks to a URL whose answers the loop chooses, in place of the
            // callback from the order.
            manager.callbackUrl = status;
            // A cancelled result stands for coming back from the chooser without paying.
            shadowOf(manager).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
            // The first check either gets the empty answer, which answered counts, or, when nobody
            // is listening, fails at once.
            waitUntil(() -> answered.get() > 0 || "failed......".equals(ShadowToast.getTextOfLatestToast()));
            // The pause lets the first check finish before the second return starts another.
            Thread.sleep(200);
            shadowOf(manager).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
            waitUntil(() -> "failed......".equals(ShadowToast.getTextOfLatestToast()));
            // Once a result has been shown, even a failure, back finishes the screen.
            manager.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(manager.isFinishing());
        }
    }

    @Test
    public void backHoldsUntilAResultIsShown() throws Exception {
        PaymentManager manager = launch("mrobo2", "100", listener);
        ShadowActivity.IntentForResult chooser = waitForLaunch(manager);
        // While the checkout is still open, back only shows the processing note and keeps the
        // screen.
        manager.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(manager.getString(R.string.processing_note), ShadowToast.getTextOfLatestToast());
        assertFalse(manager.isFinishing());
        comeBack(manager, chooser.intent);
        // After a status has been shown, back leaves.
        manager.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(manager.isFinishing());
    }
}
