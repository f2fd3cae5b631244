package com.DORVOTO.kompakdev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here: opens the launcher screen through AppHost,
 * prints what it shows and draws it into target/audio488685.png. Run it with the README's start
 * command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
   @Test
   public void start() throws Exception
   {
      AppHost host = new AppHost();
      host.launch();
      host.advance(1000);
      System.out.println(host.describeScreen());
      System.out.println("Screen: " + host.screenshot("audio488685.png"));
   }
}
