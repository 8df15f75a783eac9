package cn.garlavik.lib.game.board.go;

import cn.garlavik.lib.game.board.common.MoveList;
import cn.garlavik.lib.game.board.common.board.BoardPoint;
import cn.garlavik.lib.game.board.common.board.GamePiece;
import cn.garlavik.lib.game.board.go.elements.position.GoGroup;
import cn.garlavik.lib.game.board.go.elements.position.GoStone;
import cn.garlavik.lib.game.board.go.move.MoveFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A Go board with its moves: captures, no suicide, simple ko. Rows and columns are 1-based.
 */
public class GoBoard {

    private final int size;
    private final int handicap;
    private final BoardPoint[][] points;
    /**
     * moves, capturedHistory and koHistory always get one entry per made move and lose one per
     * undo; undo relies on them staying in step.
     */
    private final MoveList<MoveFactory> moves = new MoveList<>();
    // Per made move: the points it captured, and the ko point before it
    private final List<List<BoardPoint>> capturedHistory = new ArrayList<>();
    private final List<BoardPoint> koHistory = new ArrayList<>();
    private BoardPoint koPoint;
    /**
     * Stays this immutable empty set until setDeadStones is called.
     */
    private Set<BoardPoint> deadStones = Collections.emptySet();

    /**
     * The board starts empty; handicap stones are not placed here, see getHandicapMoves.
     */
    public GoBoard(int size, int handicap) {
        this.size = size;
        this.handicap = handicap;
        // Indexed [row - 1][col - 1]; use getPosition rather than indexing directly.
        points = new BoardPoint[size][size];
        for (int row = 1; row <= size; row++) {
            for (int col = 1; col <= size; col++) {
                points[row - 1][col - 1] = new BoardPoint(row, col);
            }
        }
    }

    public int getSize() {
        return size;
    }

    public int getHandicap() {
        return handicap;
    }

    /**
     * @return the point at a 1-based row and column, null off the board
     */
    public BoardPoint getPosition(int row, int col) {
        if (row < 1 || col < 1 || row > size || col > size) {
            return null;
        }
        return points[row - 1][col - 1];
    }

    public MoveList<MoveFactory> getMoves() {
        return moves;
    }

    /**
     * The black stones of the handicap on the star points (2 to 9 of them), not yet on the board.
     */
    public Iterable<MoveFactory> getHandicapMoves() {
        List<MoveFactory> list = new ArrayList<>();
        // No fixed placement for fewer than 2 stones or boards under 7x7.
        if (handicap < 2 || size < 7) {
            return list;
        }
        // Star points sit on the 4th line from 13x13 up, else the 3rd. On 19x19: lo 4, hi 16, mid
        // 10; on 9x9: lo 3, hi 7, mid 5.
        int lo = size >= 13 ? 4 : 3;
        int hi = size + 1 - lo;
        int mid = (size + 1) / 2;
        // (column, row from the top), in the usual order of the fixed handicap placement
        int[][] stars = {{lo, hi}, {hi, lo}, {lo, lo}, {hi, hi}, {lo, mid}, {hi, mid}, {mid, hi}, {mid, lo}};
        // More than 9 handicap stones still gives only 9.
        int n = Math.min(handicap, 9);
        List<int[]> chosen = new ArrayList<>();
        // 2 to 4 stones take corners only; 5 is four corners plus centre, 6 adds the two side
        // points on the middle row, 7 those six plus centre.
        for (int i = 0; i < Math.min(n, 4); i++) {
            chosen.add(stars[i]);
        }
        if (n >= 6) {
            chosen.add(stars[4]);
            chosen.add(stars[5]);
        }
        if (n >= 8) {
            chosen.add(stars[6]);
            chosen.add(stars[7]);
        }
        // Odd counts from 5 up add the centre; 3 stays three corners.
        if (n % 2 == 1 && n >= 5) {
            chosen.add(new int[]{mid, mid});
        }
        for (int[] p : chosen) {
            // stars holds (column, row), hence the swap.
            list.add(MoveFactory.createMove(p[1], p[0], new GoStone(true)));
        }
        return list;
    }

    /**
     * Makes a move. A stone on an occupied point, a suicide or a ko retake is refused.
     *
     * @return whether the move was made
     */
    public boolean makeMove(MoveFactory move) {
        List<BoardPoint> captured = new ArrayList<>();
        if (!move.isPassMove() && !move.isResignation()) {
            BoardPoint p = getPosition(move.getRow(), move.getColumn());
            // koPoint comes from the last made move, so a retake is refused only for one move.
            if (p == null || p.getPiece() != null || p == koPoint) {
                return false;
            }
            // The stone goes down first so neighbouring chains no longer count this point as a
            // liberty.
            p.setPiece(new GoStone(move.isBlack()));
            for (BoardPoint n : neighbours(p)) {
                GamePiece piece = n.getPiece();
                // Skips stones already in a captured chain, so a chain touching the new stone
                // twice is added once.
                if (piece != null && piece.isOwnedByPlayer1() != move.isBlack() && !captured.contains(n)) {
                    GoGroup g = getGroup(n);
                    if (g.getLiberties().isEmpty()) {
                        captured.addAll(g.getStones());
                    }
                }
            }
            // Captures come off before the suicide check, so a move that captures is never
            // suicide.
            for (BoardPoint c : captured) {
                c.setPiece(null);
            }
            GoGroup own = getGroup(p);
            if (own.getLiberties().isEmpty()) {
                // Any capture would have left a liberty, so nothing was taken here: removing the
                // stone is enough, and no history is recorded.
                p.setPiece(null);
                return false;
            }
            // Saved so undo can restore the ko point this move replaces.
            koHistory.add(koPoint);
            // A single stone that took a single stone and has one liberty left can't be retaken at once
            koPoint = captured.size() == 1 && own.getStones().size() == 1 && own.getLiberties().size() == 1
                    ? captured.get(0) : null;
        } else {
            // Passes and resignations clear the ko and are still recorded, with an empty capture
            // list.
            koHistory.add(koPoint);
            koPoint = null;
        }
        capturedHistory.add(captured);
        moves.add(move);
        return true;
    }

    /**
     * Takes back the last move, putting its captures back.
     */
    public void undo() {
        // Nothing to take back on an empty move list.
        if (moves.isEmpty()) {
            return;
        }
        MoveFactory move = moves.remove(moves.size() - 1);
        List<BoardPoint> captured = capturedHistory.remove(capturedHistory.size() - 1);
        // Restores the ko point as it stood before this move.
        koPoint = koHistory.remove(koHistory.size() - 1);
        if (!move.isPassMove() && !move.isResignation()) {
            getPosition(move.getRow(), move.getColumn()).setPiece(null);
            for (BoardPoint c : captured) {
                // Captured stones are always the opponent of the mover.
                c.setPiece(new GoStone(!move.isBlack()));
            }
        }
    }

    public List<BoardPoint> neighbours(BoardPoint p) {
        List<BoardPoint> list = new ArrayList<>(4);
        // Up, down, left, right; edge and corner points get fewer than four.
        int[][] d = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int[] o : d) {
            BoardPoint n = getPosition(p.getRow() + o[0], p.getCol() + o[1]);
            if (n != null) {
                list.add(n);
            }
        }
        return list;
    }

    /**
     * @return the chain of stones through a point that holds a stone, with its liberties
     */
    public GoGroup getGroup(BoardPoint start) {
        // The start point must hold a stone, or this throws NullPointerException.
        boolean black = start.getPiece().isOwnedByPlayer1();
        GoGroup group = new GoGroup(black);
        LinkedList<BoardPoint> todo = new LinkedList<>();
        todo.add(start);
        group.getStones().add(start);
        while (!todo.isEmpty()) {
            BoardPoint p = todo.poll();
            for (BoardPoint n : neighbours(p)) {
                GamePiece piece = n.getPiece();
                if (piece == null) {
                    group.getLiberties().add(n);
                } else if (piece.isOwnedByPlayer1() == black && group.getStones().add(n)) {
                    todo.add(n);
                }
            }
        }
        return group;
    }

    /**
     * @return every chain on the board
     */
    public List<GoGroup> getGroups() {
        List<GoGroup> groups = new ArrayList<>();
        Set<BoardPoint> seen = new HashSet<>();
        for (BoardPoint[] row : points) {
            for (BoardPoint p : row) {
                // Stones of chains already found are skipped, so each chain appears once, ordered
                // by its first stone in row order.
                if (p.getPiece() != null && !seen.contains(p)) {
                    GoGroup g = getGroup(p);
                    seen.addAll(g.getStones());
                    groups.add(g);
                }
            }
        }
        return groups;
    }

    /**
     * The stones GoAnalyzer last found dead.
     */
    public Set<BoardPoint> getDeadStones() {
        return deadStones;
    }

    public void setDeadStones(Set<BoardPoint> deadStones) {
        // Stored as given, not copied.
        this.deadStones = deadStones;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (BoardPoint[] row : points) {
            for (BoardPoint p : row) {
                GamePiece piece = p.getPiece();
                // X black, O white, . empty; the first line is row 1.
                sb.append(piece == null ? '.' : piece.isOwnedByPlayer1() ? 'X' : 'O');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
