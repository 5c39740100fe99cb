// Stand-in for Firebase Cloud Messaging's RemoteMessage (not usable without Google Play services):
// a message with its data map.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data != null ? data : new HashMap<String, String>();
    }

    public Map<String, String> getData() {
        return data;
    }
}
