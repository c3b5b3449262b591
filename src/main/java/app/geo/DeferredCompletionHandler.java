/*
 * Forwards a finished Deferred's outcome to completer.future.resultFuture. A normal finish sets
 * the completed value, a cancellation cancels the future, and any other failure becomes its
 * exception.
 */
package app.geo;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.Deferred;

/**
 * Completion handler of GeoUtils.toListenableFuture (kind 3): passes the Deferred's outcome to the
 * completer's future.
 */
public final class DeferredCompletionHandler implements Function1<Throwable, Unit> {
    public final FutureCompleter completer;
    public final Deferred<?> deferred;
    public final int kind;

    public DeferredCompletionHandler(FutureCompleter completer, Deferred<?> deferred, int kind) {
        this.completer = completer;
        this.deferred = deferred;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Throwable cause) {
        // A null cause means the Deferred completed normally, so getCompleted returns its value
        // without waiting.
        if (cause == null) {
            completer.future.resultFuture.set(deferred.getCompleted());
        } else if (cause instanceof CancellationException) {
            // Passing false means cancelling interrupts nothing.
            completer.future.resultFuture.cancel(false);
        } else {
            completer.future.resultFuture.setException(cause);
        }
        return Unit.INSTANCE;
    }
}
