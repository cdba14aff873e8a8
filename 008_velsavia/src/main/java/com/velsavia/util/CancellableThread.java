package com.velsavia.util;

/**
 * A thread whose long calculations can be asked to stop. The work polls its flag and gives up with
 * a {@link CancelledException} once the flag is set.
 */
public class CancellableThread extends Thread
{
   /** the flag that asks the work of this thread to stop */
   private final Flag flag = new Flag();

   /**
    * Creates a thread that runs a task.
    *
    * @param task the task.
    */
   public CancellableThread(Runnable task)
   {
      super(task);
   }

   /**
    * Gets the cancellation flag, to hand on to the work this thread does.
    *
    * @return the flag.
    */
   public Flag getFlag()
   {
      return this.flag;
   }

   /**
    * Asks the work of this thread to stop.
    */
   public void cancel()
   {
      this.flag.cancel();
   }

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
