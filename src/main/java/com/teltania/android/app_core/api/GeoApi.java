/*
 * Reverse-geocodes a location by sending its latitude and longitude, plus the common parameters,
 * as a signed form POST to the REST service. The response's country, city and address_list become
 * a single android.location.Address. The method returns null when the response has no data object.
 * Otherwise it returns a list with at most one address.
 */
package com.teltania.android.app_core.api;

import android.location.Address;
import android.location.Location;

import com.teltania.android.app_core.api.ApiErrors.ApiException2;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoApi extends RestApiBase{
    public static ArrayList<Address> reverseGeocode(Location loc) throws ApiException2 {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("lat", loc.getLatitude());
        params.put("lng",loc.getLongitude());

        addCommonParams(params);
        JSONObject result = httpPostForm("https://restapi.tourapp.example/api_geo/geo2/reverse_geo/", signParams(params));
        checkResult(result);

        // Callers must handle both a null return and, after a JSONException, an empty list.
        JSONObject data = getDataObject(result);
        if (data == null) {
            return null;
        }
        ArrayList<Address> ret = new ArrayList<Address>();
        try {
            JSONArray address_list = data.optJSONArray("address_list");
            String country = data.optString("country", "");
            String city = data.optString("city", "");
            Address address0 = new Address(Locale.getDefault());
            address0.setCountryName(country);
            address0.setLocality(city);
            address0.setAdminArea(city);
            if (address_list != null) {
                for (int i = 0; i < address_list.length(); i++) {
                    address0.setAddressLine(i, address_list.getString(i));
                }
            }
            ret.add(address0);
        }
        catch (JSONException e) {

        }

        return ret;
    }

}
