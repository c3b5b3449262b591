package androidx.lifecycle;

import java.util.concurrent.CancellationException;

import androidx.concurrent.futures.k_2;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.Deferred;

/**
 * Completion handler of GeoUtils.toListenableFuture (kind 3): passes the Deferred's outcome to the
 * completer's future.
 */
public final class W_2 implements Function1<Throwable, Unit> {
    public final k_2 completer;
    public final Deferred<?> deferred;
    public final int kind;

    public W_2(k_2 completer, Deferred<?> deferred, int kind) {
        this.completer = completer;
        this.deferred = deferred;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Throwable cause) {
        if (cause == null) {
            completer.b.d.set(deferred.getCompleted());
        } else if (cause instanceof CancellationException) {
            completer.b.d.cancel(false);
        } else {
            completer.b.d.setException(cause);
        }
        return Unit.INSTANCE;
    }
}
