package oracle.ord.dicom.net;

/**
 * A unit of composable protocol implementation specified
 * by the types of messages it will consume and produce,
 * and the types of network packets that it will use to
 * communicate with its complements.
 * 
 * Layers are typically full protocol implementations
 * with possible sub-layers.
 * 
 * Various "tied knots" in the types of the members allow
 * for the compile-time verification that a composition of
 * <code>NetworkLayer</code>s is both consumable as a whole
 * by the type of the top-most layer, as well as
 * "self-consistent" with respect to the sub-protocols
 * that are implemented by layers that may even be
 * several levels down.
 * 
 * By using a <code>NetworkLayer</code>, one is groveling
 * down into the implementation of a protocol, so take care.
 */
public interface NetworkLayer<Message, EventOut, EventIn, L extends NetworkLayer<?, ? extends EventIn, ?, ?, ?>, U extends NetworkLayer<?, ?, ? extends EventOut, ?, ?>> {
    void notifyRegistered(L l);

    void notifyUnregistered(L l);

    void notifyEvent(L l, EventIn e);
    
    Message get(U u, EventOut e);
}
