/*
 * Builds a content Uri for a file through FileProvider, using an authority made from the app's
 * package name plus ".finapplet.provider", which has to match the provider's declared authority.
 */
package com.syvonix.lib.applet.modules.provider;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FinAppletFileProvider extends FileProvider {

    public static Uri getFileUri(Context context, File file) {
        return getUriForFile(context,
                context.getPackageName() + ".finapplet.provider", file);
    }
}
