/*
 * Base GTP engine: command methods build text with GtpCommand, pass it to sendCommand and read the
 * reply, where a leading '=' means success. Here sendCommand only logs the command and a fixed "=
 * " reply and returns it, and connect() reports success without doing anything, so subclasses that
 * talk to a real engine override them. Moves become vertices and back through GtpCoordinates using
 * boardSize. Move, log and response listeners are optional and release() clears all three, after
 * which the notify methods do nothing.
 */
package cn.garlavik.lib.gtp;

import android.graphics.Point;
import android.text.TextUtils;
import android.util.Pair;

public abstract class GtpEngine {
    protected int boardSize = 19;

    protected float komi = 7.5f;

    protected int timeSetting = 1;

    private MoveListener moveListener;

    private LogListener logListener;

    private ResponseHandler responseHandler;

    // Log entries: 1 = command sent, 2 = response, 3 = other engine output
    private final LimitQueue<Pair<String, Integer>> logQueue = new LimitQueue<>(256);

    public static String toColor(boolean isBlack) {
        return isBlack ? "black" : "white";
    }

    /**
     * A null or empty reply counts as failure; otherwise only the first character is checked.
     */
    public static boolean isSuccess(String response) {
        return !TextUtils.isEmpty(response) && response.charAt(0) == '=';
    }

    public String setKomi(float value) {
        komi = value;
        // Truncates to one decimal toward zero: 7.56 gives (int) 75.6 = 75, sent as "7.5", and
        // -0.75 gives -0.7; the field keeps the untruncated value.
        float k = (int) (komi * 10) / 10f;
        return sendCommand(GtpCommand.KOMI.cmd(String.valueOf(k)));
    }

    public String setBoardSize(int size) {
        boardSize = size;
        return sendCommand(GtpCommand.BOARD_SIZE.cmd(String.valueOf(size)));
    }

    public String play(Point move, boolean isBlack) {
        return sendCommand(GtpCommand.PLAY.cmd(toColor(isBlack), GtpCoordinates.toVertex(move, boardSize)));
    }

    public String sendCommand(String command) {
        addLog(new Pair<>(command, 1));
        notifyLogUpdated();
        addLog(new Pair<>("= ", 2));
        notifyLogUpdated();
        return "= ";
    }

    public void release() {
        logListener = null;
        moveListener = null;
        responseHandler = null;
    }

    /**
     * Synchronized on the queue because subclasses log from their reader thread as well as the
     * calling thread.
     */
    protected void addLog(Pair<String, Integer> log) {
        synchronized (logQueue) {
            logQueue.offer(log);
        }
    }

    public void setMoveListener(MoveListener listener) {
        this.moveListener = listener;
    }

    public void setLogListener(LogListener listener) {
        this.logListener = listener;
    }

    public void setResponseHandler(ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    /**
     * The second undo is sent only when the first succeeds and its reply is ignored, so the result
     * reflects the first alone.
     */
    public boolean undo(boolean twice) {
        String response = sendCommand(GtpCommand.UNDO.cmd());
        if (isSuccess(response)) {
            if (twice) {
                sendCommand(GtpCommand.UNDO.cmd());
            }
            return true;
        }
        return false;
    }

    public boolean connect(String... args) {
        return true;
    }

    public Point genMove(boolean isBlack) {
        String response = sendCommand(GtpCommand.GEN_MOVE.cmd(toColor(isBlack)));
        // An empty reply, a bare "= " or "? illegal move" all become Point(-1, -1), the value
        // GameController's double-pass check looks for.
        if (TextUtils.isEmpty(response) || "= ".equals(response) || "? illegal move".equals(response)) {
            return new Point(-1, -1);
        }
        // Takes the text after the first space, so "= Q16" gives "Q16" for GtpCoordinates.toPoint.
        String token = response.substring(response.indexOf(' ') + 1).trim();
        return GtpCoordinates.toPoint(token, boardSize);
    }

    public String finalScore() {
        return sendCommand(GtpCommand.FINAL_SCORE.cmd());
    }

    public String setTimeSettings(int seconds) {
        timeSetting = seconds;
        // GTP time_settings takes main time, byo-yomi time and byo-yomi stones, so this gives no
        // main time and the given seconds for every single move.
        return sendCommand(GtpCommand.TIME_SETTINGS.cmd("0", String.valueOf(seconds), "1"));
    }

    /**
     * onMove reports a move played to this engine, while notifyPlay below reports one it
     * generated.
     */
    public void notifyMove(Point move, boolean isBlack, boolean isPlayed) {
        if (moveListener != null) {
            moveListener.onMove(move, isBlack, isPlayed);
        }
    }

    protected void notifyResponse(String rsp) {
        if (responseHandler != null) {
            responseHandler.handleLine(rsp);
        }
    }

    public String showBoard() {
        return sendCommand(GtpCommand.SHOW_BOARD.cmd());
    }

    public void notifyPlay(Point move, boolean isBlack) {
        if (moveListener != null) {
            moveListener.onMovePlayed(move, isBlack);
        }
    }

    public boolean isHuman() {
        return false;
    }

    /**
     * Whether the engine holds the game's moves from a loadsgf, so they need not be played to it.
     */
    public boolean isSgfLoaded() {
        return false;
    }

    public boolean isValid() {
        return true;
    }

    public LimitQueue<Pair<String, Integer>> getLogQueue() {
        return logQueue;
    }

    protected void notifyLogUpdated() {
        if (logListener != null) {
            logListener.onGtpLogUpdated(this, logQueue);
        }
    }

    public ResponseHandler getResponseHandler() {
        return responseHandler;
    }

}
