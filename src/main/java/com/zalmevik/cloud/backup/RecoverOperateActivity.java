/*
 * Restores backed-up contacts, SMS, bookmarks, call history and calendar data from one file or a
 * list of files passed in the launching intent. onCreate reads the file extras and creates a
 * Handler on the main thread, and onResume shows a progress dialog that keys cannot dismiss and
 * starts one background OperateThread. That worker picks a restore routine for each file from the
 * start of its file name. Each routine posts a title message and then a result message to
 * RestoreHandler, which adds one line per type to a summary string. A final BACKUP_TYPE_ALL
 * message shows the summary in a toast, dismisses the dialog and finishes the activity.
 */
package com.zalmevik.cloud.backup;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.vcard.VCardConfig;
import com.android.vcard.VCardEntryCommitter;
import com.android.vcard.VCardEntryConstructor;
import com.android.vcard.VCardEntryCounter;
import com.android.vcard.VCardInterpreter;
import com.android.vcard.VCardParser;
import com.android.vcard.VCardParser_V21;
import com.android.vcard.VCardParser_V30;
import com.android.vcard.VCardSourceDetector;
import com.android.vcard.exception.VCardException;
import com.android.vcard.exception.VCardNestedException;
import com.android.vcard.exception.VCardNotSupportedException;
import com.android.vcard.exception.VCardVersionException;
import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.backup.bookmark.WriteToBookmarkDB;
import com.zalmevik.cloud.backup.calendar.VCalendarManager;
import com.zalmevik.cloud.backup.callhistory.WriteToCallhistoryDB;
import com.zalmevik.cloud.backup.contacts.ImportContactsRequest;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RecoverOperateActivity extends Activity {
    /**
     * Set by the OperateThread constructor before the worker starts, and used by RestoreHandler to
     * finish the activity once every file is done.
     */
    RecoverOperateActivity context;
    private final static String TAG = "RecoverOperateActivity";
    /**
     * Type codes travel as msg.arg1 in EVENT_INIT_PROGRESS_TITLE and EVENT_RESTORE_RESULT
     * messages, and RestoreHandler maps them to display strings.
     */
    public static final int BACKUP_TYPE_CONTACTS = 1;
    public static final int BACKUP_TYPE_BMK = 2;
    public static final int BACKUP_TYPE_SMS = 3;
    private static final int BACKUP_TYPE_CALLHIS = 4;
    public static final int BACKUP_TYPE_CALENDAR = 5;
    /**
     * Message codes travel as msg.what and are handled on the main thread by RestoreHandler.
     */
    static final int EVENT_RESTORE_RESULT = 105;
    private static final int EVENT_FILE_CREATE_ERR = 101;
    private static final int EVENT_INIT_PROGRESS_TITLE = 102;
    private static final int EVENT_SET_PROGRESS_VALUE = 103;
    public static final int EVENT_CALLHIS_NO_SPACE = 109;
    static final int EVENT_SMS_NO_SPACE = 108;
    private static final int EVENT_SDCARD_NOT_MOUNTED = 104;
    /**
     * Stored in ImportContactsRequest.vcardVersion by constructImportRequest; readAllVCard builds
     * a v3.0 parser only when the value equals VCARD_VERSION_V30 and a v2.1 parser otherwise.
     */
    private static final int VCARD_VERSION_V21 = 1;
    private static int VCARD_VERSION_V30 = 2;

    /**
     * Created once in onResume and set back to null when it is dismissed, so every use first
     * checks for null.
     */
    private ShowRestoreProgress mRestoreProgressDialog = null;

    public static final int VCARD_TYPE = VCardConfig.VCARD_TYPE_DEFAULT;
    /**
     * Holds the single-file extra; in multi-file mode run() overwrites it with each array entry in
     * turn, because restoreCurrentfile reads only this field.
     */
    private String mCurrentFile;
    private String[] mCurrentFiles;
    private Handler mHandler;
    /**
     * Restore summary, built on the main thread only: one line per finished file is appended to
     * the header set in onCreate.
     */
    private String mResult;
    private OperateThread mOperateThread = null;
    /**
     * Replaced by a fresh v2.1 or v3.0 parser on each pass of constructImportRequest.
     */
    private VCardParser mVCardParser;
    private ContentResolver mResolver;
    /**
     * restoreContacts stops before the import pass when this is true; this file never sets it.
     */
    private boolean mContactCancel = false;

    /**
     * Static, so it is shared by every instance; onCreate resets it, and when it is true at the
     * end of run() no final message is posted and the handler does not finish the activity.
     */
    public static boolean mCancelRestoreFlag = false;

    /**
     * Static flag checked by restoreCalendar after the file is read; when set, the calendar is not
     * saved and the result stays -1, which is shown as a failure.
     */
    public static boolean mCalendarStop = false;

    public static final String CURRENT_DIR_STR = "android.com.backup.directory";

    /**
     * Marks the end of the whole run rather than a data type; RestoreHandler shows the summary and
     * finishes on it.
     */
    private static final int BACKUP_TYPE_ALL = 6;

    /**
     * Reads either a single file path or an array of paths from the intent. When both are missing
     * the activity finishes, and an activity finished in onCreate is not resumed, so the worker
     * never starts with both fields null.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Utility.d(TAG, "onCreate");

        Intent intent = getIntent();
        mCurrentFile = intent.getStringExtra("com.zalmevik.cloud.backup.filename");
        if (mCurrentFile == null) {
            Utility.d(TAG, " this is multi restore");
            mCurrentFiles = intent.getStringArrayExtra("com.zalmevik.cloud.backup.filenames");
            if (mCurrentFiles == null) {
                Utility.e(TAG, " can't find a validate file info");
                finish();
            }
        }

        mResult = getString(R.string.show_restore_result_info) + "\n";
        // Built with the no-argument constructor on the main thread, so its messages run on the
        // main looper; that lets the worker thread update the dialog and show toasts safely.
        mHandler = new RestoreHandler();

        mCancelRestoreFlag = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check stops a second dialog and a second worker from being made when the
        // activity resumes again.
        if (mRestoreProgressDialog == null) {
            mRestoreProgressDialog = new ShowRestoreProgress(this);
            mRestoreProgressDialog.setMessage(getString(R.string.prepare_restore));
            mRestoreProgressDialog.setCanceledOnTouchOutside(false);
            mRestoreProgressDialog.setIndeterminate(true);
            mRestoreProgressDialog.show();

            Utility.v(TAG, "Show the progress bar");

            if (mOperateThread == null) {
                // OperateThread is itself a Thread, but here it is only used as the Runnable of a
                // new Thread, so run() executes on that wrapping thread.
                mOperateThread = new OperateThread(this);
                Thread thread = new Thread(mOperateThread);
                thread.start();
            }
        }
    }

    /**
     * A maxVal of 0 or less keeps the dialog's current maximum; each restore routine sends 0, so
     * only the message changes and the progress goes back to 0.
     */
    private void updateProgressDialog(String message, int maxVal) {
        Utility.d(TAG, "updateProgressDialog " + message + " " + maxVal);
        if (mRestoreProgressDialog != null) {
            mRestoreProgressDialog.setMessage(message);
            if (maxVal > 0)
                mRestoreProgressDialog.setMax(maxVal);
            mRestoreProgressDialog.setProgress(0);
        }
    }

    private void updateProgressValue(int value) {
        if (mRestoreProgressDialog != null) {
            mRestoreProgressDialog.setProgress(value);
        } else
            Log.d(TAG, "updateProgressValue mSendProgressDialog NULL");
    }

    /**
     * Runs on the main thread and receives every status message from the worker; it is the only
     * code that writes mResult or touches the dialog after it is shown.
     */
    private class RestoreHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 is the type code and arg2 is the result: zero or more is an item count, and
                // any negative value means failure.
                case EVENT_RESTORE_RESULT:
                    Log.d(TAG, "EVENT_RESTORE_RESULT msg.arg1:" + msg.arg1 + " msg.arg: " + msg.arg2);

                    String type = "";
                    switch (msg.arg1) {
                        case BACKUP_TYPE_CONTACTS:
                            type = getString(R.string.backup_contact);
                            break;
                        case BACKUP_TYPE_BMK:
                            type = getString(R.string.backup_bookmark);
                            break;
                        case BACKUP_TYPE_SMS:
                            type = getString(R.string.backup_sms);
                            break;
                        case BACKUP_TYPE_CALLHIS:
                            type = getString(R.string.backup_callhistory);
                            break;
                        case BACKUP_TYPE_CALENDAR:
                            type = getString(R.string.backup_calendar);
                            break;
                        // Sent once by run() after all files; the toast is built from mResult
                        // before the dialog is torn down, and dismiss errors are ignored because
                        // the activity finishes right after.
                        case BACKUP_TYPE_ALL:
                            Log.d(TAG, "EVENT_RESTORE_RESULT mResult: " + mResult);
                            Toast restoreToast = Toast.makeText(RecoverOperateActivity.this, mResult, Toast.LENGTH_SHORT);
                            if (mRestoreProgressDialog != null) {
                                try {
                                    mRestoreProgressDialog.dismiss();
                                } catch (Exception e) {
                                    // The activity will be finished soon, so
                                    // ignore it.
                                }
                                mRestoreProgressDialog = null;
                            }
                            restoreToast.show();
                            context.finish();
                            return;
                        // Unknown type codes return early, so nothing is appended to the summary.
                        default:
                            Utility.e(TAG, "unknow type: " + msg.arg1);
                            return;
                    }

                    mResult += "\n" + type + ":";
                    // For example, a contacts result of 12 appends a new line with the contact
                    // label, the OK text, 12 and the item text, while -1 appends the failed text.
                    if (msg.arg2 >= 0) {
                        mResult += getString(R.string.result_ok) + msg.arg2 + getString(R.string.result_item);
                    } else {
                        mResult += getString(R.string.result_failed);
                    }
                    break;
                case EVENT_FILE_CREATE_ERR:
                    Log.d(TAG, "EVENT_FILE_CREATE_ERR");
                    break;

                // arg2 is passed on as the progress maximum; a type with no case here leaves
                // titleStr null.
                case EVENT_INIT_PROGRESS_TITLE:
                    Log.d(TAG, "EVENT_INIT_PROGRESS_TITLE");
                    int currentType = msg.arg1;
                    String titleStr = null;
                    switch (currentType) {
                        case BACKUP_TYPE_CONTACTS:
                            titleStr = getString(R.string.restore_contact_title);
                            break;
                        case BACKUP_TYPE_BMK:
                            titleStr = getString(R.string.restore_bookmark_title);
                            break;
                        case BACKUP_TYPE_SMS:
                            titleStr = getString(R.string.restore_sms_title);
                            break;
                        case BACKUP_TYPE_CALLHIS:
                            titleStr = getString(R.string.restore_callhis_title);
                            break;
                        case BACKUP_TYPE_CALENDAR:
                            titleStr = getString(R.string.restore_calendar_title);
                            break;
                    }
                    updateProgressDialog(titleStr, msg.arg2);
                    break;
                // No code in this file sends this message; the handler is also handed to the call
                // history writer and the SMS operation.
                case EVENT_SET_PROGRESS_VALUE:
                    Log.d(TAG, "EVENT_SET_PROGRESS_VALUE msg.arg1:" + msg.arg1);
                    updateProgressValue(msg.arg1);
                    break;
                // Dismisses the dialog, reports the unmounted card and finishes without showing
                // the summary.
                case EVENT_SDCARD_NOT_MOUNTED:
                    Log.d(TAG, "EVENT_SDCARD_NOT_MOUNTED");
                    if (mRestoreProgressDialog != null) {
                        try {
                            mRestoreProgressDialog.dismiss();
                        } catch (Exception e) {
                            // The activity will be finished soon, so ignore it.
                        }
                        mRestoreProgressDialog = null;
                    }
                    Toast.makeText(RecoverOperateActivity.this, R.string.sdcard_unmounted, Toast.LENGTH_SHORT).show();

                    finish();
                    break;
                // This shows only a toast; the restore goes on and its result still arrives later
                // as EVENT_RESTORE_RESULT.
                case EVENT_SMS_NO_SPACE:
                    Log.d(TAG, "EVENT_NO_SPACE");
                    Toast.makeText(RecoverOperateActivity.this, R.string.sms_no_space, Toast.LENGTH_LONG).show();
                    break;
                case EVENT_CALLHIS_NO_SPACE:
                    Log.d(TAG, "EVENT_CALLHIS_NO_SPACE");
                    Toast.makeText(RecoverOperateActivity.this, R.string.calhis_no_space, Toast.LENGTH_LONG).show();
                    break;
                default:
                    Utility.e(TAG, "unknow message: " + msg.what);
            }
        }

    }

    /**
     * Runs the restores off the main thread, one file at a time in order, and talks to the UI only
     * through mHandler.
     */
    private class OperateThread extends Thread {

        public OperateThread(RecoverOperateActivity activity) {
            super("OperateThread");
            context = activity;
        }

        /**
         * Picks the restore routine from the last path segment of mCurrentFile; a missing file is
         * skipped and reported nowhere.
         */
        void restoreCurrentfile() {
            if (mCurrentFile == null) {
                Utility.d(TAG, "mCurrentFile is null");
                return;
            }
            // Prefixing "/" to the last segment means a key matches only at the start of the file
            // name. For example "/sdcard/b/contacts.vcf" gives "/contacts.vcf", which matches
            // "/contact", while "mycontact.vcf" gives "/mycontact.vcf", which matches no key. A
            // path with no slash is used whole.
            String[] typeStr = mCurrentFile.split("/");
            String typeString = "/" + typeStr[typeStr.length - 1];

            Log.d(TAG, mCurrentFile + " type is " + typeString);

            File file = new File(mCurrentFile);
            if (!file.exists()) {
                Log.d(TAG, "OperateThread: file is not exist: " + file);
                return;
            } else if (typeString.contains("/contact")) {
                // Reset before each contacts restore because restoreContacts returns early on bad
                // format, cancel or OutOfMemoryError without setting the result, and a count left
                // over from an earlier file would otherwise be reported.
                resultContact = -1;
                restoreContacts(mCurrentFile);
                Utility.d(TAG, "Finish restoreContacts :" + resultContact);
                // The contacts result is posted here from the static field, unlike the other
                // routines, which post their own results.
                mHandler.sendMessage(mHandler.obtainMessage(EVENT_RESTORE_RESULT, BACKUP_TYPE_CONTACTS, resultContact));
            } else if (typeString.contains("/sms")) {
                restoreSMS(mCurrentFile);
            } else if (typeString.contains("/bookmark")) {
                restoreBmk(mCurrentFile);
            } else if (typeString.contains("/callhistory")) {
                restoreCallhis(mCurrentFile);
            } else if (typeString.contains("/calendar")) {
                restoreCalendar(mCurrentFile);
            }
        }

        @Override
        public void run() {
            if (mCurrentFile != null) {
                restoreCurrentfile();
            } else {
                // Multi-file mode: each entry is copied into mCurrentFile, so the paths are
                // restored one after another in array order.
                for (String file : mCurrentFiles) {
                    mCurrentFile = file;
                    restoreCurrentfile();
                }
            }

            // arg2 of 1 is not read by the handler for BACKUP_TYPE_ALL.
            if (!mCancelRestoreFlag) {
                mHandler.sendMessage(mHandler.obtainMessage(EVENT_RESTORE_RESULT, BACKUP_TYPE_ALL, 1));
            }
        }

    }

    /**
     * Progress dialog that swallows every key, including back, by returning true from onKeyDown;
     * together with setCanceledOnTouchOutside(false) in onResume, the user cannot dismiss it.
     */
    private class ShowRestoreProgress extends ProgressDialog {
        public ShowRestoreProgress(Context context) {
            super(context, ProgressDialog.THEME_HOLO_LIGHT);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            Utility.v(TAG, "ShowRestoreProgress keyCode " + keyCode);
            return true;
        }
    }

    public boolean getCancelRestoreFlag() {
        return mCancelRestoreFlag;
    }

    public void setCancelRestoreFlag(boolean isCancel) {
        mCancelRestoreFlag = isCancel;
    }

    /**
     * The handler is passed to the writer, so it can post its own messages while recoverToDB runs;
     * its return value is reported unchanged as the result.
     */
    public void restoreCallhis(String fileName) {
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_INIT_PROGRESS_TITLE, BACKUP_TYPE_CALLHIS, 0));
        WriteToCallhistoryDB writer = new WriteToCallhistoryDB(getContentResolver());
        Utility.i(TAG, "write callhistory item to DB");
        int result = writer.recoverToDB(fileName, mHandler);
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_RESTORE_RESULT, BACKUP_TYPE_CALLHIS, result));

    }

    /**
     * Same title-then-result sequence as the other routines, but the bookmark writer gets no
     * handler, so it cannot post progress.
     */
    public void restoreBmk(String fileName) {
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_INIT_PROGRESS_TITLE, BACKUP_TYPE_BMK, 0));
        WriteToBookmarkDB writer = new WriteToBookmarkDB(getContentResolver());
        Utility.i(TAG, "write bookmark item to DB");
        int result = writer.recoverToDB(fileName);
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_RESTORE_RESULT, BACKUP_TYPE_BMK, result));
    }

    /**
     * Reads the whole file into memory, decodes it as UTF-8 and gives it to VCalendarManager; the
     * result stays -1 on an IOException or when mCalendarStop is set.
     */
    public void restoreCalendar(String fileName) {
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_INIT_PROGRESS_TITLE, BACKUP_TYPE_CALENDAR, 0));
        int result = -1;
        try {
            // The buffer is sized from File.length() cast to int, and readFully fills it
            // completely or throws an IOException.
            byte[] data = new byte[(int) new File(fileName).length()];
            DataInputStream in = new DataInputStream(new FileInputStream(fileName));
            in.readFully(data);
            in.close();
            // Events go into calendar 1, VCalendarManager's own default.
            VCalendarManager calendar = new VCalendarManager(this, new String(data, "UTF-8"), 1);
            if (mCalendarStop) {
                Log.i(TAG, "calendar restore is canceled.");
            } else {
                result = calendar.saveVcalendar(true);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + fileName, e);
        }
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_RESTORE_RESULT, BACKUP_TYPE_CALENDAR, result));
    }

    /**
     * Written by restoreContacts and read by restoreCurrentfile to report the contacts count; -1
     * means failure.
     */
    public static int resultContact;

    /**
     * Imports one vCard file in two passes: constructImportRequest counts entries and detects
     * version, type and charset, then processImport parses the file again and writes the entries.
     * The outcome goes out through resultContact, not the return value, which restoreCurrentfile
     * ignores.
     */
    private boolean restoreContacts(String vCardFile) {
        final Uri uri = Uri.parse("file://" + vCardFile);
        Log.d(TAG, "restoreContacts beginning." + uri);
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_INIT_PROGRESS_TITLE, BACKUP_TYPE_CONTACTS, 0));

        mResolver = getContentResolver();

        // The screen-dim wake lock keeps the device awake during the import, and the finally block
        // releases it on every exit path, including the early returns.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock =
                pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                        TAG);

        wakeLock.acquire();

        try {
            String fileName = null;
            Cursor cursor = null;
            try {
                // Asks the resolver for a display name for the file URI; when it gives none or an
                // empty one, the last path segment is used.
                cursor = mResolver.query(uri,
                        new String[] { "_display_name"}, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        if (cursor.getCount() > 1) {
                            Log.d(TAG, "Unexpected multiple rows: "
                                    + cursor.getCount());
                        }
                        int columnIndex = cursor.getColumnIndex("_display_name");
                        if (columnIndex >= 0) {
                            // If the column for display name is valid,
                            // use the retrieved display name as a name
                            // for the entry to be imported.
                            fileName = cursor.getString(columnIndex);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            final ImportContactsRequest request;
            if (TextUtils.isEmpty(fileName)) {
                fileName = uri.getLastPathSegment();
            }
            try {
                // This pass only counts entries and detects version, type and charset. The
                // contacts are written later by processImport, which reads the file again.
                request = constructImportRequest(null, uri, fileName);
            } catch (VCardException e) {
                Log.e(TAG, "Maybe the file is in wrong format", e);
                return false;
            } catch (IOException e) {
                Log.e(TAG, "Unexpected IOException", e);
                return false;
            }

            // Checked only after the counting pass, so a cancel stops the writing pass but not the
            // counting.
            if (mContactCancel) {
                Log.i(TAG, "vCard cache operation is canceled.");
                return false;
            } else {
                // On success the reported count is entryCount from the counting pass, not a count
                // of the entries written; a failed import gives -1.
                resultContact = processImport(request) ? request.entryCount : -1;
            }

        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError falls through to return true and leaves resultContact as it was,
            // which is -1 when called from restoreCurrentfile.
            Log.d(TAG, "OutOfMemoryError occured during caching vCard");
        } finally {
            Log.d(TAG, "Finally caching vCard.");
            wakeLock.release();
        }
        Log.d(TAG, "Finish caching vCard.");
        // Reached after a completed import or an OutOfMemoryError; the early returns above give
        // false.
        return true;
    }

    /**
     * Connects a VCardEntryConstructor to a VCardEntryCommitter, so each parsed entry is written
     * through the content resolver. It reads from the request URI when there is one, otherwise
     * from request.data, and returns false when neither gives a stream or an IOException occurs.
     */
    private boolean processImport(ImportContactsRequest request) {
        Log.d(TAG, "--------------importprocessor beginning!!!");
        boolean successful;

        mResolver = getContentResolver();
        {
            int vcardVersion = request.vcardVersion;
            final Uri uri = request.uri;
            final Account account = request.account;
            final int estimatedVCardType = request.estimatedVCardType;
            final String estimatedCharset = request.estimatedCharset;

            // The type and charset estimated in the counting pass drive the constructor, and the
            // account from constructImportRequest is always null.
            VCardEntryConstructor constructor =
                    new VCardEntryConstructor(estimatedVCardType, account);
            VCardEntryCommitter committer =
                    new VCardEntryCommitter(mResolver);
            constructor.addEntryHandler(committer);
            InputStream is = null;
            try {
                if (uri != null) {
                    Log.d(TAG, "start importing one vCard (Uri: " + uri + ")");
                    is = mResolver.openInputStream(uri);
                } else if (request.data != null) {
                    Log.d(TAG, "start importing one vCard (byte[])");
                    is = new ByteArrayInputStream(request.data);
                }

                // readAllVCard closes the stream itself, so the close in the finally block below
                // runs a second time on the same stream.
                if (is != null) {
                    successful =
                            readAllVCard(is, estimatedVCardType, estimatedCharset,
                                    constructor, vcardVersion);
                } else {
                    successful = false;
                }
            } catch (IOException e) {
                successful = false;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return successful;
    }

    /**
     * Builds a v3.0 or v2.1 parser from the version found by constructImportRequest and feeds the
     * whole stream to the interpreter. IO and vCard exceptions give false and a successful parse
     * gives true; exceptions outside these catches propagate.
     */
    private boolean readAllVCard(InputStream is, int vcardType, String charset,
            VCardInterpreter interpreter,
            int possibleVCardVersions) {
        boolean successful;
        try {
            VCardParser parser;
            synchronized (this) {
                if (possibleVCardVersions == VCARD_VERSION_V30) {
                    parser = new VCardParser_V30(vcardType);
                } else {
                    parser = new VCardParser_V21(vcardType);
                }
            }
            // The interpreter's handlers do their work, such as committing entries, while the
            // parse runs, so a failure partway through can leave some entries already written.
            parser.parse(is, interpreter);
            successful = true;
        } catch (IOException e) {
            Log.e(TAG, "IOException was emitted: " + e.getMessage());
            successful = false;
        } catch (VCardNestedException e) {
            Log.e(TAG, "Nested Exception is found.");
            successful = false;
        } catch (VCardNotSupportedException e) {
            Log.e(TAG, e.toString());
            successful = false;
        } catch (VCardException e) {
            Log.e(TAG, e.toString());
            successful = false;
        } finally {
            // The stream is closed here whatever the outcome. processImport also closes it in
            // its own finally block.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return successful;
    }

    /**
     * Detects the vCard version by trying v2.1 first. A VCardVersionException from that parser
     * reopens the source and repeats the count with a v3.0 parser. A version exception there is
     * rethrown as VCardException, and a nested-vCard exception in either pass still returns a v2.1
     * request with the counts gathered so far.
     */
    private ImportContactsRequest constructImportRequest(final byte[] data, final Uri localDataUri, String displayName)
            throws IOException, VCardException {
        final ContentResolver resolver = getContentResolver();
        final VCardEntryCounter counter;
        final VCardSourceDetector detector;
        int vcardVersion;
        // The account is always null, so every request made here carries no account.
        final Account account = null;
        {
            VCardEntryCounter counterTmp = null;
            VCardSourceDetector detectorTmp = null;
            InputStream is;
            boolean tryV30 = false;
            try {
                // The source is opened once per pass, because each parse consumes the stream it
                // reads.
                if (data != null) {
                    is = new ByteArrayInputStream(data);
                } else {
                    is = resolver.openInputStream(localDataUri);
                }

                mVCardParser = new VCardParser_V21();
                counterTmp = new VCardEntryCounter();
                detectorTmp = new VCardSourceDetector();
                try {
                    mVCardParser.addInterpreter(counterTmp);
                    mVCardParser.addInterpreter(detectorTmp);
                    mVCardParser.parse(is);
                    // A clean v2.1 pass returns here, so the code after this inner try runs only
                    // when tryV30 has been set.
                    return new ImportContactsRequest(account, data, localDataUri, displayName,
                            detectorTmp.getEstimatedType(), detectorTmp.getEstimatedCharset(),
                            VCARD_VERSION_V21, counterTmp.getCount());
                } catch (VCardVersionException e) {
                    // Sets up the second pass; the finally block closes the first stream before it
                    // is reopened.
                    tryV30 = true;
                } catch (VCardNestedException e) {
                    // A nested vCard in the v2.1 pass is logged and the request is still built as
                    // v2.1 from the partial counts.
                    Log.d(TAG, "Nested Exception is found (it may be false-positive).");
                    return new ImportContactsRequest(account, data, localDataUri, displayName,
                            detectorTmp.getEstimatedType(), detectorTmp.getEstimatedCharset(),
                            VCARD_VERSION_V21, counterTmp.getCount());
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                }
                // Only true when the v2.1 parser reported a version mismatch.
                if (tryV30) {
                    if (data != null) {
                        is = new ByteArrayInputStream(data);
                    } else {
                        is = resolver.openInputStream(localDataUri);
                    }
                    mVCardParser = new VCardParser_V30();
                    counterTmp = new VCardEntryCounter();
                    detectorTmp = new VCardSourceDetector();
                    try {
                        mVCardParser.addInterpreter(counterTmp);
                        mVCardParser.addInterpreter(detectorTmp);
                        mVCardParser.parse(is);
                    } catch (VCardVersionException e) {
                        // Becomes a VCardException, which restoreContacts catches and turns into a
                        // failed contacts result.
                        throw new VCardException("vCard with unspported version.");
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }

            } catch (VCardNestedException e) {
                // A nested vCard in the v3.0 pass is still reported as v2.1.
                Log.d(TAG, "Nested Exception is found (it may be false-positive).");
                // counterTmp and detectorTmp are already assigned when the v3.0 parse throws, so
                // these calls read the v3.0 pass's partial counts.
                return new ImportContactsRequest(account, data, localDataUri, displayName,
                        detectorTmp.getEstimatedType(), detectorTmp.getEstimatedCharset(),
                        VCARD_VERSION_V21, counterTmp.getCount());
            }
            counter = counterTmp;
            detector = detectorTmp;
            // Only the v3.0 path reaches this line, so vcardVersion always becomes
            // VCARD_VERSION_V30 here.
            vcardVersion = (tryV30 ? VCARD_VERSION_V30 : VCARD_VERSION_V21);
        }

        final String estimatedCharset = detector.getEstimatedCharset();

        return new ImportContactsRequest(account, data, localDataUri, displayName,
                detector.getEstimatedType(), estimatedCharset, vcardVersion,
                counter.getCount());
    }

    /**
     * The operation gets the handler and can post messages such as EVENT_SMS_NO_SPACE itself while
     * recoverSmsMessages runs.
     */
    private void restoreSMS(String fileName) {
        // Start restoring to database.
        BackupSmsOperation smsOperation = new BackupSmsOperation(this, mHandler, fileName);
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_INIT_PROGRESS_TITLE, BACKUP_TYPE_SMS, 0));
        // The result goes into the summary unchanged: zero or more is shown as a count and a
        // negative value as a failure.
        int result = smsOperation.recoverSmsMessages();
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_RESTORE_RESULT, BACKUP_TYPE_SMS, result));
    }

}
