/*
 * Throttles a caller to a target bit rate by sleeping its thread whenever the measured rate over a
 * window of at least 200 ms exceeds the target. updateBitsSentOrReceived accumulates bits, and
 * after each window it either resets or sleeps, then resets. The main method drives three
 * self-tests that feed random fake packets through the throttle and print the effective rate once
 * per second.
 */
package wyvern.client.util;

import java.util.Random;

public class LagSimulator {

    /**
     * Marks lastUpdated_ before the first measurement, so the first call only starts a window.
     */
    private final static int NOT_SET = -1;
	
    public static final int DEFAULT_BPS = 28800;
    /**
     * Minimum window length in milliseconds before a rate is computed, since shorter windows give
     * noisy figures.
     */
    public static final int DEFAULT_SAMPLE_RATE = 200;

    private static int testCount_ = 0;
    private static final boolean DO_META_TESTS = false;

    private int desiredBPS_;
    private long lastUpdated_;
    private long bitsSinceLastUpdate_;
    private long totalPackets_;
    /**
     * Milliseconds actually slept by the throttle, printed every 500th packet.
     */
    private long totalTimeWaited_;
    private Random random_;
    /**
     * The remaining totals feed only the self-test statistics.
     */
    private long totalProtocolTime_;
    private long totalFakedSleep_;
    private long totalBitsReceived_;
    private int totalBytesReceived_;
    private int averagePacketSize_;
    private int packetCount_;

    public void setBPS(int bps) {
        desiredBPS_ = bps;
    }//----------------------------------------
    public int getBPS() {
        return desiredBPS_;
    }//----------------------------------------
    /** to be called after receiving or sending a packet.
     *  this method will sleep the thread if necessary
     *  so that the effect of the kbps limitation will
     *  be observed. */
    public void updateBitsSentOrReceived(long bits) {

        totalPackets_++;
        if (totalPackets_ % 500 == 0) {
            System.out.println("total packets: " + totalPackets_);
            System.out.println("total time waited: " + totalTimeWaited_);
        }
        // Bits accumulate across calls until a window of at least DEFAULT_SAMPLE_RATE ms has
        // passed.
        bitsSinceLastUpdate_+= bits;
			
        long now = System.currentTimeMillis();
			
        if (lastUpdated_ == NOT_SET) {
            // first-time only
            reset(now);
            return;
        }
        long elapsed = now-lastUpdated_;
			
        if (elapsed < DEFAULT_SAMPLE_RATE) {
            // avoid inaccurate measurements
            return;
        }
        // Rate in bits per second over the window, for example 11520 bits in 200 ms gives 57600.
        double curbps = ( (1000.0/elapsed * bitsSinceLastUpdate_) );
			
        if (curbps <= desiredBPS_) {
            // we are OK.  no need for delay.
            reset(now);
            return;
        }
			
        // we're using too much bandwidth.
        // sleep until we are within our desired range
        long wait = (long)((curbps/desiredBPS_)*elapsed)-elapsed;
        // The sleep stretches the window to elapsed times curbps over desired; with 57600 against
        // 28800 over 200 ms, wait is 400 minus 200, which is 200 ms, so 11520 bits spread over 400
        // ms meet 28800 bps.
        sleep(wait);
    }//----------------------------------------
    private final void sleep(long wait) {
			
        try {
            // Thread.sleep is static, so this pauses whichever thread is calling.
            Thread.currentThread().sleep(wait);
            totalTimeWaited_+=wait;
        }
        catch (InterruptedException xc) {
            xc.printStackTrace();
        }
        finally {
            // The window restarts after the sleep even when interrupted, but only an uninterrupted
            // sleep is added to totalTimeWaited_.
            reset(System.currentTimeMillis());
        }
    }//----------------------------------------
    private final void reset(long now) {
        bitsSinceLastUpdate_ = 0;
        lastUpdated_ = now;
    }//----------------------------------------
    public static void main(String[] argv) {
        // test conditions
        // high
        runTest(10000);
        // average
        runTest(DEFAULT_BPS);
        // low						
        runTest(60000);
    }//----------------------------------------
    /**
     * Each run uses a new simulator, so counters start from zero, while testCount_ is static and
     * numbers the runs.
     */
    private final static void runTest(int bps) {
        LagSimulator sim = new LagSimulator();
        // test the desired bps
        sim.setBPS(bps);
				
        sim.test();
    }//----------------------------------------
    private final void test() {
			
        printHeader();
			
        long sample_rate = 1000;
        long checkpoint = System.currentTimeMillis();
			
        int count = 0;
        int max_samples = 20;
				
        while (true) {
                
            int size = fetchNextPacket();
                
            long start = System.currentTimeMillis();
            updateBitsSentOrReceived(size);
            long end = System.currentTimeMillis();
			
            // Time spent inside the throttle counts as faked delay, separate from the simulated
            // network delay in fetchNextPacket.
            totalFakedSleep_+=(end-start);
			
            if (end - checkpoint > sample_rate) {
                printStats();
                checkpoint = end;
                // count is checked before it is incremented, so the loop ends on the 22nd report,
                // when count reaches 21.
                if (count++ > max_samples) {
                    break;
                }
            }
        }
        return;
    }//----------------------------------------
    private final void printHeader() {
        testCount_++;

        String bps = desiredBPS_/1000.0+"";
			
        print("");
        print("=================================================");
        print("Running test #" + testCount_);
        print("Trying to fake " + bps +" kbps.");
        print("Data designed to simulate 40kbps, incoming.");
        print("Printing results once per second for 20 seconds.");
        print("=================================================");
        print("");
        print("----------------------------------");
    }//----------------------------------------
    private final void printStats() {
        long time = totalProtocolTime_ + totalFakedSleep_;
			
        print("bits received: " + totalBitsReceived_);
        print("protocol time: " + time);
        print("time faked: " + totalFakedSleep_);
        // Bits divided by milliseconds equals kilobits per second, and the long division truncates
        // to a whole number.
        double kbps = totalBitsReceived_/time;
        print("effective kbps:  "+  kbps + " <==");
        print("----------------------------------");
    }//----------------------------------------
    private final int fetchNextPacket() {
			
        // Packet sizes of 50 to 3950 bits average 2000, and delays of 2 to 98 ms average 50, which
        // gives about 40000 bits per second before throttling.
        int size = generateRandomPacket();
        totalBitsReceived_+=size;
        int delay = computeRandomPacketDelay();
			
        try {
            Thread.currentThread().sleep(delay);
            totalProtocolTime_+=delay;
        }
        catch (InterruptedException xc){}
        return size;
    }//----------------------------------------
    private final int generateRandomPacket() {
        return random(50,3950);
    }//----------------------------------------
    private final int computeRandomPacketDelay() {
        return random(2,98);
    }//----------------------------------------
    private final int random(int min, int max) {
        // nextInt excludes its bound, so adding one makes max inclusive, for example random(2,98)
        // returns values from 2 to 98.
        int range = max-min+1;
        int rand = random_.nextInt(range);
        return rand+min;
    }//----------------------------------------
    private static final void print(String s) {
        System.out.println(s);
    }//----------------------------------------
    private final void updatePackets(int size) {
        packetCount_++;
        totalBytesReceived_+=size;
        averagePacketSize_ = totalBytesReceived_/packetCount_;
        System.out.println("average packet size (should be 2000): " + averagePacketSize_);
        System.out.println("total packets generated: " + packetCount_);
    }//----------------------------------------
    private final void initialize() {
        desiredBPS_ = DEFAULT_BPS;
        // NOT_SET makes the first updateBitsSentOrReceived call start the measurement window
        // instead of computing a rate.
        lastUpdated_ = NOT_SET;
        random_ = new Random();
        totalBytesReceived_ = 0;
        averagePacketSize_ = 0;
        packetCount_ = 0;
    }//----------------------------------------
    public LagSimulator() {
        initialize();
    }//----------------------------------------
}
