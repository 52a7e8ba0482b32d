/*
 * Waits for one NFC tag read and returns it to the calling screen. onCreate registers this
 * activity with NfcTagHandlerActivity as the listener, reads the caller's list of tags already
 * seen, and starts a 20-second ReadNfcTagTimeoutTask. Whichever comes first, onTagFound or the
 * timeout, replaces the listening view with one of three result views. That view's OK button then
 * sets the activity result and finishes, so the caller gets RESULT_OK with the tag value only for
 * a tag not yet in its list.
 */
package br.com.zenmelio.emlurb.tratador.view.discard;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.zenmelio.emlurb.tratador.R;
import br.com.zenmelio.emlurb.tratador.util.LogWrapper;
import br.com.zenmelio.emlurb.tratador.view.nfc.NfcTagHandlerActivity;

import java.util.Arrays;
import java.util.List;

public class NfcTagActivity extends AppCompatActivity implements NfcTagHandlerActivity.NfcListeningCallback {

    /**
     * Result extra holding the tag string that was read; it is set for both the new-tag and the
     * already-seen outcomes.
     */
    public static final String EXTRA_TAG_VALUE = "extra_tag_value";
    /**
     * Input extra: a String array of tags the caller already has, compared against the read tag.
     */
    public static final String EXTRA_TAG_LIST = "extra_tag_list";

    /**
     * Pending timeout task, or null once it has run out, been cancelled or been dropped by
     * onTagFound; onPostExecute and onCancelled both clear it.
     */
    private ReadNfcTagTimeoutTask mNfcReadTimeoutTask = null;

    // UI references.
    private View mReadingNfcTagView;
    private View mNoNfcTagFoundView;
    private View mNewNfcTagFoundView;
    private View mAlreadyNfcTagFoundView;
    private TextView mNfcNewTagTextView;
    private Button mNewTagFoundOk;
    private Button mAlreadyTagFoundOk;

    //Message content
    private String mMessage = null;
    private List<String> mTagList = null;

    @Override
    public boolean onSupportNavigateUp() {
        // Cancelling keeps the task's onPostExecute from later calling stopListening and switching
        // views on an activity that is already finishing.
        if (mNfcReadTimeoutTask != null) {
            mNfcReadTimeoutTask.cancel(true);
        }

        if (!isFinishing()) {
            finish();
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_tag);
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.confirm_discard);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mReadingNfcTagView = findViewById(R.id.listening_nfc_card_view);


        mNoNfcTagFoundView = findViewById(R.id.no_nfc_tag_found_view);
        Button noNfcTagFoundOk = findViewById(R.id.button_no_nfc_tag_found_ok);
        noNfcTagFoundOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isFinishing()){
                    Intent data = new Intent();
                    // No tag: a cancelled result with no extras, the same whether the timeout or
                    // an unreadable tag showed this view.
                    setResult(Activity.RESULT_CANCELED, data);

                    finish();
                }
            }
        });


        mNewNfcTagFoundView = findViewById(R.id.new_nfc_tag_found_view);
        mAlreadyNfcTagFoundView = findViewById(R.id.already_nfc_tag_found_view);
        mNfcNewTagTextView = findViewById(R.id.new_nfc_tag_detected);

        mNewTagFoundOk = findViewById(R.id.button_new_nfc_tag_ok);
        mNewTagFoundOk.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                LogWrapper.d(NfcTagActivity.this.getClass().getCanonicalName(), "isFinishing?: "+isFinishing());
                if (!isFinishing()){
                    Intent data = new Intent();
                    data.putExtra(NfcTagActivity.EXTRA_TAG_VALUE, mMessage);
                    // Only the new-tag path reports RESULT_OK.
                    setResult(Activity.RESULT_OK, data);
                    
                    LogWrapper.d(NfcTagActivity.this.getClass().getCanonicalName(), "mMessage: "+mMessage);
                    
                    finish();
                }
            }
        });

        mAlreadyTagFoundOk = findViewById(R.id.button_already_nfc_tag_ok);
        mAlreadyTagFoundOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isFinishing()){
                    Intent data = new Intent();
                    data.putExtra(NfcTagActivity.EXTRA_TAG_VALUE, mMessage);
                    // A tag already in the caller's list comes back as RESULT_CANCELED, but unlike
                    // the no-tag button it still carries the value in EXTRA_TAG_VALUE.
                    setResult(Activity.RESULT_CANCELED, data);

                    LogWrapper.d(NfcTagActivity.this.getClass().getCanonicalName(), "mMessage: "+mMessage);

                    finish();
                }
            }
        });



        // Registers this activity as the NfcListeningCallback; the timeout task's onPostExecute is
        // the place that calls stopListening.
        NfcTagHandlerActivity.startListening(this);

        // The caller must pass EXTRA_TAG_LIST as a String array, because Arrays.asList on a
        // missing extra (null) throws NullPointerException.
        mTagList = Arrays.asList(getIntent().getStringArrayExtra(EXTRA_TAG_LIST));

        mNfcReadTimeoutTask = new ReadNfcTagTimeoutTask();
        mNfcReadTimeoutTask.execute((Void) null);
    }

    @Override
    public void onTagFound(String message) {
        LogWrapper.d(getClass().getCanonicalName(), "message: "+message);
        mMessage = message;

        // Cancelling the timeout keeps its onPostExecute from later swapping the chosen result
        // view for the no-tag view.
        mNfcReadTimeoutTask.cancel(true);
        mNfcReadTimeoutTask = null;

        // Blank messages count as unreadable. The trim is used only for this check, so the
        // membership test below uses the untrimmed string.
        if (message == null || message.trim().isEmpty()) {
            showUnrecognizedTag();
            return;
        }

        // List.contains compares with equals, which is an exact, case-sensitive match, so a read
        // of " ABC" does not match a stored "ABC" and is treated as new.
        if (mTagList.contains(message)) {
            showAlreadyFoundTag();
        } else {
            showNewTag();
        }
    }


    /**
     * Reuses the no-tag view that the timeout shows, so its OK button returns RESULT_CANCELED
     * without a value.
     */
    private void showUnrecognizedTag(){
        mReadingNfcTagView.setVisibility(View.GONE);
        mNoNfcTagFoundView.setVisibility(View.VISIBLE);
        mNfcNewTagTextView.setText("Não foi possível identificar a tag");
    }

    private void showNewTag(){
        mReadingNfcTagView.setVisibility(View.GONE);
        mNewNfcTagFoundView.setVisibility(View.VISIBLE);

    }

    private void showAlreadyFoundTag(){
        mReadingNfcTagView.setVisibility(View.GONE);
        mAlreadyNfcTagFoundView.setVisibility(View.VISIBLE);
    }



    /**
     * Waits for the NFC read timeout; if it runs out, stops listening and
     * shows the "no tag found" view.
     */
    public class ReadNfcTagTimeoutTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Slept as 20 * 1000 = 20000 milliseconds.
         */
        private static final int NFC_TAG_TIMEOUT_IN_SECONDS = 20;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Thread.sleep(NFC_TAG_TIMEOUT_IN_SECONDS*1000);
            } catch (InterruptedException e) {
                // An interrupt comes from cancel(true) hitting the sleep; AsyncTask then runs
                // onCancelled instead of onPostExecute, so this return value is not acted on.
                return true;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // doInBackground returns true on both of its paths, so this branch runs whenever the
            // task ran out without being cancelled.
            if (success) {
                NfcTagHandlerActivity.stopListening();

                mReadingNfcTagView.setVisibility(View.GONE);
                mNoNfcTagFoundView.setVisibility(View.VISIBLE);

                mNfcReadTimeoutTask = null;
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the field marks that no timeout is pending any more.
            mNfcReadTimeoutTask = null;
        }
    }
}
