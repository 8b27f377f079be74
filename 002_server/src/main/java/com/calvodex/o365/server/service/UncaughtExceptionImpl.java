package com.calvodex.o365.server.service;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs exceptions that no code caught, with the thread they ended.
 */
public class UncaughtExceptionImpl implements Thread.UncaughtExceptionHandler {

	private static Logger logger = Logger.getLogger("O365Logger");

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// The throwable is passed along so the stack trace is kept. Nothing is rethrown, and the
		// thread still ends.
		logger.log(Level.SEVERE, "Uncaught exception in thread " + thread.getName(), throwable);
	}
}
