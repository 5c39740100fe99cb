/*
 * Reverse-geocodes one Location per request on the IntentService worker thread, which handles
 * queued intents one at a time. The request carries the ResultReceiver and Location as extras. The
 * reply always goes to that receiver: SUCCESS_RESULT with one joined string per address found, or
 * FAILURE_RESULT with an empty bundle.
 */
package com.teltania.android.app_core.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns a Location into address lines with the platform Geocoder and hands them to the caller's
 * ResultReceiver under RESULT_DATA_KEY (no list when nothing was found).
 */
public class GeoCodingIntentService extends IntentService {
    public static final String RECEIVER = "com.google.android.gms.location.sample.locationaddress.RECEIVER";
    public static final String LOCATION_DATA_EXTRA = "com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA";
    public static final String RESULT_DATA_KEY = "com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY";
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    /**
     * Up to 5 addresses are requested, and each becomes one string in the result list.
     */
    static final int MAX_RESULTS = 5;

    public GeoCodingIntentService() {
        super("GeoCodingIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
        Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        // Without a receiver there is nowhere to reply, so no work is done. A missing location
        // still gets a FAILURE_RESULT reply.
        if (receiver == null) {
            return;
        }
        ArrayList<String> lines = null;
        // Without a platform geocoder, lines stays null and the reply is a failure.
        if (location != null && Geocoder.isPresent()) {
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), MAX_RESULTS);
                // A null or empty result leaves lines null, so callers never receive an empty
                // list.
                if (addresses != null && addresses.size() > 0) {
                    lines = new ArrayList<>();
                    for (Address address : addresses) {
                        StringBuilder sb = new StringBuilder();
                        // The loop bound is inclusive. For example, lines "A" and "B" (max index
                        // 1) become "A, B". An address with no lines (max index -1) adds an empty
                        // string.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            if (i > 0) {
                                sb.append(", ");
                            }
                            sb.append(address.getAddressLine(i));
                        }
                        lines.add(sb.toString());
                    }
                }
            } catch (Exception e) {
                // Geocoder errors, such as network failures, are logged. The caller still gets a
                // reply below.
                Logger.exception("GeoCodingIntentService", "geocoder failed", e);
            }
        }
        Bundle bundle = new Bundle();
        if (lines != null) {
            bundle.putStringArrayList(RESULT_DATA_KEY, lines);
        }
        // The result code depends only on whether lines was built. The bundle is sent in both
        // cases.
        receiver.send(lines != null ? SUCCESS_RESULT : FAILURE_RESULT, bundle);
    }
}
