package oracle.ord.dicom.net.dimse;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import oracle.ord.dicom.util.number.NumberValue;

/**
 * This class provides helper methods for looking up and describing DICOM {@link Tag} types.
 */
public class Tags {
    /**
     * Returns the tag type in the given map with the specified group and element values.
     * 
     * @param map  The map that maps group IDs to maps from element IDs to tags
     * @param group  The group value of the requested tag
     * @param element  The element value of the requested tag
     * @return The tag type with the corresponding group and element values
     * @throws NoSuchElementException  If the map has no tag with the given group and element values
     */
    public static <T extends TagType> T valueOf( final Map<NumberValue<?>,Map<NumberValue<?>,T>> map,
            NumberValue<?> group, NumberValue<?> element ) throws NoSuchElementException {
        final Map<NumberValue<?>,T> groupMap = map.get( group );
        // If a group map exists ...
        if( groupMap != null ) {
            // ... then get a tag, if it exists
            final T tag = groupMap.get( element );
            if( tag != null ) return tag;
        }
        // If it doesn't, throw a NoSuchElementException
        throw new NoSuchElementException();
    }
    
    /**
     * Variant of {@link #valueOf(Map, NumberValue, NumberValue)} with key {@code Tag}.
     */
    public static <T extends TagType> T valueOf( final Map<NumberValue<?>,Map<NumberValue<?>,T>> map,
            Tag tag ) {
        return valueOf( map, tag.getGroup(), tag.getElement() );
    }
    
    /**
     * Returns the string representation of the generic tag type, consisting of the name of the
     * corresponding tag value and the stringified information of that tag.
     * 
     * @param v  The instance of an object implementing this interface
     * 
     * @return The string representation of the given tag type
     */
    public static <T extends TagType> String toString( final T v ) {
        final StringBuilder ret = new StringBuilder();
        ret.append( v.name() );
        ret.append( " " );
        ret.append( v.toTag().toString() );
        return ret.toString();
    }
    
    public interface TagType {
        String name();
        Tag toTag();
        VR vr();
    }
    
    public static interface Factory<T extends TagType> {
        T valueOf( NumberValue<?> group, NumberValue<?> element ) throws NoSuchElementException;
        T valueOf( Tag tag ) throws NoSuchElementException;
    }
    
    static<T extends TagType> void addPair( final Map<NumberValue<?>,Map<NumberValue<?>,T>> map,
            NumberValue<?> group, NumberValue<?> element, final T v ) {
        Map<NumberValue<?>,T> m = map.get( group ), groupMap;
        // If the group does not yet exist, create it and put it into the global map
        if( m == null ) {
            groupMap = new TreeMap<NumberValue<?>,T>();
            map.put( group, groupMap );
        } else {
            groupMap = m;
        }
        // Now add the element of the tag to the corresponding group map
        groupMap.put( element, v );
    }
}
