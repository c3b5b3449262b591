package billing;

/**
 * Marks AppHelper in its billing-logger role (kind 19); AppHelper declares logFailure,
 * logSuccess and logDetails itself.
 */
public interface Subscriber
{
}
