/*
 * STAND-IN for the app's backend (AppConfig.BASE_URL), which can't be had here: a small HTTP server
 * on this machine, started by the tests and by the README's start command on the port that the
 * "solmetia.baseUrl" setting names. It keeps the accounts and orders it is given and answers from
 * them. Every order stays unpaid (PENDING) until a test's own call records its payment (markPaid).
 * Answers have the app's form: {"statuscode": result, "status": message}.
 */
package backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONObject;

public class StubBackend {
    public static final String STATUS_PATH = "/integrations/UPINative/callback_v3.ashx";
    /** Razorpay key secrets of the merchant's two accounts, by wallet type. */
    public static final Map<String, String> RAZORPAY_SECRETS = Map.of("main", "stub_main_secret", "dmr", "stub_dmr_secret");
    /** The merchant's SabPaisa credentials, handed to the app in an order's sdkdata. */
    public static final String SABPAISA_CLIENT = "SOLM01", SABPAISA_USER = "solmetia_user",
            SABPAISA_PASSWORD = "solmetia_pass", SABPAISA_KEY = "k2Fq8Lz1Xw4Rt6Yp", SABPAISA_IV = "Vb7Nm3Qs9Jd2Hg5C";
    public static final String PAYEE_VPA = "solmetia@upi";

    private static StubBackend instance;

    private final String baseUrl;
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final AtomicInteger sequence = new AtomicInteger(1000);
    /** The merchant's permission for app intents (PhonePe, Paytm, Google Pay) in tezupi orders. */
    public volatile boolean intentsAllowed = true;
    /** While a gateway is down, its order requests get an empty order ("[]"). */
    public volatile boolean gatewayAvailable = true;

    static class Order {
        final String id, amount, deeplink;
        volatile String state = "PENDING";

        Order(String id, String amount, String deeplink) {
            this.id = id;
            this.amount = amount;
            this.deeplink = deeplink;
        }
    }

    /** Starts the server once for this process and returns it. */
    public static synchronized StubBackend start() throws Exception {
        if (instance == null) {
            String baseUrl = System.getProperty("solmetia.baseUrl", "http://localhost:18765");
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(baseUrl).getPort()), 0);
            StubBackend backend = new StubBackend(baseUrl);
            server.createContext("/", backend::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-backend");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            instance = backend;
        }
        return instance;
    }

    private StubBackend(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The account that the app's sign-in opened: its session id, the payer's details, its default top-up. */
    public void addAccount(String session, String name, String email, String mobile, String defaultAmount) {
        accounts.put(session, new String[]{name, email, mobile, defaultAmount});
    }

    /** Records that the order was paid (a test's call: nothing else pays an order). */
    public void markPaid(String orderId) {
        orders.get(orderId).state = "SUCCESS";
    }

    public String state(String orderId) {
        return orders.get(orderId).state;
    }

    private void handle(HttpExchange exchange) {
        String statusCode, status;
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] answer;
            if (path.startsWith("/api/order/")) {
                answer = createOrder(path.substring("/api/order/".length()), body);
            } else if (path.equals("/api/razorpay/order")) {
                answer = createRazorpayOrder(body);
            } else if (path.equals("/api/razorpay/verify")) {
                answer = verifyRazorpay(body);
            } else if (path.equals(STATUS_PATH)) {
                answer = orderStatus(orders.get(body.optString("orderId")));
            } else {
                answer = new String[]{"ERROR", "Unknown endpoint " + path};
            }
            statusCode = answer[0];
            status = answer[1];
        } catch (Exception e) {
            statusCode = "ERROR";
            status = "Bad request: " + e.getMessage();
        }
        try {
            byte[] out = new JSONObject().put("statuscode", statusCode).put("status", status).toString()
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
        } catch (Exception ignored) {
            // the app went away before reading the answer
        } finally {
            exchange.close();
        }
    }

    /** An order request (session, type, amount, source): a new PENDING order for a valid amount. */
    private String[] createOrder(String mode, JSONObject body) throws Exception {
        String[] account = accounts.get(body.optString("session"));
        String amount = body.optString("amount");
        if (account == null) {
            return new String[]{"ERROR", "Session expired, please sign in again"};
        }
        if (!validAmount(amount)) {
            return new String[]{"ERROR", "Invalid amount"};
        }
        if (!gatewayAvailable) {
            return new String[]{"ORDERID", "[]"};
        }
        String id = mode.toUpperCase(Locale.ROOT) + sequence.incrementAndGet();
        String query = "pa=" + PAYEE_VPA + "&pn=Solmetia&tr=" + id + "&am=" + amount + "&cu=INR";
        Order order = new Order(id, amount, "upi://pay?" + query);
        orders.put(id, order);

        JSONObject json = new JSONObject()
                .put("statuscode", "SUCCESS")
                .put("status", "Order created")
                .put("orderid", id)
                .put("deeplink", order.deeplink)
                .put("callback", baseUrl + STATUS_PATH);
        if (mode.equals("sabpaisa")) {
            json.put("sdkdata", new JSONObject()
                    .put("payerName", account[0]).put("payerEmail", account[1]).put("payerMobile", account[2])
                    .put("clientTxnId", id).put("amount", amount).put("clientCode", SABPAISA_CLIENT)
                    .put("transUserName", SABPAISA_USER).put("transUserPassword", SABPAISA_PASSWORD)
                    .put("authKey", SABPAISA_KEY).put("authIV", SABPAISA_IV).toString());
        } else if (mode.equals("mrobo2")) {
            json.put("upi_intent", new JSONObject().put("bhim_link", order.deeplink).toString());
        } else if (mode.equals("tezupi")) {
            json.put("data", new JSONObject()
                    .put("intPermit", intentsAllowed ? "Allowd" : "Denied")
                    .put("paytm_link", "paytmmp://pay?" + query)
                    .put("phonepe_link", "phonepe://pay?" + query)
                    .put("qr_image", "data:image/png;base64," + qrPng(order.deeplink)).toString());
        }
        return new String[]{"ORDERID", json.toString()};
    }

    /** A Razorpay order for a valid amount (none: the account's default): RAZOR and the new order id. */
    private String[] createRazorpayOrder(JSONObject body) {
        String[] account = accounts.get(body.optString("session"));
        if (account == null) {
            return new String[]{"ERROR", "Session expired, please sign in again"};
        }
        String amount = body.optString("amount").isEmpty() ? account[3] : body.optString("amount");
        if (!validAmount(amount)) {
            return new String[]{"ERROR", "Invalid amount"};
        }
        String id = "order_" + sequence.incrementAndGet();
        orders.put(id, new Order(id, amount, ""));
        return new String[]{"RAZOR", id};
    }

    /**
     * With a payment id, checks Razorpay's signature (HMAC-SHA256 of "orderId|paymentId" with the
     * type's key secret) and records the payment; without one, answers the order's own state.
     */
    private String[] verifyRazorpay(JSONObject body) throws Exception {
        Order order = orders.get(body.optString("razorpay_order_id"));
        String paymentId = body.optString("razorpay_payment_id");
        if (order == null || paymentId.isEmpty()) {
            return orderStatus(order);
        }
        String secret = RAZORPAY_SECRETS.getOrDefault(body.optString("type"), "");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder expected = new StringBuilder();
        for (byte b : mac.doFinal((order.id + "|" + paymentId).getBytes(StandardCharsets.UTF_8))) {
            expected.append(String.format("%02x", b));
        }
        if (!expected.toString().equals(body.optString("razorpay_signature"))) {
            return new String[]{"FAILED", "Payment signature could not be verified"};
        }
        order.state = "SUCCESS";
        return new String[]{"SUCCESS", "Payment of Rs " + order.amount + " verified"};
    }

    private String[] orderStatus(Order order) {
        if (order == null) {
            return new String[]{"FAILED", "Order not found"};
        }
        return new String[]{order.state, order.state.equals("SUCCESS")
                ? "Payment of Rs " + order.amount + " received" : "Payment of Rs " + order.amount + " not received yet"};
    }

    private static boolean validAmount(String amount) {
        try {
            double value = Double.parseDouble(amount);
            return value > 0 && !Double.isInfinite(value);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String qrPng(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256);
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 256; x++) {
            for (int y = 0; y < 256; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
