package app.geo;

/**
 * The completer GeoUtils.toListenableFuture fills in (CallbackToFutureAdapter.Completer's role):
 * the tag, the future handed out and the cancellation future.
 */
public final class FutureCompleter {
    public Object tag;
    public DeferredFuture future;
    public CancellationFuture cancellationFuture;
}
