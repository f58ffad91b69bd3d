/*
 * Shows a screen with a toolbar, a search field with autocomplete and a floating button. Each edit
 * of the search field posts a runnable to a handler. The runnable asks getAutocomplete for
 * predictions built from the field's current text and prints each prediction's primary, secondary
 * and full text and its place id to standard output. The floating button shows a snackbar and does
 * nothing else.
 */
package com.lanlebex.vanr;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class TestActivity extends AppCompatActivity {
    AutoCompleteTextView search;
    GoogleApiClient mGoogleApiClient;
    private ArrayList<AutocompletePrediction> mResultList;

    /**
     * Created when the activity is constructed, so it posts to that thread's looper, which is the
     * main thread for an activity.
     */
    Handler handler = new Handler();
    /**
     * Reads the search text when it runs, not when it was posted, so each queued run sees the
     * latest text.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            System.out.println("runnable");
            mResultList = getAutocomplete(search.getText().toString());
            // A null result means there is nothing to print. A non-null but empty list prints just
            // "size=0".
            if (mResultList!=null)
            {
                System.out.println("size="+mResultList.size());
                for (int i=0;i<mResultList.size();i++)
                {
                    // Passing null as the style returns the text with no highlighting applied to
                    // the matched parts.
                    System.out.println(mResultList.get(i).getPrimaryText(null));
                    System.out.println(mResultList.get(i).getSecondaryText(null));
                    System.out.println(mResultList.get(i).getFullText(null));
                    System.out.println(mResultList.get(i).getPlaceId());
                }
            }
        }
    };

    private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must be assigned before the text watcher can fire, because the runnable dereferences
        // this field.
        search=(AutoCompleteTextView)findViewById(R.id.search);


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Posting defers the lookup until after the watcher returns. Each edit queues its
                // own run, and none are removed, so fast typing can queue several runs.
                handler.post(runnable);
            }
        });
    }

}
