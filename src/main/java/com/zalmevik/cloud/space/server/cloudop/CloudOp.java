/*
 * Base class for asynchronous cloud operations. A subclass's execute starts the work, and when the
 * work finishes, possibly on another thread, the subclass calls notifyResult with SUCCESS or FAIL.
 * notifyResult wraps the operation itself in a Message and posts it to one static Handler that all
 * instances share. That handler casts msg.obj back to CloudOp and calls handleSuccess or
 * handleFail, so those callbacks run on the Looper thread the handler was bound to when the class
 * was initialized, not on the worker thread.
 */
package com.zalmevik.cloud.space.server.cloudop;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalmevik.cloud.controller.Controller;

/**
 * 抽象的Cloud操作，所有云操作都应该继承这个类
 * 
 * 本类提供的公用方法：
 * 
 * 1、notifyResult(int result_code)
 * 			所有子类的只需要在任务完成时调用这个方法就行
 * 			或者添加子类专用notify_result方法，至于是否真需要该子类根据实际情况来定
 * 			
 */

public abstract class CloudOp {

	protected static final String TAG = "CloudOp";

	protected static final int SUCCESS = 0;
	protected static final int FAIL = SUCCESS + 1;

	// 3: 缩略图获取任务类型
	public static void cancelThumbNailFetching() {
		Controller.instance().cancelMission(3, -1);
	}

	/**
	 * 所有云操作类的基本执行方法
	 * <p>不会阻塞当前线程</p>
	 */
	public abstract void execute();

	/**
	 * 用于调试，返回本类对应的TAG值
	 * 子类覆盖实现这个方法，返回其对应的TAG值，可用于日志输出
	 * 
	 * @return String 对应此类的TAG值，用于显示日志内容
	 */
	protected String getTag(){
		return TAG;
	}
	

	/** 
	 * 处理任务成功后调用的方法<br>
	 * 子类应该实现这个方法，在任务成功后调用<br>
	 * 内部实现一般是通知相应的Listener任务成功
	 */
	protected void handleSuccess() {
	}

	/** 
	 * 处理任务失败后调用的方法<br>
	 * 子类应该实现这个方法，在任务失败后调用<br>
	 * 内部实现一般是通知相应的Listener任务失败
	 */
	protected void handleFail() {
	}
	
	protected void notifyResult(int what) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = 0;
		msg.obj = this;

		handler.sendMessage(msg);
	}

	protected static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "msg " + msg.what + " received");
			CloudOp opObj = (CloudOp) msg.obj;

			switch (msg.what) {
			case SUCCESS:
				Log.d(TAG, "Success!");
				opObj.handleSuccess();
				break;

			case FAIL:
				Log.d(TAG, "Fail");
				opObj.handleFail();
				break;
			default:
				Log.w(TAG, "unexpected msg id received: " + msg.what);
				// Codes other than SUCCESS (0) and FAIL (1) are logged and passed to the base
				// Handler, so no subclass callback runs for them.
				super.handleMessage(msg);
			}
		}
	};

}
