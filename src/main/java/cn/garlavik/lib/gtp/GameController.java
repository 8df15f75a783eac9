/*
 * Runs a game between two GTP engines on a background thread, alternating turns until a move comes
 * back null, an ending move or double pass is seen, or the round limit is passed. start() connects
 * both engines, then loops over playFirst and playSecond; each relays the opponent's move to the
 * engine on turn, asks it for a move and reports to GameListener callbacks. The first engine
 * always generates black moves and the second white, and blackFirst only picks which of them moves
 * first. pause(), resume(), stop() and swapEngines() run on other threads and reach the loop
 * through volatile flags and pauseLock.
 */
package cn.garlavik.lib.gtp;

import android.graphics.Point;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameController {

    /**
     * Engine asked for the final score on a double pass; when null, the engine that just passed is
     * asked instead.
     */
    private GtpEngine scoreEngine;

    /**
     * Counts passes of the game loop, each holding one move from each engine; start() resets it.
     */
    private int moveCount;

    /**
     * This flag and the next two are written by callers on other threads and read by the game
     * thread between engine steps, hence volatile.
     */
    private volatile boolean running;

    private volatile boolean paused;

    /**
     * Set by swapEngines(); the turn in progress drops the move it just got and asks genMove again
     * of whichever engine now fills its slot.
     */
    private volatile boolean retryRequested;

    /**
     * Copy-on-write so a listener can add or remove listeners while the game thread is iterating
     * the list.
     */
    private List<GameListener> listeners = new CopyOnWriteArrayList<>();

    private GtpEngine firstEngine;

    private GtpEngine secondEngine;

    /**
     * When true the loop opens with playFirst (black), otherwise with playSecond (white) given no
     * previous move.
     */
    private boolean blackFirst = true;

    /**
     * Last move generated by either engine, compared with the new move to spot two passes in a
     * row; start() clears it.
     */
    private Point lastMove;

    private boolean endOnDoublePass = true;

    /**
     * Monitor the game thread waits on while paused and that wakeWaiters() notifies.
     */
    private final Object pauseLock = new Object();

    public GameController(GtpEngine firstEngine, GtpEngine secondEngine) {
        this.firstEngine = firstEngine;
        this.secondEngine = secondEngine;
    }

    /**
     * A move whose x is -3, once relayed to the engine on turn, ends the game: playFirst and
     * playSecond then return null.
     */
    private boolean isPassMove(Point p) {
        return p != null && p.x == -3;
    }

    /**
     * Both the previously recorded move and this one must have x of -1, the value
     * GtpEngine.genMove returns when the reply holds no vertex; setEndOnDoublePass(false) turns
     * the check off.
     */
    private boolean isDoublePass(Point p) {
        return endOnDoublePass && lastMove != null && lastMove.x == -1 && p != null && p.x == -1;
    }

    /**
     * The lastMove parameter is the second engine's move; it is played to the first engine as
     * white and reported through notifyMove before genMove asks for black's reply, and a null
     * return ends the game.
     */
    private Point playFirst(Point lastMove) {
        for (GameListener l : listeners) {
            l.onTurn(true);
        }
        // Each waitIfPaused() sits between engine commands, so a pause takes effect at the next
        // step and never in the middle of a command.
        waitIfPaused();
        if (lastMove != null) {
            firstEngine.play(lastMove, false);
            waitIfPaused();
            firstEngine.notifyMove(lastMove, false, false);
        }
        if (isPassMove(lastMove)) {
            return null;
        }
        waitIfPaused();
        Point nowMove = firstEngine.genMove(true);
        waitIfPaused();

        // After swapEngines() the firstEngine field already names the other engine, so this second
        // genMove goes to it and the first result is discarded.
        if (retryRequested) {
            retryRequested = false;
            nowMove = firstEngine.genMove(true);
        }
        // A null move, such as a HumanEngine returns after undo, skips all of this and ends the
        // game through the null return.
        if (nowMove != null) {
            firstEngine.notifyPlay(nowMove, true);
            if (isDoublePass(nowMove)) {
                GtpEngine e = scoreEngine == null ? firstEngine : scoreEngine;
                String result = e.finalScore();
                // The score is the second space-separated token: "= B+3.5" splits into "=" and
                // "B+3.5", so listeners get "B+3.5"; a bare "= " splits into just "=" and they get
                // "".
                if (!TextUtils.isEmpty(result) && result.split(" ").length > 1) {
                    for (GameListener l : listeners) {
                        l.onScore(result.split(" ")[1]);
                    }
                } else {
                    for (GameListener l : listeners) {
                        l.onScore("");
                    }
                }
                // Returning null after scoring makes the loop stop the game.
                return null;
            }
            // Recorded only for moves that did not end the game, for the next isDoublePass check.
            this.lastMove = nowMove;
        }
        return nowMove;
    }

    /**
     * Mirror of playFirst for the second engine, which plays the incoming move as black and
     * generates white; only the colour flags and the engine a score falls back to differ.
     */
    private Point playSecond(Point lastMove) {
        for (GameListener l : listeners) {
            l.onTurn(false);
        }
        waitIfPaused();
        if (lastMove != null) {
            secondEngine.play(lastMove, true);
            waitIfPaused();
            secondEngine.notifyMove(lastMove, true, false);
        }
        if (isPassMove(lastMove)) {
            return null;
        }
        waitIfPaused();
        Point nowMove = secondEngine.genMove(false);
        waitIfPaused();

        if (retryRequested) {
            retryRequested = false;
            nowMove = secondEngine.genMove(false);
        }
        if (nowMove != null) {
            secondEngine.notifyPlay(nowMove, false);
            if (isDoublePass(nowMove)) {
                GtpEngine e = scoreEngine == null ? secondEngine : scoreEngine;
                String result = e.finalScore();
                if (!TextUtils.isEmpty(result) && result.split(" ").length > 1) {
                    for (GameListener l : listeners) {
                        l.onScore(result.split(" ")[1]);
                    }
                } else {
                    for (GameListener l : listeners) {
                        l.onScore("");
                    }
                }
                return null;
            }
            this.lastMove = nowMove;
        }
        return nowMove;
    }

    /**
     * Checks the flag once and waits for one notify; an interrupt is printed and the step goes on
     * as if resumed.
     */
    private void waitIfPaused() {
        synchronized (pauseLock) {
            if (paused) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Notifies only when paused is already false, so start, resume and stop wake a waiting game
     * thread after clearing the flag; notify wakes a single waiter.
     */
    private void wakeWaiters() {
        if (!paused) {
            synchronized (pauseLock) {
                pauseLock.notify();
            }
        }
    }

    public void setScoreEngine(GtpEngine scoreEngine) {
        this.scoreEngine = scoreEngine;
    }

    /**
     * A listener already registered is not added again, so it gets each callback once.
     */
    public void addListener(GameListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void setBlackFirst(boolean b) {
        blackFirst = b;
    }

    public boolean isRunning() {
        return running;
    }

    public void removeListener(GameListener l) {
        listeners.remove(l);
    }

    public void setEndOnDoublePass(boolean e) {
        endOnDoublePass = e;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * The loop keeps its colour assignment, so the engine that was second now plays black.
     */
    public void swapEngines() {
        retryRequested = true;
        GtpEngine e = firstEngine;
        firstEngine = secondEngine;
        secondEngine = e;
    }

    /**
     * Does nothing while running; connecting happens on the new thread, so this returns at once.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        paused = false;
        lastMove = null;
        moveCount = 0;
        wakeWaiters();
        Thread t = new Thread() {
            @Override
            public void run() {
                // stop() may already have run before the thread's first step.
                if (!running) {
                    return;
                }
                // Each engine's connect result reaches listeners with its slot flag, and a failed
                // connect stops the game before any move.
                boolean result = firstEngine.connect();
                for (GameListener l : listeners) {
                    if (result) {
                        l.onEngineReady(true);
                    } else {
                        l.onEngineFailed(true);
                    }
                }
                if (!result) {
                    // Qualified because inside the anonymous Thread a plain stop() would resolve
                    // to Thread.stop().
                    GameController.this.stop();
                    return;
                }
                // Checked again because connecting can take a while and stop() may run meanwhile.
                if (!running) {
                    return;
                }
                result = secondEngine.connect();
                for (GameListener l : listeners) {
                    if (result) {
                        l.onEngineReady(false);
                    } else {
                        l.onEngineFailed(false);
                    }
                }
                if (!result) {
                    GameController.this.stop();
                    return;
                }
                // nowMove holds the first engine's latest move and secondMove the second's; each
                // turn is given the other engine's.
                Point nowMove = null;
                Point secondMove = null;
                while (running) {
                    if (blackFirst) {
                        nowMove = playFirst(secondMove);
                        if (nowMove == null) {
                            GameController.this.stop();
                            break;
                        }
                        secondMove = playSecond(nowMove);
                        if (secondMove == null) {
                            GameController.this.stop();
                            break;
                        }
                    } else {
                        secondMove = playSecond(nowMove);
                        if (secondMove == null) {
                            GameController.this.stop();
                            break;
                        }
                        nowMove = playFirst(secondMove);
                        if (nowMove == null) {
                            GameController.this.stop();
                            break;
                        }
                    }
                    // Example: after the 362nd full round moveCount is 362, which is over 361, so
                    // the game stops.
                    moveCount++;
                    if (moveCount > 361) {
                        GameController.this.stop();
                        moveCount = 0;
                        break;
                    }
                }
            }
        };
        t.start();
    }

    /**
     * The flag is read by waitIfPaused at the game thread's next step, not at once.
     */
    public void pause() {
        if (!paused && running) {
            paused = true;
            for (GameListener l : listeners) {
                l.onPaused();
            }
        }
    }

    /**
     * Clears the flag before waking, so the woken thread does not wait again.
     */
    public void resume() {
        if (paused && running) {
            paused = false;
            wakeWaiters();
            for (GameListener l : listeners) {
                l.onResumed();
            }
        }
    }

    /**
     * Returns at once unless running, so listeners hear onStopped once per run even if both the
     * game thread and a caller stop it. Releasing the engines ends the waits inside
     * HumanEngine.genMove and RemoteEngine.sendCommand, letting a blocked game thread finish.
     */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        paused = false;
        wakeWaiters();
        firstEngine.release();
        secondEngine.release();
        for (GameListener l : listeners) {
            l.onStopped();
        }
    }

}
