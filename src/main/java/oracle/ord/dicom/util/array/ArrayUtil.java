package oracle.ord.dicom.util.array;

import java.lang.reflect.Array;

/**
 * Utility methods regarding arrays.
 *
 */
public class ArrayUtil {

  /**
   * Obtain the component type of the given (non-primitive) array.
   *
   * @param arr The array
   * @return the component type for that array
   */
  public static <T> Class<? extends T> getComponentType(T[] arr) {
    // the crucial thing here is that
    // arr.getClass().getComponentType() : Class<? extends T>
    //  whereas
    // T[].class.getComponentType() : Class<?>.
    return (Class<? extends T>) arr.getClass().getComponentType() ;
  }

  /**
   * Obtain a new array with the given component type and specified length.
   *
   * @param componentType the component type
   * @param length the length of the array
   * @return      an array with the given component type and length
   */
  public static <T> T[] newInstance (Class<? extends T> componentType, int length) {
    // Java doesn't natively support reified generics, so we cast here.
    // Safe since we obtained the Class<? extends T>
    return (T[]) Array.newInstance(componentType, length);
  }


  /**
   * Obtain a copy of the given array with the specified length.
   * Indices beyond those of the copied array are left null.
   */
  public static <T> T[] copyOf(T[] arr, int n)  {
    Class<? extends T> arrType = getComponentType(arr);
    T [] ret = newInstance(arrType, n);
    for (int i = 0, lim = Math.min(arr.length, n); i < lim; i ++) {
      ret[i] = arr[i];
    }
    return ret;
  }


}
