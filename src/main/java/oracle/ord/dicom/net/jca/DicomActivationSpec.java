/*
 * Activation spec for the DICOM adapter that stores the name of a configuration resource and the
 * owning adapter. getReposAdapterConfig loads that resource from the current thread's context
 * class loader and parses it into a DICOMReposAdapterConfig. Nothing is cached, so every call
 * reads and parses the resource again.
 */
package oracle.ord.dicom.net.jca;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapter;

import oracle.ord.dicom.net.repos.config.DICOMReposAdapterConfig;

import org.xml.sax.InputSource;

/**
 * Activation spec of the DICOM network resource adapter. Holds the name of the
 * adapter configuration resource, which is loaded through the context class
 * loader.
 *
 * 
 */
public class DicomActivationSpec implements ActivationSpec, DicomResourceAdapterConfiguration, Serializable {

    private final Logger logger = Logger.getLogger(DicomActivationSpec.class.getName());
    private String adapterConfig;
    private DicomResourceAdapter ra;

    public DicomActivationSpec() {
        logger.log(Level.INFO, "Creating DICOM Activation spec: {0}", this);
    }

    @Override
    public void setAdapterConfig(String adapterConfig) {
        this.adapterConfig = adapterConfig;
    }

    @Override
    public String getAdapterConfig() {
        return adapterConfig;
    }
    
    @Override
    public ResourceAdapter getResourceAdapter() {
        return ra;
    }

    @Override
    public void setResourceAdapter(ResourceAdapter resourceAdapter) throws ResourceException {
        // Any adapter that is not a DicomResourceAdapter fails this cast with a
        // ClassCastException.
        this.ra = (DicomResourceAdapter) resourceAdapter;
    }

    @Override
    public void validate() throws InvalidPropertyException {
    }

    // TODO: cache
    public DICOMReposAdapterConfig getReposAdapterConfig() {
        try {
            InputStream in = getResourceAsStream(adapterConfig);
            try {
                return DICOMReposAdapterConfig.newInstance(new InputSource(in));
            }
            finally {
                if (in != null) {
                    tryClose(in);
                }
            }
        }
        catch (Exception e) {
            // Any failure while reading or parsing is rethrown unchecked, so callers such as
            // endpoint activation and the listener's run see a RuntimeException that wraps the
            // cause.
            throw new RuntimeException(e);
        }
    }

    private static InputStream getResourceAsStream(String resource) {
        return Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(resource);
    }

    private static void tryClose(InputStream in) {
        try {
            // Close errors are ignored because the configuration has already been parsed by this
            // point.
            in.close();
        }
        catch (IOException ignore) {
        }
    }

}
