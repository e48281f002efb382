/*
 * Wraps a non-null raw Collection and forwards every call to it, so subclasses can change single
 * operations. After add, remove, addAll and removeAll run on a wrapped collection that implements
 * Persistent, the wrapper passes a prebuilt AspectJ static join point to
 * PersistenceHandlerAspect.forwardModification. This way the persistence handler learns of changes
 * made through the wrapper. The join points are built once in the static initializer, before any
 * instance exists.
 */
package de.bradevia;

import de.bradevia.model.persistent.PersistenceHandlerAspect;

import java.util.Collection;
import java.util.Iterator;

import net.jakobmagiera.persistence.Persistent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class CollectionWrapper implements Collection {

	/**
	 * The wrapped collection; subclasses read and change it directly.
	 */
	protected final Collection collection;

	/**
	 * Describes a call to Collection.add with one Object argument; set only by initJoinPoints.
	 */
	private static JoinPoint.StaticPart ADD_JOIN_POINT;

	private static JoinPoint.StaticPart REMOVE_JOIN_POINT;

	private static JoinPoint.StaticPart ADD_ALL_JOIN_POINT;

	private static JoinPoint.StaticPart REMOVE_ALL_JOIN_POINT;

	static {
		initJoinPoints();
	}

	public CollectionWrapper(Collection collection) {
		if (collection == null) {
			throw new IllegalArgumentException("Collection must not be null");
		}
		this.collection = collection;
	}

	public int size() {
		return collection.size();
	}

	public boolean isEmpty() {
		return collection.isEmpty();
	}

	public boolean contains(Object o) {
		return collection.contains(o);
	}

	public Iterator iterator() {
		return collection.iterator();
	}

	public Object[] toArray() {
		return collection.toArray();
	}

	public Object[] toArray(Object[] array) {
		return collection.toArray(array);
	}

	/**
	 * The notification is sent whenever the collection is Persistent, even when add returns false
	 * and nothing changed.
	 */
	public boolean add(Object element) {
		boolean added = collection.add(element);
		// notify the persistence handler after changing a persistent collection
		if (collection instanceof Persistent) {
			PersistenceHandlerAspect.aspectOf()
					.forwardModification(ADD_JOIN_POINT);
		}
		return added;
	}

	public boolean remove(Object element) {
		boolean removed = collection.remove(element);
		if (collection instanceof Persistent) {
			PersistenceHandlerAspect.aspectOf()
					.forwardModification(REMOVE_JOIN_POINT);
		}
		return removed;
	}

	/**
	 * The parameter shadows the field, hence this.collection for the wrapped one.
	 */
	public boolean containsAll(Collection collection) {
		return this.collection.containsAll(collection);
	}

	public boolean addAll(Collection collection) {
		boolean added = this.collection.addAll(collection);
		if (this.collection instanceof Persistent) {
			PersistenceHandlerAspect.aspectOf()
					.forwardModification(ADD_ALL_JOIN_POINT);
		}
		return added;
	}

	public boolean removeAll(Collection collection) {
		boolean removed = this.collection.removeAll(collection);
		if (this.collection instanceof Persistent) {
			PersistenceHandlerAspect.aspectOf()
					.forwardModification(REMOVE_ALL_JOIN_POINT);
		}
		return removed;
	}

	public boolean retainAll(Collection collection) {
		return this.collection.retainAll(collection);
	}

	public void clear() {
		collection.clear();
	}

	@Override
	public boolean equals(Object o) {
		// Otherwise equality and hashCode follow the wrapped collection, so a wrapper equals the
		// collection it holds.
		if (o == this) {
			return true;
		}
		return collection.equals(o);
	}

	@Override
	public int hashCode() {
		return collection.hashCode();
	}

	@Override
	public String toString() {
		return collection.toString();
	}

	private static void initJoinPoints() {
		// The Factory builds static join points like those AspectJ weaves for call sites, one per
		// notifying method; the signatures name the Collection method, its argument type and its
		// boolean result.
		Factory factory = new Factory("CollectionWrapper.java", CollectionWrapper.class);
		ADD_JOIN_POINT = factory.makeSJP("method-call",
				factory.makeMethodSig("601", "add", "java.util.Collection", "java.lang.Object", "arg0", "", "boolean"),
				67);
		REMOVE_JOIN_POINT = factory.makeSJP("method-call",
				factory.makeMethodSig("601", "remove", "java.util.Collection", "java.lang.Object", "arg0", "",
						"boolean"), 71);
		ADD_ALL_JOIN_POINT = factory.makeSJP("method-call",
				factory.makeMethodSig("601", "addAll", "java.util.Collection", "java.util.Collection", "arg0", "",
						"boolean"), 79);
		REMOVE_ALL_JOIN_POINT = factory.makeSJP("method-call",
				factory.makeMethodSig("601", "removeAll", "java.util.Collection", "java.util.Collection", "arg0", "",
						"boolean"), 83);
	}

}
