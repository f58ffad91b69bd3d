/*
 * Loads one picture into the full-screen image view with Picasso, choosing between a file and a
 * URI string by the form of the path.
 */
package com.lanlebex.vanr;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Shows the picture named by "extra_path": a URL, a "file:" URI, a plain local path, or "" (nothing).
 */
public class ImageFullViewScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_full_view_screen);
        ImageView fullimg = findViewById(R.id.fullimg);
        String path = getIntent().getStringExtra("extra_path");
        // A missing or empty extra leaves the view blank.
        if (path == null || path.isEmpty()) {
            return;
        }
        // A leading slash marks an absolute file path, loaded as a File; anything else is handed
        // to Picasso as a URI string.
        if (path.startsWith("/")) {
            Picasso.with(this).load(new File(path)).into(fullimg);
        } else {
            Picasso.with(this).load(path).into(fullimg);
        }
    }
}
