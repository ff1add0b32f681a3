package seven.korea.music.sh;

import android.os.Handler;

/** Runs a task every interval while it is running; the owner posts runnable and sets running. */
public class Blinker {
    final Handler handler = new Handler();
    final int interval = 500;
    boolean running = false;
    final Runnable runnable;

    public Blinker(final Runnable task) {
        runnable = new Runnable() {
            public void run() {
                task.run();
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
