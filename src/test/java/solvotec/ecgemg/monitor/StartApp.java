package solvotec.ecgemg.monitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start: launches SolvoTec under Robolectric and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        SolvoTec activity = Launch.start().get();
        System.out.println("---- screen ----\n" + Launch.screen(activity) + "----------------");
    }
}
