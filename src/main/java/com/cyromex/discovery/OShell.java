/*
 * Runs the operating-system commands behind a ping reset. reset deletes any ARP entry for the ping
 * destination, adds a static entry that maps it to the device MAC on the given interface, and
 * pings it. It then deletes the entry again in a finally block, and on Windows also flushes the
 * ARP cache. Each command is built from a per-OS pattern table indexed by current_os, wrapped by
 * executeOsCmd in the OS invocation pattern, and run by executeCmd. The running Process sits in a
 * static field, so cancel_reset can destroy it from another thread.
 */
package com.cyromex.discovery;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

@SuppressWarnings("unused")
public class OShell {
	private static final int PING_SIZE = 369;
	/**
	 * The destination can be overridden with the discovery.ping.dest system property.
	 */
	private static final String PING_DEST = System.getProperty("discovery.ping.dest", "192.168.2.66");
	
	// OS invocation pattern
	private static final String UNKNOWN_OS_Q = "";
	private static final String WIN32_Q = "cmd /C \"{0}\"";
	private static final String LINUX_Q = "{0}";
	private static final String MACOS_Q = "open {0}";
	/**
	 * Indexed by the OS_* constants, so the order of the four entries must match their values 0 to
	 * 3; the command tables below follow the same order.
	 */
	private static final String OS_Q[] = { UNKNOWN_OS_Q,
	WIN32_Q, LINUX_Q, MACOS_Q };

	// os command arguments: '{0}' IP, '{1}' MAC, '{2}' INTERFACE
	private static final String OS_ARPADD_Q[] = {
	UNKNOWN_OS_Q, "arp -s {0} {1} {2}", "arp -s {0} {1} -i {2}", UNKNOWN_OS_Q};
	
	// os command arguments: '{0}' IP
	private static final String OS_ARPDEL_Q[] = {
	UNKNOWN_OS_Q, "arp -d {0}", "arp -d {0}", UNKNOWN_OS_Q};

	// os command arguments: '{0}' IP, '{1}' SIZE, '{2}' tries, '{3}' timeout
	private static final String OS_PING_Q[] = {
	UNKNOWN_OS_Q, "ping {0} -l {1} -n {2} -w {3}", "ping {0} -s {1} -c {2} -w {3}", UNKNOWN_OS_Q};

	public static final int OS_UNKNOWN = 0;
	public static final int OS_WIN32 = 1;
	public static final int OS_LINUX = 2;
	public static final int OS_MACOS = 3;
	
	/**
	 * Set once in the constructor from get_os.
	 */
	private int current_os;
	private static boolean verbose = false;
	private static String lastErr = "";
	
	/**
	 * Static, so it is shared by every OShell instance and tracks only the most recently started
	 * process.
	 */
	private static Process aProcess = null;
	private static boolean cancel_seq = false;
	
	public OShell() {
		current_os = get_os();
	}
	
	public static void set_verbose() {
		verbose = true;
	}
	
	/**
	 * A null os.name fails both tests and falls through to OS_WIN32, so this method never returns
	 * OS_UNKNOWN.
	 */
	public static int get_os() { 
		String os = System.getProperty("os.name");
		if("linux".equalsIgnoreCase(os))
			return OS_LINUX;
		if(os != null && os.startsWith("Mac"))
			return OS_MACOS;
		// anything else will be handled as windows for now
		return OS_WIN32;
	}
	
	public static String get_os_str() { 
		return System.getProperty("os.name"); 
	}
	
	/**
	 * Polls the process until it exits and drains stdout and stderr without blocking. It returns
	 * the exit code, 1 if cancel_reset cleared aProcess right after exec, or -1 if exec or a
	 * stream read throws IOException.
	 */
	public static int executeCmd(String cmd) {
		int exitCode = 0;
		InputStream pipeOut = null;
		InputStream pipeErr = null;
		byte buffer[] = new byte[2048];
		try {
			// The loop below keeps its own reference, since cancel_reset clears aProcess.
			Process process = aProcess = Runtime.getRuntime().exec(cmd);
			// Only a cancel_reset between the assignment and this check can make aProcess null
			// here; the finally block still runs.
			if(aProcess == null)
				return 1;
			pipeOut = process.getInputStream();
			pipeErr = process.getErrorStream();
			
			while(true) {
				try {
					// exitValue throws IllegalThreadStateException while the process is still
					// running, which the empty catch turns into another loop pass.
					exitCode = process.exitValue();
					break;
				} catch(IllegalThreadStateException ie) {}
				// Reads only when bytes are available, so read never blocks the exit polling; both
				// streams share the 2048-byte buffer.
				if(pipeOut.available() > 0) {
					pipeOut.read(buffer);
					if(verbose)
						System.out.println("Process STDOUT: " + new String(buffer).trim());
				}
				if(pipeErr.available() > 0) {
					pipeErr.read(buffer);
					if(verbose)
						System.out.println("Process STDERR: " + new String(buffer).trim());
				}
			}
			
			lastErr = new String(buffer);
			return exitCode;
		} catch (IOException e) {
			return -1;
		} finally {
			if(pipeOut != null) { try { pipeOut.close(); } catch (IOException e) {} }
			if(pipeErr != null) { try { pipeErr.close(); } catch (IOException e) {} }
			// Cleared so that a later cancel_reset does not act on a finished process.
			aProcess = null;
		}
	}
	
	public int executeOsCmd(String cmd) {
		if(current_os == OS_UNKNOWN) return -1;
		// On Windows, for example, "arp -d X" becomes cmd /C "arp -d X"; the command is printed
		// whether or not verbose is set.
		String os_cmd = MessageFormat.format(OS_Q[current_os], cmd);
		System.out.println("[" + os_cmd + "]");
		return executeCmd(os_cmd);
	}
	
	private int addArp(String ip, String mac, String iface) {
		// Only a non-null MAC made of hex digits, colons and hyphens reaches the shell; anything
		// else returns -1 without running a command.
		if(mac == null || !mac.matches("[0-9A-Fa-f:-]+"))
			return -1;
		Object str_args[] = new Object[3];
		str_args[0] = ip;
		// On Linux, "00-11-22-33-44-55" becomes "00:11:22:33:44:55"; other systems get the MAC
		// unchanged.
		if(current_os == OS_LINUX) str_args[1] = mac.replace('-', ':');
		else str_args[1] = mac;
		str_args[2] = iface;
		String cmd_ptrn = OS_ARPADD_Q[current_os];
		String cmd = MessageFormat.format(cmd_ptrn, str_args);
		return executeOsCmd(cmd);
	}
	
	private int delArp(String ip) {
		Object str_args[] = new Object[1];
		str_args[0] = ip;
		String cmd_ptrn = OS_ARPDEL_Q[current_os];
		String cmd = MessageFormat.format(cmd_ptrn, str_args);
		return executeOsCmd(cmd);
	}
	
	private int clearArpCache() {
		return executeOsCmd("netsh interface ip delete arpcache");
	}
	
	private int ping(String ip, int timeout) {
		Object str_args[] = new Object[4];
		str_args[0] = ip;
		str_args[1] = PING_SIZE;
		str_args[2] = 15;
		str_args[3] = timeout;
		// Windows swaps the roles of count and wait. With timeout 20, Windows runs "ping IP -l 369
		// -n 20 -w 1000" and Linux runs "ping IP -s 369 -c 15 -w 20".
		if(current_os == OS_WIN32) {
			str_args[2] = timeout;
			// A string, so no locale grouping turns it into "1,000".
			str_args[3] = "1000";
		}
		String cmd_ptrn = OS_PING_Q[current_os];
		String cmd = MessageFormat.format(cmd_ptrn, str_args);
		return executeOsCmd(cmd);
	}
	
	/**
	 * The ping's own result is ignored. If addArp fails, its code is returned, because the return
	 * value is evaluated before the finally block reassigns result. Otherwise the final delArp
	 * result is returned.
	 */
	public int reset(String mac, String iface, int timeout) {
		cancel_seq = false;
		int result = delArp(PING_DEST);
		try {
			result = addArp(PING_DEST, mac, iface);
			if(result != 0) return result;
			ping(PING_DEST, timeout);
		} finally {
			result = delArp(PING_DEST);
			// netsh exists only on Windows, so the cache flush is limited to it.
			if(current_os == OS_WIN32)
				clearArpCache();
		}
		return result;
	}
	
	public String get_last_err() {
		return lastErr;
	}
	
	/**
	 * Destroying the process makes executeCmd's next exitValue call succeed, which ends its loop.
	 */
	public void cancel_reset() {
		if(aProcess != null)
			aProcess.destroy();
		aProcess = null;
		cancel_seq = true;
	}
}
