/*
 * Runs one gRPC request per task on a background thread and settles a React Native promise with
 * the outcome. `doInBackground` checks the shared host and port and opens a fresh channel. It then
 * calls the subclass's `getResponse`, wrapping either the map or any exception. `onPostExecute`
 * closes that channel before resolving or rejecting the promise.
 */
package com.cylevik.grpc;

import android.os.AsyncTask;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

public abstract class ResponseTask extends AsyncTask<Void, Void, ResponseOrException> {

    /**
     * Created in `doInBackground` and shut down in `onPostExecute`, so it lives for exactly one
     * request.
     */
    private ManagedChannel channel;
    private final Promise responsePromise;

    protected ResponseTask(Promise promise) {
        responsePromise = promise;
    }

    protected ManagedChannel getChannel(){
        return this.channel;
    }

    @Override
    protected ResponseOrException doInBackground(Void... nothing) {
        try {
            // -1 is what `URL.getPort` yields when `configure` got no port, and "" is what it
            // stores on a malformed address.
            if ("".equals(RNGrpcService.HOST) || RNGrpcService.PORT == -1) {
                throw new Exception("Invalid params");
            }
            ManagedChannelBuilder<?> builder = ManagedChannelBuilder.forAddress(RNGrpcService.HOST, RNGrpcService.PORT);
            if (RNGrpcService.USE_PLAINTEXT) {
                builder.usePlaintext();
            } else {
                builder.useTransportSecurity();
            }
            channel = builder.build();
            // Any exception from the subclass, including RuntimeExceptions from timeouts or gRPC
            // errors, is caught below and becomes a rejection.
            return new ResponseOrException(getResponse());
        } catch (Exception e) {
            StringWriter sWriter = new StringWriter();
            PrintWriter pWriter = new PrintWriter(sWriter);
            e.printStackTrace(pWriter);
            pWriter.flush();
            return new ResponseOrException(e);
        }
    }

    @Override
    protected void onPostExecute(ResponseOrException responseOrException) {
        try {
            // Null when validation failed before the channel was built; shutdown waits up to one
            // second before the promise is settled.
            if (channel != null)
                channel.shutdownNow().awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        if (responseOrException.hasResponse()) {
            responsePromise.resolve(responseOrException.getResponse());
        }
        else {
            responsePromise.reject(responseOrException.getException());
        }
    }

    protected abstract WritableMap getResponse();
}
