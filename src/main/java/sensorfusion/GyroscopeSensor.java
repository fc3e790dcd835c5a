/*
 * Exposes the device's default gyroscope as an Observable: start registers it at a delay picked
 * from an integer rate, each reading is kept as the last event and announced to observers, who
 * fetch it through getLastEvent; stop unregisters it.
 */
package sensorfusion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Observable;

public class GyroscopeSensor extends Observable implements SensorEventListener {

  private final SensorManager sensorManager;
  /**
   * Null until the first reading after start, so getLastEvent returns null before then.
   */
  private SensorEvent lastEvent;
  private final Sensor sensor;


  public GyroscopeSensor(Context context) {
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
  }

  public SensorEvent getLastEvent() {
    return lastEvent;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) { }

  public boolean isSensorAvailable() {
    return (sensor != null);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    lastEvent = event;
    // setChanged must precede notifyObservers, which skips observers unless the changed flag is
    // set.
    setChanged();
    notifyObservers();
  }

  public void stop() {
    sensorManager.unregisterListener(this, sensor);
  }

  public void start(int sampleRate) {
    // 0 gives NORMAL, 1 UI, 2 GAME, 3 FASTEST; any other value, negative ones too, gives NORMAL.
    switch (sampleRate) {
      case 0:
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        break;
      case 1:
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        break;
      case 2:
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        break;
      case 3:
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        break;
      default:
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

    }
  }
}
