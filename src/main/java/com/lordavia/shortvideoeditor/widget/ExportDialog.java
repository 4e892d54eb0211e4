package com.lordavia.shortvideoeditor.widget;

import android.content.Context;

import com.lordavia.shortvideoeditor.format.MediaFormat2;

import java.io.File;

public class ExportDialog {

    public interface ExportListener {
        void onExport(File file, MediaFormat2.FormatType formatType, MediaFormat2.FormatOption formatOption);

        void onCancel();
    }

    public ExportDialog(Context context, File file, boolean flag) {
    }

    public void setExportListener(ExportListener listener) {
    }

    public void show() {
        throw new UnsupportedOperationException("Filter, paster and export (save)");
    }
}
