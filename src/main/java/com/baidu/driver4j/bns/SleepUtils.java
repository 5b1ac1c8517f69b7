package com.baidu.driver4j.bns;

public class SleepUtils {
    /**
     * Any exception, including an interrupt or a negative time, is swallowed. An interrupt is
     * kept by restoring the thread's interrupt flag.
     */
    public static void dummySleep(int time){
        try{
            Thread.sleep(time);
        } catch (InterruptedException e){
            Thread.currentThread().interrupt();
        } catch (Exception e){
        }
    }
}
