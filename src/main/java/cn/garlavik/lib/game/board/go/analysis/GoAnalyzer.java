package cn.garlavik.lib.game.board.go.analysis;

import cn.garlavik.lib.game.board.common.board.BoardPoint;
import cn.garlavik.lib.game.board.common.board.GamePiece;
import cn.garlavik.lib.game.board.go.GoBoard;
import cn.garlavik.lib.game.board.go.elements.position.GoGroup;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Finds the dead groups of a position and records them on the board.
 * <p>
 * A group lives when it borders two empty regions that only its own colour surrounds (dead
 * stones count as empty), or one such region of at least 7 points. Of the others, the one with
 * the smallest room (the points it reaches through empty points and its own stones) is dead when
 * that room is under half the board; then the rest are looked at again without it.
 */
public class GoAnalyzer {

    /**
     * An empty region this big counts as enough eyes on its own.
     */
    private static final int BIG_EYE = 7;

    private final GoBoard board;

    public GoAnalyzer(GoBoard board) {
        this.board = board;
    }

    public void analyze() {
        Set<BoardPoint> dead = new HashSet<>();
        // Chains are found once; removing dead ones never merges or revives any of them.
        List<GoGroup> groups = board.getGroups();
        while (true) {
            GoGroup weakest = null;
            // Half the board, rounded down (180 on 19x19): a group is only chosen with less room
            // than that.
            int weakestRoom = board.getSize() * board.getSize() / 2;
            for (GoGroup g : groups) {
                // One stone is enough to test, since dead always holds whole chains.
                if (dead.contains(g.getStones().iterator().next()) || isSettled(g, dead)) {
                    continue;
                }
                int room = room(g, dead);
                // Strict less-than, so on a tie the first group in getGroups order is chosen.
                if (room < weakestRoom) {
                    weakest = g;
                    weakestRoom = room;
                }
            }
            if (weakest == null) {
                break;
            }
            // Its points now count as empty, which can settle or widen other groups on the next
            // pass; each pass adds a group or ends the loop.
            dead.addAll(weakest.getStones());
        }
        board.setDeadStones(dead);
    }

    private boolean isEmpty(BoardPoint p, Set<BoardPoint> dead) {
        return p.getPiece() == null || dead.contains(p);
    }

    private boolean isSettled(GoGroup g, Set<BoardPoint> dead) {
        Set<BoardPoint> seen = new HashSet<>();
        int eyes = 0;
        for (BoardPoint s : g.getStones()) {
            for (BoardPoint start : board.neighbours(s)) {
                // seen spans every region of this group, so a region touching several of its
                // stones counts once.
                if (!isEmpty(start, dead) || seen.contains(start)) {
                    continue;
                }
                // flood one empty region and note which colours surround it
                boolean foreign = false;
                int size = 0;
                LinkedList<BoardPoint> todo = new LinkedList<>();
                todo.add(start);
                seen.add(start);
                while (!todo.isEmpty()) {
                    BoardPoint p = todo.poll();
                    size++;
                    for (BoardPoint n : board.neighbours(p)) {
                        if (isEmpty(n, dead)) {
                            if (seen.add(n)) {
                                todo.add(n);
                            }
                        } else if (n.getPiece().isOwnedByPlayer1() != g.isBlack()) {
                            foreign = true;
                        }
                    }
                }
                // eyes grows only for regions no opposing live stone touches; the board edge
                // touches none.
                if (!foreign && (++eyes >= 2 || size >= BIG_EYE)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int room(GoGroup g, Set<BoardPoint> dead) {
        // The group's own stones count towards its room too.
        Set<BoardPoint> seen = new HashSet<>(g.getStones());
        LinkedList<BoardPoint> todo = new LinkedList<>(g.getStones());
        while (!todo.isEmpty()) {
            BoardPoint p = todo.poll();
            for (BoardPoint n : board.neighbours(p)) {
                GamePiece piece = n.getPiece();
                // piece is non-null whenever isEmpty is false, so this reads no empty point.
                boolean passable = isEmpty(n, dead) || piece.isOwnedByPlayer1() == g.isBlack();
                if (passable && seen.add(n)) {
                    todo.add(n);
                }
            }
        }
        return seen.size();
    }
}
