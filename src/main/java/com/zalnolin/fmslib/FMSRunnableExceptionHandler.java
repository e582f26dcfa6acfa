/*
 * A single-method type, so a lambda can serve as the handler.
 */
package com.zalnolin.fmslib;

/**
 * A piece of work that handles an exception, e.g. the failure of a download.
 */
public interface FMSRunnableExceptionHandler
{
    void run(Exception e);
}
