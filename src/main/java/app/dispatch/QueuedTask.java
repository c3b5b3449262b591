package app.dispatch;

/**
 * A task held by an owner's queue; TaskRunnable kind 0 hands it back to its owner.
 */
public final class QueuedTask {
    public interface Owner {
        void release(QueuedTask task);
    }

    public final Owner owner;

    public QueuedTask(Owner owner) {
        this.owner = owner;
    }
}
