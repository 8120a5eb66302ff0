/*
 * Runs a level-dependent intro scene. init loads up to ten image bundles and the text lines chosen
 * by GameState.level. update advances the animations each frame, and render draws the layers and
 * scrolls the lines one after another across a clipped strip, switching frame and overlay as each
 * line ends. All state is static and shared, so init must run before update or render, setFont
 * before render, and releaseLayers after the scene. Once onGameEvent sets state 0, update returns
 * an exit code instead of -1.
 */
import javax.microedition.lcdui.Graphics;

public final class SplashScreen {
    /**
     * Ten slots drawn in a fixed order by render. Slot 9 stays null except for levels 29, 30 and
     * 39.
     */
    private static ImageBundle[] layers = null;
    /**
     * At -1 neither frame is drawn. At 1 render draws frame layers[7] and background layers[5],
     * and at 2 it draws frame layers[6]. At 0 update returns an exit code.
     */
    private static int state;
    private static String[] lines;
    private static Font2 font;
    /**
     * Fixed-point x of the scrolling line with 15 fraction bits; the pixel x is scrollX >> 15.
     */
    private static int scrollX = 0;
    private static int lineIndex;
    private static boolean firstFrame;
    /**
     * Per-level offsets added to the centred position of layers[8] inside the frame.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Set once when the last line first ends; guards the soft-key change.
     */
    private static boolean finished;
    /**
     * Milliseconds passed to the last update; render scales the scroll step by it.
     */
    private static int frameTime;
    /**
     * When true, render draws layers[9] as the overlay instead of layers[1].
     */
    private static boolean overlayHidden;
    /**
     * When true, layers[5] is neither updated nor drawn.
     */
    private static boolean noBackground;
    /**
     * When true, render draws layers[9] on top instead of layers[4], and update stops one of its
     * layers[9] updates.
     */
    private static boolean finalShown;

    static {
        int[] game3 = new int[]{0, 4, 9, 10, 14, 19, 20, 24, 29, 30, 34, 39};
    }

    public static void init() {
        state = -1;
        layers = new ImageBundle[10];
        layers[0] = new ImageBundle(AssetLoader.load(196804), false);
        layers[2] = new ImageBundle(AssetLoader.load(196803), false);
        layers[3] = new ImageBundle(AssetLoader.load(196810), false);
        layers[9] = null;
        int layerId5 = -1;
        int layerId8 = -1;
        int[] splashTextIds = null;
        int layerId6 = -1;
        int layerId7 = -1;
        offsetX = 0;
        offsetY = 0;
        // Each case picks text ids, layer asset ids and offsets. lines is sized from
        // splashTextIds, so GameState.level must match a case.
        switch (GameState.level) {
            case 0: {
                splashTextIds = new int[]{245, 246, 247};
                layerId5 = 196817;
                layerId8 = 131241;
                layerId6 = 196807;
                layerId7 = 196809;
                break;
            }
            case 3:
            case 4: {
                splashTextIds = new int[]{248, 249};
                offsetY = 30;
                layerId5 = 196808;
                layerId8 = 196744;
                layerId6 = 196807;
                layerId7 = 196809;
                break;
            }
            case 9: {
                splashTextIds = new int[]{250, -2, 251};
                offsetX = 30;
                offsetY = 25;
                layerId5 = 262146;
                layerId8 = 131134;
                layerId6 = 196807;
                layerId7 = 196809;
                break;
            }
            case 10: {
                splashTextIds = new int[]{252, 253, 254};
                layerId5 = 196808;
                layerId8 = 131230;
                layerId6 = 196811;
                layerId7 = 196816;
                break;
            }
            case 13:
            case 14: {
                splashTextIds = new int[]{255, 256};
                layerId5 = 262145;
                layerId8 = 131160;
                layerId6 = 196811;
                layerId7 = 196816;
                offsetY = 5;
                break;
            }
            case 19: {
                splashTextIds = new int[]{257, 258, 259};
                offsetX = 30;
                offsetY = 5;
                layerId5 = 262146;
                layerId8 = 131154;
                layerId6 = 196811;
                layerId7 = 196816;
                break;
            }
            case 20: {
                splashTextIds = new int[]{260, 261, 262};
                offsetX = 0;
                offsetY = 30;
                layerId5 = 196817;
                layerId8 = 131273;
                layerId6 = 196814;
                layerId7 = 196812;
                break;
            }
            case 23:
            case 24: {
                splashTextIds = new int[]{263, 264};
                layerId5 = 196817;
                layerId8 = 196724;
                layerId6 = 196814;
                layerId7 = 196812;
                break;
            }
            case 29: {
                splashTextIds = new int[]{265, 266, 267};
                layerId5 = 262146;
                layerId8 = 196746;
                layerId6 = 196814;
                layerId7 = 196812;
                layers[9] = new ImageBundle(AssetLoader.load(196818), false);
                break;
            }
            case 30: {
                splashTextIds = new int[]{268, 269, 270};
                offsetX = 10;
                offsetY = 10;
                layerId8 = 131205;
                layerId6 = 196815;
                layerId7 = 196813;
                layers[9] = new ImageBundle(AssetLoader.load(196818), false);
                break;
            }
            case 33:
            case 34: {
                splashTextIds = new int[]{271, 272};
                layerId8 = 131144;
                layerId6 = 196815;
                layerId7 = 196813;
                offsetX = 65;
                offsetY = 30;
                break;
            }
            case 39: {
                splashTextIds = new int[]{273, 274, 275};
                offsetX = 65;
                offsetY = 30;
                layerId8 = 131142;
                layerId6 = 196815;
                layerId7 = 196813;
                layers[9] = new ImageBundle(AssetLoader.load(262144), false);
                break;
            }
            default:
                break;
        }
        layers[1] = new ImageBundle(AssetLoader.load(196805), false);
        layers[4] = new ImageBundle(AssetLoader.load(196806), false);
        layers[6] = new ImageBundle(AssetLoader.load(layerId6), false);
        layers[7] = new ImageBundle(AssetLoader.load(layerId7), false);
        // Levels 30, 33, 34 and 39 leave layerId5 at -1. They also set noBackground below, so
        // layers[5] is never updated or drawn there.
        layers[5] = new ImageBundle(AssetLoader.load(layerId5), false);
        layers[8] = new ImageBundle(AssetLoader.load(layerId8), false);
        layers[0].setAnimation(0, -1, false);
        layers[1].setAnimation(0, -1, false);
        if (layers[9] != null) {
            layers[9].setAnimation(0, -1, false);
        }
        layers[5].setAnimation(0, -1, false);
        layers[4].setAnimation(0, -1, false);
        layers[8].setAnimation(0, -1, false);
        lines = new String[splashTextIds.length];
        for (int i = 0; i < splashTextIds.length; ++i) {
            SplashScreen.lines[i] = Platform.getText(splashTextIds[i]);
        }
        PositionInfo pos = layers[0].getRect(0);
        if (pos != null) {
            // Starts the line at the right edge of the text strip; for example, width 200 becomes
            // 200 << 15.
            scrollX = pos.width << 15;
        }
        lineIndex = 0;
        firstFrame = true;
        state = 1;
        finished = false;
        overlayHidden = false;
        noBackground = false;
        finalShown = false;
        // Level 30 opens with overlay layers[9] and no frame, and levels 33 and 34 open on frame
        // layers[6]. All of these and level 39 skip layers[5].
        if (GameState.level == 30) {
            overlayHidden = true;
            state = -1;
            noBackground = true;
        } else if (GameState.level == 34 || GameState.level == 33) {
            noBackground = true;
            state = 2;
        } else if (GameState.level == 39) {
            noBackground = true;
        }
    }

    public static void setFont(Font2 f) {
        font = f;
        Platform.setSoftKey(14, 3);
    }

    public static int update(int deltaMs) {
        if (firstFrame) {
            Platform.setSoftKey(14, 3);
            firstFrame = false;
        }
        // In state 0 no animation advances. tickCount 1 returns 23, 2 returns 14, and any other
        // value returns 15, with tickCount reset to 0 each time.
        if (state == 0) {
            if (GameCanvas.tickCount == 1) {
                GameCanvas.tickCount = 0;
                return 23;
            }
            if (GameCanvas.tickCount == 2) {
                GameCanvas.tickCount = 0;
                return 14;
            }
            if (GameCanvas.tickCount == 3) {
                GameCanvas.tickCount = 0;
                return 15;
            }
            GameCanvas.tickCount = 0;
            return 15;
        }
        frameTime = deltaMs;
        layers[0].update(deltaMs);
        layers[1].update(deltaMs);
        if (!noBackground) {
            layers[5].update(deltaMs);
        }
        if (layers[9] != null && !overlayHidden) {
            layers[9].update(deltaMs);
        }
        if (layers[9] != null && !finalShown) {
            layers[9].update(deltaMs);
        }
        layers[4].update(deltaMs);
        layers[8].update(deltaMs);
        return -1;
    }

    /**
     * Draws back to front: layer 0, the current state's frame with layers[8] clipped inside it,
     * the overlay, the scrolling line, layers[2], then the top layer. Scrolling and line changes
     * happen here, using the time stored by the last update.
     */
    public static void render(Graphics g) {
        int screenW = Platform.getScreenWidth();
        int screenH = Platform.getScreenHeight();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenW, screenH);
        layers[0].draw(0, 0);
        if (state == 2) {
            layers[6].draw(0, 0);
            PositionInfo pos = layers[6].getRect(0);
            int animX = layers[6].getX();
            int animY = layers[6].getY();
            int clipW = 100;
            int clipH = 100;
            if (pos != null) {
                // Centres layers[8] in the frame's rect 0, since the shift applies after the
                // subtraction. Without a rect, it falls back to the frame position and a 100 by
                // 100 clip.
                animX = pos.x + (pos.width - layers[8].getWidth() >> 1);
                animY = pos.y + (pos.height - layers[8].getHeight() >> 1);
                clipW = pos.width;
                clipH = pos.height;
            }
            g.setClip(pos != null ? pos.x : animX, pos != null ? pos.y : animY, clipW, clipH);
            layers[8].draw(animX + offsetX, animY + offsetY);
            // The full-screen clip is restored so later layers are not cut to the frame.
            g.setClip(0, 0, screenW, screenH);
            layers[3].draw(0, 0);
        } else if (state == 1) {
            layers[7].draw(0, 0);
            PositionInfo pos = layers[7].getRect(0);
            int animX = layers[7].getX();
            int animY = layers[7].getY();
            int clipW = 100;
            int clipH = 100;
            if (pos != null) {
                animX = pos.x + (pos.width - layers[8].getWidth() >> 1);
                animY = pos.y + (pos.height - layers[8].getHeight() >> 1);
                clipW = pos.width;
                clipH = pos.height;
            }
            g.setClip(pos != null ? pos.x : animX, pos != null ? pos.y : animY, clipW, clipH);
            layers[8].draw(animX + offsetX, animY + offsetY);
            g.setClip(0, 0, screenW, screenH);
            if (!noBackground) {
                layers[5].draw(0, 0);
            }
            layers[3].draw(0, 0);
        }
        if (!overlayHidden) {
            layers[1].draw(0, 0);
        } else {
            layers[9].draw(0, 0);
        }
        PositionInfo pos = layers[0].getRect(0);
        // The text strip is rect 0 of layers[0], one font height tall. Without that rect the clip
        // width is 0, so no text shows.
        int clipX = pos != null ? pos.x : screenW >> 2;
        int clipY = pos != null ? pos.y : screenH >> 1;
        int textClipW = pos != null ? pos.width : 0;
        g.setClip(clipX, clipY, textClipW, font.getHeight());
        int offset = 3;
        int reference = clipY;
        int baseY = font.getHeight() >> 1;
        g.setColor(0xFFFFFF);
        // x is the integer part of scrollX. y is the strip top plus half the font height plus 3,
        // minus 16.
        font.drawString(g, lines[lineIndex], scrollX >> 15, reference + baseY + offset - 16, 0);
        g.setClip(0, 0, screenW, screenH);
        // A 40 ms frame gives 1638400*40/1000 = 65536, which is 2 pixels.
        int scrollSpeed = 1638400 * frameTime / 1000;
        // scrollX is decremented first, then scrollAmount is how far the pixel x lies left of 0.
        int scrollAmount = -((scrollX -= scrollSpeed) >> 15);
        int textWidth = font.stringWidth(lines[lineIndex]) - (screenW >> 1);
        // A line ends once it has moved left by its width less half the screen; for example, a
        // 300-pixel line on a 240-pixel screen ends 180 pixels past 0.
        if (scrollAmount > textWidth) {
            ++lineIndex;
            if (lineIndex >= lines.length) {
                if (!finished) {
                    finished = true;
                    Platform.clearSoftKeys();
                    Platform.setSoftKey(15, 0);
                }
                // Level 39 has three lines, so wrapping there gives lineIndex 3. The top layer
                // switches to layers[9], neither frame is drawn any more, and
                // Platform.startTimer(200) is called.
                if (lineIndex == 3 && GameState.level == 39) {
                    finalShown = true;
                    state = -1;
                    Platform.startTimer(200);
                } else {
                    state = 1;
                }
                // The lines repeat from the first until a key ends the scene.
                lineIndex = 0;
            }
            // Levels 29 and 30 choose frame and overlay for each new line on the first pass. After
            // finished is set, they stay on one setting.
            if (GameState.level == 29) {
                if (!finished) {
                    switch (lineIndex) {
                        case 0: {
                            overlayHidden = false;
                            break;
                        }
                        case 1: {
                            overlayHidden = true;
                            state = 2;
                            break;
                        }
                        case 2: {
                            overlayHidden = true;
                            state = -1;
                        }
                    }
                } else {
                    overlayHidden = true;
                    state = -1;
                }
            } else if (GameState.level == 30) {
                if (!finished) {
                    switch (lineIndex) {
                        case 0: {
                            overlayHidden = true;
                            state = -1;
                            break;
                        }
                        case 1: {
                            overlayHidden = false;
                            state = 2;
                            break;
                        }
                        case 2: {
                            overlayHidden = false;
                            state = 1;
                        }
                    }
                } else {
                    overlayHidden = false;
                    state = 2;
                }
            } else if (GameState.level == 33 || GameState.level == 34) {
                state = 2;
            } else if (GameState.level != 39) {
                if (lineIndex == 1) {
                    state = 2;
                } else {
                    state = 1;
                }
            }
            // The next line starts at the strip's right edge; textClipW is 0 when layers[0] has no
            // rect.
            scrollX = textClipW << 15;
        }
        layers[2].draw(0, 0);
        if (!finalShown) {
            layers[4].draw(0, 0);
        } else {
            layers[9].draw(0, 0);
        }
    }

    public static void onGameEvent(int key, int type) {
        // Soft key 14 or 15 with type 3, or a type-0 key that translates to 53, ends the scene
        // through update's exit code.
        if (type == 3 && key == 14 || type == 3 && key == 15 || type == 0 && Platform.translateKey(key) == 53) {
            state = 0;
        }
    }

    public static void releaseLayers() {
        // Every slot is released and nulled but the array keeps its length, so init must run again
        // before the next update or render.
        for (int i = 0; i < layers.length; ++i) {
            if (layers[i] != null) {
                layers[i].release();
            }
            layers[i] = null;
        }
    }
}
