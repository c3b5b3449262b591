package androidx.concurrent.futures;

/**
 * The completer GeoUtils.toListenableFuture fills in (CallbackToFutureAdapter.Completer's role):
 * a = tag, b = the future handed out, c = the cancellation future.
 */
public final class k_2 {
    public Object a;
    public m b;
    public o_2 c;
}
