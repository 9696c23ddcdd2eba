/*
 * Part of the school server stand-in: the services of the [library] issue.
 */
package school.server;

public class LibraryServices {

    LibraryServices(SchoolServer server) throws Exception {
    }
}
