/*
 * Shows the about screen edge to edge and wires its four taps. Back closes the activity, and two
 * buttons open web addresses taken from string resources. The developer address starts a mail
 * intent built from the text the view shows. Every outward intent goes through open, so a device
 * with no app for it gets a short toast instead of a crash.
 */
package com.melvotia.Iraqclass6pdf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * About screen: disclaimer, where the books come from, the privacy policy and the developer's
 * address.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turning off decor fitting lets the layout draw under the system bars. The inset listener
        // then pads the root by the bar sizes so content stays clear of them, and it returns the
        // insets so children still receive them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_about);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.aboutRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        findViewById(R.id.privacyPolicyButton).setOnClickListener(v ->
                open(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.policyLink)))));
        findViewById(R.id.sourceLink).setOnClickListener(v ->
                open(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.source_url)))));
        TextView developerEmail = findViewById(R.id.developerEmail);
        // The address is read from the TextView at tap time, so the mail goes to whatever the
        // layout displays.
        developerEmail.setOnClickListener(v ->
                open(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + developerEmail.getText()))));
    }

    private void open(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "لا يوجد تطبيق لفتح الرابط", Toast.LENGTH_SHORT).show();
        }
    }
}
