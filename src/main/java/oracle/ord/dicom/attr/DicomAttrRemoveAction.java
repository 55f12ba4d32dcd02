package oracle.ord.dicom.attr;

import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;

/**
 * A "Remove" action removes the tag from the dataset
 */
public class DicomAttrRemoveAction extends DicomAttrAction
{
    private static DicomAttrRemoveAction s_removeAction = new DicomAttrRemoveAction();

    public static DicomAttrRemoveAction getInstance()
    {
        return s_removeAction;
    }

    @Override
    public int getActionType()
    {
        return REMOVE;
    }
    
    /**
     * Performs a remove action on the attribute in the dataset.
     * @param parent the parent dataset
     * @param attrTag the attribute to remove
     * @throws DicomException an error occured
     */
    @Override
    public void performAction(DicomDataSet parent, DicomAttrTag attrTag)
        throws DicomException
    {
        parent.remove(attrTag);
    }

    @Override
    public boolean checkAction(DicomDataSet parent, DicomAttrTag attrTag)
        throws DicomException
    {
        return !parent.contains(attrTag, false);  //true if the attribute is not there
    }

    /**
     * Performs a remove action on the sequence.  This method will remove the 
     * item for the given sequence number.
     * @param parent the parent value
     * @param index the sequence number the specific attribute that the action was created for.
     * @throws DicomException an error occured
     */
    @Override
    public void performAction(DicomAttrValue parent, int index)
        throws DicomException
    {
        assert parent != null;
        assert index > 0 && index <= parent.getNumItems();
        if(!parent.isContainerType())
        {
            throw new DicomAssertion("Must be a sequence type to remove an item",
                    53940);
        }
        DicomDataSet ds = parent.getDataSet(index);
        ds.removeAllAttr();  //removes all the attributes to remove it.
    }

    /**
     * Determines if the an item sequence (for the specified node) has been removed.
     *  
     * @param parent the parent value containing the sequences
     * @param seqNum node in the parent where the sequence is expected
     * @return true if the sequence was already removed.  False otherwise.
     * @throws DicomException an error occured
     */
    @Override
    public boolean checkAction(DicomAttrValue parent, int seqNum)
        throws DicomException
    {
        assert parent != null;
        assert seqNum > 0 && seqNum <= parent.getNumItems();
        if(!parent.isContainerType())
        {
            throw new DicomException("Must be a sequence type to remove an item",
                    53940);
        }
        boolean passed = false;
        DicomDataSet ds = parent.getDataSet(seqNum);
        if(ds.size() == 0)
        {
            passed = true;
        }
        return passed;  
    }
    
    @Override
    //does not include punctuation in string returned so it does not try recognized by the parser
    public String toString()
    {
        return "Remove";
    }

}
