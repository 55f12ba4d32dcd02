/*
 * Holds a DICOM object, a frame number that defaults to 1, and a flag, for decoding one image; the
 * setters store their values unchecked, and the object is null until set.
 */
package oracle.ord.dicom.img;

import com.sun.media.jai.codec.ImageDecodeParam;

import oracle.ord.dicom.obj.DicomObj;

public class OrdDicomDecodeParam implements ImageDecodeParam 
{
    private DicomObj dcmObject = null;
    private int current_frame = 1;
    private boolean   isBig = false;
     
    public void setDicomObject( DicomObj dObj ) 
    {
        dcmObject = dObj;
    }    
    public DicomObj getDicomObject() 
    {
        return dcmObject;
    }
    public void setCurrentFrame( int n ) 
    {
        current_frame = n;
    }
    public int getCurrentFrame() 
    {
        return current_frame;
    }
    public void setIsBig( boolean value )
    {
        isBig = value;
    }
    public boolean getIsBig()
    {
        return isBig;
    }

}
