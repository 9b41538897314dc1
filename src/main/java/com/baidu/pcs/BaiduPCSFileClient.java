/*
 * Keeps one shared client that drives file upload and download tasks through a thread-pool task
 * processor and records them in a task database. The argument-taking getInstance creates and
 * initializes the instance: it stores the context in shared state, builds the processor with
 * clamped thread counts, sets the access token and account ID, then reloads that account's saved
 * tasks into the processor. Starting a task writes it to the database first, then adds it to the
 * processor and starts it by the returned ID; pause, remove and list calls pass straight to the
 * processor. Each task method logs and returns early (or returns -1 or null) while the processor
 * is null, which is the case after destroy. destroy stops and drops the processor, clears shared
 * account state, marks transfer tasks closed and tears down the task database, so a later
 * argument-taking getInstance builds a new instance.
 */
package com.baidu.pcs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.pcs.file.BaiduPCSFileDBHandler;
import com.baidu.pcs.file.BaiduPCSFileTaskListener;
import com.baidu.pcs.file.BaiduPCSFileTaskProcessorInterface;
import com.baidu.pcs.file.BaiduPCSTaskDBHandler;
import com.baidu.pcs.file.BaiduPCSTaskDBManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * BaiduPCS 文件管理类，单件模式
 */
public class BaiduPCSFileClient {
	/**
	 * 默认的线程池大小
	 */
	public static final int DEFAUL_THREAD_COUNT = 3;

	/**
	 * 最大的线程池大小
	 */
	public static final int DEFAUL_THREAD_COUNT_MAX = 3;

	/**
	 * 最小的线程池大小
	 */
	public static final int DEFAUL_THREAD_COUNT_MIN = 0;

	private static final String TAG = "TaskManager";
	
	/**
	 * Singleton slot, created under the class lock in both getInstance methods and set back to
	 * null by destroy.
	 */
	private static BaiduPCSFileClient mTaskManager = null;
	
	//全局的 Context
	private static Context mIdContext = null;
		
	 /**
	  * Static, so every instance shares one processor; null until initialize runs and again after
	  * destroy, which is what the null checks in the task methods guard against.
	  */
	 static BaiduPCSFileTaskProcessorInterface fileTaskProcessor = null;
		
	/**
	 * Only ever written, by resetAlreadyInitedFlag and destroy.
	 */
	private boolean hasAlreadyInited = false;
	
	/** 
     * 摧毁数据库
     */  
    private void destroyDB()
    {
        // Runs on a separate thread that waits 100 ms before destroying the task database handler;
        // an interrupt or IOException is only printed, so the caller never sees a failure.
        new Thread(new Runnable()  
        {  
            public void run()  
            {  
                try {  
                	BaiduPCSLog.i(TAG, "waiting to destroy DB");
                	Thread.sleep(100);
                	
                	BaiduPCSTaskDBHandler.getInstance(mIdContext).destroy();
                } catch (InterruptedException e) {  
                    e.printStackTrace();  
                } catch (IOException e) {
					e.printStackTrace();
				}  
            }  
        }).start();   
    } 
    
	
	/**
	 * 获得单件模式的实例对象
	 * @return
	 */
	static BaiduPCSFileClient getInstance(){
		
		synchronized(BaiduPCSFileClient.class) {
			
			if(mTaskManager == null){
				mTaskManager = new BaiduPCSFileClient();
			}		
			// Clears the closed flag on every call, even when an existing instance is returned, so
			// transfer tasks are no longer treated as closed once a client is fetched again.
			BaiduPCSFileTransferTask.setFileClientClosed(false);
			
			return mTaskManager;
		}	
	}
	
	
	private static boolean isDestroryed(){
			
		// Reports destroyed only when all four checks fail: no instance, an empty account ID, an
		// empty access token and no context. Any one of them still being set counts as not
		// destroyed.
		if (	mTaskManager!=null 
				|| !BaiduPCSCommon.getInstance().getAccountID().equalsIgnoreCase("")
				||!BaiduPCSCommon.getInstance().getAccessToken().equalsIgnoreCase("")
				||(BaiduPCSCommon.getInstance().getContext()!=null)

				){
			return false;
		}
		
		return true;
	}	
	
	/**
	 *	BaiduPCSFileClient销毁后，需要重新获得一个BaiduPCSFileClient时，需要掉用一下这个函数来获得一个初始化好的FileClient
	 * @param iContext
	 * @param iDownloadThreadCount
	 * @param iUpLoadThreadCount
	 * @param iToken
	 * @param iUser
	 * @return
	 */
	static BaiduPCSFileClient getInstance( Context iContext,int iDownloadThreadCount,int iUpLoadThreadCount,String iToken,String iUser){
		
		synchronized(BaiduPCSFileClient.class) {
			
			// Only logs an error when earlier state is still present; it does not stop the call
			// from continuing.
			if(!isDestroryed()){
				BaiduPCSLog.e(TAG, "你必须调用BaiduPCSFileClient.destroyBaiduPCSFileClient()清除上次的任务队列之后之后，再进行本次初始化");
			}
			
			// When an instance already exists it is returned as is, and the context, thread
			// counts, token and user passed in here are ignored.
			if(mTaskManager == null){
				mTaskManager = new BaiduPCSFileClient();
				mTaskManager.initialize(iContext,iDownloadThreadCount,iUpLoadThreadCount,iToken,iUser);
			}

			
			return mTaskManager;
		}	
	}



	private void initialProcessor(Context iContext,int iDownloadThreadCount,int iUpLoadThreadCount){
		//分配上下文
		mIdContext = iContext;
		
		BaiduPCSCommon.getInstance().setContext(mIdContext);
		
		//检查数据合法性
		if(iDownloadThreadCount<=DEFAUL_THREAD_COUNT_MIN||iDownloadThreadCount>=DEFAUL_THREAD_COUNT_MAX){
			
			iDownloadThreadCount = DEFAUL_THREAD_COUNT;
			BaiduPCSLog.d(TAG, "thread count must gt:"+DEFAUL_THREAD_COUNT_MIN+"and le:"+DEFAUL_THREAD_COUNT_MAX+" so set default:"+DEFAUL_THREAD_COUNT);
		}
				
		if(iUpLoadThreadCount<=DEFAUL_THREAD_COUNT_MIN||iUpLoadThreadCount>=DEFAUL_THREAD_COUNT_MAX){
			
			iUpLoadThreadCount = DEFAUL_THREAD_COUNT;
			BaiduPCSLog.d(TAG, "thread count must gt:"+DEFAUL_THREAD_COUNT_MIN+"and le:"+DEFAUL_THREAD_COUNT_MAX+" so set default:"+DEFAUL_THREAD_COUNT);
		}
		fileTaskProcessor =new BaiduPCSThreadPoolFileTaskProcessor(iDownloadThreadCount,iUpLoadThreadCount);
	}

	private void initialTokenAndTaskDB(String iToken,String acountID){
		
		// A processor left over from an earlier setup is stopped, destroyed and re-initialized
		// before tasks are loaded into it.
		if(fileTaskProcessor!=null){

			fileTaskProcessor.stop();
			fileTaskProcessor.destroy();
			fileTaskProcessor.init();	
			
		}
		
		// Token and account must be stored before the next line, because initTasksFromDB reads the
		// account ID back from BaiduPCSCommon.
		BaiduPCSCommon.getInstance().setAccessToken(iToken);
		BaiduPCSCommon.getInstance().setAccountID(acountID);
		
		BaiduPCSFileDBHandler.getInstance().initTasksFromDB(BaiduPCSCommon.getInstance().getAccountID(), mIdContext, fileTaskProcessor);
	}	

	/**
	 * Clears the flag and logs that this way of re-initializing is no longer supported.
	 */
	public  void resetAlreadyInitedFlag(){
		hasAlreadyInited = false;
		
		BaiduPCSLog.e(TAG, "resetAlreadyInitedFlag 函数已废弃掉，如果想重新初始化，可以使用initializeAndGetBaiduPCSFileClient来重新创建 ");
	}
	
	/**
	 * 已废弃，只输出提示日志
	 * @param iToken
	 * @param acountID
	 */
	@Deprecated
	public  void initializeTasks(String iToken,String acountID){
		BaiduPCSLog.e(TAG, "initializeTasks 函数已废弃掉，如果想重新初始化，可以使用initializeAndGetBaiduPCSFileClient来重新创建 ");
	}

	void initialize (Context iContext,int iDownloadThreadCount,int iUpLoadThreadCount,String iToken,String acountID) {
		BaiduPCSFileTransferTask.setFileClientClosed(false);
		
		// The processor must exist before initialTokenAndTaskDB, which loads saved tasks into it;
		// this order also sets mIdContext before the database handler uses it.
		this.initialProcessor(iContext,iDownloadThreadCount,iUpLoadThreadCount);
		
		this.initialTokenAndTaskDB(iToken,acountID);
	}

	
	/**
	 * 停止下载
	 */
	public  void stop(){
		if (this.fileTaskProcessor == null){
			BaiduPCSLog.i(TAG, "stop fileTaskProcessor ==null . you must call initialize first");
			return;
		}

		this.fileTaskProcessor.stop();
		
	}
	
	/**
	 * 注销BaiduPCSFileClient
	 */
	 void destroy(){
		// Stops before destroying, and then nulls the shared field so later task calls hit their
		// null checks instead of a torn-down processor.
		if(fileTaskProcessor!=null){
			fileTaskProcessor.stop();
			fileTaskProcessor.destroy();
			fileTaskProcessor = null;
		}
		
		BaiduPCSFileTransferTask.setFileClientClosed(true);
		BaiduPCSCommon.getInstance().destroy();
		
		android.database.sqlite.SQLiteDatabase.releaseMemory();
		hasAlreadyInited = false;
		// Clearing the singleton lets the next argument-taking getInstance create and initialize a
		// new instance.
		mTaskManager = null;
		
		try {
			// Uses the static mIdContext, which destroy does not clear, so the handler is fetched
			// with the last context given to initialize.
			BaiduPCSTaskDBHandler.getInstance(mIdContext).destroy();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the static context set by initialize, not a per-instance value; it is null if
	 * initialize has never run.
	 */
	public Context getContext(){
		return this.mIdContext;
	}
	
	
	
	/**
	 * Starts the processor as a whole, unlike startTask, which starts one task by ID.
	 */
	protected void startAllTask(){
		if (this.fileTaskProcessor == null){
			BaiduPCSLog.i(TAG, "startAllTask fileTaskProcessor ==null . you must call initialize first");
			return;
		}
		
		this.fileTaskProcessor.start();
	}
	

	/**
	 * 开始单个任务下载任务
	 * @param iContext
	 * @param iTask
	 * @return
	 */
	public  long startFileTask(Context iContext,BaiduPCSFileTransferTask iTask){
		if (this.fileTaskProcessor == null){
			BaiduPCSLog.i(TAG, "startFileTask fileTaskProcessor ==null . you must call initialize first");
			return -1;
		}
		
		if(iTask == null){
			BaiduPCSLog.i(TAG,"startFileTask failed.  task == null");		
			return -1;
		}
		
		if(iContext == null){
			BaiduPCSLog.i(TAG,"startFileTask failed.  context == null");		
			return -1;
		}
		
		long taskID = -1;
		
		// A task the processor already holds is not added again; it is told through notifyStatus
		// with a code picked by task type (download or otherwise), and -1 is returned.
		if(fileTaskProcessor.isTaskExistInProcessor(iTask)){
			
			if(iTask.getmType() == BaiduPCSFileTransferTask.TYPE_TASK_DOWNLOAD){
				
				iTask.notifyStatus(39004, "file with same name already exist");
			}else{
				
				iTask.notifyStatus(39005, "file with same name already exist");
			}
			
			
		}else{
			//首先保存到数据，并且获得ＩＤ
			BaiduPCSTaskDBManager.createTask(iContext, iTask);
			
			//将下载任务添加到任务管理器
			taskID = this.fileTaskProcessor.addTask(iTask);
			
			//开始下载
			this.fileTaskProcessor.startTask(taskID);		
			
		}
	
		// Either the ID from addTask or -1 for an uninitialized processor, a null argument or a
		// duplicate task.
		return taskID;
	}
	
	/**
	 * 开始一个文件　而不管有没有在列表中同名同路径的文件
	 * @param iContext
	 * @param iTask
	 * @return
	 */
	public  long startFileTaskWithNoCheck(Context iContext,BaiduPCSFileTransferTask iTask){
		// Same checks and steps as startFileTask except the duplicate check, so the same task can
		// be queued more than once.
		if (this.fileTaskProcessor == null){
			BaiduPCSLog.i(TAG, "startFileTask fileTaskProcessor ==null . you must call initialize first");
			return -1;
		}
		
		if(iTask == null){
			BaiduPCSLog.i(TAG,"startFileTask failed.  task == null");		
			return -1;
		}
		
		if(iContext == null){
			BaiduPCSLog.i(TAG,"startFileTask failed.  context == null");		
			return -1;
		}

		//首先保存到数据，并且获得ＩＤ
		BaiduPCSTaskDBManager.createTask(iContext, iTask);
			
		//将下载任务添加到任务管理器
		long taskID = -1;
		taskID = this.fileTaskProcessor.addTask(iTask);
		
		//开始下载
		this.fileTaskProcessor.startTask(taskID);
		

	
		return taskID;
	}
		
	
	/**
	 * 开始某个下载任务
	 */
	public void startTask(long iTaskID){
		if (this.fileTaskProcessor == null){
			
			BaiduPCSLog.i(TAG, "startTask fileTaskProcessor ==null . you must call initialize first");
			
			return;
		}
		
		this.fileTaskProcessor.startTask(iTaskID);	
	}
		
	
	/**
	 * 开始多个任务
	 * @param iDownloadTaskList
	 */
	public  void startFileTaskList(  Context iContext,List<BaiduPCSFileTransferTask> iDownloadTaskList){
		
		if (this.fileTaskProcessor == null){

			BaiduPCSLog.i(TAG, "startFileTaskList fileTaskProcessor ==null . you must call initialize first");
			
			return;
		}
		
		// A null list throws here; the context is not checked, unlike in startFileTask, and no
		// task IDs are returned to the caller.
		for (int i = 0; i < iDownloadTaskList.size(); i++) {
			
			BaiduPCSFileTransferTask task = iDownloadTaskList.get(i);			
			// Null entries are logged with their index and skipped, so one bad entry does not stop
			// the rest of the list from starting.
			if (task != null) {
				//首先保存到数据，并且获得ＩＤ
				BaiduPCSTaskDBManager.createTask(iContext, task);
				
				//将下载任务添加到任务管理器
				long taskID = this.fileTaskProcessor.addTask(task);
				
				//开始下载
				this.fileTaskProcessor.startTask(taskID);
				
			}else{
				BaiduPCSLog.i(TAG, "tasks get "+i+" is null");
				
			}
		}
					
	}
	
	/**
	 * 暂停队列中的所有的任务
	 */
	public void pauseAllTasks(BaiduPCSActionInfo.PauseTaskType type) {
		
		if (this.fileTaskProcessor == null) {
			BaiduPCSLog.i(TAG, "pauseTask fileTaskProcessor ==null . you must call initialize first");
			return;
		}
		
		this.fileTaskProcessor.pauseAllTasks(type);
		
	}
	
	/**
	 * 暂停某个任务
	 * @param iTaskID
	 */
	public void pauseTask(long iTaskID){
		
		if (this.fileTaskProcessor == null){
			BaiduPCSLog.i(TAG, "pauseTask fileTaskProcessor ==null . you must call initialize first");
			return;
		}
		
		this.fileTaskProcessor.pauseTask(iTaskID);
				
	}
	/**
	 * 移除某个下载任务
	 * @param iTaskID
	 */
	public void removeTask(long iTaskID){
		
		if (this.fileTaskProcessor == null){
			BaiduPCSLog.i(TAG, "removeTask fileTaskProcessor ==null . you must call initialize first");
			return;
		}
		
		this.fileTaskProcessor.removeTask(iTaskID);
				
	}
	
	
	
	/**
	 * 获得传输列表
	 * @return
	 */
	public  List<BaiduPCSFileTransferTask> getMemoryFileTaskList(){
		// Returns null rather than an empty list when the processor is missing, so callers must
		// check for null.
		if (this.fileTaskProcessor == null){
			BaiduPCSLog.i(TAG, "getMemoryFileTaskList fileTaskProcessor ==null . you must call initialize first");
			return null;
		}
		return this.fileTaskProcessor.getFileTaskList();
		
	}
	
	/**
	 * 获得传输列表
	 * @return
	 */
	public  ArrayList<BaiduPCSFileTransferTask>  getFileTaskListFromDb(String iName,BaiduPCSFileTaskListener iListener){
		// Reads from the database without the processor, so it runs even before initialize or
		// after destroy, but it passes the static mIdContext, which is null until initialize has
		// run.
		return BaiduPCSFileDBHandler.getInstance().getFileTaskListFromDb(iName,mIdContext,iListener);
		
	}


}
