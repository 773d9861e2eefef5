/*
 * Holds app-wide helpers: a private SharedPreferences opened in onCreate, the Firestore instance,
 * a connectivity check, two alert dialogs, a device id and date strings. Every date helper goes
 * through daysFromNow, which writes DATE_FORMAT in Locale.US. checkExpiredPin parses that same
 * pattern, so an expiry stored from these strings compares back correctly.
 */
package app.openconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.firestore.FirebaseFirestore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class MyVpnApp extends Application {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final int EXPIRY_DAYS = 30;
    public static final int DEMO_DAYS = 1;

    /**
     * Null until onCreate runs; it is opened under the package name in private mode.
     */
    SharedPreferences app_preference;

    @Override
    public void onCreate() {
        super.onCreate();
        app_preference = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }

    public SharedPreferences getApp_preference() {
        return app_preference;
    }

    public FirebaseFirestore getFiredbstore() {
        return FirebaseFirestore.getInstance();
    }

    public boolean IsNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline here.
        return network != null && network.isConnected();
    }

    public void invalid_pindailog(Activity activity, String message) {
        // A null listener means OK only closes the dialog.
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
    }

    public void invalid_Datedailog(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton("Settings", (dialog, which) -> activity.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS)))
                .show();
    }

    public static String UniqueDeviceId(String serial) {
        // The same build fields and serial give the same name-based UUID, so the id stays fixed on
        // one device.
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + serial;
        return UUID.nameUUIDFromBytes(device.getBytes()).toString();
    }

    public String getcurrentDate() {
        return daysFromNow(0);
    }

    public String getExpiryDate() {
        return daysFromNow(EXPIRY_DAYS);
    }

    public String getDemoDate() {
        return daysFromNow(DEMO_DAYS);
    }

    //A temporary demo PIN is tagged "N_dptemp": it runs N days
    public String getTempDemoDate(String pinTag) {
        // For "7_dptemp" the text before the first underscore is "7", giving a date seven days on;
        // a tag without a leading number throws NumberFormatException.
        return daysFromNow(Integer.parseInt(pinTag.split("_")[0].trim()));
    }

    //True while the PIN is still valid, false once its expiry date has passed
    public boolean checkExpiredPin(String expdate, boolean demo, String pintag) {
        try {
            // The comparison is strict, so a current time equal to the expiry already counts as
            // expired; an unparseable string gives false.
            return new Date().before(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(expdate));
        } catch (ParseException e) {
            return false;
        }
    }

    public String generate_expirystring() {
        // With no stored expiry the text ends right after "until".
        return "PIN valid until " + app_preference.getString("pinexpirydata", "");
    }

    private String daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over into later months and years and keeps the current time
        // of day in the default time zone.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(calendar.getTime());
    }
}
