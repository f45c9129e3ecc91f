package com.cylevik.grpc;

import static com.cylevik.grpc.Example.call;
import static com.cylevik.grpc.Example.location;
import static com.cylevik.grpc.Example.member;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;

import io.grpc.Server;
import io.grpc.StatusRuntimeException;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pubsub.PubSubServer;

@RunWith(RobolectricTestRunner.class)
public class RNGrpcServiceTest {

    private final WritableNativeMap ann = member("ann", "team");
    private Server server;
    private RNGrpcService grpc;

    @Before
    public void startServer() throws Exception {
        server = PubSubServer.start(0);
        grpc = Example.module("localhost:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.shutdownNow();
    }

    @Test
    public void packageHandsTheHostTheModule() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        assertEquals("RNGrpcService", new RNGrpcPackage().createNativeModules(context).get(0).getName());
        assertTrue(new RNGrpcPackage().createViewManagers(context).isEmpty());
    }

    @Test
    public void configureWithoutPortRejectsCalls() throws Exception {
        grpc.configure("localhost");
        assertEquals("Invalid params", ((Exception) call(grpc::PubSub_Subscribe, ann)).getMessage());
    }

    @Test
    public void subscribeAndUnsubscribeResolveTheSubscription() throws Exception {
        assertEquals(ann, call(grpc::PubSub_Subscribe, ann));
        assertEquals(ann, call(grpc::PubSub_Unsubscribe, ann));
    }

    @Test
    public void locationPushedToGroupIsListenedByOtherMember() throws Exception {
        call(grpc::PubSub_Subscribe, ann);
        call(grpc::PubSub_Subscribe, member("bob", "team"));
        WritableNativeMap location = location("team", 48.85, 2.35);
        assertEquals(Collections.singletonMap("message", "push success"), call(grpc::PubSub_PushMessage, location));
        assertEquals(location, call(grpc::PubSub_ListenMessage, member("bob", "team")));
    }

    @Test
    public void listenWithoutSubscriptionResolvesEmpty() throws Exception {
        assertEquals(Collections.emptyMap(), call(grpc::PubSub_ListenMessage, ann));
    }

    @Test
    public void subscribeRejectsWhenNoServerAnswers() throws Exception {
        server.shutdownNow().awaitTermination();
        assertTrue(call(grpc::PubSub_Subscribe, ann) instanceof StatusRuntimeException);
    }
}
