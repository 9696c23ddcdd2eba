/*
 * Part of the school server stand-in: the services of the [city] issue.
 */
package school.server;

public class CityServices {

    CityServices(SchoolServer server) throws Exception {
    }
}
