/*
 * Stands in for org.tensorflow.contrib.android.TensorFlowInferenceInterface (tensorflow-android), whose
 * Android JNI can't load here: the members the app calls, handing on to TensorFlow Java 1.1.0.
 */
package org.tensorflow.contrib.android;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TensorFlowInferenceInterface {

    private final Graph graph;
    private final Session session;
    private final List<String> feedNames = new ArrayList<>();
    private final List<Tensor> feedTensors = new ArrayList<>();
    private final Map<String, float[]> fetched = new HashMap<>();

    /** Loads a frozen GraphDef (.pb) from the stream. */
    public TensorFlowInferenceInterface(InputStream is) {
        graph = new Graph();
        try {
            graph.importGraphDef(GraphDef.parseFrom(is.readAllBytes()));
        } catch (IOException e) {
            graph.close();
            throw new RuntimeException("Failed to load model from the input stream", e);
        }
        session = new Session(graph);
    }

    /** A new session on a graph that is already loaded. */
    public TensorFlowInferenceInterface(Graph graph) {
        this.graph = graph;
        session = new Session(graph);
    }

    public Graph graph() {
        return graph;
    }

    /** Feeds a float tensor of the given dims (none: a scalar) to the next run. */
    public void feed(String inputName, float[] src, long... dims) {
        feedNames.add(inputName);
        feedTensors.add(TFloat32.tensorOf(Shape.of(dims), DataBuffers.of(src, true, false)));
    }

    /** Runs the graph with the pending feeds and keeps the named outputs for fetch. */
    public void run(String[] outputNames) {
        fetched.clear();
        try {
            Session.Runner runner = session.runner();
            for (int i = 0; i < feedNames.size(); i++) {
                runner.feed(feedNames.get(i), feedTensors.get(i));
            }
            for (String name : outputNames) {
                runner.fetch(name);
            }
            try (Result result = runner.run()) {
                for (int i = 0; i < outputNames.length; i++) {
                    TFloat32 t = (TFloat32) result.get(i);
                    float[] out = new float[(int) t.shape().size()];
                    t.copyTo(DataBuffers.of(out, false, false));
                    fetched.put(outputNames[i], out);
                }
            }
        } finally {
            for (Tensor t : feedTensors) {
                t.close();
            }
            feedNames.clear();
            feedTensors.clear();
        }
    }

    /** Copies the output of the last run into dst. */
    public void fetch(String outputName, float[] dst) {
        float[] out = fetched.get(outputName);
        // A short dst silently gets only its length here; tensorflow-android's fetch throws when
        // dst is too small.
        System.arraycopy(out, 0, dst, 0, Math.min(out.length, dst.length));
    }
}
