package shop.core;

import shop.util.Money;

/** An item on sale. */
public class Item {
  private final String name;
  private final Money price;

  public Item(String name, Money price) {
    this.name = name;
    this.price = price;
  }

  public Money getPrice() {
    return price;
  }
}
