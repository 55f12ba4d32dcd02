package oracle.ord.dicom.ct;

/**
 * A predicate id - invoke path pair.
 * <p>
 * The invoke path is used to support invoking different macro bodies for a
 * particular macro name.
 */
class PredInvokePathPair
{
  private Integer m_pid;

  private InvokePath m_invokePath = null;

  /**
   * 
   * @param pid the predicate id
   * @param invokePath can be null
   */
  PredInvokePathPair(int pid, InvokePath invokePath)
  {
    m_pid = Integer.valueOf(pid);

    m_invokePath = invokePath;
  }

  Integer getPid()
  {
    return m_pid;
  }

  InvokePath getInvokePath()
  {
    return m_invokePath;
  }

  /**
   * @param ip InvokePath
   */
  void setInvokePath(InvokePath ip)
  {
    m_invokePath = ip;
  }

  @Override
  public String toString()
  {
    return "{" + m_pid + ", " + m_invokePath + "}";
  }

}
