/*
 * Runs a plug-in through the host stand-in's runner, on a JSON input file with its "run" section
 * replaced, and returns what the runner prints.
 */
package kd.tmc.fbp.business;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.host.HostRunner;

final class HostRun {

    private HostRun() {
    }

    static String run(String file, String run) throws Exception {
        JsonObject input = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8))
                .getAsJsonObject();
        input.add("run", JsonParser.parseString(run));
        return HostRunner.run(input.toString());
    }
}
