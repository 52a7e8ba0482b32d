/*
 * Builds one DiscardRecord from three child screens: NFC bucket tags from NfcTagActivity, plate,
 * ticket and weight from DataActivity, and a photo path from TakePictureActivity. Their results
 * land in onActivityResult and are written to mRecord; onResume then redraws the tag list, data
 * section, photo and send button from mRecord. A returned photo starts GPS listening, and the
 * first fix within 10 m is stored in the record before listening stops. Sending uses that stored
 * position, or shows progress and waits up to 30 seconds for a fix. A fix during that wait cancels
 * the timer and sends at once; if the timer runs out, a dialog reports that no location was found.
 */
package br.com.zenmelio.emlurb.tratador.view.discard;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import br.com.zenmelio.emlurb.tratador.R;
import br.com.zenmelio.emlurb.tratador.exception.TagListMaximumSizeExceededException;
import br.com.zenmelio.emlurb.tratador.model.DiscardRecord;
import br.com.zenmelio.emlurb.tratador.service.IEmlurbService;
import br.com.zenmelio.emlurb.tratador.service.PendentDeliveryService;
import br.com.zenmelio.emlurb.tratador.service.ServiceFactory;
import br.com.zenmelio.emlurb.tratador.util.HttpStatusCode;
import br.com.zenmelio.emlurb.tratador.util.LogWrapper;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class DiscardActivity extends AppCompatActivity implements LocationListener {

    /**
     * Acts only as a timer. onLocationChanged cancels it when a fix arrives, and a cancelled
     * AsyncTask runs onCancelled instead of onPostExecute, so the timeout dialog appears only when
     * no fix came in time.
     */
    public class ReadLocationTimeoutTask extends AsyncTask<Void, Void, Boolean> {

        private static final int LOCATION_TIMEOUT_IN_SECONDS = 30;

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                Thread.sleep(1000 * LOCATION_TIMEOUT_IN_SECONDS);
            } catch (InterruptedException e) {
                // An interrupt from cancel(true) also returns true. After cancellation, though,
                // onPostExecute is not called, so this value is never shown.
                return true;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean timedOut) {

            if (timedOut) {
                // Hides the progress view and nulls the task field. onLocationChanged sees no
                // pending wait then, and a later fix is only stored; the user has to press send
                // again.
                showProgress(false);
                locationReadTimeoutTask = null;

                AlertDialog.Builder builder = new AlertDialog.Builder(DiscardActivity.this);
                builder.setMessage(R.string.unable_to_get_location);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the field here and in onPostExecute makes a non-null
            // locationReadTimeoutTask mean exactly "a send is waiting for a location".
            locationReadTimeoutTask = null;
        }
    }

    private static final String TAG = DiscardActivity.class.getCanonicalName();

    /**
     * Activity request codes, matched in onActivityResult. The permission code lives apart in
     * onRequestPermissionsResult, so its value of 1 does not clash with ADD_NFC_TAG.
     */
    private static final int ADD_NFC_TAG = 1;
    private static final int FILL_DISCARD_DATA_REQUEST_CODE = 2;
    private static final int TAKE_PICTURE_REQUEST_CODE = 3;
    private static final int REQUEST_PERMISSION_ACCESS_FINE_LOCATION = 1;

    /**
     * Upper bound on the fix's accuracy radius. A fix reporting 12.5 m is ignored, and one
     * reporting 8 m is accepted.
     */
    private static final float MIN_LOCATION_ACCURACY = 10; // Meters

    private Button mAddTagButton;
    private View mDiscardView;
    private View mDiscardData;
    private Button mChangeDataButton;
    private TextView mVehiclePlate;
    private TextView mTicketNumber;
    private TextView mWeight;
    private ImageView mPhotoImageView = null;
    private Button mTakePictureButton;
    private Button mSendButton;
    private View mProgressView;
    /**
     * The single record every child screen writes into. It is created fresh in onCreate, so it is
     * not kept across a recreation of this activity.
     */
    private DiscardRecord mRecord;
    private LocationManager locationManager;
    private ReadLocationTimeoutTask locationReadTimeoutTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discard);

        LogWrapper.d(TAG, "onCreate");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.confirm_discard);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mDiscardView = findViewById(R.id.discard_view);
        mAddTagButton = findViewById(R.id.add_tag);
        mAddTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(DiscardActivity.this, NfcTagActivity.class);

                // The current tags go to the NFC screen as an array, which the tag screen receives
                // with the request.
                String[] tags = new String[mRecord.getBucketTagList().size()];
                intent.putExtra(NfcTagActivity.EXTRA_TAG_LIST, mRecord.getBucketTagList().toArray(tags));

                startActivityForResult(intent, ADD_NFC_TAG);
            }
        });

        mChangeDataButton = findViewById(R.id.fill_data_button);
        mChangeDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DiscardActivity.this, DataActivity.class);
                intent.putExtra(DataActivity.EXTRA_VEHICLE_PLATE_VALUE, mRecord.getVehiclePlate());
                intent.putExtra(DataActivity.EXTRA_TICKET_NUMBER_VALUE, mRecord.getTicketNumber());
                // Passes the current values so DataActivity opens prefilled. They are null before
                // the first fill, which DataActivity treats as blank.
                intent.putExtra(DataActivity.EXTRA_WEIGHT_VALUE, mRecord.getWeight());
                startActivityForResult(intent, FILL_DISCARD_DATA_REQUEST_CODE);
            }
        });
        mDiscardData = findViewById(R.id.discard_data_section);
        mVehiclePlate = findViewById(R.id.discard_vehicle_plate);
        mTicketNumber = findViewById(R.id.discard_ticket_number);
        mWeight = findViewById(R.id.discard_weight);

        mPhotoImageView = findViewById(R.id.captured_photo);

        mTakePictureButton = findViewById(R.id.take_picture_button);
        mTakePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DiscardActivity.this, TakePictureActivity.class);
                startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);
            }
        });

        mSendButton = findViewById(R.id.send_button);
        // Starts disabled and grey. showSendButton in onResume enables it once all fields, the
        // photo and at least one tag are present.
        mSendButton.setEnabled(false);
        mSendButton.setTextColor(Color.GRAY);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event date is the time of the tap, not the time the request is made after
                // waiting for a location.
                mRecord.setEventDate(Calendar.getInstance().getTime());
                // A longitude is only set by onLocationChanged for an accepted fix, so non-null
                // means a usable position is already stored.
                if (mRecord.getLongitude() != null) {
                    sendDiscardRecord();
                } else {
                    waitForLocation();
                }
            }
        });

        mProgressView = findViewById(R.id.progress);

        mRecord = new DiscardRecord();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * On success, confirms and finishes. On an error that finishes the screen, the record is first
     * queued with PendentDeliveryService: no network response means it will be sent later; 401
     * logs out. A response with a body shows that body and stays open, and a response without a
     * body shows nothing; the record is not queued then, since the user may send it again.
     */
    private void sendDiscardRecord() {

        showProgress(true);

        // The same service instance is captured by the 401 dialog below for its doLogout call.
        final IEmlurbService service = ServiceFactory.getEmlurbService(this);
        service.confirmDiscard(
                mRecord,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {

                        showProgress(false);
                        Toast.makeText(DiscardActivity.this, R.string.discard_confirmed, Toast.LENGTH_SHORT).show();

                        if (!isFinishing()) {
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        showProgress(false);

                        if (error.networkResponse == null) {
                            PendentDeliveryService.queueRequest(getApplicationContext(), mRecord);
                            AlertDialog.Builder builder = new AlertDialog.Builder(DiscardActivity.this);
                            builder.setMessage(R.string.request_send_later);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {

                                            if (!isFinishing()) {
                                                finish();
                                            }
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else if (error.networkResponse.statusCode == HttpStatusCode.HTTP_STATUS_CODE_UNAUTHORIZED) {
                            PendentDeliveryService.queueRequest(getApplicationContext(), mRecord);
                            AlertDialog.Builder builder = new AlertDialog.Builder(DiscardActivity.this);
                            builder.setMessage(R.string.unable_to_send_request);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    service.doLogout();
                                    if (!isFinishing()) {
                                        finish();
                                    }
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();

                        } else if ((error.networkResponse != null) && (error.networkResponse.data != null)) {
                            String msg = getResources().getString(R.string.unable_to_send_request);
                            if (error.networkResponse.data != null) {
                                try {
                                    // The error body bytes are decoded as ISO-8859-1 and shown as
                                    // the dialog text. If decoding fails, the generic
                                    // unable-to-send message set just above stays.
                                    msg = new String(error.networkResponse.data, "ISO-8859-1");
                                } catch (UnsupportedEncodingException e) {
                                    LogWrapper.e(TAG, "Unable to get response's body message.");
                                }
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(DiscardActivity.this);
                            builder.setMessage(msg);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
        );
    }

    @Override
    protected void onResume() {

        // When returning from a child screen, Android calls onActivityResult before onResume, so
        // these refreshes already see the updated mRecord.
        super.onResume();
        showFoundTagList();
        showDiscardData();
        showCapturedPicture();
        showSendButton();
        mDiscardView.setVisibility(View.VISIBLE);
    }

    private void showSendButton() {

        // The send button is enabled only when plate, ticket, weight and photo path are non-null
        // and non-empty and at least one tag was added. Location is not required here because the
        // send handler waits for it.
        if (isFieldFilled(mRecord.getVehiclePlate()) &&
                isFieldFilled(mRecord.getTicketNumber()) &&
                isFieldFilled(mRecord.getWeight()) &&
                isFieldFilled(mRecord.getPhotoPath()) &&
                !mRecord.getBucketTagList().isEmpty()) {
            mSendButton.setEnabled(true);
            mSendButton.setTextColor(Color.WHITE);
        } else {
            mSendButton.setEnabled(false);
            mSendButton.setTextColor(Color.GRAY);
        }
    }

    private void showCapturedPicture() {

        if (isFieldFilled(mRecord.getPhotoPath())) {
            this.mTakePictureButton.setText(R.string.change_photo);
            this.mPhotoImageView.setVisibility(View.VISIBLE);
            setCapturedPicture();
        }
    }

    /**
     * Scales to the given width and keeps the aspect ratio. For example, a 1600×1200 bitmap has
     * ratio 1.333 and becomes 200×150.
     */
    private Bitmap getResizedBitmap(Bitmap bm, int newWidth) {

        int width = bm.getWidth();
        int height = bm.getHeight();

        float aspectRatio = (float) width / height;
        int finalHeight = newWidth;
        int finalWidth = (int) (newWidth * aspectRatio);
        if (aspectRatio > 0) {
            finalHeight = (int) (newWidth / aspectRatio);
            finalWidth = newWidth;
        }

        return Bitmap.createScaledBitmap(bm, finalWidth, finalHeight, true);
    }

    private void setCapturedPicture() {

        // decodeFile gives null for a missing or undecodable file. The image view then keeps
        // whatever it showed before.
        Bitmap bitmap = BitmapFactory.decodeFile(mRecord.getPhotoPath());

        LogWrapper.d(TAG, "record.getPhotoPath() = " + mRecord.getPhotoPath());
        LogWrapper.d(TAG, "bitmap = " + bitmap);

        if (bitmap != null) {
            // On KitKat and older the photo is shown as a 200-pixel-wide copy instead of the full
            // decoded bitmap.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                Bitmap resized = getResizedBitmap(bitmap, 200);
                mPhotoImageView.setImageBitmap(resized);
            } else {
                mPhotoImageView.setImageBitmap(bitmap);
            }
        }
    }

    private void showDiscardData() {

        // The data section appears only when all three values are filled. Otherwise it is hidden
        // and the button invites the first fill instead of a change.
        if (isFieldFilled(mRecord.getTicketNumber()) &&
                isFieldFilled(mRecord.getVehiclePlate()) &&
                isFieldFilled(mRecord.getWeight())) {
            mVehiclePlate.setText(mRecord.getVehiclePlate());
            mTicketNumber.setText(mRecord.getTicketNumber());
            mWeight.setText(mRecord.getWeight());
            mChangeDataButton.setText(R.string.change_discard_data);
            mDiscardData.setVisibility(View.VISIBLE);
        } else {
            mChangeDataButton.setText(R.string.fill_discard_data);
            mDiscardData.setVisibility(View.GONE);
        }
    }

    private void waitForLocation() {
        showProgress(true);
        // The progress view stays up until onLocationChanged sends the record or the task times
        // out.
        locationReadTimeoutTask = new ReadLocationTimeoutTask();
        locationReadTimeoutTask.execute((Void) null);
    }

    private boolean isFieldFilled(String field) {
        return ((field != null) && (!field.isEmpty()));
    }

    private void showFoundTagList() {

        LinearLayout layout = findViewById(R.id.found_tags_layout);
        layout.removeAllViews();
        // The rows show numbered labels ("tag 1", "tag 2", …) built from the string resource, not
        // the tag values themselves. The views are cleared first because this runs on every
        // onResume.
        int count = 1;
        for (String tag : mRecord.getBucketTagList()) {
            layout.addView(buildTagViewItem(getString(R.string.tag, count++)));
        }

        // Once the list holds MAX_TAG_LIST_SIZE tags, the add button is hidden so the NFC screen
        // cannot be opened again.
        if (mRecord.getBucketTagList().size() >= DiscardRecord.MAX_TAG_LIST_SIZE) {
            mAddTagButton.setVisibility(View.GONE);
        }
    }

    private LinearLayout buildTagViewItem(String tagNumber) {

        LinearLayout tagLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.tag_found_item, null);
        TextView tagNumberView = (TextView) tagLayout.getChildAt(0);
        tagNumberView.setText(tagNumber);

        return tagLayout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        LogWrapper.d(getClass().getCanonicalName(), "requestCode: " + requestCode);
        LogWrapper.d(getClass().getCanonicalName(), "resultCode: " + resultCode);

        if (requestCode == FILL_DISCARD_DATA_REQUEST_CODE) {
            // The intent is read only on RESULT_OK; a cancelled child screen leaves mRecord
            // unchanged.
            if (resultCode == RESULT_OK) {
                String vehiclePlate = intent.getStringExtra(DataActivity.EXTRA_VEHICLE_PLATE_VALUE);
                String ticketNumber = intent.getStringExtra(DataActivity.EXTRA_TICKET_NUMBER_VALUE);
                String weight = intent.getStringExtra(DataActivity.EXTRA_WEIGHT_VALUE);
                this.mRecord.setVehiclePlate(vehiclePlate);
                this.mRecord.setTicketNumber(ticketNumber);
                this.mRecord.setWeight(weight);
            }
        } else if (requestCode == ADD_NFC_TAG) {
            if (resultCode == RESULT_OK) {
                String tagValue = intent.getStringExtra(NfcTagActivity.EXTRA_TAG_VALUE);
                try {
                    // If the list is already full, the record throws. The tag is then dropped, and
                    // only the stack trace is printed.
                    this.mRecord.addBucketTag(tagValue);
                } catch (TagListMaximumSizeExceededException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == TAKE_PICTURE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String photoPath = intent.getStringExtra(TakePictureActivity.EXTRA_PHOTO);
                this.mRecord.setPhotoPath(photoPath);
                // GPS listening starts only after a photo is returned, and again each time the
                // photo is replaced.
                startLocationUpdates();
            }
        }
    }

    private void startLocationUpdates() {

        // Without the permission, this asks for it and returns. onRequestPermissionsResult then
        // starts the same updates if the user grants it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            LogWrapper.w(TAG, "There is no permission for ACCESS_FINE_LOCATION.");

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSION_ACCESS_FINE_LOCATION);

            return;
        }

        LogWrapper.i(TAG, "Start listening location");
        // A minimum time and distance of 0 deliver every GPS fix, and onLocationChanged filters
        // them by accuracy.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    private void stopLocationUpdates() {

        LogWrapper.i(TAG, "Stop listening location");
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {

        if (location == null) {
            return;
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        long time = location.getTime();
        float accuracy = location.getAccuracy();
        LogWrapper.d(TAG, "New location: accuracy=" + accuracy + ", lat=" + latitude + ", long=" + longitude + ", time=" + time);

        // Too inaccurate fixes are skipped while listening continues, so later fixes can still
        // qualify.
        if (accuracy > MIN_LOCATION_ACCURACY) {
            return;
        }

        mRecord.setLatitude(String.valueOf(latitude));
        mRecord.setLongitude(String.valueOf(longitude));

        // Stopping after the first accepted fix fixes the record's coordinates for the rest of
        // this screen.
        stopLocationUpdates();

        // A pending timeout task means the user already pressed send, so the wait ends and the
        // record is sent now. Otherwise the coordinates are just stored for a later tap.
        if (locationReadTimeoutTask != null) {
            locationReadTimeoutTask.cancel(true);
            locationReadTimeoutTask = null;
            showProgress(false);

            sendDiscardRecord();
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Checks the permission again right before requestLocationUpdates, which needs
                    // it granted at call time.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    LogWrapper.i(TAG, "Start listening location");
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Removes this activity as a location listener and cancels any pending timer, so neither a
        // fix nor the timeout dialog reaches a destroyed activity.
        stopLocationUpdates();

        if (locationReadTimeoutTask != null) {
            locationReadTimeoutTask.cancel(true);
        }
    }

    private void showProgress(final boolean show) {
        // On API 13 and newer the form and spinner cross-fade. Visibility is set at the start and
        // again when the animation ends, so the final state holds even if the animation is cut
        // short.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mDiscardView.setVisibility(show ? View.GONE : View.VISIBLE);
            mDiscardView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mDiscardView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mDiscardView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
}
