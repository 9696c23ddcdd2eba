/*
 * Part of the school server stand-in: the services of the [account] issue.
 */
package school.server;

public class AccountServices {

    AccountServices(SchoolServer server) throws Exception {
    }
}
