/*
 * Part of the school server stand-in: the services of the [mypu] issue.
 */
package school.server;

public class MyPuServices {

    MyPuServices(SchoolServer server) throws Exception {
    }
}
