/*
 * Stand-in for the phone's Geocoder (Robolectric's answers every name with one fixed list): a
 * Robolectric shadow that finds an address in the places of stubs/host/data/city_addresses.json
 * (address -> [latitude, longitude]) and answers nothing for an address it does not know.
 * Install it with @Config(shadows = AddressGeocoder.class).
 */
package host;

import android.location.Address;
import android.location.Geocoder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class AddressGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<Address> found = new ArrayList<Address>();
        try {
            JSONObject places = new JSONObject(new String(Files.readAllBytes(new File("stubs/host/data/city_addresses.json").toPath()),
                    StandardCharsets.UTF_8));
            JSONArray place = places.optJSONArray(locationName);
            if (place != null && maxResults > 0) {
                Address address = new Address(Locale.getDefault());
                address.setAddressLine(0, locationName);
                address.setLatitude(place.getDouble(0));
                address.setLongitude(place.getDouble(1));
                found.add(address);
            }
        } catch (JSONException e) {
            throw new IOException(e.toString());
        }
        return found;
    }
}
