/*
 * Collects three discard fields (vehicle plate, ticket number and weight) and returns them to the
 * caller as a RESULT_OK intent. Fields arriving in the starting intent under the same extra keys
 * are prefilled. Two text watchers reformat input as it is typed: weight becomes a comma decimal
 * with three places, and the plate is uppercased and held to a letters-then-digits pattern. The
 * save button returns only when isFormValid finds all three fields non-empty. Going up finishes
 * with no result set, so the caller sees a cancel.
 */
package br.com.zenmelio.emlurb.tratador.view.discard;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.zenmelio.emlurb.tratador.R;

public class DataActivity extends AppCompatActivity {

	/**
	 * These keys are used in both directions: onCreate reads them from the starting intent to
	 * prefill, and the save handler writes them into the result intent.
	 */
	public static final String EXTRA_VEHICLE_PLATE_VALUE = "extra_vehicle_plate_value";
	public static final String EXTRA_TICKET_NUMBER_VALUE = "extra_ticket_number_value";
	public static final String EXTRA_WEIGHT_VALUE = "extra_weight_value";
	private static final String TAG = DataActivity.class.getCanonicalName();

	private EditText mVehiclePlate;
	private EditText mTicketNumber;
	private EditText mWeight;

	/**
	 * Finishing without setResult leaves the result as RESULT_CANCELED, so the caller keeps its
	 * previous data. The isFinishing check avoids a second finish call.
	 */
	@Override
	public boolean onSupportNavigateUp() {

		if (!isFinishing()) {
			this.finish();
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.confirm_discard);
		actionBar.setDisplayHomeAsUpEnabled(true);

		mVehiclePlate = findViewById(R.id.vehicle_plate);
		mTicketNumber = findViewById(R.id.ticket_number);
		mWeight = findViewById(R.id.weight);
		// Weight mask: every digit typed is read as thousandths, so the digit string is divided by
		// 1000 and shown with a comma and three decimals.
		mWeight.addTextChangedListener(new TextWatcher() {
			// Holds the formatted text computed in onTextChanged, so afterTextChanged can compare
			// against it and write it back.
			String maskedText = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = mWeight.getText().toString();
				// The comma added by earlier formatting is removed first, so the whole value is
				// parsed again as raw digits, e.g. "1,23" plus a typed "4" becomes "1234".
				text = text.replace(",", ""); // Remove comma.
				if (text.isEmpty()) {
					maskedText = text;
					return;
				}

				// For example, "1234" becomes 1.234 and then "1,234", and "5" becomes 0.005 and
				// then "0,005".
				text = "" + (Double.valueOf(text) / 1000); // Move decimal point
				text = text.replace(".", ",");

				// Add zeros
				String rightSide = text.substring(text.indexOf(',') + 1);
				// Pads to three decimals because the double drops trailing zeros. For example,
				// "10" gives 0.01 and "0,01", which one added zero turns into "0,010".
				int decimalsLength = rightSide.length();
				int totalLength = 3;
				for (int i = 0; i < totalLength - decimalsLength; i++) {
					text += "0";
				}

				maskedText = text;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// setText fires this watcher again. On that pass the reformatted text parses back
				// to the same value, so maskedText equals the field and no further setText
				// happens. Without this check it would loop.
				if (!maskedText.equals(s.toString())) {
					mWeight.setText(maskedText);
					mWeight.setSelection(maskedText.length());
				}
			}
		});
		// Plate mask: positions 0–2 must be letters, position 3 a digit, and positions 5 onward
		// digits; position 4 accepts any character.
		mVehiclePlate.addTextChangedListener(new TextWatcher() {
			// Keeps the last text that passed the checks. A rejected edit is undone in
			// afterTextChanged by restoring this value.
			String maskedText = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = mVehiclePlate.getText().toString();
				// Uppercasing happens before the checks, so "abc" is accepted and written back as
				// "ABC".
				text = text.toUpperCase();

				for (int i = 0; i < text.length(); i++) {
					char c = text.charAt(i);
					if (i < 3 && !Character.isLetter(c)) {
						// An early return keeps the previous maskedText. For example, typing "ab1"
						// fails at index 2, and the field is reset to "AB".
						return;
					}
					if (i > 4 && !Character.isDigit(c)) {
						return;
					}
					if (i == 3 && !Character.isDigit(c)) {
						return;
					}
				}
				maskedText = text;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!maskedText.equals(s.toString())) {
					mVehiclePlate.setText(maskedText);
					mVehiclePlate.setSelection(maskedText.length());
				}
			}
		});

		Button saveButton = findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isFormValid also marks the empty fields with errors and focuses one, so the
				// screen stays open for correction.
				if (!isFormValid()) {
					return;
				}

				Intent intent = new Intent();
				intent.putExtra(EXTRA_VEHICLE_PLATE_VALUE, mVehiclePlate.getText().toString());
				intent.putExtra(EXTRA_TICKET_NUMBER_VALUE, mTicketNumber.getText().toString());
				intent.putExtra(EXTRA_WEIGHT_VALUE, mWeight.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		Intent intent = getIntent();
		String vehiclePlate = intent.getStringExtra(EXTRA_VEHICLE_PLATE_VALUE);
		String ticketNumber = intent.getStringExtra(EXTRA_TICKET_NUMBER_VALUE);
		String weight = intent.getStringExtra(EXTRA_WEIGHT_VALUE);

		// A missing extra is null, and such fields stay blank. Setting the weight here runs its
		// mask, and an already formatted value such as "1,234" comes back unchanged.
		if (vehiclePlate != null) {
			mVehiclePlate.setText(vehiclePlate);
		}
		if (ticketNumber != null) {
			mTicketNumber.setText(ticketNumber);
		}
		if (weight != null) {
			mWeight.setText(weight);
		}
	}

	/**
	 * Clears old errors, then sets an error on each empty field and returns false if any is empty.
	 */
	private boolean isFormValid() {
		boolean isFormValid = true;
		View focusView = null;

		mVehiclePlate.setError(null);
		mTicketNumber.setError(null);
		mWeight.setError(null);

		if (TextUtils.isEmpty(mWeight.getText().toString())) {
			mWeight.setError(getString(R.string.error_field_required));
			focusView = mWeight;
			isFormValid = false;
		}
		if (TextUtils.isEmpty(mTicketNumber.getText().toString())) {
			mTicketNumber.setError(getString(R.string.error_field_required));
			focusView = mTicketNumber;
			isFormValid = false;
		}
		// The checks run weight, ticket, then plate, and each failure overwrites focusView. So
		// focus goes to the plate if it is empty, otherwise to the ticket, otherwise to the
		// weight.
		if (TextUtils.isEmpty(mVehiclePlate.getText().toString())) {
			mVehiclePlate.setError(getString(R.string.error_field_required));
			focusView = mVehiclePlate;
			isFormValid = false;
		}
		if (!isFormValid) {
			focusView.requestFocus();
		}

		return isFormValid;
	}

}
