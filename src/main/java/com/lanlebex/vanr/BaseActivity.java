/*
 * Sets up what every signed-in screen shares: the title given by the subclass constructor, a
 * ConnectionDetector, and a sliding menu whose behind view is a FrameLayout holding MenuFragment.
 * Subclasses call showHeader after setContentView to wire the common header. Permission requests
 * go through askForPermissions, which remembers one listener and one extras string at a time.
 * onRequestPermissionsResult then reports each permission as granted, denied, or denied for good.
 */
package com.lanlebex.vanr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.lanlebex.vanr.utils.BitmapBorderTransformation;
import com.lanlebex.vanr.utils.ConnectionDetector;
import com.lanlebex.vanr.utils.SessionStorage;
import com.squareup.picasso.Picasso;

/**
 * Base of the signed-in screens: MenuFragment in the sliding menu's secondary (right) menu, a
 * ConnectionDetector, and runtime-permission helpers that answer through a PermissionListener.
 */
public class BaseActivity extends SlidingFragmentActivity {
    /**
     * Lets onRequestPermissionsResult tell this class's requests apart from any other request
     * code.
     */
    private static final int PERMISSION_REQUEST = 2001;

    private final int mTitleRes;
    protected ConnectionDetector connectionDetector;
    /**
     * Taken from the sliding-menu library in onCreate; subclasses open or toggle the menu through
     * it, so it is null until super.onCreate has run.
     */
    protected SlidingMenu sm;
    /**
     * Only one request is tracked: a second askForPermissions before the first is answered
     * replaces listener and extras, and the first request's results reach the new listener.
     */
    private PermissionListener permissionListener;
    private String permissionExtras;

    public BaseActivity(int titleRes) {
        mTitleRes = titleRes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(mTitleRes);
        connectionDetector = new ConnectionDetector(this);

        FrameLayout menuFrame = new FrameLayout(this);
        menuFrame.setId(R.id.menu_frame);
        setBehindContentView(menuFrame);
        // On recreation the fragment manager restores MenuFragment itself; adding it again would
        // put a second copy in the frame.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new MenuFragment()).commit();
        }
        sm = getSlidingMenu();
    }

    /** The menu's rows and log out act for the screen the user is on, not the last one created. */
    @Override
    protected void onResume() {
        super.onResume();
        MenuFragment.activity = this;
    }

    /** The header of the menu's own screens: title, the user's picture, the menu and back buttons. */
    protected void showHeader(int title) {
        ((TextView) findViewById(R.id.headertxt)).setText(title);
        // The layout must contain headertxt, userthumbimg, menu and back; an empty picture string
        // skips loading and keeps the layout's default image.
        String picture = new SessionStorage(this).getProfileTumnb72();
        if (!picture.isEmpty()) {
            Picasso.with(this).load(picture).transform(new BitmapBorderTransformation(0, 12, Color.WHITE))
                    .into((ImageView) findViewById(R.id.userthumbimg));
        }
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the secondary menu, where MenuFragment sits.
                sm.showSecondaryMenu();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    public boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first permission not granted; an empty array returns true because the loop
     * never runs.
     */
    public boolean isPermissionsGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public void askForPermission(String permission, PermissionListener listener, String extras) {
        askForPermissions(new String[]{permission}, listener, extras);
    }

    /** The listener hears about each permission, with the same extras, in onRequestPermissionsResult. */
    public void askForPermissions(String[] permissions, PermissionListener listener, String extras) {
        permissionListener = listener;
        permissionExtras = extras;
        // Answers arrive later, asynchronously, in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes, or with no listener set, go only to super.
        if (requestCode != PERMISSION_REQUEST || permissionListener == null) {
            return;
        }
        // permissions and grantResults are parallel arrays, with index i pairing a name with its
        // result; empty arrays (an interrupted request) reach the listener not at all.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                permissionListener.permissionGranted(permissions[i], permissionExtras);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                permissionListener.permissionDenied(permissions[i]);
            } else {
                permissionListener.permissionForeverDenied(permissions[i]);
            }
        }
    }

    /** Shows the message with a button that opens this app's page in the system settings. */
    public void openSettingsApp(final Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.base_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A "package:" URI with this app's package name opens the system settings
                        // on this app's own detail page.
                        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
