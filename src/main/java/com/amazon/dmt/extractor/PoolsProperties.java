/*
 * Immutable holder for three pool settings: the extracting thread pool size, the source connection
 * pool size and the minimum evictable idle time in milliseconds. Values are stored as given, with
 * no range checks, and read back through getters.
 */
package com.amazon.dmt.extractor;

public final class PoolsProperties {
  private final int extractingThreadPoolSize;
  private final int sourceConnectionPoolSize;
  private final int minEvictableIdleTimeMillis;

  public PoolsProperties(final int extractingThreadPoolSize,
                         final int sourceConnectionPoolSize,
                         final int minEvictableIdleTimeMillis) {
    this.extractingThreadPoolSize = extractingThreadPoolSize;
    this.sourceConnectionPoolSize = sourceConnectionPoolSize;
    this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
  }

  public int getSourceConnectionPoolSize() {
    return sourceConnectionPoolSize;
  }

  public int getExtractingThreadPoolSize() {
    return extractingThreadPoolSize;
  }

  public int getMinEvictableIdleTimeMillis() {
    return minEvictableIdleTimeMillis;
  }

  @Override
  public String toString() {
    // Renders all three values on one line, e.g. PoolsProperties{extractingThreadPoolSize=4,
    // sourceConnectionPoolSize=8, minEvictableIdleTimeMillis=60000}.
    return "PoolsProperties{" +
           "extractingThreadPoolSize=" + extractingThreadPoolSize +
           ", sourceConnectionPoolSize=" + sourceConnectionPoolSize +
           ", minEvictableIdleTimeMillis=" + minEvictableIdleTimeMillis +
           '}';
  }
}
