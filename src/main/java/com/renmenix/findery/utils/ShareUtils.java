package com.renmenix.findery.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.renmenix.findery.R;

import java.io.File;

import timber.log.Timber;

public class ShareUtils {

    public static final String MIME_TYPE_TEXT = "text/plain";
    public static final String MIME_TYPE_IMAGE = "image/*";

    /**
     * Populate and launch a chooser for sharing a given image
     *
     * @param context to launch the chooser and use for accessing references
     * @param fileName path of the image file to share
     */
    public static void populateShareIntent(Context context, String fileName) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_TYPE_IMAGE);
        // new File never returns null, so only the existence check below has any effect; a null
        // fileName throws NullPointerException here.
        final File shareFile = new File(fileName);
        if (shareFile == null || !shareFile.exists()) {
            final String messageFormat = "could not find file [%s]";
            Timber.e(String.format(messageFormat, fileName));
            Toast.makeText(context, context.getString(R.string.share_file_not_found),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Make sure the file is readable
            shareFile.setReadable(true, false);
            final Uri uri = Uri.fromFile(shareFile);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(intent,
                    context.getString(R.string.share_image_using)));
        }
    }

    /**
     * Populate and launch a chooser for sharing a given text
     *
     * @param context to launch the chooser and use for accessing references
     * @param message to be sent
     */
    public static void populateGenericShareIntent(Context context, String message) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_TYPE_TEXT);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        context.startActivity(Intent.createChooser(intent,
                context.getString(R.string.share_url_using)));
    }

}
