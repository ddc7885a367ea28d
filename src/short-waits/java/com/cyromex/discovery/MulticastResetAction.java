package com.cyromex.discovery;

/**
 * Plain multicast reset through booted, booting, extended, reseting, reseted and ready. There are
 * no marked or omega steps, so deviceMarked does nothing.
 */
class MulticastResetAction implements ResetAction
{
    private ResetActionHandler parent;
  private Device reset_device;

  private volatile int state_counter;

  // internal state counter
  private static final int ST_UNKNOWN  = 0x00000000;
  /**
   * Each state adds one low bit to the one before, so OR updates never move backwards and the
   * loops compare with "<". Here reseting is 0x0f, not the dual-boot value.
   */
  private static final int ST_BOOTED   = 0x00000001;
  private static final int ST_BOOTING  = 0x00000003;
  private static final int ST_EXTENDED = 0x00000007;
  private static final int ST_RESETING = 0x0000000f;
  private static final int ST_RESETED  = 0x0000001f;
  private static final int ST_READY    = 0x0000003f;
  /**
   * Covers all bits of the other states, so it exceeds them all, survives later OR updates and
   * ends every wait loop.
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

  public MulticastResetAction(ResetActionHandler parent, Device reset_device)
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
    if (state_counter == ST_RESETING)
      state_counter |= ST_RESETED;
    else
      state_counter |= ST_BOOTING;

    // A boot report after reseting means the device restarted and gives reseted (0x0f | 0x1f =
    // 0x1f). Any other boot report only lifts the state to booting.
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
    else
      state_counter |= ST_BOOTED;

    // A work report after reseted gives ready. Any other work report only lifts unknown to booted.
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

  public void deviceMarked(String mac) { }  // not used in this reset sequence

  // > sleep
  //
  // catch errors from threading sleep.
  //
  public void sleep(int time)
  {
    // Interrupts are swallowed, so only state changes end the loops.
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
    // The timeout returns also pass through the finally, so auto-extend is always re-enabled.
    try
    {
      // set status line
      parent.setStatus(LanguageFactory.get_text("status-devstate"));
      parent.setHint("");

      // No time limit. Only a work report or stop() ends this loop.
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
      // Gives up after about 302 one-second sleeps.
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

      // set status
      parent.setStatus(LanguageFactory.get_text("status-extending"));
      parent.setHint("");

      // wait for extending - use the counter to show the hint again
      counter = 0;
      // No time limit. The hint is repeated every second from the seventh sleep on.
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
      parent.setStatus(LanguageFactory.get_text("status-reseting"));
      parent.setHint("");

      // wait for reseting
      counter = 0;
      // Auto-extend is switched off only after this loop sees reseting.
      while (state_counter < ST_RESETING)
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
      // Gives up after about 17 seconds without a work report.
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
