package com.bradanor.mobilemet.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.pages.UGCPageModel;
import com.bradanor.mobilemet.services.ImageUploadService;
import com.bradanor.mobilemet.views.LocationPicker;
import com.wsil.android.weather.R;

/**
 * Sends a photo: takes the image of an ACTION_SEND intent (EXTRA_STREAM), asks the sender's name,
 * e-mail, a description and the photo's place (picked on a map in LocationPicker; until one is
 * picked, the device's location), then has ImageUploadService upload it to the UGC page's bucket.
 */
public class UserContentSubmissionActivity extends AppCompatActivity {
    private static final int PICK_PLACE = 1;

    private Uri photo;
    /**
     * The photo's place in microdegrees, as LocationPicker gives it; 0,0 means the device's
     * location, as it does to ImageUploadService.
     */
    private int lat = 0, lon = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        photo = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (!Intent.ACTION_SEND.equals(getIntent().getAction()) || photo == null) {
            finish();
            return;
        }

        setContentView(R.layout.ugc_submission);
        setTitle(SybeMexApplication.getInstance().config.getPageByType(TabController.TabType.STD_UGC).title);

        // The picker's result may reach an instance recreated while the picker was in front.
        if (savedInstanceState != null) {
            lat = savedInstanceState.getInt("lat");
            lon = savedInstanceState.getInt("lon");
        }
        showPlace();

        findViewById(R.id.ugcPickPlace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserContentSubmissionActivity.this, LocationPicker.class);
                intent.putExtra("lat", lat);
                intent.putExtra("lon", lon);
                startActivityForResult(intent, PICK_PLACE);
            }
        });

        findViewById(R.id.ugcSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_PLACE && resultCode == RESULT_OK && data != null) {
            lat = data.getIntExtra("lat", 0);
            lon = data.getIntExtra("lon", 0);
            showPlace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.logPageView(getApplicationContext(), this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("lat", lat);
        outState.putInt("lon", lon);
    }

    private void showPlace() {
        TextView place = findViewById(R.id.ugcPlace);

        if (lat == 0 && lon == 0) {
            place.setText(R.string.ugcPlaceDevice);
        } else {
            place.setText(getString(R.string.ugcPlaceChosen, lat * 1e-6, lon * 1e-6));
        }
    }

    /**
     * Starts the upload with what the form holds, and closes; the upload's notifications tell how
     * it goes.
     */
    private void submit() {
        UGCPageModel page = (UGCPageModel) SybeMexApplication.getInstance().config
                .getPageByType(TabController.TabType.STD_UGC);

        Intent upload = new Intent(this, ImageUploadService.class);
        upload.putExtra("uri", photo);
        upload.putExtra("name", text(R.id.ugcName));
        upload.putExtra("email", text(R.id.ugcEmail));
        upload.putExtra("desc", text(R.id.ugcDescription));
        upload.putExtra("bucket", page.bucket);
        upload.putExtra("latitude", lat * 1e-6);
        upload.putExtra("longitude", lon * 1e-6);
        startService(upload);
        finish();
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }
}
