package com.amazon.diagnostics.telemetry;

/**
 * Telemetry Record handler.
 */
public interface RecordHandler {
   /**
    * Checks if record should be handled by this handler.
    * Could be checked any filed of {@code record}.
    * Uses in filtering of handling.
    *
    * @param record record to be checked.
    * @return {@code true} if record should be handled, {@code false} otherwise.
    */
   boolean isHandledRecord(Record record);

   /**
    * Handle record.
    *
    * @param record record to be handled.
    */
   void handle(Record record);
}
