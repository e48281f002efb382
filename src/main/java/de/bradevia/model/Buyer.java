package de.bradevia.model;

/**
 * A buyer.
 */
public class Buyer extends Person {

}
