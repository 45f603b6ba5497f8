/*
 * Collects user feedback or a crash report and sends it as an email. There are two screens: mode 1
 * shows a report-type radio group and a comment box with Next, and mode 2 shows a localized asset
 * page with Generate (and Prev unless in force-close mode). Generate starts a ReportGenerator
 * thread that builds a plain-text report from app, device, settings, widget, exception and
 * filtered logcat data. The thread posts the report to the UI-thread Handler, which opens an email
 * send intent or falls back to FeedbackViewUI. The shared paused flag, set by onPause and cleared
 * on each Generate click, lets the thread skip slow sections and drop the report.
 */
package com.daldavo.a24clock.error;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.app.ClockService;
import com.daldavo.a24clock.app.OneShotService;
import com.daldavo.a24clock.prefs.SliderPreference;
import com.daldavo.a24clock.prefs.StartActivityPreference;
import com.daldavo.a24clock.prefs.TabPrefsFullscreenUI;
import com.daldavo.a24clock.prefs.TabPrefsGlobalUI;
import com.daldavo.a24clock.prefs.TogglePreference;
import com.daldavo.a24clock.prefs.WidgetPrefsUI;
import com.daldavo.a24clock.pub.app.ClockApp;
import com.daldavo.a24clock.pub.app.ClockWidgetReceiver2;
import com.daldavo.a24clock.ui.FullscreenUI;
import com.daldavo.a24clock.ui.PrefsTabUI;
import com.daldavo.a24clock.ui.TabIntroUI;
import com.daldavo.a24clock.ui.TabUptimeUI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import dorvanix.WidgetLogTags;
import dorvanix.TagResolver;
import dorvanix.BackgroundThread;
import dorvanix.ClockAppContext;
import dorvanix.AppLogTags;
import dorvanix.WidgetClockThread;
import dorvanix.WidgetProvider;
import dorvanix.DisplayUtils;
import dorvanix.FullscreenSettings;
import dorvanix.GlobalSettings;
import dorvanix.PrefsStore;
import dorvanix.FontSizeFormatter;
import dorvanix.WidgetSettings;
import dorvanix.ErrorLogTags;
import dorvanix.AnalyticsEvents;

/**
 * Views are looked up once in onCreate and kept in the public fields declared at the end of the
 * class; setMode, updateNextButton, the listeners and the worker thread all read those fields.
 */
public class FeedbackReporterUI extends ExceptionHandlerActivity {
    /**
     * Besides log calls, this tag is passed as one of the logcat filter specs in appendLogcat, so
     * this activity's own debug lines appear in the report.
     */
    public static final String logTag = "@@" + FeedbackReporterUI.class.getSimpleName();

    /**
     * Boolean intent extra key built from the package name plus "_isException"; onCreate sets
     * forceClose only when the launching intent carries it as true.
     */
    public static final String exceptionExtraKey =
        FeedbackReporterUI.class.getPackage().getName() + "_isException";

    public String appName;
    public Handler handler;
    /**
     * Written on the UI thread (true in onPause, false on each Generate click) and read by
     * ReportGenerator between sections and on every logcat line.
     */
    public boolean paused;
    public String versionName;
    public int versionCode;
    /**
     * When true, the comment step is skipped, Prev stays hidden and inert, and the report type is
     * fixed to the force-close description.
     */
    public boolean forceClose;

    /**
     * Instance registered with the page as the JavaScript object "JSErrorInfo" in setupWebView,
     * built from the error code returned by DisplayUtils.
     */
    public class ErrorInfoBridge {
        @SuppressWarnings("unused")
        public ErrorInfoBridge(int errNo) {
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, which otherwise return null.
        setContentView(R.layout.feedback_report);

        appName = getString(R.string.widget_name);
        // Pattern.quote is needed because "$" is a regex anchor, so a title such as "Report for
        // $APP" becomes "Report for " followed by the widget name.
        setTitle(getString(R.string.feedback_title).replaceAll(Pattern.quote("$APP"), appName));

        Intent intent = getIntent();
        forceClose = intent != null && intent.getBooleanExtra(exceptionExtraKey, false);

        // These lookups must come before appendHint, setupListeners, setMode and updateNextButton,
        // which all dereference the stored views.
        generateButton = (Button)findViewById(R.id.generate);
        prevButton = (Button)findViewById(R.id.prev);
        nextButton = (Button)findViewById(R.id.next);
        userFrame  = findViewById(R.id.user_frame);
        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        webView = (WebView) findViewById(R.id.web);
        userText = (EditText) findViewById(R.id.user_text);

        appendHint(userText);

        // On any failure here versionName stays null and versionCode stays 0; a null versionName
        // from a successful lookup is turned into an empty string.
        PackageManager pm = getPackageManager();
        if (pm != null) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);

                versionName = packageInfo.versionName;
                versionCode = packageInfo.versionCode;

                if (versionName == null) {
                    versionName = "";
                }
            } catch (Exception e) {
                // ignore
            }
        }

        if (webView == null) {
            finish();
        }

        webView.setBackgroundColor(Color.TRANSPARENT);

        // Picks the most specific localized variant of the feedback page that exists in assets and
        // then loads it from the asset URL.
        String url = resolveLocalizedPage("feedback_report");
        loadPage(webView, url);

        setupWebView(webView);

        setupListeners();
        createHandler();

        // A force-close launch opens straight on the page and Generate step (mode 2), because
        // there is no comment or report type to collect.
        setMode(forceClose ? 2 : 1);

        // Sets Next's initial enabled state; with no type chosen and empty text it starts
        // disabled.
        updateNextButton();

        ClockApp.getCore(this).getAnalytics().sendScreen(AnalyticsEvents.Screen.Feedback_UI);
    }

    /**
     * Appends the trimmed English hint to the field's current hint, separated by one space, so an
     * existing hint "A" and English hint "B" give "A B". A null or blank English hint leaves the
     * field unchanged.
     */
    public final void appendHint(EditText textEdit) {
        String hintEn = getString(R.string.feedback_user_hint_english);
        if (hintEn == null) {
            return;
        }
        hintEn = hintEn.trim();
        if (hintEn.length() == 0) {
            return;
        }

        // get current hint
        String hint = textEdit.getHint().toString().trim();
        // add a space between existing hint and new string
        if (hint.length() > 0) {
            hint += " ";
        }
        hint += hintEn;
        textEdit.setHint(hint);
    }

    /**
     * Check whether an asset by that name exists.
     */
    public final boolean assetExists(AssetManager am, String filename) {
        // Reports whether the asset can be opened: an IOException from open means it is missing.
        // Any stream that was opened is closed in the finally block, so a probe leaves no stream
        // open.
        boolean exists = false;
        InputStream is = null;
        try {
            is = am.open(filename);
            exists = (is != null);
        } catch (IOException e) {
            // missing asset
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return exists;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting this while a report is being built makes the worker skip the remaining slow
        // sections and send a null report.
        paused = true;
    }

    @Override
    public void onResume() {
        // paused is not cleared here; only a Generate click resets it, so a report started after
        // returning runs in full.
        super.onResume();
    }

    /**
     * Prefixes the page name with the asset URL root, so "feedback_report-fr.html" loads from the
     * APK's assets folder, and then gives the view focus so it takes key and touch input at once.
     */
    public final void loadPage(WebView view, String page) {
        String url = "file:///android_asset/" + page;
        view.loadUrl(url);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    /**
     * Trace for a default locale of fr_FR with pageName "feedback_report": it tries
     * "feedback_report-fr-FR.html", then "feedback_report-fr.html", and finally returns
     * "feedback_report.html" without checking that it exists.
     */
    public final String resolveLocalizedPage(String pageName) {
        // For a page named "none.html", we try to find the following assets:
        // - none-fr-FR.html
        // - none-fr.html
        // - none.html

        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        String country = locale.getCountry();

        // Try to get the country from the language field, in case it contains "lang_COUNTRY".
        if (lang != null && lang.length() > 2) {
            // A language value such as "pt_BR" is split into lang "pt" and country "BR"; the
            // bounds check requires text on both sides of the underscore, so "pt_" or "_BR" are
            // left alone.
            int sep = lang.indexOf('_');  // it can be -1 for e.g. english
            if (sep > 0 && sep < lang.length() -1 ) {
                country = lang.substring(sep + 1);
                lang = lang.substring(0, sep);
            }
        }

        // Only two-letter language codes get localized lookups; a three-letter code goes straight
        // to the fallback page.
        if (lang != null && lang.length() == 2) {
            AssetManager am = getResources().getAssets();

            String page = null;

            if (country != null && country.length() == 2) {
                // Case is converted with Locale.US so the file name does not depend on the
                // device's own casing rules, such as the Turkish dotted i.
                page = pageName + "-" + lang.toLowerCase(Locale.US) + '-' + country.toUpperCase(Locale.US) + ".html";
                if (assetExists(am, page)) {
                    return page;
                }
            }

            page = pageName + "-" + lang.toLowerCase(Locale.US) + ".html";
            if (assetExists(am, page)) {
                return page;
            }
        }

        // fallback
        return pageName + ".html";
    }

    /**
     * Mode 1 shows the user frame and Next; mode 2 shows the web page and Generate, plus Prev only
     * when not in force-close mode. Mode 0 hides all five views, and values outside 0 to 2 are
     * ignored.
     */
    public final void setMode(int mode) {
        if (mode < 0 || mode > 2) {
            return;
        }

        prevButton.setVisibility(mode == 2 && !forceClose ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        generateButton.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);

        userFrame.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        webView.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shared entry point for the radio and text listeners so both recompute Next the same way.
     */
    private void refreshNextButton() {
        updateNextButton();
    }

    /**
     * The Handler is created in onCreate, so it binds to the main thread's Looper and
     * handleMessage runs on the UI thread even though messages are sent from ReportGenerator.
     */
    public final void createHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Message 1 is the only one sent, by ReportGenerator.run, with the report text or
                // null as obj.
                if (msg.what == 1) {
                    try {
                        String text = (String) msg.obj;

                        // The progress bar that the Generate click showed is stopped and hidden
                        // whether or not a report arrived.
                        ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
                        if (pb != null) {
                            pb.setIndeterminate(false);
                            pb.setVisibility(View.GONE);
                        }

                        // A null report means the user paused mid-run; then no email is sent and
                        // only the finally block runs.
                        if (text != null) {
                            ClockAppContext appContext = ClockApp.getCore(getApplicationContext());

                            // The recipient is built from two strings supplied by the app context:
                            // the first is formatted with the app name, "@" is added, and the
                            // second has "/" turned into "." before spaces and underscores are
                            // removed and everything is lowercased.
                            String email = String.format(appContext.getStrings().get(0), getAppName()).trim();
                            email += "@";
                            email += appContext.getStrings().get(1).replace("/", ".");
                            email = email.replaceAll("[ _]", "");
                            email = email.toLowerCase(Locale.US);

                            String appTitle = getAppName().trim();
                            String desc = getReportTypeDescription().trim();

                            // The subject has the form "[App] description [issueId-count]". The
                            // count is read back from the value appendIssueId stored during this
                            // run, and -1 is used when nothing is stored.
                            String subj = "[" + appTitle + "] " + desc;
                            subj += " [" + appContext.getIssueId() + "-" +
                                    appContext.getPrefsStore().getInt("iss_id_count", -1) + "]";

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                            intent.putExtra(Intent.EXTRA_SUBJECT, subj);
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            // The message/rfc822 type narrows the chooser to apps that handle
                            // email.
                            intent.setType("message/rfc822");
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // With no mail app installed, the user is told, and FeedbackViewUI
                                // is opened with a text block that holds the To line, the Subject
                                // line, a blank line and then the report, so it can be copied by
                                // hand.
                                Toast.makeText(getApplicationContext(),
                                        R.string.feedback_nomailapp,
                                        Toast.LENGTH_LONG).show();
                                Log.d(logTag, "No email/gmail app found", e);
                                intent = new Intent(getApplicationContext(), FeedbackViewUI.class);
                                String localReport = "To: " + email + "\n" +
                                                     "Subject: " + subj + "\n\n" +
                                                     text;
                                intent.putExtra("feedback_text", localReport);
                                try {
                                    startActivity(intent);
                                } catch (Exception ex) {
                                    Log.e(logTag, "Failed to invoke FeedbackViewUI", ex);
                                }
                            } catch (Exception e) {
                                // Any other failure to start the send activity is shown as a long
                                // toast containing the exception text.
                                Toast.makeText(getApplicationContext(),
                                        "Send email activity failed: " + e.toString(), Toast.LENGTH_LONG).show();
                                Log.d(logTag, "Send email activity failed", e);
                            }

                            // The analytics event and finish run after every send attempt,
                            // including the ones that failed, so the activity closes once a report
                            // was produced.
                            AnalyticsEvents events = appContext.getAnalytics();
                            events.logEvent(AnalyticsEvents.Event.Feedback_Report, desc);
                            events.flush();

                            finish();
                        }
                    } finally {
                        // Runs on every message 1, whether or not a report was present, so
                        // Generate is usable again after a paused run.
                        if (getGenerateButton() != null) {
                            getGenerateButton().setEnabled(true);
                        }
                    }
                }
                // Returning false leaves the message unhandled, so the Handler's own handleMessage
                // still gets it.
                return false;
            }
        });
    }

    /**
     * JavaScript is enabled so the loaded page can call the bridge registered under the name
     * JSErrorInfo.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void setupWebView(WebView view) {
        int errNo = DisplayUtils.getErrorCode(this);

        ErrorInfoBridge bridge = new ErrorInfoBridge(errNo);

        view.getSettings().setJavaScriptEnabled(true);
        view.addJavascriptInterface(bridge, "JSErrorInfo");
    }

    public final void setupListeners() {
        if (generateButton != null) {
            generateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress bar spins without a fixed end until the handler hides it, and
                    // Generate is disabled so a second report thread cannot start before the first
                    // one posts its result.
                    ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
                    if (pb != null) {
                        pb.setVisibility(View.VISIBLE);
                        pb.setIndeterminate(true);
                    }
                    getGenerateButton().setEnabled(false);
                    // Clears any earlier pause so this run collects every section.
                    paused = false;
                    try {
                        // Each click starts a new thread named "ReportGenerator" that builds the
                        // report off the UI thread.
                        new Thread(new ReportGenerator(), "ReportGenerator").start();
                    } catch (Throwable e) {
                        Toast.makeText(FeedbackReporterUI.this,
                                "Failed to generate report: " + e.toString(),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        if (prevButton != null) {
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again here even though the button is hidden in force-close mode.
                    if (!forceClose) {
                        setMode(1);
                    }
                }
            });
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Next can only be clicked once updateNextButton has enabled it, so mode 2 is
                    // reached with a type chosen and some comment text.
                    setMode(2);
                }
            });
        }

        // Any change of report type recomputes whether Next is enabled.
        if (radioGroup != null) {
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    refreshNextButton();
                }
            });
        }

        // Only afterTextChanged reacts, so Next is recomputed once per edit.
        if (userText != null) {
            userText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    refreshNextButton();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {
                    // ignore
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                        int count) {
                    // ignore
                }
            });
        }
    }

    /**
     * Example: "Error" chosen with empty text gives disabled, and typing one character gives
     * enabled. If any of the three views is missing, the button's state is left unchanged.
     */
    public final void updateNextButton() {
        if (nextButton != null && userText != null && radioGroup != null) {
            // getCheckedRadioButtonId() returns NO_ID when no type is chosen. Next is enabled only
            // with a type chosen and non-empty user text.
            boolean enabled = radioGroup.getCheckedRadioButtonId() != View.NO_ID;
            // user text should be non empty
            enabled = enabled && userText.getText().length() > 0;

            nextButton.setEnabled(enabled);
        }
    }

    /**
     * Runs on a background thread and appends each section to one StringBuilder. It reads activity
     * fields and the comment box's text from that thread, and sends the result back only through
     * the Handler.
     */
    public class ReportGenerator implements Runnable {

        /**
         * MANUFACTURER is read by reflection and falls back to "--" if the lookup throws. Any
         * other exception stops the rest of this section silently, keeping the lines already
         * appended.
         */
        public final void appendDeviceInfo(StringBuilder out) {
            out.append("\n## Android Device ##\n\n");
            try {
                String buildManufacturer;
                try {
                    Field manufacturerField = Build.class.getField("MANUFACTURER");
                    buildManufacturer = (String) manufacturerField.get(null);
                } catch (Exception e) {
                    buildManufacturer = "--";
                }

                // Example line: "Device : <model> (<manufacturer> <device>)"; Build.VERSION.SDK is
                // the string form of the API level.
                out.append(String.format("Device : %s (%s %s)\n",
                        Build.MODEL,
                        buildManufacturer,
                        Build.DEVICE));
                out.append(String.format("Android: %s (API %s)\n",
                        Build.VERSION.RELEASE,
                        Build.VERSION.SDK));
                out.append(String.format("Build  : %s\n", Build.FINGERPRINT));
                out.append("Config: ");
                 out.append(getResources().getConfiguration().toString());
                out.append("\n");
            } catch (Exception e) {
                // ignore
            }

        }

        /**
         * Boolean settings become "On" or "Off". The font scale is shown both as formatted text
         * and as a truncated percent, so a scale of 1.255 prints 125%.
         */
        public final void appendFullscreenSettings(StringBuilder out, FullscreenSettings settings) {
            out.append("\n## Fullscreen ##\n\n");

            out.append(String.format("Fullscreen Mission: %s\n\n",
                    TabUptimeUI.formatAccumulatedUptime(getApplicationContext(), "accum_fullscreen_s", null)));

            out.append(String.format("12 Hour Mode: %s\n",
                    settings.is12HourMode() ? "On" : "Off"));
            out.append(String.format("Show Status Bar: %s\n",
                    settings.isShowNotif() ? "On" : "Off"));
            out.append(String.format("Show Settings Icon: %s\n",
                    settings.isShowTool() ? "On" : "Off"));
            out.append(String.format("Keep Screen On: %s\n",
                    settings.isKeepScreenOn() ? "On" : "Off"));
            out.append(String.format("Font Size: %s %d%%\n",
                    FontSizeFormatter.format(settings.getFontScale()), (int)(100 * settings.getFontScale())));
            // Sound is shown as an English option label plus the raw value, for example "<label>
            // (2 of 4)", or "Unknown (...)" when no entry matches.
            out.append(String.format("Physical Inter. Mode: %s\n",
                    describeOption(R.string.glob_settings_sound_loop_values,
                            settings.getSound(), " of 4")));
        }

        public final void appendGlobalSettings(StringBuilder out, GlobalSettings settings) {
            out.append("\n## Global Settings ##\n\n");

            Context context = getApplicationContext();

            out.append(String.format("Radio Silence Mode: %s\n",
                    settings.isMuted() ? "On" : "Off"));
            out.append(String.format("Mood Setter Mode: %s\n",
                    settings.isStartupEnabled() ? "On" : "Off"));
            // Each of the three chime counts is looked up in the same option list that the sound
            // modes use.
            out.append(String.format("Hour's Up Mode: 00=%s, 30=%s, 15/45=%s\n",
                    describeOption(R.string.glob_settings_sound_loop_values,
                            settings.getHourChimeCount(), " of 4"),
                    describeOption(R.string.glob_settings_sound_loop_values,
                            settings.getHalfHourChimeCount(), " of 4"),
                    describeOption(R.string.glob_settings_sound_loop_values,
                            settings.getQuarterChimeCount(), " of 4")));
            out.append(String.format("Widget Font Size: %s %d%%\n",
                    FontSizeFormatter.format(settings.getFontScale()),
                    (int)(100 * settings.getFontScale())));
            out.append(String.format("Preferences Tab: %s\n",
                    settings.defaultTab()));
            out.append(String.format("Detect Home Active: %s\n",
                    settings.isDetectHomeActive() ? "On" : "Off"));
            out.append(String.format("Home Alternate Task: %s\n",
                    settings.getHomeTaskName()));

            // A new formatter is created for each call because SimpleDateFormat is not
            // thread-safe. "Z" prints a numeric offset such as +0100, and Locale.US keeps the
            // digits and text the same on every device.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US);
            PrefsStore prefs = ClockApp.getCore(context).getPrefsStore();
            long last = prefs.getLong("daily_ping_last_ts", 0L);
            long next = prefs.getLong("daily_ping_next_ts", 0L);
            // A stored timestamp of 0 means the ping time was never recorded, so that line is left
            // out.
            if (last != 0) {
                out.append(String.format("Last: %s\n", fmt.format(new Date(last))));
            }
            if (next != 0) {
                out.append(String.format("Next: %s\n", fmt.format(new Date(next))));
            }

            // Combines two accumulated-uptime keys; the trailing blank line separates the next
            // section.
            out.append(String.format("Total Uptime: %s\n\n",
                    TabUptimeUI.formatAccumulatedUptime(context, "accum_weighted_uptime_s",
                            "accum_fullscreen_s")));
        }

        /**
         * Replaces "$APP" with the app name and turns every "/" into a line break, so a header
         * "A/B" prints as two lines. Any exception leaves the header out.
         */
        public final void appendEmailHeader(StringBuilder out, Context context) {
            try {
                String header = context.getString(R.string.feedback_emailheader)
                        .replaceAll(Pattern.quote("$APP"), getAppName()).trim();
                header = header.replace('/', '\n');
                out.append(header);
                out.append("\n");
            } catch (Exception e) {
                // ignore
            }
        }

        /**
         * Increments the stored issue counter for every generated report, even one later dropped
         * by a pause. For example, a stored 4 prints "<issueId> - 5" and stores 5, while a first
         * report prints 1 because the default is 0.
         */
        public final void appendIssueId(StringBuilder out) {
            ClockAppContext appContext = ClockApp.getCore(getApplicationContext());
            if (appContext != null) {
                out.append("\n## Issue Id: ");
                out.append(appContext.getIssueId());

                PrefsStore prefs = appContext.getPrefsStore();
                // The handler reads this same key for the email subject after the run, so the
                // report and the subject show the same count.
                int id = prefs.getInt("iss_id_count", 0) + 1;

                out.append(" - ");
                out.append(id);

                prefs.putInt("iss_id_count", id);

                // Save the updated issue counter.
                prefs.commit(getApplicationContext());
            }
        }

        /**
         * A null recent-exceptions value prints "None"; any other value is copied as stored.
         */
        public final void appendRecentExceptions(StringBuilder out, GlobalSettings settings) {
            out.append("\n## Recent Exceptions ##\n\n");
            String error = settings.getRecentExceptions();
            if (error == null) {
                out.append("None\n");
            } else {
                out.append(error);
            }
        }

        public final void appendLogcat(StringBuilder out) {
            out.append(String.format("\n## %s Logcat ##\n\n", getAppName()));

            // The resolved tag is added as a Debug filter spec; when it is null it becomes an
            // empty argument instead.
            String tag = new TagResolver(getApplicationContext()).getTag();
            if (tag == null) {
                tag = "";
            } else {
                tag += ":D";
            }

            // Exec logcat and stop reading once about 30 seconds have passed.
            String[] cmd = new String[] {
                    "logcat",    //$NON-NLS-1$
                    "-d",        //$NON-NLS-1$
                    "-b",        //$NON-NLS-1$
                    "main",      //$NON-NLS-1$
                    "-v",        //$NON-NLS-1$
                    "time",      //$NON-NLS-1$

                    ClockAppContext.TAG+":D",
                    ClockService.TAG+":D",
                    WidgetClockThread.TAG+":D",
                    ClockWidgetReceiver2.logTag+":D",
                    WidgetPrefsUI.TAG+":D",
                    OneShotService.TAG+":D",

                    StartActivityPreference.TAG+":D",
                    TabPrefsFullscreenUI.TAG+":D",
                    TabPrefsGlobalUI.TAG+":D",

                    TabIntroUI.logTag+":D",
                    PrefsTabUI.TAG+":D",
                    FullscreenUI.TAG+":D",

                    SliderPreference.TAG+":D",
                    TogglePreference.TAG+":D",

                    logTag+":D",
                    DisplayUtils.TAG+":D",
                    AnalyticsEvents.TAG+":D",
                    tag,
                    WidgetLogTags.TAG+":D",
                    AppLogTags.TAG+":D",
                    BackgroundThread.TAG+":D",
                    PrefsStore.TAG+":D",
                    ErrorLogTags.TAG+":D",

                    "WindowManager:W",
                    "*:S"
            };
            try {
                // logcat -d dumps the main buffer and exits; -v time prefixes each line with its
                // timestamp. Each listed tag passes at Debug, WindowManager passes at Warn, and
                // the final "*:S" silences all other tags.
                Process process = Runtime.getRuntime().exec(cmd);
                BufferedReader bufferedReader = null;
                InputStreamReader inputStreamReader = null;
                try {
                    InputStream is = process.getInputStream();
                    inputStreamReader = new InputStreamReader(is);
                    bufferedReader = new BufferedReader(inputStreamReader);
                    String line;
                    // Reading stops at end of output, when paused becomes true, or after about 30
                    // seconds.
                    long endTime = System.currentTimeMillis() + 30 * 1000;
                    // The time limit is checked after each batch of 51 lines.
                    for(int n = 0; !paused && (line = bufferedReader.readLine()) != null; ) {
                        out.append(line);
                        out.append("\n");
                        // The clock is only read every 51 lines: n counts up to 51, the check
                        // runs, and n starts again at 0.
                        if (++n > 50) {
                            n = 0;
                            if (System.currentTimeMillis() > endTime) {
                                // Destroying the process on timeout keeps the child from running
                                // after reading stops.
                                process.destroy();
                                break;
                            }
                        }
                    }
                } finally {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                    if (inputStreamReader != null) {
                        inputStreamReader.close();
                    }
                    // If logcat is still running when reading stops, exitValue throws
                    // IllegalThreadStateException, which the outer Throwable catch absorbs,
                    // keeping the lines already read.
                    int exitCode = process.exitValue();
                    if (exitCode != 0) {
                        out.append("Logcat failed: ");
                        out.append(exitCode);
                        out.append("\n");
                    }
                }

            } catch (IOException e) {
                Log.d(logTag, "Logcat exec failed", e);
            } catch (Throwable t) {
                // Failed to exec
            }

        }

        /**
         * Records the name, version name and code, default locale and the current time in the same
         * US-locale date pattern as the settings section.
         */
        public final void appendAppInfo(StringBuilder out) {
            out.append(String.format("\n## App: %s %s [%d]\n", getAppName(), getVersionName(), getVersionCode()));
            out.append(String.format("## Locale: %s\n", Locale.getDefault().toString()));
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US);
            // Creates its own formatter for the same thread-safety reason as in
            // appendGlobalSettings.
            out.append(String.format("## Log Date: %s\n", fmt.format(new Date(System.currentTimeMillis()))));
        }

        public final void appendReportType(StringBuilder out) {
            out.append("\n## Report Type: ");
            out.append(getReportTypeDescription());

            // Force-close reports have no user comment section because the comment screen was
            // never shown.
            if (!isForceClose()) {
                out.append("\n\n## User Comments:\n");

                if (getUserText() != null) {
                    out.append(getUserText().getText());
                }
                out.append("\n");
            }
        }

        /**
         * Lists the accumulated widget uptimes, then one line per placed widget for every
         * provider. It prints "No widgets." when no provider returned an id, and any exception
         * ends the section silently.
         */
        public final void appendWidgets(StringBuilder out) {
            out.append("\n## Widgets ##\n\n");

            Context context = getApplicationContext();

            out.append(String.format("Widget Mission: %s\n",
                    TabUptimeUI.formatAccumulatedUptime(context, "accum_widget_s", null)));
            out.append(String.format("Weighted Uptime: %s\n\n",
                    TabUptimeUI.formatAccumulatedUptime(context, "accum_weighted_uptime_s", null)));

            try {
                ClockAppContext appContext = ClockApp.getCore(context);
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                boolean noWidget = true;
                for (WidgetProvider provider : WidgetProvider.ALL) {
                    // The size label is derived from the provider's receiver class name and shared
                    // by every widget id of that provider.
                    String size = WidgetProvider.getSizeName(provider.getReceiverClass().getName());

                    int[] ids = provider.getWidgetIds(mgr, appContext);
                    if (ids == null || ids.length == 0) {
                        // none found.
                        continue;
                    }

                    for (int id : ids) {
                        WidgetSettings ws = appContext.getWidgetSettings(id);
                        String h12 = ws.is12HourMode() ? "On" : "Off";
                        String gotoFs = ws.isOpenFullscreen() ? "On" : "Off";
                        String mode = describeOption(R.string.glob_settings_sound_loop_values,
                                ws.getTouchSoundCount(),
                                " of 4");

                        // The %3d and %3s widths pad the id and the 12-hour value so the rows line
                        // up.
                        out.append(String.format("Widget id=%3d, Size=%s, " +
                                                 "12 Hour=%3s, Sound Mode=%s, Goto Fullscreen=%s\n",
                                                 id, size, h12, mode, gotoFs));
                        noWidget = false;
                    }
                }

                if (noWidget) {
                    out.append("No widgets.\n");
                }

            } catch (Exception e) {
                // ignore
            }
        }

        /**
         * Option strings have the form "value:label|value:label". With a string such as
         * "0:Off|1:On", value 1 and suffix " of 4" return "On (1 of 4)", and value 7 returns
         * "Unknown (7 of 4)".
         */
        public final String describeOption(int resId, int value, String suffix) {
            String sValue = Integer.toString(value);
            String res = null;
            try {
                // Copies the current configuration and forces English so the report labels are the
                // same on every device, without changing the activity's own Resources.
                Configuration config = new Configuration(getResources().getConfiguration());
                config.locale = new Locale("en");
                Resources enRes = new Resources(getAssets(),
                        getResources().getDisplayMetrics(),
                        config);
                res = enRes.getString(resId);
            } catch (Exception e) {
                // ignore
            }
            try {
                // If the English lookup failed, the string in the device's own language is used
                // instead.
                if (res == null) {
                    res = getResources().getString(resId);
                }
                String[] options = res.split(Pattern.quote("|"));
                for (String option : options) {
                    String[] parts = option.split(Pattern.quote(":"));
                    // Entries without exactly one ":" are skipped, and both sides are trimmed
                    // before comparing with the decimal value.
                    if (parts.length == 2) {
                        if (sValue.equals(parts[0].trim())) {
                            return parts[1].trim() + " (" + sValue + suffix + ")";
                        }
                    }
                }
            } catch (Exception e) {
                // ignore
            }
            return "Unknown (" + sValue + suffix + ")";

        }

        /**
         * Each !paused check lets the user leave mid-run. Once paused is set, the slow sections
         * are skipped and the message carries no report, so no email is started and the handler
         * only enables the generate button again. The sections before them still run, including
         * the issue counter increment.
         */
        @Override
        public void run() {
            // This code runs in a background thread
            // that performs the following steps:
            // - collect system information
            // - exec logcat and collect its output
            // - send back a message to the handler with the full report.

            Context context = getApplicationContext();
            // One GlobalSettings instance serves both the global settings and the recent
            // exceptions sections.
            GlobalSettings settings = new GlobalSettings(context);

            StringBuilder out = new StringBuilder();

            // The order of these calls is the order of the sections in the email body.
            appendEmailHeader(out, context);
            appendReportType(out);

            appendAppInfo(out);
            // The issue counter is incremented and saved at this point, before any pause check.
            appendIssueId(out);
            appendDeviceInfo(out);

            appendGlobalSettings(out, settings);
            appendFullscreenSettings(out, new FullscreenSettings(context));
            appendWidgets(out);

            // Each pause check runs just before a section that can be slow, so leaving the screen
            // skips the rest.
            if (!paused) {
                appendRecentExceptions(out, settings);
            }

            if (!paused) {
                appendLogcat(out);
            }

            // A final pause check here discards a report that was fully built if the user left
            // during logcat, so the handler only enables Generate again.
            Message msg = getHandler().obtainMessage(1, paused ? null : out.toString());
            getHandler().sendMessage(msg);
        }
    }

    public Button getGenerateButton() {
        return generateButton;
    }

    public EditText getUserText() {
        return userText;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Used for the report body, the email subject and the analytics event. Force close takes
     * priority over the radio group, and no checked button gives "Unknown Report Type".
     */
    public final String getReportTypeDescription() {
        if (forceClose) {
            return "Exception Report (Force Close)";
        }

        int id = radioGroup == null ? View.NO_ID : radioGroup.getCheckedRadioButtonId();
        if (id == R.id.radio_err) {
            return "User Error Report";
        } else if (id == R.id.radio_fr) {
            return "User Feature Request";
        }

        // this should not happen
        return "Unknown Report Type";
    }

    /**
     * These package-private accessors expose the activity's state to ReportGenerator.
     */
    boolean isForceClose() {
        return forceClose;
    }

    Handler getHandler() {
        return handler;
    }

    int getVersionCode() {
        return versionCode;
    }

    String getVersionName() {
        return versionName;
    }

    /**
     * All of these views are null until onCreate assigns them, and setMode, updateNextButton and
     * the listeners all depend on them.
     */
    public Button prevButton;
    public Button generateButton;
    public Button nextButton;
    public WebView webView;
    public EditText userText;
    public RadioGroup radioGroup;
    public View userFrame;
}
