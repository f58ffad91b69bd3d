/*
 * Lets the receiver sign on a custom drawing view; saving is refused until at least one stroke has
 * moved. The pad is then rendered to a PNG and sent as the "signature_image" multipart part
 * through DPVanr.UnLoad, along with the location and booking ids from the intent and the typed
 * notes. On a reply flagged "s" the result is broadcast and the screen closes; any other reply
 * shows an error toast. Both callbacks post their work to the UI thread.
 */
package com.lanlebex.vanr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanlebex.vanr.dataprovider.DPVanr;
import com.lanlebex.vanr.dataprovider.RetrofitCallbacks;
import com.lanlebex.vanr.model.ServiceResponse;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.Progressdialog;

import java.io.ByteArrayOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * The receiver signs for one drop; the unload record goes up with the signature, then
 * GoodsOnboardActivity is told through "goodsunload" (goodsdone = 1, dropselected).
 */
public class SignatureActivity extends AppCompatActivity {
    SignaturePad pad;
    Progressdialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        pd = new Progressdialog(this, "Please Wait...", false);
        pad = new SignaturePad(this);
        ((FrameLayout) findViewById(R.id.signaturelayout)).addView(pad);
        final EditText notes = findViewById(R.id.notes);

        findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pad.clear();
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // signed turns true only on a move, so a bare tap does not count as a signature.
                if (!pad.signed) {
                    new AlertDialogManager().showToast(SignatureActivity.this, getString(R.string.signature_needed));
                } else {
                    unload(notes.getText().toString());
                }
            }
        });
    }

    private void unload(String notes) {
        pd.showProgressDialog();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        pad.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        MultipartBody.Part signature = MultipartBody.Part.createFormData("signature_image", "signature.png",
                RequestBody.create(MediaType.parse("image/png"), out.toByteArray()));
        // The ids arrive as string extras and are parsed here; a non-numeric string throws before
        // any request is made.
        Integer locationId = Integer.valueOf(getIntent().getStringExtra("location_id"));
        Integer bookingId = Integer.valueOf(getIntent().getStringExtra("booking_id"));

        new DPVanr().UnLoad(locationId, bookingId, notes, "", 0, 0, null, signature,
                new RetrofitCallbacks<ServiceResponse>(this) {
                    @Override
                    public void onResponse(Call<ServiceResponse> call, final Response<ServiceResponse> response) {
                        // Run on the UI thread so the dialog and views are touched on the main
                        // thread, whichever thread delivers the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.hideProgressDialog();
                                // A null body, as on an HTTP error status, takes the error branch.
                                if (response.body() != null && response.body().getFlag().equalsIgnoreCase("s")) {
                                    Intent intent = new Intent("goodsunload");
                                    intent.putExtra("goodsdone", 1);
                                    // Hands back the drop index the caller supplied, or -1 if none
                                    // was given.
                                    intent.putExtra("dropselected", getIntent().getIntExtra("dropselected", -1));
                                    LocalBroadcastManager.getInstance(SignatureActivity.this).sendBroadcast(intent);
                                    finish();
                                } else {
                                    new AlertDialogManager().showToast(SignatureActivity.this, getString(R.string.errormsg));
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(final Call<ServiceResponse> call, final Throwable t) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.hideProgressDialog();
                                // Inside the Runnable, super would mean Runnable's super, so this
                                // helper is what reaches RetrofitCallbacks' own failure handling.
                                failed(call, t);
                            }
                        });
                    }

                    void failed(Call<ServiceResponse> call, Throwable t) {
                        super.onFailure(call, t);
                    }
                });
    }

    /** A white pad the receiver signs on with a finger. */
    static class SignaturePad extends View {
        /**
         * Holds every stroke until clear() resets it.
         */
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean signed;

        SignaturePad(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // DOWN starts a new subpath at the finger without drawing, MOVE extends it, and UP is
            // ignored.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                path.lineTo(event.getX(), event.getY());
                signed = true;
            }
            // Redraws on every event; returning true claims the gesture, so the MOVE events keep
            // arriving.
            invalidate();
            return true;
        }

        void clear() {
            path.reset();
            signed = false;
            invalidate();
        }

        Bitmap getBitmap() {
            // The pad must be laid out: a zero width or height makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            // draw() paints the white background before onDraw, so the PNG has a white rather than
            // transparent background.
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
