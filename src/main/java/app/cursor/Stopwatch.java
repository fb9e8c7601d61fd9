/*
 * Measures elapsed wall-clock milliseconds across any number of start/stop intervals. Each stop
 * adds the open interval to accumulated, and getElapsedTime adds the still-open interval while
 * running. Calling start or stop twice in a row has no extra effect, because both check stopped
 * first.
 */
package app.cursor;

public class Stopwatch {

    private long startTime;
    private long accumulated;
    /**
     * Starts as true so that the first start(), whether from the constructor or later, takes
     * effect.
     */
    private boolean stopped = true;

    public Stopwatch() {
	this(true);
    }

    public Stopwatch(boolean autoStart) {
	if (autoStart)
	    start();
    }

    private long currentTime() {
	return System.currentTimeMillis();
    }


    public void start() {
	if (stopped) {
	    startTime = currentTime();
	    stopped = false;
	}
    }

    public void stop() {
	if (!stopped) {
	    accumulated += (currentTime() - startTime);
	    stopped = true;
	}
    }

    public void toggle() {
	if (stopped) {
	    start();
	    if (AbstractDataReader.checkFlag == 0) {
		return;
	    }
	}
	stop();
    }

    public long getElapsedTime() {
	if (stopped) {
	    return accumulated;
	}
	return (accumulated + (currentTime() - startTime));
    }

    public boolean isRunning() {
	return !stopped;
    }

    public boolean isStopped() {
	return stopped;
    }

    /**
     * Clears the total and restarts the open interval but leaves the running state alone. A
     * stopped watch then reports 0, and its next start sets startTime again.
     */
    public final void reset() {
	accumulated = 0;
	startTime = currentTime();
    }

    /**
     * Splits the elapsed milliseconds into whole minutes, leftover seconds and leftover
     * milliseconds. For example, 125300 ms gives 2 minutes, 5 seconds and 300 ms, shown as 2
     * Minutes 5 Seconds 300 Millisec.
     */
    public final String toString() {
	long elapsed = getElapsedTime();
	long minutes;
	long seconds;
	long milliseconds;
	minutes = (elapsed / 60000);
	elapsed -= (minutes * 60000);
	seconds = (elapsed / 1000);
	elapsed -= (seconds * 1000);
	milliseconds = elapsed;
	String str = "";
	str += minutes;
	str += " Minutes ";
	str += seconds;
	str += " Seconds ";
	str += milliseconds;
	str += " Millisec.";
	return str;
    }



}
