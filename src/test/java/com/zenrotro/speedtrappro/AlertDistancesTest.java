package com.zenrotro.speedtrappro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The distances at which a trap's alerts come, for each first alarm distance. */
public class AlertDistancesTest {

    /**
     * Approaches a trap from the given distance in steps of 10 m, as TrapTracker does: the speed
     * is set once in range, and each fix that passes the next threshold gives an alert.
     */
    private static List<Integer> alerts(SpeedRange range, int from) throws SpeedTrapException {
        SpeedTrap trap = new SpeedTrap(45f, 9f, 50, TrapType.AUTOVELOX_FIXED, 1, false, -1, 0);
        trap.setDistanceRange(range);
        trap.setAlertDistance(from);
        List<Integer> alerts = new ArrayList<>();
        for (int distance = from; distance > 30; distance -= 10) {
            if (trap.tryAdvance(distance)) {
                alerts.add(distance);
            }
        }
        return alerts;
    }

    @Test
    public void eachRangeAlertsAtItsThresholds() throws Exception {
        assertEquals(List.of(240), alerts(new DefaultSpeedRange(), 240));
        assertEquals(List.of(490, 240), alerts(new MediumAlarmTimer(), 490));
        assertEquals(List.of(200), alerts(new MediumAlarmTimer(), 200));
        assertEquals(List.of(990, 490, 240), alerts(new SlowAlarmTimer(), 990));
        assertEquals(List.of(400, 240), alerts(new SlowAlarmTimer(), 400));
    }
}
