package com.weltalin.mitr.j2me.core;

public final class TickThread extends Thread
{
 boolean running = true;
 SplashScreen target;

 public final void run()
 {
  while (running)
  {
   try
   {
    Thread.sleep(1000);
    target.repaintCanvas();
   }
   catch (Exception e)
   {
    e.printStackTrace();
   }
  }
 }
}
