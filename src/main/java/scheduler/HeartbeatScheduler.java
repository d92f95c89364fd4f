package scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import allador.sqsamplesnewin.MainActivity;
import app.barcode.view.BarcodeSendThread;

/**
 * The host heartbeat: repeats the link attempt every minute, so txtState follows the host.
 */
public final class HeartbeatScheduler {
    public ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public ScheduledFuture<?> future;

    public HeartbeatScheduler(MainActivity activity) {
        future = executor.scheduleAtFixedRate(new BarcodeSendThread(activity), 60, 60, TimeUnit.SECONDS);
    }
}
