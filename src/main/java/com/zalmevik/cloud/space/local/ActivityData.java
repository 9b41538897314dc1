/*
 * Holds process-wide browsing and selection state as static fields shared by the local file
 * screens: current and previous path, paste and copy lists with their operation type, the set of
 * selected paths and the active ActionMode. isRefresh compares a requested path with CurPath and
 * consumes the one-shot Refresh flag. clearSelect empties the selection and ends the ActionMode,
 * and startSelectMode turns selection on. destroy resets the paths, the flags and the selection to
 * their start values.
 */
package com.zalmevik.cloud.space.local;

import android.view.ActionMode;

import java.util.HashSet;

public class ActivityData {
    public final static int NO_REFRESH = 0;
    public final static int REFRESH = 1;
    public final static int FORCE_REFRESH = 2;
    public static final boolean SupportSelectPreItem = true;
    public static final boolean SupportVirtualFileSystem = true;

    public static String CurPath = FileCom.FILE_ROOT;
    public static String PrePath = null;
    public static int CurIndex = 0;
    public static String DirectoryIndexPath = FileCom.FILE_ROOT;
    public static String[] PasteList = null;
    public static final int TYPE_NEW = 0;

    public static String[] CopyPath = null;
    public static final int TYPE_COPY = 1;

    public static final int TYPE_CUT = 2;
    public static int CopyType = TYPE_NEW;

    public static final int TYPE_NONE = 0;

    public static final int TYPE_RN = 1;
    public static HashSet<String> SelectedFileList = new HashSet<String>();
    public static boolean SelectMode = false;
    public final static int ACTIVITY_TEXT_COLOR = 0xFF000000;
    public final static int DIALOG_TEXT_COLOR = 0xFF000000;
    public static android.view.ActionMode CurActionMode = null;
    public static final int REQUEST_CODE_SETTO_PICTURE = 100;
    public static final int REQUEST_CODE_SAVE_VCF = 101;

    public static boolean IFTest = false;
    public static boolean Refresh = false;
    public static boolean mSelectAllFlag = false;


    public static void destroy() {
        CurPath = FileCom.FILE_ROOT;
        PrePath = null;
        DirectoryIndexPath = FileCom.FILE_ROOT;
        PasteList = null;
        IFTest = false;
        Refresh = false;

        ActivityData.clearSelect();
    }

    /**
     * Returns NO_REFRESH when newPath equals CurPath, and REFRESH when it differs or CurPath is
     * null. It returns FORCE_REFRESH whenever Refresh was set, which wins over both; for example,
     * CurPath "/a", newPath "/a" and Refresh true give FORCE_REFRESH. It does not update CurPath
     * itself.
     */
    public static int isRefresh(String newPath) {
        int ret = NO_REFRESH;
        if (CurPath == null || !CurPath.equals(newPath)) {
            ret = REFRESH;
        }
        if (Refresh) {
            ret = FORCE_REFRESH;
        }

        // Refresh is cleared on every call, so setting the flag once forces only the next refresh.
        Refresh = false;
        return ret;
    }


    public static boolean clearSelect() {
        SelectedFileList.clear();
        SelectMode = false;
        mSelectAllFlag = false;
        // The stored mode is finished and dropped so that a later startSelectMode call can
        // register a new one.
        if (CurActionMode != null) {
            CurActionMode.finish();
            CurActionMode = null;
        }
        return true;
    }

    /**
     * @param mode        ActionMode
     * @param clearOldSel 是否要在开始时清除前一次的选择
     * @return 是否成功
     */
    public static boolean startSelectMode(ActionMode mode, boolean clearOldSel) {
        SelectMode = true;
        // A null mode keeps whatever ActionMode was stored before.
        if (mode != null)
            CurActionMode = mode;
        if (clearOldSel)
            SelectedFileList.clear();
        return true;

    }

}
