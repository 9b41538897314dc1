package com.baidu.pcs;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Thin facade over the PCS request classes. Each operation builds a new request object, gives it
 * the token held in mbAccessToken at the moment of the call, and returns that request's response.
 * No request object is kept between calls, so the token is the only state calls on one instance
 * share.
 */
class BaiduPCSClientBase {

    // suite of constants, used in interface
    public final static String Key_UserName = "username";

    public final static String Key_AccessToken = "access_token";

    public final static String Type_Stream_Image = "image";

    public final static String Type_Stream_Video = "video";

    public final static String Type_Stream_Audio = "audio";

    public final static String Type_Stream_Doc = "doc";

    /**
     * The Type_Media values are codec types for downloadFileAsSpecificCodecType; the Type_Stream
     * values are the stream types accepted by streamWithSpecificMediaType.
     */
    public final static String Type_Media_MP4_360P = "MP4_360P";

    public final static String Type_Media_MP4_480P = "MP4_480P";

    private static final String TAG = "BaiduPCSClientBase";

    /**
     * 用于访问百度开放的API的口令
     */
    private String mbAccessToken = null;

    /**
     * With this constructor the token stays null until setAccessToken is called, and every request
     * built before then is handed a null token.
     */
    public BaiduPCSClientBase() {
        super();
    }

    public BaiduPCSClientBase(String accessToken) {
        super();
        // Token is stored as given; a null or empty value is not rejected here.
        mbAccessToken = accessToken;
    }

    public String accessToken() {
        return mbAccessToken;
    }

    /**
     * <p>
     * 列出音频条目的名称，类型，大小，最后修改时间等信息，详情可见列表信息(list)
     * </p>
     *
     * @return
     */
    public BaiduPCSActionInfo.PCSListInfoResponse audioStream() {
        return streamWithSpecificMediaType(Type_Stream_Audio);
    }

    /**
     * <p>
     * 列出音频条目的名称，类型，大小，最后修改时间等信息，详情可见列表信息(list)
     * </p>
     *
     * @param start 起始位置
     * @param limit 数目
     * @return
     * @see BaiduPCSActionInfo.PCSListInfoResponse
     */
    public BaiduPCSActionInfo.PCSListInfoResponse audioStreamWithLimit(int start, int limit) {
        return streamWithSpecificMediaType(Type_Stream_Audio, start, limit);
    }

    /**
     * 批量下载用户PCS基准路径下的文件。
     *
     * @param remoteSubPath
     *            相对于用户PCS基准路径的相对路径
     * @param localDirectoryName
     *            下载内容在当前的保存目录
     * @return
     * @deprecated
     */
    @Deprecated
    public BaiduPCSActionInfo.PCSSimplefiedResponse batchDownloadFile(String remoteSubPath, String localDirectoryName) {
        return batchDownloadFile(remoteSubPath, localDirectoryName, null);
    }

    /**
     * 批量下载用户PCS基准路径下的文件。
     *
     * @param remoteSubPath      相对于用户PCS基准路径的相对路径
     * @param localDirectoryName 待下载的本地目标目录
     * @param listener           下载状态监听器
     * @return
     * @deprecated
     */
    @Deprecated
    public BaiduPCSActionInfo.PCSSimplefiedResponse batchDownloadFile(String remoteSubPath, String localDirectoryName, BaiduPCSStatusListener listener) {
        // The single path is wrapped in a one-element list so the batch download does the work.
        List<String> remoteSubPathList = new ArrayList<String>();
        remoteSubPathList.add(remoteSubPath);
        return batchDownloadFiles(remoteSubPathList, localDirectoryName, listener);
    }

    /**
     * 批量下载用户PCS基准路径下的所有文件条目，包括相关子文件。
     *
     * @param remoteSubPathList
     *            需要下载的远程目标路径列表
     * @param localDirectoryName
     *            下载内容在当前的保存目录
     * @return
     * @deprecated
     */
    @Deprecated
    public BaiduPCSActionInfo.PCSSimplefiedResponse batchDownloadFiles(List<String> remoteSubPathList, String localDirectoryName) {
        return batchDownloadFiles(remoteSubPathList, localDirectoryName, null);
    }

    /**
     * 批量下载用户PCS基准路径下的所有文件条目，包括相关子文件。
     *
     * @param remoteSubPathList  需要下载的远程目标路径列表
     * @param localDirectoryName 下载内容在当前的保存目录
     * @param listener           变更监听器
     * @return
     * @deprecated
     */
    @Deprecated
    public BaiduPCSActionInfo.PCSSimplefiedResponse batchDownloadFiles(List<String> remoteSubPathList, String localDirectoryName, BaiduPCSStatusListener listener) {
        // All deprecated batch-download overloads end here, with a null listener when none is
        // given.
        BaiduPCSDownloader request = new BaiduPCSDownloader();
        request.setAccessToken(mbAccessToken);
        return request.batchDownloadFiles(remoteSubPathList, localDirectoryName, listener);
    }

    /**
     * 取消离线任务
     *
     * @param taskIds 需要取消的任务id
     * @return
     */
    public BaiduPCSActionInfo.PCSCloudDownloadResponse cancelCloudDownloadTask(String taskIds) {
        // taskIds is a single String here, while the query methods take a String array.
        BaiduCloudDownload request = new BaiduCloudDownload();
        request.setAccessToken(mbAccessToken);
        return request.cancelCloudDownloadTask(taskIds);
    }

    /**
     * <p>
     * 创建某个url链接指向的内容的离线下载任务
     * </p>
     *
     * @param sourceUrl 源URL
     * @param savePath  离线下载的保存路径
     * @return 返回创建任务的id
     */
    public BaiduPCSActionInfo.PCSCloudDownloadResponse cloudDownload(String sourceUrl, String savePath) {

        // Expiry time and source id default to 0 and no remote file name is given.
        return cloudDownload(sourceUrl, savePath, 0, 0, null);
    }

    /**
     * <p>
     * 创建某个url链接指向的内容的离线下载任务
     * </p>
     *
     * @param sourceUrl       源URL
     * @param savePath        离线下载的保存路径
     * @param expiredTime     任务过期的时间
     * @param sourceId        源ID
     * @param remoteFileName  新生成的文件名
     * @return 返回创建任务的id
     */
    public BaiduPCSActionInfo.PCSCloudDownloadResponse cloudDownload(String sourceUrl, String savePath,
                                                                     long expiredTime, long sourceId,
                                                                     String remoteFileName) {

        BaiduCloudDownload request = new BaiduCloudDownload();
        request.setAccessToken(mbAccessToken);
        return request.cloudDownload(sourceUrl, savePath, expiredTime, sourceId, remoteFileName);
    }

    /**
     * 获取离线任务队列
     *
     * @return
     */
    public BaiduPCSActionInfo.PCSCloudDownloadTaskListResponse cloudDownloadTaskList() {

        // Defaults are 0 for task type, start and limit, with ascending order.
        return cloudDownloadTaskList(0, 0, 0, true);
    }

    /**
     * 获取离线任务队列
     *
     * @param taskType 查询任务类型
     * @param start    表示查询起始位置
     * @param limit    表示要查询的任务个数
     * @param asc      是否升序
     * @return
     */
    public BaiduPCSActionInfo.PCSCloudDownloadTaskListResponse cloudDownloadTaskList(int taskType, int start,
                                                                                     int limit, boolean asc) {

        BaiduCloudDownload request = new BaiduCloudDownload();
        request.setAccessToken(mbAccessToken);
        return request.cloudTaskList(taskType, start, limit, asc);
    }

    /**
     * 采用秒传的方式创建文件，可由此得到文件的metadata信息等
     *
     * @param localFilePath
     *            待上传的文件名路径
     * @param remoteSubPath
     *            文件上传后存放的相对路径（相对于应用的基准路径）
     * @return
     */
    public BaiduPCSActionInfo.PCSFileInfoResponse cloudMatch(String localFilePath, String remoteSubPath) {

        // The token goes in through the constructor here, not through setAccessToken as with most
        // request classes.
        BaiduCloudMatch request = new BaiduCloudMatch(mbAccessToken);
        return request.cloudMatch(localFilePath, remoteSubPath);
    }

    /**
     * 采用秒传的方式创建文件，可由此得到文件的metadata信息等
     *
     * @param localFilePath
     *            待上传的文件名路径
     * @param remoteSubPath
     *            文件上传后存放的相对路径（相对于应用的基准路径）
     * @param option
     *            上传选项
     * @return
     */
    public BaiduPCSActionInfo.PCSFileInfoResponse cloudMatch(String localFilePath, String remoteSubPath,
            BaiduPCSActionInfo.PCSUploadSameNameFile option) {

        BaiduCloudMatch request = new BaiduCloudMatch(mbAccessToken);
        // The option is set on the request before cloudMatch runs, so the match call is made with
        // it in place.
        request.setUploadSameNameFile(option);
        return request.cloudMatch(localFilePath, remoteSubPath);
    }

    /**
     * 尝试采用秒传的方式创建文件，如秒传返回错误码31079，则转入上传流程
     *
     * @param localFilePath
     *            待上传的文件名路径
     * @param remoteSubPath
     *            文件上传后存放的相对路径（相对于应用的基准路径）
     * @return
     */
    public BaiduPCSActionInfo.PCSFileInfoResponse cloudMatchAndUploadFile(String localFilePath, String remoteSubPath) {

        BaiduPCSActionInfo.PCSFileInfoResponse cloudResponse = cloudMatch(localFilePath, remoteSubPath);

        // Only error code 31079 from the instant-match attempt leads to a full upload of the local
        // file. Success and every other error code are returned unchanged, so in those cases the
        // caller sees the match result, not an upload result.
        if (cloudResponse.status.errorCode == 31079) {
            return  uploadFile(localFilePath, remoteSubPath);
        }

        return  cloudResponse;
    }

    /**
     * 尝试采用秒传的方式创建文件，如秒传返回错误码31079，则转入上传流程
     *
     * @param localFilePath
     *            待上传的文件名路径
     * @param remoteSubPath
     *            文件上传后存放的相对路径（相对于应用的基准路径）
     * @param option
     *            上传选项
     * @return
     */
    public BaiduPCSActionInfo.PCSFileInfoResponse cloudMatchAndUploadFile(String localFilePath, String remoteSubPath,
            BaiduPCSActionInfo.PCSUploadSameNameFile option) {

        BaiduPCSActionInfo.PCSFileInfoResponse cloudResponse = cloudMatch(localFilePath, remoteSubPath, option);
        // The same same-name option is used for both the match attempt and the fallback upload, so
        // both paths handle an existing remote file the same way.
        if (cloudResponse.status.errorCode == 31079) {
            return  uploadFile(localFilePath, remoteSubPath, option);
        }

        return  cloudResponse;
    }

    /**
     * 尝试采用秒传的方式创建文件，如秒传返回错误码31079，则转入上传流程
     *
     * @param localFilePath
     *            待上传的文件名路径
     * @param remoteSubPath
     *            文件上传后存放的相对路径（相对于应用的基准路径）
     * @param listener
     *            变更监听器
     * @return
     */
    public BaiduPCSActionInfo.PCSFileInfoResponse cloudMatchAndUploadFile(String localFilePath, String remoteSubPath,
            BaiduPCSStatusListener listener) {

        // The match step runs with no listener and no same-name option. The listener receives
        // events only if the fallback upload runs.
        BaiduPCSActionInfo.PCSFileInfoResponse cloudResponse = cloudMatch(localFilePath, remoteSubPath);

        if (cloudResponse.status.errorCode == 31079) {
            return  uploadFile(localFilePath, remoteSubPath, listener);
        }

        return  cloudResponse;
    }

    /**
     * 尝试采用秒传的方式创建文件，如秒传返回错误码31079，则转入上传流程
     *
     * @param localFilePath 待上传的文件名路径
     * @param remoteSubPath 文件上传后存放的相对路径（相对于应用的基准路径）
     * @param listener      变更监听器
     * @param sameNameOption      同名上传选项
     * @return
     */
    public BaiduPCSActionInfo.PCSFileInfoResponse cloudMatchAndUploadFile(String localFilePath, String remoteSubPath, BaiduPCSStatusListener listener,
            BaiduPCSActionInfo.PCSUploadSameNameFile sameNameOption) {

        // The option applies to both the match and the upload; the listener applies to the upload
        // only.
        BaiduPCSActionInfo.PCSFileInfoResponse cloudResponse = cloudMatch(localFilePath, remoteSubPath, sameNameOption);

        if (cloudResponse.status.errorCode == 31079) {
            return uploadFile(localFilePath, remoteSubPath, listener, sameNameOption);
        }

        return cloudResponse;
    }

    /**
     * 将源文件复制为目标文件
     *
     * @param from 复制的源文件
     * @param to   复制的目标文件
     * @return
     */
    public BaiduPCSActionInfo.PCSFileFromToResponse copy(String from, String to) {

        // A single pair is wrapped in a one-element list and sent through the batch copy.
        List<BaiduPCSActionInfo.PCSFileFromToInfo> fileFromToList = new ArrayList<BaiduPCSActionInfo.PCSFileFromToInfo>();
        BaiduPCSActionInfo.PCSFileFromToInfo fromToInfo = new BaiduPCSActionInfo.PCSFileFromToInfo();
        fromToInfo.from = from;
        fromToInfo.to = to;

        fileFromToList.add(fromToInfo);
        return copy(fileFromToList);
    }

    /**
     * 文件复制
     *
     * @param fileFromToList 复制的源文件和目标文件列表
     * @return
     */
    public BaiduPCSActionInfo.PCSFileFromToResponse copy(List<BaiduPCSActionInfo.PCSFileFromToInfo> fileFromToList) {

        BaiduPCSCopy request = new BaiduPCSCopy();
        request.setAccessToken(mbAccessToken);
        return request.copy(fileFromToList);
    }

    /**
     * 创建指向pcsPath的分享链接
     *
     * @param pcsPath 用户PCS上的路径，采用Linux风格
     * @return
     */
    public BaiduPCSActionInfo.PCSFileLinkResponse createFileLink(String pcsPath) {

        BaiduPCSFileLink request = new BaiduPCSFileLink();
        request.setAccessToken(mbAccessToken);
        return request.createFileLink(pcsPath);
    }

    /**
     * 创建指向pcsPath的分享链接
     *
     * @param pcsPath 用户PCS上的路径，采用Linux风格
     * @return
     */
    public BaiduPCSActionInfo.PCSFileLinkResponse createWebFileLink(String pcsPath) {

        BaiduPCSFileLink request = new BaiduPCSFileLink();
        request.setAccessToken(mbAccessToken);
        // Same request class as createFileLink but calls createwebFileLink, so the two methods are
        // not interchangeable.
        return request.createwebFileLink(pcsPath);

    }

    /**
     * 创建指向一组文件的分享链接
     *
     * @param fileList fid列表集，以String的形式上传 例如fid值为1,2,3填入 {"1","2","3"}
     * @return
     */
    public BaiduPCSActionInfo.PCSFileLinkResponse createWebFileLink(ArrayList<String> fileList) {

        // Entries are fid values as strings, for example {"1","2","3"}; this overload takes an
        // ArrayList, not any List.
        BaiduPCSFileLink request = new BaiduPCSFileLink();
        request.setAccessToken(mbAccessToken);
        return request.createwebFileLink(fileList);
    }

    /**
     * 删除单个文件
     *
     * @param remoteFileName
     *            相对于用户PCS基准路径的相对路径
     * @return
     */
    public BaiduPCSActionInfo.PCSSimplefiedResponse deleteFile(String remoteFileName) {

        // A single path is wrapped in a one-element list and sent through the batch delete.
        List<String> fileDeleteList = new ArrayList<String>();
        fileDeleteList.add(remoteFileName);
        return deleteFiles(fileDeleteList);
    }

    /**
     * 取消链接
     *
     * @param fid 链接的id值
     * @return
     */
    public BaiduPCSActionInfo.PCSSimplefiedResponse deleteFileLink(String fid) {

        BaiduPCSFileLink request = new BaiduPCSFileLink();
        request.setAccessToken(mbAccessToken);
        return request.deleteFileLink(fid);
    }

    /**
     * 批量删除文件
     *
     * @param remoteFileList
     *            待删除的文件名的路径
     * @return
     */
    public BaiduPCSActionInfo.PCSSimplefiedResponse deleteFiles(List<String> remoteFileList) {

        BaiduPCSDeleter deleter = new BaiduPCSDeleter();
        deleter.setAccessToken(mbAccessToken);
        return deleter.deleteFiles(remoteFileList);
    }

    /**
     * 销毁已有的BaiduPCSFileClient实例（如存在）
     */
    public void destroyBaiduPCSFileClient() {

        // The no-argument getInstance may return null, in which case nothing is destroyed.
        BaiduPCSFileClient client = BaiduPCSFileClient.getInstance();
        if (client != null) {
            client.destroy();
        }
    }

    /**
     * 获取从"某个时间点"到现在用户所有文件的变化情况（包括文件创建、更新、移动等）
     *
     * @return
     */
    public BaiduPCSActionInfo.PCSDiffResponse diff() {

        // A null cursor is passed.
        return diff(null);
    }

    /**
     * 获取从"某个时间点"到现在用户所有文件的变化情况（包括文件创建、更新、移动等）
     *
     * @param cursor 某个时间点
     * @return
     */
    public BaiduPCSActionInfo.PCSDiffResponse diff(String cursor) {

        BaiduPCSDiffer differ = new BaiduPCSDiffer();
        differ.setAccessToken(mbAccessToken);
        return differ.diff(cursor);
    }

    /**
     * <p>
     * 列出文档条目的名称，类型，大小，最后修改时间等信息，详情可见列表信息(list)
     * </p>
     *
     * @return
     */
    public BaiduPCSActionInfo.PCSListInfoResponse docStream() {
        return streamWithSpecificMediaType(Type_Stream_Doc);
    }

    /**
     * <p>
     * 列出文档条目的名称，类型，大小，最后修改时间等信息，详情可见列表信息(list)
     * </p>
     *
     *  @param start
     *            起始位置
     *  @param limit
     *            数目
     * @return
     */
    public BaiduPCSActionInfo.PCSListInfoResponse docStreamWithLimit(int start, int limit) {
        return streamWithSpecificMediaType(Type_Stream_Doc, start, limit);
    }

    /**
     * 下载用户PCS基准路径下的文件
     *
     * @param remotePath 下载的远程文件
     * @param localPath   下载后的目标文件名路径
     * @return
     */
    public BaiduPCSActionInfo.PCSSimplefiedResponse downloadFile(String remotePath, String localPath) {
        // Delegates with no listener.
        return downloadFile(remotePath, localPath, null);
    }

    /**
     * 下载用户PCS基准路径下的文件
     *
     * @param remotePath 下载的远程文件
     * @param localPath   下载后的目标文件名路径
     * @param listener      下载状态监听器
     * @return
     */
    public BaiduPCSActionInfo.PCSSimplefiedResponse downloadFile(String remotePath, String localPath, BaiduPCSStatusListener listener) {

        BaiduPCSDownloader request = new BaiduPCSDownloader();
        request.setAccessToken(mbAccessToken);
        return request.downloadFile(remotePath, localPath, listener);
    }

    /**
     *  下载用户PCS基准路径下的文件，服务器以MP4格式且360P码率转码地下载该文件
     *
     * @param remoteSubPath 相对于用户PCS基准路径的相对路径
     * @param localFileName 下载后的目标文件名路径
     * @return
     */
    public BaiduPCSActionInfo.PCSSimplefiedResponse downloadFileAsMP4360P(String remoteSubPath, String localFileName) {
        // Fixed to the MP4_360P codec type with no listener.
        return downloadFileAsSpecificCodecType(remoteSubPath, localFileName, Type_Media_MP4_360P, null);
    }

    /**
     *  下载用户PCS基准路径下的文件，服务器以MP4格式且360P码率转码地下载该文件
     *
     * @param remoteSubPath 相对于用户PCS基准路径的相对路径
     * @param localFileName 下载后的目标文件名路径
     * @param listener      下载状态监听器
     * @return
     */
    public BaiduPCSActionInfo.PCSSimplefiedResponse downloadFileAsMP4360P(String remoteSubPath, String localFileName, BaiduPCSStatusListener listener) {
        return downloadFileAsSpecificCodecType(remoteSubPath, localFileName, Type_Media_MP4_360P, listener);
    }

    /**
     *  下载用户PCS基准路径下的文件，服务器以MP4格式且480P码率转码地下载该文件
     *
     * @param remoteSubPath 相对于用户PCS基准路径的相对路径
     * @param localFileName 下载后的目标文件名路径
     * @return
     */
    public BaiduPCSActionInfo.PCSSimplefiedResponse downloadFileAsMP4480P(String remoteSubPath, String localFileName) {
        // Fixed to the MP4_480P codec type with no listener.
        return downloadFileAsSpecificCodecType(remoteSubPath, localFileName, Type_Media_MP4_480P, null);
    }

    /**
     * 下载用户PCS基准路径下的文件，服务器以MP4格式且480P码率转码地下载该文件
     *
     * @param remoteSubPath 相对于用户PCS基准路径的相对路径
     * @param localFileName 下载后的目标文件名路径
     * @param listener      下载状态监听器
     * @return
     */
    public BaiduPCSActionInfo.PCSSimplefiedResponse downloadFileAsMP4480P(String remoteSubPath, String localFileName, BaiduPCSStatusListener listener) {
        return downloadFileAsSpecificCodecType(remoteSubPath, localFileName, Type_Media_MP4_480P, listener);
    }

    /**
     *  下载用户PCS基准路径下的文件，可以指定其转码格式
     *
     * @param remoteSubPath 相对于用户PCS基准路径的相对路径
     * @param localFileName 下载后的目标文件名路径
     * @param codecType 欲下载为的转码类型
     * @return
     */
    public BaiduPCSActionInfo.PCSSimplefiedResponse downloadFileAsSpecificCodecType(String remoteSubPath, String localFileName, String codecType) {
        return downloadFileAsSpecificCodecType(remoteSubPath, localFileName, codecType, null);
    }

    /**
     *  下载用户PCS基准路径下的文件，可以指定其转码格式
     *
     * @param remoteSubPath 相对于用户PCS基准路径的相对路径
     * @param localFileName 下载后的目标文件名路径
     * @param codecType 欲下载为的转码类型
     * @param listener  下载状态监听器
     * @return
     */
    public BaiduPCSActionInfo.PCSSimplefiedResponse downloadFileAsSpecificCodecType(String remoteSubPath, String localFileName, String codecType, BaiduPCSStatusListener listener) {

        BaiduPCSDownloader request = new BaiduPCSDownloader();
        request.setAccessToken(mbAccessToken);
        return request.downloadFileWithSpecificCodecType(remoteSubPath, localFileName, codecType, listener);
    }

    public BaiduPCSActionInfo.PCSSimplefiedResponse downloadFileFromStream(String remoteSubPath, String localFileName) {
        // Delegates with no listener.
        return downloadFileFromStream(remoteSubPath, localFileName, null);
    }

    /**
     * 根据流接口(stream)获取的fs_id或者path下载文件
     *
     * @param remotePath 下载的远程文件
     * @param localPath      下载后的目标文件名路径
     * @param listener       下载状态监听器
     * @return
     */
    public BaiduPCSActionInfo.PCSSimplefiedResponse downloadFileFromStream(String remotePath, String localPath, BaiduPCSStatusListener listener) {

        BaiduPCSDownloader request = new BaiduPCSDownloader();
        request.setAccessToken(mbAccessToken);
        return request.downloadFileFromStream(remotePath, localPath, listener);
    }

    /**
     * 获取内部请求操作的最大重试次数
     *
     * @return
     */
    public int getMaxRequestRetriesNumber() {
        // Read through the same static accessor the setter writes, so the result need not reflect
        // a value set through this instance.
        return BaiduPCSActionBase.getMaxRequestRetriesNumber();
    }

    /**
     * Token登录入口，出错时返回空字符串
     *
     * @param redirectUri 获取回调返回页面
     * @return
     */
    public String getTokenLoginUrl(String redirectUri) {
        BaiduPCSTokenLogin request = new BaiduPCSTokenLogin();
        request.setAccessToken(mbAccessToken);
        String loginUrl = "";
        try {
            // An empty scope is passed down. Any exception is printed and swallowed, so this
            // variant returns the empty string on failure and callers must test for it rather than
            // catch.
            loginUrl = request.getTokenLoginUrl(redirectUri, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginUrl;
    }

    /**
     * Token登录入口
     *
     * @param redirectUri 获取回调返回页面
     * @param loginScope 扩展权限基于Scope的权限申请和管理
     * @return
     */
    public String getTokenLoginUrl(String redirectUri, String loginScope) throws Exception {
        BaiduPCSTokenLogin request = new BaiduPCSTokenLogin();
        request.setAccessToken(mbAccessToken);
        // Unlike the one-argument form, this variant lets exceptions from building the URL reach
        // the caller.
        return request.getTokenLoginUrl(redirectUri, loginScope);
    }

    /**
     * <p>
     * 列出图片条目的名称，类型，大小，最后修改时间等信息，详情可见列表信息(list)
     * </p>
     *
     * @return
     */
    public BaiduPCSActionInfo.PCSListInfoResponse imageStream() {
        return streamWithSpecificMediaType(Type_Stream_Image);
    }

    /**
     * <p>
     * 列出图片条目的名称，类型，大小，最后修改时间等信息，详情可见列表信息(list)
     * </p>
     *
     * @param start
     * @param limit
     * @return
     */
    public BaiduPCSActionInfo.PCSListInfoResponse imageStreamWithLimit(int start, int limit) {
        return streamWithSpecificMediaType(Type_Stream_Image, start, limit);
    }

    /**
     * 初始化并获取BaiduPCSFileClient
     *
     * @param context    安卓应用的上下文
     * @param appId      安卓应用的AppID
     * @param appType            安卓应用的AppType
     * @param appKey             安卓应用的AppKey
     * @param userName           安卓用户的帐户名
     * @return BaiduPCSFileClient实例，userName或context为空时返回null
     */
    public BaiduPCSFileClient initializeAndGetBaiduPCSFileClient(Context context, int appId, int appType, String appKey, String userName) {
        // userName is checked before context, so when both are null only the userName error is
        // logged. An empty userName is not rejected here.
        if (userName == null) {
            BaiduPCSLog.e(TAG, "userName is null");
            return null;
        }

        if (context == null) {
            BaiduPCSLog.e(TAG, "context is null");
            return null;
        }

        // The result is whatever getInstance returns for these arguments; no further checks are
        // made on appId, appType or appKey.
        BaiduPCSFileClient client = BaiduPCSFileClient.getInstance(context, appId, appType, appKey, userName);
        return client;
    }

    /**
     * 以列出用户PCS基准路径下的所有文件
     *
     * @param remoteSubPath
     *            相对于用户PCS基准路径的相对路径
     * @param orderField
     *            排序的依据属性
     * @param isAscent
     *            是否是升序排列
     * @return
     */
    public BaiduPCSActionInfo.PCSListInfoResponse list(String remoteSubPath, String orderField, String isAscent) {

        BaiduPCSList request = new BaiduPCSList();
        request.setAccessToken(mbAccessToken);
        return request.list(remoteSubPath, orderField, isAscent);
    }

    /**
     * 创建文件夹
     *
     * @param remoteFolderPath 待创建的文件夹远程路径
     * @return
     */
    public BaiduPCSActionInfo.PCSFileInfoResponse makeDir(String remoteFolderPath) {

        BaiduPCSFolderMaker request = new BaiduPCSFolderMaker();
        request.setAccessToken(mbAccessToken);
        return request.makeDir(remoteFolderPath);
    }

    /**
     * 查询单一文件/目录的元信息
     *
     * @param remoteFilePath
     *            远程文件路径
     * @return
     */
    public BaiduPCSActionInfo.PCSMetaResponse meta(String remoteFilePath) {

        BaiduPCSMeta request = new BaiduPCSMeta();
        request.setAccessToken(mbAccessToken);
        // Same as meta(path, false).
        return request.meta(remoteFilePath, false);
    }

    /**
     * 查询单一文件/目录的元信息
     *
     * @param remoteFilePath
     *            远程文件或目录路径
     * @param isDiffer
     *            网盘文件差异合并开关
     * @return
     */
    public BaiduPCSActionInfo.PCSMetaResponse meta(String remoteFilePath, boolean isDiffer) {

        BaiduPCSMeta request = new BaiduPCSMeta();
        request.setAccessToken(mbAccessToken);
        return request.meta(remoteFilePath, isDiffer);
    }

    /**
     * 移动文件/目录
     *
     * @param from 移动的源文件/目录
     * @param to   移动的目标文件/目录
     * @return
     */
    public BaiduPCSActionInfo.PCSFileFromToResponse move(String from, String to) {

        // A single pair is wrapped in a one-element list and sent through the batch move.
        List<BaiduPCSActionInfo.PCSFileFromToInfo> fileFromToList = new ArrayList<BaiduPCSActionInfo.PCSFileFromToInfo>();
        BaiduPCSActionInfo.PCSFileFromToInfo fromToInfo = new BaiduPCSActionInfo.PCSFileFromToInfo();
        fromToInfo.from = from;
        fromToInfo.to = to;

        fileFromToList.add(fromToInfo);
        return move(fileFromToList);
    }

    /**
     * 批量移动文件/目录
     *
     * @param fileFromToList
     *            移动的源文件列表和目标文件列表
     * @return
     */
    public BaiduPCSActionInfo.PCSFileFromToResponse move(List<BaiduPCSActionInfo.PCSFileFromToInfo> fileFromToList) {

        BaiduPCSMove request = new BaiduPCSMove();
        request.setAccessToken(mbAccessToken);
        return request.move(fileFromToList);
    }

    /**
     * 查询离线任务进度
     *
     * @param taskIds 需要查询的任务id
     * @return
     */
    public BaiduPCSActionInfo.PCSCloudDownloadQueryTaskProgressResponse queryCloudDownloadTaskProgress(String[] taskIds) {

        BaiduCloudDownload request = new BaiduCloudDownload();
        request.setAccessToken(mbAccessToken);
        return request.queryCloudDownloadTaskProgress(taskIds);
    }

    /**
     * 查询离线下载任务状态
     *
     * @param taskIds 需要查询的任务id
     * @return
     */
    public BaiduPCSActionInfo.PCSCloudDownloadQueryTaskStatusResponse queryCloudDownloadTaskStatus(String[] taskIds) {

        BaiduCloudDownload request = new BaiduCloudDownload();
        request.setAccessToken(mbAccessToken);
        return request.queryCloudDownloadTaskStatus(taskIds);
    }

    /**
     * 获取配额信息
     *
     * @return
     */
    public BaiduPCSActionInfo.PCSQuotaResponse quota() {

        BaiduPCSQuotaInfo request = new BaiduPCSQuotaInfo();
        request.setAccessToken(mbAccessToken);
        // quotaInfo is called with null.
        return request.quotaInfo(null);
    }

    /**
     * 文件重命名
     *
     * @param from 源文件名称
     * @param to   目标文件名称
     * @return
     */
    public BaiduPCSActionInfo.PCSFileFromToResponse rename(String from, String to) {

        // A single pair is wrapped in a one-element list and sent through the batch rename.
        List<BaiduPCSActionInfo.PCSFileFromToInfo> fileFromToList = new ArrayList<BaiduPCSActionInfo.PCSFileFromToInfo>();
        BaiduPCSActionInfo.PCSFileFromToInfo fromToInfo = new BaiduPCSActionInfo.PCSFileFromToInfo();
        fromToInfo.from = from;
        fromToInfo.to = to;

        fileFromToList.add(fromToInfo);
        return rename(fileFromToList);
    }

    /**
     * 文件重命名
     *
     * @param fileFromToList
     *            重命名的源文件列表和目标文件列表
     * @return
     */
    public BaiduPCSActionInfo.PCSFileFromToResponse rename(List<BaiduPCSActionInfo.PCSFileFromToInfo> fileFromToList) {

        // Rename uses the same request class as move but calls its rename method.
        BaiduPCSMove request = new BaiduPCSMove();
        request.setAccessToken(mbAccessToken);
        return request.rename(fileFromToList);
    }

    /**
     * 根据文件名搜索文件的信息
     *
     * @param keyword 关键字
     * @param directory 目录
     * @param isRecursive 是否递归
     * @return
     */
    public BaiduPCSActionInfo.PCSListInfoResponse search(String keyword, String directory, boolean isRecursive) {

        BaiduPCSSearch request = new BaiduPCSSearch();
        request.setAccessToken(mbAccessToken);
        return request.search(keyword, directory, isRecursive);
    }

    /**
     * Takes effect from the next call, since each operation reads mbAccessToken when it builds its
     * request.
     */
    public void setAccessToken(String accessToken) {
        mbAccessToken = accessToken;
    }

    /**
     * 设置内部请求操作的最大重试次数
     *
     * @param maxRequestRetriesNumber 不能小于等于0
     */
    public void setMaxRequestRetriesNumber(int maxRequestRetriesNumber) {
        // Zero and negative counts are logged and ignored, leaving the previous setting in force.
        if (maxRequestRetriesNumber <= 0) {
            BaiduPCSLog.e(TAG, "maxRequestRetriesNumber must >0");
            return;
        }
        // The count goes through a static setter on BaiduPCSActionBase, so it is not held by this
        // client instance; getMaxRequestRetriesNumber reads it back the same way.
        BaiduPCSActionBase.setMaxRequestRetriesNumber(maxRequestRetriesNumber);
    }

    /**
     * <p>
     * 列出条目的名称，类型，大小，最后修改时间等信息，详情可见列表信息(list)
     * </p>
     *
     * @param streamType
     *            流的类型，合法的值之一：image/video/audio/doc
     * @return
     */
    public BaiduPCSActionInfo.PCSListInfoResponse streamWithSpecificMediaType(String streamType) {
        // Passes -1 for both start and limit, whereas the WithLimit variants forward caller
        // values; how -1 is treated is up to BaiduPCSListStream.listStream.
        return streamWithSpecificMediaType(streamType, -1, -1);
    }

    /**
     * <p>
     * 列出条目的名称，类型，大小，最后修改时间等信息，详情可见列表信息(list)
     * </p>
     *
     * @param streamType
     *            流的类型，合法的值之一：image/video/audio/doc
     * @param start
     *            起始位置
     * @param limit
     *            返回条目的数量
     * @return
     */
    public BaiduPCSActionInfo.PCSListInfoResponse streamWithSpecificMediaType(String streamType, int start, int limit) {
        BaiduPCSListStream request = new BaiduPCSListStream();
        request.setAccessToken(mbAccessToken);
        return request.listStream(streamType, start, limit);
    }

    /**
     * <p>
     * 取得由“path”所指定的多媒体文件的缩略图。
     * </p>
     * @param picPath
     *            相对于用户PCS基准路径的相对路径
     * @param width
     *            指定要生成的缩略图的宽度
     * @param height
     *            指定要生成的缩略图的高度
     * @param quality
     *            指定要生成的缩略图的质量
     * @return
     */
    public BaiduPCSActionInfo.PCSThumbnailResponse thumbnail(String picPath, int width, int height, int quality) {
        BaiduPCSThumbnail request = new BaiduPCSThumbnail();
        request.setAccessToken(mbAccessToken);
        return request.thumbnail(picPath, width, height, quality);
    }

    /**
     * 上传待上传的文件
     *
     * @param localFileName
     *            待上传的文件名路径
     * @param remoteSubPath
     *            文件上传后存放的相对路径（相对于用户PCS基准路径）
     * @return
     */
    public BaiduPCSActionInfo.PCSFileInfoResponse uploadFile(String localFileName, String remoteSubPath) {
        // The cast selects the listener overload. A bare null would match both three-argument
        // uploadFile overloads, the listener one and the PCSUploadSameNameFile one, and would not
        // compile.
        return uploadFile(localFileName, remoteSubPath, (BaiduPCSStatusListener) null);
    }

    /**
     * 上传待上传的文件
     *
     * @param localFileName
     *            待上传的文件名路径
     * @param remoteSubPath
     *            文件上传后存放的相对路径（相对于用户PCS基准路径）
     * @param option
     *            同名的选项
     * @return
     */
    public BaiduPCSActionInfo.PCSFileInfoResponse uploadFile(String localFileName, String remoteSubPath, BaiduPCSActionInfo.PCSUploadSameNameFile option) {
        // A plain null is unambiguous here because only one four-argument uploadFile exists. The
        // upload runs without progress callbacks.
        return uploadFile(localFileName, remoteSubPath, null, option);
    }

    /**
     * 上传待上传的文件
     *
     * @param localFileName
     *            待上传的文件名路径
     * @param remoteSubPath
     *            文件上传后存放的相对路径（相对于用户PCS基准路径）
     * @param listener
     *            变更监听器
     * @return
     */
    public BaiduPCSActionInfo.PCSFileInfoResponse uploadFile(String localFileName, String remoteSubPath, BaiduPCSStatusListener listener) {

        // Token passed through the constructor, as with BaiduCloudMatch.
        BaiduPCSUploader request = new BaiduPCSUploader(mbAccessToken);
        return request.uploadFile(localFileName, remoteSubPath, listener);
    }

    /**
     * 上传待上传的文件
     *
     * @param localFileName
     *            待上传的文件名路径
     * @param remoteSubPath
     *            文件上传后存放的相对路径（相对于用户PCS基准路径）
     * @param listener
     *            变更监听器
     * @param option
     *            同名的选项
     * @return
     */
    public BaiduPCSActionInfo.PCSFileInfoResponse uploadFile(String localFileName, String remoteSubPath, BaiduPCSStatusListener listener, BaiduPCSActionInfo.PCSUploadSameNameFile option) {

        BaiduPCSUploader request = new BaiduPCSUploader(mbAccessToken);
        // The option is set before uploadFile so the upload is made with it in place.
        request.setUploadSameNameFile(option);
        return request.uploadFile(localFileName, remoteSubPath, listener);
    }

    /**
     * <p>
     * 列出视频条目的名称，类型，大小，最后修改时间等信息，详情可见列表信息(list)
     * </p>
     *
     * @return
     */
    public BaiduPCSActionInfo.PCSListInfoResponse videoStream() {
        return streamWithSpecificMediaType(Type_Stream_Video);
    }

    /**
     * <p>
     * 列出视频条目的名称，类型，大小，最后修改时间等信息，详情可见列表信息(list)
     * </p>
     *
     * @param start
     * @param limit
     * @return
     */
    public BaiduPCSActionInfo.PCSListInfoResponse videoStreamWithLimit(int start, int limit) {
        return streamWithSpecificMediaType(Type_Stream_Video, start, limit);
    }
}
