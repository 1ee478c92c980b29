/*
 * Stand-in for the start-up object of the SMS billing SDK, which PaymentScreen creates; the SDK
 * itself is not available, and there is nothing to start.
 */
package unnamed;

public final class Bootstrap
{
}
