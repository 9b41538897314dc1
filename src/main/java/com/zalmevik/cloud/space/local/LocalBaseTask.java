/*
 * Base for local tasks: a subclass stores its input in taskParameter and returns its result from
 * execute.
 */
package com.zalmevik.cloud.space.local;

public abstract class LocalBaseTask {

    Object taskParameter;
    abstract Object execute() throws Exception;

}
