/*
 * Repaints the target every progressInterval milliseconds, or every 1000 when that is not
 * positive, until running is cleared; exceptions are printed.
 */
package com.weltalin.mitr.j2me.core;

public final class TickThread extends Thread
{
 volatile boolean running = true;
 SplashScreen target;

 public final void run()
 {
  while (running)
  {
   try
   {
    Thread.sleep(target.progressInterval > 0 ? target.progressInterval : 1000);
    target.repaintCanvas();
   }
   catch (Exception e)
   {
    e.printStackTrace();
   }
  }
 }
}
