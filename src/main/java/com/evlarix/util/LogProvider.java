/*
 * Logging calls at error (e), warning (w), debug (d), info (i) and wtf levels, each taking a tag
 * and a message. A call passing an Exception picks the Exception overload, since it is more
 * specific than Throwable.
 */
package com.evlarix.util;

public interface LogProvider {

	void e(String tag, String msg);
	void e(String tag, String msg, Exception e);
	void e(String tag, String msg, Throwable t);
	
	void w(String tag, String msg);
	void w(String tag, String msg, Exception e);
	void w(String tag, String msg, Throwable t);
	
	void d(String tag, String msg);
	void d(String tag, String msg, Exception e);

	void i(String tag, String msg);
	void i(String tag, String msg, Exception e);

	void wtf(String tag, String msg);
	void wtf(String tag, String msg, Exception e);
}
