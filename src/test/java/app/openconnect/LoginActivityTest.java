/*
 * Drives LoginActivity under Robolectric against the Firestore store and checks PIN login: input
 * checks, the offline and unknown-PIN refusals, reseller ownership rules, activation writes, saved
 * preferences, demo periods and security refusals. setUp seeds reseller users, VPN groups, servers
 * and the application record. Each test adds its own user_pins documents, launches with automatic
 * time on, types a PIN, clicks connect and idles the main looper. It then asserts on dialogs,
 * views, preferences or the stored documents.
 */
package app.openconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * An expiry far ahead of the current time and one behind it, so PIN records can be made valid
     * or expired.
     */
    private static final String FUTURE = "2099-01-01 00:00:00";
    private static final String PAST = "2020-01-01 00:00:00";

    private MyVpnApp app;
    /**
     * The first two ids of R.string.reseller_id; setUp needs at least two.
     */
    private String[] resellers;

    @Before
    public void setUp() {
        app = (MyVpnApp) RuntimeEnvironment.getApplication();
        resellers = app.getString(R.string.reseller_id).split(",");
        // Both app reseller ids are type 1 users under admin "0". The users below build the
        // ownership chains the tests check: type 3 under resellers[0] or under a foreign admin,
        // type 5 under one of those, and type 4.
        put("reseller_users", resellers[0], "VPN_GROUP_ID", "G1", "RESELLER_ADMIN_ID", "0", "USER_TYPE_ID", "1");
        put("reseller_users", resellers[1], "VPN_GROUP_ID", "G1", "RESELLER_ADMIN_ID", "0", "USER_TYPE_ID", "1");
        put("reseller_users", "own", "VPN_GROUP_ID", "G1", "RESELLER_ADMIN_ID", resellers[0], "USER_TYPE_ID", "3");
        put("reseller_users", "other", "VPN_GROUP_ID", "G1", "RESELLER_ADMIN_ID", "900", "USER_TYPE_ID", "3");
        put("reseller_users", "subOfOwn", "VPN_GROUP_ID", "G1", "RESELLER_ADMIN_ID", "own", "USER_TYPE_ID", "5");
        put("reseller_users", "subOfOther", "VPN_GROUP_ID", "G1", "RESELLER_ADMIN_ID", "other", "USER_TYPE_ID", "5");
        put("reseller_users", "unknownType", "VPN_GROUP_ID", "G1", "RESELLER_ADMIN_ID", resellers[0], "USER_TYPE_ID", "4");
        // Group G2 holds only S2, which is inactive, so a PIN of this reseller reaches no server
        // and gets the 403 refusal.
        put("reseller_users", "noServers", "VPN_GROUP_ID", "G2", "RESELLER_ADMIN_ID", resellers[0], "USER_TYPE_ID", "3");
        // GROUP_VPN_IDS is a comma list; of G1's two servers only S1 is active, so one entry is
        // expected in serverdetails.
        put("VPN_GROUP_MASTER", "G1", "GROUP_VPN_IDS", "S1,S2");
        put("VPN_GROUP_MASTER", "G2", "GROUP_VPN_IDS", "S2");
        put("vpn_servers", "S1", "VPN_IS_ACTIVE", "1", "SERVER_IP", "vpn1.example", "USER_NAME", "u1", "PWD", "p1",
                "USER_ID", "1", "ALIAS", "One", "SERVER_USER", "su1", "SERVER_PWD", "sp1");
        put("vpn_servers", "S2", "VPN_IS_ACTIVE", "0", "SERVER_IP", "vpn2.example");
        // Keyed by R.string.app_id; the login test expects these two values saved as servicetime
        // and disallowapps.
        put("applications", app.getString(R.string.app_id), "TIME_LIMIT", "60", "DISALLOWED_APPS", "com.example.blocked");
    }

    @Test
    public void startStaysBehindTheDateCheck() {
        // Built without launch(), so AUTO_TIME is not set to 1 and the date dialog should stop the
        // rest of start: no version text and no stored TokenID.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Please Enabled Automatic date&time in Settings.", dialogMessage());
        assertEquals("", text(activity, R.id.vrsion));
        assertNull(prefs().getString("TokenID", null));
    }

    @Test
    public void pinEntryIsCheckedAndCanBeShown() {
        LoginActivity activity = launch();
        enter(activity, "");
        assertEquals("Please Enter PIN", text(activity, R.id.status));
        enter(activity, "12345678");
        assertEquals("Pin Must Be 9 Digits", text(activity, R.id.status));
        // Ten digits come back as nine, so the field keeps at most nine characters.
        activity.editpin.setText("1234567890");
        assertEquals("123456789", activity.editpin.getText().toString());

        // The PIN starts masked, and each click on btn_pwd flips it between masked and shown.
        assertTrue(activity.editpin.getTransformationMethod() instanceof PasswordTransformationMethod);
        activity.findViewById(R.id.btn_pwd).performClick();
        assertTrue(activity.editpin.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        activity.findViewById(R.id.btn_pwd).performClick();
        assertTrue(activity.editpin.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void offlineLooksUpNoPin() {
        // No active network makes IsNetworkAvailable false, so the PIN is not looked up and
        // connect is enabled again.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LoginActivity activity = launch();
        enter(activity, "999999999");
        assertEquals(app.getString(R.string.offline), dialogMessage());
        assertTrue(activity.findViewById(R.id.btn_connect).isEnabled());
    }

    @Test
    public void unknownPinIsRefused() {
        LoginActivity activity = launch();
        enter(activity, "999999999");
        assertEquals("Pin (999999999) is Invalid/Inactive\nPlease contact service provider", dialogMessage());
        assertTrue(activity.findViewById(R.id.btn_connect).isEnabled());
        // Idling five seconds and then finding nothing scheduled shows that the refusal leaves no
        // delayed main-thread work behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void loginActivatesPinAndSavesServers() throws Exception {
        put("user_pins", "100000001", "RESELLER_USER_ID", resellers[0], "PIN_TAG", "monthly", "IS_ACTIVE", "1");
        LoginActivity activity = launch();
        enter(activity, "100000001");

        Map<String, Object> pin = get("user_pins", "100000001");
        // Seeded as the string "1", the status comes back as the integer 2, so activation writes a
        // number.
        assertEquals(2, pin.get("IS_ACTIVE"));
        // The device id is built from R.string.searial_no, the input the test expects the activity
        // to use.
        assertEquals(MyVpnApp.UniqueDeviceId(app.getString(R.string.searial_no)), pin.get("DEVICE_UNIQUE_NO"));
        assertDaysOn(0, pin.get("PIN_ACTIVATE_DATE"));
        assertDaysOn(MyVpnApp.EXPIRY_DAYS, pin.get("PIN_EXPIRE_DATE"));
        // FCM_ID must match the TokenID that the activity saved in preferences.
        assertEquals(prefs().getString("TokenID", null), pin.get("FCM_ID"));
        assertEquals(app.getString(R.string.os_type), pin.get("MOBILE_OS_ID"));

        // Only S1, the active server of group G1, ends up in the saved JSON array.
        JSONArray servers = new JSONArray(prefs().getString("serverdetails", "[]"));
        assertEquals(1, servers.length());
        assertEquals("vpn1.example", servers.getJSONObject(0).getString("SERVER_IP"));
        assertEquals("100000001", prefs().getString("pin", null));
        assertEquals(pin.get("PIN_EXPIRE_DATE"), prefs().getString("pinexpirydata", null));
        assertTrue(prefs().getBoolean("login", false));
        assertEquals("60", prefs().getString("servicetime", null));
        assertEquals("com.example.blocked", prefs().getString("disallowapps", null));
        assertTrue(text(activity, R.id.status).contains(prefs().getString("pinexpirydata", null)));
        assertStartedMain(activity);

        // A second launch, with the first login's preferences in place, goes to MainActivity as
        // well.
        assertStartedMain(launch());
    }

    @Test
    public void resellersOfOtherAdminsAreRefused() {
        put("user_pins", "100000002", "RESELLER_USER_ID", "other", "PIN_TAG", "monthly", "IS_ACTIVE", "1");
        put("user_pins", "100000003", "RESELLER_USER_ID", "subOfOther", "PIN_TAG", "monthly", "IS_ACTIVE", "1");
        put("user_pins", "100000004", "RESELLER_USER_ID", "unknownType", "PIN_TAG", "monthly", "IS_ACTIVE", "1");
        LoginActivity activity = launch();
        // One activity takes each PIN in turn. Each refusal must leave IS_ACTIVE as the seeded
        // string "1", unlike the integer that activation writes.
        for (String pin : new String[]{"100000002", "100000003", "100000004"}) {
            enter(activity, pin);
            assertEquals("Using Invalid PIN (" + pin + "). Please contact service provider", dialogMessage());
            assertEquals("1", get("user_pins", pin).get("IS_ACTIVE"));
        }
    }

    @Test
    public void typeThreeResellerOfTheAppsAdminIsAccepted() {
        put("user_pins", "100000005", "RESELLER_USER_ID", "own", "PIN_TAG", "monthly", "IS_ACTIVE", "1");
        assertStartedMain(login("100000005"));
    }

    @Test
    public void typeFiveResellerIsCheckedThroughItsAdmin() {
        put("user_pins", "100000006", "RESELLER_USER_ID", "subOfOwn", "PIN_TAG", "monthly", "IS_ACTIVE", "1");
        // "subOfOwn" is type 5, and its admin "own" is the accepted type 3 user.
        assertStartedMain(login("100000006"));
    }

    @Test
    public void tempDemoPinOfAnyResellerIsAcceptedForItsDays() throws Exception {
        // "other" belongs to a foreign admin, yet the "7_dptemp" tag lets the PIN in, and the
        // expiry lands seven days on.
        put("user_pins", "100000007", "RESELLER_USER_ID", "other", "PIN_TAG", "7_dptemp", "IS_ACTIVE", "1");
        assertStartedMain(login("100000007"));
        assertDaysOn(7, get("user_pins", "100000007").get("PIN_EXPIRE_DATE"));
    }

    @Test
    public void demoPinGetsTheDemoPeriod() throws Exception {
        put("user_pins", "100000008", "RESELLER_USER_ID", resellers[1], "PIN_TAG", "demo", "IS_ACTIVE", "1");
        assertStartedMain(login("100000008"));
        assertDaysOn(MyVpnApp.DEMO_DAYS, get("user_pins", "100000008").get("PIN_EXPIRE_DATE"));
    }

    @Test
    public void securityCheckRefusals() {
        String r = resellers[0];
        // Status codes as the tests read them: 0 not active, 1 unused, 2 in use on a device, 3
        // expired.
        put("user_pins", "200000001", "RESELLER_USER_ID", r, "PIN_TAG", "monthly", "IS_ACTIVE", "0");
        put("user_pins", "200000002", "RESELLER_USER_ID", r, "PIN_TAG", "monthly", "IS_ACTIVE", "3");
        put("user_pins", "200000003", "RESELLER_USER_ID", r, "PIN_TAG", "monthly", "IS_ACTIVE", "2",
                "DEVICE_UNIQUE_NO", "another-device", "PIN_EXPIRE_DATE", FUTURE);
        put("user_pins", "200000004", "RESELLER_USER_ID", r, "PIN_TAG", "monthly", "IS_ACTIVE", "2",
                "DEVICE_UNIQUE_NO", "another-device", "PIN_EXPIRE_DATE", PAST);
        put("user_pins", "200000005", "RESELLER_USER_ID", "noServers", "PIN_TAG", "monthly", "IS_ACTIVE", "1");
        LoginActivity activity = launch();

        enter(activity, "200000001");
        assertEquals("PIN is not active (200000001). Please contact service provider", dialogMessage());
        enter(activity, "200000002");
        assertEquals("Pin expired, please contact service provider", dialogMessage());
        enter(activity, "200000003");
        assertEquals("Pin already in use (200000003). Please contact service provider", dialogMessage());
        enter(activity, "200000004");
        assertEquals("Pin Expired (200000004). Please contact service provider", dialogMessage());
        // An in-use PIN found past its expiry is marked expired, now as the integer 3.
        assertEquals(3, get("user_pins", "200000004").get("IS_ACTIVE"));
        enter(activity, "200000005");
        assertEquals("403: Please contact service provider", dialogMessage());

        // After all five refusals nothing is started, connect is usable and no login is saved.
        assertTrue(activity.findViewById(R.id.btn_connect).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(prefs().getBoolean("login", false));
    }

    @Test
    public void tempDemoPinOnAnotherDeviceIsLetIn() {
        // The same setup as 200000003, which is refused, but the "3_dptemp" tag lets it in without
        // taking over the device id.
        put("user_pins", "200000006", "RESELLER_USER_ID", resellers[0], "PIN_TAG", "3_dptemp", "IS_ACTIVE", "2",
                "DEVICE_UNIQUE_NO", "another-device", "PIN_EXPIRE_DATE", FUTURE);
        assertStartedMain(login("200000006"));
        assertEquals("another-device", get("user_pins", "200000006").get("DEVICE_UNIQUE_NO"));
    }

    private LoginActivity launch() {
        // Turning on automatic time first gets the activity past its date check.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private LoginActivity login(String pin) {
        LoginActivity activity = launch();
        enter(activity, pin);
        return activity;
    }

    private static void enter(LoginActivity activity, String pin) {
        activity.editpin.setText(pin);
        activity.findViewById(R.id.btn_connect).performClick();
        // Runs the work that the click posted to the main thread, so dialogs and writes are done
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(LoginActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        // Reads the newest dialog, so after a step that shows none it returns the previous
        // message.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private SharedPreferences prefs() {
        return app.getApp_preference();
    }

    private static void assertStartedMain(LoginActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void assertDaysOn(int days, Object date) throws Exception {
        // Two hours of slack covers the time between the write and this check. It also covers a
        // daylight-saving shift, since a date N calendar days on can be an hour away from N times
        // 24 hours.
        long expected = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days);
        long actual = new SimpleDateFormat(MyVpnApp.DATE_FORMAT, Locale.US).parse(date.toString()).getTime();
        assertTrue(date + " is not " + days + " days on", Math.abs(expected - actual) < TimeUnit.HOURS.toMillis(2));
    }

    private static void put(String collection, String id, Object... fields) {
        Map<String, Object> data = new HashMap<>();
        // Fields alternate name then value; an odd count throws on the last fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            data.put((String) fields[i], fields[i + 1]);
        }
        // set replaces the whole document, so each put starts the record afresh.
        FirebaseFirestore.getInstance().collection(collection).document(id).set(data);
    }

    private static Map<String, Object> get(String collection, String id) {
        // getResult is read at once, which needs the Task to be complete already, else it throws;
        // getData is null for a document that does not exist.
        return FirebaseFirestore.getInstance().collection(collection).document(id).get().getResult().getData();
    }
}
