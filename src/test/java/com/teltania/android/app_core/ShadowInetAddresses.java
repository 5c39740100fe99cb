package com.teltania.android.app_core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's host answers android.net.InetAddresses.isNumericAddress with true for host names too; the platform
 * answers true for IPv4 and IPv6 literals only. The OSS SDK (upload/OssMultipartUploader) asks it about its
 * endpoint host. Registered for all tests in robolectric.properties.
 */
@Implements(android.net.InetAddresses.class)
public class ShadowInetAddresses {
    @Implementation
    protected static boolean isNumericAddress(String address) {
        return address.matches("\\d{1,3}(\\.\\d{1,3}){3}") || (address.contains(":") && address.matches("[0-9a-fA-F:.]+"));
    }
}
