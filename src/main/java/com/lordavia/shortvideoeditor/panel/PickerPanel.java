/*
 * Opens the system picker for one MIME type, copies the picked content into a new file in the edit
 * temp dir and passes that file's path to the subclass's onPicked. A cancelled or empty result
 * returns early, and a copy that throws IOException is logged and returns too, so onPicked only
 * sees copies that finished without an error.
 */
package com.lordavia.shortvideoeditor.panel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lordavia.common.StorageDirs;
import com.lordavia.core.util.Logger;
import com.lordavia.core.util.file.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A panel that has the user pick a file with the system picker. The editor reads paths, so the
 * picked content is copied into the edit temp dir first.
 */
public abstract class PickerPanel extends EditPanel {

    /**
     * Lets onActivityResult tell this picker's result from any other result the fragment gets.
     */
    private static final int REQUEST_PICK = 1;

    protected void pick(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        // Limits the choices to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_PICK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // The time prefix keeps repeated picks of the same name apart, giving picked_<ms>_<last
        // path segment>.
        File copy = new File(StorageDirs.getEditTempDir(getActivity()), "picked_" + System.currentTimeMillis()
                + "_" + uri.getLastPathSegment());
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            FileUtils.copy(in, out);
        } catch (IOException e) {
            Logger.e("pick " + uri, e);
            return;
        }
        onPicked(copy.getAbsolutePath());
    }

    protected abstract void onPicked(String path);
}
