/*
 * Holds one cloud entry's path, types, size and upload time. The display name and parent folder
 * are derived from the slash-separated full path, and size and time are kept as decimal strings.
 * An entry counts as a file unless objType matches one of the two folder constants.
 */
package com.zalmevik.cloud.space.server;

import com.zalmevik.cloud.space.server.domain.CloudFile;

public class SimpleCloudFile implements CloudFile
{
    private String name;
    private String fullPath;
    private String fileType;
    private String objType;
    private String size;
    private String uploadtime;

    
    public SimpleCloudFile(String fullPath, String fileType, String objType, 
    		long size, long uploadtime)
    {
        // Keeps the text after the last slash, so "/a/b/c.txt" gives "c.txt"; a path with no slash
        // gives the whole string because lastIndexOf returns -1.
        this.name = fullPath.substring(fullPath.lastIndexOf("/") + 1);
        this.fileType = fileType;
        this.fullPath = fullPath;
        this.objType = objType;
        this.size = Long.toString(size);
        this.uploadtime =  Long.toString(uploadtime);
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getParentFolder()
    {
        // "/a/b/c.txt" gives "/a/b"; a path with no slash makes substring(0, -1) throw.
        return fullPath.substring(0, fullPath.lastIndexOf("/"));
    }
    
    public String getFullPath()
    {
        return fullPath;
    }

    @Override
    public boolean isFile()
    {
        return !isFolderType(objType);
    }

    @Override
    public String getFileType()
    {
        return fileType;
    }

    public String getDownloadUrl()
    {
        return Util.getLocalFolderPath(fileType) + name;
        
    }
    
    @Override
    public void setName(String name)
    {
        // The argument is stored as the full path, not a bare name, and the name is derived again
        // from it.
        this.fullPath = name;
        this.name = fullPath.substring(fullPath.lastIndexOf("/") + 1);
    }
    
    public String getThumbLocalUrl()
    {
        // Drops the fixed app root prefix and the slash after it, so the rest of the cloud path is
        // placed under the local thumbnail folder; root + "/x/y.jpg" maps to thumbnail folder +
        // "x/y.jpg".
        String localUrl = Util.getLocalThumbFolder() + 
            fullPath.substring("/apps/\u6d77\u4fe1\u624b\u673a\u4e91".length() + 1);
        return localUrl;
    }

    public String getObjType(){
    	return objType;
    }
    public static boolean isFolderType(String objType){
    	if ((OBJECT_TYPE_FOLDER.equals(objType)) || (OBJECT_TYPE_INITIAL_FOLDER.equals(objType))){
    		return true;
    	}    	
        return false;
    }

	@Override
	public void setSize(String size) {
		this.size = size;
		
	}

	@Override
	public String getSize() {
		return size;
	}
	@Override
	public void setUploadTime(String uploadtime) {
		this.uploadtime = uploadtime;
	}
	@Override
	public String getUploadTime() {
		return uploadtime;
	}



	
}
