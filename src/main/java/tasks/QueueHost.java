package tasks;

/**
 * The owner of an AppHelper kind 16 queue.
 */
public interface QueueHost
{
}
