/*
 * Shows the privacy policy screen from the activity_privacy layout, sets its heading text, and
 * turns the back control into a visible close button.
 */
package com.elvitor.easylife.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvitor.easylife.R;

public class PrivacyActivity extends android.support.v7.app.AppCompatActivity {

    private TextView titleText, closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        titleText = (TextView) findViewById(R.id.heading_text);
        titleText.setText("隐私政策协议");

        closeButton = (TextView) findViewById(R.id.back_to);
        // Set visible in code so the close control shows whatever its layout default is.
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends only this activity, so the user returns to the screen that started it.
                finish();
            }
        });
    }


}
