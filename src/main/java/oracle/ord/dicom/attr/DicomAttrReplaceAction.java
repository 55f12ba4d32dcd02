package oracle.ord.dicom.attr;

import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.engine.DicomException;

/**
 * A "Replace" action replaces the attribute with a new value.  This action
 * can only replace non-container attributes.
 */
public class DicomAttrReplaceAction extends DicomAttrAction
{
    private String m_replaceValue = null;
    
    public DicomAttrReplaceAction(String replaceWithValue)
    {
        m_replaceValue = replaceWithValue;
    }
    
    public void setReplaceValue(String s)
    {
        m_replaceValue = s;
    }
    
    @Override
    public int getActionType()
    {
        return REPLACE;
    }
    
    /**
     * Performs a replace action on the attribute in the dataset.
     * @param parent the parent dataset
     * @param attrTag the attribute to replace
     * @throws DicomException an error occured
     */
    @Override
    public void performAction(DicomDataSet parent, DicomAttrTag attrTag)
        throws DicomException
    {
        assert m_replaceValue != null;
        if(attrTag.isContainerType())
        {
            throw new DicomException("Can not replace a sequence ",
                53940);
        }
        parent.remove(attrTag);
        
        //create a new DicomAttrValue
        DicomAttrValue attrValue = new DicomAttrValue(attrTag);

        //Create a dataType with the proper value
        DicomDt dt = DicomDt.create(attrTag.getDataType());
        dt.read(m_replaceValue);
        attrValue.addChild(dt);
        parent.add(attrValue);
    }

    @Override
    public boolean checkAction(DicomDataSet parent, DicomAttrTag attrTag)
        throws DicomException
    {
        assert m_replaceValue != null;
        if(attrTag.isContainerType())
        {
            throw new DicomException("Can not replace a sequence ",
                53940);
        }
        
        String attrValue = parent.getAttrStringValue(attrTag);
        if (m_replaceValue.equals(attrValue))
            return true;  //valid attribute
        else
            return false;
    }

    /**
     * Replacing an item of a sequence is not supported; always throws.
     * @param parent the parent value
     * @param index the sequence number the specific attribute that the action was created for.
     * @throws DicomException always
     */
    @Override
    public void performAction(DicomAttrValue parent, int index)
        throws DicomException
    {
        throw new DicomException("Can not replace a sequence ",
                53940);
    }
    
    @Override
    public boolean checkAction(DicomAttrValue parent, int seqNum)
        throws DicomException
    {
        throw new DicomException("Can not replace a sequence ",
                53940);
    }
    
    @Override
    //does not include punctuation in string returned so it does not try recognized by the parser
    public String toString()
    {
        return "Replace with " + m_replaceValue;
    }

}
