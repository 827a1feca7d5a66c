// Stand-in for the old SignalR Java client, which is on no package registry: the result of work
// the client does on a background thread. get() blocks until it is done; a failure comes out of
// get() as an ExecutionException whose cause is the error.
package microsoft.aspnet.signalr.client;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class SignalRFuture<V> extends FutureTask<V> {

    public SignalRFuture(Callable<V> work) {
        super(work);
    }
}
