package de.bradevia.config;

/**
 * An owner of orders.
 */
public interface OrderOwner {

  String getUsername();

  int getNumberofsales();

}
