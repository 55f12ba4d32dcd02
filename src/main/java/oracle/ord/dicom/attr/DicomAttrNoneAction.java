package oracle.ord.dicom.attr;

import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.engine.DicomException;

/**
 * A "None" action does nothing.  This can be used as a dummy action 
 * to turn off specific actions.
 */
public class DicomAttrNoneAction extends DicomAttrAction
{
    private static DicomAttrNoneAction s_noneAction = new DicomAttrNoneAction();

    public static DicomAttrNoneAction getInstance()
    {
        return s_noneAction;
    }
    
    @Override
    public int getActionType()
    {
        return NONE;
    }
    
    /**
     * Performs a none action on the attribute in the dataset.
     * @param parent the parent dataset
     * @param attrTag the attribute
     * @throws DicomException an error occured
     */
    @Override
    public void performAction(DicomDataSet parent, DicomAttrTag attrTag)
        throws DicomException
    {
        //do nothing
    }

    @Override
    public boolean checkAction(DicomDataSet parent, DicomAttrTag attrTag)
        throws DicomException
    {
        return true;  //this action always passes
    }

    /**
     * Performs a none action on the sequence.
     * @param parent the parent value
     * @param index the sequence number the specific attribute that the action was created for.
     * @throws DicomException an error occured
     */
    @Override
    public void performAction(DicomAttrValue parent, int index)
        throws DicomException
    {
        //do nothing
    }
    
    @Override
    public boolean checkAction(DicomAttrValue parent, int seqNum)
        throws DicomException
    {
        return true;  //this action always passes
    }

    @Override
    //does not include punctuation in string returned so it does not try recognized by the parser
    public String toString()
    {
        return "None";
    }

}
