/*
 * GTP command names with a builder that joins arguments with single spaces and trims the end:
 * AQ_ANALYZE.cmd() gives "aq-analyze", cmd("a", "b") gives "aq-analyze a b".
 */
package cn.garlavik.aq.core.engine.aq;

public enum AQGtpCommand {

    /**
     * 打开分析
     */
    AQ_ANALYZE("aq-analyze");

    private String mCommand;

    AQGtpCommand(String command) {
        mCommand = command;
    }

    public String cmd(String... paras) {
        StringBuilder builder = new StringBuilder();
        builder.append(mCommand).append(" ");
        for (String para : paras) {
            builder.append(para).append(" ");
        }
        return builder.toString().trim();
    }
}
