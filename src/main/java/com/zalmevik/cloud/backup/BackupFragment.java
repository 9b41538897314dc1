/*
 * Backs up the checked sources (contacts, SMS, calendar, call history, bookmarks) into one
 * timestamped folder and uploads each file through the shared BackupFilesManager. A button click
 * calls operateBackup, which shows a first dialog and runs OperateThread's run on a new thread;
 * that run checks the backup root, makes the folder, then handles the checked sources in a fixed
 * order. Progress and results travel from the worker to BackupHandler as messages, and the handler
 * owns the dialog, the results list and the busy flag. The static mCancelBackupFlag carries a
 * confirmed stop from the dialog to the worker, which polls it between sources and inside some of
 * them.
 */
package com.zalmevik.cloud.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.vcard.VCardComposer;
import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.backup.bookmark.ReadFromBookmarkDB;
import com.zalmevik.cloud.backup.calendar.VCalendarManager;
import com.zalmevik.cloud.backup.callhistory.ReadFromCallhistoryDB;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

public class BackupFragment extends PreferenceFragment implements
		View.OnClickListener {
	private static final String TAG = "BackupFragment";

	/**
	 * Set by the dialog's stop confirmation and read by the worker thread and, through
	 * getCancelBackupFlag, by other classes; being static, it is shared by every instance. It is
	 * reset in onCreate and at the end of a cancelled run.
	 */
	public static boolean mCancelBackupFlag = false;

	private static final int EVENT_STOP_BACKUP = 100;
	private static final int EVENT_FILE_CREATE_ERR = 101;
	/**
	 * EVENT_INIT_PROGRESS_TITLE carries the source type in arg1 and the item count (the progress
	 * maximum) in arg2; EVENT_SET_PROGRESS_VALUE carries the current item number in arg1.
	 */
	public static final int EVENT_INIT_PROGRESS_TITLE = 102;
	public static final int EVENT_SET_PROGRESS_VALUE = 103;
	public static final int EVENT_INDEX_ID = 0;

	/**
	 * arg1 is 1 when the backup root was found and 0 when it was not.
	 */
	private static final int EVENT_CLOUD_END = 105;
	/**
	 * arg1 is a BACKUP_TYPE_* value; arg2 is the item count for one source (negative on failure),
	 * or for BACKUP_TYPE_ALL 1 when the run finished and 0 when it was cancelled.
	 */
	static final int EVENT_BACKUP_RESULT = 107;

	/**
	 * Type codes travel in arg1 and pick the dialog title and the result label; BACKUP_TYPE_ALL
	 * marks the end of a whole run.
	 */
	private static final int BACKUP_TYPE_CONTACTS = 1;
	static final int BACKUP_TYPE_SMS = 2;
	public static final int BACKUP_TYPE_BOOKMARK = 3;
	public static final int BACKUP_TYPE_CALLHIS = 4;
	private static final int BACKUP_TYPE_CALENDAR = 5;
	private static final int BACKUP_TYPE_ALL = 6;

	private static final String KEY_BACKUP_CONTACTS = "bak_contact";
	private static final String KEY_BACKUP_SMS = "bak_sms";
	private static final String KEY_BACKUP_CALLHISTORY = "bak_callhistory";
	private static final String KEY_BACKUP_BOOKMARK = "bak_bookmark";
	private static final String KEY_BACKUP_CALENDAR = "bak_calendar";

	private Handler mHandler;
	private ShowBackupProgress mBackupProgressDialog = null;
	private OperateThread mOperateThread = null;
	private ArrayList<Result> results;
	private BackupSmsOperation mBackupSmsOper = null;

	/**
	 * Filled in onCreate; the index fixes both which checkbox drives which source and the order
	 * the sources are backed up.
	 */
	private CheckBoxPreference[] mBackupSource = new CheckBoxPreference[5];
	private BackupFilesManager mcloud;

	/**
	 * One source's outcome for the summary: a label, the item count (negative for failure) and the
	 * status string.
	 */
	private class Result {
		String title;
		int result;
		String strResult;

		public Result(String title, int result, String strResult) {
			this.title = title;
			this.result = result;
			this.strResult = strResult;
		}
	}

	/**
	 * For each result adds a new line with title, ':' and status and, when the count is not
	 * negative, the count and the R.string.result_item text. A result with count 12 adds title,
	 * ':', status, ' 12 ' and that text; a count of -1 adds only title and status.
	 */
	public String buildResultInfo() {
		Utility.d(TAG, "buildResultInfo");
		String backResult = "\n";
		for (Result result : results) {
			backResult += "\n";
			backResult += result.title + ":";
			backResult += result.strResult + " ";
			if (result.result >= 0) {
				backResult += result.result + " ";
				backResult += getString(R.string.result_item);
			}
		}
		return backResult;
	}

	/**
	 * Called only from BackupHandler, so results grows on the handler's thread; operateBackup
	 * makes a new list for each run.
	 */
	public void saveResult(Result result) {
		Utility.d(TAG, "saveResult");
		results.add(result);
	}

	/**
	 * Used only as a Runnable; run posts EVENT_CLOUD_END before any file work, so the handler
	 * swaps the first dialog for the progress dialog while the worker goes on.
	 */
	private class OperateThread extends Thread {
		public OperateThread() {
			super("OperateThread");
		}

		public void run() {
			// Without a backup root the run ends here; the handler shows a network toast and
			// clears busy.
			if (!mcloud.getBackupRoot()) {
				Utility.e(TAG, "checkBackupRoot failure");
				mHandler.sendMessage(mHandler.obtainMessage(EVENT_CLOUD_END, 0,
						0));

			} else {
				mHandler.sendMessage(mHandler.obtainMessage(EVENT_CLOUD_END, 1,
						0));
				// The folder name is 14 digits: year, month, day, hour (00 to 23), minute, second.
				// Two runs in the same second would get the same name.
				String bakdir = MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR
						+ "/"
						+ DateFormat.format("yyyyMMddHHmmss",
								System.currentTimeMillis()).toString();

				Utility.d(TAG, "make a directory on the cloud and local.");
				// On failure the handler shows an error toast and finishes the activity; no source
				// is backed up.
				if (!mcloud.makeDir(bakdir)) {

					Log.d(TAG, "failed to create rootdir " + bakdir);
					mHandler.sendMessage(mHandler.obtainMessage(EVENT_FILE_CREATE_ERR));

				} else {
					// Indices follow onCreate: 0 contacts, 1 SMS, 2 calendar, 3 call history, 4 bookmarks. The
					// cancel flag is checked before each source, so a cancel stops the run only
					// between sources or inside a source's own loop.
					Utility.d(TAG, "backup dir : " + bakdir);
					if (mBackupSource[0].isChecked() && !mCancelBackupFlag) {
						backupContacts(bakdir + "/contact" + ".vcf");
					}
					if (mBackupSource[1].isChecked() && !mCancelBackupFlag) {
						backupSMS(bakdir + "/sms" + ".vmg");
					}
					if (mBackupSource[2].isChecked() && !mCancelBackupFlag) {
						backupCalendar(bakdir + "/calendar" + ".vcs");
					}

					if (mBackupSource[3].isChecked() && !mCancelBackupFlag) {
						backupCallhistory(bakdir + "/callhistory" + ".vcal");
					}
					if (mBackupSource[4].isChecked() && !mCancelBackupFlag) {
						backupBkmark(bakdir + "/bookmark" + ".vbmk");
					}

					// A cancelled run deletes the folder through mcloud and reports 0, so the
					// handler skips the summary toast; the flag is reset here so the next run does
					// not start cancelled.
					if (mCancelBackupFlag) {
						mCancelBackupFlag = false;
						mcloud.deleteDir(bakdir);
						mHandler.sendMessage(mHandler.obtainMessage(
								EVENT_BACKUP_RESULT, BACKUP_TYPE_ALL, 0));
					} else {
						mHandler.sendMessage(mHandler.obtainMessage(
								EVENT_BACKUP_RESULT, BACKUP_TYPE_ALL, 1));
					}
				}
			}

		}

	}

	/**
	 * The reader writes the file and returns a count; the file is uploaded only when the count is
	 * positive, and the count is posted as the result whatever its value.
	 */
	public void backupBkmark(String file) {
		Utility.d(TAG, "backupBkmark");
		ReadFromBookmarkDB bookmarks = new ReadFromBookmarkDB(
				getActivity().getContentResolver(), mHandler);
		int result = bookmarks.writeItemToFile(file);
		if (result > 0) {
			uploadBakFile(file);
		}
		mHandler.sendMessage(mHandler.obtainMessage(EVENT_BACKUP_RESULT,
				BACKUP_TYPE_BOOKMARK, result));
	}

	/**
	 * Same pattern as backupBkmark, for call history.
	 */
	public void backupCallhistory(String file) {
		Utility.d(TAG, "backupCallhistory");
		ReadFromCallhistoryDB callhistory = new ReadFromCallhistoryDB(
				getActivity().getContentResolver(), mHandler);
		int result = callhistory.writeItemToFile(file);
		if (result > 0) {
			uploadBakFile(file);
		}
		mHandler.sendMessage(mHandler.obtainMessage(EVENT_BACKUP_RESULT,
				BACKUP_TYPE_CALLHIS, result));

	}

	/**
	 * Writes every calendar event as one vCalendar: the first event opens it, the last closes it.
	 */
	public void backupCalendar(String file) {
		Utility.d(TAG, "backupCalendar");
		Cursor cursor = getActivity().getContentResolver().query(Events.CONTENT_URI,
				new String[] { Events._ID }, null, null, null);
		// A null cursor gives -1, which skips writing and is reported as a failure; zero events
		// writes no file and is reported with count 0.
		int result = cursor == null ? -1 : cursor.getCount();
		mHandler.sendMessage(mHandler.obtainMessage(EVENT_INIT_PROGRESS_TITLE, BACKUP_TYPE_CALENDAR, result));
		if (result > 0) {
			try {
				Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
				// result > 0 is in the condition so that setting it to -1 for a missing event ends
				// the loop; a cancel also stops it after the current event.
				while (result > 0 && !mCancelBackupFlag && cursor.moveToNext()) {
					int n = cursor.getPosition();
					// With 3 events, positions 0, 1 and 2 get FLAG_FIRST_DATA, FLAG_VCAL_DATA and
					// FLAG_TAIL_DATA; a single event gets FLAG_ALL_DATA.
					int flag = result == 1 ? VCalendarManager.FLAG_ALL_DATA
							: n == 0 ? VCalendarManager.FLAG_FIRST_DATA
							: n == result - 1 ? VCalendarManager.FLAG_TAIL_DATA : VCalendarManager.FLAG_VCAL_DATA;
					Uri event = ContentUris.withAppendedId(Events.CONTENT_URI, cursor.getLong(0));
					String data = new VCalendarManager(getActivity(), event).getVeventData(flag);
					if (data == null) {
						result = -1;
					} else {
						writer.write(data);
						// Progress is position plus one, so the first event shows as 1 of the
						// count sent above.
						mHandler.sendMessage(mHandler.obtainMessage(EVENT_SET_PROGRESS_VALUE, n + 1, 0));
					}
				}
				writer.close();
			} catch (IOException e) {
				Log.d(TAG, "Failed to write the calendar: " + e);
				result = -1;
			}
			// A failed or cancelled calendar file is not uploaded, but the result is still posted
			// below.
			if (result > 0 && !mCancelBackupFlag) {
				uploadBakFile(file);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		mHandler.sendMessage(mHandler.obtainMessage(EVENT_BACKUP_RESULT,
				BACKUP_TYPE_CALENDAR, result));
	}

	private void uploadBakFile(String file) {
		Utility.d(TAG, "uploadBakFile : " + file);
		mcloud.uploadFile(file);
	}

	/**
	 * Returns true only after every contact was written, and only then posts the contacts result
	 * with the total. Init failure, zero contacts, a file that can't be opened, a write error or a
	 * cancel return false, and backupContacts then posts 0.
	 */
	private boolean outputRawContactsAsVCardFile(String file) {
		Log.d(TAG, "outputRawContactsAsVcardFile");
		boolean result = false;
		// Adds an _id=1 query parameter to the raw-contacts entity URI; the composer reads contact
		// data from this URI while it walks the contact ids from Contacts.CONTENT_URI.
		final Uri contentUriForRawContactsEntity = ContactsContract.RawContactsEntity.CONTENT_URI
				.buildUpon()
				.appendQueryParameter(Uri.encode("_id"),
						Uri.encode("1")).build();
		Utility.d(TAG, "contentUriForRawContactsEntity: "
				+ contentUriForRawContactsEntity);
		final VCardComposer composer = new VCardComposer(getActivity());
		if (!composer.init(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID }, null, null, null,
				contentUriForRawContactsEntity)) {
			Log.d(TAG, "mComposer.init() return false "
					+ "boolean value " + -442);
			return result;

		}
		final int total = composer.getCount();

		Log.d(TAG, "outputRawContactsAsVCardFile total: " + total);
		mHandler.sendMessage(mHandler.obtainMessage(EVENT_INIT_PROGRESS_TITLE, BACKUP_TYPE_CONTACTS, total));
		// The title message is already sent, so the dialog shows the contacts title even when
		// there is nothing to write.
		if (total == 0) {
			Log.d(TAG, "mComposer.getCount() return 0 " + -448);
			return result;
		}

		OutputStream outputStream = null;
		Writer writer = null;
		try {
			outputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			return result;
		}
		writer = new BufferedWriter(new OutputStreamWriter(outputStream));
		int count = 1;
		// createOneEntry moves the composer on, so isAfterLast ends the loop after the last
		// contact; count starts at 1 so the first contact shows as progress 1.
		while (!composer.isAfterLast()) {
			if(mCancelBackupFlag){
				return false;
			}
			try {
				writer.write(composer.createOneEntry());
			} catch (IOException e) {
				Log.d(TAG,
						"Failed to output a contact."
								+ "  IOException " + -456);
				return false;
			}
			mHandler.sendMessage(mHandler.obtainMessage(EVENT_SET_PROGRESS_VALUE, count++, 0));
		}
		Log.d(TAG, "Successfully finished exporting vCard " + file);
		result = true;
		if (composer != null) {
			composer.terminate();
		}
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				Log.d(TAG,
						"IOException is thrown during close(). "
								+ "Ignored. " + e);
			}
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				Log.d(TAG,
						"IOException is thrown during outputStream.close(). "
								+ "Ignored. " + e);
			}
		}
		mHandler.sendMessage(mHandler.obtainMessage(EVENT_BACKUP_RESULT,
				BACKUP_TYPE_CONTACTS, total));
		return result;
	}

	/**
	 * Always returns true; the result message comes from outputRawContactsAsVCardFile on success
	 * and from here, with 0, otherwise.
	 */
	private boolean backupContacts(String file) {

		if (outputRawContactsAsVCardFile(file)) {
			uploadBakFile(file);
		} else {
			mHandler.sendMessage(mHandler.obtainMessage(EVENT_BACKUP_RESULT,
					BACKUP_TYPE_CONTACTS, 0));
		}

		return true;
	}

	/**
	 * The count only decides the upload; no SMS result message is posted here, and mHandler is
	 * handed to BackupSmsOperation.
	 */
	private boolean backupSMS(String file) {
		mBackupSmsOper = new BackupSmsOperation(getActivity(), mHandler, file);
		if (mBackupSmsOper.backupSmsMessages() > 0) {
			uploadBakFile(file);
		}
		return true;
	}

	/**
	 * Applies the worker's messages to the dialog, the toasts and the results list on the thread
	 * that created the handler.
	 */
	private class BackupHandler extends Handler {

		public void handleMessage(Message msg) {
			int msgType = msg.what;
			String title = null;
			switch (msgType) {

			case EVENT_STOP_BACKUP:
				Log.d(TAG, "EVENT_STOP_BACKUP");

				break;

			case EVENT_FILE_CREATE_ERR:
				Log.d(TAG, "EVENT_FILE_CREATE_ERR");

				if (mBackupProgressDialog != null) {
					try {
						mBackupProgressDialog.dismiss();
					} catch (Exception e) {
					}
					mBackupProgressDialog = null;
				}
				Toast.makeText(getActivity(), R.string.create_file_error,
						Toast.LENGTH_SHORT).show();
				// busy is not cleared here because the activity is closed.
				getActivity().finish();
				break;
			case EVENT_INIT_PROGRESS_TITLE:
				Log.d(TAG, "EVENT_INIT_PROGRESS_TITLE");
				String titleStr = null;
				switch (msg.arg1) {

				case BACKUP_TYPE_CONTACTS:
					titleStr = getString(R.string.backup_contact_title);
					break;
				case BACKUP_TYPE_SMS:
					titleStr = getString(R.string.backup_sms_title);
					break;
				case BACKUP_TYPE_BOOKMARK:
					titleStr = getString(R.string.backup_bookmark_title);
					break;
				case BACKUP_TYPE_CALLHIS:
					titleStr = getString(R.string.backup_callhis_title);
					break;
				case BACKUP_TYPE_CALENDAR:
					titleStr = getString(R.string.backup_calendar_title);
					break;
				}

				// arg2 is the item count; an unknown type leaves the title null.
				updateProgressDialog(titleStr, msg.arg2);
				break;
			case EVENT_SET_PROGRESS_VALUE:
				Log.d(TAG, "EVENT_SET_PROGRESS_VALUE msg.arg1:" + msg.arg1);
				updateProgressValue(msg.arg1);
				break;
			case EVENT_CLOUD_END:
				Log.d(TAG, "EVENT_CLOUD_END");
				try {
					mBackupProgressDialog.dismiss();
				} catch (Exception e) {
				}
				if (msg.arg1 == 0) {
					Toast.makeText(getActivity(), R.string.network_abort_msg,
							Toast.LENGTH_SHORT).show();
					busy = false;
				} else {
					// The new dialog has waitRootId false, so from now on the stop confirmation
					// sets mCancelBackupFlag instead of calling syncCancel.
					mBackupProgressDialog = new ShowBackupProgress(
							getActivity());
					mBackupProgressDialog
							.setTitle(getString(R.string.prepare_backup));

					mBackupProgressDialog
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mBackupProgressDialog.setCanceledOnTouchOutside(false);
					mBackupProgressDialog.setWaitRootId(false);
					mBackupProgressDialog.show();
				}
				break;
			case EVENT_BACKUP_RESULT:
				Log.d(TAG, "EVENT_BACKUP_RESULT msg.arg1:" + msg.arg1 + " msg.arg: " +msg.arg2 );
				// A count of 0 still counts as success; only negative counts are failures.
				boolean success = msg.arg2 >= 0;
				String resultStr = success ? getString(R.string.result_ok)
						: getString(R.string.result_failed);
				switch (msg.arg1) {
				case BACKUP_TYPE_ALL:
					Utility.d(TAG, "show backup result");
					// Only a finished run shows the summary; a cancelled run (arg2 0) just closes
					// the dialog. Returning here keeps BACKUP_TYPE_ALL out of results.
					if(msg.arg2 == 1){
						String result = getString(R.string.result_backup_end);
						result += buildResultInfo();
						Toast.makeText(getActivity(), result,
								2).show();
					}
					
					if (mBackupProgressDialog != null) {
						try {
							mBackupProgressDialog.dismiss();
						} catch (Exception e) {
						}
						mBackupProgressDialog = null;
					}
					busy = false;
					return;
				case BACKUP_TYPE_CONTACTS:
					title = getString(R.string.backup_contact);
					break;
				case BACKUP_TYPE_SMS:
					title = getString(R.string.backup_sms);
					break;
				case BACKUP_TYPE_CALENDAR:
					title = getString(R.string.backup_calendar);
					break;
				case BACKUP_TYPE_CALLHIS:
					title = getString(R.string.backup_callhistory);
					break;
				case BACKUP_TYPE_BOOKMARK:
					title = getString(R.string.backup_bookmark);
					break;
				default:
					break;
				}
				// An unknown type is still saved, with a null title.
				saveResult(new Result(title, msg.arg2, resultStr));
				break;
			default:
				Utility.e(TAG, "unknow message: " + msg.what);
				break;
			}

		}
	}

	/**
	 * Binds the five checkboxes by key, creates the handler on this thread and clears any cancel
	 * flag left over.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Utility.d(TAG, "onCreate");
		addPreferencesFromResource(R.xml.system_software);
		mBackupSource[0] = (CheckBoxPreference) findPreference(KEY_BACKUP_CONTACTS);
		mBackupSource[1] = (CheckBoxPreference) findPreference(KEY_BACKUP_SMS);
		mBackupSource[2] = (CheckBoxPreference) findPreference(KEY_BACKUP_CALENDAR);
		mBackupSource[3] = (CheckBoxPreference) findPreference(KEY_BACKUP_CALLHISTORY);
		mBackupSource[4] = (CheckBoxPreference) findPreference(KEY_BACKUP_BOOKMARK);
		mHandler = new BackupHandler();
		mCancelBackupFlag = false;
		mcloud = BackupFilesManager.getInstance();

	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * True from operateBackup until the handler sees a root failure or the end-of-run message;
	 * while it is true, backup clicks are ignored.
	 */
	private boolean busy = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.main_backup, container, false);
		view.findViewById(R.id.backup_btn).setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		Utility.d(TAG, "onResume");
		super.onResume();
		getView().invalidate();
	}

	@Override
	public void onPause() {
		Utility.d(TAG, "onPause");
		super.onPause();
	}

	/**
	 * Creates the first dialog and a fresh results list before the worker starts, so messages from
	 * the worker always find them.
	 */
	private void operateBackup() {
		Log.d(TAG, "operateBackup start");
		busy = true;
		mBackupProgressDialog = new ShowBackupProgress(getActivity());
		mBackupProgressDialog.setMessage(getString(R.string.prepare_backup));
		mBackupProgressDialog.setCanceledOnTouchOutside(false);
		mBackupProgressDialog.show();

		results = new ArrayList<Result>();
		mOperateThread = new OperateThread();

		// mOperateThread is used only as a Runnable. The thread that runs is runner, so the two
		// logged ids differ.
		Thread runner = new Thread(mOperateThread);
		runner.start();
		Utility.d(TAG, "thread id: " + runner.getId() + " mOperateThread id: "
				+ mOperateThread.getId());

	}

	/**
	 * A max of 0 or less keeps the previous maximum; progress always restarts at 0 for the new
	 * source.
	 */
	private void updateProgressDialog(String title, int max) {
		if (mBackupProgressDialog != null) {
			mBackupProgressDialog.setTitle(title);
			if (max > 0) {
				mBackupProgressDialog.setMax(max);
			}
			mBackupProgressDialog.setProgress(0);
		}

	}

	private void updateProgressValue(int val) {
		if (mBackupProgressDialog != null) {
			mBackupProgressDialog.setProgress(val);
		} else {
			Log.d(TAG, "updateProgressValue mSendProgressDialog NULL");
		}
	}

	/**
	 * waitRootId starts true, so the first dialog, shown while the root is checked, stops through
	 * mcloud.syncCancel; the second dialog is switched to false.
	 */
	private class ShowBackupProgress extends ProgressDialog {
		private boolean waitRootId = true;

		public ShowBackupProgress(Context context) {
			super(context, ProgressDialog.THEME_HOLO_LIGHT);
		}

		/**
		 * Consumes only the back key, and only while a dialog is current, by asking for
		 * confirmation; other keys return false. A confirmed stop only takes effect at the
		 * worker's next check, so the dialog stays until the run reports.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			Utility.e(TAG, "Showconnectprogress keyCode " + keyCode);

			boolean handled = false;
			if (mBackupProgressDialog != null) {

				if ((keyCode == KeyEvent.KEYCODE_BACK)) {

					new AlertDialog.Builder(getActivity(), ProgressDialog.THEME_HOLO_LIGHT)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.confirm_stop_backup_title)
							.setMessage(R.string.confirm_stop_backup)
							.setNegativeButton(R.string.button_cancel, null)
							.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											if(isWaitRootId()){
												mcloud.syncCancel();
											}else{
												Utility.d(TAG,"backup canceled.");
												mCancelBackupFlag = true;
											}

										}
									}).show();
					Utility.d(TAG, "alert dialog showed.");
					handled = true;
				}
			}
			return handled;
		}

		public boolean isWaitRootId() {
			return waitRootId;
		}

		public void setWaitRootId(boolean waitRootId) {
			this.waitRootId = waitRootId;
		}
	}

	public static boolean getCancelBackupFlag() {
		return mCancelBackupFlag;
	}

	@Override
	public void onClick(View v) {
		Utility.d(TAG, "onClick view id is: " + v.getId());
		switch (v.getId()) {
		case R.id.backup_btn:
			// This if has no braces and guards the whole inner if-else, so a click during a run
			// does nothing, not even the toast.
			if(!busy)
			if ((isChecked())) {
				operateBackup();
			} else {
				Log.d(TAG, " no Item Checked");
				Toast.makeText(getActivity(), R.string.stop_no_item_selected,
						2).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The null checks cover keys missing from the preference XML, for which findPreference returns
	 * null.
	 */
	private boolean isChecked() {
		boolean isSelect = false;
		for (int i = 0; i < mBackupSource.length; i++) {
			if (mBackupSource[i] != null && mBackupSource[i].isChecked()) {
				Log.d(TAG, "isChecked i is " + i);
				isSelect = true;
				break;
			}
		}
		return isSelect;
	}

}
