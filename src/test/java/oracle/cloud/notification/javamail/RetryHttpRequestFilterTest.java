/*
 * Checks the retry filter through real requests: which status codes it retries, how the delay list
 * and the total-time cap end retries, a refused connection retried then rethrown, and the fallback
 * for an unreadable delay list.
 */
package oracle.cloud.notification.javamail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the filter through a Jersey client against a local server that answers the queued
 * status codes in turn, then 200.
 */
public class RetryHttpRequestFilterTest {

    /**
     * Codes the server answers in order, one per request; requests counts every request it got
     * across all calls in one test.
     */
    private final Deque<Integer> statuses = new ArrayDeque<Integer>();
    private int requests;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            Integer status = statuses.poll();
            exchange.sendResponseHeaders(status == null ? 200 : status, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ClientResponse get(int port, RetryHttpRequestFilter filter) {
        Client client = Client.create();
        client.addFilter(filter);
        return client.resource("http://localhost:" + port + "/").get(ClientResponse.class);
    }

    private ClientResponse get(RetryHttpRequestFilter filter) {
        return get(server.getAddress().getPort(), filter);
    }

    @Test
    public void retriesEachRetriedCodeByItsDelays() {
        statuses.addAll(Arrays.asList(408, 500, 502, 503));
        // 408, 500, 502 and 503 are each retried, one retry per listed delay: one first request
        // plus four retries makes 5.
        assertEquals(200, get(new RetryHttpRequestFilter(true, "5,5,5,5", 1000, false)).getStatus());
        assertEquals(5, requests);
    }

    @Test
    public void returnsTheLastAnswerWhenTheDelaysOrTheTotalTimeRunOut() {
        statuses.addAll(Arrays.asList(503, 503, 503));
        // Two delays allow two retries, so there are three requests and the third 503 is returned.
        assertEquals(503, get(new RetryHttpRequestFilter(true, "5,5", 1000, false)).getStatus());
        assertEquals(3, requests);

        statuses.addAll(Arrays.asList(503, 503, 503, 503));
        // The 150 ms cap ends the retries first: three requests on 100 ms delays, counted on from
        // the 3 above, and one queued 503 is left.
        assertEquals(503, get(new RetryHttpRequestFilter(true, "100,100,100", 150, false)).getStatus());
        assertEquals(6, requests);
    }

    @Test
    public void otherCodesAndADisabledFilterAreNotRetried() {
        statuses.addAll(Arrays.asList(404, 503));
        // 404 is not retried, and the disabled filter returns the next 503 as it is: one request
        // each.
        assertEquals(404, get(new RetryHttpRequestFilter(true, "5", 1000, false)).getStatus());
        assertEquals(503, get(new RetryHttpRequestFilter(false, "5", 1000, false)).getStatus());
        assertEquals(2, requests);
    }

    @Test
    public void refusedConnectionIsRetriedThenThrown() throws Exception {
        int closedPort;
        // Opening and closing a socket yields a port with no listener, so the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        long start = System.currentTimeMillis();
        assertThrows(ClientHandlerException.class, () -> get(closedPort, new RetryHttpRequestFilter(true, "50,50", 1000, false)));
        // At least 100 ms elapsed means both 50 ms delays were waited out before the exception
        // came out.
        assertTrue(System.currentTimeMillis() - start >= 100);
    }

    @Test
    public void malformedDelayListFallsBackToTheFixedDelays() {
        statuses.add(503);
        long start = System.currentTimeMillis();
        // 'x' makes the list unreadable; the single 503 is still retried, even with a cap of 0,
        // and the wait of at least a second shows the fixed delays took over.
        assertEquals(200, get(new RetryHttpRequestFilter(true, "5,x", 0, false)).getStatus());
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }
}
