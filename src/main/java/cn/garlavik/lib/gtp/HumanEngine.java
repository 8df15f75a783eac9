/*
 * Stands in for a human player: genMove logs the request, then blocks the game thread on a fresh
 * one-count latch until another thread supplies a move through play() with the colour being waited
 * for. undo() also opens the latch and clears pendingMove, so genMove returns null and
 * GameController ends the game; release() opens it as well. Moves of the other colour go to the
 * base class as ordinary commands.
 */
package cn.garlavik.lib.gtp;

import android.graphics.Point;
import android.util.Pair;

import java.util.concurrent.CountDownLatch;

public class HumanEngine extends GtpEngine {

    private Point pendingMove;

    private CountDownLatch moveLatch;

    private volatile boolean waitingForMove;

    private boolean humanColor;

    @Override
    public String play(Point v, boolean isBlack) {
        if (!waitingForMove || humanColor != isBlack) {
            return super.play(v, isBlack);
        }
        pendingMove = v;
        waitingForMove = false;
        if (moveLatch != null) {
            moveLatch.countDown();
        }
        return "= ";
    }

    @Override
    public void release() {
        super.release();
        if (moveLatch != null) {
            moveLatch.countDown();
        }
        waitingForMove = false;
    }

    @Override
    public boolean undo(boolean twice) {
        if (waitingForMove) {
            pendingMove = null;
            waitingForMove = false;
            if (moveLatch != null) {
                moveLatch.countDown();
            }
        }
        return super.undo(twice);
    }

    @Override
    public Point genMove(boolean isBlack) {
        addLog(new Pair<>(GtpCommand.GEN_MOVE.cmd(toColor(isBlack)), 1));
        notifyLogUpdated();

        moveLatch = new CountDownLatch(1);
        waitingForMove = true;
        humanColor = isBlack;
        try {
            moveLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // CountDownLatch orders the write of pendingMove in play() before this read after await().
        Point result = pendingMove;
        if (pendingMove != null) {
            String moveText = "= " + GtpCoordinates.toVertex(pendingMove, this.boardSize);
            addLog(new Pair<>(moveText, 2));
            notifyLogUpdated();
        }
        return result;
    }

    @Override
    public String toString() {
        return "";
    }

}
