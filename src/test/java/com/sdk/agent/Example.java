/*
 * The start: does the host's part under Robolectric, as README says; -Dcommands=FILE names the commands.
 */
package com.sdk.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.help.api.helper;
import com.valtavo.msdk.config.XiPuConfigInfo;
import com.valtavo.server.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs a command file against sdkagent under Robolectric. It starts the local SdkServer, points
 * the SDK's environment setting at it and builds the agent. Each non-blank line names a public
 * sdkagent method and an optional argument; the method is called by reflection, and then the main
 * looper is drained for a while so server answers can arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        SdkServer server = new SdkServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Written before onCreate, so init's first request already goes to the local server.
        activity.getSharedPreferences(XiPuConfigInfo.SDK_SP_NAME, 0).edit()
                .putString(XiPuConfigInfo.SP_ENVIRONMENT, server.start()).commit();
        helper.Instance = activity;
        sdkagent agent = new sdkagent();
        agent.onCreate(null);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands", "commands.txt")))) {
            // A limit of 2 keeps any spaces inside the argument. Example: "ReportData {\"a\": 1}"
            // splits into ReportData and {"a": 1}.
            String[] command = line.trim().split(" ", 2);
            if (command[0].isEmpty()) {
                continue;
            }
            System.out.println("host -> " + line.trim());
            Method method = null;
            // If several public methods share the name, the last one that getMethods lists is
            // used.
            for (Method m : sdkagent.class.getMethods()) {
                method = m.getName().equals(command[0]) ? m : method;
            }
            // A method with no parameters gets no argument; any other gets the rest of the line,
            // or "" when the line has nothing after the name.
            method.invoke(agent, method.getParameterCount() == 0 ? new Object[0]
                    : new Object[]{command.length > 1 ? command[1] : ""});
            // 25 rounds of 20 ms, about half a second, for background answers to be posted and
            // handled before the next command.
            for (int i = 0; i < 25; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        server.stop();
    }
}
