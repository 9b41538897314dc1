/*
 * Handles share intents from other apps and hands the shared items to the upload file manager.
 * Without a token it redirects to the Welcome screen. Otherwise it collects URIs from ACTION_SEND
 * or ACTION_SEND_MULTIPLE, writes shared plain text to a temporary file, drops names over the
 * cloud length limit, settles one MIME type for the batch and rejects empty or oversized files. It
 * then lists the root folder, picks the entry whose type matches that MIME type and starts
 * CloudFileManagerForUpload with it and the URI list.
 */
package com.zalmevik.cloud.space.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.zalmevik.cloud.HiCloud;
import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.Welcome;
import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.space.server.cloudop.LoginListener;
import com.zalmevik.cloud.space.server.cloudop.OpRetrieveFolderContent;
import com.zalmevik.cloud.space.server.cloudop.RetrieveFolderContentOpListener;
import com.zalmevik.cloud.space.server.domain.CloudFile;
import com.zalmevik.cloud.space.server.domain.CloudFolderContent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UploadActivity extends Activity implements RetrieveFolderContentOpListener
{
	private static final String TAG = "Cloud";
	public static final String ACTION_INTERNAL_UPLOAD = "com.zalmevik.cloud.intent.action.UPLOAD";
	private static final int MSG_ID_FOLDER_CONTENT_REQUEST = 0;
	private static final int MSG_ID_EXIT_APP_REQUEST = 1;
	private Intent intent;
	private String mAction;
	private String mimeType;
	private List<Uri> uriList;
	private String errorMsg = "";
	
    /**
     * Created along with the activity, so queued messages run on the main thread.
     */
    private Handler mReScanHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	Log.d(TAG, "handleMessage what:" + msg.what);
            switch (msg.what)
            {
                case MSG_ID_FOLDER_CONTENT_REQUEST:
                {
                	getSubFolders();
                	
                    break;
                }
                case MSG_ID_EXIT_APP_REQUEST:
                {
                	Util.exitApp(UploadActivity.this);
                	break;
                }
            }
        }
    };
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		intent = getIntent();
		setAction(intent.getAction());
		resolveIntent();
	}

	private void resolveIntent()
	{
		Log.d(TAG, intent.toString());
		// A null token means no login, so the share is not read and the Welcome screen replaces
		// this activity.
		if (HiCloud.getToken() == null)
		{
			startActivity(new Intent(UploadActivity.this, Welcome.class));
			
			finish();
		} 
		else
		{ 
			// Set when any item is skipped for an over-long name; checked after collection to
			// decide between closing and a partial-upload warning.
			Boolean longFileNameExist = false;
			uriList = new ArrayList<Uri>();
			if (Intent.ACTION_SEND.equals(mAction))
			{
				Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (uri == null)
				{
					String tmpShare = intent.getExtras().getString(Intent.EXTRA_TEXT);
					if (tmpShare == null)
					{
						Toast.makeText(this, getString(R.string.NOT_SUPPORT_SHARE), Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					else
					{
						// The text is saved as a new file in the share temp folder so it can be
						// uploaded like any other file URI.
						String fileFullPath = Utility.getShareTempDir(this) +"/"+ Utility.createShareTempFileName();
						Utility.writeTxtFile(tmpShare, fileFullPath);
						File file = new File(fileFullPath);
						uri = Uri.fromFile(file);	
						uriList.add(uri);
					}
				}
				else
				{
					String name = Utility.getContentFileName(this, uri);
					// Items whose name is over the cloud limit are left out instead of failing the
					// whole share.
					if(Utility.calculateLength(name) <= Util.MAX_CLOUD_FILE_LENGTH)
					{
						uriList.add(uri);
					}
					else
					{
						longFileNameExist = true;
					}
				}
			} 
			else if (Intent.ACTION_SEND_MULTIPLE.equals(mAction))
			{
				ArrayList<Parcelable> list = intent
						.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (list == null || list.size() == 0)
				{
					Toast.makeText(this, getString(R.string.NOT_SUPPORT_SHARE), Toast.LENGTH_SHORT).show();
					finish();					
					return;
				}
				
				for (Parcelable parcelable : list)
				{
					
					Uri uri = (Uri) parcelable;
					// Null entries in the list are skipped.
					if (uri != null)
					{
						String name = Utility.getContentFileName(this, uri);
						if(Utility.calculateLength(name) <= Util.MAX_CLOUD_FILE_LENGTH)
						{
							{
								uriList.add(uri);
							}
						}
						else
						{
							longFileNameExist = true;
						}
					}
				}
				
			} 
				
			else
			{
				String errMsg = "Intent.getAction is " + mAction;
				// Only the two send actions are handled; any other action throws out of onCreate.
				throw new IllegalArgumentException(errMsg);
			}
			
			if(longFileNameExist)
			{

				// If every item was dropped there is nothing to upload and the activity closes; if
				// some remain, a toast warns and they go on.
				if(uriList.size() == 0)
				{
					Toast.makeText(this, getString(R.string.not_support_long_name), Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				else
				{
					Toast.makeText(this, getString(R.string.filter_support_long_name), Toast.LENGTH_SHORT).show();
				}
			}
			
			if(calculateMimeTypeNumber() != 1)
			{
				mimeType = "*/*";
			}
			
			// checkFileLength also fills errorMsg with the reason shown here.
			if(checkFileLength() != 0)
			{
				Util.showMessageAndFinish(this, errorMsg);
			}
			else
			{
				getSubFolders();
			}
		}
	}

	private int calculateMimeTypeNumber()
	{
		// Types mapping to image, image and video give a set of two entries and a result of 2; if
		// every distinct type is in DOC_TYPES the result is 1, so mixed documents still count as
		// one type.
		ArrayList<String> typeSet=new ArrayList<String>();
		for (Uri uri : uriList)
		{
			String typefromuri = Util.inferMimeTypeForUri(this, uri);
			mimeType = Util.getMimeType(typefromuri);
			if(!typeSet.contains(mimeType))
			{
				typeSet.add(mimeType);
			}
		}
		
		List<String> docTypes=Arrays.asList(Util.DOC_TYPES);
		boolean isAllDocType=true;
		
		for (String type : typeSet)
		{
			if(!docTypes.contains(type))
			{
				isAllDocType=false;
				break;
			}
		}
		
		if(isAllDocType)
		{
			return 1;
		}
		else
		{
			return typeSet.size();
		}
	}
	
	private void getSubFolders()
	{
		CloudFileOpInprogressDialog.showDlg(UploadActivity.this, true);
		// Lists the root folder; onFolderContentFail hides the progress dialog, and on success
		// startManager hides it.
		new OpRetrieveFolderContent(
			"/apps/\u6d77\u4fe1\u624b\u673a\u4e91", CloudFile.ROOT_FOLDER_TYPE, this).execute();	
	}

	private void setAction(String action) 
	{
		mAction = action;
	}

	@Override
	public void onFolderContentSuccess(String folderId, CloudFolderContent contents)
	{		
		
		
		// MIME_TO_TYPE turns the batch MIME type into a folder type; the first root entry whose
		// type matches, ignoring case, becomes the upload target.
		String fileType = Util.MIME_TO_TYPE.get(mimeType);
		
		for (CloudFile file : contents.getFiles())
		{
			if (file.getFileType().equalsIgnoreCase(fileType))
			{
				startManager(file);
				return;
			}
		}
	
		// Reached only when no root entry carries the mapped type.
		throw new IllegalArgumentException("type don't match, shis should not happen");
	}

	private void startManager(CloudFile file)
	{
		CloudFileOpInprogressDialog.showDlg(UploadActivity.this, false);
		
		Bundle bundle = new Bundle();
		
		bundle.putString(CloudFileManager.INTENT_PARA_FILE_PATH, file.getFullPath());
		bundle.putString(CloudFileManager.INTENT_PARA_FILE_TYPE, file.getFileType());
		
		ArrayList<Parcelable> list = new ArrayList<Parcelable>();
		for (Uri uri: uriList)
		{
			if(uri != null)
			{
				list.add(uri);
			}
		}
		// The target path, its type and the non-null URIs are added to the original share intent,
		// which is then sent to the upload manager with its other extras.
		bundle.putParcelableArrayList("shareurilist", list);
		
		intent.putExtras(bundle);
		intent.setClass(this, CloudFileManagerForUpload.class);
		startActivity(intent);
		
		finish();
	}

	@Override
	public void onFolderContentFail(String folderId, int errno)
	{
		CloudFileOpInprogressDialog.showDlg(UploadActivity.this, false);
		// An invalid token brings up a dialog that cannot be cancelled; its OK button stops all
		// missions, clears the token, deletes the thumbnail, share and general caches, removes all
		// notifications and reloads the app. Other errors show a connection message and finish.
		if (errno == Util.Error_Invalid_Access_Token)
		{
			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.app_name)
				.setMessage(R.string.invalid_access_token)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	                {
						@Override
	                    public void onClick(DialogInterface dialog, int whichButton)
	                    {
							Controller.instance().cancelAllMissions();
							
							HiCloud.setToken(null);
							Util.delThumbFolder();
		                    Utility.deleteShareCache(UploadActivity.this);
		                    Utility.deleteCache(UploadActivity.this);
		                    NotificationManager notificationManager = (NotificationManager)UploadActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);		                   
		                    notificationManager.cancelAll();
		                    Util.reloadApp(UploadActivity.this);
	                    }
	                }).show();
		}
		else
		{
			Util.showMessageAndFinish(UploadActivity.this, R.string.ERR_FAIL_CONNECT_TO_SERVER);
		}
	}
	
	private int checkFileLength()
	{
		// Returns 0 when every file passes, 1 at the first oversized file and -1 at the first
		// empty one; the scan stops at the first failure.
		int flag = 0;
		for (Uri uri: uriList)
		{
			File file = Util.getFileFromUri(getContentResolver(), uri);
			if (file == null)
			{
				Log.e(TAG, "Invalid URI.....");
				// A URI that resolves to no File is logged and counts as passing.
				continue;
			}
			long fileSize = file.length();
			// files of 2 GB or more are rejected
			if (fileSize >= Util.MAX_UPLOAD_FILE_SIZE)
			{
				errorMsg = getString(R.string.ERR_FILE_SIZE_EXCEEDS_LIMTT) + Util.MAX_UPLOAD_FILE_SIZE_STR;
				flag = 1;
				break;
			}
			else if (fileSize == 0)
			{
				errorMsg = getString(R.string.ERR_FILE_CONTENT_CANNT_BE_EMPTY);
				flag = -1;
				break;
			}
		}
		return flag;
	}

    /**
     * Login callbacks only post messages, so the folder request or the exit runs through the
     * handler.
     */
    private class RetrieveFolderContentLoginListener implements LoginListener
    {
        public void onLoginSuccess()
        {
            mReScanHandler.sendEmptyMessage(MSG_ID_FOLDER_CONTENT_REQUEST);
        }

		@Override
		public void onLoginFail() 
		{
            mReScanHandler.sendEmptyMessage(MSG_ID_EXIT_APP_REQUEST);
		}
    }
}
