/*
 * Launches the app on a Phone under Robolectric, then replays a steps file named by the app.steps
 * property, one step per line. Each step runs through the phone's show, which labels the resulting
 * screen. Comments and blank lines are skipped, and once the app has exited the remaining lines
 * are ignored.
 */
package com.zalmevik.cloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: the app on a Phone under Robolectric. Launches it and takes the steps of
 * -Dapp.steps, one a line, printing the screen after each. Run it with
 * {@code mvn -q test -Dtest=RunApp -Dapp.steps=FILE [-Dapp.shots=DIR]}; README lists the steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class RunApp {

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        try {
            // The launch is always shown, so a run without a steps file still prints the first
            // screen.
            phone.show("launch", phone::launch);
            String steps = System.getProperty("app.steps");
            if (steps == null) {
                return;
            }
            for (String line : Files.readAllLines(Paths.get(steps), StandardCharsets.UTF_8)) {
                final String step = line.trim();
                // Lines starting with # are comments, and nothing runs after the app exits.
                if (!step.isEmpty() && !step.startsWith("#") && !phone.exited()) {
                    phone.show(step, () -> phone.run(step));
                }
            }
        } finally {
            // The phone is closed here even if a step throws.
            phone.close();
        }
    }
}
