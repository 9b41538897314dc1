package com.zalmevik.cloud.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.backup.vmsg.MessageParsers;
import com.zalmevik.cloud.backup.vmsg.ShortMessage;
import com.zalmevik.cloud.backup.vmsg.VMessageComposer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupSmsOperation {

	private Context mContext;
	private static final Uri BACKUPMSG_URI = Uri.parse("content://sms");
	private Handler mCallBackHandler;
	private String mBackupFilename;
	/**
	 * Row count of the last backup query, read by getSmsCount; stays 0 until backupMsg runs.
	 */
	private int smsCount;
	/**
	 * Room left under the limit, set by testField: with 1850 stored messages it is 2000 - 1850 =
	 * 150.
	 */
	private int freeSpace;
	private static final String TAG = "BackupSmsOperation";
	/**
	 * Caps both the number of restored messages and the free-space calculation.
	 */
	private static final int MAX_MMS_SMS_COUNT = 2000;

	public BackupSmsOperation(Context context, Handler handler,
			String filename) {
		Log.d(TAG, "BackupSmsOperation");
		this.mContext = context;
		this.mBackupFilename = filename;
		this.mCallBackHandler = handler;
	}

	/**
	 * Returns the backed-up count, or 0 when the query yields no cursor; in that case -1 is
	 * reported through the handler. The cursor is closed even if backupMsg throws.
	 */
	public int backupSmsMessages() {
		Utility.d(TAG, "backupSmsMessages");
		int number = 0;
		ContentResolver cr = mContext.getContentResolver();
		Cursor csr = cr.query(BACKUPMSG_URI, null, null, null, null);
		if (csr != null) {
			try {
				number = backupMsg(csr, 1);
			} finally {
				csr.close();
			}
		} else {
			Log.e(TAG, "cr is null!");
			mCallBackHandler.sendMessage(mCallBackHandler.obtainMessage(BackupFragment.EVENT_BACKUP_RESULT, BackupFragment.BACKUP_TYPE_SMS, -1));
		}
		return number;
	}

	/**
	 * Returns the cursor's row count on success, or 0 on an empty cursor, a composer init failure
	 * or a cancel.
	 */
	private int backupMsg(Cursor cursor, int deleteflag) {
		String offsetDateString = null;
		Date offsetDate = null;
		String smsBody = null;
		String address = null;
		long timeStamp = -1L;
		int smsRead = -1;
		int index = 1;
		int smsSubId = -1;
		long scTimestamp =-1L;
		String dateFormat = "yyyy.MMMMM.dd GGG hh:mm aaa";

		int type;
		VMessageComposer msgComposer = new VMessageComposer();

		smsCount = cursor.getCount();
		Log.d(TAG, "cursor.getCount()=" + smsCount);
		// Handler protocol: EVENT_INIT_PROGRESS_TITLE gives the total, EVENT_SET_PROGRESS_VALUE the
		// 1-based progress index, and EVENT_BACKUP_RESULT ends the run with the count, 0 when there
		// is nothing to back up, or -1 on error.
		mCallBackHandler.sendMessage(mCallBackHandler.obtainMessage(BackupFragment.EVENT_INIT_PROGRESS_TITLE, BackupFragment.BACKUP_TYPE_SMS, smsCount));
		// A false result means the cursor has no rows.
		if (!cursor.moveToFirst()) {
			Log.e(TAG, "no sms to backup");
			mCallBackHandler.sendMessage(mCallBackHandler.obtainMessage(BackupFragment.EVENT_BACKUP_RESULT, BackupFragment.BACKUP_TYPE_SMS, 0));
			return 0;
		} else {
			if (mBackupFilename == null
					|| !msgComposer.onInit(mBackupFilename)) {
				Log.e(TAG, "composer.onInit return error");
				mCallBackHandler.sendMessage(mCallBackHandler.obtainMessage(BackupFragment.EVENT_BACKUP_RESULT, BackupFragment.BACKUP_TYPE_SMS, -1));
				return 0;
			} else {
				// Logs every column of the first row only, before the loop starts.
				String[] colNames = cursor.getColumnNames();
				for (int i = 0; i < colNames.length; i++) {
					Utility.d(TAG, colNames[i] + " " + cursor.getString(i));
				}
				int columnInd_address = cursor.getColumnIndex("address");
				int columnInd_body = cursor.getColumnIndex("body");
				int columnInd_date = cursor.getColumnIndex("date");
				int columnInd_type = cursor.getColumnIndex("type");
				int columnInd_read = cursor.getColumnIndex("read");
				int columnInd_id = cursor.getColumnIndex("_id");
				// Optional columns: getColumnIndex gives -1 when absent, and then -1 is passed as
				// sub id and sent time for every message.
				int columnInd_subid = cursor.getColumnIndex("sub_id");
				int columnInd_dsent = cursor.getColumnIndex("date_sent");
				while (!cursor.isAfterLast()) {
					// Checked before each row; a cancel returns without flushing the composer or
					// sending a result message.
					if(BackupFragment.getCancelBackupFlag()){
						return 0;
					}
					address = cursor.getString(columnInd_address);
					smsBody = cursor.getString(columnInd_body);
					timeStamp = cursor.getLong(columnInd_date);
					type = cursor.getInt(columnInd_type);
					smsRead = cursor.getInt(columnInd_read);

					Utility.d(TAG, "the ID is : "+cursor.getInt(columnInd_id)+ " date is: " + timeStamp);
					
					offsetDate = new Date(timeStamp);
					// A new formatter is built per row, using the default locale and time zone.
					offsetDateString = new SimpleDateFormat(dateFormat)
							.format(offsetDate);
					if (columnInd_subid != -1)
						smsSubId = cursor.getInt(columnInd_subid);
					if (columnInd_dsent != -1)
						scTimestamp = cursor.getLong(columnInd_dsent);
					msgComposer.addOneMessage(smsBody, address, timeStamp,
							offsetDateString, type, smsRead != 0, smsSubId,scTimestamp);

					// The index is 1-based, so the first row reports 1 and the last reports
					// smsCount.
					mCallBackHandler.sendMessage(mCallBackHandler.obtainMessage(BackupFragment.EVENT_SET_PROGRESS_VALUE, index, 0));
					index++;
					cursor.moveToNext();

				}

				// Written out only after every row has been added.
				msgComposer.flushToDisk();
				mCallBackHandler.sendMessage(mCallBackHandler.obtainMessage(BackupFragment.EVENT_BACKUP_RESULT, BackupFragment.BACKUP_TYPE_SMS, smsCount));
				return smsCount;
			}
		}
	}

	public int getSmsCount() {
		Log.d(TAG, "getSmsCount");
		return smsCount;
	}

	/**
	 * Returns the number of inserted messages, 0 if the file cannot be opened or read, -1 if
	 * parsing fails, or addMsg's result, which may itself be -1.
	 */
	public int recoverSmsMessages() {
		Utility.d(TAG, "recoverSmsMessages" + mBackupFilename);
		File f = new File(mBackupFilename);
		// If the file is shorter than two bytes, the unread bytes stay 0, which selects UTF-16
		// below.
		byte[] headbyte = new byte[2];
		try {
			FileInputStream headStream = new FileInputStream(f);
			headStream.read(headbyte);
			headStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
		Utility.d(TAG, "first two byte: " + headbyte[0] + " " + headbyte[1]);
		// A zero second byte suggests UTF-16 encoded text
		String charSet = null;
		if (headbyte[1] == 0) {
			charSet = "utf-16";
		}
		int msgCount = 0;
		ShortMessage[] messages = null;
		try {
			FileInputStream bin = new FileInputStream(f);
			// The file is reopened, so the parser reads from the first byte, header included.
			messages = MessageParsers.getParser(f).readMessage(bin, charSet);
			bin.close();
		} catch (Exception e) {
			Utility.e(TAG,
					"Unable to parse file: " + f.getName() + "\n" + e);
			return -1;
		}
		if (messages == null) {
			Log.d(TAG, "msgs is null");
		} else {
			Log.d(TAG, "mMessages length: " + messages.length);
			msgCount = addMsg(messages);
		}
		return msgCount;
	}
	
	/**
	 * Tries isMultiSimEnabled as a static method first, then on the instance returned by
	 * getDefault; yields false if both attempts throw.
	 */
	private boolean isMultiSimEnabled(){
		Method isMultiSimMethod = null;
		boolean result = false;
		try{
		    Class<?> managerClass= Class.forName ( "android.telephony.TelephonyManager" );
		    isMultiSimMethod = managerClass.getMethod("isMultiSimEnabled");
		    result = (Boolean)isMultiSimMethod.invoke(managerClass);
		} catch (Exception e) {
			Log.e(TAG,""+ e);
			try{
			    Class<?> managerClass= Class.forName ( "android.telephony.TelephonyManager" );
			    isMultiSimMethod = managerClass.getMethod("isMultiSimEnabled");
			    Method getDefault = managerClass.getMethod("getDefault");
			    result = (Boolean)isMultiSimMethod.invoke(getDefault.invoke(managerClass));
			}catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * Reports whether the query result has a column named field, and sets freeSpace to the limit
	 * minus the current row count, or to the full limit when the query returns null.
	 */
	private boolean testField(Uri uri, String field){
		Cursor cur = mContext.getContentResolver().query(uri, null, null, null, null);
		freeSpace = getSmsLimit();
		if (null != cur ) {
			freeSpace = freeSpace - cur.getCount();
			for (int i=0; i<cur.getColumnCount();i++){
				Log.d(TAG,"testFeild: " + cur.getColumnName(i));
				if(cur.getColumnName(i).equals(field)){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Returns the number of messages inserted, stopping early on cancel, on reaching the limit or
	 * freeSpace, or with -1 on a failed insert. mContext must be a RecoverOperateActivity, since
	 * the cancel check casts it.
	 */
	private int addMsg(ShortMessage[] messages) {

		Utility.d(TAG, "addMsg messages.length: " + messages.length);

		int msg_number = 0;
		Uri msgUri = Uri.parse("content://sms/");
  	// These flags decide once, before the loop, whether sub_id and date_sent are written.
  	boolean flag_sub_id = isMultiSimEnabled();
  	boolean flag_date_sent = testField(msgUri,"date_sent");
		// At most getSmsLimit() messages are inserted; skipped duplicates do not count toward it.
		for (int indexMsg = 0; indexMsg < messages.length && msg_number < getSmsLimit(); indexMsg++) {
			if(((RecoverOperateActivity)mContext).getCancelRestoreFlag()){
				Log.d(TAG,"addMsg cancelled");
				break;
			}
			// Once the free room is used up, EVENT_SMS_NO_SPACE is sent and the count so far is
			// returned.
			if (msg_number >= freeSpace) {
				mCallBackHandler.sendMessage(mCallBackHandler.obtainMessage(RecoverOperateActivity.EVENT_SMS_NO_SPACE));
				return msg_number;
			}
			String msgBody = messages[indexMsg].getBody();
			long ts = messages[indexMsg].getTS();

			// Duplicates are detected by equal date alone, so any stored message with the same
			// timestamp causes this one to be skipped.
			String whereClause = "date=?";
			String[] whereArgs = { "" + ts };
			boolean isNew = true;
			Cursor cursor = mContext.getContentResolver().query(msgUri, null,
					whereClause, whereArgs, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						isNew = false;
					}
				} finally {
					cursor.close();
					// Placed after the close in finally, so the cursor is released before the
					// message is skipped.
					if (!isNew)
						continue;
				}
			}

			// Type 1 is the default for any box not matched below; SENT or SUBMIT maps to 2 and
			// DRAFT to 3, both taking the recipient address and marked read.
			int msg_Type = 1;
			Utility.d(TAG, "add a message to DB, ts is: " + ts);
			String msg_Address = messages[indexMsg].getFrom();
			boolean msg_IsRead = messages[indexMsg].isRead();
			String msg_BoxType = messages[indexMsg].getBoxType();
			if (msg_BoxType.equalsIgnoreCase("SENT")
					|| msg_BoxType.equalsIgnoreCase("SUBMIT")) {
				msg_Type = 2;
				msg_Address = messages[indexMsg].getTo();
				msg_IsRead = true;
			} else if (msg_BoxType.equalsIgnoreCase("DRAFT")) {
				msg_Type = 3;
				msg_Address = messages[indexMsg].getTo();
				msg_IsRead = true;
			}

			// An empty recipient falls back to the sender, e.g. a SENT message with an empty
			// to-address is stored under its from-address.
			if ("".equals(msg_Address)) {
				msg_Address = messages[indexMsg].getFrom();
			}
			ContentValues values = new ContentValues();
			values.put("address", msg_Address);
			values.put("type", msg_Type);
			values.put("body", msgBody);
			values.put("date", ts);
			int read = msg_IsRead ? 1 : 0;
			values.put("read", read);
			int msg_subid = messages[indexMsg].getSub_id();
			long msg_datesent = messages[indexMsg].getDateSent();
			// -1 from the message means the value is absent, so the column is left out.
			if(flag_sub_id && msg_subid != -1){
				values.put("sub_id", msg_subid);
			}
			if(flag_date_sent && msg_datesent != -1){
				values.put("date_sent",msg_datesent);
			}
			Log.d(TAG,"datesent "+flag_date_sent +" "+msg_datesent);
			try{
					// If insert returns null, toString throws and the catch returns -1; rows
					// inserted earlier in this run remain in the provider.
					Utility.d(TAG, mContext.getContentResolver().insert(msgUri,values).toString());
					msg_number++;
			}catch(Exception e){
				Utility.d(TAG, msgUri + " \n" + e);
				return -1;
			}
		}

		Utility.d(TAG, "msgCount is: " + msg_number);

		return msg_number;

	}

	private int getSmsLimit() {
		return MAX_MMS_SMS_COUNT;
	}
}
