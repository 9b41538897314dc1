/*
 * Holds one pending cut or copy selection of cloud files and switches the manager's paste action
 * on when set and off when cleared.
 */
package com.zalmevik.cloud.space.server;

import com.zalmevik.cloud.space.server.domain.CloudFileMultiSelectionInfo;

public class CloudClipBoard {
    public static final int CLIPBOARD_OP_NA = -1;
    public static final int CLIPBOARD_OP_CUT = 0;
    public static final int CLIPBOARD_OP_COPY = 1;
    
    private CloudFileMultiSelectionInfo content;
    private int op;
    private CloudFileManager manager;
    
    /**
     * Package-private, so only classes in this package create it; it starts empty with no
     * operation.
     */
    CloudClipBoard(CloudFileManager manager){
        this.manager = manager;
        this.content = null;
        this.op = CLIPBOARD_OP_NA;
    }
    
    public void clear(){
        this.content = null;
        this.op = CLIPBOARD_OP_NA;
        this.manager.setEnablePaste(false);
    }
    
    public CloudFileMultiSelectionInfo getContent(){
        return this.content; 
    }
    
    public int getOp(){
        return this.op;
    }
    
    public void set(CloudFileMultiSelectionInfo content, int op){
        this.content = content;
        this.op=op;
        this.manager.setEnablePaste(true);
    }
}
