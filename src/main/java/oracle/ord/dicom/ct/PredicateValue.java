/*
 * Holds the result of evaluating one predicate. It is either a single boolean or, for wildcard
 * matches, a list of booleans keyed by label, plus a default that fills in labels one list lacks.
 * logical_op merges another value into this one with AND, OR or exclusive or. When both sides are
 * lists, it aligns them label by label through consolidate and pad; not negates the value in
 * place. combine and getValueForAction reduce a list to one boolean by AND. generateValidationMsgs
 * uses that boolean to get the predicate's action messages and fills ${RUNTIME_TAG} from the
 * locator path.
 */
package oracle.ord.dicom.ct;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomLabeledValue;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomLocatorPath;

/**
 * Class for storing predicate values.  The values for
 * a predicate can be a simple boolean value, if no wild
 * cards are involved, or a list of booleans, for wild
 * cards. 
 */

class PredicateValue
{
  private static Logger s_logger = Logger.getLogger(
    "oracle.ord.dicom.ct.PredicateValue");

  /**
   * m_isSimple selects which of m_simpleVal and m_values is current. The other is left stale
   * rather than cleared; only combine nulls m_values.
   */
  private boolean m_isSimple = true;
  private boolean m_simpleVal = false;
  private DicomLocatorPath m_locatorPath = null;
  private ArrayList<PredicateValueElem> m_values = null;
  /**
   * When two lists are aligned in logical_op, this is the value given to any label missing from
   * this list. It is itself combined with the same operator as the values.
   */
  private boolean m_defaultValue = false;
  private boolean m_isDefaultSet = false;

  /**
   * One (label, value) entry of a wildcard result. The copy constructor lets set(PredicateValue)
   * copy entries, so two values never share a mutable element.
   */
  private static class PredicateValueElem
  {
    private String m_label = null;
    private boolean m_val = false;

    private PredicateValueElem(String label, boolean val)
    {
      m_label = label;
      m_val = val;
    }

    private PredicateValueElem(PredicateValueElem pve)
    {
      m_label = pve.m_label;
      m_val = pve.m_val;
    }

    private boolean getValue()
    {
      return m_val;
    }

    private String getLabel()
    {
      return m_label;
    }

    private void setValue(boolean b)
    {
      m_val = b;
    }

    @Override
    public String toString()
    {
      return "<" + m_label + ", " + m_val + ">";
    }
  }


  /**
   * This constructor uses the same boolean as the initial simple value and as the default, so the
   * default is set from the start.
   */
  PredicateValue( boolean b)
  {
    m_isSimple = true;
    m_simpleVal = b;
    m_defaultValue = b;
    m_isDefaultSet = true;
  }

  private boolean getDefaultValue()
  {
    if (m_isDefaultSet)
      return m_defaultValue;
    else
      throw new DicomAssertion("Default value is not set", 
                               53599);
  }
  
  boolean isDefaultSet()
  {
    return m_isDefaultSet;
  }

  void setDefaultValue(boolean b)
  {
    m_isDefaultSet = true;
    m_defaultValue = b;
  }
  
  private boolean isSimple()
  {
    return m_isSimple;
  }

  private boolean getSimpleVal()
  {
    return m_simpleVal;
  }

  private ArrayList<PredicateValueElem> getComplexVal()
  {
    return m_values;
  }
  
  private  DicomLocatorPath getLocatorPath()
  {
    return m_locatorPath;
  }
  
  void setLocatorPath( DicomLocatorPath dlp)
  {
    m_locatorPath = dlp;
  }
  
  /**
   * Copies pv's path, default and current value. A list is copied element by element into a new
   * ArrayList, so later logical_op or not calls on this value leave pv's entries untouched.
   */
  void set( PredicateValue pv)
  {
    m_locatorPath = pv.getLocatorPath();
    m_isDefaultSet = pv.isDefaultSet();
    m_defaultValue = pv.getDefaultValue();

    if (pv.isSimple() )
    {
      m_isSimple = true;
      m_simpleVal = pv.getSimpleVal();
    }
    else
    {
      m_isSimple = false;
      ArrayList<PredicateValueElem> vals = pv.getComplexVal();
      if (vals == null)
        throw new DicomAssertion( "null PredicateValue",
                    53599);

      m_values = new ArrayList<PredicateValueElem>();

      for (int i = 0; i < vals.size(); i++)
        m_values.add( new PredicateValueElem(vals.get(i)));
    }
    
  }

   
  /**
   * Switches to simple mode without clearing m_values. Every reader tests m_isSimple before
   * touching the list.
   */
  void set(boolean value)
  {
    m_isSimple = true;
    m_simpleVal = value;
  }


  void set(DicomLocatorPath dlp, boolean value)
  {
    m_locatorPath = dlp;
    set(value);
  }


  /**
   * The first add after simple mode drops the simple value and starts a fresh list. Later labels
   * are appended in call order, which is the order logical_op walks them in.
   */
  void add(String label, boolean value)
  {
    if (m_isSimple || m_values==null)
    {
      m_isSimple = false;
      m_values = new ArrayList<PredicateValueElem>();
    }

    m_values.add( new PredicateValueElem( label, value));
  }


  // op: 1 = AND, 2 = OR, 4 = exclusive or
  void logical_op(int op, PredicateValue pv)
  {
    if ( pv == null)
        throw new DicomAssertion( "null PredicateValue", 
                        53599);
    if ( ! m_isDefaultSet)
        throw new DicomAssertion( "Default value is not set", 
                        53599);
    
    // Defaults are combined first; the padding in the two-list case below uses this value's
    // default as it was before combining, kept in mDefault. Example: AND of defaults true and false
    // makes m_defaultValue false before any entry is inserted.
    boolean bDefault = pv.getDefaultValue();
    boolean mDefault = m_defaultValue;

    switch (op)
    {
      case 2:
        m_defaultValue = m_defaultValue || bDefault;
        break;

      case 4:
        m_defaultValue = m_defaultValue != bDefault;
        break;

      case 1:
        m_defaultValue = m_defaultValue && bDefault;
        break;

      default:
        throw new DicomAssertion( "Unrecognized operator " + op, 
                        53599);
    }
    
    boolean pvIsSimple = pv.isSimple();

    if (m_isSimple && pvIsSimple)
    // both are simple
    {
      boolean pvVal = pv.getSimpleVal();
      switch (op)
      {
        case 2:
          m_simpleVal = m_simpleVal || pvVal;
        break;
        
        case 4:
          m_simpleVal = m_simpleVal != pvVal;
        break;

        case 1:
          m_simpleVal = m_simpleVal && pvVal;
        break;

        default:
          throw new DicomAssertion( "Unrecognized operator " + op, 
                          53599);
      }
    }
    // else do the wild card op
    else if (pvIsSimple)
    {
      boolean pvVal = pv.getSimpleVal();

      for (int i = 0; i < m_values.size(); i++)
      {
        PredicateValueElem elem = m_values.get(i);
        boolean b = elem.getValue(); 
        switch (op)
        {
          case 2:
            b = b || pvVal;
          break;
          
          case 4:
            b = b != pvVal;
          break;

          case 1:
            b = b && pvVal;
          break;

          default:
            throw new DicomAssertion( "Unrecognized operator " + op, 
                            53599);
        }
        elem.setValue(b);
      }
    }
    // else all wild card operators
    else
    {
      // pvValues is pv's own list, not a copy. The alignment below therefore inserts into pv and
      // consolidates pv as well.
      ArrayList<PredicateValueElem> pvValues = pv.getComplexVal();
      int pvLength = pvValues.size();
      // if *this* value is simple,  make it into a list
      if (m_isSimple)
      {
        // The new list takes pv's labels, each combined with this simple value. pv's entries are
        // only read.
        m_values = new ArrayList<PredicateValueElem>(pvLength);
        for (int i = 0; i < pvLength; i++)
        {
          PredicateValueElem elem = (PredicateValueElem) pvValues.get(i);
          String elemLabel = elem.getLabel();
          boolean b = elem.getValue();
          switch (op)
          {
            case 2:
              b = b || m_simpleVal;
            break;
            
            case 4:
              b = b != m_simpleVal;
            break;

            case 1:
              b = b && m_simpleVal;
            break;

            default:
              throw new DicomAssertion( "Unrecognized operator " + op, 
                              53599);
          }

          m_values.add(new PredicateValueElem( elemLabel, b));
        }

        m_isSimple = false;
      
        return;
      }

      int mLength = m_values.size();
      // both are lists, have to build
      //   look for wild card matches
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.finest("Preparing the lists for " +
                        m_locatorPath.toString() + " " +
                        pv.getLocatorPath().toString() );
      // Walks both lists in step, with i and j always equal. Equal labels just advance. When one
      // label is a prefix of the other, the run with longer labels is collapsed to the shorter
      // label. Otherwise the label that compareTo orders first is inserted into the other list
      // with that list's default. After each step, m_values[i] and pvValues[j] carry the same
      // label.
      int i = 0;
      int j = i;
      for (; (i < m_values.size()) && (j < pvValues.size()); i++, j++)
      {
        String mLabel = m_values.get(i).getLabel();
        String pvLabel = ((PredicateValueElem) pvValues.get(j)).getLabel();
        
        if (mLabel.equals(pvLabel))
          continue;
        else if (mLabel.startsWith(pvLabel)) // try to consolidate m_values
        {
          // Example: m_values labels a1, a2, b against pv label a. The entries a1 and a2 become
          // one entry a whose value is their AND.
          consolidate( m_values, i, pvLabel);
        }
        else if (pvLabel.startsWith(mLabel)) // try to consolidate pvValues
        {
          consolidate( pvValues, j, mLabel);
        }
        else
        {
          if (s_logger.isLoggable(Level.FINEST))
            s_logger.finest("Handling labels " + mLabel + " " + pvLabel);
          // gt is the result of comparing mLabel with pvLabel
          int gt = DicomLabeledValue.compareTo(mLabel, pvLabel);
          // gt < 0 means mLabel orders first, so pv receives an mLabel entry holding pv's default.
          // gt > 0 is the mirror case, using this value's default from before combining.
          if (gt < 0)
          {
            pvValues.add(j, new PredicateValueElem(mLabel, pv.getDefaultValue()));
            if (s_logger.isLoggable(Level.FINEST))
              s_logger.finest("adding to pvValues: " + mLabel + " " + 
                              pv.getDefaultValue());  
          }
          else if (gt > 0)
          {
            m_values.add(i, new PredicateValueElem(pvLabel, mDefault));
            if (s_logger.isLoggable(Level.FINEST))
              s_logger.finest("adding to m_values: " + pvLabel + " " + 
                              mDefault);  
          }
          else 
          {
            // something is seriously wrong 
            throw new DicomAssertion("labels are same" +
              mLabel + " " + pvLabel, 53599);
          }
        }
      }
      // The loop stops when either list runs out. The remaining labels of the longer list are
      // appended to the shorter one, each with the shorter list's default.
      if ( (i == m_values.size()) && (j == pvValues.size()))
      {
        ; // nothing to do
      }
      else 
      {
        if ( i < m_values.size())
        {
          pad(pvValues, m_values, i, pv.getDefaultValue());
        }
        else if (j < pvValues.size())
        {
          pad(m_values, pvValues, j, mDefault);
        }
        else
        {
          throw new DicomAssertion("both lists still have elements: " 
                                   +i + " " + j, 
                                   53599);
        }
      }
      if (s_logger.isLoggable(Level.FINEST)) {
        s_logger.finest("m_values: " + this.toString());
        s_logger.finest("pvValues: " + pv.toString());
      }

      // Alignment must leave both lists the same length with matching labels at each index;
      // anything else is an assertion failure.
      int mSize = m_values.size();
      int pvSize = pvValues.size();

      if (mSize != pvSize)
        throw new DicomAssertion("lengths are different for  wildcard op (" +
                                 op + "): " + mSize + " " + pvSize,
                                 53599);
      // Results are written into this value's entries; pv's entries keep their aligned values.
      for (i = 0; i < mSize; i++)
      {
        PredicateValueElem elem0 = m_values.get(i);
        PredicateValueElem elem1 = (PredicateValueElem) pvValues.get(i);
        if (! elem0.getLabel().equals(elem1.getLabel()))
          throw new DicomAssertion("labels do not match for wildcard op (" +
                                   op + "): " + elem0.getLabel() + " " + 
                                   elem1.getLabel(),
                                   53599);
        boolean b0 = elem0.getValue();
        boolean b1 = elem1.getValue();
        boolean b;
        switch (op)
        {
          case 2:
            b = b0 || b1;
          break;
          
          case 4:
            b = b0 != b1;
          break;

          case 1:
            b =  b0 && b1;
          break;

          default:
            throw new DicomAssertion( "Unrecognized operator " + op, 
                            53599);
        }
        elem0.setValue(b);
      }
    }
  }

  /**
   * Starting at index i, ANDs the values of consecutive entries whose labels start with label and
   * replaces that run with one entry named label. The caller has already checked that the entry at
   * i starts with label. Example: (a1,true),(a2,false),(b,true) with label a becomes
   * (a,false),(b,true). An entry inside the run whose label equals label exactly is an assertion
   * failure.
   */
  private void consolidate( ArrayList<PredicateValueElem> values, int i, 
                            String label )
  {
     PredicateValueElem elem = values.get(i);
     String str = elem.getLabel();
     if (s_logger.isLoggable(Level.FINEST))
       s_logger.finest("consolidating target: " + label);
     int j = i;
     boolean val = true;
     while (str.startsWith(label))
     {
       if (s_logger.isLoggable(Level.FINEST))
         s_logger.finest("consolidating: " + str);
       val = elem.getValue() && val;
       if (++j >= values.size() )
         break;
       elem = values.get(j);
       str = elem.getLabel();
       if ( str.equals(label) )
       {
         throw new DicomAssertion("The labels equals during consolidating " + 
                                   label + " " + str, 
                                   53599);
       }
       
     }
     values.subList(i,j).clear();
     values.add(i, new PredicateValueElem(label, val));
  }

  /**
   * Appends to toPad one entry for each label of source from index from onward, each entry holding
   * val.
   */
  private void pad(ArrayList<PredicateValueElem> toPad, 
                   ArrayList<PredicateValueElem> source, int from, boolean val)
  {
    for (int i = from; i < source.size(); i++)
    {
      String label = source.get(i).getLabel();
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.finest("padding: " + label + " " + val);
      toPad.add(new PredicateValueElem(label, val)); 
    }
  }

  /**
   * The default is negated as well, so padding in a later logical_op uses the negated default.
   */
  void not()
  {
    if ( ! m_isDefaultSet)
        throw new DicomAssertion( "Default value is not set", 
                        53599);
    m_defaultValue = ! m_defaultValue;
    
    if (m_isSimple)
    {
      m_simpleVal = ! m_simpleVal;
      return;
    }

    for (int i = 0; i < m_values.size(); i++)
    {
      PredicateValueElem elem = m_values.get(i);
      elem.setValue(! elem.getValue());
    }
  }

  /**
   * Only a simple value can give true here or in isTrue. A list value gives false from both.
   */
  boolean isFalse()
  {
    if (m_isSimple)
    {
      if ( m_simpleVal == false)
        return true;
    }
    return false;
  }    


  boolean isTrue()
  {
    if (m_isSimple)
    {
      if ( m_simpleVal == true)
        return true;
    }
    return false;
  }


  /**
   * Reduces a list to the AND of its entries and keeps that as the simple value, discarding the
   * labels. An empty list gives true. Example: entries true, false, true give false.
   */
  boolean combine()

  {
    if (s_logger.isLoggable(Level.FINEST))
      s_logger.finest(this.toString());
    if (m_isSimple)
      return m_simpleVal;

    boolean retVal = true;
    for (int i = 0; i < m_values.size(); i++)
    {
      retVal = retVal && m_values.get(i).getValue();
    }
    // save it
    m_isSimple = true;
    m_simpleVal = retVal;
    m_values = null;

    return retVal;
  }

  /**
   * Same AND reduction as combine, but the list is kept, so generateValidationMsgs can still read
   * the labels afterwards.
   */
  private boolean getValueForAction()
  {
    if (m_isSimple)
      return m_simpleVal;

    boolean retVal = true;
    for (int i = 0; i < m_values.size(); i++)
    {
      retVal = retVal && m_values.get(i).getValue();
    }
    return retVal;
  }


  LinkedHashMap<String, String>
  generateValidationMsgs(CtPredicate pr) throws DicomException
  {
    boolean val = this.getValueForAction();

    // pr.getAction receives the reduced boolean, so the messages chosen follow the overall result
    // rather than single entries.
    LinkedHashMap<String, String> map = pr.getAction(val);
    // map's size is > 0 if user has defined action message 
    // in CT doc, otherwise map.size() == 0
    if (map != null && map.size() > 0 && 
        pr.needProcessActionMsgs() && m_locatorPath != null)
    {
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.finest("need to generate runtime message using locator path " + 
                         m_locatorPath);
      LinkedHashMap<String, String> rMap = new LinkedHashMap<String, String>();
      String currentPathStr = m_locatorPath.toString();
      // a simple value uses the locator path itself
      if (m_isSimple)
      {
        for (String key : map.keySet())
        {
          String str = (String) map.get(key);
          // replace ${RUNTIME_TAG} with the locator path
          if (str.indexOf("${RUNTIME_TAG}") >= 0)
          {
            String pStr = str.replaceAll("\\$\\{RUNTIME_TAG\\}", currentPathStr);
            rMap.put(key, pStr);
          }
          else
          {
            rMap.put(key, str);
          }
        }
        return rMap;
      }
      // find out the location of the true value
      StringBuilder sb = new StringBuilder("");
      // For a list, ${RUNTIME_TAG} becomes the locator paths, each followed by a space, built from
      // every label whose value equals the reduced result. Example: with result false and entries
      // (x,true),(y,false), only the path made from y appears.
      for (int i = 0; i < m_values.size(); i++)
      {
        PredicateValueElem elem = m_values.get(i);
        String label = elem.getLabel();
        boolean b = elem.getValue();
        // b will be the same as val, 
        // either true for generating true message, or false for false message
        if (b == val)
        {
          DicomLocatorPath dlp = DicomLocatorPath.
            createLocatorPath(label, m_locatorPath);
          if (s_logger.isLoggable(Level.FINEST))
            s_logger.finest("current locator path for " + m_locatorPath + 
                            " with label " + label + " is " + dlp.toString());
          sb.append(dlp.toString() + " ");
        }
      }

      // The result goes into a new map rMap, so the map from pr keeps its ${RUNTIME_TAG}
      // placeholders.
      for (String key : map.keySet())
      {
        String str = (String) map.get(key);
        // try to see if there is ${RUNTIME_TAG}, use regular expression
        if (str.indexOf("${RUNTIME_TAG}") >= 0)
        {
          String pStr = str.replaceAll("\\$\\{RUNTIME_TAG\\}", sb.toString());
          rMap.put(key, pStr);
        }
        else
        {
          rMap.put(key, str);
        }
      }
      return rMap;
    }
    else
    {
      return map;
    }
  }

  @Override
  public String toString() 
  {
    // The output gives the locator path, then the simple value or each <label, value> entry, then
    // the default.
    StringBuffer sb = new StringBuffer();
    sb.append("[locator path: " + m_locatorPath + "]");
    if (m_isSimple)
    {
      sb.append(" " + m_simpleVal);
    }
    else
    {
      sb.append(" ");
      for (int i = 0; i < m_values.size(); i++)
      {
        sb.append(" " + m_values.get(i).toString());
      }
    }
    sb.append(" (default value is " + m_defaultValue + ")");
    return sb.toString();
  }
}
