/*
 * Checks that a BdrpBnsGroup update that shrinks a service from four instances to one keeps the
 * cached four until the shrink has been seen past the verification time. From the same cached
 * group, a shrink to two instances is returned at once. The private static VERIFICATION_TIME is
 * set to 500 by reflection and restored afterwards.
 */
package com.baidu.driver4j.bdrp.bns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.baidu.driver4j.bns.Group;
import com.baidu.driver4j.bns.Instance;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BdrpBnsGroupTest {

    static List<Instance> instances(int count) {
        List<Instance> instances = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            Instance instance = new Instance();
            instance.setHostName("127.0.0." + i);
            instances.add(instance);
        }
        return instances;
    }

    @Test
    void holdsBackAShrinkUntilVerified() throws Exception {
        Field verificationTime = BdrpBnsGroup.class.getDeclaredField("VERIFICATION_TIME");
        verificationTime.setAccessible(true);
        Object defaultTime = verificationTime.get(null);
        // With 500, the two 300 ms sleeps land once inside the window and once past it: at about
        // 300 ms the shrink is still held back, and at about 600 ms it goes through.
        verificationTime.set(null, 500L);
        try {
            Group group = new Group();
            group.addServiceName("s.bj");
            List<Instance> four = instances(4);
            List<Instance> one = instances(1);
            BdrpBnsGroup cached = new BdrpBnsGroup(group, Map.of("s.bj", four));
            // The first time the list of one is seen, the four cached instances are kept.
            BdrpBnsGroup held = cached.updateAndGet(group, Map.of("s.bj", one));
            assertEquals(four, held.getServiceInstances().get("s.bj"));
            Thread.sleep(300);
            held = held.updateAndGet(group, Map.of("s.bj", one));
            assertEquals(four, held.getServiceInstances().get("s.bj"));
            Thread.sleep(300);
            assertEquals(one, held.updateAndGet(group, Map.of("s.bj", one)).getServiceInstances().get("s.bj"));

            List<Instance> two = instances(2);
            // Starting again from the original cached group, a list of two instances comes back
            // immediately.
            assertEquals(two, cached.updateAndGet(group, Map.of("s.bj", two)).getServiceInstances().get("s.bj"));
        } finally {
            // Restores the static so that other tests see the default.
            verificationTime.set(null, defaultTime);
        }
    }
}
