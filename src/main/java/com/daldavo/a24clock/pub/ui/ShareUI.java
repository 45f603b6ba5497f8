/*
 * Lists the apps that can receive an uptime share and sends the chosen share to one of them.
 * onCreate builds up to three send intents (plain text, a JPEG of the clock, and text plus image),
 * collects the targets for each through TargetBuilder tagged with a flag bit, sorts them and shows
 * them in the list. The image is the shared_screen layout rendered into a 480-pixel-wide bitmap
 * and written as JPEG to external storage or else to the app's private "temp" directory. A click
 * picks one intent from the target's flags, makes it explicit for that activity, starts it and
 * closes this screen.
 */
package com.daldavo.a24clock.pub.ui;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.pub.app.ClockApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import dorvanix.ClockAppContext;
import dorvanix.ClockImage;
import dorvanix.AlarmSettings;
import dorvanix.DisplayUtil;
import dorvanix.TargetComparator;
import dorvanix.TargetBuilder;
import dorvanix.ShareTarget;
import dorvanix.TargetAdapter;

public class ShareUI extends ListActivity {

    public static final String TAG = ShareUI.class.getSimpleName();

    private Intent textIntent;
    /**
     * The three flags are distinct bits (1, 2, 4), so a target matching several intents can carry
     * them OR-ed together.
     */
    private static int TEXT_FLAG = 1;
    private Intent imageIntent;
    private static int IMAGE_FLAG = 1 << 1;
    private Intent multiIntent;
    private static int TEXT_IMAGE_FLAG = 1 << 2;
    private PackageManager packageManager;
    private TargetAdapter adapter;

    /**
     * These static accessors let helper classes reach the flag values and the package manager.
     */
    public static int getTextFlag() {
        return TEXT_FLAG;
    }

    public static int getImageFlag() {
        return IMAGE_FLAG;
    }

    public static int getTextImageFlag() {
        return TEXT_IMAGE_FLAG;
    }

    public static PackageManager getPackageManagerOf(ShareUI that) {
        return that.packageManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_ui);

        // prepareIntents must run before buildTargetList, because the targets are looked up from
        // the intents it creates.
        packageManager = getPackageManager();
        prepareIntents();
        ArrayList<ShareTarget> apps = buildTargetList();

        adapter = new TargetAdapter(this, apps);
        setListAdapter(adapter);

        Log.d(TAG, "App list size: " + apps.size());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        Intent shareIntent = null;
        Toast toast = null;

        ShareTarget target = (ShareTarget) adapter.getItem(position);
        boolean isText = false;
        boolean isImage = false;
        boolean isImageText = false;

        int flags = target.flags;

        // Precedence is text+image, then image only when the text bit is absent, then text; e.g.
        // flags 3 (text and image) pick textIntent, flags 2 pick imageIntent.
        if ((flags & TEXT_IMAGE_FLAG) != 0) {
            isImageText = true;
        }
        if ((flags & IMAGE_FLAG) != 0) {
            isImage = true;
        }
        if ((flags & TEXT_FLAG) != 0) {
            isText = true;
        }

        if (isImageText && multiIntent != null) {
            toast = Toast.makeText(this, "Share text+image uptime", Toast.LENGTH_SHORT);
            shareIntent = multiIntent;
        } else if (isImage && !isText && imageIntent != null) {
            toast = Toast.makeText(this, "Share image uptime", Toast.LENGTH_SHORT);
            shareIntent = imageIntent;
        } else if (isText && textIntent != null) {
            toast = Toast.makeText(this, "Share text uptime", Toast.LENGTH_SHORT);
            shareIntent = textIntent;
        }

        if (shareIntent != null) {
            if (toast != null) {
                toast.show();
            }
            // The explicit component sends the intent straight to the tapped app instead of
            // showing a chooser.
            shareIntent.setComponent(new ComponentName(
                  target.resolveInfo.activityInfo.packageName, target.resolveInfo.activityInfo.name));

            startActivity(shareIntent);
            Log.d(TAG, "Send intent: " + shareIntent.toString());

        }
        // The screen closes after any click, even when no intent matched.
        finish();
    }

    /** Prepare the various intents of text, image or text+image to share. */
    private void prepareIntents() {
        Intent i = getIntent();

        // The text type defaults to 1, the 24 total uptime; an unknown type yields null text.
        String strText = buildShareText(
                this, i.getIntExtra("sharedUi.textType", 1 /* 24 total */));

        Uri shareUri = createShareUri(this);

        // Build the intents of the various modes
        textIntent = new Intent(Intent.ACTION_SEND);
        textIntent.setType("text/plain");
        textIntent.putExtra(Intent.EXTRA_TEXT, strText);

        // Without an image file only the text intent exists, and both image intents stay null.
        if (shareUri == null) {
            imageIntent = null;
            multiIntent = null;
        } else {
            imageIntent = new Intent(Intent.ACTION_SEND);
            imageIntent.setType("image/jpeg");
            imageIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

            // The multiple-send intent carries the same text plus a one-item Uri list holding the
            // image.
            multiIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            multiIntent.setType("text/plain");
            multiIntent.putExtra(Intent.EXTRA_TEXT, strText);
            ArrayList<Uri> images = new ArrayList<Uri>();
            images.add(shareUri);
            multiIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        }
    }

    /** Builds the list of apps/views and returns it. */
    private ArrayList<ShareTarget> buildTargetList() {
        TargetBuilder builder = new TargetBuilder(this);
        TargetBuilder.addTargets(builder, textIntent, TEXT_FLAG);
        TargetBuilder.addTargets(builder, imageIntent, IMAGE_FLAG);
        TargetBuilder.addTargets(builder, multiIntent, TEXT_IMAGE_FLAG);

        ArrayList<ShareTarget> apps = builder.getTargets();
        // The combined target list is sorted before being shown.
        Collections.sort(apps, new TargetComparator(this));
        return apps;
    }

    /**
     * Renders the clock to a JPEG file and returns its Uri, or null on failure.
     * <p/>
     * The external storage is tried first, then the application's "temp" folder.
     */
    private Uri createShareUri(Context context) {
        ClockImage image = buildClockImage(context);
        Bitmap renderedBmp = renderShareBitmap(context, image);
        Uri shareUri = null;

        // External storage is tried first; if it is mounted but writing fails, the code falls
        // through to the app folder.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            shareUri = writeJpegToDir(
                    renderedBmp,
                    Environment.getExternalStorageDirectory(),
                    false);
            if (shareUri != null) {
                return shareUri;
            }
        } else {
            Log.d(TAG, "Share - sdcard unmounted");
        }

        // Can we store our temporary share file in the app folder?
        File app_path = context.getApplicationContext().getDir("temp", Context.MODE_PRIVATE);
        shareUri = writeJpegToDir(renderedBmp, app_path, true);
        if (shareUri != null) {
            return shareUri;
        }

        Log.d(TAG, "Share - No path to store image");
        return null;
    }

    private Uri writeJpegToDir(Bitmap bitmap, File folder, boolean isAppFolder) {

        Uri shareUri = null;

        if (folder.isDirectory() || folder.canWrite()) {
            File bmpFile = null;

            FileOutputStream fos = null;
            try {
                // A fixed file name is used, so each share overwrites the previous image.
                bmpFile = new File(folder, "24_share.jpg");
                Log.d(TAG, "Share - Trying image dir: " + bmpFile.getAbsolutePath());

                fos = new FileOutputStream(bmpFile);

                boolean result =
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80 /*quality*/, fos);
                Log.d(TAG, "Share - Compression OK: " + result);

                shareUri = Uri.fromFile(bmpFile);

            } catch (Exception e) {
                Log.d(TAG, "Shared - 24_share.jpg failed", e);

            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            if (shareUri != null) {
                try {
                    // A file in the app folder must be made world-readable for other apps,
                    // otherwise its Uri is dropped; for external storage the Uri is kept whatever
                    // this call returns.
                    if (DisplayUtil.getInstance().setFilePermissions(
                            bmpFile,
                            true /*readable*/,
                            false /*writeable*/)
                        || !isAppFolder) {
                        // The file permissions were set or aren't needed - proceed.
                    } else {
                        // The app folder file could not be made readable.
                        shareUri = null;
                    }
                } catch (Throwable e) {
                    // A Throwable here is only logged and the Uri is kept.
                    Log.e(TAG, "Failed to chmod " + shareUri, e);
                }
            }

            if (shareUri != null) {
               Log.d(TAG, "Share - Using " + shareUri);
            }
        }

        return shareUri;
    }

    /** Build a bitmap for sharing. width = 480, height depends on the content. */
    private Bitmap renderShareBitmap(Context context, ClockImage image) {
        Resources res = context.getResources();
        LayoutInflater inf = LayoutInflater.from(context);
        View root = inf.inflate(R.layout.shared_screen, null);

        // Populate labels' text
        TextView t = (TextView) root.findViewById(R.id.topText);
        String top_text =
            res.getString(R.string.uptime_settings__top_label)
                .replaceAll(Pattern.quote("$APP"),
                            res.getString(R.string.widget_name));
        t.setText(top_text);

        t = (TextView) root.findViewById(R.id.textDeviceUptime);
        t.setText(TabUptimeUI.formatUptime(context));

        t = (TextView) root.findViewById(R.id.text24Uptime);
        t.setText(TabUptimeUI.formatStoredUptime(context,
                "accum_weighted_uptime_s",
                "accum_fullscreen_s"));

        t = (TextView) root.findViewById(R.id.textFullscreenUptime);
        t.setText(TabUptimeUI.formatStoredUptime(context,
                null,
                "accum_fullscreen_s"));

        t = (TextView) root.findViewById(R.id.textWidgetUptime);
        t.setText(TabUptimeUI.formatStoredUptime(context,
                "accum_widget_s",
                null));

        // Fill the clock
        ImageView amPmImg = null;
        ImageView digitsImg = null;

        digitsImg = (ImageView) root.findViewById(R.id.digits);
        digitsImg.setImageBitmap(image.bitmap);

        // image contains the AM/PM indication for us
        amPmImg = (ImageView) root.findViewById(R.id.am_pm_bmp);
        if (amPmImg != null) {
            // Same amPm rule as the fullscreen clock: 0 hides, positive shows AM, negative shows
            // PM.
            if (image.amPm == 0) {
                amPmImg.setVisibility(View.INVISIBLE);
            } else {
                amPmImg.setImageResource(
                        image.amPm > 0 ? R.drawable.am : R.drawable.pm);
                amPmImg.setVisibility(View.VISIBLE);
            }
        }

        // First-pass to compute the bottom and clock sizes.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        View contentTable = root.findViewById(R.id.contentTable);
        int bottom = contentTable.getBottom();
        View clockPreview = root.findViewById(R.id.clockPreview);
        int clockHeight = clockPreview.getHeight();

        Log.d(TAG, String.format("1-Root size: %d x %d", root.getWidth(), root.getHeight()));
        Log.d(TAG, String.format("1-Content size: %d x %d", contentTable.getWidth(), contentTable.getHeight()));
        Log.d(TAG, String.format("1-Clock Height: %d", clockHeight));

        // Minimum clock height should be 200 pixels.
        if (clockHeight < 200) {
            // The bitmap grows so the clock gets at least 200 pixels; e.g. a clock height of 150
            // adds 50 to bottom.
            bottom += 200 - clockHeight;
        }

        // Create bitmap
        Bitmap bitmap = Bitmap.createBitmap(480, bottom, Bitmap.Config.ARGB_8888);
        // The default density keeps the 480-pixel bitmap from being rescaled by screen density
        // when it is drawn.
        DisplayUtil.getInstance().setDensity(bitmap, DisplayMetrics.DENSITY_DEFAULT);

        Canvas shareCanvas = new Canvas(bitmap);

        // Second pass to draw on the canvas.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(bottom, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, bottom);

        Log.d(TAG, String.format("2-Root size: %d x %d", root.getWidth(), root.getHeight()));
        Log.d(TAG, String.format("2-Content size: %d x %d", contentTable.getWidth(), contentTable.getHeight()));
        Log.d(TAG, String.format("2-Clock Height: %d", clockPreview.getHeight()));

        root.draw(shareCanvas);

        return bitmap;

    }

    /** Build a Clock Image and returns it. */
    private ClockImage buildClockImage(Context context) {
        ClockAppContext appComponent = ClockApp.getAppContext(context);
        AlarmSettings settings = new AlarmSettings(context);
        // Prefs are reloaded so the image reflects the latest stored settings.
        appComponent.getClockPrefs().reload();
        return appComponent.getClockImage(
                null /*prev image*/,
                !settings.isEpochDisabled(),
                settings.getThreshold(),
                true);
    }

    /**
     * Builds the text to be shared based on the text type.
     * <p/>
     * If the text type is invalid, returns null. Otherwise "$APP" is replaced
     * by the widget name and "_" separators by new lines.
     */
    private String buildShareText(Context context, int textType) {

        String text = null;

        Resources res = context.getResources();
        // Types 0, 1 and 2 select device uptime, 24 total uptime, and widget plus fullscreen
        // details.
        if (textType == 0) {
            // -- Share device uptime

            String fmtUptime = TabUptimeUI.formatUptime(context);
            text = res.getString(R.string.sharing__shared_text_device_uptime,
                    fmtUptime);

        } else if (textType == 1) {
            // -- Share 24 total uptime

            String fmtUptime =
                TabUptimeUI.formatStoredUptime(context,
                        "accum_weighted_uptime_s",
                        "accum_fullscreen_s");

            text = res.getString(R.string.sharing__shared_text_24total_uptime,
                    fmtUptime);

        } else if (textType == 2) {
            // -- Share 24's details

            String fmtWidgetUptime =
                TabUptimeUI.formatStoredUptime(context,
                        "accum_widget_s",
                        null);

            String fmtFullscreenUptime =
                TabUptimeUI.formatStoredUptime(context,
                        null,
                        "accum_fullscreen_s");

            text = res.getString(R.string.sharing__shared_text_ralf_uptime,
                    fmtWidgetUptime,
                    fmtFullscreenUptime);
        }

        if (text != null) {
            text = text.replaceAll(Pattern.quote("$APP"),
                    res.getString(R.string.widget_name));

            // Transform segment separator into new lines

            text = text.replaceAll("_", "\r\n");
        }

        return text;
    }

}
