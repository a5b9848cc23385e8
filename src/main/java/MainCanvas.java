/*
 * Game canvas that owns the Engine and turns key, pointer and command events into engine calls.
 * The constructor clears GameData and calls reset, which pauses any old engine, builds and loads a
 * new one, and navigates once. run takes pendingAction under syncLock. The value -1 loops over
 * update and renderFrame while running is true, then closes stores, sound and the loader and ends
 * the MIDlet. The values 1 to 4 run one task and return. detectKeyCodes fills a Bounds with
 * platform key codes, and commandAction moves form input into the engine's data and changes state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {

	public static Form form;
	public static TextField inputField;
	public static StringItem statusItem;
	public static Command backCommand;
	public static Command acceptCommand;
	/**
	 * These ids are passed to session.select when the matching command fires; they are reset to 0
	 * once states 1 to 3 take the input.
	 */
	public static int backCommandId = 0;
	public static int acceptCommandId = 0;

	Engine gameController;
	/**
	 * run loops while this is true; reset sets it back to true when it finds it false.
	 */
	public static boolean running = true;
	/**
	 * Makes navigate(-1) run only on the first successful load; reset clears it only after running
	 * had been false.
	 */
	private static boolean initialized = false;
	public static MainCanvas instance;

	static final Object syncLock = new Object();
	/**
	 * run reads and zeroes this under syncLock, so each call takes the value once; a run that
	 * finds 0 reaches the default case and returns without a task.
	 */
	static int pendingAction = 0;

	private long lastPointerTime = 0L;
	private int tapCount = 0;

	static boolean pendingFlag;
	public static Thread renderThread;

	public MainCanvas() {
		// Passing false keeps key events flowing to keyPressed and keyReleased.
		super(false);

		GameData.mode = 1;
		GameData.selected = -1;
		GameData.name = null;
		GameData.address = null;
		GameData.password = null;

		backCommand = null;
		backCommandId = 0;
		acceptCommandId = 0;
		instance = this;

		if (MID.midp2Enabled) setFullScreenMode(true);

		reset();
	}

	// stores the key code in its free slot; returns true for direction/fire keys and for newly found soft keys
	private boolean handleKey(int keyCode, Bounds bounds) {
		// Digits, '#' and '*' never qualify, so number keys cannot be taken as directions or soft
		// keys.
		if ((keyCode >= '0') && (keyCode <= '9')) return false;
		if ('#' == keyCode) return false;
		if ('*' == keyCode) return false;

		try {
			switch(this.getGameAction(keyCode)) {
				case Canvas.LEFT: {
					// Only the first code found for each direction is kept, but later codes with
					// the same game action still return true and are counted by the caller.
					if (0 == bounds.left) bounds.left = keyCode;
					return true;
				}
				case Canvas.RIGHT: {
					if (0 == bounds.right) bounds.right = keyCode;
					return true;
				}
				case Canvas.DOWN: {
					if (0 == bounds.bottom) bounds.bottom = keyCode;
					return true;
				}
				case Canvas.UP: {
					if (0 == bounds.top) bounds.top = keyCode;
					return true;
				}
				case Canvas.FIRE: {
					if (0 == bounds.fireKey) bounds.fireKey = keyCode;
					return true;
				}
			}
		} catch (Throwable ignored) {
			// getGameAction throws for codes that are not valid keys, so such codes end here as
			// not found.
			return false;
		}

		boolean namedKeysKnown;
		String keyName;

		try {
			// Once both soft keys and the ok key are known, key names are no longer looked up.
			namedKeysKnown = (0 != bounds.leftSoftKey) && (0 != bounds.rightSoftKey) && (0 != bounds.okKey);
			if (namedKeysKnown) return false;

			try {
				keyName = getKeyName(keyCode);
				if (null == keyName) return false;
				keyName = keyName.toLowerCase();

				// For example, a name such as "Soft1" lowercases to contain "soft" and "1" and
				// becomes the left soft key. Because of the else, the right one is matched only
				// after the left is set.
				if (((0 == bounds.leftSoftKey) || (0 == bounds.rightSoftKey)) && (keyName.indexOf("soft") >= 0)) {
					if (0 == bounds.leftSoftKey) {
						if ((keyName.indexOf("1") >= 0) || (keyName.indexOf("left") >= 0)) {
							bounds.leftSoftKey = keyCode;
							return true;
						}
					} else
					if (0 == bounds.rightSoftKey) {
						if ((keyName.indexOf("2") >= 0) || (keyName.indexOf("right") >= 0)) {
							bounds.rightSoftKey = keyCode;
							return true;
						}
					}
				}

				if ((0 == bounds.okKey) && (keyName.indexOf("ok") >= 0)) {
					// A found ok key still returns false, so it is not counted in the caller's
					// foundKeys.
					bounds.okKey = keyCode;
				}
			} catch (Throwable ignored) {}
		} catch (Throwable ignored) {
			return false;
		}

		return false;
	}


	public final void detectKeyCodes(Bounds bounds) {
		// fill: directions, fire and soft keys

		String platform = ((System.getProperty("microedition.platform") + "").trim()).toLowerCase();
		boolean allKnown;
		int foundKeys;

		try {
			foundKeys = 0;

			try {
				// If this class loads, a fixed set of codes is taken; if it is absent, forName
				// throws and the catch leaves bounds untouched.
				Class.forName("com.siemens.mp.lcdui.Image");
				bounds.top = -59;
				bounds.bottom = -60;
				bounds.left = -61;
				bounds.right = -62;
				bounds.fireKey = -26;
				bounds.leftSoftKey = -1;
				bounds.rightSoftKey = -4;
			} catch (Throwable ignored) {}

			allKnown = (bounds.top != 0) &&
					(bounds.bottom != 0) &&
					(bounds.left!= 0) &&
					(bounds.top != 0) &&
					(bounds.fireKey != 0) &&
					(bounds.leftSoftKey != 0) &&
					(bounds.rightSoftKey!= 0);

			if (!allKnown) {
				// autodetect
				for (int i = 1; i < 65535; ++i) {
					if ((foundKeys >= 7) && (i > 255)) break;

					if (handleKey(i, bounds)) ++foundKeys;
					if (handleKey(-i, bounds)) ++foundKeys;
				}

				// When the scan produced the same fixed set as above except for the right soft
				// key, -4 is used if its name contains "soft" and "4". A null name throws and is
				// ignored.
				if (
					(-59 == bounds.top) &&
					(-60 == bounds.bottom) &&
					(-61 == bounds.left) &&
					(-62 == bounds.right) &&
					(-26 == bounds.fireKey) &&
					(-1 == bounds.leftSoftKey) &&
					(-4 != bounds.rightSoftKey)
				) {
					try {
						String keyName = getKeyName(-4);
						if ((keyName.indexOf("soft") >= 0) && (keyName.indexOf("4") >= 0)) {
							bounds.rightSoftKey = -4;
						}
					} catch (Throwable ignored) {}
				}

				if (0 == bounds.leftSoftKey) {
					try {
						// Used only when no left soft key was found by name: if -51 maps to FIRE
						// it becomes the left soft key, -52 the right.
						if (Canvas.FIRE == getGameAction(-51)) {
							bounds.leftSoftKey = -51;
							if (0 == bounds.rightSoftKey) {
								bounds.rightSoftKey = -52;
							}
						}
					} catch (Throwable ignored) {}
				}

				// If there is still no left soft key and the platform string contains either
				// vendor text, all seven fields are replaced with another fixed table.
				if ((0 == bounds.leftSoftKey) && ((platform.indexOf("nokia") >= 0) || (platform.indexOf("sony") >= 0))) {
					bounds.top = -1;
					bounds.bottom = -2;
					bounds.left = -3;
					bounds.right = -4;
					bounds.fireKey = -5;
					bounds.leftSoftKey = -6;
					bounds.rightSoftKey = -7;
				}
			}
		} catch (Throwable ignored) {}

		// These fallbacks run even when scanning threw, so both soft key fields always end
		// non-zero.
		if (0 == bounds.leftSoftKey) {
			bounds.leftSoftKey = -6;
		}
		if (0 == bounds.rightSoftKey) {
			bounds.rightSoftKey = -7;
		}
	}



	public final void reset() {
		// The old engine is paused and marked inactive before it is replaced, so the key handlers,
		// which check active, skip it.
		if (gameController != null) {
			gameController.pause();
			gameController.active = false;
		}

		if (!running) {
			Thread.yield();
			running = true;
			initialized = false;
		}

		gameController = new Engine(this);
		gameController.resume();

		// A failed load skips navigation, but active is still set true below.
		if (gameController.load()) {
			if (!initialized) {
				gameController.navigate(-1);
				initialized = true;
			}
		}

		gameController.active = true;
	}


	public final void run() {
		int action;
		synchronized (syncLock) {
			action = pendingAction;
			pendingAction = 0;
		}

		// Gives other threads a turn before the loop starts.
		Thread.yield();

		while (running) {
			try {
				switch (action) {
					case -1: {
						if (running) {
							gameController.update();

							// States other than 3 draw every pass and then wait 25 ms.
							if (gameController.state != 3) {
								renderFrame();
								this.flushGraphics();
								Thread.sleep(25L);
								continue;
							}

							// In state 3 nothing is drawn while paused. While another displayable
							// is current, refresh runs every 100 ms without drawing.
							boolean rendered = false;
							if (!gameController.paused) {
								if (MID.display.getCurrent() != this) {
									gameController.refresh();
									Thread.sleep(100L);
									continue;
								}

								rendered = renderFrame();
							}

							// renderFrame returns true whenever it returns, so the 20 ms wait is
							// taken when the engine is paused.
							if (rendered) {
								this.flushGraphics();
								Thread.sleep(1L);
							} else {
								Thread.sleep(20L);
							}
						}
					}
					// action stays -1, so the loop repeats until running turns false.
					continue;

					default: {
						if (gameController == null) {
							return;
						}

						// A task needs a present and ready engine; otherwise run returns without
						// the shutdown steps below.
						if (!gameController.isReady()) {
							return;
						}

						Controller controller = gameController.controller;
						switch (action) {
							case 1: {
								// the url is always null here
								try {
									MID.instance.platformRequest(null);
								} catch (Throwable ignored) {
								}
								return;
							}

							case 2: {
								IoUtil.sendSms(null, null);
								return;
							}

							case 3: {
								controller.session.cancel();
								return;
							}

							case 4: {
								controller.session.start();
								return;
							}
						}
						return;
					}
				}
			} catch (Throwable ignored) {
				// A failed task is not run again; after a failed frame the loop waits as after an
				// undrawn one.
				if (action != -1) {
					return;
				}
				try {
					Thread.sleep(20L);
				} catch (InterruptedException e) {}
			}

		}

		// ask thread to be suspended:
		gameController.pause();

		// Shutdown runs only when the frame loop ends: record stores close, sound stops, the
		// loader is stopped and released, and then threads waiting on loader.lock are woken.
		RecordStoreRegistry.closeAll();

		if (SoundManager.instance != null) {
			SoundManager.instance.shutdown();
		}

		Loader loader = gameController.loader;
		loader.stop();
		loader.clear();
		loader.join();
		loader.release();
		loader.close();
		loader.finish();

		// notifyAll must be called while holding the lock's monitor, hence the synchronized block.
		synchronized (loader.lock) {
			try {
				loader.lock.notifyAll();
			} catch (Throwable ignored) {}
		}

		// After notifyDestroyed the platform does not call destroyApp, so the cleanup above is the
		// last step.
		MID.instance.notifyDestroyed();
	}



	protected final void showNotify() {
		try {
			// Errors are swallowed so that a visibility change never throws back to the platform.
			gameController.resume();
		} catch (Throwable ignored) {}
	}

	protected final void hideNotify() {
		try {
			gameController.pause();
		} catch (Throwable ignored) {}
	}


	// return string entered by the user
	private static String getInputText() {
		// Returns "" when no field exists, so callers' length checks still work.
		if (null == inputField) return "";
		return inputField.getString();
	}



	// handle commands bound to Back/OK keys
	public final void commandAction(Command command, Displayable displayable) {
		// The text is read once, before any state change.
		String text = getInputText();

		// Back from states 13, 14, 15, 19 or 26 goes to state 9; other states only fall through to
		// the steps below.
		if (command == backCommand) {
			switch (gameController.state) {
				case 13:
				case 14:
				case 15:
				case 19:
				case 26:
					gameController.changeState(9);
					break;
			}

		} else
		if (command == acceptCommand) {
			switch (gameController.state) {
				case 13: {
					// Minimum lengths are 6 in states 13 and 15, 3 in state 14 and 1 in state 26;
					// state 19 accepts anything. Text that is too short returns early, so the form
					// stays on screen.
					if (text.length() < 6) return;
					gameController.data.name = text;
					GameData.mode = 5;
					gameController.changeState(1);
					break;
				}

				case 14: {
					if (text.length() < 3) return;
					gameController.data.address = text;
					// From state 14 the next state depends on GameData.mode: mode 4 goes to 26,
					// any other mode to 15.
					if (GameData.mode == 4) {
						gameController.changeState(26);
					} else {
						gameController.changeState(15);
					}
					break;
				}

				case 15: {
					if (text.length() < 6) return;
					gameController.data.password = text;
					gameController.changeState(19);
					break;
				}

				case 19: {
					gameController.data.secondName = text;
					gameController.changeState(1);
					break;
				}

				case 26: {
					if (text.length() <= 0) return;
					gameController.data.password = text;
					gameController.changeState(1);
				}
			}
		}

		// Commands other than back and accept keep -1, so no item is selected for them.
		int selected = -1;

		if (command == backCommand) {
			selected = backCommandId;
		} else
		if (command == acceptCommand) {
			selected = acceptCommandId;
		}
		Display.getDisplay(MID.instance).setCurrent(instance);

		// Only states 1 to 3 copy the input into textInput and the session and clear the form fields.
		switch (gameController.state) {
			default: {
				return;
			}
			case 1:
			case 2:
			case 3: {
				Controller controller = gameController.controller;
				String inputText = getInputText();
				controller.engine.mapView.textInput.setText(inputText);
				controller.session.setItemText(controller.session.formItem, inputText);

				form = null;
				inputField = null;
				statusItem = null;
				backCommand = null;
				acceptCommand = null;
				backCommandId = 0;
				acceptCommandId = 0;

				try {
					// Only back or accept commands select an item; failures from select are
					// ignored.
					if (-1 != selected) {
						controller.session.select(selected, true);
					}
				} catch (Throwable ignored) {}
			}
		}
	}



	protected final void pointerReleased(int x, int y) {
	}

	protected final void pointerDragged(int x, int y) {
	}



	protected final void pointerPressed(int x, int y) {
		long now = System.currentTimeMillis();
		// Presses less than 666 ms apart count as quick.
		boolean doubleTap = (now - lastPointerTime) < 666L;

		boolean centerTap = (x >= (GraphicsUtil.canvasWidth / 2 - 30)) &&
				(x <= (GraphicsUtil.canvasWidth / 2 + 30)) &&
				(y <= 20);

		// Three quick presses in the top-centre strip (within 30 px of the middle, y up to 20)
		// switch to state 6. The second press makes tapCount 1 and the third makes it 2.
		if (doubleTap && centerTap) {
			if (++tapCount == 2) {
				tapCount = 0;
				gameController.changeState(6);
				return;
			}
		} else {
			tapCount = 0;
		}
		// A completed gesture returns before this line, so lastPointerTime is not updated for it.
		lastPointerTime = now;

		// In state 3, taps go to the map view, but only when mapData exists.
		if (gameController.state == 3) {
			if (gameController.mapData != null) {
				MapView mapView = gameController.mapView;

				if (mapView != null) {
					mapView.handlePointer(x, y);
				}
			}
		} else {

			// soft key area at the bottom of the screen
			int buttonY = GraphicsUtil.screenHeight - (GraphicsUtil.defaultFont.getHeight() * 3 / 2);
			// For example, with screenHeight 320 and font height 16, buttonY is 296. A tap at y
			// 300 in the left half sends 4096, and one in the right half sends 8192. A tap exactly
			// on the middle column below buttonY does nothing.
			if ((y >= buttonY) && (x < GraphicsUtil.screenWidth / 2)) {
				gameController.handleAction(4096);
			} else
			if ((y >= buttonY) && (x > GraphicsUtil.screenWidth / 2)) {
				gameController.handleAction(8192);
			} else
			if (y <= buttonY) {
				gameController.menu.onPointerPressed(y);
			}
		}
	}




	// key handler
	protected final void keyPressed(int keyCode) {
		// Keys are ignored while IoUtil.openDepth is non-zero, while the engine is inactive or
		// paused, or while the owner's inputLevel is below 2.
		if (IoUtil.openDepth != 0) return;
		if ((gameController != null) && gameController.active) try {
			if (!gameController.paused) {
				if (gameController.input.owner.inputLevel >= 2) {
					gameController.input.lastKeyCode = keyCode;
					long now = System.currentTimeMillis();
					gameController.input.owner.lastKeyTime = now;
					gameController.input.owner.lastInputTime = now;
					// mappings hold pairs of key code and action
					for (int i = 0; i < gameController.input.count; i += 2) {
						if (keyCode == gameController.input.entries[i]) {
							gameController.input.pressAction(keyCode, gameController.input.entries[i + 1]);
						}
					}
					// A key can match both the pair table and actionForKey, and each match presses
					// its action.
					int action = gameController.input.actionForKey(keyCode);
					if (action != 0) {
						gameController.input.pressAction(keyCode, action);
					}
				}
			}
		} catch (Throwable ignored) {}
	}

	protected final void keyReleased(int keyCode) {
		// Unlike keyPressed, release does not check inputLevel.
		if (IoUtil.openDepth != 0) return;
		if ((gameController != null) && gameController.active) try {
			if (!gameController.paused) {
				long now = System.currentTimeMillis();
				gameController.input.owner.lastKeyTime = now;
				gameController.input.owner.lastInputTime = now;
				for (int i = 0; i < gameController.input.count; i += 2) {
					if (keyCode == gameController.input.entries[i]) {
						// Each action mapped to the key is passed to applyKeyMask as its bitwise
						// complement, e.g. action 4 gives ~4.
						gameController.input.owner.applyKeyMask(~gameController.input.entries[i + 1]);
					}
				}
				int action = gameController.input.actionForKey(keyCode);
				if (action != 0) {
					gameController.input.owner.applyKeyMask(~action);
				}
			}
		} catch (Throwable ignored) {}
	}

	/**
	 * Auto-repeat events are ignored.
	 */
	protected final void keyRepeated(int keyCode) {}




	// render frame
	private boolean renderFrame() {
		// The screen Graphics is fetched once and reused. The canvas size is taken only while it
		// is not yet positive, but screenWidth and screenHeight are refreshed every frame.
		renderThread = Thread.currentThread();

		if (GraphicsUtil.screen == null) GraphicsUtil.screen = this.getGraphics();

		if (GraphicsUtil.canvasWidth <= 0) GraphicsUtil.canvasWidth = this.getWidth();
		if (GraphicsUtil.canvasHeight <= 0) GraphicsUtil.canvasHeight = this.getHeight();

		GraphicsUtil.screenWidth = this.getWidth();
		GraphicsUtil.screenHeight = this.getHeight();

		Graphics screen = GraphicsUtil.screen;
		try {
			// The clip is reset to the whole canvas before each frame is drawn.
			screen.setClip(0, 0, GraphicsUtil.canvasWidth, GraphicsUtil.canvasHeight);
			GraphicsUtil.screen = screen;

			if (GraphicsUtil.graphics == null) GraphicsUtil.setupGraphics();

			// While IoUtil.openDepth is non-zero, the menu handles the frame instead of the
			// engine's refresh.
			if (IoUtil.openDepth != 0) {
				gameController.menu.handleInput(gameController.state);
			} else {
				gameController.refresh();
			}

		} catch (Throwable ignored) {
		} finally {
			// The overlays are drawn in finally, so they still appear when drawing threw.
			gameController.menu.animateProgress();

			int yOffset = 0;
			// Progress bars stack downward. The resource bar adds a fixed 4 to yOffset, and the
			// green and yellow bars add what drawProgress returns. For example, requestCount 3 and
			// greenCount 250 draw the resource bar at 0 and the green bar at 4.
			if (gameController.resourceCache.requestCount > 1) {
				gameController.menu.drawProgress(gameController.resourceCache.finishedCount, gameController.resourceCache.requestCount, 0xFFFF, 0);
				yOffset = 4;
			}
			if (Highlights.greenCount > 200) {
				yOffset += gameController.menu.drawProgress(Highlights.greenValues[0], Highlights.greenCount, 0x00FF00, yOffset);
			}
			if (Highlights.yellowCount > 200) {
				yOffset += gameController.menu.drawProgress(Highlights.yellowValues[0], Highlights.yellowCount, 0xFFFF00, yOffset);
			}
			if (Highlights.magentaCount > 1) {
				gameController.menu.drawProgress(Highlights.magentaValues[0], Highlights.magentaCount, 0xFF00FF, yOffset);
			}
		}
		return true;
	}


	public static String keyName(int keyCode) {
		try {
			// Returns "" when there is no instance or getKeyName throws.
			return instance.getKeyName(keyCode);
		} catch (Throwable ignored) {}
		return "";
	}
}
