/*
 * Runs a device reset as a polled state machine. The synchronized device callbacks OR stage masks
 * into state_counter, while mcast_reset, started by run, sends state, reset and boot requests
 * through Main.getDiscovery() and waits one second at a time for the counter to pass each stage.
 * Status, hints and the outcome go to the ResetActionHandler. stop() pushes the counter above
 * every stage so each wait ends.
 */
package com.cyromex.discovery;

class DualBootResetAction implements ResetAction {
    private ResetActionHandler parent;
    /**
     * Each ST_ value below is a run of low one-bits, so OR-ing any two gives the larger. The
     * counter therefore only climbs until run resets it, and it always equals one of these values,
     * e.g. 3 | 15 = 15.
     */
    private volatile int state_counter;
    private static final int ST_UNKNOWN  =    0;
    private static final int ST_BOOTED   =    1;
    private static final int ST_BOOTING  =    3;
    private static final int ST_EXTENDED =    7;
    private static final int ST_MARKED   =   15;
    private static final int ST_OMEGA    =   31;
    private static final int ST_RESETING =   63;
    private static final int ST_RESETED  =  127;
    private static final int ST_READY    =  255;
    private static final int ST_USERSTOP = 65535;
    
    private Device reset_device;
    
    private String strState(int state) {
      switch (state) {  
        case ST_UNKNOWN:  return "Unknown";      
        case ST_BOOTED:  return "Booted";      
        case ST_BOOTING:  return "Booting";      
        case ST_EXTENDED:  return "Extended";    
        case ST_MARKED:   return "Marked";      
        case ST_OMEGA:   return "Omega";      
        case ST_RESETING:  return "Reseting";    
        case ST_RESETED:  return "Reseted";     
        case ST_READY:   return "Ready";      
        case ST_USERSTOP:  return "UserStop";    
        default: return "";     
      }
    }    
    
    public DualBootResetAction(ResetActionHandler parent, Device reset_device) {
        this.parent = parent;
        this.reset_device = reset_device;
    }
    
    @Override
    public void deviceFound(Device dev) {
        //ignore
    }
    
    @Override
    public synchronized void deviceBootState(String mac) {
        // A boot report after Omega or Reseting means the device restarted for the reset, so the
        // counter jumps to Reseted (127). Any other boot report lifts it to at least Booting, e.g.
        // 1 becomes 3.
        if ((state_counter==ST_RESETING)||(state_counter==ST_OMEGA)) {
            state_counter|=ST_RESETED;
        }
        else {
         state_counter|=ST_BOOTING;
        }
        System.out.print("Reset state: " + strState(state_counter) + " - ");
        System.out.println(state_counter);
    }
    
    @Override
    public synchronized void deviceWorkState(String mac) {
        // Work state after Reseted completes the flow (255), and after Marked it means Omega (31).
        // Otherwise it sets at least Booted (1).
        if (state_counter==ST_RESETED) state_counter|=ST_READY;
        else if (state_counter==ST_MARKED) state_counter|=ST_OMEGA;
        else state_counter|=ST_BOOTED;
        System.out.print("Reset state: " + strState(state_counter) + " - ");
        System.out.println(state_counter);
    }
    
    @Override
    public synchronized void deviceExtended(String mac) {
        state_counter|=ST_EXTENDED;
        System.out.print("Reset state: " + strState(state_counter) + " - ");
        System.out.println(state_counter);
    }
    
    @Override
    public synchronized void deviceReseting(String mac) {
        state_counter|=ST_RESETING;
        System.out.print("Reset state: " + strState(state_counter) + " - ");
        System.out.println(state_counter);
    }
    
    @Override
    public synchronized void deviceMarked(String mac) {
        state_counter|=ST_MARKED;
        System.out.print("Reset state: " + strState(state_counter) + " - ");
        System.out.println(state_counter);
    }
    
    /**
     * Interruption is swallowed, so an interrupt only shortens one wait and the polling loops keep
     * going.
     */
    public void sleep(int time) {
      try {
        Thread.sleep(time);
      } catch (InterruptedException ex) {
        //ignore
      }
    }
    
    public void run() {
        state_counter = ST_UNKNOWN;
        String device_mac=reset_device.getMacAddress();
        
        mcast_reset(device_mac);
    }
    
    
    
    public void mcast_reset(String devMac) {
      try {
      parent.setStatus(LanguageFactory.get_text("status-devstate"));
      parent.setHint("");
      // Repeats a state query every second, with no limit, until a callback raises the counter to
      // Booted or above.
      while (state_counter < ST_BOOTED) {
        Main.getDiscovery().send_state(devMac);
        sleep(1000);
      }
      
      parent.setStatus(LanguageFactory.get_text("status-waiting"));
      parent.setHint(LanguageFactory.get_text("reset-hint-onoff"));
      int counter=0;
      while (state_counter < ST_BOOTING) { 
        sleep(1000);
        // The counter rises once per one-second sleep, so this gives up after about 301 seconds.
        if (counter>300) {
            parent.reset_finish(LanguageFactory.get_text("status-timeout"), "");
            return;
        }
        counter++;
      }
      
      counter=0;
      // There is no timeout here: the loop waits for Extended indefinitely and only switches the
      // hint after about six seconds.
      while (state_counter<ST_EXTENDED) {
          sleep(1000);
          if (counter>5) {
              parent.setHint(LanguageFactory.get_text("reset-hint-onoff-again"));
          }
          counter++;
      }
      
      parent.setStatus(LanguageFactory.get_text("status-extending"));
      parent.setHint("");
      counter=0;
      while (state_counter<ST_MARKED) {
        Main.getDiscovery().send_reset(devMac);
        sleep(1000);
        if (counter>5) {
            parent.setHint(LanguageFactory.get_text("reset-hint-onoff-again"));
        }
        counter++;
      }

      // Auto-extend stays off until the finally block turns it back on, on every exit path
      // including timeouts and exceptions.
      Main.getDiscovery().set_autoextend(false);

      parent.setStatus(LanguageFactory.get_text("status-booting"));
      parent.setHint(LanguageFactory.get_text("reset-hint-marked"));
      counter=0;
      while (state_counter<ST_OMEGA) {
        sleep(1000);
        if (counter>30) {
            parent.reset_finish(LanguageFactory.get_text("status-timeout"), "");
            return;
        }
        counter++;
      }

      parent.setStatus(LanguageFactory.get_text("status-confirm"));
      parent.setHint(LanguageFactory.get_text("reset-hint-confirm"));
      // counter is not reset here, so the 300 limit also counts the seconds spent in the Omega
      // wait.
      while (state_counter<ST_RESETING) {
        sleep(1000);
        if (counter>300) {
            parent.reset_finish(LanguageFactory.get_text("status-timeout"), "");
            return;
        }
        counter++;
      }

      parent.setStatus(LanguageFactory.get_text("status-reseting"));
      parent.setHint("");
      while (state_counter<ST_RESETED) {
        sleep(1000);
      }
      // A stop ends every wait loop above; nothing more is sent then.
      if (is_canceled()) return;

      Main.getDiscovery().send_boot(devMac);

      parent.setStatus(LanguageFactory.get_text("status-booting"));
      parent.setHint("");
      counter=0;
      while (state_counter<ST_READY) {
        sleep(1000);
        if (counter>30) {
            parent.reset_finish(LanguageFactory.get_text("status-timeout"), "");
            return;
        }
        counter++;
      }
      if (is_canceled()) return;
        
      parent.reset_finish(LanguageFactory.get_text("status-complete"), "");
      } catch (Exception ex) {
          if (parent.is_verbose()) ex.printStackTrace();
          // Any exception ends the flow as failed, passing its message as the detail.
          parent.reset_finish(LanguageFactory.get_text("status-failed"), ex.getMessage());
      } finally {
          Main.getDiscovery().set_autoextend(true);
      }
    }
    
    
    public synchronized void stop() {
      // 65535 exceeds every stage, so each pending wait loop exits. Later callbacks cannot change
      // it, because every mask is a subset of it.
      state_counter=ST_USERSTOP;
    }
    
    @Override
    public boolean is_canceled() {
      return (state_counter==ST_USERSTOP);
    }
        
}
