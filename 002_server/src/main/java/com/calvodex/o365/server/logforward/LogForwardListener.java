/*
 * Any thread can hand events to addToQueue, which puts them on one static queue. startThread
 * launches the single sender thread once, and run takes the events in order, formats each one and
 * sends it as a UDP datagram. A failed send is logged and the loop goes on to the next event.
 * Interruption ends the loop and closes the socket.
 */
package com.calvodex.o365.server.logforward;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends queued audit events to the syslog server of {@link LogForwardHandler} on one background
 * thread, each as an RFC 5424 message whose text is the event's JSON.
 */
public class LogForwardListener extends Thread {

	private static Logger logger = Logger.getLogger("O365Logger");
	private static final LogForwardListener INSTANCE = new LogForwardListener();
	/**
	 * The queue is unbounded, so offer never refuses. Events wait here until the thread is
	 * started, and they pile up if it never starts or has stopped.
	 */
	private static final LinkedBlockingQueue<JSONObject> QUEUE = new LinkedBlockingQueue<>();

	private LogForwardListener() {
		super("LogForwardListener");
		// A daemon thread, so a sender blocked on an empty queue does not keep the JVM alive.
		setDaemon(true);
	}

	public static LogForwardListener getInstance() {
		return INSTANCE;
	}

	public static void addToQueue(JSONObject event) {
		QUEUE.offer(event);
	}

	public synchronized void startThread() {
		// A thread can start only once, so this check makes repeated calls, or calls after the
		// thread has ended, do nothing.
		if (getState() == State.NEW) {
			start();
		}
	}

	/** The syslog line of an event: facility local0 (16), severity informational (6). */
	static String toSyslogMessage(JSONObject event, String hostName) {
		// The priority value is facility × 8 + severity = 16 × 8 + 6 = 134. After the timestamp
		// come the host name and the app name O365, then "-" for the process id, message id and
		// structured data.
		return "<134>1 " + Instant.now() + " " + hostName + " O365 - - - " + event.toString();
	}

	@Override
	public void run() {
		try (DatagramSocket socket = new DatagramSocket()) {
			String hostName = InetAddress.getLocalHost().getHostName();
			while (!isInterrupted()) {
				// take blocks while the queue is empty. An interrupt during the wait throws
				// InterruptedException, which leaves the loop.
				JSONObject event = QUEUE.take();
				try {
					byte[] data = toSyslogMessage(event, hostName).getBytes(StandardCharsets.UTF_8);
					// The host and port are read and resolved for each event, so a changed
					// property applies to the next send.
					socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(LogForwardHandler.getHost()), LogForwardHandler.getPort()));
				} catch (Exception e) {
					logger.log(Level.INFO, "Event not forwarded", e);
				}
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the exception cleared.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.log(Level.INFO, "Log forwarding stopped", e);
		}
	}
}
