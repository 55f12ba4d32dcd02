package oracle.ord.dicom.ct;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Invoke path of a macro name: the list of ids of the predicates defining
 * the macros that are invoked, innermost first.
 * <p>
 * For instance, the invoke path 4->3->1 for a macro PSname "ovly" means that
 * the macro defined with id=4 is used first, then the macro defined with
 * id=3, then the macro defined with id=1.
 */
class InvokePath
{
  private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.ct.InvokePath");

  /**
   * name of the macro
   */
  private String m_psName;

  /**
   * ids of the invoked macro predicates; null if there are none
   */
  private int m_invokeList[] = null;

  /**
   * For each invoked macro id, whether the macro is invoked from another rule.
   */
  private Hashtable<Integer, Boolean> m_macroInvokedFromAnotherRule = null;

  /**
   * cached hash code, 0 if not yet computed
   */
  private int m_hash = 0;

  InvokePath(String psName, int compileTimeMacroId, String predSpecStr, InvokePath ip)
  {
    m_psName = psName;
    processInvokePath(compileTimeMacroId, ip, predSpecStr);

    if (s_logger.isLoggable(Level.FINEST))
      s_logger.finest("constructed invoke path " + toString());
  }

  InvokePath(String psName)
  {
    m_psName = psName;
  }

  /**
   * @see #m_macroInvokedFromAnotherRule
   * @param macroId
   * @return whether the macro is invoked from another rule
   */
  boolean macroInvokedFromAnotherRule(int macroId)
  {
    return m_macroInvokedFromAnotherRule.get(macroId);
  }

  /**
   * Builds the invoke list from the "/"-separated entries of predSpecStr, each
   * of the form "dataType,op,id", followed by the invoke list of ip.
   * 
   * @param compileTimeMacroId compile time macro id
   * @param ip invoke path to append, may be null
   * @param predSpecStr predicate spec
   */
  private void processInvokePath(int compileTimeMacroId, InvokePath ip, String predSpecStr)
  {

    if (s_logger.isLoggable(Level.FINEST))
        s_logger.finest("constructing invoke path from " + ip + " and "
            + predSpecStr);

    ArrayList<Integer> invokedMacroIdList = new ArrayList<Integer>();
    String[] invokePathInfo = predSpecStr.split("/");

    int invSize = 0;
    for (int i = 0; i < invokePathInfo.length; i++)
    {
      String pi = invokePathInfo[i];
      /* dataType, operator, invoked macro id */
      String[] invokePathInfoStack = pi.split(",");
      if (invokePathInfoStack.length == 3)
      {
        if (invokePathInfoStack[1].equals(String.valueOf(16)))
        {
          // the last entry may name the compile time macro itself, which is
          // not put into the invoke list
          if (i != invokePathInfo.length -1 ||
              !Integer.valueOf(invokePathInfoStack[2]).equals(compileTimeMacroId))
          {
            invokedMacroIdList.add(Integer.valueOf(invokePathInfoStack[2]));
            invSize++;
          }
        }
        else if (i != 0 && invokePathInfoStack[1].equals(String.valueOf(15)))
        {
          // -1 marks that the following macros are invoked from another rule
          invokedMacroIdList.add(-1);
        }
      }
    }

    if (ip != null && ip.m_invokeList != null && ip.m_invokeList.length != 0 || invokedMacroIdList.size() != 0)
    {
      if (invokedMacroIdList.size() == 0)
      {
        // nothing invoked here, copy the given invoke path
        m_invokeList = new int[ip.m_invokeList.length];
        for (int i=0; i<ip.m_invokeList.length; i++)
          m_invokeList[i] = ip.m_invokeList[i];
        m_macroInvokedFromAnotherRule = new Hashtable<Integer, Boolean>(ip.m_macroInvokedFromAnotherRule);
        return;
      }

      if (ip != null && ip.m_invokeList != null && ip.m_invokeList.length != 0)
      {
        int size = ip.m_invokeList.length;

        m_invokeList = new int[size + invSize];
        boolean macroInvokedFromAnotherRule = ip.m_macroInvokedFromAnotherRule.get(ip.m_invokeList[0]).booleanValue();

        m_macroInvokedFromAnotherRule = new Hashtable<Integer, Boolean>(ip.m_macroInvokedFromAnotherRule);

        // fill [0, invSize)
        processInvokes(invokedMacroIdList, invSize, macroInvokedFromAnotherRule);

        // copy ip.m_invokeList into [invSize, invSize + size)
        for (int i=0; i<size; i++)
          m_invokeList[invSize + i] = ip.m_invokeList[i];
        return;
      }

      m_invokeList = new int[invSize];
      m_macroInvokedFromAnotherRule = new Hashtable<Integer, Boolean>();
      processInvokes(invokedMacroIdList, invSize, false);
    }
  }

  /**
   * Fills the first invSize slots of m_invokeList with the invoked macro ids
   * in reverse order.
   *
   * @param invokedMacroIdList
   * @param invSize
   * @param ovly initial value of the "invoked from another rule" flag
   */
  private void processInvokes(ArrayList<Integer> invokedMacroIdList, int invSize, boolean ovly)
  {
    int i = 0;
    boolean macroInvokedFromAnotherRule = ovly;
    for (Integer item: invokedMacroIdList)
    {
      int invokedMacro = item.intValue();
      if (invokedMacro != -1)
      {
        m_invokeList[invSize -1 - i] = invokedMacro;
        m_macroInvokedFromAnotherRule.put(Integer.valueOf(invokedMacro), macroInvokedFromAnotherRule);
        i++;
      }
      else
      {
        macroInvokedFromAnotherRule = true;
      }
    }
  }

  /**
   * @return invokePath in array format
   */
  int[] getInvokeList()
  {
    return m_invokeList;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj instanceof InvokePath)
    {
      InvokePath invokePath = (InvokePath)obj;
      if (m_psName == null ?
            invokePath.m_psName != null :
              ! m_psName.equals(invokePath.m_psName))
      {
        return false;
      }

      int[] thatInvokeList = invokePath.m_invokeList;
      int[] thisInvokeList = this.m_invokeList;

      if (thisInvokeList == null)
        return thatInvokeList == null ? true : false;
      if (thatInvokeList == null)
        return thisInvokeList == null ? true : false;
      if (thisInvokeList.length != thatInvokeList.length)
      {
        return false;
      }
      else
      {
        for (int i=0; i < thisInvokeList.length; i++)
        {
          if (thisInvokeList[i] != thatInvokeList[i])
          {
            return false;
          }
        }
      }
    }
    else
    {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode()
  {
    int hash = m_hash;
    if (hash == 0)
    {
      if (m_psName !=  null)
        hash = m_psName.hashCode();
      if (m_invokeList != null)
      {
        for (int i = 0; i < m_invokeList.length; i++)
        {
          hash = 31 * hash + m_invokeList[i];
        }
      }
      m_hash = hash;
    }
    return hash;
  }

  @Override
  public String toString()
  {
    StringBuffer invokePathMapKey = new StringBuffer(m_psName + ":");

    if (m_invokeList != null)
    {
      for (int i = 0; i < m_invokeList.length; i++)
      {
        invokePathMapKey.append("/" + m_invokeList[i] + "(other: " + m_macroInvokedFromAnotherRule.get(Integer.valueOf(m_invokeList[i])) + ")");
      }
    }

    return invokePathMapKey.toString();
  }

}
