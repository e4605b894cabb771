/*
 * Stand-in for the Google Play services helper IOUtils.
 * Here toByteArray() reads the whole stream into memory (it does not close the stream).
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.android.gms.common.util;

import java.io.IOException;
import java.io.InputStream;

public final class IOUtils {

    private IOUtils() { }

    public static byte[] toByteArray(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
