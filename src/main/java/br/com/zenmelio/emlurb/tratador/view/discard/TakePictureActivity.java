/*
 * Opens the device camera app to take one photo and returns the photo's file path to the caller.
 * requestPhotoCapture creates an empty JPEG file in the app's external pictures directory and
 * hands its URI to the camera. onActivityResult then reports RESULT_OK with EXTRA_PHOTO, or
 * RESULT_CANCELED, and finishes. mImagePath is kept across recreation through onSaveInstanceState,
 * so the path is still known when the camera result arrives.
 */
package br.com.zenmelio.emlurb.tratador.view.discard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import br.com.zenmelio.emlurb.tratador.R;
import br.com.zenmelio.emlurb.tratador.util.LogWrapper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TakePictureActivity extends AppCompatActivity {

    /**
     * Request code checked in onActivityResult; a result with any other code is reported as
     * cancelled.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final String EXTRA_PHOTO = "extra_photo";
    /**
     * Absolute path of the file the camera writes to; createImageFile sets it before the camera
     * starts.
     */
    private String mImagePath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_picture);

        // A recreated activity keeps waiting for the camera it already started.
        if (savedInstanceState == null) {
            requestPhotoCapture();
        } else {
            mImagePath = savedInstanceState.getString(EXTRA_PHOTO);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_PHOTO, mImagePath);
    }

    private void requestPhotoCapture(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                LogWrapper.e(this.getClass().getCanonicalName(), "Error while capturing picture: "+ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Up to API 19 (KitKat) a plain file URI is passed. Newer versions get a content
                // URI from FileProvider under this authority, which has to match a provider
                // declared for the app.
                Uri photoURI = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? Uri.fromFile(photoFile) :
                        FileProvider.getUriForFile(this,
                                "br.com.zenmelio.emlurb.tratador",
                                photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The camera writes the full image to EXTRA_OUTPUT, so the data intent it returns
                // is not read for the picture.
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                return;
            }
        }
        // No camera app, or no file for the photo: reported as cancelled.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The prefix is JPEG_ plus the yyyyMMdd_HHmmss time and an underscore. createTempFile adds
        // a unique part and .jpg, so two photos taken in the same second still get separate files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Recorded as a side effect, so the path is set before startActivityForResult and can be
        // saved if the activity is recreated.
        mImagePath = image.getAbsolutePath();

        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent result = new Intent();

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The path is the one chosen before capture, either kept in this instance or restored
            // from the saved state.
            result.putExtra(EXTRA_PHOTO, mImagePath);
            setResult(Activity.RESULT_OK, result);
        }else{
            setResult(Activity.RESULT_CANCELED, result);
        }

        if (!isFinishing()){
            finish();
        }
    }
}
