/*
 * Holds the name of a crawler configuration resource and the resource adapter it belongs to, and
 * turns that resource into a DicomCrawlerConfig on demand. getConfig loads the resource through
 * the current thread's context class loader on every call, so nothing is cached between calls.
 */
package oracle.ord.dicom.net.crawler;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.ResourceAdapter;

import oracle.ord.dicom.net.crawler.config.DicomCrawlerConfig;

import org.xml.sax.InputSource;

public class DicomCrawlerActivationSpec
    implements ActivationSpec, Serializable {

    private String crawlerConfig;
    private DicomCrawlerResourceAdapter ra;

    public void setCrawlerConfig(String crawlerConfig) {
        this.crawlerConfig = crawlerConfig;
    }

    public String getCrawlerConfig() {
        return crawlerConfig;
    }

    public ResourceAdapter getResourceAdapter() {
        return ra;
    }

    public void setResourceAdapter(ResourceAdapter resourceAdapter) throws ResourceException {
        // Any adapter that is not a DicomCrawlerResourceAdapter makes this cast throw
        // ClassCastException.
        ra = (DicomCrawlerResourceAdapter) resourceAdapter;
    }

    public void validate() {
    }

    public DicomCrawlerConfig getConfig() {
        try {
            // getResourceAsStream returns null when the named resource is absent; any exception
            // while reading or parsing is wrapped in a RuntimeException.
            InputStream in = getResourceAsStream(crawlerConfig);
            try {
                return DicomCrawlerConfig.newInstance(new InputSource(in));
            } finally {
                if (in != null) tryClose(in);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static InputStream getResourceAsStream(String resource) {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
    }

    private static void tryClose(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {/*Ignore*/}
    }
}
