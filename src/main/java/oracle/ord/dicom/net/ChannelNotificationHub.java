/*
 * Multiplexes NIO selectable channels over one Selector and fans their ready operations out to
 * registered targets. registerChannel and unregisterChannel only record the desired interest ops
 * in ops_of_channel and queue the channel in a pending set. publishChannelRegistrations later
 * applies those changes to the selector while holding selectLock. selectAndNotify runs a select,
 * turns each selected key into an Event, and gives it to every target whose own registered ops
 * overlap the ready ops. It then calls preNotificationHook and delivers one event list per target
 * through notifyEvent. After a long run of empty selects the selector is rebuilt.
 */
package oracle.ord.dicom.net;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.util.type.VoidType;

public class ChannelNotificationHub extends AbstractBaseNetworkLayer<VoidType, Collection<ChannelNotificationHub.Event>>
{
    /**
     * Always throws: the hub hands events to targets through Target.notifyEvent and returns
     * nothing from get.
     */
    @Override
    public final VoidType get(NetworkLayer<?, ?, ? extends Collection<Event>, ?, ?> l, Collection<Event> e) {
        throw new UnsupportedOperationException();
    }

    private static final String CLASS_NAME = ChannelNotificationHub.class.getName();
    private static final Logger logger = Logger.getLogger(ChannelNotificationHub.class.getCanonicalName());

    /**
     * Not final because reInitSelector swaps in a new instance, so key lookups always go through
     * the current one.
     */
    private Selector selector;
    /**
     * Ordered by Target.compareTo, which sets the order in which notifyTargets checks targets and
     * therefore the order in which they are notified.
     */
    private Set<Target> target_set = new TreeSet<Target>();

    /**
     * Every channel the hub knows about, registered with the selector or still pending.
     */
    private Set<SelectableChannel> channel_set = new SetImpl<SelectableChannel>();
    /**
     * Channels already registered with the selector whose desired ops changed since the last
     * publish.
     */
    private Set<SelectableChannel> channel_update_set = new SetImpl<SelectableChannel>();
    /**
     * Channels added since the last publish that have no selection key yet.
     */
    private Set<SelectableChannel> channel_registration_set = new SetImpl<SelectableChannel>();
    /**
     * Desired interest ops per channel, which may be ahead of the key's interestOps until
     * publishChannelRegistrations runs.
     */
    private Map<SelectableChannel, OpSet> ops_of_channel = new MapImpl<SelectableChannel, OpSet>();
    private Map<Target, OpSet> ops_of_target = new TreeMap<Target, OpSet>();
    /**
     * Reverse index of ops_of_target: an entry is removed as soon as its target set empties.
     */
    private Map<Op, Set<Target>> targets_of_op = new TreeMap<Op, Set<Target>>();

    /**
     * Held by publishChannelRegistrations while it changes keys; selectAndNotify probes it before
     * selecting.
     */
    private Lock selectLock = new ReentrantLock();
    private static final int SELECTOR_WD_MAX = 10000;
    /**
     * Counts consecutive selects that returned nothing; it resets to zero on any select that
     * returns a key.
     */
    private int selector_wd = 0;

    public ChannelNotificationHub(SelectorProvider sp) throws IOException {
        selector = sp.openSelector();
    }

    /**
     * Immutable record of one channel and the ops that were ready on it in a single select.
     */
    public static class Event {
         public final SelectableChannel chan;
         public final OpSet selected;
         /**
          * Wraps ops in an ImmutableOpSet, which copies the bit mask, so later changes to the
          * caller's set do not show up in the event.
          */
         private Event(SelectableChannel c, OpSet ops) {
             this(c, new ImmutableOpSet(ops));
         }
         private Event(SelectableChannel c, ImmutableOpSet ops) {
             chan = c;
             selected = ops;
         }

         @Override
         public String toString() {
             String ret = chan.toString();
             Iterator<Op> iter = selected.iterator();
             String prefix = " [";
             while (iter.hasNext()) {
                 ret += prefix + iter.next().toString();
                 prefix = ", ";
             }
             ret += "]";
             return ret;
         }
    }

    /**
     * Unchecked, because it extends NoSuchElementException; the lookup helpers use it to report a
     * missing map entry or selection key.
     */
    public static class NotFoundException extends NoSuchElementException {
        protected NotFoundException(String message) {
            super(message);
        }
    }

    /**
     * ERR has no SelectionKey bit, so getIntOfOp has no mapping for it and an OpSet cannot hold
     * it.
     */
    public static enum Op {
        ACCEPT,
        CONNECT,
        READ,
        WRITE,
        ERR;
    }

    /**
     * Set of Ops stored as a SelectionKey bit mask, so toInt can be passed directly to register or
     * interestOps.
     */
    public static class OpSet extends AbstractSet<Op> {
        /**
         * Union of the four known flags; the int constructor rejects any bit outside it.
         */
        private static final int ALL_OPS_MASK = SelectionKey.OP_ACCEPT
                                                | SelectionKey.OP_CONNECT
                                                | SelectionKey.OP_READ
                                                | SelectionKey.OP_WRITE;

        /**
         * Fixed order used by size and the iterator, so iteration always yields ACCEPT, CONNECT,
         * READ, WRITE.
         */
        private static final int[] ALL_OPS = {SelectionKey.OP_ACCEPT,
                                              SelectionKey.OP_CONNECT,
                                              SelectionKey.OP_READ,
                                              SelectionKey.OP_WRITE};

        private int ops;

        public OpSet() {
            ops = 0;
        }

        public OpSet(Op ... ops) {
            this();
            for (int i = 0; i < ops.length; i++) {
                add(ops[i]);
            }
        }

        public OpSet(OpSet opset) {
            ops = opset.ops;
        }

        /**
         * The field starts at zero, and the inherited addAll calls add for each element.
         */
        public OpSet(Collection<Op> ops) {
            addAll(ops);
        }

        /**
         * Example: OP_READ | OP_WRITE is accepted, and any bit outside ALL_OPS_MASK throws
         * IllegalArgumentException.
         */
        public OpSet(int ops) {
            if ((ops & ALL_OPS_MASK) != ops) {
                throw new IllegalArgumentException("Unknown operation flags (has the SelectionKey class changed?)!");
            }
            this.ops = ops;
        }

        public int toInt() {
            return ops;
        }

        /**
         * include and exclude are the only places the mask changes after construction; add,
         * remove, clear and iterator removal all pass through them, which lets ImmutableOpSet
         * block every mutation by overriding these two.
         */
        protected void include(int i) {
            ops |= i;
        }

        protected void exclude(int i) {
            ops &= ~i;
        }

        /**
         * Returns true only if op was absent; include is idempotent, so adding a present op
         * changes nothing.
         */
        public boolean add(Op op) {
            boolean ret = !contains(op);
            include(getIntOfOp(op));
            return ret;
        }

        /**
         * Reports a change by comparing the mask before and after the OR.
         */
        public boolean addAll(OpSet opset) {
            int oldops = ops;
            include(opset.ops);
            return ops != oldops;
        }

        public boolean remove(Object obj) {
            if (!(obj instanceof Op)) {
                return false;
            }
            return remove((Op)obj);
        }

        public boolean remove(Op op) {
            boolean ret = contains(op);
            exclude(getIntOfOp(op));
            return ret;
        }

        public boolean removeAll(OpSet opset) {
            int oldops = ops;
            exclude(opset.ops);
            return ops != oldops;
        }

        public void clear() {
            exclude(ops);
        }

        public boolean contains(Object obj) {
            if (!(obj instanceof Op)) {
                return false;
            }
            return contains((Op)obj);
        }

        public boolean contains(Op op) {
            return (ops & getIntOfOp(op)) != 0;
        }

        /**
         * Clears this set's bits from the other mask; any bit left over is missing here. Example:
         * this {READ} and other {READ, WRITE} leaves WRITE, so the result is false.
         */
        public boolean containsAll(OpSet opset) {
            int copy = opset.ops;
            copy &= ~ops;
            return copy == 0;
        }

        /**
         * Counts the set bits among the four known flags.
         */
        public int size() {
            int ret = 0;
            for (int i = 0; i < ALL_OPS.length; i++) {
                if ((ops & ALL_OPS[i]) != 0) {
                    ret++;
                }
            }
            return ret;
        }

        public boolean isEmpty() {
            return ops == 0;
        }

        /**
         * Reads the live ops field rather than a snapshot. hasNext moves index forward to the next
         * set bit and sets ready so repeated calls do not rescan. next consumes that bit with
         * index++.
         */
        public Iterator<Op> iterator() {
            final OpSet set = this;
            return new Iterator<Op>() {
                private int index = 0;
                private boolean ready = false;
                private Op last;
                public boolean hasNext() {
                    if (ready) {
                        return true;
                    }
                    while (index < ALL_OPS.length) {
                        if ((ALL_OPS[index] & ops) != 0) {
                            ready = true;
                            break;
                        }
                        index++;
                    }
                    return ready;
                }

                public Op next() {
                    if (!ready && !hasNext()) {
                        throw new NoSuchElementException();
                    }
                    ready = false;
                    last = getOpOfInt(ALL_OPS[index++]);
                    return last;
                }

                // Removes the op returned last through set.remove; it throws before the first call
                // to next.
                public void remove() {
                    if (last == null) {
                        throw new NoSuchElementException();
                    }
                    set.remove(last);
                }
            };
        }

        public boolean intersects(OpSet set) {
            return (this.toInt() & set.toInt()) != 0;
        }

        /**
         * Maps each Op to its single SelectionKey flag.
         */
        private static int getIntOfOp(Op op) {
            switch (op) {
                case ACCEPT:
                    return SelectionKey.OP_ACCEPT;
                case CONNECT:
                    return SelectionKey.OP_CONNECT;
                case READ:
                    return SelectionKey.OP_READ;
                case WRITE:
                    return SelectionKey.OP_WRITE;
                default:
                    assert false;
            }
            throw new IllegalArgumentException("Unknown operation: " + op.toString());
        }

        /**
         * Accepts exactly one flag; a combined mask such as OP_READ | OP_WRITE throws.
         */
        private static Op getOpOfInt(int op) {
            switch (op) {
                case SelectionKey.OP_ACCEPT:
                    return Op.ACCEPT;
                case SelectionKey.OP_CONNECT:
                    return Op.CONNECT;
                case SelectionKey.OP_READ:
                    return Op.READ;
                case SelectionKey.OP_WRITE:
                    return Op.WRITE;
                default:
                    assert false;
            }
            throw new IllegalArgumentException("Unknown operation flag!");
        }

        @Override
        public String toString() {
            Iterator<Op> i = iterator();
            String ret = "[";
            String prefix = "";
            while (i.hasNext()) {
                ret += prefix + i.next().toString();
                prefix = ", ";
            }
            ret += "]";
            return ret;
        }
    }

    /**
     * Copy of another OpSet that throws UnsupportedOperationException on any mutation, because
     * every mutating path goes through include or exclude.
     */
    public static class ImmutableOpSet extends OpSet {
        public ImmutableOpSet(OpSet set) {
            super(set);
        }

        @Override
        protected void include(int i) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void exclude(int i) {
            throw new UnsupportedOperationException();
        }
    }

    public void publishChannelRegistrations() {
        // Returns without taking the lock when nothing is pending.
        if (channel_registration_set.isEmpty() && channel_update_set.isEmpty()) {
            return;
        }
        selectLock.lock();
        try {
            boolean updateSelect = false;
            // register and interest changes can wait on a select running in another thread, so the
            // selector is woken first.
            wakeSelect();
            Iterator<SelectableChannel> iter = channel_registration_set.iterator();
            while (iter.hasNext()) {
                publishNewChannelRegistration(iter.next());
            }
            iter = channel_update_set.iterator();
            while (iter.hasNext()) {
                updateSelect |= publishChannelUpdate(iter.next());
            }
            // A selectNow is needed only when some key was cancelled, so the cancellation is
            // flushed and the channel can be registered again later.
            if (updateSelect) {
                updateSelect();
            }
        } finally {
            // Clearing in finally drops the pending changes even if publishing throws partway
            // through.
            channel_registration_set.clear();
            channel_update_set.clear();
            selectLock.unlock();
        }
    }

    /**
     * Registers a pending channel with only the ops it supports. Example: READ | ACCEPT on a
     * channel whose validOps lack ACCEPT registers READ. If its ops emptied before publishing, or
     * the channel is closed, the channel is forgotten instead.
     */
    private void publishNewChannelRegistration(SelectableChannel chan) {
        try {
            OpSet ops = getOpsOfChannel(chan);
            if (!ops.isEmpty()) {
                chan.register(selector, ops.toInt() & chan.validOps());
            } else {
                channel_set.remove(chan);
                ops_of_channel.remove(chan);
            }
        } catch (ClosedChannelException cce) {
            channel_set.remove(chan);
            ops_of_channel.remove(chan);
        } catch (NotFoundException e) {
            assert false;
            throw new IllegalStateException();
        }
    }

    /**
     * Returns true when the channel's ops are now empty and its key was cancelled; otherwise it
     * pushes the new ops to the key. The channel must already hold a key from an earlier publish.
     */
    private boolean publishChannelUpdate(SelectableChannel chan) {
        OpSet ops;
        SelectionKey key;
        try {
            ops = getOpsOfChannel(chan);
            key = getKeyOfChannel(chan);
        } catch (NotFoundException e) {
            assert false;
            throw new IllegalStateException();
        }
        boolean cancel = ops.isEmpty();
        if (cancel) {
            channel_set.remove(chan);
            ops_of_channel.remove(chan);
            key.cancel();
        } else {
            try {
                updateInterestSetFor(chan);
            } catch (NotFoundException e) {
                assert false;
                throw new IllegalStateException();
            }
        }
        return cancel;
    }

    /**
     * Merges toAdd into the channel's desired ops. A known channel is queued as an update only if
     * it is not still awaiting first registration, because that path reads the merged ops anyway.
     * Nothing reaches the selector until publishChannelRegistrations runs.
     */
    public void registerChannel(SelectableChannel chan, OpSet toAdd) {
        logger.entering(CLASS_NAME, "registerChannel");
        if (toAdd == null) {
            throw new IllegalArgumentException("The operation set must be non-null!");
        }
        if (!chan.isOpen()) {
            throw new IllegalArgumentException("Unable to register a closed channel: " + chan.toString());
        }
        if (toAdd.isEmpty()) {
            return;
        }
        try {
            OpSet ops = getOpsOfChannel(chan);
            boolean changed = ops.addAll(toAdd);
            assert channel_set.contains(chan);
            if (changed && !channel_registration_set.contains(chan)) {
                channel_update_set.add(chan);
            }
        } catch (NotFoundException e) {
            registerNewChannel(chan, toAdd);
        }
        logger.exiting(CLASS_NAME, "registerChannel");
    }

    /**
     * Returns true when the channel's desired ops become empty, meaning the next publish drops it.
     * An unknown channel or an empty toRemove returns false. The ops entry stays in place until
     * that publish.
     */
    public boolean unregisterChannel(SelectableChannel chan, OpSet toRemove) {
        logger.entering(CLASS_NAME, "unregisterChannel");
        if (toRemove == null) {
            throw new IllegalArgumentException("The operation set must be non-null!");
        }
        if (toRemove.isEmpty()) {
            return false;
        }
        OpSet ops;
        try {
            ops = getOpsOfChannel(chan);
            assert !ops.isEmpty();
            boolean changed = ops.removeAll(toRemove);
            if (changed && !channel_registration_set.contains(chan)) {
                channel_update_set.add(chan);
            }
        } catch (NotFoundException e) {
            logger.exiting(CLASS_NAME, "unregisterChannel (false)");
            return false;
        }
        boolean cancel = ops.isEmpty();
        logger.exiting(CLASS_NAME, "unregisterChannel ({0})", cancel);
        return cancel;
    }

    /**
     * Returns a copy, so callers cannot change the stored ops.
     */
    public OpSet getChannelRegistration(SelectableChannel chan) throws NotFoundException {
        return new ImmutableOpSet(getOpsOfChannel(chan));
    }

    /**
     * Merges toAdd into the target's ops and adds the target to each op's index entry.
     * notifyRegistered fires only on the target's first registration, after the maps are updated.
     */
    public void registerNotificationTarget(Target t, OpSet toAdd) {
        boolean notify = false;
        logger.entering(CLASS_NAME, "registerNotificationTarget");
        if (toAdd == null) {
            throw new IllegalArgumentException("The operation set must be non-null!");
        }
        if (toAdd.isEmpty()) {
            return;
        }
        try {
            OpSet ops = getOpsOfTarget(t);
            ops.addAll(toAdd);
            assert target_set.contains(t);
        } catch (NotFoundException e) {
            OpSet ops = new OpSet(toAdd);
            target_set.add(t);
            ops_of_target.put(t, ops);
            notify = true;
        }
        Iterator<Op> iter = toAdd.iterator();
        while (iter.hasNext()) {
          addTargetForOp(iter.next(), t);
        }
        if (notify) {
            t.notifyRegistered(this);
        }
        logger.exiting(CLASS_NAME, "registerNotificationTarget");
    }

    /**
     * Removes the ops and drops the target once it has none left; in that case notifyUnregistered
     * fires after the index cleanup. An unknown target is ignored.
     */
    public void unregisterNotificationTarget(Target t, OpSet toRemove) {
        boolean notify = false;
        logger.entering(CLASS_NAME, "unregisterNotificationTarget");
        if (toRemove == null) {
            throw new IllegalArgumentException("The operation set must be non-null!");
        }
        if (toRemove.isEmpty()) {
            return;
        }
        try {
            OpSet ops = getOpsOfTarget(t);
            ops.removeAll(toRemove);
            if (ops.isEmpty()) {
                target_set.remove(t);
                ops_of_target.remove(t);
                notify = true;
            }
        } catch (NotFoundException e) {
            return;
        }
        Iterator<Op> iter = toRemove.iterator();
        while (iter.hasNext()) {
          removeTargetForOp(iter.next(), t);
        }
        if (notify) {
            t.notifyUnregistered(this);
        }
        logger.exiting(CLASS_NAME, "unregisterNotificationTarget");
    }

    public OpSet getNotificationTargetRegistration(Target t) throws NotFoundException {
        return new ImmutableOpSet(getOpsOfTarget(t));
    }

    /**
     * Treats an interrupt while waiting as a failure to get the lock.
     */
    private static boolean tryLockSafe(Lock lock, long timeout, TimeUnit unit) {
        try {
            return lock.tryLock(timeout, unit);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Copies each key's interest ops onto a freshly opened selector and cancels the old key. It
     * runs selectNow on the old selector to flush the cancellations, closes it while ignoring any
     * error, then runs selectNow on the new one.
     */
    private void reInitSelector() throws IOException {
        SelectorProvider sp = selector.provider();
        Selector newSelector = sp.openSelector();
        Iterator<SelectionKey> iter = selector.keys().iterator();
        while (iter.hasNext()) {
            SelectionKey k = iter.next();
            int ops = k.interestOps();
            SelectableChannel c = k.channel();
            k.cancel();
            c.register(newSelector, ops);
        }
        selector.selectNow();
        try {
            selector.close();
        } catch(Throwable t){}
        selector = newSelector;
        selector.selectNow();
    }

    public void selectAndNotify(long timeout) throws IOException {
        logger.entering(CLASS_NAME, "selectAndNotify ({0})", timeout);
        // If the lock is free it is released at once and the select uses the caller's timeout. If
        // a publish holds it, the method waits up to timeout for it and then uses selectNow,
        // because the wait already used the time budget. If the wait fails, it returns without
        // selecting.
        if (selectLock.tryLock()) {
            selectLock.unlock();
        } else {
            if (!tryLockSafe(selectLock, timeout, TimeUnit.MILLISECONDS)) {
                logger.log(Level.FINEST, "Could not grab lock 'selectLock'!");
                logger.exiting(CLASS_NAME, "selectAndNotify");
                return;
            }
            timeout = 0;
            selectLock.unlock();
        }

         logger.log(Level.FINEST, "pre-select");
        // Selector.select(0) would block indefinitely, so any timeout of zero or less becomes a
        // non-blocking selectNow.
        int count = timeout <= 0 ? selector.selectNow() : selector.select(timeout);
        logger.log(Level.FINEST, "post-select ({0})", count);

        Set<SelectionKey> selected = selector.selectedKeys();
        // counting for N consecutive spurious woke-ups, we
        // re-open a new selector and cancel and re-register
        // key-channel pairs from the old against the new selector

        assert count >= 0;
        // Example: the 10000th empty select in a row resets the counter and rebuilds the selector.
        // Every empty select returns without notifying anyone.
        if (count == 0 && selected.size() == 0) {
            selector_wd++;
            if (selector_wd >= SELECTOR_WD_MAX) {
                selector_wd = 0;
                reInitSelector();
            }
            {
                logger.log(Level.FINER, "Spurious wakeup of 'select'!");
                logger.exiting(CLASS_NAME, "selectAndNotify");
                return;
            }
        } else {
            selector_wd = 0;
        }
        NotificationTable notifications = new NotificationTable();
        Iterator<SelectionKey> iter = selected.iterator();
        while (iter.hasNext()) {
            notifyTargets(notifications, iter.next());
        }
        // The selector never removes keys from the selected set itself, so clearing it keeps a key
        // from being reported again unless it becomes ready again.
        selected.clear();
        logger.log(Level.FINEST, "Calling pre-notification hook...");
        // Runs after all events are gathered and before any are delivered; an IOException here
        // propagates and no target is notified.
        preNotificationHook();
        logger.log(Level.FINEST, "Calling pre-notification hook DONE");
        // Delivery order is the order in which each target first received an event.
        Iterator<Target> target_iter = notifications.keySet().iterator();
        while (target_iter.hasNext()) {
            Target t = target_iter.next();
            t.notifyEvent(this, notifications.get(t));
        }
        logger.exiting(CLASS_NAME, "selectAndNotify");
    }

    /**
     * Wakes up the 'Selector.select' method blocking for
     * newly announced operations and/or channels.
     * Note, the call returns immediately, i.e. does not block for such
     * changes.
     */
    public void wakeSelect() {
        this.selector.wakeup();
    }

    /**
     * Issues a 'Selector.selectNow' to ensure the 'interestOps'
     * of the 'SelectionKey's are up-to-date and reflecting the
     * desired 'interest set'.
     * Note, the method should be only called, after all requests
     * for changing the 'interest-sets' have concluded! The method
     * returns immediately and does not account for possible yet
     * queued up requests.
     */
    protected void updateSelect() {
        try {
            selector.selectNow();
        } catch (IOException e) {
            // Just ignore if issuing a selectNow has failed.
        }
    }

    /**
     * Extension point for subclasses.
     */
    protected void preNotificationHook() throws IOException {
        // The default does nothing...
    }

    /**
     * Builds one shared Event from the key's ready ops and adds it for every target whose
     * registered ops overlap them, whatever the channel. Example: ready READ reaches a target
     * registered for {READ, WRITE} but not one registered for {ACCEPT}.
     */
    private void notifyTargets(NotificationTable notifications, SelectionKey key) {
        SelectableChannel chan = key.channel();
        try {
            ImmutableOpSet selected = new ImmutableOpSet(new OpSet(key.readyOps()));
            Event event = new Event(chan, selected);
            logger.log(Level.FINEST, "Selction Event: {0}", event);
            Iterator<Target> iter = target_set.iterator();
            while (iter.hasNext()) {
                Target t = iter.next();
                OpSet interest = getOpsOfTarget(t);
                if (selected.intersects(interest)) {
                    notifications.add(t, event);
                }
            }
        } catch (NotFoundException e) {
            assert false;
            throw new IllegalStateException();
        }
    }

    /**
     * Insertion-ordered per-target event lists; entries are created only through add, because put
     * is disabled.
     */
    private static class NotificationTable extends LinkedHashMap<Target, List<Event>> {
        public void add(Target t, Event n) {
            List<Event> list = get(t);
            if (list == null) {
                list = new LinkedList<Event>();
                super.put(t, list);
            }
            list.add(n);
        }

        @Override
        public List<Event> put(Target t, List<Event> l) {
            assert false;
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Creates an op's target set on first use.
     */
    private void addTargetForOp(Op op, Target t) {
        Set<Target> targets;
        try {
          targets = getTargetsOfOp(op);
        } catch (NotFoundException e) {
          targets = new TreeSet<Target>();
          targets_of_op.put(op, targets);
        }
        targets.add(t);
    }

    /**
     * Removes an op's entry once its set empties, which keeps the non-empty assertion in
     * getTargetsOfOp true.
     */
    private void removeTargetForOp(Op op, Target t) {
        try {
            Set<Target> targets = getTargetsOfOp(op);
            targets.remove(t);
            if (targets.isEmpty()) {
                targets_of_op.remove(op);
            }
        } catch (NotFoundException e) {
            return;
        }
    }

    /**
     * Stores a copy of toAdd, so later changes to the caller's set do not alter the registration.
     * The channel gets its selection key at the next publish.
     */
    private void registerNewChannel(SelectableChannel chan, OpSet toAdd) {
        OpSet ops = new OpSet(toAdd);
        channel_set.add(chan);
        ops_of_channel.put(chan, ops);
        channel_registration_set.add(chan);
    }

    /**
     * A null key means the channel is not registered with the current selector.
     */
    private SelectionKey getKeyOfChannel(SelectableChannel c) throws NotFoundException {
        SelectionKey ret = c.keyFor(selector);
        if (ret == null) {
            throw new NotFoundException("Channel " + c.toString() + " not found!");
        }
        return ret;
    }

    private OpSet getOpsOfChannel(SelectableChannel c) throws NotFoundException {
        OpSet ret = ops_of_channel.get(c);
        if (ret == null) {
            throw new NotFoundException("Channel " + c.toString() + " not found!");
        }
        return ret;
    }

    /**
     * Never empty, because unregisterNotificationTarget removes a target whose ops run out.
     */
    private OpSet getOpsOfTarget(Target t) throws NotFoundException {
        OpSet ret = ops_of_target.get(t);
        if (ret == null) {
            throw new NotFoundException("Target " + t.toString() + " not found!");
        }
        assert !ret.isEmpty();
        return ret;
    }

    private Set<Target> getTargetsOfOp(Op op) throws NotFoundException {
        Set<Target> ret = targets_of_op.get(op);
        if (ret == null) {
            throw new NotFoundException("Op " + op.toString() + " not found!");
        }
        assert !ret.isEmpty();
        return ret;
    }

    private int getInterestSetOf(SelectableChannel chan) throws NotFoundException {
        return getOpsOfChannel(chan).toInt();
    }

    /**
     * Masks the desired ops with validOps before writing them to the key, as
     * publishNewChannelRegistration does.
     */
    private void updateInterestSetFor(SelectableChannel chan) throws NotFoundException {
        SelectionKey key = getKeyOfChannel(chan);
        int ops = getInterestSetOf(chan) & chan.validOps();
        key.interestOps(ops);
    }

    /**
     * Insertion-ordered, so pending channels are published in the order they were queued.
     */
    private static class SetImpl<E> extends LinkedHashSet<E> {}
    private static class MapImpl<K, V> extends LinkedHashMap<K, V> {}
    /**
     * compareTo decides identity in target_set and the TreeMaps, so two targets that compare equal
     * share one registration.
     */
    public static interface Target extends Comparable<Target>, NetworkLayer<VoidType, VoidType, Collection<Event>, ChannelNotificationHub, NetworkLayer<?, ?, ? extends VoidType, ?, ?>> {
        public void notifyRegistered(ChannelNotificationHub hub);
        public void notifyUnregistered(ChannelNotificationHub hub);
        public void notifyEvent(ChannelNotificationHub hub, Collection<Event> events);
        public UUID getUUID();
    }
}
