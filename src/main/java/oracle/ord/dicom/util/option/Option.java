/*
 * Represents an optional value: some wraps any value, null included, while the single shared NONE
 * instance stands for absence, prints as None, and throws IllegalStateException from getValue.
 */
package oracle.ord.dicom.util.option;

public class Option<T>
{
  @SuppressWarnings("unchecked")
  public static <T> Option<T> getNone()
  {
    return (Option<T>)NONE;
  }

  public static <T> Option<T> some(T value)
  {
    return new Option<T>(value);
  }

  public static final Option<?> NONE= new Option<Object>()
  {
    @Override
    public Object getValue()
    {
      throw new IllegalStateException();
    }

    @Override
    public String toString()
    {
      return "None";
    }
  };


  private final T value;


  private Option()
  {
    this(null);
  }

  public Option(T value)
  {
    this.value= value;
  }

  public final boolean isNone()
  {
    // Identity test against NONE, so an Option built by some(null) is not None.
    return this == NONE;
  }

  public T getValue()
  {
    return value;
  }

  @Override
  public String toString()
  {
    return "Some (" + String.valueOf(getValue()) + ")";
  }
}
