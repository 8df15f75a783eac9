/*
 * Stands in for AQ's trained networks: writes the two frozen TensorFlow graphs AQPolicy.pb and AQValue.pb
 * with the node names and shapes the app feeds and fetches, holding small hand-set weights.
 *
 *   policy: x_input float [N,361,49] (FeatureBoard.generateFeatures49), temp float scalar
 *           -> fc/yfc float [N,361] = softmax((features . w + bias[point]) / temp)
 *   value:  x_input float [N,361,49] (FeatureBoard.generateFeatures48 + side-to-move plane, 1 = black)
 *           -> fc/yfc float [N,1] = tanh(sum over points of features . w + b), in [-1,1] for the side to move
 *
 * Run from the project root:
 *   java -cp "$(mvn -B -q -o dependency:build-classpath -Dmdep.outputFile=/dev/stdout)" stubs/aq/MakeNetworks.java stubs/www/files.example/resources/AQ
 * (the stand-in web server serves them from there as https://files.example/resources/AQ/AQPolicy.pb and AQValue.pb).
 */

import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.op.core.ReduceSum;
import org.tensorflow.types.TFloat32;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

public class MakeNetworks {

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : ".");
        dir.mkdirs();
        Files.write(new File(dir, "AQPolicy.pb").toPath(), policy());
        Files.write(new File(dir, "AQValue.pb").toPath(), value());
    }

    private static byte[] policy() {
        float[][] w = new float[49][1];
        w[1][0] = -20f;      // own stone: occupied
        w[2][0] = -20f;      // opponent stone: occupied
        for (int i = 22; i <= 28; i++) {
            w[i][0] = 1.5f * (i - 21); // 1 to 7+ stones captured
        }
        for (int i = 29; i <= 36; i++) {
            w[i][0] = -2f;   // self-atari
        }
        w[37][0] = -1.5f;    // one liberty after the move
        for (int i = 39; i <= 44; i++) {
            w[i][0] = 0.3f;  // three or more liberties after
        }
        w[45][0] = 1f;       // ladder capture works
        w[46][0] = -2f;      // ladder escape fails
        w[47][0] = 4f;       // sensible move
        w[48][0] = -1f;      // false eye
        // Prefers the third and fourth lines, with a little fixed noise so moves differ.
        Random random = new Random(7);
        float[] bias = new float[361];
        for (int p = 0; p < 361; p++) {
            int line = Math.min(Math.min(p % 19, 18 - p % 19), Math.min(p / 19, 18 - p / 19));
            bias[p] = (line == 0 ? -1.2f : line == 1 ? -0.4f : line <= 3 ? 0.6f : 0f)
                    + (float) random.nextGaussian() * 0.3f;
        }
        try (Graph g = new Graph()) {
            Ops tf = Ops.create(g);
            Operand<TFloat32> x = tf.withName("x_input").placeholder(TFloat32.class,
                    Placeholder.shape(Shape.of(-1, 361, 49)));
            Operand<TFloat32> temp = tf.withName("temp").placeholder(TFloat32.class, Placeholder.shape(Shape.scalar()));
            Operand<TFloat32> logits = tf.math.add(tf.reshape(tf.linalg.matMul(tf.reshape(x,
                    tf.constant(new long[]{-1, 49})), tf.constant(w)), tf.constant(new long[]{-1, 361})),
                    tf.constant(bias));
            tf.withSubScope("fc").withName("yfc").nn.softmax(tf.math.div(logits, temp));
            return g.toGraphDef().toByteArray();
        }
    }

    private static byte[] value() {
        float[][] w = new float[49][1];
        w[0][0] = 0.05f;                // own stone
        w[1][0] = -0.05f;               // opponent stone
        w[48][0] = -0.3f / 361;         // black to move: komi counts against it
        try (Graph g = new Graph()) {
            Ops tf = Ops.create(g);
            Operand<TFloat32> x = tf.withName("x_input").placeholder(TFloat32.class,
                    Placeholder.shape(Shape.of(-1, 361, 49)));
            Operand<TFloat32> points = tf.reshape(tf.linalg.matMul(tf.reshape(x, tf.constant(new long[]{-1, 49})),
                    tf.constant(w)), tf.constant(new long[]{-1, 361}));
            Operand<TFloat32> sum = tf.reduceSum(points, tf.constant(new int[]{1}), ReduceSum.keepDims(true));
            tf.withSubScope("fc").withName("yfc").math.tanh(tf.math.add(sum, tf.constant(0.15f)));
            return g.toGraphDef().toByteArray();
        }
    }
}
