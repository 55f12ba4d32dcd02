/*
 * Models the presentation-context item of an association accept and parses it from bytes. An item
 * holds a header, a four-byte prefix (context ID, a reserved byte, a reason byte and another
 * reserved byte), and a list of sub-items. Serializing writes header, prefix and sub-items in that
 * order. Parsing runs as a state machine in CommonParser: the prefix comes first, then either
 * header/sub-item pairs or one skipped block, while a shared byte count falls from the header's
 * length to zero. The finished parser's header, prefix, sub-item list and size then build the
 * item.
 */
package oracle.ord.dicom.net.association.pdu.item;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.ord.dicom.net.association.ItemType;
import oracle.ord.dicom.net.datatype.PresentationContextID;
import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.net.message.MessageDataPlaceholder;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.ByteValue;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.LongValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.number.ZeroValue;
import oracle.ord.dicom.util.parsing.AbstractCompositeParser;
import oracle.ord.dicom.util.parsing.ByteParser;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.NullParseListener;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.parsing.ParseListener;
import oracle.ord.dicom.util.parsing.SimpleParser;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public class PresentationContextACItem extends AbstractAssociationItem {
    private final Header header;
    private final Prefix prefix;
    private final List<AbstractAssociationItem> subItems;
    /**
     * Counted as 4 prefix bytes plus, for each sub-item, 4 header bytes and the sub-item's own
     * size; the item's own header is not counted.
     */
    private final NumberValue<?> size;
    private final TransferSyntax transferSyntax;

    /**
     * The sub-item list is stored as given, not copied, so later changes to it show up in getValue
     * and in serialization, but not in transferSyntax, which is fixed here.
     */
    public PresentationContextACItem(Header header, Prefix prefix, List<AbstractAssociationItem> subItems, NumberValue<?> size) {
        this.header = header;
        this.prefix = prefix;
        this.subItems = subItems;
        this.size = size;
        
        //the last transfer syntax subitem wins
        Iterator<AbstractAssociationItem> iter = subItems.iterator();
        TransferSyntax tSyn = null;
        while(iter.hasNext()) {
            AbstractAssociationItem item = iter.next();
            if (item instanceof TransferSyntaxItem) {
                tSyn = ((TransferSyntaxItem)item).getValue();
            }
        }
        
        transferSyntax = tSyn;
    }
    
    /**
     * The 8 is 4 prefix bytes plus 4 header bytes for the one sub-item, which matches how the
     * parser counts size; a transfer syntax item of size 17 gives a size and header length of 25.
     */
    public static PresentationContextACItem newInstance(PresentationContextID pcid, Reason reason, TransferSyntaxItem transferSyntax) {
        NumberValue<?> size = NumberUtil.add(transferSyntax.getSize(), IntegerValue.valueOf(8));
        return new PresentationContextACItem(new Header(ItemType.PRESENTATION_CONTEXT_AC, size), new Prefix(pcid, reason), Collections.singletonList((AbstractAssociationItem) transferSyntax), size);
    }

	@Override
	public ByteBufferSerializable getSerializable() {
		// The element list is rebuilt on every call, so it reflects the sub-item list as it stands
		// when serialization runs.
		return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
                    @Override
                    public Iterator<ByteBufferSerializable> getElementsToSerialize() {
                        List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();
                        ret.add(header.getSerializable());
                        ret.add(prefix.getSerializable());
                        Iterator<AbstractAssociationItem> iter = subItems.iterator();
                        while(iter.hasNext()) {
                            ret.add(iter.next().getSerializable());
                        }
                        return ret.iterator();
                    }
                };
	}
	
	public PresentationContextID getPCID() {
		return prefix.pCtx;
	}
        //the last transfer syntax subitem, or null if there is none
	public TransferSyntax getTransferSyntax() {
		return transferSyntax;
	}
	
	public Reason getReason() {
		return prefix.reason;
	}
	
	/**
	 * Returns the stored list itself; for items made by newInstance it is a singleton list and
	 * cannot be changed.
	 */
	public List<AbstractAssociationItem> getValue() {
		return subItems;
	}
	
	@Override
	public NumberValue getSize() {
		return size;
	}
	
	@Override
	public String toString() {
		String ret = new String();
		ret += header + " | " + prefix;
		Iterator<AbstractAssociationItem> iter = subItems.iterator();
		while(iter.hasNext()) {
			ret += " | " + iter.next();
		}
		ret += " ]";
		return ret;
	}

	/**
	 * Each constant carries the byte written on the wire for the result of a presentation context.
	 */
	public enum Reason {

        ACCEPTANCE((byte) 0),
        USER_REJECTION((byte) 1),
        NO_REASON((byte) 2),
        ABSTRACT_SYNTAX_NOT_SUPPORTED((byte) 3),
        TRANSFER_SYNTAXES_NOT_SUPPORTED((byte) 4);
	    
	    private final byte value;
	    private Reason(byte value) {
	    	this.value = value;
	    }
	    public ByteBufferSerializable getSerializable() {
	    	return SerializationUtil.getSerializable(value);
	    }

	    //indexed by the byte value of each reason
        @SuppressWarnings({"rawtypes", "unchecked"})
	    private static final Reason[] map;
        static {
            // Array position must equal each constant's byte, because reasonOfByte indexes the
            // array directly by that byte.
            map = new Reason[]{ACCEPTANCE, USER_REJECTION, NO_REASON, ABSTRACT_SYNTAX_NOT_SUPPORTED, TRANSFER_SYNTAXES_NOT_SUPPORTED};
        }
	    /**
	     * Bytes outside 0 to 4 fail: 7 indexes past the end, and a byte of -1 is a negative index,
	     * so both surface as NoSuchElementException rather than ArrayIndexOutOfBoundsException.
	     */
	    public static final Reason reasonOfByte(byte i) {
	    	try {
	            Reason ret = map[i];
	            if (ret == null) {
	            	throw new NoSuchElementException();
	            }
	            return ret;
	        } catch(ArrayIndexOutOfBoundsException ex) {
	        	throw new NoSuchElementException();
	        }
	    }
	    @SuppressWarnings("rawtypes")
		public static class ReasonOfByte implements CastUtility<Reason, ByteValue> {
			public static final ReasonOfByte instance = new ReasonOfByte();
			private ReasonOfByte() {
			}
                        @Override
			@SuppressWarnings("unchecked")
			public Reason cast(ByteValue b) throws ClassCastException {
				try {
					return reasonOfByte(b.getValue().byteValue());
				} catch (NoSuchElementException ex) {
					throw new ClassCastException();
				}
			}
		}

		@SuppressWarnings("rawtypes")
        private static class MpeOfSpe implements CastUtility<MessageParseException, ParseException> {
			public static final MpeOfSpe instance = new MpeOfSpe();
                        @Override
			@SuppressWarnings("unchecked")
			public MessageParseException cast(ParseException ex) {
				return new MessageParseException(ex);
			}
		}
		
		/**
		 * Reads one byte with ByteParser and converts it with ReasonOfByte, mapping its errors
		 * through MpeOfSpe.
		 */
		public static class Parser extends FilterParser<Reason, MessageParseException, ByteValue, SimpleParser.SimpleParseException> {
	            public static final int SIZE = 1;

	            @SuppressWarnings({"unchecked", "rawtypes"})
	            public Parser() {
		            super (new ByteParser(), ReasonOfByte.instance, MpeOfSpe.instance);
		        }
		    }
	}

	/**
	 * Four bytes on the wire: context ID, a one-byte placeholder, reason, and a second one-byte
	 * placeholder.
	 */
	private static class Prefix {
		private static final int PLACEHOLDER1_SIZE = 1;
		private static final int PLACEHOLDER2_SIZE = 1;
		public final PresentationContextID pCtx;
		public final Reason reason;
		
		public Prefix(PresentationContextID pCtx, Reason reason) {
			this.pCtx = pCtx;
			this.reason = reason;
		}
		
		public ByteBufferSerializable getSerializable() {
			return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
                                @Override
				public Iterator<ByteBufferSerializable> getElementsToSerialize() {
                                    List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();
                                    ret.add(pCtx.getSerializable());
                                    // The placeholders keep the reserved bytes in position so the
                                    // prefix always serializes to the four bytes
                                    // Prefix.Parser.SIZE expects.
                                    ret.add(SerializationUtil.getPlaceholder(PLACEHOLDER1_SIZE));
                                    ret.add(reason.getSerializable());
                                    ret.add(SerializationUtil.getPlaceholder(PLACEHOLDER2_SIZE));
                                    return ret.iterator();
				}
			};
		}
		
		@Override
		public String toString() {
			return "" + pCtx + " | [] | " + reason + " | []";
		}
		
		/**
		 * Runs four parser units in wire order; listeners copy the context ID and reason into this
		 * parser's fields, and getCompositeMessage builds the Prefix from them.
		 */
		public static class Parser extends AbstractCompositeParser.WithList<Prefix, MessageParseException, Parser> {
			public static final int SIZE = 4;
			private PresentationContextID pCtx = null;
			private Reason reason = null;

			public Parser() {
				super(getParsers());
			}
			
			@SuppressWarnings({"unchecked", "rawtypes"})
			private static List<AbstractCompositeParser.ParserUnit<?, ? ,? ,?, Parser>> getParsers() {
				// The order of additions is the byte order of the prefix, so reordering these
				// units would misread the fields.
				ArrayList<AbstractCompositeParser.ParserUnit<?, ? ,? ,?, Parser>> ret = new ArrayList<AbstractCompositeParser.ParserUnit<?, ? ,? ,?, Parser>>(3);
				class PCtxListener implements ParseListener<PresentationContextID, MessageParseException, Parser> {
					@Override
					public void parseEvent(Parser parser, PresentationContextID message, ByteBuffer rest) {
						parser.pCtx = message;
					}
					@Override
					public void parseError(Parser parser, MessageParseException ex) {}
				}
				ret.add(new AbstractCompositeParser.ParserUnit(new PresentationContextID.Parser(), new PCtxListener()));
				// The reserved byte is consumed and its value discarded through the no-op
				// listener.
				ret.add(new AbstractCompositeParser.ParserUnit(new MessageDataPlaceholder.Parser(IntegerValue.valueOf(PLACEHOLDER1_SIZE)), NullParseListener.<MessageDataPlaceholder, MessageParseException, Parser>getInstance()));
				class ReasonListener implements ParseListener<Reason, MessageParseException, Parser> {
					@Override
					public void parseEvent(Parser parser, Reason message, ByteBuffer rest) {
						parser.reason = message;
					}
					@Override
					public void parseError(Parser parser, MessageParseException ex) {}
				}
				ret.add(new AbstractCompositeParser.ParserUnit(new Reason.Parser(), new ReasonListener()));
				ret.add(new AbstractCompositeParser.ParserUnit(new MessageDataPlaceholder.Parser(IntegerValue.valueOf(PLACEHOLDER2_SIZE)), NullParseListener.<MessageDataPlaceholder, MessageParseException, Parser>getInstance()));
				return ret;
			}
			
			@Override
			protected Parser getContext() {
				return this;
			}
			
                        @Override
			protected Prefix getCompositeMessage() throws MessageParseException {
				// Either field is still null if its unit never reported a value, so an incomplete
				// prefix fails here instead of yielding a half-filled Prefix.
				if (pCtx == null || reason == null) {
					throw new MessageParseException ("The Presentation Context ID and Reason fields must be non-null!");
				}
				return new Prefix(pCtx, reason);
			}
		}
	}
	
	/**
	 * Binds CommonParser to the real Prefix class and decides, from the parsed reason, whether the
	 * variable part is read as sub-items or skipped.
	 */
	public static class Parser extends CommonParser<PresentationContextACItem, Parser, Prefix, Prefix.Parser> {
		public Parser(Header header) {
			super(header);
		}

                @Override
		@SuppressWarnings("unchecked")
		protected PresentationContextACItem getCompositeMessage() throws MessageParseException, ParseException {
			// Upcasting to CommonParser gives access to the package-private header, prefix,
			// sub-item and size fields declared there.
			CommonParser<PresentationContextACItem, Parser, Prefix, Prefix.Parser> p = this;
			return new PresentationContextACItem(p.header, p.prefix, p.subItems, p.size);
		}

                @Override
		protected Parser getParser() {
			return this;
		}
                @Override
		protected Prefix.Parser newPrefixParser() {
			return new Prefix.Parser();
		}

                @Override
		protected int getPrefixSize() {
			return Prefix.Parser.SIZE;
		}

                @Override
		protected boolean parseVariableField() {
			// Called by the prefix listener after the prefix is stored, so the prefix and its
			// reason must already be present. Sub-items are parsed only for ACCEPTANCE; for any
			// other reason the remaining bytes are kept as one opaque block.
			if (prefix == null || ((Prefix) prefix).reason == null) {
				throw new IllegalStateException();
			}
			return (((Prefix) prefix).reason == Reason.ACCEPTANCE);
		}
	}
	
	/**
	 * Within this class the type parameter named Prefix hides the nested Prefix class, so here
	 * Prefix means whatever prefix type a subclass binds and the prefix field has that type.
	 * Parsing always starts with the prefix unit, and each listener then installs the next state
	 * and parser unit, so the order of units comes from the listeners and not from a fixed list.
	 */
	abstract static class CommonParser<I extends AbstractAssociationItem, P extends CommonParser<I, P, Prefix, PrefixParser>, Prefix, PrefixParser extends oracle.ord.dicom.util.parsing.Parser<Prefix, MessageParseException>>
                                                                                  extends AbstractCompositeParser<I, MessageParseException, P> {
	    final Header header;
		Prefix prefix = null;
		/**
		 * Starts at the header's declared length and is reduced by each prefix, sub-item header
		 * and sub-item as they are read; parsing ends when it reaches exactly zero.
		 */
		private NumberValue bytesRemaining;
		private State state = State.PREFIX;
		/**
		 * These listener fields are declared above the parser field so they already exist when its
		 * initializer calls getPrefixParser, which passes prefix_instance.
		 */
		private final HeaderListener header_instance = new HeaderListener();
		private final PrefixListener prefix_instance = new PrefixListener();
		private final AbstractSyntaxListener asl_instance = new AbstractSyntaxListener();
		private final TransferSyntaxListener tsl_instance = new TransferSyntaxListener();
		private final SkipListener sli_instance = new SkipListener();
		
		/**
		 * The current parser unit. Its initializer calls the abstract newPrefixParser while the
		 * object is still being constructed, before any subclass fields are set.
		 */
		private ParserUnit<?, ?, ?, ?, P> parser = getPrefixParser();

		final List<AbstractAssociationItem> subItems = new LinkedList<AbstractAssociationItem>();
		/**
		 * Starts at zero and grows in step with the drop in bytesRemaining, so after a full parse
		 * it equals the header length.
		 */
		NumberValue<?> size = LongValue.valueOf(0L);
		
		void setParserState(State state){
                    this.state = state;
                }
                
                void setParserUnit(ParserUnit<?, ?, ?, ?, P> parser) {
                    this.parser = parser;
                }
		
                private static enum State {
			PREFIX,
			HEADER,
			ITEM,
			SKIP_VARIABLE,
			DONE;
		}

        public CommonParser(Header header) {
			this.header = header;
			bytesRemaining = header.length;
		}

                @Override
		protected P getContext() {
			return getParser();
		}

		protected abstract P getParser();
		
		
		@Override
		protected boolean hasNextParser() {
			// Parsing goes on in every state except DONE, which only the listeners set.
			switch(state) {
			case PREFIX:
			case HEADER:
			case ITEM:
			case SKIP_VARIABLE:
				return true;
			case DONE:
				return false;
			default:
				throw new IllegalStateException();
			}
		}

                @Override
		protected ParserUnit <?, ?, ?, ?, P> getNextParser() {
			// Always returns the unit the last listener installed; before any listener has run,
			// that is the prefix unit.
			return parser;
		}
		
		private ParserUnit<?, ?, ?, ?, P> getPrefixParser() {
			return new ParserUnit<>(newPrefixParser(), prefix_instance);
		}
		
		protected abstract PrefixParser newPrefixParser();
		
		protected abstract int getPrefixSize();

		protected abstract boolean parseVariableField();
		
		private class PrefixListener implements ParseListener<Prefix, MessageParseException, P> {
                        @Override
			public void parseEvent(P parser, Prefix message, ByteBuffer rest) {
				parser.prefix = message;
				// Example: header length 29 leaves 25 after the prefix, 21 after a sub-item
				// header, and 0 after a sub-item of size 21, which ends parsing with size
				// 4+4+21=29.
				bytesRemaining = NumberUtil.subtract(bytesRemaining, IntegerValue.valueOf(getPrefixSize()));
				size = NumberUtil.add(size, LongValue.valueOf((long) getPrefixSize()));
				if (NumberCompare.compare(bytesRemaining, ZeroValue.instance) == 0) {
					state = State.DONE;
				} else if (NumberCompare.compare(bytesRemaining, IntegerValue.valueOf(4)) < 0) {
					throw new IllegalStateException();
				} else if (parseVariableField()) {
					parser.setParserState(State.HEADER);
					parser.setParserUnit(new ParserUnit<>(new Header.Parser(), header_instance));
				} else {
					parser.setParserState(State.SKIP_VARIABLE);
					// The placeholder parser is sized to take every remaining byte in one step.
					parser.setParserUnit(new ParserUnit<>(new MessageDataPlaceholder.Parser(bytesRemaining), sli_instance));
				}
			}
                        @Override
			public void parseError(P parser, MessageParseException ex) {}
		}
		private class SkipListener implements ParseListener<MessageDataPlaceholder, MessageParseException, P> {
                        @Override
			public void parseEvent(P parser, final MessageDataPlaceholder message, ByteBuffer rest) {
				// Wraps the skipped bytes as a sub-item so they are kept in the item and written
				// back unchanged when it is serialized.
				class MDPItem extends AbstractAssociationItem {
                                    
                                        @Override
					public NumberValue getSize() {
						return message.getSize();
					}
					@Override
					public ByteBufferSerializable getSerializable() {
						return message.getSerializable();
					}
					@Override
					 public String toString() {
						return "[]";
					}
				}
				subItems.add(new MDPItem());
				// Adds the whole remainder before zeroing it, since the placeholder covered
				// exactly bytesRemaining bytes.
				size = NumberUtil.add(size, bytesRemaining);
				bytesRemaining = IntegerValue.valueOf(0);
				parser.setParserState(State.DONE);
			}
                        @Override
			public void parseError(P parser, MessageParseException ex) {}
		}
		private class HeaderListener implements ParseListener<Header, MessageParseException, P> {
                        @Override
			public void parseEvent(P parser, Header message, ByteBuffer rest) {
				// Integer.SIZE/Byte.SIZE is 32/8 = 4, the bytes taken by a sub-item header.
				bytesRemaining = NumberUtil.subtract(bytesRemaining, IntegerValue.valueOf(Integer.SIZE/Byte.SIZE));
				size = NumberUtil.add(size, LongValue.valueOf(Integer.SIZE/Byte.SIZE));
				// The sub-item's declared length must fit in what is left of this item; for
				// example 10 bytes left with a length of 12 is rejected.
				if (NumberCompare.compare(bytesRemaining, message.length) < 0) {
					throw new IllegalStateException();
				}
				// Only abstract syntax and transfer syntax sub-items are parsed here; each gets a
				// fresh item parser built from this header. The other listed item types are
				// rejected.
				switch(message.type){
				case ABSTRACT_SYNTAX:
					parser.setParserState(State.ITEM);
					parser.setParserUnit(new ParserUnit<>(new AbstractSyntaxItem.Parser(message), asl_instance));
					break;
				case TRANSFER_SYNTAX:
					parser.setParserState(State.ITEM);
					parser.setParserUnit(new ParserUnit<>(new TransferSyntaxItem.Parser(message), tsl_instance));
					break;
				case APPLICATION_CONTEXT:
				case PRESENTATION_CONTEXT_RQ:
				case PRESENTATION_CONTEXT_AC:
				case USER_INFORMATION:
				case MAXIMUM_LENGTH:
					throw new IllegalStateException();
				default:
				}
			}
                        @Override
			public void parseError(P parser, MessageParseException ex) {}
		}
		private class AbstractSyntaxListener implements ParseListener<AbstractSyntaxItem, MessageParseException, P> {
                        @Override
			public void parseEvent(P parser, AbstractSyntaxItem message, ByteBuffer rest) {
				// Adds the sub-item and charges its size. Zero bytes left ends parsing, 1 to 3 is
				// an error, and 4 or more expects another sub-item header.
				parser.subItems.add(message);
				bytesRemaining = NumberUtil.subtract(bytesRemaining, message.getSize());
				size = NumberUtil.add(size, message.getSize());
				if (NumberCompare.compare(bytesRemaining, ZeroValue.instance) == 0) {
					state = State.DONE;
				} else if (NumberCompare.compare(bytesRemaining, IntegerValue.valueOf(4)) < 0) {
					throw new IllegalStateException();
				} else {
					parser.setParserState(State.HEADER);
					parser.setParserUnit(new ParserUnit<>(new Header.Parser(), header_instance));
				}
			}
                        @Override
			public void parseError(P parser, MessageParseException ex) {}
		}
		private class TransferSyntaxListener implements ParseListener<TransferSyntaxItem, MessageParseException, P> {
                        @Override
			public void parseEvent(P parser, TransferSyntaxItem message, ByteBuffer rest) {
				// Follows the same accounting as the abstract syntax listener, and adds the item
				// to the list that the constructor later scans for the last transfer syntax.
				parser.subItems.add(message);
				bytesRemaining = NumberUtil.subtract(bytesRemaining, message.getSize());
				size = NumberUtil.add(size, message.getSize());
				if (NumberCompare.compare(bytesRemaining, ZeroValue.instance) == 0) {
					state = State.DONE;
				} else if (NumberCompare.compare(bytesRemaining, IntegerValue.valueOf(4)) < 0) {
					throw new IllegalStateException();
				} else {
					parser.setParserState(State.HEADER);
					parser.setParserUnit(new ParserUnit<>(new Header.Parser(), header_instance));
				}
			}
                        @Override
			public void parseError(P parser, MessageParseException ex) {}
		}
	}
}
