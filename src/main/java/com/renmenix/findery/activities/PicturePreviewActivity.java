package com.renmenix.findery.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;

import com.renmenix.findery.R;
import com.renmenix.findery.utils.ImageUtils;
import com.renmenix.findery.utils.UIUtils;

/**
 * Shows one picture. Fullscreen it only shows it; otherwise its menu removes the picture, which
 * the caller gets as RESULT_CODE_DISCARD.
 */
public class PicturePreviewActivity extends ChildActivity {
    public static final String EXTRA_IMAGE_URI = "com.renmenix.findery.extras.PicturePreviewActivity.IMAGE_URI";
    public static final String EXTRA_IS_FULLSCREEN = "com.renmenix.findery.extras.PicturePreviewActivity.IS_FULLSCREEN";

    private boolean mFullscreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_preview);
        mFullscreen = getIntent().getBooleanExtra(EXTRA_IS_FULLSCREEN, false);
        if (mFullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActionBar().hide();
        }
        ImageView image = UIUtils.findViewById(this, R.id.picture_preview_image);
        ImageUtils.loadImage(image, (Uri) getIntent().getParcelableExtra(EXTRA_IMAGE_URI));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mFullscreen) {
            getMenuInflater().inflate(R.menu.picture_preview, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_remove) {
            setResult(ActivityConstants.RESULT_CODE_DISCARD);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
