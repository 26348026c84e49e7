package com.amazon.sct.common.antlr;

/**
 * A mode of cleaning up parse trees.
 */
public enum ParserCleanupMode {

  /** Clean up parse trees after parsing. */
  AFTER_PARSING,

  /** Clean up parse trees when memory runs low. */
  ON_LOW_MEMORY,

  /** Parse trees are never cleaned up. */
  NEVER
}
