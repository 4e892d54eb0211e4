package com.lordavia.common.act;

import android.app.Activity;
import android.view.WindowManager;

public class BaseActivity extends Activity {

    protected boolean destroyed = false;

    /**
     * The window set-up every screen shares: the screen stays on while editing.
     */
    protected void initBaseViews() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
