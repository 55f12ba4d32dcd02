/*
 * Holds the single in-memory attribute dictionary. Entries are split into standard ones (definer
 * "DICOM") and private ones, and each is stored as a simple tag, a wildcard tag, or, for private
 * entries only, a tag range. The two add overloads fill it: the first routes each DicomDictAttr by
 * isStandard and its wildcard flag. getDictAttr then searches the matching stores in a fixed
 * order. The two getAll methods turn every entry into a DicomAttrTag, throw on duplicates and
 * cache the result, while size and print walk all five stores.
 */
package oracle.ord.dicom.repos;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.util.RegexMap;

public class DicomDict 
{
    private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.repos.DicomDict");
    
    /**
     * Standard simple entries keyed by tag and definer together; adding an entry with an existing
     * key replaces the old one.
     */
    HashMap<AttrPair, DicomDictAttr>             m_stdSimpleAttrMap; 
    /**
     * Standard wildcard entries keyed by their regex source, such as
     * "60[0-9a-fA-F][0-9a-fA-F]0010", while getDictAttr queries this map with the raw tag string.
     */
    RegexMap<DicomDictAttr>                      m_stdWildcardAttrMap;
    HashMap<AttrPair, DicomDictAttr>             m_prvSimpleAttrMap;
    /**
     * Private wildcard entries grouped into one RegexMap per definer name; the LinkedHashMap keeps
     * definers in insertion order, which fixes the order in which print and the private tag set
     * visit them.
     */
    LinkedHashMap<String, RegexMap<DicomDictAttr>> m_prvWildcardAttrDefinerMap;
    /**
     * Private range entries, searched one by one in insertion order, so the earliest added range
     * that contains a tag is the one returned.
     */
    List<DicomDictAttrRange>       m_prvRangeAttrList;
    /**
     * Lazily built tag sets; null means the set has not been built yet.
     */
    HashSet<DicomAttrTag>  m_stdAttrSet = null;
    HashSet<DicomAttrTag>  m_prvAttrSet = null; 
    
    /**
     * The only instance, since the constructor is private and clone throws.
     */
    private static DicomDict m_dicomDict = new DicomDict(); 
    
    static DicomDict getDicomDict() { return m_dicomDict; }
    /**
     * Swaps in a new empty dictionary; any reference obtained earlier from getDicomDict still
     * points at the old contents.
     */
    static void      clear() {  m_dicomDict = null;  m_dicomDict = new DicomDict();  }
    private DicomDict()
    {
        m_stdSimpleAttrMap          = new HashMap<AttrPair, DicomDictAttr>();
        m_stdWildcardAttrMap        = new RegexMap<DicomDictAttr>();
        m_prvSimpleAttrMap          = new HashMap<AttrPair, DicomDictAttr>();
        m_prvWildcardAttrDefinerMap = new LinkedHashMap<String, RegexMap<DicomDictAttr>>();
        m_prvRangeAttrList          = new ArrayList<DicomDictAttrRange>();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    /**
     * Built on the first call and cached, so later calls return the same set. Wildcard entries
     * become tags with their X digits set to 0, so "60XX0010" gives the same tag as a simple
     * "60000010". If both exist, the second add returns false and the method throws.
     */
    public Set<DicomAttrTag> getAllStdSimpleAttrTags()
    {
        if (m_stdAttrSet != null)  return m_stdAttrSet;  
        
        int size = m_stdSimpleAttrMap.size() + m_stdWildcardAttrMap.size();
        HashSet<DicomAttrTag> stdAttrSet = new HashSet<DicomAttrTag>(size);
        
        for (DicomDictAttr a : m_stdSimpleAttrMap.values())
          if( !stdAttrSet.add(a.createDicomAttrTag()) ) throw new DicomRuntimeException("Std Attrs not unique", 53115);
        
        for (DicomDictAttr a : m_stdWildcardAttrMap.values())
          if( !stdAttrSet.add(a.createDicomAttrTag()) )  throw new DicomRuntimeException("Std Attrs not unique", 53115);
       
        m_stdAttrSet = stdAttrSet;
        return stdAttrSet;
    }
    /**
     * Works like the standard set, but over the simple, per-definer wildcard and range stores.
     * Wildcard digits are filled with 1 instead of 0, and a range contributes the tag of its
     * start. Any duplicate throws.
     */
    public Set<DicomAttrTag> getAllPrvSimpleAttrTags()
    {
        if (m_prvAttrSet != null)  return m_prvAttrSet;
        
        int size = m_prvSimpleAttrMap.size() + getSize(m_prvWildcardAttrDefinerMap) + m_prvRangeAttrList.size();
        
        HashSet<DicomAttrTag> prvAttrSet = new HashSet<DicomAttrTag>(size);
         
        for (DicomDictAttr a : m_prvSimpleAttrMap.values())
          if( !prvAttrSet.add(a.createDicomAttrTag()) ) throw new DicomRuntimeException("Prv Attrs not unique", 53117);
          
        for (RegexMap<DicomDictAttr> aMap : m_prvWildcardAttrDefinerMap.values())
          for (DicomDictAttr a : aMap.values())
            if ( !prvAttrSet.add(a.createDicomAttrTag()) ) throw new DicomRuntimeException("PRV Attrs not unique", 53117);

        for (DicomDictAttrRange aRange : m_prvRangeAttrList)
          if ( !prvAttrSet.add(aRange.createDicomAttrTag()) ) throw new DicomRuntimeException("PRV Attrs not unique", 53117);

        m_prvAttrSet = prvAttrSet;
        return prvAttrSet;
    }
    
    /**
     * Routes one entry to one of four stores by definer and wildcard flag, after DicomDoc has
     * checked the entry, its definer and its tag. The cached tag sets are not rebuilt, so entries
     * added after a getAll call are missing from the set it cached.
     */
    void add(DicomDictAttr dictAttr)
    {
      DicomDoc.checkNull(dictAttr, "dictAttr");
      DicomDoc.assertStr(dictAttr.getDefinerName(), "dictAttr.getDefinerName()");
      DicomDoc.assertStr(dictAttr.getDictTag(),     "dictAttr.getDictTag()");
      
      if (dictAttr.isStandard())
      {
          // The key is the regex source rather than the raw tag, so two wildcards with the same
          // pattern replace each other.
          if( dictAttr.isWildcardTag() )  m_stdWildcardAttrMap.put(dictAttr.getRegExTagPattern().pattern(), dictAttr);
          else if( dictAttr.isSimpleTag() )  m_stdSimpleAttrMap.put( new AttrPair(dictAttr.getDictTag(), dictAttr.getDefinerName()), dictAttr);
          else throw new DicomAssertion("Dictionary attribute not simple or wildcard", 53126);
      }
      else
      {
          AttrPair key = new AttrPair(dictAttr.getDictTag(), dictAttr.getDefinerName()); 
          
          if( dictAttr.isWildcardTag() )    putPrvWildcardAttr(dictAttr.getRegExTagPattern().pattern(), dictAttr);
          else if (dictAttr.isSimpleTag())
              m_prvSimpleAttrMap.put(key, dictAttr);
          else throw new DicomAssertion("Dictionary attribute not simple or wildcard", 53126);
      }
    }
    
    /**
     * Range entries are appended without the checks done above, and duplicates are kept.
     */
    void add(DicomDictAttrRange dictAttr)
    {
      m_prvRangeAttrList.add(dictAttr);
    }
    
    /**
     * Total across all five stores, with each definer's wildcard map summed through getSize.
     */
    public int size() 
    { 
        return m_stdSimpleAttrMap.size() + 
               m_stdWildcardAttrMap.size() +
               m_prvSimpleAttrMap.size() + 
               getSize(m_prvWildcardAttrDefinerMap) +
               m_prvRangeAttrList.size();
    }
   
    /**
     * Looks up a tag for one definer, and a null definer throws. For "DICOM" it tries the exact
     * key, then the wildcard map, and returns the wildcard result even when that is null. For
     * other definers it tries the exact key, then that definer's wildcard map, then each range in
     * order, and returns null when nothing matches.
     */
    DicomDictAttr getDictAttr(String tag, String definer)
    {
        DicomDoc.checkNull(tag, "tag");
        
        if( definer == null )
          throw new DicomAssertion("Found null definer name for attribute name", 53016);
     
        DicomDictAttr aDictAttr;
        
        if( definer.equals("DICOM") )
        {
            DicomDoc.assertMap(m_stdSimpleAttrMap,   "m_stdSimpleAttrMap");
            DicomDoc.assertMap(m_stdWildcardAttrMap, "m_stdWildcardAttrMap");
            
            AttrPair key = new AttrPair(tag, definer);
            
            if (m_stdSimpleAttrMap.containsKey(key))   return m_stdSimpleAttrMap.get(key);
            else   return m_stdWildcardAttrMap.get(tag); 
        }
        else
        {
            AttrPair pair = new AttrPair(tag, definer);
            if (m_prvSimpleAttrMap.containsKey(pair))                
            {  aDictAttr = m_prvSimpleAttrMap.get(pair);    }
            else
            {
                RegexMap<DicomDictAttr> a; 
                a = m_prvWildcardAttrDefinerMap.get(definer);
                
                if( a != null ) 
                {
                    aDictAttr = a.get(tag); // aDictAttr is null if a.get() returns null
                    if( aDictAttr != null ) return aDictAttr;
                }
                
                // try the range array
                for(int i=0; i<m_prvRangeAttrList.size(); i++)
                {
                    DicomDictAttrRange tmpAttr = m_prvRangeAttrList.get(i);
                    // contains builds the start, end and queried tags using the definer passed in
                    // here.
                    if( tmpAttr.contains(tag, definer) ) return tmpAttr;
                }
                
                return null;
            }
        }
        
        return aDictAttr;
    }
    
    /**
     * The definer's RegexMap is created on first use, so each definer in the outer map has at
     * least one entry put into it.
     */
    private void putPrvWildcardAttr(String regexTag, DicomDictAttr dictAttr)
    {
        String definer = dictAttr.getDefinerName();
        
        RegexMap<DicomDictAttr> a = m_prvWildcardAttrDefinerMap.get(definer);
        
        if( a == null )  // set up new hash map
        { a = new RegexMap<DicomDictAttr>(); m_prvWildcardAttrDefinerMap.put(definer, a); }
        a.put(regexTag, dictAttr);
        
    }
    
    /**
     * Sums the sizes of the inner maps; for example, two definers holding 3 and 2 wildcards give
     * 5, and an empty outer map gives 0.
     */
    private static <T, V> int getSize(Map<?, ? extends Map<T,V>> map) 
    { 
      int size=0;
      for( Map<T,V> aMap : map.values())
         size = size + aMap.size();
      return size;
    }
   
   /**
    * Writes five sections, each with its own header line; entries from the HashMaps come out in no
    * fixed order.
    */
   void print(PrintWriter out)
   {
      Iterator<AttrPair> iter = m_stdSimpleAttrMap.keySet().iterator();
      DicomDictAttr  dictAttr=null;
      
      out.println("STANDARD TAGS: simple");
      out.println("TAG  DEFINER VR   VM  isRetired isWildcard  definerUid  datatypeName");
      while( iter.hasNext() ) 
      {          
          dictAttr = m_stdSimpleAttrMap.get(iter.next());         
          dictAttr.print(out);
      }
  
      out.println("STANDARD TAGS: wildcard");
      out.println("TAG  DEFINER VR   VM  isRetired isWildcard  definerUid  datatypeName");
      for( DicomDictAttr a : m_stdWildcardAttrMap.values())
          a.print(out);
 
      out.println("PRIVATE TAGS: Simple");
      out.println("TAG  DEFINER VR   VM  isRetired isWildcard  definerUid  datatypeName");
      iter = m_prvSimpleAttrMap.keySet().iterator();
      while( iter.hasNext() ) 
      {          
        dictAttr = m_prvSimpleAttrMap.get(iter.next());        
        dictAttr.print(out);
      }

      out.println("PRIVATE TAGS: Wildcard");
      out.println("TAG  DEFINER VR   VM  isRetired isWildcard  definerUid  datatypeName");
      for( RegexMap<DicomDictAttr> aMap : m_prvWildcardAttrDefinerMap.values())
        for( DicomDictAttr a : aMap.values())
          a.print(out);
      
      out.println("PRIVATE TAGS: Range tags");
      out.println("TAG  DEFINER VR   VM  isRetired isWildcard  definerUid  datatypeName");
      for(DicomDictAttrRange a : m_prvRangeAttrList)
        a.print(out);
   }
   
   /**
    * Walks the stores in the same order as print(PrintWriter), but sends section names to the
    * logger at FINEST and lets each entry log itself.
    */
   void print()
   {
      Iterator<AttrPair> iter = m_stdSimpleAttrMap.keySet().iterator();
      DicomDictAttr  dictAttr=null;
      
      s_logger.finest("STANDARD TAGS: simple");
      while( iter.hasNext() ) 
      {          
          dictAttr = m_stdSimpleAttrMap.get(iter.next());         
          dictAttr.print();
      }
  
      s_logger.finest("STANDARD TAGS: wildcard");
      for( DicomDictAttr a : m_stdWildcardAttrMap.values())
          a.print();
 
      s_logger.finest("PRIVATE TAGS: Simple");
      iter = m_prvSimpleAttrMap.keySet().iterator();
      while( iter.hasNext() ) 
      {          
        dictAttr = m_prvSimpleAttrMap.get(iter.next());        
        dictAttr.print();
      }

      s_logger.finest("PRIVATE TAGS: Wildcard");
      for( RegexMap<DicomDictAttr> aMap : m_prvWildcardAttrDefinerMap.values())
        for( DicomDictAttr a : aMap.values())
          a.print();
      
      s_logger.finest("PRIVATE TAGS: Range tags");
      for(DicomDictAttrRange a : m_prvRangeAttrList)
        a.print();
   }
     
   /**************************************************************************/  
   private final static class AttrPair
   {
      /**
       * Composite key for both simple maps; a tag and a definer together identify an entry.
       */
      private final String tag;
      private final String definer;
      /**
       * The hash uses only the tag. This agrees with equals, because equal pairs always have equal
       * tags; the same tag under different definers simply shares a hash.
       */
      private final int    hashCode;
      
      private AttrPair(String tag, String definer) 
      { 
        this.tag = tag;
        this.definer = definer;
        hashCode = tag.hashCode();
      }
     
      public int hashCode() { return hashCode; }
      
      /**
       * Each field counts as equal when the two strings are equal or when both are null.
       */
      public boolean equals(Object other) 
      {
        if( other == null ||   !(other instanceof AttrPair) )  return false;
        
        AttrPair otherPair = (AttrPair)other;
        
        boolean res = ( (tag != null && tag.equals(otherPair.tag))   || tag == otherPair.tag )  &&
                      ( (definer != null && definer.equals(otherPair.definer))   || definer == otherPair.definer );
                                                    
        return res;
      }
   }
   
}
