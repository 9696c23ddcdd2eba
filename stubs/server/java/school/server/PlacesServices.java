/*
 * Part of the school server stand-in: the services of the [places] issue.
 */
package school.server;

public class PlacesServices {

    PlacesServices(SchoolServer server) throws Exception {
    }
}
