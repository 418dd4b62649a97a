/*
 * Holds server endpoints, request parameter names, flags and display colours as static constants
 * that are computed once, when the class is initialized.
 */
package com.solmetia.config;

/**
 * Server addresses, request keys and display constants shared by the payment screens. BASE_URL is
 * read from the "solmetia.baseUrl" system property so a build or test run can point the app at its
 * backend.
 */
public class AppConfig {

    /**
     * The property is read a single time, during class initialization; setting it later has no
     * effect, and without it the value is localhost port 18765.
     */
    public static final String BASE_URL = System.getProperty("solmetia.baseUrl", "http://localhost:18765");

    /**
     * Every endpoint is BASE_URL plus a path, computed at the same initialization, so all of them
     * follow the property's value.
     */
    public static final String URL_MROBO = BASE_URL + "/api/order/mrobo";
    public static final String URL_MROBO2 = BASE_URL + "/api/order/mrobo2";
    public static final String URL_MROBO3 = BASE_URL + "/api/order/mrobo3";
    public static final String URL_SABPAISA = BASE_URL + "/api/order/sabpaisa";
    public static final String URL_PAYUMONEY = BASE_URL + "/api/order/payumoney";
    public static final String URL_ICICI = BASE_URL + "/api/order/icici";
    public static final String URL_TEZUPI = BASE_URL + "/api/order/tezupi";
    public static final String URL_RAZORPAY_ORDER = BASE_URL + "/api/razorpay/order";
    public static final String URL_VERIFY_RAZORPAY = BASE_URL + "/api/razorpay/verify";

    public static final String KEY_SESSION = "session";
    public static final String KEY_TYPE = "type";
    public static final String KEY_AMOUNT = "amount";
    public static final String KEY_SOURCE = "source";
    public static final String SOURCE_APP = "app";
    public static final String KEY_PAYMENT_ID = "razorpay_payment_id";
    public static final String KEY_ORDER_ID = "razorpay_order_id";
    public static final String KEY_SIGNATURE = "razorpay_signature";

    /**
     * As a compile-time constant, DEBUG is inlined into every class that reads it.
     */
    public static final boolean DEBUG = false;

    /**
     * These are #RRGGBB hex strings for the success, pending and failed states.
     */
    public static final String COLOR_SUCCESS = "#2E7D32";
    public static final String COLOR_PENDING = "#EF6C00";
    public static final String COLOR_FAILED = "#C62828";

    public static final String VERIFY_MESSAGE = "Verifying your payment, please wait";
}
