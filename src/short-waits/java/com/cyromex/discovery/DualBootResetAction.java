package com.cyromex.discovery;

/**
 * Drives the dual-boot reset of one device through booted, booting, extended, marked, omega,
 * reseting, reseted and ready. Each wait loop in mcast_reset polls state_counter, and the device
 * callbacks raise it.
 */
class DualBootResetAction implements ResetAction
{
  private ResetActionHandler parent;
  private Device reset_device;

  private volatile int state_counter;

  // internal state counter
  private static final int ST_UNKNOWN  = 0x00000000;

  /**
   * Each state is the one before with one more low bit set. OR-ing a later state onto an earlier
   * one gives the later state, and OR-ing an earlier one changes nothing, so the wait loops can
   * test progress with "<". Example: 0x07 | 0x03 stays 0x07.
   */
  private static final int ST_BOOTED   = 0x00000001;
  private static final int ST_BOOTING  = 0x00000003;

  private static final int ST_EXTENDED = 0x00000007;
  private static final int ST_MARKED   = 0x0000000f;

  private static final int ST_OMEGA    = 0x0000001f;

  private static final int ST_RESETING = 0x0000003f;
  private static final int ST_RESETED  = 0x0000007f;

  private static final int ST_READY    = 0x000000ff;

  /**
   * Has every bit of all other states set, so it is above each of them and no later OR can change
   * it. Setting it ends every wait loop.
   */
  private static final int ST_USERSTOP = 0x0000ffff;

  private String strState(int state)
  {
    switch(state)
    {
      case ST_UNKNOWN:
        return "Unknown";
      case ST_BOOTED:
        return "Booted";
      case ST_BOOTING:
        return "Booting";
      case ST_EXTENDED:
        return "Extended";
      case ST_MARKED:
        return "Marked";
      case ST_OMEGA:
        return "Omega";
      case ST_RESETING:
        return "Reseting";
      case ST_RESETED:
        return "Reseted";
      case ST_READY:
        return "Ready";
      case ST_USERSTOP:
        return "UserStop";
    }
    return "";
  }

  public DualBootResetAction(ResetActionHandler parent, Device reset_device)
  {
    this.parent = parent;
    this.reset_device = reset_device;
  }

  // > deviceFound
  //
  // Called for each discovered device - not used here.
  //
  // @param dev - the discovered device
  //
  public void deviceFound(Device dev) { }
  // <

  // > deviceBootState
  //
  // The device reports its boot state - advances the reset state.
  //
  public synchronized void deviceBootState(String mac)
  {
    // filter - BOOTED
    if ((state_counter == ST_RESETING) || (state_counter == ST_OMEGA))
      state_counter |= ST_RESETED;
    else
      state_counter |= ST_BOOTING;

    // A boot report after omega or reseting means the device restarted, so the state jumps to
    // reseted. Example: 0x1f | 0x7f = 0x7f. Any other boot report only lifts the state to booting.
    System.out.print("Reset state: " + strState(state_counter) + " - ");
    System.out.println(state_counter);
  } // <

  // > deviceWorkState
  //
  // The device reports its work state - advances the reset state.
  //
  public synchronized void deviceWorkState(String mac)
  {
    // filter - WORKING
    if (state_counter == ST_RESETED)
      state_counter |= ST_READY;
    else if (state_counter == ST_MARKED)
      state_counter |= ST_OMEGA;
    else
      state_counter |= ST_BOOTED;

    // A work report after reseted gives ready, and one after marked gives omega. Any other work
    // report only lifts unknown to booted.
    System.out.print("Reset state: " + strState(state_counter) + " - ");
    System.out.println(state_counter);
  } // <

  public synchronized void deviceExtended(String mac)
  {
    state_counter |= ST_EXTENDED;

    System.out.print("Reset state: " + strState(state_counter) + " - ");
    System.out.println(state_counter);
  }


  public synchronized void deviceReseting(String mac)
  {
    state_counter |= ST_RESETING;

    System.out.print("Reset state: " + strState(state_counter) + " - ");
    System.out.println(state_counter);
  }

  public synchronized void deviceMarked(String mac)
  {
    state_counter |= ST_MARKED;

    System.out.print("Reset state: " + strState(state_counter) + " - ");
    System.out.println(state_counter);
  }

  // > sleep
  //
  // catch errors from threading sleep.
  //
  public void sleep(int time)
  {
    // The interrupt is swallowed, so it only cuts one wait short. The loops end only through state
    // changes.
    try { Thread.sleep(time); }
    catch (InterruptedException ex) { }
  }
  // <

  /////////////////////////////////////////////////////////////////////////
  //
  // THREAD CONTROL
  //
  /////////////////////////////////////////////////////////////////////////

  public void run()
  {
    // init states
    state_counter = ST_UNKNOWN;

    // Starting from unknown on every run also clears an earlier user stop.
    String device_mac = reset_device.getMacAddress();

    mcast_reset(device_mac);
  }
  // >

  /////////////////////////////////////////////////////////////////////////
  //
  // MULTICAST RESET
  //
  /////////////////////////////////////////////////////////////////////////

  public void mcast_reset(String devMac)
  {
    // Every exit from this block, including the timeout returns, passes through the finally, so
    // auto-extend is always switched back on.
    try
    {
      // set status line
      parent.setStatus(LanguageFactory.get_text("status-devstate"));
      parent.setHint("");

      // Repeats the state request each second with no time limit. Only a work report or stop()
      // ends it.
      while (state_counter < ST_BOOTED)
      {
        // send state
        Main.getDiscovery().send_state(devMac);
        sleep(1000);
      }

      // set status
      parent.setStatus(LanguageFactory.get_text("status-waiting"));
      parent.setHint(LanguageFactory.get_text("reset-hint-onoff"));

      // wait for booting
      int counter = 0;
      // Gives up at the check that sees 301, after about 302 one-second sleeps.
      while (state_counter < ST_BOOTING)
      {
        // wait a little.
        sleep(1000);

        // check counter...
        if (counter > 300)
        {
          parent.reset_finish(LanguageFactory.get_text("status-timeout"), "");
          return;
        }
        counter = counter + 1;
      }

      // wait for extending - use the counter to show the hint again
      counter = 0;
      // No time limit here. From the seventh sleep on, the hint is set again every second.
      while (state_counter < ST_EXTENDED)
      {
        // wait a little.
        sleep(1000);

        // repeat the hint after a few seconds
        if (counter > 5)
          parent.setHint(LanguageFactory.get_text("reset-hint-onoff-again"));
        counter = counter + 1;
      }

      // set status
      parent.setStatus(LanguageFactory.get_text("status-extending"));
      parent.setHint("");

      // wait for marking
      counter = 0;
      // send_reset is repeated each second until the device reports marked. There is no time
      // limit.
      while (state_counter < ST_MARKED)
      {
        // send...
        Main.getDiscovery().send_reset(devMac);
        sleep(1000);

        // repeat the hint after a few seconds
        if (counter > 5)
          parent.setHint(LanguageFactory.get_text("reset-hint-onoff-again"));
        counter = counter + 1;
      }

      // prevent the extension resets.
      Main.getDiscovery().set_autoextend(false);

      // set status
      parent.setStatus(LanguageFactory.get_text("status-booting"));
      parent.setHint(LanguageFactory.get_text("reset-hint-marked"));

      // wait for omega
      counter = 0;
      // Gives up after about 17 one-second sleeps.
      while (state_counter < ST_OMEGA)
      {
        // wait a little.
        sleep(1000);

        // check counter...
        if (counter > 15)
        {
          parent.reset_finish(LanguageFactory.get_text("status-timeout"), "");
          return;
        }
        counter = counter + 1;
      }

      // set status
      parent.setStatus(LanguageFactory.get_text("status-confirm"));
      parent.setHint(LanguageFactory.get_text("reset-hint-confirm"));

      // wait for reseting
      while (state_counter < ST_RESETING)
      {
        // wait a little.
        sleep(1000);

        // check counter...
        if (counter > 300)
        {
          // counter is not reset after the omega wait, so the seconds spent there count toward
          // this limit.
          parent.reset_finish(LanguageFactory.get_text("status-timeout"), "");
          return;
        }
        counter = counter + 1;
      }

      // set status
      parent.setStatus(LanguageFactory.get_text("status-reseting"));
      parent.setHint("");

      // wait for restart / reset
      while (state_counter < ST_RESETED)
      {
        // wait a little.
        sleep(1000);
      }
      // a stop ends every wait above - send nothing more.
      if (is_canceled()) return;

      // send boot command
      Main.getDiscovery().send_boot(devMac);

      // set status
      parent.setStatus(LanguageFactory.get_text("status-booting"));
      parent.setHint("");

      // wait for device to boot
      counter = 0;
      // After send_boot, gives up after about 17 seconds without a work report.
      while (state_counter < ST_READY)
      {
        sleep(1000);

        // check counter...
        if (counter > 15)
        {
          parent.reset_finish(LanguageFactory.get_text("status-timeout"), "");
          return;
        }
        counter = counter + 1;
      }
      if (is_canceled()) return;

      // reset complete.
      parent.reset_finish(LanguageFactory.get_text("status-complete"), "");
    }
    // catch other exceptions.
    catch (Exception ex)
    {
      if(parent.is_verbose()) ex.printStackTrace();
      // getMessage() can be null for exceptions built without a message.
      parent.reset_finish(LanguageFactory.get_text("status-failed"), ex.getMessage());
    }
    finally
    {
      Main.getDiscovery().set_autoextend(true);
    }
  } // <

  /////////////////////////////////////////////////////////////////////////
  //
  // INTERNAL UTILITY METHODS
  //
  /////////////////////////////////////////////////////////////////////////

  public synchronized void stop()
  {
    state_counter = ST_USERSTOP;
  }

  public boolean is_canceled()
  {
    return (state_counter == ST_USERSTOP);
  }
}
