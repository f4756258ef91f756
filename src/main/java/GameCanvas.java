/*
 * Runs the application's frame loop on its own thread and routes updates, painting and key events
 * to menu code when stage is below 12 and to game code otherwise. All state is static and shared
 * between the loop thread and the platform callbacks, with stateFlags carrying requests and status
 * as bits. The canvas must be assigned to instance before init, which sets up the device and data
 * and then starts the loop; exit stops the loop, waits for it to end, saves and then calls
 * cleanup.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
	
	public GameCanvas(MainApp midlet) {
		super();
		setFullScreenMode(true);
		GameCanvas.midlet = midlet;
	}
	

	public static void init() {
		System.gc();
		
		// The display size is clamped to at least 176 by 204, so a smaller screen still gets a
		// layout of that size.
		GameUi.displayWidth = Math.max(176, instance.getWidth());
		GameUi.displayHeight = Math.max(204, instance.getHeight());
		Device.init(midlet, GameUi.displayWidth, GameUi.displayHeight, 12, 12, 1);
		Device.setPalette(GameUi.loadIntArray(297), null, null);
		Device.canvas = instance;
		stateFlags = 0x10;
		
		
		
		Game.loadData();
		GameUi.allocateSlots(1);
		GameUi.loadSlot(0, 33, 319);
		loadResources();
		GameUi.resetLayers();
		GameUi.allocateCache(39);
		Game.startMenu();
		setStage(9);
		
		
		
		startLoop(62);
	}
	

	public static void cleanup() {
		// Bit 8 makes both key handlers ignore input from here on; bits 0x40000 and 0x80000 are
		// the hidden-and-resumed state that checkPause works with.
		stateFlags |= 8;
		stateFlags &= ~0xC0000;
		Game.pauseGame();
		Game.freeData();
		Game.freeAssets();
		GameUi.releaseCache();
		GameUi.reset();
		GameUi.releaseAll();
		Game.clearState();
		
		freeResources();
		Device.shutdown();
		// With paused set, the loop only sleeps and paint draws nothing.
		paused = true;
		instance = null;
		display = null;
	}
		
	public static void exit() {
		stopLoop();
		// Waits until run has set finished and no frame still holds bit 1, so saving never
		// overlaps an update or a paint.
		while (!finished || (stateFlags & 1) != 0) {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
			}
		}
		
		if (stage < 12) {
			Game.saveState();
		} else {
			Game.saveFinal();
		}
		
		cleanup();
	}
	
	public void run() {
		long now;
		finished = false;
		while (running) {
			if (paused) {
				try {
					Thread.sleep(500L);
				} catch (Exception e) {
				}
				continue;
			}
			// Bit 1 marks an update as running; it is cleared after paint, after a finished
			// update or when the loop ends.
			stateFlags |= 1;
			now = System.currentTimeMillis();
			// Bit 2 requests a stage change to nextStage; with bit 0x100 also set, the loop ends
			// and everything is released instead.
			if ((stateFlags & 2) != 0) {
				stateFlags &= ~2;
				if ((stateFlags & 0x100) != 0) {
					stopLoop();
					cleanup();
					break;
				}
				setStage(nextStage);
				stateFlags &= ~1;
				
			} else {
				boolean done = false;
				// checkPause returns 1 while the app waits after being hidden, so the update is
				// skipped but the frame still repaints; 2 means a key arrived, so this frame
				// updates and the hidden state is dropped.
				int pauseState = checkPause();
				if (pauseState != 1) {
					if (stage < 12) {
						done = Game.updateMenu();
					} else {
						done = Game.updateGame();
					}
					if (pauseState == 2) {
						stateFlags &= ~0x40000;
					}
				}
				GameUi.frameTick++;
				
				// A true result from the update skips the repaint, so bit 1 is cleared here
				// because paint will not clear it for this frame.
				if (!done) {
					processFlags();
					instance.repaint();
					instance.serviceRepaints();
				} else {
					processFlags();
					stateFlags &= ~1;
				}
				// Pads each frame to 62 ms: an update and paint taking 20 ms is followed by a 42
				// ms sleep, and a frame taking longer gets no sleep.
				long elapsed = System.currentTimeMillis() - now;
				try {
					if (elapsed < 62L) {
						Thread.sleep(62L - elapsed);
					}
				} catch (InterruptedException e) {
				}
			}
		}
		
		// A frame whose paint was skipped (paused or hidden) leaves bit 1 set; exit waits on it.
		stateFlags &= ~1;
		finished = true;
		midlet.notifyDestroyed();
	}
	

	private void processFlags() {
		boolean idle = Game.isIdle();
		// Bit 0x20000 asks for a garbage collection, done only while the game is not idle; the
		// request is dropped either way.
		if ((stateFlags & 0x20000) != 0 && !idle) {
			System.gc();
		}
		stateFlags &= ~0x20000;
	}
	

	public void paint(Graphics graphics) {
		if (!paused) {
			graphics.setClip(0, 0, GameUi.displayWidth, GameUi.displayHeight);
			if (stage < 12) {
				Game.paintMenu(graphics);
			} else {
				Game.paintGame(graphics);
			}

			stateFlags &= ~1;
		}
	}
	

	public void keyPressed(int keyCode) {
		if ((stateFlags & 8) != 0) {
			return;
		}
		if (keyCode == 21 || keyCode == 22) {
			return;
		}
		int action = Device.mapKey(instance, keyCode);
		GameUi.setKeyState(action, true);
		if (action == KEY_POUND) {
			Device.repaint();
		}
		if (stage < 12) {
			Game.handleKey(action);
		} else {
			Game.handleGameKey(action);
		}
	}
	
	public void keyReleased(int keyCode) {
		if ((stateFlags & 8) != 0) {
			return;
		}
		if (keyCode == 21 || keyCode == 22) {
			return;
		}
		GameUi.setKeyState(Device.mapKey(instance, keyCode), false);
	}
	
	public static void startLoop(int frameMillis) {
		stopLoop();
		running = true;
		new Thread(instance).start();
	}

	public static void stopLoop() {
		running = false;
	}

	public void showNotify() {
		paused = false;
		GameUi.keyBits = 0;
		if (Game.pauseFlags != null) {
			Game.pauseFlags[3] |= 0x60;
		}
		if ((Game.options & 0x80) != 0) {
			GameUi.flags |= 1;
		}
		Game.soundFlags &= ~1;
		requestRedraw(true);
	}
	

	public void hideNotify() {
		paused = true;
		// Bit 0x40000 makes checkPause hold back updates after the app is shown again, until a key
		// is pressed.
		stateFlags |= 0x40000;
		if (!finished) {
			Game.pauseGame();
		}
	}

	public void playerUpdate(Player player, String event, Object data) {
		if (event != "endOfMedia") {
			return;
		}
		// requestRedraw(false) sets no flag; it only runs the canvas check.
		requestRedraw(false);
	}
	

	public static void requestRedraw(boolean force) {
		if (Device.hasNoCanvas()) {
			return;
		}
		if (force) {
			stateFlags |= 0x10000;
		}
	}
	

	public static void setStage(int stage) {
		GameCanvas.stage = stage;
		GameUi.frameTick = 0;
		// Clears bit 8 so keys are handled again in the new stage.
		stateFlags &= ~8;
		if (GameCanvas.stage < 12) {
			Game.enterMenu();
			Device.setMode(2);
			System.gc();
		} else {
			Game.enterGame();
		}
	}
	

	public static void loadResources() {
		GameUi.loadText(294);
		textChars = GameUi.textChars;
		lineIndex = GameUi.lineIndex;
	}

	public static void freeResources() {
		textChars = null;
		lineIndex = null;
	}
	

	/**
	 * Returns 0 when the app was not hidden, 1 while it waits for input, and 2 once a key is seen,
	 * after setting bit 0x80000 and clearing the stored key state.
	 */
	public static int checkPause() {
		if ((stateFlags & 0x40000) == 0) {
			return 0;
		}
		if (GameUi.keyActive) {
			GameUi.keyActive = false;
			if (GameUi.keyBits != 0 || GameUi.lastKey != 0) {
				stateFlags |= 0x80000;
				GameUi.clearKeyState();
				return 2;
			}
		}
		return 1;
	}
	

	public static Graphics screenGraphics = null;
	public static long startTime = 0L;
	public static long lastTime = 0L;
	public static MainApp midlet;
	public static GameCanvas instance = null;
	public static Display display = null;
	public static boolean finished = false;
	public static boolean paused = false;
	public static boolean running = false;
	public static int stage;
	public static int nextStage;
	/**
	 * Bits in use here: 1 frame busy, 2 stage change pending, 8 input blocked, 0x100 end the loop
	 * with the stage change, 0x10000 forced redraw, 0x20000 collection request, 0x40000 hidden,
	 * 0x80000 resumed by a key.
	 */
	public static int stateFlags;
	public static char[] textChars;
	public static int[] lineIndex;
}
