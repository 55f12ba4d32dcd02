/*
 * Pairs a colon-separated location label with an attribute value and orders such pairs by the
 * label's numeric parts. getLocations turns a label into an int array, and compareTo walks two
 * arrays position by position, falling back to their lengths so that a label that is a prefix of
 * another sorts first. equals uses the same label comparison, and hashCode hashes the label's
 * numeric parts.
 */
package oracle.ord.dicom.attr;

import java.util.Arrays;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.util.Tuple2;

/** A tuple of a location label and an attribute value */
public class DicomLabeledValue extends Tuple2<String, DicomAttrValue>
                       implements Comparable<DicomLabeledValue> 
{
        
    public DicomLabeledValue(String label, DicomAttrValue attrValue)
    {
        super(label, attrValue);
    }

    public String getLabel()
    {
      return getElem1();
    }
    public DicomAttrValue getAttrValue() 
    {
      return getElem2();
    }
    
    /** ordering for label compares the int number representation of each part
     *  e.g, 0000:0102:0102, is ordered before 0000:0102:0102:0102
     */
    public int compareTo(DicomLabeledValue anotherTuple)
    {
        // Only labels take part in ordering; attribute values are ignored.
        return compareTo(this.getElem1(), anotherTuple.getLabel());
    }
    
    /**Get elems of label in array form 
     *  handling the cases where tuples contains different length
     *  This method simply check if the number at depth is same
     *  loop in one array , whenever different return, loop in another 
     */
    public static int compareTo(String label, String anotherLabel)
    {
        // Both labels are parsed on every call; a part that is neither numeric, empty nor starting
        // with "M" throws a DicomAssertion.
        int[] thisElems = getLocations(label);
        int[] thatElems = getLocations(anotherLabel);
        
        //read null-safe
        if (thisElems == null && thatElems == null )
            return 0;
        //null goes before non-null
        else if (thisElems == null )
            return -1;
        else if (thatElems == null )
            return 1;
        else 
        {
            //loop thru more than entries       
            int thisLen, thatLen;
            
            thisLen = thisElems.length;
            thatLen = thatElems.length;
    
            // Only the shared leading parts are compared element by element.
            int minLen = thisElems.length > thatElems.length? 
                         thatLen :thisLen;
            
            for (int ix = 0; ix < minLen; ix++)
            {
                if (thisElems[ix] != thatElems[ix])
                {
                    // Returns the difference of the first differing part, e.g. 0102 against 0105
                    // gives -3.
                    return thisElems[ix] - thatElems[ix];
                }
            }
            // With an equal prefix the shorter label sorts first, e.g. three parts against four
            // gives -1.
            return thisLen - thatLen;
        }
    }
    
    /** Two labeled values are equal when their labels compare equal
     */
    public boolean equals(Object o)
    {
        return this.compareTo((DicomLabeledValue)o) == 0;
    }
    
    /* we'll hash the tag only. The tv shouldn't be considered here for 
     * hashing.
     */
    public int hashCode() {
      // Only the label's numeric parts are hashed, not the attribute value.
      try
      {
        return Arrays.hashCode(getLocations(this.getElem1()));
      } catch (DicomAssertion e)
      {
        return this.getElem1().hashCode();
      }
    }

    public int[] getLocations() throws DicomAssertion
    {
        return getLocations(this.getElem1());
    }
            
    public static int[] getLocations(String label) throws DicomAssertion
    {
        // split drops trailing empty strings, so "1:2:" yields two parts, while an empty label
        // yields one empty part that parses to 0.
        String[] parts = label.split(":");
        int[] allLocs;
        if (parts == null || parts.length == 0) 
          return null;
        
        allLocs = new int[parts.length];
        for (int i=0; i<allLocs.length; i++) 
        {
          try 
          {
              // empty parts and parts starting with "M" are left as 0
              if (parts[i].trim().length() != 0 && !parts[i].startsWith("M"))
                  allLocs[i] = Integer.parseInt(parts[i]);
          } catch (Throwable t) 
          {
              // Any part that fails to parse makes the whole label invalid.
              throw new DicomAssertion("Invalid label for attribute value",
                                       t, 53599);
          }
        }
        return allLocs;
    }
    
    @Override
    public String toString()
    {
      if (getElem2() != null)
      {
        // A null value is printed as "null" by string concatenation.
        return "<" + getElem1() + " , " + getElem2().toString() + ">";
      }
      else
      {
        return "<" + getElem1() + " , " + getElem2() + ">";
      }
    }
    
}
