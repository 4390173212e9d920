package androidlog;

import android.util.Log;

import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/**
 * The app's SLF4J logger: writes to {@link android.util.Log} under one tag set by {@link #configure},
 * prefixing each message with the logger's name, and drops messages below its own level
 * (an {@link android.util.Log} priority such as {@link Log#DEBUG}).
 */
public class ConfigLogger extends LegacyAbstractLogger {

    private static volatile String tag = "App";

    private volatile int level = Log.INFO;

    ConfigLogger(String name) {
        this.name = name;
    }

    /** Sets the {@link android.util.Log} tag every logger writes under. */
    public static void configure(String tag) {
        ConfigLogger.tag = tag;
    }

    /** Sets the lowest {@link android.util.Log} priority this logger writes. */
    public void setLevel(int level) {
        this.level = level;
    }

    private boolean isEnabled(int priority) {
        return priority >= level;
    }

    @Override
    public boolean isTraceEnabled() {
        return isEnabled(Log.VERBOSE);
    }

    @Override
    public boolean isDebugEnabled() {
        return isEnabled(Log.DEBUG);
    }

    @Override
    public boolean isInfoEnabled() {
        return isEnabled(Log.INFO);
    }

    @Override
    public boolean isWarnEnabled() {
        return isEnabled(Log.WARN);
    }

    @Override
    public boolean isErrorEnabled() {
        return isEnabled(Log.ERROR);
    }

    @Override
    protected String getFullyQualifiedCallerName() {
        return null;
    }

    @Override
    protected void handleNormalizedLoggingCall(Level level, Marker marker, String messagePattern,
                                               Object[] arguments, Throwable throwable) {
        String message = name + ": " + MessageFormatter.basicArrayFormat(messagePattern, arguments);
        if (throwable != null) {
            message += '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(priority(level), tag, message);
    }

    private static int priority(Level level) {
        switch (level) {
            case ERROR: return Log.ERROR;
            case WARN: return Log.WARN;
            case INFO: return Log.INFO;
            case DEBUG: return Log.DEBUG;
            default: return Log.VERBOSE;
        }
    }
}
