package cn.garlavik.aq.util;

/**
 * Prints a 19x19 board of FeatureBoard values (1 black, -1 white, 0 empty) to the console.
 */
public class BoardPrinter {

    public static void printBoard(byte[] board) {
        StringBuilder sb = new StringBuilder();
        for (int y = 0; y < 19; y++) {
            for (int x = 0; x < 19; x++) {
                // Indexes are row-major as x + y * 19, so board needs at least 361 values.
                byte b = board[x + y * 19];
                sb.append(b > 0 ? 'X' : b < 0 ? 'O' : '.');
            }
            sb.append('\n');
        }
        System.out.print(sb);
    }
}
