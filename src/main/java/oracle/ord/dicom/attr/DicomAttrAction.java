package oracle.ord.dicom.attr;

import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;

/**
 * This class is used to specify a action to take on an attribute in a dicom object.  
 * Each action needs to perform its action on an attribute different depending on the type 
 * of the attribute.  Since the actions can be used by the <code>DicomIterator</code> and the
 * iterator doesn't know the types of the attributes it only knows that it is a 
 * <code>DicomAttrTag</code> and a <code>DicomDataSet</code>.  The actions need to include this
 * logic.   
 * 
 * <p/>NOTE: The iterator is passed the <code>DicomDataSet</code> for the parent of the
 * attribute tag and the iterator calls the <code>performAction</code>.  The action is responsible for
 * getting the value of the <code>DicomAttrValue</code> (or I suppose making a new one) and then 
 * calls a method of that <code>DicomAttrValue</code>.
 */
abstract public class DicomAttrAction
{
    public static final int NONE = 1;

    public static final int REMOVE = 2;

    public static final int REPLACE = 3;

    public static final int ENCRYPT = 4;

    public static final int EMPTY = 5;

    /**
     * Creates a <code>DicomAttrAction</code> for a given type of action. 
     * @param typeOfAction NONE, REMOVE or REPLACE
     * @param value only used and must be non null if the value is replace.  The value
     * can not be null if the typeOfAction is REPLACE.
     * @return non null action corresponding to the type
     */
    public static DicomAttrAction createAction(int typeOfAction, String value)
    {
        DicomAttrAction action = null;
        switch(typeOfAction)
        {
            case NONE:
                action = DicomAttrNoneAction.getInstance();
            break;
            case REMOVE:
                action = DicomAttrRemoveAction.getInstance();
            break;
            case REPLACE:
                action = new DicomAttrReplaceAction(value);
            break;
            default:
                //we should not encounter any other type of actions.  We will catch this
                //return code in one central place.
                throw new DicomAssertion(53599);
        }
        return action;
    }

    /**
     * Returns the type of action that this object performs on performAction and checks in checkAction.
     * 
     * @return NONE, REMOVE, REPLACE, ENCRYPT, EMPTY
     */
    public abstract int getActionType();

    /**
     * Performs an action on an attribute tag within a dataset.  This call
     * will be up with a particular attribute within the DataSet.  If the
     * attribute is a cotainer then the call will pass in a copy of the dataset
     * contained within the container.
     * @param parent the parent dataset
     * @param attrTag the specific attribute that the action was created for.
     * @throws DicomException an error occured performing the action or the 
     * action is not compatible with the data type.
     */
    public abstract void performAction(DicomDataSet parent, DicomAttrTag attrTag)
        throws DicomException;
    
    /**
     * Checks to see if this particular action would work for the particular 
     * attribute within the dataset.
     * @param parent the parent dataset
     * @param attrTag the specific attribute that the action was created for.
     * @return true if the perform action would perform the expected action 
     * @throws DicomException an error occured checking the action
     */
    public abstract boolean checkAction(DicomDataSet parent, DicomAttrTag attrTag)
        throws DicomException;
    
    /**
     * Performs an action on a sequence returned from iterating a value.  This call
     * will be made with a particular attribute and the corresponding sequence.  If the
     * attribute is not a sequence then the call will throw an exception.
     * @param parent the parent value
     * @param index the sequence number the specific attribute that the action was created for.
     * @throws DicomException if an error performing the action occured or the parent is not a sequence
     * type.
     */
    public abstract void performAction(DicomAttrValue parent, int index)
        throws DicomException;

    /**
     * Checks to see if this particular action would work for the particular 
     * attribute and sequence within the value.
     * @param parent the parent value
     * @param seqNum sequence number the specific attribute that the action was created for.
     * @return true if the perform action would perform the expected action 
     * @throws DicomException an error occured checking the action
     */
    public abstract boolean checkAction(DicomAttrValue parent, int seqNum)
        throws DicomException;
}
