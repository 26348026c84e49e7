/*
 * Classifies current heap use into a ConsumptionLevel by dividing used by maximum memory from a
 * MemoryInformer and matching the ratio against the enum's ascending lower thresholds; each level
 * also carries a runBalancing flag.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.tools.MemoryInformer;

/**
 * Store the consumption of the memory according to thresholds.
 */
public final class MemoryBalancer {

  private MemoryBalancer() {
    // Utility class
  }

  public static ConsumptionLevel getLevel() {
    final MemoryInformer loadMemory = new MemoryInformer();
    final float currentConsumption = (float) loadMemory.getUsed() / loadMemory.getMax();

    ConsumptionLevel level = ConsumptionLevel.LOWEST;
    // Depends on values() being declared in ascending threshold order: the last level whose
    // threshold is strictly below the ratio wins, so 0.65 gives NORMAL and exactly 0.6 gives
    // MEDIUM.
    for (final ConsumptionLevel aLevel : ConsumptionLevel.values()) {
      if (currentConsumption > aLevel.lowThreshold) {
        level = aLevel;
      } else {
        break;
      }
    }

    return level;
  }

  public enum ConsumptionLevel {
    LOWEST(0.0f, true),
    LOW(0.1f, true),
    MEDIUM(0.3f, true),
    NORMAL(0.6f, false),
    HIGH(0.8f, true);

    private final float lowThreshold;
    private final boolean runBalancing;

    ConsumptionLevel(final float threshold, final boolean runBalancing) {
      this.lowThreshold = threshold;
      this.runBalancing = runBalancing;
    }

    public boolean runBalancing() {
      return runBalancing;
    }
  }
}
