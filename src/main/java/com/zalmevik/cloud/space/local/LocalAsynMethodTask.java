/*
 * Runs a method chosen by name through reflection. createLocalTask packs a method name and
 * arguments into the task parameter. execute later looks that name up on LocalWithoutUiMethod with
 * a (Context, File) signature, invokes it on a new instance and returns its result.
 */
package com.zalmevik.cloud.space.local;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class LocalAsynMethodTask extends LocalBaseTask{
	private static String TAG = "LocalAsynMethodTask";
	private static boolean DBG = false;
    /**
     * Factory that only wraps the arguments; nothing runs until execute is called.
     */
    public static LocalAsynMethodTask createLocalTask(Object instance, String methodName, Object... methodParameters ) {
        return new LocalAsynMethodTask(new AsynMethodTaskParameter(instance, methodName, methodParameters));
    }
    public LocalAsynMethodTask(AsynMethodTaskParameter localTaskParameter) {
        taskParameter = localTaskParameter;
    }

	@Override
	public Object execute() throws Exception {
        
        if (DBG) Log.w(TAG, "execute executeexecuteexecuteexecuteexecuteexecute");
		AsynMethodTaskParameter parameters = (AsynMethodTaskParameter)taskParameter;
        if (DBG) Log.w(TAG, "c.AsynMethodTaskParameter start");
        Class<?> c = Class.forName("com.zalmevik.cloud.space.local.LocalWithoutUiMethod");
        
        if (DBG) Log.w(TAG, "forNameforName");
        Class<?>[] parameterTypes = {Context.class,File.class};
        if (DBG) Log.w(TAG, "c.getMethod start");
        // getDeclaredMethod finds private methods too but not inherited ones. It throws
        // NoSuchMethodException when no method has this name and signature.
        Method method = c.getDeclaredMethod(parameters.methodName, parameterTypes);
        if (DBG) Log.w(TAG, "c.getMethod end");
        Object result = null ;
        if (method != null) {
        	if (DBG) Log.w(TAG, "method!=null start===========");
        	// methodParameters must hold at least two entries, a Context then a File; any extra
        	// entries are ignored.
        	Object[] valueArgs = {parameters.methodParameters[0], parameters.methodParameters[1]};
            if (DBG) Log.w(TAG, "invoke start");
            try {
				// A new instance is created for each call, so the class needs a no-argument
				// constructor. Any failure here leaves execute, so the caller can tell it from a
				// void method's null result.
				result = method.invoke(c.newInstance(), valueArgs);
			} catch (Exception e) {
				throw e;
			}
            if (DBG) Log.w(TAG, "resultresult start");
            System.out.println(result);
            if (DBG) Log.w(TAG, "resultresult end");
		} else {
            if (DBG) Log.w(TAG, "method======null ");
			
		}
        return result;
	}

}
