package shop.core;

import java.util.ArrayList;
import java.util.List;
import shop.util.Money;

/** Items chosen, and their total. */
public class Cart implements Priced {
  private final List<Item> items = new ArrayList<>();

  public void add(Item item) {
    items.add(item);
  }

  public Money total() {
    Money sum = Money.ZERO;
    for (Item i : items)
      sum = sum.plus(i.getPrice());
    return sum;
  }

  /** A line of the cart. */
  public static class Line {
    Item item;
  }
}
