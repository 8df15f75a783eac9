package cn.garlavik.lib.gtp;

public interface ResponseHandler {

    boolean handleLine(String line);

    default float getTimeLeft() {
        return 0.0f;
    }
}
