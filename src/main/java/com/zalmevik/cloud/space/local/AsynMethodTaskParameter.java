/*
 * Bundles a target object, a method name and the argument array for that method into one value.
 */
package com.zalmevik.cloud.space.local;

public class AsynMethodTaskParameter {
	public Object instance;
	public String methodName;
	public Object[] methodParameters;
	public AsynMethodTaskParameter (Object instance , String methodName,Object[] methodParameters){
		this.instance = instance;
		this.methodName = methodName;
		this.methodParameters = methodParameters;
	}
}
