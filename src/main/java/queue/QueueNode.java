package queue;

/**
 * A node of the queue AppHelper.enqueue and poll keep (EventBus's PendingPost, package-private
 * there).
 */
public final class QueueNode
{
	public QueueNode next;
}
