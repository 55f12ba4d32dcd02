/*
 * Models and parses a SOP-class extended-negotiation item. On the wire it is a header, a two-byte
 * big-endian UID length, the SOP class UID, then application information whose layout depends on
 * the UID. Storage, QueryRetrieve and Unknown each hold one layout: they report its size through
 * getSizeInternal and append its bytes through serialize, which the shared getSerializable calls
 * after writing the common prefix. The public Parser reads the UID length, then the UID, then
 * looks the UID up in a static table to pick a layout parser, falling back to Unknown. Each step
 * narrows a shared remaining byte count that starts at the header length, and layout parsers
 * collect their fields through listener callbacks before building the item in getCompositeMessage.
 */
package oracle.ord.dicom.net.association.pdu.item;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.association.ItemType;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.message.MessageDataPlaceholder;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.buffer.BufferUtil;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.cast.SafeCast;
import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.lazy.Eager;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.lazy.LazyValue;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.LongValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.option.Option;
import oracle.ord.dicom.util.parsing.AbstractCompositeParser;
import oracle.ord.dicom.util.parsing.ByteBufferParser;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.NullParseListener;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.parsing.ParseListener;
import oracle.ord.dicom.util.parsing.SimpleParser;
import oracle.ord.dicom.util.parsing.UnsignedByteParser;
import oracle.ord.dicom.util.parsing.UnsignedShortParser;
import oracle.ord.dicom.util.ref.ObjectRef;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

/**
 * Subclasses differ only in the application-info bytes; the header and UID are held here, and
 * getSerializable writes them ahead of any subclass bytes.
 */
public abstract class SopClassExtendedNegotiationItem extends
		AbstractAssociationItem {

	/**
	 * Maps a SOP class UID to the factory for its application-info parser. The static block fills
	 * it and Parser's third unit reads it; UIDs with no entry are parsed as Unknown.
	 */
	private static final Map<NumericUID, ParserFactory> parsers = new HashMap<NumericUID, ParserFactory>();

	/**
	 * Common type for the three layout parsers, so a ParserFactory can return any of them; each
	 * yields a SopClassExtendedNegotiationItem.
	 */
	private interface AppInfoParser extends oracle.ord.dicom.util.parsing.Parser<SopClassExtendedNegotiationItem,MessageParseException> {}

	static {
		// The storage UID maps to the Storage layout; the six constants after it all share the
		// QueryRetrieve layout.
		parsers.put(Constants.DICOMProtocol.STORAGE_SERVICE_CLASS, Storage.Parser.factory);
		parsers.put(Constants.DICOMProtocol.FIND_QR_PATIENT_ROOT, QueryRetrieve.Parser.factory);
		parsers.put(Constants.DICOMProtocol.FIND_QR_STUDY_ROOT, QueryRetrieve.Parser.factory);
		parsers.put(Constants.DICOMProtocol.FIND_QR_NOROOT, QueryRetrieve.Parser.factory);
		parsers.put(Constants.DICOMProtocol.MOVE_QR_PATIENT_ROOT, QueryRetrieve.Parser.factory);
		parsers.put(Constants.DICOMProtocol.MOVE_QR_STUDY_ROOT, QueryRetrieve.Parser.factory);
		parsers.put(Constants.DICOMProtocol.MOVE_QR_NOROOT, QueryRetrieve.Parser.factory);
	}

	private final Header header;
	private final NumericUID sopClassUID;

	protected SopClassExtendedNegotiationItem(Header header, NumericUID sopClassUID) {
		this.header = header;
		this.sopClassUID = sopClassUID;
	}

	public NumericUID getSopClassUID() {
		return sopClassUID;
	}

	/**
	 * Appends this subclass's application-info bytes to ret, which already holds the header, UID
	 * length and UID; the bytes added must total getSizeInternal or the header length will not
	 * match the body.
	 */
	protected abstract void serialize(List<ByteBufferSerializable> ret);

	/**
	 * Byte count of the application information alone, excluding the UID-length field and the UID.
	 */
	protected abstract NumberValue<?> getSizeInternal();

	@Override
	public NumberValue<?> getSize() {
		// Item length after the header is 2 bytes of UID length plus the UID plus the application
		// info. A 26-byte UID with Storage's 6 bytes gives 2 + 26 + 6 = 34, the same value
		// Storage.newInstance puts in its header.
		return NumberUtil.add(IntegerValue.valueOf(2), NumberUtil.add(sopClassUID.byteLength(), getSizeInternal()));
	}

	@Override
	public ByteBufferSerializable getSerializable() {
		// Elements are written in list order, which fixes the wire order: header, UID length, UID,
		// then the subclass fields.
		return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
			@Override
			public Iterator<ByteBufferSerializable> getElementsToSerialize() {
				List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();
				ret.add(header.getSerializable());
				// The UID length goes out as a two-byte big-endian value, matching the
				// UnsignedShortParser that Parser reads it with; shortValue keeps only the low 16
				// bits.
				ret.add(SerializationUtil.getSerializable(sopClassUID.byteLength().getValue()
						.shortValue(), ByteOrder.BIG_ENDIAN));
				ret.add(sopClassUID.getSerializable());
				// The qualified call reaches the item's own abstract serialize rather than a
				// member of the anonymous serializable.
				SopClassExtendedNegotiationItem.this.serialize(ret);
				return ret.iterator();
			}
		};
	}

	/**
	 * Application info of exactly six bytes: support level, signature support level and element
	 * coercion, each followed by a one-byte placeholder.
	 */
	public static class Storage extends SopClassExtendedNegotiationItem {

		/**
		 * Each constant carries the byte written for it, and OfByte maps that byte back, so both
		 * must change together when a level is added.
		 */
		public static enum SupportLevel {

			L0((byte) 0), L1((byte) 1), L2((byte) 2), SCU_ONLY((byte) 3);

			public final byte value;

			SupportLevel(byte value) {
				this.value = value;
			}
			
			/**
			 * Turns a parsed unsigned byte into a level. Bytes 0 to 3 map to constants; anything
			 * else, such as 4 or 255, throws ClassCastException.
			 */
			private static class OfByte implements CastUtility<SupportLevel, NumberValue<?>> {
				private static final OfByte instance = new OfByte();
				@Override
				public SupportLevel cast(NumberValue<?> v) {
					switch(v.getValue().byteValue()) {
						case 0 : return L0;
						case 1 : return L1;
						case 2 : return L2;
						case 3 : return SCU_ONLY;
						default : throw new ClassCastException();
					}
				}
			}

			public ByteBufferSerializable getSerializable() {
				return SerializationUtil.getSerializable(value);
			}

			/**
			 * Each call returns a new parser that reads one unsigned byte and converts it through
			 * the shared OfByte instance.
			 */
			public static oracle.ord.dicom.util.parsing.Parser<SupportLevel, ParseException> newParser() {
				return new FilterParser<>(
						new UnsignedByteParser(), 
						OfByte.instance, 
						SafeCast.getIdentity());
			}

		}

		/**
		 * Same one-byte scheme as SupportLevel, with Unspecified taking byte 0.
		 */
		public static enum DigitalSignatureSupportLevel {

			Unspecified((byte) 0), L1((byte) 1), L2((byte) 2), L3((byte) 3);

			public final byte value;

			DigitalSignatureSupportLevel(byte value) {
				this.value = value;
			}
			
			private static class OfByte implements CastUtility<DigitalSignatureSupportLevel, NumberValue<?>> {
				private static final OfByte instance = new OfByte();
				@Override
				public DigitalSignatureSupportLevel cast(NumberValue<?> v) {
					switch(v.getValue().byteValue()) {
						case 0 : return DigitalSignatureSupportLevel.Unspecified;
						case 1 : return DigitalSignatureSupportLevel.L1;
						case 2 : return DigitalSignatureSupportLevel.L2;
						case 3 : return DigitalSignatureSupportLevel.L3;
						default : throw new ClassCastException();
					}
				}
			}

			public ByteBufferSerializable getSerializable() {
				return SerializationUtil.getSerializable(value);
			}

			public static oracle.ord.dicom.util.parsing.Parser<DigitalSignatureSupportLevel, ParseException> newParser() {
				return new FilterParser<>(
						new UnsignedByteParser(), 
						OfByte.instance, 
						SafeCast.getIdentity());
			}

		}

		/**
		 * Only bytes 0 to 2 are defined here, so OfByte rejects 3 and above with
		 * ClassCastException.
		 */
		public static enum ElementCoercion {

			NONE((byte) 0), POSSIBLE((byte) 1), SCU_ONLY((byte) 2);

			public final byte value;

			ElementCoercion(byte value) {
				this.value = value;
			}
			
			private static class OfByte implements CastUtility<ElementCoercion, NumberValue<?>> {
				private static final OfByte instance = new OfByte();
				@Override
				public ElementCoercion cast(NumberValue<?> v) {
					switch(v.getValue().byteValue()) {
						case 0 : return ElementCoercion.NONE;
						case 1 : return ElementCoercion.POSSIBLE;
						case 2 : return ElementCoercion.SCU_ONLY;
						default : throw new ClassCastException();
					}
				}
			}

			public ByteBufferSerializable getSerializable() {
				return SerializationUtil.getSerializable(value);
			}

			public static oracle.ord.dicom.util.parsing.Parser<ElementCoercion, ParseException> newParser() {
				return new FilterParser<>(
						new UnsignedByteParser(), 
						OfByte.instance, 
						SafeCast.getIdentity());
			}

		}

		private final SupportLevel supportLevel;
		private final DigitalSignatureSupportLevel signatureSupport;
		private final ElementCoercion coercion;

		public Storage(Header header, NumericUID sopClassUID,
				SupportLevel supportLevel,
				DigitalSignatureSupportLevel signatureSupport,
				ElementCoercion coercion) {
			super(header, sopClassUID);
			this.supportLevel = supportLevel;
			this.signatureSupport = signatureSupport;
			this.coercion = coercion;
		}
		
		public static Storage newInstance(
				NumericUID sopClassUID,
				SupportLevel supportLevel,
				DigitalSignatureSupportLevel signatureSupport,
				ElementCoercion coercion) {
			// Header length is computed as 2 + UID length + 6, the same sum getSize returns, so
			// the header and the serialized body agree.
			return new Storage(new Header(
					ItemType.SOP_EXTENDED_NEGOTIATION, NumberUtil.add(IntegerValue.valueOf(2), NumberUtil.add(sopClassUID.byteLength(), IntegerValue.valueOf(6)))),
					sopClassUID, supportLevel, signatureSupport, coercion);
		}

		public SupportLevel getSupportLevel() {
			return supportLevel;
		}

		public DigitalSignatureSupportLevel getDigitalSignatureSupportLevel() {
			return signatureSupport;
		}

		public ElementCoercion getElementCoercion() {
			return coercion;
		}

		/**
		 * Fixed at six: the three value bytes and three placeholder bytes written by serialize.
		 */
		@Override
		protected NumberValue<?> getSizeInternal() {
			return IntegerValue.valueOf(6);
		}

		/**
		 * The order must match Parser.newParser unit by unit, or a round trip reads fields into
		 * the wrong slots.
		 */
		@Override
		protected void serialize(List<ByteBufferSerializable> ret) {
			ret.add(supportLevel.getSerializable());
			ret.add(SerializationUtil.getPlaceholder(1));
			ret.add(signatureSupport.getSerializable());
			ret.add(SerializationUtil.getPlaceholder(1));
			ret.add(coercion.getSerializable());
			ret.add(SerializationUtil.getPlaceholder(1));
		}

		/**
		 * Reads the six Storage bytes into fields through listeners, then builds the item. The
		 * remaining count handed to its factory is not used, so this parser reads six bytes
		 * whatever the header declared.
		 */
		private static class Parser extends
				AbstractCompositeParser.WithList<
					SopClassExtendedNegotiationItem,
					MessageParseException,
					Parser> 
				implements AppInfoParser {

			private static final int PLACEHOLDER_SIZE = 1;
			private static final int SIZE = 6;

			private static final ParserFactory factory = new ParserFactory() {
				@Override
				public AppInfoParser newInstance(
						Header header,
						NumericUID sopClassUID, 
						NumberValue<?> remaining) {
					return new Parser(header, sopClassUID);
				}
			};

			private final Header header;
			private final NumericUID sopClassUID;
			/**
			 * These start null and are set by SLL, DSSLL and ECL as their units parse; a unit that
			 * never reports leaves its field null in the built item.
			 */
			private SupportLevel supportLevel = null;
			private DigitalSignatureSupportLevel signatureSupport = null;
			private ElementCoercion coercion = null;

			private Parser(Header header, NumericUID sopClassUID) {
				super(newParser());
				this.header = header;
				this.sopClassUID = sopClassUID;
			}
			
			@Override
			protected SopClassExtendedNegotiationItem getCompositeMessage()
					throws MessageParseException {
				return new Storage(header,
						sopClassUID,
						supportLevel, 
						signatureSupport, 
						coercion);
			}

			@Override
			protected Parser getContext() {
				return this;
			}
			
			/**
			 * Listeners are stateless singletons; the value lands in the Parser passed in as
			 * context. Parse errors are not recorded here.
			 */
			private static class SLL implements ParseListener<SupportLevel, ParseException, Parser> {
				@Override
				public void parseEvent(Parser parser, SupportLevel message, ByteBuffer rest) {
					parser.supportLevel = message;
				}
				@Override
				public void parseError(Parser parser, ParseException ex) {}
			}
			
			private static final SLL sll_instance = new SLL();
			
			private static class DSSLL implements ParseListener<DigitalSignatureSupportLevel, ParseException, Parser> {
				@Override
				public void parseEvent(Parser parser, DigitalSignatureSupportLevel message, ByteBuffer rest) {
					parser.signatureSupport = message;
				}
				@Override
				public void parseError(Parser parser, ParseException ex) {}
			}
			
			private static final DSSLL dssll_instance = new DSSLL();
			
			private static class ECL implements ParseListener<ElementCoercion, ParseException, Parser> {
				@Override
				public void parseEvent(Parser parser, ElementCoercion message, ByteBuffer rest) {
					parser.coercion = message;
				}
				@Override
				public void parseError(Parser parser, ParseException ex) {}
			}
			
			private static final ECL ecl_instance = new ECL();
			
			// each value byte is followed by a reserved byte, as written by serialize
			private static List<AbstractCompositeParser.ParserUnit<?,?,?,?,Parser>> newParser() {
				// Unit order mirrors Storage.serialize: a value and then a placeholder, three
				// times over.
				LinkedList<AbstractCompositeParser.ParserUnit<?,?,?,?,Parser>> ret = new LinkedList<AbstractCompositeParser.ParserUnit<?,?,?,?,Parser>>();
				ret.add(new AbstractCompositeParser.ParserUnit(
						SupportLevel.newParser(), sll_instance));
				ret.add(new AbstractCompositeParser.ParserUnit(
						new MessageDataPlaceholder.Parser(IntegerValue.valueOf(PLACEHOLDER_SIZE)),
						NullParseListener.getInstance()));
				ret.add(new AbstractCompositeParser.ParserUnit(
						DigitalSignatureSupportLevel.newParser(), dssll_instance));
				ret.add(new AbstractCompositeParser.ParserUnit(
						new MessageDataPlaceholder.Parser(IntegerValue.valueOf(PLACEHOLDER_SIZE)),
						NullParseListener.getInstance()));
				ret.add(new AbstractCompositeParser.ParserUnit(
						ElementCoercion.newParser(), ecl_instance));
				ret.add(new AbstractCompositeParser.ParserUnit(
						new MessageDataPlaceholder.Parser(IntegerValue.valueOf(PLACEHOLDER_SIZE)),
						NullParseListener.getInstance()));
				return ret;
			}

		}

	}

	/**
	 * Application info of one relational-queries byte, an optional pair of date-time and
	 * fuzzy-matching bytes, and rem trailing placeholder bytes that keep a parsed item's
	 * serialized length equal to what was read.
	 */
	public static class QueryRetrieve extends SopClassExtendedNegotiationItem {

		private static final byte SUPPORTED = 1;
		private static final byte NOT_SUPPORTED = 0;

		private final Boolean relationalQueries;
		private final Option<Boolean> dateTimeMatching;
		private final Option<Boolean> fuzzySemanticMatching;
		/**
		 * Count of extra bytes after the known fields. newInstance sets it to 0; the parser
		 * derives it from the declared length.
		 */
		private final NumberValue<?> rem;

		private QueryRetrieve(
				Header header,
				NumericUID sopClassUID,
				Boolean relationalQueries,
				Option<Boolean> dateTimeMatching,
				Option<Boolean> fuzzySemanticMatching,
				NumberValue<?> rem) {
			super(header, sopClassUID);
			// Date-time and fuzzy matching must be both present or both absent, so the field count
			// is 1 or 3; a mixed pair throws IllegalArgumentException.
			if(dateTimeMatching.isNone() != fuzzySemanticMatching.isNone())
				throw new IllegalArgumentException();
			this.relationalQueries = relationalQueries;
			this.dateTimeMatching = dateTimeMatching;
			this.fuzzySemanticMatching = fuzzySemanticMatching;
			this.rem = rem;
		}
		
		/**
		 * Header length is 2 + UID length + 1, or + 3 when both options are present; for example,
		 * a 20-byte UID with both options gives 2 + 20 + 3 = 25.
		 */
		public static QueryRetrieve newInstance(NumericUID sopClassUID, Boolean relationalQueries, Option<Boolean> dateTimeMatching, Option<Boolean> fuzzySemanticMatching) {
			return new QueryRetrieve(
					new Header(
							ItemType.SOP_EXTENDED_NEGOTIATION, 
							NumberUtil.add(IntegerValue.valueOf(2), NumberUtil.add(sopClassUID.byteLength(), IntegerValue.valueOf(1 + (dateTimeMatching.isNone() ? 0 : 1) + (fuzzySemanticMatching.isNone() ? 0 : 1))))),
					sopClassUID,
					relationalQueries,
					dateTimeMatching,
					fuzzySemanticMatching,
					IntegerValue.valueOf(0));
		}

		/**
		 * Writes a single byte: 1 for true and 0 for false.
		 */
		private static ByteBufferSerializable getSerializable(Boolean b) {
			return SerializationUtil.getSerializable(b ? SUPPORTED : NOT_SUPPORTED);
		}

		/**
		 * An absent option writes a zero-length placeholder, so it adds no bytes and keeps the
		 * count in getSizeInternal accurate.
		 */
		private static ByteBufferSerializable getSerializable(Option<Boolean> b) {
			if (b.isNone())
				return SerializationUtil.getPlaceholder(0);
			return getSerializable(b.getValue());
		}

		/**
		 * Same 1-or-3 field count as newInstance, plus rem; a parsed 5-byte body gives 3 + 2 = 5.
		 */
		@Override
		protected NumberValue<?> getSizeInternal() {
			return NumberUtil.add(IntegerValue.valueOf(1 + (dateTimeMatching.isNone() ? 0 : 1) + (fuzzySemanticMatching.isNone() ? 0 : 1)), rem);
		}

		@Override
		protected void serialize(List<ByteBufferSerializable> ret) {
			ret.add(getSerializable(relationalQueries));
			ret.add(getSerializable(dateTimeMatching));
			ret.add(getSerializable(fuzzySemanticMatching));
			// Trailing bytes are emitted only when rem is positive, so the serialized length
			// matches what was parsed.
			if(NumberCompare.compare(rem, IntegerValue.valueOf(0)) > 0)
				ret.add(SerializationUtil.getPlaceholder(rem.getValue().intValue()));
		}

		/**
		 * Decides from the remaining byte count how many flag bytes to read and how many to skip.
		 * It collects the flags through BL and builds the item, setting any missing options to
		 * none.
		 */
		private static class Parser extends
				AbstractCompositeParser.WithList<
					SopClassExtendedNegotiationItem,
					MessageParseException,
					Parser> 
				implements AppInfoParser {
	
			private static final ParserFactory factory = new ParserFactory() {
				@Override
				public AppInfoParser newInstance(
						Header header,
						NumericUID sopClassUID, 
						NumberValue<?> remaining) {
					return new Parser(header, sopClassUID, remaining);
				}
			};
	
			private final Header header;
			private final NumericUID sopClassUID;
			private final NumberValue<?> size;
			private Boolean relationalQueries = null;
			/**
			 * Null means not yet read. BL fills relationalQueries, then dateTimeMatching, then
			 * fuzzySemanticMatching, in that order.
			 */
			private Option<Boolean> dateTimeMatching = null;
			private Option<Boolean> fuzzySemanticMatching = null;
			private final NumberValue<?> rem;

			/**
			 * The ObjectRef carries rem out of the static newParser call, which runs inside super
			 * before any field can be assigned.
			 */
			private Parser(Header header, NumericUID sopClassUID, NumberValue<?> size) {this(header,sopClassUID,size,new ObjectRef<Integer>(0));}

			private Parser(Header header, NumericUID sopClassUID, NumberValue<?> size, ObjectRef<Integer> rem_r) {
				super(newParser(size, rem_r));
				this.header = header;
				this.sopClassUID = sopClassUID;
				this.size = size;
				// newParser set rem_r during the super call above, so reading it here gets the
				// computed count rather than the initial 0.
				this.rem = IntegerValue.valueOf(rem_r.get());
			}
			
			@Override
			protected SopClassExtendedNegotiationItem getCompositeMessage()
					throws MessageParseException {
				// Options that BL did not reach become none. BL reads either one or three flags,
				// so both options are null together or both set, which the QueryRetrieve
				// constructor requires.
				if(dateTimeMatching == null)
					dateTimeMatching = Option.<Boolean>getNone();
				if(fuzzySemanticMatching == null)
					fuzzySemanticMatching = Option.<Boolean>getNone();
				return new QueryRetrieve(header,
						sopClassUID,
						relationalQueries,
						dateTimeMatching,
						fuzzySemanticMatching,
						rem);
			}

			@Override
			protected Parser getContext() {
				return this;
			}
			
			/**
			 * Maps a parsed byte to a Boolean: 1 is true, 0 is false, and anything else throws
			 * IllegalArgumentException.
			 */
			private static class BL implements ParseListener<NumberValue<?>, SimpleParser.SimpleParseException, Parser> {
				@Override
				public void parseEvent(Parser parser, NumberValue<?> message, ByteBuffer rest) {
					Boolean b;
					switch(message.getValue().intValue()) {
						case SUPPORTED : b = true; break;
						case NOT_SUPPORTED : b = false; break;
						default : throw new IllegalArgumentException();
					}
					// Each call fills the first field that is still null, so the order of the
					// units decides which flag each byte becomes; a fourth byte throws
					// IllegalStateException.
					if(parser.relationalQueries == null)
						parser.relationalQueries = b;
					else if(parser.dateTimeMatching == null)
						parser.dateTimeMatching = Option.some(b);
					else if(parser.fuzzySemanticMatching == null)
						parser.fuzzySemanticMatching = Option.some(b);
					else
						throw new IllegalStateException();
				}
				@Override
				public void parseError(Parser parser, SimpleParser.SimpleParseException ex) {}
			}
			
			private static final BL bl_instance = new BL();
			
			/**
			 * Worked cases: count 1 gives one flag and no skip; count 2 gives one flag and one
			 * skipped byte, since the options must come as a pair; count 3 gives three flags;
			 * count 5 gives three flags and two skipped bytes.
			 */
			private static List<AbstractCompositeParser.ParserUnit<?,?,?,?,Parser>> newParser(NumberValue<?> size, ObjectRef<Integer> rem_r) {
				int count = size.getValue().intValue();
				final int rem;
				if(count == 2)
					rem = 1;
				else if(count > 3)
					rem = count - 3;
				else
					rem = 0;
				LinkedList<AbstractCompositeParser.ParserUnit<?,?,?,?,Parser>> ret = new LinkedList<AbstractCompositeParser.ParserUnit<?,?,?,?,Parser>>();
				// Reads count - rem flag bytes, which is 1 or 3 for any positive count.
				for(int i = rem; i < count; i++)
					ret.add(new AbstractCompositeParser.ParserUnit(
							new UnsignedByteParser(), bl_instance));
				if(rem > 0)
					ret.add(new AbstractCompositeParser.ParserUnit(
						new MessageDataPlaceholder.Parser(IntegerValue.valueOf(Integer.valueOf(rem))),
						NullParseListener.getInstance()));
				// Hands rem back to the constructor through the reference, since the return value
				// carries only the unit list.
				rem_r.set(rem);
				return ret;
			}

		}

	}

	/**
	 * Holds the application info of any UID with no entry in the parsers table as raw buffers,
	 * which serialize writes back.
	 */
	public static class Unknown extends SopClassExtendedNegotiationItem {

		private final List<ByteBuffer> info;

		private Unknown(Header header, NumericUID sopClassUID,
				List<ByteBuffer> info) {
			super(header, sopClassUID);
			this.info = info;
		}

		@Override
		protected NumberValue<?> getSizeInternal() {
			// Size is the total length of the stored buffers, summed by BufferUtil.length into a
			// long.
			return LongValue.valueOf(BufferUtil.length(info));
		}

		@Override
		protected void serialize(List<ByteBufferSerializable> ret) {
			ret.add(SerializationUtil.getSerializable(info));
		}

		private static class Parser extends
				AbstractCompositeParser.WithList<
					SopClassExtendedNegotiationItem,
					MessageParseException,
					Parser> 
				implements AppInfoParser {
	
			private static final ParserFactory factory = new ParserFactory() {
				@Override
				public AppInfoParser newInstance(
						Header header,
						NumericUID sopClassUID, 
						NumberValue<?> remaining) {
					return new Parser(header, sopClassUID, remaining);
				}
			};
	
			private final Header header;
			private final NumericUID sopClassUID;
			private final NumberValue<?> size;
			/**
			 * Set by IL once the array unit has read its bytes.
			 */
			private List<ByteBuffer> info = null;
	
			private Parser(Header header, NumericUID sopClassUID, NumberValue<?> size) {
				super(newParser(size));
				this.header = header;
				this.sopClassUID = sopClassUID;
				this.size = size;
			}
			
			@Override
			protected SopClassExtendedNegotiationItem getCompositeMessage()
					throws MessageParseException {
				return new Unknown(header,
						sopClassUID,
						info);
			}
	
			@Override
			protected Parser getContext() {
				return this;
			}
			
			private static class IL implements ParseListener<ArrayList<ByteBuffer>, ParseException, Parser> {
				@Override
				public void parseEvent(Parser parser, ArrayList<ByteBuffer> message, ByteBuffer rest) {
					parser.info = message;
				}
				@Override
				public void parseError(Parser parser, ParseException ex) {}
			}
			
			private static final IL il_instance = new IL();
			
			/**
			 * A single unit that reads size bytes, which is the whole remaining application info
			 * after the UID.
			 */
			private static List<AbstractCompositeParser.ParserUnit<?,?,?,?,Parser>> newParser(NumberValue<?> size) {
				LinkedList<AbstractCompositeParser.ParserUnit<?,?,?,?,Parser>> ret = new LinkedList<AbstractCompositeParser.ParserUnit<?,?,?,?,Parser>>();
				ret.add(new AbstractCompositeParser.ParserUnit(
						new ByteBufferParser.Array(size.getValue().intValue()),
						il_instance));
				return ret;
			}

		}

	}

	/**
	 * Parses the body of an item whose header is already read: UID length, then UID, then the
	 * layout chosen from the UID. The units after the first are lazy because each needs values
	 * stored by the previous unit's listener.
	 */
	public static class Parser extends AbstractCompositeParser.WithLazyList<SopClassExtendedNegotiationItem,
			MessageParseException,
			Parser> {

		/**
		 * Bytes taken by the UID length field, subtracted from remaining before the UID is read.
		 */
		public static final int STATIC_SIZE = 2;

		private final Header header;
		/**
		 * Bytes of the body not yet accounted for, starting at header.length; a header length of
		 * 34 with a 26-byte UID leaves 34 - 2 - 26 = 6 for the application info.
		 */
		private NumberValue<?> remaining = null;
		private NumberValue<?> sopClassUIDLen = null;
		private NumericUID sopClassUID = null;
		private SopClassExtendedNegotiationItem ret = null;

		public Parser(Header header) {this(header, new ObjectRef<Parser>(null));}

		/**
		 * super needs the unit list before this object exists, so the lazy units get an empty
		 * reference that is filled right after; they dereference it only when evaluated, which
		 * must happen after this point.
		 */
		private Parser(Header header, ObjectRef<Parser> this_r) {
			super(newParser(this_r));
			this_r.set(this);
			this.header = header;
			this.remaining = header.length;
		}
		
		/**
		 * At least 2 bytes must remain for the length field, and the UID length must fit in what
		 * is left, otherwise IllegalArgumentException. With remaining 34 and length 26,
		 * afterLength is 32 and the check passes; a length of 40 would fail.
		 */
		private static class ULL implements ParseListener<NumberValue<?>, SimpleParser.SimpleParseException, Parser> {
			@Override
			public void parseEvent(Parser parser, NumberValue<?> message, ByteBuffer rest) {
				NumberValue<?> afterLength = NumberUtil.subtract(parser.remaining, IntegerValue.valueOf(STATIC_SIZE));
				if(NumberCompare.compare(afterLength, IntegerValue.valueOf(0)) < 0
						|| NumberCompare.compare(message, IntegerValue.valueOf(0)) < 0
						|| NumberCompare.compare(message, afterLength) > 0)
					throw new IllegalArgumentException();
				parser.sopClassUIDLen = message;
				parser.remaining = afterLength;
			}
			@Override
			public void parseError(Parser parser, SimpleParser.SimpleParseException ex) {}
		}

		private static final ULL ull_instance = new ULL();

		/**
		 * Subtracts the parsed UID's byte length and rejects the UID if that would take remaining
		 * below zero.
		 */
		private static class UL implements ParseListener<NumericUID, ParseException, Parser> {
			@Override
			public void parseEvent(Parser parser, NumericUID message, ByteBuffer rest) {
				NumberValue<?> afterUID = NumberUtil.subtract(parser.remaining, message.byteLength());
				if(NumberCompare.compare(afterUID, IntegerValue.valueOf(0)) < 0)
					throw new IllegalArgumentException();
				parser.sopClassUID = message;
				parser.remaining = afterUID;
			}
			@Override
			public void parseError(Parser parser, ParseException ex) {}
		}

		private static final UL ul_instance = new UL();

		/**
		 * Stores whichever layout item the third unit produced, for getCompositeMessage to return.
		 */
		private static class IL implements ParseListener<SopClassExtendedNegotiationItem, MessageParseException, Parser> {
			@Override
			public void parseEvent(Parser parser, SopClassExtendedNegotiationItem message, ByteBuffer rest) {
				parser.ret = message;
			}
			@Override
			public void parseError(Parser parser, MessageParseException ex) {}
		}

		private static final IL il_instance = new IL();
		
		@Override
		protected SopClassExtendedNegotiationItem getCompositeMessage()
				throws MessageParseException {
			// No item means the third unit never reported, so this throws IllegalStateException
			// instead of returning null.
			if(ret == null) throw new IllegalStateException();
			return ret;
		}

		@Override
		protected Parser getContext() {
			return this;
		}

		@SuppressWarnings("unchecked")
		private static List<Lazy<AbstractCompositeParser.ParserUnit<?,?,?,?,Parser>>> newParser(final ObjectRef<Parser> this_r) {
			LinkedList<Lazy<AbstractCompositeParser.ParserUnit<?,?,?,?,Parser>>> ret = new LinkedList<Lazy<AbstractCompositeParser.ParserUnit<?,?,?,?,Parser>>>();
			// Only this unit is eager, because its parser needs no earlier result.
			ret.add(Eager.newInstance(new AbstractCompositeParser.ParserUnit<>(
					new UnsignedShortParser(ByteOrder.BIG_ENDIAN), ull_instance)));
			// Built on demand from the length that ULL stored; evaluating it before the first unit
			// has parsed would find sopClassUIDLen null.
			ret.add(new LazyValue<AbstractCompositeParser.ParserUnit<?,?,?,?,Parser>>() {
				@Override
				public AbstractCompositeParser.ParserUnit<?,?,?,?,Parser> get() {
					NumberValue<?> len = this_r.get().sopClassUIDLen;
					return new AbstractCompositeParser.ParserUnit<>(
							new NumericUID.Parser(len.getValue().intValue(), Constants.US_ASCII), ul_instance);
				}
			});
			// Looks the UID up in the parsers table and falls back to Unknown, passing the
			// remaining count so the layout parser knows how many bytes are left for application
			// info.
			ret.add(new LazyValue<AbstractCompositeParser.ParserUnit<?,?,?,?,Parser>>() {
				@Override
				public AbstractCompositeParser.ParserUnit<?,?,?,?,Parser> get() {
					final NumericUID sopClassUID = this_r.get().sopClassUID;
					ParserFactory p = parsers.get(sopClassUID);
					ParserFactory f = p == null?Unknown.Parser.factory:p;
					return new AbstractCompositeParser.ParserUnit<>(
							f.newInstance(this_r.get().header, sopClassUID, this_r.get().remaining), il_instance);
				}
			});
			return ret;
		}

	}

	/**
	 * Creates a layout parser from the already-read header, the UID and the count of bytes left;
	 * Storage's factory ignores the count.
	 */
	private static interface ParserFactory {
		public abstract AppInfoParser newInstance(
				Header header,
				NumericUID sopClassUID,
				NumberValue<?> remaining);
	}

}
