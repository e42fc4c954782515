/*
 * Runs LogCleaner.cleanOldLogs off the caller's thread and passes any exception to ErrorLogger
 * instead of rethrowing it.
 */
package log;

/* package */final class LogCleanTask implements Runnable {
	final LogCleaner logCleaner;

	LogCleanTask(LogCleaner logCleaner) {
		this.logCleaner = logCleaner;
	}

	@Override
	public final void run() {
		try {
			this.logCleaner.cleanOldLogs();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
