/*
 * Getter and setter for the adapter configuration resource name.
 */
package oracle.ord.dicom.net.jca;

public interface DicomResourceAdapterConfiguration {
    
    public void setAdapterConfig(String adapterConfig);
    
    public String getAdapterConfig();
}
