/*
 * Runs the policy network graph through the TensorFlow Android inference interface. infer flattens
 * each board's 361 points by 49 features into one array and feeds it with a per-board temperature.
 * It then runs the graph and fetches 361 outputs per board. Calls on one instance are serialised
 * by a private lock, while acquire/release track in-flight use so AQNetworkCache can pick the
 * least busy instance. Timing and call counters support the per-move statistics.
 */
package cn.garlavik.aq.core.engine.aq;

import cn.garlavik.aq.core.model.FeatureBoard;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 策略网络封装
 */
@SuppressWarnings("unused")
public class PolicyNetwork {

    private static String[] outputNames = new String[]{"fc/yfc"};
    private final Object lock = new Object();
    private TensorFlowInferenceInterface inference;
    private AtomicLong totalTime = new AtomicLong();
    private AtomicInteger callCount = new AtomicInteger();
    private AtomicInteger inFlight = new AtomicInteger();
    private float temperature = 0.7f;

    public PolicyNetwork(InputStream is) { // 构建对象
        inference = new TensorFlowInferenceInterface(is);
    }

    public PolicyNetwork(TensorFlowInferenceInterface inference) { // 复制对象
        // Wraps the given interface's graph in a new interface, so no weight stream is read again.
        this.inference = new TensorFlowInferenceInterface(inference.graph());
    }

    public TensorFlowInferenceInterface getInference() {
        return inference;
    }

    public float[][] infer(FeatureBoard featureBoard) {
        return infer(new byte[][][]{featureBoard.generateFeatures49()});
    }

    public float[][] infer(byte[][][] features) {
        long startTime = System.currentTimeMillis();
        // 转换结构
        float[] x_input = new float[features.length * features[0].length * features[0][0].length];
        float[] fc_yfc = new float[features.length * 19 * 19];
        for (int i = 0; i < features.length; ++i) {
            for (int j = 0; j < 361; ++j) {
                for (int k = 0; k < 49; ++k) {
                    // Row-major index: board 0, point 2, feature 3 gives 2 * 49 + 3 = 101.
                    x_input[((i * 19 * 19 * 49) + (j * 49) + k)] = features[i][j][k];
                }
            }
        }
        // Every board in the batch gets the same temperature, 0.7 by default.
        float[] temp = new float[features.length];
        for (int i = 0; i < features.length; ++i) {
            temp[i] = temperature;
        }
        // 调用计算方法
        synchronized (lock) {
            try {
                inference.feed("x_input", x_input, features.length, 361L, 49L);
                inference.feed("temp", temp);
                inference.run(outputNames);
                inference.fetch("fc/yfc", fc_yfc);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 转换结果
        float[][] res = new float[features.length][361];
        for (int i = 0; i < features.length; ++i) {
            // Splits the flat output into one 361-element row per input board.
            System.arraycopy(fc_yfc, i * 19 * 19, res[i], 0, 361);
        }
        totalTime.addAndGet(System.currentTimeMillis() - startTime);
        callCount.incrementAndGet();
        return res;
    }

    public int getInFlight() {
        return inFlight.get();
    }

    public void acquire() {
        // Counts one inference in progress; each acquire must be paired with release.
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
