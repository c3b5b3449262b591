package androidx.concurrent.futures;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

/**
 * The future GeoUtils.toListenableFuture returns (SafeFuture's role): d is the delegate that
 * receives the result.
 */
public final class m extends ForwardingListenableFuture<Object> {
    public final k_2 completer;
    public final SettableFuture<Object> d = SettableFuture.create();

    public m(k_2 completer) {
        this.completer = completer;
    }

    @Override
    protected ListenableFuture<Object> delegate() {
        return d;
    }
}
