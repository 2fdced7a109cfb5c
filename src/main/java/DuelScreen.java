/*
 * Runs a two-player artillery duel on a 240-pixel-wide terrain seen through a 130x130 view that
 * scrolls. update() drives the game. On its first call, in state 0, it builds the level from the
 * seed; after that each frame it turns the aim, moves shots under gravity and wind, resolves hits
 * on players, items, the bird and the ground, and advances the turn state machine. render() only
 * draws the fields that update() leaves behind. Key presses and releases come in through
 * handleInput and setTimeoutState, and network replies come in through handleError, which feeds
 * the same state machine. When the mode is neither 2 nor 3, update() plays the other side itself
 * through states 5 to 7.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class DuelScreen extends Widget {
	/**
	 * Shared sprite sheet and its frame table, both taken from InfoPanel during setup().
	 */
	private Image spriteImage;
	private byte[] spriteData;
	/**
	 * Static caches, so they are loaded only once across instances; the knock pair is freed again
	 * when the intro ends.
	 */
	static private Image hugoImage;
	static private byte[] hugoData;
	static private byte[] knockData;
	static private Image knockImage;
	/**
	 * A 240x80 offscreen picture of sky and ground. Craters and fallen birds are painted into it
	 * permanently through boardGraphics.
	 */
	private static Image boardImage;
	private Graphics boardGraphics;
	private int backgroundColor;

	/**
	 * Item codes that spawnItems picks from. Code 16 heals, 17 adds a shield, and the rest are
	 * queued in usedItems as the projectile type of later throws.
	 */
	private static final int itemTypes[] = {
		4, 7, 10, 16, 17
	};
	/**
	 * Caps on how many of item codes 16 and 17 spawnItems may create in one match.
	 */
	private int medkitsLeft = 5;
	private int umbrellasLeft = 5;
	/**
	 * 0 means not yet set up; setup() leaves 1 (waiting on the network) or 2 (local aiming). 3
	 * means shots are in flight, 4 is the remote turn, 5 to 7 are the computer pausing, aiming and
	 * charging, and 8 means the game is over.
	 */
	private int state;
	private boolean showIntro = true;
	/**
	 * Manual scroll nudge from LEFT/RIGHT, kept within -4..4 and added to scrollTarget every
	 * frame.
	 */
	private int scrollOffset;
    /**
     * Surface y of each column; a bigger value means lower ground. carveCrater only ever makes
     * these values larger, up to the board bottom at 80.
     */
    private byte[] terrain = new byte[240];
    /**
     * Each element is long[]{x, y, vx, vy, type}; x and y keep their pixel part in the high 32
     * bits.
     */
    private final Vector shots = new Vector();
    /**
     * Each element is int[]{x, y, kind, info, endY}. Kind 0 is a falling item, 1 a damage number,
     * 2 a pickup label, 3 a shield message and 4 a falling bird. The text kinds are removed once y
     * rises above endY.
     */
    private final Vector effects = new Vector();
    /**
     * Ranges over -3..3; shots drift by half a pixel per frame for each unit.
     */
    private int windForce;
    /**
     * Horizontal positions of the two characters; the y values are replaced by the terrain surface
     * in setup().
     */
    private int playerX[] = { 18, 222 };
    private int playerY[] = { 100, 100 };
    /**
     * healthTarget is the real health; healthDisplay moves toward it by at most 4 per frame so the
     * bar animates.
     */
    private int healthTarget[] = { 100, 100 };
    private int healthDisplay[] = { 100, 100 };
    private final int points[];
    private final int gameMode;
    private final int seed;
    private final String playerNames[];
    /**
     * 0 means idle. Counting down from 11 is the throw, and the shot launches at 3. Counting up
     * from 12 is the hit reaction, which resets to 0 at 21.
     */
    private int animFrame[] = new int[2];
    private int shields[] = new int[2];
    /**
     * Set when a hit is absorbed during the current volley, so that later hits in the same volley
     * are absorbed too. One shield is spent once no shots remain.
     */
    private boolean shieldBlocked[] = new boolean[2];
    /**
     * Per-player queue of collected projectile types; the head of the queue is used by the next
     * throw.
     */
    private int usedItems[][] = { new int[0], new int[0] };
    /**
     * angles holds the aim as a fixed-point long. power holds that angle shifted right by 8, which
     * is what gets sent over the network and what the launch rebuilds with a shift left by 8.
     */
    private final long angles[] = new long[2];
    private final int power[] = new int[2];
    private int timeLimit;
    private long targetAim;
    private final int myIndex;
    private int currentPlayer;
    private int frameCounter;
    /**
     * Advances by windDirection every frame and is taken modulo 290 to move the three cloud
     * sprites.
     */
    private int windPhase = 0x1fffffff;
    private int windDirection;
    /**
     * Millisecond timestamp of the moment the fire key was pressed; -1 means no charge is in
     * progress.
     */
    private long chargeStart = -1;
    private long aimVelocity;
    private int shotPower, scrollDirection;
    /**
     * Seeded with the match seed, so terrain, theme, wind and item rolls can be reproduced from
     * the seed. Bird movement uses the unseeded random instead.
     */
    private Random seededRandom;
    /**
     * True from a launch for as long as a shot still overlaps its thrower, so the shot cannot hit
     * the character who threw it.
     */
    private boolean collided;
    private int scrollTarget;
	private int scrollX;
	private int scrollY = -50;
	private long stateStart;
    /**
     * Time of the last bird hit. It gives a 500 ms cooldown and a 500 ms flash sprite.
     */
    private long lastSpawnTime;
    /**
     * Set while render() runs, so that update() does not ask for another repaint in the meantime.
     */
    private volatile boolean painting;
    private int birdX = -24;
    private int birdY = -87;
    private int birdSpeed = 2;
    /**
     * Milliseconds after lastTurnTime before pendingMessage is sent; Integer.MAX_VALUE means
     * nothing is sent.
     */
    private int delay;
    private long lastTurnTime;
    private NetMessage pendingMessage;
    private long introStart;
    private int startTurn;
    private long turnDeadline;
    private int turnSeconds;
    private boolean knockSoundPlayed;
	/**
	 * True while an item is still falling, and after a spawn that topped up the field. While it is
	 * set, the player cannot start a charge and the computer does not leave state 5.
	 */
	private boolean itemsLow;
    static private Player sounds[];
	private int theme;
	/**
	 * Count of loading steps reached by refresh(); the loading screen draws one cloud sprite per
	 * step.
	 */
	private int repaintCount;
	private final int cloudSprite;

	/**
	 * The character whose index equals turn both starts the match and is the local player.
	 */
	public DuelScreen(int colorScheme,int mode,int seed,int turn,String[] names,int[] points) {
		super(colorScheme);
		gameMode = mode;
		this.seed=seed;
		playerNames = names;
		this.points = points;
		nearestDistance=50;
		currentPlayer = myIndex = turn;
		SplashCanvas.splashImage=null;
		// Random frame in 0..19, used for the loading indicator.
		cloudSprite = (random.nextInt()>>>1)%20;
	}

	/**
	 * The branch for state 0 draws only the loading screen; every other state draws the full
	 * scene.
	 */
	public final void render(final Graphics graphics, final boolean fullRefresh) {
		painting=true;
		graphics.setFont(font);
		if (state!=0) {
			final int offsetX = scrollX, offsetY = scrollY;
			int itemCount = 0;
			graphics.setColor(backgroundColor);
			// Fills the sky above the board image. scrollY never goes above -50, so this band is
			// always at least 50 pixels tall.
			graphics.fillRect(0, 0,130,Math.min(130, -offsetY));
			graphics.drawImage(boardImage, -offsetX, -offsetY, Graphics.TOP|Graphics.LEFT);
			// Clouds move at half the scroll speed, which gives a parallax effect.
			final int i=offsetX>>1;
			drawSprite(graphics, spriteImage, spriteData, 34, (windPhase% 290) - 25-i,-20-offsetY,0,Graphics.TOP|Graphics.LEFT);
			drawSprite(graphics, spriteImage, spriteData, 34, ((windPhase+100)% 290) - 25-i,-67-offsetY,0,Graphics.TOP|Graphics.LEFT);
			drawSprite(graphics, spriteImage, spriteData, 34, ((windPhase*2)% 290) - 25-i,-113-offsetY,0,Graphics.TOP|Graphics.LEFT);
			// Shows frame 19 for 500 ms after the bird is hit; otherwise it cycles the flapping
			// frames 22 to 26.
			final int index = time - lastSpawnTime < 500 ? 19 : 22+((frameCounter>>1)%5);
			drawSprite(graphics, spriteImage, spriteData, index, birdX-offsetX, birdY-offsetY, birdSpeed>0 ? 0 : 2, Graphics.TOP|Graphics.LEFT);
			for (int j = 0; j < 2; ++j) {
		        int x = playerX[j]-offsetX, y = playerY[j]-offsetY;
				int sprite;
				// Sprite 7 shows a shielded idle character. Otherwise, for example, animFrame 11
				// gives 3-3=0, and animFrame 15 gives 3-5=-2, which is folded to 5. Each player
				// owns 8 frames, starting at index j*8.
				if (animFrame[j]==0&&shields[j]>0) {
					sprite = 7;
				} else {
					sprite = 3-animFrame[j]/3;
					if (sprite<0) {
						sprite=3-sprite;
					}
				}
				drawSprite(graphics, hugoImage, hugoData, (j<<3)+sprite, x, y, 0, Graphics.TOP|Graphics.LEFT);
				// The bar sits 7 pixels below the feet but never lower than 76 pixels into the
				// board.
				drawHealthBar(graphics, x, Math.min(y+7,-offsetY+76), healthDisplay[j]);
				// The aim line is hidden in states 1, 4 and 8, and it blinks on alternate frames
				// during the first 1.5 s of state 2.
				if (j == currentPlayer&&state!=1&&state!=8&&state!=4) {
					if (state==2&&time-stateStart<=1500&&(frameCounter & 1)!=0) {
					} else {
						graphics.setColor(0xffffff);
						x = j == 0 ? x-11 : x+11;
						final int aimOffset = 3;
						graphics.drawLine(x, y-54+aimOffset,x+toInt(cosFixed(angles[currentPlayer])*21),y-54+aimOffset+toInt(sinFixed(angles[currentPlayer])*21));
						drawSprite(graphics, spriteImage, spriteData, 41, x, y-54+4, j==0 ? 0 : 2, Graphics.TOP|Graphics.LEFT);
					}
				}
				// Collected items and spare shields are stacked 20 pixels apart down the thrower's
				// side of the screen.
				int itemX = j==0 ? 12 : 121;
				int itemY = -8;
				for (int k=0;k<usedItems[j].length;++k) {
					drawSprite(graphics, spriteImage, spriteData, usedItems[j][k], itemX, itemY += 20,0,Graphics.TOP|Graphics.LEFT);
				}
				for (int k=1;k<shields[j];++k) {
					drawSprite(graphics, spriteImage, spriteData, 18, itemX, itemY += 20, 0, Graphics.TOP|Graphics.LEFT);
				}
				// When player 1 shows any icon, the wind sprite is moved 22 pixels left so the two
				// do not overlap.
				if (itemY>-8&&j==1){
					itemCount=22;
				}
			}
			synchronized (effects) {
				for (int j = 0; j < effects.size(); ++j) {
					// Effect positions are stored in board coordinates and shifted here by the
					// scroll offset.
					final int effect[] = (int[]) effects.elementAt(j), x = effect[0]-offsetX, y = effect[1]-offsetY, info = effect[3];
					switch (effect[2]) {
					    case 0:
						    drawSprite(graphics, spriteImage, spriteData, info, x, y,0,Graphics.TOP|Graphics.LEFT);
						    drawSprite(graphics, spriteImage, spriteData, 0, x, y,0,Graphics.TOP|Graphics.LEFT);
						    break;
					    case 1:
					    	drawText(graphics, Integer.toString(info), x, y, 0xffffff, 0, true);
					    	break;
					    case 2: {
					    	String s;
					    	switch (info) {
						        case 10:
							        s="Bananas";
							        break;
						        case 0x11:
							        s="Sombrinha";
							        break;
						        case 0x10:
							        s="Kit-Médico";
							        break;
						        case 7:
							        s="Abóboras";
							        break;
						        default:
							        s="";
							        break;
					    	}
					    	drawText(graphics, s, x, y, 0xFFFF00, 0, true);
					    }
					    break;
					    case 3:
					    	drawText(graphics, "Sombrinha usada", x, y, 0xFF00, 0, true);
					    	break;
					    case 4:
						    drawSprite(graphics, spriteImage, spriteData, 20, x, y,0,Graphics.TOP|Graphics.LEFT);
						    break;
					    default:
					    	drawSprite(graphics, spriteImage, spriteData, info, x, y, 0, Graphics.TOP|Graphics.LEFT);
					}
				}
			}
			synchronized(shots) {
				for (int j=0;j<shots.size();++j) {
					final long shot[] = (long[]) shots.elementAt(j);
					// Each shot cycles three frames starting at its type index. Adding j staggers
					// neighbouring shots.
					drawSprite(graphics,spriteImage,spriteData,(int)shot[4]+((frameCounter+j)>>1)%3,(int)(shot[0]>>32)-offsetX,(int)(shot[1]>>32)-offsetY,0,Graphics.TOP|Graphics.LEFT);
				}
			}
			// With no wind this draws sprite 33. Otherwise it draws 33 minus twice the force, plus
			// a blink of 0 or 1, mirrored for negative wind; windForce -2, for example, uses
			// sprite 29 or 30 at x 125.
			drawSprite(graphics, spriteImage, spriteData, windForce==0 ? 33 : 33-(Math.abs(windForce) << 1)+((frameCounter>>1)%2), (windForce>0 ? 112 : 125)-itemCount, 16, windForce<0 ? 2 : 0, Graphics.TOP|Graphics.LEFT);
			String status;
			if (state==8) {
				status = "";
			} else if (myIndex != currentPlayer&&gameMode!=2) {
				status = "Vez do adversário";
			} else {
				status = null;
			}
			if (status!=null) {
				drawText(graphics,status,65,gameMode==0? 65 : 43, 0, backgroundColor,false);
			}
			if (gameMode==2) {
				drawText(graphics,playerNames[currentPlayer],65,fontHeight,0x7000,backgroundColor, false);
			} else if (gameMode==0) {
				drawText(graphics,"Treino:",65,fontHeight,0x7000,backgroundColor, false);
				drawText(graphics,"Esperando por um jogador",65,fontHeight<<1,0x7000,backgroundColor,false);
			}
			// Power bar: the held time is capped at 1500 ms, and the width is rounded up out of
			// 118. For example, 750 ms gives (88500+1499)/1500 = 59 pixels, and the colour value
			// 512 turns it yellow (0xffff00).
			if (chargeStart>0) {
				final int pow=Math.min((int)(time-chargeStart),1500);
				final int powerBarWidth = (pow*118+1500-1)/1500;
				graphics.setColor(0);
				graphics.fillRect(5,4,120,8);
				if (powerBarWidth>0) {
					final int red=(pow<<10)/1500;
					if (red<0x200) {
						graphics.setColor(0xff00|(red<<15));
					} else if (red<0x3ff) {
						graphics.setColor(0xff0000|(0x3fe-red>>1)<<8);
					} else {
						graphics.setColor(0xff0000);
					}
					graphics.fillRect(6,5,powerBarWidth,6);
				}
			} else if (gameMode==3&&state==2) {
				// Net-mode turn countdown, which starts blinking once 5 seconds or fewer remain.
				int seconds=(int) (turnDeadline-time)/1000;
				if (seconds>5||(frameCounter&1)==1) {
					drawSprite(graphics,spriteImage,spriteData,42,55,10,0,Graphics.TOP|Graphics.LEFT);
				}
				graphics.setColor(0);
				graphics.drawString(Integer.toString(Math.max(0, seconds)),65,(18-fontHeight)>>1,Graphics.TOP|Graphics.LEFT);
			}
			if (state==1) {
				drawText(graphics, playerNames[0]+" ... "+points[0],65,43-fontHeight,0xFF,backgroundColor, false);
				drawText(graphics, "",65,43,0xFF,backgroundColor, false);
				drawText(graphics, playerNames[1]+" ... "+points[1],65,43+fontHeight,0xff,backgroundColor, false);
			}
			if (showIntro) {
				if (knockImage==null) {
					knockImage=loadImage("/knock.png");
					knockData=readResource("/knock.dat");
				}
				int knockFrame=0;
				int offset=0;
				// Intro timeline: the image slides in for 0 to 600 ms and rests until 1200 ms. It
				// then alternates frames every 200 ms until 2550 ms, holds frame 1 until 3200 ms,
				// slides out until 3800 ms, and after that the images are released.
				int timeS=(int)(time-introStart);
				if (timeS<600) {
					offset=(600-timeS)>>3;
				} else if (timeS>=1200) {
					if (timeS<2550) {
						knockFrame=1+((timeS/200)&1);
					} else if (timeS<3200) {
						knockFrame=1;
					} else if (timeS<3800) {
						offset=(timeS-3200)>>3;
					} else {
						offset=-1;
						showIntro=false;
						knockImage=null;
						knockData=null;
					}
				}
				if (offset>=0) {
					drawSprite(graphics, knockImage, knockData, 0,130+offset,130+2*offset, 0, Graphics.TOP|Graphics.LEFT);
					if (knockFrame > 0) {
						// Any frame other than 2 re-arms the sound, so the sound plays once each
						// time the animation switches to frame 2.
						if (knockFrame!=2) {
							knockSoundPlayed=false;
						} else if (!knockSoundPlayed) {
							playSound(0);
							knockSoundPlayed=true;
						}
						drawSprite(graphics, knockImage, knockData,knockFrame,130,130,0,Graphics.TOP|Graphics.LEFT);
					}
				}
			}
		} else {
			graphics.setColor(0);
			graphics.fillRect(0,0,130,130);
			// Loading screen: one cloud per refresh() step, spaced 21 pixels apart.
			if (repaintCount!=0) {
				int y=10;
				for (int i=repaintCount;i!=0;--i) {
				    drawSprite(graphics, spriteImage, spriteData, cloudSprite, y, 65, 0,Graphics.TOP|Graphics.LEFT);
				    y+=21;
				}
			}
			return;
		}
		painting=false;
	}

	/**
	 * Draws the text four times at one-pixel offsets in outlineColor, then once in color on top.
	 * When centered, x is clamped so the whole string stays on the 130-pixel screen; a width of
	 * 42, for example, keeps x within 21..109.
	 */
	private static void drawText(Graphics graphics, String text, int x, int y, int color, int outlineColor, boolean centered) {
		if (centered) {
			int width=font.stringWidth(text)+2;
			width>>=1;
			x=Math.max(Math.min(x,130-width),width);
		}
		graphics.setColor(outlineColor);
		graphics.drawString(text, x-1, y, Graphics.HCENTER|Graphics.BASELINE);
		graphics.drawString(text, x, y-1, Graphics.HCENTER|Graphics.BASELINE);
		graphics.drawString(text, x+1, y, Graphics.HCENTER|Graphics.BASELINE);
		graphics.drawString(text, x, y+1, Graphics.HCENTER|Graphics.BASELINE);
		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.HCENTER|Graphics.BASELINE);
	}

	/**
	 * The bar is 18 pixels wide at full health and rounds up, so 1 health still shows 1 pixel. The
	 * colour value grows with missing health: 0 gives green, 512 (health 50) gives 0xffff00, and
	 * 1024 gives red.
	 */
	private static void drawHealthBar(final Graphics graphics, final int x, final int y, final int health) {
		final int width=(health*18+100-1)/100;
		final int colorValue=((100-health)<<10)/100;
		int color;
		if (colorValue<0x200) {
			color=0xff00|(colorValue<<15);
		} else if (colorValue<0x3ff) {
			color=0xff0000|(0x3fe-colorValue>>1)<<8;
		} else {
			color=0xff0000;
		}
		graphics.setColor(0);
		graphics.fillRect(x-10,y-1,20,5);
		if (width>0) {
			graphics.setColor(color);
			graphics.fillRect(x-10+1,y,width,3);
		}
	}

	/**
	 * Redraws sky rows 0..y-1 between x1 and x2. Each row's colour depends only on the row, so
	 * carveCrater can repaint one column and it will match the sky around it.
	 */
	private void drawGradient(int x1, int x2, final int y) {
		// Each channel is kept with 8 extra fraction bits, so stepping 1/80 of the way to the
		// fixed end values per row does not lose precision.
		int r=(backgroundColor&0xff0000)<<8;
		int g=(backgroundColor&0xff00)<<8;
		int b=(backgroundColor&0xff)<<8;
		int stepR=(0-r)/80;
		int stepG=(8781824 -g)/80;
		int stepB=(47104 -b)/80;
		for (int i=0;i<y;++i) {
		    boardGraphics.setColor((r&0xff000000|g&0xff0000|b&0xff00)>>8);
		    boardGraphics.drawLine(x1,i,x2,i);
		    r+=stepR;
		    g+=stepG;
		    b+=stepB;
		}
	}

	/**
	 * Forces a synchronous paint so the loading screen advances during the long setup().
	 */
	private void refresh() {
		repaintCount++;
		repaint();
		owner.serviceRepaints();
	}
	
	/**
	 * Runs once from update() under lock. Every draw from seededRandom happens in a fixed order,
	 * so a given seed always yields the same theme, terrain and first wind.
	 */
	private void setup() {
		seededRandom=new Random(seed);
		theme=(seededRandom.nextInt()>>>1)%3;
		if (theme==0) {
			backgroundColor=0x68D6FF;
		} else {
			backgroundColor=0x33C7FF;
		}
		InfoPanel.loadResources();
		spriteImage=InfoPanel.ammoImage;
		spriteData=InfoPanel.ammoData;
		refresh();
		// Sounds are static and loaded only once, and only when music is enabled. A sound that
		// fails to load stays null and is skipped by playSound. Sounds 4 and 5 are not prefetched,
		// and sound 4 plays twice.
		if (sounds == null && SplashCanvas.musicOn) {
			sounds = new Player[6];
			for (int i = 0; i < 6; ++i) {
				String soundUrl = '/' + Integer.toString(i) + ".wav";
				try {
					sounds[i] = Manager.createPlayer(getClass().getResourceAsStream(soundUrl),"audio/x-wav");
					if (i!=4&&i!=5) {
					    sounds[i].prefetch();
					}
					if (i==4) {
						sounds[4].setLoopCount(2);
					}
				} catch (Exception e) {
				}
			}
		}
		refresh();
		if (boardImage==null) {
			boardImage=Image.createImage(240,80);
		}
		boardGraphics=boardImage.getGraphics();
		boardGraphics.setColor(backgroundColor);
		boardGraphics.fillRect(0,0,240,130);
		refresh();
		drawGradient(0,240-1,80);
		// Base terrain: a new control height in 0..49 every 35 columns, with linear steps between
		// them in 16.16 fixed point. For example, going from 10 to 45 gives a slope of
		// (35<<16)/35, which is one pixel per column.
		int y1D=(seededRandom.nextInt()>>>1)%50;
		int y1=(y1D<<16)+0x8000+8;
		final int sectionCount=35;
		int slope=0;
		// layer 1, base terrain height variation
		for (int i=0;i<terrain.length;++i) {
			if (i%sectionCount==0) {
				final int oldY=y1D;
				slope=(((y1D=(seededRandom.nextInt()>>>1)%50)-oldY)<<16)/sectionCount;
			}
			// Adds noise of -7..7 and a base offset of 30 to each column.
			terrain[i]=(byte)((y1>>16)+seededRandom.nextInt()%8+30);
			y1+=slope;
		}
		// layer 2, smoothing
		{
			// Ten passes of averaging each column with its neighbours, where the end columns
			// average only two values. The buffers are swapped after each pass, so terrain always
			// holds the newest pass.
			byte terrain2[]=new byte[terrain.length];
			for (int j=0;j<10;++j) {
				for (int i=0;i<terrain.length;++i) {
					int count=1;
					int val=terrain[i];
					int index;
					if ((index=i-1)>=0&&index<terrain.length) {
						val+=terrain[index];
						++count;
					}
					if ((index=i+1)>=0&&index<terrain.length) {
						val+=terrain[index];
						++count;
					}
					terrain2[i]=(byte)(val/count);
				}
				byte t[];
				t=terrain;
				terrain=terrain2;
				terrain2=t;
			}
		}
		// Keeps the smoothed surface for drawing, because the loop below raises terrain under each
		// decoration.
		byte oldTerrainY[]=new byte[terrain.length];
		System.arraycopy(terrain,0,oldTerrainY,0,terrain.length);
		refresh();
		// Places decoration sprites 21 to 61 columns apart from x 42 up to 207. The collision
		// surface over each sprite's width is raised to 26 pixels above the ground, so shots land
		// on top of the decorations.
		for (int x=42;x<208;x+=21+2*((seededRandom.nextInt()>>>1)%21)) {
			drawSprite(boardGraphics,spriteImage,spriteData,35+theme,x,oldTerrainY[x]-15,0,Graphics.TOP|Graphics.LEFT);
			for (int dx=-9-(2*theme);dx<8+(2*theme);++dx) {
				terrain[x+dx]=(byte)(oldTerrainY[x]-26);
			}
		}
		final int topHeight=10, groundSize=32;
		Image topImage=loadImage("/top"+theme+".png");
		Image groundImage=loadImage("/ground"+theme+".png");
		refresh();
		// Paints a one-pixel slice of the top strip and the ground tile in every column. Columns
		// whose surface is above y 61 also get a second ground tile.
		for (int x=0;x<oldTerrainY.length;++x) {
			drawRegionSafe(boardGraphics,topImage,x % 64,0,1,topHeight,0,x,oldTerrainY[x]-3,Graphics.TOP|Graphics.LEFT);
			drawRegionSafe(boardGraphics,groundImage,x%groundSize,0,1,groundSize,0,x,oldTerrainY[x]+topHeight-3,Graphics.TOP|Graphics.LEFT);
			if (oldTerrainY[x]<61) {
				drawRegionSafe(boardGraphics,groundImage,x%groundSize,0,1,groundSize,0,x,oldTerrainY[x]+topHeight+groundSize-3,Graphics.TOP|Graphics.LEFT);
			}
		}
		refresh();
		if (hugoImage==null) {
			hugoImage=loadImage("/hugo.png");
			hugoData=readResource("/hugo.dat");
		}
		// Characters stand on the original surface, so they are not lifted by the decoration
		// platforms.
		playerY[0]=oldTerrainY[playerX[0]];
		playerY[1]=oldTerrainY[playerX[1]];
		angles[0]=(-6746518852L>>1);
		angles[1]=-10119778278L;
		// Scroll 0 shows player 0's side and 110 shows player 1's side.
		scrollTarget=110*currentPlayer;
		tick();
		randomizeWind();
		spawnItems();
        // Net mode waits in state 1 for the server to choose who starts. Other modes go straight
        // to aiming, with the outgoing message timer disabled.
        if (gameMode==3) {
    		state = 1;
			pendingMessage = new NetMessage(5, this,true);
        } else {
            lastTurnTime = stateStart-1000000;
    		delay=Integer.MAX_VALUE;
			state=2;
        }
        repaint();
	}

	/**
	 * Clamps x to the board and returns one pixel above the surface, which is the height a shot or
	 * a character must stay at or above to count as airborne.
	 */
	private int terrainHeightAt(int x) {
		x=Math.max(Math.min(x, 240-1), 0);
		return terrain[x]-1;
	}

	/**
	 * Any key ends the intro. The return value tells the caller whether the key was consumed.
	 */
	public final boolean handleInput(int keyCode, int key) {
		if (showIntro) {
			showIntro=false;
		}
		switch (key) {
		    case Canvas.UP:
		    case Canvas.DOWN: {
			    if (state==2) {
				    // The direction is mirrored per side: UP gives a negative velocity for player
				    // 0 and a positive one for player 1.
				    aimVelocity=(currentPlayer==0^key==Canvas.UP)?316243071L:-316243071L;
			    }
			    break;
		    }
		    case 3:
		    case Canvas.FIRE: {
                if (state==8) {
                    owner.popScreen(this);
                    return true;
                }
        	    if (state==0) {
        		    return false;
        	    }
				// A charge starts only while the current character is idle and no item is still
				// falling; the release is handled in setTimeoutState.
				if (state==2) {
					if (animFrame[currentPlayer]==0&&!itemsLow) {
						chargeStart = System.currentTimeMillis();
					}
				}
        		break;
			}
		    case 4:
			    if (gameMode==3&&state!=8) {
				    return true;
			    }
				return false;
            case Canvas.RIGHT:
                scrollDirection=1;
                break;
            case Canvas.LEFT:
                scrollDirection=-1;
                break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Handles key release. It stops aiming or scrolling, or fires with the time the key was held.
	 */
	public final void setTimeoutState(int key) {
		switch (key) {
			case Canvas.UP:
			case Canvas.DOWN: {
				aimVelocity=0;
				break;
			}
			case Canvas.LEFT:
			case Canvas.RIGHT:
				scrollDirection=0;
				break;
			case 3:
			case Canvas.FIRE: {
        		if (state==0) {
        			break;
        		}
				if (chargeStart>0&&state==2) {
					fire((int) (System.currentTimeMillis()-chargeStart),true);
				}
			}
		}
	}

	/**
	 * Shot speed grows linearly with the charge time, capped at 1500 ms: 0 ms gives 2048, 750 ms
	 * gives 7680 and 1500 ms gives 13312. Only the local path (isNet true) copies the live aim
	 * into power; the computer and replayed turns have set power beforehand.
	 */
	private void fire(int t,boolean isNet) {
		shotPower = ((Math.min(t, 1500) * 11264) / 1500) + 2048;
		if (isNet) {
			power[currentPlayer] = (int) (angles[currentPlayer] >> 8);
			if (gameMode == 3) {
				// In net mode the aim and the charge time are queued, and delay 0 lets update()
				// send them on the next frame once the state is 3.
				pendingMessage.putInt(1, power[currentPlayer]);
				pendingMessage.putInt(2, t);
				delay = 0;
			}
		}
		chargeStart=-1;
		// Starts the throw animation; the shot itself is created when the animation counts down to
		// 3.
		animFrame[currentPlayer]=11;
	}

	public final void update() {
		if (state==0) {
            // Level construction happens on the update thread under the shared static lock.
            synchronized (lock) {
        		setup();
            }
        }
        ++frameCounter;
        windPhase += windDirection;
        // Sends pendingMessage once its delay has passed, in states 1 and 4, or in state 3 when
        // this side threw. A fresh message of the same type is prepared and the timer is disabled
        // again.
        if (time-lastTurnTime>delay&&(state==4||state==1||(state==3&&myIndex==currentPlayer))) {
        	delay=Integer.MAX_VALUE;
        	owner.openDialog(this,pendingMessage);
            pendingMessage = new NetMessage(pendingMessage.type, this, true);
            lastTurnTime = time;
        }
        final int timeS=(int)(time-stateStart);
        final int POWER_TIME=3000;
		switch (state) {
	        case 5:
		        // Computer turn: waits 3 s and for every item to land, then turns the aim toward
		        // targetAim by at most 316243071 per frame, then holds the charge for timeLimit
		        // ms. Net replays of the opponent's shot go through the same states 6 and 7.
		        if (timeS>POWER_TIME&&!itemsLow) {
		        	setState(6);
		        }
		        break;
	        case 6:
		        if (angles[currentPlayer]==targetAim) {
        	        chargeStart=time;
        		    setState(7);
        	    } else {
        	        final long move = Math.min(316243071L,Math.abs(targetAim-angles[currentPlayer]));
        	        if (angles[currentPlayer]<targetAim) {
        	        	angles[currentPlayer]+=move;
        	        } else {
        	            angles[currentPlayer]-=move;
        	        }
        	    }
        	    break;
	        case 7:
	        	if (timeS>timeLimit) {
		            fire(timeLimit, false);
		            setState(3);
	    	    }
	    	    break;
	    }
		if (state!=3) {
			// The camera eases toward scrollTarget by halving the distance each frame, with a
			// minimum of 1 pixel; going from 0 to 110 steps 55, 82, 96 and so on.
			if (scrollX!=scrollTarget) {
				int dx=scrollTarget-scrollX;
				if ((dx=(dx>>1))==0) {
					if (scrollX<scrollTarget) scrollX+=1; else scrollX-=1;
				} else {
					scrollX+=dx;
				}
			}
		}
		for (int j=0;j<2;++j) {
			// animate hugo
			if (animFrame[j]>0) {
				if (animFrame[j]<12) {
					// winding up / shooting
					animFrame[j]--;
					if (animFrame[j]==3) {
						// launch missile
						final int type;
						// Takes the head of the queue as the projectile type and shortens the
						// queue by one; with an empty queue the type is 1.
						if (usedItems[j].length>0) {
							type=usedItems[j][0];
							final int newData[]=new int[usedItems[j].length-1];
							System.arraycopy(usedItems[j],1,newData,0,newData.length);
							usedItems[j]=newData;
						} else {
							type=1; // missile normally
						}
		                synchronized(shots) {
	                        // The angle is rebuilt from power shifted left by 8, so local and
	                        // replayed throws use exactly the same value.
	                        final long angle = ((long)power[j]) << 8;
	                        // Type 4 adds two extra shots at ±805306368 from the aim, at 7/8 of
	                        // the speed, making a spread of three.
	                        if (type==4) {
                                final int power = shotPower-(shotPower>>3);
	                            shots.addElement(new long[] {
	                            	toFixed(playerX[currentPlayer]),toFixed(playerY[currentPlayer]-18),
	                                ((cosFixed(angle-805306368L)*power)>>10),
	                                ((sinFixed(angle-805306368L)*power)>>10),4,
	                            });
	                            shots.addElement(new long[] {
	                            	toFixed(playerX[currentPlayer]),toFixed(playerY[currentPlayer]-18),
	                                ((cosFixed(angle+805306368L)*power)>>10),
	                                ((sinFixed(angle+805306368L)*power)>>10),4,
	                            });
	                        }
		                    shots.addElement(new long[] {
		                    	toFixed(playerX[currentPlayer]),toFixed(playerY[currentPlayer]-18),
		                        ((cosFixed(angle)*shotPower)>>10),
		                        ((sinFixed(angle)*shotPower)>>10),type,
		                    });
                        }
		                // Guards the thrower against their own new shot; see collided.
		                collided=true;
					}
				} else {
					// animate hugo falling backwards
					animFrame[j]++;
					if (animFrame[j]==21) {
						animFrame[j]=0;
					}
				}
			}
			// Characters drop 2 pixels per frame into ground that a crater has lowered.
			if (playerY[j]<terrainHeightAt(playerX[j])) {
				// fall
				playerY[j] += 2;
			}
			// health display
			if (healthTarget[j]!=healthDisplay[j]) {
				final int moveStep = Math.min(4, Math.abs(healthTarget[j] - healthDisplay[j]));
				healthDisplay[j] += (healthTarget[j] > healthDisplay[j]) ? moveStep : -moveStep;
			}
		}
        // A charge still held after 1500 ms fires automatically at full power.
        if (chargeStart>0&&time-chargeStart>1500) {
			// if time ran out, fire
            fire(1500,true);
		}
        synchronized(shots) {
            if (shots.isEmpty()) {
            	// no shots on the screen
                for (int j=0;j<2;++j) {
                    // A volley has ended, so each player who blocked during it spends exactly one
                    // shield.
                    if (shieldBlocked[j]) {
                        shieldBlocked[j]=false;
                        shields[j]--;
                    }
                }
                // setState(3) runs again on every frame that has shots, so this 2.5 s delay counts
                // from the moment the last shot disappeared.
                if (time-stateStart>2500&&state==3) {
                    // switch turn and spawn items
                    setCurrentPlayer(1-currentPlayer);
                    spawnItems();
                }
            } else {
                // shot(s) on screen, scroll near them
                final long shot[] = (long[]) shots.lastElement();
                int x = (int)(shot[0]>>32);
                // The camera follows the newest shot, clamped horizontally to 0..110 and kept at
                // -50 or higher on screen.
                scrollX=Math.max(Math.min(x - 65,240-130),0);
                scrollY=Math.min(-50,(int)(shot[1]>>32)-45);
    	        setState(3);
            }
            birdX+=birdSpeed;
            // Once the bird leaves the board area it respawns on a random side at a random height
            // from -10 to -39.
            if (birdX<-25||birdX>265) {
    		    birdY=-10-((random.nextInt()>>>1)%30);
    		    if ((random.nextInt()&1)==0) {
    		        birdX=-24;
    		        birdSpeed=2;
    		    } else {
    		        birdX=264;
    		        birdSpeed=-2;
    		    }
            }
            boolean insideShooter=false;
            for (int j=0;j<shots.size();++j) {
                final long shot[] = (long[]) shots.elementAt(j);
                int x = (int)(shot[0]>>32);
                int y = (int)(shot[1]>>32);
                final int terrainHeight = terrainHeightAt(x);
                // A shot within 10x15 pixels of the bird knocks it down, at most once every 500
                // ms; the bird is added as a kind 4 effect.
                if (Math.abs(birdY-y)<10&&Math.abs(birdX-x)<15&&time-lastSpawnTime>500){
                	effects.insertElementAt(new int[] { birdX, birdY, 4, 0},0);
                    lastSpawnTime=time;
                    playSound(4);
                }
                // item
                boolean hitItem=false;
                // A shot touching an item (kind 0 only) collects it for the current player and
                // turns it into a label that rises 65 pixels. The shot skips the rest of this
                // frame's checks.
                for (int k=0;k<effects.size();++k) {
                    final int effect[] = (int[]) effects.elementAt(k);
                    if (effect[2]!=0) {
                    	continue;
                    }
                    if (Math.abs(effect[0]-x)<12&&Math.abs(effect[1]-y)<10) {
                        playSound(1);
				        effects.removeElementAt(k);
                        effects.addElement(new int[] { effect[0], effect[1],2,effect[3],effect[1]-65});
                        if (effect[3]==16) {
                    	    healthTarget[currentPlayer]=Math.min(100,healthTarget[currentPlayer]+50);
                        } else if (effect[3]==17) {
                    	    shields[currentPlayer]++;
                        } else {
                            final int newData[] = new int[usedItems[currentPlayer].length+1];
                            System.arraycopy(usedItems[currentPlayer],0,newData,0,usedItems[currentPlayer].length);
                            newData[newData.length-1]=effect[3];
						    usedItems[currentPlayer]=newData;
                        }
                        hitItem=true;
                        break;
                    }
                }
                if (hitItem) {
                	continue;
                }
                int type=(int)shot[4];
                final int radius;
                switch (type) {
                    case 4:
                    case 10:
                    case 13:
                        radius = 8;
                        break;
                    case 7:
                    	radius = 15;
                    	break;
                    default:
                    	radius = 5;
                }
                // check if shot hits hugo
                boolean endShot=false;
                for (int p=0;p<playerX.length;++p) {
                    // The hit box is centred 18 pixels above the feet, ±8 wide and ±18 tall. While
                    // collided is set, the thrower's own box is ignored.
                    if (Math.abs(playerX[p]-x)<8&&Math.abs(playerY[p]-y-18)<18) {
    					if (p!=currentPlayer||!collided) {
	    					final long vx = (shot[2]>>16), vy = (shot[3]>>17);
	    					final long dx = (shot[0]-(((long)playerX[p])<<32))>>16;
	    					// damage falls off with the target's distance from the shot's path
	    					final long distance = Math.abs((vx*((shot[1]-(((long)(playerY[p]-18))<<32))>>17)-dx*vy)<<16);
	                        // Damage is 100 minus a scaled distance, and it never falls below 10,
	                        // so a direct hit always hurts. Type 7 doubles it.
	                        int damage=Math.max(10,100-(int)(distance/(sqrtFixed(vx*vx+vy*vy)>>16)*100L*radius/40L>>32));
	                        if (type==7) {
	                            damage<<=1;
	                        }
	                        if (damage>0) {
	                            // A shield turns the hit into a message and marks the volley as
	                            // blocked; otherwise health drops and the hit animation, vibration
	                            // and sound start.
	                            if (shields[p]>0||shieldBlocked[p]) {
	                                // blocked by shield
	                                effects.addElement(new int[] {
	                                        playerX[p],playerY[p]-25,3,-damage,playerY[p]-65
	                                });
	                                shieldBlocked[p]=true;
	                                playSound(0);
	                            } else {
	                                effects.addElement(new int[] {
	                                        playerX[p],playerY[p]-25,1,-damage,playerY[p]-65
	                                });
	                                healthTarget[p]=Math.max(0,healthTarget[p]-damage);
	                                animFrame[p]=12;
	                                vibrate(Display.getDisplay(owner.midlet),600);
	                                playSound(2);
	                            }
	                        }
	                        shots.removeElementAt(j--);
	                        carveCrater(x,y,radius);
	                        endShot=true;
	                        break;
					    }
					    // The shot is still inside its thrower's box, so collided stays set for
					    // the next frame.
					    insideShooter=true;
				    }
                }
    	        if (endShot) {
    	        	continue;
    	        }
                if (y<=terrainHeight&&y<=130) {
                    // A type 10 shot that is moving downward splits once: it becomes type 13, and
                    // two fragments are inserted right after it. The fragments start 1 and 2
                    // pixels higher with ∓2 horizontal speed. ++j skips them for this frame.
                    if (type==10&&shot[3]>0) {
                        // banana splits into fragments
                        shot[4]=13;
                        shots.insertElementAt(new long[] {shot[0],shot[1]-(0x100000000L),shot[2]-(0x200000000L),shot[3],13,},++j);
                        shots.insertElementAt(new long[] {shot[0],shot[1]-(0x200000000L),shot[2]+(0x200000000L),shot[3],13,},++j);
                    }
                    // Wind adds half a pixel per frame per unit of force. Gravity adds half a
                    // pixel per frame to vy, or 1.5 pixels for type 7.
                    shot[0]+=shot[2]+(((long) windForce)<<31);
                    shot[1]+=shot[3];
                    shot[3]+=type==7?0x180000000L:0x80000000L;
                } else {
                    byte result=3;
                    for (int p=0;p<playerX.length;++p) {
                        // shot hits ground, check if explosion hits Hugo
					    final int dx=Math.max(0,radius-Math.abs(playerX[p]-x)), damage=dx*5;
					    if (damage>0) {
                            if (shields[p]>0||shieldBlocked[p]) {
                                effects.addElement(new int[] {
                                        playerX[p],playerY[p]-25,3,-damage,playerY[p]-65
                                });
                                shieldBlocked[p]=true;
                                result=0;
                            } else {
                                effects.addElement(new int[] {
                                        playerX[p],playerY[p]-25,1,-damage,playerY[p]-65
                                });
                                healthTarget[p]=Math.max(0,healthTarget[p]-damage);
                                animFrame[p]=12;
                                result=2;
                            }
					    }
                    }
	                shots.removeElementAt(j--);
	                carveCrater(x,y,radius);
		            playSound(result);
                }
            }
            collided=insideShooter;
        }
		boolean keepItemCount=false;
        synchronized (effects) {
            for (int j=0;j<effects.size();++j){
				final int effect[] = (int[]) effects.elementAt(j);
                final int x= effect[0];
                final int y= effect[1];
                final int type = effect[2];
                final int bottomY=terrainHeightAt(x);
                switch (type) {
                case 0:
                	// item
                    if (y<bottomY-10) {
                        // Items fall 3 pixels per frame until they rest 10 pixels above the
                        // surface. While any item is still moving, itemsLow stays set.
                        effect[1]+=3;
                        keepItemCount=true;
                    }
                    break;
                case 2:
                	// popup text for item
                case 3:
                case 1:
                	// damage amount
                    effect[1]--;
                	if (y<effect[4]) {
                	    effects.removeElementAt(j--);
                	}
                	break;
                case 4:
                	// hit bird falling to the ground
                    if (y<bottomY) {
                    	effect[1]+=2;
                    } else {
                        // A fallen bird is painted into the board image for the rest of the match,
                        // and its effect is dropped.
                        drawSprite(boardGraphics, spriteImage, spriteData, 21, x, bottomY, 0, Graphics.TOP|Graphics.LEFT);
                        effects.removeElementAt(j--);
                    }
            		break;
                }
            }
        }
        itemsLow=keepItemCount;
        if (state==2&&animFrame[myIndex]==0) {
        	if (chargeStart>0) {
        	} else {
        		// Aiming is paused while charging, then clamped to a window of width 6746518852:
        		// player 0 gets [-6746518852, 0] and player 1 gets [-13493037704, -6746518852].
        		angles[currentPlayer]+=aimVelocity;
        		{
        			final long baseAngle=-6746518852L*currentPlayer;
        			angles[currentPlayer]=Math.min(Math.max(angles[currentPlayer],baseAngle-6746518852L),baseAngle);
        		}
        	}
    		// In net mode, missing the turn deadline ends the game on this side with a dialog.
    		if (gameMode==3&&time-turnDeadline>0) {
    			setState(8);
        		owner.pushScreen(this,new DialogBox(30,"","Você não escolheu sua ação à tempo.\nO computador terminará a partida para vc!"),false);
        		owner.applyPendingScreen();
        		playSound(5);
    		}
        }
		int offScroll = scrollDirection;
		final int maxOffScroll=4;
		// Holding LEFT or RIGHT builds scrollOffset up to ±4 per frame; after release it decays by
		// 1 per frame. scrollTarget itself stays in 0..110, and reaching either end cancels the
		// nudge.
		if (offScroll==0&&scrollOffset!=0) {
			if (scrollOffset>0) {
				scrollOffset--;
			} else {
				scrollOffset++;
			}
		} else {
			scrollOffset=Math.max(Math.min(scrollOffset+offScroll,maxOffScroll),-maxOffScroll);
		}
		final int SCROLL_PORTION=110;
		final int actual=scrollTarget+scrollOffset;
		if (actual<0) {
			scrollTarget=scrollOffset=scrollDirection=0;
		} else if (actual>SCROLL_PORTION) {
			scrollTarget=SCROLL_PORTION;
			scrollOffset=scrollDirection=0;
		} else {
		    scrollTarget=actual;
		}
		// only repaint if we're not painting other now
        if (!painting) {
        	repaint();
        }
	}

	/**
	 * Hands the turn to the other side and picks the matching state. Afterwards it checks whether
	 * either character has reached 0 health and, if so, ends the match.
	 */
	private void setCurrentPlayer(int turn) {
		currentPlayer=turn;
		scrollTarget=110*currentPlayer;
		if (gameMode==3) {
			// In net mode the wind is re-rolled only when the turn returns to the player who
			// started, so it changes once per round.
			if (currentPlayer==startTurn) {
				// refresh wind every round
    			randomizeWind();
    		}
			turnDeadline=(turnSeconds*1000)+time;
			setState(currentPlayer==myIndex?2:4);
			scrollTarget=110*currentPlayer;
		} else {
		    if (currentPlayer==myIndex||gameMode==2) {
    		    // refresh wind every round
    		    if (currentPlayer==myIndex) {
    		    	randomizeWind();
    		    }
    		    setState(2);
    		} else if (currentPlayer!=myIndex&&gameMode!=2) {
    		    setState(5);
    			initPower();
       			targetAim=((long)power[currentPlayer])<<8;
    		}
		}
		for (int i=0;i<2;++i) {
			if (healthTarget[i]<=0&&state!=8) {
				setState(8);
	    		if (gameMode==3) {
	    			// notify opponent
    	    		final NetMessage report=new NetMessage(6,this,true);
    	        	// Bit 21 tells whether player 0 is the one at zero health; the other bits are
    	        	// random.
    	        	report.putInt(1,(random.nextInt()&~0x200000)|((i==0?1:0)<<21));
                    owner.openDialog(this,report);
	    		}
	    		playSound(5);
	    		// In net mode the dialog shows the winner's score plus 1 and the loser's minus 1.
	    		owner.pushScreen(this,new DialogBox(30,"",""+playerNames[1-i]+""+((gameMode==3)?""+playerNames[1-i]+'\4'+(points[1-i]+1)+"\n"+playerNames[i]+'\4'+(points[i]-1)+"":"")),false);
	    		owner.applyPendingScreen();
	    		return;
			}
		}
	}

	/**
	 * Tops the field up to three items, counting only kind 0 effects. Every roll uses
	 * seededRandom.
	 */
	private void spawnItems() {
		// count visible items
		int count=0;
		for (int j=0;j<effects.size();++j){
			final int effect[] = (int[]) effects.elementAt(j);
          	if (effect[2]!=0) {
          		continue;
          	}
			count++;
		}
		itemsLow=3>count;
		for (int i=0;i<3-count;++i) {
			// item type that it can be
			int type;
			// Rerolls the type whenever the roll lands on item code 17 or 16 after that item's
			// limit of 5 is used up.
			do {
				type=itemTypes[(seededRandom.nextInt()>>>1)%itemTypes.length];
				if (type==17&&umbrellasLeft==0) {
					continue;
				} else if (type==16&&medkitsLeft==0) {
					continue;
				}
				break;
			} while (true);
			if (type==17) { // limit certain items
				umbrellasLeft--;
			}
			if (type==16) {
				medkitsLeft--;
			}
			// finds a position x between 40 and 40+160
			int x=-1;
			// Rerolls x within 40..199 until it is at least 15 pixels from every other item. The
			// new item starts at y -40 and falls in update().
			do {
				final int minX = 40;
				final int randomize=(seededRandom.nextInt()>>>1)%160;
				x=minX+randomize;
				boolean valid=true;
				for (int j=0;j<effects.size();++j){
					final int effect[] = (int[]) effects.elementAt(j);
	              	if (effect[2]!=0) {
	              		continue;
	              	}
	              	if (Math.abs(x-effect[0])<15) {
						valid=false;
						break;
	              	}
				}
				if (valid) {
				    break;
				}
				x=-1;
			} while (true);
			effects.addElement(new int[] { x, -40,0,type,0 });
		}
	}

	/**
	 * stateStart is restamped even when the state does not change, and update() relies on this for
	 * its state 3 timer.
	 */
	private void setState(int s) {
		if (state!=s) {
			state=s;
		}
		stateStart=System.currentTimeMillis();
	}

	/**
	 * For each column within the radius, dy is derived from the column's offset through the
	 * fixed-point trig helpers. The surface is moved down to cy+dy but never below 80, and it is
	 * never raised. Any column that was lowered has its sky repainted down to the new surface.
	 */
	private void carveCrater(int cx, int cy,int r) {
		for (int x=-r+1;x<r;++x) {
            final int dy=toInt(r*cosFixed(asinFixed((((long)x)<<32)/r)));
            final int x0=cx+x;
            if (x0<0||x0>=240) {
                continue;
            }
            byte y0=(byte)Math.max(Math.min(80,cy+dy),terrain[x0]);
            if (y0>terrain[x0]) {
                drawGradient(x0,x0,y0-1);
            }
            terrain[x0]=y0;
        }
	}

    /**
     * Receives replies to network messages. Only type 5 is acted on, and only while the game is
     * not over; a reply carrying an error returns false at once.
     */
    public final boolean handleError(final NetMessage msg, final Throwable error) {
    	if (error!=null) {
    		return false;
    	}
    	if (state!=8) {
			switch (msg.type) {
				case 5:
					switch (msg.command) {
						// Command 1 replays the opponent's aim and charge time, with defaults if
						// the fields are missing. Command 2 lets initPower choose. Both are then
						// animated through state 6, with the given turn length.
						case 1:
						case 2:
							if (msg.command==1) {
					            power[currentPlayer]=msg.getInt(20,(int)(((-6746518852L*currentPlayer)-3373259426L)>>8));
                        	    timeLimit=msg.getInt(21,11264);
							} else {
								initPower();
							}
							targetAim=((long)power[currentPlayer])<<8;
        	    	    	turnSeconds=msg.getInt(22,30);
							setState(6);
							vibrate(Display.getDisplay(owner.midlet),600);
							return true;
						case 3:
							owner.popScreen(this);
							owner.pushScreen(null,new DialogBox(30,"","Seu adversário saiu - jogo cancelado."),false);
							return true;
						case 4:
							break;
						case 5:
        	                // The server names the starting player. Any value other than 0 or 1 is
        	                // rejected with an exception.
        	                startTurn=msg.getInt(23,-1);
        	                currentPlayer=startTurn;
        	                scrollTarget=110*currentPlayer;
        	                if (currentPlayer==myIndex) {
        	                	turnDeadline=(msg.getInt(22,30)*1000)+time;
		        	            setState(2);
		        	            return true;
        	                }
        	                if (currentPlayer==1-myIndex) {
		        	            setState(4);
		        	            break;
        	                }
        	                throw new RuntimeException(currentPlayer+" to start?");
						case 6:
							setState(8);
	                		owner.pushScreen(null,new DialogBox(30,"Tempo acabado",""),false);
	                		playSound(5);
							return true;
						default:
							return true;
					}
					if (state!=8) {
					    // Schedules the next poll; field 21 counts units of 1024 ms, so the
					    // default 5 gives 5120 ms.
					    delay=msg.getInt(21,5)<<10;
					}
					return true;
				default:
					return false;
			}
		}
		return false;
	}

	/**
	 * Computer aim: with a coin flip, when the queued projectile is not type 7, it uses a per-side
	 * preset angle with a 950 ms charge. Otherwise it uses the base angle with 1080 ms.
	 */
	private void initPower() {
		if ((random.nextInt()&1)==0&&(usedItems[currentPlayer].length==0||usedItems[currentPlayer][0]!=7)) {
			power[currentPlayer] = (int) ((currentPlayer==0 ? -5059889139L : -8433148565L) >> 8);
			timeLimit=950;
			return;
		}
		power[currentPlayer]= (int) (((-6746518852L*currentPlayer)-3373259426L)>>8);
		timeLimit=1080;
	}
	
	/**
	 * Plays only when music is on and the player loaded. A player that throws on start is dropped,
	 * so it is not tried again.
	 */
	static private void playSound(int i) {
		if (SplashCanvas.musicOn&&sounds[i]!=null) {
			try {
				sounds[i].start();
			} catch (Exception e) {
				sounds[i]=null;
			}
		}
	}
	/**
	 * Resets the frame clock, the state timer and the intro timer to now; setup() calls it just
	 * before the first turn.
	 */
	public final void tick() {
		stateStart=introStart=time=System.currentTimeMillis();
	}

	private void randomizeWind() {
		// Rolls -3..3 from the seeded stream; the sign sets which way the clouds drift.
		windForce= ((seededRandom.nextInt() >>> 1) % 7) - 3;
		if (windForce > 0) {
			windDirection = 1;
		} else if (windForce < 0) {
			windDirection = -1;
		} else {
			windDirection=0;
		}
	}
	/**
	 * Shared monitor that setup() runs under in update().
	 */
	public static final Object lock;
	static { lock=new Object(); }
}
