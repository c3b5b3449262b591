package app.geo;

import com.google.common.util.concurrent.AbstractFuture;

/**
 * A future completed by hand (ResolvableFuture's role); kept as the completer's cancellation future.
 */
public final class CancellationFuture extends AbstractFuture<Void> {
}
