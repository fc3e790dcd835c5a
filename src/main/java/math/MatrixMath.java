package math;

/**
 * Matrix helpers for the sensor fusion. Matrices are 3x3, row-major float[9], as SensorManager
 * uses them.
 */
public class MatrixMath {

  /**
   * @return The product a * b.
   */
  public static float[] multiply(float[] a, float[] b) {
    // A new array, so the caller may pass the result as a or b of a later call.
    float[] result = new float[9];
    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 3; col++) {
        // Element (r, c) is row r of a times column c of b: the sum over k of a[r*3+k] * b[k*3+c].
        result[row * 3 + col] = a[row * 3] * b[col] + a[row * 3 + 1] * b[3 + col] + a[row * 3 + 2] * b[6 + col];
      }
    }
    return result;
  }
}
