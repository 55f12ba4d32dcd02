/*
 * Anonymizes a DICOM object, or only checks whether it already conforms, by walking its data sets
 * against the attribute rules of a named anonymity document. makeAnonymous starts allRuleAction on
 * the top-level rule group. That walk enters the sequence items the rules reference and applies
 * each tag's own rule; where a tag has none, it falls back to the two globalRuleAction overloads,
 * which use the document's three fallback actions. In check mode each visit calls checkAction, and
 * the walk stops at the first false result. Otherwise tag-level actions are queued in the shared
 * m_actions list and run by makeAnonymous after the walk, so one instance must not run two walks
 * at once.
 */
package oracle.ord.dicom.engine;

import java.util.ArrayList;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrAction;
import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomAnonDoc;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.dicom.util.Tuple3;

public class DicomAnonymousCore
{
    /**
     * Assigned in the static block at the end of the class. Messages are wrapped in Lazy instances
     * whose force method builds the text.
     */
    private static LazyLogger s_logger;
    private static final int   ASSERT_CODE = 53940;
    private static final int   MIN_SIZE     = 100;
    
    /**
     * Fallback actions read from the document at construction. Any of them may be null, and
     * hasGlobalRules is true when at least one is set.
     */
    private DicomAttrAction           m_undef_std_action  = null;
    private DicomAttrAction           m_prv_action        = null;
    private DicomAttrAction           m_undef_prv_action  = null;
    /**
     * Top-level rule group, which makeAnonymous assumes is non-null.
     */
    private DicomLocatorPathGroup     m_attr_lpg          = null;
    /**
     * Tag-level actions queued during a non-check walk, each paired with the data set and tag it
     * applies to. The list is emptied after they are performed.
     */
    private ArrayList<Tuple3<DicomDataSet,DicomAttrTag,
                             DicomAttrAction>>  m_actions = null;
    
    private long m_t1  = 0;
    private long m_time = 0;
    
    public DicomAnonymousCore( String docName ) 
    {
        // The document is looked up by name in the current context. Its rule group and three
        // fallback actions are read once here and kept for every later call.
        DicomAnonDoc anon_doc = DicomContext.getContext().getAnonDocument(docName);
        m_attr_lpg = anon_doc.getAttrRules();
        m_undef_std_action = anon_doc.getAnonAction(11);
        m_undef_prv_action = anon_doc.getAnonAction(12);
        m_prv_action       = anon_doc.getAnonAction(10);
        // MIN_SIZE only sets the initial capacity; the list grows as needed.
        m_actions = new ArrayList<Tuple3<DicomDataSet,DicomAttrTag, DicomAttrAction>>( MIN_SIZE );
    }
    
    /**
     * In check mode, returns true when every visited tag and item passed checkAction, and false as
     * soon as one did not. In action mode, the queued actions are then performed in the order they
     * were found.
     */
    public boolean makeAnonymous( DicomObj obj, boolean checkOnly ) throws DicomException
    {
        assert  m_attr_lpg != null;
        
        boolean rtn = allRuleAction(obj, m_attr_lpg, false, checkOnly);
        
        if( !checkOnly ) {
            s_logger.finest(new Lazy<String>() {
                public String force() {
                    return "Taking actions on " + m_actions.size() + " tags";
                }
            } );
            // Queued actions run only after the traversal, so no tag-level action changes a data
            // set while its tags are still being walked. The list is cleared only once every entry
            // has run.
            for( Tuple3<DicomDataSet,DicomAttrTag,DicomAttrAction> t : m_actions ) {
                final DicomDataSet dobj = t.getElem1();
                final DicomAttrTag atag = t.getElem2();
                final DicomAttrAction action = t.getElem3();
                action.performAction( dobj, atag );
                s_logger.finest(new Lazy<String>() {
                    public String force() {
                        return "" + action + " action on tag: " + atag;
                    }
                } );
            }
            m_actions.clear();
        }
        
        return rtn;
    }
        
    /**
     * Applies rule group c_lpg to one data set. within_pvt becomes true once the walk has entered
     * a sequence whose tag is not standard, and it is passed on to the global rules. A null data
     * set counts as conforming.
     */
    private boolean allRuleAction( DicomDataSet dobj, final DicomLocatorPathGroup c_lpg, boolean within_pvt, boolean checkOnly) throws DicomException
    {
        if (dobj == null) return true;
        
        // An empty group has no per-tag rules at this level, so the whole data set is handled by
        // the global rules alone.
        if (c_lpg.isEmpty()) {
            s_logger.finest("There is no individual rules for the current lpg");
            return globalRuleAction(dobj, within_pvt, checkOnly);
        } else {
            s_logger.finest(new Lazy<String>() {
                public String force() {
                    return "Applying the individual rules on lpg: " + c_lpg;
                }
            });
        }

        DicomLocatorPathGroup cur_lpg;
        boolean rtn = true;

        // rtn is overwritten for each tag. In check mode the loop stops on the first false, so
        // false is what gets returned.
        for(DicomAttrTag attr_tag : dobj.getAllAttrTags(true)) {
            // Private definer tags are never given an action here.
            if( attr_tag.isPrvAttrDefinerTag() ) continue;
            
            final DicomAttrTag atag = attr_tag;
            // Only a defined sequence tag that the group references is entered item by item. Any
            // other tag, including an unreferenced or undefined sequence, goes to its own rule or
            // to the global rules below.
            if ( attr_tag.isContainerType() && attr_tag.isDefined()
                 && c_lpg.references(attr_tag.getStaticTag())) {
                s_logger.finest(new Lazy<String>() {
                    public String force() {
                        return "Sequence tag " + atag + ", referenced by the lpg";
                    }
                });
                final DicomAttrValue dv_x = dobj.getAttrValue( attr_tag, false );
                // One UserAttrTag is reused for every item, with its item number reset on each
                // pass, to look up the item's child group and path.
                UserAttrTag u_at = new UserAttrTag( attr_tag );
                // Sequence items are numbered from 1, so i runs from 1 to getNumItems(); with zero
                // items nothing is checked.
                for( int i=1; i<=dv_x.getNumItems(); i++ ) {
                    final int ii = i;
                    s_logger.finest(new Lazy<String>() {
                        public String force() {
                            return "checking on item " + ii
                                   + " for tag " + atag
                                   + " with " + dv_x.getNumItems()
                                   + " items";
                        }
                    });
                    u_at.setItemNum( i );
                    // there are cases for this condition:
                    // 1. there is rule to cover all the
                    // attributes in the dicom object
                    // 2. there is rule for specific sequence item
                    
                    // check on the item
                    cur_lpg = c_lpg.getChildGroup( u_at );
                    // if cur_lpg covers all, then it has to be case 1 above
                    if( cur_lpg.coversAll() ) {
                        s_logger.finest("coverall, take action on the item");
                        // A covering child group means one rule addresses the whole item. Its
                        // action is checked or performed on the item at once instead of being
                        // queued.
                        DicomLocatorPath lp = c_lpg.fetchPath( u_at );
                        assert lp != null;
                        DicomAttrAction act =  lp.getAction();
                        if( checkOnly ) {
                            rtn = act.checkAction( dv_x, i );
                        } else {
                            act.performAction( dv_x, i );
                        }
                    } else {
                        // proceed on this dicom object
                        s_logger.finest("getting into dataset for this item");
                        // Recurse with the item's child group. within_pvt stays true once set, and
                        // it becomes true when the sequence tag is not standard; so inside a
                        // private sequence, the global rules treat every nested standard tag as
                        // private.
                        DicomDataSet dvx_item = dv_x.getDataSet( i );
                        rtn = allRuleAction( dvx_item, cur_lpg, 
                                             (within_pvt == true ) ? true :
                                             !atag.isStandardAttr(),
                                             checkOnly);
                    }
                    
                    // A failing item ends the item loop, and the check after the if-else then ends
                    // the tag loop too.
                    if( rtn == false && checkOnly ) {
                        break;
                    }
                }
            } else {
                // A tag with its own rule gets that rule even when global actions also exist; in
                // action mode the rule is only queued.
                DicomLocatorPath lp = c_lpg.fetchPath( attr_tag );
                if( lp != null ) {
                    /* tag could have been undefined here */
                    final DicomAttrAction action =  lp.getAction();
                    assert action != null;

                    s_logger.finest(new Lazy<String>() {
                        public String force() {
                            return "tag " + atag + " found in the lpg, taking action:" + action.getActionType();
                        }
                    });
                    if( checkOnly ) {
                        rtn = action.checkAction( dobj, attr_tag );
                    } else {
                        m_actions.add( new Tuple3<DicomDataSet,DicomAttrTag, DicomAttrAction>( dobj, attr_tag, action) );
                    }
                    final boolean rtn2 = rtn;
                    s_logger.finest(new Lazy<String>() {
                        public String force() {
                            return "After action, rtn is: " + rtn2;
                        }
                    });
                } else if( hasGlobalRules() ) {
                    s_logger.finest(new Lazy<String>() {
                        public String force() {
                            return "There is no individual rule for tag " + atag + ", applying the global rules";
                        }
                    });
                    // Without a per-tag rule the global rules decide. If there are none, the tag
                    // is left as is and rtn keeps its previous value.
                    rtn = globalRuleAction( dobj, attr_tag, within_pvt, checkOnly );
                } 
            } 
            
            // if we are in check mode, we have hit an non-conforming case here
            if( rtn == false && checkOnly ) {
                s_logger.finest(new Lazy<String>() {
                    public String force() {
                        return "Returning because the rtn is false for tag: " + atag;
                    }
                });
                break;
            }
        }
        return rtn;
    }
    
    /**
     * Applies the global rules to every tag of a data set. Returns true for a null data set or
     * when no fallback action is configured.
     */
    private boolean globalRuleAction( DicomDataSet dobj, boolean within_pvt, boolean checkOnly) throws DicomException
    {
        if (dobj == null) return true;
        
        if( !hasGlobalRules( ) ) return true;

        s_logger.finest("Applying the global rules on a dataset");
        boolean rtn = true;
        for(DicomAttrTag attr_tag : dobj.getAllAttrTags(true)) {
            rtn = globalRuleAction( dobj, attr_tag, within_pvt, checkOnly);
            // if we are in check mode, we have hit an non-conforming case here
            if( rtn == false && checkOnly) {
                break;
            }
        }
        return rtn;
    }
    
    /**
     * Chooses at most one fallback action per tag, first match wins: an undefined standard tag,
     * then an undefined non-standard tag, then any non-standard tag. A standard tag with no match
     * is left alone unless it is a sequence, whose items are walked with the same rules. Example:
     * a defined private tag with only m_prv_action set is queued for that action, while an
     * undefined one takes m_undef_prv_action if that is set.
     */
    private boolean globalRuleAction( DicomDataSet dobj, DicomAttrTag attr_tag, 
                                      boolean within_pvt, boolean checkOnly)
            throws DicomException
    {
        if (dobj == null) return true;
        
        if( !hasGlobalRules( ) ) return true;
        if( attr_tag.isPrivateDefinerTag( ) ) return true; // private tag definer tags are skipped

        boolean rtn = true;
        assert attr_tag != null;
        
        final DicomAttrTag atag = attr_tag;
        s_logger.finest(new Lazy<String>() {
            public String force() {
                return "Applying the global rules on tag: " + atag;
            }
        });
        // A standard tag nested inside a private sequence counts as non-standard here.
        boolean is_std_std = attr_tag.isStandardAttr() && !within_pvt;
        boolean is_undef   = !attr_tag.isDefined();
        
        if( is_std_std && is_undef && m_undef_std_action != null ) {
            if( checkOnly ) {
                rtn = m_undef_std_action.checkAction( dobj, attr_tag  );
            } else {
                m_actions.add( new Tuple3<DicomDataSet,DicomAttrTag, DicomAttrAction>( dobj, attr_tag, m_undef_std_action) );
            }
        } else if( !is_std_std && is_undef && m_undef_prv_action != null ) {
            if( checkOnly ) {
                rtn = m_undef_prv_action.checkAction( dobj, attr_tag  );
            } else {
                m_actions.add( new Tuple3<DicomDataSet,DicomAttrTag, DicomAttrAction>( dobj, attr_tag, m_undef_prv_action) );
            }
        } else if( !is_std_std && m_prv_action != null ) {
            // Reached by non-standard tags that are defined, or undefined with no
            // undefined-private action. Such a sequence is handled as a whole, and its items are
            // not entered.
            if( checkOnly ) {
                rtn = m_prv_action.checkAction( dobj, attr_tag  );
            } else {
                m_actions.add( new Tuple3<DicomDataSet,DicomAttrTag, DicomAttrAction>( dobj, attr_tag, m_prv_action) );
            }
        } else if( attr_tag.isContainerType() ) {
            // recurse into the sequence items
            DicomAttrValue dvx = dobj.getAttrValue( attr_tag, false );
            // getDataSet is 1-based, hence i+1. The flag passed on is !is_std_std, which is false
            // unless a non-standard sequence got here because m_prv_action is null.
            for( int i=0; i<dvx.getNumItems(); i++ ) {
                DicomDataSet item_data = dvx.getDataSet( i+1 );
                rtn = globalRuleAction( item_data, !is_std_std, checkOnly);
                // if we are in check mode, we have hit an non-conforming case here
                if( rtn == false && checkOnly ){
                    return rtn;
                }
            }
            return rtn;
        }

        return rtn;
    }

    private boolean hasGlobalRules(  )
    {
        return (m_undef_std_action != null ||
                m_undef_prv_action != null ||
                m_prv_action != null ) ?
                true : false;
    }
    
    static {
        // s_logger stays null until this block runs at class initialization.
        s_logger = new LazyLogger(Logger.getLogger("oracle.ord.dicom.engine.DicomAnonymousCore"));
    }

}
