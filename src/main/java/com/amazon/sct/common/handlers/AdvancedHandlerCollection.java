package com.amazon.sct.common.handlers;

import com.amazon.sct.util.CompactList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * General-purpose handler collection. Handlers can be added both with and without using primary
 * selection keys. Conditional handlers can be added with or without primary selection key. It is
 * possible to have more than one conditional handler selected by the same primary selection key,
 * delegating the choice among them to the advanced selectors.
 *
 * @param <E> the type of elements for which handlers are selected
 * @param <K> the primary selection key type
 * @param <H> the handler type
 */
public class AdvancedHandlerCollection<E, K, H> implements HandlerCollection<E, H> {

  private final Function<E, K> primarySelectionKeyExtractor;

  private final Map<K, List<HandlerInfo<E, K, H>>> keyedHandlers = new HashMap<>();
  private final List<HandlerInfo<E, K, H>> universalHandlers = new ArrayList<>();

  private H defaultHandler;

  public AdvancedHandlerCollection(Function<E, K> primarySelectionKeyExtractor) {
    this.primarySelectionKeyExtractor = primarySelectionKeyExtractor;
  }

  /**
   * Keyed handlers are tried first, then universal ones, each in insertion order. The first one
   * whose selector passes wins. A keyed handler without a selector matches every element with that
   * key. Returns the default handler, possibly null, when nothing matches.
   */
  @Override
  public H getHandlerFor(E element) {
    K primarySelectionKey = primarySelectionKeyExtractor.apply(element);
    // A null extracted key finds nothing here, because null keys are never stored, so only
    // universal handlers apply.
    List<HandlerInfo<E, K, H>> applicableKeyedHandlers = keyedHandlers.get(primarySelectionKey);
    if (applicableKeyedHandlers != null) {
      for (HandlerInfo<E, K, H> entry : applicableKeyedHandlers) {
        if (entry.testAdvancedSelector(element)) {
          return entry.handler;
        }
      }
    }
    for (HandlerInfo<E, K, H> entry : universalHandlers) {
      if (entry.testAdvancedSelector(element)) {
        return entry.handler;
      }
    }
    return defaultHandler;
  }

  /**
   * Overwrites any default without the redefinition check that the null-key, null-selector
   * addHandler path applies.
   */
  public void setDefaultHandler(H handler) {
    this.defaultHandler = handler;
  }

  /**
   * Adds a handler for the specified key and the specified advanced selector.
   *
   * @param primarySelectionKey primary selection key
   * @param advancedSelector advanced selector
   * @param handler handler
   */
  public void addHandler(K primarySelectionKey, Predicate<E> advancedSelector, H handler) {
    addHandler(new HandlerInfo<>(primarySelectionKey, advancedSelector, handler));
  }

  /**
   * Adds handler for the specified key only.
   *
   * @param key primary selection key
   * @param handler handler
   */
  public void addHandler(K key, H handler) {
    // A null key here makes the handler the default, which throws if a default already exists.
    addHandler(new HandlerInfo<>(key, null, handler));
  }

  /**
   * Adds handler selected solely by the advanced selector without narrowing key.
   *
   * @param selector the selector
   * @param handler handler
   */
  public void addHandler(Predicate<E> selector, H handler) {
    addHandler(new HandlerInfo<>(null, selector, handler));
  }

  /**
   * A non-null key goes to the keyed list and a lone selector to the universal list. Neither makes
   * it the default.
   */
  private void addHandler(HandlerInfo<E, K, H> handlerInfo) {
    if (handlerInfo.primarySelectionKey != null) {
      List<HandlerInfo<E, K, H>> keyHandlerList =
          keyedHandlers.computeIfAbsent(handlerInfo.primarySelectionKey, k -> new CompactList<>());
      addWithUniquenessCheck(keyHandlerList, handlerInfo);
    } else if (handlerInfo.advancedSelector != null) {
      addWithUniquenessCheck(universalHandlers, handlerInfo);
    } else {
      defaultHandler = checkRedefinition(defaultHandler, handlerInfo.handler);
    }
  }

  /**
   * Duplicates are judged by key and selector only, so a different handler still clashes. Lambdas
   * usually compare by identity, so two separately written lambdas never clash.
   */
  private void addWithUniquenessCheck(
      List<HandlerInfo<E, K, H>> handlerList, HandlerInfo<E, K, H> newHandlerInfo) {
    for (HandlerInfo<E, K, H> oldHandlerInfo : handlerList) {
      if (oldHandlerInfo.equals(newHandlerInfo)) {
        throw new IllegalArgumentException(
            String.format(
                "Handler redefinition detected:\n\t%s\n\t%s", oldHandlerInfo, newHandlerInfo));
      }
    }
    handlerList.add(newHandlerInfo);
  }

  private H checkRedefinition(H oldHandler, H newHandler) {
    if (oldHandler == null) {
      return newHandler;
    }
    throw new IllegalArgumentException(
        String.format(
            "Default handler redefinition detected:\n\t%s\n\t%s", oldHandler, newHandler));
  }

  private static final class HandlerInfo<E, K, H> {

    private final K primarySelectionKey;
    private final Predicate<E> advancedSelector;

    private final H handler;

    private boolean testAdvancedSelector(E element) {
      return advancedSelector == null || advancedSelector.test(element);
    }

    private HandlerInfo(K primarySelectionKey, Predicate<E> advancedSelector, H handler) {
      this.primarySelectionKey = primarySelectionKey;
      this.advancedSelector = advancedSelector;
      this.handler = handler;
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      return other instanceof HandlerInfo && equals((HandlerInfo<?, ?, ?>) other);
    }

    /**
     * The handler is left out of equality so that two handlers cannot claim the same key and
     * selector.
     */
    public boolean equals(HandlerInfo<?, ?, ?> that) {
      return Objects.equals(this.primarySelectionKey, that.primarySelectionKey)
          && Objects.equals(this.advancedSelector, that.advancedSelector);
    }

    @Override
    public int hashCode() {
      int result = primarySelectionKey != null ? primarySelectionKey.hashCode() : 0;
      result = 31 * result + (advancedSelector != null ? advancedSelector.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder(64);
      builder.append("<").append(primarySelectionKey);
      if (advancedSelector != null) {
        builder.append(", ").append(advancedSelector);
      }
      builder.append("> -> ").append(handler);
      return builder.toString();
    }
  }
}
