package app.sound;

public final class PollThread extends Thread {
    private boolean pending = false;
    private boolean pollActive = true;
    private int value = -1;

    private synchronized int readState() {
        return value;
    }

    public final void run() {
        // Loops every 100 ms while pollActive holds; when pending is set, the state is read under
        // this object's lock and the flag cleared.
        while (pollActive) {
            if (pending) {
                readState();
                pending = false;
            }
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
