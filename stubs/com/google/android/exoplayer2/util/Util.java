// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): helpers the app
// and the stand-in call.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;

import java.io.Closeable;
import java.io.IOException;

public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // Ignored.
        }
    }

    /** The content type from a URI's last path segment, or from the extension when one is given. */
    public static int inferContentType(Uri uri, String overrideExtension) {
        return TextUtils.isEmpty(overrideExtension)
                ? inferContentType(uri.getLastPathSegment())
                : inferContentType("." + overrideExtension);
    }

    public static int inferContentType(String fileName) {
        fileName = fileName == null ? "" : fileName.toLowerCase();
        if (fileName.endsWith(".mpd")) {
            return C.TYPE_DASH;
        } else if (fileName.endsWith(".m3u8")) {
            return C.TYPE_HLS;
        } else if (fileName.matches(".*\\.ism(l)?(/manifest(\\(.+\\))?)?")) {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }

    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
