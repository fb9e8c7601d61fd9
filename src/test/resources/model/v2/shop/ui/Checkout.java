package shop.ui;

import shop.core.Cart;
import shop.util.Money;

public class Checkout extends View {
  public Money pay(Cart cart) {
    return Money.of(cart);
  }
}
