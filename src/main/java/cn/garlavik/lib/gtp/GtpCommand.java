package cn.garlavik.lib.gtp;

/**
 * The GTP commands the engines are sent.
 */
public enum GtpCommand {

    NAME("name"),
    BOARD_SIZE("boardsize"),
    KOMI("komi"),
    PLAY("play"),
    GEN_MOVE("genmove"),
    UNDO("undo"),
    FINAL_SCORE("final_score"),
    TIME_SETTINGS("time_settings"),
    SHOW_BOARD("showboard"),
    LOAD_SGF("loadsgf"),

    /**
     * The semicolon on its own line lets constants be added above without touching it.
     */
    ;

    private final String mCommand;

    GtpCommand(String command) {
        mCommand = command;
    }

    /**
     * @return the command word and its arguments, joined by spaces
     */
    public String cmd(String... args) {
        // Arguments go in as given, without quoting: PLAY.cmd("B", "Q16") gives "play B Q16".
        StringBuilder sb = new StringBuilder(mCommand);
        for (String arg : args) {
            sb.append(' ').append(arg);
        }
        return sb.toString();
    }
}
