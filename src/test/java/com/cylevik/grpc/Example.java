/*
 * Runs a pub/sub session against an outside server and holds the helpers that RNGrpcServiceTest
 * reuses. module builds the service through the package and points it at a server. member and
 * location build the parameter maps that the bridge methods take. call invokes one bridge method
 * with a promise that records the outcome, then pumps the main looper until that outcome arrives.
 */
package com.cylevik.grpc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.function.BiConsumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The host's part, for the tests too. Against a running PubSubServer: mvn -q test -Dtest=Example
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws InterruptedException {
        // The system property "server" replaces the default address, for example
        // -Dserver=host:5002.
        RNGrpcService grpc = module(System.getProperty("server", "localhost:5001"));
        WritableNativeMap ann = member("ann", "team");
        WritableNativeMap bob = member("bob", "team");
        System.out.println("subscribe: " + call(grpc::PubSub_Subscribe, ann));
        System.out.println("subscribe: " + call(grpc::PubSub_Subscribe, bob));
        System.out.println("push: " + call(grpc::PubSub_PushMessage, location("team", 48.85, 2.35)));
        // Bob listens only after the push, so his queued location can be answered without waiting
        // for a new message.
        System.out.println("listen: " + call(grpc::PubSub_ListenMessage, bob));
        System.out.println("unsubscribe: " + call(grpc::PubSub_Unsubscribe, ann));
        System.out.println("unsubscribe: " + call(grpc::PubSub_Unsubscribe, bob));
    }

    static RNGrpcService module(String server) {
        RNGrpcService grpc = (RNGrpcService) new RNGrpcPackage()
                .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
        // Takes host and port together; RNGrpcServiceTest shows that a value with no port makes
        // later calls reject with "Invalid params".
        grpc.configure(server);
        return grpc;
    }

    static WritableNativeMap member(String id, String groupName) {
        WritableNativeMap params = new WritableNativeMap();
        params.putString("id", id);
        params.putString("groupName", groupName);
        return params;
    }

    static WritableNativeMap location(String groupName, double lat, double lng) {
        WritableNativeMap latLong = new WritableNativeMap();
        latLong.putDouble("lat", lat);
        // The longitude key is "long", and the tests compare against maps built here, so a renamed
        // key must change on both sides.
        latLong.putDouble("long", lng);
        WritableNativeMap params = new WritableNativeMap();
        params.putString("groupName", groupName);
        params.putMap("latLong", latLong);
        return params;
    }

    // The resolved map or the rejection, which ResponseTask hands on in the main looper.
    static Object call(BiConsumer<ReadableMap, Promise> method, ReadableMap params) throws InterruptedException {
        // A one-slot array lets the anonymous promise store the outcome, since a captured local
        // must stay effectively final.
        Object[] settled = new Object[1];
        method.accept(params, new Promise() {
            public void resolve(Object value) {
                settled[0] = value;
            }

            public void reject(Throwable reason) {
                settled[0] = reason;
            }
        });
        long deadline = System.currentTimeMillis() + 20000;
        // Waits at most 20 seconds and returns null on timeout. A promise resolved with null also
        // looks unsettled here, so it waits out the full deadline.
        while (settled[0] == null && System.currentTimeMillis() < deadline) {
            // Idling the Robolectric main looper runs the posted callbacks that settle the
            // promise; without it the loop would only time out.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return settled[0];
    }
}
