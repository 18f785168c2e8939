package com.weltalin.mitr.j2me.core;

public final class TickThread extends Thread
{
 boolean running;
 SplashScreen target;

 public final void run()
 {
  running = true;

  while (running)
  {
   try
   {
    Thread.sleep(1000);
    target.tick();
   }
   catch (Exception e)
   {
    e.printStackTrace();
   }
  }
 }
}
