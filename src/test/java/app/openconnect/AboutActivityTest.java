/*
 * Checks with Robolectric that the about menu item on MainActivity starts AboutActivity, that this
 * activity shows the version and the about text, and that the home (up) item finishes it.
 */
package app.openconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutOpensFromMainAndGoesBackUp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.about));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        // The captured intent is passed in so AboutActivity is built as the menu would start it;
        // Robolectric only records the start.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Version : 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals(about.abouttext, ((TextView) about.findViewById(R.id.about_content)).getText().toString());
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
