package com.lordavia.common;

import android.content.Context;

import java.io.File;

/**
 * The player's names for the two edit folders.
 */
public class StorageUtils {

    public static File getCacheDirectory(Context context) {
        return StorageDirs.getEditCacheDir(context);
    }

    public static File getDataDirectory(Context context) {
        return StorageDirs.getEditTempDir(context);
    }
}
