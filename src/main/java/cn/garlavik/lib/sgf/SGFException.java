package cn.garlavik.lib.sgf;

/**
 * An SGF text that can't be read.
 */
public class SGFException extends Exception {

    /**
     * Only the message is carried; no cause is kept.
     */
    public SGFException(String message) {
        super(message);
    }
}
