package app.geo;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

/**
 * The future GeoUtils.toListenableFuture returns (SafeFuture's role): resultFuture is the delegate
 * that receives the result.
 */
public final class DeferredFuture extends ForwardingListenableFuture<Object> {
    public final FutureCompleter completer;
    public final SettableFuture<Object> resultFuture = SettableFuture.create();

    public DeferredFuture(FutureCompleter completer) {
        this.completer = completer;
    }

    @Override
    protected ListenableFuture<Object> delegate() {
        return resultFuture;
    }
}
