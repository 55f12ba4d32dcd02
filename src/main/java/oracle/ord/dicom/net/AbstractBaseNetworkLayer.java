/*
 * Base for network layers whose event type is VoidType. Both registration notices are final and
 * always throw UnsupportedOperationException. notifyEvent throws the same unless a subclass
 * overrides it.
 */
package oracle.ord.dicom.net;

import oracle.ord.dicom.util.type.VoidType;

public abstract class AbstractBaseNetworkLayer<Input, Output>
  implements NetworkLayer<Input, Output, VoidType, NetworkLayer<?, ? extends VoidType, ?, ?, ?>, NetworkLayer<?, ?, ? extends Output, ?, ?>>
{
  @Override
  public final void notifyRegistered( NetworkLayer<?, ? extends VoidType, ?, ?, ?> target )
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void notifyUnregistered( NetworkLayer<?, ? extends VoidType, ?, ?, ?> target )
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void notifyEvent( NetworkLayer<?, ? extends VoidType, ?, ?, ?> source,
                           VoidType event )
  {
    throw new UnsupportedOperationException();
  }
}
