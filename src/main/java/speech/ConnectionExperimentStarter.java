/*
 * Starts a persistent-connection config experiment for a context; each start call builds a new
 * experiment and replaces the held one.
 */
package speech;

import android.content.Context;

public class ConnectionExperimentStarter {
  private Context context;
  private PersistentConnectionExperiment experiment;

  public ConnectionExperimentStarter(Context context) {
    this.context = context;
  }

  public void start() {
    launchExperiment();
  }

  private void launchExperiment() {
    experiment = new PersistentConnectionExperiment(context);
    experiment.start();
  }
}
