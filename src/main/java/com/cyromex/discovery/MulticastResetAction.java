/*
 * Drives a device through a reset by sending state, reset and boot requests through the discovery
 * object and waiting, in one-second steps, for device events to advance state_counter. The state
 * constants are nested bit masks (0x1, 0x3, 0x7, 0xF, 0x1F, 0x3F), so OR-ing a later state into
 * the counter can only raise it, and each wait loop compares with <. Event callbacks are
 * synchronized while mcast_reset reads the volatile counter; stop sets 0xFFFF, above every stage,
 * so each wait loop ends.
 */
package com.cyromex.discovery;

class MulticastResetAction implements ResetAction {
   
   private ResetActionHandler parent = null;
   private Device reset_device = null;
   /**
    * Volatile so the wait loops in mcast_reset see changes made by the synchronized callbacks.
    */
   private volatile int state_counter;
   
   private static final int ST_UNKNOWN = 0x0;
   private static final int ST_BOOTED = 0x1;
   private static final int ST_BOOTING = 0x3;
   private static final int ST_EXTENDED = 0x7;
   private static final int ST_RESETING = 0xF;
   private static final int ST_RESETED = 0x1F;
   private static final int ST_READY = 0x3F;
   /**
    * Every lower mask fits inside 0xFFFF, so OR-ing any later event into a stopped counter leaves
    * it at ST_USERSTOP.
    */
   private static final int ST_USERSTOP = 0xFFFF;

   /**
    * Names only exact stage values and returns an empty string for any other number.
    */
   private String strState(int state){
      switch(state){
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
   
   public MulticastResetAction(ResetActionHandler parent, Device reset_device){
      this.parent = parent;
      this.reset_device = reset_device;
   }
   
   
   public void deviceFound(Device dev){ // do nothing
   }
   /**
    * A boot report right after the resetting stage (0xF) moves to 0x1F; at any other stage it adds
    * the booting bits, e.g. 0x1 | 0x3 = 0x3, and from 0x0 it jumps straight to 0x3.
    */
   public synchronized void deviceBootState(String mac){
      if (state_counter == ST_RESETING){
         state_counter |= ST_RESETED;
      } else {
         state_counter |= ST_BOOTING;         
      }
      System.out.print("Reset state: "+strState(state_counter)+" - ");
      System.out.println(state_counter);
   }
   /**
    * A work report after 0x1F moves to 0x3F; otherwise it only adds 0x1, which changes nothing
    * once the counter is at booting or beyond.
    */
   public synchronized void deviceWorkState(String mac){
      if (state_counter == ST_RESETED){
         state_counter |= ST_READY;
      } else {
      state_counter |= ST_BOOTED;
      }
      System.out.print("Reset state: "+strState(state_counter)+" - ");
      System.out.println(state_counter);
   }
   public synchronized void deviceExtended(String mac){
      state_counter |= ST_EXTENDED;
      System.out.print("Reset state: "+strState(state_counter)+" - ");
      System.out.println(state_counter);
   }
   public synchronized void deviceReseting(String mac){
      state_counter |= ST_RESETING;
      System.out.print("Reset state: "+strState(state_counter)+" - ");
      System.out.println(state_counter);
   }
   public void deviceMarked(String mac){ // do nothing
   }
   
   /**
    * An interrupt only cuts this pause short; the caller's loop keeps going.
    */
   public void sleep(int time){
      try { Thread.sleep(time); } catch(InterruptedException ex){}
   }
   
   public void run(){
      // Starts each run from zero so stages left from an earlier run do not satisfy the waits.
      state_counter=ST_UNKNOWN;
      
      String device_mac = reset_device.getMacAddress();
      mcast_reset(device_mac);
   }
   
   public void mcast_reset(String devMac){
      // Implement Multicast Reset state machine
      try {
      parent.setStatus(LanguageFactory.get_text("status-devstate"));
      parent.setHint("");
      
      // Request and wait for any device state
      while(state_counter < ST_BOOTED){
         Main.getDiscovery().send_state(devMac);
         sleep(1000);
      }
   
      parent.setStatus(LanguageFactory.get_text("status-waiting"));
      parent.setHint(LanguageFactory.get_text("reset-hint-onoff"));
      int counter = 0;
      // The counter is checked before it is increased, so the timeout fires when it reaches 301,
      // after about 300 one-second pauses.
      while(state_counter < ST_BOOTING){
         sleep(1000);
         if (counter > 300){
            parent.reset_finish(
                  LanguageFactory.get_text("status-timeout"),
                  ""
               );
            return;      
         }
         counter++;
      }
      
      parent.setStatus(LanguageFactory.get_text("status-extending"));
      parent.setHint("");
      counter = 0;
      // No timeout here; after more than five seconds the hint asks for another power cycle and
      // the wait continues.
      while(state_counter < ST_EXTENDED){
         sleep(1000);
         if (counter > 5){
            parent.setHint(LanguageFactory.get_text("reset-hint-onoff-again"));
         }
         counter++;
      }
      
      parent.setStatus(LanguageFactory.get_text("status-reseting"));
      parent.setHint("");
      counter = 0;
      while(state_counter < ST_RESETING){
         Main.getDiscovery().send_reset(devMac);
         sleep(1000);
         if (counter > 5){
            parent.setHint(LanguageFactory.get_text("reset-hint-onoff-again"));
         }
         counter++;
      }

      // Turned off while the device is powered down; the finally block turns it back on at every
      // exit, including timeouts, cancels and exceptions.
      Main.getDiscovery().set_autoextend(false);
      
      // Power off state, Waiting Power On
      while(state_counter < ST_RESETED){
         sleep(1000);
      }      
      // A stop ends every wait loop above; nothing more is sent then.
      if (is_canceled()) return;
      
      Main.getDiscovery().send_boot(devMac);
      
      // Power on state, Booting
      parent.setStatus(LanguageFactory.get_text("status-booting"));
      parent.setHint("");
      counter = 0;
      while(state_counter < ST_READY){
         sleep(1000);
         // Booting gets about 31 seconds before a timeout is reported.
         if (counter > 30){
            parent.reset_finish(
                  LanguageFactory.get_text("status-timeout"),
                  ""
               );
            return;      
         }
         counter++;
      }
      if (is_canceled()) return;
      
      parent.reset_finish(
            LanguageFactory.get_text("status-complete"), 
            "");
      } catch(Exception ex){
         if (parent.is_verbose()){
            ex.printStackTrace();
         }
         // Any exception from the steps above ends the run as failed, with the exception message
         // as detail.
         parent.reset_finish(
               LanguageFactory.get_text("status-failed"),
               ex.getMessage()
            );
      } finally {
         Main.getDiscovery().set_autoextend(true);
      }
   }
   
   public synchronized void stop(){
      state_counter = ST_USERSTOP;
   }

   public boolean is_canceled(){
      return (state_counter == ST_USERSTOP);
   }
}
