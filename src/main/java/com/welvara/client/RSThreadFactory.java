/*
 * Gives executors threads that wrap the submitted task and come back unstarted, so the executor
 * decides when each one runs.
 */
package com.welvara.client;

import java.util.concurrent.ThreadFactory;

//===================================
//Creates threads with maximum priority
//===================================
public class RSThreadFactory implements ThreadFactory
{
   @Override
   public Thread newThread(Runnable r)
   {
      Thread t = new Thread(r);
      t.setPriority(Thread.MAX_PRIORITY);
      
      return t;
   }
}
