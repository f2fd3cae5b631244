package com.DORVOTO.kompakdev;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are distinct within the process, for PendingIntents that must not
 * replace one another.
 */
final class RequestCodeGenerator
{
   private static final AtomicInteger lastCode = new AtomicInteger(1000);

   private RequestCodeGenerator()
   {
   }

   static int next()
   {
      return lastCode.incrementAndGet();
   }
}
