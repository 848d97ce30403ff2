package com.facebook.ads;

import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for Facebook's ad settings, which no registry here serves: it keeps the test devices. */
public class AdSettings
{
    public static final Set<String> testDevices = new LinkedHashSet<>();

    public static void addTestDevice(String hash)
    {
        testDevices.add(hash);
    }
}
