package sensorfusion;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Handler;

import math.MatrixMath;
import output.OrientationSink;
import listener.OrientationListener;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fuses two orientation sources. Accelerometer plus magnetometer give absolute angles, and
 * integrated gyroscope rotation gives the second estimate. A timer blends them and posts the
 * result to the handler's thread.
 */
public class OrientationSensor implements Observer {

  /**
   * This Handler binds to the looper of the thread that constructs this object, so construct it on
   * the main thread if updateTask must run there.
   */
  private Handler handler = new Handler();

  private AccelerometerSensor accelerometerSensor;
  private GyroscopeSensor gyroscopeSensor;
  private MagnetometerSensor magnetometerSensor;

  private boolean firstSample = true;

  private OrientationSink orientationOutput;

  // The raw rotation matrix from the sensors.
  private final float[] rotationMatrix = new float[9];
  private float[] remappedMatrix = new float[9];

  // The orientation as X,Y,Z Tait-Bryan angles.
  private float[] orientation = new float[3];

  // The smoothed orientation as X,Y,Z Tait-Bryan angles.
  private float[] smoothedOrientation = new float[3];

  // The current acceleration.
  private float[] accelerometer = new float[3];

  // The gyroscope reading.
  private float[] gyroscope = new float[3];

  // The overall rotation matrix from the gyroscope.
  private float[] fusedMatrix = new float[9];

  // The orientation from the fused matrix, also the previous value for the smoothing.
  private float[] previousOrientation = new float[3];

  // The magnetic field reading.
  private float[] magnetic = new float[3];

  // Timestamp of the last gyroscope event, in nanoseconds.
  private long lastTimestamp;

  // Timer running the smoothing task.
  private Timer timer;

  /**
   * Constructor for the Sensor.
   * @param context The context of the current Activity.
   * @param listener The OrientationListener to send the data to.
   */
  public OrientationSensor(Context context, OrientationListener listener) {
    accelerometerSensor = new AccelerometerSensor(context);
    gyroscopeSensor = new GyroscopeSensor(context);
    magnetometerSensor = new MagnetometerSensor(context);

    previousOrientation[0] = 0.0f;
    previousOrientation[1] = 0.0f;
    previousOrientation[2] = 0.0f;

    // fusedMatrix starts as the identity, so the first multiply in processGyroscope yields the
    // seed matrix unchanged.
    fusedMatrix[0] = 1.0f;
    fusedMatrix[1] = 0.0f;
    fusedMatrix[2] = 0.0f;
    fusedMatrix[3] = 0.0f;
    fusedMatrix[4] = 1.0f;
    fusedMatrix[5] = 0.0f;
    fusedMatrix[6] = 0.0f;
    fusedMatrix[7] = 0.0f;
    fusedMatrix[8] = 1.0f;

    orientationOutput = new OrientationSink(listener);
  }

  /**
   * Helper-method to translate Euler-angles to a Matrix.
   * @param euler The Euler-angles as X,Y,Z Tait-Bryan angles.
   * @return A matrix representing the Euler-angles.
   */
  private float[] eulerToMatrix(float[] euler) {
    // The indices follow SensorManager.getOrientation output: euler[0] is azimuth about Z,
    // euler[1] pitch about X and euler[2] roll about Y. That lets its angles be turned back into a
    // matrix.
    float[] m1 = new float[9];
    float[] m2 = new float[9];
    float[] m3 = new float[9];

    float sinX = (float) Math.sin(euler[1]);
    float cosX = (float) Math.cos(euler[1]);
    float sinY = (float) Math.sin(euler[2]);
    float cosY = (float) Math.cos(euler[2]);
    float sinZ = (float) Math.sin(euler[0]);
    float cosZ = (float) Math.cos(euler[0]);

    // rotation about x-axis (pitch)
    m1[0] = 1.0f;
    m1[1] = 0.0f;
    m1[2] = 0.0f;
    m1[3] = 0.0f;
    m1[4] = cosX;
    m1[5] = sinX;
    m1[6] = 0.0f;
    m1[7] = -sinX;
    m1[8] = cosX;

    // rotation about y-axis (roll)
    m2[0] = cosY;
    m2[1] = 0.0f;
    m2[2] = sinY;
    m2[3] = 0.0f;
    m2[4] = 1.0f;
    m2[5] = 0.0f;
    m2[6] = -sinY;
    m2[7] = 0.0f;
    m2[8] = cosY;

    // rotation about z-axis (azimuth)
    m3[0] = cosZ;
    m3[1] = sinZ;
    m3[2] = 0.0f;
    m3[3] = -sinZ;
    m3[4] = cosZ;
    m3[5] = 0.0f;
    m3[6] = 0.0f;
    m3[7] = 0.0f;
    m3[8] = 1.0f;

    // rotation order is y, x, z (roll, pitch, azimuth)
    return MatrixMath.multiply(m3, MatrixMath.multiply(m1, m2));
  }

  /**
   * Helper-method to translate an Axis-Angle to a Quaternion.
   * @param axisAngle The rotation as vector.
   * @param rotationVector The Quaternion as the result.
   * @param timeFactor The factor to apply to the rate.
   */
  private void axisAngleToQuaternion(float[] axisAngle, float[] rotationVector, float timeFactor) {
    // n stays zero for rates at or below 1e-9, which gives the quaternion (0,0,0,1), the identity,
    // instead of a division by zero.
    float[] n = new float[3];

    // Calculate the magnitude of the axis-angle.
    float magnitude = (float) Math.sqrt(axisAngle[0] * axisAngle[0] + axisAngle[1] * axisAngle[1] + axisAngle[2] * axisAngle[2]);
    if (magnitude > 1.0E-9F) {
      // Normalize the vector.
      n[0] = (axisAngle[0] / magnitude);
      n[1] = (axisAngle[1] / magnitude);
      n[2] = (axisAngle[2] / magnitude);
    }

    // Scale the vector up according to the timeFactor.
    magnitude *= timeFactor;

    // Create the quaternion.
    float sinThetaOver2 = (float) Math.sin(magnitude);
    float cosThetaOver2 = (float) Math.cos(magnitude);

    // With timeFactor = dT/2, magnitude is already the half angle. For example, 1 rad/s over 0.02
    // s gives timeFactor 0.01 and a half angle of 0.01 rad, a 0.02 rad turn. The order is x, y, z,
    // w, as getRotationMatrixFromVector reads it.
    rotationVector[0] = (sinThetaOver2 * n[0]);
    rotationVector[1] = (sinThetaOver2 * n[1]);
    rotationVector[2] = (sinThetaOver2 * n[2]);
    rotationVector[3] = cosThetaOver2;
  }

  /**
   * Translate the rotation-matrix from accelerometer and magnetometer to Euler-angles.
   */
  public void updateOrientation() {
    // This returns false when no matrix can be built, for example in free fall; orientation then
    // keeps its last value. A new magnetic reading only takes effect here, on the next
    // accelerometer event.
    boolean success = SensorManager.getRotationMatrix(rotationMatrix, null, accelerometer, magnetic);
    if (success) {
      // Remapping X to X and Y to Z makes the angles describe the device held upright.
      SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
      SensorManager.getOrientation(remappedMatrix, orientation);
    }
  }

  /**
   * Integrate the gyroscope reading into the fused rotation matrix.
   * @param gyroEvent The event the Gyroscopesensor just received from the sensor.
   */
  public synchronized void processGyroscope(SensorEvent gyroEvent) {
    if (orientation == null) {
      return;
    }

    // This seeds the gyro integration once from the current accelerometer/magnetometer angles.
    // Since fusedMatrix is still the identity, the product equals initMatrix.
    if (firstSample) {
      float[] initMatrix = eulerToMatrix(orientation);
      SensorManager.getOrientation(initMatrix, new float[3]);
      fusedMatrix = MatrixMath.multiply(fusedMatrix, initMatrix);
      firstSample = false;
    }

    float dT = 0.0f;
    float[] deltaVector = new float[4];
    // On the first event no interval is known, so deltaVector stays all zero.
    // getRotationMatrixFromVector turns that into the identity, leaving fusedMatrix unchanged.
    if (lastTimestamp != 0) {
      // Timestamps are in nanoseconds, so events 20,000,000 ns apart give dT = 0.02 s.
      dT = (gyroEvent.timestamp - lastTimestamp) * 1.0E-09F;
      System.arraycopy(gyroEvent.values, 0, gyroscope, 0, 3);
      axisAngleToQuaternion(gyroscope, deltaVector, dT / 2.0f);
    }
    lastTimestamp = gyroEvent.timestamp;

    // Convert rotation vector into rotation matrix.
    float[] deltaMatrix = new float[9];
    SensorManager.getRotationMatrixFromVector(deltaMatrix, deltaVector);

    // Apply the new rotation interval on the gyroscope based rotation matrix.
    fusedMatrix = MatrixMath.multiply(fusedMatrix, deltaMatrix);

    // Get the gyroscope based orientation from the rotation matrix.
    SensorManager.getOrientation(fusedMatrix, previousOrientation);
  }

  /**
   * Passes the values on to the OrientationSink.
   * @param azimuth The least change of azimuth, in degrees, that reaches the listener.
   * @param pitch The least change of pitch, in degrees.
   * @param roll The least change of roll, in degrees.
   */
  public void send(Double azimuth, Double pitch, Double roll) {
    orientationOutput.send(azimuth, pitch, roll);
  }

  /**
   * Checks if the sensors are available or not.
   * @return True, if the needed sensor is available.
   */
  public boolean isAvailable() {
    // The gyroscope is optional. Without it, previousOrientation changes only in the smoothing
    // task, so output moves 10% per tick toward the accelerometer/magnetometer angles.
    return accelerometerSensor.isSensorAvailable() && magnetometerSensor.isSensorAvailable();
  }

  /**
   * Stops the sensors and the smoothing-timer.
   */
  public void stop() {
    timer.cancel();

    if (accelerometerSensor.isSensorAvailable()) {
      accelerometerSensor.deleteObserver(this);
      accelerometerSensor.stop();
    }

    if (gyroscopeSensor.isSensorAvailable()) {
      gyroscopeSensor.deleteObserver(this);
      gyroscopeSensor.stop();
    }

    if (magnetometerSensor.isSensorAvailable()) {
      magnetometerSensor.deleteObserver(this);
      magnetometerSensor.stop();
    }
  }

  /**
   * Starts the sensors and the smoothing-timer.
   * @param sampleRate The sampling-rate.
   */
  public void start(int sampleRate) {
    if (accelerometerSensor.isSensorAvailable()) {
      accelerometerSensor.addObserver(this);
      accelerometerSensor.start(sampleRate);
    }

    if (gyroscopeSensor.isSensorAvailable()) {
      gyroscopeSensor.addObserver(this);
      gyroscopeSensor.start(sampleRate);
    }

    if (magnetometerSensor.isSensorAvailable()) {
      magnetometerSensor.addObserver(this);
      magnetometerSensor.start(sampleRate);
    }

    // The smoothing period in milliseconds depends on sampleRate, with the first run after 1 ms.
    // Any value above 2 uses 16 ms.
    timer = new Timer();
    switch (sampleRate) {
      case 0:
        timer.scheduleAtFixedRate(new SmoothingTask(), 1L, 224L);
        break;
      case 1:
        timer.scheduleAtFixedRate(new SmoothingTask(), 1L, 77L);
        break;
      case 2:
        timer.scheduleAtFixedRate(new SmoothingTask(), 1L, 37L);
        break;
      default:
        timer.scheduleAtFixedRate(new SmoothingTask(), 1L, 16L);
    }
  }

  /**
   * The Runnable to send the orientation to the main-thread for UI interaction.
   */
  public Runnable updateTask = new Runnable() {
    @Override
    public void run() {
      // This runs on the handler's thread, so the sink receives setOrientation there.
      applyOrientation();
    }
  };

  /**
   * Apply the orientation to the OrientationSink.
   */
  public synchronized void applyOrientation() {
    // This passes the array itself; the sink reads it at once, under the lock the timer's tick
    // holds while it writes the array.
    orientationOutput.setOrientation(smoothedOrientation);
  }


  /**
   * The Smoothing-Task to smooth out the values, handling the jump between -PI and PI.
   */
  class SmoothingTask extends TimerTask {
    /**
     * Each tick blends 90% of previousOrientation, the gyro-integrated angles, with 10% of
     * orientation, the accelerometer/magnetometer angles. 0.100000024f is 1 - 0.9f in float, so
     * the weights sum to 1.
     */
    @Override
    public void run() {
      // When the two angles lie on opposite sides of the ±π seam, one is shifted by 2π before
      // blending and the result is wrapped back into (-π, π]. For example, previous -3.0 and
      // current 3.0 give 0.9*3.2832 + 0.1*3.0 = 3.2549, minus 2π = -3.0283, instead of a swing
      // through 0.
      synchronized (OrientationSensor.this) {
        if ((previousOrientation[0] < -0.5 * Math.PI) && (orientation[0] > 0.0)) {
          smoothedOrientation[0] = (float) (0.9f * (previousOrientation[0] + 2.0f * Math.PI) + orientation[0] * 0.100000024f);
          smoothedOrientation[0] = (float) (smoothedOrientation[0] - (smoothedOrientation[0] > Math.PI ? 2.0f * Math.PI : 0.0f));
        } else if ((orientation[0] < -0.5 * Math.PI) && (previousOrientation[0] > 0.0)) {
          smoothedOrientation[0] = (float) (0.9f * previousOrientation[0] + (orientation[0] + 2.0f * Math.PI) * 0.100000024f);
          smoothedOrientation[0] = (float) (smoothedOrientation[0] - (smoothedOrientation[0] > Math.PI ? 2.0f * Math.PI : 0.0f));
        } else {
          smoothedOrientation[0] = 0.9f * previousOrientation[0] + orientation[0] * 0.100000024f;
        }

        if ((previousOrientation[1] < -0.5 * Math.PI) && (orientation[1] > 0.0)) {
          smoothedOrientation[1] = (float) (0.9f * (previousOrientation[1] + 2.0f * Math.PI) + orientation[1] * 0.100000024f);
          smoothedOrientation[1] = (float) (smoothedOrientation[1] - (smoothedOrientation[1] > Math.PI ? 2.0f * Math.PI : 0.0f));
        } else if ((orientation[1] < -0.5 * Math.PI) && (previousOrientation[1] > 0.0)) {
          smoothedOrientation[1] = (float) (0.9f * previousOrientation[1] + (orientation[1] + 2.0f * Math.PI) * 0.100000024f);
          smoothedOrientation[1] = (float) (smoothedOrientation[1] - (smoothedOrientation[1] > Math.PI ? 2.0f * Math.PI : 0.0f));
        } else {
          smoothedOrientation[1] = 0.9f * previousOrientation[1] + orientation[1] * 0.100000024f;
        }

        if ((previousOrientation[2] < -0.5 * Math.PI) && (orientation[2] > 0.0)) {
          smoothedOrientation[2] = (float) (0.9f * (previousOrientation[2] + 2.0f * Math.PI) + orientation[2] * 0.100000024f);
          smoothedOrientation[2] = (float) (smoothedOrientation[2] - (smoothedOrientation[2] > Math.PI ? 2.0f * Math.PI : 0.0f));
        } else if ((orientation[2] < -0.5 * Math.PI) && (previousOrientation[2] > 0.0)) {
          smoothedOrientation[2] = (float) (0.9f * previousOrientation[2] + (orientation[2] + 2.0f * Math.PI) * 0.100000024f);
          smoothedOrientation[2] = (float) (smoothedOrientation[2] - (smoothedOrientation[2] > Math.PI ? 2.0f * Math.PI : 0.0f));
        } else {
          smoothedOrientation[2] = 0.9f * previousOrientation[2] + orientation[2] * 0.100000024f;
        }

        // This restarts the gyro integration from the blended angles, so later gyro deltas build on
        // the filtered value.
        fusedMatrix = eulerToMatrix(smoothedOrientation);
        // This becomes the previous value for the next tick, unless processGyroscope overwrites it
        // in between.
        System.arraycopy(smoothedOrientation, 0, previousOrientation, 0, 3);
      }

      // Let's send to the main thread.
      handler.post(updateTask);
    }
  }

  /**
   * Callback for all the active sensors.
   * @param o The Object (Sensor) who notified the listener.
   * @param arg null, not needed.
   */
  @Override
  public void update(Observable o, Object arg) {
    // Only the accelerometer triggers a recomputation; magnetometer readings are just stored until
    // then.
    if (o instanceof AccelerometerSensor) {
      System.arraycopy(accelerometerSensor.getLastEvent().values, 0, accelerometer, 0, 3);
      updateOrientation();
    }

    if (o instanceof GyroscopeSensor) {
      processGyroscope(gyroscopeSensor.getLastEvent());
    }

    if (o instanceof MagnetometerSensor) {
      System.arraycopy(magnetometerSensor.getLastEvent().values, 0, magnetic, 0, 3);
    }
  }
}
