package com.renmenix.findery.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.AddNotePictureAdapter;
import com.renmenix.findery.utils.UIUtils;

import java.io.File;

/**
 * Grid of the device's pictures. The tapped one goes back as the result's data Uri, as the
 * gallery answers the same request code.
 */
public class AddNotePictureActivity extends ChildActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_note_picture);

        GridView grid = UIUtils.findViewById(this, R.id.grid);
        grid.setAdapter(new AddNotePictureAdapter(this, managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC")));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
                finish();
            }
        });
    }
}
