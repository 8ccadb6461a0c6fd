/*
 * Stand-in for the Adjust SDK (an attribution service that is not rebuilt here). It keeps the
 * config given at init, makes an ADID (32 random hex characters) at init and a Google ad id
 * (a random UUID) once, and answers each read on a background thread as the SDK does.
 */
package com.adjust.sdk;

import android.content.Context;

import java.security.SecureRandom;
import java.util.UUID;

public final class Adjust {
    private static volatile AdjustConfig config;
    private static volatile String adid;
    private static String googleAdId;

    private Adjust() {
    }

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        adid = hex.toString();
    }

    public static void getGoogleAdId(Context context, final OnGoogleAdIdReadListener listener) {
        final String id;
        synchronized (Adjust.class) {
            if (googleAdId == null) {
                googleAdId = UUID.randomUUID().toString();
            }
            id = googleAdId;
        }
        new Thread(() -> listener.onGoogleAdIdRead(id), "adjust-gps-adid").start();
    }

    public static void getAdidWithTimeout(Context context, long timeoutMillis,
                                          final OnAdidReadListener listener) {
        final String id = config == null ? null : adid;
        new Thread(() -> listener.onAdidRead(id), "adjust-adid").start();
    }
}
