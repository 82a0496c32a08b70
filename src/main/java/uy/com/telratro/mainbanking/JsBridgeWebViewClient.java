/*
 * Turns navigation requests from the embedded web page into native actions. Each request URL is
 * decoded and split at its first colon into a message type and a JSON body. An if-else chain on
 * the type then parses the body and calls helpers on the shared MainActivity. Most branches carry
 * a callbackId and answer the page through MainActivity.resolveSuccess/resolveError or the
 * activity's sendSuccess/sendError, sometimes later from permission callbacks, dialogs, activity
 * results or a background task. Some handlers first read a pending payload stored on the activity
 * and then clear it, so each payload is used once.
 */
package uy.com.telratro.mainbanking;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import util.JsonUtils;
import app.support.CertificatePinTask;
import app.support.MessageReportTask;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import sv.com.cuscatlan.R;

/**
 * Holds no state of its own beyond the activity, so one instance can handle any number of messages
 * in turn.
 */
public class JsBridgeWebViewClient extends WebViewClient {
    /**
     * Every branch reaches native features through this activity, both its own methods
     * (sendSuccess, sendError, startActivity) and the static MainActivity helpers that take it as
     * their first argument.
     */
    public final MainActivity activity;

    public JsBridgeWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Every path returns false, including the early returns in the augmented-reality and biometric
     * branches. Under WebViewClient's contract, this leaves the WebView to go on with the load
     * itself. The message is handled purely as a side effect before returning.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Any exception is printed and swallowed here. That covers a malformed URL, invalid JSON,
        // or a required key that is missing (get returns null, then getAs... throws). In that case
        // no reply is sent for the message's callbackId.
        try {
            // Messages from the web page arrive as "<messageType>:<JSON body>" URLs.
            url = URLDecoder.decode(url, "UTF-8");

            //get the first occurrence of :
            int firstColon = url.indexOf(':');

            // With no colon, indexOf gives -1 and substring(0, -1) throws, so the message is
            // dropped in the catch. For example, "log:{"message":"hi","level":"info"}" gives the
            // type "log" and the body {"message":"hi","level":"info"}. Because only the first
            // colon splits, colons inside the JSON stay in the body.
            String messageType = url.substring(0, firstColon);
            String messageBody = url.substring(firstColon + 1);

            // Types are matched without regard to case, so "DIDFINISHLOAD" takes this branch too.
            if (messageType.equalsIgnoreCase("didFinishLoad")) {
                MainActivity.onWebAppReady(activity, JsonParser.parseString(messageBody).getAsJsonObject());
            } else if (messageType.equalsIgnoreCase("themeDidChange")) {
                // An empty body is passed on as null instead of being parsed, because parsing ""
                // would not yield a JSON object.
                MainActivity.setHeaderStyle(activity, !TextUtils.isEmpty(messageBody) ? JsonParser.parseString(messageBody).getAsJsonObject() : null);
            } else if (messageType.equalsIgnoreCase("log")) {

                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();
                // Both "message" and "level" are required; if either is absent the call throws and
                // nothing is logged.
                MainActivity.log(activity, messageBodyJson.get("message").getAsString(), messageBodyJson.get("level").getAsString());

            } else if (messageType.equalsIgnoreCase("didReachTopLevelState")) {
                // moveTaskToBack(true) sends the whole task to the background; the activity is not
                // finished and keeps its state.
                activity.moveTaskToBack(true);
            } else if (messageType.equalsIgnoreCase("openAugmentedReality")) {

                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                final long callbackId = messageBodyJson.get("callbackId").getAsLong();

                PackageManager pm = activity.getPackageManager();
                // Both a compass and an accelerometer are required. Lacking either, the page gets
                // the error "deviceDoesNotHaveCompass" and no permission is asked for.
                if (!pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS) || !pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
                    MainActivity.resolveError(activity, callbackId, "deviceDoesNotHaveCompass");
                    return false;
                }

                // Camera permission is asked for only once the sensor check passes. On grant the
                // reply is a success with no payload. If sending that reply throws, an error reply
                // with a null code is sent instead.
                MainActivity.requestPermission(activity, Manifest.permission.CAMERA, new MainActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {

                        try {
                            activity.sendSuccess(callbackId, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            activity.sendError(callbackId, null);
                        }

                    }

                    @Override
                    public void onDenied() {
                        // A denial is reported with its own code so the page can tell it apart
                        // from a missing sensor.
                        activity.sendError(callbackId, "deviceCameraAccessNotAuthorized");
                    }
                });
            } else if (messageType.equalsIgnoreCase("getPushNotificationsToken")) {

                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                final long callbackId = messageBodyJson.get("callbackId").getAsLong();

            } else if (messageType.equalsIgnoreCase("browseUrl")) {
                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                // "url" and "openInsideApp" are both required. A missing key throws and the
                // request is dropped silently.
                Uri siteUri = Uri.parse(messageBodyJson.get("url").getAsString());

                boolean openInsideApp = messageBodyJson.get("openInsideApp").getAsBoolean();

                // Both in-app paths below set this to true. The external chooser at the end
                // therefore runs only when openInsideApp is false.
                boolean showedInsideApp = false;

                if (openInsideApp) {
                    JsonObject headerBackgroundColor = JsonUtils.getObject(messageBodyJson.get("headerBackgroundColor"), null);

                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setShowTitle(true);

                    // Without a header colour the toolbar keeps its default colour.
                    if (headerBackgroundColor != null) {
                        // alpha runs from 0 to 1, as in the status bar's header style.
                        float alpha = headerBackgroundColor.get("alpha").getAsFloat();
                        int red = headerBackgroundColor.get("red").getAsInt();
                        int green = headerBackgroundColor.get("green").getAsInt();
                        int blue = headerBackgroundColor.get("blue").getAsInt();

                        // Color.argb wants each channel from 0 to 255, so alpha is scaled: 1.0
                        // gives 255, and 0.5 gives (int) 127.5 = 127. red, green and blue are
                        // passed through unscaled, so they must already be 0..255.
                        builder.setToolbarColor(Color.argb((int) (alpha * 255), red, green, blue));
                    }

                    // The share item and the shown title only apply when the custom tab opens; the
                    // fallback browser ignores them.
                    builder.addDefaultShareMenuItem();
                    CustomTabsIntent customTabsIntent = builder.build();

                    String PACKAGE_NAME = "com.android.chrome";
                    // setPackage pins the tab to this one browser package. If that package is not
                    // installed, launchUrl throws and the catch opens the in-app browser instead.
                    customTabsIntent.intent.setPackage(PACKAGE_NAME);

                    try {
                        customTabsIntent.launchUrl(activity, siteUri);
                        showedInsideApp = true;
                    } catch (Exception e) {
                        // Without a browser for Custom Tabs, the page opens in the app's own browser
                        activity.startActivity(new Intent(activity, InlineBrowser.class).putExtra("url", siteUri.toString())
                                .putExtra("deleteCookiesOnClose", JsonUtils.getBoolean(messageBodyJson.get("deleteCookiesOnClose"), false)));
                        showedInsideApp = true;
                    }

                }

                if (!showedInsideApp) {
                    Intent viewIntent = new Intent("android.intent.action.VIEW", siteUri);

                    // A plain VIEW intent wrapped in a chooser with no title, so the user picks
                    // the app that shows the page.
                    activity.startActivity(Intent.createChooser(viewIntent, null));
                }

            } else if (messageType.equalsIgnoreCase("sendMail")) {

                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                final long callbackId = messageBodyJson.get("callbackId").getAsLong();

                // The address goes into a mailto URI as its scheme-specific part; only the
                // recipient is set, with no subject or body.
                String mailAddress = messageBodyJson.get("mailAddress").getAsString();

                Intent sendEmailIntent = new Intent(Intent.ACTION_SENDTO)
                        .setData(Uri.fromParts("mailto", mailAddress, null));

                // The page is told of success only when some activity can take a mailto intent.
                // The success reply goes out before the chooser is started.
                ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(sendEmailIntent, PackageManager.MATCH_DEFAULT_ONLY);

                if (resolveInfo != null) {
                    MainActivity.resolveSuccess(activity, callbackId, null);

                    Intent chooser = Intent.createChooser(sendEmailIntent, null);
                    activity.startActivity(chooser);
                } else {
                    MainActivity.resolveError(activity, callbackId, null);
                }//end else
            } else if (messageType.equalsIgnoreCase("callTelephone")) {

                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                final long callbackId = messageBodyJson.get("callbackId").getAsLong();

                String telephoneNumber = messageBodyJson.get("telephoneNumber").getAsString();

                try {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call, so no call permission is needed. The number is appended raw after
                    // "tel:".
                    Intent callIntent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + telephoneNumber));
                    Intent chooserIntent = Intent.createChooser(callIntent, null);
                    activity.startActivity(chooserIntent);
                    // Success is sent only after startActivity returns without throwing. A failure
                    // to start turns into an error reply.
                    MainActivity.resolveSuccess(activity, callbackId, null);
                } catch (Exception e) {
                    MainActivity.resolveError(activity, callbackId, null);
                }//end catch
            } else if (messageType.equalsIgnoreCase("alert")) {
                // The whole body is handed to the alert helper unchanged.
                MainActivity.showAlert(activity, JsonParser.parseString(messageBody).getAsJsonObject());
            } else if (messageType.equalsIgnoreCase("showActionMenu")) {

                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                // The menu description is stored on the activity before the context menu is
                // opened, so it is already in place when the menu is built.
                MainActivity.setPendingContextMenu(activity, messageBodyJson);
                // show the action menu as the web view's context menu
                activity.openContextMenu(MainActivity.getWebView(activity));

            } else if (messageType.equalsIgnoreCase("promptDate")) {
                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                // "buttons" must be present as an array; a missing key throws before the null
                // check below is reached.
                JsonArray buttonsJsonArray = messageBodyJson.get("buttons").getAsJsonArray();

                String[] buttons;

                if (buttonsJsonArray != null) {

                    buttons = new String[buttonsJsonArray.size()];

                    // Each element is read as a string, so the labels keep the order they have in
                    // the JSON.
                    for (int i = 0; i < buttonsJsonArray.size(); i++) {
                        buttons[i] = buttonsJsonArray.get(i).getAsString();
                    }//end for
                } else {
                    buttons = null;
                }//end if

                long callbackId = messageBodyJson.get("callbackId").getAsLong();
                // The initial, minimum and maximum values are read through JsonUtils with 0 as the
                // fallback passed in. An absent bound is therefore sent to the picker as 0.
                long initialValue = JsonUtils.getLong(messageBodyJson.get("initialValue"), 0);
                long minValue = JsonUtils.getLong(messageBodyJson.get("minValue"), 0);
                long maxValue = JsonUtils.getLong(messageBodyJson.get("maxValue"), 0);

                BridgeCallbacks datePicker = new BridgeCallbacks();
                Bundle arguments = new Bundle();
                // The callbackId travels in the fragment's arguments under the key "tag", together
                // with the values and labels, so the picker carries the id it answers to.
                arguments.putLong("tag", callbackId);

                arguments.putLong("initialValue", initialValue);
                arguments.putLong("minValue", minValue);
                arguments.putLong("maxValue", maxValue);

                arguments.putStringArray("buttons", buttons);

                datePicker.setArguments(arguments);
                // The picker is shown as a fragment tagged "datePicker". Nothing is replied here;
                // the answer comes from the picker.
                datePicker.show(activity.getSupportFragmentManager(), "datePicker");


            } else if (messageType.equalsIgnoreCase("getDirectionsApps")) {

                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                // The reply lists five navigation apps, each with a name and an "available" flag,
                // and always in the same order.
                final long callbackId = messageBodyJson.get("callbackId").getAsLong();

                JsonObject resultJsonObject;

                JsonArray directionsApps = new JsonArray();

                JsonObject directionsAppJSONObject;

                //google maps
                directionsAppJSONObject = new JsonObject();
                directionsAppJSONObject.addProperty("name", "googleMaps");
                // The first entry is always reported as available, with no install check.
                directionsAppJSONObject.addProperty("available", true);

                directionsApps.add(directionsAppJSONObject);

                //here WeGo
                directionsAppJSONObject = new JsonObject();
                directionsAppJSONObject.addProperty("name", "hereWeGo");
                // canOpen is given both a URL scheme and a package name for each app; its result
                // becomes that app's availability flag.
                directionsAppJSONObject.addProperty("available", MainActivity.canOpen(activity, "here.directions://", "com.here.app.maps"));

                directionsApps.add(directionsAppJSONObject);

                //waze
                directionsAppJSONObject = new JsonObject();
                directionsAppJSONObject.addProperty("name", "waze");
                directionsAppJSONObject.addProperty("available", MainActivity.canOpen(activity, "waze://", "com.waze"));

                directionsApps.add(directionsAppJSONObject);

                //moovit
                directionsAppJSONObject = new JsonObject();
                directionsAppJSONObject.addProperty("name", "moovit");
                directionsAppJSONObject.addProperty("available", MainActivity.canOpen(activity, "moovit://directions", "com.tranzmate"));

                directionsApps.add(directionsAppJSONObject);

                //citymapper
                directionsAppJSONObject = new JsonObject();
                directionsAppJSONObject.addProperty("name", "citymapper");
                directionsAppJSONObject.addProperty("available", MainActivity.canOpen(activity, "citymapper://directions", "com.citymapper.app.release"));

                directionsApps.add(directionsAppJSONObject);

                resultJsonObject = new JsonObject();
                // The page receives {"directionsApps":[{"name":…,"available":…}, …]} as the
                // success payload.
                resultJsonObject.add("directionsApps", directionsApps);

                MainActivity.resolveSuccess(activity, callbackId, resultJsonObject);

            } else if (messageType.equalsIgnoreCase("openDirections")) {
                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                // The whole body is passed to openDirections, which does the work; no reply is
                // sent from here.
                MainActivity.openDirections(activity, messageBodyJson);
            } else if (messageType.equalsIgnoreCase("getCurrentLocation")) {
                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                // The id is held in a final local so the permission callback below can still use
                // it after this method has returned.
                final long locationCallbackId = messageBodyJson.get("callbackId").getAsLong();

                MainActivity.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, new MainActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {

                        // Start listening for updates
                        LocationHelper locationTracker = new LocationHelper(activity, new LocationPlugin(activity, locationCallbackId));
                        if (LocationHelper.locationManager == null) {
                            LocationHelper.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                        }
                        // Listeners are registered only when the tracker is not already listening.
                        if (!locationTracker.listening) {
                            boolean gpsEnabled;
                            boolean networkEnabled = false;
                            // Each provider check is guarded on its own, so a failure in one
                            // counts only that provider as disabled and the other is still tried.
                            try {
                                gpsEnabled = LocationHelper.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                            } catch (Exception e) {
                                e.printStackTrace();
                                gpsEnabled = false;
                            }
                            try {
                                networkEnabled = LocationHelper.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // With neither provider on, the error "locationServicesDisabled" is
                            // posted to the UI thread through MessageReportTask, and no listener
                            // or timer is started.
                            if (!gpsEnabled && !networkEnabled) {
                                LocationPlugin callback = (LocationPlugin) locationTracker.callback;
                                callback.activity.runOnUiThread(new MessageReportTask(callback, "locationServicesDisabled"));
                            } else {
                                // The flag is set before the listeners are registered.
                                locationTracker.listening = true;
                                if (gpsEnabled) {
                                    locationTracker.immediateListener = locationTracker.new ImmediateLocationListener();
                                    // Minimum time 0 ms and distance 0 m ask for every GPS fix. A
                                    // timeout task is scheduled 10 000 ms (10 s) later, but only
                                    // when GPS is on.
                                    LocationHelper.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationTracker.immediateListener);
                                    locationTracker.timeoutTimer = new Timer();
                                    locationTracker.timeoutTimer.schedule(locationTracker.new LocationTimeoutTask(), 10000L);
                                }
                                if (networkEnabled) {
                                    // A separate listener receives network fixes with the same
                                    // zero limits. It is kept in its own field, apart from the GPS
                                    // listener.
                                    locationTracker.pendingListener = locationTracker.new PendingLocationListener();
                                    LocationHelper.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, locationTracker.pendingListener);
                                }
                                locationTracker.fallbackTimer = new Timer();
                                // The fallback task runs 20 000 ms (20 s) after the request
                                // whenever at least one provider was enabled, later than the 10 s
                                // GPS timeout.
                                locationTracker.fallbackTimer.schedule(locationTracker.new LocationFallbackTask(), 20000L);
                            }
                        }

                    }

                    @Override
                    public void onDenied() {
                        // A denied location permission replies with the code "notAuthorized".
                        activity.sendError(locationCallbackId, "notAuthorized");
                    }
                });
            } else if (messageType.equalsIgnoreCase("openApp")) {
                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                String app = messageBodyJson.get("app").getAsString();
                String appUrl = messageBodyJson.get("url").getAsString();

                // fix direct link with Facebook app
                if (app.equalsIgnoreCase("Facebook")) {
                    try {
                        // getPackageInfo throws when the named package is not installed. The catch
                        // then leaves appUrl unchanged, so the rewrite happens only when that app
                        // is present.
                        activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);

                        // split drops trailing empty strings, so "…/Name/123456/" and
                        // "…/Name/123456" both give the last part "123456". A last part made only
                        // of digits is rewritten to the app's page link; a name such as "Name" is
                        // kept as is.
                        String[] urlParts = appUrl.split("/");

                        String lastPart = urlParts[urlParts.length - 1];

                        if (TextUtils.isDigitsOnly(lastPart)) {
                            appUrl = "fb://page/" + lastPart;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Intent appIntent = new Intent("android.intent.action.VIEW", Uri.parse(appUrl));
                // The link, rewritten or not, is opened through a chooser as a plain VIEW intent.
                activity.startActivity(Intent.createChooser(appIntent, null));

            } else if (messageType.equalsIgnoreCase("openStore")) {
                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                String appIdentifier = JsonUtils.getString(messageBodyJson.get("appIdentifier"), null);

                // A missing or empty identifier falls back to this app's own package, so the store
                // opens on this app's page.
                if (TextUtils.isEmpty(appIdentifier))
                    appIdentifier = activity.getPackageName();

                try {
                    // The market: scheme needs a store app. Without one, startActivity throws, and
                    // the catch opens the store's https page through a chooser.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=" + appIdentifier)));
                } catch (Exception anfe) {
                    Intent appIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + appIdentifier));
                    activity.startActivity(Intent.createChooser(appIntent, null));
                }
            } else if (messageType.equalsIgnoreCase("openPdf")) {
                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                final long callbackId = messageBodyJson.get("callbackId").getAsLong();
                String fileName = messageBodyJson.get("fileName").getAsString();

                // The pending PDF is read and then cleared before use, so a second openPdf message
                // will not reuse the same content.
                String pendingPdf = MainActivity.getPendingPdf(activity);

                MainActivity.clearPendingPdf(activity, null);

                // The suffix check is case-sensitive: "Report" becomes "Report.pdf", and
                // "Report.PDF" becomes "Report.PDF.pdf".
                if (!fileName.endsWith(".pdf"))
                    fileName = fileName + ".pdf";

                // FLAG_GRANT_READ_URI_PERMISSION lets the chosen viewer read the shared file's
                // URI. The page gets success only when some viewer resolves.
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setDataAndType(ShareProvider.createSharedFile(activity, fileName, pendingPdf), "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (activity.getPackageManager().resolveActivity(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    MainActivity.resolveSuccess(activity, callbackId, null);
                    activity.startActivity(Intent.createChooser(pdfIntent, null));
                } else {
                    MainActivity.resolveError(activity, callbackId, null);
                }
            } else if (messageType.equalsIgnoreCase("openImage")) {
                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                final long callbackId = messageBodyJson.get("callbackId").getAsLong();
                String fileName = messageBodyJson.get("fileName").getAsString();

                // The pending image is taken and cleared, as in openPdf, so each stored image is
                // opened once.
                String pendingOpenImage = MainActivity.getPendingOpenImage(activity);

                MainActivity.clearPendingOpenImage(activity, null);

                // As with PDFs, the check is case-sensitive; "photo" becomes "photo.png".
                if (!fileName.endsWith(".png"))
                    fileName = fileName + ".png";

                Uri mediaStorageUri = ShareProvider.createSharedFile(activity, fileName, pendingOpenImage);

                Intent openImageIntent = new Intent(Intent.ACTION_VIEW).
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                        setDataAndType(mediaStorageUri, "image/*").
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // A send intent is built for the same URI so that viewing and sharing can be
                // offered together.
                Intent shareImageIntent = new Intent(Intent.ACTION_SEND).
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                        putExtra(Intent.EXTRA_STREAM, mediaStorageUri).
                        setType("image/*").
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                PackageManager packageManager = activity.getPackageManager();
                List<ResolveInfo> openImageList = packageManager.queryIntentActivities(openImageIntent, PackageManager.MATCH_DEFAULT_ONLY);
                List<ResolveInfo> shareImageList = packageManager.queryIntentActivities(shareImageIntent, PackageManager.MATCH_DEFAULT_ONLY);

                // With both viewers and share targets, one combined chooser opens. With only one
                // kind, a plain chooser for that kind opens. With neither, an error reply is sent.
                // Success is sent before the chooser starts in each of the three success cases.
                if (openImageList.size() > 0 && shareImageList.size() > 0) {
                    MainActivity.resolveSuccess(activity, callbackId, null);
                    SpannableString viewLabel = new SpannableString(activity.getString(R.string.intent_label_view_suffix));
                    // The view suffix is coloured gray over its full length, so it stands apart
                    // from the app name it is joined to.
                    viewLabel.setSpan(new ForegroundColorSpan(Color.GRAY), 0, viewLabel.length(), 0);
                    List<Parcelable> viewIntentList = new ArrayList<>();
                    for (ResolveInfo resolveInfo : openImageList) {
                        // Each viewer gets an explicit component, so it opens directly as its own
                        // entry in the chooser.
                        Intent labeledIntent = new Intent(Intent.ACTION_VIEW).
                                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                                setDataAndType(mediaStorageUri, "image/*").
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).
                                setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                        // The entry's label is the app's label followed by the gray suffix, and
                        // the app's icon is kept.
                        LabeledIntent mergedIntent = new LabeledIntent(labeledIntent, resolveInfo.activityInfo.packageName,
                                TextUtils.concat(resolveInfo.activityInfo.loadLabel(packageManager), viewLabel), resolveInfo.activityInfo.icon);
                        viewIntentList.add(mergedIntent);
                    }
                    // the share chooser also lists the viewer apps, labelled with the view suffix
                    Intent openAndShareIntent = Intent.createChooser(shareImageIntent, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, viewIntentList.toArray(new Parcelable[0]));
                    activity.startActivity(openAndShareIntent);
                } else if (openImageList.size() > 0) {
                    MainActivity.resolveSuccess(activity, callbackId, null);
                    activity.startActivity(Intent.createChooser(openImageIntent, null));
                } else if (shareImageList.size() > 0) {
                    MainActivity.resolveSuccess(activity, callbackId, null);
                    activity.startActivity(Intent.createChooser(shareImageIntent, null));
                } else {
                    MainActivity.resolveError(activity, callbackId, null);
                }
            } else if (messageType.equalsIgnoreCase("openSettings")) {
                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                // A missing section becomes "" and lands in the final else, the same as any
                // unknown value.
                String section = JsonUtils.getString(messageBodyJson.get("section"), "");

                Intent intent = new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // "root" opens general settings, "location" opens location sources, and "touchID"
                // opens security settings. Anything else opens this app's details page, addressed
                // by a package: URI.
                if (section.equalsIgnoreCase("root")) {
                    intent.setAction(Settings.ACTION_SETTINGS);
                } else if (section.equalsIgnoreCase("location")) {
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                } else if (section.equalsIgnoreCase("touchID")) {
                    intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
                } else {
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + activity.getPackageName()));
                }
                activity.startActivity(intent);

            } else if (messageType.equalsIgnoreCase("setQuickActions")) {
                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                // The whole body goes to setQuickActions; no reply is sent.
                MainActivity.setQuickActions(activity, messageBodyJson);

            } else if (messageType.equalsIgnoreCase("canAuthenticateWithBiometrics")) {

                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                final long callbackId = messageBodyJson.get("callbackId").getAsLong();

                FingerprintManagerCompat biometricHelper = FingerprintManagerCompat.from(activity);

                JsonObject jsonError = null;

                // Hardware is checked before enrollment, so a device without a sensor reports
                // "touchIDNotAvailable" and never "touchIDNotEnrolled".
                if (!biometricHelper.isHardwareDetected()) {
                    jsonError = new JsonObject();
                    jsonError.addProperty("error", "touchIDNotAvailable");
                } else if (!biometricHelper.hasEnrolledFingerprints()) {
                    jsonError = new JsonObject();
                    jsonError.addProperty("error", "touchIDNotEnrolled");
                } else {
                    jsonError = null;
                }

                // The answer is always a success reply. A non-null payload such as
                // {"error":"touchIDNotEnrolled"} tells the page why biometrics cannot be used, and
                // a null payload means they can.
                MainActivity.resolveSuccess(activity, callbackId, jsonError);

            } else if (messageType.equalsIgnoreCase("authenticateWithBiometrics")) {

                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                final long callbackId = messageBodyJson.get("callbackId").getAsLong();

                final String title = messageBodyJson.get("title").getAsString();
                final String message = messageBodyJson.get("message").getAsString();

                // showFallback is optional and defaults to false, while "title" and "message" are
                // required.
                final boolean showFallback = JsonUtils.getBoolean(messageBodyJson.get("showFallback"), false);


                FingerprintManagerCompat biometricHelper = FingerprintManagerCompat.from(activity);

                // Unlike the check-only message above, a missing sensor or enrollment is sent as
                // an error reply here, and the method returns before any dialog is made.
                if (!biometricHelper.isHardwareDetected()) {
                    MainActivity.resolveError(activity, callbackId, "touchIDNotAvailable");
                    return false;
                }

                if (!biometricHelper.hasEnrolledFingerprints()) {
                    MainActivity.resolveError(activity, callbackId, "touchIDNotEnrolled");
                    return false;
                }

                NativeCallbacks authenticationDialog = new NativeCallbacks();
                Bundle extras = new Bundle();
                extras.putLong("tag", callbackId);
                extras.putString("title", title);
                // The page's "message" is passed to the dialog under the key "description".
                extras.putString("description", message);
                extras.putBoolean("showFallback", showFallback);
                authenticationDialog.setArguments(extras);
                // The dialog carries the callbackId in its arguments under "tag". No reply is sent
                // from here.
                authenticationDialog.show(activity.getSupportFragmentManager(), "fingerprintAuthenticationDialog");

            } else if (messageType.equalsIgnoreCase("share")) {
                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();
                // "data" must be an object and "type" a string; data's "title" is optional.
                JsonObject data = messageBodyJson.get("data").getAsJsonObject();
                String title = JsonUtils.getString(data.get("title"), null);

                String shareMessage = MainActivity.buildShareMessage(activity, data, messageBodyJson.get("type").getAsString());

                String pendingShareImage = null;
                Uri mediaStorageUri = null;
                // A pending share image is used at most once: it is cleared right away and written
                // to a file, which is given a sharable URI.
                if ((pendingShareImage = MainActivity.getPendingShareImage(activity)) != null) {

                    MainActivity.clearPendingShareImage(activity, null);

                    String fileName;
                    // The file is named after the title when there is one, e.g. "Receipt" gives
                    // "Receipt.png"; otherwise it is "share.png".
                    if (!TextUtils.isEmpty(title))
                        fileName = title + ".png";
                    else
                        fileName = "share.png";

                    mediaStorageUri = ShareProvider.createSharedFile(activity, fileName, pendingShareImage);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                // The same text also goes under "sms_body", an extra read by messaging apps.
                shareIntent.putExtra("sms_body", shareMessage);

                if (!TextUtils.isEmpty(title))
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);

                if (mediaStorageUri != null)
                    shareIntent.putExtra(Intent.EXTRA_STREAM, mediaStorageUri).setType("image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                else
                    shareIntent.setType("text/plain");

                activity.startActivity(Intent.createChooser(shareIntent, null));
            } else if (messageType.equalsIgnoreCase("takePicture")) {
                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                final long callbackId = messageBodyJson.get("callbackId").getAsLong();

                // frontCamera is optional and defaults to false.
                final boolean frontCamera = JsonUtils.getBoolean(messageBodyJson.get("frontCamera"), false);

                MainActivity.requestPermission(activity, Manifest.permission.CAMERA, new MainActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {

                        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        if (frontCamera)
                            pictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);

                        // The capture intent is started only if some camera activity resolves;
                        // otherwise the error code "generic" is sent.
                        if (activity.getPackageManager().resolveActivity(pictureIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            // The callbackId is stored on the activity before launching. The
                            // capture uses request code 1, which lets the result be tied back to
                            // this request.
                            activity.pendingCallbackId = callbackId;
                            activity.startActivityForResult(Intent.createChooser(pictureIntent, null), 1);
                        } else {
                            activity.sendError(callbackId, "generic");
                        }
                    }

                    @Override
                    public void onDenied() {
                        // A denied camera permission uses the same code as in the
                        // augmented-reality branch.
                        activity.sendError(callbackId, "deviceCameraAccessNotAuthorized");
                    }
                });

            } else if (messageType.equalsIgnoreCase("selectPicture")) {
                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                final long callbackId = messageBodyJson.get("callbackId").getAsLong();

                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                if (activity.getPackageManager().resolveActivity(pickIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    // The id is stored through a static setter, and the pick is launched with
                    // request code 2, distinct from the capture's code 1.
                    MainActivity.setPendingCallbackId(activity, callbackId);
                    activity.startActivityForResult(pickIntent, 2);
                } else {
                    MainActivity.resolveError(activity, callbackId, "generic");
                }
            } else if (messageType.equalsIgnoreCase("getHashForSSLPinning")) {

                JsonObject messageBodyJson = JsonParser.parseString(messageBody).getAsJsonObject();

                final long callbackId = messageBodyJson.get("callbackId").getAsLong();

                // The hash is sent when the task ends, so the main thread does not wait for it.
                CertificatePinTask sslPinningHashTask = new CertificatePinTask() {
                    @Override
                    protected void onPostExecute(String result) {
                        JsonObject resultJsonObject = new JsonObject();
                        // The task's string result is wrapped as {"result": …} and sent as the
                        // success payload.
                        resultJsonObject.addProperty("result", result);

                        MainActivity.resolveSuccess(activity, callbackId, resultJsonObject);
                    }
                };
                // The activity is passed to execute as the task's input. This branch sends no
                // reply itself; the reply comes from onPostExecute above.
                sslPinningHashTask.execute(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // False is returned here for every handled or unknown type, as well as after a swallowed
        // exception.
        return false;
    }
}
