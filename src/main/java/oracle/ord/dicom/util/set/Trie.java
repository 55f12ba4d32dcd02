package oracle.ord.dicom.util.set;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import oracle.ord.dicom.util.ModificationValidator;
import oracle.ord.dicom.util.cast.IteratorSafeCast;
import oracle.ord.dicom.util.lazy.LazyValue;
import oracle.ord.dicom.util.list.FunctionalList;
import oracle.ord.dicom.util.list.LazyFilterList;

/**
 * A {@link Map} which uses a Trie data structure to store values given a
 * {@link List} of {@link Comparable}'s. The use of {@link Comparable} is to
 * facilitate the use of {@link TreeMap}'s in representing specific children in
 * the trie.
 * 
 * <p>
 * 
 * The basic use is the same as a {@link Map}, using lists as keys. Lookups
 * of a missing key throw {@link NoSuchElementException}.
 * 
 * </p>
 * 
 * <p>
 * 
 * The order of traversal for keys and entries is not well-defined. Thus, two
 * Tries which use different key types may not necessarily return the keys in
 * the same order, even if they are constructed with the same inputs into
 * {@link Map#put(Object, Object)}.
 * </p>
 * 
 * <p>
 * 
 * Mutator operations ({@link Map#put(Object, Object)},
 * {@link Map#putAll(Map)} and {@link Map#remove(Object)}) invalidate
 * iterators obtained earlier from this {@link Trie} or its views.
 * {@link Map#clear()} and {@link Iterator#remove()} are not supported.
 * </p>
 * 
 * @param <T>
 *            The type for the elements of the {@link List}, which serves as the
 *            key
 * @param <V>
 *            The type for the values
 */
public class Trie<T extends Comparable<T>, V> implements Map<List<T>, V> {
	private final Node<T, V> root;
	private long size = 0;
	private final ModificationValidator validator = new ModificationValidator();

	/** Allow flexibility for defining a terminal node which has children. */
	private static class TrieNode<T extends Comparable<T>, V> implements
			Node<T, V> {

		/**
		 * Flag which determines if this node is terminal or not. If this is
		 * non-terminal, then it is currently not storing valid information. If
		 * it does have valid information, then it is stored in v
		 */
		private boolean terminal = false;
		private final T e;
		private V v = null;
		private final FunctionalList<T> key;

		private final LazyFilterList<T, FunctionalList<T>> lz_key;

		/**
		 * TreeMap used to store critical edges. We assume that the average
		 * number of children is very low so that search should be constant in
		 * the average case.
		 */
		private TreeMap<T, Node<T, V>> children = new TreeMap<T, Node<T, V>>();

		/**
		 * Create a new {@link TrieNode}.
		 * 
		 * @param e
		 *            The key information which gets appended onto the parent's
		 *            key array
		 * @param parent
		 *            The parent node.
		 */
		private TrieNode(final T e, final TrieNode<T, V> parent) {
			this.e = e;
			this.key = new FunctionalList<T>(e, parent.getKeyBase());
			lz_key = new LazyFilterList<T, FunctionalList<T>>(
					new LazyValue<FunctionalList<T>>() {
						@Override
						public FunctionalList<T> get() {
							return key.reverse();
						}

					});
		}

		/** Creates an invalid TrieNode which only serves as a root node. */
		private TrieNode() {
			e = null;
			key = null;
			lz_key = null;
		}

		public boolean isTerminal() {
			return terminal;
		}

		private void ensureTerminal() {
			if (!terminal) {
				throw new NoSuchElementException();
			}
		}

		protected FunctionalList<T> getKeyBase() {
			return key;
		}

		@Override
		public List<T> getKey() {
			return lz_key;
		}

		@Override
		public V clearValue() {
			V ret = v;
			ensureTerminal();
			terminal = false;
			v = null;
			return ret;
		}

		@Override
		public V getValue() {
			ensureTerminal();
			return v;
		}

		@Override
		public V setValue(final V v) {
			V ret = this.v;
			this.v = v;
			this.terminal = true;
			return ret;
		}

		@Override
		public Collection<Node<T, V>> getChildren() {
			return children.values();
		}

		@Override
		public Node<T, V> getChild(final Object e) {
			return children.get(e);
		}

		@Override
		public Node<T, V> addChild(final T e) {
			if (children.containsKey(e)) {
				throw new IllegalArgumentException();
			}

			Node<T, V> ret = new TrieNode<T, V>(e, this);
			children.put(e, ret);

			return ret;
		}

		@Override
		public int compareTo(final T e) {
			return this.e.compareTo(e);
		}

	}

	/**
	 * A {@link Node} holds one element of a key list. A {@link Node} exposes
	 * the structure of the {@link Trie}: the children, key, and potential
	 * value which is mapped by the sequence of {@link Node}s from the root.
	 * 
	 * @param <T>
	 *            The type of each element in the {@link List}
	 * @param <V>
	 *            The type for the values
	 */
	private interface Node<T extends Comparable<T>, V> extends Comparable<T>,
			Map.Entry<List<T>, V> {
		public boolean isTerminal();

		@Override
		public List<T> getKey();

		/**
		 * Clears the value at this node, making it non-terminal.
		 * 
		 * @return The previous value
		 * @throws NoSuchElementException
		 *             If the node is not terminal
		 */
		public V clearValue();

		/**
		 * Get the value associated with this node.
		 * 
		 * @return The value associated with this node.
		 * @throws NoSuchElementException
		 *             If this node is not terminal
		 */
		@Override
		public V getValue();

		@Override
		public V setValue(final V value);

		/**
		 * Get the values which lie directly adjacent to this node in the graph
		 * of the trie.
		 * 
		 * @return The children of this node
		 */
		public Collection<Node<T, V>> getChildren();

		/**
		 * Create a new child node of this node in the Trie.
		 * 
		 * @param e
		 *            The identifying element of the child node
		 * @return The {@link Node} for the new child
		 * @throws IllegalArgumentException
		 *             If e is present in any child node
		 */
		public Node<T, V> addChild(final T e);

		/**
		 * Get the child for the element e.
		 * 
		 * @param e
		 *            The element key to use for the child
		 * @return The child with key e
		 */
		public Node<T, V> getChild(final Object e);
	}

	public Trie() {
		this.root = new TrieNode<T, V>() {
			@Override
			public FunctionalList<T> getKeyBase() {
				return FunctionalList.getEmptyList();
			}

			@Override
			public List<T> getKey() {
				return getKeyBase();
			}

			@Override
			public int compareTo(final T e) {
				return -1;
			}

		};
	}

	public void clear() {
		throw new UnsupportedOperationException();
	}

	public boolean containsKey(final Object e) {
		return keySet().contains(e);
	}

	public boolean containsValue(final Object v) {
		return values().contains(v);
	}

	private final IteratorSafeCast<Entry<List<T>, V>, Node<T, V>> iterCast = IteratorSafeCast
			.getSafeCast();

	public Set<Entry<List<T>, V>> entrySet() {
		final Trie<T, V> trie = this;

		return new AbstractSet<Entry<List<T>, V>>() {
			@Override
			public boolean contains(final Object o) {
				if (!(o instanceof Entry)) {
					return false;
				}
				Entry<?, ?> en = (Entry<?, ?>) o;
				try {
					V val = trie.get(en.getKey());
					return val == null ? en.getValue() == null : val.equals(en.getValue());
				} catch (NoSuchElementException e) {
					return false;
				} catch (IllegalArgumentException e) {
					return false;
				}
			}

			@Override
			public Iterator<Entry<List<T>, V>> iterator() {
				return iterCast.cast(trie.iterator());
			}

			@Override
			public boolean isEmpty() {
				return trie.isEmpty();
			}

			@Override
			public int size() {
				return trie.size();
			}

		};
	}

	@Override
	public boolean equals(Object obj) {
		// Tries are only equal by identity
		return this == obj;
	}

	public V get(final Object key) {
		if (!(key instanceof List)) {
			throw new IllegalArgumentException("The key must be a list!");
		}

		return get((List) key);
	}

	@SuppressWarnings("unchecked")
	public V get(final List<?> e) {
		Iterator<?> iter = e.iterator();
		Node<T, V> node = root;

		while (iter.hasNext()) {
			node = node.getChild(iter.next());
			if (node == null) {
				throw new NoSuchElementException();
			}
		}

		// If nothing is stored here, we cannot retrieve information on it
		if (node.isTerminal()) {
			return node.getValue();
		} else {
			throw new NoSuchElementException();
		}
	}

	@Override
	public int hashCode() {
		// Consistent with identity-based equals()
		return 0;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public Set<List<T>> keySet() {
		final Trie<T, V> trie = this;
		return new AbstractSet<List<T>>() {
			@Override
			public boolean contains(final Object o) {
				try {
					trie.get(o);
					return true;
				} catch (NoSuchElementException e) {
					return false;
				} catch (IllegalArgumentException e) {
					return false;
				}
			}

			@Override
			public Iterator<List<T>> iterator() {
				final Iterator<Node<T, V>> iter = trie.iterator();
				return new Iterator<List<T>>() {
					@Override
					public boolean hasNext() {
						return iter.hasNext();
					}

					@Override
					public List<T> next() {
						return iter.next().getKey();
					}

					@Override
					public void remove() {
						iter.remove();
					}

				};
			}

			@Override
			public boolean isEmpty() {
				return trie.isEmpty();
			}

			@Override
			public int size() {
				return trie.size();
			}
		};
	}

	/**
	 * Put v into the {@link Trie} at the position indicated by el.
	 * 
	 * @param el
	 *            The location for v to be put.
	 * @param v
	 *            The value to store in the {@link Trie}.
	 * @return The previous value stored at that location, if any.
	 */
	@Override
	public V put(final List<T> el, final V v) {
		this.validator.invalidate();

		Iterator<T> iter = el.iterator();
		Node<T, V> node = root;
		Node<T, V> prev = null;
		T e = null;

		// Go down as far as we can go in the trie
		while (iter.hasNext()) {
			prev = node;
			e = iter.next();
			node = node.getChild(e);
			if (node == null) {
				break;
			}
		}

		if (node == null) {
			node = prev;
			node = node.addChild(e);
			while (iter.hasNext()) {
				e = iter.next();
				node = node.addChild(e);
			}
		}

		// Replacing an existing value does not change the size
		if (!node.isTerminal()) {
			this.size++;
		}

		// The TrieNode will take care of setting the appropriate status flags.
		return node.setValue(v);
	}

	public void putAll(final Map<? extends List<T>, ? extends V> m) {
		Iterator<? extends List<T>> iter = m.keySet().iterator();
		while (iter.hasNext()) {
			List<T> e = iter.next();
			put(e, m.get(e));
		}
	}

	@Override
	public V remove(final Object key) {
		if (!(key instanceof List)) {
			throw new IllegalArgumentException("The key must be a list!");
		}

		return remove((List) key);
	}

	/**
	 * Remove a value from the {@link Trie}, given a {@link List}. This does
	 * not delete any nodes - rather, it just makes the terminal node
	 * non-terminal.
	 * 
	 * @param e
	 *            The {@link List} representing the search key which will be
	 *            removed.
	 * @return The value previously associated with e.
	 * @throws NoSuchElementException
	 *             If no value is stored for e
	 */
	@SuppressWarnings("unchecked")
	public V remove(final List<?> e) {
		Iterator<?> iter = e.iterator();
		Node<T, V> node = root;

		while (iter.hasNext()) {
			node = node.getChild(iter.next());
			if (node == null) {
				throw new NoSuchElementException();
			}
		}

		// The absence of a terminal value in a node means that the key is
		// invalid
		// Note that it is possible that the key is valid but not stored in the
		// trie - i.e., the key must be a prefix, but not a key, of the list
		// stored by the Trie
		if (node.isTerminal()) {
			this.validator.invalidate();

			// Store the value to return later
			V ret = node.getValue();
			node.clearValue();
			this.size--;

			return ret;
		} else {
			throw new NoSuchElementException();
		}
	}

	public int size() {
		// Return the truncated value of this.size
		return (int) this.size;
	}

	public Collection<V> values() {
		final Trie<T, V> trie = this;

		return new AbstractCollection<V>() {
			@Override
			public boolean contains(final Object o) {
				// Stops at the first node whose value matches
				Iterator<Node<T, V>> iter = trie.iterator();
				while (iter.hasNext()) {
					V val = iter.next().getValue();
					if (val == null ? o == null : val.equals(o)) {
						return true;
					}
				}
				return false;
			}

			@Override
			public boolean isEmpty() {
				return trie.isEmpty();
			}

			@Override
			public int size() {
				return trie.size();
			}

			@Override
			public Iterator<V> iterator() {
				final Iterator<Node<T, V>> iter = trie.iterator();

				return new Iterator<V>() {
					@Override
					public boolean hasNext() {
						return iter.hasNext();
					}

					@Override
					public V next() {
						return iter.next().getValue();
					}

					@Override
					public void remove() {
						iter.remove();
					}
				};
			}

		};
	}

	/**
	 * Get an iterator over the graph structure. This iterator only iterates
	 * over the terminal {@link Node}s.
	 */
	protected Iterator<Node<T, V>> iterator() {
		final Stack<Node<T, V>> toVisit = new Stack<Node<T, V>>();
		final ModificationValidator.Key validationKey = validator.getKey();

		toVisit.push(root);

		return new Iterator<Node<T, V>>() {
			private Node<T, V> node = null;
			private boolean pending = false;

			@Override
			public boolean hasNext() {
				validator.ensureValid(validationKey);
				if (this.pending) {
					return true;
				}

				// Skip non-terminal nodes until a terminal one is found
				while (!toVisit.isEmpty()) {
					this.node = toVisit.pop();
					toVisit.addAll(this.node.getChildren());
					if (this.node.isTerminal()) {
						this.pending = true;
						return true;
					}
				}

				return false;
			}

			@Override
			public Node<T, V> next() {
				validator.ensureValid(validationKey);
				if (!hasNext())
				{
					throw new NoSuchElementException();
				}
				this.pending = false;
				return this.node;
			}

			/**
			 * Removal is not supported.
			 * 
			 * @see java.util.Iterator#remove()
			 */
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
