// Stand-in for the app's pub/sub back end, which can't be had here: a small working PubSub server.
package pubsub;

import io.grpc.Grpc;
import io.grpc.InsecureServerCredentials;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class PubSubServer extends PubSubGrpc.PubSubImplBase {

    // group name -> subscription id -> messages not yet listened to
    private final Map<String, Map<String, BlockingQueue<App.Message>>> groups = new ConcurrentHashMap<>();

    public static Server start(int port) throws IOException {
        return Grpc.newServerBuilderForPort(port, InsecureServerCredentials.create())
                .addService(new PubSubServer()).build().start();
    }

    public static void main(String[] args) throws Exception {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 5001);
        System.out.println("PubSubServer on port " + server.getPort());
        server.awaitTermination();
    }

    private Map<String, BlockingQueue<App.Message>> group(String groupName) {
        return groups.computeIfAbsent(groupName, name -> new ConcurrentHashMap<>());
    }

    private static <T> void answer(StreamObserver<T> observer, T value) {
        observer.onNext(value);
        observer.onCompleted();
    }

    @Override
    public void subscribe(App.SubscribeInfo request, StreamObserver<App.Subscription> responseObserver) {
        group(request.getGroupName()).putIfAbsent(request.getId(), new LinkedBlockingQueue<>());
        answer(responseObserver, App.Subscription.newBuilder()
                .setId(request.getId()).setGroupName(request.getGroupName()).build());
    }

    @Override
    public void unsubscribe(App.Subscription request, StreamObserver<App.Unsubscription> responseObserver) {
        if (group(request.getGroupName()).remove(request.getId()) == null) {
            responseObserver.onError(Status.NOT_FOUND.asRuntimeException());
            return;
        }
        answer(responseObserver, App.Unsubscription.newBuilder()
                .setId(request.getId()).setGroupName(request.getGroupName()).build());
    }

    @Override
    public StreamObserver<App.Message> pushMessage(StreamObserver<App.Response> responseObserver) {
        return new StreamObserver<App.Message>() {
            @Override
            public void onNext(App.Message message) {
                for (BlockingQueue<App.Message> queue : group(message.getGroupName()).values()) {
                    queue.add(message);
                }
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
                answer(responseObserver, App.Response.getDefaultInstance());
            }
        };
    }

    @Override
    public void listenMessage(App.Subscription request, StreamObserver<App.Message> responseObserver) {
        BlockingQueue<App.Message> queue = group(request.getGroupName()).get(request.getId());
        if (queue == null) {
            responseObserver.onError(Status.NOT_FOUND.asRuntimeException());
            return;
        }
        try {
            answer(responseObserver, queue.take());
        } catch (InterruptedException e) {
            responseObserver.onError(Status.CANCELLED.asRuntimeException());
        }
    }
}
