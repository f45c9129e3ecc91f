/*
 * A React Native bridge module that exposes a gRPC publish/subscribe client to JavaScript:
 * subscribe, unsubscribe, push a location message and wait for one incoming message. `configure`
 * parses the server address into the static HOST and PORT fields. `ResponseTask` reads those
 * fields when it builds its channel. Each bridge method wraps one RPC in a `ResponseTask` subclass
 * whose `getResponse` runs off the UI thread, converts the JS map into a protobuf request, calls
 * the stub on the task's channel and turns the reply into a map. The task then resolves or rejects
 * the JS promise with that map or the thrown exception.
 */
package com.cylevik.grpc;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pubsub.App;
import pubsub.PubSubGrpc;

public class RNGrpcService extends ReactContextBaseJavaModule {

    private static final String TAG = RNGrpcService.class.getName();
    /**
     * Static, so the last constructed module instance's context is the one kept.
     */
    private static ReactApplicationContext mainContext = null;
    private static String hostName = "";
    /**
     * Read by every `ResponseTask` when it starts, so a `configure` call changes the target of
     * later calls, not of ones already running.
     */
    public static String HOST = "localhost";
    public static int PORT = 5001;
    public static boolean USE_PLAINTEXT = true;


    public RNGrpcService(ReactApplicationContext reactContext) {
        super(reactContext);
        mainContext = reactContext;
    }

    @Override
    public String getName() {
        return "RNGrpcService";
    }


    @ReactMethod
    public void configure(String hostName){
        RNGrpcService.hostName = hostName;
        try {
            URL url = new URL(String.format("http://%s", hostName));
            HOST = url.getHost();
            PORT = url.getPort();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            // An empty HOST makes every later task reject its promise with "Invalid params"; PORT
            // keeps its previous value.
            HOST = "";
        }
    }

    @ReactMethod
    public void PubSub_Subscribe(final ReadableMap params, final Promise promise) {
        Log.i(TAG, "PubSub_Subscribe: " + params.toString());
        new ResponseTask(promise) {
            @Override
            protected WritableMap getResponse() {
                App.SubscribeInfo sInfo = App.SubscribeInfo.newBuilder()
                        .setId(params.getString("id"))
                        .setGroupName(params.getString("groupName"))
                        .build();

                // `getChannel` is only non-null here because `ResponseTask` builds the channel
                // just before calling `getResponse`.
                PubSubGrpc.PubSubBlockingStub stub = PubSubGrpc.newBlockingStub(getChannel());
                App.Subscription reply = stub.subscribe(sInfo);
                WritableMap result = new WritableNativeMap();

                result.putString("id", reply.getId());
                result.putString("groupName", reply.getGroupName());
                return result;
            }
        }.execute();
    }

    @ReactMethod
    public void PubSub_Unsubscribe(final ReadableMap params, final Promise promise) {
        Log.i(TAG, "PubSub_Unsubscribe: " + params.toString());
        new ResponseTask(promise) {
            @Override
            protected WritableMap getResponse() {
                // Unsubscribe sends the `Subscription` shape with the same "id" and "groupName"
                // keys that subscribe returns, so a subscribe result can be passed straight back
                // in.
                App.Subscription sInfo = App.Subscription.newBuilder()
                        .setId(params.getString("id"))
                        .setGroupName(params.getString("groupName"))
                        .build();

                PubSubGrpc.PubSubBlockingStub stub = PubSubGrpc.newBlockingStub(getChannel());
                App.Unsubscription reply = stub.unsubscribe(sInfo);
                WritableMap result = new WritableNativeMap();

                result.putString("id", reply.getId());
                result.putString("groupName", reply.getGroupName());
                return result;
            }
        }.execute();
    }

    @ReactMethod
    public void PubSub_PushMessage(final ReadableMap params, final Promise promise) {
        Log.i(TAG, "PubSub_PushMessage: " + params.toString());

        new ResponseTask(promise) {
            @Override
            protected WritableMap getResponse() {

                // Expects params of the form {groupName, latLong: {lat, long}}; a missing nested
                // map fails here and rejects the promise.
                App.LatLong lLong = App.LatLong.newBuilder()
                        .setLat(params.getMap("latLong").getDouble("lat"))
                        .setLong(params.getMap("latLong").getDouble("long"))
                        .build();
                App.Message msg = App.Message.newBuilder()
                        .setGroupName(params.getString("groupName"))
                        .setLatLong(lLong)
                        .build();

                final CountDownLatch finishLatch = new CountDownLatch(1);
                // A one-element array lets the observer callbacks, which run on a gRPC thread,
                // hand the error back to this method.
                final Throwable[] error = new Throwable[1];
                PubSubGrpc.PubSubStub stub = PubSubGrpc.newStub(getChannel());
                StreamObserver<App.Message> requestObserver = stub.pushMessage(new StreamObserver<App.Response>() {
                    @Override
                    public void onNext(App.Response value) {
                        Log.i(TAG,"PubSub_PushMessage.Response.onNext: " + value.toString());
                    }

                    @Override
                    public void onError(Throwable t) {
                        t.printStackTrace();
                        error[0] = t;
                        finishLatch.countDown();
                    }

                    @Override
                    public void onCompleted() {
                        Log.i(TAG, "PubSub_PushMessage.Response.onCompleted");
                        finishLatch.countDown();
                    }
                });

                // Client-streaming call carrying exactly one message; `onCompleted` ends the
                // request stream so the server can send its response and complete.
                requestObserver.onNext(msg);
                requestObserver.onCompleted();

                try {
                    // Blocks this background thread until the server completes or fails the call,
                    // or for one minute; a timeout throws and `ResponseTask` turns it into a
                    // rejected promise.
                    if (!finishLatch.await(1, TimeUnit.MINUTES)) {
                        throw new RuntimeException(
                                "Could not finish rpc within 1 minute, the server is likely down");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A server failure reported through `onError` is rethrown here so the promise is
                // rejected instead of resolved with "push success".
                if (error[0] != null) {
                    throw new RuntimeException(error[0]);
                }

                WritableMap result = new WritableNativeMap();
                result.putString("message", "push success");
                return result;
            }
        }.execute();
    }

    @ReactMethod
    public void PubSub_ListenMessage(final ReadableMap params, final Promise promise) {
        Log.i(TAG, "PubSub_ListenMessage: " + params.toString());
        new ResponseTask(promise) {
            @Override
            protected WritableMap getResponse() {
                App.Subscription sInfo = App.Subscription.newBuilder()
                        .setId(params.getString("id"))
                        .setGroupName(params.getString("groupName"))
                        .build();

                PubSubGrpc.PubSubBlockingStub stub = PubSubGrpc.newBlockingStub(getChannel());
                WritableMap result = new WritableNativeMap();
                try {
                    // Server-streaming call; `hasNext` blocks until the first message arrives or
                    // the stream ends.
                    Iterator<App.Message> listenReply = stub.listenMessage(sInfo);
                    // Only the first message is returned; if the stream ends with none, the
                    // promise resolves with an empty map.
                    if (listenReply.hasNext()){
                        App.Message reply = listenReply.next();
                        result.putString("groupName", reply.getGroupName());

                        WritableMap latLong = new WritableNativeMap();
                        latLong.putDouble("lat",reply.getLatLong().getLat());
                        latLong.putDouble("long",reply.getLatLong().getLong());
                        result.putMap("latLong", latLong);

                    }
                } catch (StatusRuntimeException e) {
                    e.printStackTrace();
                    // Rethrown so `ResponseTask` rejects the promise with the gRPC status error.
                    throw e;
                }

                return result;
            }
        }.execute();
    }

}
