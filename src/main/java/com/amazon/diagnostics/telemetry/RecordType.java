package com.amazon.diagnostics.telemetry;

/**
 * Records print this with toString, so it must not be null.
 */
public interface RecordType {
   /**
    * Returns name of record object
    * @return name of record object
    */
   String getName();

   /**
    * Returns order number of record object
    * @return order number of record object
    */
   int getOrderNo();
}
