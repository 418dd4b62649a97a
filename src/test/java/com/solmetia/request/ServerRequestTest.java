/*
 * Checks that a request to a port with no server reaches the listener as ServerRequest.ERROR, with
 * an "Unable to reach the server" message.
 */
package com.solmetia.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmetia.ScreenTest;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;

public class ServerRequestTest extends ScreenTest {

    @Test
    public void unreachableServerReachesTheListenerAsAnError() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String[] answer = new String[2];
        LoadMoneyRequest.getInstance(context).send((result, message) -> {
            answer[0] = result;
            answer[1] = message;
        }, "http://localhost:" + closedPort + "/api/razorpay/order", Map.of("amount", "100"));
        waitUntil(() -> answer[0] != null);
        assertEquals(ServerRequest.ERROR, answer[0]);
        assertTrue(answer[1], answer[1].startsWith("Unable to reach the server"));
    }
}
