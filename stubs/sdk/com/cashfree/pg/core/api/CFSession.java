/*
 * STAND-IN for Cashfree's payment SDK, which no registry here serves: only the members the app
 * uses.
 */
package com.cashfree.pg.core.api;

public class CFSession {

    public enum Environment {
        PRODUCTION
    }
}
