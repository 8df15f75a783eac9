/*
 * Names Leela-specific GTP commands, and cmd joins a command name and its arguments with single
 * spaces.
 */
package cn.garlavik.aq.core.engine.leela;

/**
 * Leela常用的GTP指令
 */
public enum LeelaGtpCommand {

    /**
     * 分析（分析局面）
     */
    LZ_ANALYZE("lz-analyze"),

    /**
     * 生成着点并分析（分析局面）
     */
    LZ_GENMOVE_ANALYZE("lz-genmove_analyze"),

    ;

    private String mCommand;

    LeelaGtpCommand(String command) {
        mCommand = command;
    }

    /**
     * LZ_ANALYZE.cmd("100") gives "lz-analyze 100"; with no arguments the trailing space is
     * trimmed, leaving "lz-analyze".
     */
    public String cmd(String... args) {
        StringBuilder sb = new StringBuilder();
        sb.append(mCommand).append(" ");
        for (String arg : args) {
            sb.append(arg).append(" ");
        }
        return sb.toString().trim();
    }

}
