package com.tortaNor.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the PC case's controller board (a device, not rebuilt). It reads command lines
 * ending in CR LF from the phone, keeps one value per register, stores each "$write_N;V"
 * silently and answers each "$read_N;" with "$read_N;V" CR LF from its own store. Every line it
 * receives is also put on {@link #received}.
 */
public class ControllerBoard extends Thread {
	public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private final Map<String, String> registers = new HashMap<String, String>();
	private final InputStream fromPhone;
	private final OutputStream toPhone;

	public ControllerBoard(InputStream fromPhone, OutputStream toPhone) {
		this.fromPhone = fromPhone;
		this.toPhone = toPhone;
		set(217, 20);
		set(218, 0);
		set(702, 1);
		set(703, 1);
		setDaemon(true);
		start();
	}

	public synchronized void set(int register, int value) {
		registers.put(String.valueOf(register), String.valueOf(value));
	}

	@Override
	public void run() {
		StringBuilder line = new StringBuilder();
		try {
			int c;
			while ((c = fromPhone.read()) >= 0) {
				if (c == '\n') {
					answer(line.toString().trim());
					line.setLength(0);
				} else
					line.append((char) c);
			}
		} catch (IOException e) {
			// the phone closed the link
		}
	}

	private void answer(String command) throws IOException {
		int underscore = command.indexOf('_'), semicolon = command.indexOf(';');
		received.add(command);
		if (underscore < 0 || semicolon < underscore)
			return;
		String register = command.substring(underscore + 1, semicolon);
		synchronized (this) {
			if (command.startsWith("$write_"))
				registers.put(register, command.substring(semicolon + 1));
			else if (command.startsWith("$read_")) {
				String value = registers.containsKey(register) ? registers.get(register) : "0";
				toPhone.write(("$read_" + register + ";" + value + "\r\n").getBytes());
				toPhone.flush();
			}
		}
	}
}
