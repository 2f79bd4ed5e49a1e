/*
 * Runs a maze game on a full-screen canvas. A background thread calls update and requests
 * repaints, and paint draws the scrolled back buffer while also moving the player and enemies and
 * resolving their collisions. The maze is a 44 by 52 cell grid held in two arrays: tileMap holds
 * wall graphics plus direction bits, and pelletMap holds dot, power-pellet and bonus flags. The
 * whole maze is prerendered at 4 pixels per cell into a 176 by 208 back buffer, which
 * repaintRegion patches as items are eaten. loadLevel fills tileMap, and fills pelletMap too when
 * it is null, before drawLevel renders both and recounts dotsLeft. saveGame and loadGame keep the
 * state and every actor field in one record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * Screen position, in pixels, of the floating message. paint draws it while textTimer is above
     * zero and moves it up one pixel per frame, so a timer of 40 lifts it 40 pixels before it
     * stops showing.
     */
    public int textX = 0;
    public int textY = 0;
    public int textTimer = 0;
    public String message = null;
    /**
     * drawLevel clears this while it rebuilds the back buffer and sets it again when it finishes.
     * paint draws nothing while it is false.
     */
    public boolean canDraw = true;
    private LLMIDlet midlet = null;
    private MainCanvas menu = null;
    /**
     * While true, the run loop skips update and repaint. A system-triggered paint then shows the
     * still back buffer with a dialog instead of moving actors. A direction key clears it.
     */
    public boolean paused = false;
    /**
     * Visible play area, clamped to the maze size of 176 by 208 pixels. halfWidth and halfHeight
     * are the camera's centring offsets.
     */
    private int screenWidth;
    private int screenHeight;
    private int halfWidth;
    private int halfHeight;
    public int highScoreMark = 1500;
    /**
     * Number of enemies, from the start of the array, that paint moves, draws and tests for
     * collisions and that a power pellet affects. loadLevel sets it to 3 below level 4, 4 below
     * level 7, and 5 after that.
     */
    public int enemyCount = 3;
    public Image spriteSheet = null;
    public Image tileImage = null;
    /**
     * The run loop keeps going only while this field still refers to its own thread. volatile
     * makes a new assignment visible to the running loop.
     */
    private volatile Thread gameThread = null;   
    
    public Random rng; 
    /**
     * hideNotify sets this so that the next paint clears the whole canvas to black. On screens
     * larger than the maze, that paint also covers the canvas with the background pattern.
     */
    public boolean backgroundDirty = true;
    public int score;
    public byte lives;
    public byte level;
    /**
     * Frames left at the raised player speed. A speed bonus sets it to 320, updateActor counts it
     * down once per player move, and an enemy touching the player sets it to 0.
     */
    public int speedTimer;
    /**
     * Dots still in the maze. drawLevel counts them from pelletMap and updateActor decrements the
     * count per dot eaten. update ends the level when it reaches zero.
     */
    public int dotsLeft;
    /**
     * Enemies eaten since the last power pellet, capped at 5. It sets the doubling score for each
     * enemy eaten.
     */
    public byte comboCount;
    /**
     * Off-screen image of the whole maze at 4 pixels per cell: background, walls, dots and bonus
     * icons. paint copies the camera's window of it each frame and draws the actors over it.
     */
    public Image backBuffer = null;
    public Graphics bufferGraphics = null;
    public Monster player;
    public Monster[] enemies;
    public int ticks;
    public int bonusState;
    /**
     * Largest camera offset on each axis: maze size minus screen size, so 0 on an axis the screen
     * shows whole. Worked: a 128-pixel-wide screen gives 176 - 128 = 48.
     */
    public int maxScrollX;
    public int maxScrollY;
    public int cameraX;
    public int cameraY;
    public boolean scrollXEnabled = true;
    public boolean scrollYEnabled = true;
    /**
     * Game phase read by paint's dialogs and keyPressed. 0 shows Get Ready, 1 is play (shown as
     * PAUSED when paused), 2 shows Well done after a level is cleared, and 4 shows Game Over.
     */
    public int state = 0;
    /**
     * Player frame group chosen from dirIndex in paint: right 0, left 1, up 2, down 3. Each group
     * spans three 16-pixel columns of the sprite sheet.
     */
    public int facing = 0;
    // Maps a direction bit (1 up, 2 down, 4 left, 8 right) to its reverse
    public int[] oppositeDir = new int[]{0, 2, 1, 0, 8, 0, 0, 0, 4};
    /**
     * Scratch value recomputed by updateActor for each actor before it is passed to setStep. It
     * holds nothing between calls.
     */
    public int moveSpeed = 0;
    /**
     * Base speed for each enemy kind (Monster.kind). The player's speed is set separately.
     */
    public int[] kindSpeeds = new int[]{0, 512, 400, 320, 480, 512, 460};
    /**
     * Duration passed to setMode when a power pellet puts enemies in mode 1. The index is level
     * minus one, clamped to 0..15, so level 1 gives 320 and level 16 and above give 15.
     */
    public int[] fearTimes = new int[]{320, 280, 240, 210, 170, 150, 130, 110, 90, 70, 60, 50, 40, 30, 20, 15};
    /**
     * 44 columns by 52 rows, indexed row * 44 + column. Bits 1, 2, 4 and 8 of a cell allow moving
     * up, down, left and right from it. drawLevel draws values 64 to 101 as wall pieces, and 102
     * and 103 as small pieces.
     */
    public byte[] tileMap;
    /**
     * Same grid as tileMap. Bit 1 is a dot and bit 2 a power pellet, so 3 is both. The values 4,
     * 8, 16 and 32 are bonus items: 750 points, 1500 points, an extra life and a speed boost.
     */
    public byte[] pelletMap;
    
    /**
     * Starts a new game from level 1. Clearing pelletMap first makes loadLevel read the level's
     * own dot layout instead of keeping a restored one. The back buffer is rebuilt before the
     * actors are reset.
     */
    public final void resetLevel() {
        this.lives = 4;
        this.score = 0;
        this.level = 1;
        this.comboCount = 0;
        this.enemyCount = 3;
        this.speedTimer = 0;
        this.pelletMap = null;
        this.loadLevel(this.level);
        this.player.reset();

        // All five enemies are reset whatever enemyCount is.
        for (int i = 0; i < 5; ++i) {
            this.enemies[i].reset();
        }

        this.state = 0;
        this.ticks = 0;
        this.bonusState = 0;
    }

    /**
     * Screens at least 176 wide or 208 high show that axis whole and never scroll it. Smaller
     * screens scroll by up to maxScroll. The canvas starts in state 4 with paused set, so
     * update is not called yet.
     */
    public GameScreen(LLMIDlet midlet, MainCanvas menu) {
        this.midlet = midlet;
        this.menu = menu;
        // The player is kind 0 and the enemies are kinds 1 to 5. updateActor uses kind 0 to decide
        // who eats pellets, and kindSpeeds[kind] to set enemy speed.
        this.player = new Monster(this);
        this.player.kind = 0;
        this.enemies = new Monster[5];

        for (int i = 0; i < 5; ++i) {
            this.enemies[i] = new Monster(this);
            this.enemies[i].kind = i + 1;
        }

        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        // 176 and 208 are the maze's 44 columns and 52 rows at 4 pixels each.
        if (this.screenWidth >= 176) {
            this.screenWidth = 176;
            this.scrollXEnabled = false;
        }

        if (this.screenHeight >= 208) {
            this.screenHeight = 208;
            this.scrollYEnabled = false;
        }

        this.halfWidth = this.screenWidth / 2;
        this.halfHeight = this.screenHeight / 2;

        // A failed load leaves spriteSheet null, and no error is reported here.
        try {
            this.spriteSheet = Image.createImage("/spr.png");
        } catch (Exception e) {
        }

        this.rng = new Random();
        this.maxScrollX = 176 - this.screenWidth;
        this.maxScrollY = 208 - this.screenHeight;
        this.cameraX = 0;
        this.cameraY = 0;
        // The buffer is sized to the full maze rather than the screen, so scrolling only changes
        // where paint copies from. It stays white until drawLevel paints a level into it.
        this.backBuffer = Image.createImage(176, 208);
        this.bufferGraphics = this.backBuffer.getGraphics();
        this.bufferGraphics.setColor(255, 255, 255);
        this.bufferGraphics.fillRect(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
        this.state = 4;
        this.paused = true;
        this.startThread();
    }

    /**
     * Restores a saved game from record 1 and returns 0. It returns 1 when the store has no record
     * or reading fails. Fields are read in exactly the order and widths that saveGame writes them.
     */
    public final int loadGame() {
        try {
            RecordStore store;
            // A next record ID of 1 means no record was ever added, so there is nothing to
            // restore.
            if ((store = RecordStore.openRecordStore("pelinTila", true)).getNextRecordID() == 1) {
                store.closeRecordStore();
                return 1;
            }

            byte[] record = store.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
            this.state = dis.readByte();
            // A saved state of 4 holds only the state byte, so nothing more is read and no level
            // is loaded.
            if (this.state != 4) {
                this.player.targetX = dis.readInt();
                this.player.targetY = dis.readInt();
                this.player.tileX = dis.readInt();
                this.player.tileY = dis.readInt();
                this.player.mode = dis.readInt();
                this.player.timer = dis.readInt();
                this.player.pixelX = dis.readInt();
                this.player.pixelY = dis.readInt();
                this.player.offsetX = dis.readInt();
                this.player.offsetY = dis.readInt();
                this.player.direction = dis.readInt();
                this.player.dirIndex = dis.readInt();
                // mode and timer are read as plain ints and then passed back through setMode, not
                // only assigned.
                this.player.setMode(this.player.mode, this.player.timer);

                int i;
                for (i = 0; i < 5; ++i) {
                    this.enemies[i].targetX = dis.readInt();
                    this.enemies[i].targetY = dis.readInt();
                    this.enemies[i].tileX = dis.readInt();
                    this.enemies[i].tileY = dis.readInt();
                    this.enemies[i].mode = dis.readInt();
                    this.enemies[i].timer = dis.readInt();
                    this.enemies[i].pixelX = dis.readInt();
                    this.enemies[i].pixelY = dis.readInt();
                    this.enemies[i].offsetX = dis.readInt();
                    this.enemies[i].offsetY = dis.readInt();
                    this.enemies[i].direction = dis.readInt();
                    this.enemies[i].dirIndex = dis.readInt();
                    // speed is the one field enemies save beyond the player's twelve. It is read
                    // before setMode because saveGame writes it last in each enemy's block.
                    this.enemies[i].speed = dis.readInt();
                    this.enemies[i].setMode(this.enemies[i].mode, this.enemies[i].timer);
                }

                this.lives = dis.readByte();
                this.level = dis.readByte();
                this.score = dis.readInt();
                this.speedTimer = dis.readInt();
                this.dotsLeft = dis.readInt();
                this.comboCount = dis.readByte();
                this.ticks = dis.readInt();
                this.bonusState = dis.readInt();
                // A non-null pelletMap makes the later loadLevel keep these dots instead of
                // reading the level file's layout.
                this.pelletMap = new byte[2288];

                int xi;
                for (i = 0; i < 2288; ++i) {
                    this.pelletMap[i] = 0;
                }

                // Each column's pellets are stored as one bit per row
                for (xi = 2; xi < 43; ++xi) {
                    // Rows run from 2 to 50, giving 49 bits per long, with bit 0 for row 2.
                    // Worked: a long of 5 (bits 0 and 2) puts dots at rows 2 and 4 of that column.
                    // Cells outside columns 2..42 and rows 2..50 stay empty.
                    long bits = dis.readLong();
                    long mask = 1L;

                    for (int yi = 2; yi < 51; ++yi) {
                        if ((bits & mask) == mask) {
                            this.pelletMap[yi * 44 + xi] = 1;
                        }

                        mask <<= 1;
                    }
                }
            }

            dis.close();
            store.closeRecordStore();
            if (this.state != 4) {
                // loadLevel redraws the back buffer, and drawLevel recounts dotsLeft from
                // pelletMap, replacing the value just read.
                this.loadLevel(this.level);
            }
        } catch (Exception e) {
            return 1;
        }

        System.gc();
        return 0;
    }

    /**
     * Writes a single record, always record 1. It holds a state byte and, unless the state is 4,
     * the player (12 ints), each of the 5 enemies (13 ints, speed last), the counters and the
     * pellet bits. loadGame must read these in exactly the same order and widths. Failures are
     * ignored, and the store is still closed.
     */
    public final void saveGame() {
        RecordStore store = null;
        try {
            // The store is created if absent. loadGame opens the same name.
            store = RecordStore.openRecordStore("pelinTila", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(stream);

            dos.writeByte(this.state);
            if (this.state != 4) {
                dos.writeInt(this.player.targetX);
                dos.writeInt(this.player.targetY);
                dos.writeInt(this.player.tileX);
                dos.writeInt(this.player.tileY);
                dos.writeInt(this.player.mode);
                dos.writeInt(this.player.timer);
                dos.writeInt(this.player.pixelX);
                dos.writeInt(this.player.pixelY);
                dos.writeInt(this.player.offsetX);
                dos.writeInt(this.player.offsetY);
                dos.writeInt(this.player.direction);
                dos.writeInt(this.player.dirIndex);

                for (int i = 0; i < 5; ++i) {
                    dos.writeInt(this.enemies[i].targetX);
                    dos.writeInt(this.enemies[i].targetY);
                    dos.writeInt(this.enemies[i].tileX);
                    dos.writeInt(this.enemies[i].tileY);
                    dos.writeInt(this.enemies[i].mode);
                    dos.writeInt(this.enemies[i].timer);
                    dos.writeInt(this.enemies[i].pixelX);
                    dos.writeInt(this.enemies[i].pixelY);
                    dos.writeInt(this.enemies[i].offsetX);
                    dos.writeInt(this.enemies[i].offsetY);
                    dos.writeInt(this.enemies[i].direction);
                    dos.writeInt(this.enemies[i].dirIndex);
                    dos.writeInt(this.enemies[i].speed);
                }

                dos.writeByte(this.lives);
                dos.writeByte(this.level);
                dos.writeInt(this.score);
                dos.writeInt(this.speedTimer);
                dos.writeInt(this.dotsLeft);
                dos.writeByte(this.comboCount);
                dos.writeInt(this.ticks);
                dos.writeInt(this.bonusState);

                // Pack each column's pellets into one bit per row
                for (int col = 2; col < 43; ++col) {
                    long bits = 0L;
                    long mask = 1L;

                    for (int row = 2; row < 51; ++row) {
                        // Any nonzero cell sets its bit, so power pellets and bonus items are
                        // saved as plain dots. loadGame restores them as 1, and loadLevel then
                        // puts power pellets back at its fixed cells.
                        if (this.pelletMap[row * 44 + col] != 0) {
                            bits |= mask;
                        }

                        mask <<= 1;
                    }

                    dos.writeLong(bits);
                }
            }

            dos.close();
            byte[] bytes = stream.toByteArray();
            // The first save adds record 1 and later saves overwrite it, so this method keeps a
            // single record.
            if (store.getNextRecordID() == 1) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }

        System.gc();
    }

    /**
     * Draws a rounded box six lines plus 20 pixels tall and at most 220 wide, with three circles
     * below its left side. The last two lines use the small font.
     */
    public final void drawDialog(Graphics g, String title, String l1, String l2, String l3, String l4, String l5) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(255, 255, 255);
        // h is the bold medium font's height. It sets the box height and the line spacing, even
        // for the lines later drawn in the small font.
        int h = g.getFont().getHeight();
        int dw;
        if ((dw = this.screenWidth - 10) > 220) {
            dw = 220;
        }

        // Worked: with h = 15 the box is 110 tall and is centred vertically. On a 208-high screen,
        // wy = 104 - 55 = 49.
        int dh = h * 6 + 20;
        int wy = this.screenHeight / 2 - dh / 2;
        g.fillRoundRect(5, wy, dw, dh, 10, 10);
        g.fillArc(25, wy + dh + 2, 10, 10, 0, 360);
        g.fillArc(18, wy + dh + 9, 7, 7, 0, 360);
        g.fillArc(10, wy + dh + 14, 5, 5, 0, 360);
        g.setColor(0, 0, 0);
        g.drawString(title, this.screenWidth / 2, wy + 10, Graphics.HCENTER | Graphics.TOP);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(l1, this.screenWidth / 2, wy + 12 + h, Graphics.HCENTER | Graphics.TOP);
        g.drawString(l2, this.screenWidth / 2, wy + 12 + 2 * h, Graphics.HCENTER | Graphics.TOP);
        g.drawString(l3, this.screenWidth / 2, wy + 12 + 3 * h, Graphics.HCENTER | Graphics.TOP);
        int h2 = g.getFont().getHeight();
        // l4 sits 18 pixels below the top of l3, and l5 follows one small-font line later.
        g.drawString(l4, this.screenWidth / 2, wy + 30 + 3 * h, Graphics.HCENTER | Graphics.TOP);
        g.drawString(l5, this.screenWidth / 2, wy + 30 + 3 * h + h2, Graphics.HCENTER | Graphics.TOP);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    }

    /**
     * Fills tileMap for a level, fills pelletMap from the level file only when it is null, and
     * then redraws the back buffer. The file holds 2288 tile bytes followed by 41 longs of dot
     * bits, and the longs are read only on the null path.
     */
    public final void loadLevel(int levelNumber) {
        // Levels above 20 are reduced by 20 once, so level 23 uses the map and theme of level 3.
        if (levelNumber > 20) {
            levelNumber -= 20;
        }

        int theme;
        // Five levels share a theme. (levelNumber - 1) / 5 gives 0 to 3 for levels 1 to 20, and
        // themes 1 and 2 are swapped, so levels 6-10 use theme 2 and levels 11-15 use theme 1.
        if ((theme = (levelNumber - 1) / 5) == 1) {
            theme = 2;
        } else if (theme == 2) {
            theme = 1;
        }

        // The enemy count follows the level field, not the reduced levelNumber.
        if (this.level < 4) {
            this.enemyCount = 3;
        } else if (this.level < 7) {
            this.enemyCount = 4;
        } else {
            this.enemyCount = 5;
        }

        // The five maze files repeat: map = 1 + (levelNumber - 1) % 5, so levels 1, 6, 11 and 16
        // share map 1.
        int map = 1 + (levelNumber - 1) % 5;

        try {
            InputStream in = this.getClass().getResourceAsStream("/ldlong" + map);
            DataInputStream dis = new DataInputStream(in);
            // The old array is released and collection requested before the new one is allocated.
            this.tileMap = null;
            System.gc();
            this.tileMap = new byte[2288];

            int c;
            // The file is read row by row: 52 rows of 44 bytes each.
            for (int row = 0; row < 52; ++row) {
                for (c = 0; c < 44; ++c) {
                    byte tile = dis.readByte();

                    // Theme 3 reduces wall variety. 65-101 first become 64, then later checks
                    // override that: 80-83, 74 and 75 become 80; 72, 78 and 79 become 71; 76, 77,
                    // 94 and 95 keep their own value. Order matters because each check overwrites
                    // mapped. The result goes into tileMap, whose low bits movement also reads.
                    if (theme == 3) {
                        byte mapped = tile;

                        if (tile > 64 && tile < 102) {
                            mapped = 64;
                        }

                        if (tile >= 80 && tile <= 83) {
                            mapped = 80;
                        }

                        if (tile == 85 || tile == 84) {
                            mapped = 84;
                        }

                        if (tile == 72) {
                            mapped = 71;
                        }

                        if (tile == 74 || tile == 75) {
                            mapped = 80;
                        }

                        if (tile == 78 || tile == 79) {
                            mapped = 71;
                        }

                        if (tile == 76 || tile == 77) {
                            mapped = tile;
                        }

                        if (tile == 94 || tile == 95) {
                            mapped = tile;
                        }

                        tile = mapped;
                    }

                    // Theme 2 swaps a few wall pieces. 65-67, 88 and 89 become 64; 90 becomes 77,
                    // 91 becomes 76, 92 becomes 72, 93 becomes 71, 87 becomes 86, 69 becomes 68
                    // and 70 becomes 73. Themes 0 and 1 keep the file's bytes.
                    if (theme == 2) {
                        byte mapped = tile;

                        if (tile >= 65 && tile <= 67) {
                            mapped = 64;
                        }

                        if (tile == 90) {
                            mapped = 77;
                        }

                        if (tile == 91) {
                            mapped = 76;
                        }

                        if (tile == 92) {
                            mapped = 72;
                        }

                        if (tile == 93) {
                            mapped = 71;
                        }

                        if (tile == 87) {
                            mapped = 86;
                        }

                        if (tile >= 88 && tile <= 89) {
                            mapped = 64;
                        }

                        if (tile == 69) {
                            mapped = 68;
                        }

                        if (tile == 70) {
                            mapped = 73;
                        }

                        tile = mapped;
                    }

                    this.tileMap[row * 44 + c] = tile;
                }
            }

            // Restored-game path, where c walks the 52 rows and r the 44 columns. Power pellets
            // (3) and bonus values are put back only on cells that still hold a plain dot, because
            // saveGame stores every item as a dot.
            if (this.pelletMap != null) {
                for (c = 0; c < 52; ++c) {
                    for (int r = 0; r < 44; ++r) {
                        if (this.pelletMap[c * 44 + r] == 1) {
                            // Column 2, row 22 gets a power pellet in every map.
                            if (r == 2 && c == 22) {
                                this.pelletMap[c * 44 + r] = 3;
                            }

                            // Each map adds up to two more power pellets, some only below level 14
                            // or below level 6. Worked for map 1 at level 8: column 42 row 2
                            // qualifies, but column 42 row 40 does not.
                            if (map == 1) {
                                if (r == 42 && c == 2 && this.level < 14) {
                                    this.pelletMap[c * 44 + r] = 3;
                                }

                                if (r == 42 && c == 40 && this.level < 6) {
                                    this.pelletMap[c * 44 + r] = 3;
                                }
                            } else if (map == 2) {
                                if (r == 38 && c == 16 && this.level < 6) {
                                    this.pelletMap[c * 44 + r] = 3;
                                }

                                if (r == 42 && c == 48 && this.level < 14) {
                                    this.pelletMap[c * 44 + r] = 3;
                                }
                            } else if (map == 3) {
                                if (r == 26 && c == 48) {
                                    this.pelletMap[c * 44 + r] = 3;
                                }
                            } else if (map == 4) {
                                if (r == 42 && c == 5 && this.level < 14) {
                                    this.pelletMap[c * 44 + r] = 3;
                                }

                                if (r == 2 && c == 50 && this.level < 6) {
                                    this.pelletMap[c * 44 + r] = 3;
                                }
                            } else if (map == 5) {
                                if (r == 40 && c == 8 && this.level < 14) {
                                    this.pelletMap[c * 44 + r] = 3;
                                }

                                if (r == 2 && c == 50 && this.level < 6) {
                                    this.pelletMap[c * 44 + r] = 3;
                                }
                            }

                            // Row 34, columns 29 to 32 are the cells update uses for bonus items
                            // (indexes 1525 to 1528). A restored dot there becomes the matching
                            // item value.
                            if (r == 32 && c == 34) {
                                this.pelletMap[c * 44 + r] = 4;
                            } else if (r == 29 && c == 34) {
                                this.pelletMap[c * 44 + r] = 8;
                            } else if (r == 30 && c == 34) {
                                this.pelletMap[c * 44 + r] = 16;
                            } else if (r == 31 && c == 34) {
                                this.pelletMap[c * 44 + r] = 32;
                            }
                        }
                    }
                }
            }

            // Fresh path: unpacks the level file's dot bits the same way loadGame does. It places
            // power pellets at the same cells as the restored path, but here they are set whether
            // or not the cell had a dot.
            if (this.pelletMap == null) {
                this.pelletMap = null;
                System.gc();
                this.pelletMap = new byte[2288];

                int xi;
                for (xi = 0; xi < 2288; ++xi) {
                    this.pelletMap[xi] = 0;
                }

                for (xi = 2; xi < 43; ++xi) {
                    long bits = dis.readLong();
                    long mask = 1L;

                    for (int row = 2; row < 51; ++row) {
                        if ((bits & mask) == mask) {
                            this.pelletMap[row * 44 + xi] = 1;
                        }

                        if (xi == 2 && row == 22) {
                            this.pelletMap[row * 44 + xi] = 3;
                        }

                        if (map == 1) {
                            if (xi == 42 && row == 2 && this.level < 14) {
                                this.pelletMap[row * 44 + xi] = 3;
                            }

                            if (xi == 42 && row == 40 && this.level < 6) {
                                this.pelletMap[row * 44 + xi] = 3;
                            }
                        } else if (map == 2) {
                            if (xi == 38 && row == 16 && this.level < 6) {
                                this.pelletMap[row * 44 + xi] = 3;
                            }

                            if (xi == 42 && row == 48 && this.level < 14) {
                                this.pelletMap[row * 44 + xi] = 3;
                            }
                        } else if (map == 3) {
                            if (xi == 26 && row == 48) {
                                this.pelletMap[row * 44 + xi] = 3;
                            }
                        } else if (map == 4) {
                            if (xi == 42 && row == 5 && this.level < 14) {
                                this.pelletMap[row * 44 + xi] = 3;
                            }

                            if (xi == 2 && row == 50 && this.level < 6) {
                                this.pelletMap[row * 44 + xi] = 3;
                            }
                        } else if (map == 5) {
                            if (xi == 40 && row == 8 && this.level < 14) {
                                this.pelletMap[row * 44 + xi] = 3;
                            }

                            if (xi == 2 && row == 50 && this.level < 6) {
                                this.pelletMap[row * 44 + xi] = 3;
                            }
                        }

                        mask <<= 1;
                    }
                }
            }

            // Any open or read error is swallowed, leaving whatever was filled so far, and
            // drawLevel still runs below.
            in.close();
        } catch (Exception e) {
        }

        this.drawLevel(this.bufferGraphics, theme);
        System.gc();
    }

    /**
     * Takes a life and resets the actors. While lives stays at 0 or more, play continues in state
     * 1 with a floating message. Dropping below 0 ends the game in state 4 instead.
     */
    public final void loseLife() {
        --this.lives;
        if (this.lives >= 0) {
            this.player.reset();

            for (int i = 0; i < 5; ++i) {
                this.enemies[i].reset();
            }

            this.state = 1;
            this.ticks = 0;
            this.bonusState = 0;
            this.textTimer = 40;
            this.textX = 45;
            this.textY = 55;
            this.message = null;
            System.gc();
            if (this.lives == 0) {
                this.message = "Last Laffy Up!";
            } else {
                // The message adds one to lives, so lives of 2 reads "3 lives left". At 0 the
                // last-life message is shown instead.
                this.message = (this.lives + 1) + " lives left";
            }
        } else {
            this.state = 4;
            this.ticks = 0;
            this.bonusState = 0;
        }

        System.gc();
    }

    /**
     * Draws one bonus icon onto the back buffer at its fixed spot near row 34. Clip origin minus
     * draw origin gives the icon's place in the sprite sheet: type 4 comes from x 137, y 16 (124 +
     * 13, 132 - 116). Any other value draws nothing.
     */
    public final void drawBonusIcon(int type) {
        switch (type) {
            case 4:
                this.bufferGraphics.setClip(124, 132, 12, 12);
                this.bufferGraphics.drawImage(this.spriteSheet, -13, 116, Graphics.LEFT | Graphics.TOP);
                return;
            case 8:
                this.bufferGraphics.setClip(112, 132, 12, 12);
                this.bufferGraphics.drawImage(this.spriteSheet, -37, 116, Graphics.LEFT | Graphics.TOP);
                return;
            case 16:
                this.bufferGraphics.setClip(116, 132, 11, 12);
                this.bufferGraphics.drawImage(this.spriteSheet, -45, 116, Graphics.LEFT | Graphics.TOP);
                return;
            case 32:
                this.bufferGraphics.setClip(120, 132, 15, 12);
                this.bufferGraphics.drawImage(this.spriteSheet, -52, 116, Graphics.LEFT | Graphics.TOP);
                break;
            default:
                break;
        }
    }

    /**
     * Called once per frame by run while not paused. It ends the level when no dots remain, places
     * and removes the timed bonus item in state 1, loads the next level in state 2, and pauses in
     * state 4. ticks counts frames since it was last reset.
     */
    public final void update() {
        ++this.ticks;
        if (this.state == 1) {
            // Setting state 2 here lets the state-2 block below advance the level in this same
            // call.
            if (this.dotsLeft <= 0) {
                this.state = 2;
                this.ticks = 0;
            } else {
                int sel;
                // Spawn a random bonus item after a while
                if (this.ticks > 700 && this.bonusState == 0) {
                    this.bonusState = 1;
                    this.ticks = 0;
                    // Cases 0 and 3 give the 750-point item, 1 and 4 the 1500-point item, and 5
                    // the speed item. Case 2 gives the extra life only with fewer than 2 lives on
                    // a level divisible by 3, and the 750-point item otherwise. Math.abs of
                    // Integer.MIN_VALUE stays negative, so its remainder matches no case and
                    // nothing is placed.
                    sel = Math.abs(this.rng.nextInt()) % 6;
                    switch (sel) {
                        case 0:
                            this.drawBonusIcon(4);
                            // 1528 is row 34, column 32 (34 * 44 + 32); the other items use
                            // columns 29 to 31 of that row. The icon is drawn straight into the
                            // back buffer, so it shows without a full redraw.
                            this.pelletMap[1528] = 4;
                            break;
                        case 1:
                            this.drawBonusIcon(8);
                            this.pelletMap[1525] = 8;
                            break;
                        case 2:
                            if (this.lives < 2 && this.level % 3 == 0) {
                                this.drawBonusIcon(16);
                                this.pelletMap[1526] = 16;
                                break;
                            }

                            this.drawBonusIcon(4);
                            this.pelletMap[1528] = 4;
                            break;
                        case 3:
                            this.drawBonusIcon(4);
                            this.pelletMap[1528] = 4;
                            break;
                        case 4:
                            this.drawBonusIcon(8);
                            this.pelletMap[1525] = 8;
                            break;
                        case 5:
                            this.drawBonusIcon(32);
                            this.pelletMap[1527] = 32;
                            break;
                        default:
                            break;
                    }
                }

                // Remove the bonus item again
                if (this.ticks > 100 && this.bonusState == 1) {
                    this.pelletMap[1528] = 0;
                    this.pelletMap[1525] = 0;
                    this.pelletMap[1526] = 0;
                    this.pelletMap[1527] = 0;
                    this.ticks = 0;
                    this.bonusState = 0;
                    this.repaintRegion(112, 132, 28, 12);
                }
            }
        }

        // paused stops the loop from calling update again, so the level advances once, until
        // a direction key sets state 1.
        if (this.state == 2) {
            this.textTimer = 0;
            this.paused = true;
            // The Well done dialog reads this incremented level, so it names level - 1 as passed.
            // A null pelletMap makes loadLevel read the new level's dots.
            ++this.level;
            this.pelletMap = null;
            this.loadLevel(this.level);
            this.player.reset();

            for (int i = 0; i < 5; ++i) {
                this.enemies[i].reset();
            }
        }

        // Game over stops updates, and the next key press returns to the menu.
        if (this.state == 4) {
            this.paused = true;
        }

    }

    /**
     * Called when the canvas is hidden. Play stays paused afterwards, and the next paint redraws
     * the whole screen background.
     */
    public final void hideNotify() {
        this.paused = true;
        this.backgroundDirty = true;
    }

    /**
     * Three raw key codes open the menu at any time, and in game over any key does. When paused, a
     * direction key resumes play, moving state 0 or 2 to 1. Otherwise a direction key becomes the
     * player's requested direction.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == -7 || keyCode == -5) {
            this.paused = true;
            this.menu.init(this.midlet);
            this.midlet.showScreen(this.menu);
        }

        if (this.state == 4) {
            this.paused = true;
            this.menu.init(this.midlet);
            this.midlet.showScreen(this.menu);
        }

        int gameAction = this.getGameAction(keyCode);
        // A resuming key only unpauses; the player's direction is set by the next press.
        if (this.paused && (gameAction == LEFT || gameAction == RIGHT || gameAction == UP || gameAction == DOWN)) {
            if (this.state == 0) {
                this.state = 1;
            }

            if (this.state == 2) {
                this.state = 1;
            }

            this.paused = false;
            this.canDraw = true;
        } else {
            // Mode 4 is the mode an enemy's touch puts the player in, and steering is ignored
            // while it lasts. The request waits in direction until updateActor finds a cell that
            // allows it.
            if (this.player.mode != 4) {
                switch (gameAction) {
                    case UP:
                        this.player.direction = 1;
                        break;
                    case LEFT:
                        this.player.direction = 4;
                        break;
                    case RIGHT:
                        this.player.direction = 8;
                        break;
                    case DOWN:
                        this.player.direction = 2;
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Assigning a new thread makes any running loop see a different gameThread and exit at its
     * next check. rng is also replaced.
     */
    public final synchronized void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
        this.rng = new Random();
    }

    /**
     * Halts an actor at a cell it cannot leave in its current direction dirIndex. The cell tested
     * is the one under the sprite's centre. If that cell lacks the direction's bit, the moving
     * axis snaps down to the cell boundary and its step is zeroed.
     */
    public final void stopAtWall(Monster m) {
        switch (m.dirIndex) {
            case 1:
                // Positions use 256 units per pixel and cells are 4 pixels, so >> 10 gives a cell
                // index. Adding 2048 (8 pixels) samples the centre of the 16-pixel sprite. Worked:
                // targetX 10240 (pixel 40) gives cell (10240 + 2048) >> 10 = 12.
                if ((this.tileMap[(m.targetX + 2048 >> 10) + (m.targetY + 2048 >> 10) * 44] & 1) != 1) {
                    // & -1024 clears the low 10 bits, rounding down to a multiple of 1024. Worked:
                    // 10500 becomes 10240.
                    m.targetY &= -1024;
                    m.offsetY = 0;
                }
                break;
            case 2:
                if ((this.tileMap[(m.targetX + 2048 >> 10) + (m.targetY + 2048 >> 10) * 44] & 2) != 2) {
                    m.targetY &= -1024;
                    m.offsetY = 0;
                }
                break;
            case 4:
                if ((this.tileMap[(m.targetX + 2048 >> 10) + (m.targetY + 2048 >> 10) * 44] & 4) != 4) {
                    m.targetX &= -1024;
                    m.offsetX = 0;
                }
                break;
            case 8:
                if ((this.tileMap[(m.targetX + 2048 >> 10) + (m.targetY + 2048 >> 10) * 44] & 8) != 8) {
                    m.targetX &= -1024;
                    m.offsetX = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs a 44 ms frame (about 23 per second), subtracting the work time from the wait; a frame
     * that runs over only yields. Nothing updates while paused.
     */
    public final void run() {
        // Frame loop. update changes game state, and repaint asks the system to call paint, which
        // is where actors actually move.
        Thread thread = Thread.currentThread();

        try {
            while (thread == this.gameThread) {
                long time = System.currentTimeMillis();
                if (!this.paused) {
                    this.update();
                    this.repaint();
                }

                time = System.currentTimeMillis() - time;
                if (time < 44L) {
                    // wait must hold this object's monitor. It sleeps for the rest of the 44 ms,
                    // for example 30 ms after 14 ms of work.
                    synchronized (this) {
                        this.wait(44L - time);
                    }
                } else {
                    Thread.yield();
                }
            }

        } catch (InterruptedException e) {
        }
    }

    /**
     * Besides drawing, this moves actors and resolves collisions, so game speed follows the paint
     * rate. While paused, it shows only the back buffer and the dialog for the current
     * state.
     */
    public final void paint(Graphics g) {
        // drawLevel clears canDraw while rebuilding the back buffer, so the half-built maze is not
        // shown.
        if (this.canDraw) {
            if (this.backgroundDirty) {
                int sw = this.getWidth();
                int sh = this.getHeight();
                g.setClip(0, 0, sw, sh);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, sw, sh);
                // On screens larger than the maze, the canvas gets a background pattern behind the
                // maze. Each 8 by 8 cell shows the first or second 8-pixel column of tileImage,
                // switching every 16 pixels on each axis to form a checker. drawLevel must already
                // have loaded tileImage.
                if ((sw > 176 || sh > 208) && this.tileImage != null) {
                    for (int tileY = 0; tileY < sh / 4; ++tileY) {
                        for (int tileX = 0; tileX < sw / 4; ++tileX) {
                            g.setClip(tileX * 8, tileY * 8, 8, 8);
                            if (tileY % 4 < 2) {
                                if (tileX % 4 < 2) {
                                    g.drawImage(this.tileImage, tileX * 8, tileY * 8, Graphics.LEFT | Graphics.TOP);
                                } else {
                                    g.drawImage(this.tileImage, tileX * 8 - 8, tileY * 8, Graphics.LEFT | Graphics.TOP);
                                }
                            } else if (tileX % 4 < 2) {
                                g.drawImage(this.tileImage, tileX * 8 - 8, tileY * 8, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawImage(this.tileImage, tileX * 8, tileY * 8, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                }

                this.backgroundDirty = false;
            }

            // Play path: camera first, then the back buffer, then the actors, then the floating
            // text, all within this paint call.
            if (!this.paused) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                // The camera centres the player's top-left pixel on screen, clamped to
                // 0..maxScroll. Worked with a 128-wide screen (halfWidth 64, maxScrollX 48):
                // player pixel 100 gives cameraX 36, and pixel 130 gives 66, clamped to 48.
                if (this.scrollXEnabled) {
                    if (this.player.targetX >> 8 <= this.halfWidth) {
                        this.cameraX = 0;
                    } else if (this.player.targetX >> 8 > this.halfWidth) {
                        this.cameraX = (this.player.targetX >> 8) - this.halfWidth;
                        if (this.cameraX >= this.maxScrollX) {
                            this.cameraX = this.maxScrollX;
                        }
                    }
                }

                if (this.scrollYEnabled) {
                    if (this.player.targetY >> 8 <= this.halfHeight) {
                        this.cameraY = 0;
                    } else if (this.player.targetY >> 8 > this.halfHeight) {
                        this.cameraY = (this.player.targetY >> 8) - this.halfHeight;
                        if (this.cameraY >= this.maxScrollY) {
                            this.cameraY = this.maxScrollY;
                        }
                    }
                }

                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.drawImage(this.backBuffer, -this.cameraX, -this.cameraY, Graphics.LEFT | Graphics.TOP);
                // Each actor moves in the same order. update runs first, then stopAtWall halts it
                // at a blocked cell. offsetX and offsetY are then added to the position, and
                // updateActor eats, picks a direction and sets the next step.
                this.player.update();
                this.stopAtWall(this.player);
                this.player.targetX += this.player.offsetX;
                this.player.targetY += this.player.offsetY;
                this.updateActor(this.player);

                for (int i = 0; i < this.enemyCount; ++i) {
                    this.enemies[i].update();
                    // Enemies outside modes 2 and 3 face the player: frame 0 when the player is to
                    // the right, and frame 4 otherwise.
                    if (this.enemies[i].mode != 2 && this.enemies[i].mode != 3) {
                        if (this.player.targetX > this.enemies[i].targetX) {
                            this.enemies[i].frame = 0;
                        } else {
                            this.enemies[i].frame = 4;
                        }
                    }

                    this.stopAtWall(this.enemies[i]);
                    this.enemies[i].targetX += this.enemies[i].offsetX;
                    this.enemies[i].targetY += this.enemies[i].offsetY;
                    int spriteX = this.enemies[i].targetX >> 8;
                    int spriteY = this.enemies[i].targetY >> 8;
                    // Drawing is skipped when the 16 by 16 sprite is wholly off screen, but
                    // movement, collision and direction choice below still run.
                    if (spriteX - this.cameraX < this.screenWidth && spriteY - this.cameraY < this.screenHeight
                            && spriteX - this.cameraX + 16 > 0 && spriteY - this.cameraY + 16 > 0) {
                        if (this.enemies[i].mode != 2) {
                            int frameIndex = 0;
                            // Mode 1 uses columns 6 and 7. Mode 3 shows the kind's column while
                            // frame is below 4 and column 6 otherwise. Other modes use the kind's
                            // pair of columns. (kind - 1) * 2 % 6 gives 0, 2, 4, 0, 2 for kinds 1
                            // to 5, so kinds 4 and 5 reuse the look of kinds 1 and 2.
                            if (this.enemies[i].mode == 1) {
                                if (this.enemies[i].frame == 0) {
                                    frameIndex = 6;
                                } else {
                                    frameIndex = 7;
                                }
                            } else if (this.enemies[i].mode == 3) {
                                if (this.enemies[i].frame < 4) {
                                    frameIndex = (this.enemies[i].kind - 1) * 2 % 6;
                                } else {
                                    frameIndex = 6;
                                }
                            } else if (this.enemies[i].frame == 0) {
                                frameIndex = (this.enemies[i].kind - 1) * 2 % 6;
                            } else {
                                frameIndex = 1 + (this.enemies[i].kind - 1) * 2 % 6;
                            }

                            g.setClip(0, 0, this.screenWidth, this.screenHeight);
                            g.clipRect(spriteX - this.cameraX, spriteY - this.cameraY, 16, 16);
                            // Enemy sprites sit in the sheet's second 16-pixel row, hence the - 16
                            // on y.
                            g.drawImage(this.spriteSheet, spriteX - this.cameraX - 16 * frameIndex, spriteY - this.cameraY - 16, Graphics.LEFT | Graphics.TOP);
                        } else {
                            // Mode 2 draws a shrinking figure chosen by frame. It is 16 wide for
                            // frames 0-1, 12 wide with inset 2 for frames 2-3, 8 wide with inset 4
                            // for frames 4-5, and 12 wide again from 6 on. Each size comes from
                            // its own sheet column near x 187, 192 or 203.
                            int inset = 0;
                            if (this.enemies[i].frame < 2) {
                                inset = 0;
                            } else if (this.enemies[i].frame < 4) {
                                inset = 2;
                            } else if (this.enemies[i].frame < 6) {
                                inset = 4;
                            } else {
                                inset = 2;
                            }

                            g.setClip(0, 0, this.screenWidth, this.screenHeight);
                            if (inset == 0) {
                                g.clipRect(inset + spriteX - this.cameraX, inset + spriteY - this.cameraY, 16, 16);
                                g.drawImage(this.spriteSheet, inset + spriteX - this.cameraX - 187, inset + spriteY - this.cameraY - 16, Graphics.LEFT | Graphics.TOP);
                            }

                            if (inset == 2) {
                                g.clipRect(inset + spriteX - this.cameraX, inset + spriteY - this.cameraY, 12, 16);
                                g.drawImage(this.spriteSheet, inset + spriteX - this.cameraX - 192, inset + spriteY - this.cameraY, Graphics.LEFT | Graphics.TOP);
                            }

                            if (inset == 4) {
                                g.clipRect(inset + spriteX - this.cameraX, inset + spriteY - this.cameraY, 8, 16);
                                g.drawImage(this.spriteSheet, inset + spriteX - this.cameraX - 203, inset + spriteY - this.cameraY - 16, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }

                    this.updateActor(this.enemies[i]);
                    // A hit is any pair of positions closer than 1024 units (4 pixels, one cell)
                    // on both axes.
                    if (this.player.targetX - this.enemies[i].targetX < 1024 && this.player.targetX - this.enemies[i].targetX > -1024
                            && this.player.targetY - this.enemies[i].targetY < 1024 && this.player.targetY - this.enemies[i].targetY > -1024) {
                        if (this.enemies[i].mode == 1 || this.enemies[i].mode == 3) {
                            this.enemies[i].setMode(2, 0);
                            ++this.comboCount;
                            if (this.comboCount > 5) {
                                this.comboCount = 5;
                            }

                            this.textTimer = 40;
                            // + 2048 >> 8 places the text 8 pixels right of and below the sprite's
                            // top-left corner, adjusted for the camera.
                            this.textX = -this.cameraX + (this.player.targetX + 2048 >> 8);
                            this.textY = -this.cameraY + (this.player.targetY + 2048 >> 8);
                            this.message = null;
                            System.gc();
                            // Each enemy eaten in a row doubles the award. 200 << (comboCount - 1)
                            // gives 200, 400, 800 and 1600, then 3200 for the fifth and every
                            // later one, because the count stops at 5.
                            this.score += 200 << this.comboCount - 1;
                            this.message = "+" + (200 << this.comboCount - 1);
                        }

                        // An enemy in mode 0 puts the player in mode 4 for 45, unless the player
                        // is already in it, and cancels any speed boost. No life is taken here.
                        if (this.enemies[i].mode == 0 && this.player.mode != 4) {
                            this.player.setMode(4, 45);
                            this.textTimer = 30;
                            this.textX = -this.cameraX + (this.player.targetX + 2048 >> 8);
                            this.textY = -this.cameraY + (this.player.targetY + 2048 >> 8);
                            this.message = null;
                            System.gc();
                            this.message = "OUCH!";
                            this.speedTimer = 0;
                        }
                    }
                }

                // The player is drawn after the enemies, so it appears above them. In mode 4 the
                // sheet column comes straight from activePattern. Otherwise three columns per
                // facing are added: facing left (1) with pattern 2 uses column 5.
                if (this.player.mode == 4) {
                    g.setClip((this.player.targetX >> 8) - this.cameraX, (this.player.targetY >> 8) - this.cameraY, 16, 16);
                    g.drawImage(this.spriteSheet, (this.player.targetX >> 8) - this.cameraX - 16 * this.player.activePattern[this.player.frame], (this.player.targetY >> 8) - this.cameraY, Graphics.LEFT | Graphics.TOP);
                } else {
                    switch (this.player.dirIndex) {
                        case 1:
                            this.facing = 2;
                            break;
                        case 2:
                            this.facing = 3;
                            break;
                        case 4:
                            this.facing = 1;
                            break;
                        case 8:
                            this.facing = 0;
                            break;
                        default:
                            break;
                    }

                    g.setClip((this.player.targetX >> 8) - this.cameraX, (this.player.targetY >> 8) - this.cameraY, 16, 16);
                    g.drawImage(this.spriteSheet, (this.player.targetX >> 8) - this.cameraX - 16 * (this.player.activePattern[this.player.frame] + this.facing * 3), (this.player.targetY >> 8) - this.cameraY, Graphics.LEFT | Graphics.TOP);
                }

                // The message is drawn over everything and rises one pixel per frame until
                // textTimer runs out.
                if (this.textTimer > 0) {
                    g.setColor(255, 255, 0);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.drawString(this.message, this.textX, this.textY, Graphics.LEFT | Graphics.TOP);
                    --this.textTimer;
                    --this.textY;
                }
            } else {
                // Paused path: no actor moves, and the frozen maze is shown with the dialog for
                // the current state.
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (this.backBuffer != null) {
                    g.drawImage(this.backBuffer, -this.cameraX, -this.cameraY, Graphics.LEFT | Graphics.TOP);
                }

                if (this.state == 4) {
                    String highScoreLine = null;
                    // highScoreMark is the menu's high score when this game started.
                    if (this.score > this.highScoreMark) {
                        highScoreLine = "That's a new HIGH SCORE!";
                        // A new high score is copied to the menu together with the level reached.
                        this.menu.highScore = this.score;
                        this.menu.level = this.level;
                    } else {
                        highScoreLine = " ";
                    }

                    this.drawDialog(g, "Game Over!", "You made it to level " + this.level, "and scored " + this.score, highScoreLine, "Press any key", "to continue");
                } else if (this.state == 1) {
                    this.drawDialog(g, "PAUSED", "You're on level " + this.level, "Score is " + this.score, " ", "Press Up,Down,Left", "or Right to continue");
                } else if (this.state == 0) {
                    this.drawDialog(g, "Get Ready!", " ", "Level " + this.level, " ", "Press Up,Down,Left", "or Right to continue");
                } else if (this.state == 2) {
                    this.drawDialog(g, "Well done!", "You passed level " + (this.level - 1), "Now, get ready for", "LEVEL " + this.level, "Press Up,Down,Left", "or Right to continue");
                }
            }

        }
    }

    /**
     * Per-frame move logic for one actor, run after its position changed. It finds the cell under
     * the sprite centre and lets enemies choose a direction. It lets the player eat what the cell
     * holds, then turns a pending direction request into a step at the speed for the actor's kind
     * and mode.
     */
    public final void updateActor(Monster m) {
        m.tileX = m.targetX + 2048 >> 10;
        m.tileY = m.targetY + 2048 >> 10;
        int index = m.tileX + m.tileY * 44;
        byte tile = this.tileMap[index];
        if (m.kind > 0) {
            // For enemies, speed counts down once per frame while positive. chooseDirection runs
            // only at zero or below, and receives the current cell's tile value.
            if (m.speed <= 0) {
                m.chooseDirection(tile);
            } else if (m.speed > 0) {
                --m.speed;
            }
        }

        // Only the player collects pellets and bonus items
        if (m.kind == 0 && m.mode != 4 && this.pelletMap[index] != 0) {
            // A dot means one fewer left and 10 points, and its 3 by 3 spot in the back buffer is
            // repainted with background.
            if ((this.pelletMap[index] & 1) == 1) {
                --this.dotsLeft;
                this.score += 10;
                this.repaintRegion(m.tileX * 4, m.tileY * 4, 3, 3);
            }

            // A power pellet also restores a 9 by 9 area around the cell; as value 3 with a dot it
            // is worth 110 in total. Enemies in mode 0 turn around and enter mode 1, and the combo
            // restarts.
            if ((this.pelletMap[index] & 2) == 2) {
                this.repaintRegion(m.tileX * 4 - 3, m.tileY * 4 - 3, 9, 9);
                this.score += 100;

                for (int i = 0; i < this.enemyCount; ++i) {
                    if (this.enemies[i].mode == 0) {
                        // A negative dirIndex means no current direction. Otherwise the step is
                        // negated and the direction is swapped through oppositeDir, so 4 (left)
                        // becomes 8.
                        if (this.enemies[i].dirIndex > -1) {
                            this.enemies[i].offsetX = -this.enemies[i].offsetX;
                            this.enemies[i].offsetY = -this.enemies[i].offsetY;
                            this.enemies[i].dirIndex = this.oppositeDir[this.enemies[i].dirIndex];
                        }

                        int fearIndex;
                        // Worked: level 3 uses fearTimes[2] = 240, and every level from 16 up uses
                        // index 15.
                        if ((fearIndex = this.level - 1) < 0) {
                            fearIndex = 0;
                        }

                        if (fearIndex > 15) {
                            fearIndex = 15;
                        }

                        this.enemies[i].setMode(1, this.fearTimes[fearIndex]);
                        this.comboCount = 0;
                    }
                }

                this.textTimer = 40;
                this.textX = -this.cameraX + (this.player.targetX + 2048 >> 8);
                this.textY = -this.cameraY + (this.player.targetY + 2048 >> 8);
                this.message = null;
                System.gc();
                this.message = "POWER UP!";
            }

            // Bonus values are matched exactly, so each applies only on a cell holding that value
            // alone. Each one restores its icon area and shows its reward.
            if (this.pelletMap[index] == 4) {
                this.score += 750;
                this.repaintRegion(124, 132, 16, 12);
                this.textTimer = 40;
                this.textX = -this.cameraX + (this.player.targetX + 2048 >> 8);
                this.textY = -this.cameraY + (this.player.targetY + 2048 >> 8);
                this.message = null;
                System.gc();
                this.message = "+750";
            } else if (this.pelletMap[index] == 8) {
                this.score += 1500;
                this.repaintRegion(112, 132, 16, 12);
                this.textTimer = 40;
                this.textX = -this.cameraX + (this.player.targetX + 2048 >> 8);
                this.textY = -this.cameraY + (this.player.targetY + 2048 >> 8);
                this.message = null;
                System.gc();
                this.message = "+1500";
            } else if (this.pelletMap[index] == 16) {
                // Adds a life without any score.
                ++this.lives;
                this.repaintRegion(116, 132, 16, 12);
                this.textTimer = 40;
                this.textX = -this.cameraX + (this.player.targetX + 2048 >> 8);
                this.textY = -this.cameraY + (this.player.targetY + 2048 >> 8);
                this.message = null;
                System.gc();
                this.message = "+1UP";
            }

            if (this.pelletMap[index] == 32) {
                this.speedTimer = 320;
                this.textTimer = 40;
                this.textX = -this.cameraX + (this.player.targetX + 2048 >> 8);
                this.textY = -this.cameraY + (this.player.targetY + 2048 >> 8);
                this.message = null;
                System.gc();
                this.message = "SPEED UP!";
                this.repaintRegion(120, 132, 16, 12);
            }

            // Whatever the cell held is now gone, so each item is collected once.
            this.pelletMap[index] = 0;
        }

        // The player moves at 700, or 1000 while speedTimer runs. Enemies use kindSpeeds[kind]
        // plus 32 per level above 1, capped at 640, so kind 3 on level 5 gets 320 + 128 = 448.
        // Mode 1 forces 500 (576 after level 7) and mode 2 forces 768, for any actor.
        this.moveSpeed = 700;
        if (m.kind > 0) {
            this.moveSpeed = this.kindSpeeds[m.kind] + (this.level - 1) * 32;
            if (this.moveSpeed > 640) {
                this.moveSpeed = 640;
            }
        } else if (this.speedTimer > 0) {
            --this.speedTimer;
            this.moveSpeed = 1000;
        }

        if (m.mode == 1) {
            this.moveSpeed = 500;
            if (this.level > 7) {
                this.moveSpeed = 576;
            }
        }

        if (m.mode == 2) {
            this.moveSpeed = 768;
        }

        // direction holds a requested turn, applied only when the cell's bit for it is set. It
        // then becomes dirIndex, the request is cleared to -1, and the other axis snaps to the
        // cell grid. A blocked request stays pending and is retried every frame.
        switch (m.direction) {
            case 1:
                if ((tile & 1) == 1) {
                    m.setStep(0, -this.moveSpeed);
                    m.dirIndex = m.direction;
                    m.direction = -1;
                    m.targetX &= -1024;
                }
                break;
            case 2:
                if ((tile & 2) == 2) {
                    m.setStep(0, this.moveSpeed);
                    m.dirIndex = m.direction;
                    m.direction = -1;
                    m.targetX &= -1024;
                }
                break;
            case 4:
                if ((tile & 4) == 4) {
                    m.setStep(-this.moveSpeed, 0);
                    m.dirIndex = m.direction;
                    m.direction = -1;
                    m.targetY &= -1024;
                }
                break;
            case 8:
                if ((tile & 8) == 8) {
                    m.setStep(this.moveSpeed, 0);
                    m.dirIndex = m.direction;
                    m.direction = -1;
                    m.targetY &= -1024;
                }
                break;
            // 16 stops the actor without clearing the request.
            case 16:
                m.setStep(0, 0);
                break;
            default:
                break;
        }

    }

    // Restores the background tiles over the given area of the back buffer
    private final void repaintRegion(int x, int y, int w, int h) {
        int py;
        int px;
        // Covers every 4-pixel block the area touches, starting from x and y rounded down to a
        // multiple of 4. The background column is chosen with the same 32-pixel checker as
        // drawLevel. Worked: x 112 and w 28 repaint blocks at x 112 to 136.
        if (w > 4) {
            for (py = 4 * (y / 4); py < y + h; py += 4) {
                for (px = 4 * (x / 4); px < x + w; px += 4) {
                    this.bufferGraphics.setClip(px, py, 4, 4);
                    if (py % 32 < 16) {
                        if (px % 32 < 16) {
                            this.bufferGraphics.drawImage(this.tileImage, px, py, Graphics.LEFT | Graphics.TOP);
                        } else {
                            this.bufferGraphics.drawImage(this.tileImage, px - 8, py, Graphics.LEFT | Graphics.TOP);
                        }
                    } else if (px % 32 < 16) {
                        this.bufferGraphics.drawImage(this.tileImage, px - 8, py, Graphics.LEFT | Graphics.TOP);
                    } else {
                        this.bufferGraphics.drawImage(this.tileImage, px, py, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        } else {
            // Areas 4 or fewer pixels wide, such as a 3 by 3 dot, repaint only the single 4 by 4
            // block holding x, y.
            py = 4 * (y / 4);
            px = 4 * (x / 4);
            this.bufferGraphics.setClip(px, py, 4, 4);
            if (py % 32 < 16) {
                if (px % 32 < 16) {
                    this.bufferGraphics.drawImage(this.tileImage, px, py, Graphics.LEFT | Graphics.TOP);
                } else {
                    this.bufferGraphics.drawImage(this.tileImage, px - 8, py, Graphics.LEFT | Graphics.TOP);
                }
            } else if (px % 32 < 16) {
                this.bufferGraphics.drawImage(this.tileImage, px - 8, py, Graphics.LEFT | Graphics.TOP);
            } else {
                this.bufferGraphics.drawImage(this.tileImage, px, py, Graphics.LEFT | Graphics.TOP);
            }
        }

    }

    /**
     * Rebuilds the back buffer for a level: background pattern, wall pieces from tileMap, then
     * dots, power pellets and bonus items from pelletMap. It counts dots into dotsLeft on the way.
     * tileMap and pelletMap must be filled first.
     */
    public final void drawLevel(Graphics g, int theme) {
        this.canDraw = false;
        this.tileImage = null;
        System.gc();

        try {
            this.tileImage = Image.createImage("/s" + (theme + 1) + ".png");
        } catch (Exception e) {
            // Without the theme image the application exits.
            System.exit(0);
        }

        int r;
        int c;
        // 32 by 32 cells of 8 pixels cover 256 by 256, more than the 176 by 208 buffer. They use
        // the same checker pattern that paint uses on larger screens.
        for (r = 0; r < 32; ++r) {
            for (c = 0; c < 32; ++c) {
                g.setClip(c * 8, r * 8, 8, 8);
                if (r % 4 < 2) {
                    if (c % 4 < 2) {
                        g.drawImage(this.tileImage, c * 8, r * 8, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawImage(this.tileImage, c * 8 - 8, r * 8, Graphics.LEFT | Graphics.TOP);
                    }
                } else if (c % 4 < 2) {
                    g.drawImage(this.tileImage, c * 8 - 8, r * 8, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(this.tileImage, c * 8, r * 8, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        this.dotsLeft = 0;

        byte idx;
        for (r = 0; r < 52; ++r) {
            for (c = 0; c < 44; ++c) {
                // Wall pieces are 8 by 8 but placed on the 4-pixel cell grid, so each overlaps its
                // neighbours. Value v comes from x = 20 + (v - 64) * 8 in tileImage, so 64 comes
                // from x 20 and 65 from x 28.
                if ((idx = this.tileMap[r * 44 + c]) >= 64 && idx < 102) {
                    g.setClip(c * 4, r * 4, 8, 8);
                    g.drawImage(this.tileImage, c * 4 - (20 + (idx - 64) * 8), r * 4, Graphics.LEFT | Graphics.TOP);
                }

                // idx still holds this cell's tile byte here. 102 and 103 draw the top or bottom 4
                // by 4 half of tileImage at x 16, and theme 3 leaves both out.
                if (theme != 3) {
                    if (idx == 102) {
                        g.setClip(c * 4, r * 4, 4, 4);
                        g.drawImage(this.tileImage, c * 4 - 16, r * 4, Graphics.LEFT | Graphics.TOP);
                    }

                    if (idx == 103) {
                        g.setClip(c * 4, r * 4, 4, 4);
                        g.drawImage(this.tileImage, c * 4 - 16, r * 4 - 4, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }

        // Only bit 1 counts toward dotsLeft, so power pellets stored as 3 count as dots as well.
        for (r = 0; r < 52; ++r) {
            for (c = 0; c < 44; ++c) {
                int y;
                if ((this.pelletMap[r * 44 + c] & 1) == 1) {
                    ++this.dotsLeft;
                    y = 0;
                    if (theme == 2) {
                        y = 6;
                    }

                    if (theme == 1) {
                        y = 3;
                    }

                    g.setClip(c * 4, r * 4, 3, 3);
                    // The dot comes from sheet y 16, at x 128 for themes 0 and 3, 131 for theme 1,
                    // and 134 for theme 2.
                    g.drawImage(this.spriteSheet, c * 4 - 128 - y, r * 4 - 16, Graphics.LEFT | Graphics.TOP);
                }

                if ((this.pelletMap[r * 44 + c] & 2) == 2) {
                    // The power pellet is a 9 by 9 area centred on the dot's spot, taken from
                    // sheet x 128, y 19.
                    g.setClip(c * 4 - 3, r * 4 - 3, 9, 9);
                    g.drawImage(this.spriteSheet, c * 4 - 131, r * 4 - 22, Graphics.LEFT | Graphics.TOP);
                }

                // Each bonus bit is tested separately, and each draws its icon at the fixed bonus
                // spot whatever the cell.
                if (((idx = this.pelletMap[r * 44 + c]) & 4) == 4) {
                    this.drawBonusIcon(4);
                }

                if ((idx & 8) == 8) {
                    this.drawBonusIcon(8);
                }

                if ((idx & 16) == 16) {
                    this.drawBonusIcon(16);
                }

                if ((idx & 32) == 32) {
                    this.drawBonusIcon(32);
                }
            }
        }

        // paint may draw again now that the buffer is complete.
        this.canDraw = true;
    }
}
