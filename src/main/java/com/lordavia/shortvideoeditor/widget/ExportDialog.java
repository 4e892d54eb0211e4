/*
 * Shows an editable file name, prefilled with the given file's name. OK builds a file with that
 * name in the same folder and passes it to the listener with the fixed MP4 and AVC_AAC choice;
 * Cancel calls the listener's onCancel.
 */
package com.lordavia.shortvideoeditor.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.lordavia.R;
import com.lordavia.shortvideoeditor.format.MediaFormat2;

import java.io.File;

/**
 * Asks for the saved file's name. The editor writes one format, MP4 with AVC and AAC.
 */
public class ExportDialog extends AlertDialog {

    public interface ExportListener {
        void onExport(File file, MediaFormat2.FormatType formatType, MediaFormat2.FormatOption formatOption);

        void onCancel();
    }

    /**
     * Must be set before either button is tapped; both click handlers call it without a null
     * check.
     */
    private ExportListener listener;

    /**
     * @param chooseFormat whether to offer a choice of formats; there is only one to offer
     */
    public ExportDialog(Context context, final File file, boolean chooseFormat) {
        super(context);
        setTitle(R.string.save);
        final EditText nameText = new EditText(context);
        nameText.setText(file.getName());
        setView(nameText);
        setButton(BUTTON_POSITIVE, context.getText(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the name can change: the folder always comes from the given file, e.g.
                // /x/a.mp4 renamed to b.mp4 gives /x/b.mp4.
                listener.onExport(new File(file.getParentFile(), nameText.getText().toString()),
                        MediaFormat2.FormatType.MP4, MediaFormat2.FormatOption.AVC_AAC);
            }
        });
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancel();
            }
        });
    }

    public void setExportListener(ExportListener listener) {
        this.listener = listener;
    }
}
