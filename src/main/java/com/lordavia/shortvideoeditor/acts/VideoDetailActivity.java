package com.lordavia.shortvideoeditor.acts;

import android.os.Bundle;

import com.lordavia.common.act.BaseActivity;

public class VideoDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("Filter, paster and export (save)");
    }
}
