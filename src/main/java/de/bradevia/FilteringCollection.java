/*
 * Presents a predicate-filtered view of a wrapped collection. Reads such as size, contains,
 * toArray, equals and hashCode run CollectionUtils.select over the matching elements on each call,
 * while add and addAll only let matching elements into the wrapped collection. clear removes only
 * the matching elements, and the iterator skips the rest through a look-ahead FilterIterator.
 * Changes to a Persistent collection are reported to PersistenceHandlerAspect with this class's
 * own static join points.
 */
package de.bradevia;

import de.bradevia.model.persistent.PersistenceHandlerAspect;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import net.jakobmagiera.persistence.Persistent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

@SuppressWarnings("unchecked")
public class FilteringCollection extends CollectionWrapper {

	/**
	 * Counter set from the matching elements at construction and adjusted by add, addAll and
	 * clear; size() does not read it.
	 */
	private int size = 0;

	protected final Predicate predicate;

	private static JoinPoint.StaticPart ADD_JOIN_POINT;

	private static JoinPoint.StaticPart ADD_ALL_JOIN_POINT;

	private static JoinPoint.StaticPart ITERATOR_REMOVE_JOIN_POINT;

	static {
		initJoinPoints();
	}

	public FilteringCollection(Collection collection, Predicate predicate) {
		super(collection);
		if (predicate == null) {
			throw new IllegalArgumentException("Predicate must not be null");
		}
		this.predicate = predicate;
		// Example: wrapping [1, 2, 3, 4] with an even-number predicate starts the counter at 2.
		size = CollectionUtils.select(collection, predicate).size();
	}

	@Override
	public boolean add(Object o) {
		// With an even-number predicate, add(3) returns false and leaves the collection untouched;
		// add(4) stores the element and counts it.
		if (validate(o)) {
			boolean added = collection.add(o);
			if (collection instanceof Persistent) {
				PersistenceHandlerAspect.aspectOf()
						.forwardModification(ADD_JOIN_POINT);
			}
			if (added) {
				size++;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isEmpty() {
		return CollectionUtils.select(collection, predicate).isEmpty();
	}

	@Override
	public int size() {
		return CollectionUtils.select(collection, predicate).size();
	}

	@Override
	public boolean addAll(Collection collection) {
		// Elements of the argument that fail the predicate are dropped before anything reaches the
		// wrapped collection.
		Collection filtered = CollectionUtils.select(collection, predicate);
		size += filtered.size();
		boolean added = this.collection.addAll(filtered);
		if (this.collection instanceof Persistent) {
			PersistenceHandlerAspect.aspectOf()
					.forwardModification(ADD_ALL_JOIN_POINT);
		}
		return added;
	}

	@Override
	public Object[] toArray() {
		return CollectionUtils.select(collection, predicate).toArray();
	}

	@Override
	public Object[] toArray(Object[] array) {
		return CollectionUtils.select(collection, predicate).toArray(array);
	}

	/**
	 * Used by add and clear as the membership test; overriding it changes which elements those two
	 * accept.
	 */
	protected boolean validate(Object o) {
		return predicate.evaluate(o);
	}

	@Override
	public boolean retainAll(Collection collection) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public boolean equals(Object o) {
		return CollectionUtils.select(collection, predicate).equals(o);
	}

	@Override
	public int hashCode() {
		return CollectionUtils.select(collection, predicate).hashCode();
	}

	@Override
	public Iterator iterator() {
		// super.iterator() returns the wrapped collection's iterator, which FilterIterator then
		// filters.
		return new FilterIterator(super.iterator(), predicate);
	}

	@Override
	public void clear() {
		// Removes through the iterator so the wrapped collection can be changed while it is
		// walked; for [1, 2, 3, 4] and an even predicate, 1 and 3 remain.
		for (Iterator i = collection.iterator(); i.hasNext();) {
			if (validate(i.next())) {
				i.remove();
				if (i instanceof Persistent) {
					PersistenceHandlerAspect.aspectOf()
							.forwardModification(ITERATOR_REMOVE_JOIN_POINT);
				}
				size--;
			}
		}
	}

	@Override
	public boolean contains(Object o) {
		return CollectionUtils.select(collection, predicate).contains(o);
	}

	@Override
	public boolean containsAll(Collection collection) {
		return CollectionUtils.select(this.collection, predicate)
				.containsAll(collection);
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("FilteringCollection.java", FilteringCollection.class);
		ADD_JOIN_POINT = factory.makeSJP("method-call",
				factory.makeMethodSig("601", "add", "java.util.Collection", "java.lang.Object", "arg0", "", "boolean"),
				79);
		ADD_ALL_JOIN_POINT = factory.makeSJP("method-call",
				factory.makeMethodSig("601", "addAll", "java.util.Collection", "java.util.Collection", "arg0", "",
						"boolean"), 101);
		ITERATOR_REMOVE_JOIN_POINT = factory.makeSJP("method-call",
				factory.makeMethodSig("601", "remove", "java.util.Iterator", "", "", "", "void"), 143);
	}

	/**
	 * Look-ahead iterator: next holds the following matching element, or null once the source has
	 * no more.
	 */
	private static class FilterIterator<T> implements Iterator<T> {

		private Iterator<T> iter;

		private Predicate filter;

		private T next = null;

		public FilterIterator(Iterator<T> iter, Predicate filter) {
			this.iter = iter;
			this.filter = filter;
			advance();
		}

		private void advance() {
			while (iter.hasNext()) {
				T o = iter.next();
				if (filter.evaluate(o)) {
					next = o;
					return;
				}
			}
			next = null;
		}

		public boolean hasNext() {
			// A null next means the iterator is exhausted, so hasNext needs no call to the source
			// iterator.
			if (next != null) {
				return true;
			}
			return false;
		}

		public T next() {
			if (next == null) {
				throw new NoSuchElementException();
			}
			T n = next;
			advance();
			return n;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

}
