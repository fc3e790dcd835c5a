package output;

import listener.OrientationListener;

/**
 * Turns the fused orientation (radians, in SensorManager.getOrientation order: azimuth, pitch,
 * roll) into degrees and hands it to the OrientationListener. Changes smaller than the steps set
 * with send are held back, so the listener is not called for sensor noise.
 */
public class OrientationSink {

  private final OrientationListener listener;

  // The least change in degrees of azimuth, pitch and roll that is passed on.
  private final double[] steps = new double[3];

  // The angles last passed on, null before the first.
  private double[] last;

  public OrientationSink(OrientationListener listener) {
    this.listener = listener;
  }

  /**
   * Sets the least changes, in degrees, of azimuth, pitch and roll that reach the listener.
   */
  public void send(Double azimuth, Double pitch, Double roll) {
    // Unboxed here, so a null step throws. The steps stay 0 until this is called, and until then
    // every reading is passed on.
    steps[0] = azimuth;
    steps[1] = pitch;
    steps[2] = roll;
  }

  public void setOrientation(float[] orientation) {
    double[] degrees = new double[3];
    // The first reading always goes out.
    boolean changed = last == null;
    for (int i = 0; i < 3; i++) {
      degrees[i] = Math.toDegrees(orientation[i]);
      // One angle moving by its step passes all three on. The azimuth is compared before wrapping,
      // so crossing ±180 counts as a change near 360.
      if (!changed && Math.abs(degrees[i] - last[i]) >= steps[i]) {
        changed = true;
      }
    }
    if (!changed) {
      return;
    }
    // last moves only when a reading goes out, so slow drift adds up until it reaches a step.
    last = degrees;
    // getOrientation gives the azimuth as -180..180; a compass heading runs 0..360.
    listener.onOrientationChanged((degrees[0] + 360) % 360, degrees[1], degrees[2]);
  }
}
