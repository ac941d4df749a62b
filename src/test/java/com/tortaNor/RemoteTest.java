/*
 * Runs the app's activities under Robolectric through Phone, whose ControllerBoard thread answers
 * the app's Bluetooth commands and queues each line it gets. Each test then acts with touches,
 * Back and pass, and checks the screen class, the main activity's statics and that queue in order.
 * setUp resets the statics and turns System.exit into a thrown Exit. tearDown cancels leftover
 * timer tasks and stops the shared service, since neither ends with the test.
 */
package com.tortaNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import com.tortaNor.stubs.Phone;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Drives the app through the phone stand-in, touches in pixels of the 480x800 screen. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
	/**
	 * Thrown from checkExit, so System.exit unwinds as an unchecked exception through the app into
	 * the test instead of ending the JVM.
	 */
	static class Exit extends SecurityException {
	}

	Phone phone;

	@Before
	public void setUp() {
		// a new process: the screens keep their state in statics
		CA6_main_Activity.bt_status = CA6_main_Activity.bt_status_NONE;
		CA6_main_Activity.MODE_status = CA6_main_Activity.MODE_status_NONE;
		CA6_main_Activity.laser_flag = 1;
		CA6_main_Activity.light_flag = 1;
		CA6_main_Activity.myService = null;
		// These start at values the connect test doesn't expect, so that test passes only if the
		// board's replies were applied.
		CA6_rgb_Activity.g_bar = 255;
		CA6_rgb_Activity.s_bar = 20;
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new Exit();
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		System.setSecurityManager(null);
		// the process ends: its timers and its link with it
		for (Activity activity : phone.created)
			for (Field field : activity.getClass().getDeclaredFields())
				if (field.getType() == TimerTask.class) {
					// Timer task fields are private, so access is forced. Every activity Phone
					// ever created is scanned, destroyed ones too, because a Timer thread outlives
					// its activity.
					field.setAccessible(true);
					((TimerTask) field.get(activity)).cancel();
				}
		// stop sets the service's stopped flag, so its reader thread posts nothing more, and
		// closes its streams and socket.
		if (CA6_main_Activity.myService != null)
			CA6_main_Activity.myService.stop();
	}

	/**
	 * Registers 702 and 703 are set before start so the connect-time reads return them. The tap at
	 * (100, 90) hits the list's first row, the only bonded device.
	 */
	void connect(int laser, int light) throws Exception {
		phone = new Phone(true, false);
		phone.board.set(702, laser);
		phone.board.set(703, light);
		phone.start();
		phone.tap(100, 90); // the controller's row
		// Waits about 5 s at most and doesn't fail on timeout; later assertions catch that.
		for (int i = 0; i < 50 && CA6_main_Activity.bt_status != CA6_main_Activity.bt_status_CONNECTED; i++)
			phone.pass(0.1);
		// Drops the connect-time reads so expect and sent see only what the test itself causes.
		phone.board.received.clear();
	}

	void enterMachine(int laser, int light) throws Exception {
		connect(laser, light);
		slide(150, 330);
		assertEquals(CA6_machine_Activity.class, phone.screen().getClass());
	}

	/**
	 * One swipe at y 400: down at x 240, a single move to left, then up at release, with Phone
	 * running 100 ms of looper time after each step.
	 */
	void slide(float left, float release) {
		phone.touch(MotionEvent.ACTION_DOWN, 240, 400);
		phone.touch(MotionEvent.ACTION_MOVE, left, 400);
		phone.touch(MotionEvent.ACTION_UP, release, 400);
	}

	/**
	 * Takes lines in order, each within 3 s; a timeout polls null and fails the comparison, and
	 * extra lines stay queued.
	 */
	void expect(String... lines) throws InterruptedException {
		for (String line : lines)
			assertEquals(line, phone.board.received.poll(3, TimeUnit.SECONDS));
	}

	List<String> sent() {
		List<String> lines = new ArrayList<String>();
		phone.board.received.drainTo(lines);
		return lines;
	}

	/**
	 * getDeclaredField looks only at the object's own class, not its superclasses; the unchecked
	 * cast fails only where the caller uses the value.
	 */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	/**
	 * java.util.Timer names its threads Timer-0, Timer-1 and so on, so this gathers live Timer
	 * threads JVM-wide, not only the app's.
	 */
	static Set<Thread> timerThreads() {
		Set<Thread> timers = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("Timer-") && thread.isAlive())
				timers.add(thread);
		return timers;
	}

	/**
	 * Walks the cause chain, because an Exit thrown inside an activity callback can arrive wrapped
	 * in another exception.
	 */
	static boolean exited(Throwable thrown) {
		for (; thrown != null; thrown = thrown.getCause())
			if (thrown instanceof Exit)
				return true;
		return false;
	}

	@Test
	public void startWithBluetoothOnOpensTheDeviceList() throws Exception {
		phone = new Phone(true, false);
		phone.start();
		assertEquals(MyDeviceListActivity.class, phone.screen().getClass());
	}

	@Test
	public void startWithBluetoothOffAsksToEnableItAndExits() throws Exception {
		phone = new Phone(false, false);
		try {
			phone.start();
			fail("no exit");
		} catch (RuntimeException e) {
			assertTrue(exited(e));
		}
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
	}

	@Test
	public void pickingTheControllerReturnsItsAddress() throws Exception {
		connect(1, 1);
		// The main screen is created first at index 0 and opens the list at once, so index 1 is
		// the list.
		Activity list = phone.created.get(1);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals(Phone.ADDRESS, shadowOf(list).getResultIntent().getStringExtra(MyDeviceListActivity.EXTRA_DEVICE_ADDR));
		assertEquals(CA6_main_Activity.class, phone.screen().getClass());
	}

	@Test
	public void backingOutConnectsNothingAndTheSearchZoneOpensTheListAgain() throws Exception {
		phone = new Phone(true, false);
		phone.start();
		phone.back();
		assertEquals(CA6_main_Activity.class, phone.screen().getClass());
		// A tap at y 450 leaves the main screen, while y 580 reopens the list.
		phone.tap(240, 450); // above the search zone
		assertEquals(CA6_main_Activity.class, phone.screen().getClass());
		phone.tap(240, 580);
		assertEquals(MyDeviceListActivity.class, phone.screen().getClass());
		assertNull(phone.board.received.poll(100, TimeUnit.MILLISECONDS));
	}

	@Test
	public void connectReadsStrengthGreenLaserAndLight() throws Exception {
		phone = new Phone(true, false);
		phone.board.set(217, 40);
		phone.board.set(218, 55);
		phone.board.set(702, 0);
		phone.board.set(703, 0);
		phone.start();
		phone.tap(100, 90);
		phone.pass(0.5);
		expect("$read_217;", "$read_218;", "$read_702;", "$read_703;");
		assertEquals(CA6_main_Activity.bt_status_CONNECTED, CA6_main_Activity.bt_status);
		assertEquals(40, CA6_rgb_Activity.s_bar);
		assertEquals(200, CA6_rgb_Activity.g_bar);
		assertEquals(0, CA6_main_Activity.laser_flag);
		assertEquals(0, CA6_main_Activity.light_flag);

		// a line that is no reply changes nothing
		Message line = ((Handler) field(phone.created.get(0), "mHandler")).obtainMessage(Constant.Device_DATA);
		line.getData().putString(CA6_main_Activity.DeviceDATA, "OK\r\n");
		line.sendToTarget();
		phone.pass(0.2);
		assertTrue(sent().isEmpty());
		assertEquals(CA6_main_Activity.bt_status_CONNECTED, CA6_main_Activity.bt_status);
	}

	@Test
	public void failedConnectShowsTheErrorAndSearchesAgain() throws Exception {
		phone = new Phone(true, true);
		phone.start();
		phone.tap(100, 90);
		phone.pass(0.5);
		assertEquals("BT Connect Error", ShadowToast.getTextOfLatestToast());
		assertEquals(CA6_main_Activity.bt_status_NONE, CA6_main_Activity.bt_status);
	}

	@Test
	public void slidingTheLogoRightEntersOnlyAfterPassingLeft() throws Exception {
		connect(1, 1);
		slide(220, 330); // never left of x 133 in touch space
		assertEquals(CA6_main_Activity.class, phone.screen().getClass());
		slide(150, 280); // released left of x 196
		assertEquals(CA6_main_Activity.class, phone.screen().getClass());
		slide(150, 330);
		assertEquals(CA6_machine_Activity.class, phone.screen().getClass());
	}

	@Test
	public void fobButtonsOneAndThreeSendWhileHeld() throws Exception {
		enterMachine(1, 1);
		// y 650 is the fob row with buttons at x 90, 232 and 382. The first and third write
		// registers 213 and 214: 1 on press, 0 on release.
		phone.touch(MotionEvent.ACTION_DOWN, 90, 650);
		expect("$write_213;1");
		phone.touch(MotionEvent.ACTION_UP, 90, 650);
		expect("$write_213;0");
		phone.touch(MotionEvent.ACTION_DOWN, 382, 650);
		expect("$write_214;1");
		phone.touch(MotionEvent.ACTION_UP, 382, 650);
		expect("$write_214;0");
	}

	@Test
	public void fobButtonTwoBlinksTheLaserUntilReleasedOrDone() throws Exception {
		enterMachine(1, 1);
		phone.touch(MotionEvent.ACTION_DOWN, 232, 650);
		// Held 4.5 s, the button gives three on/off pairs on register 215, then 212 set to 1.
		// Releasing afterwards adds nothing.
		phone.pass(4.5);
		phone.touch(MotionEvent.ACTION_UP, 232, 650);
		assertEquals(List.of("$write_215;1", "$write_215;0", "$write_215;1", "$write_215;0", "$write_215;1", "$write_215;0", "$write_212;1"), sent());

		phone.touch(MotionEvent.ACTION_DOWN, 232, 650);
		phone.touch(MotionEvent.ACTION_UP, 232, 650);
		phone.pass(1);
		List<String> early = sent();
		assertEquals("$write_215;1", early.get(0));
		assertEquals("$write_215;0", early.get(early.size() - 1));
		assertFalse(early.contains("$write_212;1"));

		// released while an on-tick waits in the queue: the laser stays off
		Handler ticks = field(phone.screen(), "handler");
		phone.touch(MotionEvent.ACTION_DOWN, 232, 650);
		// Polls every 5 ms, for 2 s at most, until a what-4 message is queued on the screen's
		// handler. It runs the main looper whenever a what-3 is pending, so the release lands
		// while that 4 is still queued.
		for (int i = 0; i < 400 && !ticks.hasMessages(4); i++) {
			Thread.sleep(5);
			if (ticks.hasMessages(3))
				shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ticks.hasMessages(4));
		phone.touch(MotionEvent.ACTION_UP, 232, 650);
		phone.pass(0.6);
		early = sent();
		assertEquals("$write_215;0", early.get(early.size() - 1));
	}

	@Test
	public void pulseButtonWorksOnlyWhileTheLaserIsEnabled() throws Exception {
		enterMachine(0, 1);
		phone.tap(240, 100);
		assertNull(phone.board.received.poll(500, TimeUnit.MILLISECONDS));
		CA6_main_Activity.laser_flag = 1;
		phone.tap(240, 100);
		expect("$write_215;1");
		// The pulse keeps 215 on for more than 3.5 s. The off comes within the next 2.5 s plus
		// expect's 3 s wait.
		phone.pass(3.5);
		assertTrue(sent().isEmpty());
		phone.pass(2.5);
		expect("$write_215;0");

		// leaving mid-pulse switches the laser off, and its end later finds no screen to draw
		phone.tap(240, 100);
		// Switching to the colour screen mid-pulse sends the off at once, and nothing more follows
		// in 5.5 s.
		phone.tap(240, 760);
		expect("$write_215;1", "$write_215;0");
		phone.pass(5.5);
		assertTrue(sent().isEmpty());
	}

	@Test
	public void bottomRowSwitchesScreens() throws Exception {
		enterMachine(1, 1);
		Set<Thread> before = timerThreads();
		// x 75, 240 and 405 at y 760 select the machine, colour and settings screens. Each switch
		// is checked before the next tap.
		float[][] taps = { { 240, 760 }, { 405, 760 }, { 75, 760 }, { 405, 760 }, { 240, 760 }, { 75, 760 } };
		Class<?>[] screens = { CA6_rgb_Activity.class, CA6_setting_Activity.class, CA6_machine_Activity.class, CA6_setting_Activity.class, CA6_rgb_Activity.class, CA6_machine_Activity.class };
		for (int i = 0; i < taps.length; i++) {
			phone.tap(taps[i][0], taps[i][1]);
			assertEquals(screens[i], phone.screen().getClass());
		}
		phone.pass(0.2);
		Set<Thread> timers = timerThreads();
		timers.removeAll(before);
		assertEquals("a closed machine screen leaves its timer", 1, timers.size());
	}

	@Test
	public void colourScreenSendsSlidersAndButtonAAndEnablesTheLight() throws Exception {
		enterMachine(1, 0);
		phone.tap(240, 760);
		// While light_flag is 0 this strength tap sends nothing. The tap at (240, 350) then writes
		// 703 as 1 and sets light_flag.
		phone.tap(270, 590); // strength, ignored while the light is off
		assertNull(phone.board.received.poll(300, TimeUnit.MILLISECONDS));
		phone.tap(240, 350);
		expect("$write_703;1");
		assertEquals(1, CA6_main_Activity.light_flag);
		// x 270 on the y 420 slider writes 128 to register 218, and on the y 590 slider writes 50
		// to 217. Button A at (247, 208) writes 999 to register 1000.
		phone.tap(270, 420);
		expect("$write_218;128");
		phone.tap(270, 590);
		expect("$write_217;50");
		phone.tap(247, 208);
		expect("$write_1000;999");
	}

	@Test
	public void settingsSwitchesAboutAndDisconnect() throws Exception {
		enterMachine(1, 1);
		phone.tap(405, 760);
		// (330, 158) toggles laser register 702 and (330, 292) light register 703, each tap
		// writing the new state. (240, 458) opens a web page, which Phone only records. (240, 583)
		// disconnects.
		phone.tap(330, 158);
		expect("$write_702;0");
		phone.tap(330, 158);
		expect("$write_702;1");
		phone.tap(330, 292);
		expect("$write_703;0");
		assertEquals(0, CA6_main_Activity.light_flag);
		phone.tap(240, 458);
		assertEquals("http://www.product-site.example/tw/", phone.opened.get(0).getDataString());
		phone.tap(240, 583);
		assertEquals(CA6_main_Activity.class, phone.screen().getClass());
		assertEquals(CA6_main_Activity.bt_status_CLOSE, CA6_main_Activity.bt_status);
	}

	@Test
	public void backClosesTheLinkThenTheProcess() throws Exception {
		enterMachine(1, 1);
		phone.back();
		assertEquals(CA6_main_Activity.class, phone.screen().getClass());
		try {
			// Up to 80 rounds of 0.1 s. By round 25, about 2.6 s, the board thread must have
			// ended, and the app must call System.exit before the last round.
			for (int i = 0; i < 80; i++) {
				phone.pass(0.1);
				if (i == 25)
					assertFalse("the link is still open", phone.board.isAlive());
			}
			fail("no exit");
		} catch (Exit e) {
			assertFalse(phone.board.isAlive());
		}
	}
}
