/*
 * Checks, requests and explains Android runtime permissions for one activity in named groups:
 * storage, location, camera and nearby Wi-Fi. requestPermissionsFor records the group in the
 * static currentPermissionType. checkAndRequestPermissions then gathers the denied permissions
 * into the static pendingPermissions and launches the system prompt. The outcome is expected
 * through onRequestPermissionsResult, and the return from settings through onBackFromSettings.
 * Flags and a rejection counter stored per group through SharedPrefUtil decide when the prompt is
 * skipped in favour of a dialog that leads to app settings.
 */
package app.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.coloros.musiclink.R;

import java.util.ArrayList;
import java.util.List;

import app.dialog.AlertDialogBuilder;

public class RuntimePermissionAlert {
    private static final String TAG = "RuntimePermissionAlert";
    /**
     * Run whenever a whole group turns out granted; it may be null, and each call site checks for
     * that.
     */
    public PermissionCallback callback;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult inspects only results
     * that carry it.
     */
    public static final int PERMISSIONS_REQUEST = 1001;
    public Activity activity;
    public String caesuraSign;
    public interface PermissionCallback {
        void onPermissionGranted();
    }

    /**
     * Static, so every instance shares it: each checkAndRequestPermissions call refills it with
     * the permissions still denied, and buildCameraDialogText and buildNearbyWifiDialogText read
     * it later to choose the dialog text.
     */
    public static final ArrayList<String> pendingPermissions = new ArrayList<>();
    public static final String CAMERA_PERMISSION = "android.permission.CAMERA";
    /**
     * Camera group; buildCameraDialogText compares its length of three with the denied count to
     * pick the combined camera-and-location message.
     */
    public static final String[] cameraPermissions = {CAMERA_PERMISSION,Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final int[] permissionLabelIds = new int[]{
            R.string.color_runtime_read_external_storage,
            R.string.color_runtime_write_external_storage,
            R.string.color_runtime_access_fine_location,
            R.string.color_runtime_camera
    };
    public static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String PERMISSION_NEARBY_WIFI_DEVICES = "android.permission.NEARBY_WIFI_DEVICES";
    /**
     * Nearby Wi-Fi group of two permissions; buildNearbyWifiDialogText compares its length with
     * the denied count.
     */
    public static final String[] nearbyWifiPermissions = {Manifest.permission.READ_MEDIA_AUDIO,PERMISSION_NEARBY_WIFI_DEVICES};
    /**
     * Group keys accepted by requestPermissionsFor; each key also prefixes the stored rejection
     * counter, so location rejections are counted under "location_RejcetCount".
     */
    private static final String STORAGE = "storage";
    private static final String LOCATION = "location";
    private static final String NEARBY_WIFI = "nearby_wifi";
    private static final String CAMERA = "camera";
    /**
     * Static group picked by the last requestPermissionsFor call; result handling, the guide
     * dialog and onBackFromSettings all switch on it. While it is still empty, those switches fall
     * to default, so the dialog would get an empty title and message.
     */
    public static String currentPermissionType = "";
    public RuntimePermissionAlert(Activity activity, PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.caesuraSign = activity.getString(R.string.caesura_sign);
    }

    /**
     * Returns true only when nothing in permissions is denied, after running the callback. It
     * returns false both when the system prompt is launched and when a stored flag diverts to the
     * guide dialog; the real outcome then arrives through onRequestPermissionsResult.
     */
    public final boolean checkAndRequestPermissions(Activity activity, String[] permissions) {
        // Cleared first so the shared list holds only this call's denied permissions.
        pendingPermissions.clear();
        collectDeniedPermissions(activity, pendingPermissions, permissions);
        Logger.debug(TAG, "checkPermission: mRequestPermissionList " + pendingPermissions.size());
        if (!pendingPermissions.isEmpty()) {
            // Checks the flags of every permission in the group, granted ones included, so one
            // stored value other than "true" shows the settings dialog instead of the prompt.
            if (isPermissionPermanentlyDenied(permissions)) {
                return false;
            }

            String[] requestList = new String[pendingPermissions.size()];
            for(int i = 0; i< pendingPermissions.size(); i++){
                requestList[i] = pendingPermissions.get(i);
            }
            activity.requestPermissions(requestList, PERMISSIONS_REQUEST);
            return false;
        } else {
            if (callback != null) {
                callback.onPermissionGranted();
            }
            return true;
        }
    }

    /**
     * Appends each permission that is not granted to destList in input order, without removing
     * duplicates. Null or empty permissions add nothing; a null destList still runs the checks but
     * collects nothing.
     */
    public final void collectDeniedPermissions(Context context, List<String> destList, String[] permissions) {
        if (permissions == null || permissions.length <= 0) {
            return;
        }

        for (String permission : permissions) {
            int permResult = context.checkSelfPermission(permission);
            if (permResult != PackageManager.PERMISSION_GRANTED && destList != null) {
                destList.add(permission);
            }
        }
    }

    /**
     * True only when every storage permission for the running API level is granted; the loop
     * checks all of them rather than stopping at the first denial.
     */
    public boolean hasStoragePermissions(Context context) {
        String[] permissions = getStoragePermissions();
        boolean result = true;
        for (String permission : permissions) {
            int permResult = context.checkSelfPermission(permission);
            if (permResult != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }
        return result;
    }


    /**
     * Reads the flag stored under each permission name. No stored value (null) or "true" lets the
     * request go ahead; anything else, such as the "false" written by clearPermissionFlag, opens
     * the guide dialog and stops at the first match. For example, after two rejections of the
     * camera group CAMERA is stored as "false", so the next camera request shows the dialog
     * without prompting.
     */
    public final boolean isPermissionPermanentlyDenied(String[] permissions) {
        for (String permission : permissions) {
                Object state = SharedPrefUtil.getPrefValue(permission, null);
                Logger.debug(TAG, "containsPermissionsKey " + permission + ": " + state);
                if (state != null && !"true".equals(state)) {
            showGuideSettingsDialog();
            return true;
        }
        }
        return false;
    }
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allPermissionGranted = true;
        // For any request code other than PERMISSIONS_REQUEST the flag stays true, so the
        // callback still runs below.
        if (PERMISSIONS_REQUEST == requestCode) {
            // An empty result means the request was interrupted; the method returns without the
            // callback and without changing any counter.
            if (grantResults.length <= 0) {
                Logger.i(TAG, "requestPermissionsResult PERMISSIONS_REQUEST is empty!");
                return;
            }
            ArrayList<String> permanentlyDeniedPermissions = new ArrayList<>();
            ArrayList<String> deniedPermissions = new ArrayList<>();
            for (int i = 0; i < grantResults.length; i++) {
                Logger.debug(TAG, "requestPermissionsResult " + permissions[i] + " : " + grantResults[i]);
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allPermissionGranted = false;
                    String cur = permissions[i];
                    deniedPermissions.add(cur);
                    // An IllegalArgumentException from the rationale check is swallowed, which
                    // leaves that permission only in the plain denied list.
                    try {
                        // For a denied permission whose rationale is not to be shown, the system
                        // no longer prompts, so the permission counts as permanently denied.
                        if (!activity.shouldShowRequestPermissionRationale(cur)) {
                            permanentlyDeniedPermissions.add(cur);
                        }
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
            // A permanent denial goes straight to the guide dialog and leaves the rejection
            // counter untouched.
            boolean permissionsPermanentlyDenied = !permanentlyDeniedPermissions.isEmpty();
            if (permissionsPermanentlyDenied) {
                Logger.debug(TAG, "requestPermissionsResult: " + currentPermissionType + " Cancel");
                showGuideSettingsDialog();
            } else {
                if (!allPermissionGranted) {
                    // From the second rejection on, reset the stored flags and guide the user to the settings
                    String rejectKey = currentPermissionType + "_RejcetCount";
                    // Trace: the first denial of a group reads 0 and stores 1, which only logs.
                    // The next denial stores 2 and reaches the limit, so the denied permissions
                    // get the "false" flag that makes isPermissionPermanentlyDenied divert later
                    // requests of that group.
                    int rejectCount = SharedPrefUtil.getPrefValue(rejectKey, 0).intValue();
                    rejectCount++;
                    SharedPrefUtil.put(rejectKey, rejectCount);
                    Logger.debug(TAG, "requestPermissionsResult " + currentPermissionType + " RejcetCount : " + rejectCount);
                    if (rejectCount >= 2) {
                        clearRejectedPermissions(deniedPermissions);
                        showGuideSettingsDialog();
                    } else {
                        Logger.debug(TAG, "requestPermissionsResult " + currentPermissionType + " Rejcet");
                    }
                }
            }
        }
        // For a full grant the callback runs, and for the storage group "qr_wifi" is also stored
        // as true.
        if (allPermissionGranted) {
            if (callback != null) {
                callback.onPermissionGranted();
            }
            if (STORAGE.equals(currentPermissionType)) {
                SharedPrefUtil.put("qr_wifi", true);
            }
        }
    }

    /**
     * Records the group before checking, because the result handler, the guide dialog and
     * onBackFromSettings read currentPermissionType later. An unknown key returns false without
     * changing the group or requesting anything.
     */
    public boolean requestPermissionsFor(String permissionType) {
        boolean result = false;
        switch (permissionType) {
            case STORAGE:
                currentPermissionType = STORAGE;
                result = checkAndRequestPermissions(activity, getStoragePermissions());
                break;
            case LOCATION:
                currentPermissionType = LOCATION;
                result = checkAndRequestPermissions(activity, locationPermissions);
                break;
            case CAMERA:
                currentPermissionType = CAMERA;
                result = checkAndRequestPermissions(activity, cameraPermissions);
                break;
            case NEARBY_WIFI:
                currentPermissionType = NEARBY_WIFI;
                result = checkAndRequestPermissions(activity, nearbyWifiPermissions);
                break;
            default:
                break;
        }
        return result;
    }
    /**
     * The storage group depends on the API level. From TIRAMISU on it is READ_MEDIA_AUDIO plus
     * both location permissions (three entries). Below that it is read and write external storage
     * plus both location permissions (four entries). Each call builds a new array.
     */
    public static String[] getStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_AUDIO,Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
        } else {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
        }
    }

    /**
     * Stores the string "false" under the permission name, which isPermissionPermanentlyDenied
     * treats as denied.
     */
    public static void clearPermissionFlag(String permission) {
        SharedPrefUtil.put(permission, "false");
    }

    /**
     * Flags each listed permission through clearPermissionFlag; an empty list does nothing.
     */
    public final void clearRejectedPermissions(ArrayList<String> deniedPermissions) {
        if (deniedPermissions.isEmpty()) return;
        deniedPermissions.forEach(RuntimePermissionAlert::clearPermissionFlag);
    }

    /**
     * Marks a fixed set of permissions per group as "true" so that isPermissionPermanentlyDenied
     * lets them through again; the nearby Wi-Fi group and unknown keys write nothing.
     * onBackFromSettings calls it before writing the flags of the whole group.
     */
    public void applyPermissionSettings() {
        Logger.e(TAG, "setRuntimePermissions " + currentPermissionType);
        switch (currentPermissionType) {
            case STORAGE:
                SharedPrefUtil.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "true");
                SharedPrefUtil.put(Manifest.permission.READ_EXTERNAL_STORAGE, "true");
                SharedPrefUtil.put(Manifest.permission.ACCESS_FINE_LOCATION, "true");
                break;
            case CAMERA:
                SharedPrefUtil.put(Manifest.permission.CAMERA, "true");
                SharedPrefUtil.put(Manifest.permission.ACCESS_FINE_LOCATION, "true");
                break;
            case LOCATION:
                SharedPrefUtil.put(Manifest.permission.ACCESS_FINE_LOCATION, "true");
                break;
            default:
                break;
        }
    }
    /**
     * Back from the settings screen (request 1002): when the current group is granted now, the
     * stored flag of each of its permissions is set back, besides those applyPermissionSettings
     * sets, and the callback runs.
     */
    public void onBackFromSettings() {
        String[] permissions;
        // An empty or unknown group returns at once, with no flags written and no callback.
        switch (currentPermissionType) {
            case STORAGE:
                permissions = getStoragePermissions();
                break;
            case LOCATION:
                permissions = locationPermissions;
                break;
            case CAMERA:
                permissions = cameraPermissions;
                break;
            case NEARBY_WIFI:
                permissions = nearbyWifiPermissions;
                break;
            default:
                return;
        }
        ArrayList<String> denied = new ArrayList<>();
        collectDeniedPermissions(activity, denied, permissions);
        // If anything is still denied after settings, nothing is stored and the callback does not
        // run.
        if (denied.isEmpty()) {
            applyPermissionSettings();
            for (String permission : permissions) {
                SharedPrefUtil.put(permission, "true");
            }
            if (callback != null) {
                callback.onPermissionGranted();
            }
        }
    }

    /**
     * Request code of the permission-management screen; only the first attempt in openAppSettings
     * uses it.
     */
    private static final int REQUEST_CODE_APP_MANAGE_PERMISSIONS = 1002;
    /**
     * Tries the system permission-management screen for this package through
     * startActivityForResult. If starting it throws, the app details settings screen opens instead
     * through startActivity, which sends back no result with code 1002.
     */
    public void openAppSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.MANAGE_APP_PERMISSIONS");
            intent.putExtra(Intent.EXTRA_PACKAGE_NAME, activity.getApplicationContext().getPackageName());
            activity.startActivityForResult(intent, REQUEST_CODE_APP_MANAGE_PERMISSIONS);
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
        }
    }

    /**
     * Builds the title and message for currentPermissionType, then shows a non-cancelable dialog.
     * Its positive button opens app settings and its negative button only dismisses it. The camera
     * and nearby Wi-Fi texts depend on which members of pendingPermissions are still denied.
     */
    public final void showGuideSettingsDialog() {
        Logger.e(TAG, "showGuideSettingsDialog ");
        String title = "";
        StringBuilder sb = new StringBuilder();
        SpannableStringBuilder style = new SpannableStringBuilder();
        switch (currentPermissionType) {
            case STORAGE:
                // The same level getStoragePermissions switches on, so the text matches the
                // permissions that were requested.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    title = activity.getString(R.string.color_runtime_no_title, activity.getString(R.string.color_runtime_name_storage_t));
                    style.append(activity.getString(R.string.color_runtime_storage_t, activity.getString(R.string.app_name)));
                }else {
                    title = activity.getString(R.string.color_runtime_no_title, activity.getString(R.string.color_runtime_name_storage));
                    style.append(activity.getString(R.string.color_runtime_storage, activity.getString(R.string.app_name)));
                }
                break;
            case CAMERA:
                title = buildCameraDialogText(sb, style);
                break;
            case LOCATION:
                title = activity.getString(R.string.color_runtime_dialog_start_title, activity.getString(R.string.color_runtime_dialog_name_location));
                sb.append(activity.getString(R.string.color_runtime_dialog_location, activity.getString(R.string.app_name)));
                style.append(sb.toString());
                break;
            case NEARBY_WIFI:
                title = buildNearbyWifiDialogText(sb, style);
                break;
            default:
                break;
        }

        // setCancelable(false) keeps outside touches from dismissing the dialog. The key listener
        // acts on Back key-down only: it finishes the whole activity and consumes the event.
        AlertDialog guideDialog = new AlertDialogBuilder(activity, R.style.Theme_COUI_Main, R.style.COUIAlertDialog_BottomWarning)
                .setTitle(title)
                .setMessage(style)
                .setPositiveButton(R.string.color_runtime_setting, new PositiveButtonOnClickListener())
                .setNegativeButton(R.string.cancel, new NegativeButtonOnClickListener())
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                            activity.finish();
                            return true;
                        } else {
                            return false;
                        }
                    }
                }).create();
        // Skipped when the activity is finishing or destroyed, since its window can no longer host
        // a dialog.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            guideDialog.show();
        }
        // The message view and buttons are styled after show because the dialog sets them up when
        // it is shown; the null checks cover the case where show was skipped.
        View view = guideDialog.findViewById(android.R.id.message);
        if(view instanceof TextView){
            TextView tv = (TextView) view;
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        int color = activity.getColor(R.color.os13_common_red);
        TextView positiveButton = guideDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(color);
        }
        TextView negativeButton = guideDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextColor(color);
        }
    }

    /**
     * Picks the camera text from the members of pendingPermissions still denied, fills sb and
     * style, and returns the title. If all three group permissions are denied, the combined
     * message shows both labels in bold. Otherwise a denied CAMERA gives the camera text and the
     * remaining case gives the location text. With nothing denied it returns an empty title and
     * leaves style empty.
     */
    public final String buildCameraDialogText(StringBuilder sb, SpannableStringBuilder style) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String v : pendingPermissions) {
            int result = activity.checkSelfPermission(v);
            if (result != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(v);
            }
        }
        if (deniedPermissions.size() <= 0) return "";
        String title;
        // Example: pending holds CAMERA and ACCESS_FINE_LOCATION, both denied. The count 2 differs
        // from 3 and CAMERA is present, so the camera-only text is used.
        if(deniedPermissions.size() == cameraPermissions.length){
            title = activity.getString(R.string.runtime_dialog_start_title);
            sb.append(activity.getString(R.string.runtime_dialog_sub_title, activity.getString(R.string.app_name)));
            // Layout built below: sub-title, blank line, camera label, its description, blank
            // line, location label, its description, each line ended by a newline.
            String separator = "\n";
            sb.append(separator);
            String cameraString = activity.getString(R.string.color_runtime_dialog_name_camera);
            sb.append(separator);
            sb.append(cameraString);
            sb.append(separator);
            sb.append(activity.getString(R.string.runtime_dialog_camera_desc));
            sb.append(separator);
            String locationString = activity.getString(R.string.color_runtime_dialog_name_location);
            sb.append(separator);
            sb.append(locationString);
            sb.append(separator);
            sb.append(activity.getString(R.string.runtime_dialog_location_desc));
            sb.append(separator);
            String userMsgStr = sb.toString();
            style.append(userMsgStr);
            // Each bold span covers the first occurrence of its label in the finished text.
            // SPAN_INCLUSIVE_EXCLUSIVE extends a span to text inserted at its start but not at its
            // end.
            int indexCameraMSG = userMsgStr.indexOf(cameraString);
            int endCameraMSG = indexCameraMSG + cameraString.length();
            style.setSpan(new StyleSpan(Typeface.BOLD), indexCameraMSG, endCameraMSG, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            int indexLocationMSG = userMsgStr.indexOf(locationString);
            int endLocationMSG = indexLocationMSG + locationString.length();
            style.setSpan(new StyleSpan(Typeface.BOLD), indexLocationMSG, endLocationMSG, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }else if(deniedPermissions.contains(CAMERA_PERMISSION)){
            title = activity.getString(R.string.color_runtime_dialog_start_title, activity.getString(R.string.color_runtime_dialog_name_camera));
            sb.append(activity.getString(R.string.color_runtime_dialog_camera, activity.getString(R.string.app_name)));
            style.append(sb.toString());
        }else{
            title = activity.getString(R.string.color_runtime_dialog_start_title, activity.getString(R.string.color_runtime_dialog_name_location));
            sb.append(activity.getString(R.string.color_runtime_dialog_location, activity.getString(R.string.app_name)));
            style.append(sb.toString());
        }
        return title;
    }

    /**
     * Works like buildCameraDialogText for the two nearby Wi-Fi permissions. Both denied gives the
     * combined message with the Wi-Fi and storage labels in bold. Otherwise a denied
     * NEARBY_WIFI_DEVICES gives the Wi-Fi text and the remaining case gives the storage text. With
     * nothing denied the title is empty.
     */
    public final String buildNearbyWifiDialogText(StringBuilder sb, SpannableStringBuilder style) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String v : pendingPermissions) {
            int result = activity.checkSelfPermission(v);
            if (result != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(v);
            }
        }
        if (deniedPermissions.size() <= 0) return "";
        String title;
        if(deniedPermissions.size() == nearbyWifiPermissions.length){
            title = activity.getString(R.string.runtime_dialog_start_title);
            sb.append(activity.getString(R.string.runtime_dialog_sub_title, activity.getString(R.string.app_name)));
            String separator = "\n";
            sb.append(separator);
            String wifiString = activity.getString(R.string.color_runtime_name_nearby_wifi);
            sb.append(separator);
            sb.append(wifiString);
            sb.append(separator);
            sb.append(activity.getString(R.string.runtime_dialog_nearby_wifi_desc));
            sb.append(separator);
            String storageString = activity.getString(R.string.color_runtime_name_storage_t);
            sb.append(separator);
            sb.append(storageString);
            sb.append(separator);
            sb.append(activity.getString(R.string.runtime_dialog_music_desc));
            sb.append(separator);
            String userMsgStr = sb.toString();
            style.append(userMsgStr);
            // As above, the bold ranges start at the first occurrence of each label in the built
            // text.
            int indexWifiMSG = userMsgStr.indexOf(wifiString);
            int endWifiMSG = indexWifiMSG + wifiString.length();
            style.setSpan(new StyleSpan(Typeface.BOLD), indexWifiMSG, endWifiMSG, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            int indexStorageMSG = userMsgStr.indexOf(storageString);
            int endStorageMSG = indexStorageMSG + storageString.length();
            style.setSpan(new StyleSpan(Typeface.BOLD), indexStorageMSG, endStorageMSG, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }else if(deniedPermissions.contains(PERMISSION_NEARBY_WIFI_DEVICES)){
            title = activity.getString(R.string.color_runtime_dialog_start_title, activity.getString(R.string.color_runtime_name_nearby_wifi));
            sb.append(activity.getString(R.string.color_runtime_nearby_wifi, activity.getString(R.string.app_name)));
            style.append(sb.toString());
        }else{
            title = activity.getString(R.string.color_runtime_dialog_start_title, activity.getString(R.string.color_runtime_name_storage_t));
            sb.append(activity.getString(R.string.color_runtime_storage_t, activity.getString(R.string.app_name)));
            style.append(sb.toString());
        }
        return title;
    }

    public static Activity getActivity(RuntimePermissionAlert runtimePermissionAlert) {
        return runtimePermissionAlert.activity;
    }

    /**
     * Positive button of the guide dialog; it leads to openAppSettings, whose first attempt uses
     * request code 1002.
     */
    private class PositiveButtonOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            openAppSettings();
        }
    }

    /**
     * The negative button only closes the dialog; unlike Back, it leaves the activity running.
     */
    private class NegativeButtonOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
