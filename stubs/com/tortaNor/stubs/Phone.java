/*
 * Pairs one device whose RFCOMM socket streams feed a ControllerBoard thread, then keeps its own
 * activity stack. settle runs the main looper, opens each in-app activity that was started,
 * destroys finished ones, hands their results to a starter still on the stack and restarts the top
 * one if stopped. touch, back and pass end in settle, so callers see the app's reaction. Run reads
 * such commands from standard input, saving a PNG after each line.
 */
package com.tortaNor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.tortaNor.CA6_main_Activity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the phone's own part that Robolectric doesn't play: Bluetooth on or off with the
 * controller board paired (its connect can be made to fail), the activity stack, toasts and
 * intents for outside the app printed, and touches, Back and time passing as input. The start
 * command in README.md runs it through {@link Run}; the tests drive it too.
 */
public class Phone {
	public static final String NAME = "CA6 board", ADDRESS = "00:11:22:33:44:55";
	public final ControllerBoard board;
	public final List<Activity> created = new ArrayList<Activity>();
	public final List<Intent> opened = new ArrayList<Intent>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Activity, IntentForResult> startedBy = new HashMap<Activity, IntentForResult>();
	private final Map<Activity, Activity> starter = new HashMap<Activity, Activity>();
	private final HashSet<Activity> stopped = new HashSet<Activity>();
	private Activity shown;
	private int toasts;
	private long downTime;

	public Phone(boolean bluetoothOn, boolean connectFails) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(bluetoothOn);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(device)));
		// Robolectric hands every RFCOMM connect the same socket: the board sits on its streams.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		ShadowBluetoothSocket link = shadowOf(socket);
		board = new ControllerBoard(link.getOutputStreamSink(), link.getInputStreamFeeder());
		if (connectFails)
			socket.close();
	}

	public void start() {
		open(new Intent(RuntimeEnvironment.getApplication(), CA6_main_Activity.class), null);
		settle();
	}

	public Activity screen() {
		return stack.get(stack.size() - 1).get();
	}

	public void touch(int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN)
			downTime = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		screen().dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		settle();
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	public void back() {
		screen().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** Lets about that many seconds pass while the app's timers, threads and looper run. */
	public void pass(double seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			settle();
		}
	}

	/**
	 * Unlike Android, which pauses the current activity, resumes the new one and only then stops
	 * the old one, this pauses and stops the top activity before the new one is set up.
	 */
	private void open(Intent intent, Activity from) {
		if (from != null && !stopped.contains(from)) {
			stack.get(stack.size() - 1).pause().stop();
			stopped.add(from);
		}
		ActivityController<? extends Activity> controller;
		try {
			controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(controller.get()).setIsTaskRoot(stack.isEmpty());
		stack.add(controller);
		created.add(controller.get());
		if (from != null)
			starter.put(controller.get(), from);
		controller.setup();
	}

	/** Starts what the app asked for, ends what it finished, and prints what changed. */
	private void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
		if (next != null) {
			if (report(next.intent)) {
				open(next.intent, screen());
				startedBy.put(screen(), next);
			}
			settle();
			return;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			if (activity.isFinishing()) {
				ActivityController<? extends Activity> controller = stack.remove(i);
				if (!stopped.remove(activity))
					controller.pause().stop();
				controller.destroy();
				Activity from = starter.get(activity);
				if (controllerOf(from) != null && startedBy.get(activity).requestCode >= 0)
					shadowOf(from).receiveResult(startedBy.get(activity).intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			}
		}
		if (stopped.remove(screen()))
			stack.get(stack.size() - 1).restart().resume();
		if (screen() != shown)
			System.out.println("screen: " + (shown = screen()).getClass().getSimpleName());
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private ActivityController<? extends Activity> controllerOf(Activity activity) {
		for (ActivityController<? extends Activity> controller : stack)
			if (controller.get() == activity)
				return controller;
		return null;
	}

	/** Prints an intent for outside the app and says whether it is the app's own. */
	private boolean report(Intent intent) {
		// An implicit intent, or one for another package, is only recorded in opened and printed,
		// never started, whereas Android would launch the matching app.
		if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
			return true;
		opened.add(intent);
		System.out.println("opens: " + intent);
		return false;
	}

	public void saveScreen(String file) throws IOException {
		View view = screen().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** The start: reads input lines until the end of input or the app's own exit. */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void run() throws Exception {
			final Phone phone = new Phone(!Boolean.getBoolean("phone.bluetoothOff"), Boolean.getBoolean("phone.connectFails"));
			Thread echo = new Thread() {
				public void run() {
					try {
						while (true)
							System.out.println("controller got: " + phone.board.received.take());
					} catch (InterruptedException e) {
						// the run ended
					}
				}
			};
			echo.setDaemon(true);
			echo.start();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					IntentForResult next;
					while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null)
						phone.report(next.intent);
				}
			});
			phone.start();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null; ) {
				String[] word = line.trim().split("\\s+");
				if (word[0].equals("tap"))
					phone.tap(Float.parseFloat(word[1]), Float.parseFloat(word[2]));
				else if (word[0].equals("down") || word[0].equals("move") || word[0].equals("up")) {
					int action = word[0].equals("down") ? MotionEvent.ACTION_DOWN : word[0].equals("move") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
					phone.touch(action, Float.parseFloat(word[1]), Float.parseFloat(word[2]));
				} else if (word[0].equals("back"))
					phone.back();
				else if (word[0].equals("wait"))
					phone.pass(Double.parseDouble(word[1]));
				else if (!word[0].isEmpty())
					System.out.println("unknown: " + line + " (tap X Y, down X Y, move X Y, up X Y, back, wait S)");
				phone.saveScreen("target/screen.png");
			}
		}
	}

	/** Options: --bluetooth-off, --connect-fails. */
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		for (String arg : args) {
			if (arg.equals("--bluetooth-off"))
				System.setProperty("phone.bluetoothOff", "true");
			else if (arg.equals("--connect-fails"))
				System.setProperty("phone.connectFails", "true");
		}
		for (Failure failure : JUnitCore.runClasses(Run.class).getFailures())
			System.out.println(failure.getTrace());
		System.exit(0);
	}
}
