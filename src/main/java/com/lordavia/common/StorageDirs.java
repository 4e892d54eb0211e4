package com.lordavia.common;

import android.content.Context;

import java.io.File;

/**
 * The editor's folders. All sit under the app's external files dir, so a file renamed from the
 * temp dir to the save dir stays on one volume.
 */
public class StorageDirs {

    public static File getEditCacheDir(Context context) {
        return dir(context, "edit_cache");
    }

    public static File getEditTempDir(Context context) {
        return dir(context, "edit_temp");
    }

    public static File getSaveDir(Context context) {
        return dir(context, "save");
    }

    private static File dir(Context context, String name) {
        File dir = new File(context.getExternalFilesDir(null), name);
        dir.mkdirs();
        return dir;
    }
}
