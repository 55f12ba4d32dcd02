/*
 * Represents the user information item of an association PDU, which groups negotiation sub-items:
 * maximum length, implementation class UID and version name, asynchronous operations window, role
 * selection, SOP class extended and common extended negotiation, and user identity request and
 * response. Items are built either by newInstance or by the nested Parser. newInstance adds up
 * each supplied sub-item plus a 4-byte sub-item header to get the item length. Parser reads
 * sub-item headers and bodies in turn from a byte stream while counting down the declared length.
 * Both paths end in the private constructor, which sorts the sub-items into singular fields and
 * per-SOP-class maps and rejects duplicates; getSerializable then writes the header followed by
 * the sub-items grouped by kind.
 */
package oracle.ord.dicom.net.association.pdu.item;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.ord.dicom.net.association.ItemType;
import oracle.ord.dicom.net.datatype.ImplementationClassUID;
import oracle.ord.dicom.net.datatype.ImplementationVersionName;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.message.MessageDataPlaceholder;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.number.ZeroValue;
import oracle.ord.dicom.util.parsing.AbstractCompositeParser;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.parsing.ParseListener;
import oracle.ord.dicom.util.parsing.SimpleParser;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

/**
 * User Information Item
 */
public class UserInfoItem extends AbstractAssociationItem
{
    /**
     * Header carrying this item's type and length; its length becomes size.
     */
    private final Header header;
    private final MaximumLengthItem maxLength;
    private final ImplementationClassUIDItem icUID;
    private final AsynchronousOperationsWindowItem asyncOpsWindow;
    /**
     * Role selection sub-items keyed by their own SOP class UID, at most one per UID, filled in by
     * the constructor.
     */
    private final Map<NumericUID, RoleSelectionItem> roleSelection =
        new HashMap<NumericUID, RoleSelectionItem>();
    private final ImplementationVersionNameItem verName;
    /**
     * Extended negotiation sub-items keyed by SOP class UID, at most one per UID.
     */
    private final Map<NumericUID, SopClassExtendedNegotiationItem> extNeg =
        new HashMap<NumericUID, SopClassExtendedNegotiationItem>();
    /**
     * Common extended negotiation sub-items keyed by SOP class UID, at most one per UID.
     */
    private final Map<NumericUID, SopClassCommonExtendedNegotiationItem> commonExtNeg =
        new HashMap<NumericUID, SopClassCommonExtendedNegotiationItem>();
    private final UserIdentityRQItem userIdRQ;
    private final UserIdentityACItem userIdAC;
    /**
     * Content length taken from the header, so it excludes the 4-byte header of this item itself.
     */
    private final NumberValue<?> size;

    /** Create instances of this class through the {@link #newInstance} */
    private UserInfoItem(Header header, List<AbstractAssociationItem> subItems)
    {
        // Locals collect the singular items so each final field is assigned exactly once after the
        // loop; kinds that never appear stay null.
        this.header = header;
        MaximumLengthItem maxLength = null;
        ImplementationClassUIDItem icUID = null;
        AsynchronousOperationsWindowItem asyncOpsWindow = null;
        ImplementationVersionNameItem verName = null;
        UserIdentityRQItem userIdRQ = null;
        UserIdentityACItem userIdAC = null;
        for (Iterator<AbstractAssociationItem> iter = subItems.iterator();
             iter.hasNext(); ) {
            // Each sub-item is routed by its runtime type; objects of any other type fall through
            // the whole chain and are dropped.
            AbstractAssociationItem e = iter.next();
            if (e instanceof MaximumLengthItem) {
                // A second item of any singular kind throws IllegalStateException rather than
                // silently replacing the first.
                if (maxLength != null) {
                    throw new IllegalStateException();
                }
                maxLength = (MaximumLengthItem)e;
            }
            else if (e instanceof ImplementationClassUIDItem) {
                if (icUID != null) {
                    throw new IllegalStateException();
                }
                icUID = (ImplementationClassUIDItem)e;
            }
            else if (e instanceof AsynchronousOperationsWindowItem) {
                if (asyncOpsWindow != null) {
                    throw new IllegalStateException();
                }
                asyncOpsWindow = (AsynchronousOperationsWindowItem)e;
            }
            else if (e instanceof RoleSelectionItem) {
                RoleSelectionItem i = (RoleSelectionItem)e;
                NumericUID sopClassUID = i.getSopClassUID();
                // Keyed kinds may repeat, but only for different SOP class UIDs; two role
                // selection items for the same UID throw here.
                if (roleSelection.containsKey(sopClassUID)) {
                    throw new IllegalStateException();
                }
                roleSelection.put(sopClassUID, i);
            }
            else if (e instanceof ImplementationVersionNameItem) {
                if (verName != null) {
                    throw new IllegalStateException();
                }
                verName = (ImplementationVersionNameItem)e;
            }
            else if (e instanceof SopClassExtendedNegotiationItem) {
                SopClassExtendedNegotiationItem i =
                    (SopClassExtendedNegotiationItem)e;
                NumericUID sopClassUID = i.getSopClassUID();
                if (extNeg.containsKey(sopClassUID)) {
                    throw new IllegalStateException();
                }
                extNeg.put(sopClassUID, i);
            }
            else if (e instanceof SopClassCommonExtendedNegotiationItem) {
                SopClassCommonExtendedNegotiationItem i =
                    (SopClassCommonExtendedNegotiationItem)e;
                NumericUID sopClassUID = i.getSopClassUID();
                if (commonExtNeg.containsKey(sopClassUID)) {
                    throw new IllegalStateException();
                }
                commonExtNeg.put(sopClassUID, i);
            }
            else if (e instanceof UserIdentityRQItem) {
                if (userIdRQ != null) {
                    throw new IllegalStateException();
                }
                userIdRQ = (UserIdentityRQItem)e;
            }
            else if (e instanceof UserIdentityACItem) {
                if (userIdAC != null) {
                    throw new IllegalStateException();
                }
                userIdAC = (UserIdentityACItem)e;
            }
        }
        this.maxLength = maxLength;
        this.icUID = icUID;
        this.asyncOpsWindow = asyncOpsWindow;
        this.verName = verName;
        this.userIdRQ = userIdRQ;
        this.userIdAC = userIdAC;
        // Size comes from the header rather than being recounted from the sub-items, so a parsed
        // item reports the length it declared.
        this.size = header.length;
    }

    /**
     * Creates a new {@link UserInfoItem}
     */
    static public UserInfoItem newInstance(MaximumLengthItem maxLength,
                                           ImplementationClassUIDItem icUID,
                                           AsynchronousOperationsWindowItem asyncOpsWindow,
                                           Map<NumericUID, RoleSelectionItem> roleSelection,
                                           ImplementationVersionNameItem verName,
                                           Map<NumericUID, SopClassExtendedNegotiationItem> extNeg,
                                           Map<NumericUID, SopClassCommonExtendedNegotiationItem> commonExtNeg,
                                           UserIdentityRQItem userIdRQ,
                                           UserIdentityACItem userIdAC)
    {
        // Sub-items are gathered in this fixed group order while their byte count is summed
        // alongside; both then go to the constructor together with a header built from that sum.
        List<AbstractAssociationItem> l =
            new LinkedList<AbstractAssociationItem>();
        // Local helper holding the running total; the list l it appends to is captured from the
        // enclosing method.
        class Accumulator {
            NumberValue<?> size = IntegerValue.valueOf(0);

            /**
             * Null arguments are skipped, so absent optional items add neither a list entry nor
             * bytes. Each present item adds its own size plus its sub-item header; for example a
             * maximum length item of size 4 and an implementation class UID item of size 10 give 8
             * + 14 = 22.
             */
            private <T extends AbstractAssociationItem>void add(T v) {
                if (v == null) {
                    return;
                }
                l.add(v);
                //itemType:1 + reserved:1 + length:2 == 4
                size = NumberUtil.add
                    (size, IntegerValue.valueOf(4));
                size = NumberUtil.add(size, v.getSize());
            }
        }
        Accumulator acc = new Accumulator();
        acc.add(maxLength);
        acc.add(icUID);
        acc.add(asyncOpsWindow);
        // Map values are added in the caller's map iteration order; the constructor later re-keys
        // each one by the SOP class UID the item itself reports.
        for (RoleSelectionItem i : roleSelection.values()) {
            acc.add(i);
        }
        acc.add(verName);
        for (SopClassExtendedNegotiationItem i : extNeg.values()) {
            acc.add(i);
        }
        for (SopClassCommonExtendedNegotiationItem i : commonExtNeg.values()) {
            acc.add(i);
        }
        acc.add(userIdRQ);
        acc.add(userIdAC);
        // The constructor can still throw IllegalStateException if two supplied map entries report
        // the same SOP class UID.
        return new UserInfoItem
            (new Header(ItemType.USER_INFORMATION, acc.size),
             l);
    }

    /**
     * Creates a new {@link UserInfoItem}
     */
    static public UserInfoItem newInstance(MaximumLengthItem maxLength,
                                           ImplementationClassUIDItem icUID,
                                           ImplementationVersionNameItem verName)
    {
        // Convenience form with no asynchronous window, role selection, extended negotiation or
        // user identity items; it passes empty maps and nulls for those.
        return UserInfoItem.newInstance
            (maxLength,
             icUID,
             null /*asyncOpsWindow*/,
             Collections.<NumericUID, RoleSelectionItem>emptyMap(),
             verName,
             Collections.<NumericUID, SopClassExtendedNegotiationItem>emptyMap(),
             Collections.<NumericUID, SopClassCommonExtendedNegotiationItem>emptyMap(),
             null, //userIdRQ
             null //userIdAC
             );
    }

    /**
     * Creates a new {@link UserInfoItem}
     */
    static public UserInfoItem newInstance(MaximumLengthItem maxLength,
                                           ImplementationClassUIDItem icUID)
    {
        // Shortest form, carrying only maximum length and implementation class UID, with no
        // version name.
        return newInstance(maxLength, icUID, null /*verName*/);
    }

    public ByteBufferSerializable getSerializable()
    {
        return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
            // A new element list is built on every call, starting from the fields as they stand at
            // that moment.
            public Iterator<ByteBufferSerializable> getElementsToSerialize() {
                List<ByteBufferSerializable> ret =
                    new LinkedList<ByteBufferSerializable>();
                // The header goes first, followed by sub-items in the same group order newInstance
                // uses for sizing, so the written bytes line up with the computed length.
                ret.add(header.getSerializable());
                ret.add(maxLength.getSerializable());
                if (icUID != null) {
                    ret.add(icUID.getSerializable());
                }
                if (asyncOpsWindow != null) {
                    ret.add(asyncOpsWindow.getSerializable());
                }
                // Within each keyed group the order is that of the internal HashMap, not the order
                // the items were supplied or parsed in.
                for (RoleSelectionItem i : roleSelection.values()) {
                    ret.add(i.getSerializable());
                }
                if (verName != null) {
                    ret.add(verName.getSerializable());
                }
                for (SopClassExtendedNegotiationItem i : extNeg.values()) {
                    ret.add(i.getSerializable());
                }
                for (SopClassCommonExtendedNegotiationItem i : commonExtNeg.values()) {
                    ret.add(i.getSerializable());
                }
                if (userIdRQ != null) {
                    ret.add(userIdRQ.getSerializable());
                }
                if (userIdAC != null) {
                    ret.add(userIdAC.getSerializable());
                }
                return ret.iterator();
            }
        };
    }

    /**
     * Returns the value held by the maximum length sub-item; expects that sub-item to be present.
     */
    public NumberValue<?> getMaxLength()
    {
        return maxLength.getValue();
    }

    /**
     * Returns the value held by the implementation class UID sub-item; expects that sub-item to be
     * present.
     */
    public ImplementationClassUID getImplementationClassUID()
    {
        return icUID.getValue();
    }

    /**
     * @return can be null
     */
    public AsynchronousOperationsWindowItem getAsynchronousOperationsWindowItem()
    {
        return asyncOpsWindow;
    }

    /**
     * Role selection sub-items keyed by SOP class UID; empty when none were supplied or parsed.
     */
    public Map<NumericUID, RoleSelectionItem> getRoleSelectionItems()
    {
        return roleSelection;
    }

    /**
     * Null when no version name sub-item exists.
     */
    public ImplementationVersionName getImplementationVersionName()
    {
        return verName == null ? null : verName.getValue();
    }

    public Map<NumericUID, SopClassExtendedNegotiationItem> getSopClassExtendedNegotiationItems()
    {
        return extNeg;
    }

    public Map<NumericUID, SopClassCommonExtendedNegotiationItem> getSopClassCommonExtendedNegotiationItems()
    {
        return commonExtNeg;
    }

    /**
     * @return can be null
     */
    public UserIdentityRQItem getUserIdentityRQItem()
    {
        return userIdRQ;
    }

    /**
     * @return can be null
     */
    public UserIdentityACItem getUserIdentityACItem()
    {
        return userIdAC;
    }

    /**
     * Content length from the header, excluding this item's own 4-byte header, matching how
     * sub-item sizes are paired with a separate header elsewhere in this file.
     */
    public NumberValue getSize()
    {
        return size;
    }


    /**
     * Lists only the header, maximum length, implementation class UID and version name; keyed
     * groups and the other items are left out.
     */
    public String toString()
    {
        return (""+header+" | "+maxLength+" | "+icUID+" | "+verName+" ]");
    }

    /**
     * Incremental parser for the body of a user information item whose header the caller has
     * already read. It alternates between a header parser and a type-specific sub-item parser,
     * with listeners swapping in the next unit, and stops when the bytes counted down from the
     * declared length reach zero.
     */
    static public class Parser
        extends AbstractCompositeParser<UserInfoItem, MessageParseException, Parser>
    {
        private final Header header;
        /**
         * Bytes of the body not yet consumed; each sub-item costs 4 for its header plus its own
         * size.
         */
        private NumberValue bytesRemaining;
        /**
         * HEADER while a sub-item header is expected, ITEM while its body is parsed, DONE once the
         * body is used up.
         */
        private State state = State.HEADER;
        /**
         * One listener per sub-item kind, reused for every sub-item of that kind; they hold no
         * fields and act only on the enclosing parser.
         */
        private final HeaderListener header_instance = new HeaderListener();
        private final MaxLenListener maxlen_instance = new MaxLenListener();
        private final ImplClassListener implcl_instance = new ImplClassListener();
        private final AsyncOpsListener asyncopsl_instance = new AsyncOpsListener();
        private final RoleSelectionListener rolesell_instance = new RoleSelectionListener();
        private final ImplNameListener implname_instance = new ImplNameListener();
        private final SCENListener scenl_instance = new SCENListener();
        private final SCCENListener sccenl_instance = new SCCENListener();
        private final UIRListener uirl_instance = new UIRListener();
        private final UIAListener uial_instance = new UIAListener();
        private final MDPListener mdp_instance = new MDPListener();
        /**
         * Current unit handed out by getNextParser, starting as a header parser; this initializer
         * reads header_instance, which is declared above it and so is already set.
         */
        private ParserUnit<?, ?, ?, ?, Parser> parser =
            newHeaderParser();
        /**
         * Parsed sub-items in the order read; bodies of unrecognized types are not added here.
         */
        private final List<AbstractAssociationItem> subItems =
            new LinkedList<AbstractAssociationItem>();

        private enum State {HEADER, ITEM, DONE}

        public Parser(Header header)
        {
            this.header = header;
            // Counting starts from the declared length of the enclosing item.
            this.bytesRemaining = header.length;
        }

        protected Parser getContext()
        {
            return this;
        }

        /**
         * @throws IllegalStateException if a duplicate of a singular item is found
         */
        protected UserInfoItem getCompositeMessage()
            throws MessageParseException, ParseException
        {
            // The header given at construction is passed on unchanged, so the result's size is the
            // declared length, not a recount of what was parsed.
            return new UserInfoItem(header, subItems);
        }

        /**
         * Parsing continues until a listener sets DONE; ITEM and HEADER both mean more input is
         * needed.
         */
        protected boolean hasNextParser()
        {
            switch (state) {
            case ITEM:
            case HEADER:
                return true;
            case DONE:
                return false;
            default:
                throw new IllegalStateException();
            }
        }

        /**
         * Returns whichever unit the last listener installed; state is advanced only by the
         * listeners.
         */
        protected ParserUnit<?, ?, ?, ?, Parser> getNextParser()
        {
            return parser;
        }

        private ParserUnit<?, ?, ?, ?, Parser> newHeaderParser()
        {
            return new ParserUnit<Header, MessageParseException, Header.Parser, HeaderListener, Parser>
                (new Header.Parser(), header_instance);
        }

        /**
         * Shared completion step for every known sub-item kind: records the item, charges its
         * size, then either finishes or arms a fresh header parser. The 4 header bytes were
         * already charged by HeaderListener.
         */
        private <T extends AbstractAssociationItem>void handleItemParseEvent(Parser parser,
                                                                             T message,
                                                                             ByteBuffer rest)
        {
            parser.subItems.add(message);
            this.bytesRemaining = NumberUtil.subtract
                (this.bytesRemaining, message.getSize());
            // Exactly zero means the body ended on a sub-item boundary; for example a declared
            // length of 14 with one header of 4 and a body of 10 reaches 0 here.
            if (NumberCompare.compare(this.bytesRemaining, ZeroValue.instance)
                == 0) {
                this.state = State.DONE;
                return;
            }
            // A remainder from 1 to 3 cannot hold another sub-item header, so it is rejected; a
            // negative remainder also fails this test.
            if (NumberCompare.compare(this.bytesRemaining,
                                      IntegerValue.valueOf((Integer)4)) < 0) {
                throw new IllegalStateException();
            }
            // Sets up the read of the next sub-item header with a new Header.Parser.
            parser.state = State.HEADER;
            parser.parser = new ParserUnit<Header, MessageParseException, Header.Parser, HeaderListener, Parser>
                (new Header.Parser(), header_instance);
        }

        /**
         * The maximum length parser reports SimpleParser.SimpleParseException, so this listener's
         * error type differs from the others.
         */
        private class MaxLenListener
            implements ParseListener<MaximumLengthItem, SimpleParser.SimpleParseException, Parser>
        {
            public void parseEvent(Parser parser,
                                   MaximumLengthItem message,
                                   ByteBuffer rest)
            {
                handleItemParseEvent(parser, message, rest);
            }

            public void parseError(Parser parser, SimpleParser.SimpleParseException ex)
            {}
        }

        /**
         * This and the listeners below forward a parsed sub-item of their kind to
         * handleItemParseEvent; they differ only in the item type they accept.
         */
        private class ImplClassListener
            implements ParseListener<ImplementationClassUIDItem, MessageParseException, Parser>
        {
            public void parseEvent(Parser parser,
                                   ImplementationClassUIDItem message,
                                   ByteBuffer rest)
            {
                handleItemParseEvent(parser, message, rest);
            }

            public void parseError(Parser parser, MessageParseException ex)
            {}
        }

        private class AsyncOpsListener
            implements ParseListener<AsynchronousOperationsWindowItem, MessageParseException, Parser>
        {
            public void parseEvent(Parser parser,
                                   AsynchronousOperationsWindowItem message,
                                   ByteBuffer rest)
            {
                handleItemParseEvent(parser, message, rest);
            }

            public void parseError(Parser parser, MessageParseException ex)
            {}
        }

        private class RoleSelectionListener
            implements ParseListener<RoleSelectionItem, MessageParseException, Parser>
        {
            public void parseEvent(Parser parser,
                                   RoleSelectionItem message,
                                   ByteBuffer rest)
            {
                handleItemParseEvent(parser, message, rest);
            }

            public void parseError(Parser parser, MessageParseException ex)
            {}
        }

        private class ImplNameListener
            implements ParseListener<ImplementationVersionNameItem, MessageParseException, Parser>
        {
            public void parseEvent(Parser parser,
                                   ImplementationVersionNameItem message,
                                   ByteBuffer rest)
            {
                handleItemParseEvent(parser, message, rest);
            }

            public void parseError(Parser parser, MessageParseException ex)
            {}
        }

        private class SCENListener
            implements ParseListener<SopClassExtendedNegotiationItem, MessageParseException, Parser>
        {
            public void parseEvent(Parser parser,
                                   SopClassExtendedNegotiationItem message,
                                   ByteBuffer rest)
            {
                handleItemParseEvent(parser, message, rest);
            }

            public void parseError(Parser parser, MessageParseException ex)
            {}
        }

        private class SCCENListener
            implements ParseListener<SopClassCommonExtendedNegotiationItem, MessageParseException, Parser>
        {
            public void parseEvent(Parser parser,
                                   SopClassCommonExtendedNegotiationItem message,
                                   ByteBuffer rest)
            {
                handleItemParseEvent(parser, message, rest);
            }

            public void parseError(Parser parser, MessageParseException ex)
            {}
        }

        private class UIRListener
            implements ParseListener<UserIdentityRQItem, MessageParseException, Parser>
        {
            public void parseEvent(Parser parser,
                                   UserIdentityRQItem message,
                                   ByteBuffer rest)
            {
                handleItemParseEvent(parser, message, rest);
            }

            public void parseError(Parser parser, MessageParseException ex)
            {}
        }

        private class UIAListener
            implements ParseListener<UserIdentityACItem, MessageParseException, Parser>
        {
            public void parseEvent(Parser parser,
                                   UserIdentityACItem message,
                                   ByteBuffer rest)
            {
                handleItemParseEvent(parser, message, rest);
            }

            public void parseError(Parser parser, MessageParseException ex)
            {}
        }

        /**
         * Handles the skipped bodies of sub-item types the header switch does not recognize.
         */
        private class MDPListener
            implements ParseListener<MessageDataPlaceholder, MessageParseException, Parser>
        {
            public void parseEvent(Parser parser,
                                   MessageDataPlaceholder message,
                                   ByteBuffer rest)
            {
                // Mirrors handleItemParseEvent but keeps no item: the skipped bytes are charged
                // against the remainder and nothing reaches subItems, so the constructor never
                // sees unknown types.
                bytesRemaining =
                    NumberUtil.subtract(bytesRemaining, message.getSize());
                if (NumberCompare.compare(bytesRemaining, ZeroValue.instance)
                    == 0) {
                    state = State.DONE;
                    return;
                }
                if (NumberCompare.compare(bytesRemaining,
                                          IntegerValue.valueOf((Integer)4)) < 0) {
                    throw new IllegalStateException();
                }
                parser.state = State.HEADER;
                parser.parser = new ParserUnit<Header, MessageParseException, Header.Parser, HeaderListener, Parser>
                    (new Header.Parser(), header_instance);
            }

            public void parseError(Parser parser, MessageParseException ex)
            {}
        }

        /**
         * Runs after each sub-item header. It charges the header's 4 bytes, checks that the
         * announced body fits, then chooses the parser for the body by item type.
         */
        private class HeaderListener
            implements ParseListener<Header, MessageParseException, Parser>
        {
            public void parseEvent(Parser parser,
                                   Header message,
                                   ByteBuffer rest)
            {
                bytesRemaining = NumberUtil.subtract
                    (bytesRemaining, IntegerValue.valueOf(4));
                // A body longer than what is left of the enclosing item is rejected; for example
                // with 10 bytes left after the header, a header announcing 12 throws.
                if (NumberCompare.compare(bytesRemaining, message.length) < 0) {
                    throw new IllegalStateException();
                }
                // Each known type switches to ITEM and installs a parser built from the header
                // just read, paired with that type's listener.
                switch (message.type) {
                case MAXIMUM_LENGTH:
                    parser.state = State.ITEM;
                    parser.parser = new ParserUnit<MaximumLengthItem, SimpleParser.SimpleParseException, MaximumLengthItem.Parser, MaxLenListener, Parser>
                        (new MaximumLengthItem.Parser(message), maxlen_instance);
                    return;
                case IMPLEMENTATION_CLASS_UID:
                    parser.state = State.ITEM;
                    parser.parser = new ParserUnit<ImplementationClassUIDItem, MessageParseException, ImplementationClassUIDItem.Parser, ImplClassListener, Parser>
                        (new ImplementationClassUIDItem.Parser(message), implcl_instance);
                    return;
                case ASYNC_OPERATIONS_WINDOW:
                    parser.state = State.ITEM;
                    parser.parser = new ParserUnit<AsynchronousOperationsWindowItem, MessageParseException, AsynchronousOperationsWindowItem.Parser, AsyncOpsListener, Parser>
                        (new AsynchronousOperationsWindowItem.Parser(message), asyncopsl_instance);
                    return;
                case ROLE_SELECTION:
                    parser.state = State.ITEM;
                    parser.parser = new ParserUnit<RoleSelectionItem, MessageParseException, RoleSelectionItem.Parser, RoleSelectionListener, Parser>
                        (new RoleSelectionItem.Parser(message), rolesell_instance);
                    return;
                case IMPLEMENTATION_VERSION_NAME:
                    parser.state = State.ITEM;
                    parser.parser = new ParserUnit<ImplementationVersionNameItem, MessageParseException, ImplementationVersionNameItem.Parser, ImplNameListener, Parser>
                        (new ImplementationVersionNameItem.Parser(message), implname_instance);
                    return;
                case SOP_EXTENDED_NEGOTIATION:
                    parser.state = State.ITEM;
                    parser.parser = new ParserUnit
                        <SopClassExtendedNegotiationItem, MessageParseException,
                        SopClassExtendedNegotiationItem.Parser,
                        SCENListener, Parser>
                        (new SopClassExtendedNegotiationItem.Parser
                        (message), scenl_instance);
                    return;
                case SOP_COMMON_EXTENDED_NEGOTIATION:
                    parser.state = State.ITEM;
                    parser.parser = new ParserUnit
                        <SopClassCommonExtendedNegotiationItem, MessageParseException,
                        SopClassCommonExtendedNegotiationItem.Parser,
                        SCCENListener, Parser>
                        (new SopClassCommonExtendedNegotiationItem.Parser
                        (message), sccenl_instance);
                    return;
                case USER_IDENTITY_NEGOTIATION_RQ:
                    parser.state = State.ITEM;
                    parser.parser = new ParserUnit
                        <UserIdentityRQItem, MessageParseException,
                        UserIdentityRQItem.Parser,
                        UIRListener, Parser>
                        (new UserIdentityRQItem.Parser(message),
                         uirl_instance);
                    return;
                case USER_IDENTITY_NEGOTIATION_AC:
                    parser.state = State.ITEM;
                    parser.parser = new ParserUnit
                        <UserIdentityACItem, MessageParseException,
                        UserIdentityACItem.Parser,
                        UIAListener, Parser>
                        (new UserIdentityACItem.Parser(message),
                         uial_instance);
                    return;
                // Types that belong at other levels of the association PDU, including a nested
                // user information item, are not allowed inside this item.
                case APPLICATION_CONTEXT:
                case PRESENTATION_CONTEXT_RQ:
                case PRESENTATION_CONTEXT_AC:
                case ABSTRACT_SYNTAX:
                case TRANSFER_SYNTAX:
                case USER_INFORMATION:
                    throw new IllegalStateException();
                default:
                    // unknown sub-items are skipped as opaque data
                    parser.state = State.ITEM;
                    // The placeholder parser is sized from the header's length, so exactly the
                    // announced body is consumed before the next header.
                    parser.parser = new ParserUnit<MessageDataPlaceholder, MessageParseException, MessageDataPlaceholder.Parser, MDPListener, Parser>
                        (new MessageDataPlaceholder.Parser
                        (message.length), mdp_instance);
                    return;
                }
            }

            public void parseError(Parser parser, MessageParseException ex)
            {}
        }
    }
}
