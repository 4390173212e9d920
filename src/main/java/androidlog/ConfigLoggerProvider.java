/*
 * Serves as the SLF4J service provider and also as its own logger factory. It caches one
 * ConfigLogger per name, so a level set on a logger stays with every later lookup of that name.
 * Markers come from SLF4J's basic factory, and MDC calls go to a no-op adapter.
 */
package androidlog;

import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import org.slf4j.Logger;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.helpers.NOPMDCAdapter;
import org.slf4j.spi.MDCAdapter;
import org.slf4j.spi.SLF4JServiceProvider;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Binds SLF4J to {@link ConfigLogger}: {@code LoggerFactory.getLogger(name)} hands out one per name. */
public class ConfigLoggerProvider implements SLF4JServiceProvider, ILoggerFactory {

    private final ConcurrentMap<String, ConfigLogger> loggers = new ConcurrentHashMap<>();
    private final IMarkerFactory markerFactory = new BasicMarkerFactory();
    private final MDCAdapter mdcAdapter = new NOPMDCAdapter();

    @Override
    public Logger getLogger(String name) {
        // computeIfAbsent builds the logger at most once per name, even when calls for the same
        // name run concurrently.
        return loggers.computeIfAbsent(name, ConfigLogger::new);
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return this;
    }

    @Override
    public IMarkerFactory getMarkerFactory() {
        return markerFactory;
    }

    @Override
    public MDCAdapter getMDCAdapter() {
        return mdcAdapter;
    }

    @Override
    public String getRequestedApiVersion() {
        return "2.0.99";
    }

    /**
     * Nothing to set up here, because every field is built when the provider is constructed.
     */
    @Override
    public void initialize() {
    }
}
