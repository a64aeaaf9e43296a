/*
 * Collects a pickup address (prefilled from intent extras), a passenger count, a time and
 * comments, then creates an Order using the phone and name saved by SettingsActivity. A submit is
 * refused unless more than a minute has passed since the last order time, which is kept in the
 * settings file. After a successful create, one-shot timer tasks repeatedly hop onto the UI thread
 * and check the order status until it is waiting for confirmation or unavailable. A confirm dialog
 * then sends a confirmed or canceled status and records confirmed addresses in history. The
 * mOrderCancel flag is shared by the cancel paths and the polling runnable, and it stops a pending
 * check from acting.
 */
package com.bratero.taksivilnius;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bratero.taksivilnius.db.BookmarksAdapter;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class StartOrderActivity extends Activity {
	private EditText mHouseField;
	private EditText mStreetField;
	private boolean mOrderCancel = false;
	SharedPreferences mSharedSettings;
	/**
	 * One timer serves the whole activity, and each status check schedules a fresh one-shot task
	 * on it rather than using a repeating schedule.
	 */
	private final Timer myTimer = new Timer();
	/**
	 * Milliseconds since the epoch of the last successful order, loaded from and saved to the
	 * settings file. A value of 0 means no order has been made yet, so the first submit always
	 * passes the one-minute gate.
	 */
	private long orderTime = 0;

	private ProgressDialog progress;
	private AlertDialog mInfoDialog;
	private Context mContext;
	private Button mPickTime;
	private TextView mTimeDisplay;
	private int mHour;
	private int mMinute;
	private String _cordinates = null;
	private String _locality = "";

	private Order mOrder;

	static final int TIME_DIALOG_ID = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.start_order);

		mContext = this;
		mSharedSettings = getSharedPreferences(
				"com.bratero.taksivilnius.settings", MODE_PRIVATE);
		mOrder = new Order();
		orderTime = mSharedSettings.getLong("orderTime", 0);
		progress = new ProgressDialog(this);

		_cordinates = getIntent().getStringExtra("cordinates");
		_locality = getIntent().getStringExtra("locality");

		this.mHouseField = (EditText) findViewById(R.id.houseField);
		this.mHouseField.setText(getIntent().getStringExtra("house"));

		mStreetField = (EditText) findViewById(R.id.streetField);
		String _street = getIntent().getStringExtra("street");
		// The street field is filled by priority: a non-empty street extra wins; otherwise
		// non-empty coordinates put a fixed placeholder text in the field; otherwise the field is
		// left as laid out.
		if ((_street != null) && !_street.equals("")) {
			mStreetField.setText(_street);
		} else if ((_cordinates != null) && (_cordinates.length() > 0)) {
			mStreetField.setText("Iškvietimas pagal kordinates");
		}

		final RatingBar ratingbar = (RatingBar) findViewById(R.id.passengers);
		// Returning false lets the rating bar still handle the touch while the count label tracks
		// the drag. For example, dragging to 3 stars calls changePassengers(3) on the down and
		// move events, and the change listener below covers the final value.
		ratingbar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					changePassengers((int) ratingbar.getRating());
					break;
				}
				return false;
			}
		});

		ratingbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				changePassengers((int) rating);
			}
		});

		this.mTimeDisplay = (TextView) findViewById(R.id.timeDisplay);
		final Calendar c = Calendar.getInstance();
		this.mHour = c.get(Calendar.HOUR_OF_DAY);
		this.mMinute = c.get(Calendar.MINUTE);
		updateTime();

		initDialogs();
		initButtons();
	}

	/**
	 * The label is rewritten only when the value actually changes, so repeated move events at the
	 * same rating do nothing.
	 */
	private void changePassengers(int passengers) {
		if (passengers != mOrder.passengers) {
			mOrder.passengers = passengers;
			TextView passengersView = (TextView) findViewById(R.id.passengersCountView);
			passengersView.setText(String.valueOf(passengers));
		}
	}

	private void initButtons() {
		ImageButton bookmarkButton = (ImageButton) findViewById(R.id.bookmarkButton);
		bookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap opens its own adapter, writes one row from the current street and house
				// text, and closes the adapter again.
				BookmarksAdapter bookmarksDbHelper = new BookmarksAdapter(
						mContext);
				bookmarksDbHelper.open();
				bookmarksDbHelper.createRow(mStreetField.getText().toString(),
						mHouseField.getText().toString());
				bookmarksDbHelper.close();

				Resources res = getResources();
				showInfoDialog(res.getString(R.string.messageBookmarkSaved));
			}
		});

		mPickTime = (Button) findViewById(R.id.pickTime);
		mPickTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(TIME_DIALOG_ID);
			}
		});

		ImageButton submitButton = (ImageButton) findViewById(R.id.submitButton);
		submitButton.setOnClickListener(new startOrderListener());
	}

	private void initDialogs() {
		AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);
		infoDialogBuilder
				.setTitle("Pranešimas")
				.setMessage("Žinutės nėra")
				.setPositiveButton("Gerai", new InfoDialogListener());

		mInfoDialog = infoDialogBuilder.create();
	}

	/**
	 * The handler is empty, so the button only dismisses the dialog.
	 */
	private class InfoDialogListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int id) {

		}
	}

	/**
	 * Runs when the progress dialog is cancelled, for example with back. It sends a cancel status
	 * and shows the outcome. purge only removes already-cancelled tasks from the timer queue, so
	 * the flag is what makes a queued check return without acting.
	 */
	private class OrderDialogCancelListener implements
			DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (mOrder.sendStatus(Order.STATUS_CANCELED)) {
				mInfoDialog.setMessage(mOrder.last_message);
			} else {
				mInfoDialog.setMessage("Užsakymo atšaukti nepavyko.");
			}
			mOrderCancel = true;
			myTimer.purge();
			mInfoDialog.show();
		}
	}

	private class startOrderListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// With orderTime at 0 any current time passes. If an order was created at time T, a
			// new submit is accepted only after T + 60000 ms; before that the info dialog is shown
			// instead.
			if ((System.currentTimeMillis() - orderTime) > 60000) {
				EditText commentsField = (EditText) findViewById(R.id.comments);

				RatingBar ratingbar = (RatingBar) findViewById(R.id.passengers);

				progress.setOnCancelListener(new OrderDialogCancelListener());
				progress.setIndeterminate(true);
				progress.setTitle("Užsakymas");
				progress.setMessage("Prašome palaukti");

				mOrder.house = mHouseField.getText().toString();
				mOrder.street = mStreetField.getText().toString();
				// The bar's progress is read directly here, replacing the value tracked by
				// changePassengers.
				mOrder.passengers = ratingbar.getProgress();
				mOrder.time = mTimeDisplay.getText().toString();
				mOrder.comments = commentsField.getText().toString();
				mOrder.phone = mSharedSettings.getString("phone", "");
				mOrder.name = mSharedSettings.getString("vardas", "");
				mOrder.cordinates = _cordinates;
				mOrder.locality = _locality;

				// An empty phone means settings were never saved, so the user is sent there and no
				// order is created.
				if (mOrder.phone.equals("")) {
					startActivity(new Intent(v.getContext(),
							SettingsActivity.class));
				} else if (mOrder.createOrder()) {
					progress.setMessage(mOrder.last_message);
					progress.show();

					// The time is recorded and committed only after createOrder succeeds, so
					// failed attempts don't start the one-minute wait.
					orderTime = System.currentTimeMillis();
					SharedPreferences.Editor editor = mSharedSettings.edit();
					editor.putLong("orderTime", orderTime);
					editor.commit();
					// The first status check runs 5 seconds later, and createTimerTask clears the
					// cancel flag so this poll can act.
					myTimer.schedule(createTimerTask(), 5000);
				} else {
					mInfoDialog
							.setMessage("Įvyko klaida pamėginkite dar kartą arba vėliau.");
					mInfoDialog.show();
				}
			} else {
				mInfoDialog
						.setMessage("Naują užsakymą galima daryti tik kas 30 sekundžių!");
				mInfoDialog.show();
			}
		}
	}

	/**
	 * Follows the same flow as the OK button in customAlertDialog. It sends a confirmed status,
	 * stores the address in history on success, and shows the order's last message, whose button
	 * returns to TaksivilniusActivity.
	 */
	private class OrderConfirmListener implements
			DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			if (mOrder.sendStatus(Order.STATUS_CONFIRMED)) {

				
				AlertDialog.Builder info = new AlertDialog.Builder(mContext);

				info.setTitle("Pranešimas").setMessage(mOrder.last_message)
						.setPositiveButton("Gerai",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										Intent home = new Intent(
												getApplicationContext(),
												TaksivilniusActivity.class);
										// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an
										// existing TaksivilniusActivity in the task, so back does
										// not lead to this order screen again.
										home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(home);
									}
								});

				AlertDialog myInfo = info.create();
				// History is written only if the status after sending is really confirmed and both
				// street and house are present.
				if (mOrder.status == Order.STATUS_CONFIRMED && mOrder.hasHouse() && mOrder.hasStreet()) {
					HistoryDbAdapter historyDbHelper = new HistoryDbAdapter(mContext);
					historyDbHelper.open();
					historyDbHelper.createRow(mOrder.street,mOrder.house);
					historyDbHelper.close();	
				}
						
				myInfo.show();
				
				
			} else {
				mInfoDialog.setMessage("Iškvietimo patvirtinti nepavyko");
				mInfoDialog.show();
			}
		}
	}

	private class OrderCancelListener implements
			DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int id) {
			if (mOrder.sendStatus(Order.STATUS_CANCELED)) {
				mInfoDialog.setMessage(mOrder.last_message);
			} else {
				mInfoDialog.setMessage("Iškvietimo atšaukti nepavyko");
			}
			mInfoDialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		// Ends the timer's thread; a status check already posted sees the flag and returns.
		mOrderCancel = true;
		myTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Timer tasks run on the timer's background thread, so the check is posted to the UI thread,
	 * where the dialogs can be touched.
	 */
	private void CheckStatus() {
		runOnUiThread(CheckStatusTimer);
	}

	private Runnable CheckStatusTimer = new Runnable() {
		@Override
		public void run() {
			// Set by a cancel or by onDestroy, so a check that is already queued then does
			// nothing.
			if (mOrderCancel)
				return;
			mOrder.checkStatus();

			// There are three outcomes. Waiting dismisses the progress and shows the confirm
			// dialog; unavailable shows the message. Any other status updates the progress text
			// and schedules another check in 5 seconds, so polling continues until one of the
			// first two statuses arrives or a cancel sets the flag.
			if (mOrder.status == Order.STATUS_WAITING) {
				progress.dismiss();
				myTimer.purge();
				customAlertDialog(mOrder.last_message);
			} else if (mOrder.status == Order.STATUS_UNAVAILABLE) {
				progress.dismiss();
				mInfoDialog.setMessage(mOrder.last_message);
				mInfoDialog.show();
			} else {
				progress.setMessage(mOrder.last_message);
				myTimer.schedule(createTimerTask(), 5000);
			}
		}
	};

	// updates the time we display in the TextView
	private void updateTime() {
		// For example, hour 9 and minute 5 display as "09:05", and this text is what the order
		// later takes as its time.
		mTimeDisplay.setText(String.format("%02d:%02d", mHour, mMinute));
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TIME_DIALOG_ID:
			// The picker opens at the current mHour and mMinute in 24-hour mode, and its listener
			// writes the choice back into those fields.
			dialog = new TimePickerDialog(this, mTimeSetListener, mHour,
					mMinute, true);
			break;

		}

		return dialog;
	}

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			updateTime();
		}
	};

	private void showInfoDialog(String message) {
		AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);
		infoDialogBuilder.setMessage(message);
		infoDialogBuilder.setPositiveButton("Gerai", new InfoDialogListener());

		Dialog dialog = infoDialogBuilder.create();
		dialog.show();
	}

	/**
	 * The cancel flag is reset each time a poll is scheduled, so a new order after a cancellation
	 * polls again.
	 */
	private TimerTask createTimerTask() {
		mOrderCancel = false;
		return new TimerTask() {
			@Override
			public void run() {
				CheckStatus();
			}
		};
	}

	/**
	 * The dialog is not cancelable, so the user must choose: OK sends a confirmed status and NO
	 * sends a canceled one. Either button dismisses this dialog after starting the result dialog.
	 */
	public void customAlertDialog(String message) {
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.alert_dialog);
		dialog.setTitle("Užsakymo patvirtinimas");
		// Uses the platform title view id to enlarge the title text.
		TextView title = (TextView) dialog.findViewById(android.R.id.title);
		title.setTextSize(22);
		dialog.setCancelable(false);

		TextView text = (TextView) dialog.findViewById(R.id.text);
		// Long messages scroll inside the text view instead of stretching the dialog.
		text.setMovementMethod(ScrollingMovementMethod.getInstance());
		text.setText(message);

		Button confirm = (Button) dialog.findViewById(R.id.dialogButtonOK);
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (mOrder.sendStatus(Order.STATUS_CONFIRMED)) {

					AlertDialog.Builder info = new AlertDialog.Builder(mContext);

					info.setTitle("Pranešimas").setMessage(mOrder.last_message)
							.setPositiveButton("Gerai",
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int which) {
											Intent home = new Intent(
													getApplicationContext(),
													TaksivilniusActivity.class);
											home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(home);
										}
									});

					AlertDialog myInfo = info.create();
					if (mOrder.status == Order.STATUS_CONFIRMED && mOrder.hasHouse() && mOrder.hasStreet()) {
						HistoryDbAdapter historyDbHelper = new HistoryDbAdapter(mContext);
						historyDbHelper.open();
						historyDbHelper.createRow(mOrder.street,mOrder.house);
						historyDbHelper.close();	
					}
							
					myInfo.show();
					
					
				} else {
					mInfoDialog.setMessage("Iškvietimo patvirtinti nepavyko");
					mInfoDialog.show();
				}

				dialog.dismiss();
			}
		});

		Button cancel = (Button) dialog.findViewById(R.id.dialogButtonNO);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOrder.sendStatus(Order.STATUS_CANCELED)) {
					mInfoDialog.setMessage(mOrder.last_message);
				} else {
					mInfoDialog.setMessage("Iškvietimo atšaukti nepavyko");
				}
				mInfoDialog.show();
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
