package cn.garlavik.aq.core.model;

import android.util.Pair;

import cn.garlavik.lib.board.Intersection;
import cn.garlavik.lib.board.Stone;
import cn.garlavik.lib.board.StoneColor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A game of Go by its rules: the stones on the board, captures, ko, the move history with undo and
 * redo, the result, and ladder reading. Points are 0-based x (column) and y (row).
 */
public class Game implements Serializable, Cloneable {

    private final int mSize;
    private final float mKomi;
    /**
     * Row by row, index x + y * size; null is an empty point.
     */
    private Stone[] mBoard;
    private History<Move> mHistory = new History<>();
    private GameResult mGameResult;
    /**
     * Stones black has taken off the board; undo subtracts them again.
     */
    private int mBlacksCaptures;
    private int mWhitesCaptures;

    public Game(int size, float komi) {
        mSize = size;
        mKomi = komi;
        mBoard = new Stone[size * size];
    }

    public float getKomi() {
        return mKomi;
    }

    public History<Move> getHistory() {
        return mHistory;
    }

    public Move getCurrentMove() {
        return mHistory.readLatest();
    }

    public int getCurrentMoveNumber() {
        // The head is -1 before the first move, so an empty game gives 0.
        return mHistory.getHead() + 1;
    }

    public boolean hasPast() {
        return mHistory.getHead() >= 0;
    }

    public boolean hasFuture() {
        // Moves past the head are the ones redo can play again.
        return mHistory.getHead() < mHistory.getMax();
    }

    /**
     * True when the move at the head and the one before it are both passes.
     */
    public boolean hasTwoPass() {
        int head = mHistory.getHead();
        return head >= 1 && mHistory.get(head).getStone().isPassStone()
                && mHistory.get(head - 1).getStone().isPassStone();
    }

    public boolean isFinished() {
        return mGameResult != null;
    }

    public GameResult getGameResult() {
        return mGameResult;
    }

    public void setGameResult(GameResult gameResult) {
        mGameResult = gameResult;
    }

    /**
     * The given colour resigns: the other one wins.
     */
    public void resign(StoneColor color) {
        // The winner is 'W' when black resigns and 'B' otherwise.
        mGameResult = new GameResult(color == StoneColor.BLACK ? 'W' : 'B', 0);
    }

    /**
     * @return the number of stones black has captured
     */
    public int getBlacksCaptures() {
        return mBlacksCaptures;
    }

    public int getWhitesCaptures() {
        return mWhitesCaptures;
    }

    private Stone at(Intersection p) {
        return mBoard[p.x + p.y * mSize];
    }

    private void set(Intersection p, Stone stone) {
        mBoard[p.x + p.y * mSize] = stone;
    }

    /**
     * Corner points get two neighbours, edge points three.
     */
    private List<Intersection> neighbours(Intersection p) {
        List<Intersection> list = new ArrayList<>(4);
        if (p.x > 0) list.add(new Intersection(p.x - 1, p.y));
        if (p.x < mSize - 1) list.add(new Intersection(p.x + 1, p.y));
        if (p.y > 0) list.add(new Intersection(p.x, p.y - 1));
        if (p.y < mSize - 1) list.add(new Intersection(p.x, p.y + 1));
        return list;
    }

    /**
     * @return the chain through a point, null when it is empty
     */
    public Chain getChain(Intersection intersection) {
        Stone first = at(intersection);
        if (first == null) {
            return null;
        }
        Chain chain = new Chain();
        Set<Intersection> seen = new HashSet<>();
        LinkedList<Intersection> todo = new LinkedList<>();
        todo.add(intersection);
        // Points are marked when queued, so each stone is visited once; shared liberties collapse
        // in the set.
        seen.add(intersection);
        while (!todo.isEmpty()) {
            Intersection p = todo.poll();
            chain.getStones().add(at(p));
            for (Intersection n : neighbours(p)) {
                Stone s = at(n);
                if (s == null) {
                    chain.getLiberties().add(n);
                } else if (s.color == first.color && seen.add(n)) {
                    todo.add(n);
                }
            }
        }
        return chain;
    }

    public Iterable<Chain> getChains() {
        List<Chain> chains = new ArrayList<>();
        Set<Stone> seen = new HashSet<>();
        for (Stone s : mBoard) {
            // Stones already put into a chain are skipped, so each chain is listed once.
            if (s != null && !seen.contains(s)) {
                Chain chain = getChain(s.intersection);
                seen.addAll(chain.getStones());
                chains.add(chain);
            }
        }
        return chains;
    }

    /**
     * Puts a stone on an empty point (the caller checks legality) and takes off the opponent
     * chains left without liberties, which are added to captures.
     */
    public void addStone(Stone stone, Set<Chain> captures) {
        Set<Chain> captured = new HashSet<>();
        set(stone.intersection, stone);
        for (Intersection n : neighbours(stone.intersection)) {
            Stone s = at(n);
            // Only opponent chains are checked; a stone that leaves its own chain without
            // liberties stays, which is why callers must rule out suicide.
            if (s != null && s.color != stone.color) {
                Chain chain = getChain(n);
                // Once removed, a chain's other points next to the stone are empty, so it is not
                // taken twice.
                if (chain.getLiberties().isEmpty()) {
                    removeChain(chain);
                    captured.add(chain);
                }
            }
        }
        countCaptures(stone.color, captured, 1);
        Intersection ko = null;
        Chain own = getChain(stone.intersection);
        // One stone that took exactly one stone and kept one liberty: the taken point is the ko,
        // which the opponent may not retake at once.
        if (captured.size() == 1 && own.size() == 1 && own.getLiberties().size() == 1) {
            Chain taken = captured.iterator().next();
            if (taken.size() == 1) {
                ko = taken.getStones().iterator().next().intersection;
            }
        }
        captures.addAll(captured);
        // The move keeps its captured chains so undo and redo can put them back and take them off.
        mHistory.add(new Move(stone, captured, ko));
    }

    public void addPassStone(Stone stone) {
        mHistory.add(new Move(stone, new HashSet<>(), null));
    }

    private void removeChain(Chain chain) {
        for (Stone s : chain.getStones()) {
            set(s.intersection, null);
        }
    }

    /**
     * sign is 1 for a move played or redone and -1 for one taken back.
     */
    private void countCaptures(StoneColor color, Set<Chain> captured, int sign) {
        for (Chain c : captured) {
            if (color == StoneColor.BLACK) {
                mBlacksCaptures += sign * c.size();
            } else {
                mWhitesCaptures += sign * c.size();
            }
        }
    }

    /**
     * Takes back the move at the head.
     *
     * @return the move and the chain its stone was part of (null for a pass), or null when there
     * is nothing to take back
     */
    public Pair<Move, Chain> undo() {
        Move move = mHistory.readLatest();
        if (move == null) {
            return null;
        }
        Chain chain = null;
        Stone stone = move.getStone();
        if (!stone.isPassStone()) {
            // The chain is read while the stone is still on the board.
            chain = getChain(stone.intersection);
            set(stone.intersection, null);
            // Captured stones go back only after the stone is gone.
            for (Chain c : move.getCaptured()) {
                for (Stone s : c.getStones()) {
                    set(s.intersection, s);
                }
            }
            countCaptures(stone.color, move.getCaptured(), -1);
        }
        // Only the head moves back; the move stays in the history for redo.
        mHistory.setHead(mHistory.getHead() - 1);
        return new Pair<>(move, chain);
    }

    /**
     * Plays again the move after the head.
     *
     * @return the move, or null when there is none
     */
    public Move redo() {
        if (!hasFuture()) {
            return null;
        }
        Move move = mHistory.get(mHistory.getHead() + 1);
        Stone stone = move.getStone();
        if (!stone.isPassStone()) {
            set(stone.intersection, stone);
            for (Chain c : move.getCaptured()) {
                removeChain(c);
            }
            countCaptures(stone.color, move.getCaptured(), 1);
        }
        mHistory.setHead(mHistory.getHead() + 1);
        return move;
    }

    /**
     * @return whether a stone on this empty point would leave its own chain without liberties
     * while capturing nothing; read without touching the board, which search threads share
     */
    public boolean isSuicide(Stone stone) {
        // An empty neighbour is a liberty; an own chain with more than one liberty keeps one; an
        // opponent chain with one liberty is captured.
        for (Intersection n : neighbours(stone.intersection)) {
            Stone s = at(n);
            if (s == null) {
                return false;
            }
            int liberties = getChain(n).getLiberties().size();
            if (s.color == stone.color ? liberties > 1 : liberties == 1) {
                return false;
            }
        }
        return true;
    }

    private boolean isPlayable(Stone stone) {
        if (at(stone.intersection) != null || isSuicide(stone)) {
            return false;
        }
        Move last = mHistory.readLatest();
        // Only the last move's ko counts: the point is barred right after the capture.
        return last == null || !stone.intersection.equals(last.getKO());
    }

    private static Stone stone(StoneColor color, Intersection p) {
        Stone s = new Stone();
        s.color = color;
        s.intersection = p;
        return s;
    }

    private static StoneColor other(StoneColor color) {
        return color == StoneColor.BLACK ? StoneColor.WHITE : StoneColor.BLACK;
    }

    /**
     * The opponent chains next to the stone's point having the given number of liberties, each
     * given by one of its points; only the one through prey when prey is set.
     */
    private List<Intersection> adjacentChains(Stone stone, StoneColor color, int liberties, Intersection prey) {
        List<Intersection> found = new ArrayList<>();
        List<Chain> seen = new ArrayList<>();
        for (Intersection n : neighbours(stone.intersection)) {
            Stone s = at(n);
            if (s == null || s.color != color) {
                continue;
            }
            Chain chain = getChain(n);
            boolean known = false;
            for (Chain c : seen) {
                // A chain reached again through another neighbour is not listed twice.
                known |= c.getStones().contains(s);
            }
            seen.add(chain);
            if (!known && chain.getLiberties().size() == liberties
                    && (prey == null || chain.getStones().contains(at(prey)))) {
                found.add(n);
            }
        }
        return found;
    }

    /**
     * Whether the stone puts an opponent chain (the one through prey, or any when prey is null)
     * in atari and a ladder then captures it within depth moves.
     */
    public boolean isLadderCaptureSuccess(Stone stone, Intersection prey, int depth) {
        try {
            // Read on a clone so this game's board and history are left as they were.
            return clone().captures(stone, prey, depth);
        } catch (CloneNotSupportedException e) {
            return false;
        }
    }

    /**
     * Whether the stone, put on a point next to an own chain in atari, gets that chain out of
     * the ladder within depth moves.
     */
    public boolean isLadderEscapeSuccess(Stone stone, Intersection prey, int depth) {
        try {
            return clone().escapesBy(stone, prey, depth);
        } catch (CloneNotSupportedException e) {
            return false;
        }
    }

    /**
     * Whether the stone is an atari on an opponent chain that a ladder can't capture.
     */
    public boolean isLadderCaptureFail(Stone stone) {
        // Two liberties before the stone mean atari after it; 40 moves is the reading limit.
        return !adjacentChains(stone, other(stone.color), 2, null).isEmpty()
                && !isLadderCaptureSuccess(stone, null, 40);
    }

    /**
     * Whether the stone extends an own chain in atari that a ladder then captures.
     */
    public boolean isLadderEscapeFail(Stone stone) {
        return !adjacentChains(stone, stone.color, 1, null).isEmpty()
                && !isLadderEscapeSuccess(stone, null, 40);
    }

    private boolean captures(Stone stone, Intersection prey, int depth) {
        if (!isPlayable(stone)) {
            return false;
        }
        // Each opponent chain with two liberties is in atari once the stone is down.
        for (Intersection target : adjacentChains(stone, other(stone.color), 2, prey)) {
            addStone(stone, new HashSet<>());
            // An empty target means the chain was taken at once.
            boolean captured = at(target) == null || !escapes(target, depth);
            // Undone after each try, so the next chain is read from the same position.
            undo();
            if (captured) {
                return true;
            }
        }
        return false;
    }

    /**
     * The chain through target is in atari; its side tries to run or to capture an attacker.
     */
    private boolean escapes(Intersection target, int depth) {
        Chain chain = getChain(target);
        StoneColor color = at(target).color;
        // Tries are the chain's liberties, to run, and the liberties of attackers in atari, to
        // capture.
        Set<Intersection> tries = new HashSet<>(chain.getLiberties());
        for (Stone s : chain.getStones()) {
            for (Intersection n : neighbours(s.intersection)) {
                Stone a = at(n);
                if (a != null && a.color != color) {
                    Chain attacker = getChain(n);
                    if (attacker.getLiberties().size() == 1) {
                        tries.addAll(attacker.getLiberties());
                    }
                }
            }
        }
        for (Intersection p : tries) {
            if (escapesBy(stone(color, p), target, depth)) {
                return true;
            }
        }
        return false;
    }

    private boolean escapesBy(Stone stone, Intersection prey, int depth) {
        if (!isPlayable(stone)) {
            return false;
        }
        List<Intersection> inAtari = adjacentChains(stone, stone.color, 1, prey);
        if (inAtari.isEmpty() && prey != null) {
            // a capture of an attacker next to the prey, not a stone next to it
            inAtari.add(prey);
        }
        if (inAtari.isEmpty()) {
            return false;
        }
        addStone(stone, new HashSet<>());
        Intersection target = inAtari.get(0);
        Chain chain = getChain(target);
        boolean escaped;
        // Still one liberty or fewer means it is taken next; three or more, or no depth left,
        // counts as escaped.
        if (chain == null || chain.getLiberties().size() <= 1) {
            escaped = false;
        } else if (chain.getLiberties().size() >= 3 || depth <= 0) {
            escaped = true;
        } else {
            escaped = true;
            for (Intersection lib : new ArrayList<>(chain.getLiberties())) {
                // The attacker may play on either liberty; if any ladder from there captures, the
                // escape fails.
                if (captures(stone(other(stone.color), lib), target, depth - 1)) {
                    escaped = false;
                    break;
                }
            }
        }
        // Undone so the caller sees the position it passed in.
        undo();
        return escaped;
    }

    @Override
    public Game clone() throws CloneNotSupportedException {
        Game game = (Game) super.clone();
        // Own board array and history copy, so stones put down and taken off on the clone leave
        // this game unchanged; the Stone objects are shared.
        game.mBoard = mBoard.clone();
        game.mHistory = mHistory.copy();
        return game;
    }
}
