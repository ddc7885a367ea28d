/*
 * Drives the reset of one device through a series of waits: it asks for the device state, polls a
 * shared state_counter until device notifications raise it past each stage, asks the user for a
 * PIN, sends it, then reports the outcome to the parent handler. The synchronized notification
 * methods OR cumulative bit masks into the counter, while a wrong PIN or a stop assigns a fixed
 * value above every threshold. The parent's reset holder sends the packets, and its auto-extend is
 * switched off during the reset and back on when the reset ends.
 */
package com.cyromex.discovery;

class AtherosResetAction extends ResetAction
{
    private ResetActionHandler parent;
    private Main main;
    private Device reset_device;
    private PinDialog pd;
    private String pin = "";
	/**
	 * Volatile so that the unsynchronized polling loops in mcast_reset see values set by the
	 * synchronized notification methods.
	 */
	private volatile int state_counter;
	
	private static final int ST_UNKNOWN = 0;
	/**
	 * Each mask contains all lower bits, so ORing a stage yields exactly that stage's value (3 | 7
	 * = 7), and the `<` tests in the wait loops act as stage thresholds.
	 */
	private static final int ST_BOOTING = (1+2);
	private static final int ST_EXTENDED = (1+2+4);
	private static final int ST_RESETING = (1+2+4+8);
	private static final int ST_RESETED = (1+2+4+8+16);
	private static final int ST_READY = (1+2+4+8+16+32);
	/**
	 * 103 is above RESETED (31), so it ends every wait loop; READY alone does not match its bit
	 * test, since 63 & 103 = 39.
	 */
	private static final int ST_WRONGPIN = 103;
	/**
	 * Larger than every threshold, so a stop releases whichever wait loop is running.
	 */
	private static final int ST_USERSTOP = 65535;
	
	/**
	 * Only exact values get a name; combined values such as 103 | 15 = 111 give an empty string.
	 */
	private String strState(int state) {
	    String ret_s = "";
	    
	    switch (state) {
	    case ST_UNKNOWN: ret_s = "Unknown"; break;
	    case ST_BOOTING: ret_s = "Booting"; break;
	    case ST_EXTENDED: ret_s = "Extended"; break;
	    case ST_RESETING: ret_s = "Reseting"; break;
	    case ST_RESETED: ret_s = "Reseted"; break;
	    case ST_READY: ret_s = "Ready"; break;
	    case ST_WRONGPIN: ret_s = "WrongPin"; break;
	    case ST_USERSTOP: ret_s = "UserStop"; break;
	    }
	    
	    return ret_s;
	}

    public AtherosResetAction(
        ResetActionHandler parent,
        Device reset_device,
        Main main
    ) {
        this.parent = parent;
        this.main = main;
        this.reset_device = reset_device;
    }
    
    public synchronized void deviceBootState(String mac) {
        // A boot notice arriving at exactly RESETING is taken as the reboot after the reset (15 |
        // 16 = 31); any other boot notice marks an initial boot.
        if (this.state_counter == ST_RESETING) 
            this.state_counter |= ST_RESETED;
        else 
        	this.state_counter |= ST_BOOTING;
        System.out.print("Reset state: " + strState(this.state_counter) + " - ");
        System.out.println(this.state_counter);
    }

    public synchronized void deviceWorkState(String mac) {
        // 63 passes every threshold up to RESETED, so this notice ends whichever wait is running.
        this.state_counter |= ST_READY;
        System.out.print("Reset state: " + strState(this.state_counter) + " - ");
        System.out.println(this.state_counter);
    }

    public synchronized void deviceExtended(String mac) {
        this.state_counter |= ST_EXTENDED;
        System.out.print("Reset state: " + strState(this.state_counter) + " - ");
        System.out.println(this.state_counter);
    }

    public synchronized void deviceReseting(String mac) {
        this.state_counter |= ST_RESETING;
        System.out.print("Reset state: " + strState(this.state_counter) + " - ");
        System.out.println(this.state_counter);
    }

    public synchronized void deviceWrongPin(String mac) {
        // Assigned rather than ORed, so the earlier stages are discarded.
        this.state_counter = ST_WRONGPIN;
        System.out.print("Reset state: " + strState(this.state_counter) + " - ");
        System.out.println(this.state_counter);
    }

    
   	/**
   	 * The interrupt is swallowed, so a wait loop ends only through a change of state.
   	 */
   	public void sleep(int time) {
   		try {
   		    Thread.sleep(time);
   		}
   		catch( InterruptedException ex ) {}
   	}

    public synchronized void stop() {
    	this.state_counter = ST_USERSTOP;
    }
    
    public boolean is_canceled() {
    	return (this.state_counter == ST_USERSTOP);
    }
    
    public void run() {
		// Clears any state left by an earlier run before the state request goes out.
		this.state_counter = ST_UNKNOWN;
        
		String device_mac = this.reset_device.getMacAddress();
        mcast_reset(device_mac);
	} 

    public void mcast_reset(String devMac) {
		int counter = 0;
        try {
	        //Посылка мультикастного пакета для получения состояния устройства
			//и ожидание результата запроса
            this.parent.setStatus(LanguageFactory.get_text("status-devstate"));
            this.parent.setHint("");
	    	this.parent.getResetHolder().send_state(devMac);
    		sleep(1000);
	    	
        	this.parent.setStatus(LanguageFactory.get_text("status-booting"));
            this.parent.setHint("");
        	// There is no timeout: only a notification or a stop lets this loop exit.
        	while (this.state_counter < ST_BOOTING) {
        		sleep(1000);
    		}

	    	//Ожидание продления состояния "Ready"
        	this.parent.setStatus(LanguageFactory.get_text("status-extending"));
            this.parent.setHint("");
        	counter = 0;
        	while (this.state_counter < ST_EXTENDED) {
         		sleep(1000);
            	// counter > 5 first holds on the seventh pass, so the hint appears after about
            	// seven seconds and is set again every second after that.
            	if (counter > 5)
                    this.parent.setHint(LanguageFactory.get_text("reset-hint-onoff-again"));
              	counter ++;
			}
			// A stop ends every wait loop; no PIN is asked for or sent then.
			if (is_canceled()) return;
	        this.parent.setStatus(LanguageFactory.get_text("status-extended"));
	        this.parent.setHint("");

	    	//Инициация запроса пароля
		    this.pd = new PinDialog(main);
		    // The watcher polls main's index each second and disposes the PIN dialog once the
		    // index drops to 0; if the index is already 0, its loop never runs.
		    Thread thr = new Thread(new Runnable() {
		    	public void run() {
		    		while (main.getIndex() > 0)
		    		{
			    		sleep(1000);
			    		if (main.getIndex() == 0)
			    			pd.dispose();	
				   	}
			    }
			});
			thr.start();

            this.pd.setVisible(true);
            this.pin = this.pd.getPin();
            
            // Setting the index to 0 also ends the watcher thread's loop within a second.
            this.main.setIndex(0);
            this.main.setHint("");
            this.main.setStatus("");
            this.main.setDevice("");
            
        	//Посылка пакета с паролем для сброса и ожидание результата сброса
	        this.parent.setStatus(LanguageFactory.get_text("pindlg-chk-pin"));
            this.parent.setHint("");
	    	this.parent.getResetHolder().send_pin(devMac, this.pin);
    		sleep(1000);

    		this.parent.setStatus(LanguageFactory.get_text("status-reseting"));
            this.parent.setHint("");
        	counter = 0;
        	while (this.state_counter < ST_RESETING) {
        		sleep(1000);
            	// First true on the eleventh pass, about eleven seconds in.
            	if (counter > 10)
                    this.parent.setHint(LanguageFactory.get_text("reset-hint-onoff-again"));
              	counter ++;
			}
			// The finally block turns auto-extend back on for every exit path, including early
			// returns and exceptions.
			this.parent.getResetHolder().set_autoextend(false);
        	while (this.state_counter < ST_RESETED) {
        		sleep(1000);
			}
			if (is_canceled()) return;

        	this.parent.setStatus(LanguageFactory.get_text("status-booting"));
            // Masks with ST_WRONGPIN, so the wrong-PIN value also matches after later boot notices
            // have ORed more bits into it.
            if ((this.state_counter & ST_WRONGPIN) == ST_WRONGPIN)
            	this.parent.setHint(LanguageFactory.get_text("status-wrongpin"));
            else 	
            	this.parent.setHint("");
        	// Fixed wait for the device to finish booting; a stop during it is caught by the next
        	// check.
        	sleep(15000);
        	if (is_canceled()) return;

            if ((this.state_counter & ST_WRONGPIN) == ST_WRONGPIN)
		        this.parent.reset_finish(LanguageFactory.get_text("status-failed"),
                    LanguageFactory.get_text("status-wrongpin"));
            else    
		        this.parent.reset_finish(LanguageFactory.get_text("status-complete"), "");
		} 
		catch(Exception ex) {
            if (this.parent.is_verbose())
                ex.printStackTrace();
			// A cancelled run returns without calling reset_finish; only a normal finish or an
			// exception reports a result.
			this.parent.reset_finish(LanguageFactory.get_text("status-failed"), ex.getMessage());
        }
        finally {
	        this.parent.getResetHolder().set_autoextend(true);
        }
    }
}
