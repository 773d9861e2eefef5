/*
 * Runs the PIN login screen of a VPN client. The screen refuses to start unless the device uses
 * automatic date and time. It saves the Firebase instance token for later use. It either trusts a
 * PIN cached in preferences or checks the PIN against Firestore. The button handler calls
 * VerifyMyPIN, which reads the PIN's document and one or two reseller documents to decide
 * eligibility, then hands off to security_check. security_check checks and updates the PIN's
 * activation state, gathers the group's active servers into JSON, and saves them with the PIN,
 * expiry and login flags. It then reads the app's limits and opens MainActivity. The callbacks
 * share the HUD, the enter button, the status text, the demo flag and the retry counter, and most
 * failure paths dismiss the HUD, re-enable the button and clear the status.
 */
package app.openconnect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import app.openconnect.util.FProgressHUD;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    TextView versionno, statustextview;
    public EditText editpin;
    MyVpnApp appclass;
    Button btnenter, showpwd;
    /**
     * Tracks whether the PIN is currently shown as plain text; the eye button flips it on each
     * tap.
     */
    Boolean isvisible = false;
    FProgressHUD hud;
    /**
     * Set to true only when the launching intent carries a "fromlogin" extra.
     */
    Boolean fromlogin = false;
    AppCompatCheckBox remembercheck;
    /**
     * Recomputed from PIN_TAG in both VerifyMyPIN and security_check, so it holds the flag of the
     * PIN most recently examined.
     */
    boolean demo = false;
    /**
     * Serves as both the input cap and the required length: the filter stops typing past 9
     * characters and the enter handler rejects anything shorter, so only exactly 9 characters get
     * through.
     */
    int MAX_LENGTH = 9;

    /**
     * Reads the AUTO_TIME flag from Settings.Global on API 17 and later and from Settings.System
     * on older releases; the default of 0 means a missing setting counts as not automatic.
     */
    public static boolean isTimeAutomatic(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
        } else {
            return Settings.System.getInt(c.getContentResolver(), Settings.System.AUTO_TIME, 0) == 1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The cast requires the manifest's application class to be MyVpnApp; any other application
        // class would throw ClassCastException here.
        appclass = (MyVpnApp) getApplicationContext();
        // When automatic time is off, only the dialog is shown and none of the views below are
        // looked up or wired, so the screen stays inert; onStart repeats the same check each time
        // the screen becomes visible.
        if (!isTimeAutomatic(LoginActivity.this)) {
            appclass.invalid_Datedailog(LoginActivity.this, "Please Enabled Automatic date&time in Settings.");
        } else {
            // The token arrives asynchronously and is stored as TokenID; security_check later
            // writes it as FCM_ID, so if it has not arrived yet an empty string is sent instead.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (task.isSuccessful()) {
                        String token = task.getResult().getToken();
                        SharedPreferences.Editor editor = appclass.app_preference.edit();
                        editor.putString("TokenID", token);
                        Log.v("check", token);
                        editor.commit();
                    }

                }
            });
            Log.v("androidID", Settings.Secure.getString(LoginActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID));
            if (getIntent().hasExtra("fromlogin")) {
                fromlogin = true;
            }
            // Auto-dismiss is off, so each success and failure path below has to dismiss the HUD
            // itself, and simulateProgressUpdate animates the pie while it is visible.
            hud = FProgressHUD.create(LoginActivity.this).setStyle(FProgressHUD.Style.PIE_DETERMINATE).setAutoDismiss(false).setLabel("Please wait");
            statustextview = findViewById(R.id.status);
            versionno = findViewById(R.id.vrsion);
            editpin = findViewById(R.id.edit_pin);
            btnenter = findViewById(R.id.btn_connect);
            showpwd = findViewById(R.id.btn_pwd);
            versionno.setText("Version : 1.0");
            //Setting maximum Length in Edittext
            this.editpin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
            // Swapping the transformation method resets the cursor, so both branches move the
            // selection back to the end of the text.
            showpwd.setOnClickListener(view -> {
                if (isvisible) {
                    editpin.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showpwd.setBackgroundResource(R.drawable.ic_invisibile);
                    isvisible = false;
                    editpin.setSelection(editpin.getText().length());
                } else {
                    editpin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showpwd.setBackgroundResource(R.drawable.ic_visibile);
                    isvisible = true;
                    editpin.setSelection(editpin.getText().length());

                }
            });
            // Validation order matters: an empty field reports "Please Enter PIN", and a non-empty
            // but short one such as "12345" (length 5 < 9) reports the length message; only a
            // 9-character PIN reaches the network check.
            btnenter.setOnClickListener(view -> {
                if (editpin.getText().toString().isEmpty()) {
                    statustextview.setTextColor(Color.RED);
                    statustextview.setText("Please Enter PIN");
                } else if (editpin.getText().toString().length() < MAX_LENGTH) {
                    statustextview.setTextColor(Color.RED);
                    statustextview.setText("Pin Must Be 9 Digits");
                } else {


                    // Offline presses only show the offline dialog; the HUD is never shown and the
                    // button stays enabled.
                    if (appclass.IsNetworkAvailable(LoginActivity.this)) {
                        hud.show();
                        simulateProgressUpdate();
                        // The button stays disabled while the asynchronous Firestore chain runs,
                        // which stops repeated lookups; the failure paths turn it back on.
                        btnenter.setEnabled(false);
                        statustextview.setTextColor(getResources().getColor(R.color.colorPrimary));
                        statustextview.setText("Verifying Pin...");
                        // With no cached PIN the server is always asked. With a cached one, a
                        // case-insensitive match skips the network entirely, but only while both
                        // the login and resetlogin flags are false. Any mismatch or set flag falls
                        // back to a full server check.
                        String pinvalue = appclass.getApp_preference().getString("pin", null);
                        if (pinvalue == null) {
                            VerifyMyPIN(editpin.getText().toString());
                        } else if (editpin.getText().toString().equalsIgnoreCase(appclass.getApp_preference().getString("pin", "")) && !appclass.app_preference.getBoolean("login", false) && !appclass.app_preference.getBoolean("resetlogin", false)) {
                            hud.dismiss();
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            // The isFinishing check ends the handler right after finish() so
                            // nothing else runs for this press.
                            if (isFinishing()) {
                                return;
                            }
                        } else {
                            VerifyMyPIN(editpin.getText().toString());
                        }

                    } else {
                        appclass.invalid_pindailog(LoginActivity.this, getResources().getString(R.string.offline));
                    }

                }
            });
            // Runs after the listeners are wired: when either the vpn or the login flag is already
            // true, the user is forwarded to MainActivity without entering a PIN.
            if (appclass.getApp_preference().getBoolean("vpn", false) || appclass.getApp_preference().getBoolean("login", false)) {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();

            }
            // Prefills the cached PIN, or an empty string when none is saved, and puts the cursor
            // after it.
            editpin.setText(appclass.app_preference.getString("pin", "") );

            editpin.setSelection(editpin.getText().length());
        }

    }

    /**
     * The Handler binds to the calling thread's Looper, here the main thread, so run() may touch
     * the HUD directly. The first tick comes after 50 ms and later ticks every 30 ms. The counter
     * climbs 1 to 99 and wraps to 0 on reaching 100, so the "< 100" test always passes and the
     * loop stops only once the HUD is no longer showing. For example, at 99 the increment gives
     * 100, which resets to 0, and progress 0 is shown before reposting, so one sweep takes about 3
     * seconds.
     */
    private void simulateProgressUpdate() {
        hud.setMaxProgress(100);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int currentProgress = 0;

            @Override
            public void run() {
                ++currentProgress;
                if (currentProgress == 100) {
                    currentProgress = 0;
                }

                hud.setProgress(currentProgress);

                if (currentProgress < 100 && hud.isShowing()) {
                    handler.postDelayed(this, 30);
                } else {
                    currentProgress = 0;
                }
            }
        }, 50);
    }

    private String TAG = "Firestore";

    /**
     * The PIN itself is the document id in user_pins. A successful read leads to the reseller
     * lookups and then to security_check. A missing document shows the invalid/inactive dialog,
     * and a failed read is retried.
     */
    private void VerifyMyPIN(String pinnum) {
        appclass.getFiredbstore().collection("user_pins").document(pinnum).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    System.out.println(document.getData());
                    // getData() returns null when no document exists for this PIN, which sends
                    // control to the invalid/inactive dialog further down.
                    if (document.getData() != null) {
                        Map<String, Object> pininfo = document.getData();
                        // Both RESELLER_USER_ID and PIN_TAG must be present, because toString() is
                        // called on them directly.
                        String WhichReseller = pininfo.get("RESELLER_USER_ID").toString();
                        String pin_tag = pininfo.get("PIN_TAG").toString();
                        demo = false;
                        // The second underscore-separated part of the tag decides the demo flag:
                        // for example "abc_dptemp" splits into ["abc", "dptemp"], so demo becomes
                        // true, while "abc_full" leaves it false.
                        if (pin_tag.toLowerCase().contains("_")) {
                            String pinvalarray[] = pin_tag.split("_");
                            if (pinvalarray[1].equals("dptemp")) {
                                demo = true;
                            }


                        }
                        // Loads the PIN's direct reseller; the VPN group id taken from this record
                        // is the one passed to security_check on every accepting branch, even when
                        // the decision is made one or two levels higher.
                        appclass.getFiredbstore().collection("reseller_users").document(WhichReseller).get().
                                addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                        if (task.isSuccessful()) {
                                            Map<String, Object> resellerinfo = task.getResult().getData();
                                            String vpngroupsid = resellerinfo.get("VPN_GROUP_ID").toString();
                                            String resellerid = resellerinfo.get("RESELLER_ADMIN_ID").toString();
                                            String reseller_user_typeids = resellerinfo.get("USER_TYPE_ID").toString();
                                            // The reseller_id string resource is split on commas
                                            // and only its first two entries are compared, so it
                                            // has to hold at least two ids.
                                            String demo_resellers[] = getResources().getString(R.string.reseller_id).split(",");

                                                // Acceptance runs in three steps. A demo PIN, or a
                                                // direct reseller that matches either listed id,
                                                // goes straight to security_check. A type "3"
                                                // reseller is accepted when its RESELLER_ADMIN_ID
                                                // matches. A type "5" reseller is accepted when its
                                                // admin's own RESELLER_ADMIN_ID matches, which is
                                                // two levels up. Every other type is rejected with
                                                // the invalid PIN dialog.
                                                if ((demo_resellers[0].equalsIgnoreCase(WhichReseller) || demo_resellers[1].equalsIgnoreCase(WhichReseller)) || demo) {
                                                    security_check(pininfo, pinnum, vpngroupsid);
                                                } else if (reseller_user_typeids.equalsIgnoreCase("3")) {
                                                    if (demo_resellers[0].equalsIgnoreCase(resellerid) || demo_resellers[1].equalsIgnoreCase(resellerid)) {
                                                        security_check(pininfo, pinnum, vpngroupsid);
                                                    } else {
                                                        if (hud.isShowing()) {
                                                            hud.dismiss();
                                                        }
                                                        String invalidmsg = String.format("Using Invalid PIN (%s). Please contact service provider", pinnum);
                                                        appclass.invalid_pindailog(LoginActivity.this, invalidmsg);
                                                        btnenter.setEnabled(true);
                                                        statustextview.setText("");
                                                    }
                                                } else if (reseller_user_typeids.equalsIgnoreCase("5")) {
                                                    // Fetches the admin's record so the check below
                                                    // compares that record's own admin id rather than
                                                    // the direct reseller's.
                                                    appclass.getFiredbstore().collection("reseller_users").document(resellerid).get().
                                                            addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                    // This inner resellerinfo and resellerid shadow the
                                                                    // outer ones, so the comparison below uses the
                                                                    // admin's admin id.
                                                                    Map<String, Object> resellerinfo = task.getResult().getData();
                                                                    String resellerid = resellerinfo.get("RESELLER_ADMIN_ID").toString();
                                                                    if (demo_resellers[0].equalsIgnoreCase(resellerid) || demo_resellers[1].equalsIgnoreCase(resellerid)) {
                                                                        security_check(pininfo, pinnum, vpngroupsid);
                                                                    } else {
                                                                        if (hud.isShowing()) {
                                                                            hud.dismiss();
                                                                        }
                                                                        String invalidmsg = String.format("Using Invalid PIN (%s). Please contact service provider", pinnum);
                                                                        appclass.invalid_pindailog(LoginActivity.this, invalidmsg);
                                                                        btnenter.setEnabled(true);
                                                                        statustextview.setText("");
                                                                    }
                                                                }
                                                            });


                                                } else {
                                                    if (hud.isShowing()) {
                                                        hud.dismiss();
                                                    }
                                                    String invalidmsg = String.format("Using Invalid PIN (%s). Please contact service provider", pinnum);
                                                    appclass.invalid_pindailog(LoginActivity.this, invalidmsg);
                                                    btnenter.setEnabled(true);
                                                    statustextview.setText("");

                                                }

                                            } else {
                                                // A failed read of the reseller record asks the user
                                                // to try again instead of reporting the PIN as
                                                // invalid.
                                                if (hud.isShowing()) {
                                                    hud.dismiss();
                                                }
                                                appclass.invalid_pindailog(LoginActivity.this, "Please Try Again!!");
                                                btnenter.setEnabled(true);
                                                statustextview.setText("");
                                            }
                                        }
                                    });
                    } else {
                        if (hud.isShowing()) {
                            hud.dismiss();
                        }
                        String invalidmsg = String.format("Pin (%s) is Invalid/Inactive\nPlease contact service provider", pinnum);
                        appclass.invalid_pindailog(LoginActivity.this, invalidmsg);
                        btnenter.setEnabled(true);
                        statustextview.setText("");
                    }
                } else {
                    // A failed PIN read retries by calling VerifyMyPIN again, with loopingval
                    // counting the retries. Starting from 0, the failures at counts 0, 1 and 2
                    // each retry, and the fourth failure, at count 3, shows the 401(e) dialog, so
                    // there are four attempts in all. The counter is a field, so the count carries
                    // over between presses on the same activity instance.
                    if (loopingval == 3) {
                        if (hud.isShowing()) {
                            hud.dismiss();
                        }
                        appclass.invalid_pindailog(LoginActivity.this, "401(e):Please Contact Service Provider");
                        statustextview.setText("");
                        btnenter.setEnabled(true);
                        statustextview.setText("");

                    } else {
                        loopingval++;
                        VerifyMyPIN(pinnum);

                    }
                }
            }
        });
    }

    int cp_count = 0;
    int loopingval = 0;

    /**
     * Acts on the string form of IS_ACTIVE. "0" shows not active and "3" shows expired, and both
     * stop here. "1" is a first activation. "2" means the PIN is already activated, and it is
     * handled according to the device it is bound to. Any PIN that is not rejected goes on to load
     * the servers of the given VPN group.
     */
    public void security_check(Map<String, Object> pininfo, String pinvaln, String groupvpnids) {

        if (pininfo.get("IS_ACTIVE").toString().equalsIgnoreCase("0")) {
            if (hud.isShowing()) {
                hud.dismiss();
            }
            String invalidmsg = String.format("PIN is not active (%s). Please contact service provider", pinvaln);
            appclass.invalid_pindailog(LoginActivity.this, invalidmsg);
            btnenter.setEnabled(true);
            statustextview.setText("");
        } else if (pininfo.get("IS_ACTIVE").toString().equalsIgnoreCase("3")) {
            if (hud.isShowing()) {
                hud.dismiss();
            }
            appclass.invalid_pindailog(LoginActivity.this, "Pin expired, please contact service provider");
            btnenter.setEnabled(true);
            statustextview.setText("");
        } else {
            String pin_tag = pininfo.get("PIN_TAG").toString();
            demo = false;
            if (pin_tag.toLowerCase().contains("_")) {
                String pinvalarray[] = pin_tag.split("_");
                if (pinvalarray[1].equals("dptemp")) {
                    demo = true;
                }


            }
            // First activation binds the PIN to this device and token, records the activation
            // date, sets an expiry and moves IS_ACTIVE to 2. The expiry rule is: a tag containing
            // "demo" gets getDemoDate, a dptemp demo tag gets getTempDemoDate(tag), and anything
            // else gets getExpiryDate. The update is not awaited, so the server lookup starts at
            // once.
            if (pininfo.get("IS_ACTIVE").toString().equalsIgnoreCase("1")) {
                Map<String, Object> updatedpin = new HashMap<>();
                updatedpin.put("DEVICE_UNIQUE_NO", MyVpnApp.UniqueDeviceId(getResources().getString(R.string.searial_no)));
                updatedpin.put("PIN_ACTIVATE_DATE", appclass.getcurrentDate());
                updatedpin.put("FCM_ID", appclass.app_preference.getString("TokenID", ""));
                if (pininfo.get("PIN_TAG").toString().toLowerCase().contains("demo")) {
                    updatedpin.put("PIN_EXPIRE_DATE", appclass.getDemoDate());
                } else if (demo) {
                    updatedpin.put("PIN_EXPIRE_DATE", appclass.getTempDemoDate(pininfo.get("PIN_TAG").toString()));

                } else {
                    updatedpin.put("PIN_EXPIRE_DATE", appclass.getExpiryDate());
                }
                updatedpin.put("IS_ACTIVE", 2);
                updatedpin.put("MOBILE_OS_ID", getResources().getString(R.string.os_type));
                appclass.getFiredbstore().collection("user_pins").document(pinvaln).update(updatedpin);
            } else if (pininfo.get("IS_ACTIVE").toString().equals("2") && pininfo.get("DEVICE_UNIQUE_NO") == null) {
                Map<String, Object> updatedpin = new HashMap<>();
                updatedpin.put("FCM_ID", appclass.app_preference.getString("TokenID", ""));

                updatedpin.put("DEVICE_UNIQUE_NO", MyVpnApp.UniqueDeviceId(getResources().getString(R.string.searial_no)));
                appclass.getFiredbstore().collection("user_pins").document(pinvaln).update(updatedpin);


            } else if (pininfo.get("IS_ACTIVE").toString().equals("2") && (!MyVpnApp.UniqueDeviceId(getResources().getString(R.string.searial_no)).equals(pininfo.get("DEVICE_UNIQUE_NO")))) {
                // Reached when the PIN is activated on a different device id. If checkExpiredPin
                // returns true, a non-demo PIN is refused as already in use. If it returns false,
                // the PIN is marked state 3 and reported expired. A PIN activated on this same
                // device matches none of these branches and goes straight to the server lookup.
                String expdate = pininfo.get("PIN_EXPIRE_DATE").toString();
                String pintag = pininfo.get("PIN_TAG").toString();
                boolean expirypin = appclass.checkExpiredPin(expdate, demo, pintag);
                if (expirypin) {
                    // A demo PIN in this state is not refused; control falls through to the server
                    // lookup below.
                    if (demo) {

                    } else {
                        String errormsg = String.format("Pin already in use (%s). Please contact service provider", pinvaln);
                        appclass.invalid_pindailog(LoginActivity.this, errormsg);
                        if (hud.isShowing()) {
                            hud.dismiss();
                        }
                        btnenter.setEnabled(true);
                        statustextview.setText("");
                        return;
                    }
                } else {
                    //pin expired
                    Map<String, Object> unactivepin = new HashMap<>();
                    // Writing state 3 makes every later attempt with this PIN stop at the "3"
                    // check at the top of this method.
                    unactivepin.put("IS_ACTIVE", 3);
                    unactivepin.put("MOBILE_OS_ID", getResources().getString(R.string.os_type));
                    appclass.getFiredbstore().collection("user_pins").document(pinvaln).update(unactivepin);
                    String errmsg = String.format("Pin Expired (%s). Please contact service provider", pinvaln);
                    appclass.invalid_pindailog(LoginActivity.this, errmsg);
                    if (hud.isShowing()) {
                        hud.dismiss();
                    }
                    btnenter.setEnabled(true);
                    statustextview.setText("");
                    return;

                }
            }

            // GROUP_VPN_IDS is a comma-separated list of vpn_servers document ids, and all of them
            // are requested at once. endloopindex is a one-element array so the anonymous
            // callbacks can share and increment one counter. Firestore delivers these callbacks on
            // the main thread, so the increments do not race.
            appclass.getFiredbstore().collection("VPN_GROUP_MASTER").document(groupvpnids).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        Map<String, Object> vpnidsarray = task.getResult().getData();
                        String vpnids = vpnidsarray.get("GROUP_VPN_IDS").toString();
                        System.out.println(vpnids);
                        int endloopindex[] = {0};
                        JSONArray serverarray = new JSONArray();
                        String vpnarray[] = vpnids.split(",");
                        for (int i = 0; i < vpnarray.length; i++) {
                            System.out.println("Vpnindex : " + i);
                            appclass.getFiredbstore().collection("vpn_servers").document(vpnarray[i]).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                    // The counter is bumped before the success test, so failed
                                    // reads also count toward the total that the completion check
                                    // compares against.
                                    ++endloopindex[0];
                                    if (task.isSuccessful()) {
                                        if (task != null) {
                                            Map<String, Object> servers = task.getResult().getData();
                                            if (servers != null) {
                                                try {
                                                    // Only servers whose VPN_IS_ACTIVE is "1" are added.
                                                    // An exception, for example a document without
                                                    // VPN_IS_ACTIVE, is caught here, so only that one
                                                    // server is dropped.
                                                    if (servers.get("VPN_IS_ACTIVE").toString().equals("1")) {
                                                        JSONObject jsonObject = new JSONObject();
                                                        jsonObject.put("SERVER_IP", servers.get("SERVER_IP"));
                                                        jsonObject.put("USER_NAME", servers.get("USER_NAME"));
                                                        jsonObject.put("PWD", servers.get("PWD"));
                                                        jsonObject.put("USER_ID", servers.get("USER_ID"));
                                                        jsonObject.put("ALIAS", servers.get("ALIAS"));
                                                        jsonObject.put("SERVER_USER", servers.get("SERVER_USER"));
                                                        jsonObject.put("SERVER_PWD", servers.get("SERVER_PWD"));
                                                        serverarray.put(jsonObject);
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }

                                        // The callback whose increment reaches the id count does
                                        // the saving. For example, "a,b,c" gives three reads, and
                                        // whichever answers last writes the results. The array
                                        // order follows the order in which answers arrived, not
                                        // the order of the ids.
                                        if (endloopindex[0] == vpnarray.length) {
                                            // At least one active server is required; an empty
                                            // result shows the 403 dialog instead of logging in.
                                            if (serverarray.length() > 0) {
                                                SharedPreferences.Editor editor = appclass.getApp_preference().edit();
                                                editor.putString("serverdetails", serverarray.toString());
                                                editor.putString("pin", pinvaln);
                                                // pininfo is the snapshot read before
                                                // security_check's update. After a first activation
                                                // PIN_EXPIRE_DATE may still be null here, so the
                                                // same date helper used in that update is called
                                                // again as a fallback. This branch tests for
                                                // "dptemp" in the tag rather than the demo flag.
                                                if (pininfo.get("PIN_TAG").toString().toLowerCase().contains("demo")) {
                                                    editor.putString("pinexpirydata", pininfo.get("PIN_EXPIRE_DATE") == null ? appclass.getDemoDate() : pininfo.get("PIN_EXPIRE_DATE").toString());
                                                } else if (pininfo.get("PIN_TAG").toString().toLowerCase().contains("dptemp")) {
                                                    editor.putString("pinexpirydata", pininfo.get("PIN_EXPIRE_DATE") == null ? appclass.getTempDemoDate(pininfo.get("PIN_TAG").toString()) : pininfo.get("PIN_EXPIRE_DATE").toString());
                                                } else {
                                                    editor.putString("pinexpirydata", pininfo.get("PIN_EXPIRE_DATE") == null ? appclass.getExpiryDate() : pininfo.get("PIN_EXPIRE_DATE").toString());

                                                }
                                                // Setting login to true makes later launches skip
                                                // this screen through the check in onCreate, and it
                                                // also turns off the cached-PIN shortcut, since that
                                                // shortcut needs login to be false.
                                                editor.putBoolean("login", true);
                                                editor.putBoolean("resetlogin", false);
                                                editor.commit();
                                                // Reads this app's record, chosen by the app_id
                                                // resource, and saves TIME_LIMIT as servicetime and
                                                // DISALLOWED_APPS as disallowapps. Only after that
                                                // are the HUD dismissed and MainActivity opened.
                                                appclass.getFiredbstore().collection("applications").document(getResources().getString(R.string.app_id)).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                        if (task.isSuccessful()) {
                                                            if (task.getResult().getData() != null) {
                                                                String timelimit = task.getResult().getData().get("TIME_LIMIT").toString();
                                                                String disallowedapps = task.getResult().getData().get("DISALLOWED_APPS").toString();
                                                                appclass.getApp_preference().edit().putString("servicetime", timelimit).commit();
                                                                appclass.getApp_preference().edit().putString("disallowapps", disallowedapps).commit();
                                                                if (hud.isShowing()) {
                                                                    hud.dismiss();
                                                                }
                                                                // Shows the expiry string built from the preferences
                                                                // saved just above, right before switching screens.
                                                                statustextview.setText(appclass.generate_expirystring());
                                                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                                                startActivity(intent);
                                                                finish();
                                                            }
                                                        }
                                                    }
                                                });

                                            } else {
                                                if (hud.isShowing()) {
                                                    hud.dismiss();
                                                }
                                                appclass.invalid_pindailog(LoginActivity.this, "403: Please contact service provider");
                                                statustextview.setText("");
                                                btnenter.setEnabled(true);

                                            }

                                        }
                                    } else {
                                        // A failed read of any single server shows the 403 dialog
                                        // right away and re-enables the button, without waiting
                                        // for the other reads.
                                        if (hud.isShowing()) {
                                            hud.dismiss();
                                        }
                                        appclass.invalid_pindailog(LoginActivity.this, "403: Please contact service provider");
                                        statustextview.setText("");
                                        btnenter.setEnabled(true);


                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }


    /**
     * Runs every time the screen becomes visible, for example on return from Settings, but it only
     * shows the dialog; it does not redo the view setup that onCreate skipped. appclass is already
     * set because onCreate always runs before onStart.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!isTimeAutomatic(LoginActivity.this)) {
            appclass.invalid_Datedailog(LoginActivity.this, "Please Enabled Automatic date&time in Settings.");
        }
    }
}
