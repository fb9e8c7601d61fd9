package shop.util;

/** An amount in cents. */
public final class Money {
  public static final Money ZERO = new Money(0);
  final long cents;

  public Money(long cents) {
    this.cents = cents;
  }

  public Money plus(Money other) {
    return new Money(cents + other.cents);
  }

  public static Money of(shop.core.Priced priced) {
    return priced.total();
  }
}
