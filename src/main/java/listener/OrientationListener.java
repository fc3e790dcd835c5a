package listener;

/**
 * Receives the fused device orientation from the OrientationSink, in degrees: azimuth (0 to 360,
 * magnetic north), pitch and roll.
 */
public interface OrientationListener {

  /**
   * Boxed, but the sink always passes values. Only the azimuth is wrapped; pitch and roll come as
   * getOrientation gives them.
   */
  void onOrientationChanged(Double azimuth, Double pitch, Double roll);
}
