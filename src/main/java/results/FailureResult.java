package results;

import java.io.Serializable;

/**
 * A failed result holding its exception, as kotlin.Result.Failure (internal to the Kotlin standard
 * library) does.
 */
public final class FailureResult implements Serializable {
    public final Throwable exception;

    public FailureResult(Throwable exception) {
        this.exception = exception;
    }
}
