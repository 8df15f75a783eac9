/*
 * Runs a TensorFlow value network on one board position: infer packs the feature planes and the
 * side to move into a 1×361×49 input, runs the graph under a lock so concurrent calls never
 * interleave feed, run and fetch, and returns the one-element output. It also keeps an in-flight
 * counter that callers raise and lower with acquire and release, plus a call count and total time.
 */
package cn.garlavik.aq.core.engine.aq;

import cn.garlavik.aq.core.model.FeatureBoard;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 价值网络封装: the 48 feature planes plus a side-to-move plane (1 = black) in, the value in [-1, 1]
 * for the side to move out.
 */
public class ValueNetwork {

    private static String[] outputNames = new String[]{"fc/yfc"};
    private final Object lock = new Object();
    private TensorFlowInferenceInterface inference;
    private AtomicLong totalTime = new AtomicLong();
    private AtomicInteger callCount = new AtomicInteger();
    private AtomicInteger inFlight = new AtomicInteger();

    public ValueNetwork(InputStream is) { // 构建对象
        inference = new TensorFlowInferenceInterface(is);
    }

    public ValueNetwork(TensorFlowInferenceInterface inference) { // 复制对象
        // Wraps the other network's graph in a new interface, so the copy feeds and fetches on its
        // own.
        this.inference = new TensorFlowInferenceInterface(inference.graph());
    }

    public TensorFlowInferenceInterface getInference() {
        return inference;
    }

    public float[] infer(FeatureBoard featureBoard, int player) {
        long startTime = System.currentTimeMillis();
        byte[][] features = featureBoard.generateFeatures48();
        // The input is point-major: point j's 49 values start at j*49, with the side to move last,
        // so point 1 fills indices 49 to 97.
        float[] x_input = new float[361 * 49];
        for (int j = 0; j < 361; ++j) {
            for (int k = 0; k < 48; ++k) {
                x_input[j * 49 + k] = features[j][k];
            }
            x_input[j * 49 + 48] = player;
        }
        float[] fc_yfc = new float[1];
        synchronized (lock) {
            try {
                inference.feed("x_input", x_input, 1L, 361L, 49L);
                inference.run(outputNames);
                inference.fetch("fc/yfc", fc_yfc);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        totalTime.addAndGet(System.currentTimeMillis() - startTime);
        callCount.incrementAndGet();
        return fc_yfc;
    }

    public int getInFlight() {
        return inFlight.get();
    }

    public void acquire() {
        inFlight.incrementAndGet();
    }

    public void release() {
        inFlight.decrementAndGet();
    }

    public void resetTime() {
        totalTime.set(0);
    }

    public int getCallCount() {
        return callCount.get();
    }

    public void resetCount() {
        callCount.set(0);
    }
}
