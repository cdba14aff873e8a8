package com.velsavia.util;

/**
 * A thread whose long calculations can be asked to stop. The work polls a flag and gives up with a
 * {@link CancelledException} once the flag is set.
 */
public class CancellableThread extends Thread
{
   /**
    * A cancellation flag shared between a thread and the work it runs.
    */
   public static class Flag
   {
      private volatile boolean cancelled = false;

      /** Sets the flag. */
      public void cancel()
      {
         this.cancelled = true;
      }

      /**
       * Throws if the flag has been set.
       *
       * @throws CancelledException if the work has been cancelled.
       */
      public void check()
         throws CancelledException
      {
         if (this.cancelled)
            throw new CancelledException();
      }
   }
}
