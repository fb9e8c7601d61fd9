package shop.ui;

import shop.core.*;

public class View {
  private final Cart cart = new Cart();

  public String show() {
    return "Total: " + cart.total();
  }
}
