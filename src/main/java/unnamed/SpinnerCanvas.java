/*
 * Draws a busy indicator: eight dots on a ring around the screen centre, whose sizes rotate with
 * the frame counter, plus an optional message below. Each run sleeps frameDelay, advances the
 * frame and re-queues itself through runLater only while the canvas is shown. showNotify starts
 * the chain again.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SpinnerCanvas extends Canvas implements Runnable {
    public int dotColor = 0xfd8a03;
    public int accentColor = 0x090949;
    public int backgroundColor = 0x090949;
    private String message;
    private long frameDelay;
    private ScreenNavigator scheduler;
    private int frame;
    /**
     * Offsets from the centre for the eight dots, ordered around a ring with a radius of about 15
     * pixels.
     */
    private static int[] dotOffsetsX = new int[] {11,  0, -11, -15, -11,   0,  11, 15};
    private static int[] dotOffsetsY = new int[] {11, 15,  11,   0, -11, -15, -11,  0};
    private int textOffset;

    public SpinnerCanvas(ScreenNavigator scheduler) {
        this.frame = 0;
        this.scheduler = scheduler;
        this.frameDelay = 100L;
    }

    private void requestFrame() {
        this.repaint();
        this.scheduler.runLater(this);
    }

    public final void showNotify() {
        this.requestFrame();
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

        for(int i = 0; i < dotOffsetsX.length; ++i) {
            int desc = dotOffsetsX.length - 4;
            int step = this.dotStep(i);
            // desc is 4, so size is (4 - step) * 3: step 0 gives 12, step 3 gives 3, and steps 4
            // to 7 give zero or less.
            int size = (desc - step) * 3;
            graphics.setColor(this.dotColor);
            graphics.fillArc(this.getWidth() / 2 + dotOffsetsX[i] - size / 2,
                    this.getHeight() / 2 + dotOffsetsY[i] - size / 2,
                    size, size, 0, 360);
        }

        if (this.message != null) {
            graphics.setColor(this.dotColor);
            // With textOffset at 0, the baseline sits at height/2 + height/4 + font height, for
            // example 160 + 80 + 16 = 256 on a 320-pixel screen with a 16-pixel font.
            graphics.drawString(this.message,
                    this.getWidth() / 2, this.getHeight() / 2 +
                    (this.getHeight() - this.textOffset) / 4 + Font.getDefaultFont().getHeight(),
                    Graphics.BASELINE | Graphics.HCENTER);
        }

    }

    private int dotStep(int index) {
        // Gives the distance behind the current frame, from 0 to 7. The dot at index frame - 1
        // gets step 0, wrapping so that frame 0 makes index 7 the largest dot.
        return index >= this.frame
                ? dotOffsetsX.length - 1 - index + this.frame
                : this.frame - index - 1;
    }

    public final void run() {
        try {
            Thread.sleep(this.frameDelay);
        } catch (InterruptedException e) {
        }

        if (this.isShown()) {
            ++this.frame;
            if (this.frame == dotOffsetsX.length) {
                this.frame = 0;
            }

            this.repaint();
            this.scheduler.runLater(this);
        }

    }

    public final void setMessage(String message) {
        this.message = message;
    }
}
