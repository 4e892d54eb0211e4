/*
 * A horizontal progress dialog scaled 0 to 100 that is also a DataSource, so a worker can take it
 * as its progress listener; each report is posted to the main thread before the bar moves.
 */
package com.lordavia.common.widget;

import android.app.ProgressDialog;
import android.content.Context;

import com.lordavia.common.MyApp;
import com.lordavia.shortvideoeditor.player.DataSource;

/**
 * Progress of a background job, 0 to 100. Workers report through onProgress from any thread.
 */
public class LoadingDialog extends ProgressDialog implements DataSource {

    public LoadingDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setMax(100);
    }

    @Override
    public void onProgress(final int progress) {
        MyApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgress(progress);
            }
        });
    }
}
