/*
 * Single-method callback that is handed an object of type T.
 */
package de.bradevia;

public interface InstantiationListener<T> {
public void classInstantiated(T o);
}
