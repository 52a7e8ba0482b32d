/*
 * Robolectric tests that drive DiscardActivity through its child screens (NFC tag reading, data
 * entry and the camera via TakePictureActivity) and then through sending the record. Most tests
 * skip the child screens: click() presses a button and captures the Intent it started, and
 * result() hands a chosen reply back through pause, receiveResult and resume, as happens after a
 * real child finishes. Sending also needs a GPS fix, which fix() injects through the shadow
 * LocationManager. The server tests use the server and helpers of AppTest, and check what the
 * server stored, the dialog text and the pending-send count.
 */
package br.com.zenmelio.emlurb.tratador.view.discard;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import br.com.zenmelio.emlurb.tratador.AppTest;
import br.com.zenmelio.emlurb.tratador.R;
import br.com.zenmelio.emlurb.tratador.view.nfc.NfcTagHandlerActivity;

import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DiscardActivityTest extends AppTest {

    /**
     * readTag delivers these bytes as the NFC tag id. The tests expect them to come back as the
     * value "04-A1-FF" and, after sending, as internalSerialNumber 0x04A1FF, which is 4·65536 +
     * 161·256 + 255 = 303615.
     */
    private static final byte[] TAG_ID = {4, (byte) 0xA1, (byte) 0xFF};

    /**
     * Kept so that result() can pause and resume the same DiscardActivity instance that setUp
     * built.
     */
    private ActivityController<DiscardActivity> controller;
    private DiscardActivity discard;

    @Before
    public void openDiscard() {
        // GPS is enabled before setup() runs the create, start and resume steps, so the activity
        // finds the provider on from its first step.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller = Robolectric.buildActivity(DiscardActivity.class).setup();
        discard = controller.get();
    }

    /** Clicks a button of DiscardActivity and returns the child screen it starts. */
    private Intent click(int id) {
        discard.findViewById(id).performClick();
        // This returns the Intent the click started, or null if it started none, and removes it
        // from the shadow's queue.
        return shadowOf(discard).getNextStartedActivity();
    }

    /** Hands a child screen's result back to DiscardActivity, as Android does. */
    private void result(Intent request, int code, Intent data) {
        // onActivityResult is delivered while the activity is paused and is followed by onResume,
        // as Android does when a child screen closes.
        controller.pause();
        shadowOf(discard).receiveResult(request, code, data);
        controller.resume();
    }

    private void result(Intent request, Activity child) {
        ShadowActivity shadow = shadowOf(child);
        // The child must have called finish(), or its result code and Intent are not final yet.
        assertTrue(child.isFinishing());
        result(request, shadow.getResultCode(), shadow.getResultIntent());
    }

    private void addTag(String tag) {
        // Puts a tag straight into the list by faking the NFC screen's OK reply, without running
        // NfcTagActivity.
        result(click(R.id.add_tag), RESULT_OK, new Intent().putExtra(NfcTagActivity.EXTRA_TAG_VALUE, tag));
    }

    private void addData(String ticketNumber) {
        // Only the ticket number varies between tests. The send tests later look the record up on
        // the server by that number, for example server.discard(100) after addData("100").
        result(click(R.id.fill_data_button), RESULT_OK, new Intent()
                .putExtra(DataActivity.EXTRA_VEHICLE_PLATE_VALUE, "ABC1D23")
                .putExtra(DataActivity.EXTRA_TICKET_NUMBER_VALUE, ticketNumber)
                .putExtra(DataActivity.EXTRA_WEIGHT_VALUE, "1,234"));
    }

    private void addPhoto() throws Exception {
        // The photo file comes from AppTest; its path is returned as the camera screen would
        // return it.
        result(click(R.id.take_picture_button), RESULT_OK,
                new Intent().putExtra(TakePictureActivity.EXTRA_PHOTO, photo().getAbsolutePath()));
    }

    private static void fix(float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-8.05);
        location.setLongitude(-34.9);
        // Callers use accuracy 5 for a fix that gets sent and 50 for one that the send test shows
        // is not used.
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Fills every field of the record, with the location permission held. */
    private void fill(String ticketNumber) throws Exception {
        // The permission is granted first because, without it, adding the photo makes
        // DiscardActivity ask for it (see photoWithoutLocationPermissionAsksForIt).
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        addTag("04-A1-FF");
        addData(ticketNumber);
        addPhoto();
    }

    /** Fills the whole record with a GPS fix, then presses send. */
    private void send(String ticketNumber) throws Exception {
        fill(ticketNumber);
        // The fix is injected after the record is filled and before send is pressed.
        fix(5);
        discard.findViewById(R.id.send_button).performClick();
    }

    private static String waitForDialogMessage() throws Exception {
        // Waits until the latest dialog exists and is showing, then reads the standard message
        // TextView of the AlertDialog.
        waitFor(35, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void clickDialogOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the assertions that follow see
        // its effects, such as the activity finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NfcTagActivity readTag(Intent request) {
        // NfcTagActivity is started first and stays open. The assertion checks that the manifest
        // routes ACTION_TAG_DISCOVERED to NfcTagHandlerActivity, which is then started with TAG_ID
        // as the tag id. The returned screen should then show the found or the already-listed
        // view.
        NfcTagActivity nfc = Robolectric.buildActivity(NfcTagActivity.class, request).setup().get();
        Intent tagIntent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).setPackage(app().getPackageName());
        assertEquals(NfcTagHandlerActivity.class.getName(),
                app().getPackageManager().resolveActivity(tagIntent, 0).activityInfo.name);
        Robolectric.buildActivity(NfcTagHandlerActivity.class, tagIntent.putExtra(NfcAdapter.EXTRA_ID, TAG_ID)).setup();
        return nfc;
    }

    // Bucket tags

    @Test
    public void newTagReadOnNfcIsListed() {
        Intent request = click(R.id.add_tag);
        // With no tags yet, the request carries an empty array rather than no extra.
        assertEquals(0, request.getStringArrayExtra(NfcTagActivity.EXTRA_TAG_LIST).length);
        NfcTagActivity nfc = readTag(request);

        assertEquals(View.VISIBLE, nfc.findViewById(R.id.new_nfc_tag_found_view).getVisibility());
        nfc.findViewById(R.id.button_new_nfc_tag_ok).performClick();
        assertEquals("04-A1-FF", shadowOf(nfc).getResultIntent().getStringExtra(NfcTagActivity.EXTRA_TAG_VALUE));
        result(request, nfc);

        LinearLayout tags = discard.findViewById(R.id.found_tags_layout);
        assertEquals(1, tags.getChildCount());
        TextView row = (TextView) ((LinearLayout) tags.getChildAt(0)).getChildAt(0);
        // Each row shows a numbered label (R.string.tag with 1 for the first row), not the tag
        // value itself.
        assertEquals(discard.getString(R.string.tag, 1), row.getText().toString());
    }

    @Test
    public void tagAlreadyListedIsNotAddedTwice() {
        addTag("04-A1-FF");
        Intent request = click(R.id.add_tag);
        // The request lists the tags already held, so the NFC screen can recognise the repeated
        // read as a duplicate.
        assertArrayEquals(new String[]{"04-A1-FF"}, request.getStringArrayExtra(NfcTagActivity.EXTRA_TAG_LIST));
        NfcTagActivity nfc = readTag(request);

        assertEquals(View.VISIBLE, nfc.findViewById(R.id.already_nfc_tag_found_view).getVisibility());
        nfc.findViewById(R.id.button_already_nfc_tag_ok).performClick();
        // A duplicate closes with RESULT_CANCELED, so DiscardActivity adds nothing and the count
        // stays at 1.
        assertEquals(RESULT_CANCELED, shadowOf(nfc).getResultCode());
        result(request, nfc);

        assertEquals(1, ((LinearLayout) discard.findViewById(R.id.found_tags_layout)).getChildCount());
    }

    @Test
    public void noTagWithinTimeoutShowsNoTagView() throws Exception {
        Intent request = click(R.id.add_tag);
        // No tag is ever delivered here, so the screen can only give up and show its no-tag view.
        NfcTagActivity nfc = Robolectric.buildActivity(NfcTagActivity.class, request).setup().get();

        View noTag = nfc.findViewById(R.id.no_nfc_tag_found_view);
        waitFor(25, () -> noTag.getVisibility() == View.VISIBLE);
        nfc.findViewById(R.id.button_no_nfc_tag_found_ok).performClick();
        assertEquals(RESULT_CANCELED, shadowOf(nfc).getResultCode());
    }

    @Test
    public void addTagHidesAtFiveTags() {
        // The button is checked before each addition, so it must stay visible for the first four
        // tags. The values "01" to "05" are distinct, so none of them is dropped as a duplicate.
        for (int i = 1; i <= 5; i++) {
            assertEquals(View.VISIBLE, discard.findViewById(R.id.add_tag).getVisibility());
            addTag("0" + i);
        }
        assertEquals(View.GONE, discard.findViewById(R.id.add_tag).getVisibility());
    }

    // Discard data

    @Test
    public void dataScreenMasksChecksAndReturnsTheValues() {
        Intent request = click(R.id.fill_data_button);
        DataActivity data = Robolectric.buildActivity(DataActivity.class, request).setup().get();
        EditText plate = data.findViewById(R.id.vehicle_plate);
        EditText ticket = data.findViewById(R.id.ticket_number);
        EditText weight = data.findViewById(R.id.weight);

        // The plate field upper-cases its input ("abc1d23" becomes "ABC1D23") and keeps its
        // previous text when given "AB12". The weight "1234" is shown as "1,234".
        plate.setText("abc1d23");
        assertEquals("ABC1D23", plate.getText().toString());
        plate.setText("AB12");
        assertEquals("ABC1D23", plate.getText().toString());
        weight.setText("1234");
        assertEquals("1,234", weight.getText().toString());

        // Saving with an empty ticket number puts the required-field error on that field and
        // leaves the screen open.
        data.findViewById(R.id.save_button).performClick();
        assertEquals(data.getString(R.string.error_field_required), ticket.getError().toString());
        assertFalse(data.isFinishing());

        ticket.setText("42");
        data.findViewById(R.id.save_button).performClick();
        result(request, data);

        assertEquals("ABC1D23", ((TextView) discard.findViewById(R.id.discard_vehicle_plate)).getText().toString());
        assertEquals("42", ((TextView) discard.findViewById(R.id.discard_ticket_number)).getText().toString());
        assertEquals("1,234", ((TextView) discard.findViewById(R.id.discard_weight)).getText().toString());
        // Opening the data screen again passes the saved ticket number back in, so the form starts
        // filled.
        assertEquals("42", click(R.id.fill_data_button).getStringExtra(DataActivity.EXTRA_TICKET_NUMBER_VALUE));
    }

    // Photo

    private ActivityController<TakePictureActivity> openCamera(Intent request) throws Exception {
        // FileProvider keeps its roots from the first test's folders; a new process would not.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // A camera component that answers ACTION_IMAGE_CAPTURE with CATEGORY_DEFAULT is registered
        // so that the capture Intent resolves. Without it, TakePictureActivity finishes cancelled
        // at once, as noCameraAppReturnsCancelled shows.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.CameraActivity");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(camera, filter);
        return Robolectric.buildActivity(TakePictureActivity.class, request).setup();
    }

    @Test
    public void photoTakenByCameraShowsOnDiscard() throws Exception {
        Intent request = click(R.id.take_picture_button);
        TakePictureActivity picture = openCamera(request).get();
        Intent cameraIntent = shadowOf(picture).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraIntent.getAction());
        Uri output = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri is a FileProvider Uri whose authority equals the application id.
        assertEquals("br.com.zenmelio.emlurb.tratador", output.getAuthority());

        // TakePictureActivity has already created the output file under the external Pictures
        // folder. The test writes the photo into that file itself, in place of the camera, and
        // checks that it is the file named by the Uri.
        File[] taken = app().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(taken[0].getName(), output.getLastPathSegment());
        Files.copy(photo().toPath(), taken[0].toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The camera replies with null data, so TakePictureActivity must find the photo through
        // the path it chose before launching the camera.
        shadowOf(picture).receiveResult(cameraIntent, RESULT_OK, null);
        result(request, picture);

        assertEquals(discard.getString(R.string.change_photo), ((Button) discard.findViewById(R.id.take_picture_button)).getText().toString());
        ImageView photo = discard.findViewById(R.id.captured_photo);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void cameraCancelledChangesNothing() throws Exception {
        Intent request = click(R.id.take_picture_button);
        TakePictureActivity picture = openCamera(request).get();
        shadowOf(picture).receiveResult(shadowOf(picture).getNextStartedActivity(), RESULT_CANCELED, null);
        assertEquals(RESULT_CANCELED, shadowOf(picture).getResultCode());
        result(request, picture);

        assertEquals(View.GONE, discard.findViewById(R.id.captured_photo).getVisibility());
        // A cancelled camera also triggers no location-permission request, unlike a returned
        // photo.
        assertNull(shadowOf(discard).getLastRequestedPermission());
    }

    @Test
    public void noCameraAppReturnsCancelled() {
        // openCamera is not called, so no activity handles the capture Intent.
        TakePictureActivity picture = Robolectric.buildActivity(TakePictureActivity.class,
                click(R.id.take_picture_button)).setup().get();

        assertTrue(picture.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(picture).getResultCode());
    }

    @Test
    public void photoPathOutlivesRecreationWhileTheCameraIsOpen() throws Exception {
        ActivityController<TakePictureActivity> camera = openCamera(click(R.id.take_picture_button));
        Intent cameraIntent = shadowOf(camera.get()).getNextStartedActivity();
        Uri output = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // Recreating the activity while the camera is open must not launch the camera a second
        // time. The result that follows must still name the file chosen before recreation, so that
        // path has to survive the recreation.
        camera.recreate();
        TakePictureActivity picture = camera.get();
        assertNull(shadowOf(picture).getNextStartedActivity());
        shadowOf(picture).receiveResult(cameraIntent, RESULT_OK, null);

        File taken = new File(app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        assertEquals(taken.getAbsolutePath(), shadowOf(picture).getResultIntent().getStringExtra(TakePictureActivity.EXTRA_PHOTO));
    }

    // The rules before sending

    @Test
    public void sendWaitsForAnAccurateFixThenTheServerKeepsTheRecord() throws Exception {
        startServer();
        login();
        Button sendButton = discard.findViewById(R.id.send_button);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        addTag("04-A1-FF");
        addData("100");
        // With the tag and the data filled in but no photo, send stays disabled; adding the photo
        // enables it.
        assertFalse(sendButton.isEnabled());
        addPhoto();
        assertTrue(sendButton.isEnabled());

        sendButton.performClick();
        assertEquals(View.VISIBLE, discard.findViewById(R.id.progress).getVisibility());
        // A fix with accuracy 50 is not used: after idling, the server still holds no record for
        // ticket 100.
        fix(50);
        idleFor(500);
        assertNull(server.discard(100));

        fix(5);
        waitFor(() -> server.discard(100) != null);
        JsonObject sent = server.discard(100);
        assertEquals(-8.05, sent.get("latitude").getAsDouble(), 0);
        // The tag "04-A1-FF" arrives as the number 0x04A1FF (303615).
        assertEquals(0x04A1FF, sent.get("internalSerialNumber").getAsJsonArray().get(0).getAsLong());
        assertTrue(sent.get("ticketImage").getAsString().startsWith("jpg;"));
        waitFor(discard::isFinishing);
        // On success the activity finishes and shows the discard_confirmed toast.
        assertEquals(discard.getString(R.string.discard_confirmed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoWithoutLocationPermissionAsksForIt() throws Exception {
        // fill() is not called here, so the location permission is not held when the photo comes
        // back.
        addPhoto();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(discard).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void noFixWithinTimeoutShowsUnableToGetLocation() throws Exception {
        fill("101");
        // No fix is ever injected, so the wait for a location runs out and the activity shows the
        // error dialog and hides the progress view.
        discard.findViewById(R.id.send_button).performClick();

        assertEquals(discard.getString(R.string.unable_to_get_location), waitForDialogMessage());
        assertEquals(View.GONE, discard.findViewById(R.id.progress).getVisibility());
    }

    // The server's answers

    @Test
    public void ticketTheServerHoldsShowsItsMessageAndIsSentOnceCorrected() throws Exception {
        startServer();
        login();
        // Ticket 7 is stored on the server directly through the service before the screen sends
        // it. The screen's own send is therefore refused, and the dialog shows the server's error
        // body verbatim.
        service().confirmDiscard(record("7"), null, null);
        waitFor(() -> server.discard(7) != null);

        send("7");

        assertEquals("Ticket 7 j\u00e1 registrado", waitForDialogMessage());
        clickDialogOk();
        // After a refusal for a duplicate ticket, the screen stays open so the user can correct
        // the data. The final pendingCount of 0 shows that the refused record was not queued for
        // later.
        assertFalse(discard.isFinishing());
        addData("70");
        discard.findViewById(R.id.send_button).performClick();
        waitFor(() -> server.discard(70) != null);
        waitFor(discard::isFinishing);
        assertEquals(0, pendingCount());
    }

    @Test
    public void staleTokenLogsInAgainAndResends() throws Exception {
        startServer();
        login();
        // Starting the server again after login leaves the app holding a token from before the
        // restart; the send is still expected to reach the server.
        startServer();

        send("8");

        waitFor(() -> server.discard(8) != null);
        waitFor(discard::isFinishing);
    }

    @Test
    public void noServerQueuesToSendLater() throws Exception {
        startServer();
        login();
        stopServer();

        send("9");

        // With the server unreachable, the record is queued (pendingCount becomes 1), and the
        // screen closes once the dialog is confirmed.
        assertEquals(discard.getString(R.string.request_send_later), waitForDialogMessage());
        waitFor(() -> pendingCount() == 1);
        clickDialogOk();
        assertTrue(discard.isFinishing());
    }

    @Test
    public void unauthorizedQueuesAndLogsOut() throws Exception {
        startServer();
        login();
        restartServerWithChangedPassword();

        send("10");

        // After the password is changed, the send ends with unable_to_send_request, the record is
        // queued, and confirming the dialog leaves the service no longer authenticated.
        assertEquals(discard.getString(R.string.unable_to_send_request), waitForDialogMessage());
        waitFor(() -> pendingCount() == 1);
        clickDialogOk();
        assertFalse(service().hasAlreadyAuthenticated());
        assertTrue(discard.isFinishing());
    }
}
