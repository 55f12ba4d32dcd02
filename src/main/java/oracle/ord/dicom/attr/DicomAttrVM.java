/*
 * Turns a value multiplicity string into a lower bound, an upper bound and a step, and checks
 * value counts against them. createVM keeps one shared instance per distinct raw string, and the
 * private constructor runs parse and then checks the bounds. isValid and toString only read the
 * three fields that parse has filled in.
 */
package oracle.ord.dicom.attr;

import java.util.HashMap;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.util.DicomUtil;

/**
 * DICOM value multiplicity
 */
public class DicomAttrVM
{
  /* internal attributes */
  int m_low = 0; 
  int m_high = 0; 
  int m_multiplier = 1;

  private static final int MAX_INT = Integer.MAX_VALUE;

  /* created VM array (if some VM object is already exist it will not be created)*/
  private static HashMap<String, DicomAttrVM> s_known_vms = null;  
  static
  {
     s_known_vms = new HashMap<String, DicomAttrVM>();
  }

  /**
   * The cache key is the untrimmed input, so " 1-3" and "1-3" get separate instances. A string
   * that fails to parse throws here and is not cached.
   */
  public static DicomAttrVM createVM(String vmString) throws DicomException
  {
    DicomAttrVM vm = s_known_vms.get(vmString);
    if (vm == null)
    {
      vm = new DicomAttrVM(vmString);
      s_known_vms.put(vmString, vm);
    }
    return vm;
  }

  private DicomAttrVM(String vmString) throws DicomException
  {    
    // parse must succeed and the bounds must be ordered. For example, "3-1" parses to low 3 and
    // high 1, so it is rejected with code 53123.
    if (parse(vmString) && m_low >= 0 && m_high >= 0 && m_multiplier >= 0 && m_low <= m_high )
      return;
    else
      throw new DicomException("Invalid value multiplicity string", 53123);
  }

  /**
   * A count of zero is always accepted. Otherwise the count must lie in range and be a multiple of
   * the step. For "2-2n", 4 passes, but 3 fails because 3 % 2 != 0.
   */
  public boolean isValid(int valsnumber)
  {
    if (valsnumber == 0)
      return true;
    if (valsnumber >= m_low && valsnumber <= m_high && valsnumber % m_multiplier == 0)
      return true;
    return false;
  };

  /**
   * When the step is not 1, it is printed before both bounds. For example, "2-2n" prints as
   * "2x2-2xn", and "n" prints as "1-n".
   */
  public String toString()
  {
    String result = "";
    if (m_multiplier != 1)
    {
      result += Integer.toString(m_multiplier);
      result += "x";
    }

    if ( m_low == MAX_INT )
      result += "n";
    else
      result += Integer.toString(m_low);
    result += "-";
    
    if (m_multiplier != 1)
    {
      result+= Integer.toString(m_multiplier);
      result +="x";
    }

    if (m_high == MAX_INT)
      result += "n";
    else
      result += Integer.toString(m_high);

    return result;
  }

  /**
   * returns true if the lower VM limit is greater than one
   */
  public boolean isVector()
  {
    return m_low > 1;
  }

  private boolean parse(String vmString)
  {
    try
    {
      if (DicomUtil.nullOrEmpty(vmString)) return false;

      vmString = vmString.trim(); //cuts the leading and trailing spaces

      if (vmString.length() < 1) return false;

      if (vmString.length() == 1 && vmString.equals("n"))
      {
        m_low = 1;
        m_high = MAX_INT;
        m_multiplier = 1;
        return true;
      }

      int posn = vmString.indexOf('-');
      // With no dash, "3n" gives low 3, high MAX_INT and step 3. A plain "6" gives low and high
      // both 6 with step 1.
      if (posn == -1)
      {
        //String without "-", parse the case "3n" and then the case "6"
        if (vmString.indexOf('n') == 1)
        {
          try
          { 
            m_low = Integer.parseInt(vmString.substring(0,vmString.length()-1)); 
            m_high = MAX_INT;
            m_multiplier = m_low;
            return true;
          }
          catch (java.lang.NumberFormatException e)
          {
            return false;
          }
        }
        else
        {
          try { m_high = m_low = Integer.parseInt(vmString); m_multiplier = 1; return true; }
          catch (java.lang.NumberFormatException e) { return false; }
        }
      }
      // The text before the dash must be an integer. So "-1" leaves an empty low part and parsing
      // fails.
      String lowPart = vmString.substring(0,posn);
      String maxPart = vmString.substring(posn+1,vmString.length());

      try { m_low = Integer.parseInt(lowPart); }
      catch (java.lang.NumberFormatException e) { return false;}

      if (maxPart.length() == 1 && maxPart.equals("n"))
      {
        m_high = MAX_INT;
        m_multiplier = 1;
        return true;
      }
      else if (maxPart.indexOf('n') == 1)
      {
        // For "2-2n", the digits before the 'n' become the step, and high becomes MAX_INT.
        try
        { 
          m_high = MAX_INT;
          m_multiplier = Integer.parseInt(maxPart.substring(0,maxPart.length()-1));
          return true;
        }
        catch (java.lang.NumberFormatException e)
        {
          return false;
        }
      }
      else
      {
        try
        { 
          m_high = Integer.parseInt(maxPart);
          m_multiplier = 1;
          return true;
        }
        catch (java.lang.NumberFormatException e) {}
      }
    }
    catch (Throwable e) {}  
    return false;
  }
}
