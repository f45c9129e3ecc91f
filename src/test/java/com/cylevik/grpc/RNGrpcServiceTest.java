/*
 * Checks the module's four calls against a real PubSubServer, started fresh for each test and shut
 * down after it. Each test gets a module bound to that server's port. Results are compared by map
 * equality with the sent parameters, and failures by the exception type that the rejection
 * carries.
 */
package com.cylevik.grpc;

import static com.cylevik.grpc.Example.call;
import static com.cylevik.grpc.Example.location;
import static com.cylevik.grpc.Example.member;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.WritableNativeMap;

import io.grpc.Server;
import io.grpc.StatusRuntimeException;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pubsub.PubSubServer;

@RunWith(RobolectricTestRunner.class)
public class RNGrpcServiceTest {

    private final WritableNativeMap ann = member("ann", "team");
    private Server server;
    private RNGrpcService grpc;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which getPort then reads back.
        server = PubSubServer.start(0);
        grpc = Example.module("localhost:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.shutdownNow();
    }

    @Test
    public void configureWithoutPortRejectsCalls() throws Exception {
        grpc.configure("localhost");
        // "localhost" alone has no port, so the call rejects before any request is sent.
        assertEquals("Invalid params", ((Exception) call(grpc::PubSub_Subscribe, ann)).getMessage());
    }

    @Test
    public void subscribeAndUnsubscribeResolveTheSubscription() throws Exception {
        // Subscribe and unsubscribe each resolve to a map equal to the id and groupName that were
        // sent.
        assertEquals(ann, call(grpc::PubSub_Subscribe, ann));
        assertEquals(ann, call(grpc::PubSub_Unsubscribe, ann));
    }

    @Test
    public void locationPushedToGroupIsListenedByOtherMember() throws Exception {
        call(grpc::PubSub_Subscribe, ann);
        call(grpc::PubSub_Subscribe, member("bob", "team"));
        WritableNativeMap location = location("team", 48.85, 2.35);
        // The stub map is a HashMap, so it equals any Map with the same entries, such as this
        // singleton map.
        assertEquals(Collections.singletonMap("message", "push success"), call(grpc::PubSub_PushMessage, location));
        // Bob subscribed before the push, so his queue already holds the location and listen
        // returns it without blocking.
        assertEquals(location, call(grpc::PubSub_ListenMessage, member("bob", "team")));
    }

    @Test
    public void listenWithoutSubscriptionRejects() throws Exception {
        // Ann never subscribed in this test, so the server answers NOT_FOUND, which arrives as a
        // StatusRuntimeException.
        assertTrue(call(grpc::PubSub_ListenMessage, ann) instanceof StatusRuntimeException);
    }

    @Test
    public void callsRejectWhenNoServerAnswers() throws Exception {
        // Waiting for termination makes sure the port is closed before the calls are made.
        server.shutdownNow().awaitTermination();
        assertTrue(call(grpc::PubSub_Subscribe, ann) instanceof StatusRuntimeException);
        // For the push, any RuntimeException satisfies the check.
        assertTrue(call(grpc::PubSub_PushMessage, location("team", 0, 0)) instanceof RuntimeException);
    }
}
