package com.amazon.sct.common.handlers;

/**
 * A collection of handlers.
 *
 * @param <E> the type of element the handlers are selected for
 * @param <H> the type of handler
 */
public interface HandlerCollection<E, H> {

  /**
   * Picks one handler for the element; AdvancedHandlerCollection may return null here.
   */
  H getHandlerFor(E element);
}
