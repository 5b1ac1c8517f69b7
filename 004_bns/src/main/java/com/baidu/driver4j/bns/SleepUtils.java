package com.baidu.driver4j.bns;

public class SleepUtils {
    /**
     * Any exception, including an interrupt or a negative time, is swallowed. The thread's
     * interrupt flag is not restored.
     */
    public static void dummySleep(int time){
        try{
            Thread.sleep(time);
        } catch (Exception e){
        }
    }
}
