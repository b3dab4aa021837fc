package com.renmenix.findery.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.renmenix.findery.R;
import com.renmenix.findery.utils.ImageUtils;
import com.renmenix.findery.utils.UIUtils;

/**
 * Shows one picture, fullscreen or below the action bar.
 */
public class PicturePreviewActivity extends ChildActivity {
    public static final String EXTRA_IMAGE_URI = "com.renmenix.findery.extras.PicturePreviewActivity.IMAGE_URI";
    public static final String EXTRA_IS_FULLSCREEN = "com.renmenix.findery.extras.PicturePreviewActivity.IS_FULLSCREEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_preview);
        if (getIntent().getBooleanExtra(EXTRA_IS_FULLSCREEN, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActionBar().hide();
        }
        ImageView image = UIUtils.findViewById(this, R.id.picture_preview_image);
        ImageUtils.loadImage(image, (Uri) getIntent().getParcelableExtra(EXTRA_IMAGE_URI));
    }
}
