/*
 * Base class for the Robolectric screen tests. Before each test it signs a user in through
 * Start.signIn, keeps the StubBackend and the application context, and sets intentsAllowed. Its
 * helpers drive the main looper until a condition holds, open payments the way the app does, and
 * pick the next real launch. Others simulate returning from an outside app, serve a sequence of
 * HTTP answers from a local server, give a URL nobody listens on, wait for titled alerts, and
 * change network and package state through shadows.
 */
package com.solmetia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import backend.StubBackend;

import com.sun.net.httpserver.HttpServer;

import com.solmetia.payment.PaymentLauncher;
import com.solmetia.payment.PaymentListener;
import com.solmetia.payment.PaymentManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import start.Start;

/** Shared set-up of the screen tests: a signed-in user, the stand-in backend, and waiting helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected StubBackend backend;
    protected Context context;
    /**
     * One counter for the whole test: it picks which body answering serves next and tells the test
     * how many answers were sent.
     */
    protected final AtomicInteger answered = new AtomicInteger();

    @Before
    public void signIn() throws Exception {
        // Signs in with DMR off; tests that need DMR call Start.signIn(true) again.
        Start.signIn(false);
        backend = StubBackend.start();
        backend.intentsAllowed = true;
        context = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (the backend answers on OkHttp's threads). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked first, so a condition already true returns without idling. Each
        // further round asserts the 10 s deadline, idles the looper and sleeps 10 ms.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens a payment the way the app does: PaymentLauncher from a screen, then PaymentManager. */
    protected static PaymentManager launch(String mode, String amount, PaymentListener listener) {
        // A plain Activity hosts the launch. The mode string fills both of PaymentLauncher.start's
        // second and third arguments, as in Start.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PaymentLauncher.start(host, mode, mode, amount, listener);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(PaymentManager.class, intent).setup().get();
    }

    /** The next intent the activity started for a result (a launcher's plain starts are skipped). */
    protected static ShadowActivity.IntentForResult waitForLaunch(Activity activity) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> {
            // Negative request codes are skipped; the first entry with a code of zero or more ends
            // the wait.
            for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (next.requestCode >= 0) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The user comes back from the outside app; waits for the status that the screen then shows. */
    protected static void comeBack(PaymentManager manager, Intent launched) throws InterruptedException {
        // Sends RESULT_CANCELED with no data. The wait ends once the title no longer reads
        // please_wait.
        shadowOf(manager).receiveResult(launched, Activity.RESULT_CANCELED, null);
        String wait = manager.getString(R.string.please_wait);
        waitUntil(() -> !text(manager, R.id.title).equals(wait));
    }

    /** An endpoint on this machine that answers the bodies in turn; answered counts the answers. */
    protected String answering(String... bodies) throws IOException {
        // Port 0 lets the system pick a free loopback port. Context "/" handles every path,
        // including the returned /status.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Bodies are served in order and the last one repeats: with "A", "B" the answers are
            // A, B, B, B and so on.
            byte[] out = bodies[Math.min(answered.get(), bodies.length - 1)].getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the server there is no body, which is how an empty string is
            // sent.
            exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
            answered.incrementAndGet();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/status";
    }

    /** A URL on this machine where nothing listens. */
    protected static String nobodyListening() throws IOException {
        // Binds a free port and closes it on return, so nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/status";
        }
    }

    protected static AlertDialog waitForAlert(String title) throws InterruptedException {
        // Matches only the latest AlertDialog, and only while it is showing. contentEquals
        // compares the CharSequence title with the String.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String text(Activity activity, int id) {
        // The view with this id must be a TextView, or the cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the code under test.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * Registers the package so the package manager reports it as installed.
     */
    protected void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }
}
