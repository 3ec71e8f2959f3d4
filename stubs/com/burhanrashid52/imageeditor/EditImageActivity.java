/*
 * Stand-in for the image editor's EditImageActivity (com.burhanrashid52.imageeditor, no published
 * artifact): it shows the image it was given, with no editing tools, and its "Done" button returns
 * that image's path under the "BITMAP" extra. Its view is built in code, so it needs no layout.
 */
package com.burhanrashid52.imageeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class EditImageActivity extends Activity {
    private static final String EXTRA_IMAGE_PATH = "IMAGE_PATH";
    private static final String EXTRA_RESULT = "BITMAP";

    public static Intent getIntent(Context context, String imagePath) {
        Intent intent = new Intent(context, EditImageActivity.class);
        intent.putExtra(EXTRA_IMAGE_PATH, imagePath);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String imagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (imagePath != null) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        }
        root.addView(imageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button doneButton = new Button(this);
        doneButton.setText("Done");
        doneButton.setOnClickListener(view -> {
            if (imagePath != null) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, imagePath));
            }
            finish();
        });
        root.addView(doneButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }
}
