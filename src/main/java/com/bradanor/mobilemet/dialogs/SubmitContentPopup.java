/*
 * Lets the user submit a photo, either taken now with the camera or picked from existing images.
 * Both paths send the image URI to UserContentSubmissionActivity as an ACTION_SEND with
 * EXTRA_STREAM, then finish. The camera writes into photoFile, an empty temp file created first
 * under Pictures/"Weather Images". photoFile is kept in the saved instance state because the
 * activity can be recreated while the camera app runs. On API 23 and up, write-storage permission
 * is requested at start; denying it finishes the activity. Request code 101 is used both for the
 * camera activity and for the permission request, which arrive through different callbacks. Code
 * 102 is the image picker.
 */
package com.bradanor.mobilemet.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.activities.UserContentSubmissionActivity;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.pages.UGCPageModel;
import com.wsil.android.weather.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SubmitContentPopup extends Activity {
    /**
     * Locale.US keeps the timestamp digits in ASCII whatever the device language is.
     */
    private final SimpleDateFormat timestampFormat =
            new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * The file the camera is told to write into. It is read back in onActivityResult and saved in
     * onSaveInstanceState.
     */
    private File photoFile = null;

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private File createImageFile() throws IOException {
        String timeStamp = timestampFormat.format(new Date());
        String imageFileName = "mobilemet" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // Only the "Weather Images" folder itself is created if missing; mkdir does not create
        // parent folders.
        File imageDir = new File(storageDir, "Weather Images");
        if (!imageDir.isDirectory())
            imageDir.mkdir();

        // createTempFile adds random characters between the prefix and ".jpeg", giving a unique
        // name like "mobilemet<timestamp>_<random>.jpeg". It also creates the empty file on disk.
        photoFile = File.createTempFile(imageFileName, ".jpeg", imageDir);
        return photoFile;
    }

    private void pickImage() {
        Intent photoPkr = new Intent(Intent.ACTION_PICK);
        photoPkr.setType("image/*");
        startActivityForResult(photoPkr, 102);
    }

    private void requestPermission() {
        // Both branches make the same request; the rationale branch also shows a toast explaining
        // why the permission is needed.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "Write External Storage permission allows this app to store images so they may be submitted. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 101);
        } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 101);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101) {
            // A media scan is broadcast for the new photo before it is sent on to the submission
            // screen.
            if (resultCode == RESULT_OK) {
                File file = photoFile;
                final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(file));
                this.sendBroadcast(mediaScanIntent);

                Intent intent = new Intent(this, UserContentSubmissionActivity.class);
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photoFile));
                startActivity(intent);
            }
            // A photo not taken leaves no empty file.
            else if (photoFile != null) {
                photoFile.delete();
            }
            finish();
        }
        else if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                // The picker's result carries the chosen image's URI in data.
                Uri selectedImageUri = data.getData();
                Intent intent = new Intent(this, UserContentSubmissionActivity.class);
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, selectedImageUri);
                startActivity(intent);
            }
            finish();
        }
        // super is called after the request codes are handled, including after finish().
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final SybeMexApplication app = SybeMexApplication.getInstance();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ugc_options);

        // Runtime permission requests exist only from API 23; below that the manifest grant is
        // enough.
        if (Build.VERSION.SDK_INT >= 23 && !hasStoragePermission())
            requestPermission();

        // Restores photoFile after recreation, so a camera result arriving afterwards still knows
        // which file was written.
        if (savedInstanceState != null)
            photoFile = (File) savedInstanceState.getSerializable("currentPhotoPath");

        TextView infoText = findViewById(R.id.infoText);
        UGCPageModel ugcPage = (UGCPageModel) app.config.getPageByType(TabController.TabType.STD_UGC);
        // The info text comes from the UGC page config and is hidden when there is no page or the
        // text is empty.
        if ((ugcPage != null) && (ugcPage.info != null) && !ugcPage.info.isEmpty())
            infoText.setText(ugcPage.info);
        else
            infoText.setVisibility(View.GONE);

        View btnCam = findViewById(R.id.takePicture);
        btnCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasStoragePermission()) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri permPath;
                    try {
                        File photo = createImageFile();
                        // Above API 19 the camera gets a content URI from the FileProvider
                        // authority; older versions get a plain file URI.
                        if (Build.VERSION.SDK_INT > 19)
                            permPath = FileProvider.getUriForFile(getApplicationContext(), "com.wsil.android.weather.provider", photo);
                        else
                            permPath = Uri.fromFile(photo);

                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, permPath);
                        // This 101 result is handled in onActivityResult; the permission request's
                        // 101 arrives in onRequestPermissionsResult instead.
                        startActivityForResult(cameraIntent, 101);
                    } catch (IOException ex) {
                        Log.e("BaronWx:UGC", "Failed to start camera app", ex);
                        Toast.makeText(SubmitContentPopup.this, "Failed to start camera app!", Toast.LENGTH_LONG).show();
                    }
                }
                else
                    requestPermission();
            }
        });

        View btnAlb = findViewById(R.id.sendPicture);
        btnAlb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101: {
                // An empty grantResults array, which happens when the request is interrupted, is
                // treated as a denial and finishes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("value", "Permission Granted, Now you can use local drive .");
                } else {
                    finish();
                    Log.e("value", "Permission Denied, You cannot use local drive .");
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Util.logPageView(this.getApplicationContext(), this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // File is Serializable, so the path survives the activity being recreated while the camera
        // is open.
        outState.putSerializable("currentPhotoPath", photoFile);
    }
}
