/*
 * The start command's entry (README): runs Play, MainActivity under Robolectric with the host's
 * part, on the file of calls named by the first argument.
 */
package ua.velrito.sales.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        System.setProperty("velrito.calls", args.length > 0 ? args[0] : "calls.jsonl");
        Result result = new JUnitCore().run(Play.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
