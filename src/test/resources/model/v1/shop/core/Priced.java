package shop.core;

import shop.util.Money;

public interface Priced {
  Money total();
}
