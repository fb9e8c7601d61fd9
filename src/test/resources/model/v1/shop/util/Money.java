package shop.util;

import shop.core.Cart;

/** An amount in cents; "Cart" in this string is no reference. */
public final class Money {
  public static final Money ZERO = new Money(0);
  final long cents;

  public Money(long cents) {
    this.cents = cents;
  }

  public Money plus(Money other) {
    return new Money(cents + other.cents);
  }

  // the total of a cart, for the checkout
  public static Money of(Cart cart) {
    return cart.total();
  }
}
