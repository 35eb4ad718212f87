package racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.planet51racer.Mid;

public final class RaceCanvas extends Canvas {
	public MenuScreen overlay = null;
	private static String[] carModelFiles = {"car_traffic.ajo", "police.ajo", "jeep.ajo"};
	private static int trackIndex = 0;
	private static int[] mapCols = {4};
	private static int[] mapRows = {4};
	/**
	 * Four tile columns of 384 pixels each give a map 1536 pixels wide.
	 */
	private static int[] mapPixelWidth = {mapCols[0] * 384};
	/**
	 * Subtraction binds tighter than the shift, so this is (1536 - 216) << 16 = 1320 in 16.16.
	 * That is the furthest the camera's left edge can go while a 216-pixel view stays inside the
	 * map.
	 */
	private static int[] maxCameraX = {mapPixelWidth[0] - 216 << 16};
	private static int arcHeight = 0;
	private static int arcWidth = 0;
	private static int arcOffsetY = 0;
	private static int arcOffsetX = 0;
	private static int arcMaxSize = 45;
	private static int arcGrowStep = 5;
	private static byte gameState = 0;
	private static byte levelIndex = 0;
	private static boolean finished = false;
	public static byte gameMode = 0;
	private static byte lastMode = 0;
	private int[] scratch = new int[2];
	private static int[][] frameBuffers = new int[2][];
	private static int[] backBuffer;
	private static Image backgroundImage;
	private static int imageX;
	private static int imageY;
	private static int bufferHeight;
	private static Image backgroundImage2;
	private static long animationStart;
	private static int phase = 0;
	private static int centerOffsetX = 43;
	private static int centerOffsetY = 23;
	private static int bufferSize = 85;
	private static String[] strings;
	private static Image[] cinematicFrames = null;
	private int menuPhase;
	private static BitmapFont smallFont;
	public static BitmapFont display;
	private static BitmapFont labelFont;
	private static BitmapFont fontSmallYellow;
	private static Image backgroundImageMenu;
	private static Image logoImage;
	private static Image blankImage;
	private static Image backgroundImage3;
	private static Image carSprites2 = null;
	private static int fadeStep = 0;
	private static int colOffset = 0;
	private static CarSprite obstacles = null;
	private static CarSprite arrowSprites = null;
	public static CarSprite crashSprite = null;
	private static CarSprite enemyCarSprites = null;
	private static CarSprite bossSprites = null;
	private static Image explosionImage = null;
	private static Image lifeImage = null;
	private static CarSprite iconSet = null;
	private static CarSprite[] carSprites = null;
	private static String[] characterNames = {"CHUCK", "LEM", "NEERA", "SKIFF", "ECKLE", "GRAWL"};
	/**
	 * Maps a speaker slot to an index into characterNames. Every value must stay within 0..5.
	 */
	private static int[] characterIndex = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};
	private static int characterSlot;
	private static String currentMessage = null;
	public static byte lastKeyCode = 0;
	private static byte scrollDirection;
	private static byte lapState;
	private static int speechTimer;
	private static CarSprite enemySprite = null;
	private static CarSprite gameOverModel = null;
	// camera and object positions are 16.16 fixed point
	public static int[] cameraPos;
	private static short[] tileIndices;
	private static byte[] cellFlags;
	private static byte[][] tileObjects;
	private static int frameCounter;
	private static int loadStage;
	private static boolean loading;
	private static byte menuSelection;
	private static int currentSlot;
	private static int checkpointIndex;
	private static int[] checkpoints;
	public static final int[] difficultyTypes;
	private static int[] checkpointCounts;
	private static int[] checkpointTimes;
	private static int[] scoreValues;
	private static int[] countdownFrames;
	private static int[] maxCarsPerStage;
	private static int[] hotspots;
	public static int level;
	private static int bonus;
	private int score = 0;
	private int cash = 0;
	private int animProgress = 0;
	private static int offerCounter;
	private static int lastHit;
	private static int hitCount;
	private static int carTarget;
	private static int[] carPositions;
	private static int activeCar;
	private static int pendingShot;
	private static int shotOffset;
	private static int[] missiles;
	private static int[] sideCars;
	private static int[] targetPos;
	private static int cameraRoad;
	private static int gearState;
	private static boolean boostActive;
	private static int blinkTimer;
	private static int extraCount;
	private boolean gameOverLoaded = false;
	private boolean paintingDone = false;
	public static long currentTime;
	private int activeLane;
	private int pauseCounter = 0;
	private int arrowOffset = 0;
	private boolean finishReached = false;
	public static boolean exitRequested;

	/**
	 * Draws one frame on the fixed 208x208 screen. Order matters: the exit flag, then the loading
	 * bar, then an open overlay menu, and only then the game state. Each earlier case returns
	 * before the later ones.
	 */
	public final void paint(final Graphics g) {
		try {
			// Until exitRequested is set, the canvas only clears to black.
			if (!exitRequested) {
				g.setColor(0);
				g.fillRect(0, 0, 208, 208);
				return;
			}
			if (loading) {
				g.setColor(0);
				g.fillRect(0, 0, 208, 208);
				g.setColor(65280);
				g.fillRect(4, 202, 200, 4);
				g.setColor(0);
				g.fillRect(5, 203, 198, 2);
				g.setColor(65280);
				// The bar fills 198 pixels in proportion to frameCounter / loadStage, so 3 of 6
				// gives 99. loadStage must be non-zero, or the division throws and is caught
				// below.
				g.fillRect(5, 203, frameCounter * 198 / loadStage, 2);
				return;
			}
			if (this.overlay != null) {
				final MenuScreen menu = this.overlay;
				g.setClip(0, 0, 208, 208);
				if (menu.backgroundType == 0) {
					g.setColor(0);
					// List type 9 clears and clips to the owner's full size instead of 208x208 and
					// draws no title.
					if (menu.listType == 9) {
						g.setClip(0, 0, ((Displayable) menu.owner).getWidth(),
								((Displayable) menu.owner).getHeight());
						g.fillRect(0, 0, ((Displayable) menu.owner).getWidth(),
								((Displayable) menu.owner).getHeight());
					} else {
						g.fillRect(0, 0, 208, 208);
					}
				} else {
					g.setColor(0);
					g.fillRect(0, 0, 208, 208);
				}
				if (menu.title != null && !menu.title.equals("") && menu.listType != 9) {
					RaceCanvas.display.drawStringInBox(g, menu.title, 0, 0, 208, 15, 3);
				}
				g.setClip(menu.clipX, menu.clipY, menu.clipWidth, menu.clipHeight);
				switch (menu.listType) {
					case 0 :
					case 1 :
					case 2 :
						if (menu.scrollable) {
							menu.font.drawLines(g, menu.text, menu.lines, menu.clipX,
									menu.clipY - menu.scrollOffset % (menu.font.lineHeight + menu.font.lineSpacing),
									menu.clipWidth, 1,
									menu.scrollOffset / (menu.font.lineHeight + menu.font.lineSpacing),
									menu.visibleLines + 1);
							break;
						}
						menu.font.drawStringInBox(g, menu.text, menu.clipX, menu.clipY, menu.clipWidth,
								menu.clipHeight, 3);
						break;
					case 3 :
						menu.font.drawStringInBox(g, menu.text, menu.clipX, menu.clipY, menu.clipWidth,
								menu.clipHeight, 17);
						break;
					case 9 :
						g.setClip(0, 0, ((Displayable) menu.owner).getWidth(),
								((Displayable) menu.owner).getHeight());
						// Type 9 draws 2 pixels lower, uses the owner's width, and draws two extra
						// lines instead of one.
						menu.font.drawLines(g, menu.text, menu.lines, menu.clipX,
								menu.clipY + 2 - menu.scrollOffset % (menu.font.lineHeight + menu.font.lineSpacing),
								((Displayable) menu.owner).getWidth(), 1,
								menu.scrollOffset / (menu.font.lineHeight + menu.font.lineSpacing),
								menu.visibleLines + 2);
						break;
				}
				g.setClip(0, 0, 208, 208);
				if (menu.listType == 3) {
					g.drawRect(4, menu.inputY, 199, 24);
					menu.font.drawStringInBox(g, ((StringBuffer) null).toString(), 4, menu.inputY, 200, 25, 3);
				}
				if (menu.scrollable) {
					// scroll arrows drawn as stacked shrinking lines
					g.setColor(16777215);
					// Each arrow row is 2 pixels narrower than the last and is centred on 208,
					// since the subtraction happens before >> 1. The up arrow is built from the
					// bottom row upward so its tip points up.
					for (int line = 0; line < menu.arrowHeight; ++line) {
						final int lineWidth = menu.arrowWidth - line * 2;
						final int lineX = 208 - lineWidth >> 1;
						if (menu.scrollOffset > 0) {
							g.drawLine(lineX, menu.arrowTopY + menu.arrowHeight - line - 1, lineX + lineWidth - 1,
									menu.arrowTopY + menu.arrowHeight - line - 1);
						}
						// The down arrow shows while the offset is below the last scroll position,
						// (lines - visible) * pitch.
						if (menu.scrollOffset < (menu.lines.length - menu.visibleLines)
								* (menu.font.lineHeight + menu.font.lineSpacing)) {
							g.drawLine(lineX, menu.arrowBottomY - menu.arrowHeight + line, lineX + lineWidth - 1,
									menu.arrowBottomY - menu.arrowHeight + line);
						}
					}
					g.setColor(0);
				}
				// List types 2 and 9 show no soft key labels.
				if (menu.listType != 2 && menu.listType != 9) {
					g.setClip(0, 0, 208, 208);
					drawStatusText(g, menu.softKeys);
				}
				return;
			}
			switch (gameState) {
				case 0 : {
					this.paintingDone = false;
					g.setColor(0);
					g.fillRect(0, 0, 208, 208);
					switch (phase) {
						case 1 :
						case 5 :
							g.drawImage(backgroundImage, imageX, imageY, 20);
							g.drawRGB(backBuffer, 0, bufferSize, imageX,
									imageY, bufferSize, bufferHeight, true);
							break;
						case 2 :
						case 4 :
							g.drawImage(backgroundImage, imageX, imageY, 20);
							break;
						case 3 :
							g.drawImage(backgroundImage, imageX, imageY, 20);
							this.drawPulse(g, 0, currentTime, 0);
							// The first flash frame shows for 150 ms. The second starts at 150 ms
							// and lasts 100 ms. Both are 70x70 and centred on the centre offset by
							// subtracting half, 35.
							if (currentTime - animationStart < 150L) {
								g.drawRGB(
										RaceCanvas.frameBuffers[0],
										0,
										70,
										imageX + RaceCanvas.centerOffsetX - 35,
										imageY + RaceCanvas.centerOffsetY - 35,
										70, 70, true);
							}
							if (currentTime - animationStart > 150L) {
								this.drawPulse(g, 1, currentTime - 150L, -10);
								if (currentTime - 150L - animationStart < 100L) {
									g.drawRGB(
											RaceCanvas.frameBuffers[1],
											0,
											70,
											imageX + RaceCanvas.centerOffsetX
													- 35,
											imageY + RaceCanvas.centerOffsetY
													- 35, 70, 70, true);
								}
							}
							break;
						case 6 :
							break;
						case 7 :
							g.setColor(255, 255, 255);
							g.fillRect(0, 0, 208, 208);
							g.drawImage(backgroundImage2, 104, 104, 3);
							break;
					}
					this.paintingDone = true;
					break;
				}
				case 1 : {
					// Levels 9 and 10 get a plain black screen without the menu art, logo or
					// border strips.
					if (RaceCanvas.levelIndex == 9 || RaceCanvas.levelIndex == 10) {
						g.setClip(0, 0, 208, 208);
						g.setColor(0);
						g.fillRect(0, 0, 208, 208);
					}
					if (RaceCanvas.levelIndex != 9 && RaceCanvas.levelIndex != 10) {
						g.drawImage(RaceCanvas.backgroundImageMenu, 0, 0, 20);
						g.setClip(0, 0, 208, 208);
						g.drawImage(RaceCanvas.logoImage, 104, 21, 17);
						for (int i = 0; i < 208; i += RaceCanvas.blankImage
								.getWidth()) {
							g.drawImage(RaceCanvas.blankImage, i, 0, 20);
							// Anchor 36 is BOTTOM|LEFT, so at y = 208 this strip sits on the
							// bottom edge, mirroring the top one.
							g.drawImage(RaceCanvas.blankImage, i, 208, 36);
						}
						g.drawLine(0, RaceCanvas.blankImage.getHeight(), 208,
								RaceCanvas.blankImage.getHeight());
						g.drawLine(0, 208 - RaceCanvas.blankImage.getHeight(),
								208, 208 - RaceCanvas.blankImage.getHeight());
					}
					g.setClip(0, 0, 208, 208);
					// Index 3 takes its title from Mid. Indexes 100-102 map to strings 27-29. Any
					// other index is used as a string index directly.
					if (RaceCanvas.levelIndex == 3) {
						RaceCanvas.display.drawStringInBox(g, Mid.titles[Mid.titleIndex],
								0, 0, 208, 15, 3);
					} else if (RaceCanvas.levelIndex == 100) {
						RaceCanvas.display.drawStringInBox(g, RaceCanvas.strings[27], 0, 0, 208, 15, 3);
					} 
                    else if (RaceCanvas.levelIndex == 101) {
						RaceCanvas.display.drawStringInBox(g, RaceCanvas.strings[28], 0, 0, 208, 15, 3);
					} 
                    else if (RaceCanvas.levelIndex == 102) {
						RaceCanvas.display.drawStringInBox(g, RaceCanvas.strings[29], 0, 0, 208, 15, 3);
					}
					else {
						RaceCanvas.display.drawStringInBox(g, RaceCanvas.strings[RaceCanvas.levelIndex], 0,
								0, 208, 15, 3);
					}
					this.paintList(g);
					drawStatusText(g, RaceCanvas.menuSelection);
					break;
				}
				case 2 : {
					// The playfield starts 48 pixels down, below the HUD, which is why world
					// positions get +48 on screen.
					g.setClip(0, 48, 216, 168);
					final int camX = RaceCanvas.cameraPos[0] >> 16;
					final int camY = RaceCanvas.cameraPos[1] >> 16;
					// These are the pixel offsets inside a 12-pixel cell, 0..11 for non-negative
					// camera positions. The background scrolls by them between whole-cell steps.
					final byte fineX = (byte) (camX % 12);
					final byte fineY = (byte) (camY % 12);
					// The background image is drawn four times, split at cell column 19 -
					// colOffset and cell row 15 - fadeStep, so the wrap-around seams are covered.
					g.drawImage(RaceCanvas.carSprites2,
							-(RaceCanvas.colOffset * 12) - fineX,
							-(RaceCanvas.fadeStep * 12) - fineY + 48, 20);
					g.drawImage(RaceCanvas.carSprites2,
							(19 - RaceCanvas.colOffset) * 12 - fineX,
							-(RaceCanvas.fadeStep * 12) - fineY + 48, 20);
					g.drawImage(RaceCanvas.carSprites2,
							-(RaceCanvas.colOffset * 12) - fineX,
							(15 - RaceCanvas.fadeStep) * 12 - fineY + 48, 20);
					g.drawImage(RaceCanvas.carSprites2,
							(19 - RaceCanvas.colOffset) * 12 - fineX,
							(15 - RaceCanvas.fadeStep) * 12 - fineY + 48, 20);
					// activeCar is a row-major tile index. With 4 columns, index 6 gives column 2,
					// row 1.
					final int tileCol = RaceCanvas.activeCar
							% RaceCanvas.mapCols[RaceCanvas.trackIndex];
					final int tileRow = RaceCanvas.activeCar
							/ RaceCanvas.mapCols[RaceCanvas.trackIndex];
					int targetCheckpoint;
					// Once every checkpoint is passed, the index equals the count, so the last
					// checkpoint stays the highlighted one.
					if ((targetCheckpoint = RaceCanvas.checkpointIndex) == RaceCanvas.checkpointCounts[RaceCanvas.currentSlot]) {
						--targetCheckpoint;
					}
					// Only the 3x3 block of tiles around the active tile is scanned. Neighbours
					// off the map edge are skipped by the bounds test.
					for (int col = tileCol - 1; col <= tileCol + 1; ++col) {
						for (int row = tileRow - 1; row <= tileRow + 1; ++row) {
							if (col >= 0
									&& col < RaceCanvas.mapCols[RaceCanvas.trackIndex]
									&& row >= 0
									&& row < RaceCanvas.mapRows[RaceCanvas.trackIndex]) {
								final short tile = RaceCanvas.tileIndices[row
										* RaceCanvas.mapCols[RaceCanvas.trackIndex]
										+ col];
								// each tile object is a 7-byte record: x (hi, lo), y (hi, lo),
								// type in the low nibble and level in the high nibble, id, flags
								final int objectCount = RaceCanvas.tileObjects[tile].length / 7;
								for (int obj = 0; obj < objectCount; ++obj) {
									if ((tileObjects[tile][obj * 7 + 4] & 0xF) == 2) {
										g.setColor(16776960);
									}
									if ((tileObjects[tile][obj * 7 + 4] & 0xF) == 6
											&& (tileObjects[tile][obj * 7 + 4] >> 4 & 0xF) == RaceCanvas.level
											&& tileObjects[tile][obj * 7 + 5] == targetCheckpoint
											&& RaceCanvas.difficultyTypes[RaceCanvas.level] == 3) {
										// World x is the tile column times 384 plus a 16-bit
										// offset whose high byte is signed and whose low byte is
										// made unsigned by the +256 % 256 step. It is snapped down
										// to the 48-pixel grid, converted to 16.16 to subtract the
										// camera, and shifted back to pixels. Example: column 1,
										// high byte 0, low byte -56 (200) gives 584, which snaps
										// to 576.
										final int screenX = ((col * 384
												+ (tileObjects[tile][obj * 7] << 8) + (tileObjects[tile][obj * 7 + 1] + 256) % 256)
												/ 48 * 48 << 16) - RaceCanvas.cameraPos[0] >> 16;
										int screenY = ((row * 384
												+ (tileObjects[tile][obj * 7 + 2] << 8) + (tileObjects[tile][obj * 7 + 3] + 256) % 256)
												/ 48 * 48 << 16) - RaceCanvas.cameraPos[1] >> 16;
										// The horizontal window runs from -48 to 264, one 48-pixel
										// cell of slack on each side of the 216-pixel view.
										if (screenX >= -48 && screenX <= 264) {
											screenY += 48;
											// The rings are centred in a 40-pixel box: (40 - size)
											// >> 1. The middle and inner rings are inset by 5/4
											// and 10/8 pixels.
											RaceCanvas.arcOffsetY = 40 - RaceCanvas.arcHeight >> 1;
											RaceCanvas.arcOffsetX = 40 - RaceCanvas.arcWidth >> 1;
											g.setColor(0);
											g.drawArc(screenX + RaceCanvas.arcOffsetX,
													screenY + RaceCanvas.arcOffsetY,
													RaceCanvas.arcWidth,
													RaceCanvas.arcHeight, 0, 360);
											g.setColor(16755200);
											g.drawArc(
													screenX + RaceCanvas.arcOffsetX + 5,
													screenY + RaceCanvas.arcOffsetY + 4,
													RaceCanvas.arcWidth - 10,
													RaceCanvas.arcHeight - 8, 0,
													360);
											g.setColor(16777215);
											g.drawArc(
													screenX + RaceCanvas.arcOffsetX + 10,
													screenY + RaceCanvas.arcOffsetY + 8,
													RaceCanvas.arcWidth - 20,
													RaceCanvas.arcHeight - 16,
													0, 360);
											// lastHit -1 means the checkpoint enemy is idle. -2
											// means its hit animation is playing, with
											// offerCounter used as the animation clock.
											if (RaceCanvas.level == 6
													&& RaceCanvas.lastHit == -1
													&& RaceCanvas.checkpointIndex != RaceCanvas.checkpointTimes[RaceCanvas.currentSlot]) {
												RaceCanvas.enemySprite.drawAnimation(g, 0,
														RaceCanvas.currentTime,
														screenX + 24, screenY + 18, true);
											} else if (RaceCanvas.level == 6
													&& RaceCanvas.checkpointIndex != RaceCanvas.checkpointTimes[RaceCanvas.currentSlot]) {
												if (screenX >= -24 && screenX <= 240
														&& screenY >= -24
														&& screenY <= 192) {
													if (RaceCanvas.enemySprite
															.drawAnimationTransformed(g,
																	2,
																	RaceCanvas.offerCounter,
																	screenX + 24,
																	screenY + 18, 0,
																	false) == -1) {
														// The animation reports -1 once it has run out. The
														// enemy then returns to idle and the finish is
														// flagged.
														RaceCanvas.lastHit = -1;
														RaceCanvas.offerCounter = 0;
														this.finishReached = true;
													} else {
														RaceCanvas.offerCounter += 80;
														RaceCanvas.lastHit = -2;
													}
												} else {
													// Going off screen abandons the hit animation and
													// puts the enemy back to idle.
													RaceCanvas.lastHit = -1;
												}
											}
											// The marker grows 5 wide and 4 high per frame until
											// it reaches 45 wide, then restarts from zero. That is
											// a ten-frame cycle: 0, 5, ... 45.
											if (RaceCanvas.arcWidth < RaceCanvas.arcMaxSize) {
												RaceCanvas.arcWidth += RaceCanvas.arcGrowStep;
												RaceCanvas.arcHeight += RaceCanvas.arcGrowStep - 1;
											} else {
												RaceCanvas.arcWidth = 0;
												RaceCanvas.arcHeight = 0;
											}
										}
									}
									// Type 4 objects appear on every level up to the one in their
									// high nibble, not only on that level.
									if ((tileObjects[tile][obj * 7 + 4] & 0xF) == 4
											&& (tileObjects[tile][obj * 7 + 4] >> 4 & 0xF) >= RaceCanvas.level) {
										final int worldX = col * 384
												+ (tileObjects[tile][obj * 7] << 8)
												+ (tileObjects[tile][obj * 7 + 1] + 256) % 256;
										CarState.getInstance();
										final int screenX = (worldX << 16) - RaceCanvas.cameraPos[0] >> 16;
										final int worldY = row * 384
												+ (tileObjects[tile][obj * 7 + 2] << 8)
												+ (tileObjects[tile][obj * 7 + 3] + 256) % 256;
										CarState.getInstance();
										final int screenY = (worldY << 16) - RaceCanvas.cameraPos[1] >> 16;
										// Only the low 7 bits pick the frame used for sizing. The
										// object is drawn only when the raw byte is 0..5.
										final int frame = tileObjects[tile][obj * 7 + 5] & 0x7F;
										final int drawX = screenX
												- (RaceCanvas.obstacles.getFrameWidth(frame) >> 1);
										final int drawY = screenY
												- (RaceCanvas.obstacles.getFrameHeight(frame) >> 1);
										byte obstacleFrame;
										if (screenX >= -48 && screenX <= 264
												&& (obstacleFrame = tileObjects[tile][obj * 7 + 5]) < 6
												&& obstacleFrame >= 0) {
											RaceCanvas.obstacles
													.drawFrame(g, obstacleFrame, drawX, drawY + 48, 0);
										}
									}
									// Bit 0 of the flags byte marks a closed barrier on
									// difficulty-4 levels. It is drawn as four 12-pixel columns,
									// each pair anchored 48 pixels apart top and bottom.
									if ((tileObjects[tile][obj * 7 + 4] & 0xF) == 5
											&& (tileObjects[tile][obj * 7 + 4] >> 4 & 0xF) == RaceCanvas.level
											&& RaceCanvas.difficultyTypes[RaceCanvas.level] == 4
											&& (tileObjects[tile][obj * 7 + 6] & 0x1) == 1) {
										int screenX = ((col * 384
												+ (tileObjects[tile][obj * 7] << 8) + (tileObjects[tile][obj * 7 + 1] + 256) % 256)
												/ 48 * 48 << 16) - RaceCanvas.cameraPos[0] >> 16;
										int screenY = ((row * 384
												+ (tileObjects[tile][obj * 7 + 2] << 8) + (tileObjects[tile][obj * 7 + 3] + 256) % 256)
												/ 48 * 48 << 16) - RaceCanvas.cameraPos[1] >> 16;
										if (((tileObjects[tile][obj * 7 + 6] & 0x10) == 0
												|| RaceCanvas.difficultyTypes[RaceCanvas.level] != 2)
												&& screenY >= -48 && screenY <= 216) {
											screenY += 48;
											for (int k = 0; k < 4; ++k) {
												RaceCanvas.iconSet
														.drawFrameAnchored(g, 9, screenX,
																screenY, 0,
																20);
												RaceCanvas.iconSet
														.drawFrameAnchored(g, 9, screenX,
																screenY + 48,
																0, 36);
												screenX += 12;
											}
										}
									}
									// On difficulty-2 levels, flag 0x10 selects a vertical gate
									// that steps down 12 pixels per piece. Otherwise the gate runs
									// horizontally and steps right.
									if ((tileObjects[tile][obj * 7 + 4] & 0xF) == 5
											&& (tileObjects[tile][obj * 7 + 4] >> 4 & 0xF) == RaceCanvas.level
											&& tileObjects[tile][obj * 7 + 5] == targetCheckpoint
											&& RaceCanvas.difficultyTypes[RaceCanvas.level] == 2) {
										int screenX = ((col * 384
												+ (tileObjects[tile][obj * 7] << 8) + (tileObjects[tile][obj * 7 + 1] + 256) % 256)
												/ 48 * 48 << 16) - RaceCanvas.cameraPos[0] >> 16;
										int screenY = ((row * 384
												+ (tileObjects[tile][obj * 7 + 2] << 8) + (tileObjects[tile][obj * 7 + 3] + 256) % 256)
												/ 48 * 48 << 16) - RaceCanvas.cameraPos[1] >> 16;
										if ((tileObjects[tile][obj * 7 + 6] & 0x10) != 0) {
											if (screenX >= -48 && screenX <= 264) {
												screenY += 48;
												for (int k = 0; k < 4; ++k) {
													if ((tileObjects[tile][obj * 7 + 6] & 0x1) != 1) {
														// For an open gate, one light in four is lit at a
														// time. It advances every 80 ms, so a full sweep
														// takes 320 ms.
														final int blink = (k == RaceCanvas.currentTime / 80L % 4L) ? 0
																: 1;
														RaceCanvas.iconSet
																.drawFrameAnchored(g,
																		blink + 10,
																		screenX + 24,
																		screenY,
																		0, 17);
													} else {
														RaceCanvas.iconSet
																.drawFrameAnchored(g, 12,
																		screenX,
																		screenY,
																		0, 20);
														RaceCanvas.iconSet
																.drawFrameAnchored(g, 12,
																		screenX + 48,
																		screenY,
																		0, 24);
													}
													screenY += 12;
												}
											}
										} else if (screenY >= -48 && screenY <= 216) {
											screenY += 48;
											for (int k = 0; k < 4; ++k) {
												if ((tileObjects[tile][obj * 7 + 6] & 0x1) != 1) {
													final int blink = (k == RaceCanvas.currentTime / 80L % 4L) ? 0
															: 1;
													RaceCanvas.iconSet
															.drawFrameAnchored(g,
																	blink + 7,
																	screenX,
																	screenY + 24,
																	0, 6);
												} else {
													RaceCanvas.iconSet
															.drawFrameAnchored(g, 9,
																	screenX,
																	screenY,
																	0, 20);
													RaceCanvas.iconSet
															.drawFrameAnchored(g, 9,
																	screenX,
																	screenY + 48,
																	0, 36);
												}
												screenX += 12;
											}
										}
									}
								}
							}
						}
					}
					// missiles holds 15 slots of (x, y, state) in 16.16. State -1 is a free slot,
					// and -2 is skipped when drawing the missile itself.
					for (int i = 0; i < 15; ++i) {
						if (RaceCanvas.missiles[i * 3 + 2] != -1) {
							final int screenX = RaceCanvas.missiles[i * 3]
									- RaceCanvas.cameraPos[0] >> 16;
							int screenY = RaceCanvas.missiles[i * 3 + 1]
									- RaceCanvas.cameraPos[1] >> 16;
							// Sprites are culled to the 216x168 playfield with a 24-pixel margin.
							// Every screen y then gets +48 for the HUD strip above.
							if (screenX >= -24 && screenX <= 240 && screenY >= -24
									&& screenY <= 192) {
								screenY += 48;
								if (RaceCanvas.missiles[i * 3 + 2] <= 2) {
									if (RaceCanvas.missiles[i * 3 + 2] != -2) {
										RaceCanvas.iconSet
												.drawAnimationTransformed(g,
														RaceCanvas.missiles[i * 3 + 2],
														RaceCanvas.currentTime,
														screenX, screenY, 0, true);
									}
									// The pending shot plays animation pendingShot + 3 on
									// shotOffset, which advances 80 per frame. When it ends, the
									// slot it was drawn on is freed and no shot is pending.
									if (RaceCanvas.pendingShot >= 0) {
										if (RaceCanvas.iconSet
												.drawAnimationTransformed(g,
														RaceCanvas.pendingShot + 3,
														RaceCanvas.shotOffset, screenX,
														screenY, 0, false) == -1) {
											RaceCanvas.missiles[i * 3] = 0;
											RaceCanvas.missiles[i * 3 + 1] = 0;
											RaceCanvas.missiles[i * 3 + 2] = -1;
											RaceCanvas.shotOffset = 0;
											RaceCanvas.pendingShot = -1;
										} else {
											RaceCanvas.shotOffset += 80;
										}
									}
									CarState.getInstance();
									CarState.getInstance();
								}
							}
						}
					}
					if (RaceCanvas.difficultyTypes[RaceCanvas.level] != 2) {
						for (int i = 0; i < 15; ++i) {
							if (RaceCanvas.sideCars[i * 3 + 2] != -1) {
								final int screenX = RaceCanvas.sideCars[i * 3]
										- RaceCanvas.cameraPos[0] >> 16;
								final int screenY = RaceCanvas.sideCars[i * 3 + 1]
										- RaceCanvas.cameraPos[1] >> 16;
								if (screenX >= -12 && screenX <= 228 && screenY >= -12
										&& screenY <= 180) {
									// A side car's state packs the model in bits 8-9 and the
									// direction in bits 0-2.
									final int model = RaceCanvas.sideCars[i * 3 + 2] >> 8 & 0x3;
									final int direction = RaceCanvas.sideCars[i * 3 + 2] & 0x7;
									int transform = 0;
									int frame = direction;
									// Directions 4-7 reuse frame 8 - direction with transform 2.
									// For example, direction 6 uses frame 2.
									if (direction >= 4) {
										transform = 2;
										frame = 8 - direction;
									}
									RaceCanvas.carSprites[model].drawAnimationTransformed(g, frame,
											RaceCanvas.currentTime, screenX, screenY + 48,
											transform, true);
									CarState.getInstance();
									CarState.getInstance();
								}
							}
						}
					}
					if (RaceCanvas.difficultyTypes[RaceCanvas.level] != 3
							&& RaceCanvas.difficultyTypes[RaceCanvas.level] != 2
							&& RaceCanvas.difficultyTypes[RaceCanvas.level] != 4) {
						// carPositions holds 50 slots of (x, y, state). -1 is empty and -2 is a
						// car playing its removal animation.
						for (int i = 0; i < 50; ++i) {
							if (RaceCanvas.carPositions[i * 3 + 2] != -1
									&& RaceCanvas.carPositions[i * 3 + 2] != -2) {
								final int screenX = RaceCanvas.carPositions[i * 3]
										- RaceCanvas.cameraPos[0] >> 16;
								int screenY = RaceCanvas.carPositions[i * 3 + 1]
										- RaceCanvas.cameraPos[1] >> 16;
								if (screenX >= -24 && screenX <= 240 && screenY >= -24
										&& screenY <= 192) {
									screenY += 48;
									if (RaceCanvas.level >= 5) {
										RaceCanvas.enemySprite.drawAnimationTransformed(g, 0,
												RaceCanvas.currentTime, screenX,
												screenY, 0, true);
									} else {
										RaceCanvas.enemySprite.drawAnimationTransformed(g, 1,
												RaceCanvas.currentTime, screenX,
												screenY, 0, true);
									}
								}
							} else if (RaceCanvas.carPositions[i * 3 + 2] == -2) {
								final int screenX = RaceCanvas.carPositions[i * 3]
										- RaceCanvas.cameraPos[0] >> 16;
								int screenY = RaceCanvas.carPositions[i * 3 + 1]
										- RaceCanvas.cameraPos[1] >> 16;
								if (screenX >= -24 && screenX <= 240 && screenY >= -24
										&& screenY <= 192) {
									screenY += 48;
									if (RaceCanvas.level >= 5) {
										if (RaceCanvas.enemySprite.drawAnimationTransformed(g, 2,
												RaceCanvas.offerCounter, screenX,
												screenY, 0, false) != -1) {
											RaceCanvas.offerCounter += 80;
											// While the removal animation runs, the slot is kept
											// and the clearing below is skipped.
											continue;
										}
									} else if (RaceCanvas.enemySprite.drawAnimationTransformed(g, 3,
											RaceCanvas.offerCounter, screenX,
											screenY, 0, false) != -1) {
										RaceCanvas.offerCounter += 80;
										continue;
									}
								}
								// The slot is freed when the animation ends or the car is off
								// screen, and the chase target and animation clock are reset with
								// it.
								RaceCanvas.carPositions[i * 3] = 0;
								RaceCanvas.carPositions[i * 3 + 1] = 0;
								RaceCanvas.carPositions[i * 3 + 2] = -1;
								RaceCanvas.carTarget = -1;
								RaceCanvas.offerCounter = 0;
							}
						}
					}
					if (RaceCanvas.difficultyTypes[RaceCanvas.level] == 4) {
						// gearState is 2 during a boost. blinkTimer counts down once per paint,
						// and on reaching zero it is reloaded to 16 and the boost ends.
						if (RaceCanvas.boostActive) {
							RaceCanvas.gearState = 2;
							if (--RaceCanvas.blinkTimer <= 0) {
								RaceCanvas.blinkTimer = 16;
								RaceCanvas.boostActive = false;
							}
						} else {
							RaceCanvas.gearState = 5;
						}
					}
					// the target is drawn behind the player when it is higher on screen
					if (RaceCanvas.difficultyTypes[RaceCanvas.level] == 2
							|| RaceCanvas.difficultyTypes[RaceCanvas.level] == 4) {
						final int targetY = RaceCanvas.targetPos[1];
						CarState.getInstance();
						if (targetY < CarState.position[1]) {
							final int screenX = RaceCanvas.targetPos[0]
									- RaceCanvas.cameraPos[0] >> 16;
							final int screenY = RaceCanvas.targetPos[1]
									- RaceCanvas.cameraPos[1] >> 16;
							// The heading is halved into a frame number. Headings above 180 count
							// back from 12 and are drawn with transform 2.
							int frame = RaceCanvas.cameraRoad
									/ CarState.directionStep >> 1;
							int transform = 0;
							if (RaceCanvas.cameraRoad > 180) {
								frame = 12 - (RaceCanvas.cameraRoad / CarState.directionStep >> 1);
								transform = 2;
							}
							// While blinkTimer is positive, the target is hidden on odd counts,
							// which makes it flash. lastKeyCode 1 keeps it visible.
							if (screenX >= -24 && screenX <= 240 && screenY >= -24
									&& screenY <= 192
									&& (RaceCanvas.blinkTimer <= 0
											|| RaceCanvas.blinkTimer % 2 == 0
											|| RaceCanvas.lastKeyCode == 1)) {
								if (RaceCanvas.level == 10) {
									RaceCanvas.bossSprites
											.drawAnimationTransformed(g, frame,
													RaceCanvas.currentTime,
													screenX, screenY + 48, transform, true);
								} else {
									RaceCanvas.enemyCarSprites
											.drawAnimationTransformed(g, frame,
													RaceCanvas.currentTime,
													screenX, screenY + 48, transform, true);
								}
							}
						}
					}
					if (RaceCanvas.gameMode == 2 && RaceCanvas.finished) {
						CarState.getInstance().drawFinished(g);
					} else {
						CarState.getInstance().draw(g);
					}
					// A target at or below the player's y is drawn after the player so it overlaps
					// it.
					if (RaceCanvas.difficultyTypes[RaceCanvas.level] == 2
							|| RaceCanvas.difficultyTypes[RaceCanvas.level] == 4) {
						final int targetY = RaceCanvas.targetPos[1];
						CarState.getInstance();
						if (targetY >= CarState.position[1]) {
							final int screenX = RaceCanvas.targetPos[0]
									- RaceCanvas.cameraPos[0] >> 16;
							final int screenY = RaceCanvas.targetPos[1]
									- RaceCanvas.cameraPos[1] >> 16;
							int frame = RaceCanvas.cameraRoad
									/ CarState.directionStep >> 1;
							int transform = 0;
							if (RaceCanvas.cameraRoad > 180) {
								frame = 12 - (RaceCanvas.cameraRoad / CarState.directionStep >> 1);
								transform = 2;
							}
							if (screenX >= -24 && screenX <= 240 && screenY >= -24
									&& screenY <= 192
									&& (RaceCanvas.blinkTimer <= 0
											|| RaceCanvas.blinkTimer % 2 == 0
											|| RaceCanvas.lastKeyCode == 1)) {
								if (RaceCanvas.level == 10) {
									RaceCanvas.bossSprites
											.drawAnimationTransformed(g, frame,
													RaceCanvas.currentTime,
													screenX, screenY + 48, transform, true);
								} else {
									RaceCanvas.enemyCarSprites
											.drawAnimationTransformed(g, frame,
													RaceCanvas.currentTime,
													screenX, screenY + 48, transform, true);
								}
							}
						}
					}
					CarState.drawEffects(g);
					g.setColor(65280);
					g.setClip(0, 0, 208, 208);
					g.drawImage(RaceCanvas.explosionImage, 0, 0, 20);
					final int lifeWidth = RaceCanvas.lifeImage.getWidth();
					CarState.getInstance();
					// Health is read as thousandths of a full bar, and the clip reveals that share
					// of the image. Example: width 60 and health 250 show 15 pixels.
					final int lifeShown = lifeWidth * CarState.getHealth()
							/ 1000;
					g.setClip(Mid.hudLayout[2], Mid.hudLayout[3], lifeShown, 20);
					g.drawImage(RaceCanvas.lifeImage, Mid.hudLayout[2],
							Mid.hudLayout[3], 20);
					g.setClip(0, 0, 208, 208);
					if (RaceCanvas.difficultyTypes[RaceCanvas.level] == 0) {
						CarState.getInstance();
						final String collected = formatNumber(CarState.getCollectedCount(), 2);
						RaceCanvas.smallFont
								.drawString(g, collected, Mid.hudLayout[6], Mid.hudLayout[7], 20);
					}
					if (RaceCanvas.level == 6) {
						final String hits = formatNumber(RaceCanvas.hitCount, 2);
						RaceCanvas.smallFont.drawString(g, String.valueOf(hits), Mid.hudLayout[6],
								Mid.hudLayout[7], 20);
					}
					String text = formatNumber(this.score, 7);
					RaceCanvas.smallFont.drawString(g, text, Mid.hudLayout[14], Mid.hudLayout[15], 20);
					if (RaceCanvas.difficultyTypes[RaceCanvas.level] != 2
							|| RaceCanvas.level == 6) {
						if (RaceCanvas.gameMode == 0) {
							text = formatNumber(RaceCanvas.countdownFrames[RaceCanvas.level], 4);
						} else if (RaceCanvas.gameMode != 2
								&& RaceCanvas.gameMode != 3) {
							if (RaceCanvas.difficultyTypes[RaceCanvas.level] != 2) {
								text = formatNumber(this.cash, 4);
							}
						} else {
							text = formatNumber(0, 4);
						}
						if (RaceCanvas.difficultyTypes[RaceCanvas.level] != 2) {
							RaceCanvas.smallFont
									.drawString(g, text, Mid.hudLayout[10], Mid.hudLayout[11], 20);
						}
					}
					if (RaceCanvas.level >= 5) {
						RaceCanvas.enemySprite.drawAnimationTransformed(g, 6, 0L,
								Mid.hudLayout[28], Mid.hudLayout[29], 0, false);
					} else if (RaceCanvas.level == 2) {
						RaceCanvas.enemySprite.drawAnimationTransformed(g, 6,
								110L, Mid.hudLayout[28], Mid.hudLayout[29], 0,
								false);
					}
					// pulse flips every 640 ms. Minimap dots alternate between 2x2 and 4x4,
					// centred by an offset of 1 or 2.
					final int pulse = (int) (RaceCanvas.currentTime / 640L);
					g.setColor(65535);
					g.fillRect(Mid.minimapCenter[0] - 1 * (1 + pulse % 2),
							Mid.minimapCenter[1] - 1 * (1 + pulse % 2),
							1 * (2 + 2 * (pulse % 2)),
							1 * (2 + 2 * (pulse % 2)));
					if (RaceCanvas.difficultyTypes[RaceCanvas.level] != 2
							&& RaceCanvas.difficultyTypes[RaceCanvas.level] != 3
							&& RaceCanvas.difficultyTypes[RaceCanvas.level] != 4) {
						g.setColor(-13312);
						for (int i = 0; RaceCanvas.carPositions != null
								&& i < 50; ++i) {
							if (RaceCanvas.carPositions[i * 3 + 2] != -1) {
								final int carX = RaceCanvas.carPositions[i * 3];
								CarState.getInstance();
								// Minimap dots are relative to the player at one dot per 12 world
								// pixels. A car 120 pixels to the right lands 10 dots right of
								// centre.
								final int dotX = (carX - CarState.position[0] >> 16) / 12;
								final int carY = RaceCanvas.carPositions[i * 3 + 1];
								CarState.getInstance();
								drawDot(g, dotX,
										(carY - CarState.position[1] >> 16) / 12, 23,
										1 * (2 + 2 * (pulse % 2)));
							}
						}
					} else {
						if (RaceCanvas.difficultyTypes[RaceCanvas.level] == 2
								|| RaceCanvas.difficultyTypes[RaceCanvas.level] == 4) {
							g.setColor(-16759553);
							final int targetX = RaceCanvas.targetPos[0];
							CarState.getInstance();
							final int dotX = (targetX - CarState.position[0] >> 16) / 12;
							final int targetY = RaceCanvas.targetPos[1];
							CarState.getInstance();
							drawDot(g, dotX, (targetY - CarState.position[1] >> 16) / 12, 23,
									1 * (2 + 2 * (pulse % 2)));
						}
						if (RaceCanvas.level == 10) {
							g.setColor(-1);
							// Checkpoints are stored as (x, y) pairs at index i << 1. The finish
							// is the last pair, count - 1.
							final int finishX = RaceCanvas.checkpoints[RaceCanvas.checkpointCounts[RaceCanvas.currentSlot] - 1 << 1];
							CarState.getInstance();
							final int dotX = (finishX - CarState.position[0] >> 16) / 12;
							final int finishY = RaceCanvas.checkpoints[(RaceCanvas.checkpointCounts[RaceCanvas.currentSlot] - 1 << 1) + 1];
							CarState.getInstance();
							final int dotY = (finishY - CarState.position[1] >> 16) / 12;
							// A checkpoint whose x or y has a zero integer part is not plotted.
							if (RaceCanvas.checkpoints[RaceCanvas.checkpointIndex << 1] >> 16 != 0
									&& RaceCanvas.checkpoints[(RaceCanvas.checkpointIndex << 1) + 1] >> 16 != 0) {
								drawDot(g, dotX, dotY, 23,
										1 * (2 + 2 * (pulse % 2)));
							}
						}
						if (RaceCanvas.level == 5 || RaceCanvas.level == 6) {
							g.setColor(-16711936);
							for (int i = 0; i < RaceCanvas.extraCount; ++i) {
								final int spotX = RaceCanvas.hotspots[i << 2];
								CarState.getInstance();
								// hotspots hold whole pixels rather than 16.16, so only the player
								// position is shifted before dividing.
								final int dotX = (spotX - (CarState.position[0] >> 16)) / 12;
								final int spotY = RaceCanvas.hotspots[(i << 2) + 1];
								CarState.getInstance();
								drawDot(g, dotX,
										(spotY - (CarState.position[1] >> 16)) / 12, 23,
										1 * (2 + 2 * (pulse % 2)));
							}
						}
						g.setColor(-65536);
						// The final checkpoint's dot uses a different colour from the others.
						if (RaceCanvas.checkpointIndex == RaceCanvas.checkpointCounts[RaceCanvas.currentSlot] - 1) {
							g.setColor(-1);
						}
						if (RaceCanvas.checkpointIndex < RaceCanvas.checkpointCounts[RaceCanvas.currentSlot]
								&& RaceCanvas.difficultyTypes[RaceCanvas.level] != 4) {
							final int checkpointX = RaceCanvas.checkpoints[RaceCanvas.checkpointIndex << 1];
							CarState.getInstance();
							final int dotX = (checkpointX - CarState.position[0] >> 16) / 12;
							final int checkpointY = RaceCanvas.checkpoints[(RaceCanvas.checkpointIndex << 1) + 1];
							CarState.getInstance();
							final int dotY = (checkpointY - CarState.position[1] >> 16) / 12;
							if (RaceCanvas.checkpoints[RaceCanvas.checkpointIndex << 1] >> 16 != 0
									&& RaceCanvas.checkpoints[(RaceCanvas.checkpointIndex << 1) + 1] >> 16 != 0) {
								drawDot(g, dotX,
										dotY, 23,
										1 * (2 + 2 * (pulse % 2)));
							}
						}
					}
					if (RaceCanvas.lapState == 1) {
						if (RaceCanvas.scrollDirection == 0) {
							Math.min(0, 94 - 94 * RaceCanvas.speechTimer / 5);
						} else {
							Math.max(208, 208 + 94 * (RaceCanvas.speechTimer - 5) / 5);
						}
					}
					if (RaceCanvas.lapState == 2 && RaceCanvas.currentMessage != null) {
						for (int x = 0; x < 208; x += RaceCanvas.blankImage
								.getWidth()) {
							g.drawImage(RaceCanvas.blankImage, x,
									208, 36);
						}
						final String leftSuffix = "";
						final String rightSuffix = "";
						RaceCanvas.labelFont.drawString(g,
								RaceCanvas.strings[55] + leftSuffix, 2, 200, 6);
						if (this.activeLane != -1
								&& this.pauseCounter < FormWrapper.dialogues[this.activeLane].length) {
							RaceCanvas.labelFont.drawString(g, RaceCanvas.strings[56] + rightSuffix,
									206, 200, 10);
						}
						g.setColor(16750950);
						g.fillRect(Mid.dialogX[RaceCanvas.lastKeyCode],
								RaceCanvas.explosionImage.getHeight()
										+ (RaceCanvas.display.lineHeight + 2),
								Mid.dialogWidth[RaceCanvas.lastKeyCode],
								Mid.dialogHeight[RaceCanvas.lastKeyCode]);
						final int nameBarY = RaceCanvas.explosionImage.getHeight();
						g.setColor(0);
						g.fillRect(
								0,
								nameBarY,
								208,
								RaceCanvas.display.lineHeight + 2);
						RaceCanvas.display.drawString(
								g,
								RaceCanvas.characterNames[RaceCanvas.characterIndex[RaceCanvas.characterSlot]],
								104,
								nameBarY + 1, 17);
						final int messageX = Mid.dialogX[RaceCanvas.lastKeyCode];
						final int messageY = RaceCanvas.explosionImage.getHeight()
								+ (RaceCanvas.display.lineHeight + 2);
						final short[][] lines = RaceCanvas.labelFont
								.wrapText(RaceCanvas.currentMessage.toCharArray(),
										Mid.dialogWidth[RaceCanvas.lastKeyCode]);
						RaceCanvas.labelFont
								.drawWrapped(g,
										RaceCanvas.currentMessage
												.toCharArray(),
										messageX,
										messageY,
										Mid.dialogWidth[RaceCanvas.lastKeyCode],
										Mid.dialogHeight[RaceCanvas.lastKeyCode], 3, lines);
					}
					if (RaceCanvas.gameMode == 1
							&& RaceCanvas.lapState != 2) {
						drawArrow(g, 197, 202, 5, false, -1);
					}
					switch (gameMode) {
						case 0 : {
							// The intro arrow animation advances 80 per frame, and only until
							// animProgress reaches 69.
							if (this.animProgress < 69) {
								this.arrowOffset += 80;
								arrowSprites.drawAnimationTransformed(g, 0, this.arrowOffset, 104,
										104, 0, false);
							}
							this.drawCurtain(g, true, 70, 2);
							return;
						}
						case 2 : {
							if (this.activeLane == -1) {
								this.drawCurtain(g, false, 10, 2);
								return;
							}
							break;
						}
						case 3 : {
							if (this.activeLane == -1) {
								this.drawCurtain(g, false, 10, 2);
								return;
							}
							break;
						}
						case 4 : {
							g.setClip(0, 0, 208, 208);
							g.setColor(0);
							g.setClip(0, 0, 208, 208);
							g.fillRect(0, 0, 208, 208);
							RaceCanvas.display.drawStringInBox(g,
									RaceCanvas.strings[RaceCanvas.levelIndex], 0,
									0, 208, 15, 3);
							g.setColor(-8947849);
							g.drawLine(0, RaceCanvas.blankImage.getHeight(),
									208, RaceCanvas.blankImage.getHeight());
							g.drawLine(0,
									208 - RaceCanvas.blankImage.getHeight(),
									208, 208 - RaceCanvas.blankImage.getHeight());
							this.paintList(g);
							drawStatusText(g, 1);
							break;
						}
						case 6 : {
							this.drawCurtain(g, false, 10, 2);
							return;
						}
						case 7 : {
							this.drawCurtain(g, true, 10, 2);
							return;
						}
					}
					break;
				}
				case 3 : {
					g.setColor(0);
					g.fillRect(0, 0, 208, 208);
					// The game-over image is loaded on the first paint in this state only. The
					// flag keeps later frames from reloading it.
					if (!this.gameOverLoaded) {
						ResourceLoader.getInstance();
						RaceCanvas.backgroundImage3 = ResourceLoader.loadImage("gameover.png");
						this.gameOverLoaded = true;
					}
					g.drawImage(RaceCanvas.backgroundImage3, 104, 104, 3);
					RaceCanvas.gameOverModel.drawAnimation(g, 0, RaceCanvas.currentTime, 104, 34,
							false);
					RaceCanvas.labelFont.drawString(g, RaceCanvas.strings[19], 2, 200, 6);
					RaceCanvas.labelFont.drawString(g, RaceCanvas.strings[54], 206, 200, 10);
					break;
				}
				case 4 : {
					g.setColor(0);
					g.fillRect(0, 0, 208, 208);
					int b = 0;
					String str = "    X ";
					if (RaceCanvas.level == 2) {
						b = 2;
						str = "    X ";
					}
					RaceCanvas.fontSmallYellow.drawString(g, RaceCanvas.strings[67], 104, 31,
							17);
					if (RaceCanvas.difficultyTypes[RaceCanvas.level] == 0) {
						RaceCanvas.enemySprite.drawFrame(g, b, Mid.resultIconPos[0],
								Mid.resultIconPos[1], 0);
						// The result shows count times 100. With 12 cars the line reads "    X 12
						// = 1200".
						RaceCanvas.labelFont.drawString(g, str + RaceCanvas.maxCarsPerStage[RaceCanvas.level] + " = "
								+ RaceCanvas.maxCarsPerStage[RaceCanvas.level] * 100,
								104, 83, 17);
					} else if (RaceCanvas.difficultyTypes[RaceCanvas.level] == 3) {
						RaceCanvas.labelFont.drawString(g, RaceCanvas.strings[127], 104, 62, 17);
						RaceCanvas.labelFont.drawString(g, String.valueOf(RaceCanvas.scoreValues[RaceCanvas.currentSlot]),
								104, 83, 17);
					} else {
						RaceCanvas.labelFont.drawString(g, RaceCanvas.strings[68], 104, 62, 17);
						RaceCanvas.labelFont.drawString(g, String.valueOf(RaceCanvas.scoreValues[RaceCanvas.currentSlot]),
								104, 83, 17);
					}
					RaceCanvas.labelFont.drawString(g, RaceCanvas.strings[69], 104, 104, 17);
					RaceCanvas.labelFont.drawString(g, String.valueOf(RaceCanvas.bonus), 104, 124,
							17);
					RaceCanvas.labelFont.drawString(g, RaceCanvas.strings[19], 2, 200, 6);
					// The right soft key label is offered only on levels below 7.
					if (RaceCanvas.level < 7) {
						RaceCanvas.labelFont.drawString(g, RaceCanvas.strings[54], 206, 200, 10);
						break;
					}
					break;
				}
				case 5 : {
					drawTitle(g);
					break;
				}
				case 6 : {
					this.drawHud(g, this.menuPhase);
					return;
				}
			}
		} catch (Exception ex) {
			System.out.println("Error painting");
			ex.printStackTrace();
		}
	}

}
