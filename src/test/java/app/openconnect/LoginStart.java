/*
 * Starts LoginActivity once as the launcher would, with automatic time turned on. It types the PIN
 * from the pin system property, or an empty one when that is unset, and clicks connect. After
 * letting the main looper run, it prints the status text, the newest dialog message and the next
 * started activity, or none.
 */
package app.openconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

//The app's start under Robolectric, the host here: mvn -q test -Dtest=LoginStart -Dpin=123456789
@RunWith(RobolectricTestRunner.class)
public class LoginStart {

    @Test
    public void start() {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Without -Dpin the field stays empty, which the login tests show answers "Please Enter
        // PIN".
        activity.editpin.setText(System.getProperty("pin", ""));
        activity.findViewById(R.id.btn_connect).performClick();
        // Click handlers post work to the main thread; idling runs it before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.status)).getText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + (dialog == null ? "none" : shadowOf(dialog).getMessage()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Next activity: " + (next == null ? "none" : next.getComponent().getClassName()));
    }
}
