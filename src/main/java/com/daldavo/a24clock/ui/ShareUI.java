package com.daldavo.a24clock.ui;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import dorvanix.ApiCompat;
import dorvanix.AppLogTags;
import dorvanix.ClockAppContext;
import dorvanix.FullscreenSettings;

/**
 * Lets the user share the uptime as text and/or image.
 */
@SuppressWarnings("unused")
public class ShareUI extends ListActivity {
    public static final String TAG = "@@" + ShareUI.class.getSimpleName();

    public static int TEXT_FLAG            = 1;
    public static int IMAGE_FLAG           = 2;
    public static int TEXT_IMAGE_FLAG      = 4;

    public Intent mTextIntent;
    public Intent mImageIntent;
    public Intent mMultipleIntent;
    public PackageManager mPackageManager;
    public ShareTargetAdapter mAdapter;

    //------

    public final Uri saveShareImage(Bitmap bitmap, File folder, boolean fallback) {
        // Write the bitmap as a JPEG into the folder:
        if (folder.isDirectory() || folder.canWrite()) {
            FileOutputStream os = null;
            Uri uri = null;

            File fileJpg = null;
            try {
                // The name is fixed, so each share overwrites the previous image in the same
                // folder.
                fileJpg = new File(folder, "24_share.jpg");
                os = new FileOutputStream(fileJpg);
                // The image is saved as JPEG at quality 80.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
                // The Uri is set only after compress returns. Any exception leaves it null, and
                // the method then returns null.
                uri = Uri.fromFile(fileJpg);
            } catch (Exception e) {
                Log.d(TAG, "Shared - 24_share.jpg failed", e); //$NON-NLS-1$
            } finally {
                // The stream is closed in finally. A failure to close is swallowed and does not
                // clear the Uri.
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e2) {
                    }
                }
            }
            if (uri != null) {

                // Try to make the file readable by all. When falling-back on
                // internal storage the share can't work without it.
                try {
                    // On external storage a failed chmod is tolerated. With fallback set, a file
                    // that can't be made world-readable yields null, so no image is shared from
                    // private storage.
                    if (!ApiCompat.getInstance().setFilePermissions(fileJpg, true /*readable*/, false /*executable*/)
                            && fallback) {
                        uri = null;
                    }
                } catch (Throwable ignore) {
                }

                return uri;
            }
        }

        return null;
    }

    /**
     * This is the core image generation code. It creates an image of our layout
     * and writes it to a temporary JPEG file, then returns its Uri.
     */
    public final Uri shareImageUri(Context context) {
        ClockAppContext.ClockBitmap clockBmpData = getClockBitmapData(context);
        Bitmap bitmap = renderShareBitmap(context, clockBmpData);

		// Prefer to use the SDCard instead of the app's private data area.
		// However we need to handle the special case of a phone without an SDCard.
		String state = Environment.getExternalStorageState();
		// External storage is tried first, and the private "temp" dir only if it is unmounted or
		// the write fails.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Uri uri = saveShareImage(
			        bitmap,
			        Environment.getExternalStorageDirectory(),
			        false /* fallback */);
			if (uri != null) return uri;
		}

		// If there's no external storage or it's not available (busy)
		// we try to write on the internal storage
        File appCache = context.getApplicationContext().getDir("temp", Context.MODE_PRIVATE); //$NON-NLS-1$
		Uri uri = saveShareImage(bitmap, appCache, true /* fallback */);
        // A null result here leaves the image and multiple intents null in buildShareIntents, so
        // only text targets are offered.
        if (uri != null) return uri;

        // Dow, it gets really bad if we reach here.
        return null;
    }

    public final void buildShareIntents() {
        Intent args = getIntent();
        // The default text type 1 is the total uptime. Values other than 0, 1 and 2 give a null
        // text.
        int textType = args.getIntExtra("sharedUi.textType", 1);  //$NON-NLS-1$

        String text = buildShareText(this, textType);
        Uri uri = shareImageUri(this);

        mTextIntent = new Intent(Intent.ACTION_SEND);
        mTextIntent.setType("text/plain");  //$NON-NLS-1$
        mTextIntent.putExtra(Intent.EXTRA_TEXT, text);

        // Both image intents exist only when an image file was written, and they are both null
        // otherwise.
        if (uri != null) {
            mImageIntent = new Intent(Intent.ACTION_SEND);
            mImageIntent.setType("image/jpeg");  //$NON-NLS-1$
            mImageIntent.putExtra(Intent.EXTRA_STREAM, uri);

            // One intent carries both the text extra and the image in the EXTRA_STREAM list.
            mMultipleIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            mMultipleIntent.setType("text/plain");  //$NON-NLS-1$
            mMultipleIntent.putExtra(Intent.EXTRA_TEXT, text);

            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(uri);
            mMultipleIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        } else {
            mImageIntent = null;
            mMultipleIntent = null;
        }
    }

    public final ArrayList<ShareTarget> buildTargets() {
        ShareTargetCollector collector =  new ShareTargetCollector();
        // Order matters. A package keeps the first ResolveInfo and label it was added with, so a
        // package that handles plain text will launch its text activity even for the image or
        // multiple intents.
        collector.queryActivities(mTextIntent, TEXT_FLAG);
        collector.queryActivities(mImageIntent, IMAGE_FLAG);
        collector.queryActivities(mMultipleIntent, TEXT_IMAGE_FLAG);

        ArrayList<ShareTarget> list = collector.getTargets();

        // Sort by label.
        // For convenience we bring google+ to the top of the list.
        Collections.sort(list, new Comparator<ShareTarget>() {
            @Override
            public int compare(ShareTarget lhs, ShareTarget rhs) {
                return sortKey(lhs).compareTo(sortKey(rhs));
            }

            public final String sortKey(ShareTarget info) {
                // Locale.US keeps lower-casing independent of the device locale. The key is a rank
                // digit followed by the label, so digits 0 to 4 order the groups and labels sort
                // alphabetically within each. For example, "Gmail" becomes "1gmail" and sorts
                // before "4messaging".
                String key = info.label.toString().toLowerCase(Locale.US);
                char index;
                // "google+" is tested before the "google"/"mail" rule, so a Google+ label ranks 0
                // and not 1.
                if (key.indexOf("google+") != -1) {             //$NON-NLS-1$
                    index = '0';
                } else if (key.indexOf("gmail") != -1 ||        //$NON-NLS-1$
                           (key.indexOf("google") != -1 &&      //$NON-NLS-1$
                            key.indexOf("mail") != -1)) {       //$NON-NLS-1$
                    index = '1';
                } else if (key.indexOf("tweet") != -1 ||        //$NON-NLS-1$
                        key.indexOf("twit") != -1 ) {           //$NON-NLS-1$
                    index = '2';
                } else if (key.indexOf("facebook") != -1) {     //$NON-NLS-1$
                    index = '3';
                } else {
                    index = '4';
                }
                return index + key;
            }
        });

        return list;
    }

    //--------

    /**
     * Build the predefined uptime share message.
     * The text type is 0 for the device uptime, 1 for the total uptime
     * and 2 for the widget and fullscreen uptimes.
     *
     * @return The pre-formatted message or null for an undefined textType argument.
     */
    public final String buildShareText(Context context, int textType) {
        Resources rsrc = context.getResources();
        String result = null;

        if (textType == 0) {
            result = rsrc.getString(
                    R.string.sharing__shared_text_device_uptime,
                    TabUptimeUI.formatDeviceUptime(context));

        } else if (textType == 1) {
            result = rsrc.getString(
                    R.string.sharing__shared_text_24total_uptime,
                    TabUptimeUI.formatAccumulatedUptime(
                            context,
                            "accum_weighted_uptime_s",  //$NON-NLS-1$
                            "accum_fullscreen_s"));     //$NON-NLS-1$

        } else if (textType == 2) {
            result = rsrc.getString(
                    R.string.sharing__shared_text_ralf_uptime,
                    TabUptimeUI.formatAccumulatedUptime(
                            context,
                            "accum_widget_s",           //$NON-NLS-1$
                            null /*formatNeg*/),
                    TabUptimeUI.formatAccumulatedUptime(
                            context,
                            null /*formatPos*/,
                            "accum_fullscreen_s"));     //$NON-NLS-1$
        }

        if (result != null) {
            // The sent message contains some mandatory meta-data, like the application name.
            result = result
                    .replaceAll(Pattern.quote("$APP"),  //$NON-NLS-1$
                                rsrc.getString(R.string.widget_name))
                    // dump extra "_" which is used in the XML as a linefeed token
                    .replaceAll("_", "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return result;
    }

    public final ClockAppContext.ClockBitmap getClockBitmapData(Context context) {
        ClockAppContext clockApp = ClockApp.getCore(context);
        FullscreenSettings fsSettings = new FullscreenSettings(context);
        // The fonts are loaded before the clock bitmap is requested.
        clockApp.getFonts().load();

        // The fullscreen settings decide whether seconds are drawn and which clock style is used.
        return clockApp.createClockBitmap(null,
                              !fsSettings.is12HourMode(),
                              fsSettings.getFontScale(),
                              true);
    }

    public final Bitmap renderShareBitmap(Context context, ClockAppContext.ClockBitmap bmpData) {
        Resources rsrc = context.getResources();

        // Inflater for generating the layout
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.shared_screen, null /* root */);

        // Pre-fill some info on the layout
        TextView tv = ((TextView) view.findViewById(R.id.topText));
        tv.setText(rsrc.getString(
                R.string.uptime_settings__top_label)
                .replaceAll(Pattern.quote("$APP"),  //$NON-NLS-1$
                            rsrc.getString(R.string.widget_name)));

        TextView tvDeviceUptime     = ((TextView) view.findViewById(R.id.textDeviceUptime));
        TextView tv24Uptime         = ((TextView) view.findViewById(R.id.text24Uptime));
        TextView tvFullscreenUptime = ((TextView) view.findViewById(R.id.textFullscreenUptime));
        TextView tvWidgetUptime     = ((TextView) view.findViewById(R.id.textWidgetUptime));

        tvDeviceUptime.setText(
                TabUptimeUI.formatDeviceUptime(context));

        tv24Uptime.setText(
                TabUptimeUI.formatAccumulatedUptime(
                        context,
                        "accum_weighted_uptime_s",      //$NON-NLS-1$
                        "accum_fullscreen_s"));         //$NON-NLS-1$

        tvFullscreenUptime.setText(
                TabUptimeUI.formatAccumulatedUptime(
                        context,
                        null /*formatPos*/,
                        "accum_fullscreen_s"));         //$NON-NLS-1$

        tvWidgetUptime.setText(
                TabUptimeUI.formatAccumulatedUptime(
                        context,
                        "accum_widget_s",               //$NON-NLS-1$
                        null /*formatNeg*/));

        // Insert our clock digits
        ImageView image = (ImageView) view.findViewById(R.id.digits);
        image.setImageBitmap(bmpData.bitmap);

        // Insert the AM/PM when available on the view
        ImageView imageAmPm = (ImageView) view.findViewById(R.id.am_pm_bmp);
        if (imageAmPm != null) {
            // amPm 0 hides the indicator, but INVISIBLE keeps its space in the layout. A positive
            // value shows AM and a negative value shows PM.
            if (bmpData.amPm == 0) {
                imageAmPm.setVisibility(View.INVISIBLE);
            } else {
                int resId = bmpData.amPm > 0 ?
                        R.drawable.am : R.drawable.pm;
                imageAmPm.setImageResource(resId);
                imageAmPm.setVisibility(View.VISIBLE);
            }
        }

        // A first layout pass at 480x800 is used only to measure where the content ends.
        int width = 480;
        int height = 800;

        view.measure(View.MeasureSpec.makeMeasureSpec(width,  View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);

        // Find out the real image height we want to export
        height = view.findViewById(R.id.contentTable).getBottom();

        // Minimum height of the clock preview is 200
        int previewHeight = view.findViewById(R.id.clockPreview).getHeight();
        // The clock preview is given at least 200 px. For example, a 150 px preview adds 50 px to
        // the exported height.
        if (previewHeight < 200) {
            height += 200 - previewHeight;
        }

        // Render into the bitmap
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // At the baseline density the pixel sizes above are read as dp at scale 1.
        ApiCompat.getInstance().setBitmapDensity(bitmap, DisplayMetrics.DENSITY_DEFAULT);
        Canvas canvas = new Canvas(bitmap);
        view.measure(View.MeasureSpec.makeMeasureSpec(width,  View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.draw(canvas);

        return bitmap;
    }

    //--------

    /** Create */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_ui);

        // This must be set before buildTargets, since every query goes through this field.
        mPackageManager = getPackageManager();
        // The share intents must exist before the targets are built from them.
        buildShareIntents();
        ArrayList<ShareTarget> list = buildTargets();

        mAdapter = new ShareTargetAdapter(list);
        setListAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onListItemClick(ListView lv, View view, int index, long id) {
        ShareTarget info = (ShareTarget) mAdapter.getItem(index);

        Intent intent = null;
        Toast toast = null;
        // The multiple intent takes precedence whenever the target accepts it. Image-only is
        // chosen only when the target has no text flag. For example, flags 3 send the text intent,
        // and flags 5 send the multiple intent if one was built.
        if ((info.flags & TEXT_IMAGE_FLAG) != 0 && mMultipleIntent != null) {
            intent = mMultipleIntent;
            toast = Toast.makeText(this, "Share text+image uptime", Toast.LENGTH_SHORT); //$DEBUG$
        } else {
            boolean img  = (info.flags & IMAGE_FLAG) != 0;
            boolean text = (info.flags & TEXT_FLAG) != 0;
            if (mImageIntent != null && img && ! text) {
                intent = mImageIntent;
                toast = Toast.makeText(this, "Share image uptime", Toast.LENGTH_SHORT); //$DEBUG$
            } else if (mTextIntent != null && text) {
                intent = mTextIntent;
                toast = Toast.makeText(this, "Share text uptime", Toast.LENGTH_SHORT); //$DEBUG$
            }
        }

        if (intent != null) {
            if (toast != null) toast.show();
            // This mutates the shared intent field. That is harmless here because the activity
            // finishes right after.
            intent.setComponent(new ComponentName(
                                    info.resolveInfo.activityInfo.packageName,
                                    info.resolveInfo.activityInfo.name));
            startActivity(intent);
        }

        // The activity always finishes, even when no intent matched the target's flags.
        finish();
    }

    //--------

    /** Holder for a candidate to be displayed in the choice list. */
    public static class ShareTarget {
        public Drawable icon;
        public ResolveInfo resolveInfo;
        public CharSequence label;
        public int flags;

        public ShareTarget(ResolveInfo resolveInfo, CharSequence label, int flags) {
            this.resolveInfo = resolveInfo;
            this.label = label;
            this.flags = flags;
        }

        @Override
        public String toString() {
            return label == null ? "<no-name>" : label.toString();  //$NON-NLS-1$
        }
    }


    //--------

    /** Adapter to display the ShareTarget in the internal list */
    public class ShareTargetAdapter extends BaseAdapter {
        public boolean mShowDebug;
        public final List<ShareTarget> mTargets;
        public LayoutInflater mInflater;

        public ShareTargetAdapter(List<ShareTarget> targets) {
            mShowDebug = AppLogTags.isDebug(ShareUI.this);
            mTargets = targets;
            mInflater = LayoutInflater.from(ShareUI.this);
        }

        @Override
        public int getCount() {
            return mTargets.size();
        }

        @Override
        public Object getItem(int position) {
            return mTargets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.share_ui_item, null /*root*/);
                holder = new ViewHolder();
                holder.icon = ((ImageView) convertView.findViewById(R.id.imgAppIcon));
                holder.label = (TextView) convertView.findViewById(R.id.textAppName);
                holder.debug = (TextView) convertView.findViewById(R.id.textTypeDebug);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ShareTarget t = mTargets.get(position);
            holder.label.setText(t.label);
            Drawable icon = t.icon;
            // Icons are loaded lazily and cached on the target, so each one is loaded at most
            // once.
            if (icon == null) {
                icon = t.resolveInfo.loadIcon(mPackageManager);
                t.icon = icon;
            }
            holder.icon.setImageDrawable(icon);
            // Debug rows list the flags as letters. For example, flags 5 show "tm". Without debug
            // the view keeps its layout default.
            if (mShowDebug) {
                int flags = t.flags;
                StringBuilder sb = new StringBuilder();
                if ((flags & TEXT_FLAG) != 0) sb.append('t');
                if ((flags & IMAGE_FLAG) != 0) sb.append('i');
                if ((flags & TEXT_IMAGE_FLAG) != 0) sb.append('m');

                holder.debug.setVisibility(View.VISIBLE);
                holder.debug.setText(sb.toString());
            }

            return convertView;
        }
    }

    public static class ViewHolder {
        public ImageView icon;
        public TextView label;
        public TextView debug;
    }

    //--------

    /**
     * Helper to collect activities and deduplicate them when
     * the same package resolves to certain intents.
     */
    public class ShareTargetCollector {
        public ArrayList<ShareTarget> mTargets = new ArrayList<ShareTarget>();

        /** Adds a new target for the given resolveInfo. */
        public final void addTarget(ResolveInfo resolveInfo, CharSequence label, int type) {
            // Check if the package for this resolveInfo is already present in the list.
            // In that case just adjust its type and we're done.
            String targetPackage = resolveInfo.activityInfo.packageName;
            // Targets are deduplicated by package name. A package matched by both the text and
            // image intents ends with flags 1 | 2 = 3.
            for (ShareTarget info : mTargets) {
                if (targetPackage.equals(
                        info.resolveInfo.activityInfo.packageName)) {
                    // Only the flags are merged. The label and resolveInfo from the first add are
                    // kept, and later activities of the same package are dropped.
                    info.flags |= type; // update existing type flags
                    return;
                }
            }

            // Otherwise we found a new package, we can add a new target.
            mTargets.add(new ShareTarget(resolveInfo, label, type));
        }

        /**
         * Runs the query and adds all matching (deduplicated) items from the query
         * to our internal list of targets.
         *
         * If an activity found for the intent has a package already in the list,
         * the type is merged into the existing target.
         *
         * @param intent An intent to be passed to PackageManager's
         *          {@link PackageManager#queryIntentActivities(Intent, int)} method.
         * @param type A flag for this type of intent: {@link ShareUI#TEXT_FLAG},
         *          {@link ShareUI#IMAGE_FLAG} or {@link ShareUI#TEXT_IMAGE_FLAG}.
         */
        public final void queryActivities(Intent intent, int type) {
            if (intent == null) return;

            List<ResolveInfo> list = mPackageManager.queryIntentActivities(
                    intent,
                    PackageManager.MATCH_DEFAULT_ONLY);

            if (list == null) return;
            if (0 >= list.size()) return;

            if (list != null) {
                int N = list.size();
                if (N > 0) {
                    // Only keep the entries with the same priority and default
                    // state as the first one.
                    ResolveInfo riFirst = list.get(0);
                    for (int i = 1; i < N; i++) {
                        ResolveInfo ri = list.get(i);
                        // Once one entry differs from the first in priority or default state,
                        // every entry from there to the end is removed, even later ones that would
                        // match again. N shrinks with each removal, which also ends the outer
                        // loop.
                        if (riFirst.priority != ri.priority ||
                                riFirst.isDefault != ri.isDefault) {
                            while (i < N) {
                                list.remove(i);
                                N--;
                            }
                        }
                    }
                    // The list is sorted by display name only when more than one entry is left.
                    // The grouping below relies on this so that equal labels end up next to each
                    // other.
                    if (N > 1) {
                        Collections.sort(list, new ResolveInfo.DisplayNameComparator(mPackageManager));
                    }

                    ResolveInfo firstResolveInfo = list.get(0);
                    CharSequence label = firstResolveInfo.loadLabel(mPackageManager);

                    // Group consecutive entries having the same label.
                    int start = 0;
                    // This walks the sorted list and flushes a group each time the label changes.
                    // For example, labels A, A, B give the groups [0..1] and [2..2].
                    for (int i = 1; i < N; i++) {
                        // The package-name fallback for a null first label is applied only inside
                        // this loop, so it has no effect when N is 1.
                        if (label == null) label = firstResolveInfo.activityInfo.packageName;

                        ResolveInfo riN = list.get(i);
                        CharSequence labelN = riN.loadLabel(mPackageManager);
                        if (labelN == null) labelN = riN.activityInfo.packageName;

                        if (!labelN.equals(label)) {
                            addGroup(list, start, i - 1, firstResolveInfo, label, type);
                            start = i;
                            firstResolveInfo = riN;
                            label = labelN;
                        }
                    }

                    // The last group is never flushed inside the loop, so it is added here. With a
                    // single entry this adds [0..0].
                    addGroup(list, start, N - 1, firstResolveInfo, label, type);
                }
            }
        }

        /**
         * Returns the collected targets.
         * Targets from the same package have their type merged.
         */
        public ArrayList<ShareTarget> getTargets() {
            return mTargets;
        }

        public final void addGroup(List<ResolveInfo> ris, int start, int end,
                              ResolveInfo ri, CharSequence label, int type) {
            // Both ends are inclusive, so start 2 and end 4 give a count of 3.
            final int count = end - start + 1;
            if (count == 1) {
                addTarget(ri, label, type);
            } else {
                @SuppressWarnings("hiding")
                PackageManager pm = mPackageManager;
                boolean usePkg = false;
                // usePkg becomes true when any application label in the group is null or repeated.
                CharSequence startApp = ri.activityInfo.applicationInfo.loadLabel(pm);
                if (startApp == null) {
                    usePkg = true;
                }
                if (!usePkg) {
                    // Check whether the application labels of the group are unique.
                    HashSet<CharSequence> duplicates = new HashSet<CharSequence>();
                    duplicates.add(startApp);
                    for (int i = start + 1; i <= end ; i++) {
                        ResolveInfo mi = ris.get(i);
                        CharSequence sourceLabel = mi.activityInfo.applicationInfo.loadLabel(pm);
                        if (sourceLabel == null) {
                            usePkg = true;
                            break;
                        }
                        if (duplicates.contains(sourceLabel)) {
                            usePkg = true;
                            break;
                        } else {
                            duplicates.add(sourceLabel);
                        }
                    }
                    duplicates.clear();
                }

                for (int i = start; i <= end; i++) {
                    ResolveInfo mi = ris.get(i);
                    if (usePkg) {
                        addTarget(mi, label, type);
                    } else {
                        addTarget(mi, label, type);
                    }
                }
            }
        }
    }
}
