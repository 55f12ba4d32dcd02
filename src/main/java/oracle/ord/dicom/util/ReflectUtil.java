package oracle.ord.dicom.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Utility methods used to operate on classes and fields.
 * In particular, these methods are not recommended for normal use --
 * they are primarily helpful for testing and teardown.
 *
 */
public class ReflectUtil
{

  /**
   * Obtain the class of the given object in a type-safe way.
   *
   * i.e.,
   * <code>
   *   for (int i =0;
   *        i < objects.length;
   *        i ++) {
   *     System.out.println(ReflectUtil.getClass(objects[i]).toString());
   *   }
   * </code>
   * will be accepted by the compiler
   *
   * Normal use of this utility is strongly discouraged.
   * This is a convenience for teardown code or tests.
   * 
   * @param object The object whose class to return
   * @return the class of the object. 
   */
  public static <T> Class<? extends T> getClass (T object) {
    return (Class<? extends T>) object.getClass();
  }

  /** 
   * Set a final field.
   *
   * Note that this will only work for some classes and JVMs.
   *
   * Generally only useful for testing.
   *
   * @param o     the  object to modify,
   * @param field the field of the object to modify
   * @param value the value to set the field to
   */
  public static void setFinalField (Object o, Field field, Object value) throws NoSuchFieldException, IllegalAccessException {
    field.setAccessible(true);
    // relies on the implementation-defined "modifiers" field of Field
    Field mod = Field.class.getDeclaredField("modifiers");
    mod.setAccessible(true);
    int mods = mod.getInt(field);
    mod.setInt(field, mods & ~Modifier.FINAL);
    field.set(o, value);
  }
}
