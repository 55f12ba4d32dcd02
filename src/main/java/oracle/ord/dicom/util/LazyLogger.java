/*
 * Wraps an existing java.util.logging Logger so callers can pass Lazy<String> arguments that are
 * forced only after the wrapped logger's isLoggable check passes. Handlers, filter, level, parent
 * and bundle state live only in the wrapped logger; every configuration getter and setter forwards
 * to it. Plain-message calls go through newLogRecord, which finds the caller's frame with
 * getCallerInfo and stamps its class and method onto the record before handing it to the wrapped
 * logger. The logp, logrb, entering, exiting and throwing calls forward to the wrapped logger with
 * the source names the caller passes.
 */
package oracle.ord.dicom.util;

import java.util.ResourceBundle;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logger wrapper whose methods also take Lazy<String> messages.  The lazy
 * messages are only evaluated when the wrapped logger accepts the level.
 * @see oracle.ord.dicom.util.Lazy
 */
public class LazyLogger extends Logger {

	/**
	 * The delegate that receives every record and holds all live configuration; the superclass
	 * state set in the constructor is not read again, because the accessors are overridden to read
	 * from here.
	 */
	private Logger logger;
	
	// To correctly set the caller information in the logging records,
	// we need the caller's stack frame, so the LazyLogger frames
	// in the stack trace are skipped over.
	private static final String classname = LazyLogger.class.getName();

    public LazyLogger(Logger logger) {
    	
    	// Copies the wrapped logger's name and bundle name into the superclass so the Logger base
    	// is built consistently; logger must be non-null because its getters are called before
    	// assignment.
    	super(logger.getName(), logger.getResourceBundleName());
    	this.logger = logger;
    }
    
	@Override
	public void addHandler(Handler handler) {
		logger.addHandler(handler);
	}

	@Override
	public void config(String msg) {
		// The String overloads build a full record, including a stack walk, before the wrapped
		// logger applies its level and filter, so a discarded message still costs that work.
		logger.log(newLogRecord(Level.CONFIG, msg));
	}

	public void config(Lazy<String> msg) {
		// The level check comes first so msg.force() runs only when the record would be accepted,
		// which is what makes the Lazy overloads cheaper than the String ones.
		if (canLog(Level.CONFIG)) {
			logger.log(newLogRecord(Level.CONFIG, msg.force()));
		}
	}

	@Override
	public void entering(String sourceClass, String sourceMethod) {
		// Forwarded unchanged, so the wrapped logger records the source names passed here rather
		// than ones found by getCallerInfo.
		logger.entering(sourceClass, sourceMethod);
	}

	@Override
	public void entering(String sourceClass, String sourceMethod, Object param) {
		logger.entering(sourceClass, sourceMethod, param);
	}

	@Override
	public void entering(String sourceClass, String sourceMethod, Object[] params) {
		logger.entering(sourceClass, sourceMethod, params);
	}

	@Override
	public void exiting(String sourceClass, String sourceMethod) {
		logger.exiting(sourceClass, sourceMethod);
	}

	@Override
	public void exiting(String sourceClass, String sourceMethod, Object result) {
		logger.exiting(sourceClass, sourceMethod, result);
	}

	@Override
	public void fine(String msg) {
		logger.log(newLogRecord(Level.FINE, msg));
	}

	public void fine(Lazy<String> msg) {
		if (canLog(Level.FINE)) {
			logger.log(newLogRecord(Level.FINE, msg.force()));
		}
	}

	@Override
	public void finer(String msg) {
		logger.log(newLogRecord(Level.FINER, msg));
	}

	public void finer(Lazy<String> msg) {
		if (canLog(Level.FINER)) {
			logger.log(newLogRecord(Level.FINER, msg.force()));
		}
	}

	@Override
	public void finest(String msg) {
		logger.log(newLogRecord(Level.FINEST, msg));
	}

	public void finest(Lazy<String> msg) {
		if (canLog(Level.FINEST)) {
			logger.log(newLogRecord(Level.FINEST, msg.force()));
		}
	}

	@Override
	public Filter getFilter() {
		return logger.getFilter();
	}

	@Override
	public Handler[] getHandlers() {
		return logger.getHandlers();
	}

	@Override
	public Level getLevel() {
		return logger.getLevel();
	}

	@Override
	public String getName() {
		return logger.getName();
	}

	@Override
	public Logger getParent() {
		return logger.getParent();
	}

	@Override
	public ResourceBundle getResourceBundle() {
		return logger.getResourceBundle();
	}

	@Override
	public String getResourceBundleName() {
		return logger.getResourceBundleName();
	}

	@Override
	public boolean getUseParentHandlers() {
		return logger.getUseParentHandlers();
	}

	@Override
	public void info(String msg) {
		logger.log(newLogRecord(Level.INFO, msg));		
	}

	public void info(Lazy<String> msg) {
		if (canLog(Level.INFO)) {
			logger.log(newLogRecord(Level.INFO, msg.force()));
		}
	}

	@Override
	public boolean isLoggable(Level level) {
		// Answers from the wrapped logger's effective level, the same test canLog uses before
		// forcing lazy arguments.
		return logger.isLoggable(level);
	}

	@Override
	public void log(Level level, String msg) {
		logger.log(newLogRecord(level, msg));
	}
	
	public void log(Level level, Lazy<String> msg) {
		if (canLog(level)) {
			logger.log(newLogRecord(level, msg.force()));
		}
	}
	
	@Override
	public void log(Level level, String msg, Object param) {
		LogRecord record = newLogRecord(level, msg);
		// The single parameter is wrapped in a one-element array because LogRecord keeps
		// parameters only as an Object array.
		record.setParameters(new Object[] {param});
		logger.log(record);
	}

	public void log(Level level, Lazy<String> msg, Object param) {
		if (canLog(level)) {
			LogRecord record = newLogRecord(level, msg.force());
			record.setParameters(new Object[] {param});
			logger.log(record);
		}
	}

	@Override
	public void log(Level level, String msg, Object[] params) {
		LogRecord record = newLogRecord(level, msg);
		record.setParameters(params);
		logger.log(record);
	}

	public void log(Level level, Lazy<String> msg, Object[] params) {
		if (canLog(level)) {
			LogRecord record = newLogRecord(level, msg.force());
			record.setParameters(params);
			logger.log(record);
		}
	}

	@Override
	public void log(Level level, String msg, Throwable thrown) {
		LogRecord record = newLogRecord(level, msg);
		record.setThrown(thrown);
		logger.log(record);
	}

	public void log(Level level, Lazy<String> msg, Throwable thrown) {
		if (canLog(level)) {
			LogRecord record = newLogRecord(level, msg.force());
			record.setThrown(thrown);
			logger.log(record);
		}
	}

	@Override
	public void log(LogRecord record) {
		logger.log(record);
	}

	@Override
	public void logp(Level level, String sourceClass, String sourceMethod,
			String msg) {
		// logp overloads pass explicit source class and method names, so no record is built here
		// and no stack walk happens.
		logger.logp(level, sourceClass, sourceMethod, msg);
	}

	public void logp(Level level, Lazy<String> sourceClass, String sourceMethod, String msg) {
		if (canLog(level)) {
			// Both Lazy arguments in these logp overloads are forced only inside the level check;
			// sourceMethod stays a plain String in every variant.
			logger.logp(level, sourceClass.force(), sourceMethod, msg);
		}
	}
	
	public void logp(Level level, String sourceClass, String sourceMethod, Lazy<String> msg) {
		if (canLog(level)) {
			logger.logp(level, sourceClass, sourceMethod, msg.force());
		}
	}

	public void logp(Level level, Lazy<String> sourceClass, String sourceMethod, Lazy<String> msg) {
		if (canLog(level)) {
			logger.logp(level, sourceClass.force(), sourceMethod, msg.force());
		}
	}

	@Override
	public void logp(Level level, String sourceClass, String sourceMethod,
			String msg, Object param) {
		logger.logp(level, sourceClass, sourceMethod, msg, param);
	}

	public void logp(Level level, Lazy<String> sourceClass, String sourceMethod,
			String msg, Object param) {
		if (canLog(level)) {
			logger.logp(level, sourceClass.force(), sourceMethod, msg, param);
		}
	}
	
	public void logp(Level level, String sourceClass, String sourceMethod, Lazy<String> msg, Object param) {
		if (canLog(level)) {
			logger.logp(level, sourceClass, sourceMethod, msg.force(), param);
		}
	}
	
	public void logp(Level level, Lazy<String> sourceClass, String sourceMethod,
			 Lazy<String> msg, Object param) {
		if (canLog(level)) {
			logger.logp(level, sourceClass.force(), sourceMethod, msg.force(), param);
		}
	}

	@Override
	public void logp(Level level, String sourceClass, String sourceMethod,
			String msg, Object[] params) {
		logger.logp(level, sourceClass, sourceMethod, msg, params);		
	}
	
	public void logp(Level level, String sourceClass, String sourceMethod,
			Lazy<String> msg, Object[] params) {
		if (canLog(level)) {
			logger.logp(level, sourceClass, sourceMethod, msg.force(), params);		
		}
	}

	@Override
	public void logp(Level level, String sourceClass, String sourceMethod,
			String msg, Throwable thrown) {
		logger.logp(level, sourceClass, sourceMethod, msg, thrown);
	}

	public void logp(Level level, String sourceClass, String sourceMethod,
			Lazy<String> msg, Throwable thrown) {
		if (canLog(level)) {
			logger.logp(level, sourceClass, sourceMethod, msg.force(), thrown);
		}
	}

	@Override
	public void logrb(Level level, String sourceClass, String sourceMethod,
			String bundleName, String msg) {
		logger.logrb(level, sourceClass, sourceMethod, bundleName, msg);
	}

	public void logrb(Level level, String sourceClass, String sourceMethod,
			String bundleName, Lazy<String> msg) {
		if (canLog(level)) {
			logger.logrb(level, sourceClass, sourceMethod, bundleName, msg.force());
		}
	}

	@Override
	public void logrb(Level level, String sourceClass, String sourceMethod,
			String bundleName, String msg, Object param) {
		logger.logrb(level, sourceClass, sourceMethod, bundleName, msg, param);
	}

	public void logrb(Level level, String sourceClass, String sourceMethod,
			String bundleName, Lazy<String> msg, Object param) {
		if (canLog(level)) {
			logger.logrb(level, sourceClass, sourceMethod, bundleName, msg.force(), param);
		}
	}

	@Override
	public void logrb(Level level, String sourceClass, String sourceMethod,
			String bundleName, String msg, Object[] params) {
		logger.logrb(level, sourceClass, sourceMethod, bundleName, msg, params);		
	}

	public void logrb(Level level, String sourceClass, String sourceMethod,
			String bundleName, Lazy<String> msg, Object[] params) {
		if (canLog(level)) {
			logger.logrb(level, sourceClass, sourceMethod, bundleName, msg.force(), params);		
		}
	}

	@Override
	public void logrb(Level level, String sourceClass, String sourceMethod,
			String bundleName, String msg, Throwable thrown) {
		logger.logrb(level, sourceClass, sourceMethod, bundleName, msg, thrown);
	}

	public void logrb(Level level, String sourceClass, String sourceMethod,
			String bundleName, Lazy<String> msg, Throwable thrown) {
		if (canLog(level)) {
			logger.logrb(level, sourceClass, sourceMethod, bundleName, msg.force(), thrown);
		}
	}

	@Override
	public void removeHandler(Handler handler) {
		logger.removeHandler(handler);
	}

	@Override
	public void setFilter(Filter newFilter) {
		logger.setFilter(newFilter);
	}

	@Override
	public void setLevel(Level newLevel) {
		logger.setLevel(newLevel);
	}

	@Override
	public void setParent(Logger parent) {
		logger.setParent(parent);
	}

	@Override
	public void setUseParentHandlers(boolean useParentHandlers) {
		logger.setUseParentHandlers(useParentHandlers);
	}

	@Override
	public void severe(String msg) {
		logger.log(newLogRecord(Level.SEVERE, msg));		
	}

	public void severe(Lazy<String> msg) {
		if (canLog(Level.SEVERE)) {
			logger.log(newLogRecord(Level.SEVERE, msg.force()));
		}
	}

	@Override
	public void throwing(String sourceClass, String sourceMethod,
			Throwable thrown) {
		logger.throwing(sourceClass, sourceMethod, thrown);
	}

	@Override
	public void warning(String msg) {
		logger.log(newLogRecord(Level.WARNING, msg));		
	}

	public void warning(Lazy<String> msg) {
		if (canLog(Level.WARNING)) {
			logger.log(newLogRecord(Level.WARNING, msg.force()));
		}
	}

	/**
	 * Single place where the lazy overloads decide whether to force their arguments; it defers
	 * entirely to the wrapped logger's isLoggable.
	 */
	private boolean canLog(Level level) {
		return logger.isLoggable(level);
	}
	
	private static StackTraceElement getCallerInfo() {
		// Scans a fresh stack trace in two passes: first to the earliest LazyLogger frame, then
		// past all consecutive LazyLogger frames, leaving i on the caller. For example, with
		// frames getCallerInfo, newLogRecord, fine (all LazyLogger), then a client method, the
		// first loop stops at 0 and the second at 3.
		int i = 0;
		StackTraceElement[] stackTrace = new Throwable().getStackTrace();
		// The first pass tolerates frames that come before this class, so the search does not
		// depend on the trace starting inside LazyLogger.
		while(i < stackTrace.length) {
			if (stackTrace[i].getClassName().equals(classname)) {
				break;
			}
			i++;
		}
		// Skipping every consecutive LazyLogger frame covers the chain through newLogRecord and
		// the public overload, whatever its depth.
		while (i < stackTrace.length) {
			if (!stackTrace[i].getClassName().equals(classname)) {
				break;
			}
			i++;
		}
		// If no non-LazyLogger frame follows, the top frame is used so the index stays in range
		// and a record is still produced.
		if (i >= stackTrace.length) {
			i = 0;
		}
		return stackTrace[i];
	}

	private LogRecord newLogRecord(Level level, String msg) {

		StackTraceElement callerInfo = getCallerInfo();
		
		LogRecord record = new LogRecord(level, msg);
		
		// getName and getResourceBundleName are the overridden versions, so the record carries the
		// wrapped logger's name and bundle rather than the superclass copies.
		record.setLoggerName(getName());
		
	    record.setSourceClassName(callerInfo.getClassName());
	    record.setSourceMethodName(callerInfo.getMethodName());
	    
		String resourceBundleName = getResourceBundleName();

	    // The bundle is attached only when a name is present; without it a null bundle name leaves
	    // the record's message unlocalised.
	    if (resourceBundleName != null) {
	    	record.setResourceBundleName(resourceBundleName);
	        record.setResourceBundle(getResourceBundle());
	    }
	    
	    return record;
	}

}
