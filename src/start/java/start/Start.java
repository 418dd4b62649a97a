/*
 * Runs under Robolectric as a program rather than a check. It writes a signed-in session and
 * builds RLoadMoneyActivity. For any mode other than launcher, it starts a payment through
 * PaymentLauncher and builds PaymentManager from the intent that was recorded. settle drives the
 * main looper until the order answer leads somewhere. When an outside app was launched, the return
 * from it is simulated and the screen is printed again. print, printViews and describe turn
 * screens, dialogs and intents into console lines.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.StubBackend;

import com.solmetia.R;
import com.solmetia.activity.RLoadMoneyActivity;
import com.solmetia.appsession.AppSession;
import com.solmetia.payment.PaymentLauncher;
import com.solmetia.payment.PaymentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (not a test): starts the stand-in backend, signs a user in the way the
 * app's sign-in does, opens the launcher (RLoadMoneyActivity) or a payment through PaymentLauncher
 * under Robolectric, and prints what the screen shows. A payment that waits for an outside app is
 * then brought back as the user would (back from that app) and the status is printed.
 * Settings: -Dstart.mode=launcher|mrobo|mrobo2|mrobo3|sabpaisapg|payumoney|icici|tezupi|razorpaypg,
 * -Dstart.amount=AMOUNT.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The mode defaults to launcher and the amount to 100. The mode string is passed as both the
     * second and the third argument of PaymentLauncher.start.
     */
    @Test
    public void run() throws Exception {
        String mode = System.getProperty("start.mode", "launcher");
        // Runs before the screen is built, so the screen's setup already finds the stored session.
        signIn(false);
        RLoadMoneyActivity launcher = Robolectric.buildActivity(RLoadMoneyActivity.class).setup().get();
        if (mode.equals("launcher")) {
            print("started", launcher);
            return;
        }
        // The listener only prints status, message and order id; the fourth value is ignored.
        PaymentLauncher.start(launcher, mode, mode, System.getProperty("start.amount", "100"),
                (status, message, orderId, extra) -> System.out.println("PaymentListener: " + status + " / " + message + " / " + orderId));
        // Under Robolectric a started activity is only recorded, so the intent is taken from the
        // launcher's shadow and PaymentManager is built from it by hand.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        PaymentManager manager = Robolectric.buildActivity(PaymentManager.class, intent).setup().get();
        ShadowActivity.IntentForResult outside = settle(manager);
        print("after the order", manager);
        // The latest dialog may be a choice sheet. Only when nothing was launched and the sheet
        // holds an R.id.qrcode view is that option clicked, and settle runs again for the launch
        // it causes.
        Dialog sheet = ShadowDialog.getLatestDialog();
        if (outside == null && sheet != null && sheet.isShowing() && sheet.findViewById(R.id.qrcode) != null) {
            System.out.println("user picks: QR code");
            sheet.findViewById(R.id.qrcode).performClick();
            outside = settle(manager);
        }
        if (outside != null) {
            System.out.println("user comes back from " + describe(outside.intent));
            // Returns RESULT_CANCELED with no data, as backing out of the outside app does. The
            // loop then idles the main looper every 20 ms, for at most 5 s, until paymentDone is
            // true. The screen is printed either way.
            shadowOf(manager).receiveResult(outside.intent, Activity.RESULT_CANCELED, null);
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                    && !manager.paymentDone; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            print("after coming back", manager);
        }
    }

    /** What the app's sign-in stores for a user, and the account it opens on the backend. */
    public static void signIn(boolean dmr) throws Exception {
        // commit writes synchronously, so the values are in place before any activity reads them.
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(AppSession.PREFS, Context.MODE_PRIVATE).edit()
                .putString(AppSession.FIRST_NAME, "Asha").putString(AppSession.LAST_NAME, "Verma")
                .putString(AppSession.USER_ID, "9876543210").putString(AppSession.MOBILE, "9876543210")
                .putString(AppSession.EMAIL, "asha@example.com").putString(AppSession.SESSION_ID, "sess-42")
                .putBoolean(AppSession.DMR_ENABLED, dmr).putString(AppSession.DEFAULT_AMOUNT, "100")
                .putString(AppSession.MAX_AMOUNT, "5000").putString(AppSession.RAZORPAY_KEY, "rzp_test_main")
                .putString(AppSession.DMR_KEY, "rzp_test_dmr").commit();
        // The account reuses the session id and user details just stored, so the backend
        // recognises the signed-in session.
        StubBackend.start().addAccount("sess-42", "Asha Verma", "asha@example.com", "9876543210", "100");
    }

    /** Runs the main looper until the order's answer has been handled, and returns what it opened. */
    private static ShadowActivity.IntentForResult settle(PaymentManager manager) throws InterruptedException {
        // Idles the main looper every 20 ms for at most 5 s; reaching the deadline returns null,
        // the same as nothing launched.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every recorded for-result start. Entries with a negative request code are
            // skipped; the first with a code of zero or more is returned.
            for (ShadowActivity.IntentForResult started; (started = shadowOf(manager).getNextStartedActivityForResult()) != null; ) {
                if (started.requestCode >= 0) {
                    return started;
                }
            }
            // Peeked rather than taken, so print can still list the plain start. Stopping also
            // happens once the payment is done or more than one dialog has been shown.
            Intent plain = shadowOf(manager).peekNextStartedActivity();
            if (plain != null || manager.paymentDone || ShadowDialog.getShownDialogs().size() > 1) {
                return null;
            }
        }
        return null;
    }

    /**
     * Prints a header, then the visible texts. A showing AlertDialog is printed as title and
     * message; any other dialog is printed view by view. Taking the started intents empties that
     * list, so each is printed once.
     */
    private static void print(String when, Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ", " + when);
        printViews(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            if (dialog instanceof AlertDialog) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " - " + shadowOf((AlertDialog) dialog).getMessage());
            } else {
                System.out.println("sheet:");
                printViews(dialog.getWindow().getDecorView());
            }
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + describe(started));
        }
    }

    /**
     * A hidden view is skipped together with its whole subtree. EditText is checked first because
     * it is also a TextView, and it is printed even when empty, together with its hint. Other
     * TextViews are printed only when they have text.
     */
    private static void printViews(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println("field: " + ((EditText) view).getText() + " (hint: " + ((EditText) view).getHint() + ")");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String describe(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return (intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction())
                + (intent.getData() != null ? " " + intent.getData() : "")
                + (inner != null ? " -> " + inner.getAction() + " " + inner.getData() : "");
    }
}
