/*
 * Shows a fixed about screen. onCreate inflates the layout, installs the toolbar as the action bar
 * with an up arrow and no title, then fills a version label and a scrollable body with hard-coded
 * text. onOptionsItemSelected closes the screen when that up arrow is tapped.
 */
package app.openconnect;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AboutActivity extends AppCompatActivity {
    TextView verstiontextview;
    TextView textabout;
    Toolbar toolbar;

    /**
     * Plain text whose newlines and leading spaces form indented paragraphs; it is set as-is, not
     * parsed as markup.
     */
    String abouttext="Example Co encrypts connection over the Internet from a device to a network to ensure that sensitive data is safely transmitted so that it prevents unauthorized people from eavesdropping on the traffic and allows the user to conduct work remotely or browse.\n\n     As the traffic is encrypted between the device and the network, traffic remains private as it travels.\n\n     As a software solution providers, we only develop and implement VPN products/solutions for  service provider’s globally.\n\n     Example Co is not liable for any damages or illegal activities being carried out using our mobile apps including the conduction of business operations in VPN blocked countries.\n\n     Contact Us:\n     www.vendor.example\n\n     Copyright@2019 Example Co";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        toolbar=findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar only returns the toolbar after setSupportActionBar above, so these
        // calls must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        verstiontextview=findViewById(R.id.version);
        verstiontextview.setText("Version : 1.0");
        textabout=findViewById(R.id.about_content);
        // Lets the TextView scroll its own text when the text is taller than the view.
        textabout.setMovementMethod(new ScrollingMovementMethod());
        textabout.setText(abouttext);

    }
     @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The up arrow enabled in onCreate reports android.R.id.home; finishing ends this
        // activity.
        if(item.getItemId()==android.R.id.home) {
            finish();
        }
        // Every item, home included, still goes to the superclass, whose return value is passed
        // back.
        return super.onOptionsItemSelected(item);
    }
}
