/*
 * Runs a 130×130 MIDP canvas through an intro sequence, the main and play menus, offline and
 * online duels and network error dialogs. Each screen is a Widget whose numeric state selects what
 * drawScreen draws, what onKey and onMenu do, and which screens pushScreen or popScreen put on the
 * stack. Network replies arrive in onError, where a null error means success and the message type
 * picks the follow-up screen. getFrameDelay polls: once netDelay milliseconds have passed since
 * lastNetCheck, it resends pendingRequest. Shared timing comes from animStart and now, phase
 * tracks the online-match flow, and profileData persists in record "8172".
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class SplashCanvas extends ScreenCanvas {
	private Image logoImage;
	private Vector particles;
	private int frameCount;
	public static Image splashImage;
	private boolean netReady;
	private int netDelay;
	private long lastNetCheck;
	private NetMessage pendingRequest;
	private int phase;
	private byte[] profileData;
	private ListMenu mainMenu;
	/**
	 * Player ids handed to every offline DuelScreen; online duels get ids from the server reply
	 * instead.
	 */
	private static final int[] playerIds = new int[2];
	private String currentMidi;
	private javax.microedition.media.Player player;
	public static boolean musicOn;
	private boolean controlsShown;
	/**
	 * Per band i: [0] is the x offset, [1] the y offset and [2] a 0–255 intensity; the animation
	 * fills these and the bands/squares block reads them.
	 */
	private final int[][] barPositions = new int[5][3];
	private long animStart;
	private Image bannerImage;

@Override
	public final void drawScreen(final Graphics g, final Widget s) {
			g.setClip(0, 0, 130, 130);
			g.setFont(Widget.font);
		if (s.state == 0) {
			
			g.setColor(0);
			
			g.fillRect(0, 0, 130, 130);
			g.setColor(0xFFFFFF);
			
			g.drawString("", 65, 65, Graphics.HCENTER | Graphics.BASELINE);
			
			g.drawString("Sim", 1, 129, Graphics.BOTTOM | Graphics.LEFT);
			
			g.drawString("", 129, 129, Graphics.BOTTOM | Graphics.RIGHT);
			
		} else if (s.state == 1) {
			// Milliseconds since animStart; it is negative during the 500 ms lead-in set by the
			// constructor, so nothing but black is drawn then.
			final int t = (int) (now - animStart);
			boolean bands = false, squares = false;
			g.setColor(0);
			g.fillRect(0, 0, 130, 130);
			if (t >= 0)
				if (t < 2048L) {
					// The logo is cut into 10 px strips and alternate strips are shifted left or
					// right by dy. At t=0 the wave argument is 4096, so dy=130; at t=2048 it is
					// 8192, which folds to angle 0, so dy=0 and the strips meet.
					final int dy = computeWave(130L, 4096L + (t << 1));
					for (int y = 0; y < 130; y += 10) {
						Widget.drawRegionSafe(g, logoImage, 0, y, 130, Math.min(10,
								130 - y), 0, (y % 20 == 0) ? -dy : dy, y,
								Graphics.TOP | Graphics.LEFT);
					}
				} else if (t < 5000) {

					g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				} else if (t < 7048L) {

					g.setColor(0xFFFFFF);
					g.drawString("Produzido por", 65, 65, Graphics.HCENTER | Graphics.BASELINE);

					// This is the reverse of the opening: the wave goes from 0 at t=5000 to 130 at
					// t=7048, so vertical strips slide apart and uncover the text.
					final int dx = computeWave(130L, (t - 5000) << 1);
					for (int x = 0; x < 130; x += 10) {
						Widget.drawRegionSafe(g, logoImage, x, 0, Math
								.min(10, 130 - x), 130, 0, x, (x % 20 == 0) ? -dx
								: dx, Graphics.TOP | Graphics.LEFT);
					}
				} else if (t < 8072) {

					int c;
					// Over 1024 ms c drops by 1 every 4 ms, fading the text toward black while the
					// banner backdrop, drawn with 255-c, brightens.
					g.setColor((c = 0xFF - ((t - 7048) >> 2)) << 16
							| c << 8 | c);
					g.drawString("Produzido por", 65, 65, Graphics.HCENTER | Graphics.BASELINE);

					g.setColor((c = 0xFF - c) << 16 | c << 8 | c);
					g.fillRect(15, 105, 100, 20);
					Widget.drawRegionSafe(g, bannerImage, 0, 20, 100, 20, 0, 15,
							105, Graphics.TOP | Graphics.LEFT);
				} else if (t < 10272) {
		
					for (int i = 0; i < 5; i++) {
						barPositions[i][0] = 15;
						// Each band drops along a half wave. A clamped offset of 0 gives argument
						// 6144 (the midpoint, 97), so y=-32; an offset of 2048 gives 8192, so
						// y=65. Higher bands start 300 ms further along their arc.
						barPositions[i][1] = 65 - computeWave(195L, 6144L
								+ Math.max(Math.min(t - 8072 + (i * 300), 2048L),
										0L));
						// The shift binds after the additions, so this is (t-9272+i*300)/4,
						// clamped to 0–255.
						barPositions[i][2] = Math.max(Math.min(0xFF,
								t - 9272 + (i * 300) >> 2), 0);
					}
					bands = true;
					squares = true;

					Widget.drawRegionSafe(g, bannerImage, 0, 0, 100, 20, 0, 15,
							105, Graphics.TOP | Graphics.LEFT);
				} else if (t < 13872) {
		
					for (int y = 0; y < 12; y++) {
						for (int x = 0; x < 10; x++) {
							int c = 0;
							// Rows 0–9 are animated before t=12072 and rows 10–11 from then on.
							if ((t < 12072) ^ (y > 9)) {
								// The bright diagonal sits where 2x+y equals |t-12072|/32-14. For
								// example, cell (0,0) peaks near t=11624, where that value is 0;
								// every step away costs 16 of brightness.
								c = Math.max(0, 255 - (Math.abs((
										(x << 1) + y)
										- (Math
												.abs((t - 12072) >> 5) - 14)) << 4));
							}
							g.setColor(((y < 10) ? 0xFF : c) << 16 | c
									<< 8 | c);
							g.fillRect(15 + (x * 10), 5 + (y * 10), 10,
									10);
						}
					}

					squares = true;
					Widget.drawRegionSafe(g, bannerImage, 0, 0, 100, 20, 0, 15,
							105, Graphics.TOP | Graphics.LEFT);
				} else if (t < 15920) {
			
					for (int i = 0; i < 5; i++) {
						// Even bands slide right and odd bands slide left, by up to 230 px, each
						// starting 150 ms after the one before while its intensity fades out.
						barPositions[i][0] = 15 + (((i & 1) == 0) ? 1 : -1)
								* computeWave(230L, Math.max((t - 13872
										- (i * 150)) << 1, 0));
						barPositions[i][2] = Math.max(Math.min(0xFF,
								(15920 - t + (i * 150)) >> 3), 0);
					}
					bands = true;
					squares = true;
	
					int c = Math.min(0xFF, (15920 - t) >> 2);
					g.setColor(c << 16 | c << 8 | c);
					g.fillRect(15, 105, 100, 20);
					Widget.drawRegionSafe(g, bannerImage, 0, 20, 100, 20, 0, 15,
							105, Graphics.TOP | Graphics.LEFT);
				} else {
			
					// The splash image converges strip by strip, centred, with the same wave as
					// the logo; it ends at t=17968, which is 15920+2048.
					final int dy = computeWave(130L, 4096L + ((t - 15920) << 1));
					for (int y = 0; y < splashImage.getHeight(); y += 10) {
						Widget.drawRegionSafe(g, splashImage, 0, y, splashImage
								.getWidth(), Math.min(10, splashImage.getHeight()
								- y), 0, ((130 - splashImage.getWidth()) >> 1)
								+ ((y % 20 == 0) ? -dy : dy), ((130 - splashImage
								.getHeight()) >> 1) + y, Graphics.TOP | Graphics.LEFT);
					}
					if (t >= 17968L) {
						popScreen(s);
						applyPendingScreen();
						
		// Both images are needed only by this animation, so they are released once it ends.
		logoImage = null;
		bannerImage = null;

						animStart = now;
						return;
					}
				}
			if (bands) {
		// The five red bands are stacked 20 px apart around band 3's y.
		g.setColor(barPositions[0][2] << 16);
		g.fillRect(barPositions[0][0], barPositions[0][1] - 60, 100, 20);
        g.setColor(barPositions[1][2] << 16);
        g.fillRect(barPositions[1][0], barPositions[1][1] - 40, 100, 20);
        g.setColor(barPositions[2][2] << 16);
        g.fillRect(barPositions[2][0], barPositions[2][1] - 20, 100, 20);
		g.setColor(barPositions[3][2] << 16);
		g.fillRect(barPositions[3][0], barPositions[3][1], 100, 20);
        g.setColor(barPositions[4][2] << 16);
		g.fillRect(barPositions[4][0], barPositions[4][1] + 20, 100, 20);
			}
			if (squares) {
		
				// The gray squares ride on the same band offsets and use each band's intensity as
				// their gray level.
				int c = barPositions[0][2];
		g.setColor(c << 16 | c << 8 | c);
        g.fillRect(barPositions[0][0] + 40, barPositions[0][1] - 60, 20, 20);
		c = barPositions[1][2];
		g.setColor(c << 16 | c << 8 | c);
		g.fillRect(barPositions[1][0] + 20, barPositions[1][1] - 40, 60, 20);
		c = barPositions[2][2];
                g.setColor(c << 16 | c << 8 | c);
		g.fillRect(barPositions[2][0] + 40, barPositions[2][1] - 20, 20, 20);
		c = barPositions[3][2];
		g.setColor(c << 16 | c << 8 | c);
		g.fillRect(barPositions[3][0] + 20, barPositions[3][1], 20, 20);
		g.fillRect(barPositions[3][0] + 40, barPositions[3][1], 20, 10);
        g.fillRect(barPositions[3][0] + 60, barPositions[3][1], 20, 20);
            }
            return;
		}
		// Every screen except the intro states and state 4 gets the splash image as its backdrop,
		// with black fill where the image is smaller than 130×130.
		if ((s.state != 4) && (s.state != 1) && (s.state != 0)) {
			if (((s.state == 3) || (s.state == 2))
					&& (splashImage == null)) {
				splashImage = Widget.loadImage("/splash.png");
			}
			if (splashImage != null) {
				if ((splashImage.getWidth() < 130)
						|| (splashImage.getHeight() < 130)) {
					g.setColor(0);
					g.fillRect(0, 0, 130, 130);
				}
				g.drawImage(splashImage, 65, 65,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		if (s.state == 2) {
			// The prompt waits 8 s after animStart. onKey sets animStart to Long.MAX_VALUE, which
			// keeps this difference negative, so nothing more is drawn.
			if (now - animStart < 8000L)
				return;
			if (now - animStart < 16000L) {
				final int textWidth = Widget.font.stringWidth("Pressione fogo");
	
				g.setColor(0);
				g.fillRect((120 - textWidth) >> 1, 128
						- Widget.fontHeight, textWidth + 10,
						Widget.fontHeight + 2);
				// A triangle wave: (now/2)&0x1FE runs 0..510, so c goes 255→0→255 every 1024 ms.
				final int c = Math.abs(0xFF - (((int) now >> 1) & 0x1FE));
				g.setColor(c << 16 | c << 8 | c);
				g.drawString("Pressione fogo", 130
						- textWidth >> 1, 130 - Widget.fontHeight,
						Graphics.TOP | Graphics.LEFT);
			} else {
				
		InfoPanel.loadResources();
				for (int i = 0; i < particles.size(); i++) {
					// The particle longs are 32.32 fixed point: x, y, x velocity, y velocity, and
					// a base sprite frame that cycles through 3 frames.
					final long[] particle = (long[]) particles.elementAt(i);
					Widget.drawSprite(g, InfoPanel.ammoImage, 
		InfoPanel.ammoData,((int) particle[4]) + ((
		(frameCount + i) >> 1) % 3), ((int) (particle[0] >> 32)),
		((int) (particle[1] >> 32)), 0, Graphics.TOP | Graphics.LEFT);

					particle[0] += particle[2];

					// Gravity adds 0.25 px per frame to the vertical speed.
					particle[3] += 0x40000000L;
					particle[1] += particle[3];
		if (particle[1] > 150L << 32) {
						// The post-decrement makes the loop revisit the element that moved into
						// slot i.
						particles.removeElementAt(i--);
		}
				}

				if ((particles.size() < 10)
						&& ((Widget.random.nextInt() & 3) == 0)) {
					// Each frame there is a 1-in-4 chance of a new particle while fewer than 10
					// exist. It starts at (65,130) with x speed in [-1,1) px and upward speed of
					// 6.25–9.25 px per frame.
					particles.addElement(new long[] {
							65L << 32,
							130L << 32,
							(Widget.random.nextLong() >>> 31) - 0x100000000L,
							-(long) ((Widget.random.nextInt() >>> 1) % 13 + 25) << 30,

							((Widget.random.nextInt() >>> 1) % 5) * 3 + 1 });
				}
			}
			return;
		}

		// Dialogs for network messages and screens above a duel are overlays, so the screen
		// beneath is rendered first.
		final Widget prev = previousScreen(s);
		if ((s instanceof NetMessage) && (prev != null)) {
			prev.render(g, false);
		}
		if ((prev != null) && (prev instanceof DuelScreen)) {
			prev.render(g, false);
		}

		g.setClip(0, 0, 130, 130);
		s.render(g, true);
		frameCount++;
	}
	
	/**
	 * Fixed-point easing: amp * (1 - cos(t * PI / 4096)) / 2.
	 */
	private static int computeWave(final long amp, final long t) {
		// The angle is t·π/4096 scaled by 2^32, folded into [0, π] by symmetry; past π/2 it uses
		// cos(x) = -cos(π-x) so that the polynomial in x² stays near zero.
		long angle = ((13493037704L * t) >> 12);
		if (angle < 0) {
			angle = -angle % 26986075409L;
		} else {
			angle %= 26986075409L;
		}
		if (angle > 13493037704L) {

			angle = 26986075409L - angle;
		}
		if (angle > 6746518852L) {
			long cos = (13493037704L - angle) >> 2;
			cos = ((cos * cos) >> 30);
			cos = -4294967296L - (((((((((((cos * 37L) >> 27) + 106522L) * cos >> 30) - 5965232L) * cos >> 30) + 178956970L) * cos >> 30) - 2147483648L) * cos) >> 30);
			// This rounds -amp·cos back to integer pixels, so the return value is amp(1-cos)/2;
			// for example, t=0 gives 0 and t=4096 gives amp.
			cos = (-amp * cos + 2147483648L) >> 32;
			return (int) ((amp + cos) >> 1);
		} else {
			long cos = angle >> 2;
			cos = ((cos * cos) >> 30);
			cos = 4294967296L + (((((((((((cos * 37L) >> 27) + 106522L) * cos >> 30) - 5965232L) * cos >> 30) + 178956970L) * cos >> 30) - 2147483648L) * cos) >> 30);
			cos = (-amp * cos + 2147483648L) >> 32;
			return (int) ((amp + cos) >> 1);
		}
	}
	
	@Override
	public final int getFrameDelay(final Widget s) {
		Widget.setLights(true);
		// The intro states repaint synchronously and ask for no delay, running the animations as
		// fast as the device allows.
		if (s.state <= 2) {
			repaint();
			serviceRepaints();
			return 0;
		}
		if ((now - lastNetCheck > netDelay)
				&& (pendingRequest != null)) {
			// This blocks further resends until a reply restores netDelay (the wait status sets
			// it) or a menu choice zeroes it.
			netDelay = Integer.MAX_VALUE;

			openDialog(s, pendingRequest);

			pendingRequest = new NetMessage(pendingRequest.type, s, true);
			lastNetCheck = now;
		}
		return 100;
	}
	
	
	@Override
	public final void onKey(final int k, final Widget s) throws IOException,
			Exception {
		// States 41–43 are the "Fique online" dialogs opened as 40+choice, so subtracting 40
		// recovers choice 1–3.
		if (s.state >= 41 && s.state <= 43) {
			startMode(s, s.state - 40);
			popScreen(s);
		}
		if (s.state == 0) {
			switch (k) {
			case 3:
	// Key 3 or fire turns music on and then falls through to case 4, which leaves the screen; any
	// other key is ignored here.
	case FIRE:
				musicOn = true;
				playMidi("/ff.mid");

case 4:
		animStart = System.currentTimeMillis();
			popScreen(s);
			break;
			}
			return;
		}
		if (s.state == 1 && k != DOWN) {
			animStart = now;
		logoImage = null;
		bannerImage = null;
			popScreen(s);
		}
	if (s.state == 2 && k != DOWN) {
			// Pushing animStart to the maximum stops the prompt and particles on the state 2
			// screen beneath the menu.
			animStart = Long.MAX_VALUE;
			pushScreen(s, buildMainMenu(), true);
			return;
		}

		if (k == 4) {
		// In the waiting dialog, back acts like choosing "Voltar", which cancels the online
		// request.
		if (s.state == 31) {
			onMenu(s, 1, null);
			return;
		}
					popScreen(s);
		}
	}
	
	private ListMenu buildMainMenu() {
		Vector t = toVector(new Object[] { "Jogar", "Jogar online", "Recordes", "Instru\u00e7\u00f5es", "Cr\u00e9ditos", "Sair" });
		if (profileData != null) {
			// With a stored profile the menu has 7 items; onMenu detects 6 items and maps indices
			// back.
			t.insertElementAt("Mudar perfil", 2);
		}
		mainMenu = new ListMenu(0x03, "Menu Principal", t);
		return mainMenu;
	}
	
	@Override
	public final void onMenu(final Widget s, final int k, final Object item)
			throws IOException {
		if (s.state == 31) {
	switch (k) {
	case 0:
			playMidi(null);
			phase = 3;
			pushScreen(s, new DuelScreen(4, 0, Widget.random.nextInt(),0, new String[] { "",
			"Computador" }, playerIds), false);
			if (!controlsShown) {
				pushScreen(null, new DialogBox(30, "Controles",""), false);
				controlsShown = true;
	}
			break;
default:
		// The resend happens on the next getFrameDelay, because netDelay is zeroed.
		pendingRequest.putInt(0x14, 1);
			pendingRequest.reset();
			netDelay = 0;
			break;
	}
				return;
		}
		if (item == "Voltar") {
			popScreen(s);
			return;
		}
		if (s.state == 3) {
			
			// Without the "Mudar perfil" entry the later indices shift down by one
			boolean withoutProfile = (((ListMenu) s).items.size() == 6);
			// For example, without a profile k=2 ("Recordes") maps to choice 3, matching the
			// 7-item layout.
			final int choice = k + ((withoutProfile && k > 1) ? 1 : 0);
			switch (choice) {
			
case 0: // Play
			pushScreen(s,new ListMenu(5,"Jogar",toVector(new String[]{"Singleplayer","Dois jogadores","Voltar"})),false);
			break;

			case 1: // Play online
			case 2: // Change profile
			case 3: // Ranking
				// Network actions first show a confirmation dialog; onKey then calls startMode
				// when the player dismisses it.
				if (!netReady) {
					final DialogBox d = new DialogBox(40 + choice, "Fique online",
							"Download de informa\u00E7\u00E3o necess\u00E1ria.\n"
									+ "Permita acesso de rede.");
					d.disabled = true;
					pushScreen(s, d, false);
					break;
	}
				startMode(s, choice);
				break;
			case 4: // Instrucoes
			pushScreen(s,new DialogBox(30, "Instru\u00e7\u00f5es",""),false);
				break;
			case 5: // Credits
			pushScreen(s,new DialogBox(30,"Cr\u00e9ditos",""),false);
				break;
			case 6: // Exit
				stop();
				break;
			default:
				break;
			}

			return;
		}
		if (s.state == 5) {
		playMidi(null);
		popScreen(s);
		// The nested else belongs to the random side pick; the outer else handles "Dois
		// jogadores". Singleplayer randomly gives the computer seat 0 or 1.
		if(k==0)
			if ((Widget.random.nextInt() & 1) == 0) {
			pushScreen(s,new DuelScreen(4, 1, Widget.random.nextInt(), 0, new String[]{"","Computador"}, playerIds), false);
			} else {
			pushScreen(s,new DuelScreen(4, 1, Widget.random.nextInt(), 1, new String[]{"Computador",""}, playerIds), false);
			}
			else
		pushScreen(s,new DuelScreen(4, 2, Widget.random.nextInt(), 0, new String[]{"Jogador 1","Jogador 2"}, playerIds), false);
			if(!controlsShown) {
				pushScreen(null,new DialogBox(30, "Controles",""),false);
				controlsShown=true;
			}
			return;
			}

		if (s.state == 6) { // Mudar perfil
			popScreen(s);
			Vector user = new Vector();
			user.addElement(new InputField("Nome", null, 14));
			user.addElement(new InputField("Senha", null, 14));
			user.addElement("Enviar ");
			user.addElement("Voltar");
			if (k == 0) {
				pushScreen(s, new ListMenu(7, "Renomear conta", user), false);
			} else {
				pushScreen(s, new ListMenu(8, "Recuperar usu\u00E1rio", user), false);
			}
			return;
		}
		if ((s.state == 7) || (s.state == 8)) { // Rename/recover user
												// Send
			ListMenu menu = (ListMenu) s;

			final NetMessage req = new NetMessage(0x03, s);
			// Field 1 is 0 for rename (state 7) and 1 for recover (state 8); the name and password
			// come from the menu's two input fields.
			req.putInt(0x01, (s.state == 0x07) ? 0x00 : 0x01);
			req.putString(0x02, menu.fieldAt(0).value.toString());
			req.putString(0x03, menu.fieldAt(1).value.toString());
			openDialog(s, req);
			return;
		}
		if (s.state == 9) {
			// Ranking rows are InputFields, so selecting one shows its label and text in a dialog.
			final InputField f = (InputField) item;
			pushScreen(s, new DialogBox(30, f.label, f.getText()), false);
			return;
		}
	}
	
	private void startMode(final Widget s, final int k) {
	switch(k) {
	case 1: // Play online
			// The online request is only queued; netDelay=0 lets getFrameDelay send it on the next
			// poll. Device info is attached only until a first successful reply sets netReady.
			pendingRequest=new NetMessage(4,s,false);
			if (!netReady) {
				fillNetInfo(pendingRequest);
			}
			phase=1;
			netDelay=0;
	break;

	case 2: // Change profile
			NetMessage req = new NetMessage(2, s);
			if (!netReady) {
				fillNetInfo(req);
			}
	openDialog(s, req);
	break;

	case 3: // Ranking
			NetMessage msg = new NetMessage(1, s);
			if (!netReady) {
				fillNetInfo(msg);
	}
	openDialog(s, msg);
	break;
	}
	}

	@Override
	public final void onError(final Widget s, final NetMessage msg,
			final Throwable error) throws IOException, Exception {
		if (error == null) {
			netReady = true;

			if ((msg.type == 1) || (msg.type == 2)
					|| (msg.type == 3)
					|| (msg.type == 4)) {
				// Any successful reply of types 1–4 may carry profile bytes; storing them and
				// rebuilding mainMenu makes "Mudar perfil" appear.
				if ((profileData = msg.getBytes(0x14)) != null) {

					writeRecord("8172", profileData);

					replaceScreen(mainMenu, mainMenu = buildMainMenu());
					applyPendingScreen();
				}
			}
			switch (msg.type) {
			case 0x01: // Ranking
				final Vector r = msg.getVector(0x16);
				// A single entry is shown as a dialog rather than as a one-row list.
				if (r.size() == 1) {

					final InputField f = (InputField) r.firstElement();
					pushScreen(s, new DialogBox(30, f.label, f.getText()), false);

				} else {
					r.addElement("Voltar");
					pushScreen(s, new ListMenu(0x09, "Recordes", r), false);
				}
				break;
			case 0x02: // Change profile

				final String[] options = { "Renomear", "Recuperar", "Voltar" };

				pushScreen(s, new DialogBox(6, "Mudar perfil", msg
						.getString(0x18)
						+ "\f" + "", options), false);
				break;
			case 0x03: // Rename/recover user
			if (msg.status == 1) popScreen(s);
				break;
			case 0x04: // Duel
				// Phase 0 means the player backed out, so late duel replies are dropped.
				if (phase == 0) { // No online game pending
					break;
				}
				switch (msg.status) {

				case 3:
				case 4:
	resumeScreen(mainMenu);
					phase = 0;
					break;
				case 2: // wait

					if (phase == 1) {
		phase = 2;
			final DialogBox dialog = new DialogBox(31,"Jogar online","Vc est\u00e1 esperando por um advers\u00e1rio.\n\nEscolha \"treino\" para jogar offline enquanto vc espera. ",new String[]{"Treinar","Voltar"});
				dialog.disabled=true;
					pushScreen(s, dialog, false);
					}

					// The server sets the poll interval in seconds-ish units of 1024 ms,
					// defaulting to 5, so 5120 ms.
					netDelay = 0x400 * msg.getInt(0x15, 5);
					break;
				case 1: // start

					playMidi(null);

					// The online duel is built under DuelScreen.lock, presumably so that it does
					// not interleave with a running training duel.
					synchronized(DuelScreen.lock) {
					
					resumeScreen(mainMenu);
	final int cSeed = msg.getInt(0x18, 0);
					final int seed = msg.getInt(0x17, 0);
					final Vector users = msg.getVector(0x15);
	final Vector addr = msg.getVector(0x16);
	final DuelScreen duel = new DuelScreen(4, 3, cSeed, seed, new String[]{(String) users.elementAt(0), (String) users.elementAt(1)}, new int[]{(Integer) addr.elementAt(0), (Integer) addr.elementAt(1)});
					pushScreen(s, duel, false);
					// Phase 3 means a training duel was running, so the player is told the online
					// game is starting; the dialog carries a 3000 value.
					if (phase == 0x03) {
						pushScreen(duel, new DialogBox(30,"Fim do treino","Advers\u00e1rio est\u00e1 pronto p/jogar.\n\nEntrando no jogo online...",null,3000), false);
					}

					phase = 0;
					}
					break;
				}
				break;
			}
			return;
		}
	

		logError("net(" + msg.type + ")", s, "Erro de rede!", error,
				false);
	}
	
	
	public final void logError(String location, final Widget s,
			final String message, final Throwable ex,
			final boolean fatal) {
		String detail = "";
		if (ex != null) {
			final String excStr = ex.toString();
			String className;
			// This takes the text after the last dot before the first colon. For example,
			// "java.lang.NullPointerException: x" gives "NullPointerException: x"; with no colon
			// the whole string is kept.
			detail = className = excStr.substring(excStr.lastIndexOf('.', excStr
					.indexOf(':')) + 1);
			// Class names starting "Run" are replaced by the exception's message.
			if (className.startsWith("Run")) {
				detail = ex.getMessage();
			}
			if (ex instanceof IOException) {
	detail="";
	location="Problema com sua operadora"+(ex.getMessage()==null?"":":\n"+ex.getMessage());
			}
			else detail = detail + "\n\n";
		}
	// The dialog body joins the location, the detail, the screen state and the MIDlet-Version
	// property.
	final DialogBox dialog = new DialogBox(32, (message == null) ? "Erro" : message,location + "\n\n" + detail + ""+ s.state + ""+ midlet.getAppProperty("MIDlet-Version"));
		// A fatal error replaces the failing screen; otherwise the dialog is stacked above it.
		if (fatal) {
			replaceScreen(s, dialog);
		} else {
			pushScreen(s, dialog, false);
		}
	}
    
	
	private static Vector toVector(final Object[] array) {
		final Vector v = new Vector(array.length);
		for (int i = 0; i < array.length; i++) {
			v.addElement(array[i]);
		}
		return v;
	}
	
	
	private void fillNetInfo(final NetMessage req) {

		if (profileData != null) {
			req.putBytes(1,profileData);
		}

    req.putString(2, "1.2.0");
    	req.putInt(3, 26);
		req.putInt(4, 30);
	req.putInt(5, 2);
		req.putString(6, "");

		final String platform = System
				.getProperty("microedition.platform");
		if (platform != null) {
			req.putString(7, platform);
		}
		// Each vendor IMEI property that is found is put under key 8.
		final String[] imeiKeys = { "com.siemens.IMEI",
				"com.sonyericsson.IMEI", "com.sonyericsson.imei" };
		for (int i = 0; i < imeiKeys.length; i++) {
			final String imei = System.getProperty(imeiKeys[i]);
			if (imei != null) {
				req.putString(8, imei);
			}
		}

		final String info;
		if ((info = midlet.getAppProperty("INFO")) != null) {
			req.putString(0x0A, info);
		}

		String partnerId;
		if ((partnerId = midlet.getAppProperty("Partner")) != null) {
			req.putString(0x0B, partnerId);
		}
	}
	
	
	public SplashCanvas(final MIDlet midlet) {
		// The stack starts with state 2 (the splash) and adds states 0 and 1 above it.
		super(midlet, new Widget(2));
		pushScreen(getTopScreen(), new Widget(0), false);
		pushScreen(getTopScreen(), new Widget(1), false);

    	applyPendingScreen();
		
		
    	final String profiles = System.getProperty("microedition.profiles");
	// Full-screen mode is requested only on profiles listing MIDP-2.0.
	if (profiles != null && profiles.indexOf("MIDP-2.0") >= 0) {
				enterFullScreen();
	}

		
    	logoImage = Widget.loadImage("/logo.png");

	
    	bannerImage = Widget.loadImage("/banner.png");

		splashImage = Widget.loadImage("/splash.png");

	// A logo of any other size is centred on a new 130×130 image, so the strip drawing can assume
	// full-canvas dimensions.
	if (logoImage.getWidth() != 130
				|| logoImage.getHeight() != 130) {
    		final Image tempLogo = Image.createImage(130, 130);
    		tempLogo.getGraphics().drawImage(logoImage,
    				130 >> 1, 130 >> 1,
    				Graphics.HCENTER | Graphics.VCENTER);
		logoImage = tempLogo;
		}

    	profileData = ScreenCanvas.readRecord("8172");

    	particles = new Vector();

    	// The maximum value keeps getFrameDelay from sending anything until startMode queues a
    	// request.
    	netDelay = Integer.MAX_VALUE;

    	phase = 0;

    	// Starting the clocks 500 ms ahead keeps the state 1 animation black for its first half
    	// second.
    	final long nextTime = System.currentTimeMillis() + 500L;

    	lastNetCheck = animStart = nextTime;

    	now = nextTime;
	}
	
	private void enterFullScreen() {
		setFullScreenMode(true);
	}

	
	private void playMidi(final String midi) {
	try {
		// Strings are compared by reference, so the same literal does not restart its track; null
		// stops playback.
		if (currentMidi == midi) {
			return;
		}
	// currentMidi is set before the player is created, and exceptions are caught and ignored.
	// After a failure, the same track is therefore not tried again until a different one is
	// requested.
	currentMidi = midi;
	if (this.player != null)
	this.player.close();
	if (midi != null) {
				this.player=Manager.createPlayer(getClass().getResourceAsStream(midi),"audio/midi");
		this.player.start();
				}
	}catch(Exception e){}
	}
	
	@Override
	public final void stop() {
		// Music is closed before the canvas stops.
		playMidi(null);
		super.stop();
	}
}
