/*
 * Gathers helpers for logging, battery reporting and the access-validation request. validateAccess
 * ties them together. It checks connectivity, shows a progress dialog, builds an
 * AccessValidationInfo from the event, session, door and device state, picks one of three
 * endpoints by the build's app type, and enqueues the call. On a response it sends the user to
 * login on a 401 or opens ValidationResultActivity otherwise, and appends a line to a daily log
 * file; on failure it logs and opens the result screen with a null result.
 */
package pt.telnotec.accesscontrolapp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import pt.telnotec.accesscontrolapp.BuildConfig;
import pt.telnotec.accesscontrolapp.EnumAppType;
import pt.telnotec.accesscontrolapp.Models.AccessValidationInfo;
import pt.telnotec.accesscontrolapp.Models.AccessValidationResult;
import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Enums;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.activities.LoginActivity;
import pt.telnotec.accesscontrolapp.activities.ValidationResultActivity;
import pt.telnotec.accesscontrolapp.network.TelnotecACApi;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class Utils {
    /**
     * Gates only logMessage; logToFile writes regardless.
     */
    private static boolean logOn = true;
    /**
     * Value is in milliseconds and is not read in these methods.
     */
    public static int timeoutScreenExit = 10 * 1000; //10 seconds

    public static void logMessage(String message) {
        if (logOn)
            Log.d("TelnotecCA", message);
    }

    /**
     * Each call opens the day's file in append mode, writes one "time; function; message" line and
     * closes it. The file name comes from the date pattern, so a new file starts each day.
     */
    public static void logToFile(String function, String message) {
        Date currentDate = new Date();
        SimpleDateFormat sdflogEntry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        File root = Environment.getExternalStorageDirectory();
        SimpleDateFormat sdflogFile = new SimpleDateFormat("yyyy-MM-dd");
        String fileName = sdflogFile.format(currentDate) + "_Logs.txt";
        File dir = new File (root.getAbsolutePath() + "/BlueCAfullLocalcap");
        // mkdirs does nothing when the folder already exists, and its result is not checked.
        dir.mkdirs();
        File file = new File(dir, fileName);
        try {
            FileOutputStream f = new FileOutputStream(file, true);
            PrintWriter pw = new PrintWriter(f);
            pw.println(sdflogEntry.format(currentDate) + "; " + function + "; " + message);
            pw.flush();
            pw.close();
            f.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int getBatteryLevel(Context ctx) {
        // Registering a null receiver returns the last battery broadcast without keeping a
        // registration.
        Intent batteryIntent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Missing extras or a zero scale would make the division meaningless, so the top level 5
        // is reported instead.
        if (level == -1 || scale == -1 || scale == 0) {
            return 5; // Unknown level: report a full battery
        }

        // For example, level 45 with scale 100 gives 0.45, which falls in the 0.4 to 0.6 band and
        // yields 3.
        float battery = ((float) level / (float) scale);

        int batteryLevel;
        // The bands are 0.2 wide; anything below 0.2 gives 1.
        if (battery >= 0.8)
            batteryLevel = 5;
        else if (battery >= 0.6 && battery < 0.8)
            batteryLevel = 4;
        else if (battery >= 0.4 && battery < 0.6)
            batteryLevel = 3;
        else if (battery >= 0.2 && battery < 0.4)
            batteryLevel = 2;
        else
            batteryLevel = 1;

        return batteryLevel;
    }


    public static void validateAccess(final AppCompatActivity ctx, final Event selectedEvent, final String tagCode, final Integer sessionId, final Door door, final Integer state
            , Enums.ScanType scanType, final Enums.TagType tagType, final boolean readFromCamera) {
        final TelnotecACApi acApi = MemoryData.getInstance().getApi();

        // When offline, NetworkUtils has already shown its dialog, and no request or result screen
        // follows.
        if (NetworkUtils.checkInternetConnection(ctx)) {
            final ProgressDialog progress = new ProgressDialog(ctx);
            progress.setMessage(ctx.getString(R.string.loading));
            progress.show();

            String authorization = "Bearer " + Preferences.getString(ctx, Preferences.ACCESS_TOKEN, "");
            // The terminal id and event type are sent as fixed values.
            Integer terminalId = 0;
            String terminalSerialNumber = Build.SERIAL;  //String: phone serial number
            Integer eventType = 1;
            Integer terminalBatteryLevel = Utils.getBatteryLevel(ctx); //Integer: Level betwen 1 to 5. 5 means full battery

            // Tag and scan types are sent as enum ordinals, so reordering the constants in
            // Enums.TagType or Enums.ScanType changes the numbers the server receives.
            AccessValidationInfo accessValidationInfo = new AccessValidationInfo(selectedEvent.eventId, sessionId, door.doorId, tagCode, state,
                    tagType.ordinal(),
                    scanType.ordinal(),
                    terminalId, terminalSerialNumber, terminalBatteryLevel, eventType,
                    1);

            Log.i("BlueCA", new Gson().toJson(accessValidationInfo));

            Call<AccessValidationResult> call;
            String callName;
            // Builds that are neither EXPRESS nor ACTIVATE_TAG fall through to the integrated
            // validation endpoint.
            if (BuildConfig.APP_TYPE == EnumAppType.EXPRESS)
            {
                call = acApi.validateExpressAccess(authorization, accessValidationInfo);
                callName = "ValidateExpressAccess";
            }
            else if (BuildConfig.APP_TYPE == EnumAppType.ACTIVATE_TAG)
            {
                call = acApi.activateTagSlot(authorization, accessValidationInfo);
                callName = "ActivateTagSlot";
            }
            else
            {
                call = acApi.validateIntegratedAccess(authorization, accessValidationInfo);
                callName = "ValidateIntegratedAccess";
            }

            // The anonymous callback can only read final locals, so callName is copied here.
            final String name = callName;

            call.enqueue(new Callback<AccessValidationResult>() {
                @Override
                public void onResponse(Call<AccessValidationResult> call, Response<AccessValidationResult> response) {
                    // The progress dialog is dismissed before any navigation so it does not stay
                    // over the next screen.
                    progress.dismiss();
                    // A 401 means the saved token was rejected; the user goes to login and no
                    // result screen opens. For other unsuccessful codes Retrofit gives a null
                    // body, so the result screen receives null.
                    if (response.code() == 401)
                        gotToLogin(ctx);
                    else
                        ValidationResultActivity.newInstance(ctx, response.body(), tagCode, state, tagType, readFromCamera, selectedEvent, sessionId, door);

                    //Log the result to file
                    Gson gson = new Gson();
                    // The body is copied through the AccessValidationResult constructor with false
                    // before serializing; a null body is logged as "null".
                    String resultJson = gson.toJson(response.body() == null ? null : new AccessValidationResult(response.body(), false));
                    Utils.logToFile("ValidationUtils", name + " for tagCode=" + tagCode + " with code=" + response.code() + " and response=" + resultJson);
                }

                @Override
                public void onFailure(Call<AccessValidationResult> call, Throwable t) {
                    progress.dismiss();

                    String throwableInfo = "empty";
                    if (t != null)
                        throwableInfo = "'message':" + t.getMessage() + " 'cause':" + t.getCause() + " 'toString':" + t.toString();

                    Utils.logToFile("ValidationUtils", name + " for tagCode=" + tagCode + " failed with Throwable={" + throwableInfo + "}");
                    // A failed call opens the result screen with a null result, the same as an
                    // unsuccessful response.
                    ValidationResultActivity.newInstance(ctx, null, tagCode, state, tagType, readFromCamera, selectedEvent, sessionId, door);
                }
            });
        }
    }

    public static void gotToLogin(Context ctx) {
        Intent intent = new Intent(ctx, LoginActivity.class);
        // The two flags are distinct bits, so adding them equals combining them; they clear the
        // existing activities so Back does not return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);
    }
}
