/*
 * Declares two methods without arguments or results, for implementers to provide.
 */
package de.bradevia.control;

public interface ExitListener {

    void cleanup();

    void close();

}
