/*
 * Renders every screen of the rally game onto a fixed 176x200 area centred on the display, reading
 * all game state from the Rally object and writing key states back into it. Each public draw
 * method paints one whole screen through the inner Painter, which adds the centring offset to
 * every call, and then calls flushGraphics to show the off-screen buffer. Text is drawn glyph by
 * glyph from bitmap font strips, and measureText reuses the same lookup without drawing so that
 * strings can be centred. Timers and best times go through drawDigit, which reads the fontImage
 * field, so callers point it at the tinted digit strip and restore it afterwards. The two
 * scrolling notices keep their positions and speed in fields between frames and reset them when
 * frameCount is 1.
 */
package unnamed;

import TordeZa.Rally;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends GameCanvas {
    public Rally rally;
    public Painter painter;
    /**
     * drawDigit takes its glyphs from this image, so it must be set before any digit is drawn; the
     * timer code switches it to rally.digitsTinted and back to rally.digitsImage.
     */
    public Image fontImage;
    /**
     * State for the two scrolling notices, set up when frameCount is 1 and then advanced once per
     * frame.
     */
    public int firstTextWidth, secondTextWidth, scrollSpeed, firstTextX, secondTextX;

    public GameScreen(Rally midlet, boolean suppressKeyEvents) {
        super(suppressKeyEvents);
        rally = midlet;
        // The Painter reads getGraphics and the canvas size once, here, so its offsets follow the
        // screen size at construction time.
        painter = new Painter();
    }

    /* Draws into a 176x200 area centred on the screen, offsetting every coordinate. */
    public final class Painter {

        public Graphics graphics;
        public int width, height, offsetX, offsetY;

        /**
         * Clears the whole screen to black once, so the border outside the centred play area stays
         * black.
         */
        public Painter() {
            graphics = GameScreen.this.getGraphics();
            width = GameScreen.this.getWidth();
            height = GameScreen.this.getHeight();
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, width, height);
            // For example, a 240-pixel-wide screen gives offsetX = (240 - 176) / 2 = 32; screens
            // at or below 176 wide use 0 and crop on the right.
            offsetX = (width <= 176) ? 0 : ((width - 176) / 2);
            offsetY = (height <= 200) ? 0 : ((height - 200) / 2);
            graphics.setClip(offsetX, offsetY, 177, 201); // clip reaches one pixel beyond 176x200
        }

        public final void drawRegionOffset(Image img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
            graphics.drawRegion(img, x_src, y_src, width, height, transform, x_dest + offsetX, y_dest + offsetY, anchor);
        }

        public final void setRgbColor(int red, int green, int blue) {
            graphics.setColor(red, green, blue);
        }

        public final void setDrawColor(int RGB) {
            graphics.setColor(RGB);
        }

        public final void fillOffsetRect(int x, int y, int width, int height) {
            graphics.fillRect(x + offsetX, y + offsetY, width, height);
        }

        public final void drawOffsetText(String str, int x, int y, int anchor) {
            graphics.drawString(str, x + offsetX, y + offsetY, anchor);
        }

        public final void drawOffsetImage(Image img, int x, int y, int anchor) {
            graphics.drawImage(img, x + offsetX, y + offsetY, anchor);
        }

        public final void fillOffsetRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
            graphics.fillRoundRect(x + offsetX, y + offsetY, width, height, arcWidth, arcHeight);
        }

        public final void drawOffsetLine(int x1, int y1, int x2, int y2) {
            graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
        }
    }

    /**
     * Looks up the glyph source rectangle and returns its width, drawing it only when actuallyDraw
     * is set. The four character sets are searched in order and the first match wins. A character
     * found in none of them leaves every value at 0, so it adds no width.
     */
    private int drawGlyph(Painter graphics, char currentChar, int x, int y, boolean actuallyDraw) {
        int x_src = 0, width = 0, y_src = 0, height = 0, fontIndex;
        boolean digitGlyph = false;

        // Letter and symbol sets share lettersImage; the row index picks the y band and height
        // inside it.
        if ((fontIndex = rally.upperCaseChars.indexOf(currentChar)) != -1) {
            x_src = rally.glyphStarts[0][fontIndex];
            width = rally.glyphWidths[0][fontIndex];
            y_src = rally.glyphRowY[0];
            height = rally.glyphRowHeights[0];
        } else if ((fontIndex = rally.lowerCaseChars.indexOf(currentChar)) != -1) {
            x_src = rally.glyphStarts[1][fontIndex];
            width = rally.glyphWidths[1][fontIndex];
            y_src = rally.glyphRowY[1];
            height = rally.glyphRowHeights[1];
        } else if ((fontIndex = rally.symbolChars.indexOf(currentChar)) != -1) {
            x_src = rally.glyphStarts[2][fontIndex];
            width = rally.glyphWidths[2][fontIndex];
            y_src = rally.glyphRowY[2];
            height = rally.glyphRowHeights[2];
        } else if ((fontIndex = rally.digitChars.indexOf(currentChar)) != -1) {
            digitGlyph = true;
            x_src = rally.digitStarts[fontIndex];
            width = rally.digitWidths[fontIndex];
            height = rally.digitHeight;
        }

        if (actuallyDraw) {
            if (!digitGlyph) {
                graphics.drawRegionOffset(rally.lettersImage, x_src, y_src, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                // Digits come from the separate digit strip at source y 0 and sit 3 pixels lower
                // than letters, on the same baseline.
                painter.drawRegionOffset(rally.digitsImage, x_src, 0, width, height, Sprite.TRANS_NONE, x, y + 3, Graphics.TOP | Graphics.LEFT);
            }
        }
        return width;
    }

    /**
     * Sums glyph widths by running drawGlyph with drawing turned off, so measured width always
     * matches what drawText advances by.
     */
    private int measureText(String str) {
        int i, totalWidth = 0;
        for (i = 0; i < str.length(); i++) {
            totalWidth += drawGlyph(painter, str.charAt(i), 0, 0, false);
        }
        return totalWidth;
    }

    private void drawTextCentered(String str, int y) {
        // 88 is half of the 176-pixel width; a string 40 pixels wide starts at x = 88 - 20 = 68.
        drawText(str, (88 - (measureText(str) / 2)), y);
    }

    private void drawText(String str, int leftX, int y) {
        int i, x = leftX;
        for (i = 0; i < str.length(); i++) {
            // Each glyph's returned width moves the pen, which gives proportional spacing.
            x += drawGlyph(painter, str.charAt(i), x, y, true);
        }
    }

    /**
     * value indexes the digit strip; index 10 is the extra cell drawn between minutes and seconds.
     * Returns the cell width so callers can chain positions.
     */
    private int drawDigit(int value, int x, int y) {
        painter.drawRegionOffset(fontImage, rally.digitStarts[value], 0, rally.digitWidths[value], rally.digitHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        return rally.digitWidths[value];
    }

    private int drawNumber(int value, int x, int y, boolean twoDigits) {
        int firstDigitWidth = 0;
        // The first digit comes from value / 10, so value must stay below 100. With
        // twoDigits, 7 draws as "07", and without it as "7".
        if (value / 10 > 0 || twoDigits) {
            firstDigitWidth = drawDigit(value / 10, x, y);
        }
        return firstDigitWidth + drawDigit(value % 10, x + firstDigitWidth, y);
    }

    /**
     * Draws five nested rounded rectangles as a bevelled frame, then a yellow fill 100 * amount /
     * maxAmount pixels wide with two darker inner strips. maxAmount must not be 0. With amount 3
     * of 4 the fill is 75 pixels, and the inner strips are 71 and 69.
     */
    private static void drawGauge(Painter gc, int y, int amount, int maxAmount) {
        /* Draw a gauge at the given y position with "amount" filled and "maxAmount" the full gauge */
        gc.setDrawColor(0x000000);
        gc.fillOffsetRoundRect(34, y, 108, 28, 11, 11);
        gc.setRgbColor(64, 64, 64);
        gc.fillOffsetRoundRect(35, y + 1, 106, 26, 10, 10);
        gc.setRgbColor(128, 128, 128);
        gc.fillOffsetRoundRect(36, y + 2, 104, 24, 9, 9);
        gc.setRgbColor(64, 64, 64);
        gc.fillOffsetRoundRect(37, y + 3, 102, 22, 8, 8);
        gc.setDrawColor(0x000000);
        gc.fillOffsetRoundRect(38, y + 4, 100, 20, 7, 7);
        gc.setRgbColor(255, 255, 0);
        gc.fillOffsetRoundRect(38, y + 4, (100 * amount) / maxAmount, 20, 7, 7);
        // The inner strips are skipped while the fill is too narrow to hold them, which avoids
        // zero or negative widths.
        if (100 * amount / maxAmount - 4 > 0) {
            gc.setRgbColor(225, 225, 0);
            gc.fillOffsetRoundRect(40, y + 6, 100 * amount / maxAmount - 4, 16, 5, 5);
        }
        if (100 * amount / maxAmount - 6 > 0) {
            gc.setRgbColor(200, 200, 0);
            gc.fillOffsetRoundRect(42, y + 8, 100 * amount / maxAmount - 6, 12, 3, 3);
        }
    }

    public final void drawSplash() {
        painter.setRgbColor(255, 255, 255);
        painter.fillOffsetRect(0, 0, 176, 200);
        // The splash title uses the bitmap font, while versionText below uses the device font
        // through drawString.
        drawTextCentered(rally.messages[28], 70);
        painter.setDrawColor(0x000000);
        painter.drawOffsetText(rally.versionText, 0, 100, Graphics.TOP | Graphics.LEFT);
        flushGraphics();
    }

    public final void drawLoadingScreen(int total, int loaded) {
        painter.setRgbColor(255,255,255);
        painter.fillOffsetRect(0,0, 176,200);
        painter.drawOffsetImage(rally.cancerImage,0,30, Graphics.TOP|Graphics.LEFT);
        drawTextCentered("Robin",30);
        drawTextCentered("Hale",60);
        drawTextCentered(rally.messages[29],100);
        // The gauge is left out once everything is loaded.
        if(loaded < total) drawGauge(painter, 168, loaded, total);
        flushGraphics();

    }

    /**
     * Each tileSets row is one row of 40x40 tiles; collisionRules maps a tile number to a
     * roadTiles image at [0] and a drawing transform at [1].
     */
    private void drawTrack() {
        int row, col, path[];
        for (row = 0; row < rally.tileSets.length; row++) {
            path = rally.tileSets[row];
            for (col = 0; col < path.length; col++) {
                painter.drawRegionOffset(rally.roadTiles[rally.collisionRules[path[col]][0]], 0, 0, 40, 40, rally.collisionRules[path[col]][1], col * 40, row * 40, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void drawTitleAnimation() {
        int segmentNum, subFrame, angle, cellIndex, frame, x, y;
        drawTrack();
        // The car moves along curveData in steps of three frames, so curveData needs an entry at
        // segmentNum + 1.
        segmentNum = rally.frameCount / 3;
        subFrame = rally.frameCount % 3;
        // The difference is divided by 3 before it is multiplied, so 0 to 45 degrees at subFrame 2
        // gives 45 / 3 * 2 = 30.
        angle = rally.curveData[segmentNum][2] + (rally.curveData[segmentNum + 1][2] - rally.curveData[segmentNum][2]) / 3 * subFrame;
        x = rally.curveData[segmentNum][0] + (rally.curveData[segmentNum + 1][0] - rally.curveData[segmentNum][0]) / 3 * subFrame;
        y = rally.curveData[segmentNum][1] + (rally.curveData[segmentNum + 1][1] - rally.curveData[segmentNum][1]) / 3 * subFrame;
        // Each sprite cell covers 15 degrees, so an angle of 90 selects cell 6.
        cellIndex = angle / 15;
        frame = rally.spriteCells[cellIndex][0];
        // spriteCells gives the frame at [0] and the transform at [1], and [2] and [3] choose
        // which frameSizes entry, width or height, centres the sprite on each axis, because a
        // rotating transform swaps them.
        painter.drawRegionOffset(rally.carFrames[frame], 0, 0, rally.frameSizes[frame][0], rally.frameSizes[frame][1], rally.spriteCells[cellIndex][1], x - rally.frameSizes[frame][rally.spriteCells[cellIndex][2]] / 2, y - rally.frameSizes[frame][rally.spriteCells[cellIndex][3]] / 2, Graphics.TOP | Graphics.LEFT);
        flushGraphics();
    }

    public final void drawTrackLoading(int total, int loaded) {
        int progress, x;
        painter.setRgbColor(100, 100, 255);
        painter.fillOffsetRect(0, 0, 176, 200);
        painter.setDrawColor(0x000000);
        // The header reads messages[33] followed by the current track number, and currentTrack is
        // 1-based, hence the - 1 on every per-track array.
        drawTextCentered(rally.messages[33] + Integer.toString(rally.currentTrack), 0);
        // total must not be zero. The track surface shows above 33 percent and the best time
        // above 66. A call with (1, 1) gives 100, which shows everything and skips the gauge.
        progress = loaded * 100 / total;
        if (progress > 33) {
            drawTextCentered(rally.messages[39], 30);
            drawTextCentered(rally.surfaceNames[rally.currentTrack - 1], 43);
        }
        if (progress > 66) {
            drawTextCentered(rally.messages[40], 73);
            fontImage = rally.digitsTinted;
            x = drawDigit(rally.bestMinutes[rally.currentTrack - 1], 70, 90);
            // The best time is drawn as minutes, the separator cell and two-digit seconds, all
            // from the tinted strip.
            x += drawDigit(10, 70 + x, 90);
            drawNumber(rally.bestSeconds[rally.currentTrack - 1], 70 + x, 90, true);
            fontImage = rally.digitsImage;
        }
        if (loaded < total) {
            drawGauge(painter, 130, loaded, total);
        }
        // The lives line appears only in game mode 0.
        if (rally.gameMode == 0) {
            drawTextCentered(rally.messages[41] + Integer.toString(rally.livesLeft), 113);
        }
        flushGraphics();
    }

    public final void drawTitle() {
        int x, y;
        // A negative frameCount shows the track loading screen at 100 percent, without the track.
        if (rally.frameCount < 0) {
            drawTrackLoading(1, 1);
            return;
        }
        drawTrack();
        if (rally.frameCount < 100) {
            painter.drawOffsetImage(rally.titleLogo, 0, 5, Graphics.TOP | Graphics.LEFT);
            // Masking with 0x19 leaves at most 25, which goes above 20 only when both the 16 and 8
            // bits are set. So frameCount 8 shows the prompt and frameCount 24 hides it, making it
            // blink.
            if ((rally.frameCount & 0x19) <= 20) {
                drawTextCentered(rally.messages[30], 125);
                drawTextCentered(rally.messages[31], 138);
            }
        } else {
            // From frameCount 100 on, the title switches to the list of all ten tracks; best times
            // appear only for tracks up to trackCount.
            drawTextCentered(rally.messages[32], 5);
            for (y = 1; y <= 10; y++) {
                drawText(rally.messages[33]
                        + Integer.toString(y), 10, y * 17 + 8);
                if (y <= rally.trackCount) {
                    fontImage = rally.digitsTinted;
                    x = drawDigit(rally.bestMinutes[y - 1], 120, y * 17 + 11);
                    x += drawDigit(10, 120 + x, y * 17 + 11);
                    drawNumber(rally.bestSeconds[y - 1], 120 + x, y * 17 + 11, true);
                    fontImage = rally.digitsImage;
                }
            } /* next y */
        }
        flushGraphics();
    }

    public final void drawModeChoice() {
        painter.setRgbColor(0, 100, 0);
        painter.fillOffsetRect(0, 0, 176, 200);
        drawTextCentered(rally.messages[34], 10);
        // Red and green both take menuPhase, so the highlight bar's yellow brightness follows that
        // value.
        painter.setRgbColor(rally.menuPhase, rally.menuPhase, 0);
        // frameCount is the selected option here: 0 puts the bar at y 48 around the first entry,
        // and 1 puts it at y 73 around the second.
        painter.fillOffsetRoundRect(10, 48 + rally.frameCount * 25, 156, 25, 3, 3);
        drawTextCentered(rally.messages[35], 50);
        drawTextCentered(rally.messages[36], 75);
        flushGraphics();
    }

    public final void drawLevelSelect() {
        int x, y;
        painter.setRgbColor(0, 100, 100);
        painter.fillOffsetRect(0, 0, 176, 200);
        drawTextCentered(rally.messages[37], 0);
        painter.setRgbColor(rally.menuPhase, rally.menuPhase, 0);
        // frameCount holds the selected track from 1; track 1 puts the bar at y 19, the same row
        // as its text at 1 * 15 + 4.
        painter.fillOffsetRoundRect(10, 19 + (rally.frameCount - 1) * 15, 156, 19, 3, 3);
        for (y = 1; y <= 10; y++) {
            drawText(rally.messages[33]
                    + Integer.toString(y), 10, y * 15 + 4);
            if (y <= rally.trackCount) {
                fontImage = rally.digitsTinted;
                x = drawDigit(rally.bestMinutes[y - 1], 120, y * 15 + 7);
                x += drawDigit(10, 120 + x, y * 15 + 7);
                drawNumber(rally.bestSeconds[y - 1], 120 + x, y * 15 + 7, true);
                fontImage = rally.digitsImage;
            }
            // Tracks above unlockedTracks are crossed out with two green diagonals across their
            // row.
            if (y > rally.unlockedTracks) {
                painter.setRgbColor(0, 200, 0);
                painter.drawOffsetLine(10, 8 + y * 15, 166, 20 + y * 15);
                painter.drawOffsetLine(10, 20 + y * 15, 166, 8 + y * 15);
            }
        } /* next y */
        drawTextCentered(rally.messages[38], 169);
        flushGraphics();
    }

    /**
     * Draws six 40-pixel rows from consecutive trackSegments starting at segmentIndex, so 240
     * pixels cover the 200-pixel area. Then it draws the obstacle, the HUD and the car, without
     * flushing.
     */
    private void drawRaceView() {
        int row, col, stripCol, cell, x, y, angleIndex, frame;

        cell = rally.segmentIndex;
        y = rally.trackSegments[cell][2] - rally.viewRow;
        for (row = 0; row < 6; row++) {
            // Java's remainder keeps the dividend's sign: with segment x 0 and viewCol 50,
            // stripCol is -10 and col is 50 / 40 + 3 = 4, so the first tile starts 10 pixels off
            // the left edge.
            stripCol = (rally.trackSegments[cell][1] - rally.viewCol) % 40;
            col = (rally.viewCol - rally.trackSegments[cell][1]) / 40 + 3;
            /* Each segment holds its x origin at [1], its y origin at [2]
            and its tile indices from [3] onwards */
            x = stripCol;
            while (x < 176) {
                // Only the low 8 bits of a segment entry index collisionRules.
                int iconToDraw = rally.trackSegments[cell][col] & 0xFF;
                painter.drawRegionOffset(rally.roadTiles[rally.collisionRules[iconToDraw][0]], 0, 0, 40, 40, rally.collisionRules[iconToDraw][1], x, y, Graphics.TOP | Graphics.LEFT);
                col++;
                x += 40;
            }
            y += 40;
            cell++;
        }  // next row
        // The obstacle image is drawn at the top-left corner only while hitTimer is positive.
        if (rally.hitTimer > 0) {
            painter.drawRegionOffset(rally.obstacleImages[rally.obstacleCells[rally.obstacleIndex][0]], 0, 0, rally.obstacleCells[rally.obstacleIndex][2], rally.obstacleCells[rally.obstacleIndex][3], rally.obstacleCells[rally.obstacleIndex][1], 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        /* Draw timer */
        fontImage = rally.digitsTinted;

        x = 130;
        x += drawDigit(rally.minutes, x, 2);
        x += drawDigit(10, x, 2);

        drawNumber(rally.seconds, x, 2, true);

        fontImage = rally.digitsImage;

        // The marker appears only while timeLeft is below 10 and stepCounter is below 10.
        if (rally.timeLeft < 10 && rally.stepCounter < 10) {
            painter.drawOffsetImage(rally.markerImage, 74, 0, Graphics.TOP | Graphics.LEFT);
        }

        // timeLeft is drawn without a leading zero, at the centre top beside the marker.
        drawNumber(rally.timeLeft, 77, 2, false);

        /* Draw car */
        angleIndex = rally.targetAngle / 15;
        frame = rally.spriteCells[angleIndex][0];
        // The car stays fixed with its centre at (88, 145); the track scrolls underneath it.
        painter.drawRegionOffset(rally.carFrames[frame], 0, 0, rally.frameSizes[frame][0], rally.frameSizes[frame][1], rally.spriteCells[angleIndex][1], 88 - rally.frameSizes[frame][rally.spriteCells[angleIndex][2]] / 2, 145 - rally.frameSizes[frame][rally.spriteCells[angleIndex][3]] / 2, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawGameFrame() {
        drawRaceView();
        flushGraphics();
    }

    /**
     * Returns the x just past the last digit drawn.
     */
    private int drawTime(int minutes, int seconds, int x, int y) {
        x += drawDigit(minutes, x, y);
        x += drawDigit(10, x, y);
        return x + drawNumber(seconds, x, y, true);
    }

    public final void drawFinishResults() {
        drawRaceView();
        // The results appear in stages: the race time after frame 20, the best time after 40 and
        // the record message after 60.
        if (rally.frameCount > 20) {
            drawTextCentered(rally.messages[42], 40);
            drawTime(rally.minutes, rally.seconds, 70, 57);
        }
        if (rally.frameCount > 40) {
            drawTextCentered(rally.messages[43], 80);
            drawTime(rally.bestMinutes[rally.currentTrack - 1], rally.bestSeconds[rally.currentTrack - 1], 70, 97);
        }

        if (rally.frameCount > 60) {
            // Only a strictly faster time counts as a record, and an equal time shows nothing.
            if (rally.minutes < rally.bestMinutes[rally.currentTrack - 1]
                    || (rally.minutes == rally.bestMinutes[rally.currentTrack - 1] && rally.seconds < rally.bestSeconds[rally.currentTrack - 1])) {
                // The record message is visible for 15 of every 20 frames, so it blinks.
                if ((rally.frameCount % 20) < 15) {
                    drawTextCentered(rally.messages[44], 120);
                }
            }
        }
        flushGraphics();
    }

    public final void drawScrollingTimeOver() {
        if (rally.frameCount == 1) {
            // With more than one life left the messages 45 and 46 are shown, and otherwise 47 and
            // 48.
            if (rally.livesLeft > 1) {
                firstTextWidth = measureText(rally.messages[45]);
                secondTextWidth = measureText(rally.messages[46]);
            } else {
                firstTextWidth = measureText(rally.messages[47]);
                secondTextWidth = measureText(rally.messages[48]);
            }
            scrollSpeed = 20;
            firstTextX = 176;
            // Both texts move by the same speed, so the second starts as far left of its centre as
            // the first starts right of its own. Widths 100 and 80 give centres 38 and 48, so it
            // starts at 48 - 138 = -90.
            secondTextX = (176 - secondTextWidth) / 2 - (176 - (176 - firstTextWidth) / 2);
        }
        // Frame 1 moves 20 pixels, then the speed drops by 4 on each even frame, down to a floor
        // of 1.
        if (rally.frameCount % 2 == 0) {
            scrollSpeed -= 4;
            if (scrollSpeed < 1) {
                scrollSpeed = 1;
            }
        }
        drawRaceView();

        firstTextX -= scrollSpeed;
        secondTextX += scrollSpeed;
        // Once the first text passes its centre, both snap to their centred positions and stay
        // there.
        if (firstTextX < (176 - firstTextWidth) / 2) {
            firstTextX = (176 - firstTextWidth) / 2;
            secondTextX = (176 - secondTextWidth) / 2;
        }
        if (rally.livesLeft > 1) {
            drawText(rally.messages[45], firstTextX, 70);
            drawText(rally.messages[46], secondTextX, 83);
        } else {
            drawText(rally.messages[47], firstTextX, 70);
            drawText(rally.messages[48], secondTextX, 83);
        }
        flushGraphics();
    }

    public final void drawScrollingNotice() {
        // Works like drawScrollingTimeOver with the fixed pair messages 49 and 50.
        if (rally.frameCount == 1) {
            firstTextWidth = measureText(rally.messages[49]);
            secondTextWidth = measureText(rally.messages[50]);
            scrollSpeed = 20;
            firstTextX = 176;
            secondTextX = (176 - secondTextWidth) / 2 - (176 - (176 - firstTextWidth) / 2);
        }
        if (rally.frameCount % 2 == 0) {
            scrollSpeed -= 4;
            if (scrollSpeed < 1) {
                scrollSpeed = 1;
            }
        }
        drawRaceView();

        firstTextX -= scrollSpeed;
        secondTextX += scrollSpeed;
        if (firstTextX < (176 - firstTextWidth) / 2) {
            firstTextX = (176 - firstTextWidth) / 2;
            secondTextX = (176 - secondTextWidth) / 2;
        }
        drawText(rally.messages[49], firstTextX, 70);
        drawText(rally.messages[50], secondTextX, 83);
        flushGraphics();
    }

    /**
     * Turns each key into a game action and raises the matching flag in rally; the game loop reads
     * these flags.
     */
    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);

        if (action == LEFT) {
            rally.leftPressed = true;
        }

        if (action == RIGHT) {
            rally.rightPressed = true;
        }

        if (action == UP) {
            rally.upPressed = true;
        }

        if (action == DOWN) {
            rally.downPressed = true;
        }

        if (action == FIRE) {
            rally.okPressed = true;
        }
    }

    /**
     * Only the four direction flags are cleared on release; okPressed keeps the value keyPressed
     * gave it.
     */
    public final void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);

        if (action == LEFT) {
            rally.leftPressed = false;
        }

        if (action == RIGHT) {
            rally.rightPressed = false;
        }

        if (action == UP) {
            rally.upPressed = false;
        }

        if (action == DOWN) {
            rally.downPressed = false;
        }
    }
}
