/*
 * Hosts a web app inside a WebView and acts as the native side of its bridge. Page-facing helpers
 * handle alerts, permissions, directions, quick actions, share text, context menus and header
 * colours, and results flow back through sendSuccess, sendError and evaluateCallback, which run
 * script against window.globalBridge with a numeric callback id. onCreate builds the view tree,
 * hides the web view behind a splash, locks orientation and runs root and emulator checks.
 * onResume loads the bundled page or forwards a deep link, and onWebAppReady later swaps the
 * splash for the web view. Pending ids and payloads live in public fields that one call sets and a
 * later callback (activity result, context menu, permission result) reads and clears.
 */
package uy.com.telratro.mainbanking;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.support.AlertCountdownTimer;
import app.support.BridgeWebView;
import app.support.ButtonClickListener;
import app.support.DismissListener;
import app.support.RootConstants;
import app.support.RootDetector;
import app.support.ShareCleanupTask;
import app.support.ShowAnimationListener;

import util.JsonUtils;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.ColorUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Timer;

import sv.com.cuscatlan.R;

/**
 * Results from other components also arrive through the two callback interfaces, and each such
 * call carries the page's callback id as its tag.
 */
public class MainActivity extends AppCompatActivity
    implements BridgeCallbacks.BridgeCallback, NativeCallbacks.NativeCallback
{

// region Fields - [public] [constant]

    public static final String logTag = MainActivity.class.getName();
    /**
     * Used by joinWithSeparator to put line breaks and blank lines between parts of share text.
     */
    public static final String lineSeparator = System.getProperty("line.separator");

// endregion Fields - [public] [constant]

// region Fields - [public]

    public HashMap<Integer, PermissionCallback> permissionCallbacks;

    /**
     * Created in onCreate and consulted only while checkRoot is true.
     */
    public RootDetector rootChecker;

    /**
     * Next permission request code: requestPermission stores a callback under it and then
     * increments it.
     */
    public int requestCode;

    public BridgeWebView webView;

    /**
     * Starts GONE in onCreate and is faded in by onWebAppReady.
     */
    public ViewGroup webViewContainer;
    public View splashView;

    /**
     * Set through setPendingCallbackId before an activity is launched for a result;
     * onActivityResult answers this id for request codes 1 and 2.
     */
    public long pendingCallbackId;
    /**
     * Holds the JSON (callbackId, title, actions) of the next context menu; it is cleared once the
     * choice or the dismissal has been reported to the page.
     */
    public JsonObject pendingContextMenu;
    /**
     * These three are written from page script by JsBridge and read or cleared through the static
     * getters and clear methods.
     */
    public String pendingOpenImage;
    public String pendingPdf;
    public String pendingShareImage;

    /**
     * False until onWebAppReady; it decides whether onResume loads the bundled page or hands a
     * route to the running page.
     */
    public boolean webViewReady;

    /**
     * Both checks run in onCreate only while these flags are true.
     */
    public boolean checkEmulator = true;
    public boolean checkRoot = true;

// endregion Fields - [public]

// region Constructors

    public MainActivity()
    {
        permissionCallbacks = new HashMap<>();
        // Request codes start at 1 and rise by one for each permission request that needs the
        // system prompt.
        requestCode = 1;
    }

// endregion Constructors

// region Methods - [static]

    public static void setHeaderStyle(MainActivity activity, JsonObject style)
    {
        // Passes false, so the window's fullscreen and translucency flags are kept and only the
        // status-bar colour and icon tint change.
        activity.applyHeaderStyle(style, false);
    }

    public static void log(MainActivity activity, String message, String level)
    {
        // The level name is matched case-insensitively: "info", "warn" and "error" map to their
        // priorities, and any other text, for example "verbose", is logged at DEBUG.
        Log.println(level.equalsIgnoreCase("info") ? Log.INFO
                : level.equalsIgnoreCase("warn") ? Log.WARN : level.equalsIgnoreCase("error") ? Log.ERROR : Log.DEBUG, logTag, message);
    }

    /**
     * If the permission is already held, the callback runs at once on the caller's thread and no
     * request code is used. Otherwise the callback is parked under the current code and answered
     * later by onRequestPermissionsResult.
     */
    public static void requestPermission(MainActivity activity, String permission, PermissionCallback callback)
    {
        if (activity.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED)
        {
            callback.onGranted();
        }
        else
        {
            // The callback is stored before the request is made, so the result handler can find it
            // however soon the reply comes.
            activity.permissionCallbacks.put(activity.requestCode, callback);

            String[] permissions = {permission};

            // Copied before the increment below, so the stored callback and the request share one
            // number; e.g. with requestCode 3 the callback is stored under 3, the system is asked
            // with 3, and the field becomes 4.
            int requestCode = activity.requestCode;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                activity.validateRequestPermissionsRequestCode(requestCode);
                activity.requestPermissions(permissions, requestCode);
            }
            else
            {
                // Before runtime permissions the result is delivered asynchronously on the main thread
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }

            // Each prompted request takes a fresh code, so overlapping requests keep separate
            // entries in permissionCallbacks.
            activity.requestCode++;
        }
    }

    /**
     * The alert JSON must hold "buttons", "message" and "countDown"; "title" and "callbackId" are
     * optional, and the id defaults to 0. One listener object serves every button and is also
     * handed to the cancel listener and the countdown timer, so all of them report against the
     * same callback id.
     */
    public static void showAlert(MainActivity activity, JsonObject alert)
    {
        JsonArray buttons = alert.get("buttons").getAsJsonArray();

        long callbackId = JsonUtils.getLong(alert.get("callbackId"), 0L);

        String[] buttonTitles;

        if (buttons != null)
        {
            // Titles are copied in array order, and their position decides which dialog button
            // each becomes below.
            buttonTitles = new String[buttons.size()];

            for (int i = 0; i < buttons.size(); i++)
            {
                buttonTitles[i] = buttons.get(i).getAsString();
            }
        }
        else
        {
            buttonTitles = null;
        }

        String title = JsonUtils.getString(alert.get("title"), null);
        String message = alert.get("message").getAsString();

        long countDown = alert.get("countDown").getAsLong();

        int buttonsCount = buttonTitles.length;

        ButtonClickListener listener = new ButtonClickListener(activity, callbackId, buttonsCount);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title);
        builder.setMessage(message);

        String positiveTitle;

        // Buttons map by count: one title becomes the positive button; two become negative then
        // positive; three become negative, neutral, positive. The last title is therefore always
        // the positive button, and any other count throws IllegalArgumentException before the
        // dialog is built.
        if (buttonsCount != 1)
        {
            if (buttonsCount != 2)
            {
                if (buttonsCount != 3)
                {
                    throw new IllegalArgumentException("Only 1, 2, or 3 buttons allowed");
                }

                builder.setNegativeButton(buttonTitles[0], listener);
                builder.setNeutralButton(buttonTitles[1], listener);

                positiveTitle = buttonTitles[2];
            }
            else
            {
                builder.setNegativeButton(buttonTitles[0], listener);

                positiveTitle = buttonTitles[1];
            }
        }
        else
        {
            positiveTitle = buttonTitles[0];
        }

        builder.setPositiveButton(positiveTitle, listener);

        builder.setOnCancelListener(new DismissListener(activity, listener, buttonsCount));

        AlertDialog dialog = builder.create();

        // A touch outside the dialog does not close it; the back key still cancels it, which goes
        // to the DismissListener.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        // countDown is in seconds: a value of 5 gives a 5000 ms timer that ticks every 1000 ms,
        // while zero or a negative value shows no timer. The timer also receives the dialog, its
        // message text and the listener.
        if (countDown > 0L)
        {
            new AlertCountdownTimer(activity, 1000L * countDown, 1000L, dialog, message, listener).start();
        }
    }

    /**
     * Called once the page has loaded. From then on, onResume forwards deep links to the page
     * instead of reloading it.
     */
    public static void onWebAppReady(MainActivity activity, JsonObject config)
    {
        activity.webViewReady = true;

        long callbackId = config.get("callbackId").getAsLong();

        // FLAG_SECURE keeps the window's content out of screenshots and the recent-apps preview.
        // It is set only on KitKat and later, and only when the config asks for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && config.get("preventBackgroundScreenshot").getAsBoolean())
        {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Alpha is set to 0 before the container is made visible, so it does not flash at full
        // opacity before the fade starts.
        activity.webViewContainer.setAlpha(0.0F);
        activity.webViewContainer.setVisibility(View.VISIBLE);

        // Both fades use the system's long animation time, so the web view appears while the
        // splash disappears; the splash's listener receives the config and the callback id.
        long duration = activity.getResources().getInteger(android.R.integer.config_longAnimTime);

        ViewPropertyAnimator animator = activity.webViewContainer.animate().alpha(1.0F);

        animator.setDuration(duration).setListener(null);

        activity.splashView.animate().alpha(0.0F).setDuration(duration).setListener(new ShowAnimationListener(activity, config, callbackId));

        // Releases the NOSENSOR lock set in onCreate, so rotation follows the system again once
        // the splash is gone.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Picks a navigation app from the optional "directionsApp" name and opens it with a view
     * intent in a new task. buildAppUris returns null when the named app cannot handle its base
     * URI, and an unrecognised name also yields null; both cases fall back to Google Maps.
     */
    public static void openDirections(MainActivity activity, JsonObject params)
    {
        String directionsApp = JsonUtils.getString(params.get("directionsApp"), null);

        double latitude = params.get("latitude").getAsDouble();
        double longitude = params.get("longitude").getAsDouble();

        String name = JsonUtils.getString(params.get("name"), null);

        String[] appUris;

        // An empty name or "googleMaps" in any case goes straight to the Google Maps builder; the
        // other names are matched case-insensitively below.
        if (!TextUtils.isEmpty(directionsApp) && !directionsApp.equalsIgnoreCase("googleMaps"))
        {
            if (directionsApp.equalsIgnoreCase("hereWeGo"))
            {
                appUris = activity.buildAppUris("here.directions://", "mylocation/%f,%f,%s", "com.here.app.maps", latitude, longitude, name);
            }
            else if (directionsApp.equalsIgnoreCase("waze"))
            {
                appUris = activity.buildAppUris("waze://", "?ll=%f,%f&navigate=yes", "com.waze", latitude, longitude, name);
            }
            else if (directionsApp.equalsIgnoreCase("moovit"))
            {
                appUris = activity.buildAppUris("moovit://directions", "?dest_lat=%f&dest_lon=%f&dest_name=%s", "com.tranzmate", latitude, longitude, name);
            }
            else if (!directionsApp.equalsIgnoreCase("citymapper"))
            {
                appUris = null;
            }
            else
            {
                appUris = activity.buildAppUris("citymapper://directions", "?endcoord=%f,%f&endname=%s", "com.citymapper.app.release", latitude, longitude, name);
            }
        }
        else
        {
            appUris = activity.buildGoogleMapsUris(latitude, longitude, name);
        }

        // e.g. a "directionsApp" naming an app that is not installed makes buildAppUris return
        // null, and the Google Maps URIs are used instead.
        if (appUris == null)
        {
            appUris = activity.buildGoogleMapsUris(latitude, longitude, name);
        }

        // appUris holds the URI in slot 0 and the target package, possibly null, in slot 1.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUris[0])).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // With a package, the intent goes straight to that app. Without one, which is the web
        // fallback of buildGoogleMapsUris, a selector limits matching to browser apps and the user
        // picks one from a chooser.
        if (!TextUtils.isEmpty(appUris[1]))
        {
            intent.setPackage(appUris[1]);
        }
        else
        {
            intent.setSelector(new Intent().setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_APP_BROWSER));

            intent = Intent.createChooser(intent, null);
        }

        activity.startActivity(intent);
    }

    /**
     * Replaces the launcher's dynamic shortcuts with one per entry of "quickActions", on API 25
     * and later only; on older versions the call does nothing. Each shortcut's id is its route,
     * and its intent reopens this activity with ACTION_VIEW and the entry's URL, which onResume
     * then routes into the page.
     */
    public static void setQuickActions(MainActivity activity, JsonObject params)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
        {
            JsonArray quickActions = params.get("quickActions").getAsJsonArray();

            ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();
            HashSet<String> routes = new HashSet<>();

            for (int i = 0; i < quickActions.size(); i++)
            {
                JsonObject quickAction = quickActions.get(i).getAsJsonObject();

                String route = quickAction.get("route").getAsString();
                String title = JsonUtils.getString(quickAction.get("title"), null);
                String subtitle = JsonUtils.getString(quickAction.get("subtitle"), null);

                // The icon's resource name comes from the route: "root.modal.pay.bills" loses the
                // "root.modal." prefix, its dots become underscores and it is lower-cased, giving
                // the drawable "quick_action_pay_bills_icon".
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(activity, route)
                        .setIcon(Icon.createWithResource(activity,
                                activity.getResources()
                                        .getIdentifier(new StringBuilder("quick_action_")
                                                .append(route.replace("root.modal.", "").replace("root.", "").replace('.', '_').toLowerCase())
                                                .append("_icon").toString(), "drawable", activity.getPackageName())))
                        .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(quickAction.get("url").getAsString()), activity,
                                MainActivity.class));

                // Without a subtitle, the title is the short label. With one, the subtitle is the
                // short label and "title: subtitle" is the long label.
                if (TextUtils.isEmpty(subtitle))
                {
                    builder.setShortLabel(title);
                }
                else
                {
                    builder.setShortLabel(subtitle);
                    builder.setLongLabel(title + ": " + subtitle);
                }

                shortcuts.add(builder.build());
                routes.add(route);
            }

            ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);

            // Existing dynamic shortcuts whose id is not among the new routes are disabled before
            // the list is replaced, so any pinned copies of them are disabled too.
            ArrayList<String> removedIds = new ArrayList<>();

            for (ShortcutInfo info : shortcutManager.getDynamicShortcuts())
            {
                if (!routes.contains(info.getId()))
                {
                    removedIds.add(info.getId());
                }
            }

            if (!removedIds.isEmpty())
            {
                shortcutManager.disableShortcuts(removedIds);
            }

            shortcutManager.setDynamicShortcuts(shortcuts);
        }
    }

    /**
     * Builds plain share text for one of four content types, matched case-insensitively, and
     * returns null for any other type. Empty or missing fields are skipped by joinWithSeparator,
     * so no stray blank lines appear.
     */
    public static String buildShareMessage(MainActivity activity, JsonObject shareData, String contentType)
    {
        if (contentType.equalsIgnoreCase("multimediaItem"))
        {
            String title = JsonUtils.getString(shareData.get("title"), null);
            String subtitle = JsonUtils.getString(shareData.get("subtitle"), null);
            String body = JsonUtils.getString(shareData.get("body"), null);
            String url = JsonUtils.getString(shareData.get("url"), null);

            // A multimedia item keeps title and subtitle one line break apart and puts body and
            // URL after blank lines; e.g. title "A", subtitle "B", no body and url "U" give "A",
            // one line break, "B", two line breaks, "U".
            String message = activity.joinWithSeparator(title, 1, subtitle);

            message = activity.joinWithSeparator(message, 2, body);
            message = activity.joinWithSeparator(message, 2, url);

            return message;
        }

        if (contentType.equalsIgnoreCase("pointOfInterest"))
        {
            String title = JsonUtils.getString(shareData.get("title"), null);
            String address = JsonUtils.getString(shareData.get("address"), null);
            String notes = JsonUtils.getString(shareData.get("notes"), null);

            // Latitude and longitude are required here. The map link is formatted with Locale.US
            // so decimals use a dot; e.g. 13.7 and -89.2 give q=13.700000,-89.200000.
            double latitude = shareData.get("latitude").getAsDouble();
            double longitude = shareData.get("longitude").getAsDouble();

            String url = String.format(Locale.US, "https://maps.google.com/maps?q=%f,%f", latitude, longitude);

            String message = activity.joinWithSeparator(title, 2, address);

            message = activity.joinWithSeparator(message, 2, notes);
            message = activity.joinWithSeparator(message, 2, url);

            return message;
        }

        if (contentType.equalsIgnoreCase("transactionResult"))
        {
            String title = JsonUtils.getString(shareData.get("title"), null);
            String result = JsonUtils.getString(shareData.get("result"), null);
            String url = JsonUtils.getString(shareData.get("url"), null);

            // For a transaction result, the title, result and URL are each separated by a blank
            // line, and missing parts are dropped.
            String message = activity.joinWithSeparator(title, 2, result);

            message = activity.joinWithSeparator(message, 2, url);

            return message;
        }

        if (contentType.equalsIgnoreCase("generic"))
        {
            String title = JsonUtils.getString(shareData.get("title"), null);
            String body = JsonUtils.getString(shareData.get("body"), null);
            String url = JsonUtils.getString(shareData.get("url"), null);

            String message = activity.joinWithSeparator(title, 2, body);

            message = activity.joinWithSeparator(message, 2, url);

            return message;
        }

        return null;
    }

    /**
     * Stores and returns the id that onActivityResult answers next; a later call overwrites an id
     * that is still waiting.
     */
    public static long setPendingCallbackId(MainActivity activity, long callbackId)
    {
        return activity.pendingCallbackId = callbackId;
    }

    /**
     * Static entry points that resolve a page callback through the activity's instance methods.
     */
    public static void resolveSuccess(MainActivity activity, long callbackId, JsonObject result)
    {
        activity.sendSuccess(callbackId, result);
    }

    public static void resolveError(MainActivity activity, long callbackId, String error)
    {
        activity.sendError(callbackId, error);
    }

    /**
     * Must be called before the menu opens, since onCreateContextMenu adds nothing while this
     * field is null.
     */
    public static JsonObject setPendingContextMenu(MainActivity activity, JsonObject contextMenu)
    {
        return activity.pendingContextMenu = contextMenu;
    }

    public static BridgeWebView getWebView(MainActivity activity)
    {
        return activity.webView;
    }

    /**
     * Reports whether some activity resolves a view intent for appUri, limited to packageName when
     * that is non-empty.
     */
    public static boolean canOpen(MainActivity activity, String appUri, String packageName)
    {
        return activity.canHandleIntent(appUri, packageName);
    }

    public static String getPendingPdf(MainActivity activity)
    {
        return activity.pendingPdf;
    }

    /**
     * Clears the stored PDF and returns null; the second argument is not read.
     */
    public static String clearPendingPdf(MainActivity activity, String pdf)
    {
        return activity.pendingPdf = null;
    }

    public static String getPendingOpenImage(MainActivity activity)
    {
        return activity.pendingOpenImage;
    }

    /**
     * Clears the stored image and returns null, in the same way as clearPendingPdf.
     */
    public static String clearPendingOpenImage(MainActivity activity, String pendingOpenImage)
    {
        return activity.pendingOpenImage = null;
    }

    public static String getPendingShareImage(MainActivity activity)
    {
        return activity.pendingShareImage;
    }

    /**
     * Clears the stored share image and returns null; the argument is not read.
     */
    public static String clearPendingShareImage(MainActivity activity, String pendingShareImage)
    {
        return activity.pendingShareImage = null;
    }

// endregion Methods - [static]

// region Methods - [overrides]

    @Override
    public void onSuccess(Object tag)
    {
        // The tag is the boxed callback id that was passed along with the native request. It is
        // resolved with no result, which reaches the page as null.
        Long callbackId = (Long)tag;

        sendSuccess(callbackId, null);
    }

    /**
     * Wraps the number as {"value": n} and resolves the callback with it.
     */
    @Override
    public void onResult(long value, Object tag)
    {
        Long callbackId = (Long)tag;

        JsonObject response = new JsonObject();

        response.addProperty("value", value);

        sendSuccess(callbackId, response);
    }

    @Override
    public void onError(String error, Object tag)
    {
        Long callbackId = (Long)tag;

        sendError(callbackId, error);
    }

    /**
     * Reported through notifyCallback instead of successCallback, with the same shape; e.g. 40
     * becomes notifyCallback(id, {"value":40}).
     */
    @Override
    public void onProgress(long value, Object tag)
    {
        Long callbackId = (Long)tag;

        JsonObject response = new JsonObject();

        response.addProperty("value", value);

        evaluateCallback(callbackId, "notifyCallback", response.toString());
    }

    @Override
    public void onValue(long value, Object tag)
    {
        Long callbackId = (Long)tag;

        JsonObject response = new JsonObject();

        response.addProperty("value", value);

        sendSuccess(callbackId, response);
    }

    /**
     * Sends {"value":null}, which differs from onSuccess, where the whole result argument is null.
     */
    @Override
    public void onEmptyValue(Object tag)
    {
        Long callbackId = (Long)tag;

        JsonObject response = new JsonObject();

        response.addProperty("value", (String)null);

        sendSuccess(callbackId, response);
    }

    /**
     * Builds the web view into its container, exposes JsBridge to page script as "nativeBridge",
     * then runs the root and emulator checks. The page itself is loaded later, by onResume.
     */
    @SuppressLint("AddJavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Orientation stays fixed while the splash shows; onWebAppReady unlocks it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        setContentView(R.layout.activity_main);

        webViewContainer = findViewById(R.id.main_webViewContainer);
        splashView = findViewById(R.id.main_splash);

        // Hidden until onWebAppReady fades it in over the splash.
        webViewContainer.setVisibility(View.GONE);

        webView = new BridgeWebView(this);

        BridgeWebView.configure(this, null);

        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        webViewContainer.addView(webView);

        webView.addJavascriptInterface(new JsBridge(), "nativeBridge");
        webView.setWebViewClient(new JsBridgeWebViewClient(this));

        // Needed so a long press on the web view reaches onCreateContextMenu, which builds the
        // menu from pendingContextMenu.
        registerForContextMenu(webView);

        this.rootChecker = new RootDetector(this);

        // The root checks form a chain that stops at the first hit; e.g. if a listed root app
        // package is installed, none of the shell commands below are run.
        if (this.checkRoot)
        {
            boolean isDeviceCompromised;

            ArrayList<String> rootAppPackages = new ArrayList<>();

            rootAppPackages.addAll(Arrays.asList(RootConstants.rootAppPackages));

            if (this.rootChecker.isAnyPackageInstalled(rootAppPackages))
            {
                isDeviceCompromised = true;
            }
            else
            {
                ArrayList<String> dangerousAppPackages = new ArrayList<>();

                dangerousAppPackages.addAll(Arrays.asList(RootConstants.dangerousAppPackages));

                // Second step: listed risky packages, or a file named "su" in the system
                // directories that RootDetector searches.
                if (this.rootChecker.isAnyPackageInstalled(dangerousAppPackages) || this.rootChecker.hasFileInSystemDirs("su"))
                {
                    isDeviceCompromised = true;
                }
                else
                {
                    // System properties that are only set on debuggable or insecure builds
                    HashMap<String, String> dangerousProps = new HashMap<>();

                    dangerousProps.put("ro.debuggable", "1");
                    dangerousProps.put("ro.secure", "0");

                    String[] props = new String[0];

                    try
                    {
                        Process process = Runtime.getRuntime().exec("getprop");

                        InputStream inputStream = process.getInputStream();

                        try
                        {
                            // The \A delimiter makes Scanner return the whole output as one token.
                            // Empty output throws NoSuchElementException, which is caught and
                            // leaves props empty, so no property matches.
                            props = new Scanner(inputStream).useDelimiter("\\A").next().split("\n");
                        }
                        finally
                        {
                            // Ends the child and closes its streams.
                            process.destroy();
                        }
                    }
                    catch (IOException | NoSuchElementException e)
                    {
                        e.printStackTrace();
                    }

                    boolean hasDangerousProps = false;

                    // getprop prints lines such as "[ro.secure]: [0]". A line counts when it holds
                    // both the key and the bracketed value, so "[ro.secure]: [0]" sets the flag
                    // and "[ro.secure]: [1]" does not.
                    for (String line : props)
                    {
                        for (String key : dangerousProps.keySet())
                        {
                            if (line.contains(key) && line.contains("[" + dangerousProps.get(key) + "]"))
                            {
                                hasDangerousProps = true;
                            }
                        }
                    }

                    if (hasDangerousProps)
                    {
                        isDeviceCompromised = true;
                    }
                    else
                    {
                        // System paths that must not be mounted read-write
                        String[] mounts = new String[0];

                        try
                        {
                            Process process = Runtime.getRuntime().exec("mount");

                            InputStream inputStream = process.getInputStream();

                            try
                            {
                                mounts = new Scanner(inputStream).useDelimiter("\\A").next().split("\n");
                            }
                            finally
                            {
                                process.destroy();
                            }
                        }
                        catch (IOException | NoSuchElementException e)
                        {
                            e.printStackTrace();
                        }

                        boolean hasRwPaths = false;

                        if (mounts != null)
                        {
                            for (String mount : mounts)
                            {
                                // Each mount line is split on single spaces, with the second field
                                // taken as the mount point and the fourth as its comma-separated
                                // options; e.g. "dev /system ext4 rw,seclabel 0 0" gives "/system"
                                // with "rw". Lines with fewer than four fields are skipped.
                                String[] mountParts = mount.split(" ");

                                if (mountParts.length >= 4)
                                {
                                    String mountPath = mountParts[1];
                                    String mountOptions = mountParts[3];

                                    for (String readOnlyPath : RootConstants.readOnlyPaths)
                                    {
                                        if (mountPath.equalsIgnoreCase(readOnlyPath))
                                        {
                                            for (String option : mountOptions.split(","))
                                            {
                                                if (option.equalsIgnoreCase("rw"))
                                                {
                                                    hasRwPaths = true;
                                                    // This break leaves only the option loop; the scan
                                                    // goes on over the other lines, but nothing resets
                                                    // the flag.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        String buildTags = Build.TAGS;

                        // A Build.TAGS value containing "test-keys" marks a build signed with test
                        // keys.
                        if (hasRwPaths || (buildTags != null && buildTags.contains("test-keys")))
                        {
                            isDeviceCompromised = true;
                        }
                        else
                        {
                            boolean suFound;

                            Process process = null;

                            try
                            {
                                // Any output line from "which su" means an su binary was found on
                                // the path. Any failure, including a missing which command, counts
                                // as not found.
                                process = Runtime.getRuntime().exec(new String[] {"which", "su"});

                                suFound = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() != null;
                            }
                            catch (Throwable e)
                            {
                                suFound = false;
                            }
                            finally
                            {
                                if (process != null)
                                {
                                    process.destroy();
                                }
                            }

                            if (suFound)
                            {
                                isDeviceCompromised = true;
                            }
                            else
                            {
                                boolean nativeRootFound = false;

                                // The native check runs only if its library loaded. Each entry of
                                // suPaths gets "su" appended, and a positive count from
                                // checkForRoot counts as root; a link error leaves the decision to
                                // the magisk file check.
                                if (RootNative.loaded)
                                {
                                    int pathsCount = RootConstants.suPaths.length;

                                    String[] suBinaries = new String[pathsCount];

                                    for (int i = 0; i < pathsCount; i++)
                                    {
                                        suBinaries[i] = RootConstants.suPaths[i] + "su";
                                    }

                                    RootNative rootNative = new RootNative();

                                    try
                                    {
                                        nativeRootFound = rootNative.checkForRoot(suBinaries) > 0;
                                    }
                                    catch (UnsatisfiedLinkError e)
                                    {
                                        nativeRootFound = false;
                                    }
                                }

                                isDeviceCompromised = nativeRootFound || this.rootChecker.hasFileInSystemDirs("magisk");
                            }
                        }
                    }
                }
            }

            // The dialog's only button kills the app's process.
            if (isDeviceCompromised)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                builder.setMessage("No se puede utilizar esta App en dispositivos con root aplicado");
                builder.setNegativeButton("Ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });

                Dialog alertDialog = builder.create();

                alertDialog.setCanceledOnTouchOutside(false);

                alertDialog.show();
            }
        }

        if (this.checkEmulator)
        {
            // isEmulator starts true and becomes false only when every check passes: manufacturer,
            // model, hardware, fingerprint, product, build id, board and brand with device. The
            // last test flags an emulator only when brand and device both start with "generic".
            boolean isEmulator = true;

            if (!Build.MANUFACTURER.contains("Genymotion"))
            {
                String model = Build.MODEL;

                if (!model.contains("google_sdk") && !model.toLowerCase().contains("droid4x") && !model.contains("Emulator")
                        && !model.contains("Android SDK built for x86"))
                {
                    String hardware = Build.HARDWARE;

                    if (!"goldfish".equals(hardware) && !"vbox86".equals(hardware) && !hardware.toLowerCase().contains("nox")
                            && !Build.FINGERPRINT.startsWith("generic"))
                    {
                        String product = Build.PRODUCT;

                        if (!"sdk".equals(product) && !"google_sdk".equals(product) && !"sdk_x86".equals(product) && !"vbox86p".equals(product)
                                && !Build.ID.contains("FRF91") && !product.toLowerCase().contains("nox")
                                && !Build.BOARD.toLowerCase().contains("nox")
                                && (!Build.BRAND.startsWith("generic") || !Build.DEVICE.startsWith("generic")))
                        {
                            isEmulator = false;
                        }
                    }
                }
            }

            if (isEmulator)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                builder.setMessage("No se puede utilizar esta App en emuladores");
                builder.setNegativeButton("Ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });

                Dialog alertDialog = builder.create();

                alertDialog.setCanceledOnTouchOutside(false);

                alertDialog.show();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        BridgeWebView.configure(this, null);

        super.onDestroy();
    }

    /**
     * The web view's paused flag makes pause and resume run once each, even if lifecycle calls
     * repeat. The page is told through globalBridge.onPause, then timers are paused, which stops
     * them for every WebView in the process.
     */
    @Override
    public void onPause()
    {
        if (webView != null && !webView.paused)
        {
            webView.paused = true;

            webView.onPause();
            webView.runScript("window.globalBridge && window.globalBridge.onPause()");
            webView.pauseTimers();
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        String goToUrl = null;
        Bundle bundle;
        Intent intent;

        // The mirror of onPause: the web view resumes, the page is told through
        // globalBridge.onResume, and timers restart.
        if (webView != null && webView.paused)
        {
            webView.paused = false;

            webView.onResume();
            webView.runScript("window.globalBridge && window.globalBridge.onResume()");
            webView.resumeTimers();
        }

        // Any cleanup timer from an earlier resume is cancelled. The new one gets a snapshot of
        // the shared-file URIs taken under ShareProvider.lock, so it works on a copy rather than
        // the live map, and it fires 10000 ms after this resume.
        if (ShareProvider.cleanupTimer != null)
        {
            ShareProvider.cleanupTimer.cancel();
            ShareProvider.cleanupTimer = null;
        }

        ArrayList<Uri> sharedFiles;

        synchronized (ShareProvider.lock)
        {
            sharedFiles = new ArrayList<>(ShareProvider.displayNames.keySet());
        }

        ShareProvider.cleanupTimer = new Timer();

        ShareProvider.cleanupTimer.schedule(new ShareCleanupTask(MainActivity.this, sharedFiles), 10000);

        super.onResume();

        // onNewIntent replaces this intent, so a link that arrives while the activity is alive is
        // seen here as well.
        intent = getIntent();

        if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            Uri uri = intent.getData();

            if (uri != null)
            {
                goToUrl = uri.toString();

                String scheme = uri.getScheme();

                if (!TextUtils.isEmpty(scheme))
                {
                    goToUrl = goToUrl.replace(scheme + "://", "");
                }

                // Clearing action and data keeps the same link from being handled again on the
                // next resume.
                intent.setAction(null).setData(null);
            }

        }
        else if ((bundle = intent.getExtras()) != null && bundle.containsKey("pushNotificationUrl"))
        {
            goToUrl = bundle.getString("pushNotificationUrl");

            // Removed for the same reason, so a notification's route runs only once.
            intent.removeExtra("pushNotificationUrl");
        }

        // A running page gets the route by script. Otherwise the bundled index page is loaded with
        // the route after "#/", or without one when there is no route.
        if (webViewReady)
        {
            if (!TextUtils.isEmpty(goToUrl))
            {
                // The URL comes from outside the app, so it is passed as an escaped string literal
                webView.runScript(String.format(Locale.US, "window.globalBridge && window.globalBridge.goToUrl(%s)", JSONObject.quote(goToUrl)));
            }

        }
        else
        {
            if (!TextUtils.isEmpty(goToUrl))
            {
                webView.loadUrl(String.format(Locale.US, "file:///android_asset/index.html#/%s", goToUrl));

            }
            else
            {
                webView.loadUrl("file:///android_asset/index.html");
            }
        }
    }

    /**
     * Both request codes answer pendingCallbackId. RESULT_OK sends {"image": base64 JPEG},
     * RESULT_CANCELED resolves with null, and any other result code sends the "generic" error;
     * other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Bitmap image = null;
        String encodedImage;

        JsonObject callbackResult;
        long callbackId;

        switch (requestCode)
        {
            case 1:

                switch (resultCode)
                {
                    case RESULT_OK:

                        // For code 1, the bitmap is read from the "data" extra and compressed at
                        // JPEG quality 100.
                        image = (Bitmap)data.getExtras().get("data");

                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                        image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

                        byte[] byteArray = byteArrayOutputStream.toByteArray();

                        // Base64.DEFAULT wraps long output with line breaks; they are escaped when
                        // the string is written into the JSON result.
                        encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

                        callbackId = pendingCallbackId;

                        callbackResult = new JsonObject();

                        callbackResult.addProperty("image", encodedImage);

                        sendSuccess(callbackId, callbackResult);

                        break;

                    case RESULT_CANCELED:

                        sendSuccess(pendingCallbackId, null);

                        break;

                    default:

                        sendError(pendingCallbackId, "generic");

                        break;
                }

                break;

            case 2:

                switch (resultCode)
                {
                    case RESULT_OK:

                        InputStream imageStream = null;

                        try
                        {
                            // For code 2, the returned content URI is opened and decoded, then
                            // compressed at quality 30, which gives a smaller string than code 1.
                            imageStream = getContentResolver().openInputStream(data.getData());

                        }
                        catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                        }

                        // A URI that cannot be opened leaves imageStream null and image null,
                        // which leads to the generic error below.
                        if (imageStream != null)
                        {
                            image = BitmapFactory.decodeStream(imageStream);

                            try
                            {
                                imageStream.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // A file that does not decode as an image gets the generic error too.
                        if (image != null)
                        {
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                            image.compress(Bitmap.CompressFormat.JPEG, 30, byteArrayOutputStream);

                            byte[] byteArray = byteArrayOutputStream.toByteArray();

                            encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

                            callbackId = pendingCallbackId;

                            callbackResult = new JsonObject();

                            callbackResult.addProperty("image", encodedImage);

                            sendSuccess(callbackId, callbackResult);

                            // This break skips the generic error below. That error is reached only
                            // when the stream could not be opened or decoded.
                            break;
                        }

                        sendError(pendingCallbackId, "generic");

                        break;

                    case RESULT_CANCELED:

                        sendSuccess(pendingCallbackId, null);

                        break;

                    default:

                        sendError(pendingCallbackId, "generic");

                        break;
                }

                break;
        }
    }

    /**
     * Back does not finish the activity; the page decides what to do through globalBridge.goBack.
     */
    @Override
    public void onBackPressed()
    {
        webView.runScript("window.globalBridge && window.globalBridge.goBack()");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids were set to index plus one, so subtracting one gives the page's zero-based
        // action index; e.g. id 3 is action 2. The field is cleared first, so the close callback
        // that follows sends no second answer.
        long callbackId = pendingContextMenu.get("callbackId").getAsLong();

        pendingContextMenu = null;

        JsonObject callbackResult = new JsonObject();

        callbackResult.addProperty("actionIndex", item.getItemId() - 1);

        sendSuccess(callbackId, callbackResult);

        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu)
    {
        // Also reached after a selection, but the selection has already cleared
        // pendingContextMenu, so only a dismissal without a choice sends actionIndex -1.
        if (pendingContextMenu != null)
        {
            long callbackId = pendingContextMenu.get("callbackId").getAsLong();

            pendingContextMenu = null;

            JsonObject callbackResult = new JsonObject();

            callbackResult.addProperty("actionIndex", -1L);

            sendSuccess(callbackId, callbackResult);
        }

        super.onContextMenuClosed(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Items keep the order of the actions array and use index plus one as the id; e.g. actions
        // ["Copy", "Share"] give ids 1 and 2. An empty or missing title leaves the header off.
        if (pendingContextMenu != null)
        {
            String title = JsonUtils.getString(pendingContextMenu.get("title"), "");

            JsonArray actions = pendingContextMenu.get("actions").getAsJsonArray();

            if (!TextUtils.isEmpty(title))
            {
                menu.setHeaderTitle(title);
            }

            for (int i = 0; i < actions.size(); i++)
            {
                int id = i + 1;

                menu.add(Menu.NONE, id, i, actions.get(i).getAsString());
            }

            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    /**
     * Returns true without adding items; the hardware menu key is sent to the page by onKeyDown
     * instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // Returning true consumes the menu key; every other key gets the default handling.
            case KeyEvent.KEYCODE_MENU:

                webView.runScript("window.globalBridge && window.globalBridge.showSettings()");

                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the new intent so the next onResume reads its link or notification extra.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        setIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Removing the callback means each request code is answered once. Only the first grant
        // result is checked, since requestPermission asks for one permission per request, and an
        // empty result array, as after an interrupted request, counts as denied.
        PermissionCallback callback = permissionCallbacks.remove(requestCode);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            callback.onGranted();

        }
        else
        {
            callback.onDenied();
        }
    }

// endregion Methods - [overrides]

// region Methods - [public]

    public final void evaluateCallback(long callbackId, String callback, String arguments)
    {
        // The call is guarded by window.globalBridge, so nothing runs if the page has not defined
        // it; e.g. id 7, "successCallback" and {"a":1} run window.globalBridge.successCallback(7,
        // {"a":1}). Arguments are inserted as they are, so callers must pass valid script, and
        // null becomes the literal null.
        if (arguments == null)
        {
            arguments = "null";
        }

        webView.runScript(String.format(Locale.US, "window.globalBridge && window.globalBridge.%s(%d, %s)", callback, callbackId, arguments));
    }

    /**
     * e.g. "generic" becomes a quoted literal, so id 7 gives errorCallback(7, "generic"); a null
     * error is passed on as null.
     */
    public final void sendError(long callbackId, String error)
    {
        if (error != null)
        {
            // The error is quoted and escaped so it reaches the page as a JavaScript string.
            error = JSONObject.quote(error);
        }

        evaluateCallback(callbackId, "errorCallback", error);
    }

    /**
     * The result is inserted as its JSON text, which is also a valid script object literal.
     */
    public final void sendSuccess(long callbackId, JsonObject result)
    {
        String arguments = null;

        if (result != null)
        {
            arguments = result.toString();
        }

        evaluateCallback(callbackId, "successCallback", arguments);
    }

    /**
     * Returns {URI, package} when some activity resolves baseUri, within packageName if one is
     * given, and null otherwise. The template is filled with latitude, longitude and name under
     * Locale.US only when both coordinates are non-zero; e.g. "?ll=%f,%f" with 10.5 and -84.1
     * gives "?ll=10.500000,-84.100000", and an unused name argument is ignored by String.format.
     */
    public final String[] buildAppUris(String baseUri, String pathUri, String packageName, double latitude, double longitude, String name)
    {
        if (canHandleIntent(baseUri, packageName))
        {
            if (latitude != 0 && longitude != 0)
            {
                return new String[] {String.format(Locale.US, baseUri + pathUri, latitude, longitude, name), packageName};
            }

            return new String[] {baseUri + pathUri, packageName};
        }

        return null;
    }

    /**
     * First tries the maps package. If no activity there handles the URL, it retries with a null
     * package, so the result carries no package and openDirections shows a browser chooser.
     */
    public final String[] buildGoogleMapsUris(double latitude, double longitude, String name)
    {
        String baseUri = "https://maps.google.com/maps";
        String pathUri = "?daddr=%f,%f";

        String packageName = "com.google.android.apps.maps";

        String[] appUris;

        if ((appUris = buildAppUris(baseUri, pathUri, packageName, latitude, longitude, name)) == null)
        {
            appUris = buildAppUris(baseUri, pathUri, null, latitude, longitude, name);
        }

        return appUris;
    }

    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept the default category, which an
     * implicit startActivity call requires.
     */
    public final boolean canHandleIntent(String appUri, String packageName)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));

        if (!TextUtils.isEmpty(packageName))
        {
            intent.setPackage(packageName);
        }

        return getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    /**
     * With honorBackgroundColor true, the window also leaves fullscreen and translucent-status
     * modes and draws its own status-bar background; with false, only the colour and icon tint are
     * applied.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final void applyHeaderStyle(JsonObject style, boolean honorBackgroundColor)
    {
        Window window = getWindow();

        if (honorBackgroundColor)
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Nothing below runs before Lollipop or without a style. The colour object must hold
        // alpha, red, green and blue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && style != null)
        {
            JsonObject color = JsonUtils.getObject(style.get("headerBackgroundColor"), null);

            if (color != null)
            {
                if (honorBackgroundColor)
                {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }

                boolean isLight = JsonUtils.getBoolean(color.get("isLight"), false);

                // On Marshmallow and later, the status-bar icons turn dark for a light colour.
                // Earlier versions cannot tint them, so a light colour is swapped for
                // "alternativeHeaderBackgroundColor" when that is given.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    int flags = window.getDecorView().getSystemUiVisibility();

                    if (isLight)
                    {
                        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

                    }
                    else
                    {
                        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    }

                    window.getDecorView().setSystemUiVisibility(flags);

                }
                else
                {
                    if (isLight)
                    {
                        JsonObject alternateColor = JsonUtils.getObject(style.get("alternativeHeaderBackgroundColor"), null);

                        if (alternateColor != null)
                        {
                            color = alternateColor;
                        }
                    }
                }

                // alpha runs from 0 to 1 and is scaled by 255, so 1 gives an opaque colour.
                int statusbarColor = Color.argb((int) (color.get("alpha").getAsFloat() * 255),
                        color.get("red").getAsInt(),
                        color.get("green").getAsInt(),
                        color.get("blue").getAsInt());

                // e.g. alpha 0.5 gives (int) 127.5 = 127, a half-transparent bar.
                window.setStatusBarColor(statusbarColor);

                // The recent-apps entry uses the same colour with alpha forced to 0xff, as a task
                // description colour must be opaque.
                setTaskDescription(new ActivityManager.TaskDescription(null, null, ColorUtils.setAlphaComponent(statusbarColor, 0xff)));
            }
        }
    }

    /**
     * Returns value2 when value1 is null or empty, value1 alone when value2 is empty, and
     * otherwise both joined by separatorsCount line separators; e.g. "A", 2, "B" gives "A", two
     * separators, "B". With both empty the result is value2, which may be null.
     */
    public final String joinWithSeparator(String value1, int separatorsCount, String value2)
    {
        if (!TextUtils.isEmpty(value1))
        {
            if (!TextUtils.isEmpty(value2))
            {
                StringBuilder stringBuilder = new StringBuilder(value1);

                // A new char array is all '\0', so replacing each with lineSeparator repeats the
                // separator that many times.
                String separator = new String(new char[separatorsCount]).replace("\0", lineSeparator);

                stringBuilder.append(separator);
                stringBuilder.append(value2);

                value1 = stringBuilder.toString();
            }

            return value1;
        }

        return value2;
    }

// endregion Methods - [public]

// region Nested Classes - [public]

    public class JsBridge
    {
        /**
         * Called from page script on a WebView background thread, not the UI thread. It only
         * stores the string for the next open-image operation to read through getPendingOpenImage.
         */
        @JavascriptInterface
        public void setImageForNextOpenImageOperation(String image)
        {
            MainActivity.this.pendingOpenImage = image;
        }

        /**
         * Stored until the share code reads it through getPendingShareImage and clears it.
         */
        @JavascriptInterface
        public void setImageForNextShareOperation(String image)
        {
            MainActivity.this.pendingShareImage = image;
        }

        /**
         * Stored until the PDF code reads it through getPendingPdf and clears it.
         */
        @JavascriptInterface
        public void setPdfForNextOpenPdfOperation(String pdf)
        {
            MainActivity.this.pendingPdf = pdf;
        }
    }

    /**
     * Stored per request code by requestPermission, and one of the two methods runs for each
     * request.
     */
    public interface PermissionCallback
    {
        void onGranted();

        void onDenied();
    }

// endregion Nested Classes - [public]

}
