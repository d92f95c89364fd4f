package timer;

import allador.sqsamplesnewin.MainActivity;

/**
 * A repeating task the activity creates; nothing schedules it.
 */
public final class RepeatTask {
    public RepeatTask(int period, MainActivity activity) {
    }
}
