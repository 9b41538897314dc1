/*
 * Validates proposed file and folder names against the current folder and maps each result code to
 * a message string. A check runs three tests in order: empty name, forbidden characters, then a
 * name already present according to model.contains. The first test that fails decides the code.
 * Callers compare the code with ERR_OK and, on any other value, pass it to getErrMsg for the
 * dialog text.
 */
package com.zalmevik.cloud.space.server.command;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.space.server.CloudFileManager;
import com.zalmevik.cloud.space.server.CloudFileModel;
import com.zalmevik.cloud.space.server.domain.CloudFile;

public class CloudFileNameChecker {
    private CloudFileManager manager;
    private CloudFileModel model;
    /**
     * Package-visible so the command classes can compare check results against it.
     */
    static final int ERR_OK = 0;
    private static final int ERR_FILENAME_CONFLICT = 1;
    private static final int ERR_FILE_NAME_NULL = 2;
    private static final int ERR_FILE_NAME_INV = 3;
    private static final int ERR_FOLDER_NAME_NULL = 4;
    private static final int ERR_FOLDER_NAME_INV = 5;
    
    private static final int ERR_FILENAME_CONFLICT_ID = R.string.ERR_FILENAME_CONFLICT;
    private static final int ERR_FILE_NAME_NULL_ID = R.string.ERR_FILE_NAME_CANNT_BE_EMPTY;
    private static final int ERR_FILE_NAME_INV_ID = R.string.ERR_FILE_NAME_INVALID;
    private static final int ERR_FOLDER_NAME_NULL_ID = R.string.ERR_FOLDER_NAME_CANNT_BE_EMPTY;
    private static final int ERR_FOLDER_NAME_INV_ID = R.string.ERR_FOLDER_NAME_INVALID;
    /**
     * Indexed by result code; slot 0 holds ERR_OK itself, not a string resource, so getErrMsg is
     * only meaningful for non-OK codes.
     */
    private final int[] ERR_MSG_ID = { ERR_OK,
                                 ERR_FILENAME_CONFLICT_ID,
                                 ERR_FILE_NAME_NULL_ID,
                                 ERR_FILE_NAME_INV_ID,
                                 ERR_FOLDER_NAME_NULL_ID,
                                 ERR_FOLDER_NAME_INV_ID };



    /**
     * A name containing any one of these characters is rejected.
     */
    private static final int[] NameCheckList = { '/', '*', '?', '\\', '<', '>',
            '|', ':' };

    public CloudFileNameChecker(CloudFileManager manager) {
        this.manager = manager;
        this.model = manager.getModel();
    }

    public String getErrMsg(int result) {

        return manager.getString(ERR_MSG_ID[result]);
    }

    /**
     * An unchanged name passes even though the folder contains it. Otherwise files and folders go
     * to separate checks, so only the empty-name and invalid-name messages differ between them.
     */
    public int checkName(CloudFile cf, String modName) {
        String oriName = cf.getName();
        if(oriName.equals(modName)){
            return ERR_OK;
        }
        if (cf.isFile()){
           return checkFileName(modName); 
        }
        return checkFolderName(modName);
    }

    /**
     * Order matters: for example "a/b" when "a/b" already exists returns ERR_FOLDER_NAME_INV, not
     * a conflict, because the character test runs first.
     */
    public int checkFolderName(String folderName) {
        if (isEmpty(folderName))
            return ERR_FOLDER_NAME_NULL;
        else if (containsInvalidChar(folderName))
            return ERR_FOLDER_NAME_INV;
        else if (filenameConflict(folderName)){
            return ERR_FILENAME_CONFLICT;
        }
        return ERR_OK;
    }

    private boolean isEmpty(String name) {
        // A null name counts as empty.
        return name == null || name.length() == 0;
    }

    private boolean containsInvalidChar(String name) {
        boolean res = false;
        for (int c : NameCheckList) {
            if (name.indexOf(c) != -1) {
                res = true;
                break;
            }
        }
        return res;
    }

    private int checkFileName(String modName) {
        if (isEmpty(modName))
            return ERR_FILE_NAME_NULL;
        else if (containsInvalidChar(modName))
            return ERR_FILE_NAME_INV;
        else if (filenameConflict(modName))
            return ERR_FILENAME_CONFLICT;
        return ERR_OK;
    }

    private boolean filenameConflict(String modName) {
    	// The conflict test depends entirely on model.contains, including whether letter case
    	// matters.
    	return model.contains(modName);
    }
}
