/*
 * Copies by handing this object, the method name copy and the from/to list to BaiduPCSMove.fromTo.
 */
package com.baidu.pcs;

import java.util.List;

/**
 * Copies files and folders (file?method=copy with the from/to pairs in param).
 */
class BaiduPCSCopy extends BaiduPCSActionBase {

    BaiduPCSActionInfo.PCSFileFromToResponse copy(List<BaiduPCSActionInfo.PCSFileFromToInfo> fileFromToList) {
        return BaiduPCSMove.fromTo(this, "copy", fileFromToList, false);
    }
}
