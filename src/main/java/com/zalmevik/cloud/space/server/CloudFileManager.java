/*
 * Shows the content of one cloud folder and, when opened by a share intent, gathers the shared
 * files to upload into it. onCreate checks for a token, then resolveUploadIntent or
 * resolveCommonIntent fills uriList and rootFolder, then the title, model, view and clipboard are
 * built in that order, because setUpView hands getModel() to the browser. A non-empty uriList puts
 * the screen in upload mode: paste is hidden and an empty folder keeps its list visible. upload()
 * starts one OpUpload per collected uri into the model's current folder, opens the task manager
 * and finishes.
 */
package com.zalmevik.cloud.space.server;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.zalmevik.cloud.HiCloud;
import com.zalmevik.cloud.ProgressDialog_Transparent;
import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.Welcome;
import com.zalmevik.cloud.controller.TaskManagerFr;
import com.zalmevik.cloud.space.server.cloudop.CloudOp;
import com.zalmevik.cloud.space.server.cloudop.FileUploadOpListener;
import com.zalmevik.cloud.space.server.cloudop.OpUpload;
import com.zalmevik.cloud.space.server.command.CloudFilePaste;
import com.zalmevik.cloud.space.server.command.CloudFileProcess;
import com.zalmevik.cloud.space.server.command.CloudFileRefresh;
import com.zalmevik.cloud.space.server.domain.CloudFile;
import com.zalmevik.cloud.space.server.view.button.ManagerTitleImageButton;
import com.zalmevik.cloud.space.server.view.button.MenuButtonClick;
import com.zalmevik.cloud.space.server.view.button.UploadButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 个人空间主页面，显示文件夹和文件列表，以及上传等功能。
 */
public class CloudFileManager extends Activity {

    protected static final String TAG = "Cloud";
    /**
     * Extra keys read by resolveCommonIntent to choose the folder to browse.
     */
    public static final String INTENT_PARA_FILE_PATH = "filePath";
    public static final String INTENT_PARA_FILE_TYPE = "fileType";
    /**
     * Non-null only while the progress dialog is shown; showDlg uses null to tell whether a dialog
     * already exists.
     */
    private ProgressDialog mDlg = null;
    /**
     * The error values are separate bits (1, 2, 4, 8), so several kinds can be ORed into one int
     * and tested one by one with &.
     */
    private static final int ERROR_FlAG_OK = 0;
    private static final int ERROR_FlAG_FILE_SIZE_IS_0 = 1;
    private static final int ERROR_FlAG_FILE_SIZE_EXCEED_THE_MAX = 2;
    private static final int ERROR_FlAG_FILE_NAME_EXCEED_THE_MAX = 4;
    private static final int ERROR_FlAG_FILE_NOT_EXIST = 8;

    /**
     * Set by one of the resolve methods before setUpModel uses it; its file type also picks the
     * grid or list layout and the title.
     */
    private CloudFile rootFolder;

    private CloudFileModel model;
    private CloudFileBrowser browser;
    private CloudClipBoard clipBoard;

    /**
     * Created by both resolve methods, so it is non-null once either has run; its size decides
     * upload mode in isForUploadFile.
     */
    private List<Uri> uriList;
    private String mimeType;
    private String orgIntentMimeType;
    UploadButton uploadButton;
    /**
     * Only stored here; showPopMenu reads it each time it builds the menu.
     */
    private boolean pasteEnable = false;

    /**
     * With no token it shows a toast and finishes, and onCreate then skips all setup.
     */
    private boolean checkLogin() {
        if (HiCloud.getToken() == null) {
            Toast.makeText(this, R.string.not_login, Toast.LENGTH_SHORT).show();
            this.finish();
            return false;
        }
        return true;
    }

    /**
     * 用户退出管理空间界面时，停止缩略图的获取
     */
    public void finish() {
        // Every path that closes this screen goes through here, including the early exits in
        // intent handling, so thumbnail fetching stops each time.
        CloudOp.cancelThumbNailFetching();
        super.finish();
    }

    public CloudFileBrowser getBrowser() {
        return browser;
    }

    public CloudClipBoard getClipBoard() {
        return clipBoard;
    }

    public int getContentType() {
        // Integer.parseInt throws NumberFormatException if the root folder's type is not a decimal
        // number.
        return Integer.parseInt(rootFolder.getFileType());
    }

    public CloudFileModel getModel() {
        return model;
    }

    public String getOrgIntentMimeType() {
        return this.orgIntentMimeType;
    }

    public boolean isForUploadFile() {
        return uriList.size() > 0;
    }

    public boolean isPictureFolder() {
        return Util.isPictureFolder(rootFolder);
    }

    // 判断是否是视频文件夹
    public boolean isVideoFolder() {
        return Util.isVideoFolder(rootFolder);
    }

    /**
     * The argument is a View visibility constant. The empty-folder text gets the opposite state:
     * VISIBLE hides that text, and any other value shows it.
     */
    public void setListVisible(int isVisible) { // 针对没有文件的显示
        Log.i(TAG, "setListVisible:" + isVisible);
        if (isPictureFolder()) {
            findViewById(R.id.cloudFileGrid).setVisibility(isVisible);
        } else {
            findViewById(R.id.cloudFileList).setVisibility(isVisible);
        }
        findViewById(R.id.cloudFileTextViewEmpty).setVisibility(isVisible == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A resolve method that returns false has already finished the activity or started
        // Welcome, so setup stops there.
        if (checkLogin()) {
            if (isUploadIntent()) {
                if (!resolveUploadIntent()) {
                    return;
                }
            } else {
                if (!resolveCommonIntent()) {
                    return;
                }
            }

            // The && chain stops at the first false result. Each setUp method shown returns true,
            // so the title button is set up last, once the view exists.
            if (setUpCustomTitle() && setUpModel() && setUpView() && setUpClipBoard()) {
                setUpTitleImageButton();
            }
        }
    }

    /**
     * 按下硬件的返回键返回父文件夹
     * */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rtn;

        // The back key always moves the model to the parent folder and is consumed here; it never
        // reaches the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getModel().returnToParentFolder();
            rtn = true;
        } else {
            rtn = super.onKeyDown(keyCode, event);
        }

        return rtn;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate as well as on each return to the screen, so the folder content is
        // fetched again every time.
        getModel().refreshCurrentFolderContent();
    }

    // 计算上传文件mimeType的个数，文档类型的所有格式也判断为同一类mimeType
    private int calculateMimeTypeNumber() {
        // Distinct normalized types of all shared uris. Types in Util.DOC_TYPES count as one, so
        // two different document types give 1, while one document and one non-document type give
        // 2. An empty list gives 1.
        ArrayList<String> typeSet = new ArrayList<String>();
        for (Uri uri : uriList) {
            String typefromuri = Util.inferMimeTypeForUri(this, uri);
            mimeType = Util.getMimeType(typefromuri);
            if (!typeSet.contains(mimeType)) {
                typeSet.add(mimeType);
            }
        }
        List<String> docTypes = Arrays.asList(Util.DOC_TYPES);
        boolean isAllDocType = true;
        for (String type : typeSet) {
            if (!docTypes.contains(type)) {
                isAllDocType = false;
                break;
            }
        }
        return isAllDocType ? 1 : typeSet.size();
    }

    /**
     * Copies the content behind uri into the share temp directory and adds the copy's file uri.
     * When directView is true, a failure to open shows a toast and finishes. It returns true once
     * the input stream opened, but only a finished copy adds to uriList.
     */
    private boolean handleVcardStream(ContentResolver localContentResolver, Uri uri, boolean directView) {
        InputStream vcardSream = null;
        OutputStream outStream = null;
        try {
            vcardSream = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Can't open file for OUTBOUND info ");
            if (directView) {
                Toast.makeText(this, this.getString(R.string.NOT_SUPPORT_SHARE), Toast.LENGTH_SHORT).show();
                this.finish();
            }
            return false;
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException:");
            if (directView) {
                Toast.makeText(this, this.getString(R.string.NOT_SUPPORT_SHARE), Toast.LENGTH_SHORT).show();
                this.finish();
            }
            return false;
        }

        if (vcardSream == null) {
            if (directView) {
                Toast.makeText(this, this.getString(R.string.ERR_FILE_CONTENT_CANNT_BE_EMPTY), Toast.LENGTH_SHORT).show();
                this.finish();
            }
            return false;
        } else {
            Log.e(TAG, "vcardSream： " + vcardSream.toString());
            // 文件名
            String fileName = Util.getFileNameFromUri(getContentResolver(), uri);
            if (fileName != null) {
                // 只保留文件名部分
                fileName = new File(fileName).getName();
                if (fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
                    fileName = null;
                }
            }
            String fileFullPath;
            if (fileName == null) {
                // 设置随机文件名
                fileFullPath = Utility.getShareTempDir(this) + "/" + Utility.createShareTempFileNameByExt(".vcf");
            } else {
                // 文件名
                fileFullPath = Utility.getShareTempDir(this) + "/" + fileName;
            }
            File file = new File(fileFullPath);

            // If the output file cannot be opened, outStream stays null and nothing is copied or
            // added.
            try {
                outStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.toString());
            }

            if (outStream != null) {
                int len;
                byte[] buffer = new byte[8000];
                try {
                    // 写入到file
                    while ((len = vcardSream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, len);
                    }

                    outStream.close();
                    vcardSream.close();

                    // The uri is added only after both streams have closed without an IOException.
                    Uri fileUri = Uri.fromFile(file);
                    uriList.add(fileUri);
                } catch (IOException e) {
                }
            }
        }
        return true;
    }

    /**
     * Writes EXTRA_TEXT to a randomly named temp file and validates it like any shared file. On
     * success the file's uri is queued; on failure a toast is shown, the activity finishes and
     * false is returned.
     */
    private boolean handleTextIntent(Intent intent) {
        Log.v(TAG, "------handleTextIntent");
        String tmpShare = null;

        // Callers reach this only after checking that the extras bundle is non-null.
        tmpShare = intent.getExtras().getString(Intent.EXTRA_TEXT);
        if (tmpShare == null) {
            Log.v(TAG, "------handleTextIntent tmpShare == null");
            Toast.makeText(this, getString(R.string.NOT_SUPPORT_SHARE), Toast.LENGTH_SHORT).show();
            this.finish();
            return false;
        } else {
            Log.v(TAG, "------handleTextIntent tmpShare：" + tmpShare);
            // 设置随机文件名//文件名
            String fileFullPath = Utility.getShareTempDir(this) + "/" + Utility.createShareTempFileName();
            Utility.writeTxtFile(tmpShare, fileFullPath);
            File f = new File(fileFullPath);
            int errFlag = checkFileValid(f);
            if (errFlag == ERROR_FlAG_OK) {
                Uri uri = Uri.fromFile(f);
                uriList.add(uri);
                return true;
            } else {
                String hintString = null;
                // The name-too-long flag has no case here and falls to default, leaving hintString
                // null.
                switch (errFlag) {
                case ERROR_FlAG_FILE_SIZE_IS_0:
                    hintString = getString(R.string.ERR_NOT_SUPPORT_FILE_SIZE_EMPTY);
                    break;
                case ERROR_FlAG_FILE_SIZE_EXCEED_THE_MAX:
                    hintString = getString(R.string.ERR_NOT_SUPPORT_FILE_SIZE_EXCEEDS_LIMIT1) + Util.MAX_UPLOAD_FILE_SIZE_STR + getString(R.string.ERR_NOT_SUPPORT_FILE_SIZE_EXCEEDS_LIMIT2);
                    break;
                case ERROR_FlAG_FILE_NOT_EXIST:
                    hintString = getString(R.string.ERR_FILTER_FILE_NOT_EXIST);
                    break;
                default:
                    break;
                }
                Toast.makeText(this, hintString, Toast.LENGTH_SHORT).show();
                this.finish();
                return false;
            }
        }
    }

    /**
     * Turns a SEND or SEND_MULTIPLE intent into uriList plus a root folder chosen from the shared
     * MIME type. Each rejected file adds its bits to fileErrFlag, and fileErrTypeNum counts how
     * many kinds occurred. Returns false only after the activity was finished or Welcome started.
     */
    private boolean resolveUploadIntent() {
        Log.i(TAG, "In resolveUploadIntent");
        Intent ownIntent;
        ownIntent = getIntent();
        Log.d(TAG, ownIntent.toString());

        // Unlike checkLogin, a missing token here opens the Welcome screen before finishing.
        if (HiCloud.getToken() == null) {
            startActivity(new Intent(this, Welcome.class));
            finish();
            return false;
        }

        int fileErrTypeNum = 0;
        int fileErrFlag = 0;

        String action = ownIntent.getAction();
        orgIntentMimeType = ownIntent.getType();
        uriList = new ArrayList<Uri>();

        // A SEND without extras, or one carrying EXTRA_EMAIL, is rejected at once.
        if (Intent.ACTION_SEND.equals(action)) {
            boolean directView = false;
            Bundle extras = ownIntent.getExtras();
            if (extras == null) {
                directView = true;
            } else {
                if (extras.containsKey(Intent.EXTRA_EMAIL)) {
                    directView = true;
                } else {
                    directView = false;
                }
            }

            if (directView) {
                Log.v(TAG, "------handleSendIntent   extras == null");
                Toast.makeText(this, getString(R.string.NOT_SUPPORT_SHARE), Toast.LENGTH_SHORT).show();
                this.finish();
                return false;
            } else {
                // EXTRA_STREAM is checked before EXTRA_TEXT; a stream extra holding no uri falls
                // back to the text handling.
                if (extras.containsKey(Intent.EXTRA_STREAM)) {
                    Log.v(TAG, "------EXTRA_STREAM");

                    Uri uri = ((Uri) ownIntent.getParcelableExtra(Intent.EXTRA_STREAM));
                    if (uri == null) {
                        if (!handleTextIntent(ownIntent)) {
                            return false;
                        }
                    } else {
                        String scheme = uri.getScheme();
                        // vcard
                        Log.i(TAG, "In resolveUploadIntent uri:" + uri.toString() + " orgIntentMimeType:" + orgIntentMimeType);
                        // A vCard shared as a content uri is queued without the file check; every
                        // other single uri must pass checkFileValid.
                        if (orgIntentMimeType.startsWith("text/x-vcard") && ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                            uriList.add(uri);
                        } else {
                            File file = Util.getFileFromUri(getContentResolver(), uri);
                            int errFlag = checkFileValid(file);
                            if (errFlag == ERROR_FlAG_OK) {
                                uriList.add(uri);
                            } else {
                                // With a single file there is only one failure kind, so the count
                                // is set to 1 instead of incremented.
                                fileErrFlag |= errFlag;
                                fileErrTypeNum = 1;
                            }
                        }
                    }
                } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
                    Log.v(TAG, "------EXTRA_TEXT");
                    if (!handleTextIntent(ownIntent)) {
                        return false;
                    }
                } else {
                    Toast.makeText(this, getString(R.string.NOT_SUPPORT_SHARE), Toast.LENGTH_SHORT).show();
                    this.finish();
                    return false;
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            List<Parcelable> multipleUri = ownIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // A missing or empty list is rejected, and so is a list longer than
            // Util.MAX_UPLOAD_FILE_NUMBER, before any file is checked.
            if (multipleUri == null || multipleUri.size() == 0) {
                Toast.makeText(this, getString(R.string.NOT_SUPPORT_SHARE), Toast.LENGTH_SHORT).show();
                this.finish();
                return false;
            }
            if (multipleUri.size() > Util.MAX_UPLOAD_FILE_NUMBER) {
                Toast.makeText(this, getString(R.string.max_task_100), Toast.LENGTH_SHORT).show();
                this.finish();
                return false;
            }

            for (Parcelable uri : multipleUri) {
                // Null entries are skipped without counting as errors.
                if (uri != null) {
                    File file = Util.getFileFromUri(getContentResolver(), (Uri) uri);
                    int errFlag = checkFileValid(file);
                    if (errFlag == ERROR_FlAG_OK) {
                        uriList.add((Uri) uri);
                    } else {
                        // This counts the kinds of failure: only the first failure of each kind
                        // adds one. Three empty files give flag 1 and count 1. One empty file and
                        // one missing file give flag 9 and count 2.
                        if ((fileErrFlag & errFlag) == 0) {
                            fileErrTypeNum++;
                        }
                        fileErrFlag |= errFlag;
                    }
                }
            }
        } else {
            // onCreate calls this method only when isUploadIntent is true, so other actions do not
            // reach this point.
            throw new IllegalArgumentException("Intent.getAction is " + action);
        }

        if (fileErrFlag != ERROR_FlAG_OK) {
            String hintText = "";
            // Several failure kinds, or some files that passed, give the full list of kinds. One
            // kind with nothing passed gives a single message chosen by priority: empty, too
            // large, long name, missing. For example, one empty file among three good ones lists
            // the empty-file hint and keeps the three; one missing file alone gives flag 8 and
            // count 1, then the single missing-file message, then finish.
            if (fileErrTypeNum > 1 || uriList.size() != 0) {
                if ((fileErrFlag & ERROR_FlAG_FILE_SIZE_IS_0) != 0) {
                    hintText += getString(R.string.ERR_FILTER_FILE_SIZE_EMPTY) + "\n";
                }
                if ((fileErrFlag & ERROR_FlAG_FILE_SIZE_EXCEED_THE_MAX) != 0) {
                    hintText += getString(R.string.ERR_FILTER_FILE_SIZE_EXCEEDS_LIMIT1) + Util.MAX_UPLOAD_FILE_SIZE_STR + getString(R.string.ERR_FILTER_FILE_SIZE_EXCEEDS_LIMIT2)
                            + "\n";
                }
                if ((fileErrFlag & ERROR_FlAG_FILE_NAME_EXCEED_THE_MAX) != 0) {
                    hintText += getString(R.string.filter_support_long_name) + "\n";
                }
                if ((fileErrFlag & ERROR_FlAG_FILE_NOT_EXIST) != 0) {
                    hintText += getString(R.string.ERR_FILTER_FILE_NOT_EXIST) + "\n";
                }
            } else {
                if ((fileErrFlag & ERROR_FlAG_FILE_SIZE_IS_0) != 0) {
                    hintText += getString(R.string.ERR_NOT_SUPPORT_FILE_SIZE_EMPTY) + "\n";
                } else if ((fileErrFlag & ERROR_FlAG_FILE_SIZE_EXCEED_THE_MAX) != 0) {
                    hintText += getString(R.string.ERR_NOT_SUPPORT_FILE_SIZE_EXCEEDS_LIMIT1) + Util.MAX_UPLOAD_FILE_SIZE_STR + getString(R.string.ERR_NOT_SUPPORT_FILE_SIZE_EXCEEDS_LIMIT2)
                            + "\n";
                } else if ((fileErrFlag & ERROR_FlAG_FILE_NAME_EXCEED_THE_MAX) != 0) {
                    hintText += getString(R.string.not_support_long_name) + "\n";
                } else if ((fileErrFlag & ERROR_FlAG_FILE_NOT_EXIST) != 0) {
                    hintText += getString(R.string.ERR_NOT_SUPPORT_FILE_NOT_EXIST) + "\n";
                }
            }
            if (hintText != null && hintText.length() != 0) {
                // Removes the trailing "\n" left by the last appended hint.
                Toast.makeText(this, hintText.substring(0, hintText.length() - 1), Toast.LENGTH_SHORT).show();
            }
            // When no file survived the checks there is nothing to upload, so the activity
            // finishes.
            if (uriList.size() == 0) {
                finish();
                return false;
            }
        }

        // uri对应的目录类型
        if (calculateMimeTypeNumber() != 1) {
            mimeType = "*/*";
        }
        String fileType = Util.MIME_TO_TYPE.get(mimeType);
        String rootFolderPath = Util.getCloudFolderPath(fileType);

        Log.d(TAG, "resolveUploadIntent mimeType:" + mimeType + ",fileType:" + fileType);

        // Drops one trailing slash, so "/x/y/" becomes "/x/y".
        if (rootFolderPath.endsWith("/")) {
            rootFolderPath = rootFolderPath.substring(0, rootFolderPath.length() - 1);
        }

        rootFolder = new SimpleCloudFile(rootFolderPath, fileType, CloudFile.OBJECT_TYPE_INITIAL_FOLDER, 0L, 0L);
        return true;
    }

    /**
     * Returns ERROR_FlAG_OK, a single error bit, or ERROR_FlAG_FILE_NOT_EXIST when the file is
     * null or missing.
     */
    private int checkFileValid(File file) {
        int errFlag = ERROR_FlAG_OK;
        if (file != null && file.exists()) {
            // Util.MAX_UPLOAD_FILE_SIZE is 2 GiB (2147483648 bytes). The size checks are an else-if
            // chain, so one file sets at most one flag,
            // and the name length is only checked when the size is in range.
            if (file.length() >= Util.MAX_UPLOAD_FILE_SIZE) {
                errFlag |= ERROR_FlAG_FILE_SIZE_EXCEED_THE_MAX;
            } else if (file.length() == 0L) {
                errFlag |= ERROR_FlAG_FILE_SIZE_IS_0;
            } else {
                String name = file.getName();
                long fileNameLen = Utility.calculateLength(name);
                // Names longer than Util.MAX_CLOUD_FILE_LENGTH, as counted by
                // Utility.calculateLength, are rejected; a name exactly at the limit passes.
                if (fileNameLen > Util.MAX_CLOUD_FILE_LENGTH) {
                    errFlag |= ERROR_FlAG_FILE_NAME_EXCEED_THE_MAX;
                }
            }
        } else {
            errFlag |= ERROR_FlAG_FILE_NOT_EXIST;
        }
        return errFlag;
    }

    private boolean isUploadIntent() {
        Intent intent = getIntent();
        return Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction());
    }

    /**
     * Browse mode: the path and type come from the launching intent's extras, and uriList stays
     * empty. getExtras() must not return null here, or the getString calls throw.
     */
    private boolean resolveCommonIntent() {
        Intent intent = getIntent();
        uriList = new ArrayList<Uri>();

        Bundle extras = intent.getExtras();
        String rootFolderPath = extras.getString(CloudFileManager.INTENT_PARA_FILE_PATH);
        String fileType = extras.getString(CloudFileManager.INTENT_PARA_FILE_TYPE);

        rootFolder = new SimpleCloudFile(rootFolderPath, fileType, CloudFile.OBJECT_TYPE_INITIAL_FOLDER, 0L, 0L);

        return true;
    }

    /**
     * Shows the blocking dialog for true and hides it for false, with this activity as its
     * context.
     */
    public void setOpInProgress(boolean inProgress) {
        showDlg(this, inProgress);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    private boolean setUpClipBoard() {
        clipBoard = new CloudClipBoard(this);
        return true;
    }

    private void setUpTitleImageButton() {
        new ManagerTitleImageButton(this);
    }

    /**
     * Replaces the action bar background and shows the custom title layout through
     * DISPLAY_SHOW_CUSTOM.
     */
    private boolean setUpCustomTitle() {

        ActionBar actionBar = getActionBar();
        BitmapDrawable customDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.cloud_for_title_bg));
        actionBar.setBackgroundDrawable(customDrawable);

        actionBar.setCustomView(R.layout.cloud_manager_title);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

        return true;
    }

    private void setUpGridView() {
        // The layout must be set before the browser is built, because the browser is given the
        // grid's view id.
        setContentView(R.layout.cloud_file_grid);
        browser = new CloudFileBrowser(this, R.id.cloudFileGrid, getModel());
    }

    private void setUpListView() {
        // Same order as the grid version, with the list layout and its view id.
        setContentView(R.layout.cloud_file_list);
        browser = new CloudFileBrowser(this, R.id.cloudFileList, getModel());
    }

    private boolean setUpModel() {
        model = new CloudFileModel(this, rootFolder);
        return true;
    }

    /**
     * Picture folders use a grid and others use a list. The upload button looks up R.id.upload, so
     * it is configured only after setContentView has run.
     */
    private boolean setUpView() {
        if (isPictureFolder()) {
            setUpGridView();
        } else {
            setUpListView();
        }
        configureUploadButton();

        String title = getString(Util.getTitleResForType(rootFolder.getFileType()));
        this.setTitle(title);
        return true;
    }

    private void configureUploadButton() {
        uploadButton = new UploadButton(this, findViewById(R.id.upload));
    }

    /**
     * Showing makes the list visible and creates one dialog that cannot be cancelled; a second
     * show while one exists does nothing. Hiding shows the empty-folder text when the model has no
     * files and the screen is not in upload mode, then dismisses the dialog and clears mDlg so the
     * next show creates a new one.
     */
    void showDlg(Context context, boolean isShow) {
        Log.i(TAG, "showDlg:" + isShow);
        if (isShow) {
            if (mDlg == null) {
                setListVisible(View.VISIBLE);
                String msg = this.getString(R.string.INFO_CONNECTING_SERVER);
                mDlg = new ProgressDialog_Transparent(context, R.style.TransparentDialog);
                // 不可以手动取消
                mDlg.setCancelable(false);
                mDlg.setMessage(msg);
                mDlg.show();
            }
        } else {
            if (mDlg != null) {
                if (model.getFiles().size() == 0 && !isForUploadFile()) {
                    setListVisible(View.GONE);
                }
                // Any exception from dismiss is ignored, so mDlg is still cleared.
                try {
                    // 关闭对话框
                    mDlg.dismiss();
                } catch (Exception e) {

                }
                mDlg = null;
            }
        }
    }

    /**
     * Returns the field itself, so changes made by callers change the uris that upload() will
     * send.
     */
    public List<Uri> getUploadUriList() {
        return uriList;
    }

    public void removeUri(Uri uri) {
        uriList.remove(uri);
    }

    /**
     * Every uri goes into the folder the model shows at the moment of the call. The task manager
     * then opens on its upload page, and this screen finishes.
     */
    public void upload() {
        for (Uri uri : uriList) {
            upload(uri);
        }
        gotoTaskManager(TaskManagerFr.TASK_TYPE_UPLOAD);
        this.finish();
    }

    private void upload(Uri uri) {
        // Both listener callbacks are empty, so per-file results are not handled in this class.
        OpUpload op = new OpUpload(this, model.getCurrentFolder(), uri, new FileUploadOpListener() {
            @Override
            public void onFileUploadSuccess() {

            }

            @Override
            public void onFileUploadFail() {

            }
        });

        op.execute();
    }

    // 设置粘贴菜单项是否可用
    public void setEnablePaste(boolean enable) {
        pasteEnable = enable;
    }

    // 设置新建文件夹按钮是否可用
    public void setEnableCreateFolder(boolean enable) {
        // The button may be absent from the current layout, so a null lookup is skipped.
        ImageButton imageButton = (ImageButton) findViewById(R.id.ImageButton_NewFolder);
        if (imageButton != null) {
            imageButton.setEnabled(enable);
        }
    }

    public void gotoTaskManager() {
        // With no argument the task manager opens on its download page.
        gotoTaskManager(TaskManagerFr.TASK_TYPE_DOWNLOAD);
    }

    public void gotoTaskManager(int taskType) {
        Intent intent = new Intent();
        intent.setClass(this, TaskManagerFr.class);
        // The page to show goes under the key "targetTaskPage".
        intent.putExtra("targetTaskPage", taskType);
        startActivity(intent);
    }

    // 弹出功能菜单
    public void showPopMenu(View view) {
        Log.i(TAG, "showPopMenu");
        PopupMenu popup = new PopupMenu(this, view);

        MenuInflater inflater = popup.getMenuInflater();
        CloudFileProcess refresh = new CloudFileRefresh(this);
        CloudFileProcess pastePro = new CloudFilePaste(this);
        inflater.inflate(R.menu.cloudfile_title_popmenu, popup.getMenu());

        Menu menu = popup.getMenu();
        // Items are taken by position, so the menu resource must list refresh first and paste
        // second.
        MenuItem refreshItem = menu.getItem(0);
        MenuItem pasteItem = menu.getItem(1);

        pasteItem.setTitle(R.string.menuItem_paste);
        pasteItem.setIcon(R.drawable.title_paste_button_normal);
        pasteItem.setOnMenuItemClickListener(new MenuButtonClick(pastePro));

        refreshItem.setTitle(R.string.menu_refresh);
        refreshItem.setIcon(R.drawable.title_refresh_button_normal);
        refreshItem.setOnMenuItemClickListener(new MenuButtonClick(refresh));


        // In upload mode paste is hidden; otherwise it is shown and enabled according to the last
        // setEnablePaste call.
        if (isForUploadFile()) {
            pasteItem.setVisible(false);
        } else {
            pasteItem.setVisible(true);
            pasteItem.setEnabled(pasteEnable);
        }

        popup.show();
    }
}
