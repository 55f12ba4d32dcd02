/*
 * Holds encoding settings for AVI output: a DicomObj and the time per frame in seconds, defaulting
 * to null and 1.0.
 */
package oracle.ord.dicom.img;

import com.sun.media.jai.codec.ImageEncodeParam;

import oracle.ord.dicom.obj.DicomObj;

public class OrdAVIEncodeParam implements ImageEncodeParam
{
  private DicomObj dcmObject = null;
  private float    secPerFrame = 1.0f;

  public OrdAVIEncodeParam()
  {
  }

  public DicomObj getDicomObject()
  {
    return dcmObject;
  }

  public void setDicomObject( DicomObj d )
  {
    dcmObject = d;
  }

  public float getFrameTime()
  {
    return secPerFrame;
  }

  public void setFrameTime( float time )
  {
    secPerFrame = time;
  }

  public float getFrameRate()
  {
    // Reciprocal of the frame time, so 0.04 s gives 25 frames per second. A frame time of 0 yields
    // Infinity.
    float frameRate = 1.0f/secPerFrame;
    return frameRate;
  }
}
