/*
 * Parses and models the elements of a DIMSE command set, each made of a tag, a length and a value.
 * Parser is a state machine that runs TAG, LENGTH, VALUE, DONE. It hands the composite parser one
 * sub-parser per state, and shared listener singletons write each result back into the Parser's
 * fields and advance the state. The tag factory turns the raw tag into a typed tag whose VR
 * selects the value parser and the element class; tags it rejects become Unknown elements that
 * hold raw buffers. Typed elements share AbstractSetElement for storage, lazy canonical form and
 * serialization as tag, little-endian length, then value.
 */
package oracle.ord.dicom.net.dimse.dataset;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.datatype.CodeString;
import oracle.ord.dicom.net.datatype.LongString;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.dimse.SetElement;
import oracle.ord.dicom.net.dimse.Tag;
import oracle.ord.dicom.net.dimse.Tags.Factory;
import oracle.ord.dicom.net.dimse.Tags.TagType;
import oracle.ord.dicom.net.dimse.VR;
import oracle.ord.dicom.net.dimse.vr.VRValue;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.lazy.LazyValue;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.AbstractCompositeParser;
import oracle.ord.dicom.util.parsing.ByteBufferParser;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.parsing.ParseListener;
import oracle.ord.dicom.util.parsing.SimpleParser.SimpleParseException;
import oracle.ord.dicom.util.parsing.UnsignedIntegerParser;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

/**
 * Namespace holder for the parser and element classes; it is never instantiated.
 */
public class Element {
	
	/**
	 * Throws so that even code inside this class cannot create an instance.
	 */
	private Element() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Composite parser that yields one SetElement per run; TagTy is the tag family that the
	 * supplied factory resolves raw tags into.
	 */
	public static class Parser<TagTy extends TagType>
	extends AbstractCompositeParser<SetElement<TagTy, ?, ?>, MessageParseException, Parser> {
		
		/**
		 * Combined size of tag plus length field, added to a value's byte count in byteLength(); a
		 * 10-byte value gives an 18-byte element.
		 */
		public static final NumberValue<?> HEADER_SIZE = 
			IntegerValue.valueOf(8);
		
		/**
		 * States advance strictly in declaration order, and only the listeners move them forward.
		 */
		private static enum State { TAG, LENGTH, VALUE, DONE }
		
		private State state;
		/**
		 * True when the next sub-parser may be requested; getNextParser clears it and the matching
		 * listener sets it again once its sub-parser has delivered a result.
		 */
		private boolean ready;
		
		private final Factory<TagTy> tagFactory;
		private final ParserUnit<?,?,?,?,Parser> tagParser;
		private final ParserUnit<?,?,?,?,Parser> lenParser;
		/**
		 * Raw tag as read from the stream; it is kept even when the factory cannot resolve it, so
		 * Unknown can report it.
		 */
		private Tag tag;
		/**
		 * Typed tag resolved from tag; set only on the known-tag path of newValueParser and read
		 * by the ValueSet callbacks.
		 */
		private TagTy cmdTag;
		private NumberValue<?> length;
		/**
		 * Built element; stays null until a value listener fires, which is why getCompositeMessage
		 * checks it.
		 */
		private SetElement<TagTy,?,?> result;
		
		/**
		 * Tag and length sub-parsers are built once per Parser, while the value sub-parser is
		 * built later because it depends on the parsed tag and length.
		 */
		private Parser(Factory<TagTy> fact) {
			super();
			this.state = State.TAG;
			this.ready = true;	
			this.tagFactory = fact;		
			this.tagParser = newTagParser();
			this.lenParser = newLenParser();
			this.tag = null;
			this.cmdTag = null;
			this.length = null;
			this.result = null;
		}
		
		public static <TagTy extends TagType> Parser<TagTy> newInstance(Factory<TagTy> fact) {
			return new Parser<TagTy>(fact);
		}

		@Override
		protected Parser getContext() {
			return this;
		}

		/**
		 * Valid only after DONE with a result present; calling it earlier throws
		 * IllegalStateException.
		 */
		@Override
		protected SetElement<TagTy,?,?> getCompositeMessage() throws MessageParseException {
			if (state != State.DONE || result == null) {
				throw new IllegalStateException();
			}
			return result;
		}

		@Override
		protected boolean hasNextParser() {
			return (state != State.DONE);
		}

		/**
		 * Hands out the sub-parser for the current state and clears ready. Asking again before
		 * that parser's listener has run throws, and asking in DONE throws NoSuchElementException.
		 */
		@Override
		protected ParserUnit<?,?,?,?, Parser> getNextParser() {
			if (!ready) {
				throw new IllegalStateException();
			}
			
			switch (state) {
			case TAG:
				ready = false;
				return tagParser;
			case LENGTH:
				ready = false;
				return lenParser;
			case VALUE:
				{
					ready = false;
					// Created here rather than in the constructor because the value's VR and byte
					// count come from the tag and length parsed earlier.
					ParserUnit<?,?,?,?,Parser> valueParser = newValueParser(this, tag, length);
					
					return valueParser;
				}
			default:
				throw new NoSuchElementException();
			}
		}
		
		/**
		 * Stateless shared listener: all per-parse state lives on the Parser passed in, so one
		 * instance serves every Parser. It stores the tag and moves to LENGTH.
		 */
		private static class TagListener implements ParseListener<Tag, MessageParseException, Parser> {
			
			private static final TagListener instance = new TagListener();

			@Override
			public void parseEvent(Parser parser, Tag msg, ByteBuffer rest) {
				if (parser.state != State.TAG) {
					throw new IllegalStateException();
				}				
				
				parser.tag = msg;
				parser.state = State.LENGTH;
				parser.ready = true;				
			}

			@Override
			public void parseError(Parser parser, MessageParseException ex) {}			
		}
		
		private static ParserUnit<?,?,?,?,Parser> newTagParser() {
			return new ParserUnit<>(
					new Tag.Parser(), TagListener.instance);
		}
		
		/**
		 * Stateless shared listener that stores the unsigned length and moves the parser to VALUE.
		 */
		private static class LengthListener implements ParseListener<NumberValue<?>, SimpleParseException, Parser> {
			
			private static final LengthListener instance = new LengthListener();

			@Override
			public void parseEvent(Parser par, NumberValue<?> msg, ByteBuffer rest) {
				Parser parser = par;
				if (parser.state != State.LENGTH) {
					throw new IllegalStateException();
				}				
				
				parser.length = msg;
				parser.state = State.VALUE;
				parser.ready = true;				
			}

			@Override
			public void parseError(Parser parser, SimpleParseException ex) {}						
		}
		
		private static ParserUnit<?,?,?,?,Parser> newLenParser() {
			return new ParserUnit<>(
				new UnsignedIntegerParser(), LengthListener.instance);
		}
		
		/**
		 * One shared instance per supported VR; its ValueSet wraps the decoded value in the
		 * matching element class, using the cmdTag and length already stored on the parser.
		 */
		private static class ValueListener<V, T extends VRValue<V>> implements ParseListener<T, MessageParseException, Parser> {
			
			private static final ValueListener<ApplicationEntityTitle, oracle.ord.dicom.net.dimse.vr.AE> ae_instance =
				new ValueListener<ApplicationEntityTitle, oracle.ord.dicom.net.dimse.vr.AE>(
						new ValueSet<ApplicationEntityTitle, oracle.ord.dicom.net.dimse.vr.AE>() {

							@Override
							public void setValue(Parser p, oracle.ord.dicom.net.dimse.vr.AE v) {
								// Receives a raw Parser and forwards to a generic helper so that
								// TagTy can be captured and the new element typed to match cmdTag.
								setValueImpl(p, v);
							}	
							
							// Binding Parser<TagTy> here lets new AE<TagTy> accept p.cmdTag
							// without an unchecked cast.
							private <TagTy extends TagType> void setValueImpl(Parser<TagTy> p, oracle.ord.dicom.net.dimse.vr.AE v) {
								p.result = new AE<TagTy>(p.cmdTag, p.length, v);
							}							
						});			
			
			private static final ValueListener<Tag, oracle.ord.dicom.net.dimse.vr.AT> at_instance =
				new ValueListener<Tag, oracle.ord.dicom.net.dimse.vr.AT>(
						new ValueSet<Tag, oracle.ord.dicom.net.dimse.vr.AT>() {

							@Override
							public void setValue(Parser p, oracle.ord.dicom.net.dimse.vr.AT v) {
								setValueImpl(p, v);								
							}
							
							private <TagTy extends TagType> void setValueImpl(Parser<TagTy> p, oracle.ord.dicom.net.dimse.vr.AT v) {
								p.result = new AT<TagTy>(p.cmdTag, p.length, v);
							}
						});			
			
			private static final ValueListener<CodeString, oracle.ord.dicom.net.dimse.vr.CS> cs_instance =
				new ValueListener<CodeString, oracle.ord.dicom.net.dimse.vr.CS>(
						new ValueSet<CodeString, oracle.ord.dicom.net.dimse.vr.CS>() {

							@Override
							public void setValue(Parser p, oracle.ord.dicom.net.dimse.vr.CS v) {
								setValueImpl(p, v);								
							}

							private <TagTy extends TagType> void setValueImpl(Parser<TagTy> p, oracle.ord.dicom.net.dimse.vr.CS v) {								
								p.result = new CS<TagTy>(p.cmdTag, p.length, v);
							}
							
						});
			
			
			private static final ValueListener<LongString, oracle.ord.dicom.net.dimse.vr.LO> lo_instance =
				new ValueListener<LongString, oracle.ord.dicom.net.dimse.vr.LO>(
						new ValueSet<LongString, oracle.ord.dicom.net.dimse.vr.LO>() {

							@Override
							public void setValue(Parser p, oracle.ord.dicom.net.dimse.vr.LO v) {
								setValueImpl(p, v);								
							}

							private <TagTy extends TagType> void setValueImpl(Parser<TagTy> p, oracle.ord.dicom.net.dimse.vr.LO v) {								
								p.result = new LO<TagTy>(p.cmdTag, p.length, v);
							}							
							
						});					
			
			private static final ValueListener<NumericUID, oracle.ord.dicom.net.dimse.vr.UI> ui_instance =
				new ValueListener<NumericUID, oracle.ord.dicom.net.dimse.vr.UI>(
						new ValueSet<NumericUID, oracle.ord.dicom.net.dimse.vr.UI>() {

							@Override
							public void setValue(Parser p, oracle.ord.dicom.net.dimse.vr.UI v) {
								setValueImpl(p, v);																
							}

							private <TagTy extends TagType> void setValueImpl(Parser<TagTy> p, oracle.ord.dicom.net.dimse.vr.UI v) {								
								p.result = new UI<TagTy>(p.cmdTag, p.length, v);
							}							
							
						});				
			
			private static final ValueListener<NumberValue<?>, oracle.ord.dicom.net.dimse.vr.UL> ul_instance =
				new ValueListener<NumberValue<?>, oracle.ord.dicom.net.dimse.vr.UL>(
						new ValueSet<NumberValue<?>, oracle.ord.dicom.net.dimse.vr.UL>() {

							@Override
							public void setValue(Parser p, oracle.ord.dicom.net.dimse.vr.UL v) {
								setValueImpl(p, v);									
							}	

							private <TagTy extends TagType> void setValueImpl(Parser<TagTy> p, oracle.ord.dicom.net.dimse.vr.UL v) {								
								p.result = new UL<TagTy>(p.cmdTag, p.length, v);
							}							
														
						});	
			
			private static final ValueListener<NumberValue<?>, oracle.ord.dicom.net.dimse.vr.US> us_instance =
				new ValueListener<NumberValue<?>, oracle.ord.dicom.net.dimse.vr.US>(
						new ValueSet<NumberValue<?>, oracle.ord.dicom.net.dimse.vr.US>() {

							@Override
							public void setValue(Parser p, oracle.ord.dicom.net.dimse.vr.US v) {
								setValueImpl(p, v);	
							}	

							private <TagTy extends TagType> void setValueImpl(Parser<TagTy> p, oracle.ord.dicom.net.dimse.vr.US v) {								
								p.result = new US<TagTy>(p.cmdTag, p.length, v);								
							}							
														
						});			
			
			/**
			 * VR-specific callback that builds and stores the element.
			 */
			private final ValueSet<V, T> store;
			
			private ValueListener(ValueSet<V, T> store) {
				this.store = store;
			}
			/**
			 * Stores the result before setting DONE and ready, so getCompositeMessage finds it as
			 * soon as hasNextParser reports no further parsers.
			 */
			@Override
			public void parseEvent(Parser parser, T msg, ByteBuffer rest) {
				if (parser.state != State.VALUE) {
					throw new IllegalStateException();
				}				
				
				store.setValue(parser, msg);				
				
				parser.state = State.DONE;
				parser.ready = true;				
			}

			@Override
			public void parseError(Parser parser, MessageParseException ex) {}				
		}
		
		/**
		 * Callback through which a VR-specific listener writes its element into the parser's
		 * result.
		 */
		private static interface ValueSet<V, T extends VRValue<V>> {
			public void setValue(Parser parser, T msg);
		}
		
		/**
		 * Listener for values whose tag the factory could not resolve; it wraps the raw byte
		 * buffers in an Unknown element.
		 */
		private static class BufferListener implements ParseListener<ArrayList<ByteBuffer>, ParseException, Parser> {
			
			private static final BufferListener instance = new BufferListener();

			@Override
			public void parseEvent(Parser parser, ArrayList<ByteBuffer> msg, ByteBuffer rest) {
				parseEventImpl(parser, msg, rest);				
			}
		
			/**
			 * Generic form binds TagTy so that the Unknown is typed like the parser; it uses the
			 * raw tag because no cmdTag exists on this path.
			 */
			public <TagTy extends TagType> void parseEventImpl(Parser<TagTy> parser, ArrayList<ByteBuffer> msg, ByteBuffer rest) {														
				if (parser.state != State.VALUE) {
					throw new IllegalStateException();
				}
				
				parser.result = new Unknown<TagTy>(parser.tag, parser.length, msg);							
				
				parser.state = State.DONE;				
				parser.ready = true;						
			}			

			@Override
			public void parseError(Parser parser, ParseException ex) {}			
		}	
		
		/**
		 * Picks the value parser in a fixed order. A tag the factory rejects with
		 * NoSuchElementException reads raw bytes before any length check; otherwise a negative or
		 * odd length throws IllegalArgumentException; a null typed tag also reads raw bytes; else
		 * the VR decides. For example, length 7 on a rejected tag reads 7 raw bytes, but on a
		 * resolved tag it throws.
		 */
		private static <TagTy extends TagType> ParserUnit<?,?,?,?,Parser> newValueParser(Parser<TagTy> p, Tag tag, NumberValue<?> length) {			
			TagTy cmdTag;			
			
			try {
				cmdTag = p.tagFactory.valueOf(tag);
			}
			catch (NoSuchElementException e) {
				return new ParserUnit<>(
						new ByteBufferParser.Array(length), BufferListener.instance);				
			}						
						
			// Applies only to tags the factory did not reject with NoSuchElementException.
			if (NumberUtil.isNegative(length) || NumberUtil.isOdd(length)) {
				throw new IllegalArgumentException();
			}
			
			if (cmdTag == null) {				
				return new ParserUnit<>(
					new ByteBufferParser.Array(length), BufferListener.instance);
			}
			
			// Stored only on this path, so the ValueSet callbacks read it while BufferListener
			// never does.
			p.cmdTag = cmdTag;
			
			// Only these seven VRs are decoded; a resolved tag with any other VR throws
			// IllegalStateException.
			switch (cmdTag.vr()) {
			case AE:
				return new ParserUnit<>(
						new oracle.ord.dicom.net.dimse.vr.AE.Parser(length), ValueListener.ae_instance);				
			case AT:
				return new ParserUnit<>(
						new oracle.ord.dicom.net.dimse.vr.AT.Parser(length), ValueListener.at_instance);
			case CS:
				return new ParserUnit<>(
						new oracle.ord.dicom.net.dimse.vr.CS.Parser(length), ValueListener.cs_instance);
			case LO:
				return new ParserUnit<>(
						new oracle.ord.dicom.net.dimse.vr.LO.Parser(length), ValueListener.lo_instance);				
			case UI:
				return new ParserUnit<>(
						new oracle.ord.dicom.net.dimse.vr.UI.Parser(length), ValueListener.ui_instance);
			case UL:
				return new ParserUnit<>(
						new oracle.ord.dicom.net.dimse.vr.UL.Parser(length), ValueListener.ul_instance);
			case US:
				return new ParserUnit<>(
						new oracle.ord.dicom.net.dimse.vr.US.Parser(length), ValueListener.us_instance);				
			default:
				throw new IllegalStateException();
			}					
		}
		
		
	}
	
	/**
	 * Application Entity title element.
	 */
	public static class AE<TagTy extends TagType> extends AbstractSetElement<TagTy, ApplicationEntityTitle, oracle.ord.dicom.net.dimse.vr.AE> {

		private AE(TagTy tag, NumberValue<?> length, oracle.ord.dicom.net.dimse.vr.AE v) {
			super(tag, length, v);
		}
		
		/**
		 * Takes the length from the value's own byte count, so the serialized length field matches
		 * the value bytes that follow.
		 */
		public static <TagTy extends TagType> AE<TagTy> newInstance(TagTy tag, oracle.ord.dicom.net.dimse.vr.AE v) {
			return new AE<TagTy>(tag, v.byteLength(), v);
		}

		@Override
		public VR getVR() {
			return VR.AE;
		}

		/**
		 * Builds a new element from the canonical value and recomputes the length, since
		 * canonizing can change the byte count.
		 */
		@Override
		public SetElement<TagTy, ApplicationEntityTitle, oracle.ord.dicom.net.dimse.vr.AE> canonizeImpl() {
			oracle.ord.dicom.net.dimse.vr.AE canon = this.getValue().canonize();
			return new AE<TagTy>(this.getTag(), canon.byteLength(), canon);
		}
	}
	
	/**
	 * Attribute-tag element. It has no newInstance, so it is only produced by the parser.
	 */
	public static class AT<TagTy extends TagType> extends AbstractSetElement<TagTy, Tag, oracle.ord.dicom.net.dimse.vr.AT> {

		private AT(TagTy tag, NumberValue<?> length, oracle.ord.dicom.net.dimse.vr.AT v) {
			super(tag, length, v);
		}

		@Override
		public VR getVR() {
			return VR.AT;
		}

		/**
		 * Throws, so canonize() on an AT whose value reports non-canonical fails with
		 * IllegalStateException.
		 */
		@Override
		public SetElement<TagTy, Tag, oracle.ord.dicom.net.dimse.vr.AT> canonizeImpl() {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Code String element.
	 */
	public static class CS<TagTy extends TagType> extends AbstractSetElement<TagTy, CodeString, oracle.ord.dicom.net.dimse.vr.CS> {

		private CS(TagTy tag, NumberValue<?> length, oracle.ord.dicom.net.dimse.vr.CS v) {
			super(tag, length, v);
		}
		
		public static <TagTy extends TagType> CS<TagTy> newInstance(TagTy tag, oracle.ord.dicom.net.dimse.vr.CS v) {
			return new CS<TagTy>(tag, v.byteLength(), v);
		}

		@Override
		public VR getVR() {
			return VR.CS;
		}

		/**
		 * Like AE, it rebuilds the element from the canonical value with a recomputed length.
		 */
		@Override
		public SetElement<TagTy, CodeString, oracle.ord.dicom.net.dimse.vr.CS> canonizeImpl() {
			oracle.ord.dicom.net.dimse.vr.CS canon = this.getValue().canonize();
			return new CS<TagTy>(this.getTag(), canon.byteLength(), canon);
		}
	}
	
	/**
	 * Long String element; with no newInstance it is only produced by the parser.
	 */
	public static class LO<TagTy extends TagType> extends AbstractSetElement<TagTy, LongString, oracle.ord.dicom.net.dimse.vr.LO> {

		private LO(TagTy tag, NumberValue<?> length, oracle.ord.dicom.net.dimse.vr.LO v) {
			super(tag, length, v);
		}

		@Override
		public VR getVR() {
			return VR.LO;
		}

		@Override
		public SetElement<TagTy, LongString, oracle.ord.dicom.net.dimse.vr.LO> canonizeImpl() {
			oracle.ord.dicom.net.dimse.vr.LO canon = this.getValue().canonize();
			return new LO<TagTy>(this.getTag(), canon.byteLength(), canon);
		}
	}
		
	/**
	 * Unique identifier element.
	 */
	public static class UI<TagTy extends TagType> extends AbstractSetElement<TagTy, NumericUID, oracle.ord.dicom.net.dimse.vr.UI> {

		private UI(TagTy tag, NumberValue<?> length, oracle.ord.dicom.net.dimse.vr.UI v) {
			super(tag, length, v);
		}
		
		public static <TagTy extends TagType> UI<TagTy> newInstance(TagTy tag, oracle.ord.dicom.net.dimse.vr.UI v) {
			return new UI<TagTy>(tag, v.byteLength(), v);
		}

		@Override
		public VR getVR() {
			return VR.UI;
		}

		@Override
		public SetElement<TagTy, NumericUID, oracle.ord.dicom.net.dimse.vr.UI> canonizeImpl() {
			oracle.ord.dicom.net.dimse.vr.UI canon = this.getValue().canonize();
			return new UI<TagTy>(this.getTag(), canon.byteLength(), canon);
		}
	}	
	
	/**
	 * Unsigned 32-bit element; canonizeImpl throws, so only values that report canonical can pass
	 * through canonize().
	 */
	public static class UL<TagTy extends TagType> extends AbstractSetElement<TagTy, NumberValue<?>, oracle.ord.dicom.net.dimse.vr.UL> {

		private UL(TagTy tag, NumberValue<?> length, oracle.ord.dicom.net.dimse.vr.UL v) {
			super(tag, length, v);
		}
		
		public static <TagTy extends TagType> UL<TagTy> newInstance(TagTy tag, oracle.ord.dicom.net.dimse.vr.UL v) {
			return new UL<TagTy>(tag, v.byteLength(), v);
		}

		@Override
		public VR getVR() {
			return VR.UL;
		}

		@Override
		public SetElement<TagTy, NumberValue<?>, oracle.ord.dicom.net.dimse.vr.UL> canonizeImpl() {
			throw new IllegalStateException();
		}
	}	
	
	/**
	 * Unsigned 16-bit element; like UL, canonizeImpl throws.
	 */
	public static class US<TagTy extends TagType> extends AbstractSetElement<TagTy, NumberValue<?>, oracle.ord.dicom.net.dimse.vr.US> {

		private US(TagTy tag, NumberValue<?> length, oracle.ord.dicom.net.dimse.vr.US v) {
			super(tag, length, v);
		}
		
		public static <TagTy extends TagType> US<TagTy> newInstance(TagTy tag, oracle.ord.dicom.net.dimse.vr.US v) {
			return new US<TagTy>(tag, v.byteLength(), v);
		}

		@Override
		public VR getVR() {
			return VR.US;
		}

		@Override
		public SetElement<TagTy, NumberValue<?>, oracle.ord.dicom.net.dimse.vr.US> canonizeImpl() {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Shared base for decoded elements: it stores tag, length and value and supplies
	 * canonicalization, serialization and string output; subclasses add only the VR and
	 * canonizeImpl.
	 */
	private static abstract class AbstractSetElement<TagTy extends TagType, V, T extends VRValue<V>>
	implements SetElement<TagTy, V, T> {
		
		private final TagTy tag;
		private final NumberValue<?> length;
		private final T v;
		/**
		 * Gives the anonymous LazyValue below a reference to the enclosing element, so it can
		 * return itself when already canonical.
		 */
		private final SetElement<TagTy,V,T> thisValue = this;
		/**
		 * Deferred until canonize() calls force(). It yields this element when the value is
		 * already canonical and otherwise delegates to the subclass's canonizeImpl.
		 */
		private final LazyValue<SetElement<TagTy,V,T>> canonicalForm = 
			new LazyValue<SetElement<TagTy,V,T>>() {

				@Override
				public SetElement<TagTy,V,T> get() {
					if (isCanonical()) {
						return thisValue;
					}					
					return canonizeImpl();
				}
			
		};
		
		private AbstractSetElement(TagTy tag, 
				NumberValue<?> length,
				T v) {						
			this.tag = tag;
			this.length = length;
			this.v = v;
		}

		/**
		 * Canonical status comes entirely from the value.
		 */
		@Override
		public boolean isCanonical() {
			return v.isCanonical();
		}

		@Override
		public SetElement<TagTy,V,T> canonize() {
			return canonicalForm.force();
		}
		
		public abstract SetElement<TagTy,V,T> canonizeImpl();

		/**
		 * Derived from the value's current byte count plus the 8-byte header rather than from the
		 * stored length field.
		 */
		@Override
		public NumberValue<?> byteLength() {			
			return NumberUtil.add(this.getValue().byteLength(), Parser.HEADER_SIZE);
		}

		/**
		 * Writes tag, then the stored length as a little-endian int, then the value; the list is
		 * rebuilt on every call to getElementsToSerialize.
		 */
		@Override
		public ByteBufferSerializable getSerializable() {
			return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
				
				@Override
				public Iterator<ByteBufferSerializable> getElementsToSerialize() {
					List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();
					
					// toTag converts the typed tag back to a raw Tag so it can be serialized.
					ret.add(tag.toTag().getSerializable());
					ret.add(SerializationUtil.getSerializable(length.getValue().intValue(), ByteOrder.LITTLE_ENDIAN));
					ret.add(v.getSerializable());
					
					return ret.iterator();
				}			
			};		
		}
		
		/**
		 * Produces "[ tag | length | value ]"; the other branch prints "UNKNOWN", the error tag,
		 * the length and the raw bytes.
		 */
		@Override
		public String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append("[ ");
			
			if (isWellFormed()) {
				ret.append(getTag().toString());
				ret.append(" | ");
				ret.append(getLength().getValue().toString());
				ret.append(" | ");
				ret.append(getValue().toString());
			}
			else {
				ret.append("UNKNOWN ");
				ret.append(getErrorTag().toString());
				ret.append(" | ");
				ret.append(getLength().getValue().toString());
				ret.append(" | ");
			
				append(getErrorValue(), ret);
			}
			
			ret.append(" ]");	
			
			return ret.toString();
		}
		
		/**
		 * Prints every byte of every buffer as one flat sequence. For buffers {1,2} and {3}: the
		 * first buffer starts with an empty separator, giving "1 | 2", and the next buffer starts
		 * with " | ", so the result is "[ 1 | 2 | 3 ]".
		 */
		private static void append(List<ByteBuffer> bufs, StringBuilder builder) {
			Iterator<ByteBuffer> iter = bufs.iterator();
			
			builder.append("[ ");
			
			String sep = "";
			
			while (iter.hasNext()) {
				ByteBuffer buf = iter.next();
				
				append(buf, sep, builder);
				sep = " | ";
			}
			
			builder.append(" ]");
		}
		
		/**
		 * Bytes are printed as signed decimals, so 0xFF appears as -1.
		 */
		private static void append(ByteBuffer b, String sep, StringBuilder builder) {
			// A read-only duplicate leaves the caller's position untouched, and rewind makes
			// printing start at index 0 whatever the original position was.
			b = b.asReadOnlyBuffer();
			b.rewind();
			
			while (b.hasRemaining()) {
				builder.append(sep);
				builder.append(b.get());
				sep = " | ";
			}
			
		}
		
		@Override
		public boolean isWellFormed() {
			return true;
		}

		@Override
		public TagTy getTag() {
			return this.tag;		
		}

		@Override
		public NumberValue<?> getLength() {
			return this.length;
		}

		@Override
		public T getValue() {
			return this.v;
		}

		/**
		 * Decoded elements have no error data; only Unknown supplies it.
		 */
		@Override
		public Tag getErrorTag() {
			throw new IllegalStateException();
		}

		@Override
		public List<ByteBuffer> getErrorValue() {
			throw new IllegalStateException();
		}										
	}
	
	/**
	 * Element for a tag the factory could not resolve. It keeps the raw tag and the raw value
	 * buffers; the typed accessors throw, while getErrorTag and getErrorValue return the data.
	 */
	public static class Unknown<TagTy extends TagType> implements SetElement<TagTy, Object, VRValue<Object>> {

		private final Tag tag;
		private final NumberValue<?> length;
		private final List<ByteBuffer> v;		
		
		private Unknown(Tag tag, 
				NumberValue<?> length,
				List<ByteBuffer> v) {						
			this.tag = tag;
			this.length = length;
			this.v = v;			
		}

		/**
		 * Raw bytes have no alternative form, so the element counts as canonical and canonize()
		 * returns it unchanged.
		 */
		@Override
		public boolean isCanonical() {
			return true;
		}

		@Override
		public SetElement<TagTy,Object,VRValue<Object>> canonize() {
			return this;
		}

		/**
		 * With no decoded value, the size is the stored length plus the 8-byte header; a stored
		 * length of 6 gives 14.
		 */
		@Override
		public NumberValue<?> byteLength() {			
			return NumberUtil.add(this.getLength(), Parser.HEADER_SIZE);
		}

		/**
		 * Writes tag, stored length and then each raw buffer in list order, reproducing the bytes
		 * as they were received.
		 */
		@Override
		public ByteBufferSerializable getSerializable() {
			return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
				
				@Override
				public Iterator<ByteBufferSerializable> getElementsToSerialize() {
					List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();
					
					ret.add(tag.getSerializable());
					ret.add(SerializationUtil.getSerializable(length.getValue().intValue(), ByteOrder.LITTLE_ENDIAN));
																
					Iterator<ByteBuffer> iter = v.iterator();				
					
					while (iter.hasNext()) {
						ByteBuffer b = iter.next();
						ret.add(SerializationUtil.getSerializable(b));
					}
					
					return ret.iterator();
				}			
			};
		}

		/**
		 * False tells callers to read getErrorTag and getErrorValue instead of getTag, getVR and
		 * getValue, which all throw.
		 */
		@Override
		public boolean isWellFormed() {
			return false;
		}

		@Override
		public TagTy getTag() {			
			throw new IllegalStateException();
		}

		@Override
		public NumberValue<?> getLength() {
			return this.length;
		}
		
		@Override
		public VR getVR() {
			throw new IllegalStateException();
		}

		@Override
		public VRValue<Object> getValue() {			
			throw new IllegalStateException();
		}

		@Override
		public Tag getErrorTag() {
			return this.tag;
		}

		@Override
		public List<ByteBuffer> getErrorValue() {
			return this.v;
		}										
	}
	
}
